/*
 * Tests HostActivity's seven platform channels by calling them as Dart would through the call
 * helper, then checking both the reply and the Android side effect: started activities, component
 * enabled states, content resolver statements, window flags and channel pushes. Each test launches
 * its own activity with launch, and setup runs onCreate, so the engine and its channel handlers
 * exist before the first call. Shadow registrations such as output streams, archive info and
 * install permission must be made before the call they affect. The install helper writes a file,
 * registers archive info for its path, and calls install.
 */
package com.eldetor.eldetor_app

import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.pm.PackageManager.DONT_KILL_APP
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    /**
     * app and pm come from Robolectric's environment, so component states and shadow package data
     * set here are the ones HostActivity sees.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val pm = app.packageManager
    /**
     * This is the row URI that the tests expect the first MediaStore insert to yield, so streams
     * are registered and statements are checked against it.
     */
    private val image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)

    /**
     * setup creates, starts and resumes the activity, which sets flutterEngine and so makes call
     * usable.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(HostActivity::class.java, intent).setup()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Reads a component's state by simple class name, for example "IconAlias2" becomes
     * com.eldetor.eldetor_app.IconAlias2.
     */
    private fun state(name: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.eldetor.eldetor_app.$name"))

    /**
     * Builds SigningInfo holding a single signature made from the given hex string.
     */
    private fun signers(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }

    /** Puts a file in [dir] whose archive info the package manager answers, and installs it. */
    private fun HostActivity.install(
        dir: File = File(call("eldetor/app_update", "updateDir") as String),
        pkg: String = packageName,
        version: Long = 5,
        signer: String? = null,
    ): Any? {
        // The file holds only two bytes; the package name, version and signer come from the
        // archive info registered for this path.
        val apk = File(dir, "update.apk").apply { writeBytes(byteArrayOf(80, 75)) }
        shadowOf(pm).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            signingInfo = signer?.let { signers(it) }
        })
        // Dart's expected versionCode is always 5, so only the archive's version varies: 6 still
        // starts the installer, while 4 answers VERSION_MISMATCH.
        return call("eldetor/app_update", "install", mapOf("path" to apk.path, "versionCode" to 5))
    }

    @Test
    fun updateIsCheckedThenInstallerStarted() {
        val host = launch().get()
        assertTrue(File(host.call("eldetor/app_update", "updateDir") as String).isDirectory)

        // The first install, made without install permission, answers NEED_PERMISSION and opens
        // the unknown-sources settings for this package.
        assertEquals("NEED_PERMISSION", host.install())
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.eldetor.eldetor_app", settings.dataString)

        shadowOf(pm).setCanRequestPackageInstalls(true)
        assertEquals("STARTED", host.install(version = 6))
        val installer = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.eldetor.eldetor_app.update_provider", installer.data!!.authority)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun updateChecksAnswerTheirCodes() {
        val host = launch().get()
        // A file outside updateDir is refused, and so is a call with no path.
        assertEquals("BAD_APK", host.install(dir = host.cacheDir))
        assertEquals("BAD_APK", host.call("eldetor/app_update", "install", mapOf("versionCode" to 5)))
        assertEquals("WRONG_PACKAGE", host.install(pkg = "com.other.app"))
        assertEquals("VERSION_MISMATCH", host.install(version = 4))
        // The installed app is given signer 0b, so an archive signed 0a fails the signer check.
        shadowOf(pm).getInternalMutablePackageInfo(host.packageName).signingInfo = signers("0b")
        assertEquals("SIGNATURE_MISMATCH", host.install(signer = "0a"))
    }

    @Test
    fun deviceKeyIsHashedAndroidId() {
        // The key is compared to a fixed 64-character hex string.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2d8c1e9a7b3046")
        val host = launch().get()
        assertEquals("2283a2ef4da03cb085e73d9addfe54e02d121c1fe945c2b5e0ea51b7f854db2a",
            host.call("eldetor/device", "deviceKey"))
        // Changing the ID after launch changes the answer, so the channel reads the setting on
        // each call; this ID makes it answer null.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertNull(host.call("eldetor/device", "deviceKey"))
    }

    @Test
    fun launchLinkOnceThenLaterLinksPushed() {
        val controller = launch(link("eldetor69://play?drama=42"))
        val host = controller.get()
        val pushed = mutableListOf<String>()
        // Records every invokeMethod the platform side sends to Dart as "channel method
        // arguments".
        host.flutterEngine!!.dartExecutor.binaryMessenger.dartListener =
            { channel, call -> pushed += "$channel ${call.method} ${call.arguments}" }

        assertEquals("eldetor69://play?drama=42", host.call("eldetor/link", "initialLink"))
        // The launch link is handed out once; a second request answers null.
        assertNull(host.call("eldetor/link", "initialLink"))
        // A later play link is pushed on eldetor/link with method "link" rather than stored for
        // initialLink.
        controller.newIntent(link("eldetor69://play?drama=43"))
        assertEquals(listOf("eldetor/link link eldetor69://play?drama=43"), pushed)

        controller.newIntent(link("eldetor69://home?drama=44"))
        // Neither a home host nor an https scheme is pushed, so the list stays at its single
        // entry.
        controller.newIntent(link("https://play?drama=45"))
        assertEquals(1, pushed.size)
    }

    @Test
    fun iconSwitchesToAnAlias() {
        val host = launch().get()
        // Icon ids come back as Longs.
        assertEquals(listOf(1L, 2L), host.call("eldetor/icon", "available"))
        // Applying id 2 enables IconAlias2 and disables HostActivity, and current then reports 2.
        assertEquals(true, host.call("eldetor/icon", "apply", mapOf("id" to 2)))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("IconAlias2"))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("HostActivity"))
        assertEquals(2L, host.call("eldetor/icon", "current"))
    }

    @Test
    fun iconUnknownIdDefaultAndRepair() {
        val host = launch().get()
        host.call("eldetor/icon", "apply", mapOf("id" to 1))
        // An unknown id answers false and leaves the applied icon as it was.
        assertEquals(false, host.call("eldetor/icon", "apply", mapOf("id" to 7)))
        assertEquals(1L, host.call("eldetor/icon", "current"))
        // A null id resets both the activity and the alias to the default state, after which
        // current answers null.
        assertEquals(true, host.call("eldetor/icon", "apply", mapOf("id" to null)))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("HostActivity"))
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("IconAlias1"))
        assertNull(host.call("eldetor/icon", "current"))

        // Robolectric enables the activity when it is built: disable it between build and start.
        val controller = Robolectric.buildActivity(HostActivity::class.java, Intent(Intent.ACTION_MAIN))
        pm.setComponentEnabledSetting(ComponentName(app, HostActivity::class.java), COMPONENT_ENABLED_STATE_DISABLED, DONT_KILL_APP)
        controller.setup()
        // Starting with the activity disabled puts it back to the default state.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("HostActivity"))
    }

    @Test
    fun imageSavedThroughMediaStore() {
        val host = launch().get()
        val written = ByteArrayOutputStream()
        // The stream must be registered before saveImage, since the write goes to the inserted
        // row's URI.
        shadowOf(app.contentResolver).registerOutputStream(image, written)
        assertEquals("OK", host.call("eldetor/gallery", "saveImage", mapOf("bytes" to byteArrayOf(1, 2, 3), "name" to "卡 1")))

        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        // Both characters of "卡 1" become underscores here, and ".png" is appended, giving
        // "__1.png".
        assertEquals("__1.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/短剧", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(byteArrayOf(1, 2, 3), written.toByteArray())
        val update = shadowOf(app.contentResolver).updateStatements.single()
        assertEquals(image, update.uri)
        // After the bytes are written, the row is updated with IS_PENDING set to 0.
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun imageFailures() {
        val host = launch().get()
        // A call with no bytes answers plain FAILED.
        assertEquals("FAILED", host.call("eldetor/gallery", "saveImage", mapOf("name" to "card")))
        // A full disk fails the write, and the row is deleted again.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(image) { throw IOException("ENOSPC") }
        // An IOException whose message is ENOSPC gives this reason after the colon.
        assertEquals("FAILED:存储空间不足",
            host.call("eldetor/gallery", "saveImage", mapOf("bytes" to byteArrayOf(1), "name" to "card")))
        assertEquals(image, shadowOf(app.contentResolver).deleteStatements.single().uri)
    }

    @Test
    fun secureFlagFollowsDart() {
        val host = launch().get()
        host.call("eldetor/secure", "setSecure", mapOf("on" to true))
        // Only the FLAG_SECURE bit is checked, so other window flags don't matter.
        assertEquals(FLAG_SECURE, host.window.attributes.flags and FLAG_SECURE)
        host.call("eldetor/secure", "setSecure", mapOf("on" to false))
        assertEquals(0, host.window.attributes.flags and FLAG_SECURE)
    }

    @Test
    fun apkChannelReadFromInstalledApk() {
        val host = launch().get()
        // With the default sourceDir the channel answers null.
        assertNull(host.call("eldetor/app_channel", "apkChannel"))
        // The block holds another ID first and then two channel pairs; the reader skips the other
        // ID and answers the first channel value.
        host.applicationInfo.sourceDir = apkFile(signedApk(0x7109871a to "v2", CHANNEL_ID to "store-a", CHANNEL_ID to "store-b")).path
        assertEquals("store-a", host.call("eldetor/app_channel", "apkChannel"))
    }

    @Test
    fun unknownMethodNotImplemented() {
        val host = launch().get()
        for (channel in listOf("app_update", "device", "link", "icon", "gallery", "secure", "app_channel"))
            // Every channel answers NotImplemented for a method it lacks; the channel name is
            // passed as the assertion message.
            assertEquals(channel, NotImplemented, host.call("eldetor/$channel", "unknown"))
    }
}
