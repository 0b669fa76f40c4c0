/*
 * Wraps loaded Properties for lookups by key; getString turns a missing key into none instead of
 * null.
 */
package com.dalbelix.common.config;

import com.dalbelix.common.Option;

import java.util.Properties;

/**
 * The key = value settings read from a configuration file.
 */
public final
class Configuration
{
  private final Properties _properties;

  Configuration(Properties properties)
  {
    assert properties != null;
    _properties = properties;
  }

  public boolean contains(String key)
  {
    assert key != null;
    return _properties.containsKey(key);
  }

  public Option<String> getString(String key)
  {
    assert key != null;
    // getProperty gives null both for a missing key and for a non-string value, and either case
    // becomes none.
    String value = _properties.getProperty(key);
    return value == null ? Option.<String>none() : Option.some(value);
  }
}
