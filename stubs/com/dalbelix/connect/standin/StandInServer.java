/*
 * STAND-IN for the ConnectBlox server, which cannot be had here. It is not the server: it runs
 * none of the server's logic language. It answers the client's requests from what it is sent,
 * keeping each workspace as a directory under a root folder, so that the library, its tests and
 * the debugging programs have a peer to run against.
 */
package com.dalbelix.connect.standin;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.dalbelix.common.jcommander.PortConverter;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ProtoBufException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the ConnectBlox server: a regular port for workspace requests and an admin port
 * for configuration variables, with the client's framing (request id, payload size, payload).
 */
public final
class StandInServer
{
  /**
   * The version that get_ws_version answers.
   */
  public static final String VERSION = "1.0.0";

  /**
   * Log levels, least detailed first; a request's log holds the lines at its level and below.
   */
  private static final List<String> _levels = Arrays.asList("error", "warning", "info", "debug");

  private static StandInServer _default = null;

  private final File _root;
  private final ServerSocket _regular;
  private final ServerSocket _admin;
  private final Map<String,String> _variables = new HashMap<>();
  private List<String[]> _log = new ArrayList<>();
  private int _generated = 0;

  private StandInServer(int port, int adminPort, File root)
  throws IOException
  {
    _root = root;
    _regular = new ServerSocket(port);
    _admin = new ServerSocket(adminPort);
    Files.createDirectories(root.toPath());
    accept(_regular, false);
    accept(_admin, true);
  }

  /**
   * Starts a stand-in on the given ports (0 picks free ones) keeping its workspaces under root.
   */
  public static StandInServer start(int port, int adminPort, File root)
  throws IOException
  {
    return new StandInServer(port, adminPort, root);
  }

  /**
   * Starts, once per JVM, a stand-in on the client's default ports 55179 and 55181.
   */
  public static synchronized StandInServer startDefault()
  throws IOException
  {
    if (_default == null) {
      _default = start(55179, 55181, Files.createTempDirectory("standin").toFile());
    }
    return _default;
  }

  public int getPort()
  {
    return _regular.getLocalPort();
  }

  public int getAdminPort()
  {
    return _admin.getLocalPort();
  }

  /**
   * Command line parameters of the stand-in.
   */
  private static class Parameters
  {
    @Parameter(names = "-port", description = "Regular port.", converter = PortConverter.class)
    private int _port = 55179;

    @Parameter(names = "-adminPort", description = "Admin port.", converter = PortConverter.class)
    private int _adminPort = 55181;

    @Parameter(names = "-root", description = "Folder of the workspaces (default: a new temporary folder).")
    private String _root = null;
  }

  public static void main(String[] args)
  throws IOException, InterruptedException
  {
    Parameters params = new Parameters();
    JCommander jc = new JCommander(params);
    jc.setProgramName("standin-server");
    try {
      jc.parse(args);
    } catch (ParameterException pe) {
      System.err.println("ERROR: " + pe.getMessage());
      jc.usage();
      return;
    }
    File root = params._root != null ? new File(params._root)
                                     : Files.createTempDirectory("standin").toFile();
    StandInServer server = start(params._port, params._adminPort, root);
    System.out.println("Stand-in ConnectBlox server on ports " + server.getPort() + " and "
                       + server.getAdminPort() + ", workspaces in " + root.getAbsolutePath());
    Thread.currentThread().join();
  }

