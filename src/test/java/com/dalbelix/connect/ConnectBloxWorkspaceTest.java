/*
 * Exercises creating, opening, copying and exporting workspaces, transactions and server logging
 * through ConnectBloxWorkspace, against a StandInServer started once for the class. Each test
 * makes workspaces under random names so runs do not clash, and ends with destroy() or close() on
 * what it made. The helpers wrap one command in a transaction and unwrap its first result, so most
 * checks read as update-then-query on one-column int relations. Expected errors are checked by
 * sort through assertFails, which runs a job and expects a WorkspaceReader.Exception.
 */
package com.dalbelix.connect;

import com.dalbelix.common.Option;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.ConnectBloxWorkspace.ConnectBloxErrorSort;
import com.dalbelix.connect.Workspace.Command;
import com.dalbelix.connect.Workspace.Relation;
import com.dalbelix.connect.Workspace.Result;
import com.dalbelix.connect.WorkspaceReader.ReaderErrorSort;
import com.dalbelix.connect.standin.StandInServer;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workspace jobs of ConnectBloxWorkspace, against the stand-in server on the default ports.
 */
public class ConnectBloxWorkspaceTest
{
  /**
   * Shared by all tests; the names it feeds only need to be unlikely to collide.
   */
  private static final Random _random = new Random();

  /**
   * JUnit makes a fresh folder for each test and removes it afterwards, giving the export, open
   * and copy tests their own directories.
   */
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @BeforeClass
  public static void startStandIn()
  throws Exception
  {
    // Runs once before any test; every builder here relies on its default session reaching this
    // server.
    StandInServer.startDefault();
  }

  /**
   * Like Runnable but allowed to throw WorkspaceReader.Exception, so lambdas over workspace calls
   * can be passed to assertFails.
   */
  private interface Job
  {
    void run() throws WorkspaceReader.Exception;
  }

  /**
   * Passes only when the job throws a WorkspaceReader.Exception of that sort; exceptions of other
   * types propagate and fail the test.
   */
  private static void assertFails(WorkspaceReader.ErrorSort sort, Job job)
  {
    try {
      job.run();
      Assert.fail("no error " + sort);
    } catch (WorkspaceReader.Exception e) {
      Assert.assertEquals(sort, e.errorSort());
    }
  }

  private static String newName()
  {
    // nextInt(Integer.MAX_VALUE) lies from 0 to MAX_VALUE - 1, so names look like ws123456789 and
    // never hold a minus sign.
    return "ws" + _random.nextInt(Integer.MAX_VALUE);
  }

  private static ConnectBloxWorkspace create()
  throws Exception
  {
    return ConnectBloxWorkspace.CreateBuilder.newInstance(newName()).build();
  }

  private static Relation relation(Relation.Column... columns)
  {
    // An unnamed relation: the name is none.
    return Relation.newInstance(Option.<String>none(), Arrays.asList(columns));
  }

  /**
   * A one-column int relation; ints(1, 2) has the rows 1 and 2.
   */
  private static Relation ints(int... values)
  {
    return relation(Relation.Columns.column(values));
  }

  /**
   * Runs the update as a one-command transaction and fails, showing the result's text, if the
   * result is anything but an UpdatePredicate, such as a Failure.
   */
  private static void update(Workspace ws, String name, Relation relation, Command.Delta delta)
  throws Exception
  {
    List<Result> results =
      ws.transaction(Arrays.asList(Command.updatePredicate(name, relation, delta)));
    Assert.assertTrue(results.get(0).toString(), results.get(0) instanceof Result.UpdatePredicate);
  }

  private static Relation query(Workspace ws, String name)
  throws Exception
  {
    // A failed query returns a Failure, which shows up here as a ClassCastException rather than an
    // assertion message.
    List<Result> results = ws.transaction(Arrays.asList(Command.queryPredicate(name)));
    return ((Result.QueryPredicate) results.get(0)).getRelation();
  }

  private static int[] rows(Relation relation)
  {
    // Assumes the first column is an Int32Column, which holds for relations built with ints.
    return ((Relation.Int32Column) relation.getColumns().get(0)).getRows();
  }

