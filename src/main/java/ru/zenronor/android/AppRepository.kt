/*
 * Holds the app's single observable AppState and routes user actions, sign-in steps and server
 * signaling events to the coordinators for calls, conversations, contacts and groups, voice
 * recording, push and incoming calls. Every change to the state goes through update, a
 * compare-and-set loop on one MutableStateFlow, and coordinators receive that function as a
 * callback instead of the flow itself. The counters epoch, authenticationGeneration and
 * capabilitiesGeneration are bumped when the session, sign-in mode or server changes. Async work
 * captures a counter before its request and writes only if the value still matches, so late
 * responses are dropped. Sign-in (acceptAuthentication) and sign-out (expire) both reset every
 * coordinator, disconnect signaling and replace the whole state. Logout stores a pending device
 * unregister that is retried each time signaling reconnects.
 */
package ru.zenronor.android

import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class AppRepository(private val context: Context) {
    /**
     * Main.immediate makes every coroutine launched here resume on the main thread. SupervisorJob
     * keeps one failing child from cancelling the rest.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val secure = SecureStore(context)
    /**
     * Starts from whatever restoreDirectory reads out of SecureStore, so a saved session survives
     * a restart.
     */
    private val mutable = MutableStateFlow(restoreDirectory(secure))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Null exactly when there is no session. It is replaced in acceptAuthentication and cleared in
     * expire. Coordinators read it through `{ api }` lambdas, so they always see the current
     * client. refreshProfile and requestFailure compare it by identity to ignore results from a
     * client that has since been replaced.
     */
    private var api = mutable.value.session?.let { APIClient(it.server, it.token) }
    /**
     * Incremented on every sign-in and expiry. Coordinators read it through a lambda before and
     * after a request, and a change means the result belongs to a previous session.
     */
    private var epoch = 0
    /**
     * True while the UI is in the foreground. It is reported to the server in client:context,
     * gates answerCall, and decides whether a reconnect refetches conversations.
     */
    private var active = false
    /**
     * Chat requested from a notification that can't be opened yet because the contacts or groups
     * that make it readable haven't loaded. An empty string means none.
     */
    private var pendingPeer = ""
    /**
     * Bumped by each accepted profile change. A /api/me response that started before a newer local
     * change is then discarded.
     */
    private var profileRevision = 0L
    /**
     * Each login or registration attempt captures a new value, and any cancelling action
     * increments it again. Example: a login starts as 3, the user switches mode (4), and the login
     * response is then ignored because 3 != 4.
     */
    internal var authenticationGeneration = 0
    /**
     * Same scheme for email capability lookups: only the most recent lookup for the most recent
     * server may write its result.
     */
    internal var capabilitiesGeneration = 0
    /**
     * The predicate is true only while signed out.
     */
    val passwordRecovery = PasswordRecoveryModel(
        scope,
        { state.value.session == null },
    )
    /**
     * The model gets the current identity, an error reporter, and expirePasswordOwner, which signs
     * out only if the given identity is still the signed-in one.
     */
    internal val profilePasswordChange = ProfilePasswordChangeModel(
        scope,
        ::profileIdentity,
        ::expirePasswordOwner,
        ::error,
    )
    private val signaling: Signaling
    private val calling: CallingCoordinator
    private val conversations: ConversationsCoordinator
    private val directory: ContactsGroupsCoordinator
    private val recording: VoiceRecordingCoordinator
    private val pushRegistration: AndroidPushRegistration
    val incoming: IncomingCallCoordinator
    /**
     * Reads through to calling on every access, rather than caching the instance.
     */
    internal val soundboard: NativeSoundboard get() = calling.soundboard

    /**
     * Coordinators share the state and update, and get api, epoch and active as lambdas, so they
     * read live values at call time rather than copies taken during construction.
     */
    init {
        signaling = Signaling(scope, ::onEvent, ::connectionChanged)
        calling = CallingCoordinator(context, scope, state, ::update, { api }, ::error, signaling::send, ::sendContext)
        conversations = ConversationsCoordinator(context, scope, state, secure, ::update, { api }, { epoch }, { active }, ::requestFailure)
        // Directory refreshes also refresh conversation summaries and the profile, and retry a
        // pending notification chat once new contacts or groups arrive.
        directory = ContactsGroupsCoordinator(context, scope, state, ::update, { api }, { epoch }, ::requestFailure,
            { client -> conversations.refreshSummaries(client) },
            { client -> refreshProfile(client) },
            ::resolvePendingPeer,
        )
        // A finished recording is sent through conversations.sendMessage as attachments, with an
        // empty override and keepDrafts = true.
        recording = VoiceRecordingCoordinator(context, scope, state, ::update, { epoch }, ::error) { peer, uris, replyTo ->
            conversations.sendMessage(peer, uris, replyTo, "", true)
        }
        pushRegistration = AndroidPushRegistration(context, scope, state, secure, ::update, { api }, { epoch }, ::drainPendingUnregister)
        // On reconnect, signaling asks calling which call, if any, to resume.
        signaling.resumeCallID = { calling.resumeCallID() }
        // After each (re)connection the server is told the current context and calling resyncs. A
        // foreground app also refetches lists and the open history, since events may have been
        // missed while disconnected.
        signaling.onConnected = {
            sendContext()
            calling.connected()
            if (active) recoverConversations()
        }
        // distinctUntilChanged makes this fire once per transition to connected, and the drain
        // retries an unregister left by logout. collectLatest cancels a drain in progress if the
        // connection drops and comes back.
        scope.launch {
            state.map { it.connected }.distinctUntilChanged().collectLatest { connected ->
                if (connected) drainPendingUnregister()
            }
        }
        // Saves the directory and recent histories for the next start (restoreDirectory), half a
        // second after they last changed.
        scope.launch {
            state.map(DirectorySnapshot::from).distinctUntilChanged().collectLatest { snapshot ->
                delay(500)
                snapshot?.let { secure.put(it.key, wireJson.encodeToString(DirectorySnapshot.serializer(), it)) }
            }
        }
        // Built last and given the repository itself.
        incoming = IncomingCallCoordinator(context, this)
    }

    /**
     * Re-reads and re-applies transform until compareAndSet succeeds against the value just read,
     * so updates from different callers are not lost. Because transform may run more than once, it
     * must only compute a new state.
     */
    internal fun update(transform: (AppState) -> AppState) {
        while (true) {
            val current = mutable.value
            if (mutable.compareAndSet(current, transform(current))) return
        }
    }

    /**
     * Empty string means no error, which is what dismissError restores.
     */
    fun error(message: String) = update { it.copy(error = message) }

    fun dismissError() = update { it.copy(error = "") }

    fun incomingError(current: IncomingCallOffer, message: String) {
        // A stale offer's error is dropped when incoming no longer considers that offer valid.
        if (incoming.valid(current)) update { it.copy(incomingError = message) }
    }

    fun incomingOfferChanged(current: IncomingCallOffer?) = update { it.copy(pendingIncoming = current) }

    fun clearIncomingError() = update { it.copy(incomingError = "") }

    fun profileIdentity(): ProfileIdentity? = ProfileIdentity.from(state.value.session)

    /**
     * Accepts the user only if the identity still matches the session, the ids agree and
     * validOpaqueAvatar accepts the avatar. Otherwise it returns false and changes nothing. On
     * success it persists before publishing, and bumps profileRevision so an in-flight
     * refreshProfile will not overwrite this change.
     */
    fun applyProfileUser(identity: ProfileIdentity, updated: User): Boolean {
        val session = state.value.session
        if (!identity.matches(session) || updated.id != identity.userID || !validOpaqueAvatar(updated.avatar)) return false
        val replacement = session!!.copy(user = updated)
        profileRevision += 1
        secure.save(replacement)
        update { it.copy(session = replacement) }
        return true
    }

    /**
     * Captures revision and epoch before the request. It discards the response if the client was
     * replaced, the session changed, or a local profile change happened meanwhile. It then applies
     * only the entry of users whose id equals the signed-in user's id, and does nothing if that
     * entry is absent.
     */
    private suspend fun refreshProfile(client: APIClient) {
        val revision = profileRevision
        val requestEpoch = epoch
        val response = client.raw("/api/me", "GET", null)
            .let { wireJson.decodeFromString<MeResponse>(it) }
        if (api !== client || requestEpoch != epoch || revision != profileRevision) return
        val current = response.users.firstOrNull { it.id == state.value.session?.user?.id } ?: return
        applyProfileUser(profileIdentity() ?: return, current)
    }

    /**
     * Opening connects and validates signaling, refetches, and syncs push. Closing cancels
     * in-flight list refreshes and stops a running recording. While signed out (api null) only the
     * flag and the context message change.
     */
    fun foreground(open: Boolean) {
        active = open
        sendContext()
        api?.let {
            if (open) {
                signaling.connect(it); signaling.validate(); recoverConversations(); syncPush()
            } else {
                directory.cancelRefresh(); conversations.cancelRefresh()
            }
            if (!open && state.value.recording) recording.stopRecording(true)
        }
    }

    fun incomingConnectionChanged() {
        scope.launch {
            // Because launch under Main.immediate starts running at once, yield defers the check
            // past the caller's current work, so incoming.current reflects the latest offer.
            yield()
            val client = api ?: return@launch
            if (incoming.current != null) {
                signaling.connect(client)
                signaling.validate()
            }
        }
    }

    /**
     * All conditions must hold: incoming still accepts the offer, signaling is connected, and the
     * state's call has the same call and invitation ids in phase "incoming". Example: if a push
     * offer arrives before the socket delivers call:incoming, call is null and the result is
     * false.
     */
    fun readyForIncoming(offer: IncomingCallOffer): Boolean =
        incoming.valid(offer)
            && state.value.connected
            && state.value.call?.id == offer.callID
            && state.value.call?.invitationId == offer.invitationID
            && state.value.callPhase == "incoming"

    fun incomingSnapshot(): IncomingCallOffer? = incoming.current?.takeIf(::readyForIncoming)

    /**
     * Needs the foreground and a ready offer. Recording stops before answering. Only when calling
     * accepts the answer are the error cleared and the offer marked answered.
     */
    fun answerCall(offer: IncomingCallOffer): Boolean {
        if (!active || !readyForIncoming(offer)) return false
        if (state.value.recording) recording.stopRecording(true)
        if (!calling.answerCall(offer.callID, offer.invitationID)) return false
        clearIncomingError()
        incoming.answered(offer)
        return true
    }

    fun declineIncoming(offer: IncomingCallOffer): Boolean {
        if (!readyForIncoming(offer)) return false
        // incoming.finish runs only once calling reports the decline complete. Otherwise the offer
        // stays current and false is returned.
        val complete = calling.declineIncoming(offer.callID, offer.invitationID)
        if (complete) {
            clearIncomingError()
            incoming.finish(offer)
            return true
        }
        return false
    }

    fun dismissIncoming(offer: IncomingCallOffer) {
        calling.dismissIncoming(offer.callID, offer.invitationID)
    }

    fun expireIncoming(offer: IncomingCallOffer) {
        // Dismisses the call only when finish reports it ended this offer, so an offer that is
        // already finished is not dismissed twice.
        if (incoming.finish(offer)) dismissIncoming(offer)
    }

    /**
     * Sent on connect, on foreground changes and when a chat opens or closes. An empty
     * activeChatId or activeCallId means none.
     */
    internal fun sendContext() = signaling.send("client:context", obj("foreground" to active, "activeChatId" to state.value.selectedPeer, "activeCallId" to (state.value.call?.id ?: "")))

    internal fun connectionChanged(connected: Boolean) {
        // Publishing the flag also drives the pending-unregister drain set up in init.
        update { it.copy(connected = connected) }
        calling.connectionChanged(connected)
    }
    /**
     * Ignored while another request is loading. It abandons password recovery and password change,
     * then takes a new generation. Both success and failure write only if no newer auth action
     * took over and no session exists meanwhile, so a stale failure never replaces a newer state.
     */
    fun authenticate(server: String, name: String, password: String) {
        if (state.value.loading) return
        passwordRecovery.cancel()
        profilePasswordChange.invalidate()
        update { it.copy(error = "", loading = true) }
        val generation = ++authenticationGeneration
        scope.launch {
            runCatching {
                // validatedServer throws on an invalid address, and runCatching turns that into
                // the shown error.
                val normalized = validatedServer(server)
                val response = APIClient(normalized, "").login(name, password)
                if (generation != authenticationGeneration || state.value.session != null) return@launch
                acceptAuthentication(normalized, response)
            }.onFailure { failure -> if (generation == authenticationGeneration && state.value.session == null) update { it.copy(loading = false, error = failure.friendlyMessage()) } }
        }
    }

    /**
     * Both generations are bumped first so any other auth or capability response in flight is
     * ignored. Owners are reset and epoch advanced before the new api is installed, so old results
     * get discarded. Then the state is replaced by a fresh AppState holding only the session,
     * dropping everything from the previous user. api must be set before refreshAll and connect,
     * which read it.
     */
    internal fun acceptAuthentication(base: String, response: AuthResponse) {
        authenticationGeneration += 1
        capabilitiesGeneration += 1
        passwordRecovery.cancel()
        profilePasswordChange.invalidate()
        resetOwners()
        epoch += 1
        signaling.disconnect()
        val session = Session(base, response.token, response.user)
        api = APIClient(base, response.token)
        secure.save(session)
        update { AppState(session = session) }
        refreshAll()
        signaling.connect(api!!)
        syncPush()
    }

    /**
     * Abandons any auth request in flight and clears loading, error and registration progress, so
     * the new mode starts empty.
     */
    fun authenticationModeChanged() {
        authenticationGeneration += 1
        passwordRecovery.cancel()
        profilePasswordChange.invalidate()
        update { it.copy(loading = false, error = "", registrationReceipt = null, registrationServer = "") }
    }

    fun authenticationServerChanged() {
        // Also invalidates capability lookups and clears the known capabilities, which belonged to
        // the previous server.
        capabilitiesGeneration += 1
        authenticationModeChanged()
        update { it.copy(emailCapabilities = null) }
    }

    fun openPasswordRecovery(server: String) {
        authenticationModeChanged()
        try {
            val validated = validatedServer(server)
            val capabilities = state.value.emailCapabilities
            // Email recovery is offered only when capabilities report both reset support and
            // delivery; unknown (null) capabilities count as unavailable.
            val emailAvailable = capabilities?.passwordReset == true &&
                capabilities.emailDeliveryAvailable
            passwordRecovery.open(validated, emailAvailable)
        } catch (_: Exception) {
            error("Укажите HTTPS-адрес сервера")
        }
    }

    /**
     * Each call supersedes the previous one. A failure clears capabilities so none from an earlier
     * server stay shown. No loading flag is set, so this can run beside sign-in.
     */
    fun loadEmailCapabilities(server: String) {
        val generation = ++capabilitiesGeneration
        scope.launch {
            runCatching {
                val normalized = validatedServer(server)
                val capabilities = APIClient(normalized, "").emailCapabilities()
                if (generation == capabilitiesGeneration) {
                    update { it.copy(emailCapabilities = capabilities) }
                }
            }.onFailure {
                if (generation == capabilitiesGeneration) {
                    update { state -> state.copy(emailCapabilities = null) }
                }
            }
        }
    }

    /**
     * First registration step. It is refused while loading or signed in. On success it keeps the
     * normalized server and the receipt, which confirm and resend later reuse; the email is
     * trimmed first.
     */
    fun beginEmailRegistration(server: String, email: String, password: String) {
        if (state.value.loading || state.value.session != null) return
        passwordRecovery.cancel()
        profilePasswordChange.invalidate()
        val generation = ++authenticationGeneration
        update { it.copy(loading = true, error = "") }
        scope.launch {
            runCatching {
                val normalized = validatedServer(server)
                val canonical = email.trim()
                val receipt = APIClient(normalized, "").beginEmailRegistration(canonical, password)
                if (generation != authenticationGeneration || state.value.session != null) return@launch
                update {
                    it.copy(
                        loading = false,
                        registrationServer = normalized,
                        registrationReceipt = receipt,
                    )
                }
            }.onFailure { failure ->
                if (generation == authenticationGeneration && state.value.session == null) {
                    update { it.copy(loading = false, error = failure.friendlyMessage()) }
                }
            }
        }
    }

    /**
     * Needs a stored receipt and is ignored while loading or when validEmailCode rejects the code.
     * It reuses the current generation instead of taking a new one, so cancelRegistration or a
     * mode change during the request discards the result. The server is the one saved at
     * registration, not a re-entered one.
     */
    fun confirmEmailRegistration(code: String) {
        val receipt = state.value.registrationReceipt ?: return
        val server = state.value.registrationServer
        if (state.value.loading || !validEmailCode(code)) return
        val generation = authenticationGeneration
        update { it.copy(loading = true, error = "") }
        scope.launch {
            runCatching {
                val confirmed = APIClient(server, "").confirmEmailRegistration(receipt, code)
                if (generation != authenticationGeneration || state.value.session != null) return@launch
                acceptAuthentication(server, confirmed)
            }.onFailure { failure ->
                if (generation == authenticationGeneration && state.value.session == null) {
                    update { it.copy(loading = false, error = failure.friendlyMessage()) }
                }
            }
        }
    }

    /**
     * Success clears loading and error and stores the reissued receipt, bumping its revision so the
     * resend countdown restarts; the server stays unchanged for the next confirm.
     */
    fun resendRegistration() {
        val receipt = state.value.registrationReceipt ?: return
        if (state.value.loading) return
        val server = state.value.registrationServer
        val generation = authenticationGeneration
        update { it.copy(loading = true) }
        scope.launch {
            runCatching {
                val reissued = APIClient(server, "").resendEmailRegistration(receipt)
                if (generation == authenticationGeneration && state.value.session == null) {
                    update {
                        it.copy(loading = false, error = "", registrationReceipt = reissued, registrationReceiptRevision = it.registrationReceiptRevision + 1)
                    }
                }
            }.onFailure { failure ->
                if (generation == authenticationGeneration && state.value.session == null) {
                    update { it.copy(loading = false, error = failure.friendlyMessage()) }
                }
            }
        }
    }

    fun cancelRegistration() {
        // Bumping the generation orphans any begin, confirm or resend still in flight.
        authenticationGeneration += 1
        update {
            it.copy(
                loading = false,
                registrationReceipt = null,
                registrationServer = "",
            )
        }
    }

    /**
     * Ends a running call first. The session and device ID are saved under pending-unregister
     * before expire wipes the session, so the old token can still unregister later. The immediate
     * drain may fail, and then the record stays for the reconnect collector in init.
     */
    fun logout() {
        profilePasswordChange.invalidate()
        scope.launch {
            val session = state.value.session
            val deviceID = secure.deviceID()
            if (state.value.call != null) endCall()
            if (session != null) {
                secure.put(
                    "pending-unregister",
                    wireJson.encodeToString(
                        PendingUnregister.serializer(),
                        PendingUnregister(session, deviceID),
                    ),
                )
            }
            expire()
            drainPendingUnregister()
        }
    }

    /**
     * Returns true when there is nothing to do, which includes a record that can't be decoded. It
     * deletes the device registration and then logs the session out. A 401 or 404 on the delete,
     * and a 401 on logout, count as done. Any other failure returns false and keeps the record.
     */
    internal suspend fun drainPendingUnregister(): Boolean {
        val encoded = secure.get("pending-unregister") ?: return true
        val pending = runCatching {
            wireJson.decodeFromString<PendingUnregister>(encoded)
        }.getOrNull() ?: return true
        val client = APIClient(pending.session.server, pending.session.token)
        try {
            runCatching {
                client.raw("/api/android/devices", "DELETE", obj("deviceId" to pending.deviceId))
            }.onFailure { if ((it as? APIException)?.status !in setOf(401, 404)) throw it }
            runCatching {
                client.raw("/api/logout", "POST", obj())
            }.onFailure { if ((it as? APIException)?.status != 401) throw it }
            // Cleared only if the record is unchanged since it was read, so a record written by a
            // newer logout during the requests survives.
            if (secure.get("pending-unregister") == encoded) secure.put("pending-unregister", null)
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Signs out only when the identity still matches the signed-in one; otherwise it returns
     * false.
     */
    internal fun expirePasswordOwner(identity: ProfileIdentity): Boolean {
        if (profileIdentity() != identity) return false
        expire()
        return true
    }

    private fun expire() {
        // Called first, while profileIdentity still reflects the ending session.
        profilePasswordChange.sessionExpired(profileIdentity())
        authenticationGeneration += 1
        capabilitiesGeneration += 1
        passwordRecovery.cancel()
        resetOwners()
        epoch += 1
        signaling.disconnect()
        api = null
        secure.save(null)
        pendingPeer = ""
        // Removes every notification this app posted, because they belong to the signed-out
        // account.
        NotificationManagerCompat.from(context).cancelAll()
        // Replaces the whole state with a fresh one carrying a fixed sign-in prompt as its error.
        update { AppState(error = "Войдите в аккаунт") }
    }

    /**
     * Ignores failures from a client that has been replaced. A 401 signs out, a cancellation stays
     * silent, and anything else shows its message or a fixed fallback.
     */
    internal fun requestFailure(error: Exception, client: APIClient) {
        if (api !== client) return
        if (error is APIException && error.status == 401) expire()
        else if (error !is CancellationException) {
            this.error(error.message ?: "Не удалось выполнить запрос")
        }
    }

    fun refreshAll() = directory.refreshAll()

    /**
     * Passes true to refreshAll, unlike the public refreshAll, and reloads the open chat's
     * history.
     */
    private fun recoverConversations() {
        directory.refreshAll(true)
        conversations.refreshActiveHistory()
    }

    /**
     * Invalid ids are ignored. The peer is opened now if readable. Otherwise the refresh later
     * calls resolvePendingPeer through the callback given to directory.
     */
    fun notificationPeer(peer: String) {
        if (!validPeer(peer)) return
        pendingPeer = peer
        resolvePendingPeer()
        refreshAll()
    }

    /**
     * The pending peer is cleared only once it is actually opened. If it never becomes readable,
     * it stays until expire clears it or another notification replaces it.
     */
    internal fun resolvePendingPeer() {
        val peer = pendingPeer
        if (peer.isEmpty()) return
        if (canReadPeer(peer, state.value.contacts, state.value.groups)) {
            pendingPeer = ""
            openChat(peer)
        }
    }

    /**
     * Only readable peers open. Recording stops first. The draft saved for this server, user and
     * peer replaces the in-memory draft for that peer (a missing draft becomes ""). Then
     * notifications are cleared, history loads and the server is told the active chat.
     */
    fun openChat(peer: String) {
        if (!canReadPeer(peer, state.value.contacts, state.value.groups)) return
        if (state.value.recording) stopRecording()
        val session = state.value.session ?: return
        val stored = secure.get(draftKey(session.server, session.user.id, peer)).orEmpty()
        update {
            it.copy(
                selectedPeer = peer,
                drafts = it.drafts + (peer to stored),
            )
        }
        Notifications.clearChat(context, peer)
        loadHistory(peer)
        sendContext()
    }

    fun closeChat() {
        if (state.value.recording) stopRecording()
        update { it.copy(selectedPeer = "") }
        sendContext()
    }

    internal fun onEvent(type: String, data: JsonElement) {
        // Call events interrupt a voice recording before anything else happens.
        if (type in setOf("call:incoming", "call:outgoing", "call:accepted") && state.value.recording) {
            recording.stopRecording(true)
        }
        // Non-object data is treated as an empty object, so text() returns "" for missing keys and
        // for null values.
        val payload = data as? JsonObject ?: JsonObject(emptyMap())
        fun text(key: String) = payload[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (type == "watch:changed") {
            val group = text("groupId")
            val revision = payload["revision"]?.jsonPrimitive?.longOrNull
            // Only ids starting with g_ and positive revisions count. The stored value keeps the
            // maximum, so if 7 is stored and 5 arrives, it stays 7.
            if (group.startsWith("g_") && revision != null && revision > 0) update { it.copy(watchVersions = it.watchVersions + (group to maxOf(it.watchVersions[group] ?: 0L, revision))) }
            return
        }
        if (type == "call:incoming") {
            // An incoming call that can't be decoded, or that incoming does not accept as
            // authoritative, is dropped before reaching calling.
            val snapshot = runCatching { wireJson.decodeFromJsonElement<ServerCall>(data) }.getOrNull() ?: return
            if (!incoming.authoritative(snapshot)) return
        }
        val dismissedInvitation = text("invitationId").ifEmpty { null }
        // incoming always hears about the end, using the payload's invitation or else the active
        // call's. The event stops here if it names a different invitation than the active call
        // with the same id. Example: active call c1 has invitation i2, an ended event for c1
        // carries i1, so incoming is told but calling is not.
        if (type in setOf("call:ended", "call:dismissed", "call:transferred")) {
            val active = state.value.call
            val matching = active?.takeIf { current -> current.id == text("id") }
            val invitation = dismissedInvitation ?: matching?.invitationId
            incoming.ended(text("id"), invitation)
             if (
                matching != null &&
                invitation != null &&
                matching.invitationId.isNotEmpty() &&
                invitation != matching.invitationId
            ) return
        }
        if (type == "call:accepted") {
            val snapshot = runCatching { wireJson.decodeFromJsonElement<ServerCall>(data) }.getOrNull() ?: return
            val current = state.value
            // Adopted only when either check accepts it, and refused when both sides carry
            // invitation ids that differ. A surviving acceptance ends any incoming offer for that
            // call.
            if (!mayAdoptAcceptedCall(
                    current.call?.id,
                    current.callPhase,
                    current.transferring,
                    current.elsewhere?.call?.id,
                    snapshot.id,
                ) &&
                !matchesOutgoingAcceptance(current.call, current.callPhase, snapshot, current.session?.user?.id)
            ) return
            if (
                snapshot.invitationId.isNotEmpty() &&
                current.call?.invitationId?.isNotEmpty() == true &&
                snapshot.invitationId != current.call.invitationId
            ) return
            incoming.ended(snapshot.id, snapshot.invitationId.ifEmpty { current.call?.takeIf { it.id == snapshot.id }?.invitationId })
        }
        // Unlisted event types reach no coordinator.
        when (type) {
            "call:outgoing", "call:incoming", "call:transfer-error", "signal", "call:resume-result", "call:elsewhere",
            "call:device-changed", "call:accepted", "call:dismissed", "call:ended", "call:sound",
            "call:transferred", "call:updated" ->
                calling.onEvent(type, data)
            "session:revoked", "auth:revoked" -> expire()
            "message" -> conversations.onEvent(data)
            "presence", "presence:update" -> { directory.presence(type, payload); calling.presence(payload) }
            "error" -> error((data as? JsonPrimitive)?.contentOrNull ?: "Ошибка сервера")
            "contacts", "groups", "group", "group:created", "group:removed", "group:invitation",
            "group:invitation-removed", "messages:read" -> refreshAll()
        }
        // These incoming steps run after calling has already handled the same event.
        if (type == "call:elsewhere") incoming.bootstrapComplete()
        if (type == "call:incoming") incoming.settle()
    }

    fun startCall(peer: String) {
        if (state.value.recording) recording.stopRecording(true)
        calling.startCall(peer)
    }

    fun declineCall() {
        // Does nothing unless the current offer passes readyForIncoming.
        incomingSnapshot()?.let(::declineIncoming)
    }

    fun transferCall() {
        if (state.value.recording) recording.stopRecording(true)
        calling.transferCall()
    }

    fun endCall() = calling.endCall()

    fun finishLinkedPeerCall(microphone: (() -> Unit) -> Unit) = microphone(calling::finishLinkedPeerCall)

    fun audioInterrupted() = calling.audioInterrupted()

    fun playSound(id: String) = calling.playSound(id)

    fun mediaForeground(value: Boolean) = calling.foreground(value)

    fun toggleCamera() = calling.toggleCamera()

    fun switchCamera() = calling.switchCamera()

    fun toggleMute() = calling.toggleMute()

    fun toggleDeafen() = calling.toggleDeafen()

    fun toggleSpeaker() = calling.toggleSpeaker()

    fun setDraft(peer: String, text: String) = conversations.setDraft(peer, text)

    fun loadHistory(peer: String, before: Long? = null) = conversations.loadHistory(peer, before)

    /**
     * By default a message is sent with no attachments, no reply (0) and no override.
     */
    fun sendMessage(peer: String, transfers: List<Uri> = emptyList(), replyTo: Long = 0, override: String? = null, keepDrafts: Boolean = false, onSuccess: () -> Unit = {}) =
        conversations.sendMessage(peer, transfers, replyTo, override, keepDrafts, onSuccess)

    fun retryOutgoing(id: String) = conversations.retryOutgoing(id)

    fun editMessage(message: Message, text: String, onSuccess: () -> Unit) = conversations.editMessage(message, text, onSuccess)

    fun removeMessage(message: Message) = conversations.removeMessage(message)

    fun pinMessage(message: Message) = conversations.pinMessage(message)

    fun reactMessage(message: Message, emoji: String) = conversations.reactMessage(message, emoji)

    suspend fun sendGIFMessage(peer: String, item: NativeGIF, replyTo: Long = 0) {
        conversations.sendGIFMessage(peer, item, replyTo)
    }

    suspend fun forwardMessage(message: Message, target: String) {
        conversations.forwardMessage(message, target)
    }

    fun searchContact(query: String) = directory.searchContact(query)

    fun addContact(user: Contact) = directory.addContact(user)

    fun acceptContact(user: Contact, accept: Boolean) = directory.acceptContact(user, accept)

    fun respondInvitation(invitation: Invitation, accept: Boolean) = directory.respondInvitation(invitation, accept)

    fun createGroup(title: String, users: List<String>) = directory.createGroup(title, users)

    fun openGroupCreation() = directory.openGroupCreation()

    fun closeGroupCreation() = directory.closeGroupCreation()

    fun groupCreationName(text: String) = directory.groupCreationName(text)

    fun groupCreationMembers(users: List<String>) = directory.groupCreationMembers(users)

    fun groupAvatar(group: String, uri: Uri) = directory.groupAvatar(group, uri)

    fun leaveGroup(group: String, isOwner: Boolean) = directory.leaveGroup(group, isOwner)

    fun renameGroup(group: String, title: String) = directory.renameGroup(group, title)

    fun groupRole(group: String, user: String, admin: Boolean) = directory.groupRole(group, user, admin)

    fun inviteGroup(group: String, user: String) = directory.inviteGroup(group, user)

    fun removeMember(group: String, user: String) = directory.removeMember(group, user)

    fun recordVoice(peer: String, replyTo: Long = 0) {
        // The recording starts only when canStartVoiceRecording accepts the current state.
        if (canStartVoiceRecording(state.value)) recording.recordVoice(peer, replyTo)
    }

    fun stopRecording() = recording.stopRecording()

    fun finishVoice() = recording.finishAndSend()

    fun cancelVoice() = recording.cancelVoice()

    fun interruptVoice() = recording.stopRecording(true)

    fun discardVoice() = recording.discardVoice()

    fun sendVoice() = recording.sendVoice()

    /**
     * Shared by sign-in and expiry so every coordinator drops per-session data together.
     */
    private fun resetOwners() {
        incoming.reset()
        calling.reset()
        conversations.reset()
        directory.reset()
        recording.reset()
        pushRegistration.reset()
    }

    fun pushToken(token: String) = pushRegistration.pushToken(token)

    fun pushStatus(status: String) = pushRegistration.pushStatus(status)

    fun syncPush() = pushRegistration.syncPush()

}
