package ru.zenronor.android

// Снимок голосового присутствия участника: отключён ли микрофон и звук и идёт ли показ.
data class VoicePresence(val muted: Boolean, val deafened: Boolean, val sharing: Boolean)
