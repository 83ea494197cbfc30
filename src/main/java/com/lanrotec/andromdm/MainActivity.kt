/*
 * Shows whether the app is an active device admin and whether it is device owner, and offers a
 * button that opens the system screen for granting admin rights. It also owns the MDMManager
 * polling thread for the lifetime of the activity. onCreate wires the views and starts polling.
 * onResume refreshes the status texts and, for a device owner, reapplies the factory reset
 * protection policy. onDestroy stops polling.
 */
package com.lanrotec.andromdm

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    
    private lateinit var tvAdminStatus: TextView
    private lateinit var tvDeviceOwnerStatus: TextView
    private lateinit var btnEnableAdmin: Button
    /**
     * A new instance, with its own worker thread, is created every time the activity is created,
     * for example after a configuration change, while onDestroy tells the previous one to stop.
     */
    private lateinit var mdmManager: MDMManager

    companion object {
        const val REQUEST_CODE_ENABLE_ADMIN = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The receiver component that the admin check, the enable request and the FRP call all
        // refer to.
        adminComponent = ComponentName(this, MyDeviceAdminReceiver::class.java)

        tvAdminStatus = findViewById(R.id.tv_admin_status)
        tvDeviceOwnerStatus = findViewById(R.id.tv_device_owner_status)
        btnEnableAdmin = findViewById(R.id.btn_enable_admin)

        btnEnableAdmin.setOnClickListener {
            enableDeviceAdmin()
        }

        // Start MDM polling; onDestroy stops it
        mdmManager = MDMManager(this, devicePolicyManager).apply { startPolling() }
    }

    override fun onResume() {
        super.onResume()
        // Running this in onResume means the texts update when the user comes back from the system
        // admin-enable screen.
        updateStatus()
        if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
            // Applied on every resume while the app is device owner, so the policy is set again
            // each time rather than once.
            applyFRPPolicy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mdmManager.stopPolling()
    }

    private fun updateStatus() {
        val isAdmin = devicePolicyManager.isAdminActive(adminComponent)
        val isOwner = devicePolicyManager.isDeviceOwnerApp(packageName)

        if (isAdmin) {
            tvAdminStatus.text = getString(R.string.status_active)
            // The button is disabled once admin is active, since there is nothing left for it to
            // grant.
            btnEnableAdmin.isEnabled = false
        } else {
            tvAdminStatus.text = getString(R.string.status_inactive)
            btnEnableAdmin.isEnabled = true
        }

        if (isOwner) {
            tvDeviceOwnerStatus.text = getString(R.string.status_device_owner)
        } else {
            tvDeviceOwnerStatus.text = getString(R.string.status_not_device_owner)
        }
    }

    private fun enableDeviceAdmin() {
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_enable_text))
        }.also {
            // The system screen asks the user to activate the admin component, and the outcome is
            // picked up by updateStatus on the next resume.
            startActivityForResult(it, REQUEST_CODE_ENABLE_ADMIN)
        }
    }

    private fun applyFRPPolicy() {
        // FactoryResetProtectionPolicy and its setter exist only from API 30, so older devices
        // skip this step without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Accounts allowed to unlock the device after a factory reset
                val accounts = listOf("admin@company.example")
                
                val frpPolicy = FactoryResetProtectionPolicy.Builder()
                    .setFactoryResetProtectionAccounts(accounts)
                    .setFactoryResetProtectionEnabled(true)
                    .build()
                
                // Throws SecurityException unless this app may set the policy; the exception is
                // caught below and shown as a toast instead of ending the activity.
                devicePolicyManager.setFactoryResetProtectionPolicy(adminComponent, frpPolicy)
            } catch (e: SecurityException) {
                Toast.makeText(this, "Failed to set FRP: Not Device Owner?", Toast.LENGTH_LONG).show()
            }
        }
    }
}
