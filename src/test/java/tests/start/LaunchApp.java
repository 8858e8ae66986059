package tests.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way the launcher does (the manifest's Application class, then its
 * MAIN/LAUNCHER activity), follows the screens it opens on its own, and saves a screenshot of the
 * screen reached to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    /** The controller of the activity the latest launch settled on (to pause and resume it). */
    public static ActivityController<? extends Activity> shown;

    /** Starts the launcher and returns the activity the start settles on. */
    public static Activity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // the file provider keeps the folders of the first app it served; each test's app has its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertTrue("no launcher activity in the manifest", !found.isEmpty());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        shown = Robolectric.buildActivity(cls, main.setClassName(app, cls.getName())).setup();
        Activity activity = shown.get();
        for (int hops = 0; hops < 10; hops++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> nextCls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(nextCls, next).setup();
            activity = shown.get();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target"), name);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** The first list in v: v itself, or the first found among its children, depth first; null when none. */
    public static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The screen's title reads once on it (screenshot title.png), and tapping its title bar's back arrow closes it. */
    public static void titleThenBack(Activity screen, String title) throws Exception {
        screenshot(screen, title + ".png");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        org.junit.Assert.assertEquals(title, 1, found.size());
        org.junit.Assert.assertFalse(screen.isFinishing());
        found.clear();
        screen.getWindow().getDecorView().findViewsWithText(found, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("back left " + title + " open", screen.isFinishing());
    }

    @Test
    public void launchAndScreenshot() throws Exception {
        // -Dlaunch.email=... -Dlaunch.password=...: sign that account up and in first (the stand-in
        // service starts empty), so the start finds it signed in
        String email = System.getProperty("launch.email");
        if (email != null && !email.isEmpty()) {
            String password = System.getProperty("launch.password", "password-1");
            app.api.ApiClient client = app.core.ClientFactory.getApiClient();
            client.send(new app.protocol.ApiRequest("SIGN_UP").addParam("email", email).addParam("password", password), null);
            assertTrue("sign-in refused", client.send(new app.protocol.ApiRequest("LOGIN").addParam("email", email)
                    .addParam("password", password), null).isSuccess());
        }
        Activity reached = launch();
        assertNotNull(reached);
        File out = screenshot(reached, "launch.png");
        System.out.println("reached " + reached.getClass().getName() + ", screenshot: " + out.getAbsolutePath());
    }
}
