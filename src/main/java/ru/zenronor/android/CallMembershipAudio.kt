/*
 * Plays short sound cues for call events, keeping each event's chosen sound in private shared
 * preferences. playEvent turns the choice into a WAV asset, replaces any current player and
 * prepares it asynchronously. Each callback acts only if its player is still the current one, so a
 * newer cue or stop() silences older ones.
 */
package ru.zenronor.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

class CallMembershipAudio(private val context: Context) {
    private val preferences = context.getSharedPreferences("call-event-sounds", Context.MODE_PRIVATE)
    private var player: MediaPlayer? = null
    /**
     * Participant events share the "join"/"leave" keys used by the Boolean overloads, so both
     * overload pairs read and write one setting; other events use their own name as key.
     */
    private fun key(event: String) = when (event) { "participant-join" -> "join"; "participant-leave" -> "leave"; else -> event }
    fun selection(event: String) = participantSound(preferences.getString(key(event), "default"))
    fun select(event: String, value: String) = preferences.edit().putString(key(event), participantSound(value)).apply()
    fun selection(joined: Boolean) = participantSound(preferences.getString(if (joined) "join" else "leave", "default"))
    fun select(joined: Boolean, value: String) = preferences.edit().putString(if (joined) "join" else "leave", participantSound(value)).apply()

    fun play(joined: Boolean, allowed: () -> Boolean = { true }) {
        playEvent(if (joined) "participant-join" else "participant-leave", allowed)
    }

    fun playEvent(event: String, allowed: () -> Boolean = { true }) {
        if (event !in listOf("participant-join", "participant-leave", "stream-start", "stream-stop", "stream-join")) return
        val selected = selection(event); if (selected == "none") return
        // Example: "stream-start" set to "default" loads stream-start.wav, and set to "glass"
        // loads glass.wav.
        val name = (if (selected == "default") event else selected) + ".wav"
        stop(); val created = MediaPlayer(); player = created
        try {
            created.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            context.assets.openFd("call-events/$name").use { created.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            // allowed is checked only after preparation finishes, so a cue is dropped if
            // conditions changed while it loaded.
            created.setVolume(.65f, .65f); created.setOnPreparedListener { if (player === it && allowed()) it.start() else if (player === it) stop() }; created.setOnCompletionListener { if (player === it) stop() }
            // Returning true marks the error as handled, and an exception while setting up
            // releases the player through stop().
            created.setOnErrorListener { sound, _, _ -> if (player === sound) stop(); true }; created.prepareAsync()
        } catch (e: Exception) { if (player === created) stop() }
    }

    fun stop() { player?.let { runCatching { it.stop() }; it.release() }; player = null }
}

/*
 * Lists the valid participant sound choices with display labels, plus helpers that normalise a
 * choice, map it to a file name and detect membership changes.
 */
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
