/*
 * Lazily builds one process-wide Coil ImageLoader with SVG decoding, a memory cache at 12% of
 * available app memory, and a disk cache in cacheDir/clinic_images capped by IMAGE_CACHE_BYTES.
 */
package com.galveria.infotab.ui

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.svg.SvgDecoder
import com.galveria.infotab.BuildConfig
import okio.Path.Companion.toOkioPath

internal object ClinicImages {
    /**
     * Volatile so the unlocked first read sees a loader published by another thread; the second
     * check inside synchronized stops two threads building one each.
     */
    @Volatile private var shared: ImageLoader? = null

    fun loader(context: Context): ImageLoader =
        shared ?: synchronized(this) {
            shared ?: run {
                val app = context.applicationContext
                ImageLoader.Builder(app)
                    .components { add(SvgDecoder.Factory()) }
                    .memoryCache { MemoryCache.Builder().maxSizePercent(app, 0.12).build() }
                    .diskCache {
                        DiskCache.Builder()
                            .directory(context.applicationContext.cacheDir.resolve("clinic_images").toOkioPath())
                            .maxSizeBytes(BuildConfig.IMAGE_CACHE_BYTES)
                            .build()
                    }
                    .build()
                    .also { shared = it }
            }
        }
}
