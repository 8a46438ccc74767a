package com.pritafen.android.icomiks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric, with the
 * bookstore replacement running, prints what the first screen shows and saves a PNG of the window
 * to target/start-screen.png. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class StartApp {
    // A 7-inch screen at medium density, the qualifiers' size: tall enough for the banner and both grids of the featured page
    private static final int WIDTH = 600, HEIGHT = 1024;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Bookstore replacement at " + AppTestRunner.server().url());
        final View root = activity.getWindow().getDecorView();
        try {
            // Lays the window out as a screen would, so that the image views ask for their pictures, and lets the
            // clock run on: Volley's image loader hands each picture over 100 ms after it has come.
            AppTestRunner.waitUntil(() -> {
                layOut(root);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return storefrontShown(activity);
            });
        } catch (AssertionError e) {
            System.out.println("The storefront did not fill in time.");
        }
        layOut(root);
        System.out.println("First screen: " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
    }

    /** The banner shown with its picture, every banner's link, and four books a grid, each with title and cover. */
    private static boolean storefrontShown(Activity activity) {
        ViewFlipper banners = (ViewFlipper) activity.findViewById(R.id.banner_flipper);
        if (banners == null || !came((ImageView) banners.getCurrentView(), R.drawable.banner_default)) return false;
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (((NetworkImageView) banners.getChildAt(i)).getImageURL() == null) return false;
        }
        for (int id : new int[] {R.id.new_gridview_1, R.id.new_gridview_2, R.id.featured_gridview_1, R.id.featured_gridview_2}) {
            GridView grid = (GridView) activity.findViewById(id);
            if (grid.getAdapter().getCount() < 4 || grid.getChildCount() < 4) return false;
            for (int i = 0; i < grid.getChildCount(); i++) {
                CharSequence title = ((TextView) grid.getChildAt(i).findViewById(R.id.cover_title)).getText();
                if (title.length() == 0 || title.toString().equals(activity.getString(R.string.str_title))) return false;
                if (!came((ImageView) grid.getChildAt(i).findViewById(R.id.cover_image), R.drawable.ic_default_cover)) return false;
            }
        }
        return true;
    }

    /** True when the network image view shows a picture from its link, not its placeholder. */
    private static boolean came(ImageView view, int placeholder) {
        Drawable shown = view == null ? null : view.getDrawable();
        return shown instanceof BitmapDrawable && ((NetworkImageView) view).getImageURL() != null
                && !((BitmapDrawable) shown).getBitmap().sameAs(
                        ((BitmapDrawable) view.getContext().getDrawable(placeholder)).getBitmap());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof NetworkImageView && ((NetworkImageView) view).getImageURL() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": the image at "
                    + URI.create(((NetworkImageView) view).getImageURL()).getPath());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": an image "
                    + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
