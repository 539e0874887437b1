package ru.zenronor.android

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Снимок голосового присутствия участника: отключён ли микрофон и звук и идёт ли показ.
data class VoicePresence(val muted: Boolean, val deafened: Boolean, val sharing: Boolean)

/*
 * Reads a JSON object's "voice" array into a map keyed by user ID.
 */
// Если поля "voice" нет или это не массив, возвращается null. Элементы без userId или muted пропускаются;
// отсутствующие поля deafened/sharing считаются false.
fun decodeVoicePresence(value: JsonObject): Map<String, VoicePresence>? =
    (value["voice"] as? JsonArray)?.mapNotNull {
        val o = it as? JsonObject ?: return@mapNotNull null
        val userId = o["userId"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        // A non-boolean muted value, such as the string "yes", also drops the entry.
        val muted = o["muted"]?.jsonPrimitive?.booleanOrNull ?: return@mapNotNull null
        val deafened = o["deafened"]?.jsonPrimitive?.booleanOrNull ?: false
        val sharing = o["sharing"]?.jsonPrimitive?.booleanOrNull ?: false
        // If a userId repeats, toMap keeps the last entry.
        userId to VoicePresence(muted, deafened, sharing)
    }?.toMap()
