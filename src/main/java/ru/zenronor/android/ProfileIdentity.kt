/*
 * Snapshots a session's server, user id and token so they can later be compared with a session or
 * hashed.
 */
package ru.zenronor.android

import java.security.MessageDigest

data class ProfileIdentity(val server: String, val userID: String, val token: String) {
    companion object {
        fun from(session: Session?): ProfileIdentity? = session?.let { ProfileIdentity(it.server, it.user.id, it.token) }
    }
    /**
     * Hex SHA-256 of the NUL-joined fields, where the separators keep server "ab" with user "c"
     * distinct from "a" with "bc".
     */
    val key: String get() = MessageDigest.getInstance("SHA-256").digest("$server\u0000$userID\u0000$token".toByteArray()).joinToString("") { "%02x".format(it) }
    fun matches(session: Session?) = session != null && server == session.server && userID == session.user.id && token == session.token
}
