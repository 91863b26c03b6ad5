package com.rendarel.z1_gamewalkonwater;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class mBView extends SurfaceView implements SurfaceHolder.Callback
{

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener
    {
        Bitmap backgroundBitmap;
        Bitmap fullBitmap;
        Bitmap gameBitmap;
        Bitmap phaseTwoBitmap;
        Bitmap phaseThreeBitmap;
        Bitmap tileBitmap;
        Bitmap endABitmap;
        Bitmap endBBitmap;
        Bitmap wheelBitmap;
        Bitmap overlayBitmap;

        Rect fullSourceRect;
        RectF fullDestRect;

        Rect cellRect;
        Rect clipRectA;
        Rect clipRectB;
        Rect wheelSourceRect;
        Rect tileSourceRect;
        RectF tileDestRect;
        Rect endASourceRect;
        Rect endBSourceRect;
        RectF footRect;
        RectF phaseThreeDestRect;
        RectF endDestRect;
        RectF bodyRect;
        RectF headRect;
        Path gaugePath;
        RectF arcBounds;
        Paint paint;

        boolean walkingMode;
        boolean fallen;
        boolean slidePhase;
        boolean phaseTwoActive;
        boolean phaseThreeActive;
        boolean phaseFourActive;
        boolean alertTop;
        boolean alertBottom;

        boolean hardMode;
        boolean plainMode;
        boolean stepPending;
        boolean justStepped;
        boolean shouldStep;
        boolean fastMode;
        boolean tiltCheckA;
        boolean tiltCheckB;

        boolean endAActive;
        boolean endBActive;
        boolean endBDone;
        boolean finished2;
        boolean done;
        boolean active;
        boolean started;
        boolean ready;
        boolean showLayer;

        int baseline;
        int frameIndex;
        int counter;
        int lastLevel;
        int pathZ;
        int levelThreshold;
        int blockWidth;
        int tileWidth;
        int boardSize;
        int strokeBase;
        int textSize;
        int scrollPeriod;
        int tileCount;
        int scrollX;
        float scrollOffset;
        float levelScale;

        int phaseTwoFrame;
        int phaseThreeFrame;
        int endAFrame;
        int endBFrame;
        int cycleCount;

        long lastPhaseTwoTime;
        long lastPhaseThreeTime;
        long lastScrollTime;
        long lastPhaseOneTime;
        long lastEndATime;
        long lastEndBTime;

        Paint accentPaint;
        Paint fillPaint;
        TextPaint textPaint;

        int canvasHeight;

        int bannerFrameWidth = 960;
        int bannerFrameHeight = 270;
        int screenHeight = MainActivity.screenHeight;
        int screenWidth = MainActivity.screenWidth;
        int topRowY0;
        int topRowX1;
        int laneLeft;
        int topRowX2;
        int laneCenter;
        int bottomRowY0;
        int bottomRowY1;
        int bottomRowY2;
        int lineStartX2;
        int lineStartY2;
        int lineEndX;
        int lineEndY;

        double score;
        double tiltAverage;
        double noise;
        double frequencySample;
        double gain;
        double stepLength;
        double pendingStep;
        double pendingStepTotal;
        double lastTarget;
        double lastPosition;
        double prevVelocity;
        double lastVelocity;
        double lastResult;
        double threshold;
        double effectiveSpeed;
        double elapsedBase;
        double durationHours;
        double dotsPerInchX = MainActivity.dotsPerInchX;
        double density = MainActivity.density;

        long lastStepTime;
        long lastCalMs;

        float[] bufferX;
        float[] bufferY;
        int bufferIndex;

        String topText;
        String bottomText;

        private boolean drawing = false;

        // drawing code.

        private void doDraw(Canvas canvas) {
            // movement strong enough to count as a step
            if (noise > 0.2 && stepLength > effectiveSpeed ||
                    noise > 0.15 && frequencySample < 0.7 && noise < 0.4 && !(stepLength < threshold * 0.66666666)) {
                shouldStep = true;

                // enhance elevated movement when walking
                if (fastMode) {
                    // Each check runs only once until it is re-armed by the estimate branch below.
                    // Each also acts only if more than 1500 ms have passed since lastCalMs.
                    if (!tiltCheckA) {
                        tiltCheckA = true;
                        if (System.nanoTime() / 1000000L - lastCalMs > 1500) {
                            threshold = 0.5; effectiveSpeed = 0.5;
                            if (stepLength <= 0.5) shouldStep = false;
                        }
                    }
                    else if (!tiltCheckB) {
                        tiltCheckB = true;
                        if (threshold > 0.12 && effectiveSpeed < threshold) {
                            if (System.nanoTime() / 1000000L - lastCalMs > 1500) {
                                effectiveSpeed = threshold;
                                if (stepLength <= effectiveSpeed) shouldStep = false;
                            }
                        }
                    }
                }

                if (shouldStep) updateFrame();
            }
            // hybrid step distance calculation
            else if (!stepPending ||
                    lastResult == 0.0 && stepLength > 0.005 && counter > 12 &&
                    (noise > 0.5 ||
                            noise > 0.4 && counter > 15 && mMFile.sensorAverages[0] > 0.38 &&
                            (mMFile.stepPeriod < 0.6823 ||
                                    mMFile.stepPeriod < 2.0 && (mMFile.stepPeriod - 0.6823) * 7.337 <= counter - 15)) &&
                    System.nanoTime() / 1000000L - lastCalMs < 600) {
                // a quick repeated step restores the values saved after the previous one
                if (noise <= 0.2 && (justStepped || lastResult == 1.5 && lastTarget == 0.5) && lastResult >= 1.0
                        && System.nanoTime() / 1000000L - lastStepTime < 6000) {
                    lastResult = lastTarget;
                    durationHours = lastPosition;
                    elapsedBase = lastVelocity;
                    stepPending = true;
                }
                else {
                    // The previous values are kept first because the lines below add only the
                    // difference between the new and old result.
                    pendingStep = lastResult;
                    pendingStepTotal = durationHours;
                    prevVelocity = elapsedBase;

                    lastResult = estimateDistance(lastResult, counter);

                    // rounded to steps of .5
                    durationHours += lastResult - pendingStep;
                    // Math.round rounds half up, so 3.74 becomes 3.5 and 3.75 becomes 4.0.
                    durationHours = Math.round(durationHours * 2) / 2.0;
                    stepPending = true;
                    if (lastResult != pendingStep)
                        if ((elapsedBase += gain * 0.002 * (lastResult - pendingStep)) < 0) elapsedBase = 0;

                    // These saved copies are what a quick repeated step restores.
                    lastTarget = lastResult;
                    lastPosition = durationHours;
                    lastVelocity = elapsedBase;
                    lastStepTime = System.nanoTime() / 1000000L;

                    if (fastMode) {

                        tiltAverage = (mMFile.sensorAverages[0] + mMFile.sensorAverages[1] + mMFile.sensorAverages[2] + mMFile.sensorAverages[3]) / 4.0;

                        // A low score with a tilt average above 0.185 picks the threshold from
                        // four bands. Otherwise only two values are used, split at 1.05.
                        if (score < 0.1 && tiltAverage > 0.185) {
                            if (tiltAverage < 1.55) {
                                threshold = 0.12;
                                // Re-arms the first fastMode check so the next step re-tests
                                // against the 0.5 values.
                                if (tiltAverage > 1.2) tiltCheckA = false;
                            }
                            else if (tiltAverage < 2.15) threshold = 0.5;
                            else if (tiltAverage < 2.75) threshold = 0.75;
                            else threshold = 1.0;
                        }
                        else threshold = tiltAverage < 1.05 ? 0.5 : 0.75;

                        // A lower effectiveSpeed re-arms the second check so it can later be
                        // raised to threshold. A higher one is capped at threshold right away.
                        if (threshold > 0.12) {
                            if (effectiveSpeed < threshold) tiltCheckB = false;
                            else if (effectiveSpeed > threshold) effectiveSpeed = threshold;
                        }
                    }
                }
            }

            // The step logic above runs on every call, even when nothing is drawn.
            if (drawing && ready) {
                if (active) //drawn First so it's not affected by the alpha
                {   // Description
                    // Description screen. Text is inset by textSize on each side. The character
                    // sits one third and the bottom text two thirds of the way down the space
                    // below lineEndY + textSize.
                    canvas.drawRect(0, 0, screenWidth, canvasHeight, accentPaint);
                    canvas.save();
                    canvas.translate(textSize, lineEndY + textSize);
                    new StaticLayout(topText, textPaint,
                            screenWidth - textSize * 2,
                            Layout.Alignment.ALIGN_CENTER,
                            1, 0, true)
                            .draw(canvas);
                    canvas.restore();
                    drawCharacter(canvas, screenWidth / 2, (float) (lineEndY + textSize + (canvasHeight - lineEndY - textSize) * 0.3333));

                    canvas.save();
                    canvas.translate(textSize, (float) (lineEndY + textSize + (canvasHeight - lineEndY - textSize) * 0.6667));
                    new StaticLayout(bottomText, textPaint,
                            screenWidth - textSize * 2,
                            Layout.Alignment.ALIGN_CENTER,
                            1, 0, true)
                            .draw(canvas);
                    canvas.restore();
                }

                else
                    if (finished2 == false)
                    {
                        //wave
                        long timeStamp = System.nanoTime() / 1000000L;
                        // Scroll distance follows elapsed time, not frame count. 40 ms with
                        // scrollPeriod 322 gives round(40 * 644 / 1288) = 20, and scrollX then
                        // grows by 30.
                        int jerk = (int) Math.round((double) (timeStamp - lastScrollTime) * (scrollPeriod * 2 / 1288.0));
                        lastScrollTime = timeStamp;
                        scrollX += (int) (1.5 * jerk);
                        // This is the banner width scaled to the screen height, keeping the
                        // 960:270 ratio. A height of 1080 gives 3840.
                        int bitmapLength = (int) ((float) bannerFrameWidth / bannerFrameHeight * screenHeight);
                        if (scrollX < bitmapLength)
                        {
                            int width = screenWidth;
                            int stop = width + scrollX;
                            // Near the end, only the part up to bitmapLength is drawn. With length
                            // 3840, width 1920 and scrollX 2400, 1440 px come from 2400..3840.
                            if (scrollX >= bitmapLength - width){
                                width -= scrollX - (bitmapLength - width);
                                stop = bitmapLength;
                            }
                            Rect sourceRect = new Rect(scrollX, 0, stop, screenHeight);
                            RectF destinationRectF = new RectF(0, 0, width, screenHeight);
                            // now draw the image at that position in the image->screen blit
                            canvas.drawBitmap(overlayBitmap, sourceRect, destinationRectF, null);
                        }

                        // the start of the image follows on the right once its end is reached
                        if (scrollX >= bitmapLength - screenWidth){
                            // The same case as above fills the remaining right-hand 480 px from
                            // the start of the image, so the two blits together always cover the
                            // screen width.
                            int overflow = scrollX - (bitmapLength - screenWidth);
                            Rect sourceRect = new Rect(0, 0, overflow, screenHeight);
                            RectF destinationRectF = new RectF(screenWidth - overflow, 0, screenWidth, screenHeight);
                            canvas.drawBitmap(overlayBitmap, sourceRect, destinationRectF, null);
                        }

                        // The wrap happens after both blits, so the frame that reaches the end
                        // still shows the start of the image.
                        if (scrollX >= bitmapLength)
                            scrollX = 0;

                        if (phaseFourActive) {
                            canvas.drawBitmap(wheelBitmap, wheelSourceRect, footRect, null);
                            paint.setStyle(Paint.Style.STROKE);
                            // the outer circle is empty
                            paint.setStrokeWidth((int) Math.round((double) boardSize / 15));
                            // Starts at the 9 o'clock position and sweeps 270 degrees clockwise,
                            // leaving one quarter of the circle open.
                            canvas.drawArc(arcBounds,
                                    -180, 270,
                                    false,
                                    paint);

                            // draw the fill
                            paint.setStyle(Paint.Style.FILL);
                            // Widths scale with density/160. With density 320 and strokeBase 4,
                            // this is 12 px.
                            paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                            canvas.drawPath(gaugePath, paint);
                        }

                        if (phaseThreeActive) {
                            long timeStamp2 = System.nanoTime() / 1000000L;
                            if (timeStamp2 - lastPhaseThreeTime > 40) {
                                ++phaseThreeFrame;
                                // mark the time for next reference
                                lastPhaseThreeTime = timeStamp2;
                            }
                            // Frames 1..20 are drawn from column frame-1, and frame 0 draws
                            // nothing. Past 20, phase four takes over, so the fall runs slide,
                            // phase two, phase three, phase four.
                            if (phaseThreeFrame >= 21 || phaseThreeFrame <= 0) {
                                if (phaseThreeFrame > 20) {
                                    phaseThreeFrame = 0;
                                    phaseThreeActive = false;
                                    phaseFourActive = true;
                                }
                            } else {
                                clipRectB.left = (phaseThreeFrame - 1) * blockWidth;
                                clipRectB.right = clipRectB.left + blockWidth;
                                canvas.drawBitmap(phaseThreeBitmap, clipRectB, phaseThreeDestRect, null);
                            }
                        }

                        if (fallen) {
                            scrollOffset -= jerk;
                        } else
                        if (walkingMode) {
                            if (started) {
                                started = false;
                                // This is a one-off shift on the first walking frame. At 320 dpi
                                // it is round(7.245) = 7 px.
                                scrollOffset -= (int) Math.round(dotsPerInchX * 3.6224999999999996 / 160);
                            }

                            lastLevel = frameIndex;
                            // Only the change in frameIndex since the last frame moves the tiles,
                            // because pathZ keeps the previous value.
                            scrollOffset -= (frameIndex - pathZ)*levelScale;
                            pathZ = frameIndex;
                        }

                        // This keeps scrollOffset within (-tileWidth, scrollPeriod - tileWidth],
                        // so the first tile is never more than one tile width off the left edge.
                        while (scrollOffset < -tileWidth) {
                            scrollOffset += scrollPeriod;
                        }
                        while (scrollOffset > scrollPeriod - tileWidth) {
                            scrollOffset -= scrollPeriod;
                        }

                        for (int a = 0; a < tileCount; ++a) {
                            tileDestRect.left = scrollOffset + scrollPeriod * a;
                            tileDestRect.right = tileDestRect.left + tileWidth;
                            canvas.drawBitmap(tileBitmap, tileSourceRect, tileDestRect, null);
                        }

                        //body animation
                        if (!fallen && (!walkingMode ||
                                (mMFile.sensorValues[2] > 1.63 && mMFile.sensorValues[2] < 1.765 || frameIndex < 78 ||
                                        frameIndex < 260 && mMFile.sensorValues[2] > 1.43 && mMFile.sensorValues[2] < 1.965)
                                        && !(hardMode && frameIndex >= 26))) {
                            canvas.drawBitmap(gameBitmap, cellRect, bodyRect, null);
                            if (frameIndex >= levelThreshold) {
                                finished2 = true;
                                endAActive = true;
                            }
                        }
                        else {
                            if (!fallen) {
                                fallen = true;
                                // Early falls (counter < 24) play the slide first. Later ones go
                                // straight to phase two.
                                if (counter < 24) slidePhase = true;
                                else phaseTwoActive = true;
                                // In hardMode the bottom lines are always flagged. Otherwise the
                                // flag depends on which side of the 1.63..1.765 band the sensor
                                // value is on.
                                if (hardMode || mMFile.sensorValues[2] <= 1.63) alertBottom = true;
                                else if (mMFile.sensorValues[2] >= 1.765) alertTop = true;
                            }

                            // The slide moves one cell to the right every 40 ms or more, until the
                            // last cell (column 24) is reached. hardMode jumps straight to that
                            // cell.
                            if (slidePhase && cellRect.right < boardSize * 25) {
                                long timeStamp4 = System.nanoTime() / 1000000L;
                                if (timeStamp4 - lastPhaseOneTime > 40) {
                                    cellRect.left += boardSize;
                                    cellRect.right = cellRect.left + boardSize;
                                    // mark the time for next reference
                                    lastPhaseOneTime = timeStamp4;
                                }
                                if (hardMode) {
                                    cellRect.right = boardSize * 25;
                                    cellRect.left = boardSize * 24;
                                }
                                canvas.drawBitmap(gameBitmap, cellRect, bodyRect, null);
                            }
                            else if (slidePhase) {
                                slidePhase = false;
                                phaseTwoActive = true;
                            }

                            if (phaseTwoActive) {
                                long timeStamp3 = System.nanoTime() / 1000000L;
                                if (timeStamp3 - lastPhaseTwoTime > 40) {
                                    ++phaseTwoFrame;
                                    // mark the time for next reference
                                    lastPhaseTwoTime = timeStamp3;
                                }
                                // Frames 1..12 are shown. Past 12, control passes to phase three.
                                if (phaseTwoFrame >= 13 || phaseTwoFrame <= 0) {
                                    if (phaseTwoFrame > 12) {
                                        phaseTwoFrame = 0;
                                        phaseTwoActive = false;
                                        phaseThreeActive = true;
                                    }
                                } else {
                                    clipRectA.left = (phaseTwoFrame - 1) * blockWidth;
                                    clipRectA.right = clipRectA.left + blockWidth;
                                    canvas.drawBitmap(phaseTwoBitmap, clipRectA, headRect, null);
                                }
                            }
                        }

                        paint.setStrokeWidth((int) Math.round(4.5 * density / 160));

                        // The shared paint turns red only for these lines and is set back to
                        // rgb(250, 250, 250) afterwards, because the bottom lines and the trail
                        // use the same paint.
                        if (alertTop)
                            paint.setColor(Color.rgb(250, 0, 0));

                        canvas.drawLine(baseline, topRowY0, topRowX1, topRowY0, paint);
                        canvas.drawLine(topRowX1, laneLeft, topRowX2, laneLeft, paint);
                        canvas.drawLine(topRowX2, laneCenter, screenWidth, laneCenter, paint);

                        if (alertTop)
                            paint.setColor(Color.rgb(250, 250, 250));

                        if (alertBottom)
                            paint.setColor(Color.rgb(250, 0, 0));

                        canvas.drawLine(baseline, bottomRowY0, topRowX1, bottomRowY0, paint);
                        canvas.drawLine(topRowX1, bottomRowY1, topRowX2, bottomRowY1, paint);
                        canvas.drawLine(topRowX2, bottomRowY2, screenWidth, bottomRowY2, paint);

                        if (alertBottom)
                            paint.setColor(Color.rgb(250, 250, 250));

                        paint.setStrokeWidth((int) Math.round(strokeBase * density / 160));

                        // Joins consecutive stored points. With fewer than two points nothing is
                        // drawn.
                        for (int c = 0; c < bufferIndex - 1; c++)
                            canvas.drawLine(bufferX[c], bufferY[c], bufferX[c + 1], bufferY[c + 1], paint);

                        paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                    } else {
                        // After the second completed end cycle, showLayer replaces the end
                        // animation with the full-screen image.
                        if (cycleCount > 1 && showLayer) {
                            canvas.drawRect(0, 0, screenWidth, canvasHeight, fillPaint);
                            canvas.drawBitmap(fullBitmap, fullSourceRect, fullDestRect, null);
                        }
                        else {
                            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

                            //footstep
                            if (endAActive) {
                                long systemTime = System.nanoTime() / 1000000L;
                                if (systemTime - lastEndATime > 40) {
                                    ++endAFrame;
                                    lastEndATime = systemTime;
                                }
                                // Frames 1..7 are drawn. At 8, the last drawn column is drawn once
                                // more and the sequence hands over to endB.
                                if (endAFrame >= 8 || endAFrame <= 0) {
                                    if (endAFrame > 7) {
                                        canvas.drawBitmap(endABitmap, endASourceRect, endDestRect, null);
                                        endAFrame = 0;
                                        endAActive = false;
                                        endBActive = true;
                                    }
                                } else {
                                    endASourceRect.left = (endAFrame - 1) * boardSize;
                                    endASourceRect.right = endASourceRect.left + boardSize;
                                    canvas.drawBitmap(endABitmap, endASourceRect, endDestRect, null);
                                }
                            } else if (endBActive && !done) {
                                //footsteps
                                long systemTime = System.nanoTime() / 1000000L;
                                if (systemTime - lastEndBTime > 40) {
                                    ++endBFrame;
                                    lastEndBTime = systemTime;
                                }
                                if (endBFrame >= 16 || endBFrame <= 0) {
                                    if (endBFrame > 15) {
                                        canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect, null);
                                        endBFrame = 0;
                                        // The third completed cycle sets done, which stops the
                                        // endB animation.
                                        if (++cycleCount > 2)
                                            done = true;
                                        endBDone = true;
                                    }
                                    else
                                    if (endBDone && endBFrame == 0)
                                        // keep the last frame shown between the cycles
                                        canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect,null);

                                } else {
                                    endBSourceRect.left = (endBFrame - 1) * boardSize;
                                    endBSourceRect.right = endBSourceRect.left + boardSize;
                                    canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect, null);
                                }
                            }
                        }
                    }
            }
            // The icon is drawn outside the drawing/ready check, so it appears whenever the level
            // is not finished.
            if (!finished2)
            {
                if (plainMode) {
                    drawWaveIcon(canvas);
                } else {
                    // Walk icon
                    drawWaveIcon(canvas);
                    paint.setStrokeWidth((int) Math.round(4.5 * density / 160));
                    canvas.drawLine(lineStartX2, lineStartY2, lineEndX, lineEndY, paint);
                    // The line width is restored because the next frame's drawing expects the 1.5
                    // * strokeBase width.
                    paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                }
            }
        }
    }
}
