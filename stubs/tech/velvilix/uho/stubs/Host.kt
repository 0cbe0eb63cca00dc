// The host's part under Robolectric: installs the device parts and servers that the app needs
// and that this machine lacks (see README, "Stand-ins").
package tech.velvilix.uho.stubs

object Host {
    fun install() {
        FakeAndroidKeyStore.install()
        Ingest.reset()
        Issuer.reset()
    }
}
