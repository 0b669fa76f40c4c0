package com.dalbelix.common;

/**
 * A pair of values; made by Tuples.create.
 */
public final
class Tuple2<A,B>
{
  private final A _first;
  private final B _second;

  Tuple2(A first, B second)
  {
    _first = first;
    _second = second;
  }

  public A get1()
  {
    return _first;
  }

  public B get2()
  {
    return _second;
  }
}
