package com.jalvator.laca;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvator.laca.activities.MainActivity;
import com.jalvator.laca.activities.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (see README): the stand-in server runs, and MainActivity is launched as Android
 * would launch it, following its redirect to the welcome screen when nobody is signed in. A PNG
 * of each screen shown is saved under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        Activity screen = launch(MainActivity.class, null);
        if (screen.isFinishing()) {
            screen = follow(screen, WelcomeActivity.class);
        }
        save(screen);
    }

    private static void save(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = "target/screen-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
