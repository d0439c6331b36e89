/*
 * Saves PNG bytes to the user's gallery and reports one result string to a callback. On Android 10
 * and later, save writes through MediaStore and calls back before returning. On older versions it
 * copies the bytes to a cache file, opens the system chooser with a FileProvider URI, and keeps
 * the callback in pending. The callback waits there until the hosting Activity forwards
 * onActivityResult, and a 300 ms delay follows before the result is resolved. The fields pending,
 * receiver and chosen are shared state for one share at a time, and finish always resets all three
 * together.
 */
package com.eldetor.eldetor_app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * 身份卡存进用户相册。
 *
 * Android 10+ 写公共相册走 MediaStore：RELATIVE_PATH 落在 Pictures/ 下；
 * IS_PENDING=1 期间对媒体库隐形，写完清 0。SecurityException 时返回 PERMISSION_DENIED。
 *
 * Android 9 及以下：退回 FileProvider + 系统分享面板，
 * 由 Activity.onActivityResult 触发收尾并回传结果。
 */
class GallerySaver(private val activity: Activity) {
    companion object {
        /**
         * Request code for the chooser; onActivityResult only claims results carrying this exact
         * value.
         */
        const val REQUEST_SHARE = 23166
        /**
         * Appended to the package name to form the broadcast action that the chooser sends when a
         * target is picked.
         */
        private const val ACTION_CHOSEN = ".GALLERY_SHARE_CHOSEN"
    }

    /**
     * Callback of the share in flight; it is set only after startActivityForResult succeeds and is
     * cleared by finish.
     */
    private var pending: ((String) -> Unit)? = null
    /**
     * Non-null while the chosen-target receiver is registered; handleShareResult treats null as
     * having no receiver at all.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Null means no chosen-target broadcast has arrived; an empty string means a target was picked
     * but its label could not be read.
     */
    private var chosen: String? = null

    /** @return true = 本结果归本类处理 */
    fun onActivityResult(requestCode: Int): Boolean {
        // Returning false lets MainActivity pass other request codes on to super.
        if (requestCode != REQUEST_SHARE) return false
        // 延迟收尾，给选中目标的广播一个落地窗口
        Handler(Looper.getMainLooper())
            .postDelayed({ handleShareResult() }, 300)
        return true
    }

    /**
     * Maps the share outcome to a result string; for example, picking a target labelled Files
     * yields "SHARED:Files".
     */
    private fun handleShareResult() {
        val label = this.chosen
        if (this.receiver == null) {
            finish("SHARED") // 未登记接收器：按成功处理
        } else if (label == null) {
            finish("CANCELLED") // 未收到选中目标广播：视为取消
        } else if (label.isEmpty()) {
            finish("SHARED") // 选中目标无标签：按成功处理
        } else {
            finish("SHARED:" + label)
        }
    }

    fun save(bytes: ByteArray, name: String, callback: (String) -> Unit) {
        // Each character outside A-Z, a-z, 0-9, underscore, dot and hyphen becomes an underscore,
        // so "my card/1" becomes "my_card_1.png". Replacement keeps the length, so "image" is used
        // only for an empty name.
        val safe = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").ifEmpty { "image" } + ".png"
        // On Android 10 and later the callback runs synchronously here; on older versions it is
        // deferred until the share result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) callback(writeMediaStore(bytes, safe))
        else share(bytes, safe, callback)
    }

