/*
 * Declares identifier constants only: each field is a public static final int set from a
 * hexadecimal literal, with no methods, no instance state and no field that refers to another.
 * Every value has the high half 0x7f09 and differs only in its low 16 bits, ranging from
 * 0x7f090012 to 0x7f0904df. Because each field is a compile-time constant, other classes get the
 * value built in when they are compiled, and reading it does not load this class. Declarations are
 * not in numeric order, so find a value by its name, not by its position.
 */
package app.resources;

/** Resource identifiers. */
public final class ResourceIds {

  /**
   * Each name is resId plus the value as eight lowercase hex digits, so resId7f09009d holds
   * 0x7f09009d. In decimal that is 0x7f090000 (2131296256) plus 0x9d (157), giving 2131296413.
   * Keeping the name and the literal in step is what lets a reader search for a value by name.
   */
  public static final int resId7f09009d = 0x7f09009d;

  /**
   * Taken in groups of seven declarations, values rise left to right, here 0x7f09009d, 0x7f090187,
   * 0x7f090228 and on to 0x7f090456. Down to the group starting at 0x7f090119, the entry in the
   * same position of the next group is always larger, so every seventh field forms an ascending
   * run.
   */
  public static final int resId7f090187 = 0x7f090187;

  public static final int resId7f090228 = 0x7f090228;

  public static final int resId7f0902cd = 0x7f0902cd;

  public static final int resId7f090357 = 0x7f090357;

  public static final int resId7f09039b = 0x7f09039b;

  public static final int resId7f090456 = 0x7f090456;

  /**
   * Numerically this is the successor of resId7f09009d, yet it is declared seven fields later. The
   * next value, 0x7f09009f, is seven fields further on again.
   */
  public static final int resId7f09009e = 0x7f09009e;

  public static final int resId7f090188 = 0x7f090188;

  public static final int resId7f090229 = 0x7f090229;

  public static final int resId7f0902ce = 0x7f0902ce;

  public static final int resId7f090358 = 0x7f090358;

  /**
   * The value steps from 0x7f09039b straight to 0x7f09039d, and no field here holds 0x7f09039c.
   * The ids are not contiguous, so one id cannot be reached by adding an offset to another.
   */
  public static final int resId7f09039d = 0x7f09039d;

  public static final int resId7f090458 = 0x7f090458;

  public static final int resId7f09009f = 0x7f09009f;

  public static final int resId7f090189 = 0x7f090189;

  public static final int resId7f09022b = 0x7f09022b;

  public static final int resId7f0902cf = 0x7f0902cf;

  public static final int resId7f09035a = 0x7f09035a;

  public static final int resId7f09039e = 0x7f09039e;

  public static final int resId7f090459 = 0x7f090459;

  public static final int resId7f0900a0 = 0x7f0900a0;

  public static final int resId7f09018a = 0x7f09018a;

  public static final int resId7f09022c = 0x7f09022c;

  public static final int resId7f0902d0 = 0x7f0902d0;

  public static final int resId7f09035b = 0x7f09035b;

  public static final int resId7f0903a0 = 0x7f0903a0;

  public static final int resId7f09045b = 0x7f09045b;

  /**
   * In the first position 0x7f0900a0 is followed directly by 0x7f0900a3, skipping two values. The
   * next group jumps further, to 0x7f0900bd, since 0xbd minus 0xa3 is 26.
   */
  public static final int resId7f0900a3 = 0x7f0900a3;

  public static final int resId7f09018c = 0x7f09018c;

  public static final int resId7f09022d = 0x7f09022d;

  public static final int resId7f0902d1 = 0x7f0902d1;

  public static final int resId7f09035c = 0x7f09035c;

  public static final int resId7f0903a2 = 0x7f0903a2;

  public static final int resId7f09046b = 0x7f09046b;

  public static final int resId7f0900bd = 0x7f0900bd;

  public static final int resId7f09018d = 0x7f09018d;

  public static final int resId7f09022e = 0x7f09022e;

  public static final int resId7f0902d2 = 0x7f0902d2;

  public static final int resId7f09035d = 0x7f09035d;

  public static final int resId7f0903a4 = 0x7f0903a4;

  public static final int resId7f09047b = 0x7f09047b;

