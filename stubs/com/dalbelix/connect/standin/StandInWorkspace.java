/*
 * STAND-IN for the ConnectBlox server, which cannot be had here: the transactions of the
 * stand-in in StandInServer. It runs none of the server's logic language; it keeps what it is
 * sent (blocks, predicates, proto specs, messages, libraries and projects) as files in the
 * workspace's directory, so that export, import and copy carry them, and answers from them.
 */
package com.dalbelix.connect.standin;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One workspace of the stand-in, as the directory that holds it.
 */
final
class StandInWorkspace
{
  private final Path _dir;
  private final StandInServer _server;

  StandInWorkspace(Path dir, StandInServer server)
  {
    _dir = dir;
    _server = server;
  }

  /**
   * Runs the commands in order, then those after the fixpoint; the first that fails answers with
   * its exception and ends the transaction.
   */
  ConnectBlox.TransactionResponse run(ConnectBlox.Transaction transaction)
  {
    ConnectBlox.TransactionResponse.Builder response = ConnectBlox.TransactionResponse.newBuilder();
    if (runAll(transaction.getCommandList(), response::addCommand)) {
      runAll(transaction.getCommandAfterFixpointList(), response::addCommandAfterFixpoint);
    }
    return response.build();
  }

  private boolean runAll(List<BloxCommand.Command> commands,
                         Consumer<BloxCommand.CommandResponse> answer)
  {
    for (BloxCommand.Command command : commands) {
      try {
        answer.accept(run(command));
      } catch (StandInServer.Failure | IOException e) {
        _server.log("error", e.getMessage());
        answer.accept(BloxCommand.CommandResponse.newBuilder()
                      .setException(StandInServer.exception(String.valueOf(e.getMessage()))).build());
        return false;
      }
    }
    return true;
  }

