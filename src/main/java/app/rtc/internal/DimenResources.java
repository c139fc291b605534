/*
 * Holds int ids in a nested Dimens class, each named after its value. These fields are not final,
 * so they are read at run time, and reassigning one changes what later readers see.
 */
package app.rtc.internal;

public final class DimenResources {
    public static final class Dimens {
        public static int DIMEN_ID_2131165273 = 2131165273;
        public static int DIMEN_ID_2131165274 = 2131165274;
        public static int DIMEN_ID_2131165295 = 2131165295;
        public static int DIMEN_ID_2131165297 = 2131165297;
        public static int DIMEN_ID_2131165311 = 2131165311;
        public static int DIMEN_ID_2131165312 = 2131165312;
        public static int DIMEN_ID_2131165314 = 2131165314;
        public static int DIMEN_ID_2131165320 = 2131165320;
    }
}
