/*
 * The start: launches HostActivity as Android does for an eldetor69://play link, plays the Dart
 * side on its seven channels and prints each reply. Run: mvn -B -q test -Dtest=HostExample
 */
package com.eldetor.eldetor_app

import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Android's part: the device id, the launch by a link, the MediaStore row's stream.
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2d8c1e9a7b3046")
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("eldetor69://play?drama=42&episode=1"))
        val controller = Robolectric.buildActivity(HostActivity::class.java, launch).setup()
        val host = controller.get()
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), ByteArrayOutputStream())

        // Flutter's part: each call as Dart makes it, and each reply.
        fun show(channel: String, method: String, args: Map<String, Any?>? = null): Any? =
            host.call(channel, method, args).also { println("$channel $method $args -> $it") }
        host.flutterEngine!!.dartExecutor.binaryMessenger.dartListener =
            { channel, call -> println("$channel ${call.method} <- ${call.arguments}") }

        show("eldetor/device", "deviceKey")
        show("eldetor/link", "initialLink")
        show("eldetor/link", "initialLink")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("eldetor69://play?drama=43&episode=2")))
        show("eldetor/icon", "available")
        show("eldetor/icon", "apply", mapOf("id" to 1))
        show("eldetor/icon", "current")
        show("eldetor/icon", "apply", mapOf("id" to null))
        show("eldetor/gallery", "saveImage", mapOf("bytes" to byteArrayOf(-119, 80, 78, 71), "name" to "card 1"))
        show("eldetor/secure", "setSecure", mapOf("on" to true))
        val apk = File(show("eldetor/app_update", "updateDir") as String, "update.apk").apply { writeBytes(byteArrayOf(80, 75)) }
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = host.packageName
            longVersionCode = 2
        })
        show("eldetor/app_update", "install", mapOf("path" to apk.path, "versionCode" to 2))
        show("eldetor/app_channel", "apkChannel")
    }
}
