/*
 * Launches the app once under Robolectric, prints the texts of the screen that comes up, and
 * writes that screen to a PNG. Native graphics mode makes drawing produce real pixels rather than
 * an empty bitmap. It runs through Screens.launch, so it waits for the home screen's background
 * work before reading anything.
 */
package com.galnodor.schlock.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import comicserver.ComicServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: `mvn -q test -Dtest=StartApp` prints what the home screen shows and writes it to
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Only ComicServer is started here; unlike Screens.resetApp, the app's statics are left as
        // they are.
        ComicServer.start();
        Activity activity = Screens.launch();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screens.texts(activity)) {
            // A view's line breaks are printed as " / " so that each view stays on one output
            // line.
            System.out.println("  " + text.replace("\n", " / "));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is set because launch runs the
        // activity through setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
