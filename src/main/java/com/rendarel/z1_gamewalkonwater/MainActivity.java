/*
 * Hosts a full-screen game view: onCreate stores screen size, dpi and status-bar height in static
 * fields, prepares a one-shot sound from the assets and loads or creates a comma-separated user
 * profile in internal storage. Each onResume inflates the layout again, takes the view's thread,
 * hands it this activity, registers it for accelerometer events, starts it, takes a wake lock and
 * starts the sound; onPause undoes these and releases the player only when the activity is
 * finishing. Back presses step through flags held on the thread before the default back behaviour
 * runs.
 */
package com.rendarel.z1_gamewalkonwater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MainActivity extends Activity {

    /**
     * Both are replaced on every onResume, because the layout is inflated there, so onPause and
     * onBackPressed act on the thread from the latest resume.
     */
    private mBView mainView;
    private mBView.mBThread viewThread;

    /**
     * Fetched once in onCreate; the wake lock itself is made anew on each resume and released on
     * each pause, so acquire and release stay paired.
     */
    private PowerManager mPowerMan;
    private PowerManager.WakeLock mWakeLock;

    private SensorManager mSensorManager;

    /**
     * Static, so these keep the values from the most recently created instance for as long as the
     * process lives.
     */
    static int screenWidth, screenHeight, statusBarHeight;
    static double dpiX, dpiY;

    /**
     * Gates every player call in onPause and onResume; onCreate sets it only after every setup
     * step has succeeded.
     */
    static boolean mMediaAvailable;
    static MediaPlayer mMediaPlayer;

    // defaults
    static int userUnits = 0, userGender = 1, userAge = 24, userSensitivity = 2, displayMode = 1;
    /**
     * These match fields 3 and 4 of the default profile line written below, so a first run shows
     * the same values whether or not the file is read.
     */
    static double userHeight = 162.50d, userWeight = 59.50d;

    static int lastSavedValue = 0;

    // called when the activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before any content view is set, which here happens later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mPowerMan = (PowerManager) getSystemService(POWER_SERVICE);

        // get the screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // getting the physical display size information
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // Index 0 holds the horizontal dpi and index 1 the vertical dpi.
        double[] dpi = getDpi(displayMetrics);
        dpiX = dpi[0];
        dpiY = dpi[1];

        statusBarHeight = getStatusBarHeight(this);

        // init the media player; one left by an instance that was recreated without finishing
        // is released first
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            // open the sound file from the assets
            AssetFileDescriptor afd = getResources().getAssets().openFd("mm.ogg");
            // The offset and length are needed because the asset is a slice of the package file;
            // openFd only works for assets stored uncompressed.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // play only one time
            mMediaPlayer.setLooping(false); // play sound once
            // Synchronous prepare, so the player is ready to start as soon as onResume runs.
            mMediaPlayer.prepare();
            mMediaAvailable = true;
        } catch (Exception e) {
            // Instead of failing to start, let's just
            // not play anything.
        }

        // read the user profile
        try {
            File internalStorageDir = getFilesDir();
            if (!internalStorageDir.exists()) {
                // create the app data directory
                internalStorageDir.mkdirs();
            }

            File profileFile = new File(internalStorageDir, "profile.txt");

            if (profileFile.exists()) {

                // read the profile; only the last line is used
                try (BufferedReader br = new BufferedReader(new FileReader(profileFile))) {
                    String line;
                    String[] words;

                    // If the file is empty the loop never runs, words[0] stays null and parseInt
                    // throws, which the outer catch absorbs and the defaults remain; a bad field
                    // part way through leaves the fields before it already updated.
                    words = new String[8];
                    // Each line overwrites words, so only the last line's values survive.
                    while ((line = br.readLine()) != null) {
                        words = line.split(",");
                    }

                    userUnits = Integer.parseInt(words[0]);
                    userGender = Integer.parseInt(words[1]);
                    userHeight = Double.parseDouble(words[2]);
                    userWeight = Double.parseDouble(words[3]);
                    userAge = Integer.parseInt(words[4]);
                    userSensitivity = Integer.parseInt(words[5]);
                }

            } else {

                // no profile file exists, create a default one
                FileWriter profileWriter = new FileWriter(profileFile, true);
                // Append mode on a file that does not exist yet simply creates it; the static
                // defaults already equal these values, so the file is not read back.
                profileWriter.write("0,1,162.5,59.5,24,2,1,0");
                profileWriter.close();
            }
        } catch (Exception e) {
            // Any I/O or parse failure is only printed; startup goes on with whatever values the
            // static fields hold.
            e.printStackTrace();
        }
    }

    // open the Play Store page of another app
    public void openPlayStore() {
        String appLink = "https://play.google.com/store/apps/details?id=com.rendarel.stepsmagic";
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
            // If no app can open the URL, the exception is swallowed and nothing happens.
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    // get the height of the Status Bar
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, which sends control to
        // the estimate.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            // resource not found, so estimate it from the screen density
            float density = resources.getDisplayMetrics().density;
            // For example, a density of 2.0 gives ceil(24 * 2.0) = 48 pixels on Marshmallow or
            // later and ceil(25 * 2.0) = 50 before it.
            return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * density);
        }
    }

    // gets the device's actual dpi, falling back to the density dpi
    // when the reported x/y dpi are out of the expected range
    public static double[] getDpi(DisplayMetrics metrics) {

        double densityDpi = metrics.densityDpi;
        double xdpi = metrics.xdpi;
        double ydpi = metrics.ydpi;

        double[] dpi = new double[2];

        // Each density bucket accepts the reported xdpi and ydpi only if both lie strictly inside
        // that bucket's window; for example densityDpi 320 with xdpi 294.9 and ydpi 295.7 returns
        // those two values, but xdpi 160 on the same device falls through and returns [320, 320].
        if (densityDpi == 160.0d) { // "mdpi"

            if (xdpi < 200.0d && ydpi < 200.0d && xdpi > 140.0d && ydpi > 140.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 240.0d) { // "hdpi"

            if (xdpi < 280.0d && ydpi < 280.0d && xdpi > 200.0d && ydpi > 200.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 320.0d) { // "xhdpi"

            if (xdpi < 400.0d && ydpi < 400.0d && xdpi > 280.0d && ydpi > 280.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 480.0d) { // "xxhdpi"

            if (xdpi < 560.0d && ydpi < 560.0d && xdpi > 400.0d && ydpi > 400.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 640.0d) { // "xxxhdpi"

            if (xdpi < 720.0d && ydpi < 720.0d && xdpi > 560.0d && ydpi > 560.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 120.0d) { // "ldpi"

            if (xdpi < 140.0d && ydpi < 140.0d && xdpi > 100.0d && ydpi > 100.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi == 140.0d) {

            // A bucket of 140 uses the window 120 to 160 exclusive.
            if (xdpi < 160.0d && ydpi < 160.0d && xdpi > 120.0d && ydpi > 120.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi > 160.0d && densityDpi < 240.0d) { // between "mdpi" and "hdpi"

            // Densities between named buckets, such as 213, use the window bounded by the two
            // neighbouring buckets, here 160 to 240.
            if (xdpi < 240.0d && ydpi < 240.0d && xdpi > 160.0d && ydpi > 160.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi > 240.0d && densityDpi < 320.0d) { // between "hdpi" and "xhdpi"

            if (xdpi < 320.0d && ydpi < 320.0d && xdpi > 240.0d && ydpi > 240.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi > 320.0d && densityDpi < 480.0d) { // between "xhdpi" and "xxhdpi"

            if (xdpi < 480.0d && ydpi < 480.0d && xdpi > 320.0d && ydpi > 320.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }

        } else if (densityDpi > 480.0d && densityDpi < 640.0d) { // between "xxhdpi" and "xxxhdpi"

            if (xdpi < 640.0d && ydpi < 640.0d && xdpi > 480.0d && ydpi > 480.0d) {
                dpi[0] = xdpi;
                dpi[1] = ydpi;
                return dpi;
            }
        }

        // Also reached directly when densityDpi fits no branch, such as 100 or 800, which return
        // [100, 100] and [800, 800].
        dpi[0] = densityDpi;
        dpi[1] = densityDpi;
        return dpi;
    }


    // what to do when app is paused
    @Override
    protected void onPause() {
        // pause game logic

        super.onPause();

        // unregister the accelerometer
        mSensorManager.unregisterListener(viewThread);

        // The listener is removed before the thread is paused, the reverse of the order used in
        // onResume.
        viewThread.doPause();

        mWakeLock.release();
        if (mMediaAvailable) {
            // Pausing keeps the playback position, so the start call in onResume continues from
            // there.
            mMediaPlayer.pause();  // pause the sound
        }

        // if the activity is finishing, stop and release the media player
        if (isFinishing()) {

            if (mMediaAvailable) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        }
    }

    // what to do when app is resumed
    @Override
    protected void onResume() {
        // resume game logic

        super.onResume();

        // Inflating here means each resume builds a new view and therefore a new thread to
        // register and start.
        setContentView(R.layout.activity_main);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mainView = findViewById(R.id.myBV_id);
        viewThread = mainView.getThread();
        viewThread.setApp(this);

        // register the accelerometer
        mSensorManager.registerListener(viewThread, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        // Started only after the thread is registered for accelerometer events.
        viewThread.doStart();

        // Created fresh on each resume so that the release in onPause always pairs with this
        // acquire.
        mWakeLock = mPowerMan.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Stopwatch");
        mWakeLock.acquire();
        if (mMediaAvailable) {
            mMediaPlayer.start(); // start media play
        }

        // keep the screen on while the game is running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // handle the Volume Up and Volume Down button presses
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key even if the volume change throws, so the default volume
        // handling does not also run; the music stream is changed and the system volume slider is
        // shown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignored) {
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignored) {
            }
            return true;
        } else {
            // Every other key gets the platform's default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    // intercept back button press
    @Override
    public void onBackPressed() {
        // step back through the game's open screens before leaving the app
        if (viewThread.finished) {
            // The branches are checked in order and the first matching flag wins, so each press
            // performs exactly one step.
            viewThread.saveProfile();
        } else if (viewThread.profileSaving) {
            viewThread.saveProfile2();
        } else if (viewThread.resetPending) {

            // Each of resetFlag3, resetFlag6, chartHidden, resetFlag8 and resetFlag9 is cleared
            // and resetFlag2 set, so the next press lands here; for example, with resetFlag3 set,
            // press one clears it and press two calls resumeState, unless resetFlag7 is set, which
            // takes one more press to clear. If resetPending is set but none of these flags are,
            // the press does nothing.
            if (viewThread.resetFlag2) {
                if (viewThread.resetFlag7) {
                    viewThread.resetFlag7 = false;
                } else {
                    viewThread.resumeState();
                }
            }
            else if (viewThread.resetFlag3) {
                viewThread.resetFlag3 = false;
                viewThread.resetFlag2 = true;
            }
            else if (viewThread.resetFlag6) {
                viewThread.resetFlag6 = false;
                viewThread.resetFlag2 = true;
            }
            else if (viewThread.chartHidden) {
                viewThread.chartHidden = false;
                viewThread.resetFlag2 = true;
            }
            else if (viewThread.resetFlag8) {
                viewThread.resetFlag8 = false;
                viewThread.resetFlag2 = true;
            }
            else if (viewThread.resetFlag9) {
                viewThread.resetFlag9 = false;
                viewThread.resetFlag2 = true;
            }
        } else if (viewThread.locked) {
            viewThread.leaveLockedState();
        } else if (viewThread.avatarPending) {
            viewThread.cancelAvatar();
        } else {
            // Reached only when none of the thread's flags is set, so only then does a back press
            // leave the activity.
            super.onBackPressed(); // else regular behavior
        }
    }
}