  @Test
  public void createByNameTemporaryAndOverwrite()
  throws Exception
  {
    String name = newName();
    ConnectBloxWorkspace ws = ConnectBloxWorkspace.CreateBuilder.newInstance(name).build();
    Assert.assertEquals(name, ws.getName());
    // A second create under a name already taken must fail with CREATE; with setOverwrite(true)
    // the same create succeeds.
    assertFails(ConnectBloxErrorSort.CREATE,
                () -> ConnectBloxWorkspace.CreateBuilder.newInstance(name).build());
    ConnectBloxWorkspace.CreateBuilder again = ConnectBloxWorkspace.CreateBuilder.newInstance(name);
    again.setOverwrite(true);
    again.build().close();
    // Without a name the workspace is temporary and gets a generated name starting with
    // tmpWorkspace.
    ConnectBloxWorkspace temporary = ConnectBloxWorkspace.CreateBuilder.newInstance().build();
    Assert.assertTrue(temporary.getName().startsWith("tmpWorkspace"));
    temporary.close();
    ws.close();
  }

  @Test
  public void createByPathExportsOnCloseThenDeletes()
  throws Exception
  {
    File path = new File(_folder.getRoot(), "created");
    ConnectBloxWorkspace ws = ConnectBloxWorkspace.CreateBuilder.newInstance(path).build();
    update(ws, "p", ints(1, 2), Command.Delta.ASSERTIONS);
    // Creating by path writes nothing there yet: the directory appears only once the workspace is
    // closed.
    Assert.assertFalse(path.exists());
    ws.close();
    // After close the workspace's name is no longer known to the server, so opening it by name
    // fails; only the files at path remain.
    assertFails(ConnectBloxErrorSort.OPEN,
                () -> ConnectBloxWorkspace.OpenBuilder.newInstance(ws.getName()).build());
    ConnectBloxWorkspace reopened = ConnectBloxWorkspace.OpenBuilder.newInstance(path).build();
    Assert.assertArrayEquals(new int[] { 1, 2 }, rows(query(reopened, "p")));
    reopened.destroy();
  }

  @Test
  public void openByNameAndByPath()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    update(ws, "p", ints(1, 2), Command.Delta.ASSERTIONS);
    ConnectBloxWorkspace byName = ConnectBloxWorkspace.OpenBuilder.newInstance(ws.getName()).build();
    Assert.assertArrayEquals(new int[] { 1, 2 }, rows(query(byName, "p")));
    // A name never created fails with OPEN; the "no" prefix keeps it apart from every "ws" name
    // made by newName.
    assertFails(ConnectBloxErrorSort.OPEN,
                () -> ConnectBloxWorkspace.OpenBuilder.newInstance("no" + newName()).build());

