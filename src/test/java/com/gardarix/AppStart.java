package com.gardarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardarix.stubs.S6Unit;
import com.gardarix.stubs.S7Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: MainActivity under Robolectric, as Android starts it, with an S7
 * unit, a differential S7 unit and an S6 unit of the stand-in nearby, left to run a few seconds; then the texts on screen are printed and the screen is saved as target/screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        host.near(new S7Unit("00:3E:DD:54:E2:21", 120)::advertise);
        host.near(new S7Unit("00:3E:DD:62:9D:C1", 80)::advertise);
        host.near(new S6Unit("00:3E:DD:56:68:C2", 1, 7)::advertise);
        host.idle(Long.getLong("start.seconds", 5) * 1000);
        View screen = host.activity().getWindow().getDecorView();
        System.out.println("== On screen ==");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: target/screen.png ==");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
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
