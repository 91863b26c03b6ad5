package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Holds the screen's paints and view state. The methods here change that state while holding
     * the surfaceHolder lock.
     */
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {

        float savedStrokeWidth;
        double totalCalories;
        double density = MainActivity.dpiY;
        int textSize;
        int smallTextSize;
        int strokeBase;
        int barWidth;
        Paint labelPaint;
        boolean resetPending;
        boolean profileSaving;
        boolean avatarPending;
        Paint strokePaint;
        Paint accentPaint;
        Paint backgroundPaint;
        Paint backgroundPaint2;
        boolean fastMode;
        int age;
        double distance;
        int cadence;
        double threshold;
        double effectiveSpeed;
        Bitmap avatarBitmap;
        boolean hasAvatar;
        boolean isAvatarSmall;
        int avatarIndex;
        int avatarIndexTemp;
        int mode;
        double energy2;
        int unitSystem;
        boolean needsRedraw;
        Paint gridPaint2;
        Paint axisPaint;
        Paint warningPaint;
        boolean ready;
        int lapCount;
        boolean savedFlag;
        boolean resumeFlag;
        boolean gridDrawn;
        boolean dataLoaded;
        double[] binCurve1;
        double[] binCurve2;
        double[] binCurve3;
        double[] binCurve4;
        String[] labels;
        String calStatusText;
        boolean statsSavedFlag;
        boolean resetFlag1;
        boolean resetFlag2;
        boolean resetFlag3;
        boolean chartHidden;
        boolean resetFlag5;
        boolean resetFlag6;
        boolean resetFlag7;
        boolean resetFlag8;
        NumberFormat nf;
        int axisStrokeWidth;
        TextPaint textPaint2;
        Calendar selectedCalendar;
        boolean[] dayHasFile;
        int dayOfMonth;
        int monthIndex;
        int yearValue;
        boolean enabled;
        boolean dateCleared;
        List<String> fileNames;
        int fileCount;
        int fileIndex;
        int baseIndex;
        int selectedIndex;
        private SurfaceHolder surfaceHolder;
        private Context mContext;
        InputStream avatarStream;

        public void resumeState() {

            synchronized (surfaceHolder) {
                // This puts back the width saved by applyInitialState. All the paint changes below
                // are made under the surfaceHolder lock, like every other state change in this
                // class.
                strokePaint.setStrokeWidth(savedStrokeWidth);
                strokePaint.setColor(Color.rgb(51,255,255));
                labelPaint.setTextSize(textSize);
                labelPaint.setColor(Color.rgb(250,250,250));
                labelPaint.setTextAlign(Paint.Align.CENTER);
                accentPaint.setColor(Color.rgb(0,0,0));
                gridPaint2.setColor(Color.rgb(0,0,0));
                axisPaint.setColor(Color.rgb(0,0,0));
                warningPaint.setColor(Color.rgb(242,84,104));
                warningPaint.setStrokeWidth((float) (barWidth * 2));
                backgroundPaint2.setStrokeWidth((float) axisStrokeWidth);
                backgroundPaint2.setColor(Color.rgb(250,250,250));
                backgroundPaint.setColor(Color.rgb(52,59,69));
                textPaint2.setColor(Color.rgb(250, 250, 250));

                needsRedraw = statsSavedFlag;
                updateFlags();
                ready = true;
                resetPending = false;
                resetFlag1 = false;
                resetFlag2 = false;
                resetFlag3=false;
                chartHidden = false;
                resetFlag5 = false;
                resetFlag6 = false;
                resetFlag7 = false;
                resetFlag8 = false;

                enabled = false;
                dateCleared = false;
                // The file list, counters and curves are emptied and dataLoaded is cleared, so the
                // next use has to load them again.
                fileNames = new ArrayList<>();
                fileCount = 0;
                fileIndex = 0;
                baseIndex = 0;
                selectedIndex = 0;

                binCurve1 = null;
                binCurve2 = null;
                binCurve3 = null;
                binCurve4 = null;
                dataLoaded = false;
            }
        }

        // Maps the selected lap setting to its speed factor.
        public void getEffectiveSpeed(){
            int selectedLapCounts = lapCount;

            if (selectedLapCounts == 2){
                // Only a lap count of 2 turns fastMode on. Lap count 7 has the same threshold but
                // leaves fastMode off.
                fastMode = true;
                threshold = 0.5;
            }
            else if (selectedLapCounts == 3){
                fastMode = false;
                threshold = 1.5;
            }
            else if (selectedLapCounts == 4){
                fastMode = false;
                threshold = 1.25;
            }
            else if (selectedLapCounts == 5){
                fastMode = false;
                threshold = 1.0;
            }
            else if (selectedLapCounts == 6){
                fastMode = false;
                threshold = 0.75;
            }

            else if (selectedLapCounts == 7){
                fastMode = false;
                threshold = 0.50;
            }
            else if (selectedLapCounts == 8){
                fastMode = false;
                threshold = 0.12;
            }
            else if (selectedLapCounts == 9){
                fastMode = false;
                threshold = 0.10;
            }

            // Lap counts outside 2 to 9 match no branch. For those, threshold, fastMode and
            // effectiveSpeed keep whatever an earlier call left.
            effectiveSpeed = threshold;
        }

        public boolean isRtl() {
            final String language = Locale.getDefault().toString();
            // The match is by prefix of the full locale string, so any region or variant after the
            // language code still matches.
            for (String rtl : new String[] {"ar", "fa", "iw", "ur"}) {
                if (language.startsWith(rtl)) {
                    return true;
                }
            }
            return false;
        }

        public int getBarWidth(int minSize, int dpi, double density) {
            int result = minSize / 2;
            // Up to 215 dpi the width is half of minSize. From 216 to 399 it is density / 160 ×
            // 100, so density 320 gives 200. From 400 upward it is a quarter of minSize, so
            // minSize 80 gives 20.
            if (dpi > 215) {
                long rounded;
                if (dpi < 400) {
                    rounded = Math.round(density / 160d * 100d);
                } else {
                    double quarter = minSize;
                    rounded = Math.round(quarter * 0.25);
                }
                result = (int) rounded;
            }
            return result;
        }

        public String[] buildDateTimeParts() {


            Date today = new GregorianCalendar().getTime();
            Date dateAndTime = today;


            boolean detached = false;

            if(enabled && !dateCleared){
                GregorianCalendar calendar = new GregorianCalendar();
                // Calendar months are zero-based, so monthIndex 0 is January. Fields not set here
                // keep the current time of day.
                calendar.set(yearValue, monthIndex, dayOfMonth);
                dateAndTime = calendar.getTime();
            }

            else if((enabled && dateCleared && selectedIndex >= 1) || (!enabled && selectedIndex >= 1)){

                // Only entries from index 1 up to, but not including, size - 6 take their time
                // from the file. The last six entries and entry 0 keep the current time.
                if (selectedIndex < (fileNames.size() - 6)) {
                    detached = true;
                }

            }else detached = false;

            // A picked date also takes its time from the selected file.
            boolean useFileTime = detached || (enabled && !dateCleared);

            String currentLanguage = Locale.getDefault().toString();
            String[] dayFirstLanguages = new String[] {"az","bn","bs","gl","gu","hy","is","ka","kk","km","kn","lo","mk","mr","my","no","pa","sq","te","uz"};
            String[] yearFirstLanguages = new String[] {"eu","mn","si","ta"};
            String[] monthFirstLanguages = new String[] {"ky","ml","ne","tl","ur"};

            boolean foundDayFirst = false;
            boolean foundYearFirst = false;
            boolean foundMonthFirst = false;

            // Languages are matched by prefix of Locale.toString(), so "no_NO" matches "no". The
            // lists are checked in order, day-first, then year-first, then month-first, and at
            // most one flag ends up true. So exactly one formatting branch below runs.
            for (String language : dayFirstLanguages) {
                if (currentLanguage.startsWith(language)) {
                    foundDayFirst = true;
                    break;
                }
            }
            if (!foundDayFirst) {
                for (String language : yearFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundYearFirst = true;
                        break;
                    }
                }
            }
            if (!foundDayFirst && !foundYearFirst) {
                for (String language : monthFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundMonthFirst = true;
                        break;
                    }
                }
            }

            String[] result = new String[2];
            DateFormat df;
            DateFormat tf;

            if(foundDayFirst){
                // These fixed patterns use the en_US locale, which keeps the digits and separators
                // ASCII. Every other language gets the device's MEDIUM date and SHORT time styles.
                df = new SimpleDateFormat("dd/MM/yyyy", new Locale("en","US"));
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                // The date part is formatted before dateAndTime is swapped for the file's time, so
                // result[0] keeps the picked date and result[1] gets the file's clock time.
                // Swapping these two steps would print the file time's empty date.
                result[0] = df.format(dateAndTime);

                if(useFileTime) {
                    dateAndTime = parseFileTime(fileNames.get(selectedIndex));
                }
                result[1] = tf.format(dateAndTime);
            }

            if(foundYearFirst) {
                df = new SimpleDateFormat("yyyy/MM/dd", new Locale("en","US"));
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                result[0] = df.format(dateAndTime);

                if(useFileTime) {
                    dateAndTime = parseFileTime(fileNames.get(selectedIndex));
                }
                result[1] = tf.format(dateAndTime);

            }
            if(foundMonthFirst) {
                df = new SimpleDateFormat("MM/dd/yyyy", new Locale("en","US"));
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                result[0] = df.format(dateAndTime);

                if(useFileTime) {
                    dateAndTime = parseFileTime(fileNames.get(selectedIndex));
                }
                result[1] = tf.format(dateAndTime);

            }

            if(!foundDayFirst && !foundYearFirst && !foundMonthFirst) {
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                tf = DateFormat.getTimeInstance(DateFormat.SHORT);
                result[0] = df.format(dateAndTime);
                if(useFileTime) {
                    dateAndTime = parseFileTime(fileNames.get(selectedIndex));
                }
                result[1] = tf.format(dateAndTime);

            }
            return result;
        }


        public String buildDateForDaysAgo(final int daysAgo) {

            GregorianCalendar calendar = new GregorianCalendar();

            // The picked date is the base only while it is enabled and not cleared. Otherwise
            // counting starts from today.
            if(enabled && !dateCleared){
                calendar.set(yearValue, monthIndex, dayOfMonth);
            }

            // Subtracting through Calendar rolls over month and year boundaries; one day before
            // the 1st of a month lands on that month's previous month's last day.
            calendar.add(Calendar.DATE, -daysAgo);

            Date dayDate = calendar.getTime();

            String currentLanguage = Locale.getDefault().toString();

            String[] dayFirstLanguages = new String[] {"az","bn","bs","gl","gu","hy","is","ka","kk","km","kn","lo","mk","mr","my","no","pa","sq","te","uz"};
            String[] yearFirstLanguages = new String[] {"eu","mn","si","ta"};
            String[] monthFirstLanguages = new String[] {"ky","ml","ne","tl","ur"};

            boolean foundDayFirst = false;
            boolean foundYearFirst = false;
            boolean foundMonthFirst = false;

            for (String language : dayFirstLanguages) {
                if (currentLanguage.startsWith(language)) {
                    foundDayFirst = true;
                    break;
                }
            }
            if (!foundDayFirst) {
                for (String language : yearFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundYearFirst = true;
                        break;
                    }
                }
            }
            if (!foundDayFirst && !foundYearFirst) {
                for (String language : monthFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundMonthFirst = true;
                        break;
                    }
                }
            }

            if(foundDayFirst){
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy", new Locale("en","US"));
                return df.format(dayDate);
            }

            if(foundYearFirst){
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd", new Locale("en","US"));
                return df.format(dayDate);
            }
            if(foundMonthFirst) {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy", new Locale("en","US"));
                return df.format(dayDate);
            }
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return df.format(dayDate);

        }

        public String getTimeText() {


            Date today = new GregorianCalendar().getTime();
            Date timeToReturn = today;

            String currentLanguage = Locale.getDefault().toString();
            String[] dayFirstLanguages = new String[] {"az","bn","bs","gl","gu","hy","is","ka","kk","km","kn","lo","mk","mr","my","no","pa","sq","te","uz"};
            String[] yearFirstLanguages = new String[] {"eu","mn","si","ta"};
            String[] monthFirstLanguages = new String[] {"ky","ml","ne","tl","ur"};

            boolean foundDayFirst = false;
            boolean foundYearFirst = false;
            boolean foundMonthFirst = false;

            for (String language : dayFirstLanguages) {
                if (currentLanguage.startsWith(language)) {
                    foundDayFirst = true;
                    break;
                }
            }
            if (!foundDayFirst) {
                for (String language : yearFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundYearFirst = true;
                        break;
                    }
                }
            }
            if (!foundDayFirst && !foundYearFirst) {
                for (String language : monthFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundMonthFirst = true;
                        break;
                    }
                }
            }

            String result;
            DateFormat tf;

            // The three matched groups all get the same 24-hour "HH:mm". Only the fallback follows
            // the device's short time style. The time shown is always the current one.
            if(foundDayFirst){
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                result = tf.format(timeToReturn);
            }

            else if(foundYearFirst) {
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                result = tf.format(timeToReturn);
            }
            else if(foundMonthFirst) {
                tf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                result = tf.format(timeToReturn);
            }
            else {
                tf = DateFormat.getTimeInstance(DateFormat.SHORT);
                result = tf.format(timeToReturn);
            }
            return result;
        }

        /**
         * Only characters 3 to 7 of the name are read, as "HH_mm". A name like "05_14_30..." gives
         * 14:30. Names shorter than eight characters throw. A name whose slice does not parse
         * returns null, because the exception is swallowed. The result holds just a time of day,
         * so its date part must never be shown.
         */
        public Date parseFileTime(String fileName) {

            String hhmm = fileName.substring(3, 8);
            SimpleDateFormat sdf = new SimpleDateFormat("HH_mm", new Locale("en", "US"));
            Date parsedDate = null;
            try {
                parsedDate = sdf.parse(hhmm);
            }
            catch (Exception ignored) {}

            return parsedDate;
        }

        public void applyInitialState() {

            synchronized (surfaceHolder) {
                // The current width is kept so that resumeState can restore it. Call this before
                // resumeState, or the restored width is the field's initial 0.
                savedStrokeWidth = strokePaint.getStrokeWidth();
                // The stroke scales with density in units of 160. For example, strokeBase 4 at
                // density 320 gives round(6 × 2) = 12.
                strokePaint.setStrokeWidth((int) Math.round((strokeBase*1.5) * density/160));
                strokePaint.setColor(Color.rgb(0,155,248));


                labelPaint.setTextSize(smallTextSize);
                accentPaint.setColor(Color.rgb(235,235,235));
                gridPaint2.setColor(Color.rgb(235,235,235));
                axisPaint.setColor(Color.rgb(235,235,235));


                labels = buildDateTimeParts();

                calStatusText = getContext().getString(R.string.CalPerH);
                // The amount of 1000 or more is shown with no decimals, and smaller amounts with
                // one. So 1234.6 shows with none and 987.64 as 987.6.
                if (totalCalories >= 1000) {
                    nf.setMaximumFractionDigits(0);
                }
                else {
                    nf.setMaximumFractionDigits(1);
                }

            }
        }

        // Marks which days of the selected month have saved files; today counts when it is in that month.
        public void loadDailySummary() {

            String yearText = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(selectedCalendar.getTime());
            // Characters 5 and 6 of "yyyy_MM_dd_HH_mm_ss" are the two-digit month, so files live
            // under filesDir/<year>/<month>.
            String monthText = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(selectedCalendar.getTime()).substring(5, 7);
            String path = mContext.getFilesDir() + File.separator + yearText + File.separator + monthText;

            File dailySummaryFileCheck = new File (path);

            if (!dailySummaryFileCheck.exists()){
                // The array always has 31 slots, whatever the month length. Index d - 1 stands for
                // day d.
                dayHasFile = new boolean[31];
            }

            else {

                String [] fileNames = dailySummaryFileCheck.list();
                int fileNamesLength = fileNames.length;

                if (fileNamesLength > 0){
                    dayHasFile = new boolean[31];
                    boolean is01 = false;
                    boolean is02 = false;
                    boolean is03 = false;
                    boolean is04 = false;
                    boolean is05 = false;
                    boolean is06 = false;
                    boolean is07 = false;
                    boolean is08 = false;
                    boolean is09 = false;
                    boolean is10 = false;
                    boolean is11 = false;
                    boolean is12 = false;
                    boolean is13 = false;
                    boolean is14 = false;
                    boolean is15 = false;
                    boolean is16 = false;
                    boolean is17 = false;
                    boolean is18 = false;
                    boolean is19 = false;
                    boolean is20 = false;
                    boolean is21 = false;
                    boolean is22 = false;
                    boolean is23 = false;
                    boolean is24 = false;
                    boolean is25 = false;
                    boolean is26 = false;
                    boolean is27 = false;
                    boolean is28 = false;
                    boolean is29 = false;
                    boolean is30 = false;
                    boolean is31 = false;

                    // A file marks day d when its name starts with the two-digit day. Each day is
                    // set once. Each file marks at most one day, because the else-if chain stops
                    // at the first match.
                    for (int n = 0; n < fileNamesLength; n++){
                        if (is01 == false && fileNames[n].startsWith("01")){
                            dayHasFile[0] = true;
                            is01 = true;
                        }
                        else if (is02 == false && fileNames[n].startsWith("02")){
                            dayHasFile[1] = true;
                            is02 = true;
                        }
                        else if (is03 == false && fileNames[n].startsWith("03")){
                            dayHasFile[2] = true;
                            is03 = true;
                        }
                        else if (is04 == false && fileNames[n].startsWith("04")){
                            dayHasFile[3] = true;
                            is04 = true;
                        }
                        else if (is05 == false && fileNames[n].startsWith("05")){
                            dayHasFile[4] = true;
                            is05 = true;
                        }
                        else if (is06 == false && fileNames[n].startsWith("06")){
                            dayHasFile[5] = true;
                            is06 = true;
                        }
                        else if (is07 == false && fileNames[n].startsWith("07")){
                            dayHasFile[6] = true;
                            is07 = true;
                        }
                        else if (is08 == false && fileNames[n].startsWith("08")){
                            dayHasFile[7] = true;
                            is08 = true;
                        }
                        else if (is09 == false && fileNames[n].startsWith("09")){
                            dayHasFile[8] = true;
                            is09 = true;
                        }
                        else if (is10 == false && fileNames[n].startsWith("10")){
                            dayHasFile[9] = true;
                            is10 = true;
                        }
                        else if (is11 == false && fileNames[n].startsWith("11")){
                            dayHasFile[10] = true;
                            is11 = true;
                        }
                        else if (is12 == false && fileNames[n].startsWith("12")){
                            dayHasFile[11] = true;
                            is12 = true;
                        }
                        else if (is13 == false && fileNames[n].startsWith("13")){
                            dayHasFile[12] = true;
                            is13 = true;
                        }
                        else if (is14 == false && fileNames[n].startsWith("14")){
                            dayHasFile[13] = true;
                            is14 = true;
                        }
                        else if (is15 == false && fileNames[n].startsWith("15")){
                            dayHasFile[14] = true;
                            is15 = true;
                        }
                        else if (is16 == false && fileNames[n].startsWith("16")){
                            dayHasFile[15] = true;
                            is16 = true;
                        }
                        else if (is17 == false && fileNames[n].startsWith("17")){
                            dayHasFile[16] = true;
                            is17 = true;
                        }
                        else if (is18 == false && fileNames[n].startsWith("18")){
                            dayHasFile[17] = true;
                            is18 = true;
                        }
                        else if (is19 == false && fileNames[n].startsWith("19")){
                            dayHasFile[18] = true;
                            is19 = true;
                        }
                        else if (is20 == false && fileNames[n].startsWith("20")){
                            dayHasFile[19] = true;
                            is20 = true;
                        }
                        else if (is21 == false && fileNames[n].startsWith("21")){
                            dayHasFile[20] = true;
                            is21 = true;
                        }
                        else if (is22 == false && fileNames[n].startsWith("22")){
                            dayHasFile[21] = true;
                            is22 = true;
                        }
                        else if (is23 == false && fileNames[n].startsWith("23")){
                            dayHasFile[22] = true;
                            is23 = true;
                        }
                        else if (is24 == false && fileNames[n].startsWith("24")){
                            dayHasFile[23] = true;
                            is24 = true;
                        }
                        else if (is25 == false && fileNames[n].startsWith("25")){
                            dayHasFile[24] = true;
                            is25 = true;
                        }
                        else if (is26 == false && fileNames[n].startsWith("26")){
                            dayHasFile[25] = true;
                            is26 = true;
                        }
                        else if (is27 == false && fileNames[n].startsWith("27")){
                            dayHasFile[26] = true;
                            is27 = true;
                        }
                        else if (is28 == false && fileNames[n].startsWith("28")){
                            dayHasFile[27] = true;
                            is28 = true;
                        }
                        else if (is29 == false && fileNames[n].startsWith("29")){
                            dayHasFile[28] = true;
                            is29 = true;
                        }
                        else if (is30 == false && fileNames[n].startsWith("30")){
                            dayHasFile[29] = true;
                            is30 = true;
                        }
                        else if (is31 == false && fileNames[n].startsWith("31")){
                            dayHasFile[30] = true;
                            is31 = true;
                        }

                    }

                    String todayCheck = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(new GregorianCalendar().getTime());
                    String selectedYearCheck = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(selectedCalendar.getTime());

                    // Today is marked even without a file of its own, but only when the selected
                    // folder exists and is not empty. An empty or missing folder leaves every day
                    // false.
                    if (todayCheck.equals(selectedYearCheck)){
                        String todayMonthCheck = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(new GregorianCalendar().getTime()).substring(5, 7);
                        String selectedMonthCheck = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(selectedCalendar.getTime()).substring(5, 7);

                        if (todayMonthCheck.equals(selectedMonthCheck)){
                            String today = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(new GregorianCalendar().getTime()).substring(8, 10);
                            int t = Integer.parseInt(today);
                            // The 1 to 31 check keeps t - 1 inside the array.
                            if (t>0 && t<32 && !dayHasFile[t-1]){
                                dayHasFile[t-1] = true;
                            }
                        }
                    }
                }
                else {
                    dayHasFile = new boolean[31];
                }
            }




        }

        public String formatFileName(String fileNamer) {

            String fileName = fileNamer;

            // Names are returned unchanged in three cases: the last six entries, the first entry
            // when no date is picked, and any name not ending in ".zip".
            if(fileIndex >= fileCount - 6 || (fileIndex == 0 && (!enabled || dateCleared))) {
                fileName = fileNamer;
            }

            else if(fileNamer.endsWith(".zip")) {

                Date date = parseFileTime(fileNamer);

            String currentLanguage = Locale.getDefault().toString();

            String[] dayFirstLanguages = new String[] {"az","bn","bs","gl","gu","hy","is","ka","kk","km","kn","lo","mk","mr","my","no","pa","sq","te","uz"};
            String[] yearFirstLanguages = new String[] {"eu","mn","si","ta"};
            String[] monthFirstLanguages = new String[] {"ky","ml","ne","tl","ur"};

            boolean foundDayFirst = false;
            boolean foundYearFirst = false;
            boolean foundMonthFirst = false;

            for (String language : dayFirstLanguages) {
                if (currentLanguage.startsWith(language)) {
                    foundDayFirst = true;
                    break;
                }
            }
            if (!foundDayFirst) {
                for (String language : yearFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundYearFirst = true;
                        break;
                    }
                }
            }
            if (!foundDayFirst && !foundYearFirst) {
                for (String language : monthFirstLanguages) {
                    if (currentLanguage.startsWith(language)) {
                        foundMonthFirst = true;
                        break;
                    }
                }
            }

                if(foundDayFirst){
                    DateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                    // Characters 12 to 14 hold a three-digit minute count, so "045" shows as "45
                    // minutes" in the device's number style. A non-digit there throws
                    // NumberFormatException.
                    fileName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(fileNamer.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

                else if(foundYearFirst){
                    DateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                    fileName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(fileNamer.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }
                else if(foundMonthFirst) {
                    DateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                    fileName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(fileNamer.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

                else {
                    DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                    fileName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(fileNamer.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

            }
            return fileName;
        }

        public void saveProfile2() {
            try {
                File dailySummaryFolder = mContext.getFilesDir();
                if(!dailySummaryFolder.exists()) {
                    dailySummaryFolder.mkdirs();
                }
                String fileName = "profile.txt";
                File dailySummaryFile = new File(dailySummaryFolder, fileName);

                // The old file is deleted first, so the append-mode writer below starts from an
                // empty file and always replaces the profile.
                if(dailySummaryFile.exists()){
                    dailySummaryFile.delete();
                }

                FileWriter writer = new FileWriter(dailySummaryFile, true);
                NumberFormat nfa = NumberFormat.getNumberInstance(new Locale("en", "US"));
                nfa.setGroupingUsed(true);
                nfa.setRoundingMode(RoundingMode.HALF_UP);
                nfa.setMaximumFractionDigits(1);
                // With at most three integer digits, grouping never adds a comma that would clash
                // with the field separator. Higher digits are dropped, though: 1234.5 is written
                // as "234.5". HALF_UP with one decimal writes 12.25 as "12.3".
                nfa.setMaximumIntegerDigits(3);
                // The field order here is the layout of profile.txt: unit system, cadence,
                // distance, energy, age, lap count, mode, avatar index.
                String profileString = unitSystem + "," + cadence + "," + nfa.format(distance) + "," + nfa.format(energy2) + "," + age + "," + lapCount + "," + mode + "," + avatarIndex;
                writer.write(profileString);
                writer.close();

            }
            catch(Exception e){
                e.printStackTrace();
            }
            // This step and the state reset below run even when writing the file failed, because
            // the catch only prints the error.
            getEffectiveSpeed();
            synchronized (surfaceHolder) {
                needsRedraw = savedFlag;
                updateFlags();
                ready = true;
                profileSaving = false;
            }
        }

        public void cancelAvatar() {
            synchronized (surfaceHolder) {
                needsRedraw = resumeFlag;
                updateFlags();
                ready = true;
                avatarPending = false;
                gridDrawn = true;
            }
        }

        public void loadAvatar() {
            synchronized (surfaceHolder) {
                needsRedraw = resumeFlag;
                updateFlags();
                ready = true;
                avatarPending = false;
                // This commits the pending choice. cancelAvatar leaves avatarIndex unchanged.
                avatarIndex = avatarIndexTemp;
                // Indexes below 15 count as small. Index 0 or below means no avatar, but an asset
                // load is still attempted for it.
                if (avatarIndex < 15) {
                    isAvatarSmall = true;
                } else {
                    isAvatarSmall = false;

                }
                if (avatarIndex > 0) {
                    hasAvatar = true;
                } else {
                    hasAvatar = false;
                }
                try {
                    // The asset name is "testing_avatar_" followed by the index and ".png". If
                    // opening fails, avatarBitmap keeps its previous image. The load happens while
                    // the surfaceHolder lock is held.
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(getResources().getAssets() .open("testing_avatar_" + avatarIndex + ".png"));
                    avatarStream = bufferedInputStream;
                    avatarBitmap = BitmapFactory.decodeStream(avatarStream);
                }
                catch(IOException ioe) {ioe.printStackTrace();}
            }
        }
    }
}