  /**
   * Being int constant expressions, these fields can serve as case labels in a switch. The names
   * must differ and each spells its own value, so no two labels drawn from this class can repeat a
   * value.
   */
  public static final int resId7f0900c8 = 0x7f0900c8;

  public static final int resId7f09018e = 0x7f09018e;

  public static final int resId7f090230 = 0x7f090230;

  public static final int resId7f0902d4 = 0x7f0902d4;

  public static final int resId7f09035e = 0x7f09035e;

  public static final int resId7f0903a5 = 0x7f0903a5;

  public static final int resId7f09047c = 0x7f09047c;

  public static final int resId7f0900c9 = 0x7f0900c9;

  public static final int resId7f09018f = 0x7f09018f;

  public static final int resId7f090231 = 0x7f090231;

  public static final int resId7f0902d6 = 0x7f0902d6;

  public static final int resId7f09035f = 0x7f09035f;

  public static final int resId7f0903a6 = 0x7f0903a6;

  public static final int resId7f09047d = 0x7f09047d;

  public static final int resId7f0900cc = 0x7f0900cc;

  public static final int resId7f090190 = 0x7f090190;

  public static final int resId7f09023e = 0x7f09023e;

  public static final int resId7f0902d7 = 0x7f0902d7;

  public static final int resId7f090360 = 0x7f090360;

  public static final int resId7f0903a7 = 0x7f0903a7;

  public static final int resId7f090480 = 0x7f090480;

  /**
   * Changing a literal here does not update classes already compiled against the old value,
   * because javac copies constant-expression fields into the classes that use them. Rebuild every
   * class that reads these fields along with this one.
   */
  public static final int resId7f0900ce = 0x7f0900ce;

  public static final int resId7f090194 = 0x7f090194;

  public static final int resId7f090240 = 0x7f090240;

  public static final int resId7f0902d8 = 0x7f0902d8;

  public static final int resId7f090361 = 0x7f090361;

  public static final int resId7f0903a8 = 0x7f0903a8;

  public static final int resId7f09048d = 0x7f09048d;

  public static final int resId7f0900cf = 0x7f0900cf;

  public static final int resId7f090195 = 0x7f090195;

  public static final int resId7f090241 = 0x7f090241;

  public static final int resId7f0902d9 = 0x7f0902d9;

  public static final int resId7f090362 = 0x7f090362;

  public static final int resId7f0903a9 = 0x7f0903a9;

  public static final int resId7f09048e = 0x7f09048e;

  /**
   * All values lie far below Integer.MAX_VALUE (0x7fffffff), so every one is a positive int.
   * Ordinary signed comparison therefore orders them the same way as their hex spellings.
   */
  public static final int resId7f0900d1 = 0x7f0900d1;

  public static final int resId7f090196 = 0x7f090196;

  public static final int resId7f090243 = 0x7f090243;

  public static final int resId7f0902da = 0x7f0902da;

  public static final int resId7f090363 = 0x7f090363;

  public static final int resId7f0903aa = 0x7f0903aa;

  public static final int resId7f09048f = 0x7f09048f;

  public static final int resId7f0900d7 = 0x7f0900d7;

  public static final int resId7f090198 = 0x7f090198;

  public static final int resId7f090244 = 0x7f090244;

  public static final int resId7f0902dd = 0x7f0902dd;

  public static final int resId7f090364 = 0x7f090364;

  public static final int resId7f0903b0 = 0x7f0903b0;

  public static final int resId7f090490 = 0x7f090490;

  public static final int resId7f0900d8 = 0x7f0900d8;

  public static final int resId7f090199 = 0x7f090199;

  public static final int resId7f090246 = 0x7f090246;

  public static final int resId7f0902ec = 0x7f0902ec;

  public static final int resId7f090365 = 0x7f090365;

  public static final int resId7f0903b2 = 0x7f0903b2;

  public static final int resId7f090491 = 0x7f090491;

  public static final int resId7f0900de = 0x7f0900de;

  public static final int resId7f09019a = 0x7f09019a;

  public static final int resId7f090247 = 0x7f090247;

  public static final int resId7f0902f1 = 0x7f0902f1;

  public static final int resId7f090367 = 0x7f090367;

  public static final int resId7f0903bb = 0x7f0903bb;

  public static final int resId7f090492 = 0x7f090492;

  public static final int resId7f0900e4 = 0x7f0900e4;

