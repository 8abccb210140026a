/*
 * Stand-in for the phone: the app runs under Robolectric, and this class does what the device
 * would. It starts the app from the launcher entry of its manifest (or from any intent, resolved
 * through the manifest's filters), runs the main looper while the app's background work finishes,
 * starts each screen the app asks for, pauses and stops the one below it, and ends the ones that
 * finish. As on a phone, a screen it starts is laid out in its first frame before any answer of the
 * background work the screen started comes back: the AsyncTasks started while the screen is set up
 * and drawn the first time are held, then handed on in their order. Intents for other apps
 * (browser, home screen, share chooser) are kept in outside; the home-screen intent also pauses
 * and stops the top screen, as the home screen comes to the front.
 * Like a screen, it draws the top window whenever it has changed, so the map asks for its tiles.
 * It also saves a PNG of the screen. At power-on it creates the content providers of the manifest, as
 * the system does when it starts the app's process.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class Device {

    private static final long STEP_MS = 50;

    /** Screens from the bottom to the top of the task. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Intents the app sent to other apps. */
    public final List<Intent> outside = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Bitmap frame;

    @SuppressWarnings("unchecked")
    public Device() {
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The user accepts the permissions the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps the app's icon: the MAIN/LAUNCHER activity of the manifest. */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Sends an intent to the app as another app would, and waits until the screens settle. */
    public Activity open(Intent intent) {
        start(intent);
        return settle();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the app until condition holds; false when it doesn't within timeoutMs of the device's
     * clock, which each step moves by STEP_MS while at least as much real time passes.
     */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
        }
    }

    /** Runs the app until it has started no screen for a second. */
    public Activity settle() {
        int quiet = 0;
        while (quiet < 1000 / STEP_MS) {
            quiet = step() ? 0 : quiet + 1;
        }
        return top();
    }

    /** Lets STEP_MS pass on the clock and the main looper; true when the screens changed. */
    public boolean step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
        draw();
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
            changed = true;
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                end(screens.remove(i));
                ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
                if (top != null && stopped.remove(top)) {
                    top.restart().resume().windowFocusChanged(true);
                }
                changed = true;
            }
        }
        return changed;
    }

    private void draw() {
        Activity top = top();
        if (top == null || top.isFinishing()) {
            return;
        }
        View root = top.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0 && root.isDirty()) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Presses the back key on the top screen. */
    public void back() {
        top().onBackPressed();
        step();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = null;
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            name = intent.getComponent().getClassName();
        } else if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            outside.add(intent);
            // The home screen comes to the front: the app's top screen is paused and stopped.
            ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)
                    && top != null && !top.get().isFinishing() && stopped.add(top)) {
                top.pause().stop();
            }
            return;
        }
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = screens.size() - 1; i >= 0; i--) {
                    if (screens.get(i).get().getClass() == screen) {
                        while (screens.size() > i) {
                            end(screens.remove(screens.size() - 1));
                        }
                        break;
                    }
                }
            }
            ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (below != null && !below.get().isFinishing() && !stopped.contains(below)) {
                below.pause();
                screens.add(setUp(screen, intent));
                below.stop();
                stopped.add(below);
            } else {
                screens.add(setUp(screen, intent));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a screen up to visible and runs its first frame, while the AsyncTasks started meanwhile
     * wait; they then go to AsyncTask's serial executor, where execute() would have put them.
     */
    private ActivityController<? extends Activity> setUp(Class<? extends Activity> screen, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            return controller;
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        }
    }

    private void end(ActivityController<? extends Activity> screen) {
        if (!stopped.remove(screen)) {
            screen.pause().stop();
        }
        screen.destroy();
    }

    /** Saves the top screen, with the dialog shown over it if any, as a PNG. */
    public File screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
