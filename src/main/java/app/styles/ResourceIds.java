/*
 * Holds a fixed table of integer values in static fields: scalar ints between 0 and 66, and int
 * arrays whose elements are much larger numbers. No method reads or changes them here, so the
 * class only supplies values that other code looks up by field name. Every member is public static
 * and not final, so all readers share one copy. Any code can reassign a field or overwrite an
 * array element, and every later reader sees that change. The JVM runs the initializers once, top
 * to bottom, when the class is first initialized; that happens on the first read or write of any
 * of these fields.
 */
package app.styles;

/**
 * The class is abstract but declares no abstract methods and no instance state. It cannot be
 * created with new, but a subclass could be, and that instance would carry nothing useful. All
 * access goes through the class name, for example ResourceIds.A1.
 */
public abstract class ResourceIds {
    /**
     * The scalar fields are not final, so Java does not treat them as constant expressions. Other
     * classes read the current value at run time instead of copying it at compile time, and none
     * of these fields can be used as a switch case label. Many fields share a value (A1, B7 and D3
     * all hold 0), so a value read back cannot tell which field it came from.
     */
    public static int A1 = 0;
    public static int A3 = 8;
    public static int A5 = 18;
    public static int A6 = 7;
    public static int A8 = 49;
    public static int B1 = 1;
    public static int B3 = 9;
    public static int B5 = 19;
    public static int B6 = 8;
    public static int B7 = 0;
    public static int B8 = 50;
    public static int C1 = 2;
    public static int C5 = 20;
    public static int C6 = 9;
    public static int C8 = 51;
    public static int D0 = 3;
    public static int D3 = 0;
    public static int D5 = 21;
    public static int D7 = 0;
    public static int D8 = 52;
    public static int E3 = 1;
    public static int E5 = 22;
    public static int E7 = 1;
    public static int E8 = 53;
    /**
     * The single-letter ints run F through Q as 0 to 11, then start again with S through Z as 1 to
     * 8. A letter's place in the alphabet therefore does not give its value: G and S both hold 1,
     * and R is not an int at all but an array further down.
     */
    public static int F = 0;
    public static int F3 = 2;
    public static int F5 = 23;
    public static int F7 = 2;
    public static int F8 = 54;
    public static int G = 1;
    public static int G0 = 0;
    public static int G3 = 3;
    public static int G5 = 24;
    public static int G7 = 3;
    public static int G8 = 55;
    public static int H = 2;
    public static int H0 = 1;
    public static int H3 = 4;
    public static int H5 = 25;
    public static int H7 = 4;
    public static int H8 = 56;
    public static int I = 3;
    public static int I0 = 3;
    public static int I2 = 0;
    public static int I3 = 5;
    public static int I5 = 26;
    public static int I7 = 5;
    /**
     * The fields ending in 8 jump here from 56 (H8) to 59 (I8). No field ending in 8 holds 57 or
     * 58, so code that walks these values by adding one would reach values that no field here
     * holds.
     */
    public static int I8 = 59;
    public static int J = 4;
    public static int J0 = 4;
    public static int J2 = 1;
    public static int J3 = 6;
    public static int J5 = 27;
    public static int J7 = 6;
    public static int J8 = 60;
    public static int K = 5;
    public static int K0 = 5;
    public static int K3 = 7;
    /**
     * The uppercase fields ending in 5 go from 27 (J5) straight to 30 (K5), and no field ending in
     * 5 holds 28 or 29. Values in one series are not contiguous, so counts or ranges cannot be
     * inferred from the first and last field alone.
     */
    public static int K5 = 30;
    public static int K7 = 7;
    public static int K8 = 61;
    public static int L = 6;
    public static int L0 = 6;
    public static int L3 = 8;
    public static int L5 = 31;
    public static int L7 = 8;
    public static int L8 = 62;
    public static int M = 7;
    public static int M0 = 7;
    public static int M3 = 9;
    public static int M4 = 0;
    public static int M5 = 32;
    public static int M6 = 0;
    public static int M7 = 9;
    public static int M8 = 63;
    public static int N = 8;
    public static int N0 = 8;
    public static int N4 = 1;
    public static int N5 = 33;
    public static int N6 = 1;
    public static int N7 = 10;
    public static int N8 = 64;
    public static int O = 9;
    public static int O0 = 9;
    public static int O2 = 0;
    public static int O3 = 0;
    public static int O4 = 2;
    public static int O5 = 34;
    public static int O6 = 2;
    public static int O7 = 11;
    public static int O8 = 65;
    public static int P = 10;
    public static int P0 = 10;
    public static int P2 = 1;
    public static int P3 = 1;
    public static int P4 = 3;
    public static int P6 = 3;
    public static int P7 = 12;
    public static int P8 = 66;
    public static int Q = 11;
    public static int Q0 = 11;
    public static int Q2 = 2;
    public static int Q3 = 2;
    public static int Q4 = 4;
    public static int Q6 = 4;
    public static int Q7 = 13;
    public static int R0 = 12;
    public static int R2 = 3;
    public static int R3 = 3;
    public static int R6 = 5;
    public static int R7 = 14;
    /**
     * The fields ending in 8 start over at 0 here (R8, S8, T8 hold 0 to 2), while a8 to z8 hold 23
     * to 48 and A8 to P8 hold 49 to 66. A trailing digit does not imply a single range of values.
     */
    public static int R8 = 0;
    public static int S = 1;
    public static int S0 = 13;
    public static int S1 = 0;
    public static int S2 = 4;
    public static int S3 = 4;
    public static int S4 = 0;
    public static int S6 = 6;
    public static int S7 = 15;
    public static int S8 = 1;
    public static int T = 2;
    public static int T0 = 14;
    public static int T1 = 1;
    public static int T2 = 5;
    public static int T3 = 5;
    public static int T4 = 1;
    public static int T6 = 7;
    public static int T7 = 16;
    public static int T8 = 2;
    public static int U = 3;
    public static int U0 = 15;
    public static int U3 = 6;
    public static int U4 = 2;
    public static int U6 = 8;
    public static int U7 = 17;
    public static int V = 4;
    public static int V0 = 16;
    public static int V1 = 0;
    public static int V2 = 0;
    public static int V3 = 7;
    public static int V4 = 3;
    public static int V5 = 0;
    public static int V6 = 9;
    public static int V7 = 18;
    public static int W = 5;
    public static int W0 = 17;
    public static int W1 = 1;
    public static int W2 = 1;
    public static int W3 = 11;
    public static int W4 = 4;
    public static int W6 = 10;
    public static int W7 = 19;
    public static int X = 6;
    public static int X0 = 18;
    public static int X1 = 2;
    public static int X2 = 2;
    public static int X3 = 12;
    public static int X4 = 5;
    public static int X6 = 11;
    public static int X7 = 20;
    public static int Y = 7;
    public static int Y0 = 19;
    public static int Y1 = 3;
    public static int Y2 = 3;
    public static int Y4 = 6;
    public static int Y6 = 12;
    public static int Y7 = 21;
    public static int Z = 8;
    public static int Z0 = 20;
    public static int Z1 = 4;
    public static int Z2 = 4;
    public static int Z3 = 0;
    public static int Z4 = 7;
    public static int Z6 = 13;
    public static int Z7 = 22;
    public static int a1 = 21;
    public static int a2 = 5;
    public static int a3 = 5;
    public static int a4 = 1;
    public static int a5 = 8;
    public static int a6 = 0;
    public static int a7 = 14;
    public static int a8 = 23;
    public static int b1 = 22;
    public static int b2 = 6;
    public static int b3 = 6;
    public static int b4 = 2;
    public static int b5 = 9;
    public static int b7 = 15;
    public static int b8 = 24;
    public static int c0 = 0;
    public static int c1 = 23;
    public static int c2 = 7;
    public static int c3 = 7;
    public static int c4 = 3;
    public static int c5 = 10;
    public static int c6 = 0;
    public static int c7 = 16;
    public static int c8 = 25;
    public static int d0 = 1;
    public static int d1 = 24;
    public static int d2 = 8;
    public static int d3 = 8;
    public static int d4 = 4;
    public static int d5 = 11;
    public static int d7 = 17;
    public static int d8 = 26;
    public static int e1 = 25;
    public static int e2 = 9;
    public static int e3 = 9;
    public static int e4 = 6;
    public static int e5 = 12;
    public static int e7 = 18;
    public static int e8 = 27;
    public static int f0 = 0;
    public static int f1 = 26;
    public static int f2 = 10;
    public static int f3 = 10;
    public static int f4 = 7;
    public static int f5 = 13;
    public static int f6 = 0;
    public static int f7 = 19;
    public static int f8 = 28;
    public static int g0 = 1;
    public static int g1 = 27;
    public static int g2 = 11;
    public static int g3 = 11;
    public static int g4 = 8;
    public static int g6 = 1;
    public static int g7 = 20;
    public static int g8 = 29;
    public static int h0 = 2;
    public static int h1 = 28;
    public static int h2 = 12;
    public static int h3 = 12;
    public static int h4 = 9;
    public static int h6 = 2;
    public static int h7 = 21;
    public static int h8 = 30;
    public static int i0 = 3;
    public static int i1 = 29;
    /**
     * The run of fields ending in 2 goes from 12 (h2) to 15 (i2), and no field ending in 2 holds
     * 13 or 14. Anything that assumes consecutive values in this series would read a value no
     * field names.
     */
    public static int i2 = 15;
    public static int i3 = 13;
    public static int i4 = 10;
    public static int i5 = 0;
    public static int i6 = 3;
    public static int i7 = 22;
    public static int i8 = 31;
    public static int j0 = 4;
    public static int j1 = 30;
    public static int j2 = 16;
    public static int j3 = 14;
    public static int j5 = 1;
    public static int j6 = 4;
    public static int j7 = 23;
    public static int j8 = 32;
    public static int k0 = 5;
    public static int k1 = 31;
    public static int k3 = 15;
    public static int k5 = 2;
    public static int k6 = 5;
    public static int k7 = 24;
    public static int k8 = 33;
    public static int l = 0;
    public static int l0 = 6;
    public static int l1 = 32;
    public static int l2 = 0;
    public static int l3 = 16;
    public static int l5 = 3;
    public static int l6 = 6;
    public static int l7 = 25;
    public static int l8 = 34;
    public static int m = 1;
    public static int m0 = 7;
    public static int m1 = 33;
    public static int m3 = 19;
    public static int m4 = 0;
    public static int m5 = 4;
    public static int m6 = 7;
    public static int m8 = 35;
    public static int n = 2;
    public static int n0 = 8;
    public static int n1 = 34;
    public static int n3 = 20;
    public static int n4 = 1;
    public static int n5 = 5;
    public static int n6 = 8;
    public static int n7 = 0;
    public static int n8 = 36;
    public static int o = 3;
    public static int o0 = 9;
    public static int o1 = 35;
    public static int o3 = 21;
    public static int o5 = 6;
    public static int o6 = 9;
    public static int o7 = 1;
    public static int o8 = 37;
    public static int p = 4;
    public static int p0 = 10;
    public static int p1 = 36;
    public static int p4 = 0;
    public static int p5 = 7;
    public static int p7 = 2;
    public static int p8 = 38;
    public static int q = 5;
    public static int q0 = 11;
    public static int q1 = 37;
    public static int q2 = 0;
    public static int q3 = 0;
    public static int q4 = 1;
    public static int q5 = 8;
    public static int q7 = 3;
    public static int q8 = 39;
    public static int r = 6;
    public static int r0 = 12;
    /**
     * The lowercase fields ending in 1 run 21 (a1) to 37 (q1), then skip 38 and continue at 39
     * (r1). Uppercase and single-letter fields ending in 1 (S1, T1, V1 to Z1, x1, y1) hold only 0
     * to 4.
     */
    public static int r1 = 39;
    public static int r2 = 1;
    public static int r3 = 1;
    public static int r5 = 9;
    public static int r7 = 4;
    public static int r8 = 40;
    public static int s = 7;
    public static int s0 = 13;
    public static int s1 = 40;
    public static int s2 = 2;
    public static int s3 = 2;
    public static int s5 = 10;
    public static int s7 = 5;
    public static int s8 = 41;
    public static int t0 = 14;
    public static int t1 = 41;
    public static int t4 = 0;
    public static int t5 = 11;
    public static int t6 = 0;
    public static int t7 = 6;
    public static int t8 = 42;
    public static int u0 = 15;
    public static int u3 = 1;
    public static int u4 = 1;
    public static int u5 = 12;
    public static int u6 = 1;
    public static int u7 = 7;
    public static int u8 = 43;
    public static int v = 0;
    public static int v0 = 16;
    public static int v3 = 2;
    public static int v4 = 2;
    public static int v5 = 13;
    public static int v6 = 2;
    public static int v7 = 8;
    public static int v8 = 44;
    public static int w = 1;
    public static int w0 = 17;
    public static int w3 = 3;
    public static int w5 = 14;
    public static int w6 = 3;
    public static int w7 = 9;
    public static int w8 = 45;
    public static int x = 2;
    public static int x0 = 18;
    public static int x1 = 0;
    public static int x3 = 4;
    public static int x4 = 0;
    public static int x5 = 15;
    public static int x6 = 4;
    public static int x7 = 10;
    public static int x8 = 46;
    public static int y0 = 19;
    public static int y1 = 1;
    public static int y3 = 6;
    public static int y4 = 1;
    public static int y5 = 16;
    public static int y6 = 5;
    public static int y7 = 12;
    public static int y8 = 47;
    public static int z0 = 20;
    public static int z3 = 7;
    public static int z4 = 2;
    public static int z5 = 17;
    public static int z6 = 6;
    public static int z7 = 14;
    public static int z8 = 48;
    /**
     * a holds 29 elements, so valid indexes are 0 to 28, and the values are in ascending order.
     * That order makes java.util.Arrays.binarySearch give correct positions here: searching for
     * 2130968659 returns 2, and searching for 2130968996 returns 12. Writing to an element changes
     * it for every reader in the program, because the array object itself is shared.
     */
    public static int[] a = new int[]{2130968651, 2130968658, 2130968659, 2130968877, 2130968878, 2130968879, 2130968880,
            2130968881, 2130968882, 2130968921, 2130968943, 2130968944, 2130968996, 2130969141, 2130969148, 2130969156,
            2130969157, 2130969161, 2130969180, 2130969202, 2130969372, 2130969524, 2130969588, 2130969597, 2130969598,
            2130969760, 2130969764, 2130969895, 2130969910};
    /**
     * b and c each hold exactly one element, so index 0 is the only valid index. The value in c
     * equals the first element of C0, but the two are separate objects, and writing to one leaves
     * the other unchanged.
     */
    public static int[] b = new int[]{16842931};
    public static int[] c = new int[]{16843071};
    /**
     * d has length zero, so any index throws ArrayIndexOutOfBoundsException and a loop over it
     * runs no times. d and y are two distinct empty arrays: d == y is false even though
     * java.util.Arrays.equals(d, y) is true.
     */
    public static int[] d = new int[0];
    /**
     * e repeats several values from a, but at other positions. For example, 2130969910 is e[5] but
     * a[28], so an index that is valid for one array does not select the same value in the other.
     */
    public static int[] e = new int[]{2130968651, 2130968658, 2130968813, 2130969141, 2130969764, 2130969910};
    public static int[] f = new int[]{2130969022, 2130969186};
    public static int[] g = new int[]{16842994, 2130968720, 2130968723, 2130969360, 2130969361, 2130969519, 2130969692,
            2130969708};
    /**
     * h holds exactly the same six values as F6, yet they are two separate arrays.
     * Arrays.equals(h, F6) is true and h == F6 is false, and a write to h[0] does not change
     * F6[0].
     */
    public static int[] h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * The value 16843161 sits at index 1 in i but at index 0 in both j and G6. Each array needs
     * its own position when that value is looked up.
     */
    public static int[] i = new int[]{16842960, 16843161};
    public static int[] j = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * k is ascending, with its smaller values (16842964 to 16844096) at indexes 0 to 2 and its
     * larger values from index 3 on. 2130968996 is k[3], and the same value is a[12].
     */
    public static int[] k = new int[]{16842964, 16843919, 16844096, 2130968996, 2130969023, 2130969325, 2130969326, 2130969750};
    /**
     * Java names are case-sensitive, so the array t and the int T (which holds 2) are separate
     * fields. The same holds for u and U, y and Y, and z and Z, and also for the arrays i, j, k
     * against the ints I, J, K.
     */
    public static int[] t = new int[]{2130969741, 2130969742, 2130969746, 2130969747};
    public static int[] u = new int[]{2130969305, 2130969306, 2130969307};
    /**
     * y is the second empty array. Indexing it always throws, and iterating it does nothing,
     * exactly as with d.
     */
    public static int[] y = new int[0];
    public static int[] z = new int[]{16843033, 2130969731, 2130969893, 2130969894};
    public static int[] A = new int[]{16843074, 2130969888, 2130969889, 2130969890};
    public static int[] B = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * 16842804 is the first element of C, and it is also the first element of B, F0, Q8, V8 and
     * w4. All of these arrays are independent objects, so changing this element in one array
     * leaves it unchanged in the rest.
     */
    public static int[] C = new int[]{16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968977,
            2130968978, 2130968979, 2130968980, 2130968982, 2130968983, 2130968984, 2130968985, 2130969000, 2130969056,
            2130969092, 2130969101, 2130969229, 2130969332, 2130969807, 2130969862};
    /**
     * D is the longest array in the table. It starts with two smaller values (16842839, 16842926)
     * followed by the larger ones, and it includes 2130969156, which also appears in a at index
     * 15.
     */
    public static int[] D = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968616,
            2130968620, 2130968621, 2130968622, 2130968623, 2130968643, 2130968692, 2130968712, 2130968713, 2130968714,
            2130968715, 2130968716, 2130968725, 2130968726, 2130968759, 2130968770, 2130968826, 2130968827, 2130968828,
            2130968830, 2130968831, 2130968832, 2130968833, 2130968851, 2130968853, 2130968864, 2130968892, 2130968940,
            2130968941, 2130968942, 2130968946, 2130968951, 2130968989, 2130968990, 2130968993, 2130968994, 2130968995,
            2130969156, 2130969174, 2130969356, 2130969357, 2130969358, 2130969359, 2130969362, 2130969363, 2130969364,
            2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969554, 2130969555, 2130969556,
            2130969587, 2130969589, 2130969605, 2130969627, 2130969628, 2130969629, 2130969664, 2130969667, 2130969668,
            2130969669, 2130969719, 2130969720, 2130969772, 2130969830, 2130969832, 2130969833, 2130969834, 2130969836,
            2130969837, 2130969838, 2130969839, 2130969850, 2130969851, 2130969913, 2130969914, 2130969916, 2130969917,
            2130969966, 2130969980, 2130969981, 2130969982, 2130969983, 2130969984, 2130969985, 2130969986, 2130969987,
            2130969988, 2130969989};
    public static int[] E = new int[]{2130968652, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130969158,
            2130969159, 2130969450, 2130969531, 2130969964, 2130969965};
    /**
     * R is an int array of nine elements. The scalar fields R0, R2, R3, R6, R7 and R8 are
     * unrelated ints that only share its first letter.
     */
    public static int[] R = new int[]{16843065, 2130969146, 2130969181, 2130969463, 2130969685, 2130969687, 2130969926,
            2130969929, 2130969934};
    public static int[] a0 = new int[]{2130968660, 2130968996, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044,
            2130969045, 2130969046, 2130969149, 2130969458, 2130969523, 2130969544, 2130969547, 2130969549, 2130969639};
    public static int[] b0 = new int[]{16843072, 2130969196};
    public static int[] e0 = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968676, 2130968677, 2130968678, 2130968679,
            2130968680, 2130968682, 2130968683, 2130968684, 2130969107, 2130969399, 2130969401, 2130969403, 2130969544,
            2130969547, 2130969549, 2130969553, 2130969673, 2130969681};
    /**
     * A0 has a single element, so index 0 is its only valid index. Any larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] A0 = new int[]{2130968624};
    public static int[] B0 = new int[]{2130969604, 2130969684};
    public static int[] C0 = new int[]{16843071, 16843072, 2130968736, 2130968737, 2130968738, 2130968740, 2130968741,
            2130968742, 2130968883, 2130968884, 2130968886, 2130968887, 2130968889};
    public static int[] E0 = new int[]{16843016, 2130968756, 2130968757, 2130968758};
    public static int[] F0 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968762,
            2130968763, 2130968767, 2130968768, 2130968771, 2130968772, 2130968773, 2130968775, 2130968776, 2130968777,
            2130968778, 2130968779, 2130968780, 2130968781, 2130968786, 2130968787, 2130968788, 2130968790, 2130968806,
            2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130969010, 2130969147, 2130969162,
            2130969166, 2130969645, 2130969673, 2130969681, 2130969689, 2130969852, 2130969867};
    public static int[] u1 = new int[]{2130968761, 2130968782, 2130968783, 2130968784, 2130969670, 2130969709, 2130969710};
    public static int[] v1 = new int[]{2130969182, 2130969184, 2130969185};
    public static int[] w1 = new int[]{2130968802, 2130968805};
    public static int[] z1 = new int[]{2130968803, 2130969433, 2130969671};
    public static int[] D1 = new int[]{2130968817, 2130968818, 2130968819, 2130968890, 2130969025, 2130969026, 2130969027,
            2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969039, 2130969103, 2130969453, 2130969654,
            2130969656, 2130969751, 2130969895, 2130969897, 2130969898, 2130969905, 2130969908, 2130969912};
    public static int[] E1 = new int[]{2130969243, 2130969244};
    public static int[] F1 = new int[]{16843173, 16843551, 16844359, 2130968625, 2130969225};
    public static int[] G1 = new int[]{16843015, 2130968717, 2130968727, 2130968728};
    /**
     * H1, I1 and K1 share long stretches of values but not their positions. K1 inserts 16843189
     * and 16843190 after 16843072, so 16843551 is H1[13] but K1[15]. I1 has no 16842960 at all, so
     * its index 1 holds 16842965, whereas H1[1] and K1[1] hold 16842960.
     */
    public static int[] H1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968630, 2130968631,
            2130968671, 2130968672, 2130968673, 2130968755, 2130968872, 2130968873, 2130968976, 2130969072, 2130969073,
            2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082,
            2130969083, 2130969084, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969137, 2130969245,
            2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254,
            2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263,
            2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272,
            2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281,
            2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
            2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
            2130969303, 2130969308, 2130969513, 2130969514, 2130969562, 2130969571, 2130969580, 2130969599, 2130969600,
            2130969601, 2130969937, 2130969939, 2130969941, 2130969971};
    /**
     * I1 begins with the same value as H1 (16842948) but then lists 16842965 to 16842969 and
     * several others that H1 lacks. From index 1 onward, positions taken from H1 do not carry over
     * to I1.
     */
    public static int[] I1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968671, 2130968672, 2130968673, 2130968755,
            2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968869, 2130968872, 2130968873, 2130969072,
            2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081,
            2130969082, 2130969083, 2130969084, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969137,
            2130969237, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252,
            2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270,
            2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
            2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288,
            2130969289, 2130969290, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298,
            2130969299, 2130969300, 2130969303, 2130969304, 2130969308};
    public static int[] J1 = new int[]{2130968875, 2130969576};
    /**
     * K1 is close to H1 with a few extra values, such as 2130968868 and 2130968938. Every shared
     * value after index 12 sits at least two places later in K1 than in H1.
     */
    public static int[] K1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968630, 2130968631, 2130968671, 2130968672, 2130968673, 2130968755, 2130968868, 2130968872, 2130968873,
            2130968938, 2130968976, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078,
            2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969086, 2130969087, 2130969088,
            2130969089, 2130969090, 2130969137, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
            2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259,
            2130969260, 2130969261, 2130969262, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269,
            2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278,
            2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969287, 2130969288,
            2130969289, 2130969290, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298,
            2130969299, 2130969300, 2130969303, 2130969308, 2130969513, 2130969514, 2130969562, 2130969571, 2130969580,
            2130969601, 2130969939, 2130969941};
    public static int[] L1 = new int[]{2130969224, 2130969749};
    public static int[] M1 = new int[]{16842931, 2130969240, 2130969241, 2130969242, 2130969291, 2130969301, 2130969302};
    public static int[] N1 = new int[]{2130968641, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920,
            2130968922, 2130968923, 2130968924, 2130969460};
    public static int[] O1 = new int[]{2130968638, 2130968639, 2130968668, 2130968825, 2130968981, 2130969106, 2130969718,
            2130969873};
    /**
     * P1 holds only 2130968996, a value that also appears in Q1, U1, a0, R4 and h5. Its position
     * differs across them (index 12 in a, index 3 in k), so P1[0] equals but does not locate the
     * value in those arrays.
     */
    public static int[] P1 = new int[]{2130968996};
    public static int[] Q1 = new int[]{2130968816, 2130968996, 2130969033, 2130969147, 2130969689, 2130969702};
    public static int[] R1 = new int[]{2130968674, 2130968675};
    public static int[] U1 = new int[]{16842766, 2130968660, 2130968661, 2130968691, 2130968996, 2130969010, 2130969047,
            2130969048, 2130969147, 2130969160, 2130969452, 2130969594, 2130969645, 2130969673, 2130969681, 2130969689,
            2130969958};
    /**
     * k2's only value, 2130968674, equals R1[0]. Both are separate arrays, and a write to one is
     * not seen in the other.
     */
    public static int[] k2 = new int[]{2130968674};
    public static int[] m2 = new int[]{2130969213, 2130969354};
    public static int[] n2 = new int[]{2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099};
    public static int[] o2 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969091, 2130969100, 2130969101,
            2130969102, 2130969946};
    public static int[] p2 = new int[]{16843017, 16843264, 2130969104};
    /**
     * t2 and u2 differ only in the middle value 16842960, which u2 lacks. As a result, 16842961 is
     * t2[2] but u2[1].
     */
    public static int[] t2 = new int[]{16842755, 16842960, 16842961};
    public static int[] u2 = new int[]{16842755, 16842961};
    public static int[] v2 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static int[] w2 = new int[]{16843173, 16844052};
    public static int[] x2 = new int[]{2130968627, 2130968685, 2130968710, 2130968891, 2130968912, 2130969175, 2130969176,
            2130969177, 2130969178, 2130969541, 2130969647, 2130969648, 2130969650, 2130969973};
    public static int[] y2 = new int[]{2130969399, 2130969401, 2130969403, 2130969544, 2130969547, 2130969549, 2130969553};
    public static int[] z2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968914, 2130969105, 2130969513, 2130969515, 2130969937, 2130969939,
            2130969941};
    /**
     * A2 and C2 share their first 16 values (indexes 0 to 15) and then diverge. C2 has an extra
     * 2130969974 at index 16, so 2130969975 is A2[16] but C2[17], and A2 ends with 2130969979,
     * which C2 does not hold.
     */
    public static int[] A2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968914, 2130969105, 2130969513, 2130969515, 2130969939, 2130969941, 2130969975, 2130969976,
            2130969977, 2130969978, 2130969979};
    public static int[] B2 = new int[]{2130968914, 2130968976, 2130969105, 2130969222, 2130969515, 2130969562, 2130969564,
            2130969565, 2130969566, 2130969567, 2130969711, 2130969939};
    public static int[] C2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968914, 2130969105, 2130969513, 2130969515, 2130969939, 2130969941, 2130969974, 2130969975,
            2130969976, 2130969977, 2130969978};
    public static int[] D2 = new int[]{2130969105, 2130969515, 2130969516, 2130969517, 2130969533, 2130969535, 2130969536,
            2130969943, 2130969944, 2130969945, 2130969968, 2130969969, 2130969970};
    public static int[] E2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968671, 2130968672, 2130968673, 2130968755, 2130968872, 2130968873, 2130969137, 2130969245, 2130969246,
            2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255,
            2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273,
            2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969280, 2130969281, 2130969282, 2130969283,
            2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969292, 2130969293,
            2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969303, 2130969308,
            2130969451, 2130969455, 2130969462, 2130969466};
    public static int[] F2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968944, 2130968949, 2130969456,
            2130969688};
    public static int[] G2 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static int[] H2 = new int[]{2130969179, 2130969183};
    public static int[] K2 = new int[]{16843436, 16843437};
    public static int[] L2 = new int[]{2130968653, 2130968654, 2130968655, 2130968656};
    public static int[] M2 = new int[]{2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410};
    public static int[] N2 = new int[]{16843296, 16843916, 2130969704, 2130969705, 2130969706, 2130969707};
    public static int[] U2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661,
            2130968900, 2130968996, 2130969161, 2130969163, 2130969164, 2130969165, 2130969167, 2130969168, 2130969645,
            2130969673, 2130969681, 2130969752, 2130969753, 2130969911};
    public static int[] p3 = new int[]{2130968760, 2130969670, 2130969710};
    public static int[] t3 = new int[]{16843277, 2130968927, 2130968928, 2130968929, 2130968930, 2130969529, 2130969606,
            2130969990, 2130969991, 2130969992};
    public static int[] C3 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969194, 2130969206, 2130969207, 2130969214,
            2130969215, 2130969219};
    public static int[] N3 = new int[]{16843237, 2130968739, 2130968762, 2130968764, 2130968765, 2130968766, 2130968767,
            2130969645, 2130969673, 2130969681, 2130969743, 2130969752, 2130969753};
    public static int[] Y3 = new int[]{16843015, 2130968717, 2130968719, 2130968721, 2130968722, 2130968727, 2130968754,
            2130968769, 2130969012, 2130969018, 2130969959};
    public static int[] j4 = new int[]{2130969744, 2130969745};
    public static int[] k4 = new int[]{2130968945, 2130968947, 2130968948, 2130968950, 2130969230};
    public static int[] l4 = new int[]{2130968727, 2130969959};
    /**
     * o4 holds two values, 2130969673 and 2130969681, in ascending order. The same two values also
     * end the arrays e0 and s6 and sit at indexes 7 and 8 in p6.
     */
    public static int[] o4 = new int[]{2130969673, 2130969681};
    public static int[] r4 = new int[]{2130969876, 2130969877, 2130969878, 2130969930, 2130969931, 2130969932};
    /**
     * s4 and w4 match at indexes 1 and 2 (16844159 and 2130969332) and differ only at index 0: s4
     * has 16843958 and w4 has 16842804.
     */
    public static int[] s4 = new int[]{16843958, 16844159, 2130969332};
    public static int[] w4 = new int[]{16842804, 16844159, 2130969332};
    public static int[] A4 = new int[]{2130968804, 2130969223};
    public static int[] B4 = new int[]{2130969373, 2130969375, 2130969523, 2130969761, 2130969896};
    public static int[] C4 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] D4 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968626, 2130968876,
            2130969167, 2130969168, 2130969532, 2130969686, 2130969919};
    public static int[] E4 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969593,
            2130969754};
    public static int[] F4 = new int[]{2130969467, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472};
    public static int[] G4 = new int[]{2130968630, 2130968631, 2130968976, 2130969512, 2130969514, 2130969562, 2130969599,
            2130969600, 2130969601, 2130969939};
    public static int[] H4 = new int[]{2130969534, 2130969537};
    public static int[] I4 = new int[]{2130968635, 2130968913, 2130969237, 2130969473, 2130969513, 2130969690};
    public static int[] J4 = new int[]{2130968931, 2130969238};
    public static int[] K4 = new int[]{2130969804, 2130969805, 2130969806};
    public static int[] L4 = new int[]{16843093, 16843097, 16843173, 2130969397, 2130969673};
    public static int[] R4 = new int[]{2130968660, 2130968996, 2130969192, 2130969193, 2130969198, 2130969199, 2130969203,
            2130969204, 2130969205, 2130969217, 2130969218, 2130969219, 2130969228, 2130969457};
    public static int[] g5 = new int[]{2130969140, 2130969201, 2130969459, 2130969544, 2130969553};
    public static int[] h5 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968694, 2130968947, 2130968948, 2130968987,
            2130968996, 2130969140, 2130969193, 2130969195, 2130969197, 2130969198, 2130969199, 2130969200, 2130969205,
            2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969216, 2130969219,
            2130969220, 2130969457, 2130969673, 2130969681, 2130969755, 2130969756, 2130969757, 2130969758, 2130969920};
    public static int[] P5 = new int[]{2130968801, 2130969802};
    public static int[] Q5 = new int[]{2130968642, 2130968972, 2130968973, 2130968974, 2130969327, 2130969447, 2130969454,
            2130969518, 2130969527, 2130969539, 2130969646, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730,
            2130969921, 2130969922, 2130969923};
    public static int[] R5 = new int[]{16843126, 16843465, 2130969540};
    public static int[] S5 = new int[]{2130969740};
    public static int[] T5 = new int[]{16842972, 16843551, 2130969279, 2130969513, 2130969971};
    public static int[] U5 = new int[]{2130969433};
    public static int[] W5 = new int[]{2130969464, 2130969963};
    public static int[] X5 = new int[]{2130969543, 2130969552};
    public static int[] Y5 = new int[]{16842948, 16842987, 16842993, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
            2130969239, 2130969644, 2130969717, 2130969732};
    public static int[] Z5 = new int[]{2130969187};
    public static int[] b6 = new int[]{2130968681};
    public static int[] d6 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968806, 2130968867, 2130968933, 2130969108,
            2130969169, 2130969236, 2130969602, 2130969603, 2130969662, 2130969663, 2130969759, 2130969768, 2130969972};
    public static int[] e6 = new int[]{2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968901, 2130968902,
            2130968903, 2130968904, 2130968905};
    public static int[] p6 = new int[]{2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889,
            2130969673, 2130969681, 2130969752, 2130969753};
    public static int[] q6 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969138, 2130969139, 2130969226,
            2130969227, 2130969874, 2130969875, 2130969879, 2130969880, 2130969881, 2130969885, 2130969886, 2130969887,
            2130969891, 2130969926, 2130969927, 2130969928, 2130969933};
    public static int[] r6 = new int[]{2130969714, 2130969715, 2130969716};
    public static int[] s6 = new int[]{16843039, 2130968613, 2130968632, 2130968657, 2130968660, 2130968661, 2130968996,
            2130969448, 2130969673, 2130969681};
    public static int[] D6 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969588};
    public static int[] E6 = new int[]{16842960, 2130968874};
    /**
     * F6 is its own array object even though its contents equal those of h, so each one can be
     * changed independently.
     */
    public static int[] F6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] G6 = new int[]{16843161};
    public static int[] H6 = new int[]{2130968934};
    public static int[] I6 = new int[]{16843044, 16843045, 16843074, 2130969691, 2130969725, 2130969770, 2130969771, 2130969773,
            2130969882, 2130969883, 2130969884, 2130969925, 2130969935, 2130969936};
    public static int[] J6 = new int[]{2130969959};
    public static int[] K6 = new int[]{16842754, 16842994, 16843087};
    public static int[] L6 = new int[]{2130969774, 2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780,
            2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787, 2130969788, 2130969789,
            2130969790, 2130969791, 2130969792, 2130969793, 2130969794, 2130969795, 2130969797, 2130969799, 2130969800,
            2130969801};
    /**
     * m7 holds 16 elements, with valid indexes 0 to 15. Its last four values (2130969092,
     * 2130969101, 2130969807, 2130969862) also appear in C, but there they are not adjacent.
     */
    public static int[] m7 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969092, 2130969101, 2130969807, 2130969862};
    public static int[] A7 = new int[]{2130969857};
    public static int[] C7 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968699,
            2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708,
            2130968709, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130969002, 2130969003,
            2130969004, 2130969005, 2130969006, 2130969007, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017,
            2130969019, 2130969020, 2130969024, 2130969142, 2130969143, 2130969144, 2130969145, 2130969152, 2130969153,
            2130969154, 2130969155, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969573, 2130969574,
            2130969575, 2130969590, 2130969591, 2130969592, 2130969673, 2130969681, 2130969735, 2130969736, 2130969737,
            2130969738, 2130969739, 2130969765, 2130969766, 2130969767};
    public static int[] Q8 = new int[]{16842804, 2130969008, 2130969009};
    public static int[] U8 = new int[]{16842927, 16843072, 2130968718, 2130968814, 2130968815, 2130968877, 2130968878,
            2130968879, 2130968880, 2130968881, 2130968882, 2130969372, 2130969374, 2130969449, 2130969457, 2130969521,
            2130969522, 2130969588, 2130969760, 2130969762, 2130969763, 2130969895, 2130969899, 2130969900, 2130969901,
            2130969902, 2130969903, 2130969904, 2130969906, 2130969907};
    public static int[] V8 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968660};
    /**
     * W8 matches z2 shifted by one place: W8[i] equals z2[i + 1] for i from 0 to 10. At index 11
     * they diverge, since W8[11] is 2130969937 and z2[12] is 2130968914.
     */
    public static int[] W8 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969937};
    public static int[] X8 = new int[]{16842960, 2130968649, 2130968870, 2130968871, 2130968991, 2130969238, 2130969510,
            2130969562, 2130969733, 2130969938, 2130969940};
    public static int[] Y8 = new int[]{2130968874, 2130969635, 2130969636, 2130969637, 2130969638};
    public static int[] Z8 = new int[]{16842752, 16842970, 2130969545, 2130969550, 2130969872};
    public static int[] a9 = new int[]{16842964, 2130968660, 2130968661};
    /**
     * b9 holds only 16842948, the value at index 0 of H1, I1, K1, E2 and Y5. The same value sits
     * at index 1 in F2.
     */
    public static int[] b9 = new int[]{16842948};
    /**
     * c9 is the last initializer, so class initialization is complete once it is assigned. The JVM
     * finishes initialization before another class can read any of these fields, so no reader sees
     * a field that has not yet been set.
     */
    public static int[] c9 = new int[]{16842960, 16842994, 16842995};
}
