/*
 * Builds the splash activity, then keeps advancing the main looper and launching whatever activity
 * the current screen started, until a screen starts nothing. That final screen's decor view is
 * drawn into a bitmap and saved as a PNG named after the launch number and the activity's class.
 * Both launches run in one test with no reset between them, so the second sees the state the first
 * left.
 */
package in.co.fenrilor.fenrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import in.co.fenrilor.fenrilor.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: Robolectric as the phone. Launches the app twice on one install, as a user
 * would (BARCApplication, then the launcher SplashScreenActivity), following each activity the app
 * starts; prints the screen reached and writes its screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launch() throws Exception {
        // Called once before the loop, so the second launch inherits everything the first one
        // stored.
        TestSupport.reset();
        for (int launch = 1; launch <= 2; launch++) {
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();
            Intent next;
            do {
                // Advances the main looper clock by five seconds, running posted and delayed tasks
                // due in that window, so timed navigation such as a splash delay gets to fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                // getNextStartedActivity removes the intent it returns, and the loop ends once a
                // screen starts nothing within the five seconds.
                next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    // The next class is taken from the intent's component, so it expects an
                    // explicit intent naming an Activity subclass.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, next).setup().visible().get();
                }
            } while (next != null);
            String name = screen.getClass().getSimpleName();
            File png = new File("target/start-" + launch + "-" + name + ".png");
            System.out.println("Launch " + launch + " reached " + name + "; screenshot " + png);
            View view = screen.getWindow().getDecorView();
            // A decor view that was never laid out has width 0, and createBitmap rejects a zero
            // size, so it is forced to 480 by 800 first.
            if (view.getWidth() == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 480, 800);
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
