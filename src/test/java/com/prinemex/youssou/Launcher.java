package com.prinemex.youssou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts a player screen as Android would and shows it: not a test (its name does not end in
 * Test), run with
 * {@code mvn -q test -Dtest=Launcher -Dactivity=6ba226db5d [-Dscreenshot=screen.png]}.
 * The activity is one of 6ba226db5d (the default), bdf22855da, d066f62f50 and 30932cbb7a.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void launch() throws Exception {
        // The property is appended to a fixed prefix; a value not among the four screens makes
        // Class.forName throw ClassNotFoundException.
        String name = "com.prinemex.youssou.Audioplayer_1590395580_" + System.getProperty("activity", "6ba226db5d");
        AndroidSystem system = new AndroidSystem();
        system.bind(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        RecyclerView trackList = (RecyclerView) activity.findViewById(R.id.track_list);
        // False means the list still had no rows when the 10000 limit ran out.
        if (!system.runUntil(() -> trackList.getChildCount() > 0, 10000)) {
            throw new AssertionError(name + " shows no tracks");
        }
        system.settle();
        // Lets the next frame lay the list out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            // createBitmap throws IllegalArgumentException for a zero width or height, so this has
            // to come after the layout above.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
    }

    /** Prints the view tree: each view's class, id name and text. */
    private static void print(View view, String indent) {
        // Views without an id print none; getResourceEntryName throws Resources.NotFoundException
        // for an id that is not a resource.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Children print depth first, two spaces deeper per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
