package com.gardevex.securitycom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part for the SecurityCom stand-in ({@link SecurityService}): installs the system
 * app into Robolectric's package manager and lets the SDK's bind intent reach its service.
 */
public class SecurityComHost {
    public static final String PACKAGE = "com.gardevex.securitycom";

    /**
     * Installs the app as an enabled system app with the given version code, granted
     * INSTALL_SELF_UPDATES where it may update itself, and starts its service.
     */
    public static SecurityService install(long versionCode, boolean selfUpdates) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        if (selfUpdates) {
            info.requestedPermissions = new String[] {"android.permission.INSTALL_SELF_UPDATES"};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(application.getPackageManager()).installPackage(info);

        // as on a device, unbinding doesn't call onServiceDisconnected
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        SecurityService service = Robolectric.setupService(SecurityService.class);
        Intent intent = new Intent("com.securitycom.action.SERVICE_API").setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, SecurityService.class.getName()), service.onBind(intent));
        return service;
    }
}
