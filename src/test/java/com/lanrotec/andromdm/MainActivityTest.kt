/*
 * Drives MainActivity through Robolectric's lifecycle while a MockWebServer answers its HTTP calls
 * at the address put in the mdm.baseUrl system property. Each test starts with ANDROID_ID
 * "device-1" and a fresh server. It then changes the shadow DevicePolicyManager state or the
 * responses the server has queued, starts the activity, and checks the views, the recorded intents
 * and toasts, or the requests the server received in order. Only the FRP test reaches past the
 * shadow, by swapping the manager's binder service for a proxy.
 */
package com.lanrotec.andromdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.app.admin.IDevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MainActivity as Android starts it, with MockWebServer as the MDM server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
    private val server = MockWebServer()

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        server.start()
        // Set in every test because MockWebServer takes a new port on each start; the /api path is
        // why every asserted request path begins with /api.
        System.setProperty("mdm.baseUrl", server.url("/api").toString())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * setup() runs create, start, postCreate, resume and visible, so anything MainActivity does on
     * resume has already happened when this returns.
     */
    private fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Changes only the shadow's state, so a started activity sees the change only when it reads
     * the status again.
     */
    private fun provisionOwner() = shadowOf(dpm).run { setActiveAdmin(admin); setDeviceOwner(admin) }

    /**
     * takeRequest gives null after ten seconds without a request, and the !! turns that into a
     * failing NullPointerException.
     */
    private fun request() = server.takeRequest(10, TimeUnit.SECONDS)!!

    @Test
    fun statusShowsAdminAndOwnerStateAndOffersActivationOnlyWhileInactive() {
        val controller = startApp()
        val a = controller.get()
        // Two status texts followed by the button's enabled flag, so one equality checks the whole
        // screen.
        fun status() = listOf(R.id.tv_admin_status, R.id.tv_device_owner_status)
            .map { a.findViewById<TextView>(it).text.toString() } + a.findViewById<Button>(R.id.btn_enable_admin).isEnabled
        assertEquals(listOf(a.getString(R.string.status_inactive), a.getString(R.string.status_not_device_owner), true), status())
        provisionOwner()
        // Pausing and resuming makes the activity read the admin state again; without it the
        // second assert would still see the inactive texts.
        controller.pause().resume()
        assertEquals(listOf(a.getString(R.string.status_active), a.getString(R.string.status_device_owner), false), status())
    }

    @Test
    fun buttonAsksSystemToActivateTheAdminReceiver() {
        val a = startApp().get()
        a.findViewById<Button>(R.id.btn_enable_admin).performClick()
        // Robolectric records the started intent instead of opening the system dialog.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.action)
        assertEquals(admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        assertEquals(a.getString(R.string.admin_enable_text), started.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
    }

    /**
     * The proxy stands in for DevicePolicyManager's binder service:
     * setFactoryResetProtectionPolicy either records its policy argument or throws
     * SecurityException, and every other method returns null.
     */
    private fun resumeAsOwner(refuse: Boolean): List<FactoryResetProtectionPolicy> {
        val policies = mutableListOf<FactoryResetProtectionPolicy>()
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDevicePolicyManager::class.java)) { _, method, args ->
            if (method.name == "setFactoryResetProtectionPolicy") {
                if (refuse) throw SecurityException("not device owner")
                policies += args.filterIsInstance<FactoryResetProtectionPolicy>()
            }
            null
        }
        // The private mService field is replaced before the activity starts, so the policy call
        // the activity makes while starting goes to the proxy.
        DevicePolicyManager::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(dpm, service)
        provisionOwner()
        startApp()
        return policies
    }

    @Test
    fun deviceOwnerAppliesFrpPolicyAndReportsRefusal() {
        // single() also fails if the activity set the policy zero times or more than once.
        val policy = resumeAsOwner(refuse = false).single()
        assertEquals(listOf("admin@company.example"), policy.factoryResetProtectionAccounts)
        assertTrue(policy.isFactoryResetProtectionEnabled)

        // A second activity against a refusing proxy; the expected toast shows the
        // SecurityException is caught and reported, not thrown.
        resumeAsOwner(refuse = true)
        assertEquals("Failed to set FRP: Not Device Owner?", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registersDeviceAndPollsEvenWhenRegistrationFails() {
        // One 500 answers registration and the other the first poll, so the poll must follow a
        // failed registration.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        val controller = startApp()
        val register = request()
        assertEquals("POST /api/register", "${register.method} ${register.path}")
        val body = JSONObject(register.body.readUtf8())
        assertEquals(listOf("device-1", Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE),
            listOf("deviceId", "model", "manufacturer", "androidVersion").map(body::getString))
        assertEquals("GET /api/poll/device-1", request().let { "${it.method} ${it.path}" })
        // After destroy, six quiet seconds on the server show that polling stopped with the
        // activity.
        controller.pause().stop().destroy()
        assertNull(server.takeRequest(6, TimeUnit.SECONDS))
    }

    @Test
    fun runsCommandsInOrderAndReportsEachUntilOneLacksAnId() {
        // The first body answers registration, the second is the poll's batch, and the rest answer
        // feedback posts. Command 2 has no payload and is expected to show the default text, and
        // WIPE and REBOOT report failure. Only four toasts are expected, so REBOOT shows none, and
        // the id-less sixth command stops the run before command 7 is reported or shown.
        listOf("", """{"commands":[
            {"id":"1","action":"TOAST","payload":{"message":"Meeting at 3"}},
            {"id":"2","action":"TOAST"},
            {"id":"3","action":"LOCK"},
            {"id":"4","action":"WIPE"},
            {"id":"5","action":"REBOOT"},
            {"action":"TOAST","payload":{"message":"no id"}},
            {"id":"7","action":"TOAST","payload":{"message":"after"}}]}""", "", "", "", "", "", "")
            .forEach { server.enqueue(MockResponse().setBody(it)) }
        startApp()
        request()
        request()
        // Exactly five feedback posts, in command order, one for each command that has an id.
        val feedback = (1..5).map { JSONObject(request().body.readUtf8()) }
        assertEquals(listOf("1 success Executed TOAST", "2 success Executed TOAST", "3 success Executed LOCK",
            "4 failed Not executed WIPE", "5 failed Not executed REBOOT").map { "device-1 $it" },
            feedback.map { listOf("deviceId", "commandId", "status", "message").joinToString(" ", transform = it::getString) })
        // Two quiet seconds confirm that nothing is reported for the sixth or seventh command.
        assertNull(server.takeRequest(2, TimeUnit.SECONDS))

        // Idling the main looper runs whatever the commands queued there, so the toasts and the
        // lock are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val toasts = listOf("Meeting at 3", "Hello from Admin!", "Device Locked by Admin", "Wipe command received (disabled for safety)")
        assertTrue(toasts.all(ShadowToast::showedToast))
        assertEquals(toasts.size, ShadowToast.shownToastCount())
        // LOCK is expected to leave the shadow keyguard reporting the device locked.
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
    }
}