  private BloxCommand.CommandResponse run(BloxCommand.Command command)
  throws StandInServer.Failure, IOException
  {
    _server.log("debug", "Command " + command.getAllFields().keySet());
    BloxCommand.CommandResponse.Builder response = BloxCommand.CommandResponse.newBuilder();
    if (command.hasAddBlock()) {
      BloxCommand.AddBlock add = command.getAddBlock();
      String name = add.getBlockName();
      for (int n = 1; name.isEmpty(); n++) {
        name = Files.exists(file("blocks", "block" + n)) ? "" : "block" + n;
      }
      write(file("blocks", name), add.getLogic().toByteArray());
      response.getAddBlockBuilder().setBlockName(name);
    } else if (command.hasRemoveBlock()) {
      for (String name : command.getRemoveBlock().getBlockNameList()) {
        existing("block " + name, file("blocks", name));
      }
      for (String name : command.getRemoveBlock().getBlockNameList()) {
        Files.delete(file("blocks", name));
      }
      response.getRemoveBlockBuilder();
    } else if (command.hasCompileBlock()) {
      // In this stub the compile result is only the block's logic text encoded as UTF-8, unlike
      // the ConnectBlox server, which compiles the logic.
      response.getCompileBlockBuilder()
        .setResult(ByteString.copyFromUtf8(command.getCompileBlock().getLogic()));
    } else if (command.hasExec()) {
      // Here exec runs none of the given logic and only returns the stored relation of each named
      // local predicate, so a local that only the logic would derive fails as unknown; the
      // ConnectBlox server runs the logic and returns the locals it computes.
      response.getExecBuilder().addAllReturnLocal(relations(command.getExec().getReturnLocalList()));
    } else if (command.hasExecInactive()) {
      BloxCommand.ExecInactiveBlock exec = command.getExecInactive();
      existing("block " + exec.getBlockName(), file("blocks", exec.getBlockName()));
      response.getExecInactiveBuilder().addAllReturnLocal(relations(exec.getReturnLocalList()));
    } else if (command.hasUpdatePredicate()) {
      update(command.getUpdatePredicate());
      response.getUpdatePredicateBuilder();
    } else if (command.hasQueryPredicate()) {
      String name = command.getQueryPredicate().getPredicate().getGlobalName().getQualifiedName();
      response.getQueryPredicateBuilder().setRelation(relation(name));
    } else if (command.hasPredInfoBulk()) {
      Set<String> omit = new HashSet<>();
      for (BloxCommand.PredicateName name : command.getPredInfoBulk().getOmitList()) {
        omit.add(name.getGlobalName().getQualifiedName());
      }
      for (BloxCommand.PredicateName predicate : command.getPredInfoBulk().getPredicateList()) {
        String name = predicate.getGlobalName().getQualifiedName();
        if (!omit.contains(name)) {
          existing("predicate " + name, file("predicates", name));
          response.getPredInfoBulkBuilder()
            .addInfo(CommonProto.PredicateInfo.newBuilder().setQualifiedName(name));
        }
      }
      response.getPredInfoBulkBuilder();
    } else if (command.hasProtoAddSpec()) {
      BloxCommand.ProtoAddSpec spec = command.getProtoAddSpec();
      write(file("specs", spec.getName()), spec.getDescriptorMsg().toByteArray());
      response.getProtoAddSpecBuilder();
    } else if (command.hasImportProtobuf()) {
      BloxCommand.ImportProtoBuf in = command.getImportProtobuf();
      write(file("messages", in.getProtocol(), in.getTypeName()), in.getMessage().toByteArray());
      response.getImportProtobufBuilder();
    } else if (command.hasExportProtobuf()) {
      BloxCommand.ExportProtoBuf out = command.getExportProtobuf();
      Path message = existing("message " + out.getTypeName(),
                            file("messages", out.getProtocol(), out.getTypeName()));
      response.getExportProtobufBuilder().setMessage(ByteString.copyFrom(Files.readAllBytes(message)));
    } else if (command.hasInstallLibrary()) {
      // Installing a library only records its name as an empty file, and nothing of the library is
      // loaded, unlike the ConnectBlox server, which installs the library.
      write(file("libraries", command.getInstallLibrary().getName()), new byte[0]);
      response.getInstallLibraryBuilder();
    } else if (command.hasInstallProject()) {
      String dir = command.getInstallProject().getProjDir();
      if (!Files.isDirectory(Path.of(dir))) {
        throw new StandInServer.Failure("No project directory " + dir);
      }
      write(file("projects", dir), new byte[0]);
      response.getInstallProjectBuilder();
    } else {
      throw new StandInServer.Failure("The command names no operation.");
    }
    return response.build();
  }

