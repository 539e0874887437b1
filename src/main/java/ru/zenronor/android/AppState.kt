/*
 * Holds one immutable snapshot of the client's state: session, contacts, groups and invitations,
 * message histories and drafts, call and media tracks, voice recording, and email registration.
 * Because it is a data class, a change means building a new instance with copy(), and equality
 * compares every field. The defaults describe a signed-out, idle start with nothing loaded.
 */
package ru.zenronor.android

import java.io.File
import org.webrtc.VideoTrack

/**
 * Every string field except pushStatus starts empty rather than null, so code can test for
 * emptiness. The VideoTrack values and voiceFile are held by reference, so two snapshots are equal
 * only if those objects compare equal.
 */
data class AppState(
    val pendingIncoming: IncomingCallOffer? = null,
    val watchVersions: Map<String, Long> = emptyMap(),
    val session: Session? = null,
    val contacts: List<Contact> = emptyList(),
    val groups: List<Group> = emptyList(),
    val invitations: List<Invitation> = emptyList(),
    val summaries: Map<String, Summary> = emptyMap(),
    val histories: Map<String, List<Message>> = emptyMap(),
    val statuses: Map<String, String> = emptyMap(),
    val outgoing: List<OutgoingMessage> = emptyList(),
    val selectedPeer: String = "",
    val drafts: Map<String, String> = emptyMap(),
    val loading: Boolean = false,
    val sending: Set<String> = emptySet(),
    val error: String = "",
    val connected: Boolean = false,
    val cameraEnabled: Boolean = false,
    val frontCamera: Boolean = true,
    val videoTracks: Map<String, VideoTrack> = emptyMap(),
    val screenTracks: Map<String, VideoTrack> = emptyMap(),
    val speaking: Set<String> = emptySet(),
    val voiceStates: Map<String, VoicePresence> = emptyMap(),
    val call: ServerCall? = null,
    val callPhase: String = "",
    val elsewhere: Elsewhere? = null,
    val transferring: Boolean = false,
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val speaker: Boolean = false,
    val incomingError: String = "",
    val pushStatus: String = "Уведомления не настроены",
    val found: List<Contact> = emptyList(),
    val discoveryStatus: String = "",
    val recording: Boolean = false,
    val voiceWarning: String = "",
    val voiceFile: File? = null,
    val voicePeer: String = "",
    val groupCreation: GroupCreationDraft = GroupCreationDraft(),
    val pendingInvitations: Set<String> = emptySet(),
    val invitationErrors: Map<String, String> = emptyMap(),
    val emailCapabilities: EmailCapabilities? = null,
    val registrationReceipt: EmailReceipt? = null,
    val registrationServer: String = "",
    val registrationReceiptRevision: Long = 0
)
