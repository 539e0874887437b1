/*
 * The stub server's sockets (stub): the WebSocket at /ws (one-shot ticket), the envelope
 * {"type","data"} both ways, sys:snapshot and the app-v1 heartbeat, presence, and calls: start,
 * ring, accept, decline, cancel, hang-up, transfer, "elsewhere", resume, soundboard, voice presence
 * and the relay of WebRTC signals between the members' in-call devices. Each event goes to the
 * sockets the app's handling implies. StubDevice is a scripted device for tests: it is handled like
 * a socket without being one.
 */
package stub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** One connected device of a user: a real WebSocket or a scripted StubDevice. */
abstract class Conn internal constructor(val user: String, internal val token: String?) {
    internal abstract fun deliver(text: String)
    internal abstract fun end(code: Int = 1000)
    internal fun push(type: String, data: JsonElement) = deliver(j("type" to type, "data" to data).toString())
}

private class WsConn(val ws: WebSocket, user: String, token: String) : Conn(user, token) {
    override fun deliver(text: String) { ws.send(text) }
    override fun end(code: Int) { ws.close(code, null) }
}

/** A scripted device of a user for tests. */
class StubDevice internal constructor(private val server: StubServer, user: String, token: String) : Conn(user, token) {
    /** Every envelope {"type","data"} this device got, in order. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()
    private var cursor = 0

    override fun deliver(text: String) { events += Json.parseToJsonElement(text).jsonObject }
    override fun end(code: Int) {}

    /** Handled as a frame of this device's socket. */
    fun send(type: String, data: JsonElement = JsonObject(emptyMap())) = server.hub.receive(this, j("type" to type, "data" to data).toString())

    /** The next event of [type] after the last one awaited; fails after [seconds]. */
    fun await(type: String, seconds: Long = 10): JsonObject {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            for (i in cursor until events.size) if (events[i]["type"]?.jsonPrimitive?.content == type) { cursor = i + 1; return events[i] }
            Thread.sleep(20)
        }
        throw AssertionError("no $type within $seconds s; got ${events.map { it["type"] }}")
    }

    fun close() = server.hub.closed(this)
}

internal class Call(val id: String, val from: String, val to: String, val groupId: String) {
    val members = LinkedHashSet<String>()
    val invited = LinkedHashSet<String>()
    val devices = HashMap<String, Conn>()
    val voice = LinkedHashMap<String, JsonObject>()
    val invitationId = hex(12)
    var invitationExpires = System.currentTimeMillis() + 45_000
    var startedMs = 0L
    var startedAt = ""
    var revision = 1L
    var ring: ScheduledFuture<*>? = null
}

internal class Hub(private val s: StubServer) {
    private val conns = CopyOnWriteArrayList<Conn>()
    private val calls = LinkedHashMap<String, Call>()

    fun callOf(groupId: String) = calls.values.firstOrNull { it.groupId == groupId }
    private fun callOfUser(user: String) = calls.values.firstOrNull { user in it.members }

    fun emit(users: Collection<String>, type: String, data: JsonElement) = conns.filter { it.user in users }.forEach { it.push(type, data) }

