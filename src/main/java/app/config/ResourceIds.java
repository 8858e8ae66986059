/*
 * Holds int identifiers as public static final fields, with no methods. The first set are plain
 * literals named RES_ plus a letter and an optional digit. The second set copy their values from
 * R, IdRes and DrawableRes fields under descriptive names. Literal constants are compile-time
 * constants that javac copies into every class reading them, so a changed value reaches a caller
 * only when that caller is recompiled. Many descriptive fields share one source value, so two
 * equal ids here do not imply the same use.
 */
package app.config;

/**
 * Resource identifiers used by the UI.
 */
public final class ResourceIds {
    /**
     * RES_A to RES_Z hold literals that rise letter by letter, from 2131230937 at RES_A to
     * 2131231031 at RES_Z. The steps are not even, e.g. the jump from RES_D at 2131230940 to RES_E
     * at 2131230963.
     */
    public static final int RES_A = 2131230937;
    public static final int RES_B = 2131230938;
    public static final int RES_C = 2131230939;
    public static final int RES_D = 2131230940;
    public static final int RES_E = 2131230963;
    public static final int RES_F = 2131230968;
    public static final int RES_G = 2131230969;
    public static final int RES_H = 2131230971;
    public static final int RES_I = 2131230972;
    public static final int RES_J = 2131230973;
    public static final int RES_K = 2131230979;
    public static final int RES_L = 2131230997;
    public static final int RES_M = 2131231004;
    public static final int RES_N = 2131231005;
    
    /**
     * The blank line before RES_O does not start a new sequence; RES_O continues upward from
     * RES_N.
     */
    public static final int RES_O = 2131231007;
    public static final int RES_P = 2131231008;
    public static final int RES_Q = 2131231009;
    public static final int RES_R = 2131231012;
    public static final int RES_S = 2131231015;
    public static final int RES_T = 2131231016;
    public static final int RES_U = 2131231019;
    public static final int RES_V = 2131231020;
    public static final int RES_W = 2131231021;
    public static final int RES_X = 2131231022;
    public static final int RES_Y = 2131231023;
    /**
     * RES_Z ends this block at 2131231031, one below RES_a0 at 2131231032 further down.
     */
    public static final int RES_Z = 2131231031;
    
    /**
     * Each capital letter then gets a row of digit-suffixed fields. Within one digit column the
     * values rise letter by letter, e.g. suffix 0 goes from 2131231253 at RES_A0 to 2131231305 at
     * RES_Z0. Each higher digit column lies wholly above the capital column before it.
     */
    public static final int RES_A0 = 2131231253;
    public static final int RES_A1 = 2131231365;
    public static final int RES_A2 = 2131231534;
    public static final int RES_A3 = 2131231698;
    public static final int RES_A4 = 2131231839;
    public static final int RES_A5 = 2131232074;
    /**
     * RES_A6 is the lowest capital suffix-6 value; that column holds only the A, B and C rows.
     */
    public static final int RES_A6 = 2131232214;
    
    /**
     * Row B has the same shape as row A, suffixes 0 to 6, and each of its values is above the A
     * field with the same suffix.
     */
    public static final int RES_B0 = 2131231254;
    public static final int RES_B1 = 2131231366;
    public static final int RES_B2 = 2131231537;
    public static final int RES_B3 = 2131231699;
    public static final int RES_B4 = 2131231840;
    public static final int RES_B5 = 2131232083;
    public static final int RES_B6 = 2131232231;
    
    /**
     * Row C is the last capital row with a suffix-6 field, RES_C6 at 2131232237, the largest
     * literal in this class.
     */
    public static final int RES_C0 = 2131231255;
    public static final int RES_C1 = 2131231367;
    public static final int RES_C2 = 2131231539;
    public static final int RES_C3 = 2131231700;
    public static final int RES_C4 = 2131231841;
    public static final int RES_C5 = 2131232084;
    public static final int RES_C6 = 2131232237;
    
    /**
     * From row D on, capital rows end at suffix 5, so a reference to RES_D6 or any later capital
     * suffix-6 field does not compile.
     */
    public static final int RES_D0 = 2131231256;
    public static final int RES_D1 = 2131231369;
    public static final int RES_D2 = 2131231553;
    public static final int RES_D3 = 2131231701;
    public static final int RES_D4 = 2131231842;
    public static final int RES_D5 = 2131232085;
    
    public static final int RES_E0 = 2131231260;
    public static final int RES_E1 = 2131231373;
    public static final int RES_E2 = 2131231555;
    public static final int RES_E3 = 2131231702;
    public static final int RES_E4 = 2131231843;
    public static final int RES_E5 = 2131232093;
    
    public static final int RES_F0 = 2131231261;
    public static final int RES_F1 = 2131231377;
    public static final int RES_F2 = 2131231556;
    public static final int RES_F3 = 2131231703;
    public static final int RES_F4 = 2131231844;
    public static final int RES_F5 = 2131232098;
    
