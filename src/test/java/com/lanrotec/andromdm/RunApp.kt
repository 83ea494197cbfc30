/*
 * Runs MainActivity under Robolectric for a set time so that a person can watch it work against a
 * live server, printing the screen status, the activation request, each new toast and the first
 * lock to standard output. run.owner makes the receiver admin and device owner before start.
 * run.click presses the enable button and then grants activation itself. run.seconds sets the run
 * length.
 */
package com.lanrotec.andromdm

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The start (see README): plays the device's part and opens MainActivity. `mvn test` skips it. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        // Sends android.util.Log output to the console alongside the printed lines.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
        if (System.getProperty("run.owner") == "true") dpm.run { setActiveAdmin(admin); setDeviceOwner(admin) }

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val button = activity.findViewById<Button>(R.id.btn_enable_admin)
        fun status() = println("SCREEN: " + listOf(R.id.tv_admin_status, R.id.tv_device_owner_status)
            .joinToString(" | ") { activity.findViewById<TextView>(it).text } + " | button enabled: ${button.isEnabled}")
        status()
        // The button is enabled only while the admin is inactive, so with run.owner set this step
        // is skipped.
        if (System.getProperty("run.click") == "true" && button.isEnabled) {
            button.performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            println("SYSTEM DIALOG: ${request.action} for " +
                "${request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java)}: " +
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
            // No real dialog exists, so activation is granted directly, and pause/resume makes the
            // activity show the new status.
            dpm.setActiveAdmin(admin)
            controller.pause().resume()
            status()
        }

        val looper = shadowOf(Looper.getMainLooper())
        val keyguard = app.getSystemService(KeyguardManager::class.java)!!
        var toasts = 0
        var locked = false
        // A missing run.seconds means 20, so the loop ends 20000 ms from now; a non-numeric value
        // throws NumberFormatException.
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("run.seconds") ?: "20").toLong()
        while (System.currentTimeMillis() < end) {
            // Only the latest toast is printed, so if one pass adds two toasts, the earlier one is
            // never shown.
            if (ShadowToast.shownToastCount() > toasts) println("TOAST: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
            if (keyguard.isDeviceLocked && !locked) println("DEVICE LOCKED")
            locked = keyguard.isDeviceLocked
            // Robolectric's main looper runs nothing unless the test drives it, so this runs one
            // queued task per pass and sleeps 100 ms when the queue is empty.
            if (looper.isIdle) Thread.sleep(100) else looper.runOneTask()
        }
    }
}
