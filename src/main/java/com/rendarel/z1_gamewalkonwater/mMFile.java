/*
 * Turns accelerometer blocks into a step cadence. analyzeSeries passes each of a block's seven
 * samples to addSample, which smooths the magnitude, subtracts a slowly tracked gravity and shifts
 * every history one place left. It then measures movement amplitudes with deviation and estimates
 * the cadence of three nested windows with cadence. It gates and smooths those estimates into
 * bandLevels and derives the frequency, gait class and phase correction from the newest peak. All
 * state is static and shared, so blocks must arrive one at a time from a single caller. The
 * histories start at zero and take 27 blocks to fill.
 */
package com.rendarel.z1_gamewalkonwater;

/**
 * The step engine. Takes the accelerometer one 231 ms block (7 samples of 33 ms) at a time and
 * keeps 186-sample histories (6.105 s, newest at index 185), the cadence estimates and the
 * movement amplitudes the thread's step code reads.
 */
class mMFile
{
    /** Samples kept in every history: 186 samples of 33 ms, 6.105 s. */
    private static final int HISTORY = 186;

    /** New samples per block: 7 samples of 33 ms, 231 ms. */
    private static final int BLOCK = 7;

    /** Cadence unit: 31 samples, 1.023 s. Steps per second are levels * 1000 / 1023. */
    private static final int UNIT = 31;

    /** Shortest and longest step period looked for, in samples (4.43 to 0.69 steps per unit). */
    private static final int MIN_LAG = 7;
    private static final int MAX_LAG = 45;

    /** Sliding windows of the three cadence estimates: longest first, newest (shortest) last. */
    private static final int[] WINDOWS = {186, 124, 93};

    /** Weakest normalised autocorrelation that counts as a periodic gait. */
    private static final double MIN_CORRELATION = 0.5;

    /** Movement amplitude (std. dev., m/s²) below which the phone counts as still. */
    private static final double MIN_AMPLITUDE = 0.15;

    /** Weakest best correlation, in every window, that starts a gait. */
    private static final double START_CORRELATION = 0.6;

    /** Samples (2 s) and steps the movement must have lasted before a gait starts. */
    private static final int START_SAMPLES = 62;
    /**
     * Three steps need START_REPEATS * UNIT / level samples. At a level of 1.7 that is 3 * 31 /
     * 1.7 = 54.7 samples, so the 62-sample floor decides.
     */
    private static final double START_REPEATS = 3.0;

    /** Largest relative difference between the windows' estimates that starts a gait. */
    private static final double AGREEMENT = 0.1;

    /** Largest relative change of a level from one block to the next. */
    private static final double MAX_JUMP = 0.45;

    /** Blocks a missing estimate keeps its last value while the phone still moves. */
    private static final int HOLD_BLOCKS = 4;

    /** Weight of a new estimate in the smoothed levels. */
    private static final double SMOOTHING = 0.35;

    /** Share of a gravity error corrected per sample (time constant about 2 s). */
    private static final double GRAVITY_RATE = 0.0165;

    /** Interpolated x, y and z axes in m/s², gravity included. */
    static double[] historyX = new double[HISTORY];
    static double[] historyY = new double[HISTORY];
    static double[] historyZ = new double[HISTORY];

    /**
     * Magnitude smoothed over 3 samples with the tracked gravity removed, m/s²: near 0 at rest,
     * positive at the impact of each step.
     */
    static double[] historyMagnitude = new double[HISTORY];

    /**
     * The same samples as historyMagnitude, kept for the step code. Every block shifts the
     * stored values and appends new ones, so a sample keeps its exact value while it moves left.
     */
    static double[] signal = new double[HISTORY];

    /** The x, y and z samples again, shifted in step with signal. */
    static double[] bufferA = new double[HISTORY];
    static double[] bufferB = new double[HISTORY];
    static double[] bufferC = new double[HISTORY];

    /**
     * Cadence in steps per 31 samples, smoothed; 0 without a periodic gait. [0] from the last
     * 186 samples, [1] from the last 124, [2] (the newest) from the last 93.
     */
    static double[] bandLevels = new double[3];

    /** The same array as bandLevels. */
    static double[] sensorValues = bandLevels;

    /**
     * Unsmoothed cadence of the three windows in steps per 31 samples; a window without a gait
     * keeps its last value, so an entry is never 0.
     */
    static double[] timingParams = {1.0, 1.0, 1.0};

    /** Seconds per step from bandLevels[2]; 6.105 (the whole history) without a gait. */
    static double stepPeriod = 6.105;

