/*
 * Renders the Audio613038 launch screen off-device. It builds and resumes the activity, lets Host
 * finish the queued work, and lays the window out by hand. It then prints the visible texts,
 * button descriptions and visible toolbar menu titles, and draws the view tree into a PNG.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a launcher would, with Host playing Android's part for its services, then
 * prints what the screen shows and writes it to target/screen.png. Run on its own (see README);
 * the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio613038 activity = Robolectric.buildActivity(Audio613038.class).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        // 720x1280 pixels matches the configured w360dp-h640dp at xhdpi, which is 2 pixels per dp.
        // Measure and layout are called by hand so that draw has sizes to work with.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);

        System.out.println("---- screen ----");
        print(root);
        Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are left out, so the printout lists only what the toolbar would
            // offer.
            if (menu.getItem(i).isVisible()) {
                System.out.println("[menu] " + menu.getItem(i).getTitle());
            }
        }

        // The bitmap has the same size as the layout, so the whole decor view fits with nothing
        // cropped.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder is missing,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath() + " ----");
    }

    /**
     * Walks the tree depth-first, printing each parent before its children. A view that is
     * INVISIBLE or GONE hides its whole subtree. TextViews with empty text print nothing, and
     * image buttons print their content description in brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            System.out.println(((TextView)view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
