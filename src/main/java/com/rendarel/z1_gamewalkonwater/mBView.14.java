package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

//******************************************************************************
class mBView extends SurfaceView  implements  SurfaceHolder.Callback {
     //******************************************************************************

    /***********************************************************************************************
     * custom thread class - handles touch and sensor input for the game view
     **********************************************************************************************/
     //**********************************************************************************************
    class mBThread extends Thread implements View.OnTouchListener,SensorEventListener {
    //*********************************************************************************************

        long frameTimeMs;
        long updateTimeMs;
        double chartMaxValue;
        private MainActivity mApp;
        int screenHeight = MainActivity.screenHeight;
        int screenWidth = MainActivity.screenWidth;
        double dpi        = MainActivity.dpiX;
        int   mBlockSize;
        int imageWidth;
        int blockHeight;
        int imageHeight;
        float plotX0;
        int plotX2;
        int cutYPos;
        int cutXPos;
        boolean scrolling;
        boolean showTheLine;
        boolean pauseGame;
        boolean cueEndA;
        boolean cueEndB;
        boolean startGame;
        boolean blnFlAft1;
        boolean cueEndC;
        boolean cueEndD;
        boolean cueEndE;
        int NloopCnt;
        int FloopCnt;
        int DloopCnt;
        int cueCnt;
        int boutDuration;
        int cueEndV;
        boolean cueEndT;
        long timerStartTime;
        long rssiCheckTime;
        long spdCheckTime;
        long plotCheckTime;
        long ltdCheckTime;
        long lgtCheckTime;
        float xEdge;
        boolean restored;
        int   mBubbleHeight;
        int   mBubbleWidth;
        int xBubble;
        int yBubble;
        float plotY0;
        Rect destRectB;
        Rect srcRectA;
        Rect srcRectB;
        int lowerRightX;
        int lowerRightY;
        boolean blnChng;
        boolean blnFlAft2;
        int linePlotSize;
        float[] linePlotX;
        float[] linePlotY;
        int renderPointer;
        RectF gamePieceRect;
        int plotHeight;
        double plotScale;
        double peakValue;
        double totalDistance;
        int stepCount;
        double strideDistance;
        double strideSpeed;
        long sampleTimeMs;
        long plotTimeMs;
        double[] rawSamples;
        double[] sampleStats;
        double minPeakValue;
        double totalCalories;
        long sessionStartNanos;
        long sessionEndNanos;
        long sessionSeconds;
        double[] yData0;
        double[] yData1;
        double[] yData2;
        double[] yData3;
        double[] yData4;
        int nSamples;
        int Rscale;
        float touchX;
        float touchY;
        long stepTime;
        long lastStepTime;
        boolean stepCounted;
        boolean stepValid;
        boolean strideStarted;
        boolean strideLocked;
        boolean stepHeld;
        String selectedYear;
        String selectedMonth;
        String selectedRecord;
        int dialogAction;
        String[] chartLabels;
        String chartUnit;
        double removedAvgSpeed;
        double removedAvgPace;
        double removedAvgCalories;
        double removedAvgStride;
        double removedCount;
        double removedDuration;
        double removedSteps;
        double removedDistance;
        boolean confirmPending;
        boolean dialogDismissed;
        NumberFormat valueFormat;
        boolean showingRecordList;
        boolean showingDayTotals;
        List<String> recordNames;
        int recordViewMode;
        boolean plainMode;
        boolean showBubble;
        private SurfaceHolder   surfaceHolder;
        private Context mContext;

