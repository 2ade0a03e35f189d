/*
 * Wraps one Boolean, Number or String, each first passed through com.c.a.b.a_2.a, and converts it
 * on demand. Numeric getters use a stored Number directly or parse the text form, and a String
 * read as a number comes back as a com.c.a.b.g. Equality compares integral types by long value,
 * other numbers by double value with NaN equal to NaN, and anything else by the stored object's
 * equals. hashCode follows the same three cases, so equal values hash alike.
 */
package com.c.a;

import java.math.BigInteger;

public final class o extends j {

  private final Object a;

  public o(Boolean bool) { this.a = com.c.a.b.a_2.a(bool); }

  public o(Number number) { this.a = com.c.a.b.a_2.a(number); }

  public o(String string) { this.a = com.c.a.b.a_2.a(string); }

  /**
   * True only for BigInteger, Long, Integer, Short or Byte; floating types and non-numbers give
   * false.
   */
  private static boolean a(o primitive) {
    if (primitive.a instanceof Number) {
      Number number = (Number) primitive.a;
      return number instanceof BigInteger || number instanceof Long
          || number instanceof Integer || number instanceof Short
          || number instanceof Byte;
    }
    return false;
  }

  @Override public Number a() {
    return a instanceof String ? new com.c.a.b.g((String) a) : ((Number) a);
  }

  @Override public String b() {
    if (o()) {
      return a().toString();
    } else if (n()) {
      return ((Boolean) a).toString();
    } else {
      return (String) a;
    }
  }

  @Override public double c() {
    // A non-Number value is parsed from its text, so non-numeric text throws
    // NumberFormatException.
    return o() ? a().doubleValue() : Double.parseDouble(b());
  }

  @Override public long d() {
    return o() ? a().longValue() : Long.parseLong(b());
  }

  @Override public int e() {
    return o() ? a().intValue() : Integer.parseInt(b());
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    o other = (o) obj;
    if (a == null) {
      return other.a == null;
    }
    if (a(this) && a(other)) {
      // Example: Integer 5 and Long 5 both reduce to 5L and compare equal.
      return a().longValue() == other.a().longValue();
    }
    if (a instanceof Number && other.a instanceof Number) {
      double first = a().doubleValue();
      // two NaN values count as equal
      double second = other.a().doubleValue();
      return first == second || (Double.isNaN(first) && Double.isNaN(second));
    }
    return a.equals(other.a);
  }

  @Override public boolean f() {
    if (n()) {
      return ((Boolean) a).booleanValue();
    } else {
      // A non-Boolean is read through its text, so "true" in any case gives true and anything else
      // false.
      return Boolean.parseBoolean(b());
    }
  }

  @Override public int hashCode() {
    if (a == null) {
      return 31;
    }
    if (a(this)) {
      long value = a().longValue();
      // Folds the 64-bit value into 32 bits, so equal integral values give equal hashes.
      return (int)(value ^ (value >>> 32));
    }
    if (a instanceof Number) {
      // doubleToLongBits maps every NaN to one bit pattern, so NaN values, which equals treats as
      // equal, also share a hash.
      long value = Double.doubleToLongBits(a().doubleValue());
      return (int)(value ^ (value >>> 32));
    }
    return a.hashCode();
  }

  public boolean n() { return a instanceof Boolean; }

  public boolean o() { return a instanceof Number; }

  public boolean p() { return a instanceof String; }
}
