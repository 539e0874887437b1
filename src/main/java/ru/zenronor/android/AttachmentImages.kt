/*
 * Loads attachment images for a profile and returns a drawable scaled down to fit
 * maximumDimension. Each file is downloaded once into a per-profile disk folder, and the decoded
 * bitmap state is kept in a memory cache that is weighed in bytes. A load first checks the memory
 * cache, then takes one of sixteen mutexes chosen from the profile key and attachment id, and
 * checks the cache again. After that it downloads the file if needed, trims the folder, and
 * decodes the image. Each decode also stores the image's width over height, so aspectRatio can
 * answer later without decoding.
 */
package ru.zenronor.android

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AttachmentImages {
    /**
     * Keyed by profile key and attachment id only, so every preview size of an attachment shares
     * one ratio; holds up to 2000 entries.
     */
    private val ratios = LruCache<String, Float>(2000)
    /**
     * The capacity is 24 MiB, because sizeOf returns bytes rather than an entry count.
     */
    private val bitmaps = object : LruCache<String, Drawable.ConstantState>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Drawable.ConstantState): Int {
            val drawable = value.newDrawable()
            (drawable as? BitmapDrawable)?.bitmap?.let { return it.allocationByteCount }
            // For non-bitmap drawables, the size is width times height times 4 bytes, capped at 8
            // MiB; for example, 1000 by 500 counts as 2,000,000.
            return minOf(8 * 1024 * 1024, drawable.intrinsicWidth.coerceAtLeast(1) * drawable.intrinsicHeight.coerceAtLeast(1) * 4)
        }
    }
    /**
     * A given attachment always maps to the same mutex, but different attachments may share one
     * and then wait for each other.
     */
    private val locks = Array(16) { Mutex() }

    /**
     * Returns null until load has decoded this attachment in this process, and again after LRU
     * eviction.
     */
    fun aspectRatio(identity: ProfileIdentity, id: String): Float? = ratios[identity.key + "/" + id]

    suspend fun load(
        context: Context,
        identity: ProfileIdentity,
        attachment: Attachment,
        maximumDimension: Int = 1440
    ): Drawable = withContext(Dispatchers.IO) {
        // Rejects images with a side of zero or over 16384 by throwing from require.
        fun decodePreview(file: File): Drawable {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    require(info.size.width in 1..16384 && info.size.height in 1..16384)
                    // For example, 2880 by 1920 with a limit of 1440 gives a scale of 2.0 and a
                    // target of 1440 by 960; at a scale of 1 or less, the image keeps its own
                    // size.
                    val scale = maxOf(info.size.width, info.size.height).toDouble() / maximumDimension
                    if (scale > 1) {
                        decoder.setTargetSize(
                            (info.size.width / scale).toInt().coerceAtLeast(1),
                            (info.size.height / scale).toInt().coerceAtLeast(1)
                        )
                    }
                }
            } else {
                // This first pass only fills outWidth and outHeight, without allocating pixels.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, options)
                require(options.outWidth in 1..16384 && options.outHeight in 1..16384)
                val decode = BitmapFactory.Options().apply {
                    inSampleSize = 1
                    // The sample size is a power of two, so the result may be well below the
                    // limit: 3000 by 2000 reaches 4, giving roughly 750 by 500.
                    while (options.outWidth / inSampleSize > maximumDimension || options.outHeight / inSampleSize > maximumDimension)
                        inSampleSize *= 2
                }
                BitmapDrawable(
                    context.resources,
                    checkNotNull(BitmapFactory.decodeFile(file.path, decode)) { "Изображение недоступно" }
                )
            }
        }

        // The dimension is part of the key, so each preview size is cached separately.
        val memoryKey = identity.key + "/" + attachment.id + "/" + maximumDimension
        bitmaps[memoryKey]?.let { return@withContext it.newDrawable(context.resources) }
        // Striped locks so the same attachment is not downloaded or decoded twice at once
        val lock = locks[(identity.key + "/" + attachment.id).hashCode().and(Int.MAX_VALUE) % locks.size]
        lock.withLock {
            // Checks again under the lock, because another coroutine may have cached this key
            // while this one waited.
            bitmaps[memoryKey]?.let { return@withContext it.newDrawable(context.resources) }
            // The attachment size must be at most 25 MiB, and the id must be exactly 48 lowercase
            // hex characters before it is used as a file name.
            require(attachment.size in 0..(25L * 1024 * 1024))
            require(Regex("[a-f0-9]{48}").matches(attachment.id))
            val directory = File(context.cacheDir, "attachments/" + identity.key).apply { mkdirs() }
            val file = File(directory, attachment.id)
            // A file that already exists is reused and not downloaded again.
            if (!file.exists()) APIClient(identity.server, identity.token).downloadTo(attachment.id, file)
            // Touching the file marks it most recently used, so trimming removes it last.
            file.setLastModified(System.currentTimeMillis())
            // Trim the disk cache, oldest files first, skipping the current file and unfinished downloads
            var cacheSize = directory.listFiles()?.sumOf { it.length() } ?: 0L
            // Deletes the oldest files until the total is at most 192 MiB, though the total still
            // counts the current file and partial files, which are never deleted.
            directory.listFiles()
                ?.filter { it.name != attachment.id && !it.name.endsWith(".partial") }
                ?.sortedBy { it.lastModified() }
                ?.forEach { cached -> if (cacheSize > 192L * 1024 * 1024) { val size = cached.length(); if (cached.delete()) cacheSize -= size } }
            val drawable = decodePreview(file)
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0)
                ratios.put(identity.key + "/" + attachment.id, drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight)
            // Only bitmap drawables are kept in memory; any other kind is decoded again on every
            // load.
            if (drawable is BitmapDrawable) drawable.constantState?.let { bitmaps.put(memoryKey, it) }
            drawable
        }
    }
}