    /**
     * RES_G0 is ten above RES_F0, so the column rises but is not consecutive, and one new value
     * fits between two neighbours only where such a gap exists.
     */
    public static final int RES_G0 = 2131231271;
    public static final int RES_G1 = 2131231383;
    public static final int RES_G2 = 2131231557;
    public static final int RES_G3 = 2131231704;
    public static final int RES_G4 = 2131231845;
    public static final int RES_G5 = 2131232099;
    
    public static final int RES_H0 = 2131231272;
    public static final int RES_H1 = 2131231384;
    public static final int RES_H2 = 2131231558;
    public static final int RES_H3 = 2131231705;
    public static final int RES_H4 = 2131231846;
    public static final int RES_H5 = 2131232100;
    
    public static final int RES_I0 = 2131231274;
    public static final int RES_I1 = 2131231392;
    public static final int RES_I2 = 2131231559;
    public static final int RES_I3 = 2131231706;
    public static final int RES_I4 = 2131231847;
    public static final int RES_I5 = 2131232102;
    
    public static final int RES_J0 = 2131231280;
    public static final int RES_J1 = 2131231394;
    public static final int RES_J2 = 2131231560;
    public static final int RES_J3 = 2131231708;
    public static final int RES_J4 = 2131231848;
    public static final int RES_J5 = 2131232105;
    
    public static final int RES_K0 = 2131231281;
    public static final int RES_K1 = 2131231396;
    public static final int RES_K2 = 2131231561;
    public static final int RES_K3 = 2131231710;
    public static final int RES_K4 = 2131231849;
    public static final int RES_K5 = 2131232106;
    
    public static final int RES_L0 = 2131231282;
    public static final int RES_L1 = 2131231397;
    public static final int RES_L2 = 2131231562;
    public static final int RES_L3 = 2131231711;
    public static final int RES_L4 = 2131231850;
    public static final int RES_L5 = 2131232107;
    
    public static final int RES_M0 = 2131231283;
    public static final int RES_M1 = 2131231400;
    public static final int RES_M2 = 2131231563;
    public static final int RES_M3 = 2131231716;
    public static final int RES_M4 = 2131231851;
    public static final int RES_M5 = 2131232109;
    
    public static final int RES_N0 = 2131231284;
    public static final int RES_N1 = 2131231402;
    public static final int RES_N2 = 2131231564;
    public static final int RES_N3 = 2131231727;
    public static final int RES_N4 = 2131231852;
    public static final int RES_N5 = 2131232111;
    
    public static final int RES_O0 = 2131231285;
    public static final int RES_O1 = 2131231403;
    public static final int RES_O2 = 2131231568;
    public static final int RES_O3 = 2131231729;
    public static final int RES_O4 = 2131231853;
    public static final int RES_O5 = 2131232112;
    
    public static final int RES_P0 = 2131231295;
    public static final int RES_P1 = 2131231404;
    public static final int RES_P2 = 2131231573;
    public static final int RES_P3 = 2131231733;
    public static final int RES_P4 = 2131231854;
    public static final int RES_P5 = 2131232113;
    
    public static final int RES_Q0 = 2131231296;
    public static final int RES_Q1 = 2131231413;
    public static final int RES_Q2 = 2131231574;
    public static final int RES_Q3 = 2131231734;
    public static final int RES_Q4 = 2131231859;
    public static final int RES_Q5 = 2131232115;
    
    public static final int RES_R0 = 2131231297;
    public static final int RES_R1 = 2131231415;
    public static final int RES_R2 = 2131231575;
    public static final int RES_R3 = 2131231735;
    public static final int RES_R4 = 2131231864;
    public static final int RES_R5 = 2131232116;
    
    /**
     * RES_S5 jumps from 2131232116 at RES_R5 to 2131232130, one of the wider steps in the capital
     * 5 column.
     */
    public static final int RES_S0 = 2131231298;
    public static final int RES_S1 = 2131231416;
    public static final int RES_S2 = 2131231576;
    public static final int RES_S3 = 2131231736;
    public static final int RES_S4 = 2131231869;
    public static final int RES_S5 = 2131232130;
    
    public static final int RES_T0 = 2131231299;
    public static final int RES_T1 = 2131231417;
    public static final int RES_T2 = 2131231577;
    public static final int RES_T3 = 2131231737;
    public static final int RES_T4 = 2131231870;
    public static final int RES_T5 = 2131232131;
    
    public static final int RES_U0 = 2131231300;
    public static final int RES_U1 = 2131231427;
    public static final int RES_U2 = 2131231581;
    public static final int RES_U3 = 2131231739;
    public static final int RES_U4 = 2131231875;
    public static final int RES_U5 = 2131232138;
    
    public static final int RES_V0 = 2131231301;
    public static final int RES_V1 = 2131231428;
    public static final int RES_V2 = 2131231582;
    public static final int RES_V3 = 2131231750;
    public static final int RES_V4 = 2131231877;
    public static final int RES_V5 = 2131232139;
    
    public static final int RES_W0 = 2131231302;
    public static final int RES_W1 = 2131231438;
    public static final int RES_W2 = 2131231593;
    public static final int RES_W3 = 2131231752;
    public static final int RES_W4 = 2131231880;
    public static final int RES_W5 = 2131232140;
    
