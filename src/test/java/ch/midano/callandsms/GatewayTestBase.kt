/*
 * What the tests share: the server stand-in of stubs/ on a loopback port with its outbox and
 * customers files, the settings pointing at it, WorkManager started for tests, an SMS service for
 * Robolectric and a fresh GatewayState.
 */
package ch.midano.callandsms

import android.app.Application
import android.os.Looper
import android.os.ServiceManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

/**
 * Before each test, subclasses get a fresh server, settings, WorkManager and GatewayState, and the
 * server is stopped after the test.
 */
abstract class GatewayTestBase {
    companion object {
        const val TOKEN = "sekret"
        const val COMPANY = "Test Sh.p.k."
    }

    @get:Rule
    val folder = TemporaryFolder()

    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: GatewayServer

    @Before
    fun startStandIn() {
        // Port 0 lets the system pick a free port, which port() then reports; the outbox and
        // customers files start empty.
        server = GatewayServer(0, TOKEN, folder.newFile("outbox").toPath(), folder.newFile("customers").toPath(), COMPANY)
        saveSettings("http://127.0.0.1:${server.port()}/", TOKEN)
        // SynchronousExecutor runs each queued job on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Robolectric has no SMS service: SmsManager needs one that names the preferred subscription.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                android.os.IBinder::class.java -> ServiceManager.getService("isms")
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        // GatewayState is one object for the whole process, so its fields are reset here; the log
        // and the listener are not.
        GatewayState.apply {
            running = false; online = false; lastError = ""; companyName = ""; sentCount = 0; failedCount = 0
        }
    }

    @After
    fun stopStandIn() = server.stop()

    /**
     * Writes only the server and the token; dbname and bulk delay keep their values.
     */
    fun saveSettings(serverUrl: String, token: String) {
        gatewaySettings(app).edit().putString("server", serverUrl).putString("token", token).apply()
    }

    /**
     * Replaces the whole outbox file.
     */
    fun writeOutbox(vararg lines: String) = folder.root.resolve("outbox").writeText(lines.joinToString("\n"))

    /**
     * Checks the condition, then idles the main looper so that posted main-thread work runs. It
     * sleeps 50 ms per round and fails after 15 seconds.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
