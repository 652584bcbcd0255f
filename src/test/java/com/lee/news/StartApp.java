/*
 * Runs the app's launcher screen end to end in Robolectric against a local FeedServer, waiting
 * through Host until the list shows real rows. It then renders the window at 480 by 800 with
 * native graphics and writes out both its visible text and a PNG. Host.waitFor and Host.settle
 * supply the service runs and looper time the activity needs to load its content.
 */
package com.lee.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.news.activity.EditorialActivity;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start run (not a test: plain {@code mvn test} does not pick it up). Starts the feed
 * stand-in, lets Robolectric create NewsApplication and the launcher activity, does the host's
 * part, prints the texts the screen shows and writes target/start.png.
 * Run: {@code mvn -B -q test -Dtest=StartApp}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity so that the syncs Host runs find the server answering.
        FeedServer.ensureStarted();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Activity activity = Robolectric.buildActivity(EditorialActivity.class, launch).setup().get();
        Host.waitFor(() -> {
            ListView list = activity.findViewById(android.R.id.list);
            // More than two rows counts as content having arrived; the wait fails after 60 s.
            return list != null && list.getCount() > 2;
        }, 60000);
        // A further second lets late callbacks run before the screen is drawn.
        Host.settle(1000);

        View decor = activity.getWindow().getDecorView();
        // A fixed 480x800 measure and layout give the same size on every run and match the bitmap
        // drawn into below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        System.out.println("=== The screen shows:");
        printTexts(decor);
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are invisible or gone, and everything under them, are left out, so only text
        // that can actually show is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
