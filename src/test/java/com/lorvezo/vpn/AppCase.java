package com.lorvezo.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.event.AppBillingNotifier;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.listener.PushNotify;
import com.lorvezo.vpn.rmi.UserRegist;
import com.lorvezo.vpn.service.AppLifecycle;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.service.InitialService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.service.ProfileService;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import apiserver.ApiServer;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the API server stand-in, a clean app state per test, and waits on the app's threads. */
public abstract class AppCase {

    /**
     * Started once and kept across tests in this JVM; a test that stops the server sets this back
     * to null so that the next resetApp starts a new one.
     */
    public static ApiServer server;
    /**
     * Appended to the nanoTime so that two accounts made within the same clock tick still get
     * distinct e-mails.
     */
    static final AtomicInteger serial = new AtomicInteger();

    /** Robolectric keeps static state between tests: clear the app's singletons and Settings.Variable; start the stand-in. */
    @Before
    public void resetApp() throws Exception {
        for (Class<?> type : new Class<?>[]{Settings.Variable.class, ConfigService.class, AuthenService.class,
                NodeService.class, ProfileService.class, AppLifecycle.class, PushNotify.class, UserAuthNotifier.class,
                NodeLoadNotifier.class, NodePingNotifier.class, AppBillingNotifier.class, HttpClient.class}) {
            // getFields gives only public fields, so private statics of these classes keep their
            // values from the previous test.
            for (Field field : type.getFields()) {
                int mod = field.getModifiers();
                // Final fields cannot be set; threadPool and handler are skipped so that they
                // survive from one test to the next.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getName().equals("threadPool")
                        || field.getName().equals("handler")) continue;
                Class<?> t = field.getType();
                // set(null, null) on a primitive field throws, so primitives get a boxed zero;
                // only boolean, int, long and double are covered here.
                Object zero = t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                        : t == long.class ? (Object) 0L : t == double.class ? (Object) 0.0 : null;
                field.set(null, zero);
            }
        }
        // Set after the loop, which would otherwise clear them again; every test starts from
        // isReview true and status 4.
        Settings.Variable.isReview = true;
        VpnStatus.status.set(4);
        // AppLifecycle's public statics were just cleared, so the application is added again on
        // every test.
        AppLifecycle.getInstance().add(RuntimeEnvironment.getApplication());
        // The port comes from the system property apiserver.port, and is 18964 when that is unset.
        if (server == null) server = ApiServer.start(Integer.getInteger("apiserver.port", 18964));
    }

    /** The OneSignal stand-in keeps its observers in statics: forget this test's app, so that the next test's app is the only one. */
    @After
    public void forgetPushObservers() {
        // Both lists are cleared, even when the test added nothing to them.
        for (String observers : new String[]{"subscriptionObservers", "permissionObservers"}) {
            ((List<?>) ReflectionHelpers.getStaticField(OneSignal.class, observers)).clear();
        }
    }

    /** Initialises the app as LaunchActivity does (meta-data, config.db, the profile from the stand-in). */
    public static InitialService initApp() {
        InitialService initial = new InitialService(RuntimeEnvironment.getApplication());
        initial.init();
        if (!initial.getProfile()) fail("no profile from the API server stand-in");
        return initial;
    }

    /** A new e-mail account, registered and activated at the stand-in. */
    public static String newAccount(String password) throws Exception {
        String email = "user" + System.nanoTime() + "-" + serial.incrementAndGet() + "@apricot.example";
        UserRegist regist = new UserRegist();
        if (!regist.doSubmit(email, password) || regist.getResult() != 0) fail("not registered");
        // Opening the stream sends the GET that activates the account; the body is read to the end
        // and dropped.
        try (InputStream in = new URL(server.activationLink(email)).openStream()) {
            in.readAllBytes();
        }
        return email;
    }

    /** initApp(), then a new account logged in as UserLoginActivity leaves it. */
    public static String loggedIn() throws Exception {
        initApp();
        String email = newAccount("secret123");
        AuthenService auth = AuthenService.getInstance();
        // Logs in with the same password given to newAccount just above; the two must match.
        auth.save(auth.doEmailLogin(email, "secret123").getResult(), true);
        if (!AuthenService.isLogined()) fail("not logged in");
        return email;
    }

    /** Runs the main looper until the condition holds (background threads keep going meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s. The condition is checked after each idle, so one that already holds
        // returns without sleeping.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Tasks that background threads post to the main looper run only here; without this,
            // such conditions would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Sleeping 20 ms gives the background threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Runs core.VpnService as the host would and makes binding to it give its binder (Robolectric binds nothing itself). */
    public static ServiceController<VpnService> hostVpnService() {
        ServiceController<VpnService> host = Robolectric.buildService(VpnService.class).create();
        // bindService for this component now hands out vpnBinder of the created service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VpnService.class), host.get().vpnBinder);
        return host;
    }

    /** Waits for the app to ask the host to start core.VpnService for a node; returns that intent as the host hands it on, parcelled. */
    public static Intent vpnStartRequested() {
        Intent[] next = new Intent[1];
        // getNextStartedService consumes each queued intent; intents without a "node" extra are
        // dropped and the wait goes on.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && next[0].hasExtra("node"));
        // The round trip through a Parcel gives the service a copy, as a binder call would. Only
        // what survives parcelling reaches it.
        Parcel parcel = Parcel.obtain();
        next[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Lets the stand-in's answers to that endpoint through edit on their way to the app. */
    public static void serverAnswers(String endpoint, UnaryOperator<String> edit) {
        // HttpClient.httpClient is one of the statics that resetApp clears, so this edit lasts
        // only until the next test.
        HttpClient.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // Answers for other paths pass through unchanged.
            if (!chain.request().url().encodedPath().endsWith(endpoint)) return response;
            // The body arrives encrypted with CRYPT_KEY. It is decrypted here, edited, and
            // encrypted again with ApiServer.encrypt before the app sees it.
            String xml = DesBase64.decrypt(Settings.Variable.CRYPT_KEY, response.body().string());
            try {
                // string() has consumed the original body, so a new one is built.
                return response.newBuilder().body(ResponseBody.create(null, ApiServer.encrypt(edit.apply(xml)))).build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).build();
    }

    /** Waits for the app to start an activity, checks its class and returns the intent. */
    public static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        // The first activity started must be of the given class; any earlier start fails the
        // assert.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for the app to start the activity of that class and runs it as the host would. */
    public static <T extends Activity> T launched(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }
}
