/*
 * Coordinates one voice call on the client: server events enter through onEvent, user actions
 * enter through startCall, answerCall, endCall and the toggles, and all of them read the shared
 * AppState through state and change it only through update. Outgoing messages go through send.
 * callGeneration is raised whenever a call is accepted or cleared, and delayed callbacks capture
 * its value so they do nothing once a newer call has started. readyForVoice gates signalling and
 * audio work, and peer signals that arrive before it is set wait in signalQueue. clearCall is the
 * one teardown path: it stops sounds, jobs, audio and the foreground service, then resets the call
 * fields of the state.
 */
package ru.zenronor.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.VideoTrack

/**
 * The owner supplies the callbacks: update takes a transform of the current AppState, a false
 * result from send is treated as a failed send, and client may yield null.
 */
internal class CallingCoordinator(
    private val context: Context,
    parent: CoroutineScope,
    internal val state: StateFlow<AppState>,
    internal val update: ((AppState) -> AppState) -> Unit,
    private val client: () -> APIClient?,
    internal val error: (String) -> Unit,
    internal val send: (String, JsonElement) -> Boolean,
    private val sendContext: () -> Unit
) {
    /**
     * Holds the scope for per-call coroutines; the scope getter reads it on every use, and both
     * clearCall and reset call its reset.
     */
    private val operations = SessionOperationOwner(parent)
    private val eventLedger = ClientEventLedger()
    /**
     * Built on first access. Each callback carries the generation it was raised for and is moved
     * onto scope before reaching its handler; code that must not force creation checks
     * audioCreated first.
     */
    internal val audio: MeshAudio by lazy {
        MeshAudio(
            context,
            { generation, target, payload -> scope.launch { audioSignal(generation, target, payload) } },
            { generation, message -> scope.launch { audioFailure(generation, message) } },
            { generation, peer, connected -> scope.launch { audioPeerState(generation, peer, connected) } },
            { generation, peer, track, screen -> scope.launch { audioTrack(generation, peer, track, screen) } },
            { generation, camera, front -> scope.launch { audioCameraState(generation, camera, front) } },
            { generation, levels -> scope.launch { audioLevels(generation, levels) } }
        )
    }
    internal var audioCreated = false
    /**
     * Set inside the lazy initializer, so clearCall can stop the soundboard without creating it.
     */
    private var soundboardCreated = false
    val soundboard: NativeSoundboard by lazy {
        soundboardCreated = true
        NativeSoundboard(context)
    }
    /**
     * Set by audioInterrupted and cleared by startCall and transferCall; while it is set, accepted
     * hangs up instead of joining.
     */
    private var blocked = false
    internal var foreground = false
    /**
     * Set when the user ends an outgoing call before the server has assigned an id; the next
     * call:outgoing is then cancelled instead of shown.
     */
    private var cancelOutgoing = false
    internal var readyForVoice = false
    /**
     * Each callback closure compares its captured value with this field, so anything scheduled for
     * an earlier call is ignored.
     */
    internal var callGeneration = 0
    internal val speakingUntil = LinkedHashMap<String, Long>()
    private val members = mutableSetOf<String>()
    internal val connectedPeers = mutableSetOf<String>()
    internal val signalQueue = mutableListOf<Pair<String, JsonObject>>()
    private var transferTimer: Job? = null
    internal val progressAudio = CallProgressAudio()
    private val membershipAudio = CallMembershipAudio(context)
    /**
     * Other members seen sharing at the last presence update, kept so the next update can play
     * start or stop sounds for the difference.
     */
    private var sharingMembers = emptySet<String>()

    private val scope get() = operations.scope
    private val api get() = client()

    /**
     * progressAudio.apply runs only when the routing snapshot derived from the state actually
     * changes; when the parent scope is cancelled, the finally block silences it.
     */
    init {
        parent.launch {
            try {
                state
                    .map { AudioRoutingSnapshot.from(it) }
                    .distinctUntilChanged()
                    .collect(progressAudio::apply)
            } finally {
                progressAudio.stop()
            }
        }
    }

    fun reset() {
        clearCall()
        eventLedger.reset()
        operations.reset()
    }

    /**
     * Returns an id only in the active, connecting or reconnecting phase; an incoming or outgoing
     * call yields null.
     */
    fun resumeCallID(): String? = state.value.call?.takeIf {
        state.value.callPhase in listOf("active", "connecting", "reconnecting")
    }?.id

    /**
     * Rejoins voice after the connection returns, but only for a call whose voice session is
     * ready.
     */
    fun connected() {
        if (state.value.call == null || !readyForVoice) return
        send("voice:join", obj())
        audio.recover()
    }

    /**
     * Only an active call moves to reconnecting; the phase is not restored here, because
     * call:resume-result sets it back to active.
     */
    fun connectionChanged(connected: Boolean) {
        update {
            it.copy(
                callPhase = if (!connected && it.callPhase == "active") "reconnecting" else it.callPhase
            )
        }
    }

    /**
     * Handles two parts of the payload. Decoded voice presence drives the sharing sounds and the
     * speaking set, and the raw voice array rebuilds members for syncMembers.
     */
    fun presence(value: JsonObject) {
        decodeVoicePresence(value)?.let { voice ->
            val ids = state.value.call?.members.orEmpty().map { it.id }.toSet()
            val selfID = state.value.session?.user?.id
            val others = ids - setOf(selfID.orEmpty())
            // For example, previous sharers {a} and next {a, b} play stream-start once; next {}
            // plays stream-stop; {b} alone plays both.
            val nextSharing = voice
                .filter { (id, presence) -> id in others && presence.sharing }
                .keys
            // Each sound's guard is checked again at play time, so a sound queued for this call
            // stays silent after the call changes or the user deafens.
            val presenceGeneration = callGeneration
            if (readyForVoice && !state.value.deafened) {
                if ((nextSharing - sharingMembers).isNotEmpty()) {
                    membershipAudio.playEvent("stream-start") {
                        presenceGeneration == callGeneration && readyForVoice && !state.value.deafened
                    }
                }
                if ((sharingMembers - nextSharing).isNotEmpty()) {
                    membershipAudio.playEvent("stream-stop") {
                        presenceGeneration == callGeneration && readyForVoice && !state.value.deafened
                    }
                }
            }
            // Saved even while deafened or not ready, so the next diff starts from what is current
            // rather than replaying old changes.
            sharingMembers = nextSharing
            update { state ->
                val mine = state.session?.user?.id
                // The user's own id survives only while unmuted; any other id survives only if its
                // presence reports muted as false, so ids missing from voice are dropped.
                val alive = state.speaking.filterTo(mutableSetOf()) { id ->
                    if (id == mine) !state.muted
                    else voice[id]?.muted == false
                }
                state.copy(voiceStates = voice, speaking = alive)
            }
        }
        (value["voice"] as? JsonArray)?.let { snapshot ->
            members.clear()
            // Entries that are not objects, or that have no string userId, are skipped.
            members += snapshot.mapNotNull { (it as? JsonObject)?.get("userId")?.jsonPrimitive?.contentOrNull }
            syncMembers()
        }
    }

    fun onEvent(type: String, data: JsonElement) {
        // Yields an empty string for a missing or non-primitive key, so the id comparisons below
        // see "" rather than null.
        fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

        // Non-object data, including JsonNull, becomes an empty object so string lookups stay
        // valid.
        val value = data as? JsonObject ?: JsonObject(emptyMap())
        when (type) {
            "call:incoming", "call:outgoing" -> {
                val call = wireJson.decodeFromJsonElement(ServerCall.serializer(), data)
                // An incoming call is ignored while another call exists, or when the same call has
                // already left the incoming phase; repeated incoming events for the same ringing
                // call re-apply it.
                if (type == "call:incoming" && state.value.call != null
                    && (state.value.call?.id != call.id || state.value.callPhase != "incoming")) return
                // The user already hung up while the id was unknown, so the new server id is
                // cancelled right away and nothing is shown.
                if (type == "call:outgoing" && cancelOutgoing) {
                    cancelOutgoing = false
                    send("call:cancel", obj("id" to call.id))
                    clearCall()
                    return
                }
                update { it.copy(
                    call = call,
                    callPhase = if (type == "call:incoming") "incoming" else "outgoing"
                ) }
            }
            "call:accepted" -> accepted(wireJson.decodeFromJsonElement(ServerCall.serializer(), data))
            "call:elsewhere" -> {
                // Binds the ledger to the current session before it judges previews or revisions.
                bindEvents()
                // JsonNull means the call elsewhere has ended, so its preview is closed and
                // removed from the state.
                if (data is JsonNull) {
                    eventLedger.closePreview(state.value.elsewhere?.call?.id)
                    update { it.copy(elsewhere = null) }
                    return
                }
                val elsewhere = decodeElsewhere(data)
                // Previews that cannot be decoded, or whose revision the ledger does not accept,
                // leave the state unchanged.
                if (elsewhere == null || !eventLedger.acceptRevision(elsewhere.call.id, elsewhere.revision)) return
                update { it.copy(elsewhere = elsewhere) }
            }
            "call:transfer-error" -> {
                transferTimer?.cancel()
                // The service is stopped only when there is no local call, since an existing call
                // still needs it.
                if (state.value.call == null) context.stopService(Intent(context, CallService::class.java))
                update { it.copy(
                    transferring = false,
                    error = (data as? JsonPrimitive)?.contentOrNull ?: "Не удалось перенести звонок"
                ) }
            }
            "call:device-changed" -> {
                val id = value.string("id")
                val active = state.value.call?.id
                // Applies only to the active call, and only when audio already exists, so the
                // event never creates audio.
                if (id == active && audioCreated) {
                    audio.resetPeer(value.string("userId"))
                }
            }
            "call:sound" -> {
                // Plays a sound only for the active call, from one of its members, while not
                // deafened; the guard rechecks the generation and deafened state when the sound
                // starts.
                val active = state.value.call ?: return
                if (active.id != value.string("callId")) return
                if (active.members.isEmpty()) return
                if (active.members.none { it.id == value.string("userId") }) return
                if (state.value.deafened) return
                val playGeneration = callGeneration
                soundboard.play(value.string("sound")) {
                    playGeneration == callGeneration && readyForVoice && !state.value.deafened
                }
            }
            "signal" -> {
                val from = value.string("from")
                val payload = value["payload"] as? JsonObject ?: return
                val active = state.value.call ?: return
                // Signals from users who are not members of the active call are dropped.
                if (active.members.none { it.id == from }) return
                // Signals arriving before voice is ready are buffered, up to a fixed limit.
                if (readyForVoice) audio.receive(from, payload)
                else if (signalQueue.size < 64) signalQueue.add(from to payload)
            }
            "call:updated" -> {
                // Updates for another call are ignored. playMembershipChanges runs before update
                // because it compares against the members of the old state.call.
                val updated = wireJson.decodeFromJsonElement(ServerCall.serializer(), data)
                if (updated.id != state.value.call?.id) return
                playMembershipChanges(updated)
                update { it.copy(call = updated) }
                syncMembers()
            }
            "call:dismissed", "call:ended", "call:transferred" -> {
                // Clear when the event targets this call, carries no id, or the local call has no id yet.
                val id = value.string("id")
                if (id == state.value.call?.id || value.string("id").isEmpty() || state.value.call?.id == "") {
                    clearCall()
                }
            }
            "call:resume-result" -> {
                // A null call means the server no longer has the call; otherwise, once voice is
                // ready, the client rejoins and marks the call active.
                if (value["call"] is JsonNull) {
                    clearCall()
                } else if (readyForVoice) {
                    send("voice:join", obj())
                    update { it.copy(callPhase = "active") }
                }
            }
        }
    }

    private fun bindEvents() {
        val session = state.value.session
        // The key joins server, user id and token, so any change in them rebinds the ledger; with
        // no session the key is empty.
        eventLedger.bind(session?.let { "${it.server}\u0000${it.user.id}\u0000${it.token}" }.orEmpty())
    }

    private fun micGranted() = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks run in order: the microphone permission, a call elsewhere, then silent returns when a
     * call exists, the socket is down or no user is signed in.
     */
    fun startCall(peer: String) {
        if (!micGranted()) return error("Разрешите доступ к микрофону")
        if (state.value.elsewhere != null) return error("Переключитесь в активный звонок кнопкой вверху")
        if (state.value.call != null || !state.value.connected || state.value.session?.user == null) return
        blocked = false
        try {
            // If the foreground service cannot be started, the call is not placed and an error is
            // shown.
            startCallService()
        } catch (e: Exception) {
            return error("Откройте приложение для звонка")
        }
        cancelOutgoing = false
        val self = state.value.session?.user ?: return
        // Creates a local call with an empty id until call:outgoing arrives. groupId is set when
        // the peer matches a group, and members holds self plus any contact whose id matches the
        // peer.
        update { it.copy(
            call = ServerCall(
                id = "", from = self.id,
                to = peer,
                state = "ringing",
                groupId = if (state.value.groups.any { it.id == peer }) peer else "",
                members = listOf(self) + it.contacts.filter { it.id == peer }.map { it.user }
            ),
            callPhase = "outgoing"
        ) }
        if (!send("call:start", obj("peerId" to peer))) {
            clearCall()
            error("Нет соединения")
        }
    }

    /**
     * Both ids must match the ringing call, so a stale notification cannot answer a newer call;
     * returns true only once call:accept has been sent.
     */
    fun answerCall(expectedID: String, invitationID: String): Boolean {
        val call = state.value.call ?: return false
        if (call.id != expectedID || call.invitationId != invitationID
            || state.value.callPhase != "incoming" || !state.value.connected || !micGranted()
        ) return false
        try {
            startCallService()
        } catch (e: Exception) {
            error("Откройте приложение и разрешите микрофон, чтобы ответить")
            return false
        }
        val sent = send("call:accept", obj("id" to call.id, "invitationId" to invitationID))
        if (!sent) {
            // The send failed, so the service started above is stopped and the call stays incoming
            // for a retry.
            context.stopService(Intent(context, CallService::class.java))
            error("Нет соединения. Попробуйте ответить ещё раз.")
            return false
        }
        update { it.copy(callPhase = "connecting") }
        return true
    }

    /**
     * When the send fails the call is kept, so the caller can retry.
     */
    fun declineIncoming(expectedID: String, invitationID: String): Boolean {
        val call = state.value.call ?: return false
        if (call.id != expectedID || call.invitationId != invitationID
            || state.value.callPhase != "incoming" || !state.value.connected
        ) return false
        val sent = send("call:decline", obj("id" to call.id, "invitationId" to invitationID))
        if (!sent) return false
        clearCall()
        return true
    }

    /**
     * Drops the ringing call locally without telling the server.
     */
    fun dismissIncoming(expectedID: String, invitationID: String) {
        val call = state.value.call ?: return
        if (call.id == expectedID && call.invitationId == invitationID && state.value.callPhase == "incoming") clearCall()
    }

    /**
     * Clears the call even if the decline could not be sent.
     */
    fun declineCall() {
        val call = state.value.call ?: return
        send("call:decline", obj("id" to call.id))
        clearCall()
    }

    fun transferCall() {
        val current = state.value
        if (!mayTransfer(
                current.elsewhere, current.call, micGranted(), current.connected
            ) || current.transferring
        ) return
        // A transfer is sent for the previewed call together with its revision, and transferring
        // stays true until the call is accepted, an error arrives or the timer fires.
        val target = current.elsewhere!!
        blocked = false
        try {
            startCallService()
        } catch (e: Exception) {
            return error("Откройте приложение для переноса звонка")
        }
        update { it.copy(transferring = true, error = "") }
        val sent = send(
            "call:transfer",
            obj("id" to target.call.id, "revision" to target.revision)
        )
        if (!sent) {
            context.stopService(Intent(context, CallService::class.java))
            update { it.copy(transferring = false, error = "Нет соединения") }
            return
        }
        transferTimer?.cancel()
        // If no call:accepted or call:transfer-error cancels this timer within 10 seconds, the
        // transfer is abandoned and the service is stopped.
        transferTimer = scope.launch {
            delay(10_000)
            if (state.value.transferring) {
                context.stopService(Intent(context, CallService::class.java))
                update {
                    it.copy(
                        transferring = false,
                        error = "Не удалось подтвердить перенос. Проверьте соединение и повторите."
                    )
                }
            }
        }
    }

    /**
     * Ends the call that call:elsewhere shows running on another device of this user: the server
     * hangs the user up there, and its call:elsewhere null closes the preview.
     */
    fun finishLinkedPeerCall() {
        val target = state.value.elsewhere ?: return
        if (!send("call:hangup", obj("id" to target.call.id))) error("Нет соединения")
    }

    /**
     * If this call is already running with voice ready, only the members and the phase are
     * refreshed. Otherwise a new session is set up, unless the microphone is unavailable or
     * blocked.
     */
    private fun accepted(call: ServerCall) {
        transferTimer?.cancel()
        if (state.value.call?.id == call.id && readyForVoice) {
            playMembershipChanges(call)
            update { it.copy(call = call, callPhase = "active", transferring = false) }
            return
        }
        if (!micGranted() || blocked) {
            send("call:hangup", obj("id" to call.id))
            clearCall()
            return error("Микрофон занят или недоступен")
        }
        update { it.copy(call = call, callPhase = "connecting", elsewhere = null, transferring = false) }
        try {
            startCallService()
        } catch (e: Exception) {
            send("call:hangup", obj("id" to call.id))
            clearCall()
            return error("Откройте приложение, чтобы включить микрофон")
        }
        // With no client, the call stays in connecting and no session is launched.
        val client = api ?: return
        // Raised before launching so the session and its callbacks belong to the new generation.
        callGeneration += 1
        val acceptedGeneration = callGeneration
        scope.launch { runAcceptedSession(client, acceptedGeneration, call) }
    }

    /**
     * Runs once per accepted call: fetches the ICE servers (none when that fails, so direct
     * candidates still work), prepares audio for this generation with the current mute, deafen and
     * foreground flags, marks voice ready and the call active, joins voice, then builds the peers
     * known so far and hands them the signals that waited in signalQueue.
     */
    private suspend fun runAcceptedSession(client: APIClient, generation: Int, call: ServerCall) {
        val ice = runCatching { client.request<IceConfig>("/api/ice") }.getOrDefault(IceConfig())
        if (generation != callGeneration || state.value.call?.id != call.id) return
        val self = state.value.session?.user?.id ?: return
        audioCreated = true
        audio.prepare(self, ice, generation)
        audio.foreground(foreground)
        audio.mute(state.value.muted)
        audio.deafen(state.value.deafened)
        readyForVoice = true
        update { it.copy(callPhase = "active") }
        send("voice:join", obj())
        sendVoiceState()
        sendContext()
        syncMembers()
        signalQueue.forEach { (from, payload) -> audio.receive(from, payload) }
        signalQueue.clear()
    }

    // The audio callbacks below act only for the generation they were raised for.

    /** Sends one of MeshAudio's payloads to a member; the server relays it as signal with from. */
    private fun audioSignal(generation: Int, target: String, payload: JsonObject) {
        if (generation == callGeneration) send("signal", obj("to" to target, "payload" to payload))
    }

    private fun audioFailure(generation: Int, message: String) {
        if (generation == callGeneration) error(message)
    }

    private fun audioPeerState(generation: Int, peer: String, connected: Boolean) {
        if (generation != callGeneration) return
        if (connected) connectedPeers += peer else connectedPeers -= peer
    }

    /** A track, or null to clear, for a member's camera slot or, with screen, its screen slot. */
    private fun audioTrack(generation: Int, peer: String, track: VideoTrack?, screen: Boolean) {
        if (generation != callGeneration) return
        update { state ->
            val tracks = if (screen) state.screenTracks else state.videoTracks
            val next = if (track == null) tracks - peer else tracks + (peer to track)
            if (screen) state.copy(screenTracks = next) else state.copy(videoTracks = next)
        }
    }

    /** MeshAudio's camera report (on, front-facing); the members learn it through voice:state. */
    private fun audioCameraState(generation: Int, camera: Boolean, front: Boolean) {
        if (generation != callGeneration) return
        update { it.copy(cameraEnabled = camera, frontCamera = front) }
        sendVoiceState()
    }

    /**
     * A level above 0.05 keeps its user in speaking for 800 ms more, so a short pause between
     * words does not drop the ring; an empty map (background) lets every entry lapse.
     */
    private fun audioLevels(generation: Int, levels: Map<String, Double>) {
        if (generation != callGeneration || !readyForVoice) return
        val now = System.currentTimeMillis()
        levels.forEach { (id, level) -> if (level > 0.05) speakingUntil[id] = now + 800 }
        speakingUntil.values.removeAll { it <= now }
        update { it.copy(speaking = speakingUntil.keys.toSet()) }
    }

    private fun playMembershipChanges(updated: ServerCall) {
        val current = state.value.call ?: return
        if (current.id != updated.id || !readyForVoice) return
        val before = current.members.orEmpty().map { it.id }
        val after = updated.members.orEmpty().map { it.id }
        val selfID = state.value.session?.user?.id.orEmpty()
        val transitions = participantChanges(before, after, selfID)
        // Checked only after the transitions are computed; nothing is played while deafened.
        if (state.value.deafened) return
        val transitionGeneration = callGeneration
        transitions.forEach { event ->
            membershipAudio.play(event) {
                transitionGeneration == callGeneration && readyForVoice && !state.value.deafened
            }
        }
    }

    /**
     * Passes audio only the ids found both in the call and in the last voice snapshot; call [a, b,
     * c] with snapshot {b, c, d} gives {b, c}.
     */
    internal fun syncMembers() {
        if (!readyForVoice) return
        val ids = state.value.call?.members.orEmpty().map { it.id }
        audio.members(ids.filter { it in members }.toSet())
    }

    /**
     * Sends decline while incoming, cancel while outgoing, otherwise hangup. An outgoing call
     * without an id cannot be named yet, so only cancelOutgoing is set.
     */
    fun endCall() {
        val call = state.value.call ?: return
        if (state.value.callPhase == "outgoing" && call.id.isEmpty()) cancelOutgoing = true
        else send(
            when (state.value.callPhase) {
                "incoming" -> "call:decline"
                "outgoing" -> "call:cancel"
                else -> "call:hangup"
            }, obj("id" to call.id)
        )
        clearCall()
    }

    /**
     * blocked keeps any later accepted from joining until the user starts or transfers a call
     * again.
     */
    fun audioInterrupted() {
        blocked = true
        if (state.value.call != null) endCall()
        else {
            context.stopService(Intent(context, CallService::class.java))
            update { it.copy(transferring = false) }
        }
        error("Звонок остановлен: аудио занято другим приложением")
    }

    private fun clearCall() {
        sharingMembers = emptySet()
        membershipAudio.stop()
        progressAudio.stop()
        operations.reset()
        // Raised before the soundboard and audio are stopped, so guards that captured the old
        // value fail from here on.
        callGeneration += 1
        transferTimer?.cancel()
        readyForVoice = false
        if (soundboardCreated) soundboard.stop()
        members.clear()
        connectedPeers.clear()
        signalQueue.clear()
        // Closed only if it was created, so a teardown never builds audio just to close it.
        if (audioCreated) audio.close()
        context.stopService(Intent(context, CallService::class.java))
        update { it.copy(
            call = null, callPhase = "", transferring = false, muted = false,
            deafened = false, speaker = false, voiceStates = emptyMap(),
            speaking = emptySet(), cameraEnabled = false,
            videoTracks = emptyMap(), screenTracks = emptyMap(), frontCamera = true
        ) }
    }

    fun playSound(id: String) {
        val call = state.value.call ?: return
        if (!readyForVoice || soundboard.sounds.none { it.id == id }) return
        // Rejected commands show an error and send nothing.
        if (!soundboard.commandAllowed()) return error("Подождите немного перед следующим звуком")
        send("call:sound", obj("id" to call.id, "sound" to id))
    }

    private fun startCallService() {
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
    }

    fun toggleMute() {
        val muted = !state.value.muted
        update { it.copy(muted = muted) }
        if (audioCreated) audio.mute(muted)
        // sendVoiceState reads state.value, so it runs after update.
        sendVoiceState()
    }

    fun toggleDeafen() {
        val deafened = !state.value.deafened
        // Sounds already queued are stopped at once; later guards also check deafened.
        if (deafened) membershipAudio.stop()
        update { it.copy(deafened = deafened) }
        if (audioCreated) audio.deafen(deafened)
        sendVoiceState()
    }

    fun toggleSpeaker() {
        val manager = context.getSystemService(AudioManager::class.java)
        val enabled = !state.value.speaker
        // Sets speakerphone on the system audio manager first, then records the new value in the
        // state.
        manager.isSpeakerphoneOn = enabled
        update { it.copy(speaker = enabled) }
    }

    fun foreground(active: Boolean) {
        foreground = active
        if (audioCreated) audio.foreground(active)
        // Going to the background clears the speaking set.
        if (!active) update { it.copy(speaking = emptySet()) }
    }

    fun toggleCamera() {
        if (!readyForVoice) return
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) return error("Разрешите доступ к камере")
        // Asks audio to flip the camera; this method does not change cameraEnabled itself.
        audio.camera(!state.value.cameraEnabled)
    }

    fun switchCamera() {
        if (readyForVoice && foreground && state.value.cameraEnabled) audio.switchCamera()
    }

    /**
     * sharing is always sent as false; the other flags come from the current state.
     */
    internal fun sendVoiceState() {
        send("voice:state", obj(
            "muted" to state.value.muted,
            "deafened" to state.value.deafened,
            "sharing" to false,
            "camera" to state.value.cameraEnabled
        ))
    }
}
