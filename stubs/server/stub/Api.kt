/*
 * The stub server's HTTP routes under /api/ (stub): accounts and sessions (login,
 * e-mail registration with a code, password recovery and change, logout, WebSocket tickets),
 * profile (avatar presets and uploads, e-mail binding), push device records, contacts and friend
 * requests, groups with roles, invitations and avatars, conversations and messages (attachments,
 * replies, reactions, edits, pins, removals, read state, history pages), GIFs and watch-together.
 * Paths and shapes are the app's (shared/reference/server-api.md);
 * errors are {"error": "<text>"} with the statuses the app handles.
 */
package stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** One request: its method, the path segments after /api/, the JSON body and the captured "*" parts. */
internal class Req(val r: RecordedRequest) {
    val method = r.method.orEmpty()
    val url = r.requestUrl!!
    private val seg = url.pathSegments.drop(1)
    var args = listOf<String>()
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(r.body.clone().readUtf8()).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
    val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()

    fun str(key: String) = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun num(key: String) = (body[key] as? JsonPrimitive)?.longOrNull
    fun bool(key: String) = (body[key] as? JsonPrimitive)?.booleanOrNull

    /** "GET|POST groups/STAR/watch": method and path match; STAR parts go to [args]. */
    fun on(pattern: String): Boolean {
        val (methods, path) = pattern.split(' ', limit = 2)
        val parts = path.split('/')
        if (method !in methods.split('|') || parts.size != seg.size) return false
        if (parts.indices.any { parts[it] != "*" && parts[it] != seg[it] }) return false
        args = parts.indices.filter { parts[it] == "*" }.map { seg[it] }
        return true
    }

    /** The multipart part named "file": its file name, type and bytes. */
    fun file(): Triple<String, String, ByteArray> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw Fail(400, "Ожидался файл")
        MultipartReader(r.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "Вложение"
                return Triple(name, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        throw Fail(400, "Ожидался файл в поле file")
    }
}

private val ok = j("ok" to true)
private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

internal class Api(private val s: StubServer) {
    fun handle(request: RecordedRequest): MockResponse = synchronized(s.lock) { route(Req(request)) }

