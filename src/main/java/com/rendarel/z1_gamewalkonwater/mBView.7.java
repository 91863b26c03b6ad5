package com.rendarel.z1_gamewalkonwater;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.text.NumberFormat;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread
        implements SensorEventListener, View.OnTouchListener {

        int unitSystem; // 0 = metric

        /**
         * The fraction-digit setting stays on this shared format between calls, so every branch
         * sets it before formatting instead of relying on what an earlier call left behind.
         */
        NumberFormat numberFormat2;

        /**
         * Formats a value of the given kind, abbreviating large values with "k" or "M".
         */
        public String formatValue(double value, int type) {

            // Negative values fall below every threshold, so they are never abbreviated.
            if (type == 1) {
                // The value is divided by 60 and rounded to a whole number before the thresholds
                // are tested, so the k and M cut-offs apply to that result; e.g. 6,499,980 gives
                // 108333.
                int k = (int) Math.round(value/60);
                if (k < 1000) {
                    numberFormat2.setMaximumFractionDigits(0);
                    return numberFormat2.format(k);
                }
                if (k < 1000000) { // eg 108333 is displayed as "108.3k"
                    numberFormat2.setMaximumFractionDigits(1);
                    return numberFormat2.format((double) k/1000)+"k";
                }
                numberFormat2.setMaximumFractionDigits(1);
                return numberFormat2.format((double) k/1000000)+"M";
            }
            if (type==2) {
                numberFormat2.setMaximumFractionDigits(1);
                if (value < 1000) return numberFormat2.format(value);
                if (value < 1000000) return numberFormat2.format(value/1000)+"k";
                return numberFormat2.format(value/1000000)+"M";
            }
            if (type == 3) {
                if (value < 1000) {
                    numberFormat2.setMaximumFractionDigits(0);
                    return numberFormat2.format(value);
                }
                if (value < 1000000) {
                    numberFormat2.setMaximumFractionDigits(1);
                    return numberFormat2.format(value/1000)+"k";
                }
                numberFormat2.setMaximumFractionDigits(1);
                return numberFormat2.format(value/1000000)+"M";
            }
            if (type == 4) {
                numberFormat2.setMaximumFractionDigits(1);
                if (unitSystem == 0) {
                    if (value < 1000) return numberFormat2.format(value);
                    if (value < 1000000) return numberFormat2.format(value/1000)+"k";
                    return numberFormat2.format(value/1000000)+"M";
                }
                else { // convert to miles
                    // The miles conversion happens before the thresholds, so 1500 becomes 932.1
                    // and is shown without a "k".
                    value = value/1.609344;
                    if (value < 1000)
                        return numberFormat2.format(value);
                    if (value < 1000000)
                        return numberFormat2.format(value/1000)+"k";
                    return numberFormat2.format(value/1000000)+"M";
                }
            }
            if (type == 5) {
                numberFormat2.setMaximumFractionDigits(1);
                // Here the input is treated as miles, the reverse of type 4; e.g. 10 is shown as
                // 16.1 in metric.
                if (unitSystem == 0) return numberFormat2.format(value*1.609344); // convert to km
                else return numberFormat2.format(value);
            }
            if (type==6) {
                // Below 1000 one decimal is kept, so 12.34 shows as 12.3; from 1000 up, whole
                // units only.
                if (value < 1000) numberFormat2.setMaximumFractionDigits(1);
                else numberFormat2.setMaximumFractionDigits(0);
                return numberFormat2.format(value);
            }
            if (type==7) {
                numberFormat2.setMaximumFractionDigits(2);
                return numberFormat2.format(value);
            }
            if (type==8) {
                numberFormat2.setMaximumFractionDigits(1);
                // The value is multiplied by 100, so 0.5 shows as 50 in metric and about 19.7 in
                // inches.
                if (unitSystem==0) return numberFormat2.format(value*100); // convert to cm
                else return numberFormat2.format((value*100)/2.54); // convert to inches
            }
            // Any type other than 1 to 8 yields an empty string.
            return "";
        }

        /**
         * Like formatValue, but only abbreviates values of a million and more.
         */
        public String formatValueMillions(double value, int type) {
            if (type == 1) {
                int k = (int) Math.round(value/60);
                if (k < 1000000) { // if < 1 million, eg 108230 display "108,230"
                    numberFormat2.setMaximumFractionDigits(0);
                    return numberFormat2.format(k);
                }
                numberFormat2.setMaximumFractionDigits(1);
                return numberFormat2.format((double) k/1000000)+"M";
            }
            if (type == 2) {
                numberFormat2.setMaximumFractionDigits(1);
                if (value < 1000000) return numberFormat2.format(value);
                return numberFormat2.format(value/1000000)+"M";
            }
            if (type == 3) {
                if (value < 1000000) {
                    numberFormat2.setMaximumFractionDigits(0);
                    return numberFormat2.format(value);
                }
                numberFormat2.setMaximumFractionDigits(1);
                return numberFormat2.format(value/1000000)+"M";
            }
            if (type == 4) {
                numberFormat2.setMaximumFractionDigits(1);
                if (unitSystem == 0) {
                    if (value < 1000000) return numberFormat2.format(value);
                    return numberFormat2.format(value/1000000)+"M";
                }
                else { // convert to miles
                    value = value/1.609344;
                    if (value < 1000000)
                        return numberFormat2.format(value);
                    return numberFormat2.format(value/1000000)+"M";
                }
            }
            if (type == 5) {
                numberFormat2.setMaximumFractionDigits(1);
                if (unitSystem == 0) return numberFormat2.format(value*1.609344); // convert to km
                else return numberFormat2.format(value);
            }
            if (type==6) {
                if (value < 1000) numberFormat2.setMaximumFractionDigits(1);
                else numberFormat2.setMaximumFractionDigits(0);
                return numberFormat2.format(value);
            }
            if (type==7) {
                numberFormat2.setMaximumFractionDigits(2);
                return numberFormat2.format(value);
            }
            if (type==8) {
                numberFormat2.setMaximumFractionDigits(1);
                if (unitSystem==0) return numberFormat2.format(value*100); // convert to cm
                else return numberFormat2.format((value*100)/2.54); // convert to inches
            }
            return "";
        }

        /**
         * Formats a value in thousands, with a "k" suffix.
         */
        public String formatThousands(double value, int type) {
            if (type == 1) {
                numberFormat2.setMaximumFractionDigits(0);
                // The value is not rounded to a whole number first, and no decimals are kept; e.g.
                // 100,000 / 60 / 1000 = 1.67 shows as "2k".
                return numberFormat2.format(value/60/1000)+"k";
            }
            if (type == 2 || type == 3) {
                numberFormat2.setMaximumFractionDigits(0);
                return numberFormat2.format(value/1000)+"k";
            }
            if (type == 4) {
                numberFormat2.setMaximumFractionDigits(1);
                // Unlike types 1 to 3, one decimal is kept; e.g. 1609.344 in imperial becomes 1000
                // miles and shows as "1k".
                if (unitSystem == 0) return numberFormat2.format(value/1000)+"k";
                else return numberFormat2.format((value/1.609344)/1000)+"k"; // convert to miles
            }
            return "";
        }


    }

}
