/*
 * Keeps the conversation part of AppState in step with the server: message histories, conversation
 * summaries, read state, and sending, editing, deleting, pinning, reacting to and forwarding
 * messages. Network work runs on the scope held by operations. After each suspension the code
 * checks that the client instance and generation number captured at the start are still current
 * before writing through update, so results that arrive after a session change are dropped.
 * Outgoing text messages are queued in AppState, persisted, and sent in order per peer. Every
 * message that reaches state, whether from events, fetches or local actions, passes through
 * upsert.
 */
package ru.zenronor.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The client, generation and foreground lambdas are called again on every read through the getters
 * below, so each check sees the current values. update takes a transform of the whole AppState.
 * readOutgoing and writeOutgoing default to the secure store and carry the persisted outgoing
 * queue.
 */
internal class ConversationsCoordinator(
    internal val context: Context,
    parent: CoroutineScope,
    internal val state: StateFlow<AppState>,
    private val secure: SecureStore,
    internal val update: ((AppState) -> AppState) -> Unit,
    private val client: () -> APIClient?,
    private val generation: () -> Int,
    private val foreground: () -> Boolean,
    internal val requestFailure: (Exception, APIClient) -> Unit,
    private val readOutgoing: (String) -> String? = { secure.get(it) },
    private val writeOutgoing: (String, String) -> Unit = { key, value -> secure.put(key, value) },
) {
    private val operations = SessionOperationOwner(parent)
    private val eventLedger = ClientEventLedger()
    private val pending = mutableMapOf<String, PendingMessage>()
    // Keyed by OutgoingMessage.id. An entry exists while a send coroutine for that id is
    // registered, and retryOutgoing refuses to start a second one for the same id.
    internal val outgoingJobs = mutableMapOf<String, Job>()
    // Storage key of the queue last loaded into state, so restoreOutgoing reads storage once per
    // session key. Empty means nothing has been loaded yet.
    private var outgoingOwner = ""
    // Peers with a history request in flight. loadHistory skips a duplicate request, and
    // refreshActiveHistory waits for the running one to finish.
    internal val loadingPeers = mutableSetOf<String>()
    // Per-peer counter bumped by every upsert. refreshSummaries compares a copy taken before its
    // request with the live map to see which peers changed while it waited.
    private val historyRevisions = mutableMapOf<String, Long>()
    private var activeRefresh: Job? = null
    // summaryRequest numbers each refreshSummaries call, and appliedRequest is the highest number
    // already applied. Example: calls 1 and 2 start, and 2 returns first and is applied. When 1
    // returns, 1 < 2, so its older result is dropped.
    private var appliedRequest = 0L
    private var summaryRequest = 0L

    internal val scope get() = operations.scope
    internal val api get() = client()
    internal val epoch get() = generation()
    private val active get() = foreground()

    // The ledger key joins server, user id and token with NUL separators, so it changes when any
    // of them changes. Without a session the key is empty.
    private fun bindEvents() = eventLedger.bind(
        state.value.session?.let { "${it.server}\u0000${it.user.id}\u0000${it.token}" }.orEmpty()
    )

    // Drops all per-session bookkeeping. Emptying outgoingOwner makes the next restoreOutgoing
    // read the queue from storage again.
    fun reset() {
        outgoingJobs.clear()
        outgoingOwner = ""
        operations.reset()
        activeRefresh = null
        eventLedger.reset()
        pending.clear()
        loadingPeers.clear()
        historyRevisions.clear()
    }

    fun cancelRefresh() { activeRefresh?.cancel(); activeRefresh = null }

    // Polls the selected peer's history until one fetch succeeds or a non-retryable error occurs.
    // A second call while a refresh is running does nothing.
    fun refreshActiveHistory() {
        if (activeRefresh?.isActive == true) return
        val client = api ?: return
        val startEpoch = epoch
        val peer = state.value.selectedPeer.takeIf { it.isNotEmpty() } ?: return
        if (!active) return
        activeRefresh = scope.launch {
            // Let a running history load for this peer finish first.
            while (peer in loadingPeers) delay(25)
            // The backoff grows from 1 s by doubling and is capped at 15 s, so waits run 1, 2, 4,
            // 8, 15, 15 s and so on.
            var delayMillis = 1_000L
            // The loop ends when the app leaves the foreground, the generation or client changes,
            // another peer is selected, or the peer can no longer be read.
            while (isActive && active && epoch == startEpoch && api === client &&
                state.value.selectedPeer == peer && canReadPeer(peer, state.value.contacts, state.value.groups)) {
                // Taken before the request and passed to mergeHistory together with the current
                // history, so the merge sees the history as it was when the request was issued.
                val snapshot = state.value.histories[peer].orEmpty()
                try {
                    val response = client.raw("/api/messages?peer=$peer", "GET", null)
                    val refreshed = wireJson.decodeFromString(ListSerializer(Message.serializer()), response)
                    // State may have changed during the request, so the guards are checked again
                    // before the result is applied.
                    if (epoch == startEpoch && api === client && state.value.selectedPeer == peer &&
                        canReadPeer(peer, state.value.contacts, state.value.groups)) {
                        reconcileOutgoing(refreshed)
                        update { old -> old.copy(histories = old.histories + (peer to mergeHistory(refreshed, old.histories[peer].orEmpty(), snapshot))) }
                        markRead(peer)
                    }
                    // A single successful fetch ends the refresh, whether or not its result was
                    // applied.
                    return@launch
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    requestFailure(exception, client)
                    // An APIException is retried only for status 500 and above or 429. Any other
                    // exception is retried only if it is an IOException. Example: 404 stops the
                    // loop, and 503 or a dropped connection waits and tries again.
                    val retry = (exception as? APIException)?.let { it.status >= 500 || it.status == 429 } ?: (exception is IOException)
                    if (!retry) return@launch
                }
                delay(delayMillis)
                delayMillis = minOf(delayMillis * 2, 15_000L)
            }
        }
    }

    // Ignores payloads that are not JSON objects or do not decode to a message. newMessage counts
    // only when it is the JSON boolean true.
    fun onEvent(data: JsonElement) {
        val obj = data as? JsonObject ?: return
        val message = decodeMessageEvent(data) ?: return
        upsert(message, obj["newMessage"]?.jsonPrimitive?.booleanOrNull == true)
        // A deletion can remove a conversation's last message, so summaries are fetched again.
        if (message.deleted) {
            val client = api ?: return
            scope.launch {
                try {
                    refreshSummaries(client)
                } catch (error: Exception) {
                    requestFailure(error, client)
                }
            }
        }
    }

    // The revision copy and the request number are taken before the suspending call, so the checks
    // after it can detect concurrent upserts and newer requests.
    suspend fun refreshSummaries(client: APIClient) {
        val mutationRevisions = historyRevisions.toMap()
        val startEpoch = epoch
        val request = summaryRequest + 1
        summaryRequest = request
        val response = client.raw("/api/conversations", "GET", null)
        val fresh = wireJson.decodeFromString(ListSerializer(Summary.serializer()), response)
        if (api !== client || epoch != startEpoch || request < appliedRequest) return
        appliedRequest = request
        update { old ->
            val histories = old.histories.toMutableMap()
            old.copy(summaries = fresh.associate { item ->
                val changed = mutationRevisions[item.peerId] != historyRevisions[item.peerId]
                if (!changed) histories[item.peerId]?.let { histories[item.peerId] = reconcileCachedTail(it, item) }
                item.peerId to mergeSummary(item, old.summaries[item.peerId], changed)
            }, histories = histories)
        }
    }

    // Runs a one-off request with the current client as receiver. Cancellation is rethrown, and
    // any other failure goes to requestFailure. Nothing runs when there is no client.
    private fun action(block: suspend APIClient.() -> Unit) {
        val client = api ?: return
        scope.launch {
            try {
                client.block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                requestFailure(error, client)
            }
        }
    }

    // Text is cut to 16000 characters. An empty draft is written to storage as null but kept in
    // state as an empty string.
    fun setDraft(peer: String, text: String) {
        val session = state.value.session ?: return
        val bounded = text.take(16000)
        secure.put(draftKey(session.server, session.user.id, peer), bounded.ifEmpty { null })
        update { it.copy(drafts = it.drafts + (peer to bounded)) }
    }

    // before == null fetches the newest page and then marks it read. A value fetches the page
    // before that id without marking. restoreOutgoing runs first so the queue is in state before
    // reconcileOutgoing compares against it.
    fun loadHistory(peer: String, before: Long? = null) {
        restoreOutgoing()
        val client = api ?: return
        if (!canReadPeer(peer, state.value.contacts, state.value.groups) || peer in loadingPeers) return
        loadingPeers += peer
        val startEpoch = epoch
        val snapshot = state.value.histories[peer].orEmpty()
        scope.launch {
            try {
                val path = "/api/messages?peer=$peer" + if (before == null) "" else "&before=$before"
                val data = client.raw(path, "GET", null)
                val messages = wireJson.decodeFromString(ListSerializer(Message.serializer()), data)
                // The selected peer is not checked here, so a history for any readable peer can be
                // loaded.
                if (epoch != startEpoch || api !== client || !canReadPeer(peer, state.value.contacts, state.value.groups)) return@launch
                reconcileOutgoing(messages)
                update { old -> old.copy(histories = old.histories + (peer to mergeHistory(messages, old.histories[peer].orEmpty(), snapshot))) }
                if (before == null) markRead(peer)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (api === client) requestFailure(error, client)
            } finally {
                // Runs on success, failure, cancellation and stale results alike, so the peer can
                // always be loaded again.
                loadingPeers -= peer
            }
        }
    }

    // Acts only while in the foreground with this peer selected. It reports the id of the last
    // message in the local history, then sets unread to 0, creating a summary if none exists.
    internal fun markRead(peer: String) {
        if (!active || state.value.selectedPeer != peer) return
        val id = state.value.histories[peer].orEmpty().lastOrNull()?.id ?: return
        val client = api ?: return
        val startEpoch = epoch
        scope.launch {
            try {
                client.raw("/api/read-state", "POST", obj("peerId" to peer, "lastMessageId" to id))
                if (epoch != startEpoch || api !== client || state.value.selectedPeer != peer) return@launch
                update { it.copy(summaries = it.summaries + (peer to it.summaries[peer]?.copy(unread = 0).let { summary -> summary ?: Summary(peer, unread = 0) })) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (api === client) requestFailure(error, client)
            }
        }
    }

    // One queue per server and user, stored under the draft key with "queue" in the peer position.
    // Null when there is no session.
    private fun outgoingKey() = state.value.session?.let { "outgoing-" + draftKey(it.server, it.user.id, "queue") }

    // Writes the whole queue. Exceptions reach the caller: sendMessage rolls back, while
    // reconcileOutgoing ignores them.
    internal fun saveOutgoing() {
        outgoingKey()?.let { writeOutgoing(it, wireJson.encodeToString(ListSerializer(OutgoingMessage.serializer()), state.value.outgoing)) }
    }

    // Restored items are marked not sending and given an error, because no coroutine is sending
    // them after a restart. The user must retry them. Stored data that cannot be read or decoded
    // yields an empty queue.
    private fun restoreOutgoing() {
        val key = outgoingKey() ?: return
        if (key == outgoingOwner) return
        outgoingOwner = key
        val restored = readOutgoing(key)?.runCatching {
            wireJson.decodeFromString(ListSerializer(OutgoingMessage.serializer()), this)
        }?.getOrNull().orEmpty().map { it.copy(sending = false, error = "Отправка прервана. Повторите попытку.") }
        update { it.copy(outgoing = restored) }
    }

    fun sendMessage(
        peer: String,
        uris: List<Uri> = emptyList(),
        replyTo: Long = 0,
        textOverride: String? = null,
        preserveDraft: Boolean = false,
        onSent: () -> Unit = {},
    ) {
        val client = api ?: return
        val current = state.value
        if (!canReadPeer(peer, current.contacts, current.groups)) return
        // textOverride takes precedence over the draft. Blank text with no attachments sends
        // nothing.
        val text = textOverride ?: current.drafts[peer].orEmpty()
        if (text.isBlank() && uris.isEmpty()) return
        restoreOutgoing()
        // Keep read access to shared content for the deferred upload.
        uris.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.forEach {
            // Failing to keep the permission is ignored; the upload later reports any read
            // failure.
            runCatching {
                context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        val outgoing = OutgoingMessage(id = UUID.randomUUID().toString(), peer = peer,
            text = text, uris = uris.map(Uri::toString), replyTo = replyTo)
        update { it.copy(outgoing = it.outgoing + outgoing, error = "") }
        // If persisting fails, the item is removed from state and the failure reported, so nothing
        // is sent that was not saved.
        try { saveOutgoing() } catch (error: Exception) {
            update { value -> value.copy(outgoing = value.outgoing.filterNot { it.id == outgoing.id }) }
            requestFailure(error, client)
            return
        }
        // The draft is cleared only when it still equals the text being sent. An overridden text
        // leaves a different draft in place.
        if (!preserveDraft && state.value.drafts[peer].orEmpty() == text) setDraft(peer, "")
        val voiceFile = state.value.voiceFile
        // A recorded voice file that is being sent is cleared from the recording state.
        if (voiceFile != null && Uri.fromFile(voiceFile) in uris) {
            update { it.copy(voiceWarning = "", voiceFile = null, voicePeer = "") }
        }
        // onSent runs before the upload starts, not after delivery.
        onSent(); retryOutgoing(outgoing.id)
    }

    // Sends one queued item. Items for the same peer go out in order: the job of the last other
    // item still marked sending is awaited first.
    fun retryOutgoing(id: String) {
        if (outgoingJobs.containsKey(id)) return
        val client = api ?: return
        val item = state.value.outgoing.firstOrNull { it.id == id } ?: return
        if (!state.value.canReadPeer(item.peer)) return
        val startEpoch = epoch
        // If that item is marked sending but has no registered job, as after a restore, there is
        // nothing to wait for.
        val previous = state.value.outgoing.lastOrNull { it.peer == item.peer && it.id != id && it.sending }
            ?.let { outgoingJobs[it.id] }
        update { value ->
            value.copy(outgoing = value.outgoing.map {
                if (it.id == id) it.copy(sending = true, error = "") else it
            })
        }
        // Started lazily so the job is stored in outgoingJobs before its body runs, which keeps
        // the finally block's remove from running before the insert.
        // RetryOutgoingWork waits for previous, copies and uploads the attachments with progress,
        // posts the message and clears the entry; a failure leaves it in the queue with its error.
        outgoingJobs[id] = scope.launch(start = CoroutineStart.LAZY) {
            with(RetryOutgoingWork(this@ConversationsCoordinator, previous, startEpoch, client, item, id)) { execute() }
        }
        outgoingJobs[id]?.start()
    }

    private fun AppState.canReadPeer(peer: String) = canReadPeer(peer, contacts, groups)

    // onSent runs on the coroutine after the edited message is stored, and only if the request
    // succeeded.
    fun editMessage(message: Message, text: String, onSent: () -> Unit) = action {
        val response = raw("/api/messages/${message.id}", "PATCH", obj("text" to text))
        upsert(wireJson.decodeFromString(Message.serializer(), response), false)
        onSent()
    }

    fun removeMessage(message: Message) = action {
        upsert(wireJson.decodeFromString(Message.serializer(),
            raw("/api/messages/${message.id}", "DELETE", null)), false)
    }

    // Sends the opposite of the message's current pinned flag.
    fun pinMessage(message: Message) = action {
        upsert(wireJson.decodeFromString(Message.serializer(),
            raw("/api/messages/${message.id}/pin", "POST", obj("pin" to !message.pinned))), false)
    }

    fun reactMessage(message: Message, emoji: String) = action {
        upsert(wireJson.decodeFromString(Message.serializer(),
            raw("/api/messages/${message.id}/reactions", "POST", obj("emoji" to emoji))), false)
    }

    // CancellationException is thrown to abandon the send quietly when there is no client or
    // session, or the peer is not selected or readable.
    suspend fun sendGIFMessage(peer: String, item: NativeGIF, replyTo: Long = 0) {
        operations.perform {
            val client = api ?: throw CancellationException()
            val session = state.value.session ?: throw CancellationException()
            val startEpoch = epoch
            if (!canReadPeer(peer, state.value.contacts, state.value.groups) || state.value.selectedPeer != peer) {
                throw CancellationException()
            }
            val suffix = "$peer\u0000$replyTo\u0000${item.id}\u0000${item.remoteURL.orEmpty()}"
            // The key covers peer, replyTo, GIF id and remote URL, so a repeated tap on the same
            // GIF reuses the stored submission.
            val prepareKey = "gif-" + draftKey(session.server, session.user.id, suffix)
            var submission = secure.get(prepareKey)?.runCatching {
                wireJson.decodeFromString(GIFSubmission.serializer(), this)
            }?.getOrNull()?.takeIf { System.currentTimeMillis() - it.created in 0..23 * 60 * 60 * 1000 }
                ?: GIFSubmission(item, peer, replyTo, UUID.randomUUID().toString())
            secure.put(prepareKey, wireJson.encodeToString(GIFSubmission.serializer(), submission))
            // The import runs only once per submission. The attachment is saved right away so a
            // retry after interruption skips it and sends the same nonce.
            if (submission.attachment == null) {
                val (path, body) = gifImportRequest(item)
                val response = client.raw(path, "POST", body)
                val imported = wireJson.decodeFromString(Attachment.serializer(), response)
                if (startEpoch != epoch || api !== client) throw CancellationException()
                submission = submission.copy(attachment = imported)
                secure.put(prepareKey, wireJson.encodeToString(GIFSubmission.serializer(), submission))
            }
            if (startEpoch != epoch || api !== client || state.value.selectedPeer != peer) throw CancellationException()
            // The attachment is set either from storage or by the import just above.
            val attachment = submission.attachment!!
            val messageBody = obj("peerId" to peer, "text" to "", "attachments" to listOf(attachment.id),
                "nonce" to submission.nonce, "replyTo" to replyTo)
            val response = client.raw("/api/messages", "POST", messageBody)
            val message = wireJson.decodeFromString(Message.serializer(), response)
            if (startEpoch != epoch || api !== client) throw CancellationException()
            upsert(message, false)
            // Clearing the key after success makes the next send of the same GIF a new submission.
            secure.put(prepareKey, null)
        }
    }

    // Abandoned through CancellationException when there is no client or session, the peer is not
    // readable, or the source is deleted.
    suspend fun forwardMessage(source: Message, peer: String) {
        operations.perform {
            val client = api ?: throw CancellationException()
            val session = state.value.session ?: throw CancellationException()
            val startEpoch = epoch
            if (!canReadPeer(peer, state.value.contacts, state.value.groups) || source.deleted) {
                throw CancellationException()
            }
            val sourceIDs = source.attachments.map(Attachment::id)
            // Keyed by target peer and source message id. A stored entry is reused only if the
            // text and attachment ids still match and it is under 23 hours old.
            val forwardKey = "forward-" + draftKey(session.server, session.user.id, "$peer/${source.id}")
            var submission = secure.get(forwardKey)
                ?.runCatching { wireJson.decodeFromString(StoredSubmission.serializer(), this) }
                ?.getOrNull()?.takeIf {
                    it.text == source.text && it.uris == sourceIDs && System.currentTimeMillis() - it.created in 0..23 * 60 * 60 * 1000
                } ?: StoredSubmission(source.text, sourceIDs,
                    PendingMessage(peer, source.text, emptyList()))
            secure.put(forwardKey, wireJson.encodeToString(StoredSubmission.serializer(), submission))
            // Copies run again unless all were stored. Example: a source with 2 attachments and a
            // stored entry with 0 copies both. Once the entry holds 2 ids, a repeat call goes
            // straight to posting.
            if (submission.message.attachments.size != sourceIDs.size) {
                val copied = mutableListOf<String>()
                source.attachments.forEach { attachment ->
                    if (startEpoch != epoch) throw CancellationException()
                    val file = File.createTempFile("forward-", ".upload", context.cacheDir)
                    try {
                        // Each attachment is downloaded into a temporary file and uploaded as a
                        // new attachment. The file is deleted even if the copy fails.
                        withContext(Dispatchers.IO) { forwardCopy(client, attachment, file) }
                        if (startEpoch != epoch) throw CancellationException()
                        copied += client.uploadCopiedAttachment(file, attachment.name, attachment.mime).id
                    } finally { file.delete() }
                }
                submission = submission.copy(message = submission.message.copy(attachments = copied))
                secure.put(forwardKey, wireJson.encodeToString(StoredSubmission.serializer(), submission))
            }
            if (startEpoch != epoch || api !== client) throw CancellationException()
            // The stored PendingMessage is sent as the request body as it is.
            val body = wireJson.encodeToJsonElement(PendingMessage.serializer(), submission.message)
            val response = client.raw("/api/messages", "POST", body)
            val message = wireJson.decodeFromString(Message.serializer(), response)
            if (startEpoch != epoch) throw CancellationException()
            upsert(message, false)
            secure.put(forwardKey, null)
        }
    }

    // Removes queue items confirmed by the server: own messages whose clientNonce equals a queue
    // id with the same peer. Example: queue item "a" for peer p matches a message from this user
    // with clientNonce "a" and peerId p; with another peerId it stays.
    internal fun reconcileOutgoing(messages: List<Message>) {
        val user = state.value.session?.user ?: return
        val confirmed = messages.filter { it.userId == user.id && it.clientNonce.isNotEmpty() }.associateBy { it.clientNonce }
        val matched = state.value.outgoing.filter { confirmed[it.id]?.peerId == it.peer }
        if (matched.isEmpty()) return
        val ids = matched.map { it.id }.toSet()
        update { value -> value.copy(outgoing = value.outgoing.filterNot { it.id in ids }) }
        // Failure to persist the shorter queue is ignored; the state change stands.
        runCatching { saveOutgoing() }
        // Items with attachments also have their files directory removed on the IO dispatcher.
        matched.filter { it.uris.isNotEmpty() }.forEach { item ->
            scope.launch(Dispatchers.IO) { File(context.filesDir, "outgoing/${item.id}").deleteRecursively() }
        }
    }

    internal fun upsert(message: Message, mutation: Boolean) {
        reconcileOutgoing(listOf(message))
        val user = state.value.session?.user?.id ?: return
        // Group ids starting with "g_" and own messages are filed under peerId. An incoming direct
        // message is filed under its sender. Example: a message from user u to this user is stored
        // under u.
        val peer = if (message.peerId.startsWith("g_") || message.userId == user) message.peerId else message.userId
        if (!canReadPeer(peer, state.value.contacts, state.value.groups)) return
        bindEvents()
        val history = state.value.histories[peer].orEmpty()
        // A message already in the history is recorded as known before observeMessage is
        // consulted.
        if (history.any { it.id == message.id }) eventLedger.rememberMessage(message.id)
        val decision = messageEventDecision(
            mutation,
            eventLedger.observeMessage(message.id),
            message.userId == user,
            message.deleted,
            message.callEvent.isNotEmpty(),
            active && state.value.selectedPeer == peer,
        )
        // Bumped before the state write so a summary refresh in flight treats this peer as
        // changed.
        historyRevisions[peer] = (historyRevisions[peer] ?: 0) + 1
        update { value ->
            val summary = value.summaries[peer] ?: Summary(peer)
            value.copy(
                summaries = value.summaries + (peer to summary.copy(
                    lastMessage = if ((summary.lastMessage?.id ?: 0) <= message.id) message else summary.lastMessage,
                    unread = summary.unread + if (decision.notify) 1 else 0,
                )),
                histories = value.histories + (peer to upsertMessage(history, message)),
            )
        }
        // The title is the contact's name, else the group's name, else the app name. Blank text
        // falls back to an attachment label.
        if (decision.notify) Notifications.message(context, peer,
            state.value.contacts.find { it.id == peer }?.name ?: state.value.groups.find { it.id == peer }?.name ?: "Клювик",
            message.text.ifBlank { "Новое вложение" })
        // Marks read when the peer is open in the foreground; otherwise markRead returns at once.
        markRead(peer)
    }

}
