package com.sybenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sybenex.sdk.getset.TempOfferWallGetSet;
import com.sybenex.sdk.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import offersapi.OffersApiStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests: the device's state, the offers API stand-in, the SDK's shared
 * statics and the main looper that its AsyncTasks and pollers report on.
 */
public final class HostDevice {

    private HostDevice() {
    }

    /** A clean SDK on a device on Acme Mobile's network in the US, its API pointed at a stand-in serving data. */
    public static OffersApiStandIn start(String data) throws Exception {
        // Runs first, so values left in statics by an earlier test cannot leak in.
        resetSdk();
        OffersApiStandIn api = new OffersApiStandIn(data);
        Utils.API_URL = api.apiUrl();
        Utils.API_KEY = "test-key";
        Utils.AFFILIATE_ID = "7";
        // Lets the SDK read telephony values such as the country and operator.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Matches the 'US' country that the test offers list.
        setCountry("us");
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkOperatorName("Acme Mobile");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, so it is written directly; ConnectionDetector
        // records it into Utils.deviceConnectiontype.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        return api;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setCountry(String iso) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkCountryIso(iso);
    }

    public static void disconnect() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done, within 20 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline, separate from the looper clock advanced below.
        long end = System.currentTimeMillis() + 20_000;
        // Runs already posted work before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep gives background threads real time. The 100 ms advance then fires any
            // delayed posts that are due.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper for half a second, 100 ms of its clock at a time. */
    public static void settle() throws InterruptedException {
        // 50 rounds: 5 s of looper clock, and at least 0.5 s of real sleep.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Each failed reply drops the offers read from it, and the next is asked for only after the refresh interval. */
    public static void assertDroppedAndAskedForAgain(List<?> offers) throws InterruptedException {
        // Attempt k expects exactly k "Parse error" logs in all.
        for (int attempt = 1; attempt <= 2; attempt++) {
            int tries = attempt;
            waitFor("attempt " + tries, () -> ShadowLog.getLogsForTag("Parse error").size() == tries);
            // Settling, then recounting, proves no extra request is made before the refresh
            // interval passes.
            settle();
            assertEquals(tries, ShadowLog.getLogsForTag("Parse error").size());
            assertEquals(0, offers.size());
            // Advancing the looper by REFRESH_RATE starts the next request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils.REFRESH_RATE));
        }
    }

    /** A server on 127.0.0.1 for replies that the stand-in does not give; its address is url(server, "/"). */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 takes any free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body. Writing
        // zero bytes afterwards is harmless.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The SDK keeps its state, and the device values it read, in statics, which outlive a test. */
    public static void resetSdk() {
        Utils.loadScreenBanner = 0;
        Utils.jsString = "";
        // 60,000 ms: one minute.
        Utils.REFRESH_RATE = 1000 * 60;
        Utils.offerBannerGetSet.clear();
        Utils.offerInterstitialGetSet.clear();
        Utils.tempOfferWallGetSet = new ArrayList<TempOfferWallGetSet>();
        Utils.INTERSTITIAL_AD_PRESNT = 0;
        Utils.OFFERWALL_AD_PRESNT = 0;
        Utils.loadMore = false;
        Utils.PAGE = 1;
        Utils.adfilter = "10";
        Utils.deviceLanguage = "en";
        Utils.deviceManufacturer = "Acme";
        Utils.devicesVersion = 35;
        // Static views and listeners are cleared so nothing from an earlier test's activity is
        // called.
        OfferWallAD.list_offerwall = null;
        OfferWallAD.offerWallListAdapter = null;
        ADInterstitial.loadListener = null;
        ADOfferWall.loadOffreWall = null;
    }
}
