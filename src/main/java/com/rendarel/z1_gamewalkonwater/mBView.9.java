package com.rendarel.z1_gamewalkonwater;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.text.NumberFormat;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener{
        int screenWidth = MainActivity.screenWidth;
        int textSize;
        int smallTextSize;
        int gridEndX;
        int firstGridY;
        int gridY1;
        int gridY2;
        int fourthGridY;
        int fifthGridY;
        int gridY5;
        int gridY6;
        int eighthGridY;
        int historyTextX;
        int lineStartY;
        int lineEnd1Y;
        int lineEnd2Y;
        int lineEnd3Y;
        int titleY;
        int gridStartX;
        int labelX2;
        int textBaselineOffset;
        int originX3;
        int endX1;
        int endX2;
        int endX3;
        float cornerRadius;
        int axisStrokeWidth;
        float barLeft;
        float barRight;
        RectF barRectBack;
        RectF barRectFront;
        int markerStartX;
        int markerEndX;
        int markerY;
        int pointerStartX;
        int pointerEndX;
        int markerTop;
        int markerX;
        int markerBottom;
        Paint gridPaint;
        NumberFormat numberFormat;
        double totalCalories;
        double minValue;
        double density = MainActivity.dpiY;
        double distance;
        int age;
        int formulaMode;
        int cadence;
        double energy2;
        int canvasHeight;
        int canvasWidth;
        int pointCount;
        float[] xValues;
        double rangeA;
        double[] dataValues;
        String averageLabel;
        double noise;
        double frequencySample;
        double gain;
        double minSpan;
        double durationHours2;
        double metValue;
        float levelCapY;
        float levelFarHighY;
        float levelHighY;
        float levelMidHighY;
        float levelBaseY;
        float levelMidLowY;
        float levelLowY;
        float levelFarLowY;
        float levelFloorY;
        float levelPeakY;
        float levelUpperY;
        float levelUpperMidY;
        float levelLowerMidY;
        float levelLowBandY;
        float levelLowerY;
        float levelLowerFarY;
        float levelBottomY;
        float levelEdgeY;
        int strokeBase;
        boolean showPeak;
        boolean showFarHigh;
        boolean showHigh;
        boolean showMidHigh;
        boolean showAverage;
        boolean showMidLow;
        boolean showLow;
        boolean showFarLow;
        boolean showFloor;
        double binSeconds;
        int topY;
        int plotHeight;

        /**
         * Paints the whole frame from scratch, so the background fill must come first to cover the
         * previous frame.
         */
        public void drawChart(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(0.0F, 0.0F, canvasWidth, canvasHeight, paint);
            paint.setColor(Color.rgb(0, 155, 248));
            // Stroke width is scaled from a 160-dpi baseline and rounded to whole pixels. For
            // example, strokeBase 2 at density 320 gives 1.5*2*2 = 6.
            paint.setStrokeWidth((int)Math.round(1.5 * strokeBase * density / 160.0));
            paint.setAntiAlias(true);
            canvas.drawLine(originX3, lineStartY, endX1, lineEnd1Y, paint);
            canvas.drawLine(originX3, lineStartY, endX2, lineEnd2Y, paint);
            canvas.drawLine(originX3, lineStartY, endX3, lineEnd3Y, paint);
            paint.setTextSize(textSize);
            paint.setColor(Color.rgb(51, 51, 51));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mBView.this.getContext().getString(R.string.History), historyTextX, titleY, paint);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.rgb(51, 51, 51));
            textPaint.setTextSize(smallTextSize);
            textPaint.setAntiAlias(true);
            Rect textBounds = new Rect();
            // save/restore keeps the translate from shifting the gridlines, labels and bars drawn
            // afterwards.
            canvas.save();
            // Label center sits midway between the lowest gridline and the bottom edge, then moves
            // up 8 px per unit of binSeconds.
            int summaryCenterY = (int) Math.round((firstGridY + canvasHeight) / 2.0) - (int) Math.round(binSeconds * 8.0);
            // Wrap width leaves textSize on each side, matching the textSize x-offset used below.
            StaticLayout labelLayout = new StaticLayout(averageLabel, textPaint, screenWidth - textSize * 2, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            textPaint.getTextBounds(averageLabel, 0, averageLabel.length(), textBounds);
            float summaryOffsetX = textSize;
            int heightCorrection;
            // The vertical nudge depends on how many lines the label wraps to.
            if (labelLayout.getLineCount() == 1) {
                heightCorrection = (int) Math.round(textBounds.height() * 0.165) + (smallTextSize - textBounds.height()) / 2;
            } else {
                heightCorrection = (int) Math.round(textBounds.height() * 0.20625000000000002) + labelLayout.getLineCount() * (smallTextSize - textBounds.height()) / 2;
            }
            canvas.translate(summaryOffsetX, summaryCenterY - labelLayout.getLineCount() * textBounds.height() / 2 - heightCorrection);
            labelLayout.draw(canvas);
            canvas.restore();
            paint.setTextSize(smallTextSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            int labelY8 = eighthGridY + textBaselineOffset;
            int labelY7 = gridY6 + textBaselineOffset;
            int labelY6 = gridY5 + textBaselineOffset;
            int labelY5 = fifthGridY + textBaselineOffset;
            int labelY4 = fourthGridY + textBaselineOffset;
            int labelY3 = gridY2 + textBaselineOffset;
            int labelY2 = gridY1 + textBaselineOffset;
            int labelY1 = firstGridY + textBaselineOffset;
            double rangeValue = totalCalories;
            double rangeMin = minValue;
            // Eight gridlines give seven equal steps from minValue at firstGridY to totalCalories
            // at eighthGridY. For example, 0 to 70 gives labels 0, 10, 20 … 70.
            double valueStep = (rangeValue - rangeMin) / 7.0;
            double val7 = rangeMin + valueStep;
            double val6 = val7 + valueStep;
            double val5 = val6 + valueStep;
            double val4 = val5 + valueStep;
            double val3 = val4 + valueStep;
            // The top label prints totalCalories itself rather than the summed steps, so rounding
            // in the additions cannot show there.
            canvas.drawText(numberFormat.format(rangeValue), labelX2, labelY8, paint);
            canvas.drawText(numberFormat.format(val3 + valueStep), labelX2, labelY7, paint);
            canvas.drawText(numberFormat.format(val3), labelX2, labelY6, paint);
            canvas.drawText(numberFormat.format(val4), labelX2, labelY5, paint);
            canvas.drawText(numberFormat.format(val5), labelX2, labelY4, paint);
            canvas.drawText(numberFormat.format(val6), labelX2, labelY3, paint);
            canvas.drawText(numberFormat.format(val7), labelX2, labelY2, paint);
            canvas.drawText(numberFormat.format(minValue), labelX2, labelY1, paint);
            float startX = gridStartX;
            canvas.drawLine(startX, firstGridY, gridEndX, firstGridY, gridPaint);
            float startXCopy = gridStartX;
            canvas.drawLine(startXCopy, gridY1, gridEndX, gridY1, gridPaint);
            float startXCopy2 = gridStartX;
            canvas.drawLine(startXCopy2, gridY2, gridEndX, gridY2, gridPaint);
            float startXCopy3 = gridStartX;
            canvas.drawLine(startXCopy3, fourthGridY, gridEndX, fourthGridY, gridPaint);
            float startXCopy4 = gridStartX;
            canvas.drawLine(startXCopy4, fifthGridY, gridEndX, fifthGridY, gridPaint);
            float startXCopy5 = gridStartX;
            canvas.drawLine(startXCopy5, gridY5, gridEndX, gridY5, gridPaint);
            float startXCopy6 = gridStartX;
            canvas.drawLine(startXCopy6, gridY6, gridEndX, gridY6, gridPaint);
            float startXCopy7 = gridStartX;
            canvas.drawLine(startXCopy7, eighthGridY, gridEndX, eighthGridY, gridPaint);
            paint.setColor(Color.rgb(192, 192, 192));
            RectF barRectBack = this.barRectBack;
            canvas.drawRoundRect(barRectBack, cornerRadius, cornerRadius, paint);
            paint.setColor(Color.rgb(0, 155, 248));
            RectF barRectFront= this.barRectFront;
            canvas.drawRoundRect(barRectFront, cornerRadius, cornerRadius, paint);
            int axisStrokeWidth = this.axisStrokeWidth;
            // An odd stroke width is bumped to the next even one, so 3 becomes 4.
            paint.setStrokeWidth(axisStrokeWidth % 2 != 0 ? axisStrokeWidth + 1 : axisStrokeWidth);
            // The marker lines use the background color, so they read as gaps cut into the bars
            // drawn just before.
            paint.setColor(Color.rgb(250, 250, 250));
            float markerStartX = this.markerStartX;
            canvas.drawLine(markerStartX, markerY, markerEndX, this.markerY, paint);
            float pointerStartX = this.pointerStartX;
            canvas.drawLine(pointerStartX, markerY, pointerEndX, this.markerY, paint);
            canvas.drawLine(markerX, markerTop, markerX, markerBottom, paint);
            float[] yValues = new float[pointCount];
            // firstGridY is the lower line and has the larger y. The count is inclusive, so 100 to
            // 800 gives 701 rows.
            int rowRange = firstGridY - eighthGridY + 1;
            double rowRangeD = rowRange;
            // While minSpan is positive, it bounds the divisor, so a tiny or zero rangeA cannot
            // blow up the scale.
            double maxSpan = Math.max(minSpan, rangeA);
            double scale = rowRangeD / maxSpan;
            // dataValues and xValues must both hold at least pointCount entries.
            for (int index = 0; index < pointCount; index++) {
                yValues[index] = (float) firstGridY - (float) ((dataValues[index] - minValue) * scale);
            }
            paint.setColor(Color.rgb(75, 75, 75));
            int lineIndex = 0;
            // Fewer than two points draws no segments.
            while (lineIndex < (pointCount - 1)) {
                canvas.drawLine(xValues[lineIndex], yValues[lineIndex],
                        xValues[(lineIndex + 1)], yValues[(lineIndex + 1)], paint);
                lineIndex++;
            }
            // The divisor is clamped to 1e-6, so a plotHeight of 1 or less cannot divide by zero
            // or flip the sign. For example, rowRange 701 and plotHeight 351 give 700/350 = 2 px
            // per level unit.
            float pixelStep = (float) (rowRange - 1) / (float) Math.max(1e-06D, plotHeight - 1);
            // Bands are drawn in this order, so where two overlap the later one covers the
            // earlier.
            if (showPeak) {
                paint.setColor(Color.rgb(254, 20, 47));
                canvas.drawRect(barLeft, toPixelY(levelCapY, pixelStep), barRight, toPixelY(levelPeakY, pixelStep), paint);
            }
            if (showFarHigh) {
                paint.setColor(Color.rgb(250, 150, 52));
                canvas.drawRect(barLeft, toPixelY(levelFarHighY, pixelStep), barRight, toPixelY(levelUpperY, pixelStep), paint);
            }
            if (showHigh) {
                paint.setColor(Color.rgb(242, 232, 75));
                canvas.drawRect(barLeft, toPixelY(levelHighY, pixelStep), barRight, toPixelY(levelUpperMidY, pixelStep), paint);
            }
            if (showMidHigh) {
                paint.setColor(Color.rgb(171, 224, 94));
                canvas.drawRect(barLeft, toPixelY(levelMidHighY, pixelStep), barRight, toPixelY(levelLowerMidY, pixelStep), paint);
            }
            if (showAverage) {
                paint.setColor(Color.rgb(0, 213, 81));
                canvas.drawRect(barLeft, toPixelY(levelBaseY, pixelStep), barRight, toPixelY(levelLowBandY, pixelStep), paint);
            }
            if (showMidLow) {
                paint.setColor(Color.rgb(0, 251, 252));
                canvas.drawRect(barLeft, toPixelY(levelMidLowY, pixelStep), barRight, toPixelY(levelLowerY, pixelStep), paint);
            }
            if (showLow) {
                paint.setColor(Color.rgb(58, 98, 232));
                canvas.drawRect(barLeft, toPixelY(levelLowY, pixelStep), barRight, toPixelY(levelLowerFarY, pixelStep), paint);
            }
            if (showFarLow) {
                paint.setColor(Color.rgb(24, 27, 218));
                canvas.drawRect(barLeft, toPixelY(levelFarLowY, pixelStep), barRight, toPixelY(levelBottomY, pixelStep), paint);
            }
            if (showFloor) {
                paint.setColor(Color.rgb(11, 7, 127));
                canvas.drawRect(barLeft, toPixelY(levelFloorY, pixelStep), barRight, toPixelY(levelEdgeY, pixelStep), paint);
            }
        }

        // Maps a level value onto the chart's vertical pixel axis.
        public float toPixelY(float level, float step) {
            // topY lands on firstGridY. With firstGridY 800, topY 10, step 2 and level 60, the
            // result is 900.
            return firstGridY + (level - topY) * step;
        }

        /**
         * Modes other than 0 and 1 return a flat 1.0. In mode 0, speeds below 3.5 use the gentler
         * slope, so speed 2 gives 2.5326.
         */
        public double metFactor(double speed) {
            if (formulaMode == 0) {
                if (speed < 3.5) {
                    return 1.0 + speed * 0.7663;
                }
                return -5.69 + (speed * 2.642);
            }
            if (formulaMode == 1) {
                return 1.0 + speed * 1.53;
            }
            return 1.0;
        }

        public double getSpeedMph() {
            // Readings below 0.5 are returned unconverted, as they stand.
            if (noise < 0.5) {
                return noise;
            }
            // The product frequencySample * gain is converted from metres per second to miles per
            // hour.
            return 2.236936292 * (frequencySample * gain);
        }

        /**
         * Weight is converted from kilograms to pounds and height from centimetres to inches.
         * cadence 0 selects the first coefficient set and any other value the second.
         */
        public double getBmr() {
            if (cadence == 0) {
                return 6.2 * (2.20462 * energy2) + 66.0 + 12.7 * (distance / 2.54) - 6.76 * age;
            }
            return 4.35 * (2.20462 * energy2) + 655.1 + 4.7 * (distance / 2.54) - 4.7 * age;
        }

        public double getCaloriesBurned() {
            // This overwrites metValue as a side effect of each call.
            metValue = getSpeedMph();
            // For example, durationHours2 2400 with a factor of 3 gives 2400 / 24 * 3 = 300.
            return durationHours2 / 24.0 * metFactor(metValue);
        }
    }
}
