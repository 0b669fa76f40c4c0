/*
 * Replays recorded ConnectBlox requests from one or more text files against a single server. The
 * server URI comes from -server or, failing that, from "localhost" and a port read from the
 * lb-server.config configuration. playBack checks every file exists and is not a directory before
 * it connects to anything. It then builds one admin or standard session, and sendFiles feeds the
 * files to sendFile in command-line order over that session. sendFile splits each file on blank
 * lines, parses each block as a protobuf text-format request and sends it. It waits for each
 * response before the next, optionally printing, pausing before each send or stopping at the first
 * response that carries an exception. The session is closed once the files are done or playback
 * stops.
 */
package com.dalbelix.connect.debugproxy;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.TextFormat;
import com.dalbelix.common.Option;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.common.jcommander.URIConverter;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class PlayBack {

  /**
   * Fallback host and ports used to build the server URI when -server is not given.
   */
  public static final String CONNECTBLOX_HOST = "localhost";
  public static final int CONNECTBLOX_REGULAR_PORT = 5518;
  public static final int CONNECTBLOX_ADMIN_PORT = 5519;

  private PlayBack() {
    // Private ctor to enforce utility class.
  }


  /**
   * Command line parameters for the application.
   */

  private static class Parameters {

    /**
     * Unnamed positional arguments, so every non-option word on the command line becomes a file
     * name; at least one is required.
     */
    @Parameter(description = "files", required = true)
    private List<String> _fileNames = new ArrayList<String>();

    @Parameter(names = { "-h", "--help", "-help" },
               description = "Display the usage information and exit.")
    private boolean _usage = false;

    @Parameter(names = "-print",
               description = "Print requests and responses.")
    private boolean _print = false;

    /**
     * When set, checkForException is run on every response, and the first failure stops all
     * remaining playback.
     */
    @Parameter(names = "-abort",
               description = "Abort playback if a response contains an "
                           + "exception.")
    private boolean _abort = false;

    /**
     * When set, blocks on standard input before each non-empty request is sent.
     */
    @Parameter(names = "-step",
               description = "Wait for user before sending next request.")
    private boolean _step = false;

    /**
     * When given, it overrides the configuration lookup entirely.
     */
    @Parameter(names = "-server",
               description = "ConnectBlox server to receive the messages.",
               converter = URIConverter.class)
    private URI _host = null;

    @Parameter(names = "-admin",
               description = "Play back admin traffic rather than standard "
                           + "server traffic.")
    private boolean _admin = false;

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
    jc.setProgramName("connectblox-playback");
    try {
      jc.parse(args);

      if (params._usage) {
        jc.usage();
      } else {
        // Usage and playback are exclusive; only one runs per invocation.
        playBack(params);
      }

    } catch (ParameterException pe) {
      System.err.println("ERROR: " + pe.getMessage());
      StringBuilder sb = new StringBuilder();
      jc.usage(sb);
      System.err.println(sb.toString());
    }
  }


  /**
   * Stops at the first path that is missing or is a directory and returns empty, so no file is
   * sent when any is bad. Otherwise it returns the files unmodifiable and in the order given.
   */
  private static Optional<List<File>> validateFiles(List<String> fileNames) {
    assert fileNames != null;
    assert fileNames.size() > 0;

    List<File> files = new ArrayList<File>(fileNames.size());
    for (String fileName : fileNames) {
      assert fileName != null;
      assert fileName.length() > 0;
      File file = new File(fileName);
      if (!file.exists()) {
        System.err.println("ERROR: " + file.getAbsolutePath()
                           + " does not exist.");
        return Optional.empty();
      } else if (file.isDirectory()) {
        System.err.println("ERROR: " + file.getAbsolutePath()
                           + " is a directory.");
        return Optional.empty();
      }

      files.add(file);
    }

    return Optional.of(Collections.unmodifiableList(files));
  }


  /**
   * Returns false and prints the first exception found; for a standard Response the top-level
   * exception is checked first, then each command response, the normal list before the
   * after-fixpoint list. Any message that is neither response type also gives false.
   */
  private static boolean checkForException(GeneratedMessage message) {
    if (message instanceof ConnectBlox.AdminResponse) {
      ConnectBlox.AdminResponse response = (ConnectBlox.AdminResponse) message;
      if (response.hasException()) {
        System.err.println("Exception: " + response.getException());
        return false;
      }
    } else if (message instanceof ConnectBlox.Response) {
      ConnectBlox.Response response = (ConnectBlox.Response) message;
      if (response.hasException()) {
        System.err.println("Exception: " + response.getException());
        return false;
      }

      if (response.hasTransaction()) {
        ConnectBlox.TransactionResponse transaction = response.getTransaction();
        List<BloxCommand.CommandResponse> commandResponses =
          new ArrayList<BloxCommand.CommandResponse>();
        commandResponses.addAll(transaction.getCommandList());
        commandResponses.addAll(transaction.getCommandAfterFixpointList());
        for (BloxCommand.CommandResponse commandResponse : commandResponses) {
          if (commandResponse.hasException()) {
            System.err.println("Exception: " + commandResponse.getException());
            return false;
          }
        }
      }
    } else {
      System.err.println("Unexpected response kind: " + message);
      return false;
    }

    // Reached only when no exception was found, for example a standard Response without a
    // transaction and without a top-level exception.
    return true;
  }


  /**
   * Returns false when playback must stop, that is on an abort-triggering response or on
   * interruption or failure while waiting for a response; true once the whole file has been sent.
   */
  private static <REQ extends GeneratedMessage,
                  RES extends GeneratedMessage>
  boolean sendFile(ConnectBloxSession<REQ, RES> session,
                   GeneratedMessage.Builder<?> requestBuilder,
                   GeneratedMessage.Builder<?> responseBuilder,
                   Parameters params,
                   File file)
  throws ProtoBufSession.Exception, IOException {
    assert session != null;
    assert session.isActive();
    assert file != null;
    assert file.exists();

    FileReader reader = new FileReader(file);
    BufferedReader bufferedReader = new BufferedReader(reader);
    try {
      /**
       * We actually read in possibly multiple requests from the file.  They are
       * separated by blank lines.
       */
      StringBuilder sb = new StringBuilder();
      String line;
      // Example: lines "a", "", "b", then end of file: the blank line sends block "a" and the end
      // of file sends block "b".
      do {
        line = bufferedReader.readLine();
        // A null line, the end of file, flushes the last block, so a file need not end with a
        // blank line.
        if (line == null || line.equals("")) {
          // The builder is reused for every block; without clear, fields from the previous request
          // would merge into this one.
          requestBuilder.clear();
          // A malformed block makes TextFormat throw a ParseException, an IOException, which ends
          // playback of all files.
          TextFormat.merge(sb.toString(), requestBuilder);
          sb = new StringBuilder();

          // The unchecked cast holds only if the caller passed a request builder of the session's
          // own request type.
          @SuppressWarnings("unchecked")
          REQ request = (REQ) requestBuilder.build();
          if (params._print) {
            System.out.println("Request: " + request.toString());
          }

          // Blocks that parse to an empty message are skipped, such as the one from two blank
          // lines in a row or a blank line just before the end of file.
          if (request.getSerializedSize() > 0) {
            if (params._step) {
              System.out.println("Press ENTER to send");
              // Reads a single byte, so typing ENTER lets one request through.
              System.in.read();
            }

            Future<RES> repFuture = session.call(request);
            // Waiting here keeps the requests strictly one after another in file order.
            RES response = repFuture.get();
            if (params._print) {
              System.out.println("Response: " + response.toString());
            }

            // Responses are only inspected when -abort is set; otherwise exceptions in them are
            // ignored.
            if (params._abort) {
              if (!checkForException(response)) {
                return false;
              }
            }
          }
        } else {
          sb.append(line).append('\n');
        }

      } while (line != null);
    } catch (InterruptedException ie) {
      System.err.println("ERROR: " + ie.getMessage());
      return false;
    } catch (ExecutionException ee) {
      System.err.println("ERROR: " + ee.getMessage());
      return false;
    } finally {
      // Closes the reader on every path, including the early returns and propagated exceptions.
      bufferedReader.close();
    }

    return true;
  }


  /**
   * Sends the files in list order and stops after the first file whose sendFile returns false. The
   * finally block closes the session even when a file throws, and a close error is printed rather
   * than thrown.
   */
  private static <REQ extends GeneratedMessage,
                  RES extends GeneratedMessage>
  void sendFiles(ConnectBloxSession<REQ, RES> session,
                 GeneratedMessage.Builder<?> requestBuilder,
                 GeneratedMessage.Builder<?> responseBuilder,
                 Parameters params,
                 List<File> files)
  throws ProtoBufSession.Exception, IOException {
    assert session != null;
    assert session.isActive();
    assert files != null;

    try {
      for (File file : files) {
        if (!sendFile(session,
                      requestBuilder,
                      responseBuilder,
                      params,
                      file)) {
          break;
        }
      }
    } finally {
      try {
        session.close();
      } catch (ProtoBufSession.Exception cbse) {
        System.err.println("ConnectBlox " + cbse.errorSort() + " ERROR: "
                           + cbse.getMessage());
      }
    }
  }


  private static void playBack(Parameters params) {
    assert params != null;
    assert params._fileNames.size() > 0;

    URI serverURI;
    // -server takes precedence; the configuration is read only when it is absent.
    if (params._host != null) {
      serverURI = params._host;
    } else {
      Option<Configuration> optConfig =
        Configurations.loadConfiguration("lb-server.config");
      String host = getHost(optConfig, params._admin);
      int port = getPort(optConfig, params._admin);
      try {
        serverURI = new URI("blox://" + host + ":" + port);
      } catch (URISyntaxException use) {
        throw new RuntimeException(use.getMessage());
      }
    }

    // Files are validated before any session is built, so a bad path means no server connection is
    // made.
    Optional<List<File>> optFiles = validateFiles(params._fileNames);
    if (!optFiles.isPresent()) {
      return;
    }

    try {
      ConnectBloxSession.Builder builder =
        ConnectBloxSession.Builder.newInstance();
      if (serverURI != null) {
        builder.setURI(serverURI);
      }

      GeneratedMessage.Builder<?> requestBuilder;
      GeneratedMessage.Builder<?> responseBuilder;
      ConnectBloxSession<? extends GeneratedMessage,
                         ? extends GeneratedMessage> session;

      // Admin mode picks the admin message types and session; the request builder must match the
      // session for sendFile's cast.
      if (params._admin) {
        requestBuilder = ConnectBlox.AdminRequest.newBuilder();
        responseBuilder = ConnectBlox.AdminResponse.newBuilder();
        session = builder.buildAdmin();
      } else {
        requestBuilder = ConnectBlox.Request.newBuilder();
        responseBuilder = ConnectBlox.Response.newBuilder();
        session = builder.build();
      }

      sendFiles(session, requestBuilder, responseBuilder, params,
                optFiles.get());

    } catch (IOException ioe) {
      // This is also where a malformed request block in a file is reported.
      System.err.println("I/O ERROR: " + ioe.getMessage());
    } catch (ProtoBufSession.Exception cbse) {
      System.err.println("ConnectBlox " + cbse.errorSort() + " ERROR: "
                         + cbse.getMessage());
    }
  }


  /**
   * Returns CONNECTBLOX_HOST whatever the configuration and admin flag are.
   */
  private static String getHost(Option<Configuration> optConfig,
                                boolean admin) {
    assert optConfig != null;

    return CONNECTBLOX_HOST;
  }


  /**
   * Reads server.port, or server.adminPort under -admin. A missing config or field falls back to
   * 5518 or 5519. A non-numeric or negative value is reported and also falls back.
   */
  private static int getPort(Option<Configuration> optConfig,
                             boolean admin) {
    assert optConfig != null;

    // For example, "server.adminPort" under -admin and "server.port" otherwise.
    String field = "server." + (admin ? "adminPort" : "port");
    if (optConfig.isSome()) {
      Configuration config = optConfig.unwrap();
      if (config.contains(field)) {
        // contains has just been checked, so the value is present for unwrap.
        String value = config.getString(field).unwrap();
        try {
          int port = Integer.parseInt(value);
          // Zero passes as a valid port; only a value below zero is reported and falls through to
          // the default.
          if (port < 0) {
            System.err.println("ConnectBlox "
               + ConnectBloxSession.ConnectBloxSessionErrorSort.CONFIGURATION + " ERROR: "
               + "Negative " + field + ", " + port
               + ", in ConnectBlox configuration.");
          } else {
            return port;
          }
        } catch (NumberFormatException nfe) {
          // Example: a value of "abc" is reported here, and the default port is then returned.
          System.err.println("ConnectBlox "
             + ConnectBloxSession.ConnectBloxSessionErrorSort.CONFIGURATION + " ERROR: "
             + "Field " + field + ", \"" + value + "\", in ConnectBlox "
             + "configuration is not a valid number.");
        }
      }
    }

    return admin ? CONNECTBLOX_ADMIN_PORT : CONNECTBLOX_REGULAR_PORT;
  }

} // end of class PlayBack.