    /** GET /ws?ticket=…: the ticket (from the ticket call, single use, 60 s) is the only credential. */
    fun upgrade(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val (token, user) = synchronized(s.lock) {
            val held = s.tickets.remove(url.queryParameter("ticket"))
            val user = held?.takeIf { it.second > System.currentTimeMillis() }?.let { s.session(it.first) } ?: throw Fail(401, "Билет недействителен")
            held.first to user.id
        }
        val resume = url.queryParameter("resumeCallId")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            lateinit var conn: Conn
            override fun onOpen(webSocket: WebSocket, response: Response) { conn = WsConn(webSocket, user, token); open(conn, resume) }
            override fun onMessage(webSocket: WebSocket, text: String) = receive(conn, text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(conn)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (this::conn.isInitialized) closed(conn) }
        })
    }

    fun open(conn: Conn, resume: String?) = synchronized(s.lock) {
        val first = conns.none { it.user == conn.user }
        conns += conn
        conn.push("sys:snapshot", j("userId" to conn.user, "serverTime" to System.currentTimeMillis()))
        val related = s.related(conn.user)
        val mine = callOfUser(conn.user)
        conn.push("presence", j(
            "statuses" to related.filter { u -> conns.any { it.user == u } }.associateWith { "online" },
            "removed" to emptyList<String>(), "voice" to (mine?.voice?.values?.toList() ?: emptyList()),
        ))
        if (first) emit(related, "presence:update", j("statuses" to mapOf(conn.user to "online"), "removed" to emptyList<String>()))
        if (resume != null) {
            val call = calls[resume]?.takeIf { conn.user in it.members }
            if (call != null && call.devices[conn.user].let { it == null || it !in conns }) call.devices[conn.user] = conn
            conn.push("call:resume-result", j("call" to call?.takeIf { it.devices[conn.user] === conn }?.let(::callJson)))
        }
        // Ringing calls come before call:elsewhere, which the app takes as the end of this first state.
        calls.values.filter { conn.user in it.invited }.forEach { conn.push("call:incoming", callJson(it)) }
        conn.push("call:elsewhere", mine?.takeIf { it.devices[conn.user] !== conn }?.let(::elsewhere) ?: JsonNull)
    }

    fun closed(conn: Conn) = synchronized(s.lock) {
        if (!conns.remove(conn)) return@synchronized
        if (conns.none { it.user == conn.user }) emit(s.related(conn.user), "presence:update", j("statuses" to emptyMap<String, String>(), "removed" to listOf(conn.user)))
        val call = inCall(conn) ?: return@synchronized
        call.voice.remove(conn.user)
        broadcastVoice(call)
        // A dropped in-call device may come back with resumeCallId; after 20 s it has left.
        s.timer.schedule({ synchronized(s.lock) { if (calls[call.id] === call && call.devices[conn.user] === conn) leave(call, conn.user) } }, 20, TimeUnit.SECONDS)
    }

    fun revoked(tokens: Set<String>) = conns.filter { it.token in tokens }.forEach { it.push("session:revoked", JsonNull); it.end() }

    fun drop(user: String, code: Int) = conns.filter { it.user == user }.forEach { it.end(code); closed(it) }

    fun shutdown() { conns.forEach { it.push("sys:shutdown", JsonNull); it.end() }; conns.clear() }

    fun receive(conn: Conn, text: String) = synchronized(s.lock) {
        val env = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@synchronized
        val type = (env["type"] as? JsonPrimitive)?.contentOrNull ?: return@synchronized
        val data = env["data"] as? JsonObject ?: JsonObject(emptyMap())
        fun str(key: String) = (data[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val call = calls[str("id")]
        when (type) {
            "sig:heartbeat" -> conn.push("sig:heartbeat:ack", j("nonce" to str("nonce")))
            "transport:ping" -> conn.push("transport:pong", j("id" to str("id")))
            // The app's foreground and open chat; the stub pushes nothing, so it has no use for them.
            "client:context" -> Unit
            "call:start" -> start(conn, str("peerId"))
            "call:accept" -> if (call == null) conn.push("call:ended", j("id" to str("id"))) else accept(call, conn)
            "call:decline" -> call?.let { decline(it, conn.user) }
            "call:cancel" -> call?.takeIf { it.from == conn.user && it.startedMs == 0L }?.let { end(it) }
            "call:hangup" -> call?.takeIf { conn.user in it.members }?.let { leave(it, conn.user) }
            "call:transfer" -> transfer(call, conn)
            "call:sound" -> if (call != null && call.devices[conn.user] === conn && str("sound").matches(Regex("pad-[a-z0-9-]+")))
                call.devices.values.forEach { it.push("call:sound", j("callId" to call.id, "userId" to conn.user, "sound" to str("sound"))) }
            "voice:join" -> inCall(conn)?.let { it.voice[conn.user] = j("userId" to conn.user, "muted" to false, "deafened" to false, "sharing" to false, "camera" to false); broadcastVoice(it) }
            "voice:state" -> inCall(conn)?.let { c ->
                c.voice[conn.user] = j("userId" to conn.user, "muted" to (data["muted"]?.jsonPrimitive?.booleanOrNull == true),
                    "deafened" to (data["deafened"]?.jsonPrimitive?.booleanOrNull == true), "sharing" to (data["sharing"]?.jsonPrimitive?.booleanOrNull == true),
                    "camera" to (data["camera"]?.jsonPrimitive?.booleanOrNull == true))
                broadcastVoice(c)
            }
            "signal" -> inCall(conn)?.let { c ->
                val target = str("to").ifEmpty { str("target") }.ifEmpty { str("userId") }
                c.devices[target]?.push("signal", j("from" to conn.user, "callId" to c.id, "payload" to (data["payload"] ?: JsonObject(emptyMap()))))
            }
            else -> conn.push("error", JsonPrimitive("Неизвестное сообщение: $type"))
        }
    }

    private fun inCall(conn: Conn) = calls.values.firstOrNull { it.devices[conn.user] === conn }

    private fun callJson(c: Call) = j(
        "id" to c.id, "from" to c.from, "to" to c.to, "state" to if (c.startedMs == 0L) "ringing" else "active", "groupId" to c.groupId,
        "members" to c.members.mapNotNull { s.users[it]?.json() }, "invited" to c.invited.toList(), "startedAt" to c.startedAt,
        "invitationId" to c.invitationId, "invitationExpires" to c.invitationExpires,
    )

    private fun elsewhere(c: Call) = j("call" to callJson(c), "revision" to c.revision)

    /** Tells the other devices of every member where the call is held now. */
    private fun elsewhereToOthers(c: Call) {
        c.revision++
        c.members.forEach { u -> conns.filter { it.user == u && c.devices[u] !== it }.forEach { it.push("call:elsewhere", elsewhere(c)) } }
    }

    private fun broadcastVoice(c: Call) = c.devices.values.forEach {
        it.push("presence:update", j("statuses" to emptyMap<String, String>(), "removed" to emptyList<String>(), "voice" to c.voice.values.toList()))
    }

    private fun start(conn: Conn, peer: String) {
        fun refuse(text: String) { conn.push("error", JsonPrimitive(text)); conn.push("call:ended", j("id" to "")) }
        val group = s.groups[peer]
        if (callOfUser(conn.user) != null) return refuse("Вы уже участвуете в звонке")
        if (group != null) {
            if (conn.user !in group.members) return refuse("Вы не состоите в этой группе")
            callOf(group.id)?.let { return join(it, conn) }
        } else {
            if (!s.isFriend(conn.user, peer)) return refuse("Звонить можно только друзьям")
            if (callOfUser(peer) != null) return refuse("Собеседник уже разговаривает")
        }
        val call = Call("c_" + hex(16), conn.user, peer, group?.id.orEmpty())
        calls[call.id] = call
        call.members += conn.user
        call.devices[conn.user] = conn
        call.invited += group?.members?.minus(conn.user) ?: setOf(peer)
        conn.push("call:outgoing", callJson(call))
        emit(call.invited, "call:incoming", callJson(call))
        elsewhereToOthers(call)
        if (group != null) emit(group.members, "group", JsonNull)
        call.ring = s.timer.schedule({ synchronized(s.lock) { if (calls[call.id] === call) ringingOver(call) } }, 45, TimeUnit.SECONDS)
    }

    private fun ringingOver(call: Call) {
        val unanswered = call.invited.toList()
        call.invited.clear()
        unanswered.forEach { u -> emit(listOf(u), "call:dismissed", j("id" to call.id, "invitationId" to call.invitationId)) }
        if (call.groupId.isEmpty() || call.members.size < 2 && call.startedMs == 0L) end(call)
    }

    private fun accept(call: Call, conn: Conn) {
        val group = s.groups[call.groupId]
        if (conn.user !in call.invited && group?.members?.contains(conn.user) != true) return conn.push("call:ended", j("id" to call.id))
        if (callOfUser(conn.user)?.let { it !== call } == true) return conn.push("error", JsonPrimitive("Вы уже участвуете в звонке"))
        call.invited -= conn.user
        conns.filter { it.user == conn.user && it !== conn }.forEach { it.push("call:dismissed", j("id" to call.id, "invitationId" to call.invitationId)) }
        join(call, conn)
    }

    private fun join(call: Call, conn: Conn) {
        val first = call.startedMs == 0L
        if (first) { call.startedMs = System.currentTimeMillis(); call.startedAt = java.time.Instant.ofEpochMilli(call.startedMs).toString() }
        call.members += conn.user
        call.devices[conn.user] = conn
        conn.push("call:accepted", callJson(call))
        call.devices.filterKeys { it != conn.user }.values.forEach { it.push(if (first) "call:accepted" else "call:updated", callJson(call)) }
        if (call.invited.isEmpty()) call.ring?.cancel(false)
        elsewhereToOthers(call)
        if (call.groupId.isNotEmpty()) emit(s.groups[call.groupId]?.members.orEmpty(), "group", JsonNull)
    }

    private fun decline(call: Call, user: String) {
        if (user in call.members) return leave(call, user)
        if (!call.invited.remove(user)) return
        emit(listOf(user), "call:dismissed", j("id" to call.id, "invitationId" to call.invitationId))
        if (call.groupId.isEmpty()) end(call)
    }

    private fun leave(call: Call, user: String) {
        call.members -= user
        call.voice -= user
        call.devices.remove(user)
        conns.filter { it.user == user }.forEach { it.push("call:elsewhere", JsonNull) }
        if (call.groupId.isEmpty() || call.members.isEmpty()) return end(call)
        call.devices.values.forEach { it.push("call:updated", callJson(call)) }
        broadcastVoice(call)
        if (call.groupId.isNotEmpty()) emit(s.groups[call.groupId]?.members.orEmpty(), "group", JsonNull)
    }

    /** Ends the call for everyone and writes its call-log message. */
    private fun end(call: Call) {
        if (calls.remove(call.id) == null) return
        call.ring?.cancel(false)
        val involved = call.members + call.invited + call.from + (if (call.groupId.isEmpty()) setOf(call.to) else s.groups[call.groupId]?.members.orEmpty())
        emit(involved, "call:ended", j("id" to call.id, "invitationId" to call.invitationId))
        emit(involved, "call:elsewhere", JsonNull)
        val duration = if (call.startedMs == 0L) 0 else (System.currentTimeMillis() - call.startedMs) / 1000
        s.api.post(call.from, call.groupId.ifEmpty { call.to }, "", emptyList(), 0, "", if (call.startedMs == 0L) "missed" else "ended", duration)
        if (call.groupId.isNotEmpty()) emit(s.groups[call.groupId]?.members.orEmpty(), "group", JsonNull)
    }

    private fun transfer(call: Call?, conn: Conn) {
        val old = call?.devices?.get(conn.user)
        if (call == null || old == null || old === conn) return conn.push("call:transfer-error", JsonPrimitive("Звонок уже завершён или идёт на этом устройстве"))
        call.devices[conn.user] = conn
        call.voice -= conn.user
        conn.push("call:accepted", callJson(call))
        old.push("call:transferred", j("id" to call.id))
        call.devices.filterKeys { it != conn.user }.values.forEach { it.push("call:device-changed", j("id" to call.id, "userId" to conn.user)) }
        elsewhereToOthers(call)
        broadcastVoice(call)
    }

    /** Users' groups changed: a group call loses members who left the group. */
    fun leftGroup(groupId: String, user: String) { callOf(groupId)?.takeIf { user in it.members }?.let { leave(it, user) } }
}