    private fun route(q: Req): MockResponse {
        // without a session
        when {
            q.on("GET auth/capabilities") -> return json(j("emailRegistration" to true, "emailDeliveryAvailable" to true, "passwordReset" to true, "profilePasswordChange" to true))
            q.on("POST login") -> return login(q)
            q.on("POST register") -> return register(q)
            q.on("POST register/confirm") -> return confirmRegistration(q)
            q.on("POST register/resend") -> return json(s.sendCode(verification(q, "register"), "Подтверждение регистрации"))
            q.on("POST password-reset") -> return beginReset(q)
            q.on("POST password-reset/resend") -> return verification(q, "reset").let { v -> json(if (v.userId != null) s.sendCode(v, "Восстановление пароля") else s.receipt(v)) }
            q.on("POST password-reset/confirm") -> return confirmReset(q)
        }
        val me = s.session(q.token) ?: throw Fail(401, "Войдите в аккаунт")
        return when {
            q.on("GET me") -> json(j("userId" to me.id, "users" to listOf(me.json())))
            q.on("POST logout") -> { s.sessions.remove(q.token); s.hub.revoked(setOf(q.token!!)); json(ok) }
            q.on("GET|POST ws-ticket") -> json(j("ticket" to hex().also { s.tickets[it] = q.token!! to System.currentTimeMillis() + 60_000 }))
            q.on("GET ice") -> json(j("iceServers" to listOf(j("urls" to listOf("stun:127.0.0.1:3478"), "username" to "", "credential" to ""))))
            q.on("GET profile/avatar-presets") -> json(jv(presets.map { it.json() }))
            q.on("PUT profile/avatar/preset") -> {
                me.avatar = presets.firstOrNull { it.id == q.str("id") }?.avatar ?: throw Fail(404, "Такого аватара нет")
                profileChanged(me)
            }
            q.on("POST profile/avatar") -> { me.avatar = image(q, me.id).id; profileChanged(me) }
            q.on("GET avatars/*") -> presets.firstOrNull { it.avatar == q.args[0] }?.let { bytes(gif(it.color), "image/gif") }
                ?: s.blobs[q.args[0]]?.let { bytes(it.bytes, it.mime) } ?: throw Fail(404, "Аватар не найден")
            q.on("POST profile/password") -> {
                if (q.str("currentPassword") != me.password) throw Fail(400, "Текущий пароль неверен")
                me.password = newPassword(q.str("password"))
                s.revokeAll(me.id)
                json(ok)
            }
            q.on("GET profile/email") -> json(privateEmail(me))
            q.on("POST profile/email") -> {
                if (q.str("password") != me.password) throw Fail(400, "Неверный пароль")
                val email = freeEmail(q.str("email"))
                s.verifications.values.removeAll { it.kind == "email" && it.userId == me.id }
                val v = Verification(hex(), "email", email, me.id, null).also { s.verifications[it.id] = it }
                json(s.sendCode(v, "Подтверждение адреса"))
            }
            q.on("POST profile/email/confirm") -> {
                val v = checkCode(q, "email")
                if (v.userId != me.id) throw Fail(400, "Код неверный или истёк")
                me.email = freeEmail(v.email)
                s.verifications.remove(v.id)
                json(privateEmail(me))
            }
            q.on("POST profile/email/resend") -> json(s.sendCode(verification(q, "email").also { if (it.userId != me.id) throw Fail(404, "Запрос не найден") }, "Подтверждение адреса"))
            q.on("GET android/devices") -> json(j("enabled" to s.pushEnabled))
            q.on("POST android/devices") -> {
                val id = q.str("deviceId")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "Нет deviceId")
                if (q.str("token").isNullOrBlank()) throw Fail(400, "Нет токена FCM")
                s.devices[me.id to id] = JsonObject(q.body + ("updated" to JsonPrimitive(nowIso())))
                json(ok)
            }
            q.on("DELETE android/devices") -> { s.devices.remove(me.id to q.str("deviceId").orEmpty()); json(ok) }
            else -> directory(q, me) ?: conversations(q, me) ?: media(q, me) ?: throw Fail(404, "Не найдено: ${q.method} ${q.url.encodedPath}")
        }
    }

    // ---- accounts ----

    private fun login(q: Req): MockResponse {
        val name = (q.str("username") ?: q.str("login") ?: q.str("email")).orEmpty().trim().lowercase().removePrefix("@")
        val user = s.users.values.firstOrNull { it.username == name || it.email == name }
        if (user == null || user.password != q.str("password")) throw Fail(401, "Неверный логин или пароль")
        return json(j("token" to s.login(user), "user" to user.json()))
    }

    private fun newPassword(password: String?): String {
        if (password == null || password.codePointCount(0, password.length) < 8) throw Fail(400, "Пароль должен быть не короче 8 символов")
        if (password.toByteArray().size > 512) throw Fail(400, "Пароль слишком длинный")
        return password
    }

    private fun freeEmail(raw: String?): String {
        val email = raw.orEmpty().trim().lowercase()
        if (!email.matches(emailPattern)) throw Fail(400, "Проверьте адрес почты")
        if (s.users.values.any { it.email == email }) throw Fail(400, "Этот адрес уже занят")
        return email
    }

    private fun register(q: Req): MockResponse {
        val email = freeEmail(q.str("email"))
        val v = Verification(hex(), "register", email, null, newPassword(q.str("password")))
        v.login = q.str("username"); v.name = q.str("name")
        s.verifications[v.id] = v
        return json(s.sendCode(v, "Подтверждение регистрации"))
    }

    private fun verification(q: Req, kind: String) =
        s.verifications[q.str("verificationId")]?.takeIf { it.kind == kind } ?: throw Fail(400, "Запрос устарел, начните заново")

    private fun checkCode(q: Req, kind: String): Verification {
        val v = verification(q, kind)
        if (q.str("code") != v.code || v.code.isEmpty() || System.currentTimeMillis() > v.expires) throw Fail(400, "Код неверный или истёк")
        return v
    }

