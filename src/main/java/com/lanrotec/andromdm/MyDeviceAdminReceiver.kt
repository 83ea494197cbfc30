package com.lanrotec.andromdm

import android.app.admin.DeviceAdminReceiver

/** The admin component that MainActivity asks the user to activate; its policies are in res/xml/device_admin.xml. */
class MyDeviceAdminReceiver : DeviceAdminReceiver()