    public static final int RES_X0 = 2131231303;
    public static final int RES_X1 = 2131231440;
    public static final int RES_X2 = 2131231595;
    public static final int RES_X3 = 2131231754;
    public static final int RES_X4 = 2131231895;
    public static final int RES_X5 = 2131232141;
    
    public static final int RES_Y0 = 2131231304;
    public static final int RES_Y1 = 2131231444;
    public static final int RES_Y2 = 2131231597;
    public static final int RES_Y3 = 2131231758;
    public static final int RES_Y4 = 2131231899;
    public static final int RES_Y5 = 2131232142;
    
    /**
     * Row Z closes the capital rows, and each of its fields is the highest in its capital digit
     * column.
     */
    public static final int RES_Z0 = 2131231305;
    public static final int RES_Z1 = 2131231445;
    public static final int RES_Z2 = 2131231600;
    public static final int RES_Z3 = 2131231760;
    public static final int RES_Z4 = 2131231900;
    public static final int RES_Z5 = 2131232143;
    
    /**
     * Lowercase rows differ from capital rows. Each has a bare field plus suffixes 0 to 6. Java
     * names are case-sensitive, so RES_a at 2131230872 and RES_A at 2131230937 are separate
     * fields.
     */
    public static final int RES_a = 2131230872;
    /**
     * RES_a0 starts the lowercase 0 column just above RES_Z. Across the class the values run: bare
     * lowercase, bare capitals, lowercase 0, capital 0, lowercase 1, capital 1, and so on up to
     * capital 6. Each group rises by letter, so no two literal RES_ fields here share a value.
     */
    public static final int RES_a0 = 2131231032;
    public static final int RES_a1 = 2131231307;
    public static final int RES_a2 = 2131231446;
    public static final int RES_a3 = 2131231601;
    public static final int RES_a4 = 2131231761;
    public static final int RES_a5 = 2131231946;
    /**
     * Every lowercase row from a to z carries a suffix-6 field, unlike the capital rows past C.
     */
    public static final int RES_a6 = 2131232152;
    
    public static final int RES_b = 2131230873;
    public static final int RES_b0 = 2131231036;
    public static final int RES_b1 = 2131231308;
    public static final int RES_b2 = 2131231447;
    public static final int RES_b3 = 2131231606;
    public static final int RES_b4 = 2131231763;
    public static final int RES_b5 = 2131231947;
    public static final int RES_b6 = 2131232155;
    
    public static final int RES_c = 2131230881;
    public static final int RES_c0 = 2131231037;
    public static final int RES_c1 = 2131231313;
    public static final int RES_c2 = 2131231448;
    public static final int RES_c3 = 2131231607;
    public static final int RES_c4 = 2131231764;
    public static final int RES_c5 = 2131231948;
    public static final int RES_c6 = 2131232160;
    
    public static final int RES_d = 2131230883;
    public static final int RES_d0 = 2131231064;
    public static final int RES_d1 = 2131231316;
    public static final int RES_d2 = 2131231449;
    public static final int RES_d3 = 2131231608;
    public static final int RES_d4 = 2131231765;
    public static final int RES_d5 = 2131231949;
    public static final int RES_d6 = 2131232162;
    
    public static final int RES_e = 2131230884;
    public static final int RES_e0 = 2131231073;
    public static final int RES_e1 = 2131231320;
    public static final int RES_e2 = 2131231450;
    public static final int RES_e3 = 2131231615;
    public static final int RES_e4 = 2131231766;
    public static final int RES_e5 = 2131231950;
    public static final int RES_e6 = 2131232163;
    
    public static final int RES_f = 2131230885;
    public static final int RES_f0 = 2131231074;
    public static final int RES_f1 = 2131231323;
    public static final int RES_f2 = 2131231451;
    public static final int RES_f3 = 2131231616;
    public static final int RES_f4 = 2131231767;
    public static final int RES_f5 = 2131231951;
    public static final int RES_f6 = 2131232164;
    
    public static final int RES_g = 2131230886;
    public static final int RES_g0 = 2131231079;
    public static final int RES_g1 = 2131231325;
    public static final int RES_g2 = 2131231453;
    public static final int RES_g3 = 2131231621;
    public static final int RES_g4 = 2131231768;
    public static final int RES_g5 = 2131231952;
    public static final int RES_g6 = 2131232165;
    
    public static final int RES_h = 2131230888;
    public static final int RES_h0 = 2131231080;
    public static final int RES_h1 = 2131231331;
    public static final int RES_h2 = 2131231454;
    public static final int RES_h3 = 2131231640;
    public static final int RES_h4 = 2131231770;
    public static final int RES_h5 = 2131231953;
    public static final int RES_h6 = 2131232166;
    
    public static final int RES_i = 2131230890;
    public static final int RES_i0 = 2131231093;
    public static final int RES_i1 = 2131231339;
    public static final int RES_i2 = 2131231460;
    public static final int RES_i3 = 2131231644;
    public static final int RES_i4 = 2131231771;
    public static final int RES_i5 = 2131231954;
    public static final int RES_i6 = 2131232167;
    
