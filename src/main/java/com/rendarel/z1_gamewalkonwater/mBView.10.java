package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.File;
import java.io.FileWriter;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

class mBView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * 100 x 100 ARGB pixels, 10000 entries.
     */
    int[] pixels = new int[100 * 100];

    /**
     * Does the signal processing inside the accelerometer callback, one 231 ms block at a time.
     */
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener
    {
        long lastTickMs;
        double signalBaseLow;
        double signalBaseHigh;
        double signalMid;
        double scaleHigh;
        double scaleMid;
        private MainActivity mApp;
        int textSize;
        int pixelsPerUnit;
        int frameIndex;
        boolean recordingPaused;
        boolean finished2;
        int baseline;
        int bufferSize;
        float[] bufferX;
        float[] bufferY;
        int bufferIndex;
        int offsetAbove;
        boolean showAccel;
        boolean showSpeed;
        boolean showDistance;
        boolean finished;
        Path pathUpper;
        Path pathLower;
        double lastValue2;
        int textOffset;
        int mapHeight;
        int sampleCount;
        float originX2;
        int originY2;
        int originLowerY;
        int windowLength;
        float[] xs;
        float[] upperYs;
        float[] lowerYs;
        double lastLow;
        double scaleLower;
        double ratio;
        double lastHigh;
        double[] historyData;
        double score;
        int age;
        double distance;
        int cadence;
        double speedFactor;
        double timeFactor;
        double energy;
        int lastInterval;
        int counter;
        double lastResult;
        double durationHours;
        double motionThreshold;
        double effectiveSpeed;
        boolean active;
        long stillSince;
        boolean wasStill;
        boolean stillTimeout;
        long lastMoveTime;
        boolean hasMoved;
        boolean initialized;
        long lastCalMs;
        int avatarIndex;
        int mode;
        public List<Double> timesList;
        public List<Double> accelXList;
        public List<Double> accelYList;
        public List<Double> accelZList;
        public List<Double> magnitudeList;
        public int sampleIndex;
        public double firstTime;
        public double lastTime;
        public double accelX;
        public double accelY;
        public double accelZ;
        public double accelMagnitude;
        public long frameCounter;
        public double[][] series;
        boolean hardMode;
        double[] windowAccel;
        double[] windowBase;
        double minRange;
        double[] rawSamples;
        double[] smoothedSamples;
        double minRangeSignal;
        int jumpCount;
        int lastClass;
        double noise;
        int formulaMode;
        double frequencySample;
        double stepLength;
        double[] detection;
        double weight;
        double metValue;
        double calSample;
        double distanceAcc;
        double gain;
        int unitSystem;
        double[] buffer2;
        double[] buffer0;
        double[] buffer1;
        double[] buffer4;
        double[] buffer3;
        int sampleCount2;
        int decimation;
        double dailyBmr;
        long lastNano;
        boolean needsRedraw;
        boolean calibrating;
        boolean locked;
        boolean profileMenuOpen;
        boolean unitsMenuOpen;
        boolean ageMenuOpen;
        boolean weightMenuOpen;
        boolean heightMenuOpen;
        boolean pendingRedraw;
        boolean ready;
        int offsetA;
        int minBound;
        int sizeY;
        int sizeX;
        int bottomA;
        int offsetC;
        int topA;
        int topB;
        int lapCount;
        double fallbackHours;
        int topY2;
        int bottomY;
        int lowerLimit;
        private SurfaceHolder surfaceHolder;
        private Context mContext;

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                accelX = event.values[0];
                accelY = event.values[1];
                accelZ = event.values[2];
                accelMagnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

                accelXList.add(accelX);
                accelYList.add(accelY);
                accelZList.add(accelZ);
                magnitudeList.add(accelMagnitude);

                // The first reading only records the start time; processing begins from the second
                // reading.
                if (sampleIndex > 0)
                {
                    // Sensor timestamps are in nanoseconds; this converts them to milliseconds as
                    // a double.
                    lastTime = event.timestamp/1000000.0;
                    timesList.add(lastTime);
                    sampleIndex += 1;

                    // Process every full 231 ms block of samples
                    while (lastTime - firstTime >= 231)
                    {
                        series = interpolateSeries(timesList, accelXList, accelYList, accelZList, magnitudeList);
                        // Must run after interpolateSeries, because it reads column 7 of the
                        // series just built.
                        resetSeries();

                        lastNano = System.nanoTime()/1000000;
                        detection = mMFile.analyzeSeries(series,counter);

                        frequencySample = detection[0];
                        // Written as a negated test so that NaN is also replaced by the 4.5 cap.
                        if (!(frequencySample < 4.5))
                        {
                            frequencySample = 4.5;
                        }
                        noise = detection[1];
                        formulaMode = (int)detection[2];
                        gain = scaledValue(frequencySample,formulaMode);
                        calSample = getCaloriesBurned();
                        // 0.005 is the value stepLength holds while calibrating, locked, not ready
                        // or not yet moved. Matching it, a stale lastCalMs or !hasMoved switches
                        // to the fallback rate.
                        if (System.nanoTime()/1000000-lastCalMs > 500 || !hasMoved || stepLength == 0.005)
                        {
                            hardMode = true;
                        } else
                        {
                            hardMode = false;
                        }
                        if (hardMode)
                        {
                            distanceAcc += fallbackHours * 2.31e-3/36.0;
                        } else
                        {
                            // 2.31e-3/36 equals 231 ms divided by 3,600,000 ms per hour, so an
                            // hourly rate is added for one 231 ms block. Example: 360 per hour
                            // adds 0.0231.
                            distanceAcc += calSample * 2.31e-3/36.0;
                        }
                        // Once 2500 entries are stored, all five buffers are halved to 1250 and
                        // the recording stride doubles. The history then never exceeds 2500
                        // entries but covers ever longer spans.
                        if (sampleCount2 >= 2500 && frameCounter % decimation == 0)
                        {
                            halveSamples(buffer2);
                            halveSamples(buffer0);
                            halveSamples(buffer1);
                            halveSamples(buffer4);
                            halveSamples(buffer3);
                            sampleCount2 = 1250;
                            decimation *= 2;
                            // After the halving that brings the stride to 64 or more, every later
                            // halving calls openPlayStore as well.
                            if (decimation >= 64)
                            {
                                mApp.openPlayStore();
                            }
                            recordSample();
                            sampleCount2 += 1;
                        } else if (sampleCount2 < 2500 && frameCounter % decimation == 0)
                        {
                            recordSample();
                            sampleCount2 += 1;
                        }
                        frameCounter += 1;
                        if (frameIndex != 0 && (!hardMode || frameIndex >= 26))
                        {
                            if (!recordingPaused && !finished2)
                            {
                                // x advances pixelsPerUnit/330 per recorded block from baseline.
                                bufferX[bufferIndex] = (float) (bufferIndex * (pixelsPerUnit / 330.0)) + baseline;
                                bufferY[bufferIndex] = selectLaneX();
                                bufferIndex += 1;
                            }
                        } else
                        {
                            // The trace is cleared while frameIndex is 0, or during fallback mode
                            // before frameIndex reaches 26.
                            bufferX = new float[bufferSize];
                            bufferY = new float[bufferSize];
                            bufferIndex = 0;
                        }
                        if (lastResult <= 2 && lastResult >= 1)
                        {
                            boolean condA = noise < 0.5 && detection[4] > 2;
                            if (!condA
                                && ((counter >= 20 && detection[3] < 0 || counter <= 6 && detection[3] > 0 || counter == 0 && detection[3] == 0) && mMFile.sectorClass(0, counter) == detection[4]
                                || counter < 20 && counter > 6 && (counter == 13 && detection[3] == 0 || counter < 13 && detection[3] < 0 || counter > 13 && detection[3] > 0) && mMFile.sectorClass(13, counter) == detection[4]))
                            {
                                double[] correction = pickCorrection(counter);
                                detection[3] = correction[0];
                                detection[4] = correction[1];
                            }
                            if (detection[4] > 3 && jumpCount < 0 && detection[3] > 0 && frequencySample > 1.599 && noise > 0.9243
                                && (detection[4] == 6.0
                                && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * (double).5
                                || detection[4] == 5.0
                                && (mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * (double).51455 || frequencySample > 1.951 && noise > 1.7493 && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * (double).50505)
                                || detection[4] == 4.0 && (mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * (double).53745 || frequencySample > 1.951 && noise > 1.7493 && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * (double).50505)))
                            {
                                // Flips the sign and scales the offset by class: 6 by -3, 5 by -4,
                                // 4 by -5.
                                if (detection[4]==6) {
                                    detection[3] *= -3;
                                } else if (detection[4]==5) {
                                    detection[3] *= -4;
                                } else
                                {
                                    detection[3] *= -5;
                                }
                            }
                        } else
                        {
                            if (detection[6] != 0)
                            {
                                if (detection[6] > 0)
                                {
                                    if (counter < 3)
                                    {
                                        detection[3] = detection[3] * (-2);
                                    } else
                                    {
                                        detection[3] = detection[3] * (-3);
                                    }
                                } else
                                {
                                    detection[3] = detection[3] * (-6);
                                }
                            }
                        }
                        // The cast truncates toward zero, so fractional offsets below 1 in
                        // magnitude add nothing to lastTickMs.
                        jumpCount = (int)detection[3];
                        lastClass = (int)detection[4];
                        // When motionThreshold is above 0.12 none of these branches runs, and
                        // effectiveSpeed keeps its previous value. The middle branch yields about
                        // 0.136 to 0.339.
                        if (motionThreshold <= 0.12 && noise > 1.0)
                        {
                            effectiveSpeed = 0.33;
                        } else if (motionThreshold <=0.12 && noise > 0.4)
                        {
                            effectiveSpeed = noise/2.95;
                        } else if (motionThreshold <= 0.12)
                        {
                            effectiveSpeed = motionThreshold;
                        }
                        if (calibrating || !ready || locked)
                        {
                            stepLength = 0.005;
                        } else
                        {
                            stepLength = estimateLevel();
                        }
                        if (durationHours == 0)
                        {
                            if (!wasStill)
                            {
                                wasStill = true;
                                stillSince = System.nanoTime() / 1000000;
                                lastMoveTime = stillSince;
                            }
                            // stillTimeout is set once 2150 ms have passed since the first still
                            // tick, and stays set.
                            if (!stillTimeout && System.nanoTime()/1000000 - stillSince > 2150)
                            {
                                stillTimeout = true;
                            }
                            // hasMoved latches: once checkStall has returned true, this block
                            // never resets it.
                            if (!hasMoved && !checkStall())
                            {
                                hasMoved = false;
                                stepLength = 0.005;
                            } else
                            {
                                hasMoved = true;
                            }
                            // Runs at most once. It overwrites history entries 0..120 with the
                            // entry at 121, so older samples no longer differ from it.
                            if (!initialized && stillTimeout && hasMoved)
                            {
                                initialized = true;
                                active = false;
                                stepLength = 0.005;
                                double last00 = mMFile.historyX[121];
                                double last01 = mMFile.historyY[121];
                                double last02 = mMFile.historyZ[121];
                                double last03 = mMFile.historyMagnitude[121];
                                for (int i = 0; i < 121; i++)
                                {
                                    mMFile.historyX[i] = last00;
                                    mMFile.historyY[i] = last01;
                                    mMFile.historyZ[i] = last02;
                                    mMFile.historyMagnitude[i] = last03;
                                }
                            }
                        }
                        lastTickMs += jumpCount;
                        // Takes the newest windowLength magnitudes. This assumes a 186-entry
                        // history and windowLength of at most 186.
                        System.arraycopy(mMFile.historyMagnitude, 186-windowLength, windowAccel, 0, windowLength);
                        windowBase = getMinMaxRange(windowAccel);
                        signalBaseLow = windowBase[0];
                        lastLow = windowBase[2];
                        // Flooring the range at minRange keeps a nearly flat signal from being
                        // stretched across the whole height.
                        scaleLower = mapHeight / Math.max(minRange, lastLow);
                        signalBaseHigh = lastLow < minRange ? signalBaseLow + minRange : windowBase[1];
                        signalMid = (signalBaseHigh + signalBaseLow) * 0.5;

                        // All path and marker fields are rewritten under the holder lock. Code
                        // taking the same lock never sees a half-built frame.
                        synchronized (surfaceHolder)
                        {
                            // Shifts the window left by one; the newest value always goes in the
                            // last slot.
                            System.arraycopy(rawSamples, 1, rawSamples, 0, windowLength - 1);
                            if (showAccel)
                            {
                                rawSamples[windowLength - 1] = hardMode ? fallbackHours : calSample;
                            }
                            else if (showSpeed)
                            {
                                rawSamples[windowLength - 1] = hardMode ? 0 : frequencySample;
                            }
                            else if (showDistance)
                            {
                                if (unitSystem == 0)
                                {
                                    // Multiplies by 1.609344 (kilometres per mile) for unitSystem
                                    // 0.
                                    rawSamples[windowLength - 1] = hardMode ? 0 : metValue * 1.609344;
                                }
                                else
                                {
                                    rawSamples[windowLength - 1] = hardMode ? 0 : metValue;
                                }
                            }
                            else
                            {
                                if (unitSystem == 0)
                                {
                                    rawSamples[windowLength - 1] = hardMode ? 0 : gain * 100;
                                }
                                else
                                {
                                    // 39.370078 is inches per metre; unitSystem 0 uses *100
                                    // instead.
                                    rawSamples[windowLength - 1] = hardMode ? 0 : gain * 39.370078;
                                }
                            }

                            smoothedSamples = getMinMaxRange(rawSamples);
                            lastHigh = smoothedSamples[1];
                            // Pixels per unit, with the divisor floored at minRangeSignal so small
                            // values do not fill the plot.
                            ratio = sampleCount / Math.max(minRangeSignal, lastHigh);
                            lastValue2 = rawSamples[windowLength - 1];
                            scaleHigh = lastHigh < minRangeSignal ? minRangeSignal : lastHigh;
                            scaleMid = (scaleHigh + 0.0) * 0.5;

                            pathUpper = new Path();
                            pathLower = new Path();
                            pathUpper.moveTo(originX2, originY2);
                            pathLower.moveTo(originX2, originLowerY);
                            for (int j = 0; j < windowLength; ++j)
                            {
                                double scaledValue = rawSamples[j];
                                // Screen y grows downward, so larger values are drawn higher above
                                // the origin.
                                upperYs[j] = originY2 - (float)(ratio * scaledValue);
                                lowerYs[j] = originLowerY - (float)(scaleLower * (windowAccel[j] - signalBaseLow));
                                pathUpper.lineTo(xs[j], upperYs[j]);
                                pathLower.lineTo(xs[j], lowerYs[j]);
                            }

                            topY2 = (int) upperYs[windowLength-1]+textOffset;
                            bottomY = topY2 - textSize;
                            lowerLimit = topY2 + offsetAbove;
                            // Closing back along the baseline turns each line into a fillable
                            // area.
                            pathUpper.lineTo(xs[windowLength-1], originY2);
                            pathUpper.lineTo(originX2, originY2);
                            pathUpper.close();
                            pathLower.lineTo(xs[windowLength-1], originLowerY);
                            pathLower.lineTo(originX2, originLowerY);
                            pathLower.close();

                            int s1 = sizeY;
                            double inc = stepLength / 2;
                            int f = 2;
                            int s2 = sizeX;
                            double s3 = inc * s2;
                            int s5 = (int) Math.round(s3);
                            double s4;
                            // Marker y = sizeY minus half of stepLength times sizeX, clamped to
                            // [minBound, sizeY]. Example: stepLength 0.4, sizeX 500, sizeY 800
                            // gives 700.
                            int i = s1 - s5;
                            int i1 = (Math.max(minBound, Math.min(i, (int) sizeY)));
                            bottomA = (int) (i1 - offsetA);
                            int s6 = sizeY;
                            inc = effectiveSpeed / f;
                            int l = sizeX;
                            inc = inc * l;
                            l = (int) sizeY;
                            s5 = (int) Math.round(inc);
                            s4 = Math.min(s6 - s5, l);
                            topA = (int) Math.max(minBound, s4);
                            topB = (int) topA + offsetC;
                        }
                        // Keeps the last 18 clamped frequencies, about 4.2 s of 231 ms blocks, for
                        // score.
                        System.arraycopy(historyData, 1, historyData, 0, 17);
                        historyData[17] = frequencySample;
                        score = mMFile.average(historyData);
                        // Period derived from frequency. Example: 2.0 gives 1000.
                        int lim = (int)(2000.0 / frequencySample);
                        int clipIndex = (int)lastInterval;
                        if (lim != clipIndex)
                        {
                            long nowTime = System.nanoTime() / 1000000;
                            int j = (int)jumpCount;
                            // The jump is applied once more only for a positive offset while the
                            // period grows and these detection bounds hold.
                            if (j > 0 && lim > clipIndex &&
                                detection[4] > 3 && detection[5] < .2 &&
                                detection[5] >= 0.12 && detection[6] == 0)
                            {
                                lastTickMs += j;
                            }
                            // Re-phases the tick when the period changes, keeping the same
                            // fraction of the cycle. Example: old period 1000 with 1250 ms elapsed
                            // is 25% in; a new period of 800 gives posit 200000, so lastTickMs
                            // becomes now minus 200, again 25% in.
                            double posit = lim * ((nowTime - lastTickMs) % clipIndex);
                            lastTickMs = nowTime - (int) (posit / clipIndex);
                            lastInterval = lim;
                        }
                    }
                } else
                {
                    firstTime = event.timestamp/1000000.0;
                    timesList.add(firstTime);
                    sampleIndex += 1;
                }
            }
        }

        public double[] pickCorrection(int idx)
        {
            double correction = mMFile.bandLevels[2] * 0.9775171065493645;

            // Window length shrinks as bandLevels[2] grows, clamped to 18..186. Example:
            // correction 1.0 gives 799.8/6.105, so count = 131.
            int count = (int)(1/correction*4.3*186/6.105);
            if (count > 186) count = 186;
            else if (count < 18 ) count = 18;

            double[] window = new double[count];
            System.arraycopy(mMFile.historyMagnitude, 186 - count, window, 0, count);
            int perm_res, j, q, deviation;
            int position = mMFile.peakIndex(window, 0, count);

            perm_res = (count-1)-position;

            // (int)(2000/correction) is an int, so /26 is integer division and sec_k is truncated.
            // Example: correction 1.0 gives 2000/26 = 76.
            double sec_k = (int)(2000/correction)/26;
            // Maps the peak's distance from the newest sample onto one of 26 sectors, 0..25.
            int curentSec = (int)(perm_res * (33/sec_k)) % 26;

            // Moves to the opposite half of the 26 sectors when sectorClass there is below 7.
            if (curentSec < 13)
            {
                j = curentSec + 13;
                q = mMFile.sectorClass(j, idx);
                if (q < 7) curentSec = j;
            } else if (curentSec >= 13)
            {
                j = curentSec - 13;
                q = mMFile.sectorClass(j, idx);
                if (q < 7) curentSec = j;
            }
            j = mMFile.sectorClass(curentSec, idx);
            deviation = 0;
            // Treats the 26 sectors as circular. When idx is near 0 and curentSec near 25,
            // deviation marks curentSec as behind idx across the wrap.
            if (idx<curentSec)
            {
                if (idx == 0 && curentSec >= 20) deviation = 1;
                else if (idx <= 1 && curentSec >= 21) deviation = 1;
                else if (idx <= 2 && curentSec >= 22) deviation = 1;
                else if (idx <= 3 && curentSec >= 23) deviation = 1;
                else if (idx <= 4 && curentSec >= 24) deviation = 1;
                else if (idx <= 5 && curentSec == 25) deviation = 1;
            }
            // Result sign: 0 when on sector, negative when curentSec is ahead (including wrap
            // cases), otherwise half the magnitude.
            if (idx == curentSec)
            {
                sec_k = 0;
            } else if (idx<curentSec && deviation == 0 || idx>=20 && curentSec==0 || idx>=21 && curentSec<=1 || idx>=22 && curentSec<=2 || idx>=23 && curentSec<=3 || idx>=24 && curentSec<=4 || idx==25 && curentSec<=5)
            {
                sec_k = -sec_k;
            } else
            {
                sec_k = sec_k / 2.0;
            }
            double[] corrections = new double[2];
            corrections[0] = sec_k;
            corrections[1] = (double) j;
            return corrections;
        }

        public boolean checkStall()
        {
            // Uses the 16 newest entries, 170..185, of the history.
            double[] recent = new double[16];
            System.arraycopy(mMFile.historyMagnitude, 170, recent, 0, recent.length);
            if (mMFile.average(recent) >= motionThreshold)
            {
                lastMoveTime = System.nanoTime()/1000000;
            } else if (System.nanoTime()/1000000 - lastMoveTime > 2150)
            {
                return true;
            }
            return false;
        }

        public void resetSeries()
        {
            // Keeps the interpolated point at firstTime + 231 as the new start, plus the newest
            // raw reading. The next block then interpolates from the exact grid point.
            double nextTime = series[0][7];
            double accelX7 = series[1][7];
            double accelY7 = series[2][7];
            double accelZ7 = series[3][7];
            double magnitude7 = series[4][7];
            double accelXNew = accelX;
            double accelYNew = accelY;
            double accelZNew = accelZ;
            double magnitudeNew = accelMagnitude;
            double lastTimeValue = lastTime;

            timesList.clear();
            accelXList.clear();
            accelYList.clear();
            accelZList.clear();
            magnitudeList.clear();

            timesList.add(nextTime);
            accelXList.add(accelX7);
            accelYList.add(accelY7);
            accelZList.add(accelZ7);
            magnitudeList.add(magnitude7);

            timesList.add(lastTimeValue);
            accelXList.add(accelXNew);
            accelYList.add(accelYNew);
            accelZList.add(accelZNew);
            magnitudeList.add(magnitudeNew);

            // Two points are now stored, so later events take the normal branch.
            sampleIndex = 2;
            firstTime = nextTime;
        }

        // Resamples the readings onto a fixed 33 ms grid by linear interpolation
        public double[][] interpolateSeries(
            List<Double> times,
            List<Double> accelX,
            List<Double> accelY,
            List<Double> accelZ,
            List<Double> magnitude
        ) {
            double[] t0 = toDoubleArray(times);
            double[] x0 = toDoubleArray(accelX);
            double[] y0 = toDoubleArray(accelY);
            double[] z0 = toDoubleArray(accelZ);
            double[] m0 = toDoubleArray(magnitude);

            int intervalMs = 33;
            int points = 8;

            double startTime = t0[0];
            double[] timeArray = new double[points];
            double[] xInterp = new double[points];
            double[] yInterp = new double[points];
            double[] zInterp = new double[points];
            double[] magInterp = new double[points];

            // Index 0 is never written, so column 0 of every returned row stays 0.0. Only columns
            // 1 to 7 carry data.
            for (int idx = 1; idx < points; ++idx)
            {
                double targetTime = startTime + idx * intervalMs;
                int lower = 0;
                int upper = 1;
                // Stays in bounds only while the last stored time is at least startTime + 231. The
                // caller's loop condition guarantees this.
                while ((double)t0[upper] < targetTime)
                {
                    lower = upper;
                    ++upper;
                }
                double range = (double)(t0[upper] - t0[lower]);
                double offset = targetTime - (double)t0[lower];

                xInterp[idx] = x0[lower] + (offset / range) * (double)(x0[upper] - x0[lower]);
                yInterp[idx] = y0[lower] + (offset / range) * (double)(y0[upper] - y0[lower]);
                zInterp[idx] = z0[lower] + (offset / range) * (double)(z0[upper] - z0[lower]);
                magInterp[idx] = m0[lower] + (offset / range) * (double)(m0[upper] - m0[lower]);
                timeArray[idx] = targetTime;
            }

            return new double[][] { timeArray, xInterp, yInterp, zInterp, magInterp };
        }

        public double[] toDoubleArray(List<Double> list)
        {
            double[] array = new double[list.size()];
            int idx = 0;
            while (idx < array.length)
            {
                array[idx] = list.get(idx);
                idx++;
            }
            return array;
        }

        public void saveProfile()
        {
            try
            {
                FileWriter writer;
                File outDir = mContext.getFilesDir();
                if (!outDir.exists())
                {
                    outDir.mkdirs();
                }
                File profileFile = new File(outDir, "profile.txt");
                // Deleting first makes the append-mode writer produce a file holding only the
                // latest line.
                if (profileFile.exists())
                {
                    profileFile.delete();
                }
                writer = new FileWriter(profileFile, true);
                NumberFormat nf = NumberFormat.getNumberInstance(new Locale("en", "US"));
                nf.setGroupingUsed(true);
                nf.setRoundingMode(RoundingMode.HALF_UP);
                nf.setMaximumFractionDigits(1);
                // NumberFormat drops high-order integer digits beyond 3, so distance and weight
                // must stay below 1000. With at most 3 digits, grouping separators never appear.
                nf.setMaximumIntegerDigits(3);
                // Field order: unitSystem, cadence, distance, weight, age, lapCount, mode,
                // avatarIndex.
                writer.write(unitSystem + "," + cadence + "," + nf.format(distance) + "," + nf.format(weight) + "," + age + "," + lapCount + "," + mode +","+avatarIndex);
                writer.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            timeFactor = pickMultiplier(cadence);
            dailyBmr = getBmr();
            // Hourly rate rounded to 5 decimals. Example: dailyBmr 1680 gives 70 * 1.07663 =
            // 75.3641.
            int cal = (int) Math.round(dailyBmr / 24 * 1.07663 * 100_000);
            fallbackHours = (double)cal / 100_000;
            speedFactor = lookupFactor(age);
            energy = speedFactor * distance * timeFactor * 3.423875827436658E-4;
            // Menu and state flags change under the holder lock, with ready set last within the
            // block.
            synchronized(surfaceHolder)
            {
                needsRedraw = pendingRedraw;
                updateFlags();
                ready = true;
                finished = false;
                profileMenuOpen = false;
                unitsMenuOpen = false;
                ageMenuOpen = false;
                weightMenuOpen = false;
                heightMenuOpen = false;
            }
        }

    }
}
