/*
 * Tests getLatestApk, the component download dialog, HttpRequestManager's request replacement and
 * cancel, and PyDownloadProgressBar, all against local update servers. Each test starts with fresh
 * singletons and a host service at version code 1052. Servers made through serve are stopped after
 * the test. Results are posted to the main looper, so every wait goes through await, which idles
 * it.
 */
package com.gardevex.securitycomsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.gardevex.securitycom.SecurityComHost;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;
import com.gardevex.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fenvarix.DownloadDialog;
import fenvarix.HttpRequestManager;
import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;

/** getLatestApk and the download dialog against the component update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComponentUpdateTest {
    /**
     * Every served server offers these bytes. The tests compare the reported size, the MD5 and the
     * downloaded files against them.
     */
    static final byte[] APK = "PK the component's newer package".getBytes(StandardCharsets.UTF_8);

    Application context;
    SecurityComManager sdk;
    final Recorder recorder = new Recorder();
    /**
     * Every server made through serve is kept here so that tearDown stops it.
     */
    final List<UpdateServer> servers = new ArrayList<>();

    /**
     * Runs in this order: clear the caches, drop the three singletons so getInstance builds new
     * ones, then install the host service.
     */
    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has its own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection needs access turned on before the map can be read and
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SecurityComManager.instance = null;
        DownloadDialog.instance = null;
        HttpRequestManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        sdk = SecurityComManager.getInstance();
        // Installs the service at version code 1052. Offers of 1053 are newer and an offer of 1052
        // is not, as dialogClosesWhenNothingIsNewer checks.
        SecurityComHost.install(1052, false);
    }

    @After
    public void tearDown() {
        for (UpdateServer server : servers) {
            server.stop();
        }
    }

    /**
     * The server is listed before offer runs, so tearDown still stops it if offer throws.
     */
    UpdateServer serve(UpdateServer server, long versionCode) {
        servers.add(server);
        server.offer(APK, versionCode);
        return server;
    }

    /**
     * Checks the condition, then idles the main looper and sleeps 10 ms per round, failing after
     * 10 seconds. The final idle runs work posted as the condition became true. If the condition
     * already holds, only that final idle runs.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing first makes get(0) this call's answer and not one left by an earlier call in the
     * same test.
     */
    String latestApk(int option) throws InterruptedException {
        recorder.events.clear();
        sdk.getLatestApk(context, option, recorder);
        await(() -> !recorder.events.isEmpty());
        return recorder.events.get(0);
    }

    /**
     * The reported size, version and URL come from the server. The MD5 is then checked against a
     * copy fetched directly from that URL.
     */
    @Test
    public void latestApkMatchesTheDownloadedPackage() throws Exception {
        UpdateServer server = serve(UpdateServer.formal(), 1053);
        sdk.getLatestApk(context, recorder);
        await(() -> !recorder.events.isEmpty());
        assertEquals("latestApk", recorder.events.get(0));
        assertEquals(APK.length, recorder.latestApk.getSize());
        assertEquals(1053, recorder.latestApk.getVersionCode());
        assertTrue(recorder.latestApk.getUrl().startsWith(server.baseUrl));

        // Fetched with a plain URL stream, not through the SDK, so the MD5 check compares the
        // answer against the bytes the server actually sends.
        File file = new File(context.getCacheDir(), "latest.apk");
        try (InputStream in = new URL(recorder.latestApk.getUrl()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        assertEquals(recorder.latestApk.getMd5(), sdk.getFileMD5(file));
    }

    /**
     * No formal server is served, so each answer can only come from the server that the option
     * selects: API_INSTALL_SELF_UPDATES reaches pre (1054) and ENV_TEST reaches test (1055).
     */
    @Test
    public void latestApkOptionPicksTheEnv() throws Exception {
        serve(UpdateServer.pre(), 1054);
        serve(UpdateServer.test(), 1055);
        assertEquals("latestApk", latestApk(SecurityComManager.API_INSTALL_SELF_UPDATES));
        assertEquals(1054, recorder.latestApk.getVersionCode());
        assertEquals("latestApk", latestApk(SecurityComManager.ENV_TEST));
        assertEquals(1055, recorder.latestApk.getVersionCode());
    }

    @Test
    public void latestApkRefusesABadSignatureOrAnswer() throws Exception {
        UpdateServer server = serve(UpdateServer.formal(), 1053);
        // The answer is signed with a key other than the server's own, and the SDK reports -1.
        server.signingKey = UpdateServer.loadPrivateKey(UpdateServer.TEST_KEY);
        assertEquals("getLatestApkFail -1", latestApk(0));

        server.signingKey = server.privateKey;
        // The signature is correct again but there is no package to offer, which also gives -1.
        server.packageBytes = null;
        assertEquals("getLatestApkFail -1", latestApk(0));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. This comes last because every later call in
        // the test would also fail for it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("getLatestApkFail " + SecurityComManager.ERROR_CODE_NO_NETWORK, latestApk(0));
    }

    /**
     * The dialog saves the package of the given version code here, as "securitycom-<code>.apk" in
     * the download folder.
     */
    File downloaded(long versionCode) {
        return new File(DownloadDialog.getDownloadDir(context), "securitycom-" + versionCode + ".apk");
    }

    /**
     * Waits for the installer start because the download runs asynchronously. It then checks for a
     * package-archive VIEW intent with a URI from the SDK's FileProvider that names the file,
     * checks the file holds the served bytes, and checks that the dialog has closed.
     */
    void assertInstallerStartedFor(File apk) throws Exception {
        await(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.gardevex.securitycomsdk.scorpio.sdk.fileprovider", intent.getData().getAuthority());
        assertEquals(apk.getName(), intent.getData().getLastPathSegment());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The dialog shows at once, with its loading view visible, before any answer arrives.
     */
    @Test
    public void dialogDownloadsThenStartsTheInstaller() throws Exception {
        serve(UpdateServer.formal(), 1053);
        sdk.launchDownloadComp(context);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loading).getVisibility());
        assertInstallerStartedFor(downloaded(1053));
    }

    /**
     * Before init there is no context to use, so no dialog appears. After init, the no-argument
     * call works. The call is deprecated, hence the suppression.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void dialogWithoutAContextNeedsInit() throws Exception {
        sdk.launchDownloadComp();
        assertNull(ShadowDialog.getLatestDialog());

        // This install replaces the one from setUp and adds the app that init will use.
        SecurityComHost.install(1052, false).apps.put("app-1", "secret-1");
        sdk.init(context, "app-1", "secret-1", recorder);
        // Delivers the service connection and init's answer before the dialog is launched.
        shadowOf(Looper.getMainLooper()).idle();
        serve(UpdateServer.formal(), 1053);
        sdk.launchDownloadComp();
        assertInstallerStartedFor(downloaded(1053));
    }

    /**
     * Only the test server is served, so a successful install shows that the property value "test"
     * selected it.
     */
    @Test
    public void dialogEnvComesFromTheSystemProperty() throws Exception {
        ShadowSystemProperties.override("debug.securitycomsdk.env", "test");
        serve(UpdateServer.test(), 1053);
        sdk.launchDownloadComp(context);
        assertInstallerStartedFor(downloaded(1053));
    }

    /**
     * A file with the wrong contents already sits at the target path. The dialog has to download
     * again, and assertInstallerStartedFor confirms the file now holds the served bytes.
     */
    @Test
    public void dialogRefetchesADownloadWhoseMd5DoesNotMatch() throws Exception {
        serve(UpdateServer.formal(), 1053);
        File apk = downloaded(1053);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "XX".getBytes(StandardCharsets.UTF_8));
        sdk.launchDownloadComp(context);
        assertInstallerStartedFor(apk);
    }

    @Test
    public void dialogKeepsNoErrorPage() throws Exception {
        UpdateServer server = serve(UpdateServer.formal(), 1053);
        // HttpServer refuses a second context on the same path, so the download path is removed
        // before being replaced with one that answers 500.
        server.server.removeContext("/apk/download/");
        server.server.createContext("/apk/download/", exchange ->
                UpdateServer.respond(exchange, 500, "server error".getBytes(StandardCharsets.UTF_8)));
        sdk.launchDownloadComp(context);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.scorpio_net_error), ShadowToast.getTextOfLatestToast());
        // File.length is 0 for a missing file and for an empty one, so this shows the error body
        // was not kept as the package.
        assertEquals(0, downloaded(1053).length());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * A second post replaces the first, which fails at once. Cancel then ends the second one, so
     * both record a failure and neither records a response. Downloads follow the same pattern.
     */
    @Test
    public void aReplacedRequestLeavesTheNewOneCancelable() throws Exception {
        // the server answers each request once it has arrived and the test lets it
        Semaphore arrived = new Semaphore(0), answer = new Semaphore(0);
        // A cached pool gives each held handler its own thread. Otherwise the second request would
        // wait behind the first and never arrive.
        ExecutorService threads = Executors.newCachedThreadPool();
        // Port 0 picks a free port, which base reads back.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.setExecutor(threads);
        slow.createContext("/", exchange -> {
            arrived.release();
            answer.acquireUninterruptibly();
            UpdateServer.respond(exchange, 200, APK);
        });
        slow.start();
        String base = "http://localhost:" + slow.getAddress().getPort() + "/";
        List<String> events = new CopyOnWriteArrayList<>();
        HttpRequestManager manager = HttpRequestManager.getInstance();
        manager.setResponseCallback(new HttpRequestManager.ResponseCallback() {
            public void onFailure(Call call, Exception e) { events.add("post fail"); }
            public void onResponse(Call call, Response response) { events.add("post response"); }
        });
        manager.setDownloadListener(new HttpRequestManager.DownloadListener() {
            public void downloadProgress(int progress) { }
            public void onDownloadSuccess() { events.add("download success"); }
            public void onDownloadFail(int type) { events.add("download fail"); }
        });
        try {
            manager.post(base + "a", RequestBody.create(null, "a"));
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            manager.post(base + "b", RequestBody.create(null, "b"));
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            // Only the replaced request has failed at this point, because the server is still
            // holding both.
            await(() -> events.size() == 1);
            // Both requests have arrived, so the cancel can only reach the newer one.
            manager.cancel();
            answer.release(2);
            // The second event must also be a failure, which shows the cancel reached the newer
            // request.
            await(() -> events.size() == 2);

            manager.download(base + "c.apk", new File(context.getCacheDir(), "c.apk").getPath());
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            manager.download(base + "d.apk", new File(context.getCacheDir(), "d.apk").getPath());
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            await(() -> events.size() == 3);
            manager.cancel();
            answer.release(2);
            await(() -> events.size() == 4);
            // Four failures and no success or response show that every replaced request and every
            // canceled request ended as a failure.
            assertEquals(List.of("post fail", "post fail", "download fail", "download fail"), events);
        } finally {
            // Extra permits free any handler still waiting, so its thread can finish when the
            // server and pool shut down.
            answer.release(4);
            slow.stop(0);
            threads.shutdown();
        }
    }

    /**
     * The offered 1052 equals the installed version code, so the dialog shows the no-newer toast,
     * closes, and starts no installer.
     */
    @Test
    public void dialogClosesWhenNothingIsNewer() throws Exception {
        serve(UpdateServer.formal(), 1052);
        sdk.launchDownloadComp(context);
        await(() -> ShadowToast.getLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.scorpio_no_newer_component), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * No server is served, so the query fails. The dialog hides its loading view and the bar is
     * left in NULL_URL.
     */
    @Test
    public void dialogShowsANetworkError() throws Exception {
        sdk.launchDownloadComp(context);
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.scorpio_net_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading).getVisibility());
        PyDownloadProgressBar bar = dialog.findViewById(R.id.download_progressbar);
        assertEquals(DownloadState.NULL_URL, bar.downloadState);
    }

    /**
     * The IDLE text adds the size in kilobytes: 2048 bytes / 1024 gives "(2.0KB)". NO_TEXT gives
     * an empty string.
     */
    @Test
    public void barTextForEachState() {
        PyDownloadProgressBar bar = new PyDownloadProgressBar(context);
        bar.setDownloadSize(2048);
        assertEquals(context.getString(R.string.scorpio_download_state_download) + " (2.0KB)",
                bar.getStateText(DownloadState.IDLE));
        assertEquals(context.getString(R.string.scorpio_download_state_stop), bar.getStateText(DownloadState.RUNNING));
        assertEquals(context.getString(R.string.scorpio_download_state_install), bar.getStateText(DownloadState.COMPLETED));
        assertEquals(context.getString(R.string.scorpio_download_state_installing),
                bar.getStateText(DownloadState.INSTALLING));
        assertEquals(context.getString(R.string.scorpio_download_state_completed),
                bar.getStateText(DownloadState.INSTALLED));
        assertEquals(context.getString(R.string.scorpio_download_state_null_url),
                bar.getStateText(DownloadState.NULL_URL));
        assertEquals("", bar.getStateText(DownloadState.NO_TEXT));
    }

    /**
     * At NO_TEXT a tap asks for a URL and leaves the state unchanged. Once progress puts the bar
     * in IDLE, a tap starts the download, and the state is already RUNNING when onStart runs. A
     * tap while running stops it, and the state is already IDLE when onStop runs. At COMPLETED,
     * after 100, a tap installs.
     */
    @Test
    public void barTapsPauseResumeAndInstall() {
        PyDownloadProgressBar bar = new PyDownloadProgressBar(context);
        List<String> taps = new ArrayList<>();
        bar.setGetUrlListener(() -> taps.add("getUrl"));
        bar.performClick();
        assertEquals(DownloadState.NO_TEXT, bar.downloadState);

        bar.setDownloadListener(new PyDownloadProgressBar.DownloadActionListener() {
            public void onStart() { taps.add("start " + bar.downloadState); }
            public void onStop() { taps.add("stop " + bar.downloadState); }
            public void onInstall() { taps.add("install"); }
        });
        bar.applyProgress(30);
        assertEquals(DownloadState.IDLE, bar.downloadState);
        bar.performClick();
        bar.setDownloadProgress(60);
        bar.performClick();
        bar.setDownloadProgress(100);
        assertEquals(DownloadState.COMPLETED, bar.downloadState);
        bar.performClick();
        assertEquals(List.of("getUrl", "start RUNNING", "stop IDLE", "install"), taps);
    }
}
