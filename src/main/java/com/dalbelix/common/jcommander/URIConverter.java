package com.dalbelix.common.jcommander;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts a command line value to the URI of a server, such as blox://localhost:55179, which
 * must name a host and a port.
 */
public final
class URIConverter
implements IStringConverter<URI>
{
  @Override
  public URI convert(String value)
  {
    try {
      URI uri = new URI(value);
      if (uri.getHost() != null && uri.getPort() != -1) {
        return uri;
      }
    } catch (URISyntaxException use) {
      // reported below
    }
    throw new ParameterException("\"" + value + "\" is not a server URI such as "
                                 + "blox://localhost:55179.");
  }
}
