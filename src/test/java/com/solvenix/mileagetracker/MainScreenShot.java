package com.solvenix.mileagetracker;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the web-service stand-in (stubs/) and the app from its launcher, and saves
 * what the first screen shows as a PNG,
 * to the file named by -Dscreenshot (default target/main-screen.png). Run it by name, e.g.
 * -Dtest=MainScreenShot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenShot {
    @Test
    public void captureFirstScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceStub stub = new ServiceStub(new File("target/stub-data"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        View view = main.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/main-screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stub.stop();
        System.out.println("saved " + file.getAbsolutePath() + " " + view.getWidth() + "x" + view.getHeight());
    }
}
