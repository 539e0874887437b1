/*
 * Builds the profile settings dialog for the current session, with a notification and call status
 * panel. ProfileSettingsDialog gets a per-identity ProfileAvatarViewModel and reads its editor
 * state. It hands that state and the shared flags to the content, the avatar bottom sheet and the
 * logout confirmation, which it layers inside one full-screen Dialog. NotificationSettings
 * re-reads Android notification, channel, audio and full-screen permissions each time the screen
 * resumes, and shows which call features are available. ProfileSettingsContent lists the sections:
 * the profile header, e-mail and password, notifications, app updates and the sign-out entry.
 */
package ru.zenronor.android

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSettingsDialog(
	state: AppState,
	repo: AppRepository,
	notifications: () -> Unit,
	onClose: () -> Unit
) {
	// With no session nothing is drawn and onClose is not called.
	val session = state.session ?: return
	// The !! makes a session for which ProfileIdentity.from yields null throw here rather than
	// render.
	val identity = ProfileIdentity.from(session)!!
	val context = LocalContext.current
	// Both the key "profile-<identity.key>" and the factory remembered on identity.key give each
	// profile its own view model, so switching identity never reuses another profile's avatar
	// state.
	val model = viewModel<ProfileAvatarViewModel>(
		key = "profile-${identity.key}",
		factory = remember(identity.key) {
			object : ViewModelProvider.Factory {
				@Suppress("UNCHECKED_CAST")
				override fun <T : ViewModel> create(modelClass: Class<T>): T =
					ProfileAvatarViewModel(repo, identity) as T
			}
		}
	)
	val editorState = model.state.collectAsStateWithLifecycle()
	val editor by editorState
	// Saveable and keyed on identity, so sheet visibility survives recreation but resets when the
	// identity changes; confirmLogout below uses plain remember and is lost on recreation.
	val showAvatarSheet = rememberSaveable(identity.key) { mutableStateOf(false) }
	val confirmLogout = remember { mutableStateOf(false) }
	// GetContent delivers a null uri when the user cancels, and that value is still passed to
	// picked with the resolver and cache directory it needs.
	val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
		model.picked(uri, context.contentResolver, context.cacheDir)
	}
	// Back or outside taps are ignored while editor.busy, so an upload in progress can't be
	// abandoned by dismissal.
	Dialog(
		onDismissRequest = { if (!editor.busy) onClose() },
		properties = DialogProperties(
			usePlatformDefaultWidth = false,
			decorFitsSystemWindows = false
		)
	) {
		DarkDialogSystemBars()
		Scaffold(
			topBar = { ProfileSettingsTopBarContent(onClose)() },
			containerColor = MaterialTheme.colorScheme.background
		) { innerPadding ->
			ProfileSettingsContent(
				innerPadding,
				session,
				editorState,
				showAvatarSheet,
				repo,
				identity,
				state,
				notifications,
				confirmLogout
			)
		}
		if (showAvatarSheet.value) {
			// Gated on busy like the dialog, so the sheet stays open while the model is working.
			ModalBottomSheet(
				onDismissRequest = { if (!editor.busy) showAvatarSheet.value = false },
				sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
				containerColor = MaterialTheme.colorScheme.surface
			) {
				ProfileAvatarSheet(
					identity,
					editorState,
					model,
					showAvatarSheet,
					session,
					imagePicker
				)(this)
			}
		}
		// The confirm and dismiss buttons receive onClose, repo and the flag so they can log out
		// and close, or just clear the flag.
		if (confirmLogout.value) {
			AlertDialog(
				onDismissRequest = { confirmLogout.value = false },
				confirmButton = { ProfileSettingsLogoutButton(onClose, repo)() },
				dismissButton = { ProfileSettingsCancelButton(confirmLogout)() },
				title = { LogoutTitle() },
				text = { LogoutText() }
			)
		}
	}
}

@Composable
private fun SectionLabel(text: String) {
	Text(
		text,
		modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
		color = MaterialTheme.colorScheme.onSurfaceVariant,
		style = MaterialTheme.typography.labelSmall
	)
}

/**
 * Gives grouped settings rows a full-width column on a rounded surface card.
 */
@Composable
internal fun SettingsSection(content: @Composable ColumnScope.() -> Unit) {
	Surface(
		shape = RoundedCornerShape(20.dp),
		color = MaterialTheme.colorScheme.surface
	) { Column(Modifier.fillMaxWidth(), content = content) }
}

