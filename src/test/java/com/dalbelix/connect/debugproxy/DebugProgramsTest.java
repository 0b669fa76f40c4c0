/*
 * Runs the Logger, Multiplex and PlayBack programs through their main methods against
 * StandInServer instances on free ports, and checks what reaches the servers, stdout and stderr.
 * Before each test, System.out and System.err are swapped for buffers, and after it they and
 * System.in are put back, so assertions can read what the programs print. Programs that keep
 * serving run on daemon threads and are reached through connect, which retries until they listen.
 * record drives a client through Logger, and the PlayBack tests replay its recording. A workspace
 * counts as present when a fresh session can get its path.
 */
package com.dalbelix.connect.debugproxy;

import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;
import com.dalbelix.connect.ConnectBloxWorkspace;
import com.dalbelix.connect.Workspace;
import com.dalbelix.connect.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logger, Multiplex and PlayBack, started through their mains against stand-in servers.
 */
public class DebugProgramsTest
{
  /**
   * Each test gets a new temporary folder, used for server roots, output folders and request
   * files, and the rule deletes it afterwards.
   */
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * Nothing clears these buffers within a test except assertUsageError, so later assertions also
   * see earlier output of the same test.
   */
  private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream _err = new ByteArrayOutputStream();
  private PrintStream _stdout;
  private PrintStream _stderr;
  private InputStream _stdin;

  @Before
  public void captureOutput()
  {
    _stdout = System.out;
    _stderr = System.err;
    _stdin = System.in;
    // Autoflush is on, so each println lands in the buffer at once, even while a program is still
    // running on another thread.
    System.setOut(new PrintStream(_out, true));
    System.setErr(new PrintStream(_err, true));
  }

  @After
  public void restoreOutput()
  {
    System.setOut(_stdout);
    System.setErr(_stderr);
    // System.in is restored too, because playBackStepWaitsForEnter replaces it with a pipe.
    System.setIn(_stdin);
  }

  private StandInServer standIn()
  throws Exception
  {
    // Port 0 for both the regular and the admin socket lets the system pick free ports. Each
    // server keeps its workspaces in its own new folder.
    return StandInServer.start(0, 0, _folder.newFolder());
  }

