/*
 * Launches the app once and dumps what it shows. Texts are printed by walking the decor view depth
 * first and skipping anything hidden. The screen is captured by drawing the decor view into an
 * ARGB_8888 bitmap, which works because native graphics mode is on, and the bitmap is then written
 * as a PNG.
 */
package mag.com.example.bluetoothwidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would (README): the host creates the manifest's providers, then
 * starts MainActivity from its launcher intent. Prints the texts on the screen and saves a
 * screenshot to target/main-screen.png. Run only by name: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Acquiring a client for this authority makes the host create that provider; the client is
        // closed right away because only the creation is needed.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("mag.com.example.bluetoothwidget.androidx-startup").close();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains posted work so that the views are laid out and filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // This depends on the decor view having been laid out, since createBitmap throws when the
        // width or height is zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative, so it resolves against the working directory. A PNG ignores the
        // quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden subtree is pruned in one step.
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return;
        }
        // Empty texts are skipped so that only visible words are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
