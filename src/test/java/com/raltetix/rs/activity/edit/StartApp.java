/*
 * Builds an Intent from -Dextras, launches AutoConnActivity with it, prints the visible texts of
 * its window, saves a PNG of the window and prints the operator log. Only the wait for Connect is
 * checked, and its failure is caught, so the run does not fail on app behaviour.
 */
package com.raltetix.rs.activity.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the app from the launcher against the stand-in server, prints the
 * texts on screen and writes target/start.png. Extras: -Dextras=name=value,... (true/false are booleans;
 * serveraddr defaults to the stand-in server).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent extras = new Intent();
        // An unset property splits into one empty pair and is skipped. "usb=true,conncode=123456"
        // gives a boolean and a string, and "a=b=c" gives key a with value "b=c".
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && (kv[1].equals("true") || kv[1].equals("false"))) {
                extras.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv.length == 2) {
                extras.putExtra(kv[0], kv[1]);
            }
        }
        // The server address is filled in only when at least one extra was given; with none, the
        // app is launched without serveraddr.
        if (extras.getExtras() != null && !extras.hasExtra("serveraddr")) {
            extras.putExtra("serveraddr", "127.0.0.1:" + server.port());
        }
        final AutoConnActivity activity = launch(extras);
        try {
            // waitFor signals a timeout as an AssertionError; catching it lets the dump and
            // screenshot still be made.
            waitFor(() -> activity.connectButton.isEnabled());
        } catch (AssertionError e) {
            System.out.println("(Connect is not enabled in this start)");
        }
        View root = activity.getWindow().getDecorView().getRootView();
        print(root);
        // createBitmap throws for a zero width or height, so the window must have been laid out by
        // launch. NATIVE graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png; server log:\n" + operator("log"));
    }

    /**
     * Walks the tree depth first; a view that is INVISIBLE or GONE hides its whole subtree.
     * Buttons and edit fields are TextViews too, so their labels and contents are printed as well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isEnabled() ? "" : "(disabled) ") + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
