package com.dalbelix.connect;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.dalbelix.common.Option;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class to represent a ConnectBlox session.
 */

public final
class ConnectBloxSession<REQ extends Message,RES extends Message>
extends ProtoBufSession<REQ,RES>
{
  private static final int _adminPort = 55181;
  private static final int _regularPort = 55179;

  /**
   * Looks up "admin_port" or "port" according to admin. A present field must parse as an int that
   * is not negative, or a CONFIGURATION error is raised; zero passes this check.
   */
  private static int getPort(Option<Configuration> optConfig, boolean admin)
  throws Exception
  {
    assert optConfig != null;
    String field = admin ? "admin_port" : "port";
    if (optConfig.isSome()) {
        Configuration config = optConfig.unwrap();
        if (config.contains(field)) {
          String value = config.getString(field).unwrap();
          try {
            int port = Integer.parseInt(value);
            if (port < 0) {
              throw
                newException(ConnectBloxSessionErrorSort.CONFIGURATION
                            ,"Negative "
                              +field
                              +", "
                              +port
                              +",in ConnectBlox configuration.");
            }
            return port;
          } catch (NumberFormatException nfe) {
            throw
              newException(ConnectBloxSessionErrorSort.CONFIGURATION
                          ,"Field "
                            +field
                            +", \""
                            +value
                            +"\", "
                            +"in ConnectBlox configuration is not a valid "
                            +"number.");
          }
        }
    }
    // The built-in ports are used when there is no configuration or it lacks the field: 55181 for
    // admin, 55179 otherwise.
    return (admin ? _adminPort : _regularPort);
  }
  /**
   * Same lookup order as getPort, using "admin_address" or "address", with "localhost" as the
   * fallback.
   */
  private static String getHost(Option<Configuration> optConfig, boolean admin)
  throws Exception
  {
    assert optConfig != null;
    String field = admin ? "admin_address" : "address";
    if (optConfig.isSome()) {
        Configuration config = optConfig.unwrap();
        if (config.contains(field)) {
          return config.getString(field).unwrap();
        }
    }
    return "localhost";
  }

  private final String _host;
  private final boolean _admin;
  private boolean _active = false;
  private final ExecutorService _executor =
    Executors.newSingleThreadExecutor();

  /**
   * Private; sessions are created only through Builder via newInstance, which connects the socket
   * first.
   */
  private
  ConnectBloxSession(java.net.Socket socket
                    ,Message.Builder builder
                    ,String host
                    ,boolean admin)
  throws Exception
  {
    super(socket, builder);
    assert host != null : "host argument is null";
    _admin = admin;
    _host = host;
  }

  private static
  <REQ extends GeneratedMessage
  ,RES extends GeneratedMessage>
  ConnectBloxSession<REQ,RES>
  newInstance(Builder sessionBuilder
             ,Message.Builder builder
             ,boolean admin)
  throws Exception
  {
    // Resolution order for each of host and port, separately: the value set on the builder, then
    // the configuration file, then the built-in default. So a builder host can be paired with a
    // configuration port. The file is loaded even when both values are set.
    assert sessionBuilder != null;
    //if not set use default values from the congfiguration file
    //if it exists; otherwise, use built-ins.
    Option<String> optHost = sessionBuilder.getHost();
    Option<Integer> optPort = sessionBuilder.getPort();
    int port;
    Option<Configuration> optConfig =
        Configurations.loadConfiguration("connectblox-server.config");
    if (optPort.isSome()) {
      port = optPort.unwrap().intValue();
    } else {
      port = getPort(optConfig, admin);
    }
    String host;
    if (optHost.isSome()) {
      host = optHost.unwrap();
    } else {
      host = getHost(optConfig, admin);
    }
    // connect is given no timeout, so it blocks until the connection succeeds or fails. A port
    // outside 0..65535 makes InetSocketAddress throw IllegalArgumentException, which is not turned
    // into a session error.
    java.net.Socket socket = new java.net.Socket();
    try {
      java.net.SocketAddress address =
        new java.net.InetSocketAddress(host, port);
      socket.connect(address);
      assert socket.isConnected();
    } catch (java.net.UnknownHostException uhe) {
      // UnknownHostException is an IOException, so it has to be caught first to be handled
      // separately; both cases end up as UNABLE_TO_CONNECT.
      throw
        newException(ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT
                    ,uhe.getMessage());
    } catch (java.io.IOException ioe) {
      throw
        newException(ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT
                    ,ioe.getMessage());
    }
    // The builder passed in is for the response type, AdminResponse or Response, as chosen by
    // buildAdmin or build.
    return
      new ConnectBloxSession<REQ,RES>(socket, builder, host, admin);
  }

  /**
   * Returns the host name for the server to which this session is connected.
   */
  public String getHost()
  {
    return _host;
  }

  /**
   * Returns <CODE>true</CODE> if this ConnectBlox session is a 
   * connection to the 'administrator's port. In this access mode,
   * configuration variables can be modified as well as orterwise 
   * privileged operations perforned. The default is 
   * <CODE>false</CODE>.
   */
  public boolean isAdmin()
  {
    return _admin;
  }

  /**
   * Sends the provided request to the server without blocking and 
   * returns a future for obtaining the response asynchronously. The 
   * provided request MUST be fully initialized before it is passed 
   * to this method. The future returned can block until a response 
   * is available.
   *
   * @param request a fully initialized instance representing a 
   * ConnectBlox request.
   */
  @Override
  @SuppressWarnings("unchecked")
  public 
  Future<RES> call(REQ request)
  throws Exception
  {
    // Null is rejected only when assertions are enabled.
    assert request != null;
    return super.call(request);
  }

  /**
   * Error sorts associated with errors signaled by a &lt;ConnectBloxSession&gt;
   */
  public enum ConnectBloxSessionErrorSort 
    implements ErrorSort
  {
    /**
     * The ConnectBlox configuration is invalid.
     */
    CONFIGURATION,
    /**
     * Unable to connect to the server.
     */
    UNABLE_TO_CONNECT,
  }
  /**
   * A builder for the &lt;ConnectBloxSession&gt; class.
   */
  public static class Builder
  {
    /**
     * Returns an instance of the builder with default settings.
     */
    public static Builder newInstance()
    {
      return new Builder();
    }

    /**
     * An unset host or port means newInstance falls back to the configuration file or built-in
     * defaults.
     */
    private Builder()
    {
      _optHost = Option.none();
      _optPort = Option.none();
    }

    private Option<String> _optHost;
    /**
     * Sets the destination host name.
     *
     * @param host a valid host name.
     */
    public void setHost(String host)
    {
      // These checks run only with assertions enabled.
      assert host != null;
      assert host.length() > 0;
      _optHost = Option.some(host);
    }
    public Option<String> getHost()
    {
      return _optHost;
    }

    private Option<Integer> _optPort;
    /**
     * Sets the destination port number.
     *
     * @param port a valid port number
     */
    public void setPort(int port)
    {
      // Zero and negative ports are rejected only when assertions are enabled.
      assert port > 0;
      _optPort = Option.some(port);
    }
    public Option<Integer> getPort()
    {
      return _optPort;
    }

    /**
     * Both values are taken straight from the URI without the checks setHost and setPort make.
     * They always replace earlier settings and take priority over the configuration file. A URI
     * without a port leaves the port to the configuration file or the default.
     */
    public void setURI(java.net.URI uri)
    {
      assert uri != null;
      _optHost = Option.some(uri.getHost());
      _optPort = uri.getPort() == -1 ? Option.<Integer>none() : Option.some(uri.getPort());
    }
 
    /**
     * Attempts to create and return an &lt;ConnectBloxSession&gt; from the 
     * builder's current settings. A <CODE>
     * com.dalbelix.common.ProtoBufSession.Exception
     * </CODE> is thrown if an error occurs while obtaining the socket 
     * associated with this session. To conclude a successfully 
     * established session, invoke the <code>close()</code> method of the 
     * session returned by this builder.
     *
     * <P>This builder constructs a connection to the <i>'administrator'</i> 
     * port of the ConnectBlox server. In this mode, the configuration 
     * variables of the session can be modified and otherwise privileged 
     * operations performed.
     *
     * @see com.dalbelix.connect.ConnectBloxSession#close()
     */
    public ConnectBloxSession<ConnectBlox.AdminRequest,ConnectBlox.AdminResponse>
    buildAdmin()
    throws Exception
    {
      // Passing admin=true selects the admin_* configuration fields and the admin default port.
      return
        ConnectBloxSession.newInstance(this, ConnectBlox.AdminResponse.newBuilder(), true);
    }

    /**
     * Attempts to create and return a <CODE>&lt;ConnectBloxSession&gt;</CODE> 
     * from the builder's current settings. A <CODE>
     * com.dalbelix.common.ProtoBufSession.Exception
     * </CODE> is thrown if an error occurs while obtaining the socket 
     * associated with this session. To conclude a successfully 
     * established session, invoke the <code>close()</code> method of the 
     * session returned by this builder.
     *
     * @see com.dalbelix.connect.ConnectBloxSession#close()
     */
    public ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> build()
    throws Exception
    {
      return
        ConnectBloxSession.newInstance(this, ConnectBlox.Response.newBuilder(), false);
    }
  }
}
