/*
 * Holds a fixed table of int id arrays and small int position constants, all filled by one static
 * initializer when the class is first used. Nothing here computes anything. The arrays are literal
 * lists of ids, and each attr constant is a number that, going by the class comment, picks one
 * entry out of one of those arrays. Arrays are assigned before the position constants, but no
 * assignment reads another field, so that order carries no dependency. Every field is a blank
 * final, so each must be assigned exactly once in the static block or the class does not compile.
 */
package app.ui.res;

/**
 * Styleable attribute id arrays and the attribute index constants used to read them.
 */
public final class ResourceIds {
    /**
     * First of the position constants. It has no initializer and gets its value in the static
     * block, so it is not a compile-time constant. The compiler does not copy its value into
     * classes that read it, and it cannot serve as a case label in a switch. A read from another
     * class triggers class initialization, which runs the whole static block, building every array
     * below, before the value is returned.
     */
    public static final int attrA;
    public static final int attrA0;
    public static final int attrA1;
    public static final int attrA3;
    public static final int attrA4;
    public static final int attrA5;
    public static final int attrA6;
    public static final int attrB;
    public static final int attrB0;
    public static final int attrB1;
    public static final int attrB2;
    public static final int attrB3;
    public static final int attrB4;
    public static final int attrB5;
    public static final int attrB6;
    public static final int attrC;
    public static final int attrC0;
    public static final int attrC2;
    public static final int attrC3;
    public static final int attrC4;
    public static final int attrC5;
    public static final int attrC6;
    public static final int attrD;
    public static final int attrD0;
    public static final int attrD1;
    public static final int attrD2;
    public static final int attrD3;
    public static final int attrD4;
    public static final int attrD5;
    public static final int attrD6;
    public static final int attrE;
    public static final int attrE0;
    public static final int attrE1;
    public static final int attrE2;
    public static final int attrE3;
    public static final int attrE4;
    public static final int attrE5;
    public static final int attrE6;
    public static final int attrF;
    public static final int attrF0;
    public static final int attrF1;
    public static final int attrF2;
    public static final int attrF4;
    public static final int attrF5;
    public static final int attrF6;
    public static final int attrG;
    public static final int attrG0;
    public static final int attrG1;
    public static final int attrG2;
    public static final int attrG4;
    public static final int attrG5;
    public static final int attrG6;
    public static final int attrH;
    public static final int attrH0;
    public static final int attrH1;
    public static final int attrH2;
    public static final int attrH4;
    public static final int attrH5;
    public static final int attrH6;
    public static final int attrI;
    public static final int attrI0;
    public static final int attrI1;
    public static final int attrI2;
    public static final int attrI3;
    public static final int attrI4;
    public static final int attrI5;
    public static final int attrI6;
    public static final int attrJ0;
    public static final int attrJ1;
    public static final int attrJ2;
    public static final int attrJ3;
    public static final int attrJ4;
    public static final int attrJ5;
    public static final int attrJ6;
    public static final int attrK0;
    public static final int attrK1;
    public static final int attrK2;
    public static final int attrK6;
    public static final int attrL0;
    public static final int attrL1;
    public static final int attrL2;
    public static final int attrL3;
    public static final int attrL5;
    public static final int attrL6;
    public static final int attrM0;
    public static final int attrM1;
    public static final int attrM2;
    public static final int attrM3;
    public static final int attrM5;
    public static final int attrM6;
    /**
     * attrN begins a run of suffix-free names whose values restart at zero: attrN is 0, attrO is
     * 1, and so on by one up to attrZ at 12. attrA through attrI, declared above, hold 3 through
     * 11. So 3 is shared by attrA and attrQ, and a value alone does not tell which constant
     * produced it.
     */
    public static final int attrN;
    public static final int attrN0;
    public static final int attrN1;
    public static final int attrN2;
    public static final int attrN5;
    public static final int attrN6;
    public static final int attrO;
    public static final int attrO0;
    public static final int attrO1;
    public static final int attrO2;
    public static final int attrO4;
    public static final int attrO5;
    public static final int attrO6;
    public static final int attrP;
    public static final int attrP0;
    public static final int attrP1;
    public static final int attrP2;
    public static final int attrP3;
    public static final int attrP4;
    public static final int attrP5;
    public static final int attrP6;
    public static final int attrQ;
    public static final int attrQ0;
    public static final int attrQ1;
    public static final int attrQ2;
    public static final int attrQ3;
    public static final int attrQ4;
    public static final int attrQ5;
    public static final int attrQ6;
    public static final int attrR;
    public static final int attrR0;
    public static final int attrR1;
    public static final int attrR2;
    public static final int attrR3;
    public static final int attrR4;
    public static final int attrR5;
    public static final int attrR6;
    public static final int attrS;
    public static final int attrS0;
    public static final int attrS2;
    public static final int attrS4;
    public static final int attrS5;
    public static final int attrS6;
    public static final int attrT;
    public static final int attrT0;
    public static final int attrT1;
    public static final int attrT2;
    public static final int attrT3;
    public static final int attrT4;
    public static final int attrT5;
    public static final int attrT6;
    public static final int attrU;
    public static final int attrU0;
    public static final int attrU2;
    public static final int attrU3;
    public static final int attrU4;
    public static final int attrU5;
    public static final int attrU6;
    public static final int attrV;
    public static final int attrV0;
    public static final int attrV3;
    public static final int attrV4;
    public static final int attrV5;
    public static final int attrV6;
    public static final int attrW;
    public static final int attrW0;
    public static final int attrW2;
    public static final int attrW4;
    public static final int attrW5;
    public static final int attrW6;
    public static final int attrX;
    public static final int attrX0;
    public static final int attrX2;
    public static final int attrX4;
    public static final int attrX5;
    public static final int attrX6;
    public static final int attrY;
    public static final int attrY0;
    public static final int attrY1;
    public static final int attrY2;
    public static final int attrY6;
    public static final int attrZ;
    public static final int attrZ0;
    public static final int attrZ1;
    public static final int attrZ5;
    public static final int attrZ6;
    /**
     * Lowercase names start here and follow the same letter-plus-optional-digit pattern. Their
     * values, set in the static block, overlap freely with the uppercase ones; for example, attra0
     * and attrA0 are both 13.
     */
    public static final int attra0;
    public static final int attra1;
    public static final int attra2;
    public static final int attra3;
    public static final int attra7;
    public static final int attrb0;
    public static final int attrb1;
    public static final int attrb3;
    public static final int attrb6;
    public static final int attrb7;
    public static final int attrc0;
    public static final int attrc3;
    public static final int attrc6;
    public static final int attrc7;
    public static final int attrd0;
    public static final int attrd3;
    public static final int attrd6;
    public static final int attrd7;
    public static final int attre0;
    public static final int attre3;
    public static final int attre6;
    public static final int attre7;
    public static final int attrf0;
    public static final int attrf1;
    public static final int attrf3;
    public static final int attrf6;
    public static final int attrf7;
    public static final int attrg0;
    public static final int attrg1;
    public static final int attrg3;
    public static final int attrg5;
    public static final int attrg6;
    public static final int attrg7;
    public static final int attrh0;
    public static final int attrh3;
    public static final int attrh5;
    public static final int attrh6;
    public static final int attrh7;
    public static final int attri1;
    public static final int attri5;
    public static final int attri6;
    public static final int attri7;
    public static final int attrj1;
    public static final int attrj3;
    public static final int attrj6;
    public static final int attrj7;
    public static final int attrk1;
    public static final int attrk3;
    public static final int attrk5;
    public static final int attrk6;
    public static final int attrk7;
    public static final int attrl3;
    public static final int attrl5;
    public static final int attrl6;
    public static final int attrl7;
    public static final int attrm3;
    public static final int attrm5;
    public static final int attrm6;
    public static final int attrm7;
    /**
     * attrn, attro and attrp are 0, 1 and 2, and attrx, attry and attrz repeat the same 0, 1 and
     * 2, so these six fields name only three distinct positions.
     */
    public static final int attrn;
    public static final int attrn0;
    public static final int attrn3;
    public static final int attrn5;
    public static final int attrn6;
    public static final int attrn7;
    public static final int attro;
    public static final int attro0;
    public static final int attro3;
    public static final int attro5;
    public static final int attro6;
    public static final int attrp;
    public static final int attrp0;
    public static final int attrp3;
    public static final int attrp5;
    public static final int attrp6;
    public static final int attrp7;
    public static final int attrq0;
    public static final int attrq3;
    public static final int attrq5;
    public static final int attrq6;
    public static final int attrq7;
    public static final int attrr0;
    public static final int attrr3;
    public static final int attrr4;
    public static final int attrr5;
    public static final int attrr6;
    public static final int attrr7;
    public static final int attrs0;
    public static final int attrs3;
    public static final int attrs5;
    public static final int attrs6;
    public static final int attrt0;
    public static final int attrt5;
    public static final int attrt6;
    public static final int attru0;
    public static final int attru2;
    public static final int attru5;
    public static final int attru6;
    public static final int attrv0;
    public static final int attrv2;
    public static final int attrv3;
    public static final int attrv5;
    public static final int attrv6;
    public static final int attrw0;
    public static final int attrw2;
    public static final int attrw3;
    public static final int attrw5;
    public static final int attrw6;
    public static final int attrx;
    public static final int attrx0;
    public static final int attrx2;
    public static final int attrx3;
    public static final int attrx4;
    public static final int attrx5;
    public static final int attrx6;
    public static final int attry;
    public static final int attry0;
    public static final int attry2;
    public static final int attry3;
    public static final int attry5;
    public static final int attry6;
    public static final int attrz;
    public static final int attrz0;
    public static final int attrz2;
    public static final int attrz3;
    public static final int attrz5;
    public static final int attrz6;
    /**
     * First of the id arrays. final fixes only the reference, not the int elements inside. Every
     * reader gets the same array object through this field, so a write to one element would be
     * seen by all readers. Each array's length is fixed by its literal in the static block.
     */
    public static final int[] styleableA;
    public static final int[] styleableB;
    public static final int[] styleableC;
    public static final int[] styleableD;
    public static final int[] styleableE;
    public static final int[] styleableF;
    public static final int[] styleableG;
    public static final int[] styleableH;
    public static final int[] styleableI;
    public static final int[] styleableJ;
    public static final int[] styleableK;
    public static final int[] styleableL;
    public static final int[] styleableM;
    /**
     * styleableq is one of two arrays built with length zero; styleableD is the other. Any
     * position read from it, including 0, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableq;
    public static final int[] styleabler;
    public static final int[] styleables;
    public static final int[] styleablet;
    public static final int[] styleableu;
    public static final int[] styleablev;
    public static final int[] styleablew;
    /**
     * styleableJ_ through styleableM_ carry a trailing underscore, which keeps them distinct from
     * styleableJ through styleableM declared above. The two sets hold different arrays; for
     * example, styleableL has four ids and styleableL_ has two.
     */
    public static final int[] styleableJ_;
    public static final int[] styleableK_;
    public static final int[] styleableL_;
    public static final int[] styleableM_;
    public static final int[] styleablei0;
    public static final int[] styleablej0;
    public static final int[] styleablek0;
    public static final int[] styleablel0;
    public static final int[] styleablem0;
    public static final int[] styleablec1;
    public static final int[] styleabled1;
    public static final int[] styleablee1;
    public static final int[] styleableh1;
    public static final int[] styleablel1;
    public static final int[] styleablem1;
    public static final int[] styleablen1;
    public static final int[] styleableo1;
    public static final int[] styleablep1;
    public static final int[] styleableq1;
    public static final int[] styleabler1;
    public static final int[] styleables1;
    public static final int[] styleablet1;
    public static final int[] styleableu1;
    public static final int[] styleablev1;
    public static final int[] styleablew1;
    public static final int[] styleablex1;
    public static final int[] styleabley1;
    public static final int[] styleablez1;
    public static final int[] styleableC1;
    public static final int[] styleableS1;
    public static final int[] styleableU1;
    public static final int[] styleableV1;
    public static final int[] styleableW1;
    public static final int[] styleableX1;
    public static final int[] styleableb2;
    public static final int[] styleablec2;
    public static final int[] styleabled2;
    public static final int[] styleablee2;
    public static final int[] styleablef2;
    public static final int[] styleableg2;
    public static final int[] styleableh2;
    public static final int[] styleablei2;
    public static final int[] styleablej2;
    public static final int[] styleablek2;
    public static final int[] styleablel2;
    public static final int[] styleablem2;
    public static final int[] styleablen2;
    public static final int[] styleableo2;
    public static final int[] styleablep2;
    public static final int[] styleableq2;
    public static final int[] styleabler2;
    public static final int[] styleables2;
    public static final int[] styleablet2;
    public static final int[] styleableA2;
    public static final int[] styleableV2;
    public static final int[] styleableZ2;
    public static final int[] styleablei3;
    public static final int[] styleablet3;
    public static final int[] styleableu3;
    public static final int[] styleableF3;
    public static final int[] styleableG3;
    public static final int[] styleableH3;
    public static final int[] styleableK3;
    public static final int[] styleableN3;
    public static final int[] styleableO3;
    public static final int[] styleableS3;
    public static final int[] styleableW3;
    public static final int[] styleableX3;
    public static final int[] styleableY3;
    public static final int[] styleableZ3;
    public static final int[] styleablea4;
    public static final int[] styleableb4;
    public static final int[] styleablec4;
    public static final int[] styleabled4;
    public static final int[] styleablee4;
    public static final int[] styleablef4;
    public static final int[] styleableg4;
    public static final int[] styleableh4;
    public static final int[] styleablei4;
    public static final int[] styleablej4;
    public static final int[] styleablek4;
    public static final int[] styleablel4;
    public static final int[] styleablem4;
    public static final int[] styleablen4;
    public static final int[] styleableo4;
    public static final int[] styleablep4;
    public static final int[] styleableq4;
    public static final int[] styleables4;
    public static final int[] styleablet4;
    public static final int[] styleableu4;
    public static final int[] styleablev4;
    public static final int[] styleablew4;
    public static final int[] styleabley4;
    public static final int[] styleablez4;
    public static final int[] styleableK4;
    public static final int[] styleableL4;
    public static final int[] styleableM4;
    public static final int[] styleableN4;
    public static final int[] styleableY4;
    public static final int[] styleableZ4;
    public static final int[] styleablea5;
    public static final int[] styleableb5;
    public static final int[] styleablec5;
    public static final int[] styleabled5;
    public static final int[] styleablee5;
    public static final int[] styleablef5;
    public static final int[] styleablej5;
    public static final int[] styleableK5;
    public static final int[] styleableY5;
    public static final int[] styleablea6;
    /**
     * styleableo7 through styleableA7 close the declared list of arrays. styleableA7 is also the
     * last array assigned in the static block, right before the position constants begin.
     */
    public static final int[] styleableo7;
    public static final int[] styleables7;
    public static final int[] styleablet7;
    public static final int[] styleableu7;
    public static final int[] styleablev7;
    public static final int[] styleablew7;
    public static final int[] styleablex7;
    public static final int[] styleabley7;
    public static final int[] styleablez7;
    public static final int[] styleableA7;

