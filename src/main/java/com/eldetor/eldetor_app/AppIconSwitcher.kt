/*
 * Switches the launcher icon by toggling which component is enabled: the real HostActivity or one
 * activity alias whose class name is the IconAlias prefix plus a numeric id. aliasNames scans the
 * package's declared activities, including disabled ones, and apply, available and current all
 * work from that one list. apply is the only method that changes alias states, and set writes a
 * state only when it differs from the current one. repair restores the default entry when it was
 * left disabled with no alias enabled.
 */
package com.eldetor.eldetor_app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

// 伪装切换（核心）：用 package-manager 组件启用/禁用 activity-alias 切换桌面图标。
class AppIconSwitcher(private val context: Context) {

    private val ns = "com.eldetor.eldetor_app"
    // 真入口 activity 类
    private val defaultName = "$ns.HostActivity"
    // 别名前缀：{ns}.IconAlias{id}
    private val aliasPrefix = "$ns.IconAlias"

    private fun pm() = context.packageManager

    // 扫出所有已声明的图标别名（含已禁用的组件）
    private fun aliasNames(): List<String> {
        // Disabled components must be included in the scan, otherwise aliases that are currently
        // disabled would be missing and apply would reject their ids.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS
        else @Suppress("DEPRECATION") PackageManager.GET_ACTIVITIES or PackageManager.GET_DISABLED_COMPONENTS
        val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm().getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") pm().getPackageInfo(context.packageName, flags)
        // A package with no declared activities yields null here, which becomes an empty list.
        return pkgInfo.activities?.map { it.name }?.filter { it.startsWith(aliasPrefix) } ?: emptyList()
    }

    // id==null → 恢复默认 app 图标；否则切到 IconAlias{id}
    fun apply(id: Long?): Boolean {
        val aliases = aliasNames()
        val target = if (id == null) defaultName else "$aliasPrefix$id"
        // An unknown id returns false before any component state changes; a null id always goes
        // ahead and restores the default.
        if (id != null && target !in aliases) return false
        // 先启用目标，再把其余别名恢复为清单默认状态
        val enable = if (id == null) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                     else PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        set(target, enable)
        // Other aliases are reset to DEFAULT rather than DISABLED, so their manifest setting
        // decides. Example: apply(3) with IconAlias1 and IconAlias3 declared enables IconAlias3,
        // resets IconAlias1 and then disables HostActivity.
        for (a in aliases) if (a != target) set(a, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        // 目标现已启用，把默认入口禁用，使图标只剩目标
        if (id != null) set(defaultName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        return true
    }

    // 设备上实际存在（可用于切换）的别名 id 列表
    fun available(): List<Long> =
        aliasNames().mapNotNull { it.removePrefix(aliasPrefix).toLongOrNull() }.sorted()

    // 当前生效的别名 id（null = 默认图标）
    fun current(): Long? {
        for (n in aliasNames()) {
            // Only an explicit ENABLED state counts, and the first match in declaration order
            // wins; an alias left at DEFAULT is never reported as current.
            val st = pm().getComponentEnabledSetting(ComponentName(context, n))
            if (st == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                return n.removePrefix(aliasPrefix).toLongOrNull()
        }
        return null
    }

    // 自愈：默认入口被禁用但没有任何已启用别名时，把默认入口恢复为默认状态，避免图标灭失
    fun repair() {
        val def = ComponentName(context, defaultName)
        if (pm().getComponentEnabledSetting(def) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED && current() == null
        ) set(defaultName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
    }

    // DONT_KILL_APP：只改组件状态不杀进程
    private fun set(name: String, state: Int) {
        val cn = ComponentName(context, name)
        // Skipping writes whose state is already set avoids needless setComponentEnabledSetting
        // calls.
        if (pm().getComponentEnabledSetting(cn) != state)
            pm().setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP)
    }
}
