/*
 * Runs the SDK end to end under Robolectric, the way an app would, and prints each listener's
 * result. The host part first registers an app with the service set up by SecurityComHost.install
 * and starts an update server that offers a newer package. The app then calls init, and the
 * following calls rely on the connection that init makes. Answers are posted to the main looper,
 * so the run idles it after init and polls it while waiting for getLatestApk.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gardevex.securitycom.SecurityComHost;
import com.gardevex.securitycom.SecurityService;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.SecurityComManager.Result;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.updateserver.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The library's example, run by `mvn -q test -Dtest=SdkExample` under Robolectric, the library's
 * host. The host's part installs the SecurityCom stand-in; then the example uses the SDK as an app
 * would and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // the host's part: the device has the SecurityCom system app, which knows this app, and
        // the component update server offers a newer package
        SecurityService service = SecurityComHost.install(1052, false);
        // The app id maps to its secret, so init below has to pass exactly this pair.
        service.apps.put("example-app", "example-secret");
        // getLatestApk with no option queries the formal server, so the server must be the formal
        // one.
        UpdateServer updateServer = UpdateServer.formal();
        // Offers these bytes as the package with version code 1053. getLatestApk reports their
        // size and MD5.
        updateServer.offer("PK example package".getBytes(StandardCharsets.UTF_8), 1053);

        Context context = RuntimeEnvironment.getApplication();
        // The same shared instance is used for every call below.
        SecurityComManager sdk = SecurityComManager.getInstance();
        // This is asked before init, so it needs only the context.
        System.out.println("isSupportSecurityCom: " + sdk.isSupportSecurityCom(context));

        // The id and secret match the entry added to service.apps above.
        sdk.init(context, "example-app", "example-secret", new SecurityComManager.IInitListener() {
            public void initSuccess() {
                System.out.println("init: success");
            }

            public void initFail(Result errInfo) {
                System.out.println("init failed: " + errInfo);
            }
        });
        // Runs the posted work so that the service connection and init's answer are in place
        // before register and the other calls that need them.
        shadowOf(Looper.getMainLooper()).idle(); // the service connects

        sdk.register(new SecurityComManager.IRegisterListener() {
            public void registerSuccess(String deviceTag) {
                System.out.println("register: device tag " + deviceTag);
            }

            public void registerFail(Result errInfo) {
                System.out.println("register failed: " + errInfo);
            }
        });
        sdk.getStatus(new SecurityComManager.IStatusListener() {
            public void getStatusSuccess(int status) {
                // status is a bit mask, so each flag is tested with &. For example,
                // STATUS_ACTIVATED | STATUS_LOCKED prints true for both.
                System.out.println("getStatus: activated " + ((status & SecurityComManager.STATUS_ACTIVATED) != 0)
                        + ", locked " + ((status & SecurityComManager.STATUS_LOCKED) != 0)
                        + ", locked reason " + sdk.getLockedReason());
            }

            public void getStatusFail(Result errInfo) {
                System.out.println("getStatus failed: " + errInfo);
            }
        });
        sdk.getDeviceTag(new SecurityComManager.IDeviceTagListener() {
            public void getDeviceTagSuccess(String deviceTag) {
                System.out.println("getDeviceTag: " + deviceTag);
            }

            public void getDeviceTagFail(Result errInfo) {
                System.out.println("getDeviceTag failed: " + errInfo);
            }
        });
        sdk.getDeviceLockInfo(false, new SecurityComManager.IDeviceLockInfoListener() {
            public void getDeviceLockInfoSuccess(DeviceLockInfo info) {
                System.out.println("getDeviceLockInfo: " + info);
            }

            public void getDeviceLockInfoFail(Result errInfo) {
                System.out.println("getDeviceLockInfo failed: " + errInfo);
            }
        });
        // Comes after every call on the service. getLatestApk below is made after release.
        sdk.release();

        // Set by either outcome, so the loop below stops on a failure as well as on a success.
        AtomicBoolean answered = new AtomicBoolean();
        sdk.getLatestApk(context, new SecurityComManager.ILatestApkListener() {
            public void getLatestApkSuccess(LatestApkInfo info) {
                System.out.println("getLatestApk: " + info);
                answered.set(true);
            }

            public void getLatestApkFail(Result errInfo) {
                System.out.println("getLatestApk failed: " + errInfo);
                answered.set(true);
            }
        });
        // Polls at most 1000 rounds of 10 ms, about 10 seconds in total, and stops as soon as an
        // answer has arrived.
        for (int wait = 0; wait < 1000 && !answered.get(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle(); // the answer arrives on the main thread
        }
        // Stops the server so that its port and threads do not outlive the run.
        updateServer.stop();
    }
}
