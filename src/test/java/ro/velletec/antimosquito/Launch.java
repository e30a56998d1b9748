/*
 * Finds the app's launcher activity through the package manager, runs it under Robolectric on a
 * phone-sized screen, draws its decor view into a bitmap and writes that bitmap as a PNG, so the
 * screen can be viewed without a device.
 */
package ro.velletec.antimosquito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: opens the launcher activity the way Android does, on a phone-sized
 * screen, and saves what its window shows to target/screen.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp-xxhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is the one the home screen would fire; its component names the
        // activity class, which is loaded by reflection and checked to be an Activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out with a real size before it is drawn.
        View window = Robolectric.buildActivity(launcher, intent).setup().get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing only produces pixels because the class runs in native graphics mode.
        window.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
