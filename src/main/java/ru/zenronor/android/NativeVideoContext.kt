/*
 * Holds one EGL context, created lazily on first use and shared by every caller in the process.
 */
package ru.zenronor.android

import org.webrtc.EglBase

internal object NativeVideoContext {
  val egl: EglBase by lazy { EglBase.create() }
}