    /**
     * Movement amplitudes (std. dev., m/s²) over the newest 31 samples: [0] the magnitude without
     * gravity, [1] x, [2] y, [3] z.
     */
    static double[] sensorAverages = new double[4];

    /** Private copy of the gravity-free magnitude that the callers cannot change. */
    private static double[] motion = new double[HISTORY];

    /** Tracked gravity, m/s². */
    private static double gravity;

    /** The two previous raw magnitudes, for the 3-sample smoothing. */
    private static double previous1;
    private static double previous2;

    /** False until the first sample has set gravity and the smoothing. */
    private static boolean primed;

    /** Samples since the phone was last still for a second, at most 186. */
    private static int movingSamples;

    /** Best autocorrelation of each window in the newest block. */
    private static double[] correlations = new double[3];

    /** True when the three windows agreed in the previous block. */
    private static boolean agreedBefore;

    /** Blocks since each window last found a gait. */
    private static int[] misses = new int[3];

    /**
     * Shifts in the 7 new samples of a block and updates every history and estimate.
     * series holds the rows t, x, y, z, |a|, each with columns 1..7 (column 0 is unused);
     * counter is the thread's sector counter (0..25). Returns a new array: [0] step frequency in
     * Hz (0 without a gait), [1] movement amplitude (std. dev. over 2 s, m/s²), [2] 0 walking or
     * 1 running, [3] phase correction in ms, [4] sector class of the newest peak against counter
     * (0..6), [5] relative change of bandLevels[2] against bandLevels[0], [6] the sign of that
     * change when it is at least 0.2, else 0.
     */
    static double[] analyzeSeries(double[][] series, int counter)
    {
        // Row 0, the times, is never read: each sample is taken to be 33 ms after the previous
        // one, whatever its timestamp says.
        for (int k = 1; k <= BLOCK; k++)
        {
            addSample(series[1][k], series[2][k], series[3][k], series[4][k]);
        }

        // Movement amplitudes of the newest second.
        sensorAverages[0] = deviation(motion, HISTORY - UNIT);
        sensorAverages[1] = deviation(historyX, HISTORY - UNIT);
        sensorAverages[2] = deviation(historyY, HISTORY - UNIT);
        sensorAverages[3] = deviation(historyZ, HISTORY - UNIT);
        // 61 samples are 2.013 s. This value is returned as result[1] and decides walking against
        // running.
        double noise = deviation(motion, HISTORY - 61);

        // Cadence of the three windows. A gait starts only when all three windows agree in two
        // blocks in a row, correlate well and the movement has lasted 2 s and 3 steps. Once
        // walking, each window follows its own estimate, and an estimate that jumps away from its
        // level counts as missing. A level missing for more than HOLD_BLOCKS blocks, or after a
        // second of stillness, ends at 0.
        boolean still = sensorAverages[0] < MIN_AMPLITUDE;
        // Stillness resets the count at once. Movement adds 7 per block and stops at the history
        // length, so a full history means at least 6.1 s without a still second.
        movingSamples = still ? 0 : Math.min(HISTORY, movingSamples + BLOCK);
        double[] levels = new double[3];
        for (int w = 0; w < 3; w++)
        {
            // A still block skips cadence, so correlations keeps the previous block's values;
            // agree cannot pass then, because every level is 0.
            levels[w] = still ? 0 : cadence(w);
        }
        // Example: levels {1.70, 1.72, 1.65} give gaps 0.05 / 1.65 = 0.030 and 0.07 / 1.65 =
        // 0.042, both under 0.1. levels[2] is already known to be positive here, so the divisions
        // are defined.
        boolean agree = levels[0] > 0 && levels[1] > 0 && levels[2] > 0
                && movingSamples >= Math.max(START_SAMPLES, START_REPEATS * UNIT / levels[2])
                && Math.min(correlations[0], Math.min(correlations[1], correlations[2])) >= START_CORRELATION
                && relativeGap(levels[0], levels[2]) < AGREEMENT && relativeGap(levels[1], levels[2]) < AGREEMENT;
        // Two agreeing blocks in a row (462 ms) are needed; agreedBefore is updated in every
        // block, so one failing block restarts the wait.
        boolean start = agree && agreedBefore;
        agreedBefore = agree;
        // Read once before the loop from the previous block's bandLevels[2], so all three windows
        // use the same walking decision, even if the loop zeroes bandLevels[2] first.
        boolean walking = bandLevels[2] > 0;
        for (int w = 0; w < 3; w++)
        {
            // Example: a level of 1.65 and a new estimate of 2.5 give a gap of 0.515, more than
            // 0.45, so the block counts as a miss. A doubled or halved cadence is always rejected
            // this way.
            boolean jump = walking && bandLevels[w] > 0 && relativeGap(levels[w], bandLevels[w]) > MAX_JUMP;
            if (levels[w] > 0 && (walking || start) && !jump)
            {
                // timingParams changes only on an accepted estimate, which is why it never returns
                // to 0.
                timingParams[w] = levels[w];
                misses[w] = 0;
                if (bandLevels[w] == 0)
                {
                    // The first accepted estimate is taken whole, so a level does not ramp up from
                    // 0.
                    bandLevels[w] = levels[w];
                } else
                {
                    // Exponential smoothing. Example: level 1.60 and estimate 1.70 give 1.60 +
                    // 0.35 * 0.10 = 1.635.
                    bandLevels[w] += SMOOTHING * (levels[w] - bandLevels[w]);
                }
            } else
            {
                misses[w] += 1;
                // Stillness zeroes every level in the same block. Otherwise the fifth miss in a
                // row (about 1.16 s) zeroes it, and a new gait then needs start again.
                if (still || misses[w] > HOLD_BLOCKS)
                {
                    bandLevels[w] = 0;
                }
            }
        }

        // Converts steps per 31 samples to steps per second. Example: 1.65 * 1000 / 1023 = 1.613
        // Hz.
        double frequency = bandLevels[2] * 1000 / 1023;
        // Example: 1 / 1.613 Hz = 0.62 s. A period is never longer than the history.
        stepPeriod = frequency > 0 ? Math.min(6.105, 1 / frequency) : 6.105;

        double[] result = new double[7];
        result[0] = frequency;
        result[1] = noise;
        // Running needs both a fast cadence (at least 2.4 Hz) and a strong movement over 2 s (a
        // deviation of at least 3.0 m/s²). Otherwise the gait counts as walking.
        result[2] = frequency >= 2.4 && noise >= 3.0 ? 1 : 0;
        if (frequency > 0)
        {
            // The newest peak within one and a half steps.
            int count = (int) Math.round(1.5 * UNIT / bandLevels[2]);
            // Clamped to 7..186, so the search range always lies inside the history.
            count = Math.max(MIN_LAG, Math.min(HISTORY, count));
            // findPeakOffset counts from the start of the range, so a peak on the newest sample
            // has age 0. Example: count 28 and offset 20 give an age of 7 samples (231 ms). Equal
            // maxima resolve to the oldest, which gives the larger age.
            int age = (count - 1) - findPeakOffset(motion, HISTORY - count, HISTORY);
            double[] phase = phaseCorrection(age, frequency, counter);
            result[3] = phase[0];
            result[4] = phase[1];
        }
        // Both levels must be positive; this also keeps the division by bandLevels[0] defined.
        if (bandLevels[0] > 0 && bandLevels[2] > 0)
        {
            // Example: bandLevels[0] = 1.5 and bandLevels[2] = 1.8 give 0.3 / 1.5 = 0.2, so
            // result[6] becomes +1.
            result[5] = Math.abs(bandLevels[2] - bandLevels[0]) / bandLevels[0];
            if (result[5] >= 0.2)
            {
                result[6] = Math.signum(bandLevels[2] - bandLevels[0]);
            }
        }
        return result;
    }

