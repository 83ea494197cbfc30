/*
 * Runs a background loop that registers the device with a remote server, then repeatedly fetches
 * pending commands over HTTP, carries out each one through DevicePolicyManager or a toast, and
 * posts a success or failure report for each. startPolling launches one worker thread that calls
 * registerDevice once and then pollCommands in a loop. pollCommands feeds processCommands, which
 * calls executeCommand and sendFeedback for every entry. The only state shared across threads is
 * the polling flag, which stopPolling clears from the caller's thread.
 */
package com.lanrotec.andromdm

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MDMManager(private val context: Context, private val dpm: DevicePolicyManager) {

    /**
     * A JVM system property with this name, when set, replaces the default server root, and every
     * endpoint path is appended to it.
     */
    private val BASE_URL = System.getProperty("mdm.baseUrl") ?: "https://mdm.example/api"

    /**
     * Both limits are 10 seconds, so a stalled call holds the worker thread for at most about that
     * long per phase before an IOException reaches the loop.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile because stopPolling writes it on the caller's thread while the worker loop reads
     * it; the loop only sees the change after its current poll and sleep finish, so stopping can
     * take up to 5 or 10 seconds.
     */
    @Volatile private var polling = true

    /**
     * Read once on first access, which happens on the worker thread inside registerDevice, and
     * then reused for the poll URL and every feedback body.
     */
    private val deviceId: String by lazy {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun startPolling() {
        Thread {
            // Registration failures are only logged, so polling starts even if the server never
            // accepted the device.
            registerDevice()
            while (polling) {
                try {
                    pollCommands()
                    Thread.sleep(5000) // Poll every 5 seconds
                } catch (e: InterruptedException) {
                    // An interrupt during the normal sleep ends the thread instead of being
                    // treated as an ordinary error.
                    break
                } catch (e: Exception) {
                    // Any other failure, such as an IOException from the call or a JSONException
                    // from a malformed reply, is logged and followed by a longer pause; commands
                    // after a failing entry in the same batch are not processed.
                    Log.e(TAG, "Polling error", e)
                    Thread.sleep(10000) // Backoff on error
                }
            }
        }.start()
    }

    fun stopPolling() {
        polling = false
    }

    private fun registerDevice() {
        val json = JSONObject().apply {
            put("deviceId", deviceId)
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("androidVersion", Build.VERSION.RELEASE)
        }

        val request = Request.Builder()
            .url("$BASE_URL/register")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.d(TAG, "Device registered successfully")
                } else {
                    Log.e(TAG, "Registration failed: ${response.code}")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Registration error", e)
        }
    }

    private fun pollCommands() {
        val request = Request.Builder()
            .url("$BASE_URL/poll/$deviceId")
            .get()
            .build()

        // use closes the response even when parsing throws, and an unsuccessful status is ignored
        // without feedback, so the next cycle simply asks again.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string() ?: return
                val json = JSONObject(body)
                // getJSONArray throws if the key is missing or not an array, and the polling loop
                // catches this and backs off.
                val commands = json.getJSONArray("commands")
                processCommands(commands)
            }
        }
    }

    private fun processCommands(commands: JSONArray) {
        for (i in 0 until commands.length()) {
            val cmd = commands.getJSONObject(i)
            val action = cmd.getString("action")
            val commandId = cmd.getString("id")
            val payload = cmd.optJSONObject("payload")

            // Only SecurityException, which lockNow raises when the app is not an active admin,
            // becomes a failure report; other exceptions escape to the polling loop.
            val executed = try { executeCommand(action, payload) } catch (e: SecurityException) { false }
            if (executed) sendFeedback(commandId, "success", "Executed $action")
            else sendFeedback(commandId, "failed", "Not executed $action")
        }
    }

    private fun executeCommand(action: String, payload: JSONObject?): Boolean {
        Log.d(TAG, "Executing command: $action")
        // Toasts need a thread with a Looper, which the worker thread lacks, so each toast is
        // posted to the main thread.
        val handler = Handler(context.mainLooper) // Use Context's Looper

        when (action) {
            "LOCK" -> {
                dpm.lockNow()
                handler.post { Toast.makeText(context, "Device Locked by Admin", Toast.LENGTH_SHORT).show() }
            }
            "WIPE" -> {
                handler.post { Toast.makeText(context, "Wipe command received (disabled for safety)", Toast.LENGTH_LONG).show() }
                // WIPE only shows a notice, and returning false makes processCommands report the
                // command as failed.
                return false
            }
            "TOAST" -> {
                // optString returns an empty string when the key is absent, so the default text
                // appears only when there is no payload object at all.
                val message = payload?.optString("message") ?: "Hello from Admin!"
                handler.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            }
            else -> {
                Log.w(TAG, "Unknown command: $action")
                return false
            }
        }
        return true
    }

    private fun sendFeedback(commandId: String, status: String, message: String) {
        val json = JSONObject().apply {
            put("deviceId", deviceId)
            put("commandId", commandId)
            put("status", status)
            put("message", message)
        }

        val request = Request.Builder()
            .url("$BASE_URL/feedback")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        try {
            // The response is closed at once to release the connection, and its status is not
            // checked, so a rejected report is not noticed.
            client.newCall(request).execute().close()
        } catch (e: IOException) {
            Log.e(TAG, "Feedback error", e)
        }
    }

    companion object {
        const val TAG = "MDMManager"
    }
}
