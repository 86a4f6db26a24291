/*
 * Robolectric tests that play the Dart side against MainActivity's engine channel and check what
 * reaches Android: the tunnel built on VpnService.Builder, status and log events, the notification
 * text and the quick-settings tile. The shadows supply Android's part: establish records its
 * builder and returns a descriptor on a temporary file, and the resolver answers only the names in
 * answers while keeping each cancellation signal. A service the app asks to start runs only when
 * runStartedService builds it, and tearDown stops the VPN and destroys that service.
 */
package online.dalnofen.dalnofen_vpn

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.DnsResolver
import android.net.Network
import android.net.VpnService
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.service.quicksettings.Tile
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        VpnTest.AndroidVpn::class, VpnTest.AndroidVpnBuilder::class,
        VpnTest.AndroidDnsResolver::class, VpnTest.AndroidFileDescriptors::class,
    ],
)
class VpnTest {
    /** Android's part of the VPN that Robolectric lacks: protect(fd) on a real descriptor. */
    @Implements(VpnService::class)
    class AndroidVpn : ShadowVpnService() {
        /**
         * Any positive descriptor counts as protected; 0 or a negative one gives false.
         */
        @Implementation
        protected fun protect(fd: Int): Boolean = fd > 0
    }

    /**
     * establish() gives a descriptor, as the system does once the VPN is consented to, and the
     * system's package check asks this package manager.
     */
    @Implements(VpnService.Builder::class)
    class AndroidVpnBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        @Implementation
        protected fun verifyApp(packageName: String) {
            // getApplicationInfo throws NameNotFoundException for a package that isn't installed,
            // which the first test relies on with com.example.missing.
            RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        }

