/*
 * Represents a number on a grid as a base and an integer index, in one of three modes: linear
 * (base times index), power (base to the index), or, with base 2 in log mode, the 1-2-5 sequence.
 * The static methods round any value down or up onto the grid. next and invert step along it, and
 * the format methods render the value as decimal text or as markup made of num and op elements,
 * with mantissa and exponent parts.
 */
package org.jallerex.utils.lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jallerex.utils.math.MathUtils;

public class NiceNumber {
  /**
   * Fixes the decimal separator to a dot whatever the default locale.
   */
  private static final DecimalFormatSymbols ENGLISH_SYMBOLS = new DecimalFormatSymbols(Locale.ENGLISH);
  private long index;
  private double base;
  private boolean log;

  public NiceNumber(double base, long index, boolean log) {
    this.base = base;
    this.index = index;
    this.log = log;
  }

  public boolean isLog() { return log; }

  public double value() {
    if (log) {
      // Index steps through 1, 2, 5, 10, 20 and so on: index / 3 picks the power of ten and the
      // remainder picks the factor, e.g. index 4 is 10 times 2, which gives 20.
      if (base == 2) {
        int d = (int)(index % 3);
        double x = Math.exp(Math.log(10) * (index / 3));
        switch(d) {
          // Java's remainder keeps the sign, so index -1 gives 1/2 = 0.5 and index -4 gives 0.1/2
          // = 0.05.
          case -2: x /= 5; break;
          case -1: x /= 2; break;
          case 1: x *= 2; break;
          case 2: x *= 5; break;
        }
        return x;
      } else {
        return Math.pow(base, index);
      }
    } else {
      return base * index;
    }
  }

  /**
   * Runs the self-test, which throws on a failed check and prints a few sample results.
   */
  public static void main(String[] args) {
    new Test().test();
  }
  
  /**
   * Relative tolerance that lets inputs already on the grid round to themselves.
   */
  private static final double EPS = 0.00000000000001;

  private static class Test {
    public void test() {
      testGetLowestNiceNumber();
    }
    
    private void testGetLowestNiceNumber() {
      assertExpr(getLowestNiceNumberBase(99.9) == 100.0, "getLowestNiceNumber(99.9) == 100.0");
      assertExpr(getLowestNiceNumberBase(100.1) == 200.0, "getLowestNiceNumber(100.1) == 200.0");
      
      System.out.println(getLowestNiceNumberBase(1.2));
      System.out.println(getLowestNiceNumberBase(4.9));
      System.out.println(getLowestNiceNumberBase(0.1));
      System.out.println(getLowestNiceNumberBase(0.0091));
    }
    
    private void assertExpr(boolean expr, String messageIfFalse) {
      if (!expr) throw new RuntimeException(messageIfFalse);
    }
    
  }

  public static double getLowestNiceNumberBase(double x) {
    // The slight shrink makes an exact 1, 2 or 5 times a power of ten return itself: 100 gives
    // 100, 99.9 gives 100, and 100.1 gives 200.
    x *= 0.999999999999;
    double lnX = Math.log(x) / Math.log(10);
    double exp = Math.floor(lnX);
    double mul = Math.pow(10, exp);
    double x2 = mul * 2;
    if (x2 > x) {
      return x2;
    } else {
      double x5 = mul * 5;
      if (x5 > x) {
        return x5;
      } else {
        return mul * 10;
      }
    }
  }

  private static int roundToNiceNumber(double x, double base, boolean lg, boolean up) {
    if (lg) {
      if (base == 2) {
        // Splits x into a power of ten i and a mantissa in [1, 10); i times 3 is the index of 10
        // to the i.
        int i = MathUtils.floor(Math.log10(x));
        double xx = x / Math.pow(10, i);
        i = i * 3;
        if (up) {
          // Rounding up, e.g. x = 3 gives index 2, whose value is 5; x = 50 stays at 50.
          xx *= (1 - EPS);
          if (xx > 5) {
            return i + 3;
          } else if (xx > 2) {
            return i + 2;
          } else if (xx > 1) {
            return i + 1;
          } else {
            return i;
          }
        } else {
          // Rounding down, e.g. x = 3 gives index 1, whose value is 2.
          xx *= (1 + EPS);
          if (xx > 5) {
            return i + 2;
          } else if (xx > 2) {
            return i + 1;
          } else {
            return i;
          }
        }
      }
      x = Math.log(x) / Math.log(base);
    } else {
      // Linear case, e.g. x = 23 and base 5 give 4.6, which becomes 5 (25) going up or 4 (20)
      // going down.
      x /= base;
    }
    return up ? MathUtils.ceil(x) : MathUtils.floor(x);
  }

  public static NiceNumber getLowerNiceNumber(double x, double base, boolean lg) {
    return new NiceNumber(base, roundToNiceNumber(x, base, lg, false), lg);
  }

  public static NiceNumber getUpperNiceNumber(double x, double base, boolean lg) {
    return new NiceNumber(base, roundToNiceNumber(x, base, lg, true), lg);
  }