    File path = new File(_folder.getRoot(), "opened");
    ws.export(path, false);
    ConnectBloxWorkspace byPath = ConnectBloxWorkspace.OpenBuilder.newInstance(path).build();
    // Opening by path gives a separate workspace with its own name, not ws itself.
    Assert.assertNotEquals(ws.getName(), byPath.getName());
    // FULL replaces every row of p, and close writes the result back to path, as the reopen
    // showing only 9 confirms.
    update(byPath, "p", ints(9), Command.Delta.FULL);
    byPath.close();
    ConnectBloxWorkspace again = ConnectBloxWorkspace.OpenBuilder.newInstance(path).build();
    Assert.assertArrayEquals(new int[] { 9 }, rows(query(again, "p")));
    again.destroy();
    ws.destroy();
  }

  @Test
  public void copyImportsTheSourceAndExportsToTheDestination()
  throws Exception
  {
    File source = new File(_folder.getRoot(), "source");
    File destination = new File(_folder.getRoot(), "destination");
    ConnectBloxWorkspace ws = create();
    update(ws, "p", ints(1, 2), Command.Delta.ASSERTIONS);
    ws.export(source, false);
    // The source workspace is destroyed after its export, so the copy can come only from the files
    // in source.
    ws.destroy();
    ConnectBloxWorkspace copy =
      ConnectBloxWorkspace.CopyBuilder.newInstance(source, destination).build();
    // The 3 added to the copy must reach destination on close while source keeps just 1 and 2.
    update(copy, "p", ints(3), Command.Delta.ASSERTIONS);
    copy.close();
    ConnectBloxWorkspace copied = ConnectBloxWorkspace.OpenBuilder.newInstance(destination).build();
    Assert.assertArrayEquals(new int[] { 1, 2, 3 }, rows(query(copied, "p")));
    copied.destroy();
    ConnectBloxWorkspace original = ConnectBloxWorkspace.OpenBuilder.newInstance(source).build();
    Assert.assertArrayEquals(new int[] { 1, 2 }, rows(query(original, "p")));
    original.destroy();
  }

  @Test
  public void versionPathAndPredicateInfo()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    Assert.assertEquals(StandInServer.VERSION, ws.getVersion().toString());
    // getWorkspacePath must be some and name a directory that exists.
    Assert.assertTrue(ws.getWorkspacePath().unwrap().isDirectory());
    update(ws, "p", ints(1), Command.Delta.ASSERTIONS);
    update(ws, "q", ints(2), Command.Delta.ASSERTIONS);
    Assert.assertEquals(new HashSet<>(Arrays.asList("p", "q")),
                        ws.getPredicates(Arrays.asList("p", "q")).keySet());
    // One missing name fails the whole lookup with PREDICATE_INFO instead of returning the
    // predicates that were found.
    assertFails(ReaderErrorSort.PREDICATE_INFO,
                () -> ws.getPredicates(Arrays.asList("p", "missing")));
    ws.destroy();
  }

  @Test
  public void blocksInATransactionAndAfterTheFixpoint()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    update(ws, "out", ints(7), Command.Delta.ASSERTIONS);
    ByteString compiled = ByteString.copyFromUtf8("compiled");
    // With two command lists, transaction returns a Tuple2: results for the first list, then
    // results for the second, which here removes the named block.
    Tuple2<List<Result>,List<Result>> results = ws.transaction(
      Arrays.asList(Command.addBlock("p(x) -> int(x).", true, "named"),
                    Command.addBlock(compiled),
                    Command.compileBlock("q(x) -> int(x).", CommonProto.LogicSort.ACTIVE),
                    Command.executeBlock("+out(8).", Arrays.asList("out")),
                    Command.executeBlock(compiled, Arrays.asList("out")),
                    Command.executeNamedBlock("named", Arrays.asList("out"))),
      Arrays.asList(Command.removeBlock(Arrays.asList("named"))));
    List<Result> before = results.get1();
    Assert.assertEquals("named", ((Result.AddBlock) before.get(0)).getBlockName().unwrap());
    // The block added from compiled bytes is given no name by the test, yet its result carries
    // one.
    Assert.assertTrue(((Result.AddBlock) before.get(1)).getBlockName().isSome());
    // The byte code is expected to be exactly the UTF-8 bytes of the source text.
    Assert.assertEquals(ByteString.copyFromUtf8("q(x) -> int(x)."),
                        ((Result.CompileBlock) before.get(2)).getByteCode().unwrap());
    Relation out = ((Result.ExecuteBlock) before.get(3)).getRelations().iterator().next();
    Assert.assertEquals("out", out.getName().unwrap());
    // out is expected to hold only 7, the row asserted before the transaction.
    Assert.assertArrayEquals(new int[] { 7 }, rows(out));
    Assert.assertEquals(1, ((Result.ExecuteBlock) before.get(4)).getRelations().size());
    Assert.assertEquals(1, ((Result.ExecuteNamedBlock) before.get(5)).getRelations().size());
    Assert.assertTrue(results.get2().get(0) instanceof Result.RemoveBlock);

    // The block is gone: running it fails, and the results stop at the failure.
    List<Result> failed = ws.transaction(Arrays.asList(Command.queryPredicate("out"),
                                                       Command.executeNamedBlock("named"),
                                                       Command.queryPredicate("out")));
    // The failing middle command ends the results: two entries, the query of out and then the
    // Failure, with no third.
    Assert.assertEquals(2, failed.size());
    Assert.assertTrue(failed.get(1) instanceof Result.Failure);
    ws.destroy();
  }

  @Test
  public void updateWithEachDeltaAndQueryEveryColumnKind()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    // One column of each kind with two rows each, including edge values: 2^40 in int64, 4294967295
    // in uint32, 2^64 - 1 in uint64 and an 18-place decimal.
    Relation all = Relation.newInstance(Option.some("all"), Arrays.asList(
      Relation.BoolColumn.newInstance(new boolean[] { true, false }),
      Relation.Int32Column.newInstance(new int[] { 1, -2 }),
      Relation.Int64Column.newInstance(new long[] { 1L << 40, -3 }),
      Relation.StringColumn.newInstance(new String[] { "a", "b" }),
      Relation.DateColumn.newInstance(new long[] { 1000, 2000 }),
      Relation.FloatColumn.newInstance(new float[] { 1.5f, -2f }),
      Relation.DoubleColumn.newInstance(new double[] { 2.25, 3 }),
      Relation.Decimal64Column.newInstance(new String[] { "1.5", "-2.25" }),
      Relation.Decimal128Column.newInstance(new String[] { "1.000000000000000001", "-7" }),
      Relation.UInt32Column.newInstance(new long[] { 4294967295L, 0 }),
      Relation.UInt64Column.newInstance(new BigInteger[] {
        BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE), BigInteger.ONE }),
      Relation.EntityColumn.newInstance(Option.some("person"),
        Option.<Relation.Column>some(Relation.Int64Column.newInstance(new long[] { 10, 11 })),
        Option.<Relation.Column>some(Relation.StringColumn.newInstance(new String[] { "ann", "bob" })))));
    update(ws, "all", all, Command.Delta.ASSERTIONS);
    // The round trip is compared through toString rather than equals.
    Assert.assertEquals(all.toString(), query(ws, "all").toString());

    Relation.Column[] twoRows = { Relation.Columns.column(new int[] { 1, 2 }),
                                  Relation.Columns.column(new String[] { "a", "b" }) };
    update(ws, "d", relation(twoRows), Command.Delta.ASSERTIONS);
    update(ws, "d", relation(Relation.Columns.column(new int[] { 3 }),
                             Relation.Columns.column(new String[] { "c" })), Command.Delta.UPSERT);
    update(ws, "d", relation(Relation.Columns.column(new int[] { 2 }),
                             Relation.Columns.column(new String[] { "b" })), Command.Delta.RETRACTIONS);
    Relation d = query(ws, "d");
    // After asserting (1,a) and (2,b), upserting (3,c) and retracting (2,b), the rows left are
    // (1,a) then (3,c).
    Assert.assertArrayEquals(new int[] { 1, 3 }, rows(d));
    Assert.assertArrayEquals(new String[] { "a", "c" },
                             ((Relation.StringColumn) d.getColumns().get(1)).getRows());
    update(ws, "d", relation(Relation.Columns.column(new int[] { 9 }),
                             Relation.Columns.column(new String[] { "z" })), Command.Delta.FULL);
    Assert.assertArrayEquals(new int[] { 9 }, rows(query(ws, "d")));
    // Querying an unknown predicate gives a Failure result, not an exception.
    Assert.assertTrue(ws.transaction(Arrays.asList(Command.queryPredicate("missing"))).get(0)
                      instanceof Result.Failure);
    ws.destroy();
  }

  @Test
  public void protobufImportedIsExportedUnderTheSameTypeName()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    ConnectBlox.CreateWorkSpace message =
      ConnectBlox.CreateWorkSpace.newBuilder().setName("n").setOverwrite(true).build();
    // The descriptor set holds the file that defines the message type, registered as spec "proto"
    // before the import and export use it.
    DescriptorProtos.FileDescriptorSet descriptor = DescriptorProtos.FileDescriptorSet.newBuilder()
      .addFile(ConnectBlox.getDescriptor().toProto()).build();
    List<Result> results = ws.transaction(Arrays.<Command>asList(
      Command.addProtoSpec("proto", descriptor),
      Command.protoImport("proto", message),
      Command.protoExport("proto", ConnectBlox.CreateWorkSpace.newBuilder())));
    Assert.assertTrue(results.get(0) instanceof Result.AddProtoSpec);
    Assert.assertTrue(results.get(1) instanceof Result.ProtoImport);
    Result.ProtoExport<?> export = (Result.ProtoExport<?>) results.get(2);
    // protoExport fills the builder it was given, and the built message must equal the one
    // imported.
    Assert.assertEquals(message, ((ConnectBlox.CreateWorkSpace.Builder) export.getBuilder()).build());
    ws.destroy();
  }

  @Test
  public void libraryAndProject()
  throws Exception
  {
    ConnectBloxWorkspace ws = create();
    // Adds library lib and then a project from an existing folder that names lib; a project on a
    // missing folder gives a Failure result instead.
    List<Result> results = ws.transaction(Arrays.<Command>asList(
      Command.addLibrary("lib"),
      Command.addProject(_folder.getRoot(), true, false, "lib")));
    Assert.assertTrue(results.get(0) instanceof Result.AddLibrary);
    Assert.assertTrue(results.get(1) instanceof Result.AddProject);
    File missing = new File(_folder.getRoot(), "missing");
    results = ws.transaction(Arrays.asList(Command.addProject(missing, false, false, "")));
    Assert.assertTrue(results.get(0) instanceof Result.Failure);
    ws.destroy();
  }

  @Test
  public void exportCloseWithItsSessionDestroyAndNotOpen()
  throws Exception
  {
    ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
      ConnectBloxSession.Builder.newInstance().build();
    ConnectBloxWorkspace.CreateBuilder builder = ConnectBloxWorkspace.CreateBuilder.newInstance(newName());
    // The workspace takes this session explicitly, and setCloseSession(true) makes its close end
    // the session too, as isActive checks afterwards.
    builder.setSession(session);
    builder.setCloseSession(true);
    ConnectBloxWorkspace ws = builder.build();
    File out = new File(_folder.getRoot(), "exported");
    ws.export(out, false);
    Assert.assertTrue(out.isDirectory());
    // Exporting onto an existing directory fails with EXPORT when the flag is false and succeeds
    // when it is true.
    assertFails(ConnectBloxErrorSort.EXPORT, () -> ws.export(out, false));
    ws.export(out, true);
    ws.close();
    Assert.assertFalse(session.isActive());
    // After close every call, including a second close, fails with NOT_OPEN.
    assertFails(ReaderErrorSort.NOT_OPEN, () -> ws.getVersion());
    assertFails(ReaderErrorSort.NOT_OPEN, () -> ws.close());

    ConnectBloxWorkspace destroyed = create();
    destroyed.destroy();
    // A destroyed workspace can neither be reopened by name nor used through its old object.
    assertFails(ConnectBloxErrorSort.OPEN,
                () -> ConnectBloxWorkspace.OpenBuilder.newInstance(destroyed.getName()).build());
    assertFails(ReaderErrorSort.NOT_OPEN, () -> destroyed.transaction(Arrays.<Command>asList()));
  }

  @Test
  public void serverLogIsWrittenToTheLogFile()
  throws Exception
  {
    File log = new File(_folder.getRoot(), "server.log");
    ConnectBloxWorkspace.CreateBuilder builder = ConnectBloxWorkspace.CreateBuilder.newInstance(newName());
    // Server log lines at info level go to this file; the test expects the create and update
    // messages in it and no debug text.
    builder.setLogLevel("info", log);
    ConnectBloxWorkspace ws = builder.build();
    update(ws, "p", ints(1), Command.Delta.ASSERTIONS);
    ws.destroy();
    String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    Assert.assertTrue(text, text.contains("Created workspace " + ws.getName()));
    Assert.assertTrue(text, text.contains("Updated predicate p"));
    Assert.assertFalse(text, text.contains("debug"));
  }
}