  public static final int resId7f09019f = 0x7f09019f;

  public static final int resId7f09024f = 0x7f09024f;

  public static final int resId7f0902f2 = 0x7f0902f2;

  public static final int resId7f090368 = 0x7f090368;

  public static final int resId7f0903c2 = 0x7f0903c2;

  public static final int resId7f090493 = 0x7f090493;

  public static final int resId7f0900e5 = 0x7f0900e5;

  public static final int resId7f0901a0 = 0x7f0901a0;

  public static final int resId7f090250 = 0x7f090250;

  public static final int resId7f0902f3 = 0x7f0902f3;

  public static final int resId7f090369 = 0x7f090369;

  public static final int resId7f0903c3 = 0x7f0903c3;

  public static final int resId7f090497 = 0x7f090497;

  public static final int resId7f0900e6 = 0x7f0900e6;

  /**
   * The second position steps here from 0x7f0901a0 to 0x7f0901bd, a gap of 29. Gaps of this size
   * recur through the class, so the number of fields says nothing about the width of the range
   * they span.
   */
  public static final int resId7f0901bd = 0x7f0901bd;

  public static final int resId7f090251 = 0x7f090251;

  public static final int resId7f0902fb = 0x7f0902fb;

  public static final int resId7f09036a = 0x7f09036a;

  public static final int resId7f0903c6 = 0x7f0903c6;

  public static final int resId7f09049a = 0x7f09049a;

  public static final int resId7f0900f1 = 0x7f0900f1;

  public static final int resId7f0901be = 0x7f0901be;

  public static final int resId7f090252 = 0x7f090252;

  public static final int resId7f0902fc = 0x7f0902fc;

  public static final int resId7f09036b = 0x7f09036b;

  public static final int resId7f0903c9 = 0x7f0903c9;

  public static final int resId7f09049c = 0x7f09049c;

  public static final int resId7f0900f2 = 0x7f0900f2;

  public static final int resId7f0901bf = 0x7f0901bf;

  public static final int resId7f090256 = 0x7f090256;

  public static final int resId7f0902fd = 0x7f0902fd;

  public static final int resId7f09036c = 0x7f09036c;

  public static final int resId7f0903cb = 0x7f0903cb;

  public static final int resId7f0904a7 = 0x7f0904a7;

  public static final int resId7f0900f3 = 0x7f0900f3;

  public static final int resId7f0901c6 = 0x7f0901c6;

  public static final int resId7f090257 = 0x7f090257;

  public static final int resId7f0902fe = 0x7f0902fe;

  public static final int resId7f09036e = 0x7f09036e;

  public static final int resId7f0903cc = 0x7f0903cc;

  public static final int resId7f0904ac = 0x7f0904ac;

  public static final int resId7f0900fd = 0x7f0900fd;

  public static final int resId7f0901c7 = 0x7f0901c7;

  public static final int resId7f090258 = 0x7f090258;

  public static final int resId7f0902ff = 0x7f0902ff;

  public static final int resId7f09036f = 0x7f09036f;

  public static final int resId7f0903cd = 0x7f0903cd;

  public static final int resId7f0904af = 0x7f0904af;

  public static final int resId7f09010c = 0x7f09010c;

  public static final int resId7f0901c8 = 0x7f0901c8;

  public static final int resId7f09025d = 0x7f09025d;

  public static final int resId7f090301 = 0x7f090301;

  public static final int resId7f090370 = 0x7f090370;

  public static final int resId7f0903d0 = 0x7f0903d0;

  public static final int resId7f0904b4 = 0x7f0904b4;

  public static final int resId7f090115 = 0x7f090115;

  public static final int resId7f0901cd = 0x7f0901cd;

  public static final int resId7f090262 = 0x7f090262;

  public static final int resId7f090302 = 0x7f090302;

  public static final int resId7f090371 = 0x7f090371;

  public static final int resId7f0903d1 = 0x7f0903d1;

  public static final int resId7f0904b5 = 0x7f0904b5;

  public static final int resId7f090118 = 0x7f090118;

  public static final int resId7f0901ce = 0x7f0901ce;

  public static final int resId7f090263 = 0x7f090263;

  public static final int resId7f090303 = 0x7f090303;

  public static final int resId7f090372 = 0x7f090372;

  public static final int resId7f0903d3 = 0x7f0903d3;

