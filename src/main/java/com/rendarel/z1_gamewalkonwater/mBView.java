package com.rendarel.z1_gamewalkonwater;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
/**
 * Surface view whose drawing runs on the inner mBThread. Surface lifecycle callbacks are passed on
 * to that thread, and the thread also takes the view's touch events.
 */
class mBView extends SurfaceView implements SurfaceHolder.Callback{
    /**
     * Nine colour values with only the red, green and blue bytes set. The top (alpha) byte is
     * zero, so passed as-is to an Android ARGB colour they would be fully transparent.
     */
    int[] g00 = new int[]{0xFE142F, 0xFA9634, 0xF2E84B, 0xABE05E, 0x00D551, 0x00FBFC, 0x3A62E8, 0x181BDA, 0x0B077F};
    Bitmap g04 ;
    int g01=100;
    int g02=100;
    /**
     * Sized once from g01 * g02 (100 * 100 = 10000 entries) when the view is built. Changing g01
     * or g02 later does not resize it.
     */
    int []g03=new int[g01*g02];
    private mBThread thread;

    public mBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The thread is created with the view but not started here. It is started only when the
        // surface exists, in surfaceCreated.
        thread = new mBThread(holder, context);
        // Touch callbacks run on the UI thread while the thread's own loop runs separately. Any
        // field the listener writes is therefore shared between two threads.
        setOnTouchListener(thread);
    }
    public mBThread getThread() {
        return thread;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // This can be called more than once for one surface, for example on a size or format
        // change. The thread gets the latest width and height each time.
        thread.setSurfaceSize(width,height);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The running flag is set before start so it is already true when the thread begins.
        thread.setRunning(true);
        // A Thread can be started only once. This works because surfaceDestroyed ends the whole
        // process, so this same thread object never sees a second surfaceCreated.
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The stop flag is set before joining so the drawing thread has a reason to return.
        // Joining first would wait on a thread that was never told to stop.
        thread.setRunning(false);
        // wait until the drawing thread has finished
        boolean flag=true;
        // join is retried after every interrupt until the thread has really ended. The bitmaps
        // below must not be freed while it may still draw with them.
        while (flag){
            try {
                thread.join();
                flag=false;
            } catch (InterruptedException e){}
        }
        // This runs only after the join, so the drawing thread can no longer touch these bitmaps.
        // Both backgroundBitmap and overlayBitmap must be non-null here, or this throws before the process is killed.
        thread.backgroundBitmap.recycle();
        thread.backgroundBitmap=null;
        thread.overlayBitmap.recycle();
        thread.overlayBitmap=null;
        // System.gc only asks for a collection, and the process is ended on the next line anyway.
        System.gc();
        System.gc();
        // This ends the app's entire process, so nothing after this call runs. The surface is also
        // destroyed when the app leaves the screen, so leaving this view ends the app rather than
        // pausing it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 100 x 100 ARGB pixels, 10000 entries.
     */
    int[] pixels = new int[100 * 100];

    /**
     * Drawing thread for the view. It also receives sensor events (SensorEventListener) and the
     * view's touch events (OnTouchListener), so its fields are reached from more than one thread.
     */

    /**
     * Keeps pixel layout values shared by both draw methods. drawMainScreen writes the card and
     * element fields and reads them back when drawing the card labels.
     */

    /**
     * Does the signal processing inside the accelerometer callback, one 231 ms block at a time.
     */

    /**
     * Holds the screen's paints and view state. The methods here change that state while holding
     * the surfaceHolder lock.
     */

    /**
     * Inner thread that also receives sensor and touch events for the view.
     */

     //******************************************************************************

    /***********************************************************************************************
     * custom thread class - handles touch and sensor input for the game view
     **********************************************************************************************/
     //**********************************************************************************************

    //the thread class where the logic is
    class mBThread extends Thread implements SensorEventListener, View.OnTouchListener {
        long gu156;
        long gu158;
        long gu186;
        double gu210;
        double gu211;
        double gu212;
        double gu217;
        double gu218;
        int gu472;
        int gu474;
        int gu476;
        int gu477;
        int gu479;
        int gu480;
        int gu481;
        int gu482;
        int gu483;
        int gu484;
        int gu486;
        int gu487;
        int gu488;
        int gu489;
        int gu490;
        int gu491;
        int gu493;
        int gu494;
        int gu495;
        float gu671;
        double gu696;
        double gu697;
        double gu698;
        float gu701;
        float gu702;
        float gu703;
        float gu704;
        float gu705;
        float gu706;
        float gu707;
        float gu708;
        float gu709;
        float gu711;
        float gu712;
        float gu713;
        float gu714;
        float gu715;
        float gu716;
        float gu717;
        float gu718;
        float gu719;
        float gu743;
        float gu744;
        int gu745;
        int gu746;
        int gu747;
        int gu748;
        int gu749;
        int gu750;
        int gu751;
        int gu752;
        private MainActivity mApp;
        private boolean g05=false;
        private boolean g07=false;
        int gu844 =960;
        int gu845 =270;
        /**
         * These five fields copy MainActivity's static values once, when this thread object is
         * created. Later changes to those statics are not seen here.
         */
        int unitSystem=MainActivity.userUnits;
        int profileGender=MainActivity.userGender;
        double profileHeight=MainActivity.userHeight;
        double profileWeight=MainActivity.userWeight;
        int age =MainActivity.userAge;
        int g14;
        int g15;
        int g16;
        int gu846;
        int gu847;
        int g17;
        int gu848;
        int gu849;
        int gu850;
        int gu851;
        float g18;
        int gu852;
        int gu853;
        int gu854;
        float gu855;
        int gu856;
        int gu857;
        boolean gu754;
        boolean gu755;
        boolean gu756;
        boolean gu757;
        boolean gu758;
        boolean gu759;
        boolean gu760;
        boolean gu761;
        boolean gu762;
        boolean gu763;
        int gu764;
        int gu765;
        int gu766;
        int gu767;
        int gu768;
        int gu769;
        boolean gu770;
        long gu771;
        long gu772;
        long gu773;
        long gu774;
        long gu775;
        long gu776;
        float gu777;
        boolean gu778;
        int m_l07;
        int m_l08;
        int m_gu743;
        int m_gu744;
        Rect m_l09;
        RectF m_l10;
        float g19;
        Rect g20;
        Rect gu779;
        Rect gu780;
        Rect gu781;
        Rect gu782;
        Rect gu783;
        Rect gu784;
        int gu785;
        int gu786;
        RectF gu787;
        Paint sp_l00;
        double sp_l41;
        int sp_l42;
        int sp_l43;
        int sp_l44;
        int sp_l45;
        int sp_l46;
        int sp_l47;
        int sp_l48;
        RectF sp_l49;
        int sp_l50;
        int sp_l51;
        int sp_l52;
        int sp_l53;
        int sp_l54;
        int sp_l55;
        Path sp_l56;
        int sp_l62;
        int sp_l63;
        int sp_l64;
        int sp_l65;
        int gu797;
        int gu798;
        int gu799;
        int gu800;
        int gu801;
        int gu802;
        int gu803;
        int gu804;
        int gu805;
        boolean gu806;
        boolean gu807;
        int gu808;
        float[] gu809;
        float[] gu810;
        int gu811;
        RectF gu813;
        Path gu814;
        RectF g21;
        RectF gu815;
        RectF gu816;
        RectF gu817;
        RectF gu818;
        int g22;
        int g23;
        double g24;
        int g25;
        double g26;
        int g27;
        int g28;
        int g29;
        int g32;
        int g36;
        int g38;
        int g39;
        int g40;
        int g41;
        int g42;
        int g43;
        float g44;
        float g45;
        float g46;
        float g47;
        float g48;
        float g49;
        int g50;
        int g54;
        Path g58;
        Paint g59;
        Paint g60;
        Paint g61;
        double g62;
        int g63;
        int g64;
        int g65;
        Paint g67;
        NumberFormat g73;
        NumberFormat g74;
        NumberFormat g75;
        int g76;
        int g77;
        int g78;
        int g79;
        int g80;
        int g81;
        int g82;
        double g83;
        int g84;
        int g85;
        int g86;
        int g87;
        int g88;
        int g89;
        int g90;
        int g90a;
        int g91;
        int g93;
        int g94;
        int g95;
        int g96;
        int g97;
        int g98;
        int g99;
        int gu02;
        int gu04;
        int gu05;
        int gu06;
        int gu08;
        int gu09;
        int gu10;
        int gu14;
        int gu15;
        int gu17;
        int gu18;
        int gu19;
        int gu20;
        int gu21;
        int gu22;
        int gu23;
        int gu26;
        int gu28;
        int gu29;
        int gu31;
        int gu32;
        int gu33;
        int gu37;
        int gu38;
        int gu39;
        int gu40;
        int gu41;
        Path gu42;
        float gu43;
        float gu44;
        float gu45;
        float gu46;
        float gu47;
        float gu48;
        int gu50;
        int gu51;
        int gu52;
        boolean gu53;
        boolean gu54;
        boolean gu55;
        boolean gu57;
        boolean gu58;
        boolean gu59;
        boolean gu60;
        NumberFormat gu61;
        NumberFormat gu62;
        Paint gu63;
        Paint gu64;
        Path gu65;
        Path gu66;
        Paint gu67;
        Paint gu68;
        Rect gu69;
        Paint gu72;
        double gu80;
        int gu85;
        int gu86;
        int gu87;
        int gu88;
        int gu89;
        int gu90;
        int gu91;
        int gu92;
        int gu93;
        int gu94;
        int gu98;
        int gu99;
        int gu100;
        int gu101;
        int gu105;
        float gu108;
        int gu109;
        int gu110;
        int gu111;
        float[] gu112;
        float[] gu113;
        float[] gu114;
        double gu116;
        double gu117;
        double gu118;
        double gu119;
        Paint gu120;
        Paint gu121;
        Paint gu122;
        Paint gu123;
        Paint gu124;
        int gu125;
        int gu126;
        int gu127;
        int gu129;
        int gu130;
        int gu131;
        int gu133;
        TextPaint gu139;
        Paint gu140;
        Paint gu141;
        double[] gu142;
        double gu143;
        double gu144;
        boolean gu145;
        boolean gu146;
        boolean gu147;
        boolean gu148;
        int gu149;
        double gu150;
        int gu151;
        double gu152;
        double gu153;
        double gu154;
        double gu155;
        boolean gu157;
        int gu159;
        int gu160;
        int gu161;
        int gu162;
        double gu163;
        double gu164;
        double gu165;
        double gu166;
        boolean gu167;
        double gu168;
        double gu169;
        double gu170;
        double gu171;
        long gu172;
        boolean gu173;
        double gu174;
        double gu175;
        boolean gu176;
        String gu1770;
        String gu177;
        long gu178;
        boolean gu179;
        boolean gu180;
        long gu181;
        boolean gu182;
        boolean gu183;
        long gu184;
        long gu185;
        double[] gu187;
        int gu188;
        long gu189;
        double gu190;
        double gu191;
        double gu192;
        int gu820;
        Bitmap gu733;
        boolean gu734;
        boolean gu735;
        int gu738;
        int gu739;
        int gu740;
        public List<Double> gu193;
        public List<Double> gu194;
        public List<Double> gu195;
        public List<Double> gu196;
        public List<Double> gu197;
        public int gu198;
        public double gu199;
        public double gu200;
        public double gu201;
        public double gu202;
        public double gu203;
        public double gu204;
        public long gu205;
        public double[][] gu206;
        boolean gu207;
        double [] gu208;
        double[] gu209;
        double gu213;
        double[] gu214;
        double [] gu215;
        double gu219;
        int gu220;
        int gu221;
        double gu222;
        int gu223;
        double gu224;
        double gu225;
        double [] gu226;
        double gu227;
        double gu228;
        double gu229;
        double gu230;
        long gu231;
        long gu232;
        long gu233;
        double gu234;
        int gu235;
        double[] gu236;
        double[] gu237;
        double[] gu238;
        double[] gu239;
        double [] gu240;
        int gu241;
        int gu242;
        double gu243;
        double gu244;
        double gu245;
        double gu246;
        double gu247;
        float gu248;
        float gu249;
        double gu251;
        long gu253;
        long gu254;
        long gu255;
        boolean gu256;
        boolean gu257;
        boolean gu259;
        boolean gu260;
        boolean gu263;
        int gu264;
        int gu265;
        int gu266;
        int gu267;
        int gu270;
        String gu277;
        int gu280;
        int gu281;
        Paint gu282;
        int gu283;
        int gu284;
        int gu285;
        Paint gu294;
        int gu295;
        int gu296;
        int gu297;
        Paint gu305;
        Paint gu306;
        int gu307;
        int gu308;
        int gu309;
        int gu310;
        int gu312;
        int gu314;
        int gu316;
        int gu318;
        int gu319;
        int gu320;
        int gu322;
        int gu324;
        int gu326;
        Paint gu327;
        int gu328;
        int gu329;
        int gu330;
        Paint gu331;
        int gu332;
        int gu334;
        Paint gu345;
        int gu346;
        int gu348;
        int gu350;
        int gu355;
        int gu359;
        Paint gu363;
        Paint gu364;
        Paint gu365;
        int gu366;
        int gu367;
        Paint gu389;
        Paint gu390;
        int gu391;
        int gu392;
        int gu393;
        int gu394;
        int gu395;
        int gu399;
        Paint gu403;
        Paint gu404;
        Paint gu405;
        Paint gu406;
        int gu407;
        int gu408;
        int gu409;
        int gu411;
        int gu412;
        int gu418;
        int gu424;
        Paint gu427;
        int gu428;
        int gu429;
        int gu430;
        int gu431;
        int gu432;
        int gu433;
        int gu434;
        int gu436;
        int gu437;
        int gu438;
        int gu442;
        int gu447;
        int gu448;
        int gu449;
        int gu450;
        int gu451;
        int gu452;
        int gu453;
        int gu454;
        int gu455;
        int gu456;
        int gu457;
        int gu458;
        int gu459;
        int gu460;
        int gu461;
        int gu462;
        int gu463;
        int gu464;
        int gu465;
        int gu466;
        int gu467;
        int gu468;
        int gu469;
        boolean gu470;
        int gu471;
        int gu473;
        boolean gu475;
        boolean gu478;
        boolean gu485;
        boolean gu492;
        boolean gu496;
        boolean gu497;
        Paint gu498;
        int gu499;
        int gu500;
        int gu503;
        int gu504;
        int gu505;
        int gu506;
        int gu507;
        int gu508;
        int gu509;
        int gu510;
        int gu511;
        int gu514;
        int gu516;
        boolean gu517;
        int gu518;
        int gu519;
        double gu520;
        int gu521;
        int gu522;
        int gu523;
        int gu524;
        int gu525;
        int gu526;
        int gu527;
        int gu528;
        int gu529;
        boolean gu530;
        boolean gu742;
        boolean gu531;
        boolean gu532;
        String gu533;
        String gu534;
        String gu535;
        double gu536;
        int gu537;
        boolean gu538;
        double[] gu539;
        int gu540;
        boolean gu541;
        double[] gu542;
        double[] gu543;
        double[] gu544;
        double[] gu545;
        String[] gu546;
        String gu547;
        String gu548;
        String gu549;
        double gu550;
        double gu551;
        double gu552;
        double gu553;
        double gu554;
        double gu555;
        double gu556;
        double gu557;
        int gu558;
        boolean gu559;
        boolean gu560;
        boolean gu561;
        boolean gu562;
        boolean gu563;
        boolean gu564;
        boolean gu565;
        boolean gu566;
        boolean gu567;
        int gu568;
        int gu569;
        int gu570;
        int gu571;
        int gu572;
        int gu573;
        int gu574;
        float gu577;
        int gu583;
        int gu584;
        int gu587;
        int gu588;
        Path gu589;
        float gu590;
        float gu591;
        float gu592;
        int gu615;
        int gu616;
        int gu621;
        int gu622;
        int gu623;
        int gu627;
        int gu628;
        int gu629;
        int gu630;
        int gu631;
        int gu632;
        int gu633;
        NumberFormat gu655;
        NumberFormat gu656;
        int gu664;
        TextPaint gu670;
        Calendar gu672;
        boolean[] gu676;
        int gu677;
        int gu678;
        int gu679;
        boolean gu680;
        boolean gu681;
        List<String> gu682;
        int gu683;
        int gu684;
        int gu685;
        int gu686;
        boolean gu834;
        boolean gu821;
        int gu689;
        float[] gu690;
        float[] gu691;
        double gu692;
        double gu693;
        double[] gu694;
        double[] gu695;
        double gu699;
        float gu700;
        float gu710;
        boolean gu720;
        boolean gu721;
        boolean gu722;
        boolean gu723;
        boolean gu724;
        boolean gu725;
        boolean gu726;
        boolean gu727;
        boolean gu728;
        double gu729;
        int gu70;
        int gu71;
        int gu73;
        int gu74;
        String gu75;
        int gu76;
        int gu77;
        String gu78;
        int gu79;
        int gu81;
        int gu82;
        int gu83;
        int gu84;
        int gu106;
        int gu107;
        float gu115;
        private SurfaceHolder g06;
        private Context mContext;
        /**
         * Of these bitmaps, only backgroundBitmap and overlayBitmap are recycled in surfaceDestroyed. The rest are
         * freed only when the process is killed.
         */
        Bitmap backgroundBitmap,gu837,gu838,gu839,gu840,gu835,gu836,gu842,badgeBitmap
                ,overlayBitmap;
        InputStream gu732;
        int gu641;
        int gu642;
        int gu643;
        int gu644;
        int gu645;
        int gu646;
        int gu647;
        int gu648;
        int gu649;
        int gu650;
        int gu624;
        int gu625;
        int gu626;
        int gu651;
        int gu652;
        float gu653;
        float gu654;
        int gu657;
        int gu658;
        RectF gu659;
        RectF gu660;
        int gu661;
        int gu662;
        int gu663;
        int gu665;
        int gu666;
        int gu667;
        int gu668;
        int gu669;
        int gu674;
        int gu675;
    

        long elapsedTime;
        long lastTickMs;
        long lastFrameMs;
        private volatile boolean drawing = false;
        private SurfaceHolder surfaceHolder;
        Rect cellRect;
        Paint paint;
        boolean walkingMode;
        boolean fallen;
        double nominalStepLength;
        int counter;
        double[] history;
        int frameIndex;
        int lastIndex;
        float originX;
        float originY;
        int trackWidth;
        int levelThreshold;
        int boardSize;
        float cornerRadius;
        int blockWidth;
        int blockHeight;
        Path path;
        int speakerIconX;
        int speakerIconY;
        double speakerIconScale;
        RectF speakerIconBox;
        double density = MainActivity.dpiY;
        int strokeBase;
        int canvasHeight;
        RectF bodyRect;
        RectF phaseTwoDestRect;
        RectF wheelDestRect;
        RectF phaseThreeDestRect;
        int phaseThreeHeight;
        int bottomRowY1;
        int bottomRowY2;
        int topRowY2;
        int topRowY1;
        double lastValue;
        double prevValue;
        double prev2Value;
        long lastStepMs;
        boolean firstFrame;
        int cycleLength;
        int lastInterval;
        int framePrev;
        double levelStrides;
        double totalStrides;
        double distanceKm;
        long lastCalMs;
        long lastStrideMs;
        boolean stepPending;
        double pendingStep;
        double pendingStepTotal;
        boolean justStepped;
        int phaseCorrectionMs;
        double frequencySample;
        double threshold;
        double movementAmplitude;
        double currentStepLength;
        double pendingDistanceKm;

        // Rounded panel with three concentric arcs on its right side.
        public void drawSpeakerIcon(Canvas canvas) {
            paint.setColor(Color.rgb(250, 250, 250));
            paint.setStyle(Paint.Style.FILL);
            // For example, strokeBase 4 at density 320 gives a width of 12.
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            paint.setAntiAlias(true);
            canvas.drawRoundRect(speakerIconBox, cornerRadius / 4.0F, cornerRadius / 4.0F, paint);
            canvas.drawPath(path, paint);
            // All three arc boxes centre on speakerIconX + 70 * speakerIconScale, with half-widths 65, 111 and
            // 157. This keeps the arcs concentric, 46 * speakerIconScale apart.
            int left = speakerIconX + (int) Math.round(speakerIconScale * 5.0);
            int top = speakerIconY - (int) Math.round(speakerIconScale * 65.0);
            int right = speakerIconX + (int) Math.round(speakerIconScale * 135.0);
            int bottom = speakerIconY + (int) Math.round(speakerIconScale * 65.0);
            RectF arcRect = new RectF(left, top, right, bottom);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) Math.round(speakerIconScale * 14.0));
            canvas.drawArc(arcRect, -40.0F, 80.0F, false, paint);
            left = speakerIconX + (int) Math.round(speakerIconScale * -41.0);
            top = speakerIconY - (int) Math.round(speakerIconScale * 111.0);
            right = speakerIconX + (int) Math.round(speakerIconScale * 181.0);
            bottom = speakerIconY + (int) Math.round(speakerIconScale * 111.0);
            canvas.drawArc(new RectF(left, top, right, bottom), -40.0F, 80.0F, false, paint);
            left = speakerIconX + (int) Math.round(speakerIconScale * -87.0);
            top = speakerIconY - (int) Math.round(speakerIconScale * 157.0);
            right = speakerIconX + (int) Math.round(speakerIconScale * 227.0);
            bottom = speakerIconY + (int) Math.round(speakerIconScale * 157.0);
            canvas.drawArc(new RectF(left, top, right, bottom), -40.0F, 80.0F, false, paint);
            // The paint is shared, so its style and stroke width are restored for the next drawing
            // call.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
        }

        // Yellow smiley face centred at (x, y).
        public void drawCharacter(Canvas canvas, float x, float y) {
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            // Sizes scale with canvasHeight. At 800 the face radius is 50, the mouth radius 33,
            // the eye offset 16.2 and the eye radius 4.05.
            double unit = (double) canvasHeight / 16.0;
            int radius = (int) Math.round(unit);
            int mouthRadius = (int) Math.round(unit / 1.5);
            float eyeOffset = (float) (0.32424 * unit);
            float eyeRadius = (float) (unit * 0.081);
            paint.setColor(Color.rgb(249, 219, 43));
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(Color.rgb(51, 51, 51));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 0.75 * density / 160.0));
            canvas.drawCircle(x, y, radius, paint);
            // Angles run clockwise from the positive x-axis, so 20 to 160 degrees is the lower,
            // smiling curve.
            canvas.drawArc(new RectF(x - mouthRadius, y - mouthRadius, x + mouthRadius, mouthRadius + y), 20.0F, 140.0F, false, paint);
            paint.setStyle(Paint.Style.FILL);
            float eyeY = y - eyeOffset;
            canvas.drawCircle(x - eyeOffset, eyeY, eyeRadius, paint);
            canvas.drawCircle(x + eyeOffset, eyeY, eyeRadius, paint);
            paint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            paint.setColor(Color.rgb(250, 250, 250));
        }

        public double lookupAgeFactor(int band) {
            // Bands 18..39 give 6.7. From 40 it falls by 0.03 per band (50 gives 6.4), and from 60
            // by 0.015 (69 gives 5.965). Negative bands give 2.06.
            if (band < 40) {
                if (band <= 17)
                    if (band > 13)
                        return 6.55;
                    else if (band > 11)
                        return 6.222;
                    else if (band > 9)
                        return 5.4;
                    else if (band > 7)
                        return 5.167;
                    else if (band > 5)
                        return 4.25;
                    else if (band > 3)
                        return 3.327;
                    else return 2.06;
                else
                    return 6.7;
            } else if (band < 60)
                return 6.7 - 0.03 * (double)(band - 40);
            else if (band < 70)
                return 6.1 - 0.015 * (double)(band - 60);
            else
                return 5.95;
        }

        // Step length relative to the nominal one: near 1 at a usual walking pace and longer as the
        // pace rises, on a steeper curve for running (mode 1).
        public double stepLengthScale(double frequency, int mode) {
            double clamped = Math.max(0.5, Math.min(frequency, 3.5));
            if (mode == 1) {
                return 0.5 + 0.35 * clamped;
            }
            return 0.6 + 0.25 * clamped;
        }

        // Gender factor of the nominal step length (0 = male): with the adult age factor 6.7 the
        // step is 0.415 of the height for men and 0.413 for women.
        public double pickGenderFactor(int gender) {
            return gender == 0 ? 1.809 : 1.8;
        }

        public double stepLengthFor(double frequency, int mode) {
            return nominalStepLength * stepLengthScale(frequency, mode);
        }

        public float selectLaneY() {
            // For every non-NaN level one of the branches below returns. The final midpoint is
            // reached only when bandLevels[2] is NaN.
            if (frameIndex < 78) {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((topRowY2 + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765) {
                    return topRowY1;
                }
                if (mMFile.bandLevels[2] <= 1.63) {
                    return bottomRowY1;
                }
            } else if (frameIndex < 260) {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((topRowY2 + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765 && mMFile.bandLevels[2] < 1.965) {
                    return topRowY2;
                }
                if (mMFile.bandLevels[2] <= 1.63 && mMFile.bandLevels[2] > 1.43) {
                    return bottomRowY2;
                }
                if (mMFile.bandLevels[2] >= 1.965) {
                    return topRowY1;
                }
                if (mMFile.bandLevels[2] <= 1.43) {
                    return bottomRowY1;
                }
            } else {
                if (mMFile.bandLevels[2] > 1.63 && mMFile.bandLevels[2] < 1.765) {
                    return (float) ((topRowY2 + bottomRowY2) * 0.5);
                }
                if (mMFile.bandLevels[2] >= 1.765) {
                    return topRowY2;
                }
                if (mMFile.bandLevels[2] <= 1.63) {
                    return bottomRowY2;
                }
            }
            return (float) ((topRowY2 + bottomRowY2) * 0.5);
        }

        public mBThread(SurfaceHolder surfaceHolder, Context context) {
            this.surfaceHolder = surfaceHolder;
            mContext = context;
            timesList = new ArrayList<>();
            accelXList = new ArrayList<>();
            accelYList = new ArrayList<>();
            accelZList = new ArrayList<>();
            magnitudeList = new ArrayList<>();
            history = new double[186];
            detection = new double[7];
            historyData = new double[18];
            windowLength = 186;
            windowAccel = new double[windowLength];
            rawSamples = new double[windowLength];
            xs = new float[windowLength];
            upperYs = new float[windowLength];
            lowerYs = new float[windowLength];
            speedBuffer = new double[2500];
            frequencyBuffer = new double[2500];
            formulaModeBuffer = new double[2500];
            calorieRateBuffer = new double[2500];
            stepLengthBuffer = new double[2500];
            decimation = 1;
            cycleLength = 26;
            // one stride at 1.7 steps per second until the first cadence is measured
            lastInterval = (int) (2000 / 1.7);
            firstFrame = true;
            startNanos = System.nanoTime();

            profileSensitivity = MainActivity.userSensitivity;
            applySensitivity();
            updateProfileValues();

            showingIntro = true;
            musicOn = true;
            started = true;
            // The level ends after 65 strides of 26 frames each.
            levelThreshold = 65 * 26;
            // 231 ms trail blocks to the finish at the slowest pace inside the band, 1.43 cycles
            // per 31 samples.
            bufferSize = (int) (levelThreshold / 26.0 * 2 * 1023 / 1.43 / 231) + 1;
            bufferX = new float[bufferSize];
            bufferY = new float[bufferSize];
            resetTimers();

            strokeBase = 2;
            textSize = context.getResources().getDimensionPixelSize(R.dimen.myFontSize);
            paint = new Paint();
            paint.setColor(Color.rgb(250, 250, 250));
            paint.setAntiAlias(true);
            paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
            accentPaint = new Paint();
            accentPaint.setColor(Color.rgb(52, 59, 69));
            fillPaint = new Paint();
            fillPaint.setColor(Color.rgb(250, 250, 250));
            textPaint = new TextPaint();
            textPaint.setColor(Color.rgb(250, 250, 250));
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            topText = context.getString(R.string.line0);
            bottomText = context.getString(R.string.line1);
            // the step counter screens' paints and number formats; their colours, sizes and
            // digits are set where those screens use them
            strokePaint = new Paint();
            labelPaint = new Paint();
            gridPaint2 = new Paint();
            axisPaint = new Paint();
            warningPaint = new Paint();
            backgroundPaint = new Paint();
            backgroundPaint2 = new Paint();
            textPaint2 = new TextPaint();
            numberFormat = NumberFormat.getNumberInstance();
            numberFormat2 = NumberFormat.getNumberInstance();
            intFormat = NumberFormat.getIntegerInstance();
            decimalFormat = NumberFormat.getNumberInstance();
            decimalFormat.setMaximumFractionDigits(1);

            // speaker icon in the top-left corner, drawn as on the main screen
            speakerIconScale = density * 50 / 160 * 0.75 / 180;
            speakerIconX = (int) Math.round(60 * speakerIconScale);
            speakerIconY = (int) Math.round(200 * speakerIconScale);
            cornerRadius = (float) (40 * speakerIconScale);
            speakerIconBox = new RectF(speakerIconX, speakerIconY - (int) Math.round(33 * speakerIconScale),
                    (int) Math.round(70 * speakerIconScale) + speakerIconX, (int) Math.round(33 * speakerIconScale) + speakerIconY);
            path = new Path();
            path.moveTo((int) Math.round(13 * speakerIconScale) + speakerIconX, speakerIconY);
            path.lineTo((int) Math.round(90 * speakerIconScale) + speakerIconX, speakerIconY - (int) Math.round(77 * speakerIconScale));
            path.lineTo((int) Math.round(90 * speakerIconScale) + speakerIconX, (int) Math.round(77 * speakerIconScale) + speakerIconY);
            path.close();
            // the stroke through the icon while the music is off, corner to corner
            lineStartX2 = speakerIconX;
            lineStartY2 = speakerIconY - (int) Math.round(120 * speakerIconScale);
            lineEndX = speakerIconX + (int) Math.round(200 * speakerIconScale);
            lineEndY = speakerIconY + (int) Math.round(120 * speakerIconScale);
            lowerRightX = lineEndX;
            lowerRightY = lineEndY;
        }

        // Lays the scene out for the surface and loads the art at its size in pixels.
        public void setSurfaceSize(int width, int height) {
            synchronized (surfaceHolder) {
                canvasWidth = width;
                canvasHeight = height;

                // walker frames and the walls of the lane it keeps to
                boardSize = screenHeight / 5;
                blockWidth = boardSize;
                blockHeight = boardSize * 5 / 4;
                phaseThreeHeight = blockHeight / 3;
                trackWidth = screenWidth - boardSize;
                trackStartX = boardSize / 2;
                topRowX1 = trackStartX + 78 * trackWidth / levelThreshold;
                topRowX2 = trackStartX + 260 * trackWidth / levelThreshold;
                int laneHeight = screenHeight / 4;
                topRowY0 = lineEndY + textSize;
                topRowY1 = topRowY0 + laneHeight / 6;
                topRowY2 = topRowY0 + laneHeight / 3;
                bottomRowY0 = topRowY0 + laneHeight;
                bottomRowY1 = bottomRowY0 - laneHeight / 6;
                bottomRowY2 = bottomRowY0 - laneHeight / 3;
                originY = bottomRowY0 + textSize;
                bodyRect = new RectF(originX, originY, originX + boardSize, originY + blockHeight);
                cellRect = new Rect(0, 0, boardSize, blockHeight);
                clipRectA = new Rect(0, 0, blockWidth, blockHeight);
                clipRectB = new Rect(0, 0, blockWidth, phaseThreeHeight);

                // water tiles under the walker
                tileWidth = boardSize;
                scrollPeriod = tileWidth * 3 / 2;
                tileCount = screenWidth / scrollPeriod + 2;
                levelScale = (float) scrollPeriod / 26;
                int tileHeight = screenHeight - (int) originY - blockHeight;
                tileSourceRect = new Rect(0, 0, tileWidth, tileHeight);
                tileDestRect = new RectF(0, originY + blockHeight, tileWidth, screenHeight);

                // restart icon in the middle of the screen, inside the tap square of boardSize / 4
                int centreX = screenWidth / 2;
                int centreY = screenHeight / 2;
                int radius = boardSize / 10;
                arcBounds = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
                int head = boardSize / 16;
                gaugePath = new Path();
                gaugePath.moveTo(centreX - radius - head, centreY);
                gaugePath.lineTo(centreX - radius + head, centreY);
                gaugePath.lineTo(centreX - radius, centreY - head);
                gaugePath.close();
                wheelSourceRect = new Rect(0, 0, blockWidth, blockHeight);

                // footsteps and the badge of the finish
                endASourceRect = new Rect(0, 0, boardSize, blockHeight);
                endBSourceRect = new Rect(0, 0, boardSize, blockHeight);
                endDestRect = new RectF(centreX - boardSize / 2, centreY - blockHeight / 2,
                        centreX + boardSize / 2, centreY + blockHeight / 2);
                mBubbleWidth = screenWidth / 2;
                mBubbleHeight = (int) Math.round(mBubbleWidth / 3.35714);
                xBubble = centreX - mBubbleWidth / 2;
                yBubble = centreY - mBubbleHeight / 2;
                badgeSourceRect = new Rect(0, 0, mBubbleWidth, mBubbleHeight);
                badgeDestRect = new RectF(xBubble, yBubble, xBubble + mBubbleWidth, yBubble + mBubbleHeight);

                gameBitmap = loadBitmap("game.png", 26 * boardSize, blockHeight);
                phaseTwoBitmap = loadBitmap("phasetwo.png", 12 * blockWidth, blockHeight);
                phaseThreeBitmap = loadBitmap("phasethree.png", 20 * blockWidth, phaseThreeHeight);
                endABitmap = loadBitmap("enda.png", 7 * boardSize, blockHeight);
                endBBitmap = loadBitmap("endb.png", 15 * boardSize, blockHeight);
                wheelBitmap = loadBitmap("wheel.png", blockWidth, blockHeight);
                tileBitmap = loadBitmap("tile.png", tileWidth, tileHeight);
                backgroundBitmap = loadBitmap("background.png", screenWidth, screenHeight);
                overlayBitmap = loadBitmap("overlay.png", (int) ((float) bannerFrameWidth / bannerFrameHeight * screenHeight), screenHeight);
                badgeBitmap = loadBitmap("gu843.png", mBubbleWidth, mBubbleHeight);
                ready = true;
            }
        }

        // Reads an image from the assets, scaled to the given size in pixels.
        public Bitmap loadBitmap(String name, int width, int height) {
            try {
                InputStream in = mContext.getAssets().open(name);
                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                in.close();
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // The step code reads only the values; a change of accuracy needs nothing.
        }

        public void setApp(MainActivity app) {
            mApp = app;
        }

        public void doStart() {
            // Set under the same lock run draws in, so no frame starts after a pause has returned.
            synchronized (surfaceHolder) {
                drawing = true;
            }
        }

        public void doPause() {
            synchronized (surfaceHolder) {
                drawing = false;
            }
            updateElapsed();
        }

        // Brings elapsedTime up to the running clock.
        public void updateElapsed() {
            elapsedTime = System.nanoTime() / 1000000 - lastTickMs;
        }

        @Override
        public void run() {
            while (running) {
                if (drawing) {
                    Canvas c = null;
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            // Re-checked under the lock because doPause may clear drawing between
                            // the outer check and here.
                            if (drawing) {
                                doDraw(c);
                            }
                        }
                    } finally {
                        // The canvas is posted even if doDraw throws. lockCanvas can return null
                        // when the surface isn't ready.
                        if (c != null) {
                            try {
                                surfaceHolder.unlockCanvasAndPost(c);
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                }
            }
        }

        public void setRunning(boolean b) {
            running = b;
        }

        private volatile boolean running = false;

        public void updateFrame() {
            long currentTime = System.nanoTime() / 1000000;
            // On the very first update all timestamps start from now, so elapsed time begins at 0.
            if (firstFrame && counter == 0) {
                lastTickMs = currentTime;
                firstFrame = false;
                lastStepMs = currentTime;
                saveReference();
                lastStrideMs = currentTime;
                lastCalMs = currentTime;
            }
            elapsedTime = currentTime - lastTickMs;
            // Integer position within the current cycle. For example, 1500 ms elapsed, cycleLength
            // 26 and lastInterval 1000 give 39 % 26 = 13. A zero lastInterval or cycleLength
            // throws ArithmeticException.
            counter = (int)(elapsedTime * cycleLength / lastInterval) % cycleLength;
            // This must run before lastCalMs is overwritten below, because the gap is measured
            // from the previous call.
            if (isResetNeeded(currentTime, lastCalMs)) {
                counter = 0;
                framePrev = 0;
                lastTickMs = currentTime;
                lastStepMs = currentTime;
                saveReference();
                lastStrideMs = currentTime;
                levelStrides = 0.0;
                justStepped = false;

                if (currentTime - lastCalMs < 6000) {
                    backfillHistory(currentTime, lastCalMs);
                }

            } else if (stepPending) {

                // A pending step is applied once a full step has been counted, or while the state
                // is exactly at its 0.5 starting values with nothing pending.
                if ((totalStrides >= 1.0 && levelStrides >= 1.0) || (totalStrides == 0.5 && levelStrides == 0.5 && pendingStepTotal == 0 && pendingStep == 0)) {
                    levelStrides = pendingStep;
                    totalStrides = pendingStepTotal;
                    distanceKm = pendingDistanceKm < 0.0 ? 0.0 : pendingDistanceKm;
                    stepPending = false;
                    justStepped = true;
                }
            }

            // Every call moves the reference time, so the next gap is always measured from this
            // update.
            lastCalMs = currentTime;
            boolean skipStep;

            // the counter wrapped around: a new cycle may count as a step
            if (counter < framePrev) {

                if (phaseCorrectionMs > 0) {
                    boolean genuineWrap = ((counter < 4 && framePrev > 22) || (lastInterval < 1500 && counter < 9 && framePrev > 16) || (justStepped && counter < 13 && framePrev >= 13 && !(counter == 12 && framePrev == 13 && (currentTime - lastStrideMs) < lastInterval * 0.6)));
                    skipStep = !genuineWrap;

                } else {
                    skipStep = false;
                }

                if (!skipStep && (currentTime - lastStrideMs) > lastInterval / 3) {
                    levelStrides++;
                    totalStrides++;
                    if (stepPending && levelStrides >= 1.0) {
                        stepPending = false;
                    }
                    // The first counted step is replaced by estimateFirstStep's 1.0 or 1.5.
                    // totalStrides gets the same correction so both totals stay in step.
                    if (levelStrides == 1) {
                        levelStrides = estimateFirstStep(mMFile.signal, frequencySample, lastStepMs);
                        totalStrides += levelStrides - 1;
                    }

                    // Only results in [2, 2.5] are re-estimated. The difference goes into
                    // totalStrides and distanceKm, and distanceKm is kept at zero or above.
                    if (levelStrides <= 2.5 && levelStrides >= 2) {
                        double stepValue = estimateStep(mMFile.signal, frequencySample);

                        if (stepValue != levelStrides) {
                            totalStrides += (stepValue - levelStrides);
                            distanceKm += 0.002 * currentStepLength * (stepValue - levelStrides);
                            if (distanceKm < 0.0) distanceKm = 0.0;
                        }
                        levelStrides = stepValue;

                    }
                    lastStrideMs = currentTime;
                    distanceKm += 0.002 * currentStepLength;
                }
            }
            framePrev = counter;
            cellRect.left = framePrev * boardSize;
            cellRect.right = cellRect.left + boardSize;
            // Truncated to int. For example, counter 5 and levelStrides 1.5 give 5 + 39 = 44. The
            // division below is in float, so a zero levelThreshold yields Infinity or NaN rather
            // than an exception.
            frameIndex = (int)(counter + levelStrides * 26);
            originX = (float)frameIndex/levelThreshold * trackWidth;
            walkingMode = true;

            // While frozen, the previous rectangles stay in use. Otherwise new ones are allocated
            // on every call.
            if(!fallen){
                bodyRect = new RectF(originX, originY, originX + boardSize, originY + blockHeight);
                phaseTwoDestRect = new RectF(originX, originY, originX + blockWidth, originY + blockHeight);
                phaseThreeDestRect = new RectF(originX, originY + blockHeight - phaseThreeHeight, originX + blockWidth, originY + blockHeight);
                wheelDestRect = new RectF(originX + blockWidth / 4, originY, originX + blockWidth + blockWidth / 4, originY + blockHeight);

            }

        }

        // Fills the older samples with the value found at the gap's position.
        public void backfillHistory(long time, long previousMs) {
            // Maps the gap to a buffer index at 186 per 6.105. A 1000 ms gap gives 5.105 * 30.47 ≈
            // 155, plus 7 is 162. Gaps under about 427 ms give an index of 180 or more, so nothing
            // is copied.
            double previousTime = 6.105 - (double) (time - previousMs) / 1000.0;
            int shiftIndex = (int) (previousTime * 186.0 / 6.105) + 7;
            if (shiftIndex > 0 && shiftIndex < 180) {
                double a = mMFile.bufferA[shiftIndex];
                double b = mMFile.bufferB[shiftIndex];
                double c = mMFile.bufferC[shiftIndex];
                double d = mMFile.signal[shiftIndex];
                for (int i = 0; i < shiftIndex; i++) {
                    mMFile.bufferA[i] = a;
                    mMFile.bufferB[i] = b;
                    mMFile.bufferC[i] = c;
                    mMFile.signal[i] = d;

                }

            }

        }

        public void saveReference() {
            // The last three samples are what findLastMatch looks for. signal must hold at least
            // 186 entries.
            lastValue = mMFile.signal[185];
            prevValue = mMFile.signal[184];
            prev2Value = mMFile.signal[183];

        }

        // True when the gap since the last update is too long for the current frequency.
        public boolean isResetNeeded(long time, long previousMs) {
            // Gaps of 250 ms or less never reset, and gaps over 1300 ms always do. In between, a
            // gap is tolerated up to 1000/frequencySample ms, or up to 1125/frequencySample when
            // frequencySample is above 2 and movementAmplitude is low. At 2.5 those limits are 400 ms and 450
            // ms.
            long gap = time - previousMs;
            if (gap > 250L) {
                if (gap <= 1300L) {
                    if (gap <= 1000.0 / frequencySample || frequencySample > 2.0 && movementAmplitude < 0.2981 && gap <= 1125.0 / frequencySample) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public double estimateFirstStep(double[] samples, double rate, long startMs) {
            // Both arrays must hold at least 186 entries.
            System.arraycopy(samples, 0, history, 0, 186);
            lastFrameMs = System.nanoTime() / 1000000;
            if (rate < 0.5136) {
                lastIndex = findLastMatch();

                return 1.0;
            }
            // Clamped to 8..118 indices. At rate 1.0 this is round(2 * 30.47) = 61, which gives a
            // sliceLen of 15.
            int span = (int) Math.round(1.0 / rate * 2.0 * 186.0 / 6.105);
            if (span > 118) span = 118;
            if (span < 8) span = 8;
            int sliceLen = span / 4;
            double[] slice = new double[sliceLen];
            double elapsedMs = (System.nanoTime() / 1000000) - startMs;
            int elapsedSamples = (int) Math.round((elapsedMs * 0.001) * 186 / 6.105);
            int matchIndex = findLastMatch();
            lastIndex = matchIndex;
            // A positive phaseCorrectionMs is doubled before being spread over 33 indices. Zero or
            // negative values pass through unchanged.
            int offset = phaseCorrectionMs > 0 ? phaseCorrectionMs * 2 : phaseCorrectionMs;
            int matchPos = matchIndex - (span - elapsedSamples) - sliceLen;
            matchPos += (int) Math.round(offset / 33.0);
            // The slice is read only when it lies wholly inside the 186 copied samples. Otherwise
            // the result stays 1.0.
            if (matchPos >= 0 && matchPos + sliceLen <= 186) {
                System.arraycopy(history, matchPos, slice, 0, sliceLen);
                double averageValue = mMFile.averageOf(slice);
                if (averageValue <= threshold) {
                    return 1.0;
                } else {
                    distanceKm += 0.001 * currentStepLength;
                    return 1.5;
                }
            }

            return 1.0;
        }

        public int findLastMatch() {
            int idx = 185;
            // This needs exact double equality of three consecutive samples, newest last. 185 is
            // returned both for a match there and for no match at all.
            for (int j = 185; j > 2; j--) {
                if (history[j] == lastValue && history[j - 1] == prevValue && history[j - 2] == prev2Value) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int findMatchInSamples(double[] s) {
            double a = s[2];
            double b = s[1];
            double c = s[0];
            int idx = 185;
            for (int j = 185; j > 2; j--) {
                if (history[j] == a && history[j - 1] == b && history[j - 2] == c) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int findMatchIndex(double[] s) {
            int idx = 185;
            for (int j = 185; j > 2; j--) {
                if (s[j] == lastValue && s[j - 1] == prevValue && s[j - 2] == prev2Value) {
                    idx = j;
                    break;
                }
            }
            return idx;
        }

        public int[] detectShoulderPeak(int limit, int minGap, double[] buffer, double base, double rise, int maxIndex) {
            int[] result = {0, 0};
            // Checks indices limit - round(1.75 * minGap) up to limit - minGap. For example,
            // limit 100 and minGap 20 give 65..80. A minGap of zero or less fails the
            // checkEnd > checkStart test.
            int checkStart = limit - (int) Math.round(minGap * 1.75);
            int checkEnd = limit - minGap;
            if (checkStart >= 0 && checkEnd > checkStart && checkEnd < maxIndex) {
                // findPeakOffset's result is relative to checkStart.
                int peakIdx = mMFile.findPeakOffset(buffer, checkStart, checkEnd) + checkStart;
                if (buffer[peakIdx] > base + rise * 0.2052) {
                    if (isSustainedPeak(base, rise, buffer, peakIdx, 0.2052)) {
                        // {1, peakIdx} is returned only when the peak clears the margin and is
                        // sustained. Otherwise the result stays {0, 0}.
                        result[0] = 1;
                        result[1] = peakIdx;
                    }
                }
            }
            return result;
        }


        int lastClass;
        double[] detection;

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
            // lastStepMs and lastFrameMs must come from System.nanoTime() / 1000000, not
            // wall-clock time, or the elapsed values are meaningless.
            double elapsedMs = System.nanoTime() / 1000000L - lastStepMs;
            // 1000 ms elapsed gives round(30.47) = 30 samples. lag is negative while less than
            // fullSpan has passed.
            int elapsedSamples = (int) Math.round(elapsedMs * 0.001 * 186.0 / 6.105);
            int lag = elapsedSamples - fullSpan;
            double sinceUpdateMs = System.nanoTime() / 1000000L - lastFrameMs;
            Math.round(sinceUpdateMs * 0.186 / 6.105);
            int offset = this.phaseCorrectionMs;
            // Positive offsets count double and negative ones are kept as they are.
            int scaledOffset = offset > 0 ? offset * 2 : offset;
            if (rate > 0.8021) {
                double noiseLevel = this.movementAmplitude;
                double riseFactor = 0.65;
                // For rate up to 1.3, a lag far enough below zero skips peak counting. At rate 1.0
                // the limit is 30.30 / 1.0 * -0.865 ≈ -26.2.
                if (noiseLevel > 0.65 && !(rate <= 1.3 && lag < 30.3030303030303 / rate * -0.865)) {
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
                            return this.levelStrides;
                        }
                        if (matchIndex < 185) {
                            int previousIndex = this.lastIndex;
                            if (previousIndex < 185) {
                                int shift = previousIndex - matchIndex;
                                // The shift must exceed -start so that joinedStart = shift + start
                                // stays positive.
                                if (shift > Math.abs(start) && shift <= 185) {
                                    int joinedLength = shift + 186;
                                    double[] joined = new double[joinedLength];
                                    System.arraycopy(history, 0, joined, 0, 186);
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
                            return this.levelStrides;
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
                    // peakThreshold and the loop runs at least once. With base 2 and scaledRise 5.5
                    // the peakThreshold is about 3.83.
                    double peakThreshold = (rate < 1.6701 && this.movementAmplitude < 1.739 ? 0.355 : 0.33333) * scaledRise + baseValue;
                    int lastPeak = peakIndex;
                    int upperPeak = lastPeak;
                    int lowerPeak = upperPeak;
                    int peakCount = 0;
                    // Count peaks above the peakThreshold, masking each found peak before searching the next
                    while (peakValue >= peakThreshold) {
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
                        // Above rate 2.45 a peak under the peakThreshold still counts when it lies
                        // left of lowerPeak by more than minGap and less than 1.6 * minGap. At
                        // rate 2.5, minGap is 11, so gaps of 12 to 16 count.
                        if (rate > 2.45 && peakValue < peakThreshold && scaledRise > 3.6 && peakValue > baseValue + 1.0
                                && peakIndex < lowerPeak) {
                            int gap = lowerPeak - peakIndex;
                            if (gap > minGap) {
                                double minGapValue = minGap;
                                if (gap < (int) (minGapValue * 1.6)) {
                                    // These extra counts can only happen on the pass that ends the
                                    // loop, because they need the next peakValue to be below the
                                    // peakThreshold.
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
                            // shoulder to the right counts when detectShoulderPeak returns 1 in its
                            // first element, whose second element then becomes lowerPeak.
                            if (rate < 1.96 && (this.movementAmplitude < 1.65 && peakValue < peakThreshold && scaledRise > 1.75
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
                                        && (obstacle = detectShoulderPeak(candidate, minGap, segment, baseValue, scaledRise, segmentLength))[0] == 1) {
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
                                    check = extractWindow(segmentLength, matchIndex, this.lastIndex, start, window);
                                } else {
                                    System.arraycopy(window, start, check, 0, segmentLength);
                                }
                                reshape: {
                                    // Rejection is skipped only for a tall, well-raised lower peak
                                    // at rate above 1.351 with movementAmplitude above 2.3; every other
                                    // case goes through the checks below.
                                    if (!((rise > 12.0 && check[lowerPeak] > baseValue + 3.8 || rise > 9.0 && check[lowerPeak] > baseValue + 9.0)
                                            && rate > 1.351 && this.movementAmplitude > 2.3)) {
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
                                        // the peakThreshold; at exactly minGap it is kept only when
                                        // the lower peak is sustained.
                                        if (!(residualPeak < peakThreshold) || Math.abs(spacing) >= minGap) {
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
                                                retry = extractWindow(segmentLength, matchIndex, this.lastIndex, start, window);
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
                                                    retry = extractWindow(segmentLength, matchIndex, this.lastIndex, start, window);
                                                } else {
                                                    System.arraycopy(window, start, retry, 0, segmentLength);
                                                }
                                                boolean lacksShoulder;
                                                // Reading three samples to the left is in range
                                                // because the guard above requires lowerPeak > 3.
                                                if (retry[lowerPeak - 1] > peakThreshold && retry[lowerPeak - 2] > lowThreshold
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
                                if (lastPeak > edgeIndex || lastPeak == edgeIndex && lastClass > 3 && this.phaseCorrectionMs < 0 && rate > 1.599
                                        && this.movementAmplitude > 0.9243) {
                                    return 1.5;
                                }
                            }
                            return 2.0;
                        }
                    }
                    int edgeIndex = segmentLength - 1 - eighthSpan;
                    if (lastPeak == edgeIndex && peakCount == 2 && lastClass > 3 && this.phaseCorrectionMs < 0 && rate > 1.599
                            && this.movementAmplitude > 0.9243) {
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
                        if (peakCount == 3 && lastClass > 3 && this.phaseCorrectionMs < 0 && rate > 1.599 && this.movementAmplitude > 0.9243
                                && !(detection[6] == 1.0 && lastPeak > edgeIndex - 2)) {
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
            // This is reached when rate is at most 0.8021 or movementAmplitude is at most 0.65. It reads
            // the previous window at the point the last match predicts.
            int historyStart = this.lastIndex - (fullSpan - elapsedSamples) - eighthSpan;
            double offsetValue = scaledOffset;
            int historyIndex = historyStart + (int) Math.round(offsetValue / 33.0);
            // This bound check keeps the eighthSpan read inside the 186 previous samples;
            // otherwise the last estimate is kept.
            if (historyIndex >= 0 && historyIndex + eighthSpan <= 186) {
                double[] recent = new double[eighthSpan];
                System.arraycopy(history, historyIndex, recent, 0, eighthSpan);
                double recentLevel = mMFile.computeLevel(recent);
                // The trend is checked only when lag exceeds 30.30 / rate * 0.865 in size, which
                // is about 26.2 samples at rate 1.0.
                if (Math.abs(lag) > 30.3030303030303 / rate * 0.865) {
                    double[] trend = checkTrend(lag, recentLevel, historyIndex, eighthSpan, history);
                    if (trend[0] == 1.0) {
                        return trend[1];
                    }
                }
                if (recentLevel > threshold) {
                    double estimate = this.levelStrides;
                    if (estimate != 2.5 && estimate == 2.0) {
                        return 2.5;
                    }
                } else {
                    if (recentLevel > 0.1 && rate > 1.011 && this.movementAmplitude > 0.7) {
                        int earlierIndex = historyIndex - eighthSpan;
                        if (earlierIndex > 0 && historyIndex < 186) {
                            double[] earlier = new double[eighthSpan];
                            System.arraycopy(history, earlierIndex, earlier, 0, eighthSpan);
                            if (mMFile.computeLevel(earlier) > 0.18) {
                                return 2.5;
                            }
                        }
                    }
                    if (this.levelStrides != 2.0) {
                        return 2.0;
                    }
                }
                if (rate < 0.5136) {
                    return this.levelStrides;
                }
                return this.levelStrides;
            }
            return this.levelStrides;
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
                    System.arraycopy(history, 0, joined, 0, 186);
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
                if (level <= threshold && length * 3 + start < 186) {
                    double[] next = new double[length];
                    System.arraycopy(history, start + length, next, 0, length);
                    if (mMFile.computeLevel(next) <= threshold) {
                        double[] following = new double[length];
                        System.arraycopy(history, start + length * 2, following, 0, length);
                        if (mMFile.computeLevel(following) <= threshold) {
                            result[0] = 1.0;
                            result[1] = 1.5;
                            return result;
                        }
                    }
                }
            } else if (level > threshold) {
                int earlierStart = start - length * 2;
                if (earlierStart >= 0) {
                    double[] previous = new double[length];
                    System.arraycopy(history, start - length, previous, 0, length);
                    if (mMFile.computeLevel(previous) > threshold) {
                        double[] earlier = new double[length];
                        System.arraycopy(history, earlierStart, earlier, 0, length);
                        if (mMFile.computeLevel(earlier) > threshold) {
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


        Bitmap gameBitmap;
        Bitmap phaseTwoBitmap;
        Bitmap phaseThreeBitmap;
        Bitmap tileBitmap;
        Bitmap endABitmap;
        Bitmap endBBitmap;
        Bitmap wheelBitmap;

        Rect badgeSourceRect;
        RectF badgeDestRect;

        Rect clipRectA;
        Rect clipRectB;
        Rect wheelSourceRect;
        Rect tileSourceRect;
        RectF tileDestRect;
        Rect endASourceRect;
        Rect endBSourceRect;
        RectF endDestRect;
        Path gaugePath;
        RectF arcBounds;

        boolean slidePhase;
        boolean phaseTwoActive;
        boolean phaseThreeActive;
        boolean phaseFourActive;
        boolean alertTop;
        boolean alertBottom;

        boolean restingMode;
        boolean musicOn;
        boolean shouldStep;
        boolean adaptiveMode;
        boolean tiltCheckA;
        boolean tiltCheckB;

        boolean endAActive;
        boolean endBActive;
        boolean endBDone;
        boolean levelFinished;
        boolean done;
        boolean showingIntro;
        boolean started;
        boolean ready;
        boolean badgeShown;

        int trackStartX;
        int lastLevel;
        int prevFrameIndex;
        int tileWidth;
        int textSize;
        int scrollPeriod;
        int tileCount;
        int scrollX;
        float scrollOffset;
        float levelScale;

        int phaseTwoFrame;
        int phaseThreeFrame;
        int endAFrame;
        int endBFrame;
        int cycleCount;

        long lastPhaseTwoTime;
        long lastPhaseThreeTime;
        long lastScrollTime;
        long lastPhaseOneTime;
        long lastEndATime;
        long lastEndBTime;

        Paint accentPaint;
        Paint fillPaint;
        TextPaint textPaint;


        int bannerFrameWidth = 960;
        int bannerFrameHeight = 270;
        int screenHeight = MainActivity.screenHeight;
        int screenWidth = MainActivity.screenWidth;
        int topRowY0;
        int topRowX1;
        int topRowX2;
        int bottomRowY0;
        int lineStartX2;
        int lineStartY2;
        int lineEndX;
        int lineEndY;

        double meanFrequency;
        double meanAmplitude;
        double movementLevel;
        double lastTarget;
        double lastPosition;
        double lastDistanceKm;
        double movementThreshold;
        double dotsPerInchX = MainActivity.dpiX;

        long lastStepTime;

        float[] bufferX;
        float[] bufferY;
        int bufferIndex;

        String topText;
        String bottomText;


        // drawing code.

        private void doDraw(Canvas canvas) {
            // movement strong enough to count as a step
            if (movementAmplitude > 0.2 && movementLevel > movementThreshold ||
                    movementAmplitude > 0.15 && frequencySample < 0.7 && movementAmplitude < 0.4 && !(movementLevel < threshold * 0.66666666)) {
                shouldStep = true;

                // enhance elevated movement when walking
                if (adaptiveMode) {
                    // Each check runs only once until it is re-armed by the estimate branch below.
                    // Each also acts only if more than 1500 ms have passed since lastCalMs.
                    if (!tiltCheckA) {
                        tiltCheckA = true;
                        if (System.nanoTime() / 1000000L - lastCalMs > 1500) {
                            threshold = 0.5; movementThreshold = 0.5;
                            if (movementLevel <= 0.5) shouldStep = false;
                        }
                    }
                    else if (!tiltCheckB) {
                        tiltCheckB = true;
                        if (threshold > 0.12 && movementThreshold < threshold) {
                            if (System.nanoTime() / 1000000L - lastCalMs > 1500) {
                                movementThreshold = threshold;
                                if (movementLevel <= movementThreshold) shouldStep = false;
                            }
                        }
                    }
                }

                if (shouldStep) updateFrame();
            }
            // hybrid step distance calculation
            else if (!stepPending ||
                    levelStrides == 0.0 && movementLevel > 0.005 && counter > 12 &&
                    (movementAmplitude > 0.5 ||
                            movementAmplitude > 0.4 && counter > 15 && mMFile.sensorAverages[0] > 0.38 &&
                            (mMFile.stepPeriod < 0.6823 ||
                                    mMFile.stepPeriod < 2.0 && (mMFile.stepPeriod - 0.6823) * 7.337 <= counter - 15)) &&
                    System.nanoTime() / 1000000L - lastCalMs < 600) {
                // a quick repeated step restores the values saved after the previous one
                if (movementAmplitude <= 0.2 && (justStepped || levelStrides == 1.5 && lastTarget == 0.5) && levelStrides >= 1.0
                        && System.nanoTime() / 1000000L - lastStepTime < 6000) {
                    levelStrides = lastTarget;
                    totalStrides = lastPosition;
                    distanceKm = lastDistanceKm;
                    stepPending = true;
                }
                else {
                    // The previous values are kept first because the lines below add only the
                    // difference between the new and old result.
                    pendingStep = levelStrides;
                    pendingStepTotal = totalStrides;
                    pendingDistanceKm = distanceKm;

                    levelStrides = addPartialStride(levelStrides, counter);

                    // rounded to steps of .5
                    totalStrides += levelStrides - pendingStep;
                    // Math.round rounds half up, so 3.74 becomes 3.5 and 3.75 becomes 4.0.
                    totalStrides = Math.round(totalStrides * 2) / 2.0;
                    stepPending = true;
                    if (levelStrides != pendingStep)
                        if ((distanceKm += currentStepLength * 0.002 * (levelStrides - pendingStep)) < 0) distanceKm = 0;

                    // These saved copies are what a quick repeated step restores.
                    lastTarget = levelStrides;
                    lastPosition = totalStrides;
                    lastDistanceKm = distanceKm;
                    lastStepTime = System.nanoTime() / 1000000L;

                    if (adaptiveMode) {

                        meanAmplitude = (mMFile.sensorAverages[0] + mMFile.sensorAverages[1] + mMFile.sensorAverages[2] + mMFile.sensorAverages[3]) / 4.0;

                        // A low meanFrequency with a meanAmplitude above 0.185 picks the threshold from
                        // four bands. Otherwise only two values are used, split at 1.05.
                        if (meanFrequency < 0.1 && meanAmplitude > 0.185) {
                            if (meanAmplitude < 1.55) {
                                threshold = 0.12;
                                // Re-arms the first adaptiveMode check so the next step re-tests
                                // against the 0.5 values.
                                if (meanAmplitude > 1.2) tiltCheckA = false;
                            }
                            else if (meanAmplitude < 2.15) threshold = 0.5;
                            else if (meanAmplitude < 2.75) threshold = 0.75;
                            else threshold = 1.0;
                        }
                        else threshold = meanAmplitude < 1.05 ? 0.5 : 0.75;

                        // A lower movementThreshold re-arms the second check so it can later be
                        // raised to threshold. A higher one is capped at threshold right away.
                        if (threshold > 0.12) {
                            if (movementThreshold < threshold) tiltCheckB = false;
                            else if (movementThreshold > threshold) movementThreshold = threshold;
                        }
                    }
                }
            }

            // The step logic above runs on every call, even when nothing is drawn.
            if (drawing && ready) {
                if (showingIntro) //drawn First so it's not affected by the alpha
                {   // Description
                    // Description screen. Text is inset by textSize on each side. The character
                    // sits one third and the bottom text two thirds of the way down the space
                    // below lineEndY + textSize.
                    canvas.drawRect(0, 0, screenWidth, canvasHeight, accentPaint);
                    canvas.save();
                    canvas.translate(textSize, lineEndY + textSize);
                    new StaticLayout(topText, textPaint,
                            screenWidth - textSize * 2,
                            Layout.Alignment.ALIGN_CENTER,
                            1, 0, true)
                            .draw(canvas);
                    canvas.restore();
                    drawCharacter(canvas, screenWidth / 2, (float) (lineEndY + textSize + (canvasHeight - lineEndY - textSize) * 0.3333));

                    canvas.save();
                    canvas.translate(textSize, (float) (lineEndY + textSize + (canvasHeight - lineEndY - textSize) * 0.6667));
                    new StaticLayout(bottomText, textPaint,
                            screenWidth - textSize * 2,
                            Layout.Alignment.ALIGN_CENTER,
                            1, 0, true)
                            .draw(canvas);
                    canvas.restore();
                }

                else
                    if (levelFinished == false)
                    {
                        //wave
                        long timeStamp = System.nanoTime() / 1000000L;
                        // Scroll distance follows elapsed time, not frame count. 40 ms with
                        // scrollPeriod 322 gives round(40 * 644 / 1288) = 20, and scrollX then
                        // grows by 30.
                        int scrollStep = (int) Math.round((double) (timeStamp - lastScrollTime) * (scrollPeriod * 2 / 1288.0));
                        lastScrollTime = timeStamp;
                        scrollX += (int) (1.5 * scrollStep);
                        // This is the banner width scaled to the screen height, keeping the
                        // 960:270 ratio. A height of 1080 gives 3840.
                        int bitmapLength = (int) ((float) bannerFrameWidth / bannerFrameHeight * screenHeight);
                        if (scrollX < bitmapLength)
                        {
                            int width = screenWidth;
                            int stop = width + scrollX;
                            // Near the end, only the part up to bitmapLength is drawn. With length
                            // 3840, width 1920 and scrollX 2400, 1440 px come from 2400..3840.
                            if (scrollX >= bitmapLength - width){
                                width -= scrollX - (bitmapLength - width);
                                stop = bitmapLength;
                            }
                            Rect sourceRect = new Rect(scrollX, 0, stop, screenHeight);
                            RectF destinationRectF = new RectF(0, 0, width, screenHeight);
                            // now draw the image at that position in the image->screen blit
                            canvas.drawBitmap(overlayBitmap, sourceRect, destinationRectF, null);
                        }

                        // the start of the image follows on the right once its end is reached
                        if (scrollX >= bitmapLength - screenWidth){
                            // The same case as above fills the remaining right-hand 480 px from
                            // the start of the image, so the two blits together always cover the
                            // screen width.
                            int overflow = scrollX - (bitmapLength - screenWidth);
                            Rect sourceRect = new Rect(0, 0, overflow, screenHeight);
                            RectF destinationRectF = new RectF(screenWidth - overflow, 0, screenWidth, screenHeight);
                            canvas.drawBitmap(overlayBitmap, sourceRect, destinationRectF, null);
                        }

                        // The wrap happens after both blits, so the frame that reaches the end
                        // still shows the start of the image.
                        if (scrollX >= bitmapLength)
                            scrollX = 0;

                        if (phaseFourActive) {
                            canvas.drawBitmap(wheelBitmap, wheelSourceRect, wheelDestRect, null);
                            paint.setStyle(Paint.Style.STROKE);
                            // the outer circle is empty
                            paint.setStrokeWidth((int) Math.round((double) boardSize / 15));
                            // Starts at the 9 o'clock position and sweeps 270 degrees clockwise,
                            // leaving one quarter of the circle open.
                            canvas.drawArc(arcBounds,
                                    -180, 270,
                                    false,
                                    paint);

                            // draw the fill
                            paint.setStyle(Paint.Style.FILL);
                            // Widths scale with density/160. With density 320 and strokeBase 4,
                            // this is 12 px.
                            paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                            canvas.drawPath(gaugePath, paint);
                        }

                        if (phaseThreeActive) {
                            long timeStamp2 = System.nanoTime() / 1000000L;
                            if (timeStamp2 - lastPhaseThreeTime > 40) {
                                ++phaseThreeFrame;
                                // mark the time for next reference
                                lastPhaseThreeTime = timeStamp2;
                            }
                            // Frames 1..20 are drawn from column frame-1, and frame 0 draws
                            // nothing. Past 20, phase four takes over, so the fall runs slide,
                            // phase two, phase three, phase four.
                            if (phaseThreeFrame >= 21 || phaseThreeFrame <= 0) {
                                if (phaseThreeFrame > 20) {
                                    phaseThreeFrame = 0;
                                    phaseThreeActive = false;
                                    phaseFourActive = true;
                                }
                            } else {
                                clipRectB.left = (phaseThreeFrame - 1) * blockWidth;
                                clipRectB.right = clipRectB.left + blockWidth;
                                canvas.drawBitmap(phaseThreeBitmap, clipRectB, phaseThreeDestRect, null);
                            }
                        }

                        if (fallen) {
                            scrollOffset -= scrollStep;
                        } else
                        if (walkingMode) {
                            if (started) {
                                started = false;
                                // This is a one-off shift on the first walking frame. At 320 dpi
                                // it is round(7.245) = 7 px.
                                scrollOffset -= (int) Math.round(dotsPerInchX * 3.6224999999999996 / 160);
                            }

                            lastLevel = frameIndex;
                            // Only the change in frameIndex since the last frame moves the tiles,
                            // because prevFrameIndex keeps the previous value.
                            scrollOffset -= (frameIndex - prevFrameIndex)*levelScale;
                            prevFrameIndex = frameIndex;
                        }

                        // This keeps scrollOffset within (-tileWidth, scrollPeriod - tileWidth],
                        // so the first tile is never more than one tile width off the left edge.
                        while (scrollOffset < -tileWidth) {
                            scrollOffset += scrollPeriod;
                        }
                        while (scrollOffset > scrollPeriod - tileWidth) {
                            scrollOffset -= scrollPeriod;
                        }

                        for (int a = 0; a < tileCount; ++a) {
                            tileDestRect.left = scrollOffset + scrollPeriod * a;
                            tileDestRect.right = tileDestRect.left + tileWidth;
                            canvas.drawBitmap(tileBitmap, tileSourceRect, tileDestRect, null);
                        }

                        //body animation
                        if (!fallen && (!walkingMode ||
                                (mMFile.sensorValues[2] > 1.63 && mMFile.sensorValues[2] < 1.765 || frameIndex < 78 ||
                                        frameIndex < 260 && mMFile.sensorValues[2] > 1.43 && mMFile.sensorValues[2] < 1.965)
                                        && !(restingMode && frameIndex >= 26))) {
                            canvas.drawBitmap(gameBitmap, cellRect, bodyRect, null);
                            if (frameIndex >= levelThreshold) {
                                levelFinished = true;
                                endAActive = true;
                            }
                        }
                        else {
                            if (!fallen) {
                                fallen = true;
                                // Early falls (counter < 24) play the slide first. Later ones go
                                // straight to phase two.
                                if (counter < 24) slidePhase = true;
                                else phaseTwoActive = true;
                                // In restingMode the bottom lines are always flagged. Otherwise the
                                // flag depends on which side of the 1.63..1.765 band the sensor
                                // value is on.
                                if (restingMode || mMFile.sensorValues[2] <= 1.63) alertBottom = true;
                                else if (mMFile.sensorValues[2] >= 1.765) alertTop = true;
                            }

                            // The slide moves one cell to the right every 40 ms or more, until the
                            // last cell (column 24) is reached. restingMode jumps straight to that
                            // cell.
                            if (slidePhase && cellRect.right < boardSize * 25) {
                                long timeStamp4 = System.nanoTime() / 1000000L;
                                if (timeStamp4 - lastPhaseOneTime > 40) {
                                    cellRect.left += boardSize;
                                    cellRect.right = cellRect.left + boardSize;
                                    // mark the time for next reference
                                    lastPhaseOneTime = timeStamp4;
                                }
                                if (restingMode) {
                                    cellRect.right = boardSize * 25;
                                    cellRect.left = boardSize * 24;
                                }
                                canvas.drawBitmap(gameBitmap, cellRect, bodyRect, null);
                            }
                            else if (slidePhase) {
                                slidePhase = false;
                                phaseTwoActive = true;
                            }

                            if (phaseTwoActive) {
                                long timeStamp3 = System.nanoTime() / 1000000L;
                                if (timeStamp3 - lastPhaseTwoTime > 40) {
                                    ++phaseTwoFrame;
                                    // mark the time for next reference
                                    lastPhaseTwoTime = timeStamp3;
                                }
                                // Frames 1..12 are shown. Past 12, control passes to phase three.
                                if (phaseTwoFrame >= 13 || phaseTwoFrame <= 0) {
                                    if (phaseTwoFrame > 12) {
                                        phaseTwoFrame = 0;
                                        phaseTwoActive = false;
                                        phaseThreeActive = true;
                                    }
                                } else {
                                    clipRectA.left = (phaseTwoFrame - 1) * blockWidth;
                                    clipRectA.right = clipRectA.left + blockWidth;
                                    canvas.drawBitmap(phaseTwoBitmap, clipRectA, phaseTwoDestRect, null);
                                }
                            }
                        }

                        paint.setStrokeWidth((int) Math.round(4.5 * density / 160));

                        // The shared paint turns red only for these lines and is set back to
                        // rgb(250, 250, 250) afterwards, because the bottom lines and the trail
                        // use the same paint.
                        if (alertTop)
                            paint.setColor(Color.rgb(250, 0, 0));

                        canvas.drawLine(trackStartX, topRowY0, topRowX1, topRowY0, paint);
                        canvas.drawLine(topRowX1, topRowY1, topRowX2, topRowY1, paint);
                        canvas.drawLine(topRowX2, topRowY2, screenWidth, topRowY2, paint);

                        if (alertTop)
                            paint.setColor(Color.rgb(250, 250, 250));

                        if (alertBottom)
                            paint.setColor(Color.rgb(250, 0, 0));

                        canvas.drawLine(trackStartX, bottomRowY0, topRowX1, bottomRowY0, paint);
                        canvas.drawLine(topRowX1, bottomRowY1, topRowX2, bottomRowY1, paint);
                        canvas.drawLine(topRowX2, bottomRowY2, screenWidth, bottomRowY2, paint);

                        if (alertBottom)
                            paint.setColor(Color.rgb(250, 250, 250));

                        paint.setStrokeWidth((int) Math.round(strokeBase * density / 160));

                        // Joins consecutive stored points. With fewer than two points nothing is
                        // drawn.
                        for (int c = 0; c < bufferIndex - 1; c++)
                            canvas.drawLine(bufferX[c], bufferY[c], bufferX[c + 1], bufferY[c + 1], paint);

                        paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                    } else {
                        // After the second completed end cycle, badgeShown replaces the end
                        // animation with the full-screen image.
                        if (cycleCount > 1 && badgeShown) {
                            canvas.drawRect(0, 0, screenWidth, canvasHeight, fillPaint);
                            canvas.drawBitmap(badgeBitmap, badgeSourceRect, badgeDestRect, null);
                        }
                        else {
                            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

                            //footstep
                            if (endAActive) {
                                long systemTime = System.nanoTime() / 1000000L;
                                if (systemTime - lastEndATime > 40) {
                                    ++endAFrame;
                                    lastEndATime = systemTime;
                                }
                                // Frames 1..7 are drawn. At 8, the last drawn column is drawn once
                                // more and the sequence hands over to endB.
                                if (endAFrame >= 8 || endAFrame <= 0) {
                                    if (endAFrame > 7) {
                                        canvas.drawBitmap(endABitmap, endASourceRect, endDestRect, null);
                                        endAFrame = 0;
                                        endAActive = false;
                                        endBActive = true;
                                    }
                                } else {
                                    endASourceRect.left = (endAFrame - 1) * boardSize;
                                    endASourceRect.right = endASourceRect.left + boardSize;
                                    canvas.drawBitmap(endABitmap, endASourceRect, endDestRect, null);
                                }
                            } else if (endBActive && !done) {
                                //footsteps
                                long systemTime = System.nanoTime() / 1000000L;
                                if (systemTime - lastEndBTime > 40) {
                                    ++endBFrame;
                                    lastEndBTime = systemTime;
                                }
                                if (endBFrame >= 16 || endBFrame <= 0) {
                                    if (endBFrame > 15) {
                                        canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect, null);
                                        endBFrame = 0;
                                        // The third completed cycle sets done, which stops the
                                        // endB animation.
                                        if (++cycleCount > 2)
                                            done = true;
                                        endBDone = true;
                                    }
                                    else
                                    if (endBDone && endBFrame == 0)
                                        // keep the last frame shown between the cycles
                                        canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect,null);

                                } else {
                                    endBSourceRect.left = (endBFrame - 1) * boardSize;
                                    endBSourceRect.right = endBSourceRect.left + boardSize;
                                    canvas.drawBitmap(endBBitmap, endBSourceRect, endDestRect, null);
                                }
                            }
                        }
                    }
            }
            // The icon is drawn outside the drawing/ready check, so it appears whenever the level
            // is not finished.
            if (!levelFinished)
            {
                if (musicOn) {
                    drawSpeakerIcon(canvas);
                } else {
                    // Walk icon
                    drawSpeakerIcon(canvas);
                    paint.setStrokeWidth((int) Math.round(4.5 * density / 160));
                    canvas.drawLine(lineStartX2, lineStartY2, lineEndX, lineEndY, paint);
                    // The line width is restored because the next frame's drawing expects the 1.5
                    // * strokeBase width.
                    paint.setStrokeWidth((int) Math.round(1.5 * strokeBase * density / 160));
                }
            }
        }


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
        double dpiX = MainActivity.dpiX;
        double dpiY = MainActivity.dpiY;
        int smallTxtSize;
        int helpTxtSize;
        double arrowSizeDp;
        int lineStrokeBase;
        int canvasWidth;
        Paint linePaint;
        Paint bulletPaint;
        String titleStr;
        int marginLeft;
        int bulletX;
        int titleX;
        int rayOriginY;
        int rayEndY1;
        int rayEndY2;
        int rayEndY3;
        int headingY;
        int x;
        boolean cardsDrawn;
        int rayOriginX;
        int rayEndX1;
        int rayEndX2;
        int rayEndX3;
        float roundRadius;


        /**
         * Draws the main screen: the background, the three lines from (rayOriginX, rayOriginY)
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
            // Stroke width scales with dpiY; lineStrokeBase 2 at dpiY 320 gives 6 px.
            int strokeWidth = (int)java.lang.Math.round (lineStrokeBase * 1.5 * dpiY / 160);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);
                canvas.drawLine(rayOriginX, rayOriginY, rayEndX1, rayEndY1, paint);
                canvas.drawLine(rayOriginX, rayOriginY, rayEndX2, rayEndY2, paint);
                canvas.drawLine(rayOriginX, rayOriginY, rayEndX3, rayEndY3, paint);
            AssetManager assetManager = getResources().getAssets();
            Bitmap iconBitmap;
                try (InputStream in = assetManager.open("gu843.png")) {
                    // The asset is decoded again on every call, and an IOException leaves
                    // iconBitmap null.
                    iconBitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
                } catch (IOException e) {
                    e.printStackTrace();
                    iconBitmap = null;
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
                // whole and unscaled into iconDst.
                Rect iconSrc = new Rect(0, 0, iconWidth, iconHeight);
                RectF iconDst = new RectF(elementX, elementY, elementX + iconWidth, iconHeight + elementY);
                canvas.drawBitmap(Bitmap.createScaledBitmap(iconBitmap, iconWidth, iconHeight, true), iconSrc, iconDst, null);
                if (cardsDrawn) {
                    Bitmap bitmapAvatar;
                    try (InputStream in = assetManager.open("testing_avatar_0.png")) {
                        bitmapAvatar = BitmapFactory.decodeStream(new BufferedInputStream(in));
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
                    Bitmap scaledAvatar = Bitmap.createScaledBitmap(bitmapAvatar, avatarWidth, avatarHeight, true);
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
                        String rowText = getContext().getString(R.string.Every5sec);
                        StaticLayout row1Layout = new StaticLayout(rowText, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(rowText, 0, rowText.length(), bounds);
                        // Centres the text block on row1Center using the glyph bounds height for
                        // each line. It then lifts the block by shiftT plus half the gap, per
                        // line, between the text size and that bounds height. The same steps
                        // repeat for each text block below.
                        int textTop = row1Center - row1Layout.getLineCount() * bounds.height() / 2;
                         int shiftT;
                         int heightT;
                        if (row1Layout.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = row1Layout.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        // The save and restore around each translate keep the offset from carrying
                        // into the next block.
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        row1Layout.draw(canvas);
                        canvas.restore();

                        canvas.save();
                        rowText = getContext().getString(R.string.Every10sec);
                        StaticLayout row2Layout = new StaticLayout(rowText, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(rowText, 0, rowText.length(), bounds);
                        textTop = row2Center - row2Layout.getLineCount() * bounds.height() / 2;
                        if (row2Layout.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = row2Layout.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        row2Layout.draw(canvas);
                        canvas.restore();

                        canvas.save();
                        StaticLayout row3Layout = new StaticLayout(titleStr, textPaint,
                                screenWidth - marginLeft - smallTxtSize, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        textPaint.getTextBounds(titleStr, 0, titleStr.length(), bounds);
                        textTop = row3Center - row3Layout.getLineCount() * bounds.height() / 2;
                        if (row3Layout.getLineCount() == 1) {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                            heightT = (padding - bounds.height()) / 2;
                        } else {
                            shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                            heightT = row3Layout.getLineCount() * (padding - bounds.height()) / 2;
                        }
                        canvas.translate(marginLeft, textTop - (shiftT + heightT));
                        row3Layout.draw(canvas);
                        canvas.restore();

                        int bulletRadius = (int) java.lang.Math.round(dpiY * 10 / 160);
                        canvas.drawCircle(bulletX, row1Center, bulletRadius, bulletPaint);
                        canvas.drawCircle(bulletX, row2Center, bulletRadius, bulletPaint);
                        canvas.drawCircle(bulletX, row3Center, bulletRadius, bulletPaint);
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
                    canvas.drawBitmap(scaledAvatar, avatarSrc, avatarDst, null);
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
                    paint.setStrokeWidth((int) java.lang.Math.round (lineStrokeBase * 1.5 * dpiY / 160));
                }
                Rect bounds = new Rect();
                canvas.save();
                String titleText = titleStr + "   " + getContext().getString(R.string.GetOnGP);
                StaticLayout titleLayout = new StaticLayout(titleText, textPaint,
                        canvasWidth - titleX - padding, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                textPaint.getTextBounds(titleText, 0, titleText.length(), bounds);
                // The title text is centred vertically on x / 2.
                int textTop = (int) java.lang.Math.round(x / 2.) - titleLayout.getLineCount() * bounds.height() / 2;
                 int shiftT;
                 int heightT;
                if (titleLayout.getLineCount() == 1) {
                    shiftT = (int) java.lang.Math.round (bounds.height() * 0.165);
                    heightT = (padding - bounds.height()) / 2;
                } else {
                    shiftT = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                    heightT = titleLayout.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(titleX, textTop - (shiftT + heightT));
                titleLayout.draw(canvas);
                canvas.restore();

                // Card text is drawn in near-white on the filled cards, so the colour changes only
                // after the title is drawn.
                textPaint.setColor(Color.rgb(250, 250, 250));

                // text on the first card
                canvas.save();
                // These labels use cardTop, cardLeft and the other card fields even when
                // cardsDrawn is false; in that case the fields hold the values from the last pass
                // that set them.
                String card1Text = getContext().getString(R.string.choose);
                StaticLayout card1Layout = new StaticLayout(card1Text, textPaint,
                        cardRight - cardLeft - padding, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                textPaint.getTextBounds(card1Text, 0, card1Text.length(), bounds);
                // The layout is padding narrower than the card and starts padding / 2 inside it,
                // so centred text has equal insets on both sides.
                float card1TextX = cardLeft + (int) java.lang.Math.round (padding / 2.);
                textTop = (int) java.lang.Math.round ((cardTop + cardBottom) / 2.) - card1Layout.getLineCount() * bounds.height() / 2;
                 int shiftT1;
                 int heightT1;
                if (card1Layout.getLineCount() == 1) {
                    shiftT1 = (int) java.lang.Math.round (bounds.height() * 0.165);
                    heightT1 = (padding - bounds.height()) / 2;
                } else {
                    shiftT1 = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002);
                    heightT1 = card1Layout.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(card1TextX, textTop - (shiftT1 + heightT1));
                card1Layout.draw(canvas);
                canvas.restore();

                // text on the second card
                canvas.save();
                String card2Text = getContext().getString(R.string.spokenAnnounc);
                // Here the layout spans the full card width and starts at cardLeft2, with no
                // inset.
                StaticLayout card2Layout = new StaticLayout(card2Text, textPaint, cardRight2 - cardLeft2, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                textPaint.getTextBounds(card2Text, 0, card2Text.length(), bounds);
                textTop = (int) java.lang.Math.round ((cardTop2 + cardBottom2) / 2.) - card2Layout.getLineCount() * bounds.height() / 2;
                int heightT2;
                if (card2Layout.getLineCount() == 1) {
                    heightT2 = (int) java.lang.Math.round (bounds.height() * 0.165) + (padding - bounds.height()) / 2;
                } else {
                    heightT2 = (int) java.lang.Math.round (bounds.height() * 0.20625000000000002) + card2Layout.getLineCount() * (padding - bounds.height()) / 2;
                }
                canvas.translate(cardLeft2, textTop - heightT2);
                card2Layout.draw(canvas);
                canvas.restore();
            }

        /**
         * Draws the help screen with the same background and lines, a heading at (titleX,
         * headingY), and the help text starting at mid-height.
         */
        public void drawHelpScreen(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
            paint.setColor(Color.rgb(0, 155, 248));
            int strokeWidth = (int)java.lang.Math.round (lineStrokeBase * 1.5 * dpiY / 160);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);

                canvas.drawLine(rayOriginX, rayOriginY, rayEndX1, rayEndY1, paint);
                canvas.drawLine(rayOriginX, rayOriginY, rayEndX2, rayEndY2, paint);
                canvas.drawLine(rayOriginX, rayOriginY, rayEndX3, rayEndY3, paint);
            paint.setTextSize(smallTxtSize);
            paint.setColor(Color.rgb(51, 51, 51));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getContext().getString(R.string.History), titleX, headingY, paint);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.rgb(51, 51, 51));
            textPaint.setTextSize(helpTxtSize);
            textPaint.setAntiAlias(true);
            Rect bounds = new Rect();
            canvas.save();
            String helpText = getContext().getString(R.string.Help) + "   examplechannel   https://www.youtube.com";
            // The layout width leaves smallTxtSize free on each side, which matches the translate
            // below.
            StaticLayout helpLayout = new StaticLayout(helpText, textPaint, screenWidth - smallTxtSize * 2, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            textPaint.getTextBounds(helpText, 0, helpText.length(), bounds);
            canvas.translate(smallTxtSize, canvasHeight / 2);
            helpLayout.draw(canvas);
            canvas.restore();
        }


        int smallTextSize, tickStrokeWidth;
        Paint gridPaint, circlePaint, backgroundPaint2, labelTextPaint;
        int labelOffset, centerX;
        Paint tickPaint;
        int sensitivityIconOriginX, sensitivityIconEndX1, sensitivityIconEndX2, sensitivityIconEndX3;
        int historyTextX, baselineY, endY1, endY2, endY3, titleY;
        int selectedSensitivity;
        double binSpacing;
        int firstGridY, secondGridY, thirdGridY, fourthGridY, fifthGridY, sixthGridY, seventhGridY, eighthGridY, ninthGridY;
        int displayMode;
        int originX3, endX1, endX2, endX3;
        int textBaselineOffset;

        public void drawStatsPanel(Canvas canvas) {
            Paint bgStatsPaint = new Paint();
            bgStatsPaint.setColor(Color.rgb(250, 250, 250));

            // Modes 0 to 2 show the five-row layout with the grey band between seventhGridY and thirdGridY.
            // Higher modes widen the band to ninthGridY..firstGridY for the four extra rows drawn
            // at the end.
            if (displayMode < 3) {
                canvas.drawRect(0, 0, canvasWidth, seventhGridY, bgStatsPaint);
                canvas.drawRect(0, thirdGridY, canvasWidth, canvasHeight, bgStatsPaint);
                bgStatsPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(0, seventhGridY, canvasWidth, thirdGridY, bgStatsPaint);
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
            // binSpacing 100 gives 950, then 650 for velocityRowY.
            int bottomRowCenterY = (int) Math.round((double) (canvasHeight + firstGridY) / 2);
            int velocityRowY = bottomRowCenterY - (int) Math.round(binSpacing * 3.0); //velocity
            int stepLengthRowY = bottomRowCenterY - (int) Math.round(binSpacing * 4.0); //step length
            int calPerHourRowY = bottomRowCenterY - (int) Math.round(binSpacing * 5.0); //cal/hour
            int frequencyRowY = bottomRowCenterY - (int) Math.round(binSpacing * 6.0); //Hz
            bgStatsPaint.setTextSize(smallTextSize);
            // drawText takes a baseline, so textBaselineOffset moves the text from the row centre
            // down to its baseline. Centre alignment makes canvasWidth / 2 the text's midpoint.
            canvas.drawText(getContext().getString(R.string.Frequency) + "   " + getContext().getString(R.string.Hz), canvasWidth / 2, frequencyRowY + textBaselineOffset, bgStatsPaint);
            canvas.drawText(getContext().getString(R.string.CalPerH), canvasWidth / 2, calPerHourRowY + textBaselineOffset, bgStatsPaint);
            if (unitSystem == 0) {
                canvas.drawText(getContext().getString(R.string.StepLength) + "   " + getContext().getString(R.string.cm), canvasWidth / 2, stepLengthRowY + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Velocity) + "   " + getContext().getString(R.string.kmh), canvasWidth / 2, velocityRowY + textBaselineOffset, bgStatsPaint);
            } else {
                canvas.drawText(getContext().getString(R.string.StepLength) + "   " + getContext().getString(R.string.in), canvasWidth / 2, stepLengthRowY + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Velocity) + "   " + getContext().getString(R.string.mph), canvasWidth / 2, velocityRowY + textBaselineOffset, bgStatsPaint);
            }


            // Grid lines come after the background fills so the fills do not cover them.
            canvas.drawLine(0, thirdGridY, canvasWidth, thirdGridY, gridPaint);
            canvas.drawLine(0, fourthGridY, canvasWidth, fourthGridY, gridPaint);
            canvas.drawLine(0, fifthGridY, canvasWidth, fifthGridY, gridPaint);
            canvas.drawLine(0, sixthGridY, canvasWidth, sixthGridY, gridPaint);
            canvas.drawLine(0, seventhGridY, canvasWidth, seventhGridY, gridPaint);


            // The complement of the displayMode < 3 test above, so exactly one of the two layouts
            // gets its extra rows.
            if (displayMode > 2) {
                int stepsRowY = bottomRowCenterY - (int) Math.round(binSpacing);
                int activeTimeRowY = bottomRowCenterY - (int) Math.round(binSpacing * 2.0);
                int distanceRowY = bottomRowCenterY - (int) Math.round(binSpacing * 7.0);
                int caloriesTotalRowY = bottomRowCenterY - (int) Math.round(binSpacing * 8.0);
                canvas.drawText(getContext().getString(R.string.CaloriesTotal) + "   " + getContext().getString(R.string.Cal), canvasWidth / 2, caloriesTotalRowY + textBaselineOffset, bgStatsPaint);
                if (unitSystem == 0) {
                    canvas.drawText(getContext().getString(R.string.Distance) + "   " + getContext().getString(R.string.km), canvasWidth / 2, distanceRowY + textBaselineOffset, bgStatsPaint);
                } else {
                    canvas.drawText(getContext().getString(R.string.Distance) + "   " + getContext().getString(R.string.mi), canvasWidth / 2, distanceRowY + textBaselineOffset, bgStatsPaint);
                }
                canvas.drawText(getContext().getString(R.string.ActiveTime) + "   " + getContext().getString(R.string.Minutes), canvasWidth / 2, activeTimeRowY + textBaselineOffset, bgStatsPaint);
                canvas.drawText(getContext().getString(R.string.Steps), canvasWidth / 2, stepsRowY + textBaselineOffset, bgStatsPaint);
                canvas.drawLine(0, firstGridY, canvasWidth, firstGridY, gridPaint);
                canvas.drawLine(0, secondGridY, canvasWidth, secondGridY, gridPaint);
                canvas.drawLine(0, eighthGridY, canvasWidth, eighthGridY, gridPaint);
                canvas.drawLine(0, ninthGridY, canvasWidth, ninthGridY, gridPaint);
            }
        }

        public void drawSensitivityPanel(Canvas canvas) {

            // Clears the whole canvas first, because everything below draws over it.
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, backgroundPaint2);

            Paint bluePaint = new Paint();
            bluePaint.setColor(Color.rgb(0, 155, 248));
            bluePaint.setStrokeWidth((int) Math.round((double) strokeBase * 1.5 * density / 160.0));
            bluePaint.setAntiAlias(true);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX1, endY1, bluePaint);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX2, endY2, bluePaint);
            canvas.drawLine(sensitivityIconOriginX, baselineY, sensitivityIconEndX3, endY3, bluePaint);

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
            int walking5RowY = (int) Math.round((double) (canvasHeight + firstGridY) / 2);

            int walking4RowY = walking5RowY - (int) Math.round(binSpacing);
            int walking3RowY = walking5RowY - (int) Math.round(binSpacing * 2.0);
            int walking2RowY = walking5RowY - (int) Math.round(binSpacing * 3.0);
            int walking1RowY = walking5RowY - (int) Math.round(binSpacing * 4.0);
            int running2RowY = walking5RowY - (int) Math.round(binSpacing * 5.0);
            int running1RowY = walking5RowY - (int) Math.round(binSpacing * 6.0);
            int adaptsRowY = walking5RowY - (int) Math.round(binSpacing * 7.0);
            int headingRowY = walking5RowY - (int) Math.round(binSpacing * 8.0);

            // Ordered top to bottom, from the first option row to the bottom row. The selection
            // circles below index into it.
            int[] optionRowYs = new int[]{adaptsRowY, running1RowY, running2RowY, walking1RowY, walking2RowY, walking3RowY, walking4RowY, walking5RowY};

            int optionTextX = labelOffset;

            TextPaint smallerTextPaint = new TextPaint();
            smallerTextPaint.setColor(Color.rgb(51, 51, 51));
            smallerTextPaint.setTextSize(smallerTextSize);
            smallerTextPaint.setAntiAlias(true);
            // A single Rect is reused. Each getTextBounds call overwrites it before its height is
            // read.
            Rect textBounds = new Rect();
            // each text block is vertically centred on its row
            canvas.save();
            // This heading starts at x = textSize and wraps at screenWidth - 2*textSize, leaving a
            // textSize margin on both sides. The option rows below start at labelOffset instead.
            // Widths come from the screenWidth copied at construction, not from canvasWidth.
            StaticLayout staticLayout = new StaticLayout(selectTxt, smallerTextPaint, screenWidth - 2 * textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(selectTxt, 0, selectTxt.length(), textBounds);
            // Vertically centres the wrapped block on its row. The single-line bounds height
            // stands in for each line's height. Example, one line, bounds height 30,
            // smallerTextSize 36: offset = 30/2 + round(30*.165) + (36-30)/2 = 15 + 5 + 3 = 23, so
            // the block starts at headingRowY - 23. Every term uses integer division.
            canvas.translate(textSize, headingRowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(adaptsTxt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(adaptsTxt, 0, adaptsTxt.length(), textBounds);
            canvas.translate(optionTextX, adaptsRowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(running1Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(running1Txt, 0, running1Txt.length(), textBounds);
            canvas.translate(optionTextX, running1RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(running2Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(running2Txt, 0, running2Txt.length(), textBounds);
            canvas.translate(optionTextX, running2RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking1Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(walking1Txt, 0, walking1Txt.length(), textBounds);
            canvas.translate(optionTextX, walking1RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking2Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(walking2Txt, 0, walking2Txt.length(), textBounds);
            canvas.translate(optionTextX, walking2RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking3Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(walking3Txt, 0, walking3Txt.length(), textBounds);
            canvas.translate(optionTextX, walking3RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking4Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(walking4Txt, 0, walking4Txt.length(), textBounds);
            canvas.translate(optionTextX, walking4RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .165) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            staticLayout = new StaticLayout(walking5Txt, smallerTextPaint, screenWidth - optionTextX - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            smallerTextPaint.getTextBounds(walking5Txt, 0, walking5Txt.length(), textBounds);
            // The single-line factor here is .2145 rather than the .165 used on the other rows. A
            // one-line label on the bottom row therefore starts a few pixels higher than the same
            // label on another row.
            canvas.translate(optionTextX, walking5RowY - staticLayout.getLineCount() * textBounds.height() / 2 - ((staticLayout.getLineCount() == 1) ? (int) Math.round((double) textBounds.height() * .21450000000000002) + (smallerTextSize - textBounds.height()) / 2 : (int) Math.round((double) textBounds.height() * .20625000000000002) + staticLayout.getLineCount() * (smallerTextSize - textBounds.height()) / 2));
            staticLayout.draw(canvas);
            canvas.restore();


            // Ring radius is 10 and dot radius 6 in 160-dpi units. At 480 dpi that is 30 px and 18
            // px.
            int ringRadius = (int) Math.round(density * 10.0 / 160);
            int dotRadius = (int) Math.round(density * 6.0 / 160);
            // The x midway between the circles' right edge and labelOffset. Example: centerX 100,
            // ringRadius 30, labelOffset 200 gives 165. The grey strip ends there.
            int greyStripRight = (int) Math.round(.5 * ((double) (centerX + ringRadius) + (double) labelOffset));
            // bluePaint is borrowed for the grey strip, then set back to blue before the circles.
            bluePaint.setColor(Color.rgb(225, 225, 225));
            canvas.drawRect(0, eighthGridY, greyStripRight, canvasHeight, bluePaint);

            bluePaint.setColor(Color.rgb(0, 155, 248));
            canvas.drawLine(0, firstGridY, canvasWidth, firstGridY, gridPaint);
            canvas.drawLine(0, secondGridY, canvasWidth, secondGridY, gridPaint);
            canvas.drawLine(0, thirdGridY, canvasWidth, thirdGridY, gridPaint);
            canvas.drawLine(0, fourthGridY, canvasWidth, fourthGridY, gridPaint);
            canvas.drawLine(0, fifthGridY, canvasWidth, fifthGridY, gridPaint);
            canvas.drawLine(0, sixthGridY, canvasWidth, sixthGridY, gridPaint);
            canvas.drawLine(0, seventhGridY, canvasWidth, seventhGridY, gridPaint);
            canvas.drawLine(0, eighthGridY, canvasWidth, eighthGridY, gridPaint);
            // Only this line uses accentPaint; every other rule uses gridPaint.
            canvas.drawLine(0, ninthGridY, canvasWidth, ninthGridY, accentPaint);


            // The ring uses a thinner stroke, 1.15 times strokeBase, and STROKE style. Style must
            // go back to FILL before the dot is drawn.
            bluePaint.setStyle(Paint.Style.STROKE);
            bluePaint.setStrokeWidth((int) Math.round((double) strokeBase * 1.15 * density / 160.0));
            // selectedSensitivity must be 2 to 9; any other value indexes outside optionRowYs and throws.
            // Value 2 marks the top option row (adaptsRowY) and 9 marks the bottom one
            // (walking5RowY). The selected row gets a blue ring here and a filled dot below.
            canvas.drawCircle(centerX, optionRowYs[selectedSensitivity - 2], ringRadius, bluePaint);
            // "strokeWidth" = circle's border width
            bluePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, optionRowYs[selectedSensitivity - 2], dotRadius, bluePaint);
            // Runs over the same 2..9 range as the array indices 0..7 and draws a plain ring on
            // every row except the selected one, so no row gets two rings.
            for (int a = 2; a <= 9; a++) {
                if (a != selectedSensitivity)
                    canvas.drawCircle(centerX, optionRowYs[a - 2], ringRadius, circlePaint);
            }

            // Example: centerX 100, ringRadius 30 gives 35.
            int leftColumnMidX = (int) Math.round((double) (centerX - ringRadius) / 2); //midway between the left edge and the circles
            int signHalfLength = (int) Math.round((double) ringRadius / 2); //half length of the minus and plus signs
            // Both arrows span one ring diameter around the adaptsRowY row.
            int arrowTopY = adaptsRowY - ringRadius;
            int arrowBottomY = adaptsRowY + ringRadius;
            int leftHorizX = leftColumnMidX - signHalfLength;
            int rightHorizX = leftColumnMidX + signHalfLength;

            // Width and colour are set on every call, so this drawing does not depend on whatever
            // tickPaint held before.
            tickPaint.setStrokeWidth(tickStrokeWidth);
            tickPaint.setColor(Color.rgb(150, 150, 150));
            // Example: leftColumnMidX 35 gives arrowLength 18 and halfArrowLength 9.
            int arrowLength = (int) Math.round((double) leftColumnMidX / 2); //length of diagonal arrow lines
            int halfArrowLength = (int) Math.round((double) arrowLength / 2);

            int downArrowX = leftColumnMidX + arrowLength - halfArrowLength;
            int downArrowLeftX = leftColumnMidX - halfArrowLength;

            // up arrow
            canvas.drawLine(0, arrowTopY + arrowLength, arrowLength, arrowTopY, tickPaint);
            canvas.drawLine(leftColumnMidX, arrowTopY + arrowLength, arrowLength, arrowTopY, tickPaint);
            canvas.drawLine(arrowLength, arrowTopY, arrowLength, arrowBottomY, tickPaint);

            // down arrow
            canvas.drawLine(downArrowLeftX, arrowBottomY - arrowLength, downArrowX, arrowBottomY, tickPaint);
            canvas.drawLine(downArrowX + arrowLength, arrowBottomY - arrowLength, downArrowX, arrowBottomY, tickPaint);
            canvas.drawLine(downArrowX, arrowBottomY, downArrowX, arrowTopY, tickPaint);

            // minus sign
            canvas.drawLine(leftHorizX, running1RowY, rightHorizX, running1RowY, tickPaint);

            // plus sign
            canvas.drawLine(leftHorizX, walking5RowY, rightHorizX, walking5RowY, tickPaint);
            canvas.drawLine(leftColumnMidX, walking5RowY - signHalfLength, leftColumnMidX, walking5RowY + signHalfLength, tickPaint);

            // tickPaint is a shared field. It keeps this doubled width and green colour after the
            // method returns, and later users see that state.
            tickPaint.setStrokeWidth(tickStrokeWidth * 2);
            tickPaint.setColor(Color.rgb(31, 186, 62));

        }


 // 0 = metric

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


        int unitBoxTop, unitBoxBottom, genderBoxTop, genderBoxBottom, heightBoxTop, heightBoxBottom,
                heightValueX, heightWholeX, heightWhole, heightFraction, weightBoxTop, weightBoxBottom,
                weightValueX, weightWholeX, weightWhole, weightDecimal, ageBoxTop, ageBoxBottom, ageX;
        /**
         * Read once when the thread is created, so a later change to MainActivity's dpi values is
         * not seen here.
         */
        double dpiXf = MainActivity.dpiX;
        double dpiYf = MainActivity.dpiY;
        int height, width;
        NumberFormat intFormat, decimalFormat;
        int fntSize;
        double scale;
        int labelX;
        int x1, x2, x3, settingsTitleX, y, y1, y2, y3, settingsTitleY, spacing;
        int ageRowTop, valueTextY, labelTextY, weightRowTop, heightRowTop, genderRowTop, unitRowTop;
        boolean displayUnits;
        int unitBoxLeft, unitBoxRight;
        boolean displayGender, displayHeight, displayWeight, displayAge;

        /**
         * Draws the settings screen and any open popups. It also changes state: while the height
         * or weight popup is open it truncates or snaps profileHeight and profileWeight in place, and every
         * open popup writes its box bounds into the fields.
         */
        public void drawSettingsScreen(Canvas canvas) {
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
            // Values are right-aligned, so their x coordinates (valueRightX, heightValueX, weightValueX,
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

            String genderStringTitle = getContext().getString(R.string.Gender);
            // profileGender 0 shows Male. Any other value shows Female.
            String genderString = (profileGender == 0) ? getContext().getString(R.string.Male) : getContext().getString(R.string.Female);
            String heightStringTitle = getContext().getString(R.string.Height);
            String heightString;
            if (unitSystem == 0) {
                heightString = decimalFormat.format(profileHeight) + " " + getContext().getString(R.string.cm);
            } else {
                // profileHeight is in centimetres, with 30.48 cm per foot and 2.54 cm per inch.
                // Example: 179 cm gives 5 ft and round(70.47 - 60) = 10 in, shown as 5' 10".
                int feet = (int) Math.floor(profileHeight / 30.48);
                int inches = (int) Math.round(profileHeight / 2.54 - (int) Math.floor(profileHeight / 30.48) * 12);
                // rounding up to a full foot
                if (inches == 12) {
                    feet++;
                    inches = 0;
                }
                heightString = intFormat.format(feet) + "' " + intFormat.format(inches) + "\"";
            }
            String weightStringTitle = getContext().getString(R.string.Weight);
            String weightString = (unitSystem == 0) ? decimalFormat.format(profileWeight) + " " + getContext().getString(R.string.kg) :
                    decimalFormat.format(profileWeight / 0.45359237) + " " + getContext().getString(R.string.lb);
            String ageStringTitle = getContext().getString(R.string.Age);
            String ageString = intFormat.format(age);

            // Right edge of every value column, three text heights in from the screen's right
            // edge.
            int valueRightX = width - textSize * 3;

            canvas.drawText(settingsStringTitle, settingsTitleX, settingsTitleY, textPaint2);
            canvas.drawLine(0, ageRowTop, width, ageRowTop, gridPaint);
            canvas.drawText(ageStringTitle, labelX, labelTextY, textPaint2);
            canvas.drawText(ageString, valueRightX, valueTextY, textPaint);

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
            canvas.drawText(weightString, valueRightX, weightValueY, textPaint);
            canvas.drawLine(0, heightRowTop, width, heightRowTop, gridPaint);
            canvas.drawText(heightStringTitle, labelX, heightLabelY, textPaint2);
            canvas.drawText(heightString, valueRightX, heightValueY, textPaint);
            canvas.drawLine(0, genderRowTop, width, genderRowTop, gridPaint);
            canvas.drawText(genderStringTitle, labelX, genderLabelY, textPaint2);
            canvas.drawText(genderString, valueRightX, genderValueY, textPaint);
            canvas.drawLine(0, unitRowTop, width, unitRowTop, accentPaint);
            canvas.drawText(unitsStringTitle, labelX, unitsLabelY, textPaint2);
            canvas.drawText(unitsString, valueRightX, unitsValueY, textPaint);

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
            if (displayUnits) {
                unitBoxTop = unitRowTop;
                // All popups are round(scale * 6) pixels tall. With scale 100 that is 600 px.
                unitBoxBottom = unitBoxTop + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                // (dpiX + dpiY) * 0.003125 is the average dpi over 160, rounded up, then doubled.
                // Example: 320 and 320 dpi give ceil(2) * 2 = 4 px.
                int outlineWidth = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                outlineWidth = outlineWidth * 2;
                boxColorPaint.setStrokeWidth(outlineWidth);
                boxColorPaint.setAntiAlias(true);
                // Three outlines, darkest first, each wider and lower than the last, build a soft
                // shadow around the box. The order matters because later strokes paint over
                // earlier ones.
                canvas.drawRect(unitBoxLeft, unitBoxTop + outlineWidth, unitBoxRight, unitBoxBottom + outlineWidth, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(unitBoxLeft - outlineWidth, unitBoxTop,
                        unitBoxRight + outlineWidth, unitBoxBottom + 2 * outlineWidth,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(unitBoxLeft - 2 * outlineWidth, unitBoxTop - outlineWidth,
                        unitBoxRight + 2 * outlineWidth, unitBoxBottom + 3 * outlineWidth,
                        boxColorPaint);
                // Drawn last with the background paint over the box area, reaching half a stroke
                // past its sides and bottom.
                canvas.drawRect(unitBoxLeft - outlineWidth / 2, unitBoxTop,
                        unitBoxRight + outlineWidth / 2, unitBoxBottom + outlineWidth / 2,
                        backgroundPaint2);

                int textX = unitBoxRight - textSize;
                // The metric line sits at 5/7 of the box height and the imperial line at 2/7, each
                // shifted down by fntSize for the baseline. With a 600 px box these are 429 and
                // 171, plus fntSize.
                int textY = unitBoxTop + (int) Math.round((unitBoxBottom - unitBoxTop) * 0.7142857142857143) + fntSize;
                String unitsKmStringTitle = getContext().getString(R.string.km)
                        + "  " + getContext().getString(R.string.cm)
                        + "  " + getContext().getString(R.string.kg);
                canvas.drawText(unitsKmStringTitle, textX, textY, textPaint);
                textY = unitBoxTop + (int) Math.round((unitBoxBottom - unitBoxTop) * 0.2857142857142857) + fntSize;
                canvas.drawText(getContext().getString(R.string.mi)
                        + "  " + getContext().getString(R.string.in)
                        + "  " + getContext().getString(R.string.lb), textX, textY, textPaint);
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
                int outlineWidth = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                outlineWidth = outlineWidth * 2;
                boxColorPaint.setStrokeWidth(outlineWidth);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, genderBoxTop + outlineWidth, arrowRight, genderBoxBottom + outlineWidth, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - outlineWidth, genderBoxTop,
                        arrowRight + outlineWidth, genderBoxBottom + 2 * outlineWidth,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * outlineWidth, genderBoxTop - outlineWidth,
                        arrowRight + 2 * outlineWidth, genderBoxBottom + 3 * outlineWidth,
                        boxColorPaint);
                canvas.drawRect(labelX - outlineWidth / 2, genderBoxTop,
                        arrowRight + outlineWidth / 2, genderBoxBottom + outlineWidth / 2,
                        backgroundPaint2);

                int textX = arrowRight - textSize;
                yo = genderBoxTop + (int) Math.round((genderBoxBottom - genderBoxTop) * 0.7142857142857143) + fntSize;
                canvas.drawText(getContext().getString(R.string.Male), textX, yo, textPaint);
                yo = genderBoxTop + (int) Math.round((genderBoxBottom - genderBoxTop) * 0.2857142857142857) + fntSize;
                canvas.drawText(getContext().getString(R.string.Female), textX, yo, textPaint);
            }

            if (displayHeight) {
                int boxTop = (heightRowTop + (int) Math.round(scale * 6.0) <= height ? heightRowTop : height - (int) Math.round(scale * 6.0));
                heightBoxTop = boxTop;
                heightBoxBottom = boxTop + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int outlineWidth = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                outlineWidth = outlineWidth * 2;
                boxColorPaint.setStrokeWidth(outlineWidth);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, heightBoxTop + outlineWidth, arrowRight, heightBoxBottom + outlineWidth, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - outlineWidth, heightBoxTop,
                        arrowRight + outlineWidth, heightBoxBottom + 2 * outlineWidth,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * outlineWidth, heightBoxTop - outlineWidth,
                        arrowRight + 2 * outlineWidth, heightBoxBottom + 3 * outlineWidth,
                        boxColorPaint);
                canvas.drawRect(labelX - outlineWidth / 2, heightBoxTop,
                        arrowRight + outlineWidth / 2, heightBoxBottom + outlineWidth / 2,
                        backgroundPaint2);

                heightValueX = valueRightX;
                // The whole part is right-aligned three text heights left of the fractional part.
                heightWholeX = valueRightX - textSize * 3;

                int textY = (int) Math.round((heightBoxTop + heightBoxBottom) / 2.0) + fntSize;

                String heightFeetString;
                String heightInchString;
                int xh1, xh2, xh3, xh4, xh5, xh6;

                if (unitSystem == 0) {
                    // Metric: heightWhole and heightFraction hold whole centimetres and the tenths
                    // digit. The (int) cast truncates, so 175.37 cm becomes 175 and 3, and
                    // profileHeight is written back as 175.3.
                    heightWhole = (int) Math.floor(profileHeight);
                    heightFraction = (int) (profileHeight * 10.0 - heightWhole * 10);
                    profileHeight = heightWhole + heightFraction / 10.0;
                    heightFeetString = intFormat.format(heightWhole) + "  ,";
                    heightInchString = intFormat.format(heightFraction);
                    // xh1 to xh3 span the left number's chevrons, with the tip at xh2. xh4 to xh6
                    // span the right number's, with the tip at xh5. Each chevron is one text
                    // height wide.
                    xh3 = heightWholeX - textSize;
                    xh1 = xh3 - textSize;
                    xh2 = xh3 - (int) Math.round(textSize * 0.5);
                    xh4 = heightValueX + (int) Math.round(textSize * 0.2);
                    xh5 = xh4 - (int) Math.round(textSize * 0.5);
                    xh6 = xh4 - textSize;
                } else {
                    // Imperial: profileHeight is snapped to whole inches and written back in
                    // centimetres, so the stored value matches what is shown. If the inches round
                    // to 12, they carry into the next foot.
                    heightWhole = (int) Math.floor(profileHeight / 30.48);
                    if ((heightFraction = (int) Math.round(profileHeight / 2.54 - (int) Math.floor(profileHeight / 30.48) * 12)) == 12) {
                        heightWhole++;
                        heightFraction = 0;
                    }
                    profileHeight = heightWhole * 30.48 + heightFraction * 2.54;
                    heightFeetString = intFormat.format(heightWhole) + "'  ";
                    heightInchString = intFormat.format(heightFraction) + "\"";
                    xh3 = heightWholeX - (int) Math.round(textSize * 0.4);
                    xh1 = xh3 - textSize;
                    xh2 = xh3 - (int) Math.round(textSize * 0.5);
                    xh4 = heightValueX - (int) Math.round(textSize * 0.1);
                    xh5 = xh4 - (int) Math.round(textSize * 0.5);
                    xh6 = xh4 - textSize;
                }
                canvas.drawText(heightFeetString, heightWholeX, textY, textPaint);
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
                int boxTop = (weightRowTop + (int) Math.round(scale * 6.0) <= height ? weightRowTop : height - (int) Math.round(scale * 6.0));
                weightBoxTop = boxTop;
                weightBoxBottom = boxTop + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int outlineWidth = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                outlineWidth = outlineWidth * 2;
                boxColorPaint.setStrokeWidth(outlineWidth);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, weightBoxTop + outlineWidth, arrowRight, weightBoxBottom + outlineWidth, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - outlineWidth, weightBoxTop,
                        arrowRight + outlineWidth, weightBoxBottom + 2 * outlineWidth,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * outlineWidth, weightBoxTop - outlineWidth,
                        arrowRight + 2 * outlineWidth, weightBoxBottom + 3 * outlineWidth,
                        boxColorPaint);
                canvas.drawRect(labelX - outlineWidth / 2, weightBoxTop,
                        arrowRight + outlineWidth / 2, weightBoxBottom + outlineWidth / 2,
                        backgroundPaint2);

                weightValueX = valueRightX;
                weightWholeX = valueRightX - textSize * 3;

                int textY = (int) Math.round((weightBoxTop + weightBoxBottom) / 2.0) + fntSize;

                String weightKgString;
                long kgOffset;
                if (unitSystem == 0) {
                    // Metric: weightWhole and weightDecimal hold whole kilograms and the truncated
                    // tenths digit. profileWeight is rewritten to that one-decimal value.
                    weightWhole = (int) Math.floor(profileWeight);
                    weightDecimal = (int) (profileWeight * 10.0 - weightWhole * 10);
                    profileWeight = weightWhole + weightDecimal / 10.0;
                    weightKgString = intFormat.format(weightWhole) + "  ,";
                    kgOffset = Math.round(textSize * 0.7);
                } else {
                    // Imperial: weightWhole and weightDecimal hold whole pounds and rounded tenths of
                    // a pound, and a tenths value of 10 carries. Example: 70 kg is 154.32 lb,
                    // giving 154 and 3. profileWeight is written back as 154 * 0.45359237 + 3 *
                    // 0.045359237, about 69.99 kg.
                    weightWhole = (int) Math.floor(profileWeight / 0.45359237);
                    if ((weightDecimal = (int) Math.round(profileWeight * 10.0 / 0.45359237 - weightWhole * 10)) == 10) {
                        weightWhole++;
                        weightDecimal = 0;
                    }
                    profileWeight = weightWhole * 0.45359237 + weightDecimal * 0.045359237;
                    weightKgString = intFormat.format(weightWhole) + "  .";
                    kgOffset = Math.round(textSize * 0.8);
                }
                // The left chevrons start kgOffset left of the whole-number text, which ends in "
                // ," or "  .". kgOffset differs per unit.
                int xw1 = weightWholeX - (int) kgOffset;
                int xw2 = xw1 - textSize;
                int xw3 = xw1 - (int) Math.round(textSize * 0.5);
                int xw4 = weightValueX + (int) Math.round(textSize * 0.2);
                int xw5 = xw4 - textSize;
                int xw6 = xw4 - (int) Math.round(textSize * 0.5);
                String weightDecimalString = intFormat.format(weightDecimal);
                canvas.drawText(weightKgString, weightWholeX, textY, textPaint);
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
                int boxTop = (ageRowTop + (int) Math.round(scale * 6.0) <= height ? ageRowTop : height - (int) Math.round(scale * 6.0));
                ageBoxTop = boxTop;
                ageBoxBottom = boxTop + (int) Math.round(scale * 6.0);

                Paint boxColorPaint = new Paint();
                boxColorPaint.setColor(Color.rgb(150, 150, 150));
                boxColorPaint.setStyle(Paint.Style.STROKE);
                int outlineWidth = (int) Math.ceil((dpiXf + dpiYf) * 0.003125);
                outlineWidth = outlineWidth * 2;
                boxColorPaint.setStrokeWidth(outlineWidth);
                boxColorPaint.setAntiAlias(true);
                canvas.drawRect(labelX, ageBoxTop + outlineWidth, arrowRight, ageBoxBottom + outlineWidth, boxColorPaint);
                boxColorPaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawRect(labelX - outlineWidth, ageBoxTop,
                        arrowRight + outlineWidth, ageBoxBottom + 2 * outlineWidth,
                        boxColorPaint);
                boxColorPaint.setColor(Color.rgb(225, 225, 225));
                canvas.drawRect(labelX - 2 * outlineWidth, ageBoxTop - outlineWidth,
                        arrowRight + 2 * outlineWidth, ageBoxBottom + 3 * outlineWidth,
                        boxColorPaint);
                canvas.drawRect(labelX - outlineWidth / 2, ageBoxTop,
                        arrowRight + outlineWidth / 2, ageBoxBottom + outlineWidth / 2,
                        backgroundPaint2);

                ageX = valueRightX;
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


        int gridEndX;
        int lineStartY;
        int lineEnd1Y;
        int lineEnd2Y;
        int lineEnd3Y;
        int gridStartX;
        int labelX2;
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
        NumberFormat numberFormat;
        double maxValue;
        double minValue;
        int formulaMode;
        int pointCount;
        float[] xValues;
        double dataRange;
        double[] dataValues;
        String averageLabel;
        double minSpan;
        double dailyBmr;
        double speedMph;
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
        boolean showPeak;
        boolean showFarHigh;
        boolean showHigh;
        boolean showMidHigh;
        boolean showAverage;
        boolean showMidLow;
        boolean showLow;
        boolean showFarLow;
        boolean showFloor;
        int plotBaseY;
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
            // up 8 px per unit of binSpacing.
            int summaryCenterY = (int) Math.round((firstGridY + canvasHeight) / 2.0) - (int) Math.round(binSpacing * 8.0);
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
            int labelY7 = seventhGridY + textBaselineOffset;
            int labelY6 = sixthGridY + textBaselineOffset;
            int labelY5 = fifthGridY + textBaselineOffset;
            int labelY4 = fourthGridY + textBaselineOffset;
            int labelY3 = thirdGridY + textBaselineOffset;
            int labelY2 = secondGridY + textBaselineOffset;
            int labelY1 = firstGridY + textBaselineOffset;
            double rangeMax = maxValue;
            double rangeMin = minValue;
            // Eight gridlines give seven equal steps from minValue at firstGridY to maxValue
            // at eighthGridY. For example, 0 to 70 gives labels 0, 10, 20 … 70.
            double valueStep = (rangeMax - rangeMin) / 7.0;
            double val7 = rangeMin + valueStep;
            double val6 = val7 + valueStep;
            double val5 = val6 + valueStep;
            double val4 = val5 + valueStep;
            double val3 = val4 + valueStep;
            // The top label prints maxValue itself rather than the summed steps, so rounding
            // in the additions cannot show there.
            canvas.drawText(numberFormat.format(rangeMax), labelX2, labelY8, paint);
            canvas.drawText(numberFormat.format(val3 + valueStep), labelX2, labelY7, paint);
            canvas.drawText(numberFormat.format(val3), labelX2, labelY6, paint);
            canvas.drawText(numberFormat.format(val4), labelX2, labelY5, paint);
            canvas.drawText(numberFormat.format(val5), labelX2, labelY4, paint);
            canvas.drawText(numberFormat.format(val6), labelX2, labelY3, paint);
            canvas.drawText(numberFormat.format(val7), labelX2, labelY2, paint);
            canvas.drawText(numberFormat.format(minValue), labelX2, labelY1, paint);
            canvas.drawLine(gridStartX, firstGridY, gridEndX, firstGridY, gridPaint);
            canvas.drawLine(gridStartX, secondGridY, gridEndX, secondGridY, gridPaint);
            canvas.drawLine(gridStartX, thirdGridY, gridEndX, thirdGridY, gridPaint);
            canvas.drawLine(gridStartX, fourthGridY, gridEndX, fourthGridY, gridPaint);
            canvas.drawLine(gridStartX, fifthGridY, gridEndX, fifthGridY, gridPaint);
            canvas.drawLine(gridStartX, sixthGridY, gridEndX, sixthGridY, gridPaint);
            canvas.drawLine(gridStartX, seventhGridY, gridEndX, seventhGridY, gridPaint);
            canvas.drawLine(gridStartX, eighthGridY, gridEndX, eighthGridY, gridPaint);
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
            // While minSpan is positive, it bounds the divisor, so a tiny or zero dataRange cannot
            // blow up the scale.
            double maxSpan = Math.max(minSpan, dataRange);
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
            // plotBaseY lands on firstGridY. With firstGridY 800, plotBaseY 10, step 2 and level 60, the
            // result is 900.
            return firstGridY + (level - plotBaseY) * step;
        }

        /**
         * Modes other than 0 and 1 return a flat 1.0. In mode 0, speeds below 3.5 use the gentler
         * slope, so speed 2 gives 2.5326.
         */
        public double metFactor(double speed) {
            return metFactorForMode(speed, formulaMode);
        }

        public double getSpeedMph() {
            // Readings below 0.5 are returned unconverted, as they stand.
            if (movementAmplitude < 0.5) {
                return movementAmplitude;
            }
            // The product frequencySample * currentStepLength is converted from metres per second to miles per
            // hour.
            return 2.236936292 * (frequencySample * currentStepLength);
        }

        /**
         * Weight is converted from kilograms to pounds and height from centimetres to inches.
         * profileGender 0 selects the first coefficient set and any other value the second.
         */
        public double getBmr() {
            if (profileGender == 0) {
                return 6.2 * (2.20462 * profileWeight) + 66.0 + 12.7 * (profileHeight / 2.54) - 6.76 * age;
            }
            return 4.35 * (2.20462 * profileWeight) + 655.1 + 4.7 * (profileHeight / 2.54) - 4.7 * age;
        }

        public double getCaloriesPerHour() {
            // This overwrites speedMph as a side effect of each call.
            speedMph = getSpeedMph();
            // For example, dailyBmr 2400 with a factor of 3 gives 2400 / 24 * 3 = 300.
            return dailyBmr / 24.0 * metFactor(speedMph);
        }


        double signalBaseLow;
        double signalBaseHigh;
        double signalMid;
        double scaleHigh;
        double scaleMid;
        int bufferSize;
        int offsetAbove;
        boolean showCalories;
        boolean showFrequency;
        boolean showVelocity;
        boolean finished;
        Path pathUpper;
        Path pathLower;
        double lastValue2;
        int textOffset;
        int mapHeight;
        int upperPlotHeight;
        float originX2;
        int originY2;
        int originLowerY;
        int windowLength;
        float[] xs;
        float[] upperYs;
        float[] lowerYs;
        double windowRange;
        double scaleLower;
        double ratio;
        double lastHigh;
        double[] historyData;
        double ageFactor;
        double genderFactor;
        long stillSince;
        boolean wasStill;
        boolean stillTimeout;
        long lastMoveTime;
        boolean heldStill;
        boolean initialized;
        int avatarIndex;
        int mode;
        public List<Double> timesList;
        public List<Double> accelXList;
        public List<Double> accelYList;
        public List<Double> accelZList;
        public List<Double> magnitudeList;
        public int sampleIndex;
        public double firstTime;
        public double lastTime;
        public double accelX;
        public double accelY;
        public double accelZ;
        public double accelMagnitude;
        public long frameCounter;
        public double[][] series;
        double[] windowAccel;
        double[] windowStats;
        double minRange;
        double[] rawSamples;
        double[] rawSampleStats;
        double minRangeSignal;
        double calSample;
        double sessionCalories;
        double[] formulaModeBuffer;
        double[] speedBuffer;
        double[] frequencyBuffer;
        double[] stepLengthBuffer;
        double[] calorieRateBuffer;
        int storedSampleCount;
        int decimation;
        long lastNano;
        boolean needsRedraw;
        boolean calibrating;
        boolean locked;
        boolean profileMenuOpen;
        boolean unitsMenuOpen;
        boolean ageMenuOpen;
        boolean weightMenuOpen;
        boolean heightMenuOpen;
        boolean pendingRedraw;
        int offsetA;
        int minBound;
        int sizeY;
        int sizeX;
        int bottomA;
        int offsetC;
        int topA;
        int topB;
        int profileSensitivity;
        double restingCaloriesPerHour;
        int topY2;
        int bottomY;
        int lowerLimit;

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                accelX = event.values[0];
                accelY = event.values[1];
                accelZ = event.values[2];
                accelMagnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

                accelXList.add(accelX);
                accelYList.add(accelY);
                accelZList.add(accelZ);
                magnitudeList.add(accelMagnitude);

                // The first reading only records the start time; processing begins from the second
                // reading.
                if (sampleIndex > 0)
                {
                    // Sensor timestamps are in nanoseconds; this converts them to milliseconds as
                    // a double.
                    lastTime = event.timestamp/1000000.0;
                    timesList.add(lastTime);
                    sampleIndex += 1;

                    // Process every full 231 ms block of samples
                    while (lastTime - firstTime >= 231)
                    {
                        series = interpolateSeries(timesList, accelXList, accelYList, accelZList, magnitudeList);
                        // Must run after interpolateSeries, because it reads column 7 of the
                        // series just built.
                        resetSeries();

                        lastNano = System.nanoTime()/1000000;
                        detection = mMFile.analyzeSeries(series,counter);

                        frequencySample = detection[0];
                        // Written as a negated test so that NaN is also replaced by the 4.5 cap.
                        if (!(frequencySample < 4.5))
                        {
                            frequencySample = 4.5;
                        }
                        movementAmplitude = detection[1];
                        formulaMode = (int)detection[2];
                        currentStepLength = stepLengthFor(frequencySample,formulaMode);
                        calSample = getCaloriesPerHour();
                        // 0.005 is the value movementLevel holds while calibrating, locked, not ready
                        // or not yet moved. Matching it, a stale lastCalMs or !heldStill switches
                        // to the fallback rate.
                        if (System.nanoTime()/1000000-lastCalMs > 500 || !heldStill || movementLevel == 0.005)
                        {
                            restingMode = true;
                        } else
                        {
                            restingMode = false;
                        }
                        if (restingMode)
                        {
                            sessionCalories += restingCaloriesPerHour * 2.31e-3/36.0;
                        } else
                        {
                            // 2.31e-3/36 equals 231 ms divided by 3,600,000 ms per hour, so an
                            // hourly rate is added for one 231 ms block. Example: 360 per hour
                            // adds 0.0231.
                            sessionCalories += calSample * 2.31e-3/36.0;
                        }
                        // Once 2500 entries are stored, all five buffers are halved to 1250 and
                        // the recording stride doubles. The history then never exceeds 2500
                        // entries but covers ever longer spans.
                        if (storedSampleCount >= 2500 && frameCounter % decimation == 0)
                        {
                            halveSamples(formulaModeBuffer);
                            halveSamples(speedBuffer);
                            halveSamples(frequencyBuffer);
                            halveSamples(stepLengthBuffer);
                            halveSamples(calorieRateBuffer);
                            storedSampleCount = 1250;
                            decimation *= 2;
                            // After the halving that brings the stride to 64 or more, every later
                            // halving calls openPlayStore as well.
                            if (decimation >= 64)
                            {
                                mApp.openPlayStore();
                            }
                            recordSample();
                            storedSampleCount += 1;
                        } else if (storedSampleCount < 2500 && frameCounter % decimation == 0)
                        {
                            recordSample();
                            storedSampleCount += 1;
                        }
                        frameCounter += 1;
                        if (frameIndex != 0 && (!restingMode || frameIndex >= 26))
                        {
                            if (!fallen && !levelFinished)
                            {
                                // x advances trackWidth/330 per recorded block from trackStartX.
                                bufferX[bufferIndex] = (float) (bufferIndex * (trackWidth / 330.0)) + trackStartX;
                                bufferY[bufferIndex] = selectLaneY();
                                bufferIndex += 1;
                            }
                        } else
                        {
                            // The trace is cleared while frameIndex is 0, or during fallback mode
                            // before frameIndex reaches 26.
                            bufferX = new float[bufferSize];
                            bufferY = new float[bufferSize];
                            bufferIndex = 0;
                        }
                        if (levelStrides <= 2 && levelStrides >= 1)
                        {
                            boolean condA = movementAmplitude < 0.5 && detection[4] > 2;
                            if (!condA
                                && ((counter >= 20 && detection[3] < 0 || counter <= 6 && detection[3] > 0 || counter == 0 && detection[3] == 0) && mMFile.sectorDistance(0, counter) == detection[4]
                                || counter < 20 && counter > 6 && (counter == 13 && detection[3] == 0 || counter < 13 && detection[3] < 0 || counter > 13 && detection[3] > 0) && mMFile.sectorDistance(13, counter) == detection[4]))
                            {
                                double[] correction = pickCorrection(counter);
                                detection[3] = correction[0];
                                detection[4] = correction[1];
                            }
                            if (detection[4] > 3 && phaseCorrectionMs < 0 && detection[3] > 0 && frequencySample > 1.599 && movementAmplitude > 0.9243
                                && (detection[4] == 6.0
                                && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * .5
                                || detection[4] == 5.0
                                && (mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * .51455 || frequencySample > 1.951 && movementAmplitude > 1.7493 && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * .50505)
                                || detection[4] == 4.0 && (mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * .53745 || frequencySample > 1.951 && movementAmplitude > 1.7493 && mMFile.bandLevels[2] > (mMFile.bandLevels[0] + mMFile.bandLevels[1]) * .50505)))
                            {
                                // Flips the sign and scales the offset by class: 6 by -3, 5 by -4,
                                // 4 by -5.
                                if (detection[4]==6) {
                                    detection[3] *= -3;
                                } else if (detection[4]==5) {
                                    detection[3] *= -4;
                                } else
                                {
                                    detection[3] *= -5;
                                }
                            }
                        } else
                        {
                            if (detection[6] != 0)
                            {
                                if (detection[6] > 0)
                                {
                                    if (counter < 3)
                                    {
                                        detection[3] = detection[3] * (-2);
                                    } else
                                    {
                                        detection[3] = detection[3] * (-3);
                                    }
                                } else
                                {
                                    detection[3] = detection[3] * (-6);
                                }
                            }
                        }
                        // The cast truncates toward zero, so fractional offsets below 1 in
                        // magnitude add nothing to lastTickMs.
                        phaseCorrectionMs = (int)detection[3];
                        lastClass = (int)detection[4];
                        // When threshold is above 0.12 none of these branches runs, and
                        // movementThreshold keeps its previous value. The middle branch yields about
                        // 0.136 to 0.339.
                        if (threshold <= 0.12 && movementAmplitude > 1.0)
                        {
                            movementThreshold = 0.33;
                        } else if (threshold <=0.12 && movementAmplitude > 0.4)
                        {
                            movementThreshold = movementAmplitude/2.95;
                        } else if (threshold <= 0.12)
                        {
                            movementThreshold = threshold;
                        }
                        if (calibrating || !ready || locked)
                        {
                            movementLevel = 0.005;
                        } else
                        {
                            movementLevel = estimateLevel();
                        }
                        if (totalStrides == 0)
                        {
                            if (!wasStill)
                            {
                                wasStill = true;
                                stillSince = System.nanoTime() / 1000000;
                                lastMoveTime = stillSince;
                            }
                            // stillTimeout is set once 2150 ms have passed since the first still
                            // tick, and stays set.
                            if (!stillTimeout && System.nanoTime()/1000000 - stillSince > 2150)
                            {
                                stillTimeout = true;
                            }
                            // heldStill latches: once checkStall has returned true, this block
                            // never resets it.
                            if (!heldStill && !checkStall())
                            {
                                heldStill = false;
                                movementLevel = 0.005;
                            } else
                            {
                                heldStill = true;
                            }
                            // Runs at most once. It overwrites history entries 0..120 with the
                            // entry at 121, so older samples no longer differ from it.
                            if (!initialized && stillTimeout && heldStill)
                            {
                                initialized = true;
                                showingIntro = false;
                                movementLevel = 0.005;
                                double fillX = mMFile.historyX[121];
                                double fillY = mMFile.historyY[121];
                                double fillZ = mMFile.historyZ[121];
                                double fillMagnitude = mMFile.historyMagnitude[121];
                                for (int i = 0; i < 121; i++)
                                {
                                    mMFile.historyX[i] = fillX;
                                    mMFile.historyY[i] = fillY;
                                    mMFile.historyZ[i] = fillZ;
                                    mMFile.historyMagnitude[i] = fillMagnitude;
                                }
                            }
                        }
                        lastTickMs += phaseCorrectionMs;
                        // Takes the newest windowLength magnitudes. This assumes a 186-entry
                        // history and windowLength of at most 186.
                        System.arraycopy(mMFile.historyMagnitude, 186-windowLength, windowAccel, 0, windowLength);
                        windowStats = getMinMaxRange(windowAccel);
                        signalBaseLow = windowStats[0];
                        windowRange = windowStats[2];
                        // Flooring the range at minRange keeps a nearly flat signal from being
                        // stretched across the whole height.
                        scaleLower = mapHeight / Math.max(minRange, windowRange);
                        signalBaseHigh = windowRange < minRange ? signalBaseLow + minRange : windowStats[1];
                        signalMid = (signalBaseHigh + signalBaseLow) * 0.5;

                        // All path and marker fields are rewritten under the holder lock. Code
                        // taking the same lock never sees a half-built frame.
                        synchronized (surfaceHolder)
                        {
                            // Shifts the window left by one; the newest value always goes in the
                            // last slot.
                            System.arraycopy(rawSamples, 1, rawSamples, 0, windowLength - 1);
                            if (showCalories)
                            {
                                rawSamples[windowLength - 1] = restingMode ? restingCaloriesPerHour : calSample;
                            }
                            else if (showFrequency)
                            {
                                rawSamples[windowLength - 1] = restingMode ? 0 : frequencySample;
                            }
                            else if (showVelocity)
                            {
                                if (unitSystem == 0)
                                {
                                    // Multiplies by 1.609344 (kilometres per mile) for unitSystem
                                    // 0.
                                    rawSamples[windowLength - 1] = restingMode ? 0 : speedMph * 1.609344;
                                }
                                else
                                {
                                    rawSamples[windowLength - 1] = restingMode ? 0 : speedMph;
                                }
                            }
                            else
                            {
                                if (unitSystem == 0)
                                {
                                    rawSamples[windowLength - 1] = restingMode ? 0 : currentStepLength * 100;
                                }
                                else
                                {
                                    // 39.370078 is inches per metre; unitSystem 0 uses *100
                                    // instead.
                                    rawSamples[windowLength - 1] = restingMode ? 0 : currentStepLength * 39.370078;
                                }
                            }

                            rawSampleStats = getMinMaxRange(rawSamples);
                            lastHigh = rawSampleStats[1];
                            // Pixels per unit, with the divisor floored at minRangeSignal so small
                            // values do not fill the plot.
                            ratio = upperPlotHeight / Math.max(minRangeSignal, lastHigh);
                            lastValue2 = rawSamples[windowLength - 1];
                            scaleHigh = lastHigh < minRangeSignal ? minRangeSignal : lastHigh;
                            scaleMid = (scaleHigh + 0.0) * 0.5;

                            pathUpper = new Path();
                            pathLower = new Path();
                            pathUpper.moveTo(originX2, originY2);
                            pathLower.moveTo(originX2, originLowerY);
                            for (int j = 0; j < windowLength; ++j)
                            {
                                double sampleValue = rawSamples[j];
                                // Screen y grows downward, so larger values are drawn higher above
                                // the origin.
                                upperYs[j] = originY2 - (float)(ratio * sampleValue);
                                lowerYs[j] = originLowerY - (float)(scaleLower * (windowAccel[j] - signalBaseLow));
                                pathUpper.lineTo(xs[j], upperYs[j]);
                                pathLower.lineTo(xs[j], lowerYs[j]);
                            }

                            topY2 = (int) upperYs[windowLength-1]+textOffset;
                            bottomY = topY2 - textSize;
                            lowerLimit = topY2 + offsetAbove;
                            // Closing back along the baseline turns each line into a fillable
                            // area.
                            pathUpper.lineTo(xs[windowLength-1], originY2);
                            pathUpper.lineTo(originX2, originY2);
                            pathUpper.close();
                            pathLower.lineTo(xs[windowLength-1], originLowerY);
                            pathLower.lineTo(originX2, originLowerY);
                            pathLower.close();

                            int s1 = sizeY;
                            double inc = movementLevel / 2;
                            int f = 2;
                            int s2 = sizeX;
                            double s3 = inc * s2;
                            int s5 = (int) Math.round(s3);
                            double speedMarkerY;
                            // Marker y = sizeY minus half of movementLevel times sizeX, clamped to
                            // [minBound, sizeY]. Example: movementLevel 0.4, sizeX 500, sizeY 800
                            // gives 700.
                            int i = s1 - s5;
                            int stepMarkerY = Math.max(minBound, Math.min(i, sizeY));
                            bottomA = stepMarkerY - offsetA;
                            int s6 = sizeY;
                            inc = movementThreshold / f;
                            int l = sizeX;
                            inc = inc * l;
                            l = sizeY;
                            s5 = (int) Math.round(inc);
                            speedMarkerY = Math.min(s6 - s5, l);
                            topA = (int) Math.max(minBound, speedMarkerY);
                            topB = topA + offsetC;
                        }
                        // Keeps the last 18 clamped frequencies, about 4.2 s of 231 ms blocks, for
                        // meanFrequency.
                        System.arraycopy(historyData, 1, historyData, 0, 17);
                        historyData[17] = frequencySample;
                        meanFrequency = mMFile.average(historyData);
                        // Period derived from frequency. Example: 2.0 gives 1000.
                        int newPeriod = (int)(2000.0 / frequencySample);
                        int oldPeriod = lastInterval;
                        if (newPeriod != oldPeriod)
                        {
                            long nowTime = System.nanoTime() / 1000000;
                            int j = phaseCorrectionMs;
                            // The jump is applied once more only for a positive offset while the
                            // period grows and these detection bounds hold.
                            if (j > 0 && newPeriod > oldPeriod &&
                                detection[4] > 3 && detection[5] < .2 &&
                                detection[5] >= 0.12 && detection[6] == 0)
                            {
                                lastTickMs += j;
                            }
                            // Re-phases the tick when the period changes, keeping the same
                            // fraction of the cycle. Example: old period 1000 with 1250 ms elapsed
                            // is 25% in; a new period of 800 gives posit 200000, so lastTickMs
                            // becomes now minus 200, again 25% in.
                            double posit = newPeriod * ((nowTime - lastTickMs) % oldPeriod);
                            lastTickMs = nowTime - (int) (posit / oldPeriod);
                            lastInterval = newPeriod;
                        }
                    }
                } else
                {
                    firstTime = event.timestamp/1000000.0;
                    timesList.add(firstTime);
                    sampleIndex += 1;
                }
            }
        }

        // Closes the stride under way when stepping stops: past its middle it counts as half.
        public double addPartialStride(double levelStrides, int counter)
        {
            return counter > 12 ? levelStrides + 0.5 : levelStrides;
        }

        // Movement level of the newest second: the mean amplitude while a cadence is found, a
        // tenth of it for movement without one.
        public double estimateLevel()
        {
            double level = mMFile.average(mMFile.sensorAverages);
            return frequencySample > 0 ? level : level * 0.1;
        }

        // Stores the newest block at storedSampleCount of the five history buffers.
        public void recordSample()
        {
            speedBuffer[storedSampleCount] = speedMph;
            frequencyBuffer[storedSampleCount] = frequencySample;
            formulaModeBuffer[storedSampleCount] = formulaMode;
            calorieRateBuffer[storedSampleCount] = restingMode ? restingCaloriesPerHour : calSample;
            stepLengthBuffer[storedSampleCount] = currentStepLength;
        }

        // Averages neighbouring pairs into the first 1250 entries and clears the rest.
        public void halveSamples(double[] samples)
        {
            for (int i = 0; i < 1250; i++)
            {
                samples[i] = (samples[2 * i] + samples[2 * i + 1]) / 2;
            }
            for (int i = 1250; i < samples.length; i++)
            {
                samples[i] = 0;
            }
        }

        public double[] pickCorrection(int cycleSector)
        {
            double frequency = mMFile.bandLevels[2] * 0.9775171065493645;

            // Window length shrinks as bandLevels[2] grows, clamped to 18..186. Example:
            // frequency 1.0 gives 799.8/6.105, so count = 131.
            int count = (int)(1/frequency*4.3*186/6.105);
            if (count > 186) count = 186;
            else if (count < 18 ) count = 18;

            double[] window = new double[count];
            System.arraycopy(mMFile.historyMagnitude, 186 - count, window, 0, count);
            int samplesSincePeak, j, oppositeDistance, wrappedBehind;
            int position = mMFile.peakIndex(window, 0, count);

            samplesSincePeak = (count-1)-position;

            // (int)(2000/frequency) is an int, so /26 is integer division and sectorMs is truncated.
            // Example: frequency 1.0 gives 2000/26 = 76.
            double sectorMs = (int)(2000/frequency)/26;
            // Maps the peak's distance from the newest sample onto one of 26 sectors, 0..25.
            int peakSector = (int)(samplesSincePeak * (33/sectorMs)) % 26;

            // Moves to the opposite half of the 26 sectors when sectorDistance there is below 7.
            if (peakSector < 13)
            {
                j = peakSector + 13;
                oppositeDistance = mMFile.sectorDistance(j, cycleSector);
                if (oppositeDistance < 7) peakSector = j;
            } else if (peakSector >= 13)
            {
                j = peakSector - 13;
                oppositeDistance = mMFile.sectorDistance(j, cycleSector);
                if (oppositeDistance < 7) peakSector = j;
            }
            j = mMFile.sectorDistance(peakSector, cycleSector);
            wrappedBehind = 0;
            // Treats the 26 sectors as circular. When cycleSector is near 0 and peakSector near 25,
            // wrappedBehind marks peakSector as behind cycleSector across the wrap.
            if (cycleSector<peakSector)
            {
                if (cycleSector == 0 && peakSector >= 20) wrappedBehind = 1;
                else if (cycleSector <= 1 && peakSector >= 21) wrappedBehind = 1;
                else if (cycleSector <= 2 && peakSector >= 22) wrappedBehind = 1;
                else if (cycleSector <= 3 && peakSector >= 23) wrappedBehind = 1;
                else if (cycleSector <= 4 && peakSector >= 24) wrappedBehind = 1;
                else if (cycleSector <= 5 && peakSector == 25) wrappedBehind = 1;
            }
            // Result sign: 0 when on sector, negative when peakSector is ahead (including wrap
            // cases), otherwise half the magnitude.
            if (cycleSector == peakSector)
            {
                sectorMs = 0;
            } else if (cycleSector<peakSector && wrappedBehind == 0 || cycleSector>=20 && peakSector==0 || cycleSector>=21 && peakSector<=1 || cycleSector>=22 && peakSector<=2 || cycleSector>=23 && peakSector<=3 || cycleSector>=24 && peakSector<=4 || cycleSector==25 && peakSector<=5)
            {
                sectorMs = -sectorMs;
            } else
            {
                sectorMs = sectorMs / 2.0;
            }
            double[] corrections = new double[2];
            corrections[0] = sectorMs;
            corrections[1] = j;
            return corrections;
        }

        public boolean checkStall()
        {
            // Uses the 16 newest entries, 170..185, of the history.
            double[] recent = new double[16];
            System.arraycopy(mMFile.historyMagnitude, 170, recent, 0, recent.length);
            if (mMFile.average(recent) >= threshold)
            {
                lastMoveTime = System.nanoTime()/1000000;
            } else if (System.nanoTime()/1000000 - lastMoveTime > 2150)
            {
                return true;
            }
            return false;
        }

        public void resetSeries()
        {
            // Keeps the interpolated point at firstTime + 231 as the new start, plus the newest
            // raw reading. The next block then interpolates from the exact grid point.
            double nextTime = series[0][7];
            double accelX7 = series[1][7];
            double accelY7 = series[2][7];
            double accelZ7 = series[3][7];
            double magnitude7 = series[4][7];
            double accelXNew = accelX;
            double accelYNew = accelY;
            double accelZNew = accelZ;
            double magnitudeNew = accelMagnitude;
            double lastTimeValue = lastTime;

            timesList.clear();
            accelXList.clear();
            accelYList.clear();
            accelZList.clear();
            magnitudeList.clear();

            timesList.add(nextTime);
            accelXList.add(accelX7);
            accelYList.add(accelY7);
            accelZList.add(accelZ7);
            magnitudeList.add(magnitude7);

            timesList.add(lastTimeValue);
            accelXList.add(accelXNew);
            accelYList.add(accelYNew);
            accelZList.add(accelZNew);
            magnitudeList.add(magnitudeNew);

            // Two points are now stored, so later events take the normal branch.
            sampleIndex = 2;
            firstTime = nextTime;
        }

        // Resamples the readings onto a fixed 33 ms grid by linear interpolation
        public double[][] interpolateSeries(
            List<Double> times,
            List<Double> accelX,
            List<Double> accelY,
            List<Double> accelZ,
            List<Double> magnitude
        ) {
            double[] t0 = toDoubleArray(times);
            double[] x0 = toDoubleArray(accelX);
            double[] y0 = toDoubleArray(accelY);
            double[] z0 = toDoubleArray(accelZ);
            double[] m0 = toDoubleArray(magnitude);

            int intervalMs = 33;
            int points = 8;

            double startTime = t0[0];
            double[] timeArray = new double[points];
            double[] xInterp = new double[points];
            double[] yInterp = new double[points];
            double[] zInterp = new double[points];
            double[] magInterp = new double[points];

            // Index 0 is never written, so column 0 of every returned row stays 0.0. Only columns
            // 1 to 7 carry data.
            for (int idx = 1; idx < points; ++idx)
            {
                double targetTime = startTime + idx * intervalMs;
                int lower = 0;
                int upper = 1;
                // Stays in bounds only while the last stored time is at least startTime + 231. The
                // caller's loop condition guarantees this.
                while (t0[upper] < targetTime)
                {
                    lower = upper;
                    ++upper;
                }
                double range = t0[upper] - t0[lower];
                double offset = targetTime - t0[lower];

                xInterp[idx] = x0[lower] + (offset / range) * (x0[upper] - x0[lower]);
                yInterp[idx] = y0[lower] + (offset / range) * (y0[upper] - y0[lower]);
                zInterp[idx] = z0[lower] + (offset / range) * (z0[upper] - z0[lower]);
                magInterp[idx] = m0[lower] + (offset / range) * (m0[upper] - m0[lower]);
                timeArray[idx] = targetTime;
            }

            return new double[][] { timeArray, xInterp, yInterp, zInterp, magInterp };
        }

        public double[] toDoubleArray(List<Double> list)
        {
            double[] array = new double[list.size()];
            int idx = 0;
            while (idx < array.length)
            {
                array[idx] = list.get(idx);
                idx++;
            }
            return array;
        }

        public void saveProfile()
        {
            try
            {
                FileWriter writer;
                File outDir = mContext.getFilesDir();
                if (!outDir.exists())
                {
                    outDir.mkdirs();
                }
                File profileFile = new File(outDir, "profile.txt");
                // Deleting first makes the append-mode writer produce a file holding only the
                // latest line.
                if (profileFile.exists())
                {
                    profileFile.delete();
                }
                writer = new FileWriter(profileFile, true);
                NumberFormat nf = NumberFormat.getNumberInstance(new Locale("en", "US"));
                nf.setGroupingUsed(true);
                nf.setRoundingMode(RoundingMode.HALF_UP);
                nf.setMaximumFractionDigits(1);
                // NumberFormat drops high-order integer digits beyond 3, so profileHeight and profileWeight
                // must stay below 1000. With at most 3 digits, grouping separators never appear.
                nf.setMaximumIntegerDigits(3);
                // Field order: unitSystem, profileGender, profileHeight, profileWeight, age, profileSensitivity, mode,
                // avatarIndex.
                writer.write(unitSystem + "," + profileGender + "," + nf.format(profileHeight) + "," + nf.format(profileWeight) + "," + age + "," + profileSensitivity + "," + mode +","+avatarIndex);
                writer.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            updateProfileValues();
            // Menu and state flags change under the holder lock, with ready set last within the
            // block.
            synchronized(surfaceHolder)
            {
                needsRedraw = pendingRedraw;
                leaveLockedState();
                ready = true;
                finished = false;
                profileMenuOpen = false;
                unitsMenuOpen = false;
                ageMenuOpen = false;
                weightMenuOpen = false;
                heightMenuOpen = false;
            }
        }

        // Values derived from the profile: the rates and the nominal step length.
        public void updateProfileValues()
        {
            genderFactor = pickGenderFactor(profileGender);
            dailyBmr = getBmr();
            // Hourly rate rounded to 5 decimals. Example: dailyBmr 1680 gives 70 * 1.07663 =
            // 75.3641.
            int cal = (int) Math.round(dailyBmr / 24 * 1.07663 * 100_000);
            restingCaloriesPerHour = (double)cal / 100_000;
            ageFactor = lookupAgeFactor(age);
            nominalStepLength = ageFactor * profileHeight * genderFactor * 3.423875827436658E-4;
        }


        float savedStrokeWidth;
        int barWidth;
        Paint labelPaint;
        boolean resetPending;
        boolean profileSaving;
        boolean avatarPending;
        Paint strokePaint;
        Paint backgroundPaint;
        Bitmap avatarBitmap;
        boolean hasAvatar;
        boolean isAvatarSmall;
        int avatarIndexTemp;
        Paint gridPaint2;
        Paint axisPaint;
        Paint warningPaint;
        boolean savedFlag;
        boolean resumeFlag;
        boolean gridDrawn;
        boolean dataLoaded;
        double[] frequencyBins;
        double[] calorieRateBins;
        double[] stepLengthBins;
        double[] speedBins;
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
        TextPaint textPaint2;
        Calendar selectedCalendar;
        boolean[] dayHasFile;
        int dayOfMonth;
        int monthIndex;
        int yearValue;
        boolean datePicked;
        boolean dateCleared;
        List<String> fileNames;
        int fileCount;
        int fileIndex;
        int baseIndex;
        int selectedIndex;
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
                warningPaint.setStrokeWidth(barWidth * 2);
                backgroundPaint2.setStrokeWidth(axisStrokeWidth);
                backgroundPaint2.setColor(Color.rgb(250,250,250));
                backgroundPaint.setColor(Color.rgb(52,59,69));
                textPaint2.setColor(Color.rgb(250, 250, 250));

                needsRedraw = statsSavedFlag;
                leaveLockedState();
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
                resetFlag9 = false;

                datePicked = false;
                dateCleared = false;
                // The file list, counters and curves are emptied and dataLoaded is cleared, so the
                // next use has to load them again.
                fileNames = new ArrayList<>();
                fileCount = 0;
                fileIndex = 0;
                baseIndex = 0;
                selectedIndex = 0;

                frequencyBins = null;
                calorieRateBins = null;
                stepLengthBins = null;
                speedBins = null;
                dataLoaded = false;
            }
        }

        // Maps the selected lap setting to its speed factor.
        public void applySensitivity(){
            int selectedLapCounts = profileSensitivity;

            if (selectedLapCounts == 2){
                // Only a lap count of 2 turns adaptiveMode on. Lap count 7 has the same threshold but
                // leaves adaptiveMode off.
                adaptiveMode = true;
                threshold = 0.5;
            }
            else if (selectedLapCounts == 3){
                adaptiveMode = false;
                threshold = 1.5;
            }
            else if (selectedLapCounts == 4){
                adaptiveMode = false;
                threshold = 1.25;
            }
            else if (selectedLapCounts == 5){
                adaptiveMode = false;
                threshold = 1.0;
            }
            else if (selectedLapCounts == 6){
                adaptiveMode = false;
                threshold = 0.75;
            }

            else if (selectedLapCounts == 7){
                adaptiveMode = false;
                threshold = 0.50;
            }
            else if (selectedLapCounts == 8){
                adaptiveMode = false;
                threshold = 0.12;
            }
            else if (selectedLapCounts == 9){
                adaptiveMode = false;
                threshold = 0.10;
            }

            // Lap counts outside 2 to 9 match no branch. For those, threshold, adaptiveMode and
            // movementThreshold keep whatever an earlier call left.
            movementThreshold = threshold;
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
                    double minSizeDouble = minSize;
                    rounded = Math.round(minSizeDouble * 0.25);
                }
                result = (int) rounded;
            }
            return result;
        }

        public String[] buildDateTimeParts() {


            Date today = new GregorianCalendar().getTime();
            Date dateAndTime = today;


            boolean recordingSelected = false;

            if(datePicked && !dateCleared){
                GregorianCalendar calendar = new GregorianCalendar();
                // Calendar months are zero-based, so monthIndex 0 is January. Fields not set here
                // keep the current time of day.
                calendar.set(yearValue, monthIndex, dayOfMonth);
                dateAndTime = calendar.getTime();
            }

            else if((datePicked && dateCleared && selectedIndex >= 1) || (!datePicked && selectedIndex >= 1)){

                // Only entries from index 1 up to, but not including, size - 6 take their time
                // from the file. The last six entries and entry 0 keep the current time.
                if (selectedIndex < (fileNames.size() - 6)) {
                    recordingSelected = true;
                }

            }else recordingSelected = false;

            // A picked date also takes its time from the selected file, when a file is selected;
            // a picked date's list has no time label, so its files start at entry 0.
            boolean useFileTime = recordingSelected || (datePicked && !dateCleared && selectedIndex < fileNames.size() - 6);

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

            // The picked date is the base only while it is datePicked and not cleared. Otherwise
            // counting starts from today.
            if(datePicked && !dateCleared){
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
                if (maxValue >= 1000) {
                    numberFormat.setMaximumFractionDigits(0);
                }
                else {
                    numberFormat.setMaximumFractionDigits(1);
                }

            }
        }

        // Marks which days of the selected month have saved files; today counts when it is in that month.
        public void markDaysWithFiles() {

            String yearText = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(selectedCalendar.getTime());
            // Characters 5 and 6 of "yyyy_MM_dd_HH_mm_ss" are the two-digit month, so files live
            // under filesDir/<year>/<month>.
            String monthText = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(selectedCalendar.getTime()).substring(5, 7);
            String path = mContext.getFilesDir() + File.separator + yearText + File.separator + monthText;

            File monthDir = new File (path);

            if (!monthDir.exists()){
                // The array always has 31 slots, whatever the month length. Index d - 1 stands for
                // day d.
                dayHasFile = new boolean[31];
            }

            else {

                String [] fileNames = monthDir.list();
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

                    String todayYearCheck = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(new GregorianCalendar().getTime());
                    String selectedYearCheck = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(selectedCalendar.getTime());

                    // Today is marked even without a file of its own, but only when the selected
                    // folder exists and is not empty. An empty or missing folder leaves every day
                    // false.
                    if (todayYearCheck.equals(selectedYearCheck)){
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

        public String formatFileName(String storedName) {

            String displayName = storedName;

            // Names are returned unchanged in three cases: the last six entries, the first entry
            // when no date is picked, and any name not ending in ".zip".
            if(fileIndex >= fileCount - 6 || (fileIndex == 0 && (!datePicked || dateCleared))) {
                displayName = storedName;
            }

            else if(storedName.endsWith(".zip")) {

                Date date = parseFileTime(storedName);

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
                    displayName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(storedName.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

                else if(foundYearFirst){
                    DateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                    displayName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(storedName.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }
                else if(foundMonthFirst) {
                    DateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en","US"));
                    displayName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(storedName.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

                else {
                    DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
                    displayName = sdf.format(date) + "    " + NumberFormat.getNumberInstance().format(Integer.parseInt(storedName.substring(12, 15))) + " " + getContext().getString(R.string.Minutes);
                }

            }
            return displayName;
        }

        public void saveProfile2() {
            try {
                File filesDir = mContext.getFilesDir();
                if(!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                String fileName = "profile.txt";
                File profileFile = new File(filesDir, fileName);

                // The old file is deleted first, so the append-mode writer below starts from an
                // empty file and always replaces the profile.
                if(profileFile.exists()){
                    profileFile.delete();
                }

                FileWriter writer = new FileWriter(profileFile, true);
                NumberFormat nf = NumberFormat.getNumberInstance(new Locale("en", "US"));
                nf.setGroupingUsed(true);
                nf.setRoundingMode(RoundingMode.HALF_UP);
                nf.setMaximumFractionDigits(1);
                // With at most three integer digits, grouping never adds a comma that would clash
                // with the field separator. Higher digits are dropped, though: 1234.5 is written
                // as "234.5". HALF_UP with one decimal writes 12.25 as "12.3".
                nf.setMaximumIntegerDigits(3);
                // The field order here is the layout of profile.txt: unit system, profileGender,
                // profileHeight, profileWeight, age, lap count, mode, avatar index.
                String profileString = unitSystem + "," + profileGender + "," + nf.format(profileHeight) + "," + nf.format(profileWeight) + "," + age + "," + profileSensitivity + "," + mode + "," + avatarIndex;
                writer.write(profileString);
                writer.close();

            }
            catch(Exception e){
                e.printStackTrace();
            }
            // This step and the state reset below run even when writing the file failed, because
            // the catch only prints the error.
            applySensitivity();
            synchronized (surfaceHolder) {
                needsRedraw = savedFlag;
                leaveLockedState();
                ready = true;
                profileSaving = false;
            }
        }

        public void cancelAvatar() {
            synchronized (surfaceHolder) {
                needsRedraw = resumeFlag;
                leaveLockedState();
                ready = true;
                avatarPending = false;
                gridDrawn = true;
            }
        }

        public void loadAvatar() {
            synchronized (surfaceHolder) {
                needsRedraw = resumeFlag;
                leaveLockedState();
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
                    avatarStream.close();
                }
                catch(IOException ioe) {ioe.printStackTrace();}
            }
        }


        String fileName;
        String calYear;
        String calMonth;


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
                    for (String name: dirList) {
                        if (name.startsWith(day)) {
                            fileNames.add(name);
                        }
                    }
                    // Names begin with fixed-width day and time fields, so sorting and then
                    // reversing puts the latest recording first.
                    Collections.sort(fileNames);
                    Collections.reverse(fileNames);
                    String timeLabel=getTimeText();
                    // Index 0 holds the current label, the recordings follow, and the six period
                    // entries come last in the order below.
                    fileNames.add(0, timeLabel);
                    String[] periodLabels={mBView.this.getContext().getString(R.string.Today),
                            mBView.this.getContext().getString(R.string.a1week),
                            mBView.this.getContext().getString(R.string.a1month),
                            mBView.this.getContext().getString(R.string.a3months),
                            mBView.this.getContext().getString(R.string.a1year),
                            mBView.this.getContext().getString(R.string.a30months)};
                    for (int t = 0; t < 6; t++) {
                        fileNames.add(periodLabels[t]);
                    }
                }
            }
        }


        boolean rtlLayout;
        String rangeLabel;
        double periodCalories, periodSteps, periodDistance, binWidth, periodSeconds;
        float selectionY;
        double[] periodStats;
        long startNanos;
        int precision;


                public void openSelectedEntry() {
                    double pos =  selectionY- eighthGridY;

                    // index of the selected list entry
                    int jj = (int) Math.floor((pos) / binSpacing) + 2;
                    // Row 1 with tracking off or the date cleared replots the buffered data.
                    // Otherwise this row falls through to the branches below.
                    if (jj == 2 && baseIndex== 0 && (!datePicked || dateCleared)) {
                        selectedIndex = 0;
                        plotBufferedData("cal");
                        labels = buildDateTimeParts();
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        // Totals of 1000 or more are shown without decimals, smaller ones with
                        // one.
                        numberFormat.setMaximumFractionDigits(maxValue >= 1000 ? 0 : 1);
                        chartHidden = false;
                        resetFlag2 = true;
                    } else if (baseIndex + (jj - 1) > fileCount) {

                    } else if (baseIndex + (jj - 1) == fileCount) {
                        // The five period branches differ only in day count, mode, range start and
                        // label. The range includes today, so 900 days starts 899 days ago.
                        // precision is 6 here, so the ActivityAverage label is always the one
                        // built.
                        displayMode = 7;
                        rtlLayout = isRtl();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 900, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.MonthlyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = buildDateForDaysAgo(899);
                        // loadDailyStats must return at least five values: four starting offsets
                        // here and the average in index 4.
                        periodSeconds = periodStats[0];
                        periodCalories = periodStats[1];
                        periodSteps = periodStats[2];
                        periodDistance = periodStats[3];
                        // labels keeps its earlier array and must already hold at least two
                        // entries.
                        labels[1] =  mBView.this.getContext().getString(R.string.a30months);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;
                    } else if (baseIndex + (jj - 1) == fileCount - 1) {
                        displayMode = 6;
                        rtlLayout = isRtl();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 360, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.MonthlyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = buildDateForDaysAgo(359);
                        periodSeconds = periodStats[0];
                        periodCalories = periodStats[1];
                        periodSteps = periodStats[2];
                        periodDistance = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1year);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 2) {
                        displayMode = 5;
                        rtlLayout = isRtl();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 84, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.WeeklyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = buildDateForDaysAgo(83);
                        periodSeconds = periodStats[0];
                        periodCalories = periodStats[1];
                        periodSteps = periodStats[2];
                        periodDistance = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a3months);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 3) {
                        displayMode = 4;
                        rtlLayout = isRtl();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 30, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.DailyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = buildDateForDaysAgo(29);
                        periodSeconds = periodStats[0];
                        periodCalories = periodStats[1];
                        periodSteps = periodStats[2];
                        periodDistance = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1month);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 4) {
                        displayMode = 3;
                        rtlLayout = isRtl();
                        precision = 6;
                        String[] ymd = getYearMonthDay();
                        periodStats = loadDailyStats(ymd, 7, precision);
                        averageLabel = (5 > precision) ? (mBView.this.getContext().getString(R.string.DailyAverage) + " " + formatValueMillions(periodStats[4], precision))
                                : (mBView.this.getContext().getString(R.string.ActivityAverage) + " " + formatValueMillions(periodStats[4], precision));
                        rangeLabel = buildDateForDaysAgo(6);
                        periodSeconds = periodStats[0];
                        periodCalories = periodStats[1];
                        periodSteps = periodStats[2];
                        periodDistance = periodStats[3];
                        labels[1] =  mBView.this.getContext().getString(R.string.a1week);
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        chartHidden = false;
                        resetFlag2 = true;

                    } else if (baseIndex + (jj - 1) == fileCount - 5) {
                        // whole day: saved recordings (and the live buffer when tracking) spread over 2500 bins
                        int firstFileIndex = (!datePicked || dateCleared) ? 1 : 0;
                        String[] ymd = getYearMonthDay();
                        String year = ymd[0], month = ymd[1], currentDay = ymd[2];

                        boolean livePlotted = false;
                        // count is the number of file entries from firstFileIndex up to fileCount - 7.
                        if (firstFileIndex <= fileCount - 7) {
                            int count = fileCount - 7 - firstFileIndex + 1;

                            String fileStr = fileNames.get(fileCount - 7);
                            double[] data = readZipDoubles(mContext.getFilesDir() + File.separator + year + File.separator + month + File.separator + fileStr);
                            // Each saved file holds three equal blocks of samples followed by 8
                            // trailing values, so 308 doubles give 100 points per block.
                            int pts = (data.length - 8) / 3;
                            double[] speeds = new double[pts], freqs = new double[pts], modes = new double[pts]; System.arraycopy(data, 0, speeds, 0, pts); System.arraycopy(data, pts, freqs, 0, pts); System.arraycopy(data, 2 * pts, modes, 0, pts);
                            // Characters 12 to 14 of the name are a minute count, passed on in
                            // seconds.
                            double duration = estimateDuration(pts, Integer.parseInt(fileStr.substring(12, 15)) * 60);
                            // The hour, minute and second in the name mark where the recording
                            // ends, so the start is that time minus the duration. Ending at
                            // 10:00:00 after 1800 s gives 34200 s.
                            double start = Integer.parseInt(fileStr.substring(3, 5)) * 3600.0 + Integer.parseInt(fileStr.substring(6, 8)) * 60.0 + Integer.parseInt(fileStr.substring(9, 11)) - duration;
                            frequencyBins = new double[2500]; calorieRateBins = new double[2500];
                            // Bins that no recording reaches keep restingCaloriesPerHour rather than zero.
                            for (int j = 0; j < 2500; j++) calorieRateBins[j] = restingCaloriesPerHour;
                            stepLengthBins = new double[2500]; speedBins = new double[2500];
                            // 2500 bins of 34.56 s cover exactly 86400 s, one day. When the first
                            // recording began before midnight (negative start), the bins widen to
                            // fit the span from that start to the end of the day; a start of -3600
                            // gives (86400 + 3600) / 2500 = 36.0 s.
                            binWidth = start >= 0 ? 34.56 : (86400.0 - start) / 2500;
                            // Indices are clamped to 0..2499. A start of 34200 with 34.56 s bins
                            // lands on bin 990, and 1800 s adds 52 bins, ending at 1042.
                            int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / binWidth) : 0));
                            int endIdx = Math.min(2499, startIdx + (int)Math.round(duration / binWidth));
                            double[] calRates = toCalorieRates(modes, speeds);
                            double[] stepLengths = toStepLengths(modes, freqs);
                            for (int j = startIdx; j <= endIdx; j++) {
                                double[] pt = averageSlice(freqs, calRates, stepLengths, speeds, startIdx, j, pts, endIdx + 1 - startIdx);
                                frequencyBins[j] = pt[0]; calorieRateBins[j] = pt[1]; stepLengthBins[j] = pt[2]; speedBins[j] = pt[3];
                            }
                            if (count > 1) {
                                // Walks the fileNames entries from just below fileCount - 7 down
                                // to firstFileIndex. With the newest-first order from loadFileList, newer
                                // recordings are written later and win on overlapping bins.
                                for (int i = fileCount - 7 - 1; i >= firstFileIndex; i--) {
                                    String fName = fileNames.get(i);
                                    double[] data2 = readZipDoubles(mContext.getFilesDir() + File.separator + year + File.separator + month + File.separator + fName);
                                    int pts2 = (data2.length - 8) / 3;
                                    double[] speeds2 = new double[pts2], freqs2 = new double[pts2], modes2 = new double[pts2]; System.arraycopy(data2, 0, speeds2, 0, pts2); System.arraycopy(data2, pts2, freqs2, 0, pts2); System.arraycopy(data2, 2 * pts2, modes2, 0, pts2);
                                    double dur2 = estimateDuration(pts2, Integer.parseInt(fName.substring(12, 15)) * 60);
                                    double start2 = Integer.parseInt(fName.substring(3, 5)) * 3600.0 + Integer.parseInt(fName.substring(6, 8)) * 60.0 + Integer.parseInt(fName.substring(9, 11)) - dur2;
                                    // Shifts this file onto the first file's time origin.
                                    // (binWidth - 34.56) * 2500 equals minus the first start, so
                                    // with a first start of -3600 and binWidth 36.0, every later
                                    // start moves 3600 s later.
                                    if (binWidth > 34.56) start2 += (binWidth - 34.56) * 2500;
                                    int startIdx2 = Math.min(2499, Math.max(0, start2 >= 0 ? (int)Math.round(start2 / binWidth) : 0));
                                    int endIdx2 = Math.min(2499, startIdx2 + (int)Math.round(dur2 / binWidth));
                                    double[] calRates2 = toCalorieRates(modes2, speeds2);
                                    double[] stepLengths2 = toStepLengths(modes2, freqs2);
                                    for (int j = startIdx2; j <= endIdx2; j++) {
                                        double[] pt2 = averageSlice(freqs2, calRates2, stepLengths2, speeds2, startIdx2, j, pts2, endIdx2 + 1 - startIdx2);
                                        // A bin that is already filled keeps its value when this
                                        // recording gives a zero there. A zero from a later file
                                        // never erases earlier data.
                                        boolean keepExisting = (frequencyBins[j] != 0) && (pt2[0] == 0);
                                        if (!keepExisting) { frequencyBins[j] = pt2[0]; calorieRateBins[j] = pt2[1]; stepLengthBins[j] = pt2[2]; speedBins[j] = pt2[3]; }
                                    }
                                }
                            }
                        } else if (firstFileIndex == 0) {
                            // datePicked, not cleared
                        } else if (firstFileIndex == 1 && fileCount - 7 == 0) {
                            // Whole seconds since startNanos; the long division drops the
                            // fraction.
                            periodSeconds = (System.nanoTime() - startNanos)/1000000000L; periodCalories = sessionCalories; periodSteps = Math.round(totalStrides * 2); periodDistance = distanceKm;
                            dataLoaded = true;
                            int n = decimation;
                            int count = storedSampleCount;
                            if (count > 0) {
                                // The copies trim the live buffers to the storedSampleCount filled
                                // entries.
                                double[] freqs = new double[count]; System.arraycopy(frequencyBuffer, 0, freqs, 0, count);
                                double[] speeds = new double[count]; System.arraycopy(speedBuffer, 0, speeds, 0, count);
                                double[] stepLengths = new double[count]; System.arraycopy(stepLengthBuffer, 0, stepLengths, 0, count);
                                double[] calRates = new double[count]; System.arraycopy(calorieRateBuffer, 0, calRates, 0, count);
                                // The live span in seconds ends at the current time of day.
                                // Decimation 4 and 1000 samples give 4 * 0.231 * 1000 = 924 s.
                                double dur = n * 0.231 * count;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"));
                                String nowStr = sdf.format(new GregorianCalendar().getTime());
                                // Seconds since midnight, read from the fixed-position fields of
                                // the formatted time.
                                double now = Integer.parseInt(nowStr.substring(11, 13)) * 3600.0 + Integer.parseInt(nowStr.substring(14, 16)) * 60.0 + Integer.parseInt(nowStr.substring(17));
                                double start = now - dur;
                                frequencyBins = new double[2500]; calorieRateBins = new double[2500];
                                for (int j = 0; j < 2500; j++) calorieRateBins[j] = restingCaloriesPerHour;
                                stepLengthBins = new double[2500]; speedBins = new double[2500];
                                // binWidth keeps its old value; this width is used only for this
                                // plot.
                                double width = start >= 0 ? 34.56 : (86400.0 - start) / 2500;
                                int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / width) : 0));
                                int endIdx = Math.min(2499, startIdx + (int)Math.round(dur / width));
                                for (int j = startIdx; j <= endIdx; j++) {
                                    double[] pt = averageSlice(freqs, calRates, stepLengths, speeds, startIdx, j, count, endIdx + 1 - startIdx);
                                    frequencyBins[j] = pt[0]; calorieRateBins[j] = pt[1]; stepLengthBins[j] = pt[2]; speedBins[j] = pt[3];
                                }
                            }
                            // Marks the live buffer as plotted so the overlay below is skipped.
                            livePlotted = true;
                        }
                        // Runs when tracking is off or the date is cleared and the live buffer was
                        // not plotted on its own above. The buffer is overlaid on the bins built
                        // from the saved files, using their binWidth and midnight shift.
                        if (firstFileIndex != 0 && !livePlotted) {
                            periodSeconds = (System.nanoTime() - startNanos)/1000000000L; periodCalories = sessionCalories; periodSteps = Math.round(totalStrides * 2); periodDistance = distanceKm;
                            dataLoaded = true;
                            int n = decimation;
                            int count = storedSampleCount;
                            if (count > 0) {
                                double[] freqs = new double[count]; System.arraycopy(frequencyBuffer, 0, freqs, 0, count);
                                double[] speeds = new double[count]; System.arraycopy(speedBuffer, 0, speeds, 0, count);
                                double[] stepLengths = new double[count]; System.arraycopy(stepLengthBuffer, 0, stepLengths, 0, count);
                                double[] calRates = new double[count]; System.arraycopy(calorieRateBuffer, 0, calRates, 0, count);
                                double dur = n * 0.231 * count;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"));
                                String nowStr = sdf.format(new GregorianCalendar().getTime());
                                double now = Integer.parseInt(nowStr.substring(11, 13)) * 3600.0 + Integer.parseInt(nowStr.substring(14, 16)) * 60.0 + Integer.parseInt(nowStr.substring(17));
                                double start = now - dur;
                                if (binWidth > 34.56) start += (binWidth - 34.56) * 2500;
                                int startIdx = Math.min(2499, Math.max(0, start >= 0 ? (int)Math.round(start / binWidth) : 0));
                                int endIdx = Math.min(2499, startIdx + (int)Math.round(dur / binWidth));
                                for (int j = startIdx; j <= endIdx; j++) {
                                    double[] pt = averageSlice(freqs, calRates, stepLengths, speeds, startIdx, j, count, endIdx + 1 - startIdx);
                                    boolean keepExisting = (frequencyBins[j] != 0) && (pt[0] == 0);
                                    if (!keepExisting) { frequencyBins[j] = pt[0]; calorieRateBins[j] = pt[1]; stepLengthBins[j] = pt[2]; speedBins[j] = pt[3]; }
                                }
                            }
                        }
                        // plotDayBins and the labels run only once some bins exist, including
                        // bins kept from an earlier call when nothing was rebuilt.
                        if (calorieRateBins != null) {
                            plotDayBins("cal", currentDay, month, year, firstFileIndex != 0);
                            if (firstFileIndex != 0) {
                                labels[1] =  mBView.this.getContext().getString(R.string.Today);
                            } else {
                                labels[1] =  mBView.this.getContext().getString(R.string.Day);
                            }
                            calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                            numberFormat.setMaximumFractionDigits(maxValue >= 1000 ? 0 : 1);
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
                        loadRecordChart("cal", calYear, calMonth, fileName);
                        labels = buildDateTimeParts();
                        calStatusText =  mBView.this.getContext().getString(R.string.CalPerH);
                        numberFormat.setMaximumFractionDigits(maxValue >= 1000 ? 0 : 1);
                        chartHidden = false;
                        resetFlag2 = true;
                    }

                }


        /**
         * Reads the daily log files backwards from the given date {year, month, day} and returns
         * the totals in [0..3], the average in [4] and one value per day or chunk from [5] on.
         */
        public double[] loadDailyStats(String[] stopDate, int daysToBeRead, int statOffset) {
            // Slots 0..4 hold the totals and the average, and 5..34 hold up to 30 days or chunks,
            // the most any branch writes.
            double[] returnArray = new double[35];
            //file input----------------------------------------

            int stopAtDay = Integer.parseInt(stopDate[2]);
            int stopAtMonth = Integer.parseInt(stopDate[1]);
            int stopAtYear = Integer.parseInt(stopDate[0]);

            // first day of the range
            Calendar tempCal = new GregorianCalendar();
            tempCal.set(Integer.parseInt(stopDate[0]), Integer.parseInt(stopDate[1]) - 1, Integer.parseInt(stopDate[2]));
            // The range includes both ends, so stepping back daysToBeRead - 1 days gives exactly
            // daysToBeRead days. Example: stop day 10 with 7 days starts on day 4.
            tempCal.add(Calendar.DATE, -(daysToBeRead - 1));
            Date firstdate = tempCal.getTime();
            // An en-US format keeps ASCII digits, so the fixed substring positions 0-4, 5-7 and 8
            // always find year, month and day.
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy_MM_dd", new Locale("en", "US"));
            String formattedDate = dFormat.format(firstdate);
            String[] startDate = {formattedDate.substring(0, 4), formattedDate.substring(5, 7),
                    formattedDate.substring(8)};

            int startGetDay = Integer.parseInt(startDate[2]);
            int startGetMonth = Integer.parseInt(startDate[1]);
            int startGetYear = Integer.parseInt(startDate[0]);

            int daysFilled = 0;
            BufferedReader monthReader = null;

            // -1 marks a day offset that has no accepted line yet.
            double[] dayValues = new double[daysToBeRead];
            for (int i = 0; i < daysToBeRead; i++) {
                dayValues[i] = -1;
            }

            String yearToRead = stopDate[0];
            String monthToRead = stopDate[1];
            try {
                File file = new File(this.mContext.getFilesDir() + File.separator + yearToRead
                        + File.separator + monthToRead);
                file = new File(file, "m_" + monthToRead + "_" + yearToRead + ".txt");
                // A stop month with no file yet reads as empty, and the earlier months are read
                // as usual.
                monthReader = new BufferedReader(file.exists() ? new FileReader(file) : new StringReader(""));
                // Each pass reads one month file, starting with the stop month and going
                // back, until every day is filled or no earlier file exists.
                while (daysFilled < daysToBeRead) {
                    int monthLastRead = Integer.parseInt(monthToRead);
                    int yearLastRead = Integer.parseInt(yearToRead);
                    String line;
                    while ((line = monthReader.readLine()) != null) {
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
                            if (dayValues[offsetDay] == -1) {
                                returnArray[0] += Double.parseDouble(elements[1]);
                                returnArray[2] += (Double.parseDouble(elements[3]));
                                returnArray[3] += (Double.parseDouble(elements[4]));
                                double statValue = Double.parseDouble(elements[statOffset]);

                                // unlogged hours of the day count with the fallback value
                                double dayHours = (Double.parseDouble(elements[2])
                                        + ((24 - Math.max(0, Math.min(24, Double.parseDouble(elements[1]) / 3600)))
                                        * this.restingCaloriesPerHour));
                                returnArray[1] += dayHours;
                                // For statOffset 6 a zero reading counts as restingCaloriesPerHour;
                                // for statOffset 2 the filled-in day hours are stored
                                // instead of the raw column.
                                if (statOffset == 6 && statValue == 0) {
                                    dayValues[offsetDay] = this.restingCaloriesPerHour;
                                } else if (statOffset == 2) {
                                    dayValues[offsetDay] = dayHours;
                                } else {
                                    dayValues[offsetDay] = statValue;
                                }
                                daysFilled++;
                                if (daysToBeRead == daysFilled) {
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
                                monthReader.close();
                                monthReader = new BufferedReader(new FileReader(monthFile));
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
            } catch (Exception e) {
                // A parse or read error ends the reading, but the totals gathered so far are still
                // used below.
                e.printStackTrace();
            } finally {
                if (monthReader != null) {
                    try {
                        monthReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Days with no accepted line add a full day of fallback hours to the hours total.
            if (daysFilled < daysToBeRead) {
                for (int i = daysFilled; i < daysToBeRead; i++)
                    returnArray[1] += (24 * this.restingCaloriesPerHour);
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
                    double chunkValue;
                    int daysUsed;
                    int chunkStart;
                    for (int i = 0; i < totalChunks; i++) {
                        // Chunk 0 starts at offset 0, the stop date, so the chunks run from newest
                        // to oldest.
                        chunkStart = (i * dayChunkSize) + 0;
                        daysUsed = 0;
                        chunkValue = 0;
                        for (int ii = chunkStart + 0; ii < chunkStart + dayChunkSize; ii++) {
                            if (dayValues[ii] != -1) {
                                chunkValue += dayValues[ii];
                                daysUsed++;
                            } else {
                                if (statOffset == 2)
                                    chunkValue += (this.restingCaloriesPerHour * 24);
                            }
                        }
                        if (daysUsed != 0) {
                            // For statOffset above 4 a chunk holds the mean of its days with data;
                            // otherwise it holds their sum.
                            if (statOffset > 4) {
                                chunkValue /= (double) daysUsed;
                            }
                            // [4] collects chunk values and is divided below by the number of
                            // chunks that had any data.
                            returnArray[4] += chunkValue;
                            returnArray[5 + i] = chunkValue;
                            totalQualifyingChunks++;
                        } else {
                            // A chunk with no data shows a full chunk of fallback hours for
                            // statOffset 2, restingCaloriesPerHour for 6, and 0 otherwise.
                            if (statOffset == 2) {
                                returnArray[5 + i] = (dayChunkSize * (this.restingCaloriesPerHour * 24));
                            } else if (statOffset == 6) {
                                returnArray[5 + i] = this.restingCaloriesPerHour;
                            } else {
                                returnArray[5 + i] = 0;
                            }
                        }
                    }
                    if (totalQualifyingChunks > 0) {
                        returnArray[4] = (returnArray[4] / totalQualifyingChunks);
                    } else {
                        if (statOffset == 2) {
                            returnArray[4] = (dayChunkSize * (this.restingCaloriesPerHour * 24));
                        } else {
                            if (statOffset == 6) {
                                returnArray[4] = this.restingCaloriesPerHour;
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
                    if (dayValues[i] != -1) {
                        returnArray[4] += dayValues[i];
                        returnArray[5 + i] = dayValues[i];
                        totalQualifyingChunks++;
                    } else {
                        // A day with no data shows 24 fallback hours for statOffset 2,
                        // restingCaloriesPerHour for 6, and 0 otherwise.
                        if (statOffset == 2) {
                            returnArray[5 + i] = this.restingCaloriesPerHour * 24;
                        } else {
                            if (statOffset >= 2) {
                                if (statOffset == 6) {
                                    returnArray[5 + i] = this.restingCaloriesPerHour;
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
                        returnArray[4] = this.restingCaloriesPerHour * 24;
                    } else if (statOffset == 6) {
                        returnArray[4] = this.restingCaloriesPerHour;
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
        public int dayOffset(int readYear, int readMonth, int readDay, int stoppedYear, int stoppedMonth, int stoppedDay, int timeYear, int timeMonth, int daysToBeRead) {
            int month = readMonth, year = readYear, daysBefore = 0;
            if (readDay != stoppedDay || readMonth != stoppedMonth || readYear != stoppedYear) {
                Calendar tempCal = new GregorianCalendar();
                daysBefore = stoppedDay;
                // count the days from the read date up to the stop month
                month = readMonth;
                year = readYear;
                int subDays = 0;
                while (year < stoppedYear) {
                    while (month < 13) {
                        tempCal.set(year, month - 1, 1);
                        int fullDays = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (month == readMonth && year == readYear)
                            fullDays -= (readDay - 1);
                        subDays += fullDays;
                        month++;
                    }
                    month = 1;
                    year++;
                }

                while (month < stoppedMonth) {
                    tempCal.set(year, month - 1, 1);
                    int fullDays = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (month == readMonth && year == readYear)
                        fullDays -= (readDay - 1);
                    subDays += fullDays;
                    month++;
                }
                daysBefore += subDays;
                // Within one month this is stoppedDay - readDay. Across months, subDays already
                // excludes the days before readDay, so only 1 is taken off.
                daysBefore -= (readMonth < stoppedMonth || readYear < stoppedYear ? 1 : readDay);
            }
            return Math.min(daysToBeRead - 1, Math.max(0, daysBefore));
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
         * Returns {year, month} as strings, taken from the stored date when datePicked, else from today.
         */
        public String[] getYearMonth() {
            //0 year, 1 month
            String year, month;
            if (this.datePicked) {
                year = Integer.toString(this.yearValue);
                // monthIndex is 0-based and is padded to two digits to match the month folder and
                // file names.
                month = Integer.toString((this.monthIndex + 1));
                if ((this.monthIndex + 1) < 10) {
                    month = "0" + month;
                }
            } else {
                // today's date
                Locale sLocale = new Locale("en", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", sLocale);
                String currentDate = dateFormat.format(new GregorianCalendar().getTime());
                // In "dd/MM/yyyy" the month is at 3..5 and the year starts at 6.
                month = currentDate.substring(3, 5);
                year = currentDate.substring(6);
            }

            return new String[]{year, month};
        }

        /**
         * Returns {year, month, day} as strings, taken from the stored date when datePicked and not
         * cleared, else from today.
         */
        public String[] getYearMonthDay() {
            //0 year, 1 month, 2 day
            String year, month, day;
            if (this.datePicked && !this.dateCleared) {
                year = Integer.toString(this.yearValue);
                month = Integer.toString((this.monthIndex + 1));
                if ((this.monthIndex + 1) < 10) {
                    month = "0" + month;
                }

                day = Integer.toString(this.dayOfMonth);
                if (this.dayOfMonth < 10) {
                    day = "0" + day;
                }
            } else {
                // today's date
                Locale sLocale = new Locale("en", "US");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", sLocale);
                String currentDate = dateFormat.format(new GregorianCalendar().getTime());
                month = currentDate.substring(3, 5);
                year = currentDate.substring(6);
                day = currentDate.substring(0, 2);
            }

            return new String[]{year, month, day};
        }

        /**
         * Averages the four arrays over the index range that the given day range maps to.
         */
        public double[] averageSlice(double[] frequencies, double[] calPerHour, double[] stepLengths, double[] speeds, int firstBin, int bin, int samples, int bins) {
            int firstSample = bin - firstBin;
            int lastSample = (bin + 1 - firstBin);
            // Day offsets are scaled onto indexes 0..samples-1. Example: firstBin 0, bin 3,
            // 25 entries, 30 bins gives a scale of 0.8, so indexes 2..3.
            firstSample = Math.min((samples - 1), Math.max(0, (int) (firstSample * (((double) samples - 1) / bins))));
            // lastSample is never below firstSample, so at least one index is averaged; each array needs
            // lastSample + 1 entries.
            lastSample = Math.min((samples - 1), Math.max(firstSample, (int) (lastSample * (((double) samples - 1) / bins))));
            int samplesUsed = 0;
            double sumOfFrequency = 0;
            double sumOfCalPerHour = 0;
            double sumOfStepLength = 0;
            double sumOfVelocity = 0;
            for (int i = firstSample; i <= lastSample; i++) {
                sumOfFrequency += frequencies[i];
                sumOfCalPerHour += calPerHour[i];
                sumOfStepLength += stepLengths[i];
                sumOfVelocity += speeds[i];
                samplesUsed++;
            }
            double[] theseStats = new double[]{0, 0, 0, 0};
            if (samplesUsed > 0) {
                theseStats[0] = sumOfFrequency / samplesUsed;
                theseStats[1] = sumOfCalPerHour / samplesUsed;
                theseStats[2] = sumOfStepLength / samplesUsed;
                theseStats[3] = sumOfVelocity / samplesUsed;
            }
            return theseStats;
        }


        /**
         * Returns samples * 0.231, scaled by the power of two up to 128 that lands within 10%
         * of recordedSeconds; 0 when none does. Below 1250 the unscaled value is returned.
         */
        public double estimateDuration(final int samples, final int recordedSeconds) {
            if (samples < 1250) {
                return (samples * 0.231);
            }

            int decimationFactor = 1;

            // Tries the factors 1, 2, 4 up to 128. Example: 2000 m² gives 462; with 1800 measured,
            // 1848 at factor 4 is within 2.7% and is returned.
            while (decimationFactor <= 128) {
                double seconds = (samples * 0.231) * decimationFactor;
                // From 1250 up, a recordedSeconds of zero or less returns 0 at once.
                if (recordedSeconds > 0) {
                    if (Math.abs(seconds - recordedSeconds) / recordedSeconds < 0.1) {
                        return seconds;
                    }
                } else
                    return 0;
                decimationFactor *= 2;
            }

            return 0;
        }


    //*********************************************************************************************

        long frameTimeMs;
        long updateTimeMs;
        double dpi        = MainActivity.dpiX;
        int   mBubbleHeight;
        int   mBubbleWidth;
        int xBubble;
        int yBubble;
        int lowerRightX;
        int lowerRightY;
        double plotScale;
        double peakValue;
        double totalDistance;
        double strideSpeed;
        long sampleTimeMs;
        long plotTimeMs;
        double[] sampleStats;
        double minPeakValue;
        long sessionEndNanos;
        long sessionSeconds;
        float touchX;
        float touchY;
        long stepTime;
        boolean stepCounted;
        boolean stepValid;
        boolean strideStarted;
        boolean strideLocked;
        boolean stepHeld;
        int dialogAction;
        double removedAvgSpeed;
        double removedAvgCalorieRate;
        double removedAvgFrequency;
        double removedAvgStride;
        double removedSeconds;
        double removedCalories;
        double removedSteps;
        double removedDistance;
        boolean confirmPending;
        boolean dialogDismissed;
        boolean showingRecordList;
        boolean showingDayTotals;
        int recordViewMode;

        //**************************************************************************************************
        // touch handling: music toggle, store bubble and restart button
        //**************************************************************************************************
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            //**************************************************************************************
            synchronized (surfaceHolder) {
                // A second finger landing is treated like a first touch, so either can hit the
                // buttons below.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    || (event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN)) {
                touchX = event.getX();
                touchY = event.getY();
                    // a tap near the top-left corner toggles the music
                    if ( !levelFinished ) {
                        // The music toggle area reaches 20% past lowerRightX and lowerRightY, so a
                        // tap slightly outside the corner icon still counts.
                        if ((touchX < 1.2*lowerRightX) && (touchY < 1.2*lowerRightY)){

                            // musicOn true means music should play, so the player follows the
                            // new value: pause when it turns false, start when it turns true.
                            musicOn = !musicOn;

                            if (!musicOn && MainActivity.mMediaAvailable) {
                                MainActivity.mMediaPlayer.pause();
                            }
                            if (musicOn && MainActivity.mMediaAvailable) {
                                MainActivity.mMediaPlayer.start();
                            }
                        }
                    }

                    // Once cycleCount passes 1 the bubble stays active; the restart below resets
                    // cycleCount but never clears badgeShown.
                    if (cycleCount > 1  ){
                        badgeShown = true;
                    }

                    // Bubble hits use strict bounds, so a tap exactly on its edge does nothing.
                    if (badgeShown && touchX > xBubble && touchX < xBubble + mBubbleWidth  && touchY >yBubble && touchY < yBubble + mBubbleHeight ){
                            mApp.openPlayStore();
                    }

                    // restart button in the middle of the screen
                    if (!levelFinished && phaseFourActive
                            && (touchX > screenWidth / 2 - boardSize / 8)
                            && (touchX < screenWidth / 2 + boardSize / 8)
                            && (touchY > screenHeight / 2 - boardSize / 8)
                            && (touchY < screenHeight / 2 + boardSize / 8)) {

                        // Restart only fires when phaseFourActive is set and levelFinished is clear, inside
                        // a square of side boardSize/4 centred on the screen. It clears
                        // phaseFourActive, so a repeated tap does not restart twice.
                        originX = 0.0F;
                        bodyRect = new RectF(originX, originY, originX + boardSize, originY + blockHeight);
                        prevFrameIndex = 0;
                        frameIndex = 0;
                        levelStrides = 0.0;
                        cellRect = new Rect(0, 0, boardSize, blockHeight);
                        clipRectA = new Rect(0, 0,blockWidth,  blockHeight);
                        clipRectB = new Rect(0, 0,blockWidth,  phaseThreeHeight);
                        lastLevel = 0;
                        scrollX = 0;
                        walkingMode = false;
                        slidePhase = false;
                        fallen = false;
                        endAActive = false;
                        endBActive = false;
                        phaseFourActive = false;
                        levelFinished = false;
                        endBDone = false;
                        done = false;
                        phaseTwoActive = false;
                        phaseTwoFrame = 0;
                        phaseThreeFrame = 0;
                        endAFrame = 0;
                        endBFrame = 0;
                        counter = 0;
                        cycleCount = 0;
                        phaseThreeActive = false;
                        // All check timers start from the same monotonic millisecond value, so
                        // every interval measured after the restart begins together.
                        long nowMs = System.nanoTime() / 1000000L;
                        lastPhaseOneTime = nowMs;
                        lastPhaseTwoTime = nowMs;
                        lastPhaseThreeTime = nowMs;
                        lastScrollTime = nowMs;
                        lastEndATime = nowMs;
                        lastEndBTime = nowMs;
                        // 6.9 px at 160 dpi, scaled by density and rounded: 160 dpi gives 7, 480
                        // dpi gives 20.7, which rounds to 21.
                        scrollOffset = (int) Math.round(dpi * 6.8999999999999995 / 160.0);
                        started = true;
                        alertTop = false;
                        alertBottom = false;
                        // Fresh arrays drop the previous run's line plot; bufferIndex restarts
                        // at 0 to match.
                        bufferX = new float[bufferSize];
                        bufferY = new float[bufferSize];
                        bufferIndex = 0;
                        if (MainActivity.mMediaAvailable) {
                            // The track is rewound on every restart but only plays again if music
                            // is switched on.
                            MainActivity.mMediaPlayer.seekTo(0);
                            if (musicOn) {
                                MainActivity.mMediaPlayer.start();
                            }
                        }
                    }
                }
            }

            // Every event is consumed, so this listener keeps receiving the rest of each gesture.
            return true;

        } // eof onTouch

        //**************************************************************************************************
        // closes the current session and clears the sample buffers
        //**************************************************************************************************
        public void resetSession(boolean save) {
            sessionEndNanos = System.nanoTime();
            // The end time is taken before recordSession so the saved record gets this duration.
            // Integer division truncates, so 59.9 s is stored as 59.
            sessionSeconds = (sessionEndNanos - startNanos) / 1000000000L;
            recordSession(save);
            // The next session starts only after the old one is recorded.
            startNanos = System.nanoTime();
            maxValue = 0.0;
            levelStrides = 0.0;
            strideSpeed = 0.0;
            totalDistance = 0.0;
            long nowMs = System.nanoTime() / 1000000L;
            frameTimeMs = nowMs;
            updateTimeMs = nowMs;
            resetTimers();
            sampleTimeMs = nowMs;
            plotTimeMs = nowMs;
            // New 2500-entry buffers replace the old samples; storedSampleCount and decimation go back to their
            // start values to match.
            speedBuffer = new double[2500];
            frequencyBuffer = new double[2500];
            formulaModeBuffer = new double[2500];
            calorieRateBuffer = new double[2500];
            stepLengthBuffer = new double[2500];
            storedSampleCount = 0;
            decimation = 1;
        }

        //**************************************************************************************************
        // carries out the chosen dialog action; deleting a record also removes it from the month totals
        //**************************************************************************************************
        public void applyDialogAction() {
            // Action 0 saves the session and starts a new one, action 1 deletes the selected
            // record, and any other value just closes the dialog.
            if (dialogAction == 0) {
                resetSession(true);
                reloadRecords();
                recordViewMode = 1;
            } else if (dialogAction == 1) {
                File file = new File(mContext.getFilesDir() + File.separator + calYear + File.separator
                        + calMonth + File.separator + fileName);
                if (file.exists()) {
                    file.delete();
                    String monthFileName = "m_" + calMonth + "_" + calYear + ".txt";
                    File monthFile = new File(mContext.getFilesDir() + File.separator + calYear
                            + File.separator + calMonth + File.separator + monthFileName);
                    // The first two characters of a record name are its day. They pick the month
                    // file line holding that day's totals.
                    String dayPrefix = fileName.substring(0, 2);
                    String lineSeparator = System.getProperty("line.separator");
                    if (monthFile.exists()) {
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(monthFile));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Lines for other days are copied unchanged.
                                if (!line.startsWith(dayPrefix)) {
                                    builder.append(line);
                                    builder.append(lineSeparator);
                                    continue;
                                }
                                // subtract the deleted record from this day's totals and averages
                                String[] parts = line.split("_");
                                double loggedSeconds = Integer.parseInt(parts[1]);
                                StringBuilder dayLine = new StringBuilder();
                                dayLine.append(dayPrefix);
                                dayLine.append("_");
                                // Totals are clamped at zero so removing more than a day holds
                                // never writes negative values.
                                dayLine.append((int) Math.max(0.0, loggedSeconds - removedSeconds));
                                dayLine.append("_");
                                // Rounding differs by field: duration and speeds to 2 decimals,
                                // calories to 3, distance and stride to 4.
                                dayLine.append(Math.round(Math.max(0.0,
                                        Double.parseDouble(parts[2]) - removedCalories) * 100.0) / 100.0);
                                dayLine.append("_");
                                dayLine.append(Math.max(0, Integer.parseInt(parts[3]) - (int) removedSteps));
                                dayLine.append("_");
                                dayLine.append(Math.round(Math.max(0.0,
                                        Double.parseDouble(parts[4]) - removedDistance) * 10000.0) / 10000.0);
                                dayLine.append("_");

                                // A weighted average is undone as (avg*loggedSeconds -
                                // removedAvg*removedSeconds)/(loggedSeconds - removedSeconds). Example: 4
                                // records averaging 5.0, removing one of 3.0, gives (20 - 3)/3 =
                                // 5.67. The guard avoids dividing by zero or a negative; when
                                // nothing is left the average is 0.
                                double avgSpeed = 0.0;
                                if (loggedSeconds > removedSeconds) {
                                    avgSpeed = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[5]) * loggedSeconds - removedAvgSpeed * removedSeconds)
                                                    / (loggedSeconds - removedSeconds)) * 100.0) / 100.0;
                                }
                                dayLine.append(avgSpeed).append("_");

                                double avgCalPerHour = 0.0;
                                if (loggedSeconds > removedSeconds) {
                                    avgCalPerHour = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[6]) * loggedSeconds - removedAvgCalorieRate * removedSeconds)
                                                    / (loggedSeconds - removedSeconds)) * 100.0) / 100.0;
                                }
                                dayLine.append(avgCalPerHour).append("_");

                                double avgFrequency = 0.0;
                                if (loggedSeconds > removedSeconds) {
                                    avgFrequency = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[7]) * loggedSeconds - removedAvgFrequency * removedSeconds)
                                                    / (loggedSeconds - removedSeconds)) * 1000.0) / 1000.0;
                                }
                                dayLine.append(avgFrequency).append("_");

                                double avgStride = 0.0;
                                if (loggedSeconds > removedSeconds) {
                                    avgStride = Math.round(Math.max(0.0,
                                            (Double.parseDouble(parts[8]) * loggedSeconds - removedAvgStride * removedSeconds)
                                                    / (loggedSeconds - removedSeconds)) * 10000.0) / 10000.0;
                                }
                                builder.append(dayLine.append(avgStride).toString());
                                builder.append(lineSeparator);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            // The writer opens without append, so the whole month file is replaced
                            // by the rebuilt text.
                            BufferedWriter writer = new BufferedWriter(new FileWriter(monthFile));
                            writer.write(builder.toString());
                            writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The name is dropped from the list even when its file was not found.
                fileNames.remove(fileName);
                recordViewMode = 0;
                if (showingRecordList && !showingDayTotals) {
                    // If the first remaining entry is not the Day label, that record is shown
                    // next; otherwise the view switches to day totals.
                    if (fileNames.size() > 0 && showingRecordList
                            && !fileNames.get(0).equals(mBView.this.getContext().getString(R.string.Day))) {
                        fileName = fileNames.get(0);
                        loadRecordChart("cal", calYear, calMonth, fileName);
                        labels = buildDateTimeParts();
                        calStatusText = mBView.this.getContext().getString(R.string.CalPerH);
                        // Charts peaking at 1000 or more show whole numbers; smaller ones keep one
                        // decimal.
                        numberFormat.setMaximumFractionDigits(maxValue >= 1000.0 ? 0 : 1);
                    } else if (fileNames.size() > 0 && showingRecordList
                            && fileNames.get(0).equals(mBView.this.getContext().getString(R.string.Day))) {
                        showingDayTotals = true;
                        reloadRecords();
                        loadDayChart("cal");
                        labels = buildDateTimeParts();
                        calStatusText = mBView.this.getContext().getString(R.string.CalPerH);
                        numberFormat.setMaximumFractionDigits(maxValue >= 1000.0 ? 0 : 1);
                    }
                } else {
                    loadDayChart("cal");
                    labels = buildDateTimeParts();
                    calStatusText = mBView.this.getContext().getString(R.string.CalPerH);
                    numberFormat.setMaximumFractionDigits(maxValue >= 1000.0 ? 0 : 1);
                }
            } else {
                confirmPending = false;
                dialogDismissed = true;
            }
        }

        //**************************************************************************************************
        // makes sure the current month's summary file exists
        //**************************************************************************************************
        public void ensureMonthFile() {
            // A fixed en-US locale keeps the digits ASCII, so folder and file names match on every
            // device.
            String year = new SimpleDateFormat("yyyy", new Locale("en", "US")).format(new GregorianCalendar().getTime());
            // In "yyyy_MM_dd_HH_mm_ss" characters 5-6 are the month and 8-9 the day.
            String month = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"))
                    .format(new GregorianCalendar().getTime()).substring(5, 7);
            File monthDir = new File(mContext.getFilesDir() + File.separator + year + File.separator + month);
            if (!monthDir.exists()) {
                // mkdirs creates the year folder as well as the month folder.
                monthDir.mkdirs();
            }
            String monthFileName = "m_" + month + "_" + year + ".txt";
            File monthFile = new File(monthDir, monthFileName);
            // The file is seeded only once, with today's day and eight zero fields, so later edits
            // always find the full field layout.
            if (!monthFile.exists()) {
                try {
                    FileWriter writer = new FileWriter(monthFile, true);
                    writer.write(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US"))
                            .format(new GregorianCalendar().getTime()).substring(8, 10) + "_0_0_0_0_0_0_0_0"
                            + System.getProperty("line.separator"));
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //**************************************************************************************************
        // ends the current step
        //**************************************************************************************************
        public void releaseStep() {
            stepHeld = false;
            // The step's time becomes the reference for the next one whether or not the step was
            // valid.
            lastStepTime = stepTime;
            // A valid step is counted and opens a stride unless strides are locked. An invalid one
            // cancels both the stride and the lock.
            if (stepValid) {
                stepCounted = true;
                if (!strideLocked) {
                    strideStarted = true;
                }
            } else {
                strideStarted = false;
                strideLocked = false;
            }
        }

        //**************************************************************************************************
        // rescales the plot to the current peak value
        //**************************************************************************************************
        public void updatePlotScale() {
            sampleStats = getMinMaxRange(rawSamples);
            peakValue = sampleStats[1];
            // minPeakValue keeps a flat or zero signal from dividing by zero or blowing up the
            // scale. Example: plotHeight 400, peak 2, floor 5 gives 80 px per unit.
            plotScale = plotHeight / Math.max(minPeakValue, peakValue);
        }


       double midValue;
        int clampY;
        double  pixelScale;
        float[] yPositions;
        double[] stats;
        boolean validRange, unstable;

        // copy the last windowLength samples of the buffer being shown
        public double[] getSampleWindow()
        {
            double[] target = new double[windowLength];
            // Every source buffer must hold at least 2500 values, or arraycopy throws.
            double[] sourceBuffer = new double[2500];

            if (showFrequency)
            {
                System.arraycopy(frequencyBuffer, 0, sourceBuffer, 0, 2500);
            }
            else if (showCalories)
            {
                System.arraycopy(calorieRateBuffer, 0, sourceBuffer, 0, 2500);
            }
            else if (showVelocity)
            {
                System.arraycopy(speedBuffer, 0, sourceBuffer, 0, 2500);
            }
            else
            {
                System.arraycopy(stepLengthBuffer, 0, sourceBuffer, 0, 2500);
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
            else if (frameCounter > 2500 && decimation < 32 && decimation > 1 && storedSampleCount > 1249 && storedSampleCount < 2501)
            {
                int decimatedSamples = windowLength / decimation;
                int archiveOffset = storedSampleCount - decimatedSamples;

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
                // index is clamped to 0..2499 so storedSampleCount can be 0 or larger than the buffer.
                int lastIndex = Math.min(2499, Math.max(0, storedSampleCount - 1));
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
            double[] values = null;

            try
            {
                // Every entry is decoded and overwrites values, so only the last entry is returned.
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

                            values = bytesToDoubles(baos.toByteArray());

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

            return values;
        }

        //pack three equally sized arrays and eight values into one array
        public double[] packArrays(double[] speeds, double[] frequencies, double[] modes, double seconds, double calories, double steps, double walkedDistance, double avgSpeed, double avgCalPerHour, double avgFrequency, double avgStepLength)
        {
            double toReturn[];

            int speedCount = speeds.length;
            int frequencyCount = frequencies.length;
            int modeCount = modes.length;

            toReturn = new double[speedCount + frequencyCount + modeCount + 8];

            // If the three lengths differ, the array is still returned at full size but every
            // element stays zero. With lengths of 3, the result has 17 elements, and the scalars
            // sit at 9 to 16.
            if (speeds.length == frequencies.length && speeds.length == modes.length)
            {
                System.arraycopy(speeds, 0, toReturn, 0, speeds.length);
                System.arraycopy(frequencies, 0, toReturn, speeds.length, frequencies.length);
                System.arraycopy(modes, 0, toReturn, speeds.length + frequencies.length, modes.length);

                int packedLength = toReturn.length;

                toReturn[packedLength - 8] = seconds;
                toReturn[packedLength - 7] = calories;
                toReturn[packedLength - 6] = steps;
                toReturn[packedLength - 5] = walkedDistance;
                toReturn[packedLength - 4] = avgSpeed;
                toReturn[packedLength - 3] = avgCalPerHour;
                toReturn[packedLength - 2] = avgFrequency;
                toReturn[packedLength - 1] = avgStepLength;
            }

            return toReturn;
        }

        //blend each pair of values and scale by dailyBmr / 24, pairs of zeros get restingCaloriesPerHour
        public double[] toCalorieRates(double[] modes, double[] speeds)
        {
            int scaleSize = modes.length;
            double[] toReturn = new double[scaleSize];

            if (modes.length == speeds.length)
            {
                for (int h = 0; h < scaleSize; h++)
                {
                    // A pair with both values zero gets restingCaloriesPerHour unscaled. Every other pair
                    // is multiplied by dailyBmr/24, so 12 hours halves the blend. A length
                    // mismatch returns all zeros.
                    if (speeds[h] == 0 && modes[h] == 0)
                    {
                        toReturn[h] = restingCaloriesPerHour;
                    }
                    else
                    {
                        toReturn[h] = metFactorForMode(speeds[h], modes[h]) * (dailyBmr / 24);
                    }
                }
            }

            return toReturn;
        }

        //scale each nonzero duration by nominalStepLength, zero durations give zero
        public double[] toStepLengths(double[] modes, double[] frequencies)
        {
            int scaleSize = modes.length;
            double[] toReturn = new double[scaleSize];

            if (scaleSize == frequencies.length)
            {
                for (int h = 0; h < scaleSize; h++)
                {
                    if (frequencies[h] != 0.0)
                    {
                        // modes is truncated to an int before stepLengthScale. Zero durations
                        // and a length mismatch both leave zeros.
                        toReturn[h] = nominalStepLength * stepLengthScale(frequencies[h], (int) (modes[h]));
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

            dataRange = stats[2];

            // pixels per unit, the range is never taken below minSpan
            pixelScale = plotHeight / Math.max(minSpan, dataRange);

            minValue = stats[0];

            //convert to floats for graphics
            for (int h = 0; h < pointCount; h++)
            {
                // The minimum maps to plotBaseY and larger values move up the screen (smaller y).
                yPositions[h] = plotBaseY - (float) (pixelScale * (dataValues[h] - minValue));
            }

            double centerValue, bandWidth = .05;
            double bandWidth3x = .15;
            double bandWidth5x = .25;
            double bandWidth10x = .5;

            maxValue = stats[1];
            midValue = (minValue + maxValue) * .5;

            validRange = true;

            // A flat series (max not above min) and displayMode 2 are both marked as having no
            // usable range.
            if (displayMode == 2 || stats[1] <= stats[0])
            {
                validRange = false;
            }

            //single number, our average or most common value
            centerValue = inputArray[0];

            // Two fraction digits by default, and one for the three named types.
            numberFormat.setMaximumFractionDigits(2);

            if (archiveType.equals("cal"))
            {
                numberFormat.setMaximumFractionDigits(1);
                // Band widths follow the value. At 2000 they are 83.2, 249.6, 416 and 832. For
                // "steplength" and "velocity" the four widths keep the same 1:3:5:10 ratio.
                bandWidth = centerValue * .0416;
                bandWidth3x = bandWidth * 3;
                bandWidth5x = bandWidth * 5;
                bandWidth10x = bandWidth * 10;
            }
            else if (archiveType.equals("steplength"))
            {
                numberFormat.setMaximumFractionDigits(1);
                if (unitSystem == 0)
                {
                    bandWidth = 1;
                    bandWidth3x = 3;
                    bandWidth5x = 5;
                    bandWidth10x = 10;
                }
                else
                {
                    bandWidth = .3937;
                    bandWidth3x = 1.1811;
                    bandWidth5x = 1.9685;
                    bandWidth10x = 3.937;
                }
            }
            else if (archiveType.equals("velocity"))
            {
                numberFormat.setMaximumFractionDigits(1);
                bandWidth = centerValue * .05;
                bandWidth3x = bandWidth * 3;
                bandWidth5x = bandWidth * 5;
                bandWidth10x = bandWidth * 10;
            }
            // inputArray[1] is 0 for the most common value and nonzero for the average
            if (inputArray[1] == 0)
            {
                averageLabel = getContext().getString(R.string.MostCommon) + " " + numberFormat.format(centerValue);
            }
            else
            {
                averageLabel = getContext().getString(R.string.Average) + " " + numberFormat.format(centerValue);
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

            if (centerValue > minValue && (centerValue < maxValue || (centerValue - bandWidth < maxValue && maxValue <= centerValue + bandWidth)))
            {
                showAverage = true;
            }
            // Every band edge is clamped between clampY (top of the plot) and plotBaseY (baseline). The
            // bands above and below start from the average band's edges, shown or not.
            temporaryLevel = Math.max(clampY, plotBaseY - (float) (pixelScale * (centerValue + bandWidth - minValue)));
            levelBaseY = Math.min(plotBaseY, temporaryLevel);
            temporaryLevel = Math.min(plotBaseY, plotBaseY - (float) (pixelScale * (centerValue - bandWidth - minValue)));
            levelLowBandY = Math.max(levelBaseY, temporaryLevel);

            if (maxValue > centerValue + bandWidth)
            {
                showMidHigh = true;
                temporaryLevel = Math.max(clampY, plotBaseY - (float) (pixelScale * (centerValue + bandWidth3x - minValue)));
                levelMidHighY = Math.min(plotBaseY, temporaryLevel);
                // Each band's inner edge reuses the outer edge of the band before it, so these
                // blocks must run in this order.
                levelLowerMidY = Math.max(levelMidHighY, levelBaseY);
            }

            if (maxValue > centerValue + bandWidth3x)
            {
                showHigh = true;
                temporaryLevel = Math.max(clampY, plotBaseY - (float) (pixelScale * (centerValue + bandWidth5x - minValue)));
                levelHighY = Math.min(plotBaseY, temporaryLevel);
                levelUpperMidY = Math.max(levelHighY, levelMidHighY);
            }

            if (maxValue > centerValue + bandWidth5x)
            {
                showFarHigh = true;
                temporaryLevel = Math.max(clampY, plotBaseY - (float) (pixelScale * (centerValue + bandWidth10x - minValue)));
                levelFarHighY = Math.min(plotBaseY, temporaryLevel);
                levelUpperY = Math.max(levelFarHighY, levelHighY);
            }

            if (maxValue > centerValue + bandWidth10x)
            {
                showPeak = true;
                levelCapY = clampY;
                temporaryLevel = Math.max(levelCapY, levelFarHighY);
                levelPeakY = Math.min(plotBaseY, temporaryLevel);
            }

            if (minValue < centerValue - bandWidth)
            {
                showMidLow = true;
                // Takes levelLowBandY from the average band, with the same order dependency as
                // the upper bands.
                temporaryLevel = Math.min(plotBaseY, levelLowBandY);
                levelMidLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(plotBaseY, plotBaseY - (float) (pixelScale * (centerValue - bandWidth3x - minValue)));
                levelLowerY = Math.max(levelMidLowY, temporaryLevel);
            }
            if (minValue < centerValue - bandWidth3x)
            {
                showLow = true;
                temporaryLevel = Math.min(plotBaseY, levelLowerY);
                levelLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(plotBaseY, plotBaseY - (float) (pixelScale * (centerValue - bandWidth5x - minValue)));
                levelLowerFarY = Math.max(levelLowY, temporaryLevel);
            }

            if (minValue < centerValue - bandWidth5x)
            {
                showFarLow = true;
                temporaryLevel = Math.min(plotBaseY, levelLowerFarY);
                levelFarLowY = Math.max(temporaryLevel, clampY);
                temporaryLevel = Math.min(plotBaseY, plotBaseY - (float) (pixelScale * (centerValue - bandWidth10x - minValue)));
                levelBottomY = Math.max(levelFarLowY, temporaryLevel);
            }
            if (minValue < centerValue - bandWidth10x)
            {
                showFloor = true;
                temporaryLevel = Math.max(clampY, levelBottomY);
                levelFloorY = Math.min(plotBaseY, temporaryLevel);
                levelEdgeY = plotBaseY;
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
                double position = (i) * increment;
                int lowerX = (int) position;
                // Once the position reaches the last input, the rest of the output is filled with
                // that last value. An empty input makes input[-1] throw.
                if (lowerX < endPoint)
                {
                    sampled[i] = input[lowerX] + (input[lowerX + 1] - input[lowerX]) * (position - lowerX);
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
                double position;
                position = i * increment;
                int lowerX = (int) position;
                if (lowerX < endPoint)
                {
                    sampled[i] = input[lowerX] + (input[lowerX + 1] - input[lowerX]) * (position - (double) lowerX);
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
            long bits = Double.doubleToRawLongBits(d);
            byte[] bytes = new byte[8];
            for (int j = 7; j > 0; j--)
            {
                bytes[j] = (byte) (bits);
                bits >>>= 8;
            }
            bytes[0] = (byte) (bits);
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
            int valueCount = input.length;
            byte[] output = new byte[valueCount * 8];
            byte[] temp;
            for (int i = 0; i < valueCount; i++)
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
            int modeCount, mode = -1, bucket, count, gridScale = 10;
            int[] gridKeys = new int[size];
            double scaleSize;
            if (archiveType.equals("cal"))
            {
                gridScale = 1;
            }
            else if (archiveType.equals("frequency"))
            {
                gridScale = 100;
            }
            scaleSize = 0.0 + gridScale;
            double sums[] = new double[100];
            int index;
            double bucketSum;
            double itemCount = size;
            double itemsPerBucket = itemCount / 100;

            index = 0;             //index for sums array
            count = 0;             //counted per bucket
            bucketSum = 0;            //bucket summation

            //break down inputArray into bucket averages sums[]
            for (int i = 0; i < size; i++)   //for every input item, get the correct bucket index
            {
                // Rounds onto a grid set by gridScale: steps of 1 for "cal", 0.01 for "frequency",
                // 0.1 for anything else. For example, 1.234 becomes key 12 when gridScale is 10.
                gridKeys[i] = (int) (Math.round(scaleSize * inputArray[i]));   //convert inputArray[i] to index in histogram
                // Items are placed in order, and index moves on by at most one bucket per item, so
                // bucket k covers items floor(k*itemsPerBucket) up to floor((k+1)*itemsPerBucket)-1. With 250 items, itemsPerBucket
                // is 2.5: bucket 0 holds items 0 and 1, bucket 1 holds items 2 to 4. With fewer
                // than 100 items some buckets end up zero, and those zeros still count in the
                // average below.
                if (i < ((int) (index * itemsPerBucket)) || i >= ((int) ((index + 1) * itemsPerBucket)))  //item belongs to the next bucket
                {
                    if (count != 0)
                    {
                        sums[index] = ((bucketSum / count));    //average the sums
                    }
                    else
                    {
                        sums[index] = bucketSum;   //count==0
                    }
                    bucketSum = inputArray[i];                   //so set to latest (which has not yet been summed)
                    index++;
                    count = 1;
                    if (index > 99)
                    {
                        index = 99;
                    }
                }
                else
                {
                    bucketSum += inputArray[i];           //same bucket so sum values as normal
                    count++;
                }
            }
            if (count != 0)
            {
                sums[index] = (bucketSum / count);
            }
            else
            {
                sums[index] = bucketSum;
            }

            //find the same value and also get the frequency of that value
            for (int i = 0; i < size; i++)                                            //loop through input array
            {
                bucket = gridKeys[i];                                    //temporarily hold gridKeys[i]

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
        public double[] buildSummaryFiltered(double[] inputArray, String archiveType)
        {
            HashMap<Integer, Integer> frequencyMap = new HashMap<Integer, Integer>();

            int size = inputArray.length;

            double maxCount = 1;
            double ratio = .25;
            double finalFlag, average, modeR, averageR, value;
            int modeCount, mode = -1, bucket, count, gridScale = 10;
            int[] gridKeys = new int[size];
            double scaleSize;

            double grid;
            if (archiveType.equals("cal"))
            {
                gridScale = 1;
                // The grid value is restingCaloriesPerHour for "cal" and 0 for all other types.
                grid = restingCaloriesPerHour;
            }
            else if (archiveType.equals("frequency"))
            {
                gridScale = 100;
                grid = 0;
            }
            else
            {
                grid = 0;
            }

            double offGridCount;

            scaleSize = 0.0 + gridScale;

            double sums[] = new double[100];
            int index;
            double bucketSum;
            double itemCount = size;
            double itemsPerBucket = itemCount / 100;

            index = 0;             //index for sums array
            count = 0;             //counted per bucket
            bucketSum = 0;            //bucket summation

            offGridCount = 0;                   //offGridCount counter
            // unstable is a field. Each call clears it before scanning, so it reflects only the
            // latest series.
            unstable = false;

            //break down inputArray into bucket averages sums[]
            for (int i = 0; i < size; i++)   //for every input item, get the correct bucket index
            {
                gridKeys[i] = (int) (Math.round(scaleSize * inputArray[i]));   //convert inputArray[i] to index in histogram

                if (i < ((int) (index * itemsPerBucket)) || i >= ((int) ((index + 1) * itemsPerBucket)))  //item belongs to the next bucket
                {
                    if (count != 0)
                    {
                        sums[index] = ((bucketSum / count));    //average the sums
                    }
                    else
                    {
                        sums[index] = bucketSum;   //count==0
                    }
                    bucketSum = inputArray[i];                   //so set to latest (which has not yet been summed)
                    index++;
                    count = 1;
                    offGridCount = 0;                  //offGridCount counts per bucket

                    if (index > 99)
                    {
                        index = 99;
                    }
                }
                else
                {
                    // Only items after the first in a bucket are checked, and offGridCount restarts with
                    // every bucket. More than 23 values different from grid inside one bucket set
                    // unstable. Once it is set, no further checks are made for the rest of the
                    // call.
                    if (!unstable && inputArray[i] != grid)
                    {   //count values off the grid value
                        offGridCount++;

                        if (offGridCount > 23)
                        {   //too many in this bucket
                            unstable = true;
                        }
                    }

                    bucketSum += inputArray[i];           //same bucket so sum values as normal
                    count++;
                }
            }

            if (count != 0)
            {
                sums[index] = (bucketSum / count);
            }
            else
            {
                sums[index] = bucketSum;
            }

            //find the same value and also get the frequency of that value
            for (int i = 0; i < size; i++)                                            //loop through input array
            {
                bucket = gridKeys[i];                                    //temporarily hold gridKeys[i]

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

        boolean resetFlag9;

        //**************************************************************************************************
        // leaves the locked state and applies the flag the closing screen saved in needsRedraw;
        // the caller clears its own screen flag and sets ready itself
        //**************************************************************************************************
        public void leaveLockedState() {
            // MainActivity calls this without the lock, the closers with it (the lock is reentrant)
            synchronized (surfaceHolder) {
                locked = false;
                // the main screen draws its cards again when the saved flag says so
                cardsDrawn = needsRedraw;
            }
        }

        //**************************************************************************************************
        // step counter check timers all start again from now
        //**************************************************************************************************
        public void resetTimers() {
            long now = System.nanoTime() / 1000000L;
            lastPhaseOneTime = now;
            lastPhaseTwoTime = now;
            lastPhaseThreeTime = now;
            lastScrollTime = now;
            lastEndATime = now;
            lastEndBTime = now;
        }

        //**************************************************************************************************
        // the MET factor of a speed in the given formula mode; metFactor uses the current mode
        //**************************************************************************************************
        public double metFactorForMode(double speed, double mode) {
            // stored modes are doubles (halved pairs can give 0.5); truncated as toStepLengths does
            int m = (int) mode;
            if (m == 0) {
                if (speed < 3.5) {
                    return 1.0 + speed * 0.7663;
                }
                return -5.69 + (speed * 2.642);
            }
            if (m == 1) {
                return 1.0 + speed * 1.53;
            }
            return 1.0;
        }

        //**************************************************************************************************
        // chart of one saved record; its 8 totals are kept for applyDialogAction to subtract
        //**************************************************************************************************
        public void loadRecordChart(String type, String year, String month, String name) {
            double[] data = readZipDoubles(mContext.getFilesDir() + File.separator + year + File.separator + month + File.separator + name);
            // packArrays layout: speed, frequency and formula mode blocks, then the 8 totals
            int n = (data.length - 8) / 3;
            double[] speed = new double[n], freq = new double[n], mode = new double[n];
            System.arraycopy(data, 0, speed, 0, n);
            System.arraycopy(data, n, freq, 0, n);
            System.arraycopy(data, 2 * n, mode, 0, n);
            double[] series = speed;
            if (type.equals("cal")) {
                series = toCalorieRates(mode, speed);
            } else if (type.equals("steplength")) {
                series = toStepLengths(mode, freq);
            } else if (type.equals("frequency")) {
                series = freq;
            }
            // step length in cm or inches, speed in km/h or mph: the units of updateLevels' bands
            double factor = 1.0;
            if (type.equals("steplength")) {
                factor = unitSystem == 0 ? 100.0 : 100.0 / 2.54;
            } else if (type.equals("velocity") && unitSystem == 0) {
                factor = 1.609344;
            }
            for (int i = 0; i < n; i++) {
                series[i] *= factor;
            }
            updateLevels(buildSummary(series, type), type);
            // month file order: seconds, calories, steps, distance, then the four averages
            int t = data.length - 8;
            removedSeconds = data[t];
            removedCalories = data[t + 1];
            removedSteps = data[t + 2];
            removedDistance = data[t + 3];
            removedAvgSpeed = data[t + 4];
            removedAvgCalorieRate = data[t + 5];
            removedAvgFrequency = data[t + 6];
            removedAvgStride = data[t + 7];
        }

        //**************************************************************************************************
        // chart of the live session from the sample buffers
        //**************************************************************************************************
        public void plotBufferedData(String type) {
            // calorieRateBuffer holds cal/h and stepLengthBuffer the step length already worked out per sample
            double[] source = calorieRateBuffer;
            double factor = 1.0;
            if (type.equals("frequency")) {
                source = frequencyBuffer;
            } else if (type.equals("steplength")) {
                source = stepLengthBuffer;
                factor = unitSystem == 0 ? 100.0 : 100.0 / 2.54;
            } else if (type.equals("velocity")) {
                source = speedBuffer;
                factor = unitSystem == 0 ? 1.609344 : 1.0;
            }
            double[] series = new double[storedSampleCount];
            for (int i = 0; i < storedSampleCount; i++) {
                series[i] = source[i] * factor;
            }
            updateLevels(buildSummary(series, type), type);
        }

        //**************************************************************************************************
        // day chart from the bin curves; day totals from the month file, plus the live session today
        //**************************************************************************************************
        public void plotDayBins(String type, String day, String month, String year, boolean isToday) {
            // bin curves as averageSlice fills them: frequency, cal/h, step length, speed
            double[] curve = calorieRateBins;
            double factor = 1.0;
            if (type.equals("frequency")) {
                curve = frequencyBins;
            } else if (type.equals("steplength")) {
                curve = stepLengthBins;
                factor = unitSystem == 0 ? 100.0 : 100.0 / 2.54;
            } else if (type.equals("velocity")) {
                curve = speedBins;
                factor = unitSystem == 0 ? 1.609344 : 1.0;
            }
            // a copy, so the unit change leaves the bins as they are
            double[] series = new double[curve.length];
            for (int i = 0; i < curve.length; i++) {
                series[i] = curve[i] * factor;
            }
            updateLevels(buildSummary(series, type), type);
            // the day's line read as loadDailyStats counts a day: seconds, calories (unlogged hours
            // at restingCaloriesPerHour), steps, distance
            double[] dayStats = loadDailyStats(new String[]{year, month, day}, 1, 6);
            periodSeconds = dayStats[0];
            periodCalories = dayStats[1];
            periodSteps = dayStats[2];
            periodDistance = dayStats[3];
            if (isToday) {
                double liveSeconds = (System.nanoTime() - startNanos) / 1000000000L;
                periodSeconds += liveSeconds;
                // the live hours are logged now, so their fallback share gives way to the live calories
                periodCalories += sessionCalories - liveSeconds / 3600 * restingCaloriesPerHour;
                periodSteps += Math.round(totalStrides * 2);
                periodDistance += distanceKm;
            }
        }

        //**************************************************************************************************
        // whole-day chart of the selected date: its records and, for today, the live session,
        // spread over 2500 bins as openSelectedEntry's day row does
        //**************************************************************************************************
        public void loadDayChart(String type) {
            String[] ymd = getYearMonthDay();
            boolean isToday = !datePicked || dateCleared;
            String dir = mContext.getFilesDir() + File.separator + ymd[0] + File.separator + ymd[1];
            List<String> names = new ArrayList<>();
            String[] dirList = new File(dir).list();
            if (dirList != null) {
                for (String name : dirList) {
                    if (name.startsWith(ymd[2])) {
                        names.add(name);
                    }
                }
            }
            // oldest first, so a newer recording wins on the bins two of them share
            Collections.sort(names);
            frequencyBins = new double[2500];
            calorieRateBins = new double[2500];
            stepLengthBins = new double[2500];
            speedBins = new double[2500];
            // bins that no recording reaches keep restingCaloriesPerHour
            for (int j = 0; j < 2500; j++) {
                calorieRateBins[j] = restingCaloriesPerHour;
            }
            binWidth = 34.56;
            // the live session comes after the records
            int count = names.size() + (isToday && storedSampleCount > 0 ? 1 : 0);
            for (int i = 0; i < count; i++) {
                String stamp;
                int n;
                double[] speed, freq, cal, len;
                double dur;
                if (i < names.size()) {
                    stamp = names.get(i);
                    double[] data = readZipDoubles(dir + File.separator + stamp);
                    n = (data.length - 8) / 3;
                    speed = new double[n];
                    freq = new double[n];
                    double[] mode = new double[n];
                    System.arraycopy(data, 0, speed, 0, n);
                    System.arraycopy(data, n, freq, 0, n);
                    System.arraycopy(data, 2 * n, mode, 0, n);
                    cal = toCalorieRates(mode, speed);
                    len = toStepLengths(mode, freq);
                    // characters 12 to 14 of the name are the minutes
                    dur = estimateDuration(n, Integer.parseInt(stamp.substring(12, 15)) * 60);
                } else {
                    // the live session ends now; its stamp has the record name's time positions
                    stamp = new SimpleDateFormat("dd_HH_mm_ss", new Locale("en", "US")).format(new GregorianCalendar().getTime());
                    n = storedSampleCount;
                    speed = new double[n];
                    freq = new double[n];
                    cal = new double[n];
                    len = new double[n];
                    System.arraycopy(speedBuffer, 0, speed, 0, n);
                    System.arraycopy(frequencyBuffer, 0, freq, 0, n);
                    System.arraycopy(calorieRateBuffer, 0, cal, 0, n);
                    System.arraycopy(stepLengthBuffer, 0, len, 0, n);
                    dur = decimation * 0.231 * n;
                }
                // the stamp's time is the end, so the recording starts dur seconds earlier
                double start = Integer.parseInt(stamp.substring(3, 5)) * 3600.0 + Integer.parseInt(stamp.substring(6, 8)) * 60.0
                        + Integer.parseInt(stamp.substring(9, 11)) - dur;
                // a first recording begun before midnight widens the bins; later ones shift with it
                if (i == 0 && start < 0) {
                    binWidth = (86400.0 - start) / 2500;
                }
                if (binWidth > 34.56) {
                    start += (binWidth - 34.56) * 2500;
                }
                int s = Math.min(2499, Math.max(0, (int) Math.round(start / binWidth)));
                int e = Math.min(2499, s + (int) Math.round(dur / binWidth));
                for (int j = s; j <= e; j++) {
                    double[] pt = averageSlice(freq, cal, len, speed, s, j, n, e + 1 - s);
                    // a zero from this recording never erases a bin already filled
                    if (frequencyBins[j] == 0 || pt[0] != 0) {
                        frequencyBins[j] = pt[0];
                        calorieRateBins[j] = pt[1];
                        stepLengthBins[j] = pt[2];
                        speedBins[j] = pt[3];
                    }
                }
            }
            plotDayBins(type, ymd[2], ymd[1], ymd[0], isToday);
        }

        //**************************************************************************************************
        // record list of the selected day, laid out as loadFileList lays out today's
        //**************************************************************************************************
        public void reloadRecords() {
            String[] ymd = getYearMonthDay();
            boolean isToday = !datePicked || dateCleared;
            fileNames = new ArrayList<>();
            String[] dirList = new File(mContext.getFilesDir() + File.separator + ymd[0] + File.separator + ymd[1]).list();
            if (dirList != null) {
                for (String name : dirList) {
                    if (name.startsWith(ymd[2])) {
                        fileNames.add(name);
                    }
                }
            }
            // newest first
            Collections.sort(fileNames);
            Collections.reverse(fileNames);
            // the time label heads today's list only
            if (isToday) {
                fileNames.add(0, getTimeText());
            }
            int[] periods = {isToday ? R.string.Today : R.string.Day, R.string.a1week, R.string.a1month,
                    R.string.a3months, R.string.a1year, R.string.a30months};
            for (int t = 0; t < 6; t++) {
                fileNames.add(mBView.this.getContext().getString(periods[t]));
            }
            fileCount = fileNames.size();
        }

        //**************************************************************************************************
        // with save, stores the session as today's record yyyy/MM/dd_HH_mm_ss_MMM.zip (end time,
        // minutes) and adds it to today's month file line
        //**************************************************************************************************
        public void recordSession(boolean save) {
            int n = storedSampleCount;
            // a session without samples has nothing to plot and is not stored
            if (!save || n == 0) {
                return;
            }
            ensureMonthFile();
            double[] speed = new double[n], freq = new double[n], mode = new double[n];
            System.arraycopy(speedBuffer, 0, speed, 0, n);
            System.arraycopy(frequencyBuffer, 0, freq, 0, n);
            System.arraycopy(formulaModeBuffer, 0, mode, 0, n);
            // month file order: seconds, calories, steps, distance, then the averages of speed,
            // cal/h, frequency and step length
            double[] totals = new double[8];
            totals[0] = sessionSeconds;
            totals[1] = sessionCalories;
            totals[2] = Math.round(totalStrides * 2);
            totals[3] = distanceKm;
            for (int i = 0; i < n; i++) {
                totals[4] += speedBuffer[i] / n;
                totals[5] += calorieRateBuffer[i] / n;
                totals[6] += frequencyBuffer[i] / n;
                totals[7] += stepLengthBuffer[i] / n;
            }
            String now = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", new Locale("en", "US")).format(new GregorianCalendar().getTime());
            String year = now.substring(0, 4), month = now.substring(5, 7), day = now.substring(8, 10);
            String dir = mContext.getFilesDir() + File.separator + year + File.separator + month;
            String lineSeparator = System.getProperty("line.separator");
            try {
                writeZipBytes(dir + File.separator + now.substring(8) + "_" + String.format(Locale.US, "%03d", Math.round(sessionSeconds / 60.0)) + ".zip",
                        doublesToBytes(packArrays(speed, freq, mode, totals[0], totals[1], totals[2], totals[3], totals[4], totals[5], totals[6], totals[7])));
                File monthFile = new File(dir, "m_" + month + "_" + year + ".txt");
                List<String> lines = new ArrayList<>();
                int at = -1;
                BufferedReader reader = new BufferedReader(new FileReader(monthFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (at < 0 && line.startsWith(day)) {
                        at = lines.size();
                    }
                    lines.add(line);
                }
                reader.close();
                // ensureMonthFile seeds only a new file, so today may still need its line
                if (at < 0) {
                    at = lines.size();
                    lines.add(day + "_0_0_0_0_0_0_0_0");
                }
                // the inverse of applyDialogAction: totals added, averages weighted by seconds
                String[] parts = lines.get(at).split("_");
                double loggedSeconds = Integer.parseInt(parts[1]);
                double totalSeconds = loggedSeconds + totals[0];
                String dayLine = day + "_" + (int) totalSeconds
                        + "_" + Math.round((Double.parseDouble(parts[2]) + totals[1]) * 100.0) / 100.0
                        + "_" + (Integer.parseInt(parts[3]) + (int) totals[2])
                        + "_" + Math.round((Double.parseDouble(parts[4]) + totals[3]) * 10000.0) / 10000.0;
                double[] rounding = {100.0, 100.0, 1000.0, 10000.0};
                for (int k = 0; k < 4; k++) {
                    double avg = 0.0;
                    if (totalSeconds > 0) {
                        avg = (Double.parseDouble(parts[5 + k]) * loggedSeconds + totals[4 + k] * totals[0]) / totalSeconds;
                    }
                    dayLine += "_" + Math.round(avg * rounding[k]) / rounding[k];
                }
                lines.set(at, dayLine);
                BufferedWriter writer = new BufferedWriter(new FileWriter(monthFile));
                for (String l : lines) {
                    writer.write(l);
                    writer.write(lineSeparator);
                }
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
} // end class mBThread
}