    public static final int RES_j = 2131230891;
    public static final int RES_j0 = 2131231095;
    public static final int RES_j1 = 2131231340;
    public static final int RES_j2 = 2131231461;
    public static final int RES_j3 = 2131231645;
    public static final int RES_j4 = 2131231773;
    public static final int RES_j5 = 2131231955;
    public static final int RES_j6 = 2131232169;
    
    public static final int RES_k = 2131230892;
    public static final int RES_k0 = 2131231096;
    public static final int RES_k1 = 2131231343;
    public static final int RES_k2 = 2131231463;
    public static final int RES_k3 = 2131231647;
    public static final int RES_k4 = 2131231774;
    public static final int RES_k5 = 2131231961;
    public static final int RES_k6 = 2131232170;
    
    public static final int RES_l = 2131230893;
    public static final int RES_l0 = 2131231097;
    public static final int RES_l1 = 2131231344;
    public static final int RES_l2 = 2131231464;
    public static final int RES_l3 = 2131231648;
    public static final int RES_l4 = 2131231775;
    public static final int RES_l5 = 2131231978;
    public static final int RES_l6 = 2131232181;
    
    public static final int RES_m = 2131230894;
    public static final int RES_m0 = 2131231100;
    public static final int RES_m1 = 2131231348;
    public static final int RES_m2 = 2131231465;
    public static final int RES_m3 = 2131231657;
    public static final int RES_m4 = 2131231776;
    public static final int RES_m5 = 2131231981;
    public static final int RES_m6 = 2131232182;
    
    public static final int RES_n = 2131230895;
    public static final int RES_n0 = 2131231109;
    public static final int RES_n1 = 2131231351;
    public static final int RES_n2 = 2131231466;
    public static final int RES_n3 = 2131231658;
    public static final int RES_n4 = 2131231777;
    public static final int RES_n5 = 2131231984;
    public static final int RES_n6 = 2131232183;
    
    public static final int RES_o = 2131230898;
    public static final int RES_o0 = 2131231114;
    public static final int RES_o1 = 2131231353;
    public static final int RES_o2 = 2131231467;
    public static final int RES_o3 = 2131231660;
    public static final int RES_o4 = 2131231781;
    public static final int RES_o5 = 2131231985;
    public static final int RES_o6 = 2131232184;
    
    public static final int RES_p = 2131230900;
    /**
     * RES_p0 jumps from 2131231114 at RES_o0 to 2131231198, the widest step in the lowercase 0
     * column.
     */
    public static final int RES_p0 = 2131231198;
    public static final int RES_p1 = 2131231354;
    public static final int RES_p2 = 2131231469;
    public static final int RES_p3 = 2131231661;
    public static final int RES_p4 = 2131231820;
    public static final int RES_p5 = 2131232011;
    public static final int RES_p6 = 2131232185;
    
    public static final int RES_q = 2131230901;
    public static final int RES_q0 = 2131231199;
    public static final int RES_q1 = 2131231355;
    public static final int RES_q2 = 2131231470;
    public static final int RES_q3 = 2131231662;
    public static final int RES_q4 = 2131231821;
    public static final int RES_q5 = 2131232012;
    public static final int RES_q6 = 2131232186;
    
    public static final int RES_r = 2131230902;
    public static final int RES_r0 = 2131231204;
    public static final int RES_r1 = 2131231356;
    public static final int RES_r2 = 2131231474;
    public static final int RES_r3 = 2131231664;
    public static final int RES_r4 = 2131231824;
    public static final int RES_r5 = 2131232015;
    public static final int RES_r6 = 2131232187;
    
    public static final int RES_s = 2131230909;
    public static final int RES_s0 = 2131231207;
    public static final int RES_s1 = 2131231357;
    public static final int RES_s2 = 2131231481;
    public static final int RES_s3 = 2131231665;
    public static final int RES_s4 = 2131231829;
    public static final int RES_s5 = 2131232021;
    public static final int RES_s6 = 2131232202;
    
    public static final int RES_t = 2131230910;
    public static final int RES_t0 = 2131231211;
    public static final int RES_t1 = 2131231358;
    public static final int RES_t2 = 2131231496;
    public static final int RES_t3 = 2131231668;
    public static final int RES_t4 = 2131231830;
    public static final int RES_t5 = 2131232031;
    public static final int RES_t6 = 2131232203;
    
    public static final int RES_u = 2131230911;
    public static final int RES_u0 = 2131231212;
    public static final int RES_u1 = 2131231359;
    public static final int RES_u2 = 2131231504;
    public static final int RES_u3 = 2131231670;
    public static final int RES_u4 = 2131231833;
    public static final int RES_u5 = 2131232034;
    public static final int RES_u6 = 2131232204;
    
    public static final int RES_v = 2131230915;
    public static final int RES_v0 = 2131231233;
    public static final int RES_v1 = 2131231360;
    public static final int RES_v2 = 2131231506;
    public static final int RES_v3 = 2131231681;
    public static final int RES_v4 = 2131231834;
    public static final int RES_v5 = 2131232039;
    public static final int RES_v6 = 2131232205;
    
