/*
 * Wraps a controller's volume call as a function value taking a Float.
 */
package ru.zenronor.android

internal class NativeYouTubeVolumeSetter(
    private val controller: NativeYouTubeController,
) : Function1<Float, Unit> {
    override fun invoke(volume: Float) = controller.volume(volume)
}
