// Stand-in for the device's web browser, and for the system's part in an AppAuth sign-in: it is
// registered with the package manager so that AppAuth finds a browser, opens the issuer's
// authorize page over HTTP, follows its redirect back to the app, and hands the activities'
// results on as Android would. [cancel] is the user leaving the browser with the back button.
package tech.velvilix.uho.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Browser {
    private const val PACKAGE = "org.example.browser"

    fun install() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val activity = ComponentName(PACKAGE, "$PACKAGE.Browse")
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(ByteArray(16) { it.toByte() }))
        })
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = PACKAGE; name = activity.className; exported = true })
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }

    /** The user signs in on the page that [app]'s AppAuth opened, and the answer comes back to [app]. */
    fun signIn(app: Activity) = flow(app) { page ->
        val conn = URL(page.toString()).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val back = Uri.parse(conn.getHeaderField("Location")).also { conn.disconnect() }
        val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, back)).create().get()
        shadowOf(receiver).nextStartedActivity
    }

    fun cancel(app: Activity) = flow(app) { null }

    private fun flow(app: Activity, browse: (Uri) -> Intent?) {
        val request = shadowOf(app).nextStartedActivityForResult
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request.intent).setup()
        val answer = browse(shadowOf(management.get()).nextStartedActivity.data!!)
        if (answer != null) management.newIntent(answer)
        management.pause().resume()
        val shadow = shadowOf(management.get())
        shadowOf(app).receiveResult(request.intent, shadow.resultCode, shadow.resultIntent)
    }
}