    public static final int RES_w = 2131230916;
    public static final int RES_w0 = 2131231240;
    public static final int RES_w1 = 2131231361;
    public static final int RES_w2 = 2131231512;
    public static final int RES_w3 = 2131231687;
    public static final int RES_w4 = 2131231835;
    public static final int RES_w5 = 2131232041;
    public static final int RES_w6 = 2131232210;
    
    public static final int RES_x = 2131230917;
    public static final int RES_x0 = 2131231242;
    public static final int RES_x1 = 2131231362;
    public static final int RES_x2 = 2131231514;
    public static final int RES_x3 = 2131231695;
    public static final int RES_x4 = 2131231836;
    public static final int RES_x5 = 2131232051;
    public static final int RES_x6 = 2131232211;
    
    public static final int RES_y = 2131230925;
    public static final int RES_y0 = 2131231243;
    public static final int RES_y1 = 2131231363;
    public static final int RES_y2 = 2131231528;
    public static final int RES_y3 = 2131231696;
    public static final int RES_y4 = 2131231837;
    public static final int RES_y5 = 2131232055;
    public static final int RES_y6 = 2131232212;
    
    public static final int RES_z = 2131230934;
    public static final int RES_z0 = 2131231252;
    public static final int RES_z1 = 2131231364;
    public static final int RES_z2 = 2131231529;
    public static final int RES_z3 = 2131231697;
    public static final int RES_z4 = 2131231838;
    public static final int RES_z5 = 2131232061;
    /**
     * RES_z6 at 2131232213 sits one below RES_A6 at 2131232214, which closes the interleaved order
     * of the lowercase and capital suffix-6 columns.
     */
    public static final int RES_z6 = 2131232213;

    // Plain placeholders for the hidden drawables.
    public static final int H0 = R.drawable.d_placeholder_a;
    /**
     * G0 is a different field from RES_G0, and the same holds for H0, S0, Y0 and E1 against their
     * RES_ namesakes. G0 alone here uses d_placeholder_b, while H0, S0 and Y0 all equal
     * d_placeholder_a.
     */
    public static final int G0 = R.drawable.d_placeholder_b;
    public static final int S0 = R.drawable.d_placeholder_a;
    public static final int Y0 = R.drawable.d_placeholder_a;
    /**
     * v and w both equal R.drawable.d_placeholder_c, so a comparison against one id also matches
     * the other.
     */
    public static final int v = R.drawable.d_placeholder_c;
    public static final int w = R.drawable.d_placeholder_c;
    /**
     * Takes its value from R.drawable, as this whole group does, while the later aliases read
     * DrawableRes.
     */
    public static final int E1 = R.drawable.ic_arrow_back;
    /**
     * bg_header_selected is the only field here set from d_state_badge, whereas bg_signee_selected
     * below uses the shared background placeholder.
     */
    public static final int bg_header_selected = R.drawable.d_state_badge;
    public static final int ic_header_dropdown = R.drawable.d_placeholder_icon;
    /**
     * Equals d_cover_action, the same value as ic_template_group and every cover_ field.
     */
    public static final int ic_signature_file = R.drawable.d_cover_action;
    /**
     * Shares d_placeholder_icon with ic_header_dropdown.
     */
    public static final int ic_client_group = R.drawable.d_placeholder_icon;
    public static final int ic_template_group = R.drawable.d_cover_action;
    /**
     * All cover_ fields in this class equal R.drawable.d_cover_action, so each cover name yields
     * the same image.
     */
    public static final int cover_acknowledge = R.drawable.d_cover_action;
    public static final int cover_approval = R.drawable.d_cover_action;
    public static final int cover_docusign = R.drawable.d_cover_action;
    public static final int cover_file_request = R.drawable.d_cover_action;
    /**
     * These three fields hold R.layout ids, each its own g1_ editor layout, not drawable ids,
     * though they sit among drawables.
     */
    public static final int acknowledgementLayout = R.layout.g1_acknowledgement_editor;
    public static final int fragment_file_request = R.layout.g1_file_request_editor;
    public static final int new_todo = R.layout.g1_new_todo_editor;
    /**
     * Continues the cover_ set on the same d_cover_action value as the covers above.
     */
    public static final int cover_form = R.drawable.d_cover_action;
    public static final int cover_mbm = R.drawable.d_cover_action;
    public static final int cover_mtom = R.drawable.d_cover_action;
    public static final int cover_signature = R.drawable.d_cover_action;
    public static final int cover_todo = R.drawable.d_cover_action;
    public static final int cover_web_app = R.drawable.d_cover_action;
    // the form editor shows the action editor's fields
    public static final int new_form = R.layout.fragment_new_action;

