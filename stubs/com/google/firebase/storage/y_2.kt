// Stands in for the storage library's background tasks; y_2 loads the artwork.
package com.google.firebase.storage

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.soularc.studious.audio.MediaService
import java.net.URL

class y_2(val kind: Int, val service: MediaService, val uri: String) : Runnable {
    // Kind 6: loads the artwork, and shows it when it is still the one asked for.
    override fun run() {
        try {
            val parsed = Uri.parse(uri)
            val stream = if (parsed.scheme == "http" || parsed.scheme == "https") URL(uri).openStream()
            else service.contentResolver.openInputStream(parsed)
            val bitmap = stream!!.use { BitmapFactory.decodeStream(it) }
            if (MediaService.artworkRequestUri == uri) {
                MediaService.artwork = bitmap
                service.updateSession()
                service.refreshNotification()
            }
        } catch (e: Exception) {
            Log.w("MediaService", "Artwork not loaded from $uri", e)
        }
    }
}

class s_2(private val step: () -> Unit, private val cleanup: () -> Unit) {
    fun k() = step()

    fun a() = cleanup()
}
