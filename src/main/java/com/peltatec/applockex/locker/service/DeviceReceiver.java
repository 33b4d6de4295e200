package com.peltatec.applockex.locker.service;

import android.app.admin.DeviceAdminReceiver;

/** The app's device-admin receiver: while it is active, the app cannot be uninstalled. */
public class DeviceReceiver extends DeviceAdminReceiver {
}
