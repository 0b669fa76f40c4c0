/*
 * Holds three values fixed at construction; the constructor is package-private, so outside code
 * gets instances from Tuples.create.
 */
package com.dalbelix.common;

/**
 * A triple of values; made by Tuples.create.
 */
public final
class Tuple3<A,B,C>
{
  private final A _first;
  private final B _second;
  private final C _third;

  Tuple3(A first, B second, C third)
  {
    _first = first;
    _second = second;
    _third = third;
  }

  public A get1()
  {
    return _first;
  }

  public B get2()
  {
    return _second;
  }

  public C get3()
  {
    return _third;
  }
}
