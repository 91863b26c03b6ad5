package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.text.NumberFormat;

class mBView extends SurfaceView implements SurfaceHolder.Callback {

    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {

        int unitBoxTop, unitBoxBottom, genderBoxTop, genderBoxBottom, heightBoxTop, heightBoxBottom,
                heightValueX, heightLabelX, heightFeet, heightInches, weightBoxTop, weightBoxBottom,
                weightValueX, weightLabelX, weightKg, weightDecimal, ageBoxTop, ageBoxBottom, ageX;
        /**
         * Read once when the thread is created, so a later change to MainActivity's dpi values is
         * not seen here.
         */
        double dpiXf = MainActivity.dpiX;
        double dpiYf = MainActivity.dpiY;
        int textSize, strokeBase, height, width;
        NumberFormat intFormat, decimalFormat;
        int fntSize;
        Paint gridPaint, accentPaint, backgroundPaint2, textPaint2;
        int age;
        double distance;
        int cadence;
        double energy2;
        int unitSystem;
        double scale;
        int labelX;
        int x, x1, x2, x3, settingsTitleX, y, y1, y2, y3, settingsTitleY, spacing;
        int ageRowTop, valueTextY, labelTextY, weightRowTop, heightRowTop, genderRowTop, unitRowTop;
        boolean displayID;
        int unitBoxLeft, unitBoxRight;
        boolean displayGender, displayHeight, displayWeight, displayAge;

        /**
         * Draws the settings screen and any open popups. It also changes state: while the height
         * or weight popup is open it truncates or snaps distance and energy2 in place, and every
         * open popup writes its box bounds into the fields.
         */
        public void drawFigure(Canvas canvas) {
            // Clears the whole surface first, since every later element is painted on top of it.
            canvas.drawRect(0, 0, width, height, backgroundPaint2);

            Paint graphPaint = new Paint();
            graphPaint.setColor(Color.rgb(0, 155, 248));
            // Scales by dpi/160, the Android baseline density. Example: strokeBase 2 at 320 dpi
            // gives round(2 * 1.5 * 2) = 6 px.
            graphPaint.setStrokeWidth((int) Math.round(strokeBase * 1.5 * dpiYf / 160));
            graphPaint.setAntiAlias(true);

            Paint textPaint = new Paint();
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.rgb(51, 51, 51));
            // Values are right-aligned, so their x coordinates (ssx, heightValueX, weightValueX,
            // ageX) are right edges.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setAntiAlias(true);

            canvas.drawLine(x, y, x1, y1, graphPaint);
            canvas.drawLine(x, y, x2, y2, graphPaint);
            canvas.drawLine(x, y, x3, y3, graphPaint);

            String settingsStringTitle = getContext().getString(R.string.Settings);
            String unitsStringTitle = getContext().getString(R.string.Units);
            // unitSystem 0 means metric. Any other value selects imperial.
            String unitsString = (unitSystem == 0) ? getContext().getString(R.string.km)
                    + "  " + getContext().getString(R.string.cm)
                    + "  " + getContext().getString(R.string.kg) :
                    getContext().getString(R.string.mi)
                            + "  " + getContext().getString(R.string.in)
                            + "  " + getContext().getString(R.string.lb);

            String idStringTitle = getContext().getString(R.string.Gender);
            // cadence 0 shows Male. Any other value shows Female.
            String idString = (cadence == 0) ? getContext().getString(R.string.Male) : getContext().getString(R.string.Female);
            String heightStringTitle = getContext().getString(R.string.Height);
            String heightString;
            if (unitSystem == 0) {
                heightString = decimalFormat.format(distance) + " " + getContext().getString(R.string.cm);
            } else {
                // distance is in centimetres, with 30.48 cm per foot and 2.54 cm per inch.
                // Example: 179 cm gives 5 ft and round(70.47 - 60) = 10 in, shown as 5' 10".
                int feet = (int) Math.floor(distance / 30.48);
                int inches = (int) Math.round(distance / 2.54 - (int) Math.floor(distance / 30.48) * 12);
                // rounding up to a full foot
                if (inches == 12) {
                    feet++;
                    inches = 0;
                }
                heightString = intFormat.format(feet) + "' " + intFormat.format(inches) + "\"";
            }
            String weightStringTitle = getContext().getString(R.string.Weight);
            String weightString = (unitSystem == 0) ? decimalFormat.format(energy2) + " " + getContext().getString(R.string.kg) :
                    decimalFormat.format(energy2 / 0.45359237) + " " + getContext().getString(R.string.lb);
            String ageStringTitle = getContext().getString(R.string.Age);
            String ageString = intFormat.format(age);

            // Right edge of every value column, three text heights in from the screen's right
            // edge.
            int ssx = width - textSize * 3;

            canvas.drawText(settingsStringTitle, settingsTitleX, settingsTitleY, textPaint2);
            canvas.drawLine(0, ageRowTop, width, ageRowTop, gridPaint);
            canvas.drawText(ageStringTitle, labelX, labelTextY, textPaint2);
            canvas.drawText(ageString, ssx, valueTextY, textPaint);

            // spacing * k is an int divided by 5.0, so rounding happens once at the end. Each row
            // sits spacing/5 above the one below it. With spacing 500, weight is 100 px above age
            // and units 400 px above.
            int weightValueY = valueTextY - (int) Math.round(spacing * 1 / 5.0);
            int heightValueY = valueTextY - (int) Math.round(spacing * 2 / 5.0);
            int genderValueY = valueTextY - (int) Math.round(spacing * 3 / 5.0);
            int unitsValueY = valueTextY - (int) Math.round(spacing * 4 / 5.0);
            int weightLabelY = labelTextY - (int) Math.round(spacing * 1 / 5.0);
            int heightLabelY = labelTextY - (int) Math.round(spacing * 2 / 5.0);
            int genderLabelY = labelTextY - (int) Math.round(spacing * 3 / 5.0);
            int unitsLabelY = labelTextY - (int) Math.round(spacing * 4 / 5.0);

            canvas.drawLine(0, weightRowTop, width, weightRowTop, gridPaint);
            canvas.drawText(weightStringTitle, labelX, weightLabelY, textPaint2);
            canvas.drawText(weightString, ssx, weightValueY, textPaint);
            canvas.drawLine(0, heightRowTop, width, heightRowTop, gridPaint);
            canvas.drawText(heightStringTitle, labelX, heightLabelY, textPaint2);
            canvas.drawText(heightString, ssx, heightValueY, textPaint);
            canvas.drawLine(0, genderRowTop, width, genderRowTop, gridPaint);
            canvas.drawText(idStringTitle, labelX, genderLabelY, textPaint2);
            canvas.drawText(idString, ssx, genderValueY, textPaint);
            canvas.drawLine(0, unitRowTop, width, unitRowTop, accentPaint);
            canvas.drawText(unitsStringTitle, labelX, unitsLabelY, textPaint2);
            canvas.drawText(unitsString, ssx, unitsValueY, textPaint);

            // small "v" marks at the right of each value row
            int arrowX = width - (int) Math.round(textSize * 1.5);
            // arrowRight is also the right edge of the gender, height, weight and age popups.
            int arrowLeft = arrowX - (int) Math.round(textSize * 0.5);
            int arrowRight = arrowX + (int) Math.round(textSize * 0.5);

            int unitsTipY = unitsValueY - (int) Math.round(textSize * 0.5);
            canvas.drawLine(arrowX, unitsValueY, arrowRight, unitsTipY, graphPaint);
            canvas.drawLine(arrowX, unitsValueY, arrowLeft, unitsTipY, graphPaint);

            int genderTipY = genderValueY - (int) Math.round(textSize * 0.5);
            canvas.drawLine(arrowX, genderValueY, arrowRight, genderTipY, graphPaint);
            canvas.drawLine(arrowX, genderValueY, arrowLeft, genderTipY, graphPaint);

            int heightTipY = heightValueY - (int) Math.round(textSize * 0.5);
            canvas.drawLine(arrowX, heightValueY, arrowRight, heightTipY, graphPaint);
            canvas.drawLine(arrowX, heightValueY, arrowLeft, heightTipY, graphPaint);

            int weightTipY = weightValueY - (int) Math.round(textSize * 0.5);
            canvas.drawLine(arrowX, weightValueY, arrowRight, weightTipY, graphPaint);
            canvas.drawLine(arrowX, weightValueY, arrowLeft, weightTipY, graphPaint);

            int ageTipY = valueTextY - (int) Math.round(textSize * 0.5);
            canvas.drawLine(arrowX, valueTextY, arrowRight, ageTipY, graphPaint);
            canvas.drawLine(arrowX, valueTextY, arrowLeft, ageTipY, graphPaint);

            // The unit popup is anchored at the unit row with no clamp against the screen bottom,
            // unlike the other popups.
            if (displayID) {
                unitBoxTop = unitRowTop;
                // All popups are round(scale * 6) pixels tall. With scale 100 that is 600 px.
                unitBoxBottom = unitBoxTop + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                // (dpiX + dpiY) * 0.003125 is the average dpi over 160, rounded up, then doubled.
                // Example: 320 and 320 dpi give ceil(2) * 2 = 4 px.
                int innerSize = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                innerSize = innerSize * 2;
                boxColorPaint.setStrokeWidth(innerSize);
                boxColorPaint.setAntiAlias(true);
                // Three outlines, darkest first, each wider and lower than the last, build a soft
                // shadow around the box. The order matters because later strokes paint over
                // earlier ones.
                canvas.drawRect(unitBoxLeft, unitBoxTop + innerSize, unitBoxRight, unitBoxBottom + innerSize, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(unitBoxLeft - innerSize, unitBoxTop,
                        unitBoxRight + innerSize, unitBoxBottom + 2 * innerSize,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(unitBoxLeft - 2 * innerSize, unitBoxTop - innerSize,
                        unitBoxRight + 2 * innerSize, unitBoxBottom + 3 * innerSize,
                        boxColorPaint);
                // Drawn last with the background paint over the box area, reaching half a stroke
                // past its sides and bottom.
                canvas.drawRect(unitBoxLeft - innerSize / 2, unitBoxTop,
                        unitBoxRight + innerSize / 2, unitBoxBottom + innerSize / 2,
                        backgroundPaint2);

                int textX = unitBoxRight - textSize;
                // The metric line sits at 5/7 of the box height and the imperial line at 2/7, each
                // shifted down by fntSize for the baseline. With a 600 px box these are 429 and
                // 171, plus fntSize.
                int yo = unitBoxTop + (int) Math.round((unitBoxBottom - unitBoxTop) * 0.7142857142857143) + fntSize;
                String unitsKmStringTitle = getContext().getString(R.string.km)
                        + "  " + getContext().getString(R.string.cm)
                        + "  " + getContext().getString(R.string.kg);
                canvas.drawText(unitsKmStringTitle, textX, yo, textPaint);
                yo = unitBoxTop + (int) Math.round((unitBoxBottom - unitBoxTop) * 0.2857142857142857) + fntSize;
                canvas.drawText(getContext().getString(R.string.mi)
                        + "  " + getContext().getString(R.string.in)
                        + "  " + getContext().getString(R.string.lb), textX, yo, textPaint);
            }

            if (displayGender) {
                // keep the popup inside the screen
                int yo = (genderRowTop + (int) Math.round(scale * 6.0) <= height ? genderRowTop : height - (int) Math.round(scale * 6.0));
                // Stored in fields on every draw while the popup is open, so they always match the
                // last drawn position.
                genderBoxTop = yo;
                genderBoxBottom = yo + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int innerSize = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                innerSize = innerSize * 2;
                boxColorPaint.setStrokeWidth(innerSize);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, genderBoxTop + innerSize, arrowRight, genderBoxBottom + innerSize, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - innerSize, genderBoxTop,
                        arrowRight + innerSize, genderBoxBottom + 2 * innerSize,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * innerSize, genderBoxTop - innerSize,
                        arrowRight + 2 * innerSize, genderBoxBottom + 3 * innerSize,
                        boxColorPaint);
                canvas.drawRect(labelX - innerSize / 2, genderBoxTop,
                        arrowRight + innerSize / 2, genderBoxBottom + innerSize / 2,
                        backgroundPaint2);

                int textX = arrowRight - textSize;
                yo = genderBoxTop + (int) Math.round((genderBoxBottom - genderBoxTop) * 0.7142857142857143) + fntSize;
                canvas.drawText(getContext().getString(R.string.Male), textX, yo, textPaint);
                yo = genderBoxTop + (int) Math.round((genderBoxBottom - genderBoxTop) * 0.2857142857142857) + fntSize;
                canvas.drawText(getContext().getString(R.string.Female), textX, yo, textPaint);
            }

            if (displayHeight) {
                int yo = (heightRowTop + (int) Math.round(scale * 6.0) <= height ? heightRowTop : height - (int) Math.round(scale * 6.0));
                heightBoxTop = yo;
                heightBoxBottom = yo + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int innerSize = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                innerSize = innerSize * 2;
                boxColorPaint.setStrokeWidth(innerSize);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, heightBoxTop + innerSize, arrowRight, heightBoxBottom + innerSize, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - innerSize, heightBoxTop,
                        arrowRight + innerSize, heightBoxBottom + 2 * innerSize,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * innerSize, heightBoxTop - innerSize,
                        arrowRight + 2 * innerSize, heightBoxBottom + 3 * innerSize,
                        boxColorPaint);
                canvas.drawRect(labelX - innerSize / 2, heightBoxTop,
                        arrowRight + innerSize / 2, heightBoxBottom + innerSize / 2,
                        backgroundPaint2);

                heightValueX = ssx;
                // The whole part is right-aligned three text heights left of the fractional part.
                heightLabelX = ssx - textSize * 3;

                int textY = (int) Math.round((heightBoxTop + heightBoxBottom) / 2.0) + fntSize;

                String heightFeetString;
                String heightInchString;
                int xh1, xh2, xh3, xh4, xh5, xh6;

                if (unitSystem == 0) {
                    // Metric: heightFeet and heightInches hold whole centimetres and the tenths
                    // digit. The (int) cast truncates, so 175.37 cm becomes 175 and 3, and
                    // distance is written back as 175.3.
                    heightFeet = (int) Math.floor(distance);
                    heightInches = (int) (distance * 10.0 - heightFeet * 10);
                    distance = heightFeet + heightInches / 10.0;
                    heightFeetString = intFormat.format(heightFeet) + "  ,";
                    heightInchString = intFormat.format(heightInches);
                    // xh1 to xh3 span the left number's chevrons, with the tip at xh2. xh4 to xh6
                    // span the right number's, with the tip at xh5. Each chevron is one text
                    // height wide.
                    xh3 = heightLabelX - textSize;
                    xh1 = xh3 - textSize;
                    xh2 = xh3 - (int) Math.round(textSize * 0.5);
                    xh4 = heightValueX + (int) Math.round(textSize * 0.2);
                    xh5 = xh4 - (int) Math.round(textSize * 0.5);
                    xh6 = xh4 - textSize;
                } else {
                    // Imperial: distance is snapped to whole inches and written back in
                    // centimetres, so the stored value matches what is shown. If the inches round
                    // to 12, they carry into the next foot.
                    heightFeet = (int) Math.floor(distance / 30.48);
                    if ((heightInches = (int) Math.round(distance / 2.54 - (int) Math.floor(distance / 30.48) * 12)) == 12) {
                        heightFeet++;
                        heightInches = 0;
                    }
                    distance = heightFeet * 30.48 + heightInches * 2.54;
                    heightFeetString = intFormat.format(heightFeet) + "'  ";
                    heightInchString = intFormat.format(heightInches) + "\"";
                    xh3 = heightLabelX - (int) Math.round(textSize * 0.4);
                    xh1 = xh3 - textSize;
                    xh2 = xh3 - (int) Math.round(textSize * 0.5);
                    xh4 = heightValueX - (int) Math.round(textSize * 0.1);
                    xh5 = xh4 - (int) Math.round(textSize * 0.5);
                    xh6 = xh4 - textSize;
                }
                canvas.drawText(heightFeetString, heightLabelX, textY, textPaint);
                canvas.drawText(heightInchString, heightValueX, textY, textPaint);

                // "^" marks above both numbers
                int upY = heightBoxTop + (int) Math.round((heightBoxBottom - heightBoxTop) * 0.25);
                int upTipY = upY - (int) Math.round(textSize * 0.5);
                canvas.drawLine(xh1, upY, xh2, upTipY, graphPaint);
                canvas.drawLine(xh2, upTipY, xh3, upY, graphPaint);
                canvas.drawLine(xh6, upY, xh5, upTipY, graphPaint);
                canvas.drawLine(xh5, upTipY, xh4, upY, graphPaint);

                // "v" marks below both numbers
                int downY = heightBoxTop + (int) Math.round((heightBoxBottom - heightBoxTop) * 0.75);
                int downTipY = (int) Math.round(textSize * 0.5) + downY;
                canvas.drawLine(xh1, downY, xh2, downTipY, graphPaint);
                canvas.drawLine(xh2, downTipY, xh3, downY, graphPaint);
                canvas.drawLine(xh6, downY, xh5, downTipY, graphPaint);
                canvas.drawLine(xh5, downTipY, xh4, downY, graphPaint);
            }

            if (displayWeight) {
                int yo = (weightRowTop + (int) Math.round(scale * 6.0) <= height ? weightRowTop : height - (int) Math.round(scale * 6.0));
                weightBoxTop = yo;
                weightBoxBottom = yo + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int innerSize = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                innerSize = innerSize * 2;
                boxColorPaint.setStrokeWidth(innerSize);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, weightBoxTop + innerSize, arrowRight, weightBoxBottom + innerSize, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - innerSize, weightBoxTop,
                        arrowRight + innerSize, weightBoxBottom + 2 * innerSize,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * innerSize, weightBoxTop - innerSize,
                        arrowRight + 2 * innerSize, weightBoxBottom + 3 * innerSize,
                        boxColorPaint);
                canvas.drawRect(labelX - innerSize / 2, weightBoxTop,
                        arrowRight + innerSize / 2, weightBoxBottom + innerSize / 2,
                        backgroundPaint2);

                weightValueX = ssx;
                weightLabelX = ssx - textSize * 3;

                int textY = (int) Math.round((weightBoxTop + weightBoxBottom) / 2.0) + fntSize;

                String weightKgString;
                long kgOffset;
                if (unitSystem == 0) {
                    // Metric: weightKg and weightDecimal hold whole kilograms and the truncated
                    // tenths digit. energy2 is rewritten to that one-decimal value.
                    weightKg = (int) Math.floor(energy2);
                    weightDecimal = (int) (energy2 * 10.0 - weightKg * 10);
                    energy2 = weightKg + weightDecimal / 10.0;
                    weightKgString = intFormat.format(weightKg) + "  ,";
                    kgOffset = Math.round(textSize * 0.7);
                } else {
                    // Imperial: weightKg and weightDecimal hold whole pounds and rounded tenths of
                    // a pound, and a tenths value of 10 carries. Example: 70 kg is 154.32 lb,
                    // giving 154 and 3. energy2 is written back as 154 * 0.45359237 + 3 *
                    // 0.045359237, about 69.99 kg.
                    weightKg = (int) Math.floor(energy2 / 0.45359237);
                    if ((weightDecimal = (int) Math.round(energy2 * 10.0 / 0.45359237 - weightKg * 10)) == 10) {
                        weightKg++;
                        weightDecimal = 0;
                    }
                    energy2 = weightKg * 0.45359237 + weightDecimal * 0.045359237;
                    weightKgString = intFormat.format(weightKg) + "  .";
                    kgOffset = Math.round(textSize * 0.8);
                }
                // The left chevrons start kgOffset left of the whole-number text, which ends in "
                // ," or "  .". kgOffset differs per unit.
                int xw1 = weightLabelX - (int) kgOffset;
                int xw2 = xw1 - textSize;
                int xw3 = xw1 - (int) Math.round(textSize * 0.5);
                int xw4 = weightValueX + (int) Math.round(textSize * 0.2);
                int xw5 = xw4 - textSize;
                int xw6 = xw4 - (int) Math.round(textSize * 0.5);
                String weightDecimalString = intFormat.format(weightDecimal);
                canvas.drawText(weightKgString, weightLabelX, textY, textPaint);
                canvas.drawText(weightDecimalString, weightValueX, textY, textPaint);

                int upY = weightBoxTop + (int) Math.round((weightBoxBottom - weightBoxTop) * 0.25);
                int upTipY = upY - (int) Math.round(textSize * 0.5);
                canvas.drawLine(xw2, upY, xw3, upTipY, graphPaint);
                canvas.drawLine(xw3, upTipY, xw1, upY, graphPaint);
                canvas.drawLine(xw5, upY, xw6, upTipY, graphPaint);
                canvas.drawLine(xw6, upTipY, xw4, upY, graphPaint);

                int downY = weightBoxTop + (int) Math.round((weightBoxBottom - weightBoxTop) * 0.75);
                int downTipY = (int) Math.round(textSize * 0.5) + downY;
                canvas.drawLine(xw2, downY, xw3, downTipY, graphPaint);
                canvas.drawLine(xw3, downTipY, xw1, downY, graphPaint);
                canvas.drawLine(xw5, downY, xw6, downTipY, graphPaint);
                canvas.drawLine(xw6, downTipY, xw4, downY, graphPaint);
            }

