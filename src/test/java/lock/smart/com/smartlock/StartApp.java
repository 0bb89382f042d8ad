/*
 * Builds SplashActivity under Robolectric, then keeps taking the next intent the app asked to
 * start and builds that activity from it, so the last one built is the screen left showing. A lock
 * is placed in range before anything is built. The final screen's texts are printed, and its decor
 * view is drawn into a bitmap and written out as a PNG.
 */
package lock.smart.com.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import lock.smart.com.smartlock.activity.SplashActivity;
import standin.StandInLock;

/**
 * Starts the app as Android does, from its launcher activity SplashActivity, and follows each
 * activity it starts, with one stand-in lock in range and the update feed pointed at the stand-in
 * server. Prints the screen that shows and saves it as target/screen.png. Run:
 * mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        // Placed before any activity exists, so the lock is already in range at the app's first
        // step.
        StandInLock.placeInRange(new StandInLock(MAC, SERIAL));
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling for the splash duration lets any start the splash screen delays fire before the
        // loop looks for started intents.
        idle(SplashActivity.SPLASH_SCREEN_TIME);
        Intent started;
        // getNextStartedActivity hands out each recorded intent once. The loop ends only when the
        // newest screen starts nothing more.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // The intent itself is passed so the new activity receives its extras.
            screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
            idle(SplashActivity.SPLASH_SCREEN_TIME);
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(decor));
        // Uses the decor's laid-out size after setup(). A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only an explicit intent carries a component. An implicit one would give null here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
