/*
 * Function object that passes picked image URIs to stageImages, together with the app state,
 * repository, editing state and staged-images state.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.runtime.MutableState

private class ChatStageImagesAction(
    private val appState: AppState,
    private val repo: AppRepository,
    private val editing: MutableState<Message?>,
    private val images: MutableState<List<Uri>>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) =
        stageImages(appState, repo, editing, images, uris)
}