        //**************************************************************************************************
        // touch handling: music toggle, store bubble and restart button
        //**************************************************************************************************
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            //**************************************************************************************
            synchronized (surfaceHolder) {
                // A second finger landing is treated like a first touch, so either can hit the
                // buttons below.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    || (event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN)) {
                touchX = event.getX();
                touchY = event.getY();
                    // a tap near the top-left corner toggles the music
                    if ( !blnFlAft1 ) {
                        // The music toggle area reaches 20% past lowerRightX and lowerRightY, so a
                        // tap slightly outside the corner icon still counts.
                        if ((touchX < 1.2*lowerRightX) && (touchY < 1.2*lowerRightY)){

                            // plainMode true means music should play, so the player follows the
                            // new value: pause when it turns false, start when it turns true.
                            plainMode = !plainMode;

                            if (!plainMode && MainActivity.mMediaAvailable) {
                                MainActivity.mMediaPlayer.pause();
                            }
                            if (plainMode && MainActivity.mMediaAvailable) {
                                MainActivity.mMediaPlayer.start();
                            }
                        }
                    }

                    // Once cueEndV passes 1 the bubble stays active; the restart below resets
                    // cueEndV but never clears showBubble.
                    if (cueEndV > 1  ){
                        showBubble = true;
                    }

                    // Bubble hits use strict bounds, so a tap exactly on its edge does nothing.
                    if (showBubble && touchX > xBubble && touchX < xBubble + mBubbleWidth  && touchY >yBubble && touchY < yBubble + mBubbleHeight ){
                            mApp.openPlayStore();
                    }

                    // restart button in the middle of the screen
                    if (!blnFlAft1 && startGame
                            && (touchX > screenWidth / 2 - mBlockSize / 8)
                            && (touchX < screenWidth / 2 + mBlockSize / 8)
                            && (touchY > screenHeight / 2 - mBlockSize / 8)
                            && (touchY < screenHeight / 2 + mBlockSize / 8)) {

                        // Restart only fires when startGame is set and blnFlAft1 is clear, inside
                        // a square of side mBlockSize/4 centred on the screen. It clears
                        // startGame, so a repeated tap does not restart twice.
                        plotX0 = 0.0F;
                        gamePieceRect = new RectF(plotX0, plotY0, plotX0 + mBlockSize, plotY0 + blockHeight);
                        plotX2 = 0;
                        stepCount = 0;
                        strideDistance = 0.0;
                        destRectB = new Rect(0, 0, mBlockSize, blockHeight);
                        srcRectA = new Rect(0, 0,imageWidth,  blockHeight);
                        srcRectB = new Rect(0, 0,imageWidth,  imageHeight);
                        cutYPos = 0;
                        cutXPos = 0;
                        scrolling = false;
                        showTheLine = false;
                        pauseGame = false;
                        cueEndA = false;
                        cueEndB = false;
                        startGame = false;
                        blnFlAft1 = false;
                        cueEndC = false;
                        cueEndD = false;
                        cueEndE = false;
                        NloopCnt = 0;
                        FloopCnt = 0;
                        DloopCnt = 0;
                        cueCnt = 0;
                        boutDuration = 0;
                        cueEndV = 0;
                        cueEndT = false;
                        // All check timers start from the same monotonic millisecond value, so
                        // every interval measured after the restart begins together.
                        long nowx2 = System.nanoTime() / 1000000L;
                        timerStartTime = nowx2;
                        rssiCheckTime = nowx2;
                        spdCheckTime = nowx2;
                        plotCheckTime = nowx2;
                        ltdCheckTime = nowx2;
                        lgtCheckTime = nowx2;
                        // 6.9 px at 160 dpi, scaled by density and rounded: 160 dpi gives 7, 480
                        // dpi gives 20.7, which rounds to 21.
                        xEdge = (int) Math.round(dpi * 6.8999999999999995 / 160.0);
                        restored = true;
                        blnChng = false;
                        blnFlAft2 = false;
                        // Fresh arrays drop the previous run's line plot; renderPointer restarts
                        // at 0 to match.
                        linePlotX = new float[linePlotSize];
                        linePlotY = new float[linePlotSize];
                        renderPointer = 0;
                        if (MainActivity.mMediaAvailable) {
                            // The track is rewound on every restart but only plays again if music
                            // is switched on.
                            MainActivity.mMediaPlayer.seekTo(0);
                            if (plainMode) {
                                MainActivity.mMediaPlayer.start();
                            }
                        }
                    }
                }
            }

