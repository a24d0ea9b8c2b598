/*
 * Starts whichever activity the manifest declares as the launcher, on a 360 x 640 dp xhdpi screen.
 * It prints the toolbar title, every visible non-empty text and the visible menu items, then saves
 * a drawing of the whole window as a PNG. Native graphics mode is what makes drawing into the
 * bitmap produce real pixels. Nothing is asserted, so it fails only if a step throws.
 */
package com.belrorio.mailtemplates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (README: the start command), not a test of anything: it
 * resolves the manifest's MAIN/LAUNCHER activity, starts it under Robolectric, prints what the
 * screen shows and writes a picture of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the MAIN/LAUNCHER activity from the manifest. If none is
        // declared this returns null, and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());

        // The class is loaded by the name the intent carries. asSubclass throws if it is not an
        // Activity, and passing the launch intent gives the activity the same intent a launcher
        // would.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs work posted during setup, so the texts and menu are final before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.tTopBar);
        System.out.println("Title: " + toolbar.getTitle());
        printTexts(activity.getWindow().getDecorView());
        Menu menu = toolbar.getMenu();
        // Only visible items are printed, so items the activity hides do not appear in the output.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }

        View decor = activity.getWindow().getDecorView();
        // The window's size comes from the layout done during setup. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist, or the stream throws FileNotFoundException.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, in layout order. A view that is not VISIBLE is skipped
     * together with its whole subtree, so text inside hidden containers is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
