/*
 * Asks the user, through the system's add-device-admin screen, to activate a given receiver as
 * device admin. activate names the receiver as a component built from the package and class name,
 * adds the explanation text, and starts that screen from the held activity; no result comes back
 * here.
 */
package com.peltatec.applockex.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

/** Asks the system to make a receiver of this app a device admin. */
public class DeviceAdminHelper {

    private final Activity activity;

    public DeviceAdminHelper(Activity activity) {
        this.activity = activity;
    }

    public void activate(String explanation, String packageName, Class<?> receiverClass) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(packageName, receiverClass.getName()));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        activity.startActivity(intent);
    }
}
