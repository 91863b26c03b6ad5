package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Surface view that acts as its own SurfaceHolder callback.
 */
class mBView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Inner thread that also receives sensor and touch events for the view.
     */
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {

        private Context mContext;
        String fileName;
        String calYear;
        String calMonth;
        int selectedIndex;


        // Lists today's recordings (newest first), headed by the current label and followed by the period entries.
        public void loadFileList() {

            Date today = new GregorianCalendar().getTime();
            // The fixed en_US locale keeps every field as ASCII digits at fixed positions, which
            // the substring and parseInt calls depend on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"));
            String year = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(today);
            // Characters 5 and 6 of the formatted time are the month; characters 8 and 9 below are
            // the day.
            String month = sdf.format(today).substring(5, 7);

            File yearAndMonthDir = new File(mContext.getFilesDir() + File.separator + year + File.separator + month);

            if (yearAndMonthDir.exists()) {
                String[] dirList = yearAndMonthDir.list();
                // A missing or empty month folder leaves fileNames as it was.
                if (dirList.length > 0) {
                    fileNames = new ArrayList<>();
                    String day = sdf.format(today).substring(8, 10);
                    for (String tmp1: dirList) {
                        if (tmp1.startsWith(day)) {
                            fileNames.add(tmp1);
                        }
                    }
                    // Names begin with fixed-width day and time fields, so sorting and then
                    // reversing puts the latest recording first.
                    Collections.sort(fileNames);
                    Collections.reverse(fileNames);
                    String today_title=getTimeLabel();
                    // Index 0 holds the current label, the recordings follow, and the six period
                    // entries come last in the order below.
                    fileNames.add(0, today_title);
                    String[] tmp={mBView.this.getContext().getString(R.string.Today),
                            mBView.this.getContext().getString(R.string.a1week),
                            mBView.this.getContext().getString(R.string.a1month),
                            mBView.this.getContext().getString(R.string.a3months),
                            mBView.this.getContext().getString(R.string.a1year),
                            mBView.this.getContext().getString(R.string.a30months)};
                    for (int t = 0; t < 6; t++) {
                        fileNames.add(tmp[t]);
                    }
                }
            }
        }





        boolean enabled, isActiveMode, dataLoaded, chartHidden, resetFlag2;
        String averageLabel, rangeLabel, calStatusText;
        String[] labels;
        NumberFormat numberFormat;
        double offsetA2, offsetB, offsetC2, binWidth, baseTime, totalCalories, fallbackHours;
        float elapsedSeconds2;
        int displayMode;
        double[] binCurve1, binCurve2,binCurve3,binCurve4, periodStats, buffer0, buffer1, buffer3, buffer4;
        long startNanos;
        double elapsedBase,distanceAcc,durationHours;
        double binSeconds;
        int eighthGridY,decimation,sampleCount2,baseIndex, fileCount,precision;
        boolean dateCleared;
        List<String> fileNames;


                public void refreshPeriodStats() {
                    double pos =  elapsedSeconds2- eighthGridY;

                    // index of the selected list entry
                    int jj = (int) Math.floor((pos) / binSeconds) + 2;
                    // Row 1 with tracking off or the date cleared replots the buffered data.
                    // Otherwise this row falls through to the branches below.
                    if (jj == 2 && baseIndex== 0 && (!enabled || dateCleared)) {
                        selectedIndex = 0;
                        plotBufferedData("cal");
                        labels = getDateTimeLabels();
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        // Totals of 1000 or more are shown without decimals, smaller ones with
                        // one.
                        numberFormat.setMaximumFractionDigits(totalCalories >= 1000 ? 0 : 1);
                        chartHidden = false;
                        resetFlag2 = true;
                    } else if (baseIndex + (jj - 1) > fileCount) {

                    } else if (baseIndex + (jj - 1) == fileCount) {
                        // The five period branches differ only in day count, mode, range start and
                        // label. The range includes today, so 900 days starts 899 days ago.
                        // precision is 6 here, so the ActivityAverage label is always the one
                        // built.
                        displayMode = 7;
                        isActiveMode = isRightToLeftLocale();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 900, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.MonthlyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = getDateForDaysAgo(899);
                        // loadDailyStats must return at least five values: four starting offsets
                        // here and the average in index 4.
                        baseTime = periodStats[0];
                        offsetA2 = periodStats[1];
                        offsetB = periodStats[2];
                        offsetC2 = periodStats[3];
                        // labels keeps its earlier array and must already hold at least two
                        // entries.
                        labels[1] =  mBView.this.getContext().getString(R.string.a30months);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;
                    } else if (baseIndex + (jj - 1) == fileCount - 1) {
                        displayMode = 6;
                        isActiveMode = isRightToLeftLocale();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 360, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.MonthlyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = getDateForDaysAgo(359);
                        baseTime = periodStats[0];
                        offsetA2 = periodStats[1];
                        offsetB = periodStats[2];
                        offsetC2 = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1year);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 2) {
                        displayMode = 5;
                        isActiveMode = isRightToLeftLocale();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 84, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.WeeklyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = getDateForDaysAgo(83);
                        baseTime = periodStats[0];
                        offsetA2 = periodStats[1];
                        offsetB = periodStats[2];
                        offsetC2 = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a3months);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 3) {
                        displayMode = 4;
                        isActiveMode = isRightToLeftLocale();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 30, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.DailyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = getDateForDaysAgo(29);
                        baseTime = periodStats[0];
                        offsetA2 = periodStats[1];
                        offsetB = periodStats[2];
                        offsetC2 = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1month);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 4) {
                        displayMode = 3;
                        isActiveMode = isRightToLeftLocale();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 7, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.DailyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = getDateForDaysAgo(6);
                        baseTime = periodStats[0];
                        offsetA2 = periodStats[1];
                        offsetB = periodStats[2];
                        offsetC2 = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1week);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 5) {
                        // whole day: saved recordings (and the live buffer when tracking) spread over 2500 bins
                        int t = (!enabled || dateCleared) ? 1 : 0;
                        String[] ymd = getYearMonthDay();
                        String year = ymd[0], month = ymd[1], currentDay = ymd[2];

                        boolean success = false;
                        // count is the number of file entries from t up to fileCount - 7.
                        if (t <= fileCount - 7) {
                            int count = fileCount - 7 - t + 1;

                            String fileStr = fileNames.get(fileCount - 7);
                            double[] data = readZipDoubles(mContext.getFilesDir() + File.separator + year + File.separator + month + File.separator + fileStr);
                            // Each saved file holds three equal blocks of samples followed by 8
                            // trailing values, so 308 doubles give 100 points per block.
                            int pts = (data.length - 8) / 3;
                            double[] s0 = new double[pts], s1 = new double[pts], s2 = new double[pts]; System.arraycopy(data, 0, s0, 0, pts); System.arraycopy(data, pts, s1, 0, pts); System.arraycopy(data, 2 * pts, s2, 0, pts);
                            // Characters 12 to 14 of the name are a minute count, passed on in
                            // seconds.
                            double duration = recordDuration(pts, Integer.parseInt(fileStr.substring(12, 15)) * 60);
                            // The hour, minute and second in the name mark where the recording
                            // ends, so the start is that time minus the duration. Ending at
                            // 10:00:00 after 1800 s gives 34200 s.
                            double start = Integer.parseInt(fileStr.substring(3, 5)) * 3600.0 + Integer.parseInt(fileStr.substring(6, 8)) * 60.0 + Integer.parseInt(fileStr.substring(9, 11)) - duration;
                            binCurve1 = new double[2500]; binCurve2 = new double[2500];
                            // Bins that no recording reaches keep fallbackHours rather than zero.
                            for (int j = 0; j < 2500; j++) binCurve2[j] = fallbackHours;
                            binCurve3 = new double[2500]; binCurve4 = new double[2500];
                            // 2500 bins of 34.56 s cover exactly 86400 s, one day. When the first
                            // recording began before midnight (negative start), the bins widen to
                            // fit the span from that start to the end of the day; a start of -3600
                            // gives (86400 + 3600) / 2500 = 36.0 s.
                            binWidth = start >= 0 ? 34.56 : (86400.0 - start) / 2500;
                            // Indices are clamped to 0..2499. A start of 34200 with 34.56 s bins
                            // lands on bin 990, and 1800 s adds 52 bins, ending at 1042.
                            int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / binWidth) : 0));
                            int endIdx = Math.min(2499, startIdx + (int)Math.round(duration / binWidth));
                            double[] diffS0S1 = scaleByRange(s2, s0);
                            double[] sumS1S2 = applyGain(s2, s1);
                            for (int j = startIdx; j <= endIdx; j++) {
                                double[] pt = averageSlice(s1, diffS0S1, sumS1S2, s0, startIdx, j, pts, endIdx + 1 - startIdx);
                                binCurve1[j] = pt[0]; binCurve2[j] = pt[1]; binCurve3[j] = pt[2]; binCurve4[j] = pt[3];
                            }
                            if (count > 1) {
                                // Walks the fileNames entries from just below fileCount - 7 down
                                // to t. With the newest-first order from loadFileList, newer
                                // recordings are written later and win on overlapping bins.
                                for (int i = fileCount - 7 - 1; i >= t; i--) {
                                    String fName = fileNames.get(i);
                                    double[] data2 = readZipDoubles(mContext.getFilesDir() + File.separator + year + File.separator + month + File.separator + fName);
                                    int pts2 = (data2.length - 8) / 3;
                                    double[] s0f = new double[pts2], s1f = new double[pts2], s2f = new double[pts2]; System.arraycopy(data2, 0, s0f, 0, pts2); System.arraycopy(data2, pts2, s1f, 0, pts2); System.arraycopy(data2, 2 * pts2, s2f, 0, pts2);
                                    double dur2 = recordDuration(pts2, Integer.parseInt(fName.substring(12, 15)) * 60);
                                    double start2 = Integer.parseInt(fName.substring(3, 5)) * 3600.0 + Integer.parseInt(fName.substring(6, 8)) * 60.0 + Integer.parseInt(fName.substring(9, 11)) - dur2;
                                    // Shifts this file onto the first file's time origin.
                                    // (binWidth - 34.56) * 2500 equals minus the first start, so
                                    // with a first start of -3600 and binWidth 36.0, every later
                                    // start moves 3600 s later.
                                    if (binWidth > 34.56) start2 += (binWidth - 34.56) * 2500;
                                    int s = Math.min(2499, Math.max(0, start2 >= 0 ? (int)Math.round(start2 / binWidth) : 0));
                                    int e = Math.min(2499, s + (int)Math.round(dur2 / binWidth));
                                    double[] diffS0S1f = scaleByRange(s2f, s0f);
                                    double[] sumS1S2f = applyGain(s2f, s1f);
                                    for (int j = s; j <= e; j++) {
                                        double[] pt2 = averageSlice(s1f, diffS0S1f, sumS1S2f, s0f, s, j, pts2, e + 1 - s);
                                        // A bin that is already filled keeps its value when this
                                        // recording gives a zero there. A zero from a later file
                                        // never erases earlier data.
                                        boolean isEmpty = (binCurve1[j] != 0) && (pt2[0] == 0);
                                        if (!isEmpty) { binCurve1[j] = pt2[0]; binCurve2[j] = pt2[1]; binCurve3[j] = pt2[2]; binCurve4[j] = pt2[3]; }
                                    }
                                }
                            }
                        } else if (t == 0) {
                            // enabled, not cleared
                        } else if (t == 1 && fileCount - 7 == 0) {
                            // Whole seconds since startNanos; the long division drops the
                            // fraction.
                            baseTime = (System.nanoTime() - startNanos)/1000000000L; offsetA2 = distanceAcc; offsetB = Math.round(durationHours * 2); offsetC2 = elapsedBase;
                            dataLoaded = true;
                            int n = decimation;
                            int count = sampleCount2;
                            if (count > 0) {
                                // The copies trim the live buffers to the sampleCount2 filled
                                // entries.
                                double[] s0 = new double[count]; System.arraycopy(buffer1, 0, s0, 0, count);
                                double[] s1 = new double[count]; System.arraycopy(buffer0, 0, s1, 0, count);
                                double[] s2 = new double[count]; System.arraycopy(buffer4, 0, s2, 0, count);
                                double[] s3 = new double[count]; System.arraycopy(buffer3, 0, s3, 0, count);
                                // The live span in seconds ends at the current time of day.
                                // Decimation 4 and 1000 samples give 4 * 0.231 * 1000 = 924 s.
                                double dur = n * 0.231 * count;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"));
                                String nowStr = sdf.format(new GregorianCalendar().getTime());
                                // Seconds since midnight, read from the fixed-position fields of
                                // the formatted time.
                                double now = Integer.parseInt(nowStr.substring(11, 13)) * 3600.0 + Integer.parseInt(nowStr.substring(14, 16)) * 60.0 + Integer.parseInt(nowStr.substring(17));
                                double start = now - dur;
                                binCurve1 = new double[2500]; binCurve2 = new double[2500];
                                for (int j = 0; j < 2500; j++) binCurve2[j] = fallbackHours;
                                binCurve3 = new double[2500]; binCurve4 = new double[2500];
                                // binWidth keeps its old value; this width is used only for this
                                // plot.
                                double width = start >= 0 ? 34.56 : (86400.0 - start) / 2500;
                                int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / width) : 0));
                                int endIdx = Math.min(2499, startIdx + (int)Math.round(dur / width));
                                for (int j = startIdx; j <= endIdx; j++) {
                                    double[] pt = averageSlice(s0, s3, s2, s1, startIdx, j, count, endIdx + 1 - startIdx);
                                    binCurve1[j] = pt[0]; binCurve2[j] = pt[1]; binCurve3[j] = pt[2]; binCurve4[j] = pt[3];
                                }
                            }
                            // Marks the live buffer as plotted so the overlay below is skipped.
                            success = true;
                        }
                        // Runs when tracking is off or the date is cleared and the live buffer was
                        // not plotted on its own above. The buffer is overlaid on the bins built
                        // from the saved files, using their binWidth and midnight shift.
                        if (t != 0 && !success) {
                            baseTime = (System.nanoTime() - startNanos)/1000000000L; offsetA2 = distanceAcc; offsetB = Math.round(durationHours * 2); offsetC2 = elapsedBase;
                            dataLoaded = true;
                            int n = decimation;
                            int count = sampleCount2;
                            if (count > 0) {
                                double[] s0 = new double[count]; System.arraycopy(buffer1, 0, s0, 0, count);
                                double[] s1 = new double[count]; System.arraycopy(buffer0, 0, s1, 0, count);
                                double[] s2 = new double[count]; System.arraycopy(buffer4, 0, s2, 0, count);
                                double[] s3 = new double[count]; System.arraycopy(buffer3, 0, s3, 0, count);
                                double dur = n * 0.231 * count;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"));
                                String nowStr = sdf.format(new GregorianCalendar().getTime());
                                double now = Integer.parseInt(nowStr.substring(11, 13)) * 3600.0 + Integer.parseInt(nowStr.substring(14, 16)) * 60.0 + Integer.parseInt(nowStr.substring(17));
                                double start = now - dur;
                                if (binWidth > 34.56) start += (binWidth - 34.56) * 2500;
                                int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / binWidth) : 0));
                                int endIdx = Math.min(2499, startIdx + (int)Math.round(dur / binWidth));
                                for (int j = startIdx; j <= endIdx; j++) {
                                    double[] pt = averageSlice(s0, s3, s2, s1, startIdx, j, count, endIdx + 1 - startIdx);
                                    boolean isEmpty = (binCurve1[j] != 0) && (pt[0] == 0);
                                    if (!isEmpty) { binCurve1[j] = pt[0]; binCurve2[j] = pt[1]; binCurve3[j] = pt[2]; binCurve4[j] = pt[3]; }
                                }
                            }
                        }
                        // restoreSession and the labels run only once some bins exist, including
                        // bins kept from an earlier call when nothing was rebuilt.
                        if (binCurve2 != null) {
                            restoreSession("cal", currentDay, month, year, t != 0);
                            if (t != 0) {
                                labels[1] =  mBView.this.getContext().getString(R.string.Today);
                            } else {
                                labels[1] =  mBView.this.getContext().getString(R.string.Day);
                            }
                            calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                            numberFormat.setMaximumFractionDigits(totalCalories >= 1000 ? 0 : 1);
                            chartHidden = false;
                            resetFlag2 = true;
                        }
                        // dataLoaded, set while the live buffer was plotted, is cleared once the
                        // day is built.
                        dataLoaded = false;
                    } else {
                        String[] ymd = getYearMonth();
                        String year = ymd[0], month = ymd[1];
                        // Row baseIndex + jj - 1 maps to the fileNames entry one lower, so
                        // baseIndex 3 and jj 4 open entry 5 from the current year and month
                        // folder.
                        selectedIndex = baseIndex + (jj - 1 - 1);
                        String fName = fileNames.get(selectedIndex);
                        calYear = year; calMonth = month; fileName = fName;
                        loadAndPlot("cal", calYear, calMonth, fileName);
                        labels = getDateTimeLabels();
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        numberFormat.setMaximumFractionDigits(totalCalories >= 1000 ? 0 : 1);
                        chartHidden = false;
                        resetFlag2 = true;
                    }

                }



    }
}