  private static int freePort()
  throws Exception
  {
    // The socket is closed on return, so the port is free again for the program under test to
    // bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static Thread startDaemon(Runnable program)
  {
    Thread thread = new Thread(program);
    // A daemon thread does not keep the JVM alive, so a program that serves forever cannot hang
    // the test run.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static ConnectBloxSession.Builder at(int port)
  {
    ConnectBloxSession.Builder builder = ConnectBloxSession.Builder.newInstance();
    builder.setPort(port);
    return builder;
  }

  /**
   * A session to a program that is still starting: tries for ten seconds.
   */
  private static ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> connect(int port)
  throws Exception
  {
    // Tries 101 times with a 100 ms pause between tries, about ten seconds in all. The last
    // failure is rethrown.
    for (int i = 0; ; i++) {
      try {
        return at(port).build();
      } catch (ProtoBufSession.Exception e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  private static ConnectBlox.Response call(ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session,
                                          ConnectBlox.Request.Builder request)
  throws Exception
  {
    // Waits at most ten seconds for the answer; after that, get throws a TimeoutException.
    return session.call(request.build()).get(10, TimeUnit.SECONDS);
  }

  private static ConnectBlox.Request.Builder path(String name)
  {
    return ConnectBlox.Request.newBuilder()
      .setGetWsPath(ConnectBlox.GetWorkSpacePath.newBuilder().setName(name));
  }

  private static boolean has(StandInServer server, String name)
  throws Exception
  {
    ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session = at(server.getPort()).build();
    // StandInServer answers an unknown workspace with an exception rather than a get_ws_path
    // result, so the presence of that result shows the workspace exists.
    boolean has = call(session, path(name)).hasGetWsPath();
    session.close();
    return has;
  }

  /**
   * Starts Logger in front of server; a client creates workspace "logged" with a predicate
   * through it. Returns the folder of the recorded files.
   */
  private File record(StandInServer server)
  throws Exception
  {
    File outDir = _folder.newFolder();
    int port = freePort();
    // -responses makes Logger record the answers as well as the requests. Both kinds of file land
    // in outDir.
    startDaemon(() -> Logger.main(new String[] {
      "-port", "" + port, "-server", "blox://localhost:" + server.getPort(),
      "-outDir", outDir.getPath(), "-responses" }));
    ConnectBloxWorkspace.CreateBuilder builder = ConnectBloxWorkspace.CreateBuilder.newInstance("logged");
    builder.setSession(connect(port));
    // Closing the workspace also closes the session made through Logger.
    builder.setCloseSession(true);
    builder.setLogLevel("info", new File(outDir, "server.log"));
    ConnectBloxWorkspace ws = builder.build();
    // The single string value contains a line break, so the replay test can check that a break
    // inside a value survives the text recording.
    ws.transaction(Arrays.asList(Workspace.Command.updatePredicate("p",
      Workspace.Relation.newInstance(com.dalbelix.common.Option.<String>none(), Arrays.asList(
        Workspace.Relation.Columns.column(new String[] { "a\nb" }))),
      Workspace.Command.Delta.ASSERTIONS)));
    ws.close();
    return outDir;
  }

  private static String recorded(File outDir, String suffix)
  throws Exception
  {
    // Takes the first file whose name starts with "connectblox-" and ends with suffix. A file
    // copied under another name, such as recorded.requests, is never picked.
    for (File file : outDir.listFiles()) {
      if (file.getName().startsWith("connectblox-") && file.getName().endsWith(suffix)) {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
      }
    }
    // Lists the file names found, to show why the lookup failed.
    throw new AssertionError("no " + suffix + " file in " + Arrays.asList(outDir.list()));
  }

  @Test
  public void loggerRelaysAndRecordsRequestsAndResponses()
  throws Exception
  {
    StandInServer server = standIn();
    File outDir = record(server);
    Assert.assertTrue(has(server, "logged"));
    String requests = recorded(outDir, ".requests");
    // Requests are recorded in protobuf text format, and a blank line separates one request from
    // the next.
    Assert.assertTrue(requests, requests.startsWith("create {\n  name: \"logged\"\n"));
    Assert.assertTrue(requests, requests.contains("\n\ntransaction {"));
    Assert.assertTrue(recorded(outDir, ".responses").startsWith("create {\n  name: \"logged\"\n}"));

    // -admin relays admin requests to the admin port.
    File adminDir = _folder.newFolder();
    int port = freePort();
    startDaemon(() -> Logger.main(new String[] {
      "-admin", "-port", "" + port, "-server", "blox://localhost:" + server.getAdminPort(),
      "-outDir", adminDir.getPath() }));
    // Opening and closing a session here makes the admin session the Logger's second connection.
    // That is why its file name ends in "-1.requests".
    connect(port).close(); // waits for the Logger: this is its connection 0, the admin one is 1
    ConnectBloxSession<ConnectBlox.AdminRequest,ConnectBlox.AdminResponse> admin = at(port).buildAdmin();
    // A request that names a variable is accepted, while one without a name comes back with an
    // exception from StandInServer.
    Assert.assertFalse(admin.call(ConnectBlox.AdminRequest.newBuilder().setName("v").setValue("1").build())
                       .get(10, TimeUnit.SECONDS).hasException());
    Assert.assertTrue(admin.call(ConnectBlox.AdminRequest.newBuilder().setValue("1").build())
                      .get(10, TimeUnit.SECONDS).hasException());
    admin.close();
    Assert.assertTrue(recorded(adminDir, "-1.requests").startsWith("name: \"v\"\nvalue: \"1\"\n\n"));
  }

  @Test
  public void multiplexAnswersWithTheFirstServerAndReportsMismatches()
  throws Exception
  {
    StandInServer first = standIn();
    StandInServer second = standIn();
    int port = freePort();
    // Two -server options: the client sees only the first server's answers, and the second server
    // is compared against it.
    startDaemon(() -> Multiplex.main(new String[] {
      "-port", "" + port, "-server", "blox://localhost:" + first.getPort(),
      "-server", "blox://localhost:" + second.getPort() }));
    ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session = connect(port);
    // The create reaches both servers and both answer the same way, so nothing is reported as a
    // mismatch.
    call(session, ConnectBlox.Request.newBuilder()
         .setCreate(ConnectBlox.CreateWorkSpace.newBuilder().setName("both")));
    Assert.assertTrue(has(first, "both") && has(second, "both"));
    Assert.assertFalse(_err.toString().contains("Response mismatches:"));

    ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> direct = at(first.getPort()).build();
    // This session goes to the first server only, so workspace "one" exists there but not on the
    // second server.
    call(direct, ConnectBlox.Request.newBuilder()
         .setCreate(ConnectBlox.CreateWorkSpace.newBuilder().setName("one")));
    // The client still gets the first server's path. The second server's "Unknown workspace one"
    // exception shows up on stderr as a mismatch.
    Assert.assertTrue(call(session, path("one")).hasGetWsPath());
    String err = _err.toString();
    Assert.assertTrue(err, err.contains("Response mismatches:"));
    Assert.assertTrue(err, err.contains("Unknown workspace one"));
    session.close();
    direct.close();

    // A request whose payload arrives in two pieces is relayed whole.
    byte[] payload = path("both").build().toByteArray();
    try (Socket raw = new Socket("localhost", port)) {
      raw.setSoTimeout(10000);
      OutputStream out = raw.getOutputStream();
      // One frame is four bytes of request id (5), four bytes of payload length, then the payload.
      // Only the first 2 payload bytes are sent here: 4 + 4 + 2 = 10.
      out.write(ByteBuffer.allocate(10).putInt(5).putInt(payload.length).put(payload, 0, 2).array());
      out.flush();
      // The pause lets the first piece arrive on its own before the rest follows.
      Thread.sleep(300);
      out.write(payload, 2, payload.length - 2);
      out.flush();
      DataInputStream in = new DataInputStream(raw.getInputStream());
      // The answer is framed the same way and carries the request's id back.
      Assert.assertEquals(5, in.readInt());
      byte[] response = new byte[in.readInt()];
      in.readFully(response);
      Assert.assertTrue(ConnectBlox.Response.parseFrom(response).hasGetWsPath());
    }
  }

  @Test
  public void playBackRedoesARecordingOnAFreshServer()
  throws Exception
  {
    File outDir = record(standIn());
    File requests = new File(outDir, "recorded.requests");
    // The copy drops the "connectblox-" prefix, so recorded() keeps finding the original file.
    Files.write(requests.toPath(), recorded(outDir, ".requests").getBytes("UTF-8"));
    StandInServer fresh = standIn();
    // PlayBack runs on the test thread here, so the replay has finished when main returns. -print
    // writes each response, prefixed with "Response: ".
    PlayBack.main(new String[] {
      "-print", "-server", "blox://localhost:" + fresh.getPort(), requests.getPath() });
    Assert.assertTrue(_out.toString().contains("Response: create {\n  name: \"logged\""));
    // The workspace was created, filled, exported nowhere and left on the server.
    ConnectBloxWorkspace.OpenBuilder open = ConnectBloxWorkspace.OpenBuilder.newInstance("logged");
    open.setSession(at(fresh.getPort()).build());
    // The only command is the query, so result 0 is its QueryPredicate.
    Workspace.Relation p = ((Workspace.Result.QueryPredicate) open.build()
      .transaction(Arrays.asList(Workspace.Command.queryPredicate("p"))).get(0)).getRelation();
    // The value with the line break reads back unchanged after being recorded as text and
    // replayed.
    Assert.assertEquals("a\nb", ((Workspace.Relation.StringColumn) p.getColumns().get(0)).getRow(0));

    // A request written by hand, its lines not indented, keeps its line breaks between fields.
    PlayBack.main(new String[] { "-server", "blox://localhost:" + fresh.getPort(),
                                 requests("create {\noverwrite: true\nname: \"by-hand\"\n}").getPath() });
    Assert.assertTrue(has(fresh, "by-hand"));
  }

  private File requests(String... requests)
  throws Exception
  {
    File file = _folder.newFile();
    StringBuilder text = new StringBuilder();
    // Each request is followed by a blank line, the same separation the recorded files use.
    for (String request : requests) {
      text.append(request).append("\n\n");
    }
    Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
    return file;
  }

  private static String create(String name)
  {
    // A create request in the indented form Logger records.
    return "create {\n  name: \"" + name + "\"\n}";
  }

  @Test
  public void playBackAbortsAtTheFirstException()
  throws Exception
  {
    StandInServer server = standIn();
    // Queries predicate "none" in the new workspace "w". That predicate does not exist, so this
    // request fails with "Unknown predicate none".
    String failingCommand = "transaction {\n  workspace: \"w\"\n  command {\n    query_predicate {\n"
      + "      predicate {\n        global_name {\n          qualified_name: \"none\"\n"
      + "        }\n      }\n    }\n  }\n}";
    File file = requests(create("w"), failingCommand, create("after1"));
    String server1 = "blox://localhost:" + server.getPort();
    // With -abort, the failure stops the replay, so the third request, creating "after1", is never
    // sent.
    PlayBack.main(new String[] { "-abort", "-server", server1, file.getPath() });
    Assert.assertFalse(has(server, "after1"));
    Assert.assertTrue(_err.toString().contains("Unknown predicate none"));

    // A path request for an unknown workspace fails in its response, before the create of
    // "after2".
    File failingResponse = requests("get_ws_path {\n  name: \"none\"\n}", create("after2"));
    PlayBack.main(new String[] { "-abort", "-server", server1, failingResponse.getPath() });
    Assert.assertFalse(has(server, "after2"));
    // Without -abort the replay goes past the failing request, so "after2" gets created.
    PlayBack.main(new String[] { "-server", server1, failingResponse.getPath() });
    Assert.assertTrue(has(server, "after2"));
  }

  @Test
  public void playBackStepWaitsForEnter()
  throws Exception
  {
    StandInServer server = standIn();
    PipedOutputStream keyboard = new PipedOutputStream();
    // The pipe stands in for the keyboard: PlayBack reads this test's writes to it as typed input.
    System.setIn(new PipedInputStream(keyboard));
    File file = requests(create("stepped"));
    Thread playBack = startDaemon(() -> PlayBack.main(new String[] {
      "-step", "-server", "blox://localhost:" + server.getPort(), file.getPath() }));
    // Gives PlayBack time to print its prompt and wait. The workspace must not exist yet.
    Thread.sleep(500);
    Assert.assertFalse(has(server, "stepped"));
    Assert.assertTrue(_out.toString().contains("Press ENTER to send"));
    // One newline releases the single request. The thread then sends it and ends within the
    // ten-second join.
    keyboard.write('\n');
    keyboard.flush();
    playBack.join(10000);
    Assert.assertTrue(has(server, "stepped"));
  }

  @Test
  public void playBackAdminSendsAdminRequests()
  throws Exception
  {
    StandInServer server = standIn();
    // The first admin request names variable v. The second has no name, so it fails.
    File file = requests("name: \"v\"\nvalue: \"1\"", "value: \"2\"");
    PlayBack.main(new String[] { "-admin", "-print", "-abort",
                                 "-server", "blox://localhost:" + server.getAdminPort(), file.getPath() });
    String out = _out.toString();
    // The successful answer is an empty admin response, which prints as nothing after "Response:
    // ".
    Assert.assertTrue(out, out.contains("Request: name: \"v\"\nvalue: \"1\"\n\nResponse: \n"));
    Assert.assertTrue(out, out.contains("Response: exception {"));
  }

  private void assertUsageError(Runnable program, String message)
  throws Exception
  {
    // Clears earlier output so the startsWith check sees only this program's error.
    _err.reset();
    Thread thread = startDaemon(program);
    thread.join(10000);
    // The thread must have ended, showing the program returned after the usage error instead of
    // going on to serve.
    Assert.assertFalse("the program started", thread.isAlive());
    String err = _err.toString();
    Assert.assertTrue(err, err.startsWith("ERROR: ") && err.contains(message));
    Assert.assertTrue(err, err.contains("Usage: "));
  }

  @Test
  public void badArgumentsPrintTheUsageAndStartNothing()
  throws Exception
  {
    // Logger is given no -port, and the error names the missing option.
    assertUsageError(() -> Logger.main(new String[] { "-server", "blox://localhost:1" }),
                     "-port");
    assertUsageError(() -> Logger.main(new String[] { "-port", "abc" }), "\"abc\" is not a port");
    // 70000 is above the largest TCP port, 65535, so the converter rejects it.
    assertUsageError(() -> Multiplex.main(new String[] { "-port", "70000", "-server", "blox://h:1" }),
                     "\"70000\" is not a port");
    // Multiplex is given no -server.
    assertUsageError(() -> Multiplex.main(new String[] { "-port", "55300" }), "-server");
    assertUsageError(() -> PlayBack.main(new String[] { "-server", "localhost", "f" }),
                     "not a server URI");
  }

  @Test
  public void missingFileStopsPlayBackBeforeItConnects()
  throws Exception
  {
    // A plain socket only listens here, so any connection PlayBack made would sit in its backlog
    // until the accept below.
    try (ServerSocket server = new ServerSocket(0)) {
      server.setSoTimeout(500);
      PlayBack.main(new String[] { "-server", "blox://localhost:" + server.getLocalPort(),
                                   new File(_folder.getRoot(), "missing").getPath() });
      Assert.assertTrue(_err.toString().contains("missing does not exist."));
      try {
        // PlayBack has already returned, so an accept that times out after 500 ms shows that it
        // never connected.
        server.accept().close();
        Assert.fail("PlayBack connected");
      } catch (SocketTimeoutException ste) {
        // nothing connected
      }
    }
  }
}
