/*
 * Shows the app's update status in two places: a settings block and an alert dialog. Both read the
 * same state flow from the updater and draw what fits the current phase. All actions go back to
 * the updater, except installing, which the dialog hands to its caller's install callback. The
 * flow is collected with lifecycle awareness, so each view stops collecting while its owner is
 * below started.
 */
package ru.zenronor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Divides by 1,048,576 and keeps one decimal, so 5,242,880 bytes gives "5.0" before the unit.
 * Locale.ROOT keeps the decimal point a dot whatever the device language is.
 */
private fun formatSize(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f МБ", bytes / 1_048_576.0)

@Composable
fun AndroidUpdateSettings() {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not ZenronorApplication. This
    // composable needs no parameters because the updater comes from the application.
    val updater = (context.applicationContext as ZenronorApplication).updater
    val state by updater.state.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Default.SystemUpdate, null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text("Обновления", style = MaterialTheme.typography.titleMedium)
                Text("Установлена версия 0.6.7", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (state.message.isNotEmpty()) {
            Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // The progress lambda divides the bytes received by the release size and uses 1 when there
        // is no release. For example, 3,145,728 of 6,291,456 bytes gives 0.5. The result is
        // clamped to the range 0 to 1.
        if (state.phase == AndroidUpdatePhase.DOWNLOADING) {
            LinearProgressIndicator(
                progress = { (state.received.toFloat() / (state.release?.size ?: 1L)).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The button always calls updater.open. Only its label changes with the phase, and every
        // phase not listed, such as IDLE or ERROR, offers a check.
        TextButton(onClick = updater::open) {
            Text(
                when (state.phase) {
                    AndroidUpdatePhase.READY -> "Установить обновление"
                    AndroidUpdatePhase.AVAILABLE -> "Посмотреть обновление"
                    AndroidUpdatePhase.DOWNLOADING,
                    AndroidUpdatePhase.VERIFYING -> "Ход обновления"
                    else -> "Проверить обновления"
                },
            )
        }
    }
}

@Composable
fun AndroidUpdateDialog(
    updater: AndroidUpdater,
    installationBlocked: Boolean,
    hidden: Boolean,
    install: () -> Unit,
) {
    val state by updater.state.collectAsStateWithLifecycle()
    // The dialog shows nothing when hidden is true. Otherwise it appears if the state is visible,
    // or if it is a prompt and installation is not blocked. So a prompt that arrives while
    // installation is blocked stays hidden until the block clears or the state becomes visible.
    if (hidden || (!state.visible && !(state.prompt && !installationBlocked))) return
    val release = state.release
    AlertDialog(
        onDismissRequest = updater::dismiss,
        icon = { Icon(Icons.Default.SystemUpdate, null) },
        title = {
            Text(
                if (release != null && release.versionCode > 17L) "Клювик ${release.versionName}"
                else "Обновление Клювика",
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(state.message)
                // The size and the notes appear only when the release's versionCode is above 17,
                // the same test that picks the title.
                if (release != null && release.versionCode > 17L) {
                    Text(formatSize(release.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (release.notes.isNotBlank()) Text(release.notes, style = MaterialTheme.typography.bodyMedium)
                }
                // A download shows byte progress and a cancel button. Checking and verifying have
                // no byte count, so they show an indeterminate spinner instead.
                if (state.phase == AndroidUpdatePhase.DOWNLOADING) {
                    LinearProgressIndicator(
                        progress = { (state.received.toFloat() / (release?.size ?: 1L)).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // With no release, the total reads as 0.0, while the bar above divides by 1.
                    Text("${formatSize(state.received)} из ${formatSize(release?.size ?: 0L)}", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = updater::cancelDownload) { Text("Отмена") }
                } else if (state.phase in listOf(AndroidUpdatePhase.CHECKING, AndroidUpdatePhase.VERIFYING)) {
                    CircularProgressIndicator(Modifier.size(26.dp))
                }
                // This hint appears under the same condition that disables the Install button
                // below.
                if (installationBlocked && state.phase == AndroidUpdatePhase.READY) {
                    Text(
                        "Завершите текущие действия и отправьте или удалите голосовой черновик перед установкой.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            when (state.phase) {
                // DOWNLOADING, CHECKING and VERIFYING fall into the else branch, so the dialog has
                // no confirm button during those phases.
                AndroidUpdatePhase.AVAILABLE -> TextButton(onClick = updater::download) { Text("Скачать") }
                AndroidUpdatePhase.READY -> TextButton(onClick = install, enabled = !installationBlocked) { Text("Установить") }
                // A retry downloads again when the release passes the versionCode test. Otherwise
                // it runs a fresh check.
                AndroidUpdatePhase.ERROR -> TextButton(onClick = { if (release != null && release.versionCode > 17L) updater.download() else updater.check() }) { Text("Повторить") }
                AndroidUpdatePhase.IDLE,
                AndroidUpdatePhase.CURRENT,
                AndroidUpdatePhase.UNPUBLISHED -> TextButton(onClick = updater::dismiss) { Text("Закрыть") }
                else -> Unit
            }
        },
        dismissButton = {
            if (state.phase !in listOf(AndroidUpdatePhase.CURRENT, AndroidUpdatePhase.UNPUBLISHED)) {
                // CURRENT and UNPUBLISHED have no dismiss button because their confirm button
                // already closes the dialog. While busy, the label offers to hide the dialog
                // rather than postpone.
                TextButton(onClick = updater::dismiss) { Text(if (state.busy) "Скрыть" else "Позже") }
            }
        },
    )
}
