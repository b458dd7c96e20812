/*
 * Drives the SDK's manager through each job an app calls, against a service installed into
 * Robolectric's package manager, and checks the text events its Recorder keeps. Each test resets
 * the manager singleton. Most tests then install the service through initWith at a chosen version
 * code, self-update grant and reported version, so answers that depend on versions can be checked.
 * Results that come back as broadcasts or queued tasks appear only after idle runs the main
 * looper, so those tests idle before reading the recorder.
 */
package com.gardevex.securitycomsdk;

import static com.gardevex.securitycomsdk.SecurityComManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.gardevex.securitycom.SecurityComHost;
import com.gardevex.securitycom.SecurityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The jobs that run through the SecurityCom service, against its stand-in, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SecurityComManagerTest {
    /**
     * APP with SECRET is the only app the service is told about in initWith, so any other id or
     * secret provokes the init failures tested below.
     */
    static final String APP = "app-1", SECRET = "secret-1";
    /**
     * One hour in milliseconds, granted as usage time; the lock-info test expects the expire time
     * to be the activation time plus exactly this.
     */
    static final long HOUR = 3600_000L;

    Application context;
    SecurityComManager sdk;
    final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // The static instance is cleared before getInstance so that no test sees a manager an
        // earlier test inited; versions() depends on this when it expects a null version.
        SecurityComManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        sdk = SecurityComManager.getInstance();
    }

    static void idle() {
        // Runs what is queued on the main looper: init's success and answers sent as broadcasts
        // are recorded only after this, while most other results are read without it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** installs the stand-in at the given package version code and server version, then inits */
    SecurityService initWith(long versionCode, boolean selfUpdates, String serverVersion) {
        // Each install puts a fresh package and service in place, so the fields set next apply to
        // the service that this init binds to.
        SecurityService service = SecurityComHost.install(versionCode, selfUpdates);
        service.version = serverVersion;
        // Registering the app with its secret lets the service's init pass both of its checks.
        service.apps.put(APP, SECRET);
        sdk.init(context, APP, SECRET, recorder);
        idle();
        // take rather than events, so the init event stays out of later assertions that read
        // events.
        assertEquals(List.of("initSuccess"), recorder.take());
        return service;
    }

    SecurityService init() {
        return initWith(1052, false, "1.1.2.1");
    }

    @Test
    public void supportCheckGivesReasonBits() {
        assertFalse(sdk.isSupportSecurityCom(context));
        assertEquals(NOT_SUPPORT_REASON_NOT_EXIST, sdk.getNotSupportReason(context));

        SecurityService service = SecurityComHost.install(1052, false);
        assertTrue(sdk.isSupportSecurityCom(context));
        assertEquals(0, sdk.getNotSupportReason(context));

        ApplicationInfo installed = service.installedPackage().applicationInfo;
        // install set only FLAG_SYSTEM, so this XOR clears it and sets FLAG_UPDATED_SYSTEM_APP; an
        // updated system app alone must still count as supported.
        installed.flags ^= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertTrue(sdk.isSupportSecurityCom(context));
        // Clearing the updated flag leaves neither flag, which must give the non-system reason.
        installed.flags &= ~ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertFalse(sdk.isSupportSecurityCom(context));
        assertEquals(NOT_SUPPORT_REASON_NON_SYSTEM_APP, sdk.getNotSupportReason(context));

        context.getPackageManager().setApplicationEnabledSetting(SecurityComHost.PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // Reasons are separate bits that are OR'd together: disabling adds DISABLED next to
        // NON_SYSTEM_APP.
        assertEquals(NOT_SUPPORT_REASON_DISABLED | NOT_SUPPORT_REASON_NON_SYSTEM_APP, sdk.getNotSupportReason(context));
        // Restoring FLAG_SYSTEM removes that bit and leaves DISABLED alone, which still makes
        // support false.
        installed.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertFalse(sdk.isSupportSecurityCom(context));
        assertEquals(NOT_SUPPORT_REASON_DISABLED, sdk.getNotSupportReason(context));
    }

    @Test
    public void supportedApisNeedSelfUpdatesAndAVersionBelow1000() {
        // The self-update API is expected only with both the grant and a version code below 1000:
        // 50 with the grant gives it; 50 without the grant, or 1052 with it, gives 0.
        SecurityComHost.install(50, true);
        assertEquals(API_INSTALL_SELF_UPDATES, sdk.getSupportedApis(context));
        SecurityComHost.install(50, false);
        assertEquals(0, sdk.getSupportedApis(context));
        SecurityComHost.install(1052, true);
        assertEquals(0, sdk.getSupportedApis(context));
    }

    @Test
    public void initThenRelease() {
        init();
        sdk.getStatus(recorder);
        assertEquals(List.of("status 0"), recorder.take());

        sdk.release();
        // release is expected to unbind exactly one connection and to leave the manager not
        // inited.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        sdk.getStatus(recorder);
        assertEquals(List.of("getStatusFail " + ERROR_CODE_NO_INITED), recorder.take());
    }

    @Test
    public void legacyServerSendsTheTokenEncrypted() {
        initWith(1052, false, "1.0.0.3");
        sdk.getStatus(recorder);
        sdk.getDeviceTag(recorder);
        assertEquals(List.of("status 0", "getDeviceTagFail " + ERROR_CODE_NOT_SUPPORT_API), recorder.take());
    }

    @Test
    public void initFailsForAWrongSecretOrAnUnknownApp() {
        SecurityService service = SecurityComHost.install(1052, false);
        service.apps.put(APP, SECRET);
        // A wrong secret fails the service's second check (BAD_APPSECRET); an unknown app id fails
        // its first (NOT_AUTHORIZED).
        sdk.init(context, APP, "wrong", recorder);
        idle();
        sdk.init(context, "app-2", SECRET, recorder);
        idle();
        assertEquals(List.of("initFail " + ERROR_CODE_BAD_APPSECRET, "initFail " + ERROR_CODE_NOT_AUTHORIZED),
                recorder.take());
    }

    @Test
    public void statusIsLockedUntilTimeIsGranted() {
        SecurityService service = init();
        sdk.getStatus(recorder);
        assertEquals(0, sdk.getLockedReason());
        // A separate Recorder keeps registerSuccess out of the events asserted below. Register
        // activates with no time granted, so available time is max(0, activatedAt + 0 - now) = 0
        // and the service reports the device locked.
        sdk.register(new Recorder());

        sdk.getStatus(recorder);
        assertEquals(LOCK_REASON_TIMEOUT, sdk.getLockedReason());
        // With an hour granted, available time is positive again and the lock lifts.
        service.grantTime(HOUR);
        sdk.getStatus(recorder);
        assertEquals(0, sdk.getLockedReason());
        assertEquals(List.of("status 0", "status " + (STATUS_ACTIVATED | STATUS_LOCKED), "status " + STATUS_ACTIVATED),
                recorder.events);
    }

    @Test
    public void registerGivesTheDeviceTagOnce() {
        init();
        // Before register the device tag is null, so both calls fail.
        sdk.getDeviceTag(recorder);
        sdk.syncServerData(recorder);
        assertEquals(List.of("getDeviceTagFail " + ERROR_CODE_NULL_DEVICETAG,
                "syncDataFail " + ERROR_CODE_BAD_STATE_SYNC_DATA), recorder.take());

        sdk.register(recorder);
        // The tag is read back from the event text "registerSuccess <tag>".
        String tag = recorder.take().get(0).replace("registerSuccess ", "");
        sdk.getDeviceTag(recorder);
        sdk.syncServerData(recorder);
        // A second register finds the device already active and fails.
        sdk.register(recorder);
        assertEquals(List.of("deviceTag " + tag, "syncDataSuccess",
                "registerFail " + ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS), recorder.take());
    }

    @Test
    public void registerEasily() {
        initWith(1052, false, "1.0.0.9");
        sdk.registerEasily(recorder);
        assertTrue(recorder.take().get(0).startsWith("registerSuccess "));
    }

    @Test
    public void registerEasilyGoesThroughThePrivacyPolicyBefore1009() {
        SecurityService service = initWith(1052, false, "1.0.0.8");
        sdk.registerEasily(recorder);
        idle();
        assertEquals(List.of("registerFail " + ERROR_CODE_NOT_SIGN_PRIVACY_POLICY), recorder.take());

        service.privacyPolicyAnswer = true;
        sdk.registerEasily(recorder);
        idle();
        assertEquals(List.of("registerSuccess " + service.deviceTag), recorder.take());
    }

    @Test
    public void registerEasilyIsNotSupportedBelowVersionCode1000() {
        // Version code 60 is below 1000, so registerEasily is refused even on the newest server
        // version.
        initWith(60, false, "1.1.2.1");
        sdk.registerEasily(recorder);
        assertEquals(List.of("registerFail " + ERROR_CODE_NOT_SUPPORT_API), recorder.take());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void activateOnce() {
        init();
        // The first activate records the activation time; the second finds the device active and
        // fails with REACTIVATE.
        sdk.activate(recorder);
        sdk.activate(recorder);
        assertEquals(List.of("activateSuccess", "activateFail " + ERROR_CODE_REACTIVATE), recorder.take());
    }

    @Test
    public void requestsAreAnsweredByBroadcast() {
        SecurityService service = init();
        // Each answer is set before its request because the service sends it in a broadcast, not
        // through the callback; idle delivers each answer before the next one changes.
        service.permissionAnswer = true;
        sdk.requestPermissions(recorder);
        idle();
        service.permissionAnswer = false;
        sdk.requestPermissions(recorder);
        idle();
        service.privacyPolicyAnswer = true;
        sdk.requestPrivacyPolicy(recorder);
        idle();
        service.privacyPolicyAnswer = false;
        sdk.requestPrivacyPolicy(recorder);
        idle();
        assertEquals(List.of("requestSuccess", "requestFail " + ERROR_CODE_NO_PERMISSION,
                "requestSuccess", "requestFail " + ERROR_CODE_NOT_SIGN_PRIVACY_POLICY), recorder.events);
    }

    @Test
    public void deviceLockInfoAfterActivation() {
        SecurityService service = init();
        // Not activated yet, so lock info is refused.
        sdk.getDeviceLockInfo(false, recorder);
        assertEquals(List.of("getDeviceLockInfoFail " + ERROR_CODE_NOT_ACTIVATED), recorder.take());

        sdk.register(recorder);
        service.grantTime(HOUR);
        // Read before the call, so the service's later clock keeps the available time at most
        // activatedAt + HOUR - before; it stays positive while the hour has not run out.
        long before = System.currentTimeMillis();
        sdk.getDeviceLockInfo(true, recorder);
        assertEquals(service.activatedAt + HOUR, recorder.lockInfo.getExpireTime());
        long available = recorder.lockInfo.getAvailableTime();
        assertTrue(available > 0 && available <= service.activatedAt + HOUR - before);
    }

    @Test
    public void deviceLockInfoNeedsServer1121() {
        initWith(1052, false, "1.1.2.0");
        sdk.getDeviceLockInfo(false, recorder);
        assertEquals(List.of("getDeviceLockInfoFail " + ERROR_CODE_NOT_SUPPORT_API), recorder.take());
    }

    @Test
    public void downloadAndInstallUpdatesTheService() {
        SecurityService service = initWith(60, true, "1.1.2.1");
        sdk.downloadAndInstall(recorder);
        // No update bytes are set, so the service has nothing newer to offer.
        assertEquals(List.of("downloadFail " + ERROR_CODE_NO_UPDATES), recorder.take());

        // These 20 bytes are written in chunks of 20 / 4 = 5, giving progress 25, 50, 75 and 100.
        // They start with PK, which is all the service's install checks, so the install succeeds
        // and sets version code 61.
        service.updateBytes = "PK-not-really-zipped".getBytes(StandardCharsets.UTF_8);
        service.updateVersionCode = 61;
        sdk.downloadAndInstall(recorder);
        idle();
        assertEquals(List.of("progress 25", "progress 50", "progress 75", "progress 100", "installSuccess"),
                recorder.take());
        assertEquals(61, service.installedPackage().getLongVersionCode());

        // another app's forged report is not heard
        context.sendBroadcast(new Intent("com.securitycom.action.INSTALL_SELF_UPDATES")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertEquals(List.of(), recorder.take());
    }

    @Test
    public void downloadAndInstallReportsAFailedInstall() {
        SecurityService service = initWith(60, true, "1.1.2.1");
        // Ten bytes give chunks of 2 and progress in steps of 20. The text does not start with PK,
        // so the service reports STATUS_FAILURE_INVALID, which is 4.
        service.updateBytes = "no package".getBytes(StandardCharsets.UTF_8);
        service.updateVersionCode = 61;
        sdk.downloadAndInstall(recorder);
        idle();
        List<String> events = recorder.take();
        assertEquals(Arrays.asList("progress 100", "installFail 4"), events.subList(events.size() - 2, events.size()));

        // waiting for the user's consent is no result yet; a storage failure is a failure
        service.reportInstall(PackageInstaller.STATUS_PENDING_USER_ACTION, "Pending");
        service.reportInstall(PackageInstaller.STATUS_FAILURE_STORAGE, "No space");
        idle();
        assertEquals(List.of("installFail " + PackageInstaller.STATUS_FAILURE_STORAGE), recorder.take());
    }

    @Test
    public void downloadAndInstallNeedsSelfUpdates() {
        initWith(60, false, "1.1.2.1");
        // Without the grant the self-update API is missing, so the download is refused as
        // unsupported.
        sdk.downloadAndInstall(recorder);
        assertEquals(List.of("downloadFail " + ERROR_CODE_NOT_SUPPORT_API), recorder.take());
    }

    @Test
    public void versions() {
        assertNull(sdk.getVersion());
        init();
        assertEquals("1.1.2.1", sdk.getVersion());
        // The SDK's own version code and name, distinct from the server version above.
        assertEquals(10405, sdk.getSdkVersionCode());
        assertEquals("1.0.4.5", sdk.getSdkVersionName());
    }

    @Test
    public void initChecksItsParametersTheServiceAndTheNetwork() {
        // These failures are recorded with no idle: an empty app id and a null context give
        // BAD_PARAM, and no installed package gives NOT_SUPPORT.
        sdk.init(context, "", SECRET, recorder);
        sdk.init(null, APP, SECRET, recorder);
        sdk.init(context, APP, SECRET, recorder);
        // Version codes 1000 and 10 are both expected to refuse this SDK, although 60 and 1052
        // init successfully elsewhere.
        SecurityComHost.install(1000, false);
        sdk.init(context, APP, SECRET, recorder);
        SecurityComHost.install(10, false);
        sdk.init(context, APP, SECRET, recorder);
        SecurityComHost.install(1052, false);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, init is expected to fail with NO_NETWORK even though a supported
        // package is installed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.init(context, APP, SECRET, recorder);
        assertEquals(List.of("initFail " + ERROR_CODE_BAD_PARAM, "initFail " + ERROR_CODE_BAD_PARAM,
                "initFail " + ERROR_CODE_NOT_SUPPORT, "initFail " + ERROR_CODE_NOT_SUPPORT_SDK,
                "initFail " + ERROR_CODE_NOT_SUPPORT_SDK, "initFail " + ERROR_CODE_NO_NETWORK), recorder.events);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void callsNeedInitAndTheNetwork() {
        // Before init, every call is expected to fail with NO_INITED, and the locked reason reads
        // 0.
        sdk.getStatus(recorder);
        sdk.register(recorder);
        sdk.registerEasily(recorder);
        sdk.activate(recorder);
        sdk.syncServerData(recorder);
        sdk.requestPermissions(recorder);
        sdk.requestPrivacyPolicy(recorder);
        sdk.getDeviceTag(recorder);
        sdk.getDeviceLockInfo(false, recorder);
        sdk.downloadAndInstall(recorder);
        assertEquals(0, sdk.getLockedReason());
        for (String event : recorder.take()) {
            assertTrue(event, event.endsWith(" " + ERROR_CODE_NO_INITED));
        }

        init();
        // After a successful init, dropping the network makes these calls fail with NO_NETWORK.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.getStatus(recorder);
        sdk.register(recorder);
        sdk.syncServerData(recorder);
        assertEquals(List.of("getStatusFail " + ERROR_CODE_NO_NETWORK, "registerFail " + ERROR_CODE_NO_NETWORK,
                "syncDataFail " + ERROR_CODE_NO_NETWORK), recorder.take());
    }
}