            if (displayAge) {
                int yo = (ageRowTop + (int) Math.round(scale * 6.0) <= height ? ageRowTop : height - (int) Math.round(scale * 6.0));
                ageBoxTop = yo;
                ageBoxBottom = yo + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int innerSize = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                innerSize = innerSize * 2;
                boxColorPaint.setStrokeWidth(innerSize);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, ageBoxTop + innerSize, arrowRight, ageBoxBottom + innerSize, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - innerSize, ageBoxTop,
                        arrowRight + innerSize, ageBoxBottom + 2 * innerSize,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * innerSize, ageBoxTop - innerSize,
                        arrowRight + 2 * innerSize, ageBoxBottom + 3 * innerSize,
                        boxColorPaint);
                canvas.drawRect(labelX - innerSize / 2, ageBoxTop,
                        arrowRight + innerSize / 2, ageBoxBottom + innerSize / 2,
                        backgroundPaint2);

                ageX = ssx;
                int textY = (int) Math.round((ageBoxTop + ageBoxBottom) / 2.0) + fntSize;
                canvas.drawText(ageString, ageX, textY, textPaint);

                // A single number, so only one pair of chevrons, ending at the value's right edge.
                int xh1 = ageX - textSize;
                int xh2 = ageX - (int) Math.round(textSize * 0.5);
                int upY = ageBoxTop + (int) Math.round((ageBoxBottom - ageBoxTop) * 0.25);
                int upTipY = upY - (int) Math.round(textSize * 0.5);
                canvas.drawLine(xh1, upY, xh2, upTipY, graphPaint);
                canvas.drawLine(xh2, upTipY, ageX, upY, graphPaint);

                int downY = ageBoxTop + (int) Math.round((ageBoxBottom - ageBoxTop) * 0.75);
                int downTipY = (int) Math.round(textSize * 0.5) + downY;
                canvas.drawLine(xh1, downY, xh2, downTipY, graphPaint);
                canvas.drawLine(xh2, downTipY, ageX, downY, graphPaint);
            }
        }
    }
}
