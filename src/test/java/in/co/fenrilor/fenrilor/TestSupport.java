package in.co.fenrilor.fenrilor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.MoreFragment;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Shared test steps: a fresh preference cache and a device id for each test, waiting for the
 * stand-in server's answers while the main looper runs, and reading the stand-in's outbox.
 */
public final class TestSupport {

    private static int emails;

    private TestSupport() {
    }

    /**
     * Forgets what an earlier test left in static fields: the preferences that BARCSharedPrefs
     * cached, and FileProvider's folders (each test has its own temporary folders).
     */
    public static void reset() {
        try {
            Field cached = BARCSharedPrefs.class.getDeclaredField("mBarcSharedPrefs");
            cached.setAccessible(true);
            cached.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until every AsyncTask queued so far has ended. Call it at a test's end:
     * the executor is shared by the whole run, and a task left waiting for an answer that this
     * test's looper never delivers would hold up every later test's tasks.
     */
    public static void finishBackgroundWork() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil("background tasks", done::get);
    }

    /** The databases opened and not closed (the collector forgets a leaked one after a while). */
    public static long openDatabases() throws ReflectiveOperationException {
        Field active = SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
        active.setAccessible(true);
        Map<?, ?> databases = (Map<?, ?>) active.get(null);
        synchronized (databases) {
            return databases.keySet().stream().filter(db -> ((SQLiteDatabase) db).isOpen()).count();
        }
    }

    /** Volley's dispatcher threads that are still running (a queue that is not stopped keeps them). */
    public static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    /** An e-mail address that no earlier test of this run has used. */
    public static String newEmail(String name) {
        return name + "." + System.nanoTime() + "." + (++emails) + "@example.org";
    }

    /** The secret (the body's last word) of the newest mail to this address with this subject, or null. */
    public static String lastMail(String email, String subject) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stub.outbox")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] parts = lines.get(i).split("\t");
            if (parts.length == 3 && parts[0].equalsIgnoreCase(email) && parts[1].equals(subject)) {
                String[] words = parts[2].trim().split(" ");
                return words[words.length - 1];
            }
        }
        return null;
    }

    /**
     * Signs a verified user in on this device through the login (and, when asked, OTP) screens,
     * then opens home with the stand-in's data dates already stored (data downloaded earlier), so
     * its start-up ends with the notifications.
     */
    public static HomeScreenActivity home(String email, Intent intent) {
        try {
            HomeScreenTest.signIn(email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        provider.setWSRDate("04/27/2024 10:00:00 AM");
        provider.setMyPageDate("04/27/2024 09:30:00 AM");
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    /** Signs in, then opens More and its Change password screen, as a user does. */
    public static HomeScreenActivity changePassword(String email) {
        HomeScreenActivity home = home(email, null);
        home.mTabHost.setCurrentTabByTag(MoreFragment.MORE_FRAGMENT);
        waitUntil("More", () -> home.findViewById(R.id.btn_change_password) != null);
        home.findViewById(R.id.btn_change_password).performClick();
        waitUntil("change password", () -> home.findViewById(R.id.edt_old_password) != null);
        return home;
    }

    /** The stand-in's log lines (method, host+path, status, body) of the requests to this endpoint so far. */
    public static List<String> requests(String endpoint) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("stub.outbox")).resolveSibling("server.log"),
                    StandardCharsets.UTF_8).stream().filter(l -> l.contains("/" + endpoint)).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
