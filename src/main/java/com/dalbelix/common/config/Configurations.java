package com.dalbelix.common.config;

import com.dalbelix.common.Option;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Loads configuration files.
 */
public final
class Configurations
{
  private Configurations()
  {
  }

  /**
   * Reads the key = value lines of the file of that name in the working directory; none when
   * there is no such file.
   */
  public static Option<Configuration> loadConfiguration(String fileName)
  {
    assert fileName != null;
    File file = new File(fileName);
    if (!file.isFile()) {
      return Option.none();
    }
    Properties properties = new Properties();
    try (Reader reader = new FileReader(file)) {
      properties.load(reader);
    } catch (IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
    return Option.some(new Configuration(properties));
  }
}