  public static NiceNumber getLowerNiceNumber(double x, double base) {
    return getLowerNiceNumber(x, base, false);
  }

  public static NiceNumber getUpperNiceNumber(double x, double base) {
    return getUpperNiceNumber(x, base, false);
  }

  public NiceNumber next() {
    return new NiceNumber(base, index + 1, log);
  }
  
  public NiceNumber invert() {
    return new NiceNumber(base, -index, log);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof NiceNumber)) return false;
    NiceNumber num = (NiceNumber)obj;
    return base == num.base && index == num.index && log == num.log;
  }

  @Override
  public int hashCode() {
    return MathUtils.hashCode(base) + 31 * MathUtils.hashCode(index) + 31 * 31 * MathUtils.hashCode(log);
  }

  @Override
  public String toString() {
    if (log) {
      return String.valueOf(value());
    } else {
      // Shows the decimals that getZeroCount derives from base.
      return new DecimalFormat("0" + getFormatString(), new DecimalFormatSymbols(new Locale("en"))).format(value());
    }
  }

  private String getFormatString() {
    int count = getZeroCount();
    if (count == 0) return "";
    return "." + StringUtils.createString('0', getZeroCount());
  }

  private int getZeroCount() {
    if (base >= 1) return 0;
    // E.g. base 0.05 gives ceil(1.26) = 2 decimals. The 1.1 factor moves exact powers of ten such
    // as 0.1 off the integer boundary, so they get 1 decimal.
    return MathUtils.ceil(-Math.log(base * 1.1) / Math.log(10));
  }
  
  public long getIndex() { return index; }

  public static double getUpperNiceBase(double s) {
    // Zero has no logarithm, so it is returned at once.
    if (s == 0) return 0;
    int e = MathUtils.floor(Math.log10(s));
    double e10 = Math.pow(10, e);
    double n = s / e10;
    // Next of 2, 5 or 10 times a power of ten at or above s, e.g. 3 gives 5 and 7 gives 10. The
    // EPS tolerance keeps 1, 2 and 5 themselves.
    if (n > 5 + 5 * EPS) {
      n = 1;
      e++;
      e10 = Math.pow(10, e);
    } else if (n > 2 + 2 * EPS) {
      n = 5;
    } else if (n > 1 + EPS) {
      n = 2;
    } else {
      n = 1;
    }
    return n * e10;
  }

  public String formatExponent() {
    long e;
    if (log) {
      if (base == 2) {
        // Subtracting 2 turns truncating division into floor for negative indexes: -1 (0.5) gives
        // exponent -1.
        e = index < 0 ? index - 2 : index;
        e = e / 3;
      } else {
        // Digits per step of base, e.g. base 1000 gives 3, so index 2 gives exponent 6.
        int log = MathUtils.floor(Math.log10(base * 1.1));
        e = index * log;
      }
    } else {
      e = getExponent();
    }
    return toMarkup(String.valueOf(e));
  }
  
  public String toMarkup() {
    if (log) {
      return "<script><body>" + formatMantisa() + "</body><sup>" + formatExponent() + "</sup></script>";
    } else {
      return formatMantisa();
    }
  }

  public String formatMantisa() {
    if (log) {
      if (base == 2) {
        // Same residues as value(): 1 and -2 are the factor 2, and 2 and -1 are the factor 5.
        int c = (int)(index % 3);
        switch(c) {
          case -2: case 1: return toMarkup("2.10");
          case -1: case 2: return toMarkup("5.10");
          case 0: return toMarkup("1.10");
          default: return "";
        }
      } else {
        return toMarkup("10");
      }
    } else {
      int e = getExponent();
      final double e10 = Math.pow(10, e);
      double n = value() / e10;
      // Decimals needed to show a multiple of base after scaling by the exponent, e.g. base 0.05
      // with exponent 0 gives d = -2, which means two decimals.
      int d = MathUtils.floor(Math.log10(base / e10 * 1.11));
      if (d < 0) {
        d = -d;
      } else {
        d = 0; 
      }
      final String mantissa = StringUtils.removeTail(new DecimalFormat("0." + StringUtils.createString('0', d), ENGLISH_SYMBOLS).format(n), ".");
      return toMarkup(mantissa);
    }
  }

  private String toMarkup(String number) {
    // A leading minus becomes its own op element in front of the digits.
    if (number.startsWith("-")) {
      return "<op text=\"-\" />" + "<num text=\"" + number.substring(1) + "\" />";
    } else {
      return "<num text=\"" + number + "\" />";
    }
  }

  public int getExponent() {
    if (log) {
      return 0;
    } else {
      final int l = MathUtils.ceil(Math.log10(base)) + 1;
      // Rounds l down to a multiple of 3; adding 300000 keeps the remainder non-negative for
      // negative l. E.g. base 5000 gives l 5 and exponent 3, and base 0.001 gives l -2 and
      // exponent -3.
      final int e = l - (l + 300000) % 3;
      return e;
    }
  }
}
