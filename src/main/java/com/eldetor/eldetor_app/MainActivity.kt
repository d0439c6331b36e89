/*
 * Hosts the Flutter UI and serves four method channels: the update directory and APK install,
 * gallery saving, toggling FLAG_SECURE, and reading the APK channel ID. Most handlers reply
 * synchronously. saveImage replies through GallerySaver's callback, which on older Android comes
 * only after onActivityResult forwards the share result to the same GallerySaver. apkChannel reads
 * the file on a new thread and posts its reply back to the UI thread. install checks the file's
 * location, package name, version and signers before opening the system installer.
 */
package com.eldetor.eldetor_app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    /**
     * Lazy, so the same instance serves both save and onActivityResult and its pending callback
     * persists between them.
     */
    private val gallerySaver by lazy { GallerySaver(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // 自更新：下载目录与安装
        MethodChannel(messenger, "eldetor/app_update").setMethodCallHandler { call, result ->
            when (call.method) {
                "updateDir" -> {
                    // install resolves this same directory, so only files placed directly here are
                    // accepted.
                    val dir = File(cacheDir, "updates")
                    dir.mkdirs()
                    result.success(dir.absolutePath)
                }
                "install" -> {
                    val path = call.argument<String>("path")
                    // A missing versionCode becomes 0, which lets any archive version pass the
                    // check in install.
                    val versionCode = call.argument<Number>("versionCode")?.toLong() ?: 0L
                    result.success(if (path == null) "BAD_APK" else install(File(path), versionCode))
                }
                else -> result.notImplemented()
            }
        }
        // 身份卡存相册
        MethodChannel(messenger, "eldetor/gallery").setMethodCallHandler { call, result ->
            when (call.method) {
                "saveImage" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    val name = call.argument<String>("name") ?: "image"
                    // Missing bytes get a bare "FAILED"; otherwise the reply is sent when
                    // GallerySaver calls back.
                    if (bytes == null) result.success("FAILED") else gallerySaver.save(bytes, name) { result.success(it) }
                }
                else -> result.notImplemented()
            }
        }
        // 截屏/录屏防护开关（FLAG_SECURE）
        MethodChannel(messenger, "eldetor/secure").setMethodCallHandler { call, result ->
            when (call.method) {
                "setSecure" -> {
                    // Any value other than true, including a missing argument, clears the flag.
                    if (call.argument<Boolean>("on") == true) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(messenger, "eldetor/app_channel").setMethodCallHandler { call, result ->
            when (call.method) {
                // 包内渠道 ID（从签名区块读出；无则 null）。
                // 读盘在 worker 线程，不在主线程做 IO。
                "apkChannel" -> {
                    // Path of the installed base APK.
                    val apk = File(applicationInfo.sourceDir)
                    // ApkChannelReader.read returns null on any failure, so Dart then receives
                    // null.
                    Thread { val ch = ApkChannelReader.read(apk);
                        runOnUiThread { result.success(ch) } }.start()
                }
                else -> result.notImplemented()
            }
        }
    }

    /** 校验更新包（位置、包名、版本、签名）后拉起系统安装界面。 */
    private fun install(apk: File, expectedVersionCode: Long): String {
        // Both sides are compared after canonicalization, which resolves ".." and symlinks. A file
        // at updates/sub/a.apk has parent sub and is rejected as BAD_APK.
        val updatesDir = File(cacheDir, "updates").canonicalFile
        // 只接受 updates 目录下直接存放的文件
        if (!apk.exists() || apk.canonicalFile.parentFile != updatesDir) return "BAD_APK"
        // Signing certificates are requested only on P and later; earlier versions pass 0 and skip
        // the signer check below.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
        val archiveInfo = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return "BAD_APK"
        if (archiveInfo.packageName != packageName) return "WRONG_PACKAGE"
        // Lower versions are rejected, while equal or higher ones pass; with 120 expected, an
        // archive at 119 returns VERSION_MISMATCH.
        if (versionCodeOf(archiveInfo) < expectedVersionCode) return "VERSION_MISMATCH"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // Signers are compared as sets of hex certificate strings, so their order does not
            // matter.
            val apkSigners = archiveInfo.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            val ownSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            // SIGNATURE_MISMATCH is returned only when both sets are readable, the archive set is
            // non-empty, and the sets differ.
            if (apkSigners != null && ownSigners != null && apkSigners.isNotEmpty() && apkSigners != ownSigners) {
                return "SIGNATURE_MISMATCH"
            }
        }
        // Opens the unknown-sources settings page for this app and returns, so the caller must
        // call install again after permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return "NEED_PERMISSION"
        }
        // Uses the same authority as GallerySaver's share URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.update_provider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
        // "STARTED" means the installer screen was launched, not that installation finished.
        return "STARTED"
    }

    /**
     * longVersionCode on P and later, otherwise the int versionCode widened to Long.
     */
    @Suppress("DEPRECATION")
    private fun versionCodeOf(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // GallerySaver claims only REQUEST_SHARE; every other code goes to FlutterActivity.
        if (gallerySaver.onActivityResult(requestCode)) return
        super.onActivityResult(requestCode, resultCode, data)
    }
}
