/*
 * Returns an audio attachment from a per-profile cache folder, downloading it only when no cached
 * file exists.
 */
package ru.zenronor.android

import android.content.Context

import java.io.File
import java.io.IOException

internal suspend fun loadAudioFile(
    attachment: Attachment,
    context: Context,
    owner: ProfileIdentity,
    reload: Boolean,
): File {
    // At most 25 MiB
    require(attachment.size <= 26_214_400L)
    val directory = File(context.cacheDir, "attachments/${owner.key}")
    directory.mkdirs()
    val file = File(directory, attachment.id)
    // With reload the cached copy is deleted first so the next line downloads again; a failed
    // delete aborts the load.
    if (reload && file.exists() && !file.delete()) throw IOException("Не удалось обновить аудио")
    if (!file.exists()) APIClient(owner.server, owner.token).downloadTo(attachment.id, file)
    return file
}
