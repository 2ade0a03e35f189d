/*
 * Holds named j values in a com.c.a.b.h map, and bases equals and hashCode on that map alone.
 */
package com.c.a;

import java.util.Map;
import java.util.Set;

public final class m extends j {
  private final com.c.a.b.h<String, j> a = new com.c.a.b.h<String, j>();

  public void a(String property, j value) {
    // A null value is stored as l.a, so the map never holds null.
    a.put(property, value == null ? l.a : value);
  }

  @Override public boolean equals(Object o) {
    return (o == this) || (o instanceof m
        && ((m) o).a.equals(a));
  }

  @Override public int hashCode() {
    return a.hashCode();
  }

  public Set<Map.Entry<String, j>> n() {
    return a.entrySet();
  }
}
