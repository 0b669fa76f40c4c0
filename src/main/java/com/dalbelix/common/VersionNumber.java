package com.dalbelix.common;

/**
 * A version number made of dot-separated non-negative numbers, such as "1.2.3".
 */
public final
class VersionNumber
{
  private final String _text;

  private VersionNumber(String text)
  {
    _text = text;
  }

  /**
   * Reads text such as "4" or "1.2.3"; gives none for text that is not a version number.
   */
  public static Option<VersionNumber> newInstance(String text)
  {
    assert text != null;
    if (!text.matches("[0-9]+(\\.[0-9]+)*")) {
      return Option.none();
    }
    return Option.some(new VersionNumber(text));
  }

  @Override
  public String toString()
  {
    return _text;
  }
}
