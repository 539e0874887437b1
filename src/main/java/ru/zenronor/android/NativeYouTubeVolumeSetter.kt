/*
 * Wraps a controller's volume call as a function value taking a Float.
 */
package ru.zenronor.android

internal class NativeYouTubeVolumeSetter(
    private val receiver: NativeYouTubeController,
) : Function1<Float, Unit> {
    override fun invoke(p1: Float) = receiver.volume(p1)
}
