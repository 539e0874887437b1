/*
 * Function object that passes picked image URIs to stageImages, together with the app state,
 * repository, editing state and staged-images state.
 */
package ru.zenronor.android

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ChatStageImagesAction(
    private val appState: AppState,
    private val repo: AppRepository,
    private val editing: MutableState<Message?>,
    private val images: MutableState<List<Uri>>,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) =
        stageImages(appState, repo, editing, images, uris)
}

/**
 * Adds images to the composer's staged row, each once, keeping their order; the next send takes
 * them along. Nothing is staged while a message is being edited, since an edit changes only text.
 */
internal fun stageImages(appState: AppState, repo: AppRepository, editing: MutableState<Message?>, images: MutableState<List<Uri>>, uris: List<Uri>) {
    if (uris.isEmpty()) return
    if (editing.value != null) {
        repo.error("Во время редактирования вложения не добавляются")
        return
    }
    images.value = (images.value + uris).distinct()
}
