package cz.dornetix.isport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import billing.Billing;
import cd.Api;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.LoginManager;
import cz.dornetix.stub.StubServer;
import fd.CacheManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the start and the tests share: one stand-in server for the run, started before the app's
 * Application is created so that the app reads its address from the first moment on, and booting
 * screens as Android does.
 */
public abstract class AppTestBase {

    static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("isport.server", server.getUrl());
        }
    }

    /**
     * Each test is a fresh install in a fresh process: Robolectric gives each its own files and
     * preferences, and the app's in-memory singletons are dropped here.
     */
    @Before
    public void freshInstall() throws Exception {
        server.reset();
        final Field instance = Api.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            final Field database = Api.class.getDeclaredField("database");
            database.setAccessible(true);
            final Api.Database open = (Api.Database) database.get(instance.get(null));
            if (open != null) {
                open.close();
            }
        }
        forget(Api.class, "instance", null);
        forget(LoginManager.class, "user", null);
        forget(LoginManager.class, "loaded", false);
        forget(Billing.class, "instance", null);
        CacheManager.clearAll();
    }

    static void forget(Class<?> type, String field, Object value) throws Exception {
        final Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Boots the activity of the manifest's launcher intent, as the launcher does. */
    static Activity launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        return boot(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static Activity boot(Intent intent) throws Exception {
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Lets background loads finish and their results reach the main thread, with the main thread's
     * clock moving on so that animations and delayed work run.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(backgroundBusy() ? 50 : 2);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether a background load is running: a worker thread of the app's executors, of AsyncTask, a
     * plain thread or of the stand-in server that works or sleeps, not one that waits for work.
     */
    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            final Thread thread = entry.getKey();
            final String name = thread.getName();
            final StackTraceElement[] stack = entry.getValue();
            final boolean sleeping = stack.length > 0 && "sleep".equals(stack[0].getMethodName())
                    || stack.length > 1 && "sleep".equals(stack[1].getMethodName());
            if ((thread.getState() == Thread.State.RUNNABLE || sleeping) && thread != Thread.currentThread()
                    && (name.startsWith("AsyncLoadTask") || name.startsWith("AsyncTask") || name.startsWith("pool-") || name.startsWith("Thread-"))) {
                return true;
            }
        }
        return false;
    }

    /** Settles until the condition holds, for work that takes longer on a slow machine. */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /**
     * Lets about a second of frames reach the screen: scrolling and other animated views move on
     * only as the window is drawn.
     */
    static void drawFrames(Activity activity) {
        final View window = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in through the app's own sign-in path: the login screen that the activity has just
     * opened, the stand-in sign-in page with an account of stubs/data/auth/accounts.json, back to
     * the login screen that loads the user.
     */
    static void signIn(Activity from, String email, String password) throws Exception {
        final Intent loginIntent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        final Intent pageIntent = Shadows.shadowOf(login.get()).getNextStartedActivityForResult().intent;
        final Activity page = boot(pageIntent);
        final List<EditText> fields = new ArrayList<>();
        final List<Button> buttons = new ArrayList<>();
        collect(page.getWindow().getDecorView(), fields, buttons);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        buttons.get(0).performClick();
        settle();
        assertTrue(page.isFinishing());
        login.pause();
        Shadows.shadowOf(login.get()).receiveResult(pageIntent, Shadows.shadowOf(page).getResultCode(),
                Shadows.shadowOf(page).getResultIntent());
        login.resume();
        settle();
        assertTrue(login.get().isFinishing());
    }

    static void collect(View view, List<EditText> fields, List<Button> buttons) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields, buttons);
            }
        }
    }

    /** Sends what the newsroom or a user's other device would send to the stand-in server. */
    static String post(String path, String json) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The array under key in a stand-in data file. */
    static JSONArray data(String path, String key) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/" + path)), StandardCharsets.UTF_8)).getJSONArray(key);
    }

    /** The title (or name) of each item. */
    static List<String> titles(JSONArray items) throws Exception {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            out.add(item.getString(item.has("title") ? "title" : "name"));
        }
        return out;
    }
}
