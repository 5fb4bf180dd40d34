package in.co.fenrilor.fenrilor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared test steps: a fresh preference cache and a device id for each test, waiting for the
 * stand-in server's answers while the main looper runs, and reading the stand-in's outbox.
 */
public final class TestSupport {

    private static int emails;

    private TestSupport() {
    }

    /** Forgets the preferences that BARCSharedPrefs cached in a static field during an earlier test. */
    public static void reset() {
        try {
            Field cached = BARCSharedPrefs.class.getDeclaredField("mBarcSharedPrefs");
            cached.setAccessible(true);
            cached.set(null, null);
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
}