  /**
   * A file of the workspace: a folder for the kind of thing, then its names, each encoded so
   * that any name makes one file name.
   */
  private Path file(String kind, String... names)
  {
    Path path = _dir.resolve(kind);
    for (String name : names) {
      path = path.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8));
    }
    return path;
  }

  private static Path existing(String what, Path path)
  throws StandInServer.Failure
  {
    if (!Files.exists(path)) {
      throw new StandInServer.Failure("Unknown " + what);
    }
    return path;
  }

  private static void write(Path path, byte[] bytes)
  throws IOException
  {
    Files.createDirectories(path.getParent());
    Files.write(path, bytes);
  }

  /**
   * The relation stored for a predicate, named after it.
   */
  private BloxCommand.Relation relation(String name)
  throws StandInServer.Failure, IOException
  {
    Path path = existing("predicate " + name, file("predicates", name));
    return BloxCommand.Relation.parseFrom(Files.readAllBytes(path)).toBuilder().setName(name).build();
  }

  private List<BloxCommand.Relation> relations(List<String> names)
  throws StandInServer.Failure, IOException
  {
    List<BloxCommand.Relation> relations = new ArrayList<>();
    for (String name : names) {
      relations.add(relation(name));
    }
    return relations;
  }

  /**
   * ASSERTIONS and UPSERT add the rows, RETRACTIONS removes the rows equal to those given, FULL
   * replaces the relation.
   */
  private void update(BloxCommand.UpdatePredicate update)
  throws StandInServer.Failure, IOException
  {
    String name = update.getPredicate().getGlobalName().getQualifiedName();
    Path path = file("predicates", name);
    BloxCommand.Relation given = update.getRelation();
    BloxCommand.Relation stored = Files.exists(path)
      ? BloxCommand.Relation.parseFrom(Files.readAllBytes(path))
      : BloxCommand.Relation.getDefaultInstance();
    if (update.getDelta() != BloxCommand.DeltaModifier.FULL && stored.getColumnCount() > 0
        && stored.getColumnCount() != given.getColumnCount()) {
      throw new StandInServer.Failure("Predicate " + name + " has " + stored.getColumnCount()
                                      + " columns, not " + given.getColumnCount());
    }
    BloxCommand.Relation result;
    if (update.getDelta() == BloxCommand.DeltaModifier.FULL || stored.getColumnCount() == 0) {
      result = update.getDelta() == BloxCommand.DeltaModifier.RETRACTIONS ? stored : given;
    } else if (update.getDelta() == BloxCommand.DeltaModifier.RETRACTIONS) {
      Set<List<Object>> gone = new HashSet<>();
      for (int i = 0; i < rows(given); i++) {
        gone.add(row(given, i));
      }
      List<Integer> kept = new ArrayList<>();
      for (int i = 0; i < rows(stored); i++) {
        if (!gone.contains(row(stored, i))) {
          kept.add(i);
        }
      }
      BloxCommand.Relation.Builder builder = stored.toBuilder().clearColumn();
      for (BloxCommand.Column column : stored.getColumnList()) {
        builder.addColumn((BloxCommand.Column) keep(column, kept));
      }
      result = builder.build();
    } else {
      // Merging a column appends the values of each repeated field: the rows are added.
      BloxCommand.Relation.Builder builder = stored.toBuilder();
      for (int i = 0; i < given.getColumnCount(); i++) {
        builder.getColumnBuilder(i).mergeFrom(given.getColumn(i));
      }
      result = builder.build();
    }
    write(path, result.toByteArray());
    _server.log("info", "Updated predicate " + name + " with " + update.getDelta());
  }

  private static int rows(BloxCommand.Relation relation)
  {
    return relation.getColumnCount() == 0 ? 0 : count(relation.getColumn(0));
  }

  private static List<Object> row(BloxCommand.Relation relation, int row)
  {
    List<Object> values = new ArrayList<>();
    for (BloxCommand.Column column : relation.getColumnList()) {
      values(column, row, values);
    }
    return values;
  }

  /**
   * The number of values in a column: its longest list of values, nested columns included.
   */
  private static int count(Message column)
  {
    int count = 0;
    for (Map.Entry<FieldDescriptor,Object> field : column.getAllFields().entrySet()) {
      if (field.getKey().isRepeated()) {
        count = Math.max(count, column.getRepeatedFieldCount(field.getKey()));
      } else if (field.getValue() instanceof Message) {
        count = Math.max(count, count((Message) field.getValue()));
      }
    }
    return count;
  }

  /**
   * Adds the values that a column (and the columns nested in it) holds at row.
   */
  private static void values(Message column, int row, List<Object> values)
  {
    for (Map.Entry<FieldDescriptor,Object> field : column.getAllFields().entrySet()) {
      if (field.getKey().isRepeated()) {
        if (row < column.getRepeatedFieldCount(field.getKey())) {
          values.add(column.getRepeatedField(field.getKey(), row));
        }
      } else if (field.getValue() instanceof Message) {
        values((Message) field.getValue(), row, values);
      }
    }
  }

  /**
   * The column with only the given rows.
   */
  private static Message keep(Message column, List<Integer> rows)
  {
    Message.Builder builder = column.toBuilder();
    for (Map.Entry<FieldDescriptor,Object> field : column.getAllFields().entrySet()) {
      FieldDescriptor descriptor = field.getKey();
      if (descriptor.isRepeated()) {
        builder.clearField(descriptor);
        for (int row : rows) {
          if (row < column.getRepeatedFieldCount(descriptor)) {
            builder.addRepeatedField(descriptor, column.getRepeatedField(descriptor, row));
          }
        }
      } else if (field.getValue() instanceof Message) {
        builder.setField(descriptor, keep((Message) field.getValue(), rows));
      }
    }
    return builder.build();
  }
}
