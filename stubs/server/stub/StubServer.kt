/*
 * The replacement for the app's backend server (stub): an in-memory world of users,
 * sessions, contacts, groups, messages, attachments, calls and e-mail codes, served over HTTPS by
 * okhttp's MockWebServer. One server answers the app's JSON API under /api/ and its WebSocket at
 * /ws on an ephemeral port of 127.0.0.1; a second one on port 443 of a loopback address answers
 * the fixed hosts the app names (server.example, the sign-in screen's default; updates.example;
 * api.klipy.com and static*.klipy.com), which a hosts file points there. Tests start it in-process
 * (StubServer.start()); StubMain.kt runs it on its own. Api.kt holds the HTTP routes, Hub.kt the
 * sockets and calls, Outside.kt the update server, the KLIPY API and the placeholder GIFs.
 */
package stub

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** JSON of a Kotlin value: strings, numbers, booleans, null, JSON, lists and maps. */
internal fun jv(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map(::jv))
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to jv(it.value) })
    else -> JsonPrimitive(value.toString())
}

internal fun j(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { it.first to jv(it.second) })

private val random = SecureRandom()
internal fun hex(bytes: Int = 24) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
internal fun hashHex(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(48)
internal fun nowIso() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** A non-2xx answer: the app shows [message] (the "error" field). */
internal class Fail(val status: Int, message: String, val retryAfter: Long? = null) : Exception(message)

/** An account. [avatar] is always a 48-hex id, so the app applies profile updates. */
class StubUser internal constructor(val id: String, var username: String, var name: String, internal var password: String, var email: String?, var avatar: String) {
    fun json() = j("id" to id, "name" to name, "username" to username, "avatar" to avatar)
}

internal class Group(val id: String, var name: String, var owner: String) {
    val members = LinkedHashSet<String>()
    val admins = LinkedHashSet<String>()
    var avatar = ""
    var updated = nowIso()
    // watch-together: position in seconds at [anchor] (ms), moving on while playing
    var videoId = ""; var position = 0.0; var playing = false; var revision = 0L; var updatedBy = ""; var anchor = System.currentTimeMillis()
}

internal class Msg(val id: Long, val from: String, val peer: String, var text: String, var attachments: List<String>, val replyTo: Long, val nonce: String, val callEvent: String = "", val callDuration: Long = 0) {
    val createdAt = nowIso()
    var deleted = false; var edited = false; var pinned = false
    val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
}

internal class Blob(val id: String, val name: String, val mime: String, val bytes: ByteArray, val owner: String, val remoteURL: String = "") {
    fun json() = j("id" to id, "name" to name, "mime" to mime, "size" to bytes.size, "remoteURL" to remoteURL)
}

internal class Verification(val id: String, val kind: String, val email: String, val userId: String?, val password: String?) {
    var code = ""; var sentAt = 0L; var expires = 0L
    var login: String? = null; var name: String? = null   // optional, from the registration body
}

internal class Invitation(val id: String, val groupId: String, val inviter: String, val invitee: String, val created: Long = System.currentTimeMillis())

/** One e-mail the stub "sent". */
data class Mail(val to: String, val subject: String, val code: String, val text: String)

/** The stub's outbox: every code sent by registration, password recovery and e-mail binding. */
class Mailbox internal constructor() {
    val all: MutableList<Mail> = CopyOnWriteArrayList()
    /** The latest code sent to [email], or null. */
    fun code(email: String): String? = all.lastOrNull { it.to.equals(email.trim(), true) }?.code
    internal fun send(to: String, subject: String, code: String) {
        val mail = Mail(to, subject, code, "$subject: код $code. Он действует 15 минут.")
        all += mail
        println("[stub mail] to=$to subject=\"$subject\" code=$code")
    }
}

/** Which of the app's three GIF paths /api/gifs/provider announces. */
enum class GifMode { SERVER, KLIPY_RELAY, KLIPY_DIRECT }

class StubServer private constructor() : Closeable {
    internal val lock = Any()
    internal val users = LinkedHashMap<String, StubUser>()
    internal val sessions = LinkedHashMap<String, String>()            // token -> user id
    internal val tickets = HashMap<String, Pair<String, Long>>()       // ticket -> (token, expiry ms)
    internal val friends = LinkedHashSet<Set<String>>()
    internal val friendRequests = LinkedHashSet<Pair<String, String>>()  // (from, to)
    internal val groups = LinkedHashMap<String, Group>()
    internal val invitations = ArrayList<Invitation>()
    internal val messages = ArrayList<Msg>()
    internal val readThrough = HashMap<Pair<String, String>, Long>()   // (user, peer) -> last read id
    internal val blobs = HashMap<String, Blob>()
    internal val verifications = HashMap<String, Verification>()
    internal val devices = LinkedHashMap<Pair<String, String>, JsonObject>()  // (user, deviceId) -> record
    internal var nextMessageId = 1L
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }
    internal val hub = Hub(this)
    internal val api = Api(this)
    internal val outside = Outside(this)

    val mailbox = Mailbox()
    /** "METHOD /path?query" of every HTTP call received, in order. */
    val requestLog: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var gifMode = GifMode.SERVER
    /** Seconds before a code may be sent again (EmailReceipt.resendAfter); 429 before that. */
    @Volatile var resendAfter = 60
    /** GIFs a search page holds (the server's own search and KLIPY's per_page). */
    @Volatile var gifPageSize = 24
    /** What GET /api/android/devices answers in "enabled". */
    @Volatile var pushEnabled = true

    private val backend = MockWebServer()
    private var fixed: MockWebServer? = null
    /** The backend's address, "https://127.0.0.1:PORT". */
    lateinit var url: String
        private set
    /** The address the fixed host names resolve to (port 443), or null when that listener could not start. */
    var fixedAddress: String? = null
        private set

    // ---- test controls (direct, no HTTP) ----

    fun createUser(username: String, password: String, name: String = username, email: String? = null): StubUser = synchronized(lock) {
        val login = username.trim().lowercase()
        require(users.values.none { it.username == login }) { "login taken: $login" }
        StubUser("u_" + hex(), login, name, password, email?.trim()?.lowercase(), presets[(login.hashCode() and 0xffff) % presets.size].avatar).also { users[it.id] = it }
    }

    fun user(login: String): StubUser? = synchronized(lock) { users.values.firstOrNull { it.username == login.lowercase() } }

    /** A new session token for [user], as POST /api/login gives. */
    fun login(user: StubUser): String = synchronized(lock) { hex().also { sessions[it] = user.id } }

    fun befriend(a: StubUser, b: StubUser) = synchronized(lock) {
        friendRequests.removeAll { it == a.id to b.id || it == b.id to a.id }
        friends += setOf(a.id, b.id)
        hub.emit(listOf(a.id, b.id), "contacts", JsonNull)
    }

    /** A pending friend request from [from] to [to]. */
    fun request(from: StubUser, to: StubUser) = synchronized(lock) {
        friendRequests += from.id to to.id
        hub.emit(listOf(from.id, to.id), "contacts", JsonNull)
    }

    /** A group owned by [owner] with [members]; its id is "g_" + 48 hex. */
    fun createGroup(owner: StubUser, name: String, vararg members: StubUser): String = synchronized(lock) {
        val g = Group("g_" + hex(), name, owner.id)
        g.members += owner.id
        members.forEach { g.members += it.id }
        groups[g.id] = g
        hub.emit(g.members, "group:created", JsonNull)
        g.id
    }

    /** Sends a message as [from] to [peer] (a user id or a group id), like POST /api/messages. */
    fun sendMessage(from: StubUser, peer: String, text: String): JsonObject = synchronized(lock) {
        messageJson(api.post(from.id, peer, text, emptyList(), 0, ""))
    }

    /** The messages between [a] and [peer] (DM) or of group [peer], oldest first. */
    fun messages(a: StubUser, peer: String): List<JsonObject> = synchronized(lock) { conversation(a.id, peer).map(::messageJson) }

    /** A scripted device of [user]: it gets the events a socket of that user gets, and sends frames as one. */
    fun device(user: StubUser, resumeCallId: String? = null): StubDevice = StubDevice(this, user.id, login(user)).also { hub.open(it, resumeCallId) }

    /** Ends every session of [user]: its sockets get session:revoked, its tokens answer 401. */
    fun revoke(user: StubUser) = synchronized(lock) { revokeAll(user.id) }

    /** Closes every socket of [user] with [code] (1001: a lost connection, the app reconnects; 4001: it stops). Sessions stay. */
    fun dropSockets(user: StubUser, code: Int = 1001) = synchronized(lock) { hub.drop(user.id, code) }

    /** Sends sys:shutdown to every socket and closes it (the app stops reconnecting). */
    fun shutdownSockets() = synchronized(lock) { hub.shutdown() }

    fun pushDevices(user: StubUser): List<JsonObject> = synchronized(lock) { devices.filterKeys { it.first == user.id }.values.toList() }

    /** Watch-together snapshot of a group, as GET /api/groups/{id}/watch answers. */
    fun watch(groupId: String): JsonObject = synchronized(lock) { watchJson(groups.getValue(groupId)) }

    /** Publishes an update on https://updates.example: the manifest and the APK it names. */
    fun publishUpdate(versionCode: Long, versionName: String, minSdk: Int, apk: ByteArray, notes: String = "", sha256: String? = null) =
        outside.publish(versionCode, versionName, minSdk, apk, notes, sha256)

    // ---- shared helpers ----

    internal fun session(token: String?): StubUser? = token?.let { sessions[it] }?.let(users::get)

    internal fun isFriend(a: String, b: String) = setOf(a, b) in friends

    internal fun status(me: String, other: String) = when {
        isFriend(me, other) -> "friend"
        (me to other) in friendRequests -> "outgoing"
        (other to me) in friendRequests -> "incoming"
        else -> "none"
    }

    /** Users whose presence [id] sees: friends and co-members of groups. */
    internal fun related(id: String): Set<String> =
        (friends.filter { id in it }.flatten() + groups.values.filter { id in it.members }.flatMap { it.members }).toSet() - id

    internal fun participants(peer: String, from: String): Collection<String> =
        if (peer.startsWith("g_")) groups[peer]?.members.orEmpty() else setOf(peer, from)

    internal fun conversation(me: String, peer: String) = messages.filter {
        if (peer.startsWith("g_")) it.peer == peer else (it.from == me && it.peer == peer) || (it.from == peer && it.peer == me)
    }

    internal fun canRead(me: String, peer: String) =
        if (peer.startsWith("g_")) groups[peer]?.members?.contains(me) == true else isFriend(me, peer) || messages.any {
            (it.from == me && it.peer == peer) || (it.from == peer && it.peer == me)
        }

    internal fun messageJson(m: Msg) = j(
        "id" to m.id, "userId" to m.from, "peerId" to m.peer, "text" to m.text, "createdAt" to m.createdAt,
        "deleted" to m.deleted, "edited" to m.edited, "attachments" to m.attachments.mapNotNull { blobs[it]?.json() },
        "callEvent" to m.callEvent, "callDuration" to m.callDuration, "replyTo" to m.replyTo, "pinned" to m.pinned,
        "reactions" to m.reactions.filterValues { it.isNotEmpty() }.map { (emoji, who) -> j("emoji" to emoji, "users" to who.toList()) },
        "clientNonce" to m.nonce,
    )

    internal fun groupJson(g: Group) = j(
        "id" to g.id, "name" to g.name, "members" to g.members.mapNotNull { users[it]?.json() }, "ownerId" to g.owner,
        "adminIds" to g.admins.toList(), "avatar" to g.avatar, "updated" to g.updated,
        "callId" to hub.callOf(g.id)?.id.orEmpty(), "callMembers" to hub.callOf(g.id)?.members?.mapNotNull { users[it]?.json() }.orEmpty(),
    )

    internal fun watchPosition(g: Group) = g.position + if (g.playing) (System.currentTimeMillis() - g.anchor) / 1000.0 else 0.0

    internal fun watchJson(g: Group) = j(
        "groupId" to g.id, "videoId" to g.videoId, "position" to watchPosition(g), "playing" to g.playing,
        "revision" to g.revision, "updatedBy" to g.updatedBy, "serverTime" to System.currentTimeMillis(),
    )

    /** Sends [kind] e-mail code for [v] and returns its EmailReceipt. */
    internal fun sendCode(v: Verification, subject: String): JsonObject {
        val now = System.currentTimeMillis()
        if (v.sentAt > 0 && now - v.sentAt < resendAfter * 1000L) {
            val wait = (resendAfter * 1000L - (now - v.sentAt) + 999) / 1000
            throw Fail(429, "Подождите $wait с перед повторной отправкой кода", wait)
        }
        v.code = "%06d".format(random.nextInt(1_000_000)); v.sentAt = now; v.expires = now + 15 * 60_000
        mailbox.send(v.email, subject, v.code)
        return receipt(v)
    }

    internal fun receipt(v: Verification) = j("verificationId" to v.id, "email" to v.email, "expiresIn" to 900, "resendAfter" to resendAfter)

    /** Ends every session of [userId] (all but [keep]) and tells their sockets. */
    internal fun revokeAll(userId: String, keep: String? = null) {
        val gone = sessions.filter { it.value == userId && it.key != keep }.keys.toList()
        gone.forEach(sessions::remove)
        hub.revoked(gone.toSet())
    }

    private fun dispatch(request: RecordedRequest): MockResponse {
        requestLog += "${request.method} ${request.requestUrl?.encodedPath}${request.requestUrl?.encodedQuery?.let { "?$it" } ?: ""}"
        val host = request.getHeader("Host")?.substringBefore(':')?.lowercase()
        return try {
            when (host) {
                "updates.example" -> outside.updates(request)
                "api.klipy.com" -> outside.klipyApi(request)
                "static.klipy.com", "static1.klipy.com", "static2.klipy.com" -> outside.media(request)
                else -> when (val path = request.requestUrl!!.encodedPath) {
                    "/ws" -> hub.upgrade(request)
                    "/stub/mail" -> json(jv(mailbox.all.filter { m -> request.requestUrl!!.queryParameter("to")?.let { m.to.equals(it, true) } ?: true }
                        .map { j("to" to it.to, "subject" to it.subject, "code" to it.code, "text" to it.text) }))
                    else -> if (path.startsWith("/api/")) api.handle(request) else throw Fail(404, "Не найдено")
                }
            }
        } catch (f: Fail) {
            json(j("error" to f.message), f.status).apply { f.retryAfter?.let { addHeader("Retry-After", it) } }
        } catch (e: Exception) {
            e.printStackTrace()
            json(j("error" to "Ошибка сервера: ${e.message}"), 500)
        }
    }

    private fun serve(server: MockWebServer, address: InetAddress, port: Int) {
        server.useHttps(sslContext().socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@StubServer.dispatch(request)
        }
        server.start(address, port)
    }

    private fun startFixed() {
        val hostsFile = System.getProperty("stub.hostsFile")
        // Under the test JVM each start takes its own loopback address unless one is set (parallel
        // builds on one machine each get their own port 443) and rewrites the hosts file the JVM reads.
        val address = System.getProperty("stub.fixedAddress")
            ?: if (hostsFile != null) "127.${1 + random.nextInt(250)}.${random.nextInt(256)}.${1 + random.nextInt(250)}" else "127.0.0.1"
        val server = MockWebServer()
        try {
            serve(server, InetAddress.getByName(address), System.getProperty("stub.fixedPort", "443").toInt())
        } catch (e: Exception) {
            println("[stub] port 443 on $address not available (${e.message}): updates.example, api.klipy.com and server.example are not served")
            return
        }
        fixed = server
        fixedAddress = address
        hostsFile?.let { File(it).apply { parentFile?.mkdirs() }.writeText("127.0.0.1 localhost\n$address $FIXED_HOSTS\n") }
    }

    override fun close() {
        synchronized(lock) { hub.shutdown() }
        timer.shutdownNow()
        runCatching { backend.shutdown() }
        runCatching { fixed?.shutdown() }
    }

    companion object {
        /** The names that the hosts file points at [fixedAddress]. */
        const val FIXED_HOSTS = "server.example updates.example api.klipy.com static.klipy.com static1.klipy.com static2.klipy.com"

        init {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        }

        /** Starts a stub with an empty world: the backend on [port] (0 = any) and the fixed hosts on 443. */
        fun start(port: Int = 0): StubServer = StubServer().apply {
            // A port of its own, not 0, has MockWebServer reuse the address, so once this stub
            // closes another can take the port without waiting out its closed connections.
            serve(backend, InetAddress.getByName("127.0.0.1"), port.takeIf { it > 0 } ?: ServerSocket(0).use { it.localPort })
            url = "https://127.0.0.1:${backend.port}"
            startFixed()
        }

        /** The stub's key pair and certificate, made by stubs/make-cert.sh at build time. */
        private fun sslContext(): SSLContext {
            val file = File(System.getProperty("stub.keystore", "target/stub-tls/stub.p12"))
            check(file.isFile) { "${file.absolutePath} missing: run the build (mvn test-compile) or stubs/make-cert.sh target/stub-tls" }
            val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, "changeit".toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}

internal fun json(body: JsonElement, status: Int = 200) = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun bytes(data: ByteArray, mime: String) = MockResponse().setHeader("Content-Type", mime)
    .setBody(okio.Buffer().write(data))

/** The avatar presets: ids, Russian names, and 48-hex avatar ids whose images are plain-colour GIFs. */
internal class Preset(val id: String, val name: String, val color: Int) {
    val avatar = hashHex("preset:$id")
    fun json() = j("id" to id, "name" to name, "avatar" to avatar)
}

internal val presets = listOf(
    Preset("sunrise", "Рассвет", 0xF4A261), Preset("forest", "Лес", 0x2A9D8F), Preset("ocean", "Океан", 0x264653),
    Preset("violet", "Фиалка", 0x7B2CBF), Preset("sand", "Песок", 0xE9C46A), Preset("graphite", "Графит", 0x495057),
)