    static {
        // The static block runs once, on first use of the class, and builds all arrays before
        // setting any position constant. styleableA has 29 ids, so its valid positions are 0
        // through 28: position 0 reads 2130968642 and position 28 reads 2130969698. Any constant
        // used with it must stay below 29, or the read throws ArrayIndexOutOfBoundsException.
        styleableA = new int[] { 2130968642, 2130968649, 2130968650, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968897, 2130968914, 2130968915, 2130968950, 2130969064, 2130969071, 2130969077, 2130969078, 2130969082, 2130969102, 2130969124, 2130969257, 2130969382, 2130969430, 2130969437, 2130969438, 2130969552, 2130969556, 2130969684, 2130969698 };
        // Single-entry arrays such as styleableB and styleableC accept only position 0; position 1
        // is already past the end.
        styleableB = new int[] { 16842931 };
        styleableC = new int[] { 16843071 };
        // styleableD has length zero, so it has no valid position at all. A loop over it runs zero
        // times, while a direct read at any position throws ArrayIndexOutOfBoundsException.
        styleableD = new int[0];
        // The same id can sit at different positions in different arrays, so a position only has
        // meaning together with its array. Here 2130969556 is at position 4, while in styleableA
        // it is at position 26. Reading position 4 of styleableA gives 2130968855 instead.
        styleableE = new int[] { 2130968642, 2130968649, 2130968790, 2130969064, 2130969556, 2130969698 };
        styleableF = new int[] { 2130968974, 2130969108 };
        // Like styleableA, this array lists its ids in ascending order, with 16842994 first and
        // the 2130968705 block after it. Positions count from the start, so inserting an id in the
        // middle moves every later id up by one. Any constant that pointed past the insertion
        // point would then read a different id.
        styleableG = new int[] { 16842994, 2130968705, 2130968708, 2130969246, 2130969247, 2130969378, 2130969499, 2130969505 };
        // styleableH holds exactly the same six ids, in the same order, as styleablea5 further
        // down. Each new expression makes its own array, so styleableH == styleablea5 is false
        // while Arrays.equals on them is true. Editing one literal leaves the other unchanged.
        styleableH = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        styleableI = new int[] { 16842960, 16843161 };
        styleableJ = new int[] { 16843161, 16843849, 16843850, 16843851 };
        styleableK = new int[] { 16842964, 16843919, 16844096, 2130968950, 2130968975, 2130969236, 2130969237, 2130969542 };
        styleableL = new int[] { 2130969533, 2130969534, 2130969538, 2130969539 };
        styleableM = new int[] { 2130969231, 2130969232, 2130969233 };
        styleableq = new int[0];
        styleabler = new int[] { 16843033, 2130969524, 2130969682, 2130969683 };
        styleables = new int[] { 16843074, 2130969678, 2130969679, 2130969680 };
        styleablet = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
        // styleableu has 22 ids, at positions 0 through 21. Its last four ids, 2130969042,
        // 2130969052, 2130969597 and 2130969652, are also the last four of styleableK5, where they
        // sit at positions 12 through 15. Here they sit at 18 through 21: shared ids keep their
        // relative order but not their positions.
        styleableu = new int[] { 16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968929, 2130968930, 2130968931, 2130968932, 2130968934, 2130968935, 2130968936, 2130968937, 2130968954, 2130969006, 2130969042, 2130969052, 2130969151, 2130969239, 2130969597, 2130969652 };
        // styleablev is one of the longest arrays here, well over a hundred ids. In an array this
        // size, a position that is off by one usually still lands inside the array and reads the
        // neighbouring id rather than throwing. A wrong position near its middle therefore shows
        // up only as a wrong value.
        styleablev = new int[] { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968635, 2130968678, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968710, 2130968711, 2130968737, 2130968748, 2130968803, 2130968804, 2130968805, 2130968807, 2130968808, 2130968809, 2130968810, 2130968828, 2130968830, 2130968841, 2130968869, 2130968911, 2130968912, 2130968913, 2130968917, 2130968922, 2130968941, 2130968942, 2130968945, 2130968946, 2130968947, 2130969077, 2130969095, 2130969242, 2130969243, 2130969244, 2130969245, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969407, 2130969408, 2130969409, 2130969429, 2130969431, 2130969445, 2130969447, 2130969448, 2130969449, 2130969473, 2130969474, 2130969475, 2130969476, 2130969516, 2130969517, 2130969563, 2130969620, 2130969622, 2130969623, 2130969624, 2130969626, 2130969627, 2130969628, 2130969629, 2130969640, 2130969641, 2130969701, 2130969702, 2130969704, 2130969705, 2130969740, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763 };
        styleablew = new int[] { 2130968643, 2130968653, 2130968654, 2130968656, 2130968657, 2130968658, 2130969079, 2130969080, 2130969310, 2130969388, 2130969738, 2130969739 };
        styleableJ_ = new int[] { 16843065, 2130969069, 2130969103, 2130969322, 2130969492, 2130969494, 2130969713, 2130969716, 2130969721 };
        styleableK_ = new int[] { 2130968651, 2130968950, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130969072, 2130969318, 2130969381, 2130969400, 2130969402, 2130969403, 2130969459 };
        styleableL_ = new int[] { 16843072, 2130969118 };
        styleableM_ = new int[] { 16843039, 16843040, 16843840, 2130968651, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968671, 2130968672, 2130968673, 2130969058, 2130969262, 2130969263, 2130969264, 2130969400, 2130969402, 2130969403, 2130969406, 2130969480, 2130969488 };
        styleablei0 = new int[] { 2130968621 };
        styleablej0 = new int[] { 2130969444, 2130969491 };
        styleablek0 = new int[] { 16843071, 16843072, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968860, 2130968861, 2130968863, 2130968864, 2130968866 };
        styleablel0 = new int[] { 16843016, 2130968734, 2130968735, 2130968736 };
        styleablem0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968740, 2130968741, 2130968745, 2130968746, 2130968749, 2130968750, 2130968751, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968764, 2130968765, 2130968766, 2130968768, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968964, 2130969070, 2130969083, 2130969087, 2130969461, 2130969480, 2130969488, 2130969496, 2130969642, 2130969657 };
        styleablec1 = new int[] { 2130968739, 2130968760, 2130968761, 2130968762, 2130969477, 2130969506, 2130969507 };
        styleabled1 = new int[] { 2130969104, 2130969106, 2130969107 };
        styleablee1 = new int[] { 2130968779, 2130968782 };
        styleableh1 = new int[] { 2130968780, 2130969293, 2130969478 };
        styleablel1 = new int[] { 2130968794, 2130968795, 2130968796, 2130968867, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968991, 2130969054, 2130969313, 2130969468, 2130969470, 2130969543, 2130969684, 2130969686, 2130969687, 2130969694, 2130969697, 2130969700 };
        styleablem1 = new int[] { 2130969161, 2130969162 };
        styleablen1 = new int[] { 16843173, 16843551, 16844359, 2130968622, 2130969147 };
        styleableo1 = new int[] { 16843015, 2130968702, 2130968712, 2130968713 };
        // styleablep1, styleableq1 and styleables1 share a long ascending run from 2130969163
        // upward, but their earlier parts differ. styleableq1 has extra ids 16842965 to 16842969,
        // and styleables1 has 16843189 and 16843190, so the same id in that run falls at a
        // different position in each. styleables1 also leaves out 2130969181 and 2130969204 inside
        // the run, so its positions drift further after each gap.
        styleablep1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968626, 2130968660, 2130968661, 2130968662, 2130968733, 2130968849, 2130968850, 2130968928, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969060, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969222, 2130969235, 2130969372, 2130969373, 2130969415, 2130969422, 2130969427, 2130969439, 2130969440, 2130969441, 2130969724, 2130969726, 2130969728, 2130969745 };
        styleableq1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968660, 2130968661, 2130968662, 2130968733, 2130968772, 2130968773, 2130968774, 2130968775, 2130968776, 2130968846, 2130968849, 2130968850, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969060, 2130969154, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969222, 2130969230, 2130969235 };
        styleabler1 = new int[] { 2130968852, 2130969426 };
        styleables1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968626, 2130968660, 2130968661, 2130968662, 2130968733, 2130968845, 2130968849, 2130968850, 2130968910, 2130968928, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969060, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969205, 2130969206, 2130969207, 2130969208, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969222, 2130969235, 2130969372, 2130969373, 2130969415, 2130969422, 2130969427, 2130969441, 2130969726, 2130969728 };
        styleablet1 = new int[] { 2130969146, 2130969541 };
        styleableu1 = new int[] { 16842931, 2130969157, 2130969158, 2130969160, 2130969209, 2130969220, 2130969221 };
        styleablev1 = new int[] { 2130968633, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968898, 2130968899, 2130968900, 2130969320 };
        styleablew1 = new int[] { 2130968631, 2130968632, 2130968659, 2130968802, 2130968933, 2130969057, 2130969515, 2130969663 };
        // styleablex1 holds only 2130968950. The same id is at position 12 in styleableA and at
        // position 3 in styleableK, another case where one id has a different position in each
        // array.
        styleablex1 = new int[] { 2130968950 };
        styleabley1 = new int[] { 2130968793, 2130968950, 2130968985, 2130969070, 2130969496, 2130969500 };
        styleablez1 = new int[] { 2130968663, 2130968664 };
        styleableC1 = new int[] { 16842766, 2130968651, 2130968652, 2130968677, 2130968950, 2130968964, 2130968999, 2130969000, 2130969070, 2130969081, 2130969312, 2130969436, 2130969461, 2130969480, 2130969488, 2130969496, 2130969735 };
        // styleableS1 holds only 2130968663, which is also position 0 of styleablez1. They remain
        // two separate arrays even though one equals the start of the other.
        styleableS1 = new int[] { 2130968663 };
        styleableU1 = new int[] { 2130969135, 2130969240 };
        styleableV1 = new int[] { 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050 };
        styleableW1 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969041, 2130969051, 2130969052, 2130969053, 2130969733 };
        styleableX1 = new int[] { 16843017, 16843264, 2130969055 };
        // styleableb2 and styleablec2 differ only by 16842960. With it present, 16842961 is at
        // position 2 in styleableb2; without it, the same id is at position 1 in styleablec2.
        styleableb2 = new int[] { 16842755, 16842960, 16842961 };
        styleablec2 = new int[] { 16842755, 16842961 };
        styleabled2 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        styleablee2 = new int[] { 16843173, 16844052 };
        styleablef2 = new int[] { 2130968624, 2130968674, 2130968696, 2130968868, 2130968888, 2130969096, 2130969097, 2130969098, 2130969099, 2130969398, 2130969463, 2130969464, 2130969465, 2130969747 };
        // All seven ids of styleableg2 appear, in the same order, in styleableM_ at positions 13
        // through 19. Position n here matches position n + 13 there; for example, 2130969400 is at
        // position 3 here and at 16 in styleableM_.
        styleableg2 = new int[] { 2130969262, 2130969263, 2130969264, 2130969400, 2130969402, 2130969403, 2130969406 };
        styleableh2 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968890, 2130969056, 2130969372, 2130969374, 2130969724, 2130969726, 2130969728 };
        // styleablei2 and styleablek2 both have 21 ids and agree on positions 0 through 15, then
        // diverge. Position 16 is 2130969749 in styleablei2 but 2130969748 in styleablek2, so the
        // two cannot be swapped for any position above 15.
        styleablei2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968890, 2130969056, 2130969372, 2130969374, 2130969726, 2130969728, 2130969749, 2130969750, 2130969751, 2130969752, 2130969753 };
        styleablej2 = new int[] { 2130968890, 2130968928, 2130969056, 2130969144, 2130969374, 2130969415, 2130969417, 2130969418, 2130969419, 2130969420, 2130969508, 2130969726 };
        styleablek2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968890, 2130969056, 2130969372, 2130969374, 2130969726, 2130969728, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752 };
        styleablel2 = new int[] { 2130969056, 2130969374, 2130969375, 2130969376, 2130969390, 2130969392, 2130969393, 2130969730, 2130969731, 2130969732, 2130969742, 2130969743, 2130969744 };
        styleablem2 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968660, 2130968661, 2130968662, 2130968733, 2130968849, 2130968850, 2130969060, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969222, 2130969235, 2130969311, 2130969315, 2130969321, 2130969325 };
        styleablen2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968915, 2130968920, 2130969316, 2130969495 };
        styleableo2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
        styleablep2 = new int[] { 2130969101, 2130969105 };
        styleableq2 = new int[] { 16843436, 16843437 };
        styleabler2 = new int[] { 2130968644, 2130968645, 2130968646, 2130968647 };
        styleables2 = new int[] { 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270 };
        styleablet2 = new int[] { 16843296, 16843916, 2130969501, 2130969502, 2130969503, 2130969504 };
        styleableA2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968651, 2130968652, 2130968876, 2130968950, 2130969082, 2130969084, 2130969085, 2130969086, 2130969088, 2130969089, 2130969461, 2130969480, 2130969488, 2130969544, 2130969545, 2130969699 };
        styleableV2 = new int[] { 2130968738, 2130969477, 2130969507 };
        styleableZ2 = new int[] { 16843277, 2130968901, 2130968902, 2130968903, 2130968904, 2130969387, 2130969446, 2130969764, 2130969765, 2130969766 };
        styleablei3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969116, 2130969128, 2130969129, 2130969136, 2130969137, 2130969141 };
        styleablet3 = new int[] { 16843237, 2130968717, 2130968740, 2130968742, 2130968743, 2130968744, 2130968745, 2130969461, 2130969480, 2130969488, 2130969535, 2130969544, 2130969545 };
        styleableu3 = new int[] { 16843015, 2130968702, 2130968704, 2130968706, 2130968707, 2130968712, 2130968732, 2130968747, 2130968965, 2130968971, 2130969736 };
        styleableF3 = new int[] { 2130969536, 2130969537 };
        styleableG3 = new int[] { 2130968916, 2130968918, 2130968919, 2130968921, 2130969152 };
        styleableH3 = new int[] { 2130968712, 2130969736 };
        // styleableK3 holds the pair 2130969480, 2130969488, which recurs in several longer
        // arrays. In styleableN4 the pair sits at positions 8 and 9 of ten. In styleableK4 it sits
        // at 7 and 8 of eleven, followed by two more ids.
        styleableK3 = new int[] { 2130969480, 2130969488 };
        styleableN3 = new int[] { 2130969666, 2130969667, 2130969668, 2130969717, 2130969718, 2130969719 };
        // styleableO3 and styleableS3 each hold three ids and differ only at position 0: 16843958
        // versus 16842804. Positions 1 and 2 read the same ids from both.
        styleableO3 = new int[] { 16843958, 16844159, 2130969239 };
        styleableS3 = new int[] { 16842804, 16844159, 2130969239 };
        styleableW3 = new int[] { 2130968781, 2130969145 };
        styleableX3 = new int[] { 2130969258, 2130969260, 2130969381, 2130969553, 2130969685 };
        styleableY3 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        styleableZ3 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968623, 2130968853, 2130969088, 2130969089, 2130969389, 2130969493, 2130969707 };
        styleablea4 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969435, 2130969546 };
        styleableb4 = new int[] { 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331 };
        styleablec4 = new int[] { 2130968625, 2130968626, 2130968928, 2130969371, 2130969373, 2130969415, 2130969439, 2130969440, 2130969441, 2130969726 };
        styleabled4 = new int[] { 2130969391, 2130969394 };
        styleablee4 = new int[] { 2130968629, 2130968889, 2130969154, 2130969332, 2130969372, 2130969497 };
        styleablef4 = new int[] { 2130968905, 2130969155 };
        styleableg4 = new int[] { 2130969594, 2130969595, 2130969596 };
        styleableh4 = new int[] { 16843093, 16843097, 16843173, 2130969261, 2130969480 };
        styleablei4 = new int[] { 2130968651, 2130968950, 2130969114, 2130969115, 2130969120, 2130969121, 2130969125, 2130969126, 2130969127, 2130969139, 2130969140, 2130969141, 2130969150, 2130969317 };
        styleablej4 = new int[] { 2130969063, 2130969123, 2130969319, 2130969400, 2130969406 };
        styleablek4 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968680, 2130968918, 2130968919, 2130968939, 2130968950, 2130969063, 2130969115, 2130969117, 2130969119, 2130969120, 2130969121, 2130969122, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969138, 2130969141, 2130969142, 2130969317, 2130969480, 2130969488, 2130969547, 2130969548, 2130969549, 2130969550, 2130969708 };
        styleablel4 = new int[] { 2130968778, 2130969593 };
        styleablem4 = new int[] { 2130968634, 2130968925, 2130968926, 2130968927, 2130969238, 2130969307, 2130969314, 2130969377, 2130969385, 2130969396, 2130969462, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969709, 2130969710, 2130969711 };
        styleablen4 = new int[] { 16843126, 16843465, 2130969397 };
        styleableo4 = new int[] { 2130969532 };
        styleablep4 = new int[] { 16842972, 16843551, 2130969197, 2130969372, 2130969745 };
        styleableq4 = new int[] { 2130969293 };
        styleables4 = new int[] { 2130969323, 2130969737 };
        styleablet4 = new int[] { 2130969399, 2130969405 };
        styleableu4 = new int[] { 16842948, 16842987, 16842993, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969156, 2130969460, 2130969514, 2130969525 };
        styleablev4 = new int[] { 2130969109 };
        styleablew4 = new int[] { 2130968670 };
        styleabley4 = new int[] { 16842970, 16843039, 16843296, 16843364, 2130968783, 2130968844, 2130968906, 2130969059, 2130969090, 2130969153, 2130969442, 2130969443, 2130969471, 2130969472, 2130969551, 2130969560, 2130969746 };
        styleablez4 = new int[] { 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881 };
        styleableK4 = new int[] { 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130969480, 2130969488, 2130969544, 2130969545 };
        styleableL4 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969061, 2130969062, 2130969148, 2130969149, 2130969664, 2130969665, 2130969669, 2130969670, 2130969671, 2130969675, 2130969676, 2130969677, 2130969681, 2130969713, 2130969714, 2130969715, 2130969720 };
        styleableM4 = new int[] { 2130969510, 2130969511, 2130969512 };
        styleableN4 = new int[] { 16843039, 2130968612, 2130968627, 2130968648, 2130968651, 2130968652, 2130968950, 2130969308, 2130969480, 2130969488 };
        styleableY4 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969430 };
        styleableZ4 = new int[] { 16842960, 2130968851 };
        // styleablea5 has six ids, so positions 0 through 5 are valid and position 6 throws
        // ArrayIndexOutOfBoundsException.
        styleablea5 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        styleableb5 = new int[] { 16843161 };
        styleablec5 = new int[] { 2130968907 };
        styleabled5 = new int[] { 16843044, 16843045, 16843074, 2130969498, 2130969518, 2130969561, 2130969562, 2130969564, 2130969672, 2130969673, 2130969674, 2130969712, 2130969722, 2130969723 };
        // styleablee5 holds only 2130969736. That id is also the last entry of styleableH3, at
        // position 1, and of styleableu3, at position 10.
        styleablee5 = new int[] { 2130969736 };
        styleablef5 = new int[] { 16842754, 16842994, 16843087 };
        styleablej5 = new int[] { 2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584, 2130969585, 2130969586, 2130969588, 2130969590, 2130969591, 2130969592 };
        styleableK5 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969042, 2130969052, 2130969597, 2130969652 };
        styleableY5 = new int[] { 2130969647 };
        // styleablea6 has 67 ids, at positions 0 through 66. Position 0 reads 16842766 and
        // position 66 reads 2130969559. It is long enough for every position constant in this
        // class, since none exceeds 66.
        styleablea6 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968972, 2130968973, 2130968976, 2130969065, 2130969066, 2130969067, 2130969068, 2130969073, 2130969074, 2130969075, 2130969076, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969423, 2130969424, 2130969425, 2130969432, 2130969433, 2130969434, 2130969480, 2130969488, 2130969527, 2130969528, 2130969529, 2130969530, 2130969531, 2130969557, 2130969558, 2130969559 };
        styleableo7 = new int[] { 16842804, 2130968962, 2130968963 };
        // styleables7 contains the six consecutive ids 2130968854 through 2130968859 at positions
        // 5 through 10. In styleableA the same six sit at positions 3 through 8, offset by two.
        styleables7 = new int[] { 16842927, 16843072, 2130968703, 2130968791, 2130968792, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130969257, 2130969259, 2130969309, 2130969317, 2130969379, 2130969380, 2130969430, 2130969552, 2130969554, 2130969555, 2130969684, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969695, 2130969696 };
        styleablet7 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968651 };
        styleableu7 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969724 };
        styleablev7 = new int[] { 16842960, 2130968641, 2130968847, 2130968848, 2130968943, 2130969155, 2130969369, 2130969415, 2130969526, 2130969725, 2130969727 };
        styleablew7 = new int[] { 2130968851, 2130969455, 2130969456, 2130969457, 2130969458 };
        styleablex7 = new int[] { 16842752, 16842970, 2130969401, 2130969404, 2130969662 };
        styleabley7 = new int[] { 16842964, 2130968651, 2130968652 };
        styleablez7 = new int[] { 16842948 };
        // styleableA7 is the last array assigned. After it come only the position constants, none
        // of which reads an array or another constant.
        styleableA7 = new int[] { 16842960, 16842994, 16842995 };
        // Position constants start here. Each is an int literal, so none depends on another field
        // or on an array length. Nothing in this block checks that a constant is smaller than the
        // length of the array it is read with. attrA through attrI hold 3 through 11, rising by
        // one.
        attrA = 3;
        attrA0 = 13;
        // The suffix-1 series starts with attrA1 at 0 and attrB1 at 1. It restarts with attrD1 at
        // 0 and climbs by one to attrP1 at 12, then attrQ1 jumps to 15.
        attrA1 = 0;
        attrA3 = 6;
        // attrA4 to attrJ4 run 0 through 9, and attrO4 to attrX4 run 0 through 9 again. Each of
        // these values is held by two fields; for example, attrB4 and attrP4 are both 1.
        attrA4 = 0;
        // attrA5 is 16, and the uppercase suffix-5 run climbs by one to attrJ5 at 25. It picks up
        // where the lowercase run from attrk5 at 0 to attrz5 at 15 leaves off.
        attrA5 = 16;
        attrA6 = 25;
        attrB = 4;
        attrB0 = 14;
        attrB1 = 1;
        // The suffix-2 series begins with attrB2 at 0 and rises by one to attrR2 at 16.
        attrB2 = 0;
        attrB3 = 7;
        attrB4 = 1;
        attrB5 = 17;
        attrB6 = 26;
        attrC = 5;
        attrC0 = 15;
        attrC2 = 1;
        attrC3 = 8;
        attrC4 = 2;
        attrC5 = 18;
        attrC6 = 27;
        attrD = 6;
        attrD0 = 16;
        attrD1 = 0;
        attrD2 = 2;
        attrD3 = 9;
        attrD4 = 3;
        attrD5 = 19;
        attrD6 = 28;
        attrE = 7;
        attrE0 = 17;
        attrE1 = 1;
        attrE2 = 3;
        attrE3 = 10;
        attrE4 = 4;
        attrE5 = 20;
        attrE6 = 29;
        attrF = 8;
        attrF0 = 18;
        attrF1 = 2;
        attrF2 = 4;
        attrF4 = 5;
        attrF5 = 21;
        attrF6 = 30;
        attrG = 9;
        attrG0 = 19;
        attrG1 = 3;
        attrG2 = 5;
        attrG4 = 6;
        attrG5 = 22;
        attrG6 = 31;
        attrH = 10;
        attrH0 = 20;
        attrH1 = 4;
        attrH2 = 6;
        attrH4 = 7;
        attrH5 = 23;
        attrH6 = 32;
        attrI = 11;
        attrI0 = 21;
        attrI1 = 5;
        attrI2 = 7;
        // attrI3 and attrJ3 restart at 0 and 1, as do attrL3 and attrM3. attrP3 to attrR3 and
        // attrT3 to attrV3 each run 0 to 2. These are short runs of small values covering two or
        // three positions each.
        attrI3 = 0;
        attrI4 = 8;
        attrI5 = 24;
        attrI6 = 33;
        attrJ0 = 22;
        attrJ1 = 6;
        attrJ2 = 8;
        attrJ3 = 1;
        attrJ4 = 9;
        attrJ5 = 25;
        attrJ6 = 34;
        attrK0 = 23;
        attrK1 = 7;
        attrK2 = 9;
        attrK6 = 35;
        attrL0 = 24;
        attrL1 = 8;
        attrL2 = 10;
        attrL3 = 0;
        // attrL5 starts a second uppercase suffix-5 run at 0 that climbs by one to attrV5 at 10.
        // After that it steps by two, with attrW5 at 12 and attrX5 at 14.
        attrL5 = 0;
        attrL6 = 36;
        attrM0 = 25;
        attrM1 = 9;
        attrM2 = 11;
        attrM3 = 1;
        attrM5 = 1;
        attrM6 = 37;
        attrN = 0;
        attrN0 = 26;
        attrN1 = 10;
        attrN2 = 12;
        attrN5 = 2;
        attrN6 = 38;
        attrO = 1;
        attrO0 = 27;
        attrO1 = 11;
        attrO2 = 13;
        attrO4 = 0;
        attrO5 = 3;
        attrO6 = 39;
        attrP = 2;
        attrP0 = 28;
        attrP1 = 12;
        attrP2 = 14;
        attrP3 = 0;
        attrP4 = 1;
        attrP5 = 4;
        attrP6 = 40;
        attrQ = 3;
        attrQ0 = 29;
        attrQ1 = 15;
        // attrQ2 equals attrQ1 at 15, and attrR2 equals attrR1 at 16. The suffix-1 run jumped from
        // 12 to 15 while the suffix-2 run stepped from 14 to 15, so the two series coincide at
        // these letters.
        attrQ2 = 15;
        attrQ3 = 1;
        attrQ4 = 2;
        attrQ5 = 5;
        attrQ6 = 41;
        attrR = 4;
        attrR0 = 30;
        attrR1 = 16;
        attrR2 = 16;
        attrR3 = 2;
        attrR4 = 3;
        attrR5 = 6;
        attrR6 = 42;
        attrS = 5;
        attrS0 = 31;
        // attrS2 is 19, three above attrR2 at 16. No suffix-2 field holds 17 or 18, and the series
        // then goes on by one to attrU2 at 21.
        attrS2 = 19;
        attrS4 = 4;
        attrS5 = 7;
        attrS6 = 43;
        attrT = 6;
        attrT0 = 32;
        attrT1 = 0;
        attrT2 = 20;
        attrT3 = 0;
        attrT4 = 5;
        attrT5 = 8;
        attrT6 = 44;
        attrU = 7;
        attrU0 = 33;
        attrU2 = 21;
        attrU3 = 1;
        attrU4 = 6;
        attrU5 = 9;
        attrU6 = 45;
        attrV = 8;
        attrV0 = 34;
        attrV3 = 2;
        attrV4 = 7;
        attrV5 = 10;
        attrV6 = 46;
        attrW = 9;
        attrW0 = 35;
        attrW2 = 0;
        attrW4 = 8;
        // attrW5 is 12 where a step of one from attrV5 would give 11. The lowercase attrv5, attrw5
        // and attrx5 hold 11, 12 and 13, so the two cases agree at W but differ by one at X, 14
        // versus 13.
        attrW5 = 12;
        attrW6 = 47;
        attrX = 10;
        attrX0 = 36;
        attrX2 = 1;
        attrX4 = 9;
        attrX5 = 14;
        attrX6 = 48;
        attrY = 11;
        attrY0 = 37;
        attrY1 = 0;
        attrY2 = 2;
        attrY6 = 49;
        attrZ = 12;
        // attrZ0 is 39, two above attrY0 at 37. It ends the uppercase suffix-0 run that started
        // with attrA0 at 13.
        attrZ0 = 39;
        attrZ1 = 1;
        attrZ5 = 0;
        attrZ6 = 50;
        attra0 = 13;
        // attra1 and attrb1 are 40 and 41, far above every other suffix-1 field; the rest stay at
        // or below attrR1's 16.
        attra1 = 40;
        attra2 = 2;
        attra3 = 1;
        // attra7 is 51, one past attrZ6 at 50, so the suffix-7 run continues the numbering of the
        // uppercase suffix-6 run rather than starting at zero.
        attra7 = 51;
        attrb0 = 14;
        attrb1 = 41;
        attrb3 = 2;
        attrb6 = 0;
        attrb7 = 52;
        attrc0 = 15;
        attrc3 = 3;
        attrc6 = 1;
        attrc7 = 53;
        attrd0 = 16;
        attrd3 = 4;
        attrd6 = 2;
        attrd7 = 54;
        attre0 = 17;
        // attre3 is 6, two above attrd3 at 4, where a step of one would give 5. The run goes on by
        // one to attrh3 at 9, and attrj3 then restarts at 0 and climbs to attrs3 at 9.
        attre3 = 6;
        attre6 = 3;
        attre7 = 55;
        attrf0 = 18;
        attrf1 = 0;
        attrf3 = 7;
        attrf6 = 4;
        attrf7 = 56;
        attrg0 = 19;
        attrg1 = 1;
        attrg3 = 8;
        attrg5 = 0;
        attrg6 = 5;
        // attrg7 is 59, three above attrf7 at 56. No field in this class holds 57 or 58. The run
        // then climbs by one to attrn7 at 66, the largest value assigned here.
        attrg7 = 59;
        attrh0 = 20;
        attrh3 = 9;
        attrh5 = 1;
        attrh6 = 6;
        attrh7 = 60;
        attri1 = 0;
        attri5 = 2;
        attri6 = 7;
        attri7 = 61;
        attrj1 = 1;
        attrj3 = 0;
        attrj6 = 8;
        attrj7 = 62;
        attrk1 = 2;
        attrk3 = 1;
        attrk5 = 0;
        attrk6 = 9;
        attrk7 = 63;
        attrl3 = 2;
        attrl5 = 1;
        attrl6 = 10;
        attrl7 = 64;
        attrm3 = 3;
        attrm5 = 2;
        attrm6 = 11;
        attrm7 = 65;
        attrn = 0;
        // attrn0 starts the lowercase suffix-0 run at 0. It climbs by one through attrz0 at 12,
        // then through attra0 at 13 up to attrh0 at 20. So attra0 to attrh0 repeat the values of
        // attrA0 to attrH0.
        attrn0 = 0;
        attrn3 = 4;
        attrn5 = 3;
        attrn6 = 12;
        attrn7 = 66;
        attro = 1;
        attro0 = 1;
        attro3 = 5;
        attro5 = 4;
        attro6 = 13;
        attrp = 2;
        attrp0 = 2;
        attrp3 = 6;
        attrp5 = 5;
        attrp6 = 14;
        // attrp7, attrq7 and attrr7 are 0, 1 and 2. They form a separate short suffix-7 run, far
        // below the values of attra7 through attrn7, which start at 51.
        attrp7 = 0;
        attrq0 = 3;
        attrq3 = 7;
        attrq5 = 6;
        attrq6 = 15;
        attrq7 = 1;
        attrr0 = 4;
        attrr3 = 8;
        attrr4 = 0;
        attrr5 = 7;
        attrr6 = 16;
        attrr7 = 2;
        attrs0 = 5;
        attrs3 = 9;
        attrs5 = 8;
        attrs6 = 17;
        attrt0 = 6;
        attrt5 = 9;
        attrt6 = 18;
        attru0 = 7;
        // attru2 to attrz2 run 0 through 5, while attrW2 to attrY2 run 0 through 2. The value 2
        // alone is held by attrD2, attrY2, attra2 and attrw2.
        attru2 = 0;
        attru5 = 10;
        attru6 = 19;
        attrv0 = 8;
        attrv2 = 1;
        attrv3 = 0;
        attrv5 = 11;
        attrv6 = 20;
        attrw0 = 9;
        attrw2 = 2;
        attrw3 = 1;
        attrw5 = 12;
        attrw6 = 21;
        attrx = 0;
        attrx0 = 10;
        attrx2 = 3;
        attrx3 = 2;
        // attrx4 is 0, as is attrr4. Both sit outside the two uppercase suffix-4 runs, which each
        // also contain a 0, so four suffix-4 fields share the value 0.
        attrx4 = 0;
        attrx5 = 13;
        attrx6 = 22;
        attry = 1;
        attry0 = 11;
        attry2 = 4;
        attry3 = 3;
        attry5 = 14;
        attry6 = 23;
        attrz = 2;
        attrz0 = 12;
        attrz2 = 5;
        attrz3 = 4;
        attrz5 = 15;
        // attrz6 at 24 closes the lowercase suffix-6 run. In numeric order, attrb6 to attrz6 cover
        // 0 to 24 and attrA6 to attrZ6 cover 25 to 50. attra7 to attrn7 cover 51 to 66 without 57
        // and 58. Together they give one constant for each position from 0 to 66 except those two.
        // Those constants fit inside styleablea6's 67 ids.
        attrz6 = 24;
    }
}
