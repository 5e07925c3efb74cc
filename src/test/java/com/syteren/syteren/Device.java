package com.syteren.syteren;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the game under Robolectric, and no more: a 1280x720 landscape screen that
 * the game's SurfaceView draws into, taps, Back, pause and resume, screenshots, toasts, and the
 * app's saved preferences kept in a file between runs as a device's storage would keep them.
 * onDestroy is never called: the game ends its process there.
 */
public class Device {
    public static final int WIDTH = 1280, HEIGHT = 720;
    private static final String PREFS = "MainActivity";

    public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    public final List<String> toasts = new ArrayList<>();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ReentrantLock frame = new ReentrantLock();
    private boolean resumed = true;

    /** The surface: lockCanvas hands out a canvas over the screen bitmap, clipped to the dirty rect. */
    private class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Canvas canvas = new Canvas(screen);

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            frame.lock();
            canvas.save();
            if (dirty != null)
                canvas.clipRect(dirty);
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas c) {
            canvas.restore();
            frame.unlock();
        }
    }

    private Device() throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Surface surface = new Surface();
        ShadowSurfaceView view = Shadow.extract(MainActivity.surfaceView);
        Field holder = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        holder.setAccessible(true);
        holder.set(view, surface);
        MainActivity.surfaceView.surfaceCreated(surface);
    }

    /** Loads the saved preferences from the file, when it exists, and starts MainActivity. */
    public static Device start(File prefs) throws IOException, ReflectiveOperationException {
        if (prefs != null && prefs.exists()) {
            Properties p = new Properties();
            try (Reader r = new FileReader(prefs, java.nio.charset.StandardCharsets.UTF_8)) {
                p.load(r);
            }
            SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            for (String k : p.stringPropertyNames())
                e.putString(k, p.getProperty(k));
            e.commit();
        }
        return new Device();
    }

    public void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        MainActivity.surfaceView.dispatchTouchEvent(down);
        MainActivity.surfaceView.dispatchTouchEvent(up);
        idle();
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public void pause() {
        controller.pause();
        resumed = false;
        idle();
    }

    public void resume() {
        controller.resume();
        resumed = true;
        idle();
    }

    /** Lets real time pass while the main looper runs, so that posted toasts show. */
    public void waitMs(long ms) {
        waitUntil(() -> false, ms);
    }

    /** Polls the condition, running the main looper in between; false when the time ran out. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() >= end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (toasts.size() < ShadowToast.shownToastCount()) {
            String text = ShadowToast.getTextOfLatestToast();
            toasts.add(text);
            System.out.println("toast: " + text);
        }
    }

    /** Writes the screen as it was last drawn to a PNG file. */
    public void shot(File png) throws IOException {
        Bitmap copy;
        frame.lock();
        try {
            copy = screen.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            frame.unlock();
        }
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The app leaves the screen as Android has it do before its process goes: paused, unless it
     * is already, and stopped. Then its preferences are written to the file for the next run.
     */
    public void close(File prefs) throws IOException {
        if (resumed)
            pause();
        controller.stop();
        idle();
        savePrefs(prefs);
    }

    /** Writes the app's preferences to the file, for the next run to load. */
    private void savePrefs(File prefs) throws IOException {
        Properties p = new Properties();
        for (Map.Entry<String, ?> e : RuntimeEnvironment.getApplication()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet())
            p.setProperty(e.getKey(), String.valueOf(e.getValue()));
        File dir = prefs.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (Writer w = new FileWriter(prefs, java.nio.charset.StandardCharsets.UTF_8)) {
            p.store(w, "saved preferences");
        }
    }
}