  public static final int resId7f0904b7 = 0x7f0904b7;

  /**
   * 0x7f090119 ends the first-position run begun at 0x7f09009d. The next larger value, 0x7f090123,
   * is declared second in the following group, after the smaller 0x7f090012.
   */
  public static final int resId7f090119 = 0x7f090119;

  public static final int resId7f0901cf = 0x7f0901cf;

  public static final int resId7f090264 = 0x7f090264;

  public static final int resId7f090304 = 0x7f090304;

  public static final int resId7f090373 = 0x7f090373;

  public static final int resId7f0903d4 = 0x7f0903d4;

  public static final int resId7f0904b9 = 0x7f0904b9;

  /**
   * 0x7f090012 is the smallest value in the class, though it is declared midway. This group and
   * the next five carry eight fields, the extra ones running from 0x7f0904ba to 0x7f0904df, before
   * groups return to seven.
   */
  public static final int resId7f090012 = 0x7f090012;

  public static final int resId7f090123 = 0x7f090123;

  public static final int resId7f0901d7 = 0x7f0901d7;

  public static final int resId7f090265 = 0x7f090265;

  public static final int resId7f090305 = 0x7f090305;

  public static final int resId7f090374 = 0x7f090374;

  public static final int resId7f0903d5 = 0x7f0903d5;

  public static final int resId7f0904ba = 0x7f0904ba;

  public static final int resId7f090013 = 0x7f090013;

  /**
   * 0x7f090142 follows 0x7f090123 in this position, a gap of 31 values with no constants in
   * between.
   */
  public static final int resId7f090142 = 0x7f090142;

  public static final int resId7f0901da = 0x7f0901da;

  public static final int resId7f090268 = 0x7f090268;

  public static final int resId7f090309 = 0x7f090309;

  public static final int resId7f090375 = 0x7f090375;

  public static final int resId7f0903dc = 0x7f0903dc;

  public static final int resId7f0904bc = 0x7f0904bc;

  public static final int resId7f090014 = 0x7f090014;

  public static final int resId7f090145 = 0x7f090145;

  public static final int resId7f0901df = 0x7f0901df;

  public static final int resId7f090269 = 0x7f090269;

  public static final int resId7f09030a = 0x7f09030a;

  public static final int resId7f090376 = 0x7f090376;

  public static final int resId7f0903e4 = 0x7f0903e4;

  public static final int resId7f0904bd = 0x7f0904bd;

  public static final int resId7f090036 = 0x7f090036;

  public static final int resId7f090146 = 0x7f090146;

  public static final int resId7f0901e1 = 0x7f0901e1;

  public static final int resId7f09026b = 0x7f09026b;

  public static final int resId7f09030b = 0x7f09030b;

  public static final int resId7f090377 = 0x7f090377;

  public static final int resId7f0903e7 = 0x7f0903e7;

  public static final int resId7f0904bf = 0x7f0904bf;

  public static final int resId7f090044 = 0x7f090044;

  public static final int resId7f090151 = 0x7f090151;

  public static final int resId7f0901e2 = 0x7f0901e2;

  public static final int resId7f09026c = 0x7f09026c;

  public static final int resId7f09030c = 0x7f09030c;

  public static final int resId7f090378 = 0x7f090378;

  public static final int resId7f0903ec = 0x7f0903ec;

  public static final int resId7f0904c9 = 0x7f0904c9;

  public static final int resId7f090052 = 0x7f090052;

  public static final int resId7f090152 = 0x7f090152;

  public static final int resId7f0901e6 = 0x7f0901e6;

  public static final int resId7f09026d = 0x7f09026d;

  public static final int resId7f09030d = 0x7f09030d;

  public static final int resId7f090379 = 0x7f090379;

  public static final int resId7f0903ed = 0x7f0903ed;

  /**
   * 0x7f0904df is the largest value in the class. From the next declaration on, groups hold seven
   * fields again.
   */
  public static final int resId7f0904df = 0x7f0904df;

  public static final int resId7f090054 = 0x7f090054;

  public static final int resId7f090153 = 0x7f090153;

  public static final int resId7f0901e7 = 0x7f0901e7;

  public static final int resId7f09026e = 0x7f09026e;

  public static final int resId7f09030e = 0x7f09030e;

  public static final int resId7f09037a = 0x7f09037a;

