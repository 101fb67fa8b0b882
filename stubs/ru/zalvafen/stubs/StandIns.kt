// Puts the stand-ins in place for a whole test JVM (surefire's "listener" property), before any
// app code runs: the AndroidKeyStore provider, and one port on 127.0.0.1 for the market.example
// stand-in, which the app's site and photo settings point at. Each test starts MarketSite on it.
package ru.zalvafen.stubs

import java.net.ServerSocket
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StandIns : RunListener() {
    override fun testRunStarted(description: Description?) {
        AndroidKeyStoreStandIn.install()
        System.setProperty("zalvafen.site", "http://127.0.0.1:$port/")
        System.setProperty("zalvafen.photos", "http://127.0.0.1:$port/")
    }

    companion object {
        val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    }
}