    // Named members the code reads (ids of views looked up, placeholder art).
    public static final int link_preview_title = IdRes.link_preview_title;
    /**
     * Each link_preview_ field, like link_preview_title above, copies the IdRes field of the same
     * name. They are view ids for lookups, not images.
     */
    public static final int link_preview_subtitle = IdRes.link_preview_subtitle;
    public static final int link_preview_status_text = IdRes.link_preview_status_text;
    public static final int link_preview_status = IdRes.link_preview_status;
    public static final int link_preview_loading = IdRes.link_preview_loading;
    public static final int link_preview_info = IdRes.link_preview_info;
    public static final int link_preview_image = IdRes.link_preview_image;
    public static final int link_preview_icon = IdRes.link_preview_icon;
    public static final int link_preview_error = IdRes.link_preview_error;
    public static final int link_preview = IdRes.link_preview;
    /**
     * chat_text also copies the IdRes field of the same name.
     */
    public static final int chat_text = IdRes.chat_text;
    /**
     * The audio_ fields follow the same pattern, each copying its same-named IdRes view id.
     */
    public static final int audio_time = IdRes.audio_time;
    public static final int audio_play_progress = IdRes.audio_play_progress;
    public static final int audio_play_button = IdRes.audio_play_button;
    public static final int audio_layout = IdRes.audio_layout;
    public static final int audio_download_progress = IdRes.audio_download_progress;
    /**
     * defaultAvatar, defaultTeamAvatar, default_avatar and avatar_background all equal
     * DrawableRes.b_default_avatar, so personal and team avatars share one fallback.
     */
    public static final int defaultAvatar = DrawableRes.b_default_avatar;
    public static final int defaultTeamAvatar = DrawableRes.b_default_avatar;
    /**
     * ic_toolbar_close and ic_close both equal ic_close_black_24dp.
     */
    public static final int ic_toolbar_close = DrawableRes.ic_close_black_24dp;
    /**
     * Most icon fields below, ic_todo among them, equal DrawableRes.b_ic_placeholder, so comparing
     * ids cannot tell those icons apart.
     */
    public static final int ic_todo = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_scheduled = DrawableRes.b_ic_placeholder;
    public static final int ic_close = DrawableRes.ic_close_black_24dp;
    public static final int ic_acd_closed = DrawableRes.b_ic_placeholder;
    /**
     * b_cover_placeholder is shared by this field and the welcome, thumbnail, page, file type and
     * most Tile and List fields below.
     */
    public static final int defaultBinderCover = DrawableRes.b_cover_placeholder;
    /**
     * b_badge_placeholder is shared by teamLabel, ic_name_badge and the workflow badge, status
     * indicator and role label fields.
     */
    public static final int teamLabel = DrawableRes.b_badge_placeholder;
    public static final int meeting_request = DrawableRes.b_ic_placeholder;
    public static final int ic_text = DrawableRes.b_ic_placeholder;
    public static final int ic_rect = DrawableRes.b_ic_placeholder;
    public static final int ic_points = DrawableRes.b_ic_placeholder;
    public static final int ic_name_badge = DrawableRes.b_badge_placeholder;
    public static final int ic_line = DrawableRes.b_ic_placeholder;
    public static final int ic_jumio_action = DrawableRes.b_ic_placeholder;
    public static final int ic_highlight = DrawableRes.b_ic_placeholder;
    public static final int ic_feed_action = DrawableRes.b_ic_placeholder;
    public static final int ic_ellipse = DrawableRes.b_ic_placeholder;
    public static final int ic_default_action = DrawableRes.b_ic_placeholder;
    public static final int ic_camera_on = DrawableRes.b_ic_placeholder;
    public static final int ic_camera_off = DrawableRes.b_ic_placeholder;
    /**
     * ic_back reads DrawableRes.ic_arrow_back. So do navigation_icon, navigationIcon,
     * ic_toolbar_back, ic_navigation, ic_home_indicator and action_bar_home_icon, while E1 reads
     * R.drawable.ic_arrow_back.
     */
    public static final int ic_back = DrawableRes.ic_arrow_back;
    public static final int ic_arrow_line = DrawableRes.b_ic_placeholder;
    public static final int ic_acd_new_request = DrawableRes.b_ic_placeholder;
    public static final int ic_acd_connected = DrawableRes.b_ic_placeholder;
    public static final int default_avatar = DrawableRes.b_default_avatar;
    public static final int actionIcon60 = DrawableRes.b_ic_placeholder;
    public static final int TELEPHONE_MUTE_ICON = DrawableRes.b_ic_placeholder;
    public static final int TELEPHONE_ICON = DrawableRes.b_ic_placeholder;
    public static final int ICON_OPTIONS = DrawableRes.b_ic_placeholder;
    /**
     * The Light and Dark workflow badges, at both sizes, share one drawable, so a theme switch
     * does not change the image.
     */
    public static final int workflowBadgeLight = DrawableRes.b_badge_placeholder;
    public static final int workflowBadgeDark = DrawableRes.b_badge_placeholder;
    public static final int workflowBadge20Light = DrawableRes.b_badge_placeholder;
    public static final int workflowBadge20Dark = DrawableRes.b_badge_placeholder;
    /**
     * welcome_image_light and welcome_image_dark share one drawable, as do the step_icon pair
     * below.
     */
    public static final int welcome_image_light = DrawableRes.b_cover_placeholder;
    public static final int welcome_image_dark = DrawableRes.b_cover_placeholder;
    public static final int thumbnail_placeholder = DrawableRes.b_cover_placeholder;
    public static final int step_icon_light = DrawableRes.b_ic_placeholder;
    public static final int step_icon_dark = DrawableRes.b_ic_placeholder;
    /**
     * stepWaitingIcon and stepDoneIcon are equal ids, so the two step states show the same image.
     */
    public static final int stepWaitingIcon = DrawableRes.b_ic_placeholder;
    public static final int stepDoneIcon = DrawableRes.b_ic_placeholder;
    /**
     * statusIndicatorDefault, statusIndicator200 and statusIndicator100 are all
     * b_badge_placeholder.
     */
    public static final int statusIndicatorDefault = DrawableRes.b_badge_placeholder;
    public static final int statusIndicator200 = DrawableRes.b_badge_placeholder;
    public static final int statusIndicator100 = DrawableRes.b_badge_placeholder;
    /**
     * The radio button and checkbox states each copy their own same-named DrawableRes field. The
     * two signature container backgrounds share b_bg_placeholder.
     */
    public static final int signature_radio_button_empty = DrawableRes.signature_radio_button_empty;
    public static final int signature_radio_button_checked = DrawableRes.signature_radio_button_checked;
    public static final int signature_container_bg_normal = DrawableRes.b_bg_placeholder;
    public static final int signature_container_bg_focused = DrawableRes.b_bg_placeholder;
    public static final int signature_checkbox_empty = DrawableRes.signature_checkbox_empty;
    public static final int signature_checkbox_checked = DrawableRes.signature_checkbox_checked;
    public static final int screen_share_notification_icon = DrawableRes.b_ic_placeholder;
    /**
     * roleLabel30, roleLabel20 and roleLabel10 are all b_badge_placeholder.
     */
    public static final int roleLabel30 = DrawableRes.b_badge_placeholder;
    public static final int roleLabel20 = DrawableRes.b_badge_placeholder;
    public static final int roleLabel10 = DrawableRes.b_badge_placeholder;
    /**
     * recordIconTile and recordIconList share b_cover_placeholder, like the mode, link and generic
     * Tile and List pairs below.
     */
    public static final int recordIconTile = DrawableRes.b_cover_placeholder;
    public static final int recordIconList = DrawableRes.b_cover_placeholder;
    public static final int quote_icon = DrawableRes.b_ic_placeholder;
    public static final int q6 = DrawableRes.b_ic_placeholder;
    public static final int phoneIcon = DrawableRes.b_ic_placeholder;
    public static final int pagePlaceholder = DrawableRes.b_cover_placeholder;
    public static final int navigation_icon = DrawableRes.ic_arrow_back;
    public static final int navigationIcon = DrawableRes.ic_arrow_back;
    public static final int modeIconTile = DrawableRes.b_cover_placeholder;
    public static final int modeIconList = DrawableRes.b_cover_placeholder;
    public static final int linkIconTile = DrawableRes.b_cover_placeholder;
    public static final int linkIconList = DrawableRes.b_cover_placeholder;
    public static final int ic_user_pointer = DrawableRes.b_ic_placeholder;
    public static final int ic_toolbar_back = DrawableRes.ic_arrow_back;
    /**
     * ic_toggle_drawing and ic_toggle_default both equal f_word_clear, so the two toggle states
     * share one image.
     */
    public static final int ic_toggle_drawing = DrawableRes.f_word_clear;
    public static final int ic_toggle_default = DrawableRes.f_word_clear;
    public static final int ic_todo_flow = DrawableRes.b_ic_placeholder;
    public static final int ic_system_event = DrawableRes.b_ic_placeholder;
    public static final int ic_sr_reopen = DrawableRes.b_ic_placeholder;
    /**
     * ic_signee_badge copies its own same-named DrawableRes field rather than a placeholder.
     */
    public static final int ic_signee_badge = DrawableRes.ic_signee_badge;
    public static final int ic_signature = DrawableRes.b_ic_placeholder;
    public static final int ic_share_members = DrawableRes.b_ic_placeholder;
    public static final int ic_share_anyone = DrawableRes.b_ic_placeholder;
    public static final int ic_select = DrawableRes.b_ic_placeholder;
    /**
     * ic_section_arrow is the only field here set from e2_ic_arrow_drop_down.
     */
    public static final int ic_section_arrow = DrawableRes.e2_ic_arrow_drop_down;
    public static final int ic_recording = DrawableRes.b_ic_placeholder;
    public static final int ic_phone = DrawableRes.b_ic_placeholder;
    public static final int ic_new_esign = DrawableRes.b_ic_placeholder;
    public static final int ic_navigation = DrawableRes.ic_arrow_back;
    public static final int ic_more = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_started = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_recording = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_missed = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_ended = DrawableRes.b_ic_placeholder;
    public static final int ic_meet_edited = DrawableRes.b_ic_placeholder;
    public static final int ic_initials = DrawableRes.b_ic_placeholder;
    public static final int ic_image = DrawableRes.b_ic_placeholder;
    public static final int ic_home_indicator = DrawableRes.ic_arrow_back;
    public static final int ic_form = DrawableRes.b_ic_placeholder;
    public static final int ic_feed_page = DrawableRes.b_ic_placeholder;
    public static final int ic_feed_message = DrawableRes.b_ic_placeholder;
    public static final int ic_feed_file = DrawableRes.b_ic_placeholder;
    public static final int ic_external_user = DrawableRes.b_ic_placeholder;
    public static final int ic_eraser = DrawableRes.b_ic_placeholder;
    public static final int ic_department = DrawableRes.b_ic_placeholder;
    public static final int ic_date = DrawableRes.b_ic_placeholder;
    public static final int ic_clip_overlay_stop = DrawableRes.b_ic_placeholder;
    public static final int ic_clip_overlay_back = DrawableRes.b_ic_placeholder;
    public static final int ic_checkbox = DrawableRes.b_ic_placeholder;
    public static final int ic_audio_bubble = DrawableRes.b_ic_placeholder;
    public static final int ic_action_sign = DrawableRes.b_ic_placeholder;
    public static final int ic_action_approve = DrawableRes.b_ic_placeholder;
    public static final int ic_acd_opened = DrawableRes.b_ic_placeholder;
    public static final int ic_acd_open_timeout = DrawableRes.b_ic_placeholder;
    public static final int ic_acd_office_closed = DrawableRes.b_ic_placeholder;
    public static final int genericIconTile = DrawableRes.b_cover_placeholder;
    public static final int genericIconList = DrawableRes.b_cover_placeholder;
    /**
     * The folder Tile and List pair uses f_folder_placeholder, unlike the other Tile and List
     * pairs, which use b_cover_placeholder.
     */
    public static final int folderIconTile = DrawableRes.f_folder_placeholder;
    public static final int folderIconList = DrawableRes.f_folder_placeholder;
    /**
     * The file_type_ fields and both fileIconDefault fields share b_cover_placeholder.
     */
    public static final int file_type_default = DrawableRes.b_cover_placeholder;
    public static final int file_type_audio = DrawableRes.b_cover_placeholder;
    public static final int file_type_archive = DrawableRes.b_cover_placeholder;
    public static final int file_request_icon = DrawableRes.b_ic_placeholder;
    public static final int fileIconDefaultLarge = DrawableRes.b_cover_placeholder;
    public static final int fileIconDefault = DrawableRes.b_cover_placeholder;
    /**
     * These backgrounds, and the bg_signee pair below, all equal b_bg_placeholder.
     */
    public static final int field_disabled_background = DrawableRes.b_bg_placeholder;
    public static final int dragging_item_background = DrawableRes.b_bg_placeholder;
    public static final int divider_bg_light = DrawableRes.b_bg_placeholder;
    public static final int divider_bg_dark = DrawableRes.b_bg_placeholder;
    public static final int defaultSocialCover = DrawableRes.b_cover_placeholder;
    public static final int bg_signee_selected = DrawableRes.b_bg_placeholder;
    public static final int bg_signee_normal = DrawableRes.b_bg_placeholder;
    public static final int avatar_background = DrawableRes.b_default_avatar;
    /**
     * avatarColor0 to avatarColor9 each map to the b_avatar_color_ drawable with the matching
     * digit, declared from 9 down to 0.
     */
    public static final int avatarColor9 = DrawableRes.b_avatar_color_9;
    public static final int avatarColor8 = DrawableRes.b_avatar_color_8;
    public static final int avatarColor7 = DrawableRes.b_avatar_color_7;
    public static final int avatarColor6 = DrawableRes.b_avatar_color_6;
    public static final int avatarColor5 = DrawableRes.b_avatar_color_5;
    public static final int avatarColor4 = DrawableRes.b_avatar_color_4;
    public static final int avatarColor3 = DrawableRes.b_avatar_color_3;
    public static final int avatarColor2 = DrawableRes.b_avatar_color_2;
    public static final int avatarColor1 = DrawableRes.b_avatar_color_1;
    public static final int avatarColor0 = DrawableRes.b_avatar_color_0;
    public static final int attachment_selected_background = DrawableRes.b_bg_placeholder;
    public static final int action_bar_home_icon = DrawableRes.ic_arrow_back;
    /**
     * actionIcon60 above and the numbered action icon fields here all equal b_ic_placeholder.
     */
    public static final int actionIconJumio = DrawableRes.b_ic_placeholder;
    public static final int actionIcon41 = DrawableRes.b_ic_placeholder;
    public static final int actionIcon40 = DrawableRes.b_ic_placeholder;
    public static final int actionIcon31 = DrawableRes.b_ic_placeholder;
    public static final int actionIcon30 = DrawableRes.b_ic_placeholder;
    /**
     * UNMUTE_ICON and MUTE_ICON are equal ids, as are TELEPHONE_ICON and TELEPHONE_MUTE_ICON
     * above.
     */
    public static final int UNMUTE_ICON = DrawableRes.b_ic_placeholder;
    public static final int MUTE_ICON = DrawableRes.b_ic_placeholder;
    /**
     * C2 and RES_C2 are distinct fields: C2 copies DrawableRes.e2_word_more, while RES_C2 is the
     * literal 2131231539.
     */
    public static final int C2 = DrawableRes.e2_word_more;
}
