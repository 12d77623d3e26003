/*
 * Finds the launcher activity by asking the package manager which activity answers MAIN/LAUNCHER
 * in this package, then launches it through AppRun.launch. It keeps following started activities
 * until none appears within 8 s, and reports the last one as the settled screen.
 */
package com.welviza.ipacoeruser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's MAIN/LAUNCHER activity as a phone would, follows the screens it
 * opens until one settles, prints that screen's visible texts and writes its screenshot to
 * target/start-screen.png. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRun.prepare();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity screen = AppRun.launch(main);
        System.out.println("started " + screen.getClass().getSimpleName());
        // Each followed activity becomes the current screen; a null from follow ends the loop.
        for (Activity next; (next = AppRun.follow(8000)) != null; screen = next) {
            System.out.println("  opened " + next.getClass().getSimpleName());
        }
        // The condition never holds, so this simply lets the looper and real time run for 1 s so
        // that late answers can draw.
        AppRun.waitFor(() -> false, 1000);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen " + screen.getClass().getSimpleName() + " shows:");
        for (String text : AppRun.visibleTexts(root)) System.out.println("  " + text);
        // The bitmap takes the decor view's laid-out size; the qualifiers give 360dp at xhdpi,
        // twice the baseline density, so it is 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The ipacoeruser.screenshot system property overrides the output path.
        File png = new File(System.getProperty("ipacoeruser.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
    }
}
