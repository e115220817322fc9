/*
 * Groups independent helpers. The static ones hide the soft keyboard, convert dp to pixels, format
 * milliseconds as mm:ss and turn a view into a pulsing map marker. compressImage is an instance
 * method, so it needs an object to call. pulseMarker uses convertDpToPixel for its icon size; the
 * other helpers stand alone.
 */
package utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Small helpers shared by the screens: keyboard, units, time text, the marker pulse and image
 * compression.
 */
public class Utilities {

    /**
     * Longest side, in pixels, of the copy that compressImage writes.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token still identifies the window, so the
        // keyboard is hidden either way.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int convertDpToPixel(Context context, int dp) {
        // Rounded rather than truncated: at density 1.5, 25 dp gives 37.5, which becomes 38.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * 185000 gives "03:05".
     */
    public static String formatMillis(int millis) {
        // Integer division drops partial seconds, and minutes are not wrapped into hours: 3600000
        // gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Draws the view as the marker's icon, then fades the marker out and in, each cycle lasting
     * duration ms, for as long as the marker is shown.
     */
    public static void pulseMarker(Context context, GoogleMap map, View view, final Marker marker, long duration) {
        // The icon is drawn at 40 by 28 dp. measure and layout must run with these exact sizes
        // before draw, because the view is never attached to a window.
        int width = convertDpToPixel(context, 40);
        int height = convertDpToPixel(context, 28);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

        // REVERSE makes each cycle run from 1 to 0.3 and back again, and INFINITE repeats it; no
        // reference to the animator is kept.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.3f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Writes a JPEG copy of the image at path, scaled down so that its longer side is at most
     * MAX_IMAGE_SIDE, into the app's Jaguar folder, and returns the copy's path. A file that cannot
     * be read or written gives the source path back.
     */
    public String compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Sample sizes are powers of two. For a 4000 by 3000 image, 4000/1 and 4000/2 exceed 1024
        // but 4000/4 = 1000 does not, so sampleSize is 4 and the copy is 1000 by 750. An
        // unreadable file leaves the bounds at -1, so the loop stops at 1 and the full decode
        // below returns null.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "Jaguar");
        folder.mkdirs();
        // The timestamp in the name makes each call write a new file; earlier copies are not
        // removed.
        File file = new File(folder, "compressed_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 80 of 100. try-with-resources closes the stream even when compress fails.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return file.getAbsolutePath();
    }
}
