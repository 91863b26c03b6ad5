/*
 * Plays the game end to end through GameHost. Each test builds a fresh host and drives it with
 * still spells, walking at set paces, taps and keys. It then checks the view thread's fields, the
 * music and volume, the saved profile and pixels of captured frames. walkPastFrame and stillUntil
 * advance in one-second real-time slices until a state is reached, with caps so a stalled game
 * fails instead of hanging. tearDown closes the host and resets MainActivity's static profile
 * fields, which would otherwise carry over into the next test.
 */
package com.rendarel.z1_gamewalkonwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

/** The player's jobs, each run through MainActivity as the game is played. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Null until a test creates it; tearDown checks for that.
     */
    private GameHost host;

    @After
    public void tearDown() {
        // A test that failed before creating its host leaves nothing to close.
        if (host != null) {
            host.close();
        }
        // the profile statics outlive one game; the next one starts from the defaults
        MainActivity.userUnits = 0;
        MainActivity.userGender = 1;
        MainActivity.userHeight = 162.5;
        MainActivity.userWeight = 59.5;
        MainActivity.userAge = 24;
        MainActivity.userSensitivity = 2;
    }

    private static File profile() {
        // The profile file in the application's files directory, which the game reads at start and
        // writes when it is absent.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile.txt");
    }

    private static boolean near(int pixel, int r, int g, int b) {
        // Each colour channel may differ by up to 11; alpha is not compared.
        return Math.abs(Color.red(pixel) - r) < 12 && Math.abs(Color.green(pixel) - g) < 12
                && Math.abs(Color.blue(pixel) - b) < 12;
    }

    /** Holds still until the intro is over, then walks steadily past frame 78. */
    private void walkPastFrame(int frame) {
        host.still(3);
        // At most 30 one-second walks at 1.65 steps per second, stopping as soon as the frame is
        // reached.
        for (int i = 0; i < 30 && host.thread().frameIndex < frame; i++) {
            host.walk(1, 1.65);
        }
        assertTrue(host.thread().frameIndex >= frame);
    }

    /** Holds still until the animation, drawn frame by frame, has reached a state; at most 10 s. */
    private void stillUntil(BooleanSupplier reached) {
        // At most ten one-second still spells, checked after each one.
        for (int i = 0; i < 10 && !reached.getAsBoolean(); i++) {
            host.still(1);
        }
        assertTrue(reached.getAsBoolean());
    }

    @Test
    public void startWritesTheDefaultProfileAndShowsTheIntro() throws Exception {
        // Deleting the profile first makes the game write its default one.
        profile().delete();
        host = new GameHost();
        // Gives the main looper 300 ms to run whatever the start posted.
        GameHost.pass(300);

        // The first six values are the defaults tearDown restores, in the order units, gender,
        // height, weight, age and sensitivity.
        assertEquals("0,1,162.5,59.5,24,2,1,0", new String(Files.readAllBytes(profile().toPath()), StandardCharsets.UTF_8));
        mBView.mBThread thread = host.thread();
        assertTrue(thread.showingIntro);
        assertTrue(shadowOf(host.sensorManager).hasListener(thread));
        assertTrue(host.musicPlaying());
        Bitmap frame = host.frame();
        // A third of the way from just below the text line down to the bottom of the canvas, at
        // the centre column.
        float smileyY = (float) (thread.lineEndY + thread.textSize + (thread.canvasHeight - thread.lineEndY - thread.textSize) * 0.3333);
        assertTrue(near(frame.getPixel(GameHost.WIDTH / 2, (int) smileyY), 249, 219, 43));
        assertTrue(near(frame.getPixel((int) thread.speakerIconBox.centerX(), (int) thread.speakerIconBox.centerY()), 250, 250, 250));
        assertTrue(near(frame.getPixel(GameHost.WIDTH - 10, GameHost.HEIGHT - 10), 52, 59, 69));
    }

    @Test
    public void startReadsTheLastProfileLine() throws Exception {
        // Two profile lines; the values read back below are those of the second one.
        Files.write(profile().toPath(), "0,1,162.5,59.5,24,2,1,0\n1,0,180.0,80.5,30,5,1,0".getBytes(StandardCharsets.UTF_8));
        host = new GameHost();

        mBView.mBThread thread = host.thread();
        assertEquals(1, thread.unitSystem);
        assertEquals(0, thread.profileGender);
        assertEquals(180.0, thread.profileHeight, 0);
        assertEquals(80.5, thread.profileWeight, 0);
        assertEquals(30, thread.age);
        assertEquals(5, thread.profileSensitivity);
        // sensitivity 5 is the 1.0 threshold without the adaptive mode
        assertEquals(1.0, thread.threshold, 0);
        assertFalse(thread.adaptiveMode);
    }

    @Test
    public void holdingStillEndsTheIntroAndShowsTheWater() {
        host = new GameHost();
        host.still(3);

        mBView.mBThread thread = host.thread();
        assertFalse(thread.showingIntro);
        assertFalse(thread.walkingMode);
        Bitmap frame = host.frame();
        assertTrue(near(frame.getPixel((int) thread.bodyRect.centerX(), (int) thread.bodyRect.centerY()), 255, 140, 0));
        assertTrue(near(frame.getPixel(thread.trackStartX + 5, thread.topRowY0), 250, 250, 250));
        assertTrue(near(frame.getPixel(GameHost.WIDTH - 5, thread.topRowY2), 250, 250, 250));
        assertTrue(near(frame.getPixel(GameHost.WIDTH - 5, thread.bottomRowY2), 250, 250, 250));
    }

    @Test
    public void steadyStepsMoveTheWalkerAndStandingMovesNothing() {
        host = new GameHost();
        // Five still seconds leave the walker at frame 0, so stillness alone moves nothing.
        host.still(5);
        mBView.mBThread thread = host.thread();
        assertEquals(0, thread.frameIndex);
        assertFalse(thread.walkingMode);

        host.walk(15, 1.65);
        assertTrue(thread.walkingMode);
        assertFalse(thread.fallen);
        assertTrue(thread.frameIndex > 150);
        // 1.65 steps per second is 1.65 * 1.023 = 1.688 steps per 31 samples, which lies inside
        // the range checked.
        assertTrue(mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765);
        assertTrue(thread.bodyRect.left > 0);
        assertTrue(thread.bufferIndex > 10);
        assertTrue(near(host.frame().getPixel((int) thread.bodyRect.centerX(), (int) thread.bodyRect.centerY()), 255, 140, 0));
    }

    @Test
    public void walkingOffPaceFallsThroughTheTopWall() {
        host = new GameHost();
        walkPastFrame(100);
        // 2.3 steps per second is 2.353 steps per 31 samples; its gap to 1.688 is 0.394, under
        // MAX_JUMP, so the cadence follows the new pace.
        host.walk(8, 2.3);

        mBView.mBThread thread = host.thread();
        assertTrue(thread.fallen);
        assertTrue(thread.alertTop);
        assertFalse(thread.alertBottom);
        // The fall animation is drawn frame by frame; its wall colour is checked only once
        // phaseFourActive is reached.
        stillUntil(() -> thread.phaseFourActive);
        Bitmap frame = host.frame();
        assertTrue(near(frame.getPixel(GameHost.WIDTH - 5, thread.topRowY2), 250, 0, 0));
        assertTrue(near(frame.getPixel((int) thread.arcBounds.right, (int) thread.arcBounds.centerY()), 250, 250, 250));
    }

    @Test
    public void stoppingFallsThroughTheBottomWallAndTheRestartIconStartsAgain() {
        host = new GameHost();
        walkPastFrame(30);
        mBView.mBThread thread = host.thread();
        // Standing still after frame 30 is what makes the walker fall.
        stillUntil(() -> thread.phaseFourActive);
        assertTrue(thread.fallen);
        assertTrue(thread.alertBottom);

        // A tap in the centre restarts the level: frame, position and flags return to their start
        // values and the music starts again from its beginning.
        host.tap(GameHost.WIDTH / 2f, GameHost.HEIGHT / 2f);
        assertFalse(thread.fallen);
        assertFalse(thread.phaseFourActive);
        assertFalse(thread.alertBottom);
        assertEquals(0, thread.frameIndex);
        assertEquals(0, thread.bodyRect.left, 0);
        assertTrue(host.musicPlaying());
        assertTrue(MainActivity.mMediaPlayer.getCurrentPosition() < 500);
        host.walk(8, 1.65);
        assertTrue(thread.walkingMode);
        assertFalse(thread.fallen);
        assertTrue(thread.frameIndex > 26);
    }

    @Test
    public void reachingTheEndShowsTheFootstepsThenTheBadgeThatOpensTheStore() {
        host = new GameHost();
        host.still(3);
        mBView.mBThread thread = host.thread();
        // Up to 110 one-second walks, stopping as soon as the level is finished.
        for (int i = 0; i < 110 && !thread.levelFinished; i++) {
            host.walk(1, 1.65);
        }
        assertTrue(thread.levelFinished);
        assertFalse(thread.fallen);
        stillUntil(() -> thread.cycleCount > 1);
        assertFalse(thread.badgeShown);

        // The first tap only shows the badge and starts no activity; the second, in the centre,
        // opens a view intent.
        host.tap(100, 100);
        assertTrue(thread.badgeShown);
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());
        // Gives the drawing thread 200 ms to draw the badge before the frame is taken.
        GameHost.pass(200);
        assertTrue(near(host.frame().getPixel(thread.xBubble + 5, thread.yBubble + 5), 0, 0, 0));
        assertTrue(near(host.frame().getPixel(5, 5), 250, 250, 250));

        host.tap(GameHost.WIDTH / 2f, GameHost.HEIGHT / 2f);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void theSpeakerPausesAndPlaysTheMusicAndStrikesTheIcon() {
        host = new GameHost();
        mBView.mBThread thread = host.thread();
        // A point 4 px left of and 5 px above the line's end; it is checked to be not near the
        // colour before muting and near it after.
        int strikeX = thread.lineEndX - 4;
        int strikeY = thread.lineEndY - 5;
        GameHost.pass(200);
        assertFalse(near(host.frame().getPixel(strikeX, strikeY), 250, 250, 250));

        host.tap(thread.speakerIconX, thread.speakerIconY);
        assertFalse(thread.musicOn);
        assertFalse(host.musicPlaying());
        GameHost.pass(200);
        assertTrue(near(host.frame().getPixel(strikeX, strikeY), 250, 250, 250));

        host.tap(thread.speakerIconX, thread.speakerIconY);
        assertTrue(thread.musicOn);
        assertTrue(host.musicPlaying());
    }

    @Test
    public void theVolumeKeysChangeTheMusicStream() {
        host = new GameHost();
        // The volume starts from the 7 set by GameHost, so two steps up give 9 and one down gives
        // 8.
        host.key(KeyEvent.KEYCODE_VOLUME_UP);
        host.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(9, host.volume());
        host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(8, host.volume());
        // true means the activity consumes the volume key itself.
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void pauseStopsEverythingResumeBringsItBackAndBackLeaves() {
        host = new GameHost();
        host.still(3);
        mBView.mBThread first = host.thread();

        host.pause();
        // Pausing removes the sensor listener, releases the wake lock and stops the music.
        assertFalse(shadowOf(host.sensorManager).hasListener(first));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(host.musicPlaying());
        Bitmap paused = host.frame();
        GameHost.pass(300);
        // Two frames 300 ms apart are pixel-identical, so nothing draws while paused.
        assertTrue(paused.sameAs(host.frame()));

        host.resume();
        mBView.mBThread second = host.thread();
        // A resume brings a new view thread, which must be registered again for the sensor.
        assertTrue(second != first);
        assertTrue(shadowOf(host.sensorManager).hasListener(second));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.musicPlaying());
        // The new thread begins with its intro again, and three still seconds end it.
        host.still(3);
        assertFalse(second.showingIntro);

        host.back();
        assertTrue(host.activity.isFinishing());
    }
}
