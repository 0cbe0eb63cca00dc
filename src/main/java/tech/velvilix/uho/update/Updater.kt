/*
 * Runs the app's self-update, with every outcome published as immutable State snapshots through
 * one StateFlow. check fetches the manifest text over HTTP, parses it and asks Updates.decide what
 * to do. On INSTALL it calls fetchAndInstall, which downloads the APK into the cache's updates
 * directory and checks its SHA-256, package name, versionCode and signing certificates against the
 * manifest and the installed app. It then streams the APK into a PackageInstaller session whose
 * result arrives at UpdateInstallReceiver. fetchAndInstall and cleanup share one lock, so an
 * install attempt and the clearing of cached files and handedOver never overlap.
 */
package tech.velvilix.uho.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tech.velvilix.uho.BuildConfig
import tech.velvilix.uho.record.RecordingService

/**
 * End-to-end auto-update: pull manifest -> decide -> download APK ->
 * verify package + signer -> hand to system installer.
 */
object Updater {
    private const val TAG = "Updater"
    /** Per-attempt HTTP timeout for manifest fetch and APK download. */
    private const val TIMEOUT_MS = 30_000
    /** Dedup: version already handed to PackageInstaller. */
    private var handedOver: Int? = null

    /**
     * Each update copies the previous snapshot, so a field keeps its value until a later copy
     * names it; message and available from check survive a following download.
     */
    data class State(
        val busy: Boolean = false,
        val available: Updates.Manifest? = null,
        val message: String? = null,
        val error: String? = null,
        val checkedAt: Long = 0L,
        val ready: String? = null, // path of the verified APK, if downloaded and waiting
        val needsPermission: Boolean = false,
    ) {
        /** Installed version name. */
        val currentVersion: String get() = BuildConfig.VERSION_NAME
    }
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val lock = Any() // Download/install serialization

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is simply
     * reused.
     */
    private fun dir(ctx: Context): File = File(ctx.cacheDir, "updates").apply { mkdirs() }

    /** Manifest check + decision. On INSTALL also kicks off fetch+install. */
    fun check(ctx: Context, autoInstall: Boolean = true, now: Long = System.currentTimeMillis()) {
        val endpoint = Updates.endpoint("https://updates.example")
        // error is cleared up front so a stale failure does not outlive a new attempt; message and
        // available keep their old values until the decision below.
        _state.value = _state.value.copy(busy = true, error = null)
        // Network and parse failures both land here, e.g. a 404 becomes the IOException message
        // "HTTP 404", which ends up in state.error.
        val m = try {
            Updates.parse(fetch(endpoint), endpoint)
        } catch (e: Exception) {
            val why = e.message ?: e.toString()
            Log.w(TAG, "канал обновлений не ответил манифестом: $why")
            _state.value = _state.value.copy(
                busy = false,
                error = "не удалось проверить обновления: $why",
                checkedAt = now,
            )
            return
        }
        // The decision gets the installed versionCode, the device SDK level, whether automatic
        // install is wanted and whether a recording is running; its why text becomes the visible
        // message.
        val d = Updates.decide(
            m, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
            autoInstall, RecordingService.isRecording,
        )
        Log.i(TAG, "обновления: ${d.why}")
        // available is cleared only on NONE, so an update that is offered but not auto-installed
        // stays visible.
        _state.value = _state.value.copy(
            busy = false,
            message = d.why,
            checkedAt = now,
            available = if (d.action == Updates.Action.NONE) null else m,
        )
        if (d.action == Updates.Action.INSTALL) {
            // Failures are only logged here; fetchAndInstall has already written the cause into
            // state.error before rethrowing.
            runCatching { fetchAndInstall(ctx, m, silent = true) }
                .onFailure { Log.w(TAG, "автоустановка не состоялась: ${it.message ?: it}") }
        }
    }

    /**
     * Returns the body as UTF-8 only for 2xx responses; any other status throws before the body is
     * read, and the connection is disconnected in every case.
     */
    private fun fetch(endpoint: String): String {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", userAgent())
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }

    private fun userAgent(): String = "uho-android/${BuildConfig.VERSION_NAME}"

    /** Download, verify, hand to installer. Throws on any failure; state carries user-readable cause. */
    fun fetchAndInstall(ctx: Context, m: Updates.Manifest, silent: Boolean) {
        synchronized(lock) {
            // Same versionCode already committed: returns without touching state, so a repeated
            // check does not open a second installer session.
            if (handedOver == m.versionCode) {
                Log.i(TAG, "версия ${m.version} уже отдана установщику — второй раз не ставлю")
                return
            }
            // A new attempt asks for the install permission afresh: install() sets it again if missing.
            _state.value = _state.value.copy(busy = true, error = null, needsPermission = false)
            try {
                val apk = download(ctx, m)
                verify(ctx, apk, m)
                // ready is published before install, so the verified file is recorded even when
                // install throws for a missing permission or a running recording.
                _state.value = _state.value.copy(ready = apk.path)
                install(ctx, apk, silent)
                // Marked once commit has returned; the actual install result comes later through
                // the broadcast.
                handedOver = m.versionCode
                _state.value = _state.value.copy(busy = false)
            } catch (e: Exception) {
                val msg = e.message ?: e.toString()
                Log.e(TAG, "обновление ${m.version} не установлено: $msg")
                _state.value = _state.value.copy(busy = false, error = msg)
                // Rethrown so callers see the failure; check catches it and only logs.
                throw e
            }
        }
    }

