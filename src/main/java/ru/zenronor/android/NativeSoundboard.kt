/*
 * Plays bundled sound clips from a catalog in the app assets, one clip at a time, and rate-limits
 * the commands that trigger them. The catalog is decoded and checked once, when the class is
 * built. play() stops any current clip, sets up a fresh MediaPlayer and prepares it
 * asynchronously. stop() releases that player. The generation counter and the player reference
 * together make the listeners of a replaced player do nothing.
 */
package ru.zenronor.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import kotlinx.serialization.decodeFromString

internal class NativeSoundboard(
  private val context: Context
) {
  /**
   * If the catalog is malformed or breaks a rule, decodeSoundCatalog throws, so construction
   * fails.
   */
  val sounds = context.assets.open("soundboard-catalog.json")
    .bufferedReader(Charsets.UTF_8)
    .use { decodeSoundCatalog(it.readText()) }

  private val sentAt = ArrayDeque<Long>()
  private var generation = 0
  private var player: MediaPlayer? = null

  // At most 5 commands within 10 s, and at least 500 ms between two of them.
  fun commandAllowed(now: Long = System.currentTimeMillis()): Boolean {
    // Sliding window of timestamps. With commands at 0, 600, 1200, 1800 and 2400, a call at 3000
    // is refused because the deque already holds 5. At 10001 the entry at 0 is evicted, 4 remain,
    // and the call passes. Refused calls are not recorded.
    while (sentAt.isNotEmpty() && now - sentAt.first() > 10_000L) sentAt.removeFirst()
    val last = sentAt.lastOrNull()
    if ((last != null && now - last < 500L) || sentAt.size >= 5) return false
    sentAt.addLast(now)
    return true
  }

  fun play(id: String, stillAllowed: () -> Boolean) {
    // An unknown id returns here, before stop(), so the current clip keeps playing.
    val sound = sounds.firstOrNull { it.id == id } ?: return
    stop()
    // Bumped by stop(), so a late prepare callback of an older playback is ignored.
    val expectedGeneration = ++generation
    val instance = MediaPlayer()
    player = instance
    try {
      instance.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      context.assets.openFd("soundboard/${sound.file}").use {
        instance.setDataSource(it.fileDescriptor, it.startOffset, it.length)
      }
      instance.setVolume(0.65f, 0.65f)
      // Preparation is asynchronous, so by the time this runs the player may have been replaced or
      // playback disallowed. Checking the generation, the player identity and stillAllowed() keeps
      // a stale player from starting.
      instance.setOnPreparedListener { prepared ->
        if (generation != expectedGeneration || player !== prepared || !stillAllowed()) {
          if (player === prepared) stop()
          return@setOnPreparedListener
        }
        prepared.start()
      }
      instance.setOnCompletionListener { completed ->
        if (player === completed) stop()
      }
      instance.setOnErrorListener { failed, _, _ ->
        if (player === failed) stop()
        true
      }
      instance.prepareAsync()
    } catch (e: Exception) {
      // Setup failures, such as a missing asset file, release the instance only if it is still
      // current.
      if (player === instance) stop()
    }
  }

  fun stop() {
    // Bumping the generation makes any pending prepared callback ignore its player.
    generation += 1
    val instance = player
    if (instance != null) {
      // MediaPlayer.stop() can throw in some states, and release() must still run.
      runCatching { instance.stop() }
      instance.release()
    }
    player = null
  }
}

/**
 * The catalog must have 1 to 256 entries with unique ids of the form "pad-..." in lowercase
 * letters, digits and dashes. Each file must equal the id plus ".mp3", and each name must be
 * non-blank. Any violation throws IllegalArgumentException.
 */
internal fun decodeSoundCatalog(json: String): List<CallSound> {
  val decoded = wireJson.decodeFromString<List<CallSound>>(json)
  require(decoded.isNotEmpty() && decoded.size <= 256)
  require(decoded.map { it.id }.distinct().size == decoded.size)
  decoded.forEach { sound ->
    require(Regex("pad-[a-z0-9-]+").matches(sound.id))
    require(sound.file == "${sound.id}.mp3")
    require(sound.name.isNotBlank())
  }
  return decoded
}
