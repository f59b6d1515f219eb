package com.soularc.studious.audio

import android.app.Activity
import android.content.Intent
import app.platform.channels.MediaChannelHandler

class MainActivity : Activity() {
    // The handler of the "media" method channel; the Flutter engine calls it with each message.
    val mediaChannel = MediaChannelHandler(this)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request made by "start": the service starts once the user has answered.
        if (requestCode == 1001 && notificationPermissionRequested) {
            // Cleared first so a later result with code 1001 cannot start the service a second
            // time.
            notificationPermissionRequested = false
            startService(Intent(this, MediaService::class.java))
        }
    }

    companion object {
        /**
         * Shared by every activity instance, so it survives the activity being recreated while the
         * permission dialog is up.
         */
        var notificationPermissionRequested = false
    }
}