  /**
   * The run in the last position picks up at 0x7f0903f8 and climbs to 0x7f090454 at the end of the
   * class. It covers values below those in the top groups' last position, which start at
   * 0x7f090456.
   */
  public static final int resId7f0903f8 = 0x7f0903f8;

  public static final int resId7f090055 = 0x7f090055;

  public static final int resId7f090154 = 0x7f090154;

  public static final int resId7f0901e8 = 0x7f0901e8;

  public static final int resId7f090271 = 0x7f090271;

  public static final int resId7f09030f = 0x7f09030f;

  public static final int resId7f09037b = 0x7f09037b;

  public static final int resId7f0903f9 = 0x7f0903f9;

  public static final int resId7f090056 = 0x7f090056;

  public static final int resId7f090155 = 0x7f090155;

  public static final int resId7f0901e9 = 0x7f0901e9;

  public static final int resId7f090272 = 0x7f090272;

  public static final int resId7f090310 = 0x7f090310;

  public static final int resId7f09037c = 0x7f09037c;

  public static final int resId7f0903fa = 0x7f0903fa;

  public static final int resId7f090057 = 0x7f090057;

  public static final int resId7f090156 = 0x7f090156;

  public static final int resId7f0901ea = 0x7f0901ea;

  public static final int resId7f090274 = 0x7f090274;

  public static final int resId7f090311 = 0x7f090311;

  public static final int resId7f09037e = 0x7f09037e;

  public static final int resId7f0903fc = 0x7f0903fc;

  public static final int resId7f09005c = 0x7f09005c;

  public static final int resId7f090157 = 0x7f090157;

  public static final int resId7f0901eb = 0x7f0901eb;

  public static final int resId7f090275 = 0x7f090275;

  public static final int resId7f090312 = 0x7f090312;

  public static final int resId7f090383 = 0x7f090383;

  public static final int resId7f0903fd = 0x7f0903fd;

  public static final int resId7f09005d = 0x7f09005d;

  public static final int resId7f090158 = 0x7f090158;

  public static final int resId7f0901ec = 0x7f0901ec;

  public static final int resId7f090276 = 0x7f090276;

  public static final int resId7f090314 = 0x7f090314;

  public static final int resId7f090384 = 0x7f090384;

  public static final int resId7f0903fe = 0x7f0903fe;

  public static final int resId7f090064 = 0x7f090064;

  public static final int resId7f090159 = 0x7f090159;

  public static final int resId7f0901ed = 0x7f0901ed;

  /**
   * 0x7f090295 is the next value after 0x7f090276 in this position, a gap of 31 (0x1f), and
   * nothing in the class fills the values between.
   */
  public static final int resId7f090295 = 0x7f090295;

  public static final int resId7f090315 = 0x7f090315;

  public static final int resId7f090386 = 0x7f090386;

  public static final int resId7f09040b = 0x7f09040b;

  public static final int resId7f090078 = 0x7f090078;

  public static final int resId7f09015a = 0x7f09015a;

  public static final int resId7f090203 = 0x7f090203;

  public static final int resId7f090298 = 0x7f090298;

  public static final int resId7f09031b = 0x7f09031b;

  public static final int resId7f090387 = 0x7f090387;

  public static final int resId7f09040c = 0x7f09040c;

  public static final int resId7f09007b = 0x7f09007b;

  public static final int resId7f09015b = 0x7f09015b;

  public static final int resId7f09020d = 0x7f09020d;

  public static final int resId7f09029c = 0x7f09029c;

  public static final int resId7f09031f = 0x7f09031f;

  public static final int resId7f090388 = 0x7f090388;

  public static final int resId7f090410 = 0x7f090410;

  public static final int resId7f09007c = 0x7f09007c;

  public static final int resId7f09015c = 0x7f09015c;

  public static final int resId7f09020e = 0x7f09020e;

  public static final int resId7f09029d = 0x7f09029d;

  public static final int resId7f090325 = 0x7f090325;

  public static final int resId7f09038a = 0x7f09038a;

  public static final int resId7f090411 = 0x7f090411;

  public static final int resId7f09007f = 0x7f09007f;

  public static final int resId7f09015f = 0x7f09015f;

  public static final int resId7f090210 = 0x7f090210;

  public static final int resId7f09029e = 0x7f09029e;