    /** Shifts every history left by one and stores one sample at index 185. */
    private static void addSample(double x, double y, double z, double magnitude)
    {
        // The first sample seeds gravity and both previous values. The gravity-free values
        // therefore start near 0 instead of near 9.81 and decaying for seconds.
        if (!primed)
        {
            gravity = magnitude;
            previous1 = magnitude;
            previous2 = magnitude;
            primed = true;
        }
        // A 3-point mean of the current and the two previous raw magnitudes.
        double smoothed = (magnitude + previous1 + previous2) / 3;
        previous2 = previous1;
        previous1 = magnitude;
        // Exponential tracking over about 1 / 0.0165 = 61 samples. Example: gravity 9.81 and
        // smoothed 10.81 give gravity 9.8265 and value 0.9835.
        gravity += GRAVITY_RATE * (smoothed - gravity);
        double value = smoothed - gravity;

        push(historyX, x);
        push(historyY, y);
        push(historyZ, z);
        push(historyMagnitude, value);
        push(signal, value);
        push(bufferA, x);
        push(bufferB, y);
        push(bufferC, z);
        push(motion, value);
    }

    /** Moves the stored values one place left and puts value last. */
    private static void push(double[] values, double value)
    {
        // arraycopy handles the overlapping ranges correctly. index 0 is dropped, and all nine
        // arrays shift alike, so index i is the same sample in each.
        System.arraycopy(values, 1, values, 0, values.length - 1);
        values[values.length - 1] = value;
    }

