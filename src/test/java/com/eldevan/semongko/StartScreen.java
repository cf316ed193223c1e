/*
 * Loads a screen class by name, opens it through ScreenHost and prints its title, list rows,
 * player texts and control states, read from the host's views. It then draws the window's decor
 * view into a bitmap and writes it as a PNG. The host stays open until all reads and the
 * screenshot are done, and is closed last.
 */
package com.eldevan.semongko;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen under Robolectric, prints what it shows and
 * saves a screenshot as target/screen-NAME.png. Run by the README's start command; the normal test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the audio player screen is used.
        String name = System.getProperty("screen", "Audioplayer_1606535487_9cea56cfbf");
        Class<? extends AndromoActivity> screenClass =
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AndromoActivity.class);
        ScreenHost<? extends AndromoActivity> host = new ScreenHost<>(screenClass);
        System.out.println("Screen: " + host.screen.getTitle());
        RecyclerView list = host.list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row's state text is empty for most tracks and is then left out of the printed
            // line.
            String state = host.rowText(i, R.id.track_row_state);
            System.out.println("  " + (i + 1) + ". " + host.rowText(i, R.id.track_row_title) + " - "
                    + host.rowText(i, R.id.track_row_description) + (state.isEmpty() ? "" : " [" + state + "]"));
        }
        System.out.println("Now playing: " + host.text(R.id.track_title) + "  " + host.text(R.id.time_current)
                + " / " + host.text(R.id.time_total) + ", seek bar " + (host.seekBar().isEnabled() ? "on" : "off"));
        // A visible play button means playback is paused, so the printed label names the button
        // shown.
        System.out.println("Buttons: " + (host.shown(R.id.play) ? "play" : "pause") + ", stop, previous, next; shuffle "
                + host.menuItem(R.id.shuffle_mode_on).isChecked() + ", repeat "
                + (host.menuItem(R.id.repeat_mode_off).isChecked() ? "off" : host.menuItem(R.id.repeat_mode_single).isChecked() ? "one" : "all"));
        System.out.println("Screenshot: " + screenshot(host.screen.getWindow().getDecorView(), name));
        host.close();
    }

    private static String screenshot(View view, String name) throws IOException {
        // Sized from the laid-out decor view; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
