/*
 * Models a chat target and derives its preview from the latest undeleted message, else the group's
 * member count, else the username handle.
 */
package ru.zenronor.android

data class ConversationTarget(
    val id: String,
    val name: String,
    val username: String = "",
    val contact: Contact? = null,
    val group: Group? = null,
    val summary: Summary? = null,
) {
    val preview: String
        get() = summary?.lastMessage?.takeIf { !it.deleted }?.let { last ->
            when {
                // Must precede the next branch, since any non-empty call event would also match
                // it.
                last.callEvent == "missed" -> "Пропущенный звонок"
                last.callEvent.isNotEmpty() -> "Аудиозвонок"
                last.text.isNotBlank() -> last.text
                last.attachments.any(Attachment::isVoiceAudio) -> "Голосовое сообщение"
                else -> "Вложение"
            }
        } ?: group?.let { "${it.members.size} участников" } ?: "@$username"
}
