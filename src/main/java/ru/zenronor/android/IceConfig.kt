/*
 * The ICE servers the server hands out for a call (GET /api/ice): each has urls (one string or a
 * list of strings), a username and a credential. MeshAudio.prepare turns them into WebRTC's ICE
 * servers.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

@Serializable
data class IceConfig(val iceServers: List<IceServer> = emptyList()) {
    @Serializable
    data class IceServer(val urls: JsonElement = JsonArray(emptyList()), val username: String = "", val credential: String = "")
}
