package com.dalbelix.common.jcommander;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

/**
 * Converts a command line value to a TCP port number, 1 to 65535.
 */
public final
class PortConverter
implements IStringConverter<Integer>
{
  @Override
  public Integer convert(String value)
  {
    try {
      int port = Integer.parseInt(value);
      if (port > 0 && port <= 65535) {
        return port;
      }
    } catch (NumberFormatException nfe) {
      // reported below
    }
    throw new ParameterException("\"" + value + "\" is not a port number (1 to 65535).");
  }
}
