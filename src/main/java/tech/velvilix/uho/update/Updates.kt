package tech.velvilix.uho.update

import java.net.URL
import org.json.JSONObject

/**
 * Канал обновлений: где лежит манифест, как его читать и что делать с предложенной версией.
 */
object Updates {

    /** Что делать с версией из манифеста. */
    enum class Action { NONE, OFFER, INSTALL }

    data class Decision(val action: Action, val why: String)

    data class Manifest(
        val version: String,
        val versionCode: Int,
        val url: String,
        val sha256: String,
        val minSdk: Int = 0,
        val notes: String? = null,
    )

    fun endpoint(base: String): String = base.trimEnd('/') + "/android/uho.json"

    /** Разбирает манифест; ссылка на APK может быть относительной к [endpoint]. */
    fun parse(json: String, endpoint: String): Manifest {
        val o = JSONObject(json)
        return Manifest(
            version = o.getString("version"),
            versionCode = o.getInt("version_code"),
            url = URL(URL(endpoint), o.getString("url")).toString(),
            sha256 = o.getString("sha256").lowercase(),
            minSdk = o.optInt("min_sdk"),
            notes = o.optString("notes").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Новее ли версия, подходит ли она устройству и можно ли ставить её сейчас: во время записи
     * и без автоустановки обновление только предлагается.
     */
    fun decide(m: Manifest, installedCode: Int, sdk: Int, autoInstall: Boolean, recording: Boolean): Decision = when {
        m.versionCode <= installedCode -> Decision(Action.NONE, "установлена последняя версия (${m.version} не новее)")
        sdk < m.minSdk -> Decision(Action.NONE, "версия ${m.version} требует Android SDK ${m.minSdk}, здесь $sdk")
        recording -> Decision(Action.OFFER, "есть версия ${m.version}; идёт запись — установка после неё")
        autoInstall -> Decision(Action.INSTALL, "есть версия ${m.version}; ставлю")
        else -> Decision(Action.OFFER, "есть версия ${m.version}")
    }
}
