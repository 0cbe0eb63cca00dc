// Stand-in for the update channel at Updater's base (https://updates.example): serves the release
// manifest at /android/uho.json and the APK it names. The APKs it makes carry their package,
// version code and signer certificate in a descriptor that [ApkArchives], the device's APK
// parser stand-in, reads back (no real APK signing can be had here).
package tech.velvilix.uho.stubs

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

object UpdateChannel {
    private var manifest: String? = null
    private var apk = ByteArray(0)

    fun reset() {
        manifest = null
        Https.serve("updates.example") { c ->
            when (c.path) {
                "/android/uho.json" -> manifest?.let { Reply(200, it) } ?: Reply(404, "")
                "/android/uho.apk" -> Reply(200, apk, "application/vnd.android.package-archive")
                else -> Reply(404, "")
            }
        }
    }

    /** Puts a release on the channel; [sha256] is what the manifest claims (the APK's own by default). */
    fun publish(version: String, versionCode: Int, apk: ByteArray, notes: String? = null, sha256: String = sha256(apk)) {
        this.apk = apk
        manifest = JSONObject().put("version", version).put("version_code", versionCode).put("url", "uho.apk")
            .put("sha256", sha256).put("min_sdk", 26).put("notes", notes).toString()
    }

    /** An APK of [packageName] at [versionCode], signed with the certificate [signer]. */
    fun apk(packageName: String, versionCode: Int, signer: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry(ApkArchives.DESCRIPTOR))
            Properties().apply {
                setProperty("package", packageName); setProperty("versionCode", "$versionCode")
                setProperty("signer", signer.joinToString("") { "%02x".format(it) })
            }.store(zip, null)
        }
    }.toByteArray()

    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}

/**
 * The device's APK parser and signer records: reads what [UpdateChannel.apk] wrote, and [sign]
 * gives the installed app its signing certificate. Use with @Config(shadows = [ApkArchives::class]).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkArchives : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val p = ZipFile(archiveFilePath).use { zip -> Properties().apply { load(zip.getInputStream(zip.getEntry(DESCRIPTOR))) } }
        PackageInfo().apply {
            packageName = p.getProperty("package")
            longVersionCode = p.getProperty("versionCode").toLong()
            signingInfo = signedBy(p.getProperty("signer").chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }
    }.getOrNull()

    companion object {
        const val DESCRIPTOR = "META-INF/stand-in.properties"

        fun signedBy(cert: ByteArray): SigningInfo = SigningInfo().also {
            val shadow = Shadow.extract<ShadowSigningInfo>(it)
            shadow.setSignatures(arrayOf(Signature(cert)))
            shadow.setPastSigningCertificates(arrayOf(Signature(cert)))
        }

        fun sign(info: PackageInfo, cert: ByteArray) { info.signingInfo = signedBy(cert) }

        /** The system installer's answer to the committed session [sessionId], sent to its status receiver. */
        fun answer(context: Context, sessionId: Int, status: Int) {
            val session = context.packageManager.packageInstaller.openSession(sessionId)
            val receiver = Shadow.extract<Any>(session).let { shadow ->
                shadow.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(shadow) as IntentSender
            }
            receiver.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }
}
