package com.dranolio.audiojoiner;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.dranolio.audiojoiner.stubs.Device;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The start: runs the app in Robolectric with the device stand-ins and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        screenshot(launch(), new File("target/start.png"));
    }

    // the device stand-ins, the permissions granted, MainActivity started and settled
    public static MainActivity launch() throws Exception {
        Device.install();
        shadowApp().grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    public static ShadowApplication shadowApp() {
        return org.robolectric.Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    // lets the main looper, background threads and started services run as on a device
    public static void settle() throws Exception {
        ShadowApplication shadow = shadowApp();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent service = shadow.getNextStartedService();
            if (service != null) Robolectric.buildService(AudioCreatorService.class, service).create().startCommand(0, 1);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    public static void screenshot(android.app.Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
