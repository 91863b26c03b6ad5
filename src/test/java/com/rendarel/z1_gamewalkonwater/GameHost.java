/*
 * Drives MainActivity under Robolectric the way a phone would. The constructor builds and shows
 * the activity and hands its view a BitmapHolder surface. feed and read then send synthetic
 * accelerometer readings, advancing both the real clock and the main looper. The view's thread
 * draws into the holder's bitmap, and frame uses the holder's post count to catch a fresh picture.
 * attachSurface must follow every (re)creation of the view, and detachSurface must run before a
 * view is dropped; close does that at the end of a test.
 */
package com.rendarel.z1_gamewalkonwater;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for the game under Robolectric, and no more: it starts MainActivity, gives its
 * view a surface over a bitmap and calls the surface callbacks, feeds the accelerometer in real
 * time, taps the view, presses keys and saves frames. The walking signal generated here stands in
 * for a phone in a walking player's hand.
 */
class GameHost {
    /**
     * Size of the bitmap behind the surface, and of the frame reported to surfaceChanged and
     * getSurfaceFrame.
     */
    static final int WIDTH = 1920;
    static final int HEIGHT = 1080;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final SensorManager sensorManager;
    final Sensor accelerometer;
    mBView view;
    BitmapHolder holder;
    /**
     * Gait phase in radians; it runs on across calls, so a change of pace does not jump the
     * signal.
     */
    double phase;
    /**
     * Steps per second of the last still or walk command; 0 means still.
     */
    double pace;
    /**
     * nanoTime of the previous reading, 0 before the first, so the first reading adds no phase.
     */
    long lastRead;

    GameHost() {
        // the music asset is accepted as what it is, a track of 90 seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Only created here; the accelerometer is added to the shadow manager before the activity
        // is started and resumed.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // the phone's music volume stands at the middle of its range
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // postCreate gets no saved state. visible attaches the window so the view is found by id
        // in attachSurface.
        controller.start().postCreate(null).resume().visible();
        attachSurface();
    }

    mBView.mBThread thread() {
        return view.getThread();
    }

    /** Gives the current view its surface, as the window does once the layout is shown. */
    void attachSurface() {
        view = activity.findViewById(R.id.myBV_id);
        holder = new BitmapHolder();
        try {
            // Sets the private field surfaceHolder of the view's thread so it draws into the
            // bitmap holder. Reflective failures become unchecked, so the constructor fails at
            // once.
            Field field = mBView.mBThread.class.getDeclaredField("surfaceHolder");
            field.setAccessible(true);
            field.set(view.getThread(), holder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Created, then changed, the order a window reports a new surface in.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    }

    /** Takes the surface away, as the window does when the view goes. */
    void detachSurface() {
        // Clearing view makes a second detach do nothing, so back followed by close destroys the
        // surface once.
        if (view != null) {
            view.surfaceDestroyed(holder);
            view = null;
        }
    }

    /** The phone held still for the given seconds. */
    void still(double seconds) {
        feed(seconds, 0);
    }

    /** Real steps at the given pace for the given seconds. */
    void walk(double seconds, double stepsPerSecond) {
        feed(seconds, stepsPerSecond);
    }

    /**
     * The end is on the real clock. Each read sleeps about 10 ms, so the phone reads at most about
     * 100 times a second.
     */
    private void feed(double seconds, double stepsPerSecond) {
        pace = stepsPerSecond;
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            read();
        }
    }

    /** One reading of the phone at the last command's pace; the gait's phase follows the clock. */
    private void read() {
        long now = System.nanoTime();
        if (lastRead != 0) {
            // Example: at a pace of 1.65 and 10 ms between readings, phase grows by 2π * 1.65 *
            // 0.01 = 0.104 rad.
            phase += 2 * Math.PI * pace * (now - lastRead) / 1e9;
        }
        lastRead = now;
        // a phone held still reads gravity alone
        float[] values = pace == 0 ? new float[] {0, 0, 9.81f} : new float[] {
                (float) (0.6 * Math.sin(phase / 2)),
                (float) (0.3 * Math.sin(phase + 1)),
                (float) (9.81 + 2.5 * Math.sin(phase))};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(now).setValues(values).build());
        // Advances both clocks after each reading, so event timestamps and the game's own time
        // move together.
        pass(10);
    }