  private void accept(ServerSocket serverSocket, boolean admin)
  {
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          Socket socket = serverSocket.accept();
          Thread connection = new Thread(() -> serve(socket, admin));
          connection.setDaemon(true);
          connection.start();
        }
      } catch (IOException ioe) {
        System.err.println("Stand-in stopped accepting: " + ioe.getMessage());
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void serve(Socket socket, boolean admin)
  {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        int id = in.readInt();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        Message response;
        synchronized (this) {
          response = admin ? handleAdmin(ConnectBlox.AdminRequest.parseFrom(payload))
                           : handle(ConnectBlox.Request.parseFrom(payload));
        }
        byte[] bytes = response.toByteArray();
        out.write(ByteBuffer.allocate(8 + bytes.length).putInt(id).putInt(bytes.length)
                            .put(bytes).array());
      }
    } catch (IOException ioe) {
      // the client went away
    }
  }

  /**
   * A request that cannot be done; its message goes back in the response's exception.
   */
  static final class Failure
  extends Exception
  {
    Failure(String message)
    {
      super(message);
    }
  }

  static ProtoBufException.ExceptionContainer exception(String message)
  {
    return ProtoBufException.ExceptionContainer.newBuilder().setMessage(message).build();
  }

  void log(String level, String line)
  {
    _log.add(new String[] { level, line });
  }

  private ConnectBlox.AdminResponse handleAdmin(ConnectBlox.AdminRequest request)
  {
    if (!request.hasName()) {
      return ConnectBlox.AdminResponse.newBuilder()
        .setException(exception("The admin request names no variable.")).build();
    }
    _variables.put(request.getName(), request.getValue());
    return ConnectBlox.AdminResponse.getDefaultInstance();
  }

  private ConnectBlox.Response handle(ConnectBlox.Request request)
  {
    _log = new ArrayList<>();
    ConnectBlox.Response.Builder response = ConnectBlox.Response.newBuilder();
    try {
      if (request.hasCreate()) {
        response.getCreateBuilder().setName(create(request.getCreate()));
      } else if (request.hasCopy()) {
        ConnectBlox.CopyWorkSpace copy = request.getCopy();
        Path target = path(copy.getNewPath());
        replace(target, false, "Workspace " + copy.getNewPath());
        copyTree(workspace(copy.getPath()), target);
        log("info", "Copied workspace " + copy.getPath() + " to " + copy.getNewPath());
      } else if (request.hasDelete()) {
        deleteTree(workspace(request.getDelete().getName()));
        log("info", "Deleted workspace " + request.getDelete().getName());
        response.getDeleteBuilder();
      } else if (request.hasImportws()) {
        ConnectBlox.ImportWorkSpace in = request.getImportws();
        Path source = new File(in.getSrcFilepath()).toPath();
        if (!Files.isDirectory(source)) {
          throw new Failure("No workspace at " + in.getSrcFilepath());
        }
        replace(path(in.getName()), in.getOverwrite(), "Workspace " + in.getName());
        copyTree(source, path(in.getName()));
        log("info", "Imported " + in.getSrcFilepath() + " as workspace " + in.getName());
        response.getImportwsBuilder().setName(in.getName());
      } else if (request.hasExportws()) {
        ConnectBlox.ExportWorkSpace out = request.getExportws();
        Path source = workspace(out.getName());
        Path target = new File(out.getDestFilepath()).toPath();
        replace(target, out.getOverwrite(), out.getDestFilepath());
        copyTree(source, target);
        log("info", "Exported workspace " + out.getName() + " to " + out.getDestFilepath());
        response.getExportwsBuilder();
      } else if (request.hasGetWsPath()) {
        Path dir = workspace(request.getGetWsPath().getName());
        response.getGetWsPathBuilder().setFilepath(dir.toAbsolutePath().toString());
      } else if (request.hasGetWsVersion()) {
        // This stub answers get_ws_version with the fixed VERSION for every request, without
        // looking up the named workspace, unlike the ConnectBlox server, which reports the version
        // recorded for that workspace.
        response.getGetWsVersionBuilder().setVersion(VERSION);
      } else if (request.hasTransaction()) {
        ConnectBlox.Transaction transaction = request.getTransaction();
        log("info", "Transaction on workspace " + transaction.getWorkspace());
        response.setTransaction(new StandInWorkspace(workspace(transaction.getWorkspace()), this)
                                .run(transaction));
      } else {
        throw new Failure("The request names no operation.");
      }
    } catch (Failure | IOException e) {
      log("error", e.getMessage());
      response.setException(exception(String.valueOf(e.getMessage())));
    }
    if (request.getReturnLog()) {
      response.setCompressedLog(compressedLog(request.hasLogLevel() ? request.getLogLevel() : "info"));
    }
    return response.build();
  }

  private String create(ConnectBlox.CreateWorkSpace create)
  throws Failure, IOException
  {
    String name = create.getName();
    while (name.isEmpty() || (!create.hasName() && Files.exists(path(name)))) {
      name = "workspace" + ++_generated;
    }
    replace(path(name), create.getOverwrite(), "Workspace " + name);
    Files.createDirectories(path(name));
    log("info", "Created workspace " + name);
    return name;
  }

  /**
   * The gzip of the lines logged for this request at the level asked and below.
   */
  private ByteString compressedLog(String level)
  {
    int rank = _levels.indexOf(level.toLowerCase());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      for (String[] line : _log) {
        if (_levels.indexOf(line[0]) <= rank) {
          gzip.write((line[0] + ": " + line[1] + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (IOException ioe) {
      throw new IllegalStateException(ioe);
    }
    return ByteString.copyFrom(bytes.toByteArray());
  }

  Path path(String name)
  {
    return new File(_root, name).toPath();
  }

  /**
   * The directory of an existing workspace.
   */
  Path workspace(String name)
  throws Failure
  {
    Path dir = path(name);
    if (name.isEmpty() || !Files.isDirectory(dir)) {
      throw new Failure("Unknown workspace " + name);
    }
    return dir;
  }

  /**
   * Clears the way for target: deletes it when overwrite is set, else fails when it exists.
   */
  private static void replace(Path target, boolean overwrite, String what)
  throws Failure, IOException
  {
    if (Files.exists(target)) {
      if (!overwrite) {
        throw new Failure(what + " already exists.");
      }
      deleteTree(target);
    }
  }

  static void copyTree(Path from, Path to)
  throws IOException
  {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path source : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(source).toString());
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          Files.copy(source, target);
        }
      }
    }
  }

  static void deleteTree(Path dir)
  throws IOException
  {
    try (Stream<Path> paths = Files.walk(dir)) {
      for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(path);
      }
    }
  }
}
