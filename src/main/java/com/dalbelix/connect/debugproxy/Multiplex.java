/*
 * Accepts client connections on a local port and sends each client's traffic to several
 * ConnectBlox servers at once. For every accepted socket it builds one session per -server URI,
 * keeping the order in which the URIs were given. It then passes all of those sessions, with a
 * request builder of the matching kind, to a ConnectBloxMultiplexingProxy that runs on a fixed
 * pool of four threads. Sessions are never shared between clients. Any error that escapes the loop
 * stops further accepts, and the pool is then shut down.
 */
package com.dalbelix.connect.debugproxy;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.jcommander.PortConverter;
import com.dalbelix.common.jcommander.URIConverter;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An application that reflects the requests received to many ConnectBlox
 * servers.
 *
 */

public final class Multiplex {

  private Multiplex() {
    // Private ctor to enforce utility class.
  }


  /**
   * Command line parameters for the application.
   */

  private static class Parameters {

    /**
     * Switches every connection to AdminRequest messages and admin sessions.
     */
    @Parameter(names = "-admin",
               description = "Log admin traffic rather than standard server "
                           + "traffic.")
    private boolean _admin = false;

    @Parameter(names = { "-h", "--help", "-help" },
               description = "Display the usage information and exit.")
    private boolean _usage = false;

    /**
     * Each -server occurrence adds one URI, and being required means at least one must be given.
     */
    @Parameter(names = "-server",
               description = "ConnectBlox server to receive the messages.",
               converter = URIConverter.class,
               required = true)
    private List<URI> _hosts = new ArrayList<URI>();

    @Parameter(names = "-port",
               description = "Port to listen for ConnectBlox server "
                             + "connections.",
               converter = PortConverter.class,
               required = true)
    private int _port;

  } // end of class Parameters.


  /**
   * Main entrypoint to the application.
   *
   * @param args From the command line.
   */

  public static void main(String[] args) {
    assert args != null;

    Parameters params = new Parameters();
    JCommander jc = new JCommander(params);
    jc.setProgramName("connectblox-multiplex");
    try {
      // A missing -port or -server makes parse throw, and the catch below prints the message and
      // usage.
      jc.parse(args);

      if (params._usage) {
        jc.usage();
      } else {
        acceptConnections(params);
      }

    } catch (ParameterException pe) {
      System.err.println("ERROR: " + pe.getMessage());
      StringBuilder sb = new StringBuilder();
      jc.usage(sb);
      System.err.println(sb.toString());
    }
  }


  /**
   * Accepts connections from ConnectBlox clients and reflects them to the
   * servers specified in the command line parameters.
   *
   * @param params The command line parameters.
   */

  public static void acceptConnections(Parameters params) {
    assert params != null;
    assert params._port > 0;
    assert params._hosts != null;

    // Bounds the number of clients served at once to four; further clients wait in the pool's
    // queue.
    ExecutorService service = Executors.newFixedThreadPool(4);
    // A plain blocking ServerSocket on all local addresses; the try-with-resources closes it when
    // the loop is left by an exception.
    try (ServerSocket serverSocket = new ServerSocket(params._port)) {

      while (true) {
        Socket socket = serverSocket.accept();
        SocketAddress remote = socket.getRemoteSocketAddress();
        // Only logs the remote address; unlike Logger, the address type is not checked.
        System.out.println("Accepted connection from " + remote.toString());

        // A fresh builder per server URI for each connection, so every client gets its own set of
        // sessions.
        List<ConnectBloxSession.Builder> builders =
          new ArrayList<ConnectBloxSession.Builder>(params._hosts.size());
        for (URI serverURI : params._hosts) {
          ConnectBloxSession.Builder builder =
            ConnectBloxSession.Builder.newInstance();
          builder.setURI(serverURI);
          builders.add(builder);
        }

        // The two branches differ only in the session's message types and the request builder,
        // which must match for the proxy.
        if (params._admin) {
          List<ConnectBloxSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse>> sessions =
            new ArrayList<ConnectBloxSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse>>(
                                                            params._hosts.size());
          for (ConnectBloxSession.Builder builder : builders) {
            sessions.add(builder.buildAdmin());
          }
          // The proxy receives every session together with the accepted socket; the loop does not
          // wait for it.
          service.execute(ConnectBloxMultiplexingProxy.newInstance(sessions,
                                                   ConnectBlox.AdminRequest.newBuilder(),
                                                   socket));
        } else {
          List<ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response>> sessions =
            new ArrayList<ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response>>(
                                                            params._hosts.size());
          for (ConnectBloxSession.Builder builder : builders) {
            sessions.add(builder.build());
          }
          service.execute(ConnectBloxMultiplexingProxy.newInstance(sessions,
                                                     ConnectBlox.Request.newBuilder(),
                                                     socket));
        }

      }
    } catch (UnresolvedAddressException uae) {
      // An unresolvable -server host ends the accept loop with this message instead of an
      // unchecked exception.
      System.err.println("Network ERROR: Server host cannot be resolved");
    } catch (ProtoBufSession.Exception cbse) {
      // A session build failure on any one server stops the whole accept loop, not just that
      // client.
      System.err.println("ConnectBlox " + cbse.errorSort()
                         + " ERROR: " + cbse.getMessage());
    } catch (IOException ioe) {
      System.err.println("I/O ERROR: " + ioe.getMessage());
    } finally {
      // Clients already accepted are still served; then the pool's threads end.
      service.shutdown();
    }
  }

} // end of class Multiplex.