    private fun confirmRegistration(q: Req): MockResponse {
        val v = checkCode(q, "register")
        val base = (v.login ?: v.email.substringBefore('@')).lowercase().replace(Regex("[^a-z0-9_.-]"), "").take(28).padEnd(3, '_')
        val login = generateSequence(0) { it + 1 }.map { if (it == 0) base else "$base$it" }.first { l -> s.users.values.none { it.username == l } }
        val user = s.createUser(login, v.password!!, v.name ?: v.email.substringBefore('@'), freeEmail(v.email))
        s.verifications.remove(v.id)
        return json(j("token" to s.login(user), "user" to user.json()))
    }

    private fun beginReset(q: Req): MockResponse {
        val email = q.str("email").orEmpty().trim().lowercase()
        if (!email.matches(emailPattern)) throw Fail(400, "Проверьте адрес почты")
        val user = s.users.values.firstOrNull { it.email == email }
        val v = Verification(hex(), "reset", email, user?.id, null).also { s.verifications[it.id] = it }
        // The same answer for unknown addresses: only a bound address gets a code.
        return json(if (user != null) s.sendCode(v, "Восстановление пароля") else s.receipt(v))
    }

    private fun confirmReset(q: Req): MockResponse {
        val v = checkCode(q, "reset")
        val user = s.users[v.userId] ?: throw Fail(400, "Код неверный или истёк")
        user.password = newPassword(q.str("password"))
        s.verifications.remove(v.id)
        s.revokeAll(user.id)
        return json(ok)
    }

    private fun privateEmail(me: StubUser) = j(
        "email" to me.email.orEmpty(), "verified" to (me.email != null),
        "pendingEmail" to s.verifications.values.firstOrNull { it.kind == "email" && it.userId == me.id }?.email,
    )

    private fun profileChanged(me: StubUser): MockResponse {
        s.hub.emit(s.related(me.id) + me.id, "contacts", JsonNull)
        return json(me.json())
    }

    /** An uploaded avatar image: PNG, JPEG or GIF by its first bytes, up to 4 MB. */
    private fun image(q: Req, owner: String): Blob {
        val (name, _, data) = q.file()
        val mime = when {
            data.size >= 4 && data[0] == 0x89.toByte() && data[1] == 'P'.code.toByte() -> "image/png"
            data.size >= 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"
            data.size >= 4 && String(data, 0, 4) == "GIF8" -> "image/gif"
            else -> throw Fail(400, "Нужна картинка PNG, JPEG или GIF")
        }
        if (data.size > 4 * 1024 * 1024) throw Fail(400, "Картинка больше 4 МБ")
        return Blob(hex(), name, mime, data, owner).also { s.blobs[it.id] = it }
    }

    // ---- contacts and groups ----

    private fun contactJson(me: String, u: StubUser) = JsonObject(u.json() + ("status" to JsonPrimitive(s.status(me, u.id))))

    private fun group(id: String, me: String): Group {
        val g = s.groups[id] ?: throw Fail(404, "Группа не найдена")
        if (me !in g.members) throw Fail(403, "Вы не состоите в этой группе")
        return g
    }

    /** A group that [me] owns or administers: they may rename it, change its photo and invite. */
    private fun manager(id: String, me: String) = group(id, me).also {
        if (me != it.owner && me !in it.admins) throw Fail(403, "Это может только создатель или администратор группы")
    }

    private fun changed(g: Group, type: String = "group"): MockResponse {
        g.updated = nowIso()
        s.hub.emit(g.members, type, JsonNull)
        return json(s.groupJson(g))
    }

