// The start: runs the app the way the device does, with the stand-ins of stubs/host. It places the
// contents of -Ddcim=FOLDER in the device's DCIM folder, grants the permissions the manifest asks
// for (as a user who allowed them), launches the manifest's launcher activity, lets the main looper
// and the app's threads run for -Dseconds=N (default 5), prints the texts on screen and writes a
// PNG of the window (-Dpng=FILE, default target/app-start.png). Not part of the test run:
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Ddcim=stubs/media
package com.dalnoren.videoedit.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        String from = System.getProperty("dcim");
        if (from != null && !from.isEmpty()) {
            Path source = Paths.get(from).toAbsolutePath();
            int placed = 0;
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = dcim.toPath().resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                        placed++;
                    }
                }
            }
            System.out.println("DCIM: " + placed + " files from " + source);
        }
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null)
            Shadows.shadowOf(app).grantPermissions(permissions);
        MediaHost.install();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null)
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent() != null ? launch.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(launch, 0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The main looper's clock follows the wall clock while the app's own threads run.
        long seconds = Long.getLong("seconds", 5);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + ":");
        printTexts(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File(System.getProperty("png", "target/app-start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
