/*
 * Drives the app's Dart method channel from the Android side under Robolectric. Each test wraps a
 * MainActivity in Dart, calls a named method with a map of arguments, and checks one of three
 * things: the returned value, the activity the call started, or the calls sent back to Dart. The
 * shadowed Network resolves hosts with this machine's resolver, so protected requests and pings
 * can reach local sockets. Shared helpers pop the next started activity, register a settings
 * activity so an intent resolves, and run a local HTTP server that writes each request into a list
 * the caller owns.
 */
package online.dalnofen.dalnofen_vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Network
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowInsetsController
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * The Config line installs the AndroidNetwork shadow for every test in this class, so each Network
 * object the app uses resolves names through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineChannelTest.AndroidNetwork::class])
class EngineChannelTest {
    /** Android's per-network resolver, which Robolectric lacks: this machine's resolver. */
    @Implements(Network::class)
    class AndroidNetwork : ShadowNetwork() {
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    /**
     * The Robolectric application; its package manager, system services and shadow are what the
     * assertions read.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already taken
     * through setup before the first call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)

    /**
     * Pops one intent from the application's record of started activities. It gives null when
     * nothing was started, which is why callers use !!. Each call consumes an intent, so repeated
     * calls see successive starts.
     */
    private fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Makes exactly this intent resolve to a Settings activity. Until this runs, the package
     * manager finds no handler for it.
     */
    private fun resolvable(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent,
        ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.settings"
                name = "Settings"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.settings" }
            }
        },
    )

    /** An HTTP server on this machine that answers every request with [status] and [body]. */
    private fun serve(port: Int, status: Int, body: String, seen: MutableList<String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // The root context matches every path. Each request appends its raw path and X-Test
            // header to seen: "/api 1", or "/group/AUTO%20SELECT/delay null" when the header is
            // absent. Port 0 lets the system choose a free port, read back through address.port.
            createContext("/") { exchange ->
                seen.add(exchange.requestURI.rawPath + " " + exchange.requestHeaders.getFirst("X-Test"))
                exchange.responseHeaders.add("X-Answer", "Yes")
                // The length sent is the string length. It equals the byte count for the ASCII
                // bodies these tests pass.
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            // The server keeps running after this returns, so every caller stops it in a finally
            // block.
            start()
        }

    @Test
    fun identityAndCapabilities() {
        assertEquals(true, dart.call("isAvailable").value)
        val info = dart.call("getDeviceInfo").value as Map<*, *>
        // The hwid is "and-" followed by exactly 24 lowercase hex characters.
        assertTrue((info["hwid"] as String).matches(Regex("and-[0-9a-f]{24}")))
        // A second call returns an equal map, so the device info stays stable within one activity.
        assertEquals(info, dart.call("getDeviceInfo").value)
        // A freshly built activity reports the same hwid, so the id outlives the activity that
        // first produced it.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(info["hwid"], (Dart(restarted).call("getDeviceInfo").value as Map<*, *>)["hwid"])
        val capabilities = dart.call("getCapabilities").value as Map<*, *>
        // coreEngine carries the version that Libbox itself reports, prefixed with "libbox ".
        assertEquals("libbox ${Libbox.version()}", capabilities["coreEngine"])
        assertEquals("10041", capabilities["buildNumber"])
        // All three of these answer false on this platform.
        assertEquals(false, dart.call("requestElevation").value)
        assertEquals(false, dart.call("setLaunchAtStartup").value)
        assertEquals(false, dart.call("getLaunchAtStartup").value)
        // An unknown method name gives notImplemented rather than a value or an error.
        assertTrue(dart.call("noSuchMethod").notImplemented)
    }

    @Test
    fun installedAppsAreSortedByNameWithoutThisApp() {
        // Installs a fake package whose label comes from nonLocalizedLabel and whose flags decide
        // whether it counts as a system app.
        fun install(name: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    nonLocalizedLabel = label
                    this.flags = flags
                }
            },
        )
        install("com.example.zeta", "Zeta", 0)
        install("com.example.beta", "beta", ApplicationInfo.FLAG_SYSTEM)
        @Suppress("UNCHECKED_CAST")
        val apps = dart.call("getInstalledApps").value as List<Map<String, Any>>
        // "beta" sorts before "Zeta" although 'Z' comes before 'b' in character order, so the sort
        // ignores case. The test app's own package is absent from the list.
        assertEquals(listOf("beta", "Zeta"), apps.map { it["appName"] })
        // isSystemApp follows FLAG_SYSTEM: beta was installed with it and Zeta without it.
        assertEquals(listOf(true, false), apps.map { it["isSystemApp"] })
    }

    @Test
    fun batteryOptimizationStartsTheFirstScreenThatResolves() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The app is not exempt, so the status map reports needsExclusion as true.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(true, (dart.call("getBatteryOptimizationStatus").value as Map<*, *>)["needsExclusion"])
        // With no settings screen resolvable, the request answers false and starts nothing.
        assertEquals(false, dart.call("requestIgnoreBatteryOptimizations").value)

        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // Only the app details screen resolves at this point, so it is the screen that gets
        // started.
        resolvable(details)
        assertEquals(true, dart.call("requestIgnoreBatteryOptimizations").value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedIntent()!!.action)

        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}"))
        // Once the direct exemption request also resolves, it is started instead, so it is tried
        // before the details screen.
        resolvable(request)
        assertEquals(true, dart.call("requestIgnoreBatteryOptimizations").value)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, startedIntent()!!.action)
    }

    @Test
    fun appearanceModeIsStoredAndColoursTheWindow() {
        val prefs = app.getSharedPreferences("dalnofen_ui_prefs", Context.MODE_PRIVATE)
        val lightStatusBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        // "Light" is stored lower-cased as "light", and the window switches to light system bars.
        dart.call("setAppearanceMode", mapOf("mode" to "Light"))
        assertEquals("light", prefs.getString("appearance_mode", null))
        assertEquals(0xFFF4F5F7.toInt(), activity.window.statusBarColor)
        assertEquals(lightStatusBars, activity.window.insetsController!!.systemBarsAppearance and lightStatusBars)
        // An unrecognised mode such as "sepia" is stored as "dark".
        dart.call("setAppearanceMode", mapOf("mode" to "sepia"))
        assertEquals("dark", prefs.getString("appearance_mode", null))
        assertEquals(0xFF0D0D0E.toInt(), activity.window.navigationBarColor)
        // In dark mode the light-status-bars flag is cleared.
        assertEquals(0, activity.window.insetsController!!.systemBarsAppearance and lightStatusBars)
    }

    @Test
    fun regionHintsAndRuleSetsDirectory() {
        // The network country "de" comes back upper-cased as "DE".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        assertEquals("DE", (dart.call("getDeviceRegionHints").value as Map<*, *>)["networkCountryIso"])
        val rules = File(dart.call("getRuleSetsDirectory").value as String)
        // The rule-sets directory already exists when it is answered and lies under
        // singbox/working/rules.
        assertTrue(rules.isDirectory && rules.path.endsWith("singbox/working/rules"))
    }

    @Test
    fun deepLinksOfTheAppSchemeReachDart() {
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("dalnofen://import?key=1"))
        // The activity is launched with an app-scheme link as its starting intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val linkedDart = Dart(controller.get())
        // The initial link is handed out once; the second call gives null.
        assertEquals("dalnofen://import?key=1", linkedDart.call("getInitialDeepLink").value)
        assertNull(linkedDart.call("getInitialDeepLink").value)

        // An https link delivered as a new intent is ignored; only the dalnofen link after it is
        // forwarded.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/x")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalnofen://connect")))
        // Waits until the activity has sent onDeepLink to Dart at least once.
        idleUntil { linkedDart.callsToDart("onDeepLink").isNotEmpty() }
        // The launch link also reaches onDeepLink, ahead of the later link, and the https link
        // never does.
        assertEquals(
            listOf("dalnofen://import?key=1", "dalnofen://connect"),
            linkedDart.callsToDart("onDeepLink").map { (it.arguments as Map<*, *>)["url"] },
        )
    }

    @Test
    fun externalUrlShareAndStore() {
        // A blank URL answers false and starts no activity.
        assertEquals(false, dart.call("openExternalUrl", mapOf("url" to " ")).value)
        assertEquals(true, dart.call("openExternalUrl", mapOf("url" to "https://example.test/help")).value)
        assertEquals("https://example.test/help", startedIntent()!!.dataString)

        // Whitespace-only text answers false.
        assertEquals(false, dart.call("shareText", mapOf("text" to "  ")).value)
        assertEquals(true, dart.call("shareText", mapOf("text" to "join me", "subject" to "Invite")).value)
        // Sharing wraps a send intent in a chooser, and the text travels as EXTRA_TEXT of the
        // inner intent.
        val chooser = startedIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("join me", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        val playUrl = "https://play.google.com/store/apps/details?id=online.dalnofen.vpn"
        // A Play Store URL answers false while the store package is not installed.
        assertEquals(false, dart.call("openStoreUpdate", mapOf("storeUrl" to playUrl)).value)
        // Any other store URL is opened as given.
        assertEquals(true, dart.call("openStoreUpdate", mapOf("storeUrl" to "https://example.test/apk")).value)
        assertEquals("https://example.test/apk", startedIntent()!!.dataString)
        // Installs an enabled com.android.vending package, so the store becomes available.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.android.vending"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending"; enabled = true }
            },
        )
        assertEquals(true, dart.call("openStoreUpdate", mapOf("storeUrl" to playUrl)).value)
        val market = startedIntent()!!
        assertEquals("com.android.vending", market.`package`)
        assertEquals("market://details?id=online.dalnofen.vpn", market.dataString)
    }

    @Test
    fun protectedHttpRequestAnswersStatusBodyAndHeaders() {
        val seen = mutableListOf<String>()
        // Two servers on free ports: one answers 200 "hello" and the other 418 "no coffee".
        val server = serve(0, 200, "hello", seen)
        val teapot = serve(0, 418, "no coffee", seen)
        try {
            val url = "http://127.0.0.1:${server.address.port}/api"
            // The headers map is sent as request headers, which the server records as the X-Test
            // value.
            val ok = dart.call("protectedHttpRequest", mapOf("url" to url, "headers" to mapOf("X-Test" to "1"))).value as Map<*, *>
            assertEquals(200, ok["statusCode"])
            assertArrayEquals("hello".toByteArray(), ok["bodyBytes"] as ByteArray)
            // Response header names come back lower-cased, so "X-Answer" is read as "x-answer".
            assertEquals("Yes", (ok["headers"] as Map<*, *>)["x-answer"])
            // single() proves that exactly one request reached the servers by this point.
            assertEquals("/api 1", seen.single())
            // A non-2xx answer still gives its status and body rather than null.
            val refused = dart.call("protectedHttpRequest", mapOf("url" to "http://127.0.0.1:${teapot.address.port}/")).value as Map<*, *>
            assertEquals(418, refused["statusCode"])
            assertArrayEquals("no coffee".toByteArray(), refused["bodyBytes"] as ByteArray)
            // An empty URL gives null without any request being made.
            assertNull(dart.call("protectedHttpRequest", mapOf("url" to "")).value)
        } finally {
            server.stop(0)
            teapot.stop(0)
        }
    }

    @Test
    fun tcpPingsMeasureOpenPortsAndSkipInvalidTargets() {
        val open = ServerSocket(0)
        // The port is bound and then released at once, so nothing listens on it when it is pinged.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            // Target 1 names its address under "ip" and target 2 under "host". Target 3 has port
            // 70000, above the 65535 maximum.
            val targets = listOf(
                mapOf("id" to 1, "ip" to "127.0.0.1", "port" to open.localPort),
                mapOf("id" to 2, "host" to "127.0.0.1", "port" to closedPort),
                mapOf("id" to 3, "ip" to "127.0.0.1", "port" to 70000),
            )
            val pings = dart.call("measureTcpPings", mapOf("targets" to targets)).value as Map<*, *>
            // Target 3 is skipped entirely. Target 2 is present as a key, but its value is null
            // because the connection fails.
            assertEquals(setOf(1, 2), pings.keys)
            // The open port gives a positive round-trip time.
            assertTrue((pings[1] as Int) > 0)
            assertNull(pings[2])
        } finally {
            open.close()
        }
    }

    @Test
    fun urlTestGroupAnswersThePositiveDelaysOfTheEngineApi() {
        val seen = mutableListOf<String>()
        // The engine API is served on fixed port 9090, so this test needs that port to be free.
        val engineApi = serve(9090, 200, """{"de-1": 120, "de-2": 0, "de-3": "timeout"}""", seen)
        try {
            // The group tag contains a space.
            val delays = dart.call("urlTestGroup", mapOf("groupTag" to "AUTO SELECT", "timeoutMs" to 1000)).value
            // Only positive numbers are kept: 120 stays, while 0 and "timeout" are dropped.
            assertEquals(mapOf("de-1" to 120), delays)
            // The tag is percent-encoded into the path (space becomes %20), and no X-Test header
            // is sent, so it reads null.
            assertEquals("/group/AUTO%20SELECT/delay null", seen.single())
        } finally {
            engineApi.stop(0)
        }
        // After the server has stopped, and with no arguments at all, the answer is an empty map
        // rather than null.
        assertFalse(dart.call("urlTestGroup").value.let { it as Map<*, *> }.isNotEmpty())
    }
}