    /**
     * Returns "OK", "PERMISSION_DENIED", or "FAILED:" followed by a user-facing message.
     */
    private fun writeMediaStore(bytes: ByteArray, name: String): String {
        val resolver = activity.contentResolver
        // Declared outside try so every catch branch can delete a row that insert already created.
        var uri: Uri? = null
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // Entries land in a fixed subfolder under Pictures.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/短剧")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // 插入后出错时由 cleanup 删除悬挂条目
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return "FAILED:相册无法创建图片，请检查存储空间"
            // A null stream is turned into an IOException so it takes the IOException branch and
            // its cleanup.
            val out = resolver.openOutputStream(uri!!) ?: throw IOException("无法打开图片文件")
            out.use { it.write(bytes) }
            // Cleared so the update changes only IS_PENDING and does not resend the name, type or
            // path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // The updated row count is not checked, so "OK" is returned once the bytes are
            // written.
            resolver.update(uri!!, values, null, null)
            "OK"
        } catch (e: SecurityException) {
            // Insert may already have succeeded, so the partial entry is removed.
            cleanup(uri)
            "PERMISSION_DENIED"
        } catch (e: IOException) {
            cleanup(uri)
            val raw = e.message ?: ""
            // This is a case-sensitive substring test, so "No space left on device" maps to the
            // storage-full message.
            if (raw.contains("space") || raw.contains("ENOSPC")) "FAILED:存储空间不足"
            else "FAILED:写入图片出错（${raw.ifEmpty { e::class.java.simpleName }}）"
        } catch (e: Exception) {
            cleanup(uri)
            "FAILED:写入相册出错（${e.message ?: e::class.java.simpleName}）"
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag", "UnspecifiedImmutableFlag")
    private fun share(bytes: ByteArray, name: String, callback: (String) -> Unit) {
        // Any earlier share that is still pending receives "CANCELLED" before its state is
        // replaced.
        finish("CANCELLED") // 先收掉在途的上一次分享
        try {
            val dir = File(activity.cacheDir, "share").apply {
                mkdirs()
                // 清掉上一次分享的残留文件
                listFiles()?.forEach { it.delete() }
            }
            // The sanitized name contains no slash, so the file stays directly inside the share
            // directory.
            val file = File(dir, name).apply { writeBytes(bytes) }
            // Uses the same provider authority as MainActivity.install.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.update_provider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app the user picks read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // 接收系统选择器回报的选中目标
            val action = activity.packageName + ACTION_CHOSEN
            // Reset so that a label from an earlier share cannot leak into this result.
            chosen = null
            val rx = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Stores "" when the component extra is missing or labelOf fails, so the
                    // result becomes plain "SHARED".
                    chosen = (intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT))?.let { labelOf(it) } ?: ""
                }
            }
            // Registered before the chooser starts so that the broadcast cannot arrive before a
            // receiver exists.
            activity.registerReceiver(rx, IntentFilter(action))
            receiver = rx
            val pi = PendingIntent.getBroadcast(
                activity, 0,
                Intent(action).setPackage(activity.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT)
            // The system sends pi's broadcast, carrying EXTRA_CHOSEN_COMPONENT, when the user
            // picks a target.
            val chooser = Intent.createChooser(send, "保存身份卡", pi.intentSender)
            // 放最后——成功才登记回调
            pending = callback
            activity.startActivityForResult(chooser, REQUEST_SHARE)
        } catch (e: Exception) {
            // Undoes partial setup and reports the failure immediately, since no activity result
            // will follow.
            pending = null
            unregister()
            callback("FAILED:无法打开系统分享（${e.message ?: e::class.java.simpleName}）")
        }
    }

    /** 删除插入后未写完的相册条目。 */
    private fun cleanup(uri: Uri?) {
        // A null uri means insert never created a row, so there is nothing to delete.
        if (uri != null) try {
            activity.contentResolver.delete(uri, null, null)
        } catch (_: Exception) {
            // 删除失败忽略
        }
    }

    /**
     * Returns the target activity's label, or "" on any lookup failure.
     */
    private fun labelOf(cn: ComponentName): String = try {
        val pm = activity.packageManager
        pm.getActivityInfo(cn, 0).loadLabel(pm).toString()
    } catch (_: Exception) {
        ""
    }

    /**
     * State is cleared before the callback runs, so a second finish call finds pending null and
     * does nothing. A callback that immediately calls save again also starts from clean state.
     */
    private fun finish(result: String) {
        val cb = pending
        pending = null
        unregister()
        chosen = null
        cb?.invoke(result)
    }

    /**
     * The field is nulled before unregistering, so it ends up null even if unregisterReceiver
     * throws.
     */
    private fun unregister() {
        val rx = receiver
        receiver = null
        if (rx != null) try { activity.unregisterReceiver(rx) } catch (_: Exception) { /* 注销失败忽略 */ }
    }
}