    /** Download APK with sha256 check against manifest. Cached by version, redone on mismatch. */
    internal fun download(ctx: Context, m: Updates.Manifest): File {
        // The name carries both version name and code, e.g. version 1.4 with code 14 gives
        // uho-1.4-14.apk, so builds never share a cache file.
        val out = File(dir(ctx), "uho-${m.version}-${m.versionCode}.apk")
        if (out.isFile && sha256(out) == m.sha256) return out // already downloaded
        val part = File(out.parentFile, "${out.name}.part") // write to .part, then rename
        val conn = URL(m.url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", userAgent())
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code при закачке APK")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            part.outputStream().use { fos ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        total += n
                        // 104857600 is 100 × 1024 × 1024; checking the running total stops an
                        // oversized body before it fills the cache.
                        if (total > 104_857_600L) throw IOException("APK больше 104857600 байт")
                        // Digest and file receive the same bytes, so the hash describes exactly
                        // what was written.
                        digest.update(buf, 0, n); fos.write(buf, 0, n)
                    }
                }
            }
            // Lowercase hex of 64 characters; the comparison below is case-sensitive, so the
            // manifest's hash has to be lowercase as well.
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (got != m.sha256) throw IOException("sha256 не сошлась: ждали ${m.sha256}, получили $got")
            // When renameTo returns false the bytes are copied instead, overwriting any older file
            // of that name.
            if (!part.renameTo(out)) { part.copyTo(out, overwrite = true) }
            Log.i(TAG, "скачано ${m.version}: ${total / 1024} КБ")
        } finally {
            // Also runs on success: after a rename the .part is gone and delete just returns
            // false; after a failure it removes the partial file.
            part.delete(); conn.disconnect()
        }
        return out
    }

    /** Package, signer and version checks. Any mismatch throws IOException. */
    internal fun verify(ctx: Context, apk: File, m: Updates.Manifest) {
        val pm = ctx.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, signingFlags())
            ?: throw IOException("скачанный файл не разбирается как APK")
        if (info.packageName != ctx.packageName)
            throw IOException("APK от другого приложения: ${info.packageName}")
        // The APK's code must equal the manifest's exactly and be strictly above the running
        // build, e.g. manifest 14 with installed 14 is rejected as not newer.
        val vc = versionCodeOf(info)
        if (vc != m.versionCode.toLong())
            throw IOException("versionCode в APK ($vc) не совпадает с манифестом (${m.versionCode})")
        if (vc <= BuildConfig.VERSION_CODE)
            throw IOException("APK не новее установленного (versionCode $vc)")
        val newFp = certHashes(info)
        val oldFp = certHashes(pm.getPackageInfo(ctx.packageName, signingFlags()))
        // Every certificate hash of the installed app must appear among the new APK's hashes; an
        // empty set on either side rejects, so unreadable signatures never pass.
        if (oldFp.isEmpty() || newFp.isEmpty() || !newFp.containsAll(oldFp))
            throw IOException("APK подписан не тем ключом — установка отменена")
    }

    /**
     * The flag chosen here matches the field certHashes reads: signingInfo on API 28+, signatures
     * below.
     */
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun certHashes(info: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= 28) {
            val si = info.signingInfo ?: return emptySet()
            // With several signers only the current signers are used; with one, the signing
            // history is used, so a key rotated since the installed build still includes the older
            // certificate.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else @Suppress("DEPRECATION") info.signatures
        // Each certificate's encoded bytes are hashed with SHA-256; one that fails to hash is
        // dropped rather than failing the whole set.
        return sigs.orEmpty().mapNotNull { s ->
            runCatching {
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                    .joinToString("") { b -> "%02x".format(b) }
            }.getOrNull()
        }.toSet()
    }

    /**
     * Streams in 64 KiB blocks and returns the same lowercase hex form as download, so the results
     * compare directly with the manifest.
     */
    internal fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buf = ByteArray(65536)
            while (true) { val n = fis.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /** Hand off to PackageInstaller. Refuses while a recording is running. */
    fun install(ctx: Context, apk: File, silent: Boolean) {
        // needsPermission records the missing grant in state; busy is cleared here because the
        // throw below ends the attempt.
        if (!canInstall(ctx)) {
            _state.value = _state.value.copy(busy = false, needsPermission = true)
            throw IOException("нет разрешения «установка из этого источника»")
        }
        // Checked again here because a recording can start between the decision in check and this
        // call.
        if (RecordingService.isRecording) throw IOException("идёт запись — установка отложена")
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(ctx.packageName)
                // On API 31+ a silent session asks the system to skip the confirmation prompt;
                // below 31 this setting does not exist and is not touched.
                if (Build.VERSION.SDK_INT >= 31) {
                    setRequireUserAction(
                        if (silent) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        else PackageInstaller.SessionParams.USER_ACTION_UNSPECIFIED
                    )
                }
            }
        val sessionId = installer.createSession(params)
        // The APK is written as one entry sized to the file, and fsync puts the bytes on disk
        // before commit; use closes the session afterwards.
        installer.openSession(sessionId).use { session ->
            session.openWrite("apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val intent = Intent(ctx, UpdateInstallReceiver::class.java)
                .setAction("tech.velvilix.uho.UPDATE_STATUS")
            // The session id as request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT cannot merge different sessions; on API 31+ FLAG_MUTABLE lets
            // the installer add its status extras.
            val pi = PendingIntent.getBroadcast(ctx, sessionId, intent, flags)
            session.commit(pi.intentSender)
        }
        Log.i(TAG, "установка отдана системе (сессия $sessionId)")
    }

    /** Drop downloaded APKs, the install dedup and the offered update. */
    fun cleanup(ctx: Context) {
        synchronized(lock) {
            // Deletion failures are swallowed; clearing handedOver lets the same versionCode be
            // handed to the installer again.
            runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
            handedOver = null
            _state.value = _state.value.copy(available = null, ready = null)
        }
    }

    /**
     * All other fields, including needsPermission, are left as they are.
     */
    fun clearError() { _state.value = _state.value.copy(error = null) }
}
