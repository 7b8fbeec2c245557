/*
 * Groups integer ids into public static final int arrays written in decimal, each sorted in
 * ascending order. Each array is named styleable plus the hex of its first element; for example,
 * styleable7f03003d starts with 2130903101, which is 0x7f03003d.
 */
package app.resources;

/** Application resources. */
public final class StyleableAttributes {

  public static final int[] styleable0101014f = {16843087, 2130904034, 2130904183};

  public static final int[] styleable7f03003d = {
    2130903101,
    2130903102,
    2130903103,
    2130903104,
    2130903106,
    2130903266,
    2130903267,
    2130903268,
    2130903270,
    2130903271,
    2130903972,
    2130903973
  };

  public static final int[] styleable01010098 = {16842904};

  public static final int[] styleable7f03045b = {2130904155};

  public static final int[] styleable01010095 = {
    16842901,
    16843091,
    16843094,
    16843104,
    16843296,
    2130903665,
    2130903742
  };

  /**
   * 2130903742 is also the last element of styleable01010095, so one id can belong to more than
   * one array.
   */
  public static final int[] styleable7f0301b2 = {
    2130903474,
    2130903742,
    2130904286
  };

  public static final int[] styleable7f030310 = {
    2130903824,
    2130904181,
    2130904182
  };

  public static final int[] styleable7f03048a = {2130904202};
}
