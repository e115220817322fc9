/*
 * Opens whichever activity the manifest marks as launcher, lets it run for about two seconds, then
 * prints every visible text and writes a PNG of its window under target/screenshots. The activity
 * is found by an ACTION_MAIN plus CATEGORY_LAUNCHER query limited to the app's package, so the
 * entry screen is never named in the code. printTexts walks the view tree depth first from the
 * window's decor view.
 */
package com.calnovia.jaguar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user opens it, with Robolectric as the host: the launcher activity of the
 * manifest, against the backend stand-in if it runs. Prints the texts on screen and saves a PNG.
 * Not part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

  @Test
  public void launch() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // get(0) takes the first match. If the manifest declares no launcher activity, this throws
    // IndexOutOfBoundsException.
    ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    @SuppressWarnings("unchecked")
    Class<Activity> launcherClass = (Class<Activity>) Class.forName(info.activityInfo.name);
    // setup() runs create, start, postCreate, resume and visible, so the window is laid out before
    // the wait below.
    Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
    // Two seconds for the screen's network calls and images, the clock moving with them.
    for (int i = 0; i < 100; i++) {
      // idleFor moves the main looper's clock 20 ms and runs what falls due. The real sleep lets
      // network threads actually progress, so both clocks advance together.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }

    View root = activity.getWindow().getDecorView();
    System.out.println("Screen of " + launcherClass.getSimpleName() + ":");
    printTexts(root);
    // The size comes from the layout done during setup. A decor view of zero width or height would
    // make createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/screenshots/" + launcherClass.getSimpleName() + ".png");
    // The folder is made relative to the working directory, and the result of mkdirs is not
    // checked.
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so Android ignores the quality argument of 100.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // isShown is false when this view or any ancestor is not visible, so returning here skips the
    // whole hidden subtree.
    if (!view.isShown()) {
      return;
    }
    // EditText is a TextView, so typed field contents print too, while empty views print nothing.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
