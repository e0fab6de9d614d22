/*
 * Replaces the base class's server before any activity exists, so every request the app makes goes
 * to the new base URL. The launcher activity is then resolved and set up. Once its card grid is
 * visible, one laid-out decor view is both walked for texts and drawn into a bitmap.
 */
package com.smart.box;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start. Starts the content-server stand-in (on -Dport, else any free
 * port), opens the launcher activity pointed at it, waits for the home screen, prints the texts
 * shown and saves target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The inherited server is stopped so that only the new one answers. With no port property,
        // start(0) takes any free port, and useBaseUrl points the app at the address start
        // returns.
        server.stop();
        server = new contentserver.ContentServer(CATALOGUE);
        useBaseUrl(server.start(Integer.getInteger("port", 0)));
        System.out.println("content server: " + baseUrl);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity that answers the launcher intent; if none is declared it
        // throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> ((GridLayout) activity.findViewById(R.id.gl_main)).getVisibility() == View.VISIBLE);

        // layout must run before getWidth and getHeight are read, because Bitmap.createBitmap
        // throws IllegalArgumentException for a width or height of zero.
        layout(activity);
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to target/home.png");
    }

    private static void printTexts(View view) {
        // isShown is false under any hidden ancestor, so a hidden view and its whole subtree are
        // skipped; empty texts are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