    /** Standard deviation of values from index from to the end. */
    private static double deviation(double[] values, int from)
    {
        // A population deviation that divides by n. from must be below the length, or n is 0 and
        // the result is NaN; the callers pass 155 and 125.
        int n = values.length - from;
        double mean = 0;
        for (int i = from; i < values.length; i++)
        {
            mean += values[i];
        }
        mean /= n;
        double sum = 0;
        for (int i = from; i < values.length; i++)
        {
            sum += (values[i] - mean) * (values[i] - mean);
        }
        return Math.sqrt(sum / n);
    }

    /**
     * Cadence of the newest WINDOWS[w] samples of the motion history in steps per 31 samples, by
     * normalised autocorrelation; 0 when no lag from 7 to 45 repeats the signal well enough. The
     * best correlation goes to correlations[w].
     */
    private static double cadence(int w)
    {
        int length = WINDOWS[w];
        int from = HISTORY - length;
        double mean = 0;
        for (int i = from; i < HISTORY; i++)
        {
            mean += motion[i];
        }
        // The window mean is subtracted from both sides of every pair, so a constant offset does
        // not raise the correlation.
        mean /= length;

        // r[lag] for lags 6..46, so that 7 and 45 have both neighbours.
        double[] r = new double[MAX_LAG + 2];
        double best = 0;
        for (int lag = MIN_LAG - 1; lag <= MAX_LAG + 1; lag++)
        {
            double sxy = 0;
            double sxx = 0;
            double syy = 0;
            // Only pairs with both samples inside the window count. At lag 46 in the 93-sample
            // window that leaves 47 pairs.
            for (int i = from; i + lag < HISTORY; i++)
            {
                double a = motion[i] - mean;
                double b = motion[i + lag] - mean;
                sxy += a * b;
                sxx += a * a;
                syy += b * b;
            }
            // Normalised to -1..1. A flat stretch has sxx or syy at 0 and gives 0 rather than NaN.
            r[lag] = sxx > 0 && syy > 0 ? sxy / Math.sqrt(sxx * syy) : 0;
            if (lag >= MIN_LAG && lag <= MAX_LAG && r[lag] > best)
            {
                best = r[lag];
            }
        }
        correlations[w] = best;
        // correlations[w] keeps the best value even when the window is rejected; analyzeSeries
        // compares it with START_CORRELATION.
        if (best < MIN_CORRELATION)
        {
            return 0;
        }

        // The first local maximum close to the best is the step; later ones are strides.
        double floor = Math.max(0.3, 0.75 * best);
        // This loop can still return 0 although best passed, when every lag above the floor keeps
        // rising towards lag 6 or 46 and so is no local maximum. Ties on a plateau take its first
        // lag.
        for (int lag = MIN_LAG; lag <= MAX_LAG; lag++)
        {
            if (r[lag] >= floor && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1])
            {
                // A parabola through the three points places the peak between samples.
                double curve = r[lag - 1] - 2 * r[lag] + r[lag + 1];
                // A flat or upward curve (curve of 0 or more) has no interior peak, so the whole
                // lag is used.
                double shift = curve < 0 ? 0.5 * (r[lag - 1] - r[lag + 1]) / curve : 0;
                shift = Math.max(-0.5, Math.min(0.5, shift));
                return UNIT / (lag + shift);
            }
        }
        return 0;
    }

    /**
     * Phase correction for a peak age samples old at frequency steps per second, measured the
     * way the thread's pickCorrection does: one sector is (int)(2000/frequency)/26 ms, the peak
     * is moved to the half of the 26 sectors nearer counter, and the result is 0 on the counter's
     * sector, minus one sector when the peak is ahead, half a sector when it is behind. Returns
     * {correction in ms, sector class of the peak against counter}.
     */
    private static double[] phaseCorrection(int age, double frequency, int counter)
    {
        // 2000 / frequency is two steps in ms, and both divisions truncate. Example: 1.613 Hz
        // gives 1239 / 26 = 47 ms per sector.
        double sector = (int) (2000 / frequency) / 26;
        // Example: an age of 7 samples gives 7 * 33 / 47 = 4.9, so the peak is in sector 4.
        int peakSector = (int) (age * (33 / sector)) % 26;
        // The sector 13 places away, half the two-step cycle, which is one step later or earlier.
        int opposite = peakSector < 13 ? peakSector + 13 : peakSector - 13;
        // Example: peak sector 4 and counter 18 give an opposite sector of 17, at distance 1, so
        // the peak moves to 17. The two circular distances always add up to 13, so after this step
        // the distance is 0..6.
        if (sectorDistance(opposite, counter) < 7)
        {
            peakSector = opposite;
        }
        int sectorDistance = sectorDistance(peakSector, counter);

        // Behind across the wrap: counter just past 0, the peak near 25.
        boolean wrapped = counter < peakSector && (counter == 0 && peakSector >= 20 || counter <= 1 && peakSector >= 21
                || counter <= 2 && peakSector >= 22 || counter <= 3 && peakSector >= 23 || counter <= 4 && peakSector >= 24
                || counter <= 5 && peakSector == 25);
        double correction;
        if (counter == peakSector)
        {
            correction = 0;
        } else if (counter < peakSector && !wrapped || counter >= 20 && peakSector == 0 || counter >= 21 && peakSector <= 1
                || counter >= 22 && peakSector <= 2 || counter >= 23 && peakSector <= 3 || counter >= 24 && peakSector <= 4
                || counter == 25 && peakSector <= 5)
        {
            correction = -sector;
        } else
        {
            correction = sector / 2.0;
        }
        return new double[] {correction, sectorDistance};
    }

    /** Circular distance between two of the 26 sectors, 0..13. */
    static int sectorDistance(int sector, int counter)
    {
        // floorMod keeps negative differences in 0..25. Example: sector 2 and counter 24 give
        // floorMod(-22, 26) = 4, and min(4, 22) = 4.
        int distance = Math.floorMod(sector - counter, 26);
        return Math.min(distance, 26 - distance);
    }

    /** Mean of the values. */
    static double average(double[] values)
    {
        double sum = 0;
        for (int i = 0; i < values.length; i++)
        {
            sum += values[i];
        }
        // An empty array gives 0 / 0, which is NaN; computeLevel guards that case.
        return sum / values.length;
    }

    /** Mean of the values; the same as average. */
    static double averageOf(double[] values)
    {
        return average(values);
    }

    /** Mean level of the values, 0 for an empty array. */
    static double computeLevel(double[] values)
    {
        if (values.length == 0)
        {
            return 0;
        }
        return average(values);
    }

    /**
     * Index of the first maximum of values[from..toExclusive), counted from from; 0 for an empty
     * range.
     */
    static int findPeakOffset(double[] values, int from, int toExclusive)
    {
        int best = 0;
        // The strict comparison keeps the first of equal maxima. An empty or one-element range
        // reads nothing past from and returns 0.
        for (int i = from + 1; i < toExclusive; i++)
        {
            if (values[i] > values[from + best])
            {
                best = i - from;
            }
        }
        return best;
    }

    /** The same as findPeakOffset. */
    static int indexOfMax(double[] values, int from, int toExclusive)
    {
        return findPeakOffset(values, from, toExclusive);
    }

    /** The same as findPeakOffset. */
    static int peakIndex(double[] values, int from, int toExclusive)
    {
        return findPeakOffset(values, from, toExclusive);
    }

    /** Relative distance of a from b: |a - b| / |b|. */
    static double relativeGap(double a, double b)
    {
        // b must not be 0, or the result is infinite or NaN. analyzeSeries passes only positive
        // levels as b.
        return Math.abs(a - b) / Math.abs(b);
    }

    /** Median of the gaps |sums[i+1] - sums[i]| between neighbouring sums; 0 for fewer than two. */
    static double medianSpacing(double[] sums)
    {
        int n = sums.length - 1;
        if (n < 1)
        {
            return 0;
        }
        double[] gaps = new double[n];
        for (int i = 0; i < n; i++)
        {
            gaps[i] = Math.abs(sums[i + 1] - sums[i]);
        }
        // Sorting the gaps array leaves sums unchanged. Example: sums {0, 3, 5, 10} give gaps 3,
        // 2, 5, sorted 2, 3, 5; n = 3 is odd, so the median is 3.
        java.util.Arrays.sort(gaps);
        if (n % 2 == 1)
        {
            return gaps[n / 2];
        }
        // With an even count the two middle gaps are averaged. Example: gaps 1, 2, 4, 8 give 3.
        return (gaps[n / 2 - 1] + gaps[n / 2]) / 2;
    }
}
