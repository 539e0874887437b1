/*
 * Lists the valid participant sound choices with display labels, plus helpers that normalise a
 * choice, map it to a file name and detect membership changes.
 */
package ru.zenronor.android

val participantSoundOptions = listOf(
    "default" to "По умолчанию",
    "soft" to "Мягкий сигнал",
    "glass" to "Стекло",
    "pulse" to "Импульс",
    "none" to "Без звука",
)

fun participantSound(value: String?) = value?.takeIf { candidate -> participantSoundOptions.any { it.first == candidate } } ?: "default"

fun participantSoundFile(joined: Boolean, selection: String) = participantSound(selection).let { value -> if (value == "none") null else "${if (value == "default") (if (joined) "participant-join" else "participant-leave") else value}.wav" }

// false when someone other than me left, true when someone other than me joined
fun participantChanges(before: List<String>, after: List<String>, me: String): List<Boolean> {
    val old = before.toSet() - me
    val current = after.toSet() - me
    // Example: before [me, a] and after [me, b] gives [false, true]; a leave always comes before a
    // join.
    return listOfNotNull(if ((old - current).isNotEmpty()) false else null, if ((current - old).isNotEmpty()) true else null)
}
