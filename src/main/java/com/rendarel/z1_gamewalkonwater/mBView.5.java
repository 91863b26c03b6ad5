package com.rendarel.z1_gamewalkonwater;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;

class mBView extends SurfaceView implements SurfaceHolder.Callback {



    /**
     * Keeps pixel layout values shared by both draw methods. drawMainScreen writes the card and
     * element fields and reads them back when drawing the card labels.
     */
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {

        float elementX;
        float elementY;
        int cardTop;
        int cardLeft;
        int cardBottom;
        int cardRight;
        int cardTop2;
        int cardBottom2;
        int cardLeft2;
        int cardRight2;
        /**
         * Field initialisers copy these statics when the thread object is created, so later
         * changes in MainActivity are not seen here.
         */
        int screenWidth = MainActivity.screenWidth;
        double dpiX = MainActivity.dpiX;
        double dpiY = MainActivity.dpiY;
        int smallTxtSize;
        int helpTxtSize;
        double arrowSizeDp;
        int typeFaceSize;
        int canvasHeight;
        int canvasWidth;
        Paint linePaint;
        Paint dropPaint;
        String titleStr;
        int marginLeft;
        int bulletX;
        int titleX;
        int yDefaultIms;
        int yVelocity;
        int destY;
        int destYNose;
        int topHeight;
        int x;
        boolean cardsDrawn;
        int propd_xLeft;
        int xVelocity;
        int drawYear;
        int oldYear;
        float roundRadius;



        /**
         * Draws the main screen: the background, the three lines from (propd_xLeft, yDefaultIms)
         * and the banner icon. When cardsDrawn is set it also draws the avatar, both cards, the
         * arrow, the speaker icon and, if there is room, three bulleted rows. Last come the title
         * line and the card labels.
         */
        public void drawMainScreen(Canvas canvas) {
            Paint paint = new Paint();
            // padding is 0.9 of smallTxtSize, so 40 gives 36. It also serves as the text size.
            int padding = (int) java.lang.Math.round (smallTxtSize * .9);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.rgb(51, 51, 51));
            textPaint.setTextSize(padding);
            textPaint.setAntiAlias(true);
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
            paint.setColor(Color.rgb(0, 155, 248));
            // Stroke width scales with dpiY; typeFaceSize 2 at dpiY 320 gives 6 px.
            int strokeWidthBak = (int)java.lang.Math.round (typeFaceSize * 1.5 * dpiY / 160);
            paint.setStrokeWidth(strokeWidthBak);
            paint.setAntiAlias(true);
                canvas.drawLine(propd_xLeft, yDefaultIms, xVelocity, yVelocity, paint);
                canvas.drawLine(propd_xLeft, yDefaultIms, drawYear, destY, paint);
                canvas.drawLine(propd_xLeft, yDefaultIms, oldYear, destYNose, paint);
            AssetManager assetManager = getResources().getAssets();
            Bitmap bitmapFull;
                try   {
                    // The asset is decoded again on every call, and an IOException leaves
                    // bitmapFull null.
                    bitmapFull = BitmapFactory.decodeStream(new BufferedInputStream(assetManager.open("gu843.png")));
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmapFull = null;
                }
                int iconHeight = Math.round(x);
                // Width follows height by the ratio 3.35714; x = 56 gives an icon 56 px high and
                // 188 px wide.
                int iconWidth = (int) java.lang.Math.round (iconHeight * 3.35714);
                // Integer division happens before the value is stored as a float. For example,
                // screenWidth 1080 and iconWidth 188 give 540 - 94 = 446.
                elementX = screenWidth / 2 - iconWidth / 2;
                elementY = (int) java.lang.Math.round (x * 1.25);
                // The source rectangle matches the scaled bitmap's size, so the bitmap is drawn
                // whole and unscaled into rectF.
                Rect rs = new Rect(0, 0, iconWidth, iconHeight);
                RectF rectF = new RectF(elementX, elementY, elementX + iconWidth, iconHeight + elementY);
                canvas.drawBitmap(Bitmap.createScaledBitmap(bitmapFull, iconWidth, iconHeight, true), rs, rectF, null);
                if (cardsDrawn) {
                    Bitmap bitmapAvatar;
                    try   {
                        bitmapAvatar = BitmapFactory.decodeStream(new BufferedInputStream(assetManager.open("testing_avatar_0.png")));
                    } catch (IOException e) {
                        e.printStackTrace();
                        bitmapAvatar = null;
                    }
                    // The full avatar height is 200 dp, which is 400 px at dpiY 320.
                    int avatarHeight = (int) java.lang.Math.round (dpiY * 200 / 160);
                    float avatarTop = (int) java.lang.Math.round (x * 3.75);
                    // avatarShrunk: the avatar does not fit above the bottom rows
                    boolean avatarShrunk;
                    boolean avatarCapped;
                    // The avatar needs its own height, plus 3.75x above it and 4.5x below it for
                    // the second card and three rows. When that sum exceeds canvasHeight, the
                    // avatar is refit to canvasHeight - 5.25x, which puts its bottom at about
                    // canvasHeight - 1.5x.
                    if (avatarHeight + avatarTop + x * 4.5 > canvasHeight) {
                        avatarHeight = canvasHeight - (int) java.lang.Math.round (x * 5.25);
                        // The refit height can be larger than the full size when the canvas is
                        // only slightly short. In that case the full size is kept, and
                        // avatarCapped selects the layout that drops the rows but still places the
                        // second card below the avatar.
                        if (avatarHeight > (int) java.lang.Math.round (dpiY * 200 / 160)) {
                            avatarHeight = (int) java.lang.Math.round (dpiY * 200 / 160);
                            avatarCapped = true;
                        } else {
                            avatarCapped = false;
                        }
                        // Clamped to 1 because Bitmap.createScaledBitmap rejects a width or height
                        // of zero or less, and a very short canvas would produce that here.
                        if (avatarHeight < 1) {
                            avatarHeight = 1;
                        }
                        avatarShrunk = true;
                    } else {
                        avatarShrunk = false;
                        avatarCapped = false;
                    }
                    int avatarWidth;
                    if (avatarShrunk) {
                        // A shrunk or capped avatar takes its width from its height by the ratio
                        // 1.1978, so 479 px high gives 400 px wide. Only the unshrunk branch uses
                        // dpiX.
                        avatarWidth = (int) java.lang.Math.round (avatarHeight / 1.1978);
                        if (avatarWidth < 1) {
                            avatarWidth = 1;
                        }
                    } else {
                        avatarWidth = (int) java.lang.Math.round (dpiX * 167 / 160);
                    }
                    float avatarLeft = screenWidth / 2 - avatarWidth / 2;
                    // draw avatar
                    Rect avatarSrc = new Rect(0, 0, avatarWidth, avatarHeight);
                    float avatarBottom;
                    RectF avatarDst = new RectF(avatarLeft, avatarTop, avatarWidth + avatarLeft, avatarBottom = avatarHeight + avatarTop);
                    Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmapAvatar, avatarWidth, avatarHeight, true);
                    // first card
                    cardTop = (int) java.lang.Math.round(x * 2.75);
                    cardLeft = Math.round(elementX);
                    cardBottom = cardTop + x;
                    cardRight = Math.round(elementX + iconWidth);
                    // arrow right of the first card
                    int arrowLen = (int) java.lang.Math.round (arrowSizeDp * dpiX / 160 / 2);
                    // The chevron runs from arrowX - arrowLen to arrowX, so adding arrowLen / 2
                    // centres it on the midpoint between cardRight and the right edge.
                    int arrowX = (int) java.lang.Math.round ((canvasWidth + cardRight) / 2.) + arrowLen / 2;
                    int arrowY = (int) java.lang.Math.round ((cardTop + cardBottom) / 2.);
                    canvas.drawLine(arrowX, arrowY, arrowX - arrowLen, arrowY - arrowLen, paint);
                    canvas.drawLine(arrowX, arrowY, arrowX - arrowLen, arrowLen + arrowY, paint);
                    if (!avatarShrunk) {
                        // freeSpace is the gap between the avatar bottom and the 4.5x kept free at
                        // the bottom. The second card starts 0.25x below the avatar plus half of
                        // that gap. The rows then begin 1.25x below the card top, each x tall.
                        int freeSpace = canvasHeight - Math.round(avatarBottom) - (int) java.lang.Math.round (x * 4.5);
                        int belowAvatar = Math.round(avatarBottom) + (int) java.lang.Math.round (x * 0.25);
                        cardTop2 = belowAvatar + (int) java.lang.Math.round (freeSpace * 0.5);
                        // three description rows below the second card
                        int row1Top = cardTop2 + (int) java.lang.Math.round (x * 1.25);
                        int row2Top = row1Top + x;
                        int row3Top = row2Top + x;
                        int rowsBottom = row3Top + x;
                        int row1Center = (int) java.lang.Math.round ((row1Top + row2Top) / 2.);
                        int row2Center = (int) java.lang.Math.round ((row2Top + row3Top) / 2.);
                        int row3Center = (int) java.lang.Math.round ((row3Top + rowsBottom) / 2.);
                        Rect bounds = new Rect();
                        canvas.save();
                        String txtTmp2 = getContext().getString(R.string.Every5sec);
                        StaticLayout txtlayout = new StaticLayout(txtTmp2, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(txtTmp2, 0, txtTmp2.length(), bounds);
                        // Centres the text block on row1Center using the glyph bounds height for
                        // each line. It then lifts the block by shiftT plus half the gap, per
                        // line, between the text size and that bounds height. The same steps
                        // repeat for each text block below.
                        int textTop = row1Center - txtlayout.getLineCount() * bounds.height() / 2;
                         int shiftT;
                         int heightT;
                        if (txtlayout.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = txtlayout.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        // The save and restore around each translate keep the offset from carrying
                        // into the next block.
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        txtlayout.draw(canvas);
                        canvas.restore();

                        canvas.save();
                        txtTmp2 = getContext().getString(R.string.Every10sec);
                        StaticLayout txtlayout2 = new StaticLayout(txtTmp2, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(txtTmp2, 0, txtTmp2.length(), bounds);
                        textTop = row2Center - txtlayout2.getLineCount() * bounds.height() / 2;
                        if (txtlayout2.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = txtlayout2.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        txtlayout2.draw(canvas);
                        canvas.restore();

                        canvas.save();
                        StaticLayout txtlayout3 = new StaticLayout(titleStr, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(titleStr, 0, titleStr.length(), bounds);
                        textTop = row3Center - txtlayout3.getLineCount() * bounds.height() / 2;
                        if (txtlayout3.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = txtlayout3.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        txtlayout3.draw(canvas);
                        canvas.restore();

                        int arrowSize = (int) java.lang.Math.round(dpiY * 10 / 160);
                        canvas.drawCircle(bulletX, row1Center, arrowSize, dropPaint);
                        canvas.drawCircle(bulletX, row2Center, arrowSize, dropPaint);
                        canvas.drawCircle(bulletX, row3Center, arrowSize, dropPaint);
                        canvas.drawLine(0, row1Top, canvasWidth, row1Top, linePaint);
                        canvas.drawLine(0, row2Top, canvasWidth, row2Top, linePaint);
                        canvas.drawLine(0, row3Top, canvasWidth, row3Top, linePaint);
                        canvas.drawLine(0, rowsBottom, canvasWidth, rowsBottom, linePaint);
                    } else if (avatarCapped) {
                        int freeSpace = canvasHeight - Math.round(avatarBottom) - (int) java.lang.Math.round (x * 1.5);
                        int belowAvatar = Math.round(avatarBottom) + (int) java.lang.Math.round (x * 0.25);
                        cardTop2 = belowAvatar + (int) java.lang.Math.round (freeSpace * 0.5);
                    } else  {
                        // Here the avatar already ends near canvasHeight - 1.5x, so the card sits
                        // about 0.25x below it. The cast truncates rather than rounds.
                        cardTop2 = canvasHeight - (int) (x * 1.25);
                    }
                    // second card
                    cardBottom2 = cardTop2 + x;
                    // The second card extends half of padding past the icon on each side, which
                    // makes it padding wider than the first card.
                    cardLeft2 = (int) java.lang.Math.round (elementX - padding * 0.5);
                    cardRight2 = (int) java.lang.Math.round (elementX + iconWidth + padding * 0.5);
                    canvas.drawBitmap(bitmap1, avatarSrc, avatarDst, null);
                    RectF card1 = new RectF(cardLeft, cardTop, cardRight, cardBottom);
                    RectF card2 = new RectF(cardLeft2, cardTop2, cardRight2, cardBottom2);
                    canvas.drawRoundRect(card1, roundRadius, roundRadius, paint);
                    canvas.drawRoundRect(card2, roundRadius, roundRadius, paint);
                    // speaker icon right of the second card
                    double iconScale = dpiY * 50 / 160 * 0.75 / 180;
                    // Offsets are in iconScale units; at dpiY 320 iconScale is about 0.417, so 33
                    // units become 14 px. All three wave rectangles are centred on speakerX + 70
                    // and speakerY, with radii of 65, 111 and 157 units.
                    int speakerX = (canvasWidth + cardRight2) / 2 - (int) java.lang.Math.round (114 * iconScale);
                    int speakerY = (cardTop2 + cardBottom2) / 2;
                    int boxTop = speakerY - (int) java.lang.Math.round (33 * iconScale);
                    int boxRight = (int) java.lang.Math.round (70 * iconScale) + speakerX;
                    int boxBottom = (int) java.lang.Math.round (33 * iconScale) + speakerY;
                    RectF box = new RectF(speakerX, boxTop, boxRight, boxBottom);
                    canvas.drawRoundRect(box, roundRadius / 4, roundRadius / 4, paint);
                    int coneTipX = (int) java.lang.Math.round (13 * iconScale) + speakerX;
                    int coneX = (int) java.lang.Math.round (90 * iconScale) + speakerX;
                    int coneTop = speakerY - (int) java.lang.Math.round (77 * iconScale);
                    int coneBottom = (int) java.lang.Math.round (77 * iconScale) + speakerY;
                    Path path = new Path();
                    path.moveTo(coneTipX, speakerY);
                    path.lineTo(coneX, coneTop);
                    path.lineTo(coneX, coneBottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    // sound waves
                    RectF wave1 = new RectF((int) java.lang.Math.round (5 * iconScale) + speakerX,
                            speakerY - (int) java.lang.Math.round (65 * iconScale),
                            (int) java.lang.Math.round (135 * iconScale) + speakerX,
                            (int) java.lang.Math.round (65 * iconScale) + speakerY);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((int) java.lang.Math.round (14 * iconScale));
                    // A start of -40 degrees with an 80 degree sweep draws each wave from -40 to
                    // +40 degrees, so the waves open to the right of the cone.
                    canvas.drawArc(wave1, -40, 80, false, paint);
                    canvas.drawArc(new RectF((int) java.lang.Math.round (-41 * iconScale) + speakerX,
                            speakerY - (int) java.lang.Math.round (111 * iconScale),
                            (int) java.lang.Math.round (181 * iconScale) + speakerX,
                            (int) java.lang.Math.round (111 * iconScale) + speakerY), -40, 80, false, paint);
                    canvas.drawArc(new RectF((int) java.lang.Math.round (-87 * iconScale) + speakerX,
                            speakerY - (int) java.lang.Math.round (157 * iconScale),
                            speakerX + (int) java.lang.Math.round (iconScale * 227),
                            speakerY + (int) java.lang.Math.round (157 * iconScale)), -40, 80, false, paint);
                    // The arcs switched the paint to stroke, so this restores fill style and the
                    // base stroke width set at the start of the method.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth((int) java.lang.Math.round (typeFaceSize * 1.5 * dpiY / 160));
                }
                Rect bounds = new Rect();
                canvas.save();
                String txtTmp = titleStr + "   " + getContext().getString(R.string.GetOnGP);
                StaticLayout txtlayout2 = new StaticLayout(txtTmp, textPaint,
                        canvasWidth - titleX - padding, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                textPaint.getTextBounds(txtTmp, 0, txtTmp.length(), bounds);
                // The title text is centred vertically on x / 2.
                int textTop = (int) java.lang.Math.round(x / 2.) - txtlayout2.getLineCount() * bounds.height() / 2;
                 int widthT;
                 int heightT;
                if (txtlayout2.getLineCount() == 1) {
                    widthT = (int) java.lang.Math.round (bounds.height() * 0.165);
                    heightT = (padding - bounds.height()) / 2;
                } else {
                    widthT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                    heightT = txtlayout2.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(titleX, textTop - (widthT + heightT));
                txtlayout2.draw(canvas);
                canvas.restore();

                // Card text is drawn in near-white on the filled cards, so the colour changes only
                // after the title is drawn.
                textPaint.setColor(Color.rgb(250, 250, 250));

                // text on the first card
                canvas.save();
                // These labels use cardTop, cardLeft and the other card fields even when
                // cardsDrawn is false; in that case the fields hold the values from the last pass
                // that set them.
                String txtTmp2 = getContext().getString(R.string.choose);
                StaticLayout txtlayout25 = new StaticLayout(txtTmp2, textPaint,
                        cardRight - cardLeft - padding, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                textPaint.getTextBounds(txtTmp2, 0, txtTmp2.length(), bounds);
                // The layout is padding narrower than the card and starts padding / 2 inside it,
                // so centred text has equal insets on both sides.
                float elementX0 = cardLeft + (int) java.lang.Math.round (padding / 2.);
                textTop = (int) java.lang.Math.round ((cardTop + cardBottom) / 2.) - txtlayout25.getLineCount() * bounds.height() / 2;
                 int widthT1;
                 int heightT1;
                if (txtlayout25.getLineCount() == 1) {
                    widthT1 = (int) java.lang.Math.round (bounds.height() * 0.165);
                    heightT1 = (padding - bounds.height()) / 2;
                } else {
                    widthT1 = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                    heightT1 = txtlayout25.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(elementX0, textTop - (widthT1 + heightT1));
                txtlayout25.draw(canvas);
                canvas.restore();

                // text on the second card
                canvas.save();
                String txtTmp3 = getContext().getString(R.string.spokenAnnounc);
                // Here the layout spans the full card width and starts at cardLeft2, with no
                // inset.
                StaticLayout txtlayout3 = new StaticLayout(txtTmp3, textPaint, cardRight2 - cardLeft2, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                textPaint.getTextBounds(txtTmp3, 0, txtTmp3.length(), bounds);
                textTop = (int) java.lang.Math.round ((cardTop2 + cardBottom2) / 2.) - txtlayout3.getLineCount() * bounds.height() / 2;
                int heightT2;
                if (txtlayout3.getLineCount() == 1) {
                    heightT2 = (int) java.lang.Math.round (bounds.height() * 0.165) + (padding - bounds.height()) / 2;
                } else {
                    heightT2 = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002) + txtlayout3.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(cardLeft2, textTop - heightT2);
                txtlayout3.draw(canvas);
                canvas.restore();
            }

        /**
         * Draws the help screen with the same background and lines, a heading at (titleX,
         * topHeight), and the help text starting at mid-height.
         */
        public void drawHelpScreen(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
            paint.setColor(Color.rgb(0, 155, 248));
            int strokeWidthBak = (int)java.lang.Math.round (typeFaceSize * 1.5 * dpiY / 160);
            paint.setStrokeWidth(strokeWidthBak);
            paint.setAntiAlias(true);

                canvas.drawLine(propd_xLeft, yDefaultIms, xVelocity, yVelocity, paint);
                canvas.drawLine(propd_xLeft, yDefaultIms, drawYear, destY, paint);
                canvas.drawLine(propd_xLeft, yDefaultIms, oldYear, destYNose, paint);
            paint.setTextSize(smallTxtSize);
            paint.setColor(Color.rgb(51, 51, 51));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getContext().getString(R.string.History), titleX, topHeight, paint);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.rgb(51, 51, 51));
            textPaint.setTextSize(helpTxtSize);
            textPaint.setAntiAlias(true);
            Rect bounds = new Rect();
            canvas.save();
            String helpText = getContext().getString(R.string.Help) + "   examplechannel   https://www.youtube.com";
            // The layout width leaves smallTxtSize free on each side, which matches the translate
            // below.
            StaticLayout txtlayout = new StaticLayout(helpText, textPaint, screenWidth - smallTxtSize * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            textPaint.getTextBounds(helpText, 0, helpText.length(), bounds);
            canvas.translate(smallTxtSize, canvasHeight / 2);
            txtlayout.draw(canvas);
            canvas.restore();
        }
    }
}
