/*
 * Static factories that choose Tuple2 or Tuple3 by argument count; the private constructor keeps
 * the class from being instantiated.
 */
package com.dalbelix.common;

/**
 * Factory methods for tuples.
 */
public final
class Tuples
{
  private Tuples()
  {
  }

  public static <A,B> Tuple2<A,B> create(A first, B second)
  {
    return new Tuple2<A,B>(first, second);
  }

  public static <A,B,C> Tuple3<A,B,C> create(A first, B second, C third)
  {
    return new Tuple3<A,B,C>(first, second, third);
  }
}
