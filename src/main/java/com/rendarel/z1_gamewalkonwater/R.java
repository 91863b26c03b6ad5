package com.rendarel.z1_gamewalkonwater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
        public static final int ic_launcher_background = 0x7f010003;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
        public static final int myFontSize = 0x7f020002;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f030001;
        public static final int ic_launcher_foreground = 0x7f030002;

        private drawable() {
        }
    }

    public static final class id {
        public static final int myBV_id = 0x7f040000;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_foreground = 0x7f060001;
        public static final int ic_launcher_round = 0x7f060002;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int Acceleration = 0x7f070000;
        public static final int ActiveTime = 0x7f070001;
        public static final int Activity = 0x7f070002;
        public static final int ActivityAverage = 0x7f070003;
        public static final int Adapts = 0x7f070004;
        public static final int Age = 0x7f070005;
        public static final int Apr = 0x7f070006;
        public static final int Aug = 0x7f070007;
        public static final int Average = 0x7f070008;
        public static final int Cal = 0x7f070009;
        public static final int CalPerH = 0x7f07000a;
        public static final int Calories = 0x7f07000b;
        public static final int CaloriesTotal = 0x7f07000c;
        public static final int DailyAverage = 0x7f07000d;
        public static final int Day = 0x7f07000e;
        public static final int Dec = 0x7f07000f;
        public static final int Delete = 0x7f070010;
        public static final int Distance = 0x7f070011;
        public static final int Every10Min = 0x7f070012;
        public static final int Every10sec = 0x7f070013;
        public static final int Every2Min = 0x7f070014;
        public static final int Every30Min = 0x7f070015;
        public static final int Every30sec = 0x7f070016;
        public static final int Every5Min = 0x7f070017;
        public static final int Every5sec = 0x7f070018;
        public static final int EveryMin = 0x7f070019;
        public static final int Feb = 0x7f07001a;
        public static final int Female = 0x7f07001b;
        public static final int Frequency = 0x7f07001c;
        public static final int FridayShort = 0x7f07001d;
        public static final int Gender = 0x7f07001e;
        public static final int GetOnGP = 0x7f07001f;
        public static final int Height = 0x7f070020;
        public static final int Help = 0x7f070021;
        public static final int History = 0x7f070022;
        public static final int Hours = 0x7f070023;
        public static final int Hz = 0x7f070024;
        public static final int Jan = 0x7f070025;
        public static final int Jul = 0x7f070026;
        public static final int Jun = 0x7f070027;
        public static final int Kilometers = 0x7f070028;
        public static final int Male = 0x7f070029;
        public static final int Mar = 0x7f07002a;
        public static final int May = 0x7f07002b;
        public static final int Miles = 0x7f07002c;
        public static final int MilesPerH = 0x7f07002d;
        public static final int Minutes = 0x7f07002e;
        public static final int MondayShort = 0x7f07002f;
        public static final int MonthlyAverage = 0x7f070030;
        public static final int More = 0x7f070031;
        public static final int MostCommon = 0x7f070032;
        public static final int New = 0x7f070033;
        public static final int Nov = 0x7f070034;
        public static final int Oct = 0x7f070035;
        public static final int Running1 = 0x7f070036;
        public static final int Running2 = 0x7f070037;
        public static final int SaturdayShort = 0x7f070038;
        public static final int Save = 0x7f070039;
        public static final int SelectSensitivity = 0x7f07003a;
        public static final int Sensitivity = 0x7f07003b;
        public static final int Sep = 0x7f07003c;
        public static final int Settings = 0x7f07003d;
        public static final int StepLength = 0x7f07003e;
        public static final int Steps = 0x7f07003f;
        public static final int SundayShort = 0x7f070040;
        public static final int ThursdayShort = 0x7f070041;
        public static final int Today = 0x7f070042;
        public static final int Total = 0x7f070043;
        public static final int Totals = 0x7f070044;
        public static final int TuesdayShort = 0x7f070045;
        public static final int Units = 0x7f070046;
        public static final int Velocity = 0x7f070047;
        public static final int Walking1 = 0x7f070048;
        public static final int Walking2 = 0x7f070049;
        public static final int Walking3 = 0x7f07004a;
        public static final int Walking4 = 0x7f07004b;
        public static final int Walking5 = 0x7f07004c;
        public static final int WednesdayShort = 0x7f07004d;
        public static final int WeeklyAverage = 0x7f07004e;
        public static final int Weight = 0x7f07004f;
        public static final int a1month = 0x7f070050;
        public static final int a1week = 0x7f070051;
        public static final int a1year = 0x7f070052;
        public static final int a30months = 0x7f070053;
        public static final int a3months = 0x7f070054;
        public static final int about = 0x7f070055;
        public static final int about_title = 0x7f070056;
        public static final int app_name = 0x7f070057;
        public static final int choose = 0x7f070058;
        public static final int cm = 0x7f070059;
        public static final int in = 0x7f07005a;
        public static final int kg = 0x7f07005b;
        public static final int km = 0x7f07005c;
        public static final int kmh = 0x7f07005d;
        public static final int lb = 0x7f07005e;
        public static final int line0 = 0x7f07005f;
        public static final int line1 = 0x7f070060;
        public static final int mi = 0x7f070061;
        public static final int mph = 0x7f070062;
        public static final int no_data = 0x7f070063;
        public static final int off = 0x7f070064;
        public static final int spokenAnnounc = 0x7f070065;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;

        private style() {
        }
    }
}