            // Every event is consumed, so this listener keeps receiving the rest of each gesture.
            return true;

        } // eof onTouch

        //**************************************************************************************************
        // closes the current session and clears the sample buffers
        //**************************************************************************************************
        public void resetSession(boolean save) {
            sessionEndNanos = System.nanoTime();
            // The end time is taken before recordSession so the saved record gets this duration.
            // Integer division truncates, so 59.9 s is stored as 59.
            sessionSeconds = (sessionEndNanos - sessionStartNanos) / 1000000000L;
            recordSession(save);
            // The next session starts only after the old one is recorded.
            sessionStartNanos = System.nanoTime();
            totalCalories = 0.0;
            strideDistance = 0.0;
            strideSpeed = 0.0;
            totalDistance = 0.0;
            long nowMs = System.nanoTime() / 1000000L;
            frameTimeMs = nowMs;
            updateTimeMs = nowMs;
            resetTimers();
            sampleTimeMs = nowMs;
            plotTimeMs = nowMs;
            // New 2500-entry buffers replace the old samples; nSamples and Rscale go back to their
            // start values to match.
            yData0 = new double[2500];
            yData1 = new double[2500];
            yData2 = new double[2500];
            yData3 = new double[2500];
            yData4 = new double[2500];
            nSamples = 0;
            Rscale = 1;
        }

        //**************************************************************************************************
        // carries out the chosen dialog action; deleting a record also removes it from the month totals
        //**************************************************************************************************
        public void applyDialogAction() {
            // Action 0 saves the session and starts a new one, action 1 deletes the selected
            // record, and any other value just closes the dialog.
            if (dialogAction == 0) {
                resetSession(true);
                reloadRecords();
                recordViewMode = 1;
            } else if (dialogAction == 1) {
                File file = new File(mContext.getFilesDir() + File.separator + selectedYear + File.separator
                        + selectedMonth + File.separator + selectedRecord);
                if (file.exists()) {
                    file.delete();
                    String monthFileName = "m_" + selectedMonth + "_" + selectedYear + ".txt";
                    File monthFile = new File(mContext.getFilesDir() + File.separator + selectedYear
                            + File.separator + selectedMonth + File.separator + monthFileName);
                    // The first two characters of a record name are its day. They pick the month
                    // file line holding that day's totals.
                    String dayPrefix = selectedRecord.substring(0, 2);
                    String lineSeparator = System.getProperty("line.separator");
                    if (monthFile.exists()) {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(monthFile));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Lines for other days are copied unchanged.
                                if (!line.startsWith(dayPrefix)) {
                                    builder.append(line);
                                    builder.append(lineSeparator);
                                    continue;
                                }
                                // subtract the deleted record from this day's totals and averages
                                String[] parts = line.split("_");
                                double count = Integer.parseInt(parts[1]);
                                StringBuilder dayLine = new StringBuilder();
                                dayLine.append(dayPrefix);
                                dayLine.append("_");
                                // Totals are clamped at zero so removing more than a day holds
                                // never writes negative values.
                                dayLine.append((int) Math.max(0.0, count - removedCount));
                                dayLine.append("_");
                                // Rounding differs by field: duration and speeds to 2 decimals,
                                // calories to 3, distance and stride to 4.
                                dayLine.append(Math.round(Math.max(0.0,
                                        Double.parseDouble(parts[2]) - removedDuration) * 100.0) / 100.0);
                                dayLine.append("_");
                                dayLine.append(Math.max(0, Integer.parseInt(parts[3]) - (int) removedSteps));
                                dayLine.append("_");
                                dayLine.append(Math.round(Math.max(0.0,
                                        Double.parseDouble(parts[4]) - removedDistance) * 10000.0) / 10000.0);
                                dayLine.append("_");

                                // A weighted average is undone as (avg*count -
                                // removedAvg*removedCount)/(count - removedCount). Example: 4
                                // records averaging 5.0, removing one of 3.0, gives (20 - 3)/3 =
                                // 5.67. The guard avoids dividing by zero or a negative; when
                                // nothing is left the average is 0.
                                double avgSpeed = 0.0;
                                if (count > removedCount) {
                                    avgSpeed = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[5]) * count - removedAvgSpeed * removedCount)
                                                    / (count - removedCount)) * 100.0) / 100.0;
                                }
                                dayLine.append(avgSpeed).append("_");

                                double avgPace = 0.0;
                                if (count > removedCount) {
                                    avgPace = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[6]) * count - removedAvgPace * removedCount)
                                                    / (count - removedCount)) * 100.0) / 100.0;
                                }
                                dayLine.append(avgPace).append("_");

                                double avgCalories = 0.0;
                                if (count > removedCount) {
                                    avgCalories = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[7]) * count - removedAvgCalories * removedCount)
                                                    / (count - removedCount)) * 1000.0) / 1000.0;
                                }
                                dayLine.append(avgCalories).append("_");

                                double avgStride = 0.0;
                                if (count > removedCount) {
                                    avgStride = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[8]) * count - removedAvgStride * removedCount)
                                                    / (count - removedCount)) * 10000.0) / 10000.0;
                                }
                                builder.append(dayLine.append(avgStride).toString());
                                builder.append(lineSeparator);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            // The writer opens without append, so the whole month file is replaced
                            // by the rebuilt text.
                            BufferedWriter writer = new BufferedWriter(new FileWriter(monthFile));
                            writer.write(builder.toString());
                            writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The name is dropped from the list even when its file was not found.
                recordNames.remove(selectedRecord);
                recordViewMode = 0;
                if (showingRecordList && !showingDayTotals) {
                    // If the first remaining entry is not the Day label, that record is shown
                    // next; otherwise the view switches to day totals.
                    if (recordNames.size() > 0 && showingRecordList
                            && !recordNames.get(0).equals(mBView.this.getContext().getString(R.string.Day))) {
                        selectedRecord = recordNames.get(0);
                        loadRecordChart("cal", selectedYear, selectedMonth, selectedRecord);
                        chartLabels = buildChartLabels();
                        chartUnit = mBView.this.getContext().getString(R.string.CalPerH);
                        // Charts peaking at 1000 or more show whole numbers; smaller ones keep one
                        // decimal.
                        valueFormat.setMaximumFractionDigits(chartMaxValue >= 1000.0 ? 0 : 1);
                    } else if (recordNames.size() > 0 && showingRecordList
                            && recordNames.get(0).equals(mBView.this.getContext().getString(R.string.Day))) {
                        showingDayTotals = true;
                        reloadRecords();
                        loadMonthChart("cal");
                        chartLabels = buildChartLabels();
                        chartUnit = mBView.this.getContext().getString(R.string.CalPerH);
                        valueFormat.setMaximumFractionDigits(chartMaxValue >= 1000.0 ? 0 : 1);
                    }
                } else {
                    loadMonthChart("cal");
                    chartLabels = buildChartLabels();
                    chartUnit = mBView.this.getContext().getString(R.string.CalPerH);
                    valueFormat.setMaximumFractionDigits(chartMaxValue >= 1000.0 ? 0 : 1);
                }
            } else {
                confirmPending = false;
                dialogDismissed = true;
            }
        }

        //**************************************************************************************************
        // makes sure the current month's summary file exists
        //**************************************************************************************************
        public void ensureMonthFile() {
            // A fixed en-US locale keeps the digits ASCII, so folder and file names match on every
            // device.
            String year = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(new GregorianCalendar().getTime());
            // In "yyyy_MM_dd_HH_mm_ss" characters 5-6 are the month and 8-9 the day.
            String month = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"))
                    .format(new GregorianCalendar().getTime()).substring(5, 7);
            File monthDir = new File(mContext.getFilesDir() + File.separator + year + File.separator + month);
            if (!monthDir.exists()) {
                // mkdirs creates the year folder as well as the month folder.
                monthDir.mkdirs();
            }
            String monthFileName = "m_" + month + "_" + year + ".txt";
            File monthFile = new File(monthDir, monthFileName);
            // The file is seeded only once, with today's day and eight zero fields, so later edits
            // always find the full field layout.
            if (!monthFile.exists()) {
                try {
                    FileWriter writer = new FileWriter(monthFile, true);
                    writer.write(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"))
                            .format(new GregorianCalendar().getTime()).substring(8, 10) + "_0_0_0_0_0_0_0_0"
                            + System.getProperty("line.separator"));
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //**************************************************************************************************
        // ends the current step
        //**************************************************************************************************
        public void releaseStep() {
            stepHeld = false;
            // The step's time becomes the reference for the next one whether or not the step was
            // valid.
            lastStepTime = stepTime;
            // A valid step is counted and opens a stride unless strides are locked. An invalid one
            // cancels both the stride and the lock.
            if (stepValid) {
                stepCounted = true;
                if (!strideLocked) {
                    strideStarted = true;
                }
            } else {
                strideStarted = false;
                strideLocked = false;
            }
        }

        //**************************************************************************************************
        // rescales the plot to the current peak value
        //**************************************************************************************************
        public void updatePlotScale() {
            sampleStats = analyzeSamples(rawSamples);
            peakValue = sampleStats[1];
            // minPeakValue keeps a flat or zero signal from dividing by zero or blowing up the
            // scale. Example: plotHeight 400, peak 2, floor 5 gives 80 px per unit.
            plotScale = plotHeight / Math.max(minPeakValue, peakValue);
        }
    } // end class mBThread
} // end class mBView
