package com.rendarel.z1_gamewalkonwater;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {
        long elapsedTime;
        long lastTickMs;
        long lastFrameMs;
        private boolean drawing = false;
        private SurfaceHolder surfaceHolder;
        Rect cellRect;
        private MainActivity mApp;
        Paint paint;
        boolean positionUpdated;
        boolean rectsFrozen;
        double energy;
        int counter;
        double[] history;
        int frameIndex;
        int lastIndex;
        float originX;
        float originY;
        int pixelsPerUnit;
        int levelThreshold;
        int boardSize;
        float cornerRadius;
        int blockWidth;
        int blockHeight;
        Path path;
        int centerX2;
        int centerY;
        double scale2;
        RectF bounds;
        double density = MainActivity.dpiY;
        int strokeBase;
        int canvasHeight;
        RectF bodyRect;
        RectF headRect;
        RectF footRect;
        RectF phaseThreeDestRect;
        int notchDepth;
        int bottomRowY1;
        int bottomRowY2;
        int laneCenter;
        int laneLeft;
        double lastValue;
        double prevValue;
        double prev2Value;
        long lastStepMs;
        boolean firstFrame;
        int cycleLength;
        int lastInterval;
        int framePrev;
        double lastResult;
        double durationHours;
        double elapsedBase;
        long lastCalMs;
        long lastSpeedMs;
        boolean stepPending;
        double pendingStep;
        double pendingStepTotal;
        boolean justStepped;
        int jumpCount;
        double frequencySample;
        double threshold;
        double noise;
        double gain;
        double prevVelocity;

        // Rounded panel with three concentric arcs on its right side.
        public void drawSignalIcon(Canvas canvas) {
            paint.setColor(Color.rgb(250, 250, 250));
            paint.setStyle(Paint.Style.FILL);
            // For example, strokeBase 4 at density 320 gives a width of 12.
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            paint.setAntiAlias(true);
            canvas.drawRoundRect(bounds, cornerRadius / 4.0F, cornerRadius / 4.0F, paint);
            canvas.drawPath(path, paint);
            // All three arc boxes centre on centerX2 + 70 * scale2, with half-widths 65, 111 and
            // 157. This keeps the arcs concentric, 46 * scale2 apart.
            int left = centerX2 + (int) Math.round(scale2 * 5.0);
            int top = centerY - (int) Math.round(scale2 * 65.0);
            int right = centerX2 + (int) Math.round(scale2 * 135.0);
            int bottom = centerY + (int) Math.round(scale2 * 65.0);
            RectF arcRect = new RectF(left, top, right, bottom);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) Math.round(scale2 * 14.0));
            canvas.drawArc(arcRect, -40.0F, 80.0F, false, paint);
            left = centerX2 + (int) Math.round(scale2 * -41.0);
            top = centerY - (int) Math.round(scale2 * 111.0);
            right = centerX2 + (int) Math.round(scale2 * 181.0);
            bottom = centerY + (int) Math.round(scale2 * 111.0);
            canvas.drawArc(new RectF(left, top, right, bottom), -40.0F, 80.0F, false, paint);
            left = centerX2 + (int) Math.round(scale2 * -87.0);
            top = centerY - (int) Math.round(scale2 * 157.0);
            right = centerX2 + (int) Math.round(scale2 * 227.0);
            bottom = centerY + (int) Math.round(scale2 * 157.0);
            canvas.drawArc(new RectF(left, top, right, bottom), -40.0F, 80.0F, false, paint);
            // The paint is shared, so its style and stroke width are restored for the next drawing
            // call.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
        }

        // Yellow smiley face centred at (x, y).
        public void drawSmiley(Canvas canvas, float x, float y) {
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            // Sizes scale with canvasHeight. At 800 the face radius is 50, the mouth radius 33,
            // the eye offset 16.2 and the eye radius 4.05.
            double unit = (double) canvasHeight / 16.0;
            int radius = (int) Math.round(unit);
            int mouthRadius = (int) Math.round(unit / 1.5);
            float eyeOffset = (float) (0.32424 * unit);
            float eyeRadius = (float) (unit * 0.081);
            paint.setColor(Color.rgb(249, 219, 43));
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(Color.rgb(51, 51, 51));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 0.75 * density / 160.0));
            canvas.drawCircle(x, y, radius, paint);
            // Angles run clockwise from the positive x-axis, so 20 to 160 degrees is the lower,
            // smiling curve.
            canvas.drawArc(new RectF(x - mouthRadius, y - mouthRadius, x + mouthRadius, mouthRadius + y), 20.0F, 140.0F, false, paint);
            paint.setStyle(Paint.Style.FILL);
            float eyeY = y - eyeOffset;
            canvas.drawCircle(x - eyeOffset, eyeY, eyeRadius, paint);
            canvas.drawCircle(x + eyeOffset, eyeY, eyeRadius, paint);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            paint.setColor(Color.rgb(250, 250, 250));
        }

        public double lookupFactor(int band) {
            // Bands 18..39 give 6.7. From 40 it falls by 0.03 per band (50 gives 6.4), and from 60
            // by 0.015 (69 gives 5.965). Negative bands give 2.06.
            if (band < 40) {
                if (band <= 17)
                    if (band > 13)
                        return 6.55;
                    else if (band > 11)
                        return 6.222;
                    else if (band > 9)
                        return 5.4;
                    else if (band > 7)
                        return 5.167;
                    else if (band > 5)
                        return 4.25;
                    else if (band > 3)
                        return 3.327;
                    else return 2.06;
                else
                    return 6.7;
            } else if (band < 60)
                return 6.7 - 0.03 * (double)(band - 40);
            else if (band < 70)
                return 6.1 - 0.015 * (double)(band - 60);
            else
                return 5.95;
        }

        public double scaledValue(double value, int index) {
            return energy * clampScale(value, index);
        }

        public float selectLaneX() {
            // For every non-NaN level one of the branches below returns. The final midpoint is
            // reached only when bandLevels[2] is NaN.
            if (frameIndex < 78) {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((laneCenter + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765) {
                    return laneLeft;
                }
                if (mMFile.bandLevels[2] <= 1.63) {
                    return bottomRowY1;
                }
            } else if (frameIndex < 260) {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((laneCenter + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765 && mMFile.bandLevels[2] < 1.965) {
                    return laneCenter;
                }
                if (mMFile.bandLevels[2] <= 1.63 && mMFile.bandLevels[2] > 1.43) {
                    return bottomRowY2;
                }
                if (mMFile.bandLevels[2] >= 1.965) {
                    return laneLeft;
                }
                if (mMFile.bandLevels[2] <= 1.43) {
                    return bottomRowY1;
                }
            } else {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((laneCenter + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765) {
                    return laneCenter;
                }
                if (mMFile.bandLevels[2] <= 1.63) {
                    return bottomRowY2;
                }
            }
            return (float) ((laneCenter + bottomRowY2) * 0.5);
        }

        public void setApp(MainActivity app) {
            mApp = app;
        }

        public void doStart() {
            // Set under the same lock run draws in, so no frame starts after a pause has returned.
            synchronized (surfaceHolder) {
                drawing = true;
            }
        }

        public void doPause() {
            synchronized (surfaceHolder) {
                drawing = false;
            }
            updateElapsed();
        }

        @Override
        public void run() {
            while (running) {
                if (drawing) {
                    Canvas c = null;
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            // Re-checked under the lock because doPause may clear drawing between
                            // the outer check and here.
                            if (drawing) {
                                doDraw(c);
                            }
                        }
                    } finally {
                        // The canvas is posted even if doDraw throws. lockCanvas can return null
                        // when the surface isn't ready.
                        if (c != null) {
                            try {
                                surfaceHolder.unlockCanvasAndPost(c);
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                }
            }
        }

        public void setRunning(boolean b) {
            running = b;
        }

        private boolean running = false;

        public void updateFrame() {
            long currentTime = System.nanoTime() / 1000000;
            // On the very first update all timestamps start from now, so elapsed time begins at 0.
            if (firstFrame && counter == 0) {
                lastTickMs = currentTime;
                firstFrame = false;
                lastStepMs = currentTime;
                saveReference();
                lastSpeedMs = currentTime;
                lastCalMs = currentTime;
            }
            elapsedTime = currentTime - lastTickMs;
            // Integer position within the current cycle. For example, 1500 ms elapsed, cycleLength
            // 26 and lastInterval 1000 give 39 % 26 = 13. A zero lastInterval or cycleLength
            // throws ArithmeticException.
            counter = (int)(elapsedTime * cycleLength / lastInterval) % cycleLength;
            // This must run before lastCalMs is overwritten below, because the gap is measured
            // from the previous call.
            if (isResetNeeded(currentTime, lastCalMs)) {
                counter = 0;
                framePrev = 0;
                lastTickMs = currentTime;
                lastStepMs = currentTime;
                saveReference();
                lastSpeedMs = currentTime;
                lastResult = 0.0;
                justStepped = false;

                if (currentTime - lastCalMs < 6000) {
                    shiftHistory(currentTime, lastCalMs);
                }

            } else if (stepPending) {

                // A pending step is applied once a full step has been counted, or while the state
                // is exactly at its 0.5 starting values with nothing pending.
                if ((durationHours >= 1.0 && lastResult >= 1.0) || (durationHours == 0.5 && lastResult == 0.5 && pendingStepTotal == 0 && pendingStep == 0)) {
                    lastResult = pendingStep;
                    durationHours = pendingStepTotal;
                    elapsedBase = prevVelocity < 0.0 ? 0.0 : prevVelocity;
                    stepPending = false;
                    justStepped = true;
                }
            }

            // Every call moves the reference time, so the next gap is always measured from this
            // update.
            lastCalMs = currentTime;
            boolean guess;

            // the counter wrapped around: a new cycle may count as a step
            if (counter < framePrev) {

                if (jumpCount > 0) {
                    boolean limitA = ((counter < 4 && framePrev > 22) || (lastInterval < 1500 && counter < 9 && framePrev > 16) || (justStepped && counter < 13 && framePrev >= 13 && !(counter == 12 && framePrev == 13 && (currentTime - lastSpeedMs) < lastInterval * 0.6)));
                    guess = !limitA;

                } else {
                    guess = false;
                }

                if (!guess && (currentTime - lastSpeedMs) > lastInterval / 3) {
                    lastResult++;
                    durationHours++;
                    if (stepPending && lastResult >= 1.0) {
                        stepPending = false;
                    }
                    // The first counted step is replaced by computeRate's 1.0 or 1.5.
                    // durationHours gets the same correction so both totals stay in step.
                    if (lastResult == 1) {
                        lastResult = computeRate(mMFile.signal, frequencySample, lastStepMs);
                        durationHours += lastResult - 1;
                    }

                    // Only results in [2, 2.5] are re-estimated. The difference goes into
                    // durationHours and elapsedBase, and elapsedBase is kept at zero or above.
                    if (lastResult <= 2.5 && lastResult >= 2) {
                        double stepValue = estimateStep(mMFile.signal, frequencySample);

                        if (stepValue != lastResult) {
                            durationHours += (stepValue - lastResult);
                            elapsedBase += 0.002 * gain * (stepValue - lastResult);
                            if (elapsedBase < 0.0) elapsedBase = 0.0;
                        }
                        lastResult = stepValue;

                    }
                    lastSpeedMs = currentTime;
                    elapsedBase += 0.002 * gain;
                }
            }
            framePrev = counter;
            cellRect.left = framePrev * boardSize;
            cellRect.right = cellRect.left + boardSize;
            // Truncated to int. For example, counter 5 and lastResult 1.5 give 5 + 39 = 44. The
            // division below is in float, so a zero levelThreshold yields Infinity or NaN rather
            // than an exception.
            frameIndex = (int)(counter + lastResult * 26);
            originX = (float)frameIndex/levelThreshold * pixelsPerUnit;
            positionUpdated = true;

            // While frozen, the previous rectangles stay in use. Otherwise new ones are allocated
            // on every call.
            if(!rectsFrozen){
                bodyRect = new RectF(originX, originY, originX + boardSize, originY + blockHeight);
                headRect = new RectF(originX, originY, originX + blockWidth, originY + blockHeight);
                phaseThreeDestRect = new RectF(originX, originY + blockHeight - notchDepth, originX + blockWidth, originY + blockHeight);
                footRect = new RectF(originX + blockWidth / 4, originY, originX + blockWidth + blockWidth / 4, originY + blockHeight);

            }

        }

        // Fills the older samples with the value found at the gap's position.
        public void shiftHistory(long time, long sum) {
            // Maps the gap to a buffer index at 186 per 6.105. A 1000 ms gap gives 5.105 * 30.47 ≈
            // 155, plus 7 is 162. Gaps under about 427 ms give an index of 180 or more, so nothing
            // is copied.
            double previousTime = 6.105 - (double) (time - sum) / 1000.0;
            int shiftIndex = (int) (previousTime * 186.0 / 6.105) + 7;
            if (shiftIndex > 0 && shiftIndex < 180) {
                double a = mMFile.bufferA[shiftIndex];
                double b = mMFile.bufferB[shiftIndex];
                double c = mMFile.bufferC[shiftIndex];
                double d = mMFile.signal[shiftIndex];
                for (int i = 0; i < shiftIndex; i++) {
                    mMFile.bufferA[i] = a;
                    mMFile.bufferB[i] = b;
                    mMFile.bufferC[i] = c;
                    mMFile.signal[i] = d;

                }

            }

        }

        public void saveReference() {
            // The last three samples are what findLastMatch looks for. signal must hold at least
            // 186 entries.
            lastValue = mMFile.signal[185];
            prevValue = mMFile.signal[184];
            prev2Value = mMFile.signal[183];

        }

        // True when the gap since the last update is too long for the current frequency.
        public boolean isResetNeeded(long time, long sum) {
            // Gaps of 250 ms or less never reset, and gaps over 1300 ms always do. In between, a
            // gap is tolerated up to 1000/frequencySample ms, or up to 1125/frequencySample when
            // frequencySample is above 2 and noise is low. At 2.5 those limits are 400 ms and 450
            // ms.
            long gap = time - sum;
            if (gap > 250L) {
                if (gap <= 1300L) {
                    double a = (double) gap;
                    if (a <= 1000.0 / frequencySample || frequencySample > 2.0 && noise < 0.2981 && a <= 1125.0 / frequencySample) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public double computeRate(double[] buffers, double rate, long startMs) {
            // Both arrays must hold at least 186 entries.
            System.arraycopy(buffers, 0, history, 0, 186);
            lastFrameMs = System.nanoTime() / 1000000;
            if (rate < 0.5136) {
                lastIndex = findLastMatch();

                return 1.0;
            }
            // Clamped to 8..118 indices. At rate 1.0 this is round(2 * 30.47) = 61, which gives a
            // sliceLen of 15.
            int span = (int) Math.round(1.0 / rate * 2.0 * 186.0 / 6.105);
            if (span > 118) span = 118;
            if (span < 8) span = 8;
            int sliceLen = span / 4;
            double[] slice = new double[sliceLen];
            double elapsedMs = (double) ((System.nanoTime() / 1000000) - startMs);
            int elapsedSamples = (int) Math.round((elapsedMs * 0.001) * 186 / 6.105);
            int matchIndex = findLastMatch();
            lastIndex = matchIndex;
            // A positive jumpCount is doubled before being spread over 33 indices. Zero or
            // negative values pass through unchanged.
            int offset = jumpCount > 0 ? jumpCount * 2 : jumpCount;
            int matchPos = matchIndex - (span - elapsedSamples) - sliceLen;
            matchPos += (int) Math.round(offset / 33.0);
            // The slice is read only when it lies wholly inside the 186 copied samples. Otherwise
            // the result stays 1.0.
            if (matchPos >= 0 && matchPos + sliceLen <= 186) {
                System.arraycopy(history, matchPos, slice, 0, sliceLen);
                double averageValue = mMFile.averageOf(slice);
                if (averageValue <= threshold) {
                    return 1.0;
                } else {
                    elapsedBase += 0.001 * gain;
                    return 1.5;
                }
            }

            return 1.0;
        }

        public int findLastMatch() {
            int idx = 185;
            // This needs exact double equality of three consecutive samples, newest last. 185 is
            // returned both for a match there and for no match at all.
            for (int j = 185; j > 2; j--) {
                if (history[j] == lastValue && history[j - 1] == prevValue && history[j - 2] == prev2Value) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int findMatchInSamples(double[] s) {
            double a = s[2];
            double b = s[1];
            double c = s[0];
            int idx = 185;
            for (int j = 185; j > 2; j--) {
                if (history[j] == a && history[j - 1] == b && history[j - 2] == c) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int findMatchIndex(double[] s) {
            int idx = 185;
            for (int j = 185; j > 2; j--) {
                if (s[j] == lastValue && s[j - 1] == prevValue && s[j - 2] == prev2Value) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int[] detectObstacle(int limit, int windowLen, double[] buffer, double baseline, double sensitivity, int maxIndex) {
            int[] result = {0, 0};
            // Checks indices limit - round(1.75 * windowLen) up to limit - windowLen. For example,
            // limit 100 and windowLen 20 give 65..80. A windowLen of zero or less fails the
            // checkEnd > checkStart test.
            int checkStart = limit - (int) Math.round(windowLen * 1.75);
            int checkEnd = limit - windowLen;
            if (checkStart >= 0 && checkEnd > checkStart && checkEnd < maxIndex) {
                // findPeakOffset's result is relative to checkStart.
                int peakIdx = mMFile.findPeakOffset(buffer, checkStart, checkEnd) + checkStart;
                if (buffer[peakIdx] > baseline + sensitivity * 0.2052) {
                    if (isSustainedPeak(baseline, sensitivity, buffer, peakIdx, 0.2052)) {
                        // {1, peakIdx} is returned only when the peak clears the margin and is
                        // sustained. Otherwise the result stays {0, 0}.
                        result[0] = 1;
                        result[1] = peakIdx;
                    }
                }
            }
            return result;
        }

    }

}
