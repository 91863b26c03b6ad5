package com.rendarel.z1_gamewalkonwater;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class mBView extends SurfaceView implements SurfaceHolder.Callback {
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {
        /**
         * Both values are copied from MainActivity when the thread object is built. Later changes
         * there are not picked up.
         */
        int screenWidth = MainActivity.screenWidth;
        double density = MainActivity.dpiY;
        int textSize, smallTextSize, strokeBase, largeLabelSpacing, canvasHeight, canvasWidth;
        Paint gridPaint, accentPaint, circlePaint, backgroundPaint2, labelTextPaint;
        int unitSystem, labelOffset, centerX;
        Paint tickPaint;
        int sensitivityIconOriginX, sensitivityIconEndX1, sensitivityIconEndX2, sensitivityIconEndX3;
        int historyTextX, baselineY, endY1, endY2, endY3, titleY;
        int epochCount, titleX;
        double binSpacing;
        int firstGridY, gridY1, gridY2, fourthGridY, fifthGridY, gridY5, gridY6, eighthGridY, ninthGridY;
        int displayMode;
        int originX3, endX1, endX2, endX3;
        int textBaselineOffset;

        public void drawStatsPanel(Canvas canvas) {
            Paint bgStatsPaint = new Paint();
            bgStatsPaint.setColor(Color.rgb(250, 250, 250));

            // Modes 0 to 2 show the five-row layout with the grey band between gridY6 and gridY2.
            // Higher modes widen the band to ninthGridY..firstGridY for the four extra rows drawn
            // at the end.
            if (displayMode < 3) {
                canvas.drawRect(0, 0, canvasWidth, gridY6, bgStatsPaint);
                canvas.drawRect(0, gridY2, canvasWidth, canvasHeight, bgStatsPaint);
                bgStatsPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(0, gridY6, canvasWidth, gridY2, bgStatsPaint);
            } else {
                canvas.drawRect(0, 0, canvasWidth, ninthGridY, bgStatsPaint);
                canvas.drawRect(0, firstGridY, canvasWidth, canvasHeight, bgStatsPaint);
                bgStatsPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(0, ninthGridY, canvasWidth, firstGridY, bgStatsPaint);
            }

            bgStatsPaint.setColor(Color.rgb(0, 155, 248));
            // Scales strokeBase from 160-dpi units to pixels. Example: strokeBase 2 at 320 dpi
            // gives round(2*1.5*2) = 6 px.
            bgStatsPaint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            bgStatsPaint.setAntiAlias(true);
            canvas.drawLine(originX3, baselineY, endX1, endY1, bgStatsPaint);
            canvas.drawLine(originX3, baselineY, endX2, endY2, bgStatsPaint);
            canvas.drawLine(originX3, baselineY, endX3, endY3, bgStatsPaint);

            // The same Paint that filled the backgrounds is reused for text. Size, colour and
            // alignment must be reset here or the text inherits the fill settings.
            bgStatsPaint.setTextSize(textSize);
            bgStatsPaint.setColor(Color.rgb(51, 51, 51));
            bgStatsPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getContext().getString(R.string.History), historyTextX, titleY, bgStatsPaint);

            bgStatsPaint.setTextAlign(Paint.Align.CENTER);
            // Row centre of the bottom row, midway between firstGridY and the canvas bottom. Each
            // higher row sits binSpacing further up. Example: height 1000, firstGridY 900,
            // binSpacing 100 gives 950, then 650 for count3Y.
            int tempFreeEnergyY2 = (int) Math.round((double) (canvasHeight + firstGridY) / 2);
            int count3Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 3.0); //velocity
            int count4Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 4.0); //step length
            int count5Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 5.0); //cal/hour
            int count6Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 6.0); //Hz
            bgStatsPaint.setTextSize(smallTextSize);
            // drawText takes a baseline, so textBaselineOffset moves the text from the row centre
            // down to its baseline. Centre alignment makes canvasWidth / 2 the text's midpoint.
            canvas.drawText(getContext().getString(R.string.Frequency) + "   " + getContext().getString(R.string.Hz), canvasWidth / 2, count6Y + textBaselineOffset, bgStatsPaint);
            canvas.drawText(getContext().getString(R.string.CalPerH), canvasWidth / 2, count5Y + textBaselineOffset, bgStatsPaint);
            if (unitSystem == 0) {
                canvas.drawText(getContext().getString(R.string.StepLength) + "   " + getContext().getString(R.string.cm), canvasWidth / 2, count4Y + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Velocity) + "   " + getContext().getString(R.string.kmh), canvasWidth / 2, count3Y + textBaselineOffset, bgStatsPaint);
            } else {
                canvas.drawText(getContext().getString(R.string.StepLength) + "   " + getContext().getString(R.string.in), canvasWidth / 2, count4Y + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Velocity) + "   " + getContext().getString(R.string.mph), canvasWidth / 2, count3Y + textBaselineOffset, bgStatsPaint);
            }


            // Grid lines come after the background fills so the fills do not cover them.
            canvas.drawLine(0, gridY2, canvasWidth, gridY2, gridPaint);
            canvas.drawLine(0, fourthGridY, canvasWidth, fourthGridY, gridPaint);
            canvas.drawLine(0, fifthGridY, canvasWidth, fifthGridY, gridPaint);
            canvas.drawLine(0, gridY5, canvasWidth, gridY5, gridPaint);
            canvas.drawLine(0, gridY6, canvasWidth, gridY6, gridPaint);


            // The complement of the displayMode < 3 test above, so exactly one of the two layouts
            // gets its extra rows.
            if (displayMode > 2) {
                int count2Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing);
                int count1Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 2.0);
                int count7Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 7.0);
                int count8Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 8.0);
                canvas.drawText(getContext().getString(R.string.CaloriesTotal) + "   " + getContext().getString(R.string.Cal), canvasWidth / 2, count8Y + textBaselineOffset, bgStatsPaint);
                if (unitSystem == 0) {
                    canvas.drawText(getContext().getString(R.string.Distance) + "   " + getContext().getString(R.string.km), canvasWidth / 2, count7Y + textBaselineOffset, bgStatsPaint);
                } else {
                    canvas.drawText(getContext().getString(R.string.Distance) + "   " + getContext().getString(R.string.mi), canvasWidth / 2, count7Y + textBaselineOffset, bgStatsPaint);
                }
                canvas.drawText(getContext().getString(R.string.ActiveTime) + "   " + getContext().getString(R.string.Minutes), canvasWidth / 2, count1Y + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Steps), canvasWidth / 2, count2Y + textBaselineOffset, bgStatsPaint);
                canvas.drawLine(0, firstGridY, canvasWidth, firstGridY, gridPaint);
                canvas.drawLine(0, gridY1, canvasWidth, gridY1, gridPaint);
                canvas.drawLine(0, eighthGridY, canvasWidth, eighthGridY, gridPaint);
                canvas.drawLine(0, ninthGridY, canvasWidth, ninthGridY, gridPaint);
            }
        }

        public void drawSensitivityPanel(Canvas canvas) {

            // Clears the whole canvas first, because everything below draws over it.
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, backgroundPaint2);

            Paint mBluePaint = new Paint();
            mBluePaint.setColor(Color.rgb(0, 155, 248));
            mBluePaint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            mBluePaint.setAntiAlias(true);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX1, endY1, mBluePaint);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX2, endY2, mBluePaint);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX3, endY3, mBluePaint);

            String senseTxt = getContext().getString(R.string.Sensitivity);
            String selectTxt = getContext().getString(R.string.SelectSensitivity);
            String adaptsTxt = getContext().getString(R.string.Adapts);
            String running1Txt = getContext().getString(R.string.Running1);
            String running2Txt = getContext().getString(R.string.Running2);
            String walking1Txt = getContext().getString(R.string.Walking1);
            String walking2Txt = getContext().getString(R.string.Walking2);
            String walking3Txt = getContext().getString(R.string.Walking3);
            String walking4Txt = getContext().getString(R.string.Walking4);
            String walking5Txt = getContext().getString(R.string.Walking5);

            canvas.drawText(senseTxt, titleX, titleY, labelTextPaint);


            // Option text is 90% of textSize. Example: 40 gives 36.
            int smallerTextSize = (int) Math.round(.9 * (double) textSize);
            int tempFreeEnergyY2 = (int) Math.round((double) (canvasHeight + firstGridY) / 2);

            int count0Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing);
            int count1Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 2.0);
            int count2Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 3.0);
            int count3Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 4.0);
            int count4Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 5.0);
            int count5Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 6.0);
            int count6Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 7.0);
            int count7Y = tempFreeEnergyY2 - (int) Math.round((double) binSpacing * 8.0);

            // Ordered top to bottom, from the first option row to the bottom row. The selection
            // circles below index into it.
            int[] text7YArray = new int[]{count6Y, count5Y, count4Y, count3Y, count2Y, count1Y, count0Y, tempFreeEnergyY2};

            int leftAlignment3 = labelOffset;

            TextPaint encodedTextPaint = new TextPaint();
            encodedTextPaint.setColor(Color.rgb(51, 51, 51));
            encodedTextPaint.setTextSize(smallerTextSize);
            encodedTextPaint.setAntiAlias(true);
            // A single Rect is reused. Each getTextBounds call overwrites it before its height is
            // read.
            Rect boundsArray = new Rect();
            // each text block is vertically centred on its row
            canvas.save();
            // This heading starts at x = textSize and wraps at screenWidth - 2*textSize, leaving a
            // textSize margin on both sides. The option rows below start at labelOffset instead.
            // Widths come from the screenWidth copied at construction, not from canvasWidth.
            StaticLayout staticLayout = new StaticLayout(selectTxt, encodedTextPaint, screenWidth - 2 * textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(selectTxt, 0, selectTxt.length(), boundsArray);
            // Vertically centres the wrapped block on its row. The single-line bounds height
            // stands in for each line's height. Example, one line, bounds height 30,
            // smallerTextSize 36: offset = 30/2 + round(30*.165) + (36-30)/2 = 15 + 5 + 3 = 23, so
            // the block starts at count7Y - 23. Every term uses integer division.
            canvas.translate(textSize, count7Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(adaptsTxt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(adaptsTxt, 0, adaptsTxt.length(), boundsArray);
            canvas.translate(leftAlignment3, count6Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(running1Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(running1Txt, 0, running1Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count5Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(running2Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(running2Txt, 0, running2Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count4Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking1Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(walking1Txt, 0, walking1Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count3Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking2Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(walking2Txt, 0, walking2Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count2Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking3Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(walking3Txt, 0, walking3Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count1Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking4Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(walking4Txt, 0, walking4Txt.length(), boundsArray);
            canvas.translate(leftAlignment3, count0Y - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .165) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking5Txt, encodedTextPaint, screenWidth - leftAlignment3 - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            encodedTextPaint.getTextBounds(walking5Txt, 0, walking5Txt.length(), boundsArray);
            // The single-line factor here is .2145 rather than the .165 used on the other rows. A
            // one-line label on the bottom row therefore starts a few pixels higher than the same
            // label on another row.
            canvas.translate(leftAlignment3, tempFreeEnergyY2 - (int) staticLayout.getLineCount() * boundsArray.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) boundsArray.height() * .21450000000000002) + (smallerTextSize - boundsArray.height()) / 2 : (int) Math.round((double) boundsArray.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - boundsArray.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();


            // Ring radius is 10 and dot radius 6 in 160-dpi units. At 480 dpi that is 30 px and 18
            // px.
            int ovalR = (int) Math.round(density * 10.0 / 160);
            int smallOvalR = (int) Math.round(density * 6.0 / 160);
            // The x midway between the circles' right edge and labelOffset. Example: centerX 100,
            // ovalR 30, labelOffset 200 gives 165. The grey strip ends there.
            int circleSeparation = (int) Math.round(.5 * ((double) (centerX + ovalR) + (double) labelOffset));
            // mBluePaint is borrowed for the grey strip, then set back to blue before the circles.
            mBluePaint.setColor(Color.rgb(225, 225, 225));
            canvas.drawRect(0, eighthGridY, circleSeparation, canvasHeight, mBluePaint);

            mBluePaint.setColor(Color.rgb(0, 155, 248));
            canvas.drawLine(0, firstGridY, canvasWidth, firstGridY, gridPaint);
            canvas.drawLine(0, gridY1, canvasWidth, gridY1, gridPaint);
            canvas.drawLine(0, gridY2, canvasWidth, gridY2, gridPaint);
            canvas.drawLine(0, fourthGridY, canvasWidth, fourthGridY, gridPaint);
            canvas.drawLine(0, fifthGridY, canvasWidth, fifthGridY, gridPaint);
            canvas.drawLine(0, gridY5, canvasWidth, gridY5, gridPaint);
            canvas.drawLine(0, gridY6, canvasWidth, gridY6, gridPaint);
            canvas.drawLine(0, eighthGridY, canvasWidth, eighthGridY, gridPaint);
            // Only this line uses accentPaint; every other rule uses gridPaint.
            canvas.drawLine(0, ninthGridY, canvasWidth, ninthGridY, accentPaint);


            // The ring uses a thinner stroke, 1.15 times strokeBase, and STROKE style. Style must
            // go back to FILL before the dot is drawn.
            mBluePaint.setStyle(Paint.Style.STROKE);
            mBluePaint.setStrokeWidth((int) Math.round((double) strokeBase * 1.15 * density / 160.0));
            // epochCount must be 2 to 9; any other value indexes outside text7YArray and throws.
            // Value 2 marks the top option row (count6Y) and 9 marks the bottom one
            // (tempFreeEnergyY2). The selected row gets a blue ring here and a filled dot below.
            canvas.drawCircle(centerX, text7YArray[epochCount - 2], ovalR, mBluePaint);
            // "strokeWidth" = circle's border width
            mBluePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, text7YArray[epochCount - 2], smallOvalR, mBluePaint);
            // Runs over the same 2..9 range as the array indices 0..7 and draws a plain ring on
            // every row except the selected one, so no row gets two rings.
            for (int a = 2; a <= 9; a++) {
                if (a != epochCount)
                    canvas.drawCircle(centerX, text7YArray[a - 2], ovalR, circlePaint);
            }

            // Example: centerX 100, ovalR 30 gives 35.
            int bracketX = (int) Math.round((double) (centerX - ovalR) / 2); //midway between the left edge and the circles
            int offsetY = (int) Math.round((double) ovalR / 2); //half length of the minus and plus signs
            // Both arrows span one ring diameter around the count6Y row.
            int downAngleY = count6Y - ovalR;
            int upAngleY = count6Y + ovalR;
            int leftHorizX = bracketX - offsetY;
            int rightHorizX = bracketX + offsetY;

            // Width and colour are set on every call, so this drawing does not depend on whatever
            // tickPaint held before.
            tickPaint.setStrokeWidth(largeLabelSpacing);
            tickPaint.setColor(Color.rgb(150, 150, 150));
            // Example: bracketX 35 gives arrowLength 18 and halfOffsetY 9.
            int arrowLength = (int) Math.round((double) bracketX / 2); //length of diagonal arrow lines
            int halfOffsetY = (int) Math.round((double) arrowLength / 2);

            int rightLineStartX = bracketX + arrowLength - halfOffsetY;
            int leftLineStartX2 = bracketX - halfOffsetY;

            // up arrow
            canvas.drawLine(0, (float) (downAngleY + arrowLength), (float) arrowLength, downAngleY, tickPaint);
            canvas.drawLine((float) bracketX, (float) (downAngleY + arrowLength), (float) arrowLength, downAngleY, tickPaint);
            canvas.drawLine((float) arrowLength, downAngleY, (float) arrowLength, upAngleY, tickPaint);

            // down arrow
            canvas.drawLine((float) leftLineStartX2, (float) (upAngleY - arrowLength), (float) rightLineStartX, upAngleY, tickPaint);
            canvas.drawLine((float) (rightLineStartX + arrowLength), (float) (upAngleY - arrowLength), (float) rightLineStartX, upAngleY, tickPaint);
            canvas.drawLine((float) rightLineStartX, upAngleY, (float) rightLineStartX, downAngleY, tickPaint);

            // minus sign
            canvas.drawLine((float) leftHorizX, count5Y, (float) rightHorizX, count5Y, tickPaint);

            // plus sign
            canvas.drawLine((float) leftHorizX, tempFreeEnergyY2, (float) rightHorizX, tempFreeEnergyY2, tickPaint);
            canvas.drawLine((float) bracketX, (float) (tempFreeEnergyY2 - offsetY), (float) bracketX, (float) (tempFreeEnergyY2 + offsetY), tickPaint);

            // tickPaint is a shared field. It keeps this doubled width and green colour after the
            // method returns, and later users see that state.
            tickPaint.setStrokeWidth(largeLabelSpacing * 2);
            tickPaint.setColor(Color.rgb(31, 186, 62));

        }
    }
}
