package com.rendarel.z1_gamewalkonwater;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class mBView extends SurfaceView implements SurfaceHolder.Callback
{
    //the thread class where the logic is
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener
    {

       double minValue, totalCalories, midValue;
        float levelCapY, levelFarHighY, levelHighY, levelMidHighY, levelBaseY, levelMidLowY,
                levelLowY, levelFarLowY, levelFloorY, levelPeakY, levelUpperY, levelUpperMidY,
                levelLowerMidY, levelLowBandY, levelLowerY, levelLowerFarY, levelBottomY, levelEdgeY;
        double[] buffer0, buffer1, buffer3, buffer4;
        public long frameCounter;
        int sampleCount2, unitSystem, decimation, windowLength,
            pointCount, displayMode, topY, clampY, plotHeight;
        double  energy, pixelScale, durationHours2, rangeA, minSpan,
                fallbackHours;
        float[] yPositions;
        double[] dataValues, stats;
        String averageLabel;
        boolean showAccel, showSpeed, showDistance, validRange,
            showPeak, showFarHigh, showHigh, showMidHigh,showAverage, showMidLow,
            showLow, showFarLow, showFloor, unstable;
        NumberFormat numberFormat;

        // copy the last windowLength samples of the buffer being shown
        public double[] getSampleWindow()
        {
            double[] target = new double[windowLength];
            // Every source buffer must hold at least 2500 values, or arraycopy throws.
            double[] sourceBuffer = new double[2500];

            if (showSpeed)
            {
                System.arraycopy(buffer1, 0, sourceBuffer, 0, 2500);
            }
            else if (showAccel)
            {
                System.arraycopy(buffer3, 0, sourceBuffer, 0, 2500);
            }
            else if (showDistance)
            {
                System.arraycopy(buffer0, 0, sourceBuffer, 0, 2500);
            }
            else
            {
                System.arraycopy(buffer4, 0, sourceBuffer, 0, 2500);
            }
            
            // Until the buffer fills, the newest samples are right-aligned and the rest stays
            // zero. With windowLength 600 and frameCounter 400, target[200..599] gets samples 0 to
            // 399. With frameCounter 1000, it gets samples 400 to 999.
            if (frameCounter <= 2500)
            {
                int copiedSamples = Math.max(0, (int)Math.min(windowLength, frameCounter));
                int sourceOffset = (int)Math.max(0, frameCounter - windowLength);
                System.arraycopy(sourceBuffer, sourceOffset, target, windowLength - copiedSamples, copiedSamples);
            }
            else if (frameCounter > 2500 && decimation < 32 && decimation > 1 && sampleCount2 > 1249 && sampleCount2 < 2501)
            {
                int decimatedSamples = windowLength / decimation;
                int archiveOffset = sampleCount2 - decimatedSamples;

                for (int m = 0; m < decimatedSamples; m++)
                {
                    target[decimation * m] = sourceBuffer[archiveOffset + m];

                    for (int c = 1; c < decimation; c++)
                    {
                        target[decimation * m + c] = sourceBuffer[archiveOffset + m];
                    }
                }
            }
            else
            {
                // In any other state the window is one flat line at the last stored sample. The
                // index is clamped to 0..2499 so sampleCount2 can be 0 or larger than the buffer.
                int lastIndex = Math.min(2499, Math.max(0, sampleCount2 - 1));
                double lastValue = sourceBuffer[lastIndex];

                for (int h1 = 0; h1 < windowLength; h1++)
                {
                    target[h1] = lastValue;
                }
            }

            return target;
        }

        //write a byte array as the single entry of a zip file
        public void writeZipBytes(String file, byte[] toZip) throws Exception
        {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
            // readZipDoubles ignores the entry name and reads whatever entry comes last.
            ZipEntry entry = new ZipEntry("t.txt");
            zos.putNextEntry(entry);
            zos.write(toZip, 0, toZip.length);
            zos.closeEntry();
            zos.close();
        }

        //read the entries of a zip file back into a double array, the last entry wins
        public double[] readZipDoubles(String file)
        {
            double[] bin = null;

            try
            {
                // Every entry is decoded and overwrites bin, so only the last entry is returned.
                // The result is null when the file has no entries, cannot be read, or the last
                // entry's length is not a multiple of 8.
                ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
                byte[] buffer = new byte[8192];
                try
                {
                    while (zis.getNextEntry() != null)
                    {
                        // The inner catch lets one bad entry be logged while the loop goes on to
                        // the next. The finally block still closes the stream.
                        try
                        {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int read = 0;
                            while ((read = zis.read(buffer)) != -1)
                            {
                                baos.write(buffer, 0, read);
                            }

                            bin = bytesToDoubles(baos.toByteArray());

                            zis.closeEntry();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    zis.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return bin;
        }

        //pack three equally sized arrays and eight values into one array
        public double[] packArrays(double[] ctemp, double[] cback, double[] cpocket, double levelScale, double calculatedColor, double a2, double b2, double c2, double ypos, double graphBaseX, double pixelsPerDegree)
        {
            double toReturn[];

            int sizeCt = ctemp.length;
            int sizeCb = cback.length;
            int sizeCp = cpocket.length;

            toReturn = new double[sizeCt + sizeCb + sizeCp + 8];

            // If the three lengths differ, the array is still returned at full size but every
            // element stays zero. With lengths of 3, the result has 17 elements, and the scalars
            // sit at 9 to 16.
            if (ctemp.length == cback.length && ctemp.length == cpocket.length)
            {
                System.arraycopy(ctemp, 0, toReturn, 0, ctemp.length);
                System.arraycopy(cback, 0, toReturn, ctemp.length, cback.length);
                System.arraycopy(cpocket, 0, toReturn, ctemp.length + cback.length, cpocket.length);

                int tii = toReturn.length;

                toReturn[tii - 8] = levelScale;
                toReturn[tii - 7] = calculatedColor;
                toReturn[tii - 6] = a2;
                toReturn[tii - 5] = b2;
                toReturn[tii - 4] = c2;
                toReturn[tii - 3] = ypos;
                toReturn[tii - 2] = graphBaseX;
                toReturn[tii - 1] = pixelsPerDegree;
            }

            return toReturn;
        }

        //blend each pair of values and scale by durationHours2 / 24, pairs of zeros get fallbackHours
        public double[] scaleByRange(double[] collectedValues, double[] duration)
        {
            int scaleSize = collectedValues.length;
            double[] toReturn = new double[scaleSize];

            if (collectedValues.length == duration.length)
            {
                for (int h = 0; h < scaleSize; h++)
                {
                    // A pair with both values zero gets fallbackHours unscaled. Every other pair
                    // is multiplied by durationHours2/24, so 12 hours halves the blend. A length
                    // mismatch returns all zeros.
                    if (duration[h] == 0 && collectedValues[h] == 0)
                    {
                        toReturn[h] = fallbackHours;
                    }
                    else
                    {
                        toReturn[h] = computeBlend(duration[h], collectedValues[h]) * (durationHours2 / 24);
                    }
                }
            }

            return toReturn;
        }

        //scale each nonzero duration by energy, zero durations give zero
        public double[] applyGain(double[] collectedValues, double[] duration)
        {
            int scaleSize = collectedValues.length;
            double[] toReturn = new double[scaleSize];

            if (scaleSize == duration.length)
            {
                for (int h = 0; h < scaleSize; h++)
                {
                    if (duration[h] != 0.0)
                    {
                        // collectedValues is truncated to an int before clampScale. Zero durations
                        // and a length mismatch both leave zeros.
                        toReturn[h] = energy * clampScale(duration[h], (int) (collectedValues[h]));
                    }
                }
            }

            return toReturn;
        }

        //find the min and max of arrays for the graph
        public double[] getMinMaxRange(double[] input)
        {
            double[] values = input;

            // Needs at least one element. The else-if holds because a value below the current
            // minimum cannot also be above the current maximum.
            double valueMin = values[0], valueMax = values[0], valueRange;

            for (int i = 1, size = values.length; i < size; i++)
            {
                if (values[i] < valueMin)
                {
                    valueMin = values[i];
                }
                else if (values[i] > valueMax)
                {
                    valueMax = values[i];
                }
            }

            valueRange = valueMax - valueMin;

            double[] outputArray = new double[3];

            outputArray[0] = valueMin;
            outputArray[1] = valueMax;
            outputArray[2] = valueRange;

            return outputArray;
        }

        //compute the graph positions and the bands around the average or most common value
        public void updateLevels(double[] inputArray, String archiveType)
        {
            // inputArray follows the buildSummary layout, so samples start at index 2. pointCount
            // must not exceed 100 or the size of dataValues.
            System.arraycopy(inputArray, 2, dataValues, 0, pointCount);

            stats = getMinMaxRange(dataValues);

            rangeA = stats[2];

            // pixels per unit, the range is never taken below minSpan
            pixelScale = plotHeight / Math.max(minSpan, rangeA);

            minValue = stats[0];

            //convert to floats for graphics
            for (int h = 0; h < pointCount; h++)
            {
                // The minimum maps to topY and larger values move up the screen (smaller y).
                yPositions[h] = topY - (float) (pixelScale * (dataValues[h] - minValue));
            }

            double finalResult, stepDistance = .05;
            double thirdIncrement = .15;
            double fifthIncrement = .25;
            double tenthIncrement = .5;

            totalCalories = stats[1];
            midValue = (minValue + totalCalories) * .5;

            validRange = true;

            // A flat series (max not above min) and displayMode 2 are both marked as having no
            // usable range.
            if (displayMode == 2 || stats[1] <= stats[0])
            {
                validRange = false;
            }

            //single number, our average or most common value
            finalResult = inputArray[0];

            // Two fraction digits by default, and one for the three named types.
            numberFormat.setMaximumFractionDigits(2);

            if (archiveType.equals("cal"))
            {
                numberFormat.setMaximumFractionDigits(1);
                // Band widths follow the value. At 2000 they are 83.2, 249.6, 416 and 832. For
                // "steplength" and "velocity" the four widths keep the same 1:3:5:10 ratio.
                stepDistance = finalResult * .0416;
                thirdIncrement = stepDistance * 3;
                fifthIncrement = stepDistance * 5;
                tenthIncrement = stepDistance * 10;
            }
            else if (archiveType.equals("steplength"))
            {
                numberFormat.setMaximumFractionDigits(1);
                if (unitSystem == 0)
                {
                    stepDistance = 1;
                    thirdIncrement = 3;
                    fifthIncrement = 5;
                    tenthIncrement = 10;
                }
                else
                {
                    stepDistance = .3937;
                    thirdIncrement = 1.1811;
                    fifthIncrement = 1.9685;
                    tenthIncrement = 3.937;
                }
            }
            else if (archiveType.equals("velocity"))
            {
                numberFormat.setMaximumFractionDigits(1);
                stepDistance = finalResult * .05;
                thirdIncrement = stepDistance * 3;
                fifthIncrement = stepDistance * 5;
                tenthIncrement = stepDistance * 10;
            }
            // inputArray[1] is 0 for the most common value and nonzero for the average
            if (inputArray[1] == 0)
            {
                averageLabel = getContext().getString(R.string.MostCommon) + " " + numberFormat.format(finalResult);
            }
            else
            {
                averageLabel = getContext().getString(R.string.Average) + " " + numberFormat.format(finalResult);
            }

            // reset the band flags
            showPeak = false;
            showFarHigh = false;
            showHigh = false;
            showMidHigh = false;
            showAverage = false;
            showMidLow = false;
            showLow = false;
            showFarLow = false;
            showFloor = false;

            float temporaryLevel;

            if (finalResult > minValue && (finalResult < totalCalories || (finalResult - stepDistance < totalCalories && totalCalories <= finalResult + stepDistance)))
            {
                showAverage = true;
                // Every band edge is clamped between clampY (top of the plot) and topY (baseline).
                temporaryLevel = Math.max(clampY, topY - (float) (pixelScale * (finalResult + stepDistance - minValue)));
                levelBaseY = Math.min(topY, temporaryLevel);
                temporaryLevel = Math.min(topY, topY - (float) (pixelScale * (finalResult - stepDistance - minValue)));
                levelLowBandY = Math.max(levelBaseY, temporaryLevel);
            }

            if (totalCalories > finalResult + stepDistance)
            {
                showMidHigh = true;
                temporaryLevel = Math.max(clampY, topY - (float) (pixelScale * (finalResult + thirdIncrement - minValue)));
                levelMidHighY = Math.min(topY, temporaryLevel);
                // Takes levelBaseY as the average block left it. When that block was skipped, the
                // value comes from an earlier call. Each band's inner edge reuses the outer edge
                // of the band before it, so these blocks must run in this order.
                levelLowerMidY = Math.max(levelMidHighY, levelBaseY);
            }

            if (totalCalories > finalResult + thirdIncrement)
            {
                showHigh = true;
                temporaryLevel = Math.max(clampY, topY - (float) (pixelScale * (finalResult + fifthIncrement - minValue)));
                levelHighY = Math.min(topY, temporaryLevel);
                levelUpperMidY = Math.max(levelHighY, levelMidHighY);
            }

            if (totalCalories > finalResult + fifthIncrement)
            {
                showFarHigh = true;
                temporaryLevel = Math.max(clampY, topY - (float) (pixelScale * (finalResult + tenthIncrement - minValue)));
                levelFarHighY = Math.min(topY, temporaryLevel);
                levelUpperY = Math.max(levelFarHighY, levelHighY);
            }

            if (totalCalories > finalResult + tenthIncrement)
            {
                showPeak = true;
                levelCapY = clampY;
                temporaryLevel = Math.max(levelCapY, levelFarHighY);
                levelPeakY = Math.min(topY, temporaryLevel);
            }

            if (minValue < finalResult - stepDistance)
            {
                showMidLow = true;
                // Takes levelLowBandY from the average block, with the same order dependency as
                // the upper bands.
                temporaryLevel = Math.min(topY, levelLowBandY);
                levelMidLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(topY, topY - (float) (pixelScale * (finalResult - thirdIncrement - minValue)));
                levelLowerY = Math.max(levelMidLowY, temporaryLevel);
            }
            if (minValue < finalResult - thirdIncrement)
            {
                showLow = true;
                temporaryLevel = Math.min(topY, levelLowerY);
                levelLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(topY, topY - (float) (pixelScale * (finalResult - fifthIncrement - minValue)));
                levelLowerFarY = Math.max(levelLowY, temporaryLevel);
            }

            if (minValue < finalResult - fifthIncrement)
            {
                showFarLow = true;
                temporaryLevel = Math.min(topY, levelLowerFarY);
                levelFarLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(topY, topY - (float) (pixelScale * (finalResult - tenthIncrement - minValue)));
                levelBottomY = Math.max(levelFarLowY, temporaryLevel);
            }
            if (minValue < finalResult - tenthIncrement)
            {
                showFloor = true;
                temporaryLevel = Math.max(clampY, levelBottomY);
                levelFloorY = Math.min(topY, temporaryLevel);
                levelEdgeY = topY;
            }

        }// end function updateLevels

        //resample to 10000 elements by linear interpolation
        public double[] resample10000(double[] input)
        {
            double[] sampled = new double[10000];

            int endPoint = input.length - 1;
            // Output i samples the input at position i*length/10000. From 2500 inputs, i=5 reads
            // position 1.25, which is input[1] plus a quarter of the step to input[2].
            double increment = ((double) input.length) / 10000;

            for (int i = 0; i < 10000; i++)
            {
                double getX = (i) * increment;
                int lowerX = (int) getX;
                // Once the position reaches the last input, the rest of the output is filled with
                // that last value. An empty input makes input[-1] throw.
                if (lowerX < endPoint)
                {
                    sampled[i] = input[lowerX] + (input[lowerX + 1] - input[lowerX]) * (getX - lowerX);
                }
                else
                {
                    for (int h = i; h < 10000; h++)
                    {
                        sampled[h] = input[endPoint];
                    }
                    break;
                }
            }

            return sampled;
        }

        //resample to 100 elements by linear interpolation
        public double[] resample100(double[] input)
        {
            double[] sampled = new double[100];

            int endPoint = input.length - 1;
            // Same mapping with 100 outputs. From 250 inputs, i=3 reads position 7.5, halfway
            // between input[7] and input[8].
            double increment = ((double) input.length) / 100;

            for (int i = 0; i < 100; i++)
            {
                double getX;
                getX = i * increment;
                int lowerX = (int) getX;
                if (lowerX < endPoint)
                {
                    sampled[i] = input[lowerX] + (input[lowerX + 1] - input[lowerX]) * (getX - (double) lowerX);
                }
                else
                {
                    for (int h = i; h < 100; h++)
                    {
                        sampled[h] = input[endPoint];
                    }
                    break;
                }
            }

            return sampled;
        }

        //read 8 big-endian bytes as a double
        public double bytesToDouble(byte[] b)
        {
            if (b == null)
            {
                // A null array returns -1, which cannot be told apart from a stored -1.0.
                // Otherwise at least 8 bytes are needed.
                return -1;
            }
            long number = 0;
            for (int i = 0; i < 8; i++)
            {
                number <<= 8;
                // After the shift the low byte is zero, so the XOR just sets it. The & 0xFF stops
                // sign extension of negative bytes.
                number ^= (long) b[i] & 0xFF;
            }
            return Double.longBitsToDouble(number);
        }

        //convert a byte array into doubles, 8 bytes each
        public double[] bytesToDoubles(byte[] input)
        {
            double[] output;
            int bytesize;
            int newsize;
            // Returns null unless the length is a whole number of doubles. An empty array gives an
            // empty result.
            if (input == null || input.length % 8 != 0)
            {
                return null;
            }
            else
            {
                bytesize = input.length;
                newsize = bytesize / 8;
                output = new double[newsize];
                byte[] temparray;
                for (int i = 0; i < newsize; i++)
                {
                    temparray = new byte[8];

                    temparray[0] = input[i * 8 + 0];
                    temparray[1] = input[i * 8 + 1];
                    temparray[2] = input[i * 8 + 2];
                    temparray[3] = input[i * 8 + 3];
                    temparray[4] = input[i * 8 + 4];
                    temparray[5] = input[i * 8 + 5];
                    temparray[6] = input[i * 8 + 6];
                    temparray[7] = input[i * 8 + 7];

                    output[i] = bytesToDouble(temparray);
                }
            }
            return output;
        }

        //write a double as 8 big-endian bytes
        public byte[] doubleToBytes(double d)
        {
            // Raw bits keep NaN payloads exactly, and the big-endian order matches bytesToDouble.
            long i = Double.doubleToRawLongBits(d);
            byte[] bytes = new byte[8];
            for (int j = 7; j > 0; j--)
            {
                bytes[j] = (byte) (i);
                i >>>= 8;
            }
            bytes[0] = (byte) (i);
            return bytes;
        }

        /**
         * Inverse of bytesToDoubles: 8 big-endian bytes per value, and null maps to null.
         */
        public byte[] doublesToBytes(double[] input)
        {
            if (input == null)
            {
                return null;
            }
            int bytesize = input.length;
            byte[] output = new byte[bytesize * 8];
            byte[] temp;
            for (int i = 0; i < bytesize; i++)
            {
                temp = doubleToBytes(input[i]);
                System.arraycopy(temp, 0, output, i * 8, 8);
            }

            return output;
        }

        //summarize a series: the chosen value, a flag (0 most common, 1 average) and 100 bucket averages
        public double[] buildSummary(double[] inputArray, String archiveType)
        {
            HashMap<Integer, Integer> frequencyMap = new HashMap<Integer, Integer>();
            int size = inputArray.length;
            double maxCount = 1;
            double ratio = .25;
            double finalFlag, average, modeR, averageR, value;
            int modeCount, mode = -1, bucket, count, dividend = 10;
            int[] intVals = new int[size];
            double scaleSize;
            if (archiveType.equals("cal"))
            {
                dividend = 1;
            }
            else if (archiveType.equals("frequency"))
            {
                dividend = 100;
            }
            scaleSize = 0.0 + dividend;
            double sums[] = new double[100];
            int index;
            double incomingR;
            double totalDuration = (double) size;
            double bts = totalDuration / 100;

            index = 0;             //index for sums array
            count = 0;             //counted per bucket
            incomingR = 0;            //bucket summation

            //break down inputArray into bucket averages sums[]
            for (int i = 0; i < size; i++)   //for every input item, get the correct bucket index
            {
                // Rounds onto a grid set by dividend: steps of 1 for "cal", 0.01 for "frequency",
                // 0.1 for anything else. For example, 1.234 becomes key 12 when dividend is 10.
                intVals[i] = (int) (Math.round(scaleSize * inputArray[i]));   //convert inputArray[i] to index in histogram
                // Items are placed in order, and index moves on by at most one bucket per item, so
                // bucket k covers items floor(k*bts) up to floor((k+1)*bts)-1. With 250 items, bts
                // is 2.5: bucket 0 holds items 0 and 1, bucket 1 holds items 2 to 4. With fewer
                // than 100 items some buckets end up zero, and those zeros still count in the
                // average below.
                if (i < ((int) (index * bts)) || i >= ((int) ((index + 1) * bts)))  //item belongs to the next bucket
                {
                    if (count != 0)
                    {
                        sums[index] = ((incomingR / count));    //average the sums
                    }
                    else
                    {
                        sums[index] = incomingR;   //count==0
                    }
                    incomingR = inputArray[i];                   //so set to latest (which has not yet been summed)
                    index++;
                    count = 1;
                    if (index > 99)
                    {
                        index = 99;
                    }
                }
                else
                {
                    incomingR += inputArray[i];           //same bucket so sum values as normal
                    count++;
                }
            }
            if (count != 0)
            {
                sums[index] = (incomingR / count);
            }
            else
            {
                sums[index] = incomingR;
            }

            //find the same value and also get the frequency of that value
            for (int i = 0; i < size; i++)                                            //loop through input array
            {
                bucket = intVals[i];                                    //temporarily hold intVals[i]

                if (frequencyMap.get(bucket) != null)                                //if the key already exists
                {
                    modeCount = frequencyMap.get(bucket) + 1;                        //increment the count for that key
                    frequencyMap.put(bucket, modeCount);                           //save the key with count+1 to hashmap

                    // maxCount starts at 1, so a value becomes the mode only once it occurs at
                    // least twice. On a tie, the value that reached the count first is kept. If no
                    // value repeats, mode stays -1 and the average is used instead.
                    if (modeCount > maxCount)                                        //if the count is greater than previous max
                    {
                        maxCount = modeCount;                                        //set max count to this count
                        mode = bucket;                                            //set the mode to this value
                    }
                }
                else
                {
                    frequencyMap.put(bucket, 1);
                }
            }

            //get the average of the array
            average = 0;
            for (int i = 0; i < 100; i++)
            {
                average = average + sums[i];
            }
            average = average / 100;

            //calculate mean and modes
            modeR = mode;
            averageR = average;

            if (mode == -1 && maxCount == 1)
            {
                finalFlag = 1;
                value = averageR * scaleSize;
            }
            else
            {
                value = modeR;
                finalFlag = 0;
            }

            double scaledAverage = averageR * scaleSize;

            // modeR is still on the scaled grid, so it is compared with the average on that same
            // grid. A relative gap above ratio (.25) drops the mode and reports the average.
            if (mMFile.relativeGap(modeR, scaledAverage) > ratio)
            {
                value = scaledAverage;
                finalFlag = 1;
            }

            // When value falls below this threshold, the flag is set and scaledAverage is
            // reported, not value. Otherwise value is copied into scaledAverage, so element 0 is
            // value divided by scaleSize.
            if ((value < mMFile.medianSpacing(sums) * scaleSize))
            {
                finalFlag = 1;
            }
            else
            {
                scaledAverage = value;
            }

            double[] toSummarize;
            toSummarize = new double[102];

            // Layout read by updateLevels: [0] is the chosen value in input units, [1] is the flag
            // (0 most common, 1 average), [2..101] are the 100 bucket averages.
            toSummarize[0] = scaledAverage / scaleSize;
            toSummarize[1] = finalFlag;

            System.arraycopy(sums, 0, toSummarize, 2, 100);

            return toSummarize;
        }

        //like buildSummary, and also sets unstable when a bucket holds too many values off the grid value
        public double[] buildSummaryFiltered(double[] output, String archiveType)
        {
            HashMap<Integer, Integer> frequencyMap = new HashMap<Integer, Integer>();

            int size = output.length;

            double maxCount = 1;
            double ratio = .25;
            double finalFlag, average, modeR, averageR, value;
            int modeCount, mode = -1, bucket, count, dividend = 10;
            int[] intVals = new int[size];
            double scaleSize;

            double grid;
            if (archiveType.equals("cal"))
            {
                dividend = 1;
                // The grid value is fallbackHours for "cal" and 0 for all other types.
                grid = fallbackHours;
            }
            else if (archiveType.equals("frequency"))
            {
                dividend = 100;
                grid = 0;
            }
            else
            {
                grid = 0;
            }

            double dq;

            scaleSize = 0.0 + dividend;

            double sums[] = new double[100];
            int index;
            double incomingR;
            double totalDuration = (double) size;
            double bts = totalDuration / 100;

            index = 0;             //index for sums array
            count = 0;             //counted per bucket
            incomingR = 0;            //bucket summation

            dq = 0;                   //dq counter
            // unstable is a field. Each call clears it before scanning, so it reflects only the
            // latest series.
            unstable = false;

            //break down inputArray into bucket averages sums[]
            for (int i = 0; i < size; i++)   //for every input item, get the correct bucket index
            {
                intVals[i] = (int) (Math.round(scaleSize * output[i]));   //convert output[i] to index in histogram

                if (i < ((int) (index * bts)) || i >= ((int) ((index + 1) * bts)))  //item belongs to the next bucket
                {
                    if (count != 0)
                    {
                        sums[index] = ((incomingR / count));    //average the sums
                    }
                    else
                    {
                        sums[index] = incomingR;   //count==0
                    }
                    incomingR = output[i];                   //so set to latest (which has not yet been summed)
                    index++;
                    count = 1;
                    dq = 0;                  //dq counts per bucket

                    if (index > 99)
                    {
                        index = 99;
                    }
                }
                else
                {
                    // Only items after the first in a bucket are checked, and dq restarts with
                    // every bucket. More than 23 values different from grid inside one bucket set
                    // unstable. Once it is set, no further checks are made for the rest of the
                    // call.
                    if (!unstable && output[i] != grid)
                    {   //count values off the grid value
                        dq++;

                        if (dq > 23)
                        {   //too many in this bucket
                            unstable = true;
                        }
                    }

                    incomingR += output[i];           //same bucket so sum values as normal
                    count++;
                }
            }

            if (count != 0)
            {
                sums[index] = (incomingR / count);
            }
            else
            {
                sums[index] = incomingR;
            }

            //find the same value and also get the frequency of that value
            for (int i = 0; i < size; i++)                                            //loop through input array
            {
                bucket = intVals[i];                                    //temporarily hold intVals[i]

                if (frequencyMap.get(bucket) != null)                                //if the key already exists
                {
                    modeCount = frequencyMap.get(bucket) + 1;                        //increment the count for that key
                    frequencyMap.put(bucket, modeCount);                           //save the key with count+1 to hashmap

                    if (modeCount > maxCount)                                        //if the count is greater than previous max
                    {
                        maxCount = modeCount;                                        //set max count to this count
                        mode = bucket;                                            //set the mode to this value
                    }
                }
                else
                {
                    frequencyMap.put(bucket, 1);
                }
            }

            //get the average of the array
            average = 0;
            for (int i = 0; i < 100; i++)
            {
                average = average + sums[i];
            }
            average = average / 100;

            //calculate mean and modes
            modeR = mode;
            averageR = average;

            if (mode == -1 && maxCount == 1)
            {
                finalFlag = 1;
                value = averageR * scaleSize;
            }
            else
            {
                value = modeR;
                finalFlag = 0;
            }

            double scaledAverage = averageR * scaleSize;

            if (mMFile.relativeGap(modeR, scaledAverage) > ratio)
            {
                value = scaledAverage;
                finalFlag = 1;
            }

            if ((value < mMFile.medianSpacing(sums) * scaleSize))
            {
                finalFlag = 1;
            }
            else
            {
                scaledAverage = value;
            }

            double[] toSummarize;
            toSummarize = new double[102];

            toSummarize[0] = scaledAverage / scaleSize;
            toSummarize[1] = finalFlag;

            System.arraycopy(sums, 0, toSummarize, 2, 100);

            return toSummarize;
        }//end function buildSummaryFiltered
        
    }

}