@Composable
private fun NotificationSettings(state: AppState, notifications: () -> Unit) {
	val context = LocalContext.current
	val owner = LocalLifecycleOwner.current
	// Bumped on every resume; each remember below is keyed on it, so the Android queries rerun
	// after the user returns from system settings.
	var revision by remember { mutableIntStateOf(0) }
	// Adding the observer to an already resumed lifecycle delivers ON_RESUME at once, so revision
	// also increments on first composition; onDispose removes it so observers don't pile up.
	DisposableEffect(owner.lifecycle) {
		val observer = LifecycleEventObserver { _, event ->
			if (event == Lifecycle.Event.ON_RESUME) revision++
		}
		owner.lifecycle.addObserver(observer)
		onDispose { owner.lifecycle.removeObserver(observer) }
	}
	val manager = context.getSystemService(NotificationManager::class.java)
	val systemEnabled = remember(revision) {
		NotificationManagerCompat.from(context).areNotificationsEnabled()
	}
	val fullScreenEnabled = remember(revision) {
		// Below API 34 full-screen intents count as allowed, and the short-circuit keeps
		// canUseFullScreenIntent, which exists only from API 34, from being called there.
		Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
			manager.canUseFullScreenIntent()
	}
	val channelEnabled = remember(revision) {
		// A missing "calls-v1" channel gives null, and null != IMPORTANCE_NONE is true, so an
		// absent channel counts as enabled.
		manager.getNotificationChannel("calls-v1")?.importance != NotificationManager.IMPORTANCE_NONE
	}
	val callChannel = remember(revision) { manager.getNotificationChannel("calls-v1") }
	// True when the call ringtone is muted by the channel, the ring volume or Do Not Disturb
	val callSoundMuted = remember(revision) {
		val audio = context.getSystemService(AudioManager::class.java)
		// Sound needs all five conditions; for example a ring volume of 0, a silent or vibrate
		// ringer, or a null channel (null sound) each make callSoundMuted true.
		!(callChannel?.sound != null &&
			(callChannel?.importance ?: NotificationManager.IMPORTANCE_NONE) >=
			NotificationManager.IMPORTANCE_DEFAULT &&
			audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
			audio.getStreamVolume(AudioManager.STREAM_RING) != 0 &&
			manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL)
	}
	Column(
		Modifier.padding(18.dp),
		verticalArrangement = Arrangement.spacedBy(12.dp)
	) {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(12.dp)
		) {
			Icon(Icons.Default.Notifications, null, tint = MaterialTheme.colorScheme.primary)
			Column(Modifier.weight(1f)) {
				Text("Сообщения и звонки", style = MaterialTheme.typography.titleMedium)
				Text(
					if (systemEnabled && channelEnabled) "Разрешены в Android" else "Выключены в Android",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall
				)
			}
		}
		// Only when notifications are off for the whole app; the caller's notifications callback
		// handles enabling them.
		if (!systemEnabled) {
			FilledTonalButton(onClick = notifications) { EnableNotificationsLabel() }
		}
		// Opens this app's notification settings page; coming back triggers ON_RESUME and a fresh
		// read.
		TextButton(
			onClick = {
				context.startActivity(
					Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
				)
			}
		) {
			OpenNotificationSettingsLabel()
		}
		HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
		// The ready line needs pushStatus to equal one exact status string as well as both
		// notification flags; any other push text shows the unavailable line.
		Text(
			if (state.pushStatus == "Push подключён" && systemEnabled && channelEnabled) {
				"Готово к приёму звонков в фоне"
			} else {
				"Звонки в фоне пока недоступны"
			},
			style = MaterialTheme.typography.titleSmall
		)
		Text(
			state.pushStatus,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.bodyMedium
		)
		// The ringtone hint appears only when notifications are allowed yet the ring is muted, so
		// it never duplicates the disabled state.
		if (systemEnabled && channelEnabled && callSoundMuted) {
			Text(
				"Мелодия ограничена настройками канала, громкостью звонка или режимом «Не беспокоить». Измените их в настройках Android, если нужен звук.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)
		}
		// On API 34+ without the permission, explains why it is needed and links to the
		// full-screen-intent page, using a package: URI for this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !fullScreenEnabled) {
			Text(
				"Чтобы видеть входящий звонок на заблокированном экране, разрешите полноэкранные уведомления.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)
			TextButton(
				onClick = {
					context.startActivity(
						Intent(
							Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
							Uri.parse("package:${context.packageName}")
						)
					)
				}
			) {
				FullScreenIntentLabel()
			}
		}
	}
}

/**
 * The sections of the settings dialog, in the Scaffold's inner padding. The header's avatar entry
 * raises the avatars flag, and the sign-out entry raises confirmLogout, which the dialog turns into
 * the confirmation.
 */
@Composable
private fun ProfileSettingsContent(
	innerPadding: PaddingValues,
	session: Session,
	editor: State<ProfileEditorState>,
	avatars: MutableState<Boolean>,
	repo: AppRepository,
	identity: ProfileIdentity,
	state: AppState,
	notifications: () -> Unit,
	confirmLogout: MutableState<Boolean>
) {
	val header = remember(avatars, session, editor) { ProfileSettingsItemContent(avatars, session, editor) }
	LazyColumn(
		Modifier.fillMaxSize().padding(innerPadding),
		contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
		verticalArrangement = Arrangement.spacedBy(16.dp)
	) {
		item { with(header) { invoke() } }
		item {
			SectionLabel("Аккаунт")
			SettingsSection {
				Column(Modifier.padding(18.dp)) { ProfileEmailSettings(repo, identity) }
				HorizontalDivider(Modifier.padding(start = 18.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
				Column(Modifier.padding(horizontal = 6.dp)) { ProfilePasswordSettings(repo, identity) }
			}
		}
		item {
			SectionLabel("Уведомления")
			SettingsSection { NotificationSettings(state, notifications) }
		}
		item {
			SectionLabel("Приложение")
			SettingsSection { AndroidUpdateSettings() }
		}
		item {
			SettingsSection {
				ListItem(
					headlineContent = { Text("Выйти из аккаунта", color = MaterialTheme.colorScheme.error) },
					leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null, tint = MaterialTheme.colorScheme.error) },
					modifier = Modifier.clickable { confirmLogout.value = true }
				)
			}
		}
	}
}

@Composable
private fun LogoutTitle() {
	Text("Выйти из аккаунта?")
}

@Composable
private fun LogoutText() {
	Text("Звонок завершится, уведомления на этом устройстве перестанут приходить.")
}

@Composable
internal fun ProfileSettingsLogoutLabel() {
	Text("Выйти", color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun ProfileSettingsCancelLabel() {
	Text("Отмена")
}

@Composable
private fun EnableNotificationsLabel() {
	Text("Включить уведомления")
}

@Composable
private fun OpenNotificationSettingsLabel() {
	Text("Настройки уведомлений Android")
}

@Composable
private fun FullScreenIntentLabel() {
	Text("Разрешить полноэкранные уведомления")
}