        @Implementation
        fun establish(): ParcelFileDescriptor {
            // Kept so the tests can read the builder's private mAddresses, mRoutes and mConfig
            // fields by reflection once the tunnel is up.
            established = builder
            // A fresh temporary file opened read-write gives the app a real descriptor to hold.
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        }
    }

    /** The system resolver: answers the names in [answers], never answers others. */
    @Implements(DnsResolver::class)
    class AndroidDnsResolver {
        @Implementation
        fun query(
            network: Network?,
            domain: String,
            flags: Int,
            executor: Executor,
            signal: CancellationSignal?,
            callback: DnsResolver.Callback<in List<InetAddress>>,
        ) {
            // The !! makes a query without a CancellationSignal throw; each signal is kept so a
            // test can see that stop cancelled the lookup.
            pendingSignals.add(signal!!)
            // A name not in answers gets no callback at all, so its lookup stays pending until
            // cancelled, as slow.example.test does in the cancellation test.
            answers[domain]?.let { executor.execute { callback.onAnswer(listOf(InetAddress.getByName(it)), 0) } }
        }
    }

    @Implements(ParcelFileDescriptor::class)
    class AndroidFileDescriptors : ShadowParcelFileDescriptor() {
        companion object {
            /**
             * The socket is ignored; each call opens a new temporary file as the descriptor.
             */
            @JvmStatic
            @Implementation
            fun fromDatagramSocket(socket: DatagramSocket): ParcelFileDescriptor =
                ParcelFileDescriptor.open(File.createTempFile("udp", null), ParcelFileDescriptor.MODE_READ_WRITE)
        }
    }

    companion object {
        var established: Any? = null
        val answers = mutableMapOf("de1.example.test" to "10.1.2.3", "de2.example.test" to "10.1.2.4")
        val pendingSignals = mutableListOf<CancellationSignal>()

        /**
         * Only de-1's server takes host, so passing de2.example.test makes de-1 and de-2 point at
         * the same name.
         */
        fun config(host: String) = """{
            "inbounds": [{"type": "tun", "tag": "tun-in", "address": ["172.19.0.1/30"], "mtu": 1400, "auto_route": true}],
            "outbounds": [
                {"type": "selector", "tag": "AUTO-SELECT", "outbounds": ["de-1", "de-2"], "default": "de-1"},
                {"type": "vless", "tag": "de-1", "server": "$host", "server_port": 443},
                {"type": "vless", "tag": "de-2", "server": "de2.example.test", "server_port": 443}
            ]
        }"""
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    private val status = dart.listen("status")
    private val logs = dart.listen("logs")
    private var service: ServiceController<DalnofenVpnService>? = null

    init {
        // A null prepare result means no consent activity is needed, so start can answer at once.
        ShadowVpnService.setPrepareResult(null) // consent already given
        // The companion's list outlives each test instance, so signals from an earlier test are
        // dropped here.
        pendingSignals.clear()
    }

    @After
    fun tearDown() {
        DalnofenVpnService.stop(app)
        service?.destroy()
        idleUntil { true }
    }

    /**
     * Each status event is a map; this keeps only its state, in arrival order.
     */
    private fun states() = status.map { (it as Map<*, *>)["state"] }

    /** The host runs the service that the app asked Android to start. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(DalnofenVpnService::class.java.name, intent.component?.className)
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        service = Robolectric.buildService(DalnofenVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun connect(host: String = "de1.example.test", excluded: List<String> = emptyList()) {
        // start answers before the tunnel exists; it comes up only after the service runs, hence
        // the wait for connected.
        assertTrue(dart.call("start", mapOf("config" to config(host), "excludedPackages" to excluded)).done)
        runStartedService()
        idleUntil { states().last() == "connected" }
    }

    @Test
    fun startBuildsTheTunnelFromTheConfigAndStopEndsIt() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
        connect(excluded = listOf("com.example.installed", "com.example.missing"))

        // distinct() folds repeated events, so this checks the order of first appearances.
        assertEquals(listOf("disconnected", "connecting", "connected"), states().distinct())
        assertEquals("de-1", (status.last() as Map<*, *>)["serverName"])
        assertTrue(logs.contains("outbound/de-1: resolved de1.example.test to [10.1.2.3]"))
        val tun = ReflectionHelpers.getField<Any>(established, "mConfig")
        assertEquals("[172.19.0.1/30]", ReflectionHelpers.getField<Any>(established, "mAddresses").toString())
        assertTrue(ReflectionHelpers.getField<Any>(established, "mRoutes").toString().contains("0.0.0.0/0"))
        assertEquals("[172.19.0.1]", ReflectionHelpers.getField<Any>(tun, "dnsServers").toString())
        assertEquals(1400, ReflectionHelpers.getField<Int>(tun, "mtu"))
        assertEquals(listOf("com.example.installed"), ReflectionHelpers.getField<Any>(tun, "disallowedApplications"))
        assertEquals("connected", (dart.call("getCurrentStatus").value as Map<*, *>)["state"])

        dart.call("stop")
        idleUntil { states().last() == "disconnected" }
        assertEquals(listOf("disconnecting", "disconnected"), states().takeLast(2))
    }

    @Test
    fun declinedConsentAnswersPermissionDenied() {
        // A non-null prepare result makes the app launch this consent intent for a result instead
        // of starting the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // The reply is held here because it completes only once the consent result below is
        // delivered.
        val reply = Reply()
        dart.messenger.methodHandlers.getValue("online.dalnofen.vpn/engine")
            .onMethodCall(io.flutter.plugin.common.MethodCall("start", mapOf("config" to config("de1.example.test"))), reply)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        idleUntil { reply.done }
        assertEquals("PERMISSION_DENIED", reply.errorCode)
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun configThatIsNotJsonEndsDisconnectedWithTheError() {
        dart.call("start", mapOf("config" to "not json"))
        runStartedService()
        idleUntil { states().last() == "disconnected" }
        assertTrue(((status.last() as Map<*, *>)["error"] as String).startsWith("decode config"))
    }

    @Test
    fun reloadConfigAndSelectOutboundReachTheEngine() {
        connect()
        dart.call("reloadConfig", mapOf("config" to config("de2.example.test")))
        idleUntil { logs.contains("outbound/de-1: resolved de2.example.test to [10.1.2.4]") && states().last() == "connected" }
        dart.call("selectOutbound", mapOf("groupTag" to "AUTO-SELECT", "outboundTag" to "de-2"))
        idleUntil { logs.contains("outbound/selector[AUTO-SELECT]: selected de-2") }
    }

    @Test
    fun aLookupCancelledByStopEndsThroughTheCallbackTask() {
        // slow.example.test is not in answers, so its lookup never completes and the state cannot
        // reach connected before stop.
        dart.call("start", mapOf("config" to config("slow.example.test")))
        runStartedService()
        idleUntil { pendingSignals.isNotEmpty() }
        dart.call("stop")
        idleUntil { states().last() == "disconnected" }
        assertTrue(pendingSignals.last().isCanceled)
        assertTrue("connected" !in states())
    }

    @Test
    fun trafficSpeedShowsWhileTheAppIsNotOnScreen() {
        connect()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = notifications.allNotifications.last().extras.getString("android.text")
        // With the app on screen the notification keeps the server name even with traffic speed
        // turned on.
        dart.call("setTrayState", mapOf("showTrafficSpeed" to true))
        assertEquals("de-1", text())
        dart.call("setAppForeground", mapOf("inForeground" to false))
        // Backgrounded, the text becomes a speed ending in B/s; back in the foreground it shows
        // the name again.
        assertTrue(text()!!.endsWith("B/s"))
        dart.call("setAppForeground", mapOf("inForeground" to true))
        assertEquals("de-1", text())
    }

    @Test
    fun tileShowsTheStateAndItsClickStartsTheSavedConfigOrStops() {
        val tileService = Robolectric.buildService(DalnofenTileService::class.java).create().get()
        tileService.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)
        assertEquals("Disconnected", tileService.qsTile.subtitle)

        connect()
        dart.call("stop")
        // Clears earlier starts so the intent runStartedService reads next is the one the tile's
        // click sends.
        shadowOf(app).clearStartedServices()
        // While disconnected, a click starts the config saved by the earlier connect and shows
        // Connecting at once.
        tileService.onClick()
        assertEquals("Connecting", tileService.qsTile.subtitle)
        runStartedService()
        idleUntil { states().last() == "connected" }
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)

        // While connected, a click stops, and the state reads disconnected right after the call,
        // with no idling.
        tileService.onClick()
        assertEquals("disconnected", DalnofenVpnService.currentState)
        assertEquals("Disconnected", tileService.qsTile.subtitle)
    }
}