    private fun directory(q: Req, me: StubUser): MockResponse? = when {
        q.on("GET contacts") -> json(jv(s.users.values.filter { it.id != me.id && s.status(me.id, it.id) != "none" }.map { contactJson(me.id, it) }))
        q.on("GET contacts/search") -> {
            val login = q.url.queryParameter("username").orEmpty().trim().lowercase().removePrefix("@")
            json(jv(s.users.values.filter { it.username == login && it.id != me.id }.map { contactJson(me.id, it) }))
        }
        q.on("POST contacts") -> {
            val login = q.str("username").orEmpty().trim().lowercase().removePrefix("@")
            val other = s.users.values.firstOrNull { it.username == login } ?: throw Fail(404, "Пользователь не найден")
            if (other.id == me.id) throw Fail(400, "Нельзя добавить в друзья себя")
            if ((other.id to me.id) in s.friendRequests) s.befriend(me, other)
            else if (!s.isFriend(me.id, other.id)) s.request(me, other)
            json(ok)
        }
        q.on("PUT contacts/*") -> {
            val other = s.users[q.args[0]] ?: throw Fail(404, "Пользователь не найден")
            if ((other.id to me.id) in s.friendRequests) s.befriend(me, other)
            else if (!s.isFriend(me.id, other.id)) throw Fail(404, "Заявка не найдена")
            json(ok)
        }
        q.on("DELETE contacts/*") -> {
            val other = q.args[0]
            s.friendRequests.removeAll { it == me.id to other || it == other to me.id }
            s.friends.remove(setOf(me.id, other))
            s.hub.emit(listOf(me.id, other), "contacts", JsonNull)
            json(ok)
        }
        q.on("GET groups") -> json(jv(s.groups.values.filter { me.id in it.members }.map(s::groupJson)))
        q.on("POST groups") -> {
            val name = q.str("name").orEmpty().trim()
            if (name.isEmpty() || name.length > 80) throw Fail(400, "Название группы — от 1 до 80 символов")
            val members = (q.body["members"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.distinct()
            if (members.isEmpty()) throw Fail(400, "Добавьте хотя бы одного участника")
            if (members.any { !s.isFriend(me.id, it) }) throw Fail(400, "В группу можно добавить только друзей")
            json(s.groupJson(s.groups.getValue(s.createGroup(me, name, *members.map(s.users::getValue).toTypedArray()))))
        }
        q.on("PATCH groups/*") -> {
            val g = manager(q.args[0], me.id)
            g.name = q.str("name").orEmpty().trim().takeIf { it.isNotEmpty() && it.length <= 80 } ?: throw Fail(400, "Название группы — от 1 до 80 символов")
            changed(g)
        }
        q.on("DELETE groups/*") -> {
            val g = group(q.args[0], me.id)
            if (me.id != g.owner) throw Fail(403, "Удалить группу может только создатель")
            g.members.toList().forEach { s.hub.leftGroup(g.id, it) }
            s.groups.remove(g.id)
            s.invitations.removeAll { it.groupId == g.id }
            s.hub.emit(g.members, "group:removed", JsonNull)
            json(ok)
        }
        q.on("DELETE groups/*/membership") -> {
            val g = group(q.args[0], me.id)
            removeMember(g, me.id)
            json(ok)
        }
        q.on("PATCH groups/*/members/*") -> {
            val g = group(q.args[0], me.id)
            if (me.id != g.owner) throw Fail(403, "Роли назначает только создатель")
            val target = q.args[1].takeIf { it in g.members && it != g.owner } ?: throw Fail(404, "Участник не найден")
            when (q.str("role")) { "admin" -> g.admins += target; "member" -> g.admins -= target; else -> throw Fail(400, "Неизвестная роль") }
            changed(g)
        }
        q.on("DELETE groups/*/members/*") -> {
            val g = group(q.args[0], me.id)
            val target = q.args[1].takeIf { it in g.members } ?: throw Fail(404, "Участник не найден")
            if (me.id != g.owner || target == g.owner) throw Fail(403, "Удалять участников может только создатель")
            removeMember(g, target)
            json(s.groupJson(g))
        }
        q.on("POST groups/*/invitations") -> {
            val g = manager(q.args[0], me.id)
            val target = q.str("userId").orEmpty()
            if (!s.isFriend(me.id, target)) throw Fail(400, "Пригласить можно только друга")
            if (target in g.members) throw Fail(400, "Уже в группе")
            if (s.invitations.none { it.groupId == g.id && it.invitee == target }) s.invitations += Invitation(hex(), g.id, me.id, target)
            s.hub.emit(listOf(target), "group:invitation", JsonNull)
            json(ok)
        }
        q.on("POST groups/*/avatar") -> manager(q.args[0], me.id).let { g -> g.avatar = image(q, me.id).id; changed(g) }
        q.on("GET groups/*/avatar") -> s.blobs[group(q.args[0], me.id).avatar]?.let { bytes(it.bytes, it.mime) } ?: throw Fail(404, "У группы нет аватара")
        q.on("GET groups/*/watch") -> json(s.watchJson(group(q.args[0], me.id)))
        q.on("POST groups/*/watch") -> watch(group(q.args[0], me.id), q, me)
        q.on("GET group-invitations") -> json(jv(s.invitations.filter { it.invitee == me.id }.map {
            j("id" to it.id, "name" to s.groups[it.groupId]?.name.orEmpty(), "inviter" to s.users[it.inviter]?.json(), "created" to it.created, "groupId" to it.groupId)
        }))
        q.on("PUT group-invitations/*") -> {
            val inv = s.invitations.firstOrNull { it.invitee == me.id && (it.groupId == q.args[0] || it.id == q.args[0]) } ?: throw Fail(404, "Приглашение не найдено")
            s.invitations.removeAll { it.invitee == me.id && it.groupId == inv.groupId }
            s.hub.emit(listOf(me.id), "group:invitation-removed", JsonNull)
            s.groups[inv.groupId]?.takeIf { q.bool("accept") == true }?.let { g -> g.members += me.id; changed(g) }
            json(ok)
        }
        else -> null
    }

    private fun removeMember(g: Group, user: String) {
        s.hub.leftGroup(g.id, user)
        g.members -= user
        g.admins -= user
        s.hub.emit(listOf(user), "group:removed", JsonNull)
        if (g.members.isEmpty()) { s.groups.remove(g.id); return }
        if (g.owner == user) g.owner = g.admins.firstOrNull() ?: g.members.first()
        changed(g)
    }

    private fun watch(g: Group, q: Req, me: StubUser): MockResponse {
        if (q.num("revision") != g.revision) throw Fail(409, "Состояние просмотра изменилось, попробуйте ещё раз")
        val position = (q.body["position"] as? JsonPrimitive)?.doubleOrNull?.coerceAtLeast(0.0)
        when (q.str("action")) {
            "play" -> { g.position = position ?: s.watchPosition(g); g.playing = true }
            "pause" -> { g.position = position ?: s.watchPosition(g); g.playing = false }
            "seek" -> g.position = position ?: throw Fail(400, "Нет позиции")
            "load" -> { g.videoId = youtubeId(q.str("url").orEmpty()) ?: throw Fail(400, "Не удалось распознать ссылку YouTube"); g.position = 0.0; g.playing = false }
            else -> throw Fail(400, "Неизвестное действие")
        }
        g.anchor = System.currentTimeMillis()
        g.revision++
        g.updatedBy = me.id
        s.hub.emit(g.members, "watch:changed", j("groupId" to g.id, "revision" to g.revision))
        return json(s.watchJson(g))
    }

    // ---- conversations and messages ----

    /** Stores a message and sends it to every device of every participant. */
    fun post(from: String, peer: String, text: String, attachments: List<String>, replyTo: Long, nonce: String, callEvent: String = "", duration: Long = 0): Msg {
        val m = Msg(s.nextMessageId++, from, peer, text, attachments, replyTo, nonce, callEvent, duration)
        s.messages += m
        s.hub.emit(s.participants(peer, from), "message", JsonObject(s.messageJson(m) + ("newMessage" to JsonPrimitive(true))))
        return m
    }

    private fun readable(q: Req, me: StubUser): Msg {
        val m = s.messages.firstOrNull { it.id.toString() == q.args[0] } ?: throw Fail(404, "Сообщение не найдено")
        if (!s.canRead(me.id, if (m.peer == me.id) m.from else m.peer)) throw Fail(403, "Нет доступа к сообщению")
        return m
    }

    private fun own(q: Req, me: StubUser) = readable(q, me).also {
        if (it.from != me.id || it.deleted || it.callEvent.isNotEmpty()) throw Fail(403, "Можно менять только свои сообщения")
    }

    private fun changed(m: Msg): MockResponse {
        s.hub.emit(s.participants(m.peer, m.from), "message", s.messageJson(m))
        return json(s.messageJson(m))
    }

    private fun unread(me: String, peer: String) = s.readThrough[me to peer].let { through ->
        s.conversation(me, peer).count { it.from != me && !it.deleted && it.callEvent.isEmpty() && it.id > (through ?: 0) }
    }

    private fun conversations(q: Req, me: StubUser): MockResponse? = when {
        q.on("GET conversations") -> {
            val peers = s.messages.filter { it.from == me.id || it.peer == me.id }.map { if (it.from == me.id) it.peer else it.from }
                .filterNot { it.startsWith("g_") } + s.groups.values.filter { me.id in it.members }.map { it.id }
            json(jv(peers.distinct().map { p ->
                j("peerId" to p, "lastMessage" to s.conversation(me.id, p).lastOrNull()?.let(s::messageJson), "unread" to unread(me.id, p), "deletedThrough" to 0)
            }))
        }
        q.on("GET messages") -> {
            val peer = q.url.queryParameter("peer").orEmpty()
            if (!s.canRead(me.id, peer)) throw Fail(403, "Нет доступа к переписке")
            val before = q.url.queryParameter("before")?.toLongOrNull() ?: Long.MAX_VALUE
            json(jv(s.conversation(me.id, peer).filter { it.id < before }.takeLast(50).map(s::messageJson)))
        }
        q.on("POST messages") -> {
            val peer = q.str("peerId").orEmpty()
            val allowed = if (peer.startsWith("g_")) s.groups[peer]?.members?.contains(me.id) == true else s.isFriend(me.id, peer)
            if (!allowed) throw Fail(403, "Писать можно только друзьям и в свои группы")
            val nonce = q.str("clientNonce") ?: q.str("nonce") ?: ""
            val again = s.messages.firstOrNull { nonce.isNotEmpty() && it.nonce == nonce && it.from == me.id && it.peer == peer }
            val ids = (q.body["attachments"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            if (ids.any { s.blobs[it]?.owner != me.id }) throw Fail(400, "Вложение не найдено")
            val text = q.str("text").orEmpty()
            if (again == null && text.isBlank() && ids.isEmpty()) throw Fail(400, "Пустое сообщение")
            if (text.length > 10_000) throw Fail(400, "Сообщение слишком длинное")
            json(s.messageJson(again ?: post(me.id, peer, text, ids, q.num("replyTo") ?: 0, nonce)))
        }
        q.on("PATCH messages/*") -> own(q, me).let { m ->
            m.text = q.str("text")?.takeIf { it.isNotBlank() || m.attachments.isNotEmpty() } ?: throw Fail(400, "Пустое сообщение")
            m.edited = true
            changed(m)
        }
        q.on("DELETE messages/*") -> own(q, me).let { m -> m.deleted = true; m.text = ""; m.attachments = emptyList(); m.pinned = false; m.reactions.clear(); changed(m) }
        q.on("POST messages/*/pin") -> readable(q, me).let { m ->
            if (m.deleted) throw Fail(400, "Сообщение удалено")
            m.pinned = q.bool("pin") ?: q.bool("pinned") ?: !m.pinned
            changed(m)
        }
        q.on("POST messages/*/reactions") -> readable(q, me).let { m ->
            val emoji = q.str("emoji")?.takeIf { it.isNotBlank() && it.length <= 32 } ?: throw Fail(400, "Нет реакции")
            if (m.deleted) throw Fail(400, "Сообщение удалено")
            val who = m.reactions.getOrPut(emoji) { LinkedHashSet() }
            if (!who.remove(me.id)) who += me.id
            if (who.isEmpty()) m.reactions.remove(emoji)
            changed(m)
        }
        q.on("POST read-state") || q.on("POST messages/read") -> {
            val peer = q.str("peerId").orEmpty()
            val through = q.num("lastMessageId") ?: q.num("throughId") ?: 0
            if (!s.canRead(me.id, peer)) throw Fail(403, "Нет доступа к переписке")
            s.readThrough[me.id to peer] = maxOf(through, s.readThrough[me.id to peer] ?: 0)
            s.hub.emit(listOf(me.id), "messages:read", JsonNull)
            json(ok)
        }
        else -> null
    }

    // ---- attachments and GIFs ----

    private fun media(q: Req, me: StubUser): MockResponse? = when {
        q.on("POST attachments") -> {
            val (name, mime, data) = q.file()
            if (data.isEmpty()) throw Fail(400, "Пустой файл")
            if (data.size > 100 * 1024 * 1024) throw Fail(400, "Файл не должен быть больше 100 МБ")
            json(Blob(hex(), name, mime, data, me.id).also { s.blobs[it.id] = it }.json())
        }
        q.on("GET attachments/*") -> {
            val blob = s.blobs[q.args[0]]?.takeIf { b ->
                b.owner == me.id || s.messages.any { b.id in it.attachments && s.canRead(me.id, if (it.peer == me.id) it.from else it.peer) }
            } ?: throw Fail(404, "Вложение не найдено")
            if (blob.remoteURL.isNotEmpty()) MockResponse().setResponseCode(307).setHeader("Location", blob.remoteURL)
            else bytes(blob.bytes, blob.mime)
        }
        q.on("GET gifs/provider") -> json(when (s.gifMode) {
            GifMode.SERVER -> j("provider" to "commons", "proxy" to false)
            GifMode.KLIPY_RELAY -> j("provider" to "KLIPY", "proxy" to true)
            GifMode.KLIPY_DIRECT -> j("provider" to "KLIPY", "proxy" to false, "appKey" to KLIPY_KEY)
        })
        q.on("GET gifs") -> {
            val offset = q.url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val found = placeholders.matching(q.url.queryParameter("q").orEmpty())
            json(j("items" to found.drop(offset).take(s.gifPageSize).map {
                j("id" to "commons-${it.n}", "title" to it.title, "previewURL" to "/api/gifs/preview/${it.n}", "remoteURL" to null, "slug" to null, "size" to it.bytes.size)
            }, "nextOffset" to if (offset + s.gifPageSize < found.size) offset + s.gifPageSize else -1))
        }
        q.on("GET gifs/preview/*") -> placeholders.firstOrNull { it.n.toString() == q.args[0] }?.let { bytes(it.bytes, "image/gif") } ?: throw Fail(404, "GIF не найден")
        q.on("GET gifs/klipy/search") -> {
            val offset = q.url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            json(klipyPage(q.url.queryParameter("q").orEmpty(), offset / s.gifPageSize + 1, s.gifPageSize))
        }
        q.on("GET gifs/klipy/preview") -> placeholders.firstOrNull { it.url == q.url.queryParameter("url") }?.let { bytes(it.bytes, "image/gif") } ?: throw Fail(404, "GIF не найден")
        q.on("POST gifs/klipy/attach") -> {
            val p = placeholders.firstOrNull { it.slug == q.str("slug") && it.url == q.str("url") } ?: throw Fail(404, "GIF не найден")
            json(Blob(hex(), "${q.str("title") ?: p.title}.gif", "image/gif", p.bytes, me.id, p.url).also { s.blobs[it.id] = it }.json())
        }
        q.on("POST gifs/attach") -> {
            val p = placeholders.firstOrNull { "commons-${it.n}" == q.str("id") } ?: throw Fail(404, "GIF не найден")
            json(Blob(hex(), "${p.title}.gif", "image/gif", p.bytes, me.id).also { s.blobs[it.id] = it }.json())
        }
        else -> null
    }
}

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

/** The 11-character video id of a YouTube link (youtu.be, watch?v=, shorts, embed, live) or of a bare id. */
internal fun youtubeId(link: String): String? {
    val text = link.trim().takeIf { it.length <= 2048 } ?: return null
    val idPattern = Regex("[A-Za-z0-9_-]{11}")
    if (text.matches(idPattern)) return text
    val uri = runCatching { java.net.URI(text) }.getOrNull() ?: return null
    val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
    val path = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
    val id = when {
        host == "youtu.be" -> path.firstOrNull()
        host != "youtube.com" && host != "music.youtube.com" -> null
        path.firstOrNull() == "watch" -> uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("v=") }?.substring(2)
        path.size >= 2 && path[0] in listOf("shorts", "embed", "live") -> path[1]
        else -> null
    }
    return id?.takeIf { it.matches(idPattern) }
}