  public static final int resId7f090329 = 0x7f090329;

  public static final int resId7f09038b = 0x7f09038b;

  public static final int resId7f090412 = 0x7f090412;

  public static final int resId7f090080 = 0x7f090080;

  public static final int resId7f090160 = 0x7f090160;

  public static final int resId7f090211 = 0x7f090211;

  public static final int resId7f0902a0 = 0x7f0902a0;

  public static final int resId7f090330 = 0x7f090330;

  public static final int resId7f09038c = 0x7f09038c;

  public static final int resId7f090413 = 0x7f090413;

  public static final int resId7f090081 = 0x7f090081;

  public static final int resId7f090161 = 0x7f090161;

  public static final int resId7f090212 = 0x7f090212;

  public static final int resId7f0902a1 = 0x7f0902a1;

  /**
   * 0x7f090346 follows 0x7f090330, a gap of 22. It is itself followed in the next group by
   * 0x7f09034e.
   */
  public static final int resId7f090346 = 0x7f090346;

  public static final int resId7f09038d = 0x7f09038d;

  public static final int resId7f090422 = 0x7f090422;

  public static final int resId7f090082 = 0x7f090082;

  public static final int resId7f090162 = 0x7f090162;

  public static final int resId7f090213 = 0x7f090213;

  public static final int resId7f0902a3 = 0x7f0902a3;

  public static final int resId7f09034e = 0x7f09034e;

  public static final int resId7f09038e = 0x7f09038e;

  public static final int resId7f09042c = 0x7f09042c;

  public static final int resId7f090083 = 0x7f090083;

  public static final int resId7f090163 = 0x7f090163;

  public static final int resId7f090214 = 0x7f090214;

  public static final int resId7f0902a4 = 0x7f0902a4;

  public static final int resId7f09034f = 0x7f09034f;

  public static final int resId7f09038f = 0x7f09038f;

  public static final int resId7f09042f = 0x7f09042f;

  public static final int resId7f090085 = 0x7f090085;

  public static final int resId7f09016e = 0x7f09016e;

  public static final int resId7f09021c = 0x7f09021c;

  public static final int resId7f0902a5 = 0x7f0902a5;

  public static final int resId7f090351 = 0x7f090351;

  public static final int resId7f090390 = 0x7f090390;

  public static final int resId7f09043c = 0x7f09043c;

  public static final int resId7f090086 = 0x7f090086;

  public static final int resId7f09016f = 0x7f09016f;

  public static final int resId7f09021e = 0x7f09021e;

  public static final int resId7f0902a7 = 0x7f0902a7;

  public static final int resId7f090353 = 0x7f090353;

  public static final int resId7f090393 = 0x7f090393;

  public static final int resId7f090446 = 0x7f090446;

  public static final int resId7f090090 = 0x7f090090;

  public static final int resId7f090170 = 0x7f090170;

  public static final int resId7f09021f = 0x7f09021f;

  public static final int resId7f0902a8 = 0x7f0902a8;

  public static final int resId7f090354 = 0x7f090354;

  public static final int resId7f090394 = 0x7f090394;

  public static final int resId7f090447 = 0x7f090447;

  public static final int resId7f090091 = 0x7f090091;

  public static final int resId7f090171 = 0x7f090171;

  public static final int resId7f090220 = 0x7f090220;

  public static final int resId7f0902aa = 0x7f0902aa;

  public static final int resId7f090355 = 0x7f090355;

  public static final int resId7f090395 = 0x7f090395;

  public static final int resId7f090453 = 0x7f090453;

  /**
   * 0x7f09009c is one below the first declared value, 0x7f09009d. The first-position run that
   * started at 0x7f090012 ends here, and the run at the top of the class continues from it.
   */
  public static final int resId7f09009c = 0x7f09009c;

  public static final int resId7f090173 = 0x7f090173;

  public static final int resId7f090223 = 0x7f090223;

  public static final int resId7f0902ad = 0x7f0902ad;

  public static final int resId7f090356 = 0x7f090356;

  public static final int resId7f09039a = 0x7f09039a;

  /**
   * 0x7f090454 is 2131296256 plus 0x454 (1108), or 2131297364. New fields may be added anywhere in
   * the body, since each takes its value from its own literal and no initializer depends on
   * declaration order.
   */
  public static final int resId7f090454 = 0x7f090454;
}
