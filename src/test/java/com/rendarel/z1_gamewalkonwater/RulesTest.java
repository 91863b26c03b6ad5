/*
 * Checks the game rules frame by frame or call by call, on the real activity built under
 * Robolectric. setUp starts the game thread and leaves it past the intro. The frame checks then
 * set the thread's public fields directly and invoke its private draw step through reflection. The
 * remaining tests call the estimate and formatting methods with fixed inputs and compare the
 * results with worked values.
 */
package com.rendarel.z1_gamewalkonwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the jobs rest on, one frame or one call at a time: the pace band of each section,
 * the fall on stopping, the restart, and the step and stride estimates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class RulesTest {
    private mBView view;
    private mBView.mBThread thread;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(GameHost.WIDTH, GameHost.HEIGHT, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        // Building the activity through setup() runs its whole lifecycle, so the view and its
        // thread exist before the surface size is set and the game is started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(R.id.myBV_id);
        thread = view.getThread();
        thread.setSurfaceSize(GameHost.WIDTH, GameHost.HEIGHT);
        thread.doStart();
        // Cleared after doStart so that every test begins its frames with showingIntro off.
        thread.showingIntro = false;
    }

    /**
     * doDraw is private, so it is reached by reflection; each call runs exactly one frame of game
     * logic against the off-screen canvas.
     */
    private void draw() throws Exception {
        Method doDraw = mBView.mBThread.class.getDeclaredMethod("doDraw", Canvas.class);
        doDraw.setAccessible(true);
        doDraw.invoke(thread, canvas);
    }

    /** One walking frame at the given position and level; true when the walker falls. */
    private boolean fallsAt(int frameIndex, double level, boolean restingMode) throws Exception {
        // The outcome flags are reset before the frame so that the returned value and the alert
        // flags reflect only this frame and not an earlier call.
        thread.fallen = false;
        thread.alertTop = false;
        thread.alertBottom = false;
        thread.walkingMode = true;
        thread.frameIndex = frameIndex;
        thread.restingMode = restingMode;
        // Slot 2 of bandLevels is the pace value the frame reads; writing it here stands in for
        // the step engine.
        mMFile.bandLevels[2] = level;
        draw();
        return thread.fallen;
    }

    @Test
    public void eachSectionHasItsPaceBand() throws Exception {
        // before frame 78 any pace goes
        assertFalse(fallsAt(50, 2.5, false));
        assertFalse(fallsAt(77, 0.5, false));
        // up to frame 260 the band is 1.43..1.965
        assertFalse(fallsAt(100, 1.5, false));
        assertFalse(fallsAt(259, 1.9, false));
        // Each falling case is followed by a check of which alert was raised, so an over-pace fall
        // and an under-pace fall can be told apart.
        assertTrue(fallsAt(100, 2.0, false));
        assertTrue(thread.alertTop);
        assertTrue(fallsAt(100, 1.4, false));
        assertTrue(thread.alertBottom);
        // from frame 260 on it narrows to 1.63..1.765
        assertFalse(fallsAt(300, 1.7, false));
        assertTrue(fallsAt(300, 1.8, false));
        assertTrue(thread.alertTop);
        // Frame 260 is tested at the low edge to show that the narrower band already applies on
        // that frame.
        assertTrue(fallsAt(260, 1.6, false));
        assertTrue(thread.alertBottom);
        // reaching the threshold on pace finishes instead
        assertFalse(fallsAt(thread.levelThreshold, 1.7, false));
        assertTrue(thread.levelFinished);
    }

    @Test
    public void stoppingFallsOnlyOnceTheFirstStrideIsDone() throws Exception {
        // In resting mode, frames up to 25 do not fall and frame 26 does, and that fall counts as
        // under-pace.
        assertFalse(fallsAt(25, 1.7, true));
        assertTrue(fallsAt(26, 1.7, true));
        assertTrue(thread.alertBottom);
        assertFalse(thread.alertTop);
        // early in a stride the walker slides first, late in one it goes straight to phase two
        assertTrue(thread.slidePhase);
        // Setting counter to 24 places the walker late in a stride, which skips the slide and goes
        // straight to phase two.
        thread.counter = 24;
        thread.slidePhase = false;
        assertTrue(fallsAt(30, 1.7, true));
        assertTrue(thread.phaseTwoActive);
        assertFalse(thread.slidePhase);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN event goes straight to the thread's touch handler, with no move or
        // up event.
        thread.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void theRestartIconStartsTheGameAsAtTheFirstStart() throws Exception {
        // Making the walker fall first and then setting every progress field to a non-zero value
        // lets the checks below show that the restart zeroes each one.
        assertTrue(fallsAt(500, 2.5, false));
        thread.levelStrides = 19;
        thread.counter = 6;
        thread.originX = 500;
        thread.scrollX = 300;
        thread.bufferIndex = 40;
        thread.started = false;
        float centreX = GameHost.WIDTH / 2f;
        float centreY = GameHost.HEIGHT / 2f;

        // the icon takes taps only once phase four shows it
        tap(centreX, centreY);
        assertTrue(thread.fallen);
        thread.slidePhase = false;
        thread.phaseTwoActive = false;
        thread.phaseFourActive = true;
        // and only inside its square
        tap(centreX + thread.boardSize / 8f + 2, centreY);
        assertTrue(thread.fallen);

        tap(centreX, centreY);
        assertFalse(thread.fallen);
        assertFalse(thread.phaseFourActive);
        assertFalse(thread.walkingMode);
        assertFalse(thread.alertTop || thread.alertBottom || thread.levelFinished);
        assertEquals(0, thread.frameIndex);
        // levelStrides is compared with a zero delta because it is a double.
        assertEquals(0, thread.levelStrides, 0);
        assertEquals(0, thread.counter);
        assertEquals(0, thread.scrollX);
        assertEquals(0, thread.bufferIndex);
        assertEquals(0, thread.bodyRect.left, 0);
        assertTrue(thread.started);
    }

    @Test
    public void aStrideUnderWayCountsHalfOnceItIsPastItsMiddle() {
        // With 12 or fewer frames into a stride nothing is added, and from 13 on half a stride is
        // added. For example, 3 full strides at counter 25 give 3.5.
        assertEquals(0, thread.addPartialStride(0, 0), 0);
        assertEquals(0, thread.addPartialStride(0, 12), 0);
        assertEquals(0.5, thread.addPartialStride(0, 13), 0);
        assertEquals(3.5, thread.addPartialStride(3, 25), 0);
    }

    @Test
    public void theStepLengthFollowsTheProfileAndThePace() {
        // 162.5 cm at the usual pace: about 0.415 of the height
        assertEquals(0.674, thread.stepLengthFor(1.6, 0), 0.01);
        assertTrue(thread.stepLengthFor(2.2, 0) > thread.stepLengthFor(1.6, 0));
        assertTrue(thread.stepLengthFor(2.8, 1) > thread.stepLengthFor(2.8, 0));
        // frequencies outside the measured range are clamped
        assertEquals(thread.stepLengthFor(9, 0), thread.stepLengthFor(3.5, 0), 0);
        assertTrue(thread.pickGenderFactor(0) > thread.pickGenderFactor(1));
    }

    /** Feeds the step engine blocks of 7 samples 33 ms apart for the given seconds. */
    private static double[] feed(double seconds, double stepsPerSecond, Random shake) {
        // Only the result of the last block is returned; earlier blocks only build up the engine's
        // history.
        double[] result = null;
        // Rows hold time in ms, x, y, z and the magnitude. Column 0 is never written, because
        // samples fill columns 1 to 7.
        double[][] series = new double[5][8];
        // Each block covers 7 × 0.033 = 0.231 s. For example, 20 seconds give blocks 0 to 86,
        // which is 87 blocks.
        for (int block = 0; block < seconds / 0.231; block++) {
            for (int k = 1; k <= 7; k++) {
                double t = (block * 7 + k) * 0.033;
                double phase = 2 * Math.PI * stepsPerSecond * t;
                // When walking, z swings once per step and x swings at half that rate, once per
                // stride. With a Random, all three axes are Gaussian noise with no rhythm.
                double x = shake == null ? 0.6 * Math.sin(phase / 2) : 2 * shake.nextGaussian();
                double y = shake == null ? 0.3 * Math.sin(phase + 1) : 2 * shake.nextGaussian();
                double z = 9.81 + (shake == null ? 2.5 * Math.sin(phase) : 2 * shake.nextGaussian());
                series[0][k] = t * 1000;
                series[1][k] = x;
                series[2][k] = y;
                series[3][k] = z;
                series[4][k] = Math.sqrt(x * x + y * y + z * z);
            }
            result = mMFile.analyzeSeries(series, 0);
        }
        return result;
    }

    @Test
    public void theStepEngineFindsTheCadenceOfStepsOnly() {
        // Standing still yields no cadence, a pace of zero and almost nothing in the second
        // result.
        double[] still = feed(5, 0, null);
        assertEquals(0, still[0], 0);
        assertEquals(0, mMFile.bandLevels[2], 0);
        assertTrue(still[1] < 0.1);

        double[] walking = feed(20, 1.65, null);
        assertEquals(1.65, walking[0], 0.03);
        assertEquals(1.688, mMFile.bandLevels[2], 0.03);
        assertEquals(0, walking[2], 0);
        assertTrue(walking[1] > 1);

        // A still period first clears the walking history, so the shaking run is judged on its
        // own.
        feed(5, 0, null);
        double[] shaking = feed(20, 0, new Random(7));
        assertEquals(0, shaking[0], 0);
        assertEquals(0, mMFile.bandLevels[2], 0);

        // sectors are circular
        assertEquals(1, mMFile.sectorDistance(0, 25));
        assertEquals(13, mMFile.sectorDistance(0, 13));
        assertEquals(2, mMFile.sectorDistance(24, 0));
    }

    @Test
    public void theStepCounterReadsEarlierMonthsFormatsItsFiguresAndClosesItsScreens() throws Exception {
        // a week that began last month is read from last month's file while this month has none
        File february = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2026/02");
        february.mkdirs();
        Files.write(new File(february, "m_02_2026.txt").toPath(), "27_3600_100_5000_4000_1_2_3_4".getBytes(StandardCharsets.UTF_8));
        assertEquals(3600, thread.loadDailyStats(new String[] {"2026", "03", "02"}, 7, 2)[0], 0);

        assertEquals("108.3k", thread.formatValue(6499980, 1));

        // with a date picked and a period entry selected, the labels show the picked day
        thread.datePicked = true;
        thread.yearValue = 2026;
        thread.monthIndex = 2;
        thread.dayOfMonth = 2;
        thread.fileNames = new ArrayList<>(Arrays.asList("02_10_30_00_045.zip", "Day", "1", "2", "3", "4", "5"));
        thread.selectedIndex = 1;
        // The expected label is built with the same default-locale MEDIUM formatter, so the check
        // does not depend on the test machine's locale. GregorianCalendar months start at 0, which
        // matches monthIndex 2.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(2026, 2, 2).getTime()),
                thread.buildDateTimeParts()[0]);

        // Calling applyInitialState and then resumeState must drop the picked date and empty the
        // file list.
        thread.applyInitialState();
        thread.resumeState();
        assertFalse(thread.datePicked);
        assertTrue(thread.fileNames.isEmpty());
    }
}
