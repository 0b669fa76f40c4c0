/*
 * Listens on a local port and, for each client connection it accepts, opens a fresh ConnectBlox
 * session to the configured server. It then hands that session, a request builder of the matching
 * kind, the log file names and the client channel to a ConnectBloxLoggingProxy. Each proxy runs on
 * a fixed pool of four threads, so the accept loop never waits for a client to finish. A counter
 * shared across the loop makes every connection's log file name distinct. A parse error, a session
 * build error or an I/O error ends the loop, and the pool is then shut down.
 */
package com.dalbelix.connect.debugproxy;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.FileConverter;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.jcommander.PortConverter;
import com.dalbelix.common.jcommander.URIConverter;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An application that writes out the requests received by a ConnectBlox
 * server.  The requests and the responses, if requested, are saved in
 * separate files.
 *
 */

public final class Logger {

  private Logger() {
    // Private ctor to enforce utility class.
  }


  /**
   * Command line parameters for the application.
   */

  private static class Parameters {

    /**
     * Selects AdminRequest messages and an admin session for every connection instead of Request
     * messages and a standard session.
     */
    @Parameter(names = "-admin",
               description = "Log admin traffic rather than standard server "
                           + "traffic.")
    private boolean _admin = false;

    @Parameter(names = { "-h", "--help", "-help" },
               description = "Display the usage information and exit.")
    private boolean _usage = false;

    /**
     * Defaults to the JVM's working directory as it is when Parameters is constructed.
     */
    @Parameter(names = "-outDir",
               description = "Directory to store logged data.",
               converter = FileConverter.class)
    private File _outDir = new File(System.getProperty("user.dir"));

    /**
     * First component of every log file name built in acceptConnections.
     */
    @Parameter(names = "-filePrefix", description = "Prefix to use for log files.")
    private String _filePrefix = "connectblox";

    @Parameter(names = "-responses",
               description = "Log responses as well as requests.")
    private boolean _responses = false;

    /**
     * When left null, setURI is never called, so each session uses whatever address the builder
     * has without one.
     */
    @Parameter(names = "-server",
               description = "ConnectBlox server to receive the messages.",
               converter = URIConverter.class)
    private URI _host = null;

    /**
     * Required, so JCommander raises ParameterException when it is missing, and main reports that
     * with the usage text.
     */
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
    jc.setProgramName("connectblox-record");
    try {
      // Any parse failure, including a missing -port, lands in the catch below, so no socket is
      // opened.
      jc.parse(args);

      if (params._usage) {
        jc.usage();
      } else {
        acceptConnections(params);
      }

    } catch (ParameterException pe) {
      // Prints the parser's message first, then the full usage text collected into a
      // StringBuilder.
      System.err.println("ERROR: " + pe.getMessage());
      StringBuilder sb = new StringBuilder();
      jc.usage(sb);
      System.err.println(sb.toString());
    }
  }


  /**
   * Accepts connections from ConnectBlox clients and reflects them to the
   * server specified in the command line parameters.
   *
   * @param params The command line parameters.
   */

  public static void acceptConnections(Parameters params) {
    assert params != null;
    assert params._port > 0;

    // With four threads, at most four connections are proxied at once; later ones wait in the
    // pool's unbounded queue.
    ExecutorService service = Executors.newFixedThreadPool(4);
    URI serverURI = params._host;
    try (ServerSocketChannel serverSocketChannel = ServerSocketChannel.open()) {
      // Binds on all local addresses; a failure here, such as the port being in use, goes to the
      // IOException handler.
      serverSocketChannel.socket().bind(new InetSocketAddress(params._port));

      // Increased once per accepted connection, so two connections from the same host and port
      // still get different file names.
      int logCounter = 0;
      while (true) {
        SocketChannel socketChannel = serverSocketChannel.accept();
        SocketAddress sockAddress = socketChannel.socket().getRemoteSocketAddress();
        if (!(sockAddress instanceof InetSocketAddress)) {
          // We have another type of socket.  It doesn't make sense to run
          // through this logic twice, so just get out of here.
          System.err.println("ERROR: unexpected type of SocketAddress");
          // Leaves the whole method, not just this connection, and the finally block still shuts
          // the pool down.
          return;
        }

        InetSocketAddress remote = (InetSocketAddress) sockAddress;
        System.out.println("Accepted connection from " + remote.toString());

        // Example: prefix "connectblox", host "localhost", port 50123 and counter 0 give
        // "connectblox-localhost-50123-0.requests".
        StringBuilder fileBuilder = new StringBuilder();
        fileBuilder.append(params._filePrefix);
        fileBuilder.append('-');
        // getHostName may do a reverse lookup, so an IP address can appear here instead of a name.
        fileBuilder.append(remote.getHostName());
        fileBuilder.append('-');
        fileBuilder.append(remote.getPort());
        fileBuilder.append('-');
        fileBuilder.append(logCounter++);
        File requestFile =
          new File(params._outDir, fileBuilder.toString() + ".requests");

        Optional<File> optResponseFile;
        // Shares the request file's base name and differs only in the ".responses" suffix.
        if (params._responses) {
          optResponseFile =
            Optional.of(new File(params._outDir,
                                 fileBuilder.toString() + ".responses"));
        } else {
          optResponseFile = Optional.empty();
        }

        // A new builder and session for each connection, so clients never share a server session.
        ConnectBloxSession.Builder builder =
            ConnectBloxSession.Builder.newInstance();
        if (serverURI != null) {
          builder.setURI(serverURI);
        }

        Message.Builder messageBuilder;
        ConnectBloxSession<? extends GeneratedMessage,
                           ? extends GeneratedMessage> session;
        // The message builder and the session must be of the same kind, admin or standard, because
        // both go to the same proxy.
        if (params._admin) {
          messageBuilder = ConnectBlox.AdminRequest.newBuilder();
          session = builder.buildAdmin();
        } else {
          messageBuilder = ConnectBlox.Request.newBuilder();
          session = builder.build();
        }

        // Only queues the proxy on the pool; the loop goes straight back to accept.
        service.execute(ConnectBloxLoggingProxy.newInstance(session,
                                                            messageBuilder,
                                                            requestFile,
                                                            optResponseFile,
                                                            socketChannel));
      }
    } catch (ProtoBufSession.Exception cbse) {
      // A session that cannot be built ends the accept loop for all later clients as well.
      System.err.println("ConnectBlox " + cbse.errorSort() + " ERROR: "
                         + cbse.getMessage());
    } catch (IOException ioe) {
      System.err.println("I/O ERROR: " + ioe.getMessage());
    } finally {
      // Connections already accepted are still proxied; then the pool's threads end.
      service.shutdown();
    }
  }

} // end of class Logger.
