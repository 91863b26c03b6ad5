package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {

        int dayOfMonth;
        int monthIndex;
        int yearValue;
        boolean enabled;
        boolean dateCleared;
        double fallbackHours;
        private Context mContext;

        /**
         * Reads the daily log files backwards from the given date {year, month, day} and returns
         * the totals in [0..3], the average in [4] and one value per day or chunk from [5] on.
         */
        public double[] loadDailyStats(String[] STime, int daysToBeRead, int statOffset) {
            // Slots 0..4 hold the totals and the average, and 5..34 hold up to 30 days or chunks,
            // the most any branch writes.
            double[] returnArray = new double[35];
            //file input----------------------------------------

            int stopAtDay = Integer.parseInt(STime[2]);
            int stopAtMonth = Integer.parseInt(STime[1]);
            int stopAtYear = Integer.parseInt(STime[0]);

            // first day of the range
            Calendar tempCal = new GregorianCalendar();
            tempCal.set(Integer.parseInt(STime[0]), Integer.parseInt(STime[1]) - 1, Integer.parseInt(STime[2]));
            // The range includes both ends, so stepping back daysToBeRead - 1 days gives exactly
            // daysToBeRead days. Example: stop day 10 with 7 days starts on day 4.
            tempCal.add(Calendar.DATE, -(daysToBeRead - 1));
            Date firstdate = tempCal.getTime();
            // An en-US format keeps ASCII digits, so the fixed substring positions 0-4, 5-7 and 8
            // always find year, month and day.
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy_MM_dd", new Locale("en", "US"));
            String formattedDate = dFormat.format(firstdate);
            String[] STimeFirst = {formattedDate.substring(0, 4), formattedDate.substring(5, 7),
                    formattedDate.substring(8)};

            int startGetDay = Integer.parseInt(STimeFirst[2]);
            int startGetMonth = Integer.parseInt(STimeFirst[1]);
            int startGetYear = Integer.parseInt(STimeFirst[0]);

            int rollOverCount = 0;
            BufferedReader jnkReader = null;

            // -1 marks a day offset that has no accepted line yet.
            double[] lastDayData = new double[daysToBeRead];
            for (int i = 0; i < daysToBeRead; i++) {
                lastDayData[i] = -1;
            }

            String yearToRead = STime[0];
            String monthToRead = STime[1];
            try {
                File file = new File(this.mContext.getFilesDir() + File.separator + yearToRead
                        + File.separator + monthToRead);
                if (file.exists()) {
                    file = new File(file, "m_" + monthToRead + "_" + yearToRead + ".txt");
                    if (file.exists()) {
                        jnkReader = new BufferedReader(new FileReader(file));
                        // Each pass reads one month file, starting with the stop month and going
                        // back, until every day is filled or no earlier file exists.
                        while (rollOverCount < daysToBeRead) {
                            int monthLastRead = Integer.parseInt(monthToRead);
                            int yearLastRead = Integer.parseInt(yearToRead);
                            String line;
                            while ((line = jnkReader.readLine()) != null) {
                                String[] elements = line.split("_");
                                int dayLastRead = Integer.parseInt(elements[0]);

                                // Lines with zero or negative logged seconds are ignored and leave
                                // the day unfilled.
                                if (isDateInRange(dayLastRead, monthLastRead, yearLastRead, stopAtYear, stopAtMonth, stopAtDay,
                                        startGetYear, startGetMonth, startGetDay) && Double.parseDouble(elements[1]) > 0) {

                                    int offsetDay = dayOffset(yearLastRead, monthLastRead, dayLastRead,
                                            stopAtYear, stopAtMonth, stopAtDay,
                                            startGetYear, startGetMonth, daysToBeRead);

                                    // Only the first accepted line for a day is counted; later
                                    // lines with the same day leave the totals and the slot
                                    // unchanged.
                                    if (lastDayData[offsetDay] == -1) {
                                        returnArray[0] += Double.parseDouble(elements[1]);
                                        returnArray[2] += (Double.parseDouble(elements[3]));
                                        returnArray[3] += (Double.parseDouble(elements[4]));
                                        double statValue = Double.parseDouble(elements[statOffset]);

                                        // unlogged hours of the day count with the fallback value
                                        double dayHours = (Double.parseDouble(elements[2])
                                                + ((24 - Math.max(0, Math.min(24, Double.parseDouble(elements[1]) / 3600)))
                                                * this.fallbackHours));
                                        returnArray[1] += dayHours;
                                        // For statOffset 6 a zero reading counts as fallbackHours;
                                        // for statOffset 2 the filled-in day hours are stored
                                        // instead of the raw column.
                                        if (statOffset == 6 && statValue == 0) {
                                            lastDayData[offsetDay] = this.fallbackHours;
                                        } else if (statOffset == 2) {
                                            lastDayData[offsetDay] = dayHours;
                                        } else {
                                            lastDayData[offsetDay] = statValue;
                                        }
                                        rollOverCount++;
                                        if (daysToBeRead == rollOverCount) {
                                            break;
                                        }
                                    }
                                }
                                // keep reading until the stop day of the stop month has been read
                                if (dayLastRead < stopAtDay || !(monthLastRead == stopAtMonth && yearLastRead == stopAtYear))
                                    continue;
                                break;
                            }

                            // step back to the nearest earlier month that has a file, down to the start month
                            boolean monthFound = false;
                            // Months go back one at a time, wrapping from 1 to 12 of the previous
                            // year, until the start month is passed. A month with no folder or
                            // file is skipped.
                            while (monthLastRead != startGetMonth || yearLastRead != startGetYear) {
                                monthLastRead--;
                                if (monthLastRead < 1) {
                                    monthLastRead = 12;
                                    yearLastRead--;
                                }
                                // Day 1 is set so that moving to a shorter month cannot roll the
                                // calendar over into the next one.
                                tempCal.set(yearLastRead, monthLastRead - 1, 1);
                                dFormat = new SimpleDateFormat("yyyy_MM_dd", new Locale("en", "US"));
                                formattedDate = dFormat.format(tempCal.getTime());
                                yearToRead = formattedDate.substring(0, 4); //year
                                monthToRead = formattedDate.substring(5, 7); //month
                                File monthFolder = new File(this.mContext.getFilesDir() + File.separator + yearToRead
                                        + File.separator + monthToRead);
                                if (monthFolder.exists()) {
                                    File monthFile = new File(monthFolder, "m_" + monthToRead + "_" + yearToRead + ".txt");
                                    if (monthFile.exists()) {
                                        // The previous month's reader is closed before the next
                                        // one is opened; the finally block closes whichever reader
                                        // is open last.
                                        jnkReader.close();
                                        jnkReader = new BufferedReader(new FileReader(monthFile));
                                        monthFound = true;
                                        break;
                                    }
                                }
                            }
                            // With no earlier file before the start month, the days still missing
                            // stay at -1.
                            if (!monthFound)
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse or read error ends the reading, but the totals gathered so far are still
                // used below.
                e.printStackTrace();
            } finally {
                if (jnkReader != null) {
                    try {
                        jnkReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Days with no accepted line add a full day of fallback hours to the hours total.
            if (rollOverCount < daysToBeRead) {
                for (int i = rollOverCount; i < daysToBeRead; i++)
                    returnArray[1] += (24 * this.fallbackHours);
            }


            // Only 7, 30, 84, 360 and 900 fill [4] and the slots from [5]; any other count leaves
            // them at 0.
            if (daysToBeRead != 7 && daysToBeRead != 30) {

                if (daysToBeRead == 84 || daysToBeRead == 360 || daysToBeRead == 900) {
                    //if daysToBeRead = 84 or 360 or 900 then 12 or 30 chunks
                    int totalQualifyingChunks = 0;
                    int totalChunks = 12;
                    if (daysToBeRead == 900)
                        totalChunks = 30;
                    // 84 / 12 gives 7-day chunks, 360 / 12 gives 30 and 900 / 30 gives 30, so days
                    // are never left over.
                    int dayChunkSize = daysToBeRead / totalChunks;
                    double sumAvgChunk;
                    int daysUsed;
                    int mDayToStart;
                    for (int i = 0; i < totalChunks; i++) {
                        // Chunk 0 starts at offset 0, the stop date, so the chunks run from newest
                        // to oldest.
                        mDayToStart = (i * dayChunkSize) + 0;
                        daysUsed = 0;
                        sumAvgChunk = 0;
                        for (int ii = mDayToStart + 0; ii < mDayToStart + dayChunkSize; ii++) {
                            if (lastDayData[ii] != -1) {
                                sumAvgChunk += lastDayData[ii];
                                daysUsed++;
                            } else {
                                if (statOffset == 2)
                                    sumAvgChunk += (this.fallbackHours * 24);
                            }
                        }
                        if (daysUsed != 0) {
                            // For statOffset above 4 a chunk holds the mean of its days with data;
                            // otherwise it holds their sum.
                            if (statOffset > 4) {
                                sumAvgChunk /= (double) daysUsed;
                            }
                            // [4] collects chunk values and is divided below by the number of
                            // chunks that had any data.
                            returnArray[4] += sumAvgChunk;
                            returnArray[5 + i] = sumAvgChunk;
                            totalQualifyingChunks++;
                        } else {
                            // A chunk with no data shows a full chunk of fallback hours for
                            // statOffset 2, fallbackHours for 6, and 0 otherwise.
                            if (statOffset == 2) {
                                returnArray[5 + i] = (dayChunkSize * (this.fallbackHours * 24));
                            } else if (statOffset == 6) {
                                returnArray[5 + i] = this.fallbackHours;
                            } else {
                                returnArray[5 + i] = 0;
                            }
                        }
                    }
                    if (totalQualifyingChunks > 0) {
                        returnArray[4] = (returnArray[4] / totalQualifyingChunks);
                    } else {
                        if (statOffset == 2) {
                            returnArray[4] = (dayChunkSize * (this.fallbackHours * 24));
                        } else {
                            if (statOffset == 6) {
                                returnArray[4] = this.fallbackHours;
                            } else {
                                returnArray[4] = 0;
                            }
                        }
                    }
                }
            } else {
                int totalQualifyingChunks = 0;
                for (int i = 0; i < daysToBeRead; i++) {
                    //-1 = no data
                    if (lastDayData[i] != -1) {
                        returnArray[4] += lastDayData[i];
                        returnArray[5 + i] = lastDayData[i];
                        totalQualifyingChunks++;
                    } else {
                        // A day with no data shows 24 fallback hours for statOffset 2,
                        // fallbackHours for 6, and 0 otherwise.
                        if (statOffset == 2) {
                            returnArray[5 + i] = this.fallbackHours * 24;
                        } else {
                            if (statOffset >= 2) {
                                if (statOffset == 6) {
                                    returnArray[5 + i] = this.fallbackHours;
                                } else {
                                    returnArray[5 + i] = 0;
                                }
                            } else {
                                returnArray[5 + i] = 0;
                            }
                        }
                    }
                }
                if (totalQualifyingChunks > 0) {
                    returnArray[4] = (returnArray[4] / totalQualifyingChunks);
                } else {
                    if (statOffset == 2) {
                        returnArray[4] = this.fallbackHours * 24;
                    } else if (statOffset == 6) {
                        returnArray[4] = this.fallbackHours;
                    } else {
                        returnArray[4] = 0;
                    }
                }
            }
            return returnArray;

        }

        /**
         * Returns how many days the read date lies before the stop date, so 0 is the stop date
         * itself and larger indexes are older days. Example: read day 30 of a 31-day month, stop
         * day 2 of the next month gives 2 + 2 - 1 = 3. The result is clamped to 0..daysToBeRead-1.
         */
        public int dayOffset(int startedYear, int startedMonth, int startedDay, int stoppedYear, int stoppedMonth, int stoppedDay, int timeYear, int timeMonth, int daysToBeRead) {
            int monthOnExit = startedMonth, yearOnExit = startedYear, dayOnExit = 0;
            if (startedDay != stoppedDay || startedMonth != stoppedMonth || startedYear != stoppedYear) {
                Calendar tempCal = new GregorianCalendar();
                dayOnExit = stoppedDay;
                // count the days from the read date up to the stop month
                monthOnExit = startedMonth;
                yearOnExit = startedYear;
                int subDays = 0;
                while (yearOnExit < stoppedYear) {
                    while (monthOnExit < 13) {
                        tempCal.set(yearOnExit, monthOnExit - 1, 1);
                        int fullDays = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (monthOnExit == startedMonth && yearOnExit == startedYear)
                            fullDays -= (startedDay - 1);
                        subDays += fullDays;
                        monthOnExit++;
                    }
                    monthOnExit = 1;
                    yearOnExit++;
                }

                while (monthOnExit < stoppedMonth) {
                    tempCal.set(yearOnExit, monthOnExit - 1, 1);
                    int fullDays = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (monthOnExit == startedMonth && yearOnExit == startedYear)
                        fullDays -= (startedDay - 1);
                    subDays += fullDays;
                    monthOnExit++;
                }
                dayOnExit += subDays;
                // Within one month this is stoppedDay - startedDay. Across months, subDays already
                // excludes the days before startedDay, so only 1 is taken off.
                dayOnExit -= (startedMonth < stoppedMonth || startedYear < stoppedYear ? 1 : startedDay);
            }
            return Math.min(daysToBeRead - 1, Math.max(0, dayOnExit));
        }

        public boolean isDateInRange(int dayToRead, int monthToRead, int yearToRead, final int stopAtYear, final int stopAtMonth, final int stopAtDay, final int startGetYear, final int startGetMonth, final int startGetDay) {
            GregorianCalendar stopAtCal = new GregorianCalendar(stopAtYear, stopAtMonth - 1, stopAtDay);
            GregorianCalendar startAtCal = new GregorianCalendar(startGetYear, startGetMonth - 1, startGetDay);

            // calendar months are 0 indexed
            monthToRead--;
            // Both ends are included. The calendars are built from date fields only, so they
            // compare at midnight.
            GregorianCalendar currentReadCal = new GregorianCalendar(yearToRead, monthToRead, dayToRead);
            return (currentReadCal.compareTo(startAtCal) >= 0 && currentReadCal.compareTo(stopAtCal) <= 0);
        }

        /**
         * Returns {year, month} as strings, taken from the stored date when enabled, else from today.
         */
        public String[] getYearMonth() {
            //0 year, 1 month
            String currentA, currentB;
            if (this.enabled) {
                currentA = Integer.toString(this.yearValue);
                // monthIndex is 0-based and is padded to two digits to match the month folder and
                // file names.
                currentB = Integer.toString((this.monthIndex + 1));
                if ((this.monthIndex + 1) < 10) {
                    currentB = "0" + currentB;
                }
            } else {
                // today's date
                Locale sLocale = new Locale("en", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", sLocale);
                String currentDate = dateFormat.format(new GregorianCalendar().getTime());
                // In "dd/MM/yyyy" the month is at 3..5 and the year starts at 6.
                currentB = currentDate.substring(3, 5);
                currentA = currentDate.substring(6);
            }

            return new String[]{currentA, currentB};
        }

        /**
         * Returns {year, month, day} as strings, taken from the stored date when enabled and not
         * cleared, else from today.
         */
        public String[] getYearMonthDay() {
            //0 year, 1 month, 2 day
            String currentA, currentB, currentC;
            if (this.enabled && !this.dateCleared) {
                currentA = Integer.toString(this.yearValue);
                currentB = Integer.toString((this.monthIndex + 1));
                if ((this.monthIndex + 1) < 10) {
                    currentB = "0" + currentB;
                }

                currentC = Integer.toString(this.dayOfMonth);
                if (this.dayOfMonth < 10) {
                    currentC = "0" + currentC;
                }
            } else {
                // today's date
                Locale sLocale = new Locale("en", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", sLocale);
                String currentDate = dateFormat.format(new GregorianCalendar().getTime());
                currentB = currentDate.substring(3, 5);
                currentA = currentDate.substring(6);
                currentC = currentDate.substring(0, 2);
            }

            return new String[]{currentA, currentB, currentC};
        }

        /**
         * Averages the four arrays over the index range that the given day range maps to.
         */
        public double[] averageSlice(double[] drainGot, double[] energyGot, double[] lightDetect, double[] velsGot, int minDay, int maxDay, int neosPerSprint, int sprints) {
            int firstDay = maxDay - minDay;
            int lastDay = (maxDay + 1 - minDay);
            // Day offsets are scaled onto indexes 0..neosPerSprint-1. Example: minDay 0, maxDay 3,
            // 25 entries, 30 sprints gives a scale of 0.8, so indexes 2..3.
            firstDay = Math.min((neosPerSprint - 1), Math.max(0, (int) (firstDay * (((double) neosPerSprint - 1) / sprints))));
            // lastDay is never below firstDay, so at least one index is averaged; each array needs
            // lastDay + 1 entries.
            lastDay = Math.min((neosPerSprint - 1), Math.max(firstDay, (int) (lastDay * (((double) neosPerSprint - 1) / sprints))));
            int daysUsed = 0;
            double sumOfPowerDrain = 0;
            double sumOfEnergyUse = 0;
            double sumOfLightLevel = 0;
            double sumOfVelocity = 0;
            for (int i = firstDay; i <= lastDay; i++) {
                sumOfPowerDrain += drainGot[i];
                sumOfEnergyUse += energyGot[i];
                sumOfLightLevel += lightDetect[i];
                sumOfVelocity += velsGot[i];
                daysUsed++;
            }
            double[] theseStats = new double[]{0, 0, 0, 0};
            if (daysUsed > 0) {
                theseStats[0] = sumOfPowerDrain / daysUsed;
                theseStats[1] = sumOfEnergyUse / daysUsed;
                theseStats[2] = sumOfLightLevel / daysUsed;
                theseStats[3] = sumOfVelocity / daysUsed;
            }
            return theseStats;
        }


        /**
         * Returns squareMetres * 0.231, scaled by the power of two up to 128 that lands within 10%
         * of measuredUnits; 0 when none does. Below 1250 the unscaled value is returned.
         */
        public double estimateYield(final int squareMetres, final int measuredUnits) {
            if (squareMetres < 1250) {
                return (squareMetres * 0.231);
            }

            int levels = 1;

            // Tries the factors 1, 2, 4 up to 128. Example: 2000 m² gives 462; with 1800 measured,
            // 1848 at factor 4 is within 2.7% and is returned.
            while (levels <= 128) {
                double objectiveResult = (squareMetres * 0.231) * levels;
                // From 1250 up, a measuredUnits of zero or less returns 0 at once.
                if (measuredUnits > 0) {
                    if (Math.abs(objectiveResult - measuredUnits) / measuredUnits < 0.1) {
                        return objectiveResult;
                    }
                } else
                    return 0;
                levels *= 2;
            }

            return 0;
        }


    }
}
