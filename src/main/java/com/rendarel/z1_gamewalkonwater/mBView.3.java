package com.rendarel.z1_gamewalkonwater;

import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {
        long stepStartMs;
        double lastEstimate;
        double levelThreshold;
        double[] previousSamples;
        int previousMatchIndex;
        long lastUpdateMs;
        int phaseOffset;
        int trendCount;
        double motionLevel;
        double[] stateFlags;

        // Estimates the step rate from the latest 186-sample window; falls back to the last estimate.
        public double estimateStep(double[] samples, double rate) {
            // samples must hold at least 186 values; only the first 186 are used.
            double[] window = new double[186];
            System.arraycopy(samples, 0, window, 0, 186);
            double period = 1.0 / rate;
            // This counts samples per four periods. At rate 2.0 the period is 0.5 and 0.5 * 4 *
            // 186 / 6.105 ≈ 60.9 rounds to 61, so eighthSpan is 7.
            int fullSpan = (int) Math.round(period * 4.0 * 186.0 / 6.105);
            int eighthSpan = fullSpan / 8;
            // stepStartMs and lastUpdateMs must come from System.nanoTime() / 1000000, not
            // wall-clock time, or the elapsed values are meaningless.
            double elapsedMs = System.nanoTime() / 1000000L - stepStartMs;
            // 1000 ms elapsed gives round(30.47) = 30 samples. lag is negative while less than
            // fullSpan has passed.
            int elapsedSamples = (int) Math.round(elapsedMs * 0.001 * 186.0 / 6.105);
            int lag = elapsedSamples - fullSpan;
            double sinceUpdateMs = System.nanoTime() / 1000000L - lastUpdateMs;
            Math.round(sinceUpdateMs * 0.186 / 6.105);
            int offset = this.phaseOffset;
            // Positive offsets count double and negative ones are kept as they are.
            int scaledOffset = offset > 0 ? offset * 2 : offset;
            if (rate > 0.8021) {
                double level = this.motionLevel;
                double riseFactor = 0.65;
                // For rate up to 1.3, a lag far enough below zero skips peak counting. At rate 1.0
                // the limit is 30.30 / 1.0 * -0.865 ≈ -26.2.
                if (level > 0.65 && !(rate <= 1.3 && lag < 30.3030303030303 / rate * -0.865)) {
                    int halfSpan = (int) Math.round(period * 2.0 * 186.0 / 6.105);
                    int tripleSpan = (int) Math.round(3.0 * period * 186.0 / 6.105);
                    // At rate 2.0: halfSpan 30, tripleSpan 46, maskRadius 11, minGap 14, and
                    // extraSpan 12 (plus up to 15 when lag exceeds 10), giving segmentLength 69.
                    int maskRadius = (int) Math.round(0.75 * period * 186.0 / 6.105);
                    int minGap = (int) Math.round(0.9 * period * 186.0 / 6.105);
                    int extraSpan;
                    if (rate > 2.35) {
                        extraSpan = 30;
                    } else if (rate > 1.75) {
                        extraSpan = (int) ((rate - 1.75) * 50.0);
                        if (lag > 10) {
                            extraSpan += Math.min(15, lag);
                        }
                    } else if (rate > 0.8021 && lag > 10) {
                        extraSpan = Math.min(15, lag);
                    } else {
                        extraSpan = 0;
                    }
                    int segmentLength = tripleSpan + maskRadius + extraSpan;
                    double[] segment = new double[segmentLength];
                    int matchIndex = findMatchIndex(window);
                    double offsetValue = scaledOffset;
                    // The segment starts behind the matched point by the remaining span, two
                    // eighth spans, the mask radius and the extra span, shifted by the offset in
                    // steps of 33.
                    int start = matchIndex - (fullSpan - elapsedSamples) - eighthSpan + (int) Math.round(offsetValue / 33.0)
                            - eighthSpan - maskRadius - extraSpan;
                    // 1 when the segment had to be taken from the previous window joined with the current one
                    int usesHistory;
                    if (start >= 0 && start <= 186 - segmentLength) {
                        usesHistory = 0;
                    } else {
                        // A start at or above zero can only mean the segment runs past the window
                        // end, which history cannot fill. Only a negative start is retried on the
                        // joined windows.
                        if (start >= 0 || start > 186 - segmentLength) {
                            return this.lastEstimate;
                        }
                        if (matchIndex < 185) {
                            int previousIndex = this.previousMatchIndex;
                            if (previousIndex < 185) {
                                int shift = previousIndex - matchIndex;
                                // The shift must exceed -start so that joinedStart = shift + start
                                // stays positive.
                                if (shift > Math.abs(start) && shift <= 185) {
                                    int joinedLength = shift + 186;
                                    double[] joined = new double[joinedLength];
                                    System.arraycopy(previousSamples, 0, joined, 0, 186);
                                    // The joined array is the previous 186 samples followed by the
                                    // last shift samples of the current window.
                                    System.arraycopy(window, 186 - shift, joined, 186, shift);
                                    int joinedStart = shift + start;
                                    if (joinedStart > 0 && joinedStart + segmentLength <= joinedLength) {
                                        System.arraycopy(joined, joinedStart, segment, 0, segmentLength);
                                        usesHistory = 1;
                                    } else {
                                        usesHistory = 0;
                                    }
                                } else {
                                    usesHistory = 0;
                                }
                            } else {
                                usesHistory = 0;
                            }
                        } else {
                            usesHistory = 0;
                        }
                        if (usesHistory == 0) {
                            return this.lastEstimate;
                        }
                    }
                    if (usesHistory == 0) {
                        System.arraycopy(window, start, segment, 0, segmentLength);
                    }
                    int peakIndex = mMFile.indexOfMax(segment, 0, segmentLength);
                    double peakValue = segment[peakIndex];
                    double baseValue = segment[0];
                    double rise = peakValue - baseValue;
                    double scaledRise;
                    // A rise up to 5 is used whole. Above that, 5 to 6.95 keeps 0.75, 6.95 to 8.75
                    // keeps 0.65 and above 8.75 keeps 0.55; a rise of 10 gives 5.5.
                    if (rise > 5.0) {
                        if (rise > 8.75) {
                            riseFactor = 0.55;
                        } else if (!(rise > 6.95)) {
                            riseFactor = 0.75;
                        }
                        scaledRise = riseFactor * rise;
                    } else {
                        scaledRise = rise;
                    }
                    // The peak is never below segment[0], so the first peak always reaches the
                    // threshold and the loop runs at least once. With base 2 and scaledRise 5.5
                    // the threshold is about 3.83.
                    double threshold = (rate < 1.6701 && this.motionLevel < 1.739 ? 0.355 : 0.33333) * scaledRise + baseValue;
                    int lastPeak = peakIndex;
                    int upperPeak = lastPeak;
                    int lowerPeak = upperPeak;
                    int peakCount = 0;
                    // Count peaks above the threshold, masking each found peak before searching the next
                    while (peakValue >= threshold) {
                        // lastPeak keeps the rightmost counted peak, lowerPeak the leftmost, and
                        // upperPeak the nearest peak to its right.
                        lastPeak = peakIndex > lastPeak ? peakIndex : lastPeak;
                        if (peakCount == 1) {
                            if (lowerPeak > peakIndex) {
                                upperPeak = lowerPeak;
                            } else {
                                upperPeak = peakIndex;
                            }
                            if (lowerPeak >= peakIndex) {
                                lowerPeak = peakIndex;
                            }
                        } else if (peakCount > 1) {
                            int larger;
                            if (peakIndex > lowerPeak) {
                                larger = peakIndex;
                            } else {
                                larger = lowerPeak;
                            }
                            if (larger < upperPeak) {
                                upperPeak = larger;
                            }
                            if (lowerPeak >= peakIndex) {
                                lowerPeak = peakIndex;
                            }
                        }
                        peakCount++;
                        // The peak itself is masked only while maskRadius is at least 1, which is
                        // what lets the loop end. Masked samples are set to -100 so the next
                        // search skips them.
                        for (int k = 0; k < segmentLength; k++) {
                            if (Math.abs(k - peakIndex) < maskRadius) {
                                segment[k] = -100.0;
                            }
                        }
                        peakIndex = mMFile.indexOfMax(segment, 0, segmentLength);
                        peakValue = segment[peakIndex];
                        int candidate;
                        // Above rate 2.45 a peak under the threshold still counts when it lies
                        // left of lowerPeak by more than minGap and less than 1.6 * minGap. At
                        // rate 2.5, minGap is 11, so gaps of 12 to 16 count.
                        if (rate > 2.45 && peakValue < threshold && scaledRise > 3.6 && peakValue > baseValue + 1.0
                                && peakIndex < lowerPeak) {
                            int gap = lowerPeak - peakIndex;
                            if (gap > minGap) {
                                double minGapValue = minGap;
                                if (gap < (int) (minGapValue * 1.6)) {
                                    // These extra counts can only happen on the pass that ends the
                                    // loop, because they need the next peakValue to be below the
                                    // threshold.
                                    peakCount++;
                                    candidate = peakIndex;
                                } else {
                                    candidate = lowerPeak;
                                    lowerPeak = upperPeak;
                                }
                            } else {
                                candidate = lowerPeak;
                                lowerPeak = upperPeak;
                            }
                        } else {
                            candidate = lowerPeak;
                            lowerPeak = upperPeak;
                        }
                        int newLower;
                        shoulderCheck: {
                            // Below rate 1.96 a weaker shoulder left of the candidate counts when
                            // it is between minGap and 1.75 * minGap away and sustained. A
                            // shoulder to the right counts when detectObstacle returns 1 in its
                            // first element, whose second element then becomes lowerPeak.
                            if (rate < 1.96 && (this.motionLevel < 1.65 && peakValue < threshold && scaledRise > 1.75
                                    && peakValue > baseValue + 0.2052 * scaledRise)) {
                                if (peakIndex < candidate) {
                                    int distance = candidate - peakIndex;
                                    if (distance > minGap) {
                                        double minGapValue = minGap;
                                        if (distance < (int) (minGapValue * 1.75)
                                                && isSustainedPeak(baseValue, scaledRise, segment, peakIndex, 0.2052)) {
                                            peakCount++;
                                            upperPeak = candidate;
                                            newLower = peakIndex;
                                            break shoulderCheck;
                                        }
                                    }
                                }
                                int[] obstacle;
                                if (peakIndex > candidate && candidate > halfSpan + extraSpan
                                        && (obstacle = detectObstacle(candidate, minGap, segment, baseValue, scaledRise, segmentLength))[0] == 1) {
                                    newLower = obstacle[1];
                                    peakCount++;
                                    upperPeak = candidate;
                                } else {
                                    newLower = candidate;
                                    upperPeak = lowerPeak;
                                }
                            } else {
                                newLower = candidate;
                                upperPeak = lowerPeak;
                            }
                        }
                        lowerPeak = newLower;
                    }
                    // Drop the last counted peak when the two closest peaks do not look like separate steps
                    confirm: {
                        if (lowerPeak != upperPeak) {
                            int spacing = upperPeak - lowerPeak;
                            // The rejection checks run only when the two nearest peaks are at most
                            // minGap apart.
                            if (Math.abs(spacing) <= minGap) {
                                double[] check = new double[segmentLength];
                                if (usesHistory == 1) {
                                    check = extractWindow(segmentLength, matchIndex, this.previousMatchIndex, start, window);
                                } else {
                                    System.arraycopy(window, start, check, 0, segmentLength);
                                }
                                reshape: {
                                    // Rejection is skipped only for a tall, well-raised lower peak
                                    // at rate above 1.351 with motionLevel above 2.3; every other
                                    // case goes through the checks below.
                                    if (!((rise > 12.0 && check[lowerPeak] > baseValue + 3.8 || rise > 9.0 && check[lowerPeak] > baseValue + 9.0)
                                            && rate > 1.351 && this.motionLevel > 2.3)) {
                                        // Mask everything from minGap before upperPeak to the end,
                                        // and below the first upperPeak - halfSpan samples, so
                                        // residualPeak measures only the stretch just left of
                                        // upperPeak.
                                        for (int max = Math.max(0, upperPeak - minGap); max < segmentLength; max++) {
                                            check[max] = -100.0;
                                        }
                                        int leadCount = upperPeak - halfSpan;
                                        if (leadCount > 0) {
                                            for (int k = 0; k < leadCount; k++) {
                                                check[k] = -100.0;
                                            }
                                        }
                                        double residualPeak = check[mMFile.indexOfMax(check, 0, segmentLength)];
                                        // Here the spacing is never above minGap. With spacing
                                        // under minGap the peak is kept when residualPeak reaches
                                        // the threshold; at exactly minGap it is kept only when
                                        // the lower peak is sustained.
                                        if (!(residualPeak < threshold) || Math.abs(spacing) >= minGap) {
                                            if (Math.abs(spacing) != minGap) {
                                                break reshape;
                                            }
                                            if (isSustainedPeak(baseValue, scaledRise, check, lowerPeak, 0.2052)) {
                                                break confirm;
                                            }
                                        }
                                        // If timingParams[2] is 2.0, shortGap is round(31 / 2.0 *
                                        // 0.9) = 14.
                                        int shortGap = (int) Math.round(31.0 / mMFile.timingParams[2] * 0.9);
                                        boolean reject;
                                        if (shortGap < minGap && (spacing > shortGap && residualPeak > scaledRise * 0.2052 + baseValue)) {
                                            double[] retry = new double[segmentLength];
                                            if (usesHistory == 1) {
                                                retry = extractWindow(segmentLength, matchIndex, this.previousMatchIndex, start, window);
                                            } else {
                                                System.arraycopy(window, start, retry, 0, segmentLength);
                                            }
                                            for (int max = Math.max(0, upperPeak - shortGap); max < segmentLength; max++) {
                                                retry[max] = -100.0;
                                            }
                                            if (leadCount > 0) {
                                                for (int k = 0; k < leadCount; k++) {
                                                    retry[k] = -100.0;
                                                }
                                            }
                                            reject = !isSustainedPeak(baseValue, scaledRise, retry, lowerPeak, 0.2052);
                                        } else {
                                            double lowThreshold = 0.2052 * scaledRise + baseValue;
                                            if (residualPeak > lowThreshold && lowerPeak > 3 && Math.abs(spacing) < minGap
                                                    && (Math.abs(spacing) == minGap - 1
                                                    || rate < 0.9899
                                                    && Math.abs(spacing) >= (int) Math.round(0.825 * period * 186.0 / 6.105))) {
                                                double[] retry = new double[segmentLength];
                                                if (usesHistory == 1) {
                                                    retry = extractWindow(segmentLength, matchIndex, this.previousMatchIndex, start, window);
                                                } else {
                                                    System.arraycopy(window, start, retry, 0, segmentLength);
                                                }
                                                boolean lacksShoulder;
                                                // Reading three samples to the left is in range
                                                // because the guard above requires lowerPeak > 3.
                                                if (retry[lowerPeak - 1] > threshold && retry[lowerPeak - 2] > lowThreshold
                                                        && retry[lowerPeak - 3] > lowThreshold) {
                                                    lacksShoulder = false;
                                                } else {
                                                    lacksShoulder = true;
                                                }
                                                // A missing shoulder rejects the peak, except at
                                                // rate below 0.9899 with a wide enough spacing and a
                                                // sustained lower peak.
                                                reject = lacksShoulder && rate < 0.9899
                                                        && Math.abs(spacing) >= (int) Math.round(0.825 * period * 186.0 / 6.105)
                                                        && isSustainedPeak(baseValue, scaledRise, retry, lowerPeak, 0.2052) ? false : lacksShoulder;
                                            } else {
                                                reject = true;
                                            }
                                        }
                                        // A rejected peak lowers the count and collapses both
                                        // peaks onto upperPeak, so the decision below sees one
                                        // fewer step.
                                        if (reject) {
                                            peakCount--;
                                            lowerPeak = upperPeak;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    decide: {
                        if (peakCount <= 2) {
                            if (peakCount > 1) {
                                // Peaks at or past edgeIndex, eighthSpan from the segment end,
                                // push the estimate upward.
                                int edgeIndex = segmentLength - 1 - eighthSpan;
                                if (lastPeak < edgeIndex) {
                                    break decide;
                                }
                                if (lastPeak == edgeIndex) {
                                    if (scaledOffset > 0) {
                                        break decide;
                                    }
                                    double lastPeakValue = lastPeak;
                                    double countValue = peakCount - 1;
                                    double spanValue = fullSpan;
                                    // With fullSpan 61 and two peaks, the lower peak must sit more
                                    // than 15.25 samples before lastPeak for the higher result.
                                    if (lowerPeak <= lastPeakValue - countValue * (spanValue / 4.0)) {
                                        break decide;
                                    }
                                }
                            }
                            if (peakCount == 1) {
                                int edgeIndex = segmentLength - 1 - eighthSpan;
                                if (lastPeak > edgeIndex || lastPeak == edgeIndex && trendCount > 3 && this.phaseOffset < 0 && rate > 1.599
                                        && this.motionLevel > 0.9243) {
                                    return 1.5;
                                }
                            }
                            return 2.0;
                        }
                    }
                    int edgeIndex = segmentLength - 1 - eighthSpan;
                    if (lastPeak == edgeIndex && peakCount == 2 && trendCount > 3 && this.phaseOffset < 0 && rate > 1.599
                            && this.motionLevel > 0.9243) {
                        return 2.0;
                    }
                    if (peakCount > 2) {
                        if (peakCount <= 3 && lastPeak >= edgeIndex) {
                            if (lastPeak != edgeIndex) {
                                return 2.5;
                            }
                            if (scaledOffset <= 0) {
                                double lastPeakValue = lastPeak;
                                double countValue = peakCount - 1;
                                double spanValue = fullSpan;
                                if (!(lowerPeak <= lastPeakValue - countValue * (spanValue / 4.0))) {
                                    return 2.5;
                                }
                            }
                        }
                        if (peakCount == 3 && trendCount > 3 && this.phaseOffset < 0 && rate > 1.599 && this.motionLevel > 0.9243
                                && !(stateFlags[6] == 1.0 && lastPeak > edgeIndex - 2)) {
                            return 2.5;
                        }
                        if (rate > 2.4 && (peakCount >= 5 || peakCount == 4 && (lastPeak < edgeIndex || lastPeak == edgeIndex && scaledOffset > 0))) {
                            return 3.5;
                        }
                        return 3.0;
                    }
                    return 2.5;
                }
            }
            // This is reached when rate is at most 0.8021 or motionLevel is at most 0.65. It reads
            // the previous window at the point the last match predicts.
            int historyStart = this.previousMatchIndex - (fullSpan - elapsedSamples) - eighthSpan;
            double offsetValue = scaledOffset;
            int historyIndex = historyStart + (int) Math.round(offsetValue / 33.0);
            // This bound check keeps the eighthSpan read inside the 186 previous samples;
            // otherwise the last estimate is kept.
            if (historyIndex >= 0 && historyIndex + eighthSpan <= 186) {
                double[] recent = new double[eighthSpan];
                System.arraycopy(previousSamples, historyIndex, recent, 0, eighthSpan);
                double recentLevel = mMFile.computeLevel(recent);
                // The trend is checked only when lag exceeds 30.30 / rate * 0.865 in size, which
                // is about 26.2 samples at rate 1.0.
                if (Math.abs(lag) > 30.3030303030303 / rate * 0.865) {
                    double[] trend = checkTrend(lag, recentLevel, historyIndex, eighthSpan, previousSamples);
                    if (trend[0] == 1.0) {
                        return trend[1];
                    }
                }
                if (recentLevel > levelThreshold) {
                    double estimate = this.lastEstimate;
                    if (estimate != 2.5 && estimate == 2.0) {
                        return 2.5;
                    }
                } else {
                    if (recentLevel > 0.1 && rate > 1.011 && this.motionLevel > 0.7) {
                        int earlierIndex = historyIndex - eighthSpan;
                        if (earlierIndex > 0 && historyIndex < 186) {
                            double[] earlier = new double[eighthSpan];
                            System.arraycopy(previousSamples, earlierIndex, earlier, 0, eighthSpan);
                            if (mMFile.computeLevel(earlier) > 0.18) {
                                return 2.5;
                            }
                        }
                    }
                    if (this.lastEstimate != 2.0) {
                        return 2.0;
                    }
                }
                if (rate < 0.5136) {
                    return this.lastEstimate;
                }
                return this.lastEstimate;
            }
            return this.lastEstimate;
        }

        /** Takes a segment of the given length from the previous window joined with the tail of the current one. */
        public double[] extractWindow(int length, int matchIndex, int previousIndex, int start, double[] samples) {
            double[] segment = new double[length];
            // When the samples cannot be joined, the result is left as Java's zero-filled array of
            // the given length.
            if (matchIndex < 185 && previousIndex < 185) {
                int shift = previousIndex - matchIndex;
                if (shift > Math.abs(start) && shift <= 185) {
                    int joinedLength = shift + 186;
                    double[] joined = new double[joinedLength];
                    System.arraycopy(previousSamples, 0, joined, 0, 186);
                    System.arraycopy(samples, 186 - shift, joined, 186, shift);
                    int joinedStart = shift + start;
                    if (joinedStart > 0 && joinedStart + length <= joinedLength) {
                        System.arraycopy(joined, joinedStart, segment, 0, length);
                    }
                }
            }
            return segment;
        }

        // Returns {1, rate} when the neighbouring blocks confirm a slowdown (1.5) or a speed-up (3.0), else {0, 0}.
        public double[] checkTrend(int lag, double level, int start, int length, double[] history) {
            double[] result = {0.0, 0.0};
            // A negative lag needs the block and the next two blocks at or below the level for a
            // 1.5 result. Otherwise a level above the threshold, also seen in the two blocks
            // before it, gives 3.0.
            if (lag < 0) {
                // The check needs length * 3 + start < 186 so that both following blocks fit
                // inside the history.
                if (level <= levelThreshold && length * 3 + start < 186) {
                    double[] next = new double[length];
                    System.arraycopy(history, start + length, next, 0, length);
                    if (mMFile.computeLevel(next) <= levelThreshold) {
                        double[] following = new double[length];
                        System.arraycopy(history, start + length * 2, following, 0, length);
                        if (mMFile.computeLevel(following) <= levelThreshold) {
                            result[0] = 1.0;
                            result[1] = 1.5;
                            return result;
                        }
                    }
                }
            } else if (level > levelThreshold) {
                int earlierStart = start - length * 2;
                if (earlierStart >= 0) {
                    double[] previous = new double[length];
                    System.arraycopy(history, start - length, previous, 0, length);
                    if (mMFile.computeLevel(previous) > levelThreshold) {
                        double[] earlier = new double[length];
                        System.arraycopy(history, earlierStart, earlier, 0, length);
                        if (mMFile.computeLevel(earlier) > levelThreshold) {
                            result[0] = 1.0;
                            result[1] = 3.0;
                        }
                    }
                }
            }
            return result;
        }

        // Checks whether more than three samples around the index stay above base + fraction * rise, allowing one gap.
        public boolean isSustainedPeak(double base, double rise, double[] values, int index, double fraction) {
            // The index itself counts as the first sample above the level. The scan looks at most
            // four places each way and returns true on the fourth sample found.
            double level = base + fraction * rise;
            int cursor = index;
            int gapFound = 0;
            int aboveCount = 1;
            int leftGap = 0;
            int gapIndex = 0;
            int aboveAfterGap = 0;
            for (int step = 1; step < 5; step++) {
                if (--cursor >= 0) {
                    if (values[cursor] > level) {
                        aboveCount++;
                        if (leftGap == 1) {
                            aboveAfterGap++;
                        }
                        if (aboveCount > 3) {
                            return true;
                        }
                    } else {
                        if (gapFound != 0) {
                            // A second gap right next to the first clears the gap state, so the
                            // right-hand scan may still use one gap.
                            if (cursor == gapIndex - 1) {
                                gapFound = 0;
                                leftGap = 0;
                                gapIndex = 0;
                            }
                            break;
                        }
                        gapIndex = cursor;
                        gapFound = 1;
                        leftGap = 1;
                    }
                }
            }
            int length = values.length;
            for (int step = 1; step < 5; step++) {
                if (++index < length) {
                    if (values[index] > level) {
                        if (++aboveCount > 3) {
                            return true;
                        }
                    } else if (gapFound == 0) {
                        gapIndex = index;
                        gapFound = 1;
                    } else {
                        // Two adjacent gaps, or a second gap on the right side, end the check as
                        // false. A right-side gap after a left one discards the samples counted
                        // beyond the left gap.
                        if (index == ++gapIndex || leftGap != 1) {
                            return false;
                        }
                        aboveCount -= aboveAfterGap;
                        gapIndex = index;
                        leftGap = 0;
                        aboveAfterGap = 0;
                    }
                }
            }
            return false;
        }

        // Average of the last samples of a 186-sample window (at least two, at most all).
        public double tailAverage(double[] values, int count) {
            // The start is clamped to 0..184, so at least two samples are averaged and values
            // needs 186 entries. A count of 10 averages samples 176 to 185; a count of 0 still
            // averages the last two.
            int first = Math.max(0, Math.min(184, 186 - count));
            double sum = 0.0;
            for (int k = first; k < 186; k++) {
                sum += values[k];
            }
            double taken = 186 - first;
            return sum / taken;
        }
    }
}