    /** Lets the given milliseconds go by, on the real clock and on the main looper's. */
    static void pass(long ms) {
        try {
            // The real sleep gives the drawing thread time. An interrupt is kept as the thread's
            // flag and the call goes on.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // SystemClock.sleep advances Robolectric's clock, and idle then runs every main-looper
        // task that has come due.
        SystemClock.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(float x, float y) {
        // Down at t and up 50 ms later at the same point make a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void key(int keyCode) {
        // Down then up through the activity, as the volume keys reach it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    void back() {
        activity.onBackPressed();
        // Only a finishing activity is paused and loses its surface; otherwise back leaves the
        // game running.
        if (activity.isFinishing()) {
            controller.pause();
            detachSurface();
        }
    }

    void pause() {
        controller.pause();
    }

    /** The activity comes back: its old view goes and the new one gets a surface. */
    void resume() {
        // The old view's surface goes before resume, and attachSurface afterwards looks the view
        // up again by id, because the resumed activity has a new view with a new thread.
        detachSurface();
        controller.resume();
        attachSurface();
    }

    /**
     * Copies the first frame drawn wholly after this call, or the last one while nothing draws.
     * The phone goes on reading meanwhile.
     */
    Bitmap frame() {
        // The frame in progress at the call may have started earlier, so two posts are awaited.
        // After 500 ms the bitmap is taken as it stands.
        int target = holder.posted + 2;
        long end = System.nanoTime() + 500_000_000L;
        while (holder.posted < target && System.nanoTime() < end) {
            read();
        }
        // Copying under the holder's lock excludes any drawing that locks the same holder.
        synchronized (holder) {
            return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Saves the frame on another thread while the phone goes on reading. */
    File shot(String name) throws Exception {
        Bitmap frame = frame();
        // Relative to the working directory of the test run.
        File file = new File("target/frames", name + ".png");
        file.getParentFile().mkdirs();
        FutureTask<Boolean> writer = new FutureTask<>(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                return frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        });
        // The PNG is written on another thread while read keeps feeding the sensor. get then
        // rethrows any write failure.
        new Thread(writer).start();
        while (!writer.isDone()) {
            read();
        }
        writer.get();
        return file;
    }

    int volume() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    boolean musicPlaying() {
        // Short-circuits, so isPlaying is never called without media or on a finishing activity.
        return MainActivity.mMediaAvailable && !activity.isFinishing() && MainActivity.mMediaPlayer.isPlaying();
    }

    String state() {
        String state;
        // A finishing activity is reported before its thread is touched.
        if (activity.isFinishing()) {
            return "left";
        }
        mBView.mBThread thread = thread();
        // The first true flag wins: intro, finished, fallen, walking, then standing.
        if (thread.showingIntro) {
            state = "intro";
        } else if (thread.levelFinished) {
            state = "finished";
        } else if (thread.fallen) {
            state = "fallen";
        } else if (thread.walkingMode) {
            state = "walking";
        } else {
            state = "standing";
        }
        // Locale.ROOT fixes the decimal point, whatever the default locale is.
        return String.format(Locale.ROOT, "%s frameIndex=%d bandLevels[2]=%.3f music=%s volume=%d", state,
                thread.frameIndex, mMFile.bandLevels[2], musicPlaying() ? "on" : "off", volume());
    }

    /** Stops the drawing thread at the end of a run. */
    void close() {
        detachSurface();
    }

    /** A surface over a bitmap, paced like a 60 Hz display. */
    static class BitmapHolder implements SurfaceHolder {
        /**
         * One bitmap serves every frame; each lockCanvas wraps it again, so frames overwrite each
         * other.
         */
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        /**
         * Incremented by the thread that posts and read by frame on the test thread, hence
         * volatile.
         */
        volatile int posted;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The dirty rectangle is ignored, and the canvas always covers the whole bitmap.
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
