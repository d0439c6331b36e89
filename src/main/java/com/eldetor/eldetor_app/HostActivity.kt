/*
 * Hosts the Flutter UI and registers named method channels on the engine for update download and
 * install, a hashed device key, deep links, icon switching, saving images, FLAG_SECURE and the
 * install channel. Deep links follow two paths: a cold-start link is cached in initialLink and
 * handed out once, while links arriving later go through onNewIntent to linkChannel. The icon
 * state is repaired before the icon channel is registered. Image saves finish asynchronously in
 * GallerySaver, which also gets the first look at activity results.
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
import java.io.File
import java.security.MessageDigest
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class HostActivity : FlutterActivity() {
    // 存图到系统相册
    private val gallerySaver: GallerySaver by lazy { GallerySaver(this) }
    // 深层链：冷启动时先缓存，Dart 起来后由 eldetor/link 取走（initialLink）
    private var initialLink: String? = null
    // 应用已在运行时收到新链接转发给 Dart（link）
    private var linkChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // 检查应用更新 + 软件内安装
        MethodChannel(messenger, "eldetor/app_update").setMethodCallHandler { call, res ->
            when (call.method) {
                "updateDir" -> {
                    // Downloads must be written to this directory, because install accepts only
                    // files sitting directly inside it.
                    val dir = File(cacheDir, "updates").apply { mkdirs() }
                    res.success(dir.absolutePath)
                }
                "install" -> {
                    val path = call.argument<String>("path")
                    val versionCode = call.argument<Number>("versionCode")?.toLong() ?: 0L
                    res.success(if (path == null) "BAD_APK" else install(File(path), versionCode))
                }
                else -> res.notImplemented()
            }
        }

        // 设备密钥：哈希后的 ANDROID_ID，原值不出设备；拿不到返回 null
        MethodChannel(messenger, "eldetor/device").setMethodCallHandler { call, res ->
            if (call.method == "deviceKey") {
                val raw = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                if (raw.isNullOrBlank() || raw == "9774d56d682e549c") {
                    res.success(null) // 已知的固定问题 ID，不可用作密钥
                } else {
                    // Prefixing a fixed string before hashing means the key is not a plain SHA-256
                    // of ANDROID_ID; the 32-byte digest becomes 64 lowercase hex characters.
                    val digest = MessageDigest.getInstance("SHA-256").digest("eldetor-device:$raw".toByteArray())
                    res.success(digest.joinToString("") { "%02x".format(it) })
                }
            } else res.notImplemented()
        }

        // 深层链：冷启动缓存 → Dart 取走；运行中 onNewIntent 经 link 转发
        initialLink = linkOf(intent)
        // The channel is kept in a field so onNewIntent can push links that arrive later.
        linkChannel = MethodChannel(messenger, "eldetor/link").also {
            it.setMethodCallHandler { call, res ->
                if (call.method == "initialLink") {
                    res.success(initialLink)
                    // Clearing the link after the first read means a second initialLink request
                    // gets null, so the cold-start link is not replayed.
                    initialLink = null
                } else res.notImplemented()
            }
        }

        // 图标切换：available / current / apply
        val iconSwitcher = AppIconSwitcher(this)
        // runCatching keeps a PackageManager failure during repair from stopping the channels
        // below from being registered.
        runCatching { iconSwitcher.repair() }   // 拉起自愈：默认入口被禁又无别名 → 复原默认图标
        MethodChannel(messenger, "eldetor/icon").setMethodCallHandler { call, res ->
            try {
                when (call.method) {
                    "available" -> res.success(iconSwitcher.available())         // 可用别名 id 列表
                    "current" -> res.success(iconSwitcher.current())             // 当前生效 id（null=默认）
                    "apply" -> res.success(iconSwitcher.apply(call.argument<Number>("id")?.toLong()))
                    else -> res.notImplemented()
                }
            } catch (e: Exception) {
                // Any exception from available, current or apply is passed to res.error under the
                // code "ICON" with its message.
                res.error("ICON", e.message, null)
            }
        }

        // 相册存档：把 Dart 传来的字节写入系统相册
        MethodChannel(messenger, "eldetor/gallery").setMethodCallHandler { call, res ->
            if (call.method == "saveImage") {
                val bytes = call.argument<ByteArray>("bytes")
                val name = call.argument<String>("name") ?: "image"
                // Missing bytes answer "FAILED" without calling GallerySaver; a missing name falls
                // back to "image".
                if (bytes == null) res.success("FAILED")
                else gallerySaver.save(bytes, name) { res.success(it) }
            } else res.notImplemented()
        }

        // 安全：页面级屏幕防护（FLAG_SECURE），由 Dart 开关
        MethodChannel(messenger, "eldetor/secure").setMethodCallHandler { call, res ->
            if (call.method == "setSecure") {
                // Only an explicit true adds the flag; false, a missing value or a non-boolean
                // clears it.
                if (call.argument("on") as? Boolean == true)
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                res.success(null)
            } else res.notImplemented()
        }

        // 安装渠道：由 ApkChannelReader 从已安装的 APK 读取，在后台线程执行
        MethodChannel(messenger, "eldetor/app_channel").setMethodCallHandler { call, res ->
            if (call.method == "apkChannel") {
                val source = File(applicationInfo.sourceDir)
                // The APK is read on a separate thread, and the result is handed back on the UI
                // thread.
                Thread {
                    val channel = ApkChannelReader.read(source)
                    runOnUiThread { res.success(channel) }
                }.start()
            } else res.notImplemented()
        }
    }

    private fun install(apk: File, expectedVersionCode: Long): String {
        val dir = File(cacheDir, "updates").canonicalFile
        // Comparing canonical paths rejects names that climb out of the directory through .. or
        // symlinks. The file must sit directly in updates, not in a subfolder.
        if (!apk.exists() || apk.canonicalFile.parentFile != dir) return "BAD_APK"

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
        // An archive the package manager cannot parse returns BAD_APK.
        val info: PackageInfo = packageManager.getPackageArchiveInfo(apk.path, flags) ?: return "BAD_APK"
        if (info.packageName != packageName) return "WRONG_PACKAGE"
        // Example: with expectedVersionCode 42, an archive at 41 returns VERSION_MISMATCH, while
        // 42 or 43 continues.
        if (info.versionCode() < expectedVersionCode) return "VERSION_MISMATCH"

        // 签名必须与已安装版本一致，不一致时提前拦下。
        // 用 apkContentsSigners 而不是 signingCertificateHistory。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val newSigners = info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            val oldSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            // A mismatch is reported only when both signer sets are present and the new set is
            // non-empty; below API 28 no signer comparison is done here.
            if (newSigners != null && oldSigners != null && newSigners.isNotEmpty() && newSigners != oldSigners)
                return "SIGNATURE_MISMATCH"
        }

        // "未知来源"权限未授予时，跳到系统设置页让用户开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // The user is sent to the per-app settings screen and NEED_PERMISSION is returned, so
            // Dart must call install again after the permission is granted.
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return "NEED_PERMISSION"
        }

        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // cache updates directory, otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "${packageName}.update_provider", apk)
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK and the read grant let the system installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        return "STARTED"
    }

    /**
     * From API 28 longVersionCode is used, which includes the major version bits; older releases
     * widen the int versionCode.
     */
    private fun PackageInfo.versionCode() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    // 从 intent 抓深层链（eldetor69://play?...）；其它 intent 返回 null
    private fun linkOf(intent: Intent?): String? {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return null
        return if (uri.scheme == "eldetor69" && uri.host == "play") uri.toString() else null
    }

    // 相册存档的结果先交给 GallerySaver 处理
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When GallerySaver consumes the request code, the call returns early and super is
        // skipped.
        if (gallerySaver.onActivityResult(requestCode)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 应用已在运行时再次被链接唤起：转发给 Dart
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the newest intent instead of the launch one.
        setIntent(intent)
        // If linkChannel is still null because the engine has not been configured yet, the link is
        // dropped here.
        linkOf(intent)?.let { linkChannel?.invokeMethod("link", it, null) }
    }

}
