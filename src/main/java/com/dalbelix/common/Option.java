package com.dalbelix.common;

/**
 * A value that may be absent: some(value) or none().
 */
public final
class Option<T>
{
  private static final Option<?> _none = new Option<Object>(null);

  private final T _value;

  private Option(T value)
  {
    _value = value;
  }

  public static <T> Option<T> some(T value)
  {
    assert value != null;
    return new Option<T>(value);
  }

  @SuppressWarnings("unchecked")
  public static <T> Option<T> none()
  {
    return (Option<T>) _none;
  }

  public boolean isSome()
  {
    return _value != null;
  }

  public boolean isNone()
  {
    return _value == null;
  }

  /**
   * Returns the value; none has no value to give.
   */
  public T unwrap()
  {
    if (_value == null) {
      throw new IllegalStateException("unwrap() called on none");
    }
    return _value;
  }
}
