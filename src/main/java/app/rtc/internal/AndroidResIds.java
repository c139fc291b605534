/*
 * Groups int constants in one class, each named after the literal value it holds, so other code
 * can refer to these values by a shared name. Because every field is static final and initialized
 * with a literal, Java treats them as compile-time constants. Their values are copied into each
 * class that reads them when that class is compiled, so changing a value here has no effect on
 * callers until they are recompiled. The class holds no state and no methods.
 */
package app.rtc.internal;

/**
 * The class is public, not final, and has only the default constructor, so it can be instantiated
 * or subclassed even though every member is static.
 */
public class AndroidResIds {
    public static final int ID_17105410 = 17105410;
    public static final int ID_16908812 = 16908812;
    public static final int ID_17170689 = 17170689;
    public static final int ID_17170690 = 17170690;
    public static final int ID_17235971 = 17235971;
    public static final int ID_17235972 = 17235972;
    public static final int ID_17235973 = 17235973;
    public static final int ID_17235974 = 17235974;
    public static final int ID_17235975 = 17235975;
    public static final int ID_17235976 = 17235976;
    public static final int ID_17235977 = 17235977;
    public static final int ID_16974597 = 16974597;
    public static final int ID_16843782 = 16843782;
    public static final int ID_16843856 = 16843856;
    public static final int ID_16843857 = 16843857;
    public static final int ID_16843859 = 16843859;
    public static final int ID_16843860 = 16843860;
    public static final int ID_16974852 = 16974852;
    public static final int ID_16844113 = 16844113;
    public static final int ID_16844114 = 16844114;
    public static final int ID_16844115 = 16844115;
    public static final int ID_16844116 = 16844116;
    public static final int ID_50397441 = 50397441;
    public static final int ID_16974340 = 16974340;
    public static final int ID_16974083 = 16974083;
    public static final int ID_33620229 = 33620229;

    public static final int ID_33620481 = 33620481;

    public static final int ID_17236225 = 17236225;

    public static final int ID_33620482 = 33620482;

    public static final int ID_17236226 = 17236226;

    public static final int ID_33620484 = 33620484;

    public static final int ID_16908801 = 16908801;

    public static final int ID_33620483 = 33620483;

    public static final int ID_17367297 = 17367297;

    public static final int ID_33620485 = 33620485;

    /**
     * The minus sign is spelled out as MINUS because an identifier cannot contain '-'; ID_0 below
     * follows the same value-in-the-name pattern.
     */
    public static final int ID_MINUS_1 = -1;

    public static final int ID_16908804 = 16908804;

    public static final int ID_0 = 0;

    public static final int ID_16974081 = 16974081;

    public static final int ID_17825793 = 17825793;

    public static final int ID_16974338 = 16974338;

    public static final int ID_17825794 = 17825794;

    public static final int ID_16974085 = 16974085;

    public static final int ID_17825795 = 17825795;

    public static final int ID_16974086 = 16974086;

    public static final int ID_17825796 = 17825796;

    public static final int ID_17040388 = 17040388;

    public static final int ID_17825797 = 17825797;

    public static final int ID_17040389 = 17040389;

    public static final int ID_17825798 = 17825798;

    public static final int ID_17040390 = 17040390;

    public static final int ID_17825799 = 17825799;

    public static final int ID_17040391 = 17040391;

    public static final int ID_17825800 = 17825800;

    public static final int ID_17040392 = 17040392;

    public static final int ID_18874369 = 18874369;

    public static final int ID_17040393 = 17040393;

    public static final int ID_18874370 = 18874370;

    public static final int ID_17040400 = 17040400;

    public static final int ID_18874371 = 18874371;

    public static final int ID_17039620 = 17039620;

    public static final int ID_18874372 = 18874372;

    public static final int ID_17039622 = 17039622;

    public static final int ID_18874373 = 18874373;

    public static final int ID_17039625 = 17039625;

    public static final int ID_18874374 = 18874374;

    public static final int ID_17039628 = 17039628;

    public static final int ID_18874375 = 18874375;

    public static final int ID_17039629 = 17039629;

    public static final int ID_17039630 = 17039630;

    public static final int ID_17039873 = 17039873;

    public static final int ID_1064992 = 1064992;

    public static final int ID_17105409 = 17105409;
}
