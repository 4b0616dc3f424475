/*
 * Runs the single launch method through JUnit, so that Robolectric's runner sets up the Android
 * sandbox first, and turns the result into a process exit code. launch reuses LaunchTest.launch to
 * start the screen. It reads the title and the visible rows from the live views, then draws the
 * whole window into a bitmap that it saves as PNG.
 */
package com.garvevik.scary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher intent, prints what the
 * screen shows and writes a picture of it to target/screen.png. Not a test: it asserts nothing and
 * surefire does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Any failure gives exit code 1, so a calling script notices it; the traces were already
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Audio93780 activity = LaunchTest.launch(new ServiceHost());
        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only rows laid out on screen, not every adapter item, so a long
        // list prints only its visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view has its laid-out size here, and the class's NATIVE graphics mode makes
        // draw render real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The path is relative to the working directory; Files.write throws if its target folder
        // does not exist.
        File file = new File("target/screen.png");
        Files.write(file.toPath(), png.toByteArray());
        System.out.println("Screen: " + file.getPath());
    }
}
