// The host's part under Robolectric: installs the device parts and servers that the app needs
// and that this machine lacks (see README, "Stand-ins").
package tech.velvilix.uho.stubs

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private val services = HashMap<String, ServiceController<out Service>>()

    fun install() {
        FakeAndroidKeyStore.install()
        Browser.install()
        Microphone.install()
        Ingest.reset()
        Issuer.reset()
        UpdateChannel.reset()
        services.clear()
    }

    /** The system's part of startService: hands each started intent to its (running) service. */
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Service>
            val controller = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, 0)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(cls.name)!!.destroy()
        }
    }
}
