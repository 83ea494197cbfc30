package com.lanrotec.andromdm

import android.app.admin.DeviceAdminReceiver

/** The admin component that MainActivity asks the user to activate. */
class MyDeviceAdminReceiver : DeviceAdminReceiver()
