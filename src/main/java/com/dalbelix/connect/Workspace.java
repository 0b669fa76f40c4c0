/*
 * Defines what a workspace must offer: it runs lists of commands in a transaction and answers with
 * results, and this interface also holds the value types those commands, results and query data
 * use. Commands are built only through static factories on Command, whose private constructor
 * limits subclasses to the ones nested here. Every Command subclass has a Result subclass of the
 * same name, and there is one extra result, Failure. Relation stores query output as typed columns
 * and renders them as a text table using widths that each column caches. MappedRelation copies a
 * Relation's columns, by position, into the reflected fields of a subclass's single nested Row
 * class.
 */
package com.dalbelix.connect;

import com.google.common.base.Strings;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.dalbelix.common.Option;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.protocol.CommonProto;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementations receive work only as the Command subclasses declared below and report it as
 * Result subclasses. The two transaction overloads take lists, so the commands in one call are
 * ordered.
 */
@SuppressWarnings("WeakerAccess")
public interface Workspace extends WorkspaceReader {

  /**
   * Error kinds for workspace operations, exposed through the ErrorSort interface. Only
   * PROTOCOL_DESERIALIZE has a description.
   */
  enum WorkspaceErrorSort implements ErrorSort {
    /**
     * Occurs when the result of a transaction can't be deserialized.
     */
    PROTOCOL_DESERIALIZE,

    TRANSACTION,
  }

  /**
   * Gets the workspace name.
   */
  String getName();

  // Interacting with the Workspace ################################################################

  List<Result> transaction(List<? extends Command> commands)
      throws Exception;

  /**
   * Performs all of the commands in {@param initialCommands}, followed by {@param commands}.
   */
  Tuple2<List<Result>, List<Result>> transaction(List<? extends Command> initialCommands,
                                                 List<? extends Command> commands)
      throws Exception;

  void destroy() throws Exception;

  // Expressing Work to be Done #######################################################################

  abstract class Command {
    /**
     * Private, so only classes declared inside this interface can extend Command. That keeps the
     * set of command kinds fixed to the ones in this file.
     */
    private Command() {
    }

    /**
     * Unnamed source block: optName becomes Option.none() and active is stored as given. Like
     * every factory here, the checks are assert statements, which run only when the JVM has
     * assertions enabled; with them off, bad arguments go on to the constructor, whose own asserts
     * are skipped for the same reason.
     */
    public static AddBlock addBlock(String block, boolean active) {
      assert (block != null);
      return new AddSourceBlock(block, active, Option.none());
    }

    /**
     * Named variant. The name must be non-empty, and it is wrapped in Option.some so that
     * AddSourceBlock.getName can tell it apart from the unnamed case.
     */
    public static AddBlock addBlock(String block, boolean active, String name) {
      assert (block != null);
      assert (name != null);
      assert (name.length() > 0);
      return new AddSourceBlock(block, active, Option.some(name));
    }

    /**
     * Overloading on the argument type picks the block form: a ByteString gives an
     * AddCompiledBlock, which carries no active flag and no name.
     */
    public static AddBlock addBlock(ByteString block) {
      assert (block != null);
      return new AddCompiledBlock(block);
    }

    /**
     * Passes the immutable empty set as returnLocal. Only the block is checked for null here, so
     * an empty source string passes, unlike the two-argument overload.
     */
    public static ExecuteBlock executeBlock(String block) {
      assert (block != null);
      return new ExecuteSourceBlock(block, Collections.emptySet());
    }

    /**
     * Requires a non-empty source. returnLocal goes on to ExecuteBlock, which keeps an
     * unmodifiable view of it rather than a copy.
     */
    public static ExecuteBlock executeBlock(String block,
                                            Collection<String> returnLocal) {
      assert (block != null);
      assert (block.length() > 0);
      return new ExecuteSourceBlock(block, returnLocal);
    }

    /**
     * Compiled counterpart of executeBlock(String): a ByteString selects ExecuteCompiledBlock,
     * again with an empty returnLocal set.
     */
    public static ExecuteBlock executeBlock(ByteString block) {
      assert (block != null);
      return new ExecuteCompiledBlock(block, Collections.emptySet());
    }

    public static ExecuteBlock executeBlock(ByteString block,
                                            Collection<String> returnLocal) {
      assert (block != null);
      return new ExecuteCompiledBlock(block, returnLocal);
    }

    /**
     * Names the block only, with no source or bytes. The name must be non-empty, and returnLocal
     * defaults to the immutable empty set.
     */
    public static ExecuteNamedBlock executeNamedBlock(String name) {
      assert (name != null);
      assert (name.length() > 0);
      return new ExecuteNamedBlock(name, Collections.emptySet());
    }

    /**
     * ExecuteNamedBlock stores returnLocal as given, so its getReturnLocal hands back the caller's
     * own collection rather than a read-only view.
     */
    public static ExecuteNamedBlock executeNamedBlock(String name,
                                                      Collection<String> returnLocal) {
      assert (name != null);
      assert (name.length() > 0);
      return new ExecuteNamedBlock(name, returnLocal);
    }

    /**
     * Unnamed compile request with optName set to Option.none(). The source and sort must be
     * non-null, but an empty source string is not rejected.
     */
    public static CompileBlock compileBlock(String block, CommonProto.LogicSort sort) {
      assert (block != null);
      assert (sort != null);
      return new CompileBlock(block, sort, Option.none());
    }

    /**
     * Named compile request. The name must be non-empty and is wrapped in Option.some, which
     * CompileBlock.getName returns.
     */
    public static CompileBlock compileBlock(
        String block,
        CommonProto.LogicSort sort,
        String name) {
      assert (block != null);
      assert (sort != null);
      assert (name != null);
      assert (name.length() > 0);
      return new CompileBlock(block, sort, Option.some(name));
    }

    /**
     * At least one name is required, and both this factory and the constructor assert a non-empty
     * collection. The collection is kept without copying, so RemoveBlock.getNames shows later
     * changes the caller makes to it.
     */
    public static RemoveBlock removeBlock(Collection<String> names) {
      assert (names != null);
      assert (names.size() > 0);
      return new RemoveBlock(names);
    }

    /**
     * names must be non-null but may be empty. omit defaults to the immutable empty set.
     */
    public static GetPredicateInfoBulk getPredicateInfoBulk(Collection<String> names) {
      assert (names != null);
      return new GetPredicateInfoBulk(names, Collections.emptySet());
    }

    /**
     * Both collections are stored as unmodifiable views, and getOmitted returns omit unchanged
     * next to getNames.
     */
    public static GetPredicateInfoBulk getPredicateInfoBulk(Collection<String> names,
                                                            Collection<String> omit) {
      assert (names != null);
      assert (omit != null);
      return new GetPredicateInfoBulk(names, omit);
    }

    /**
     * Pairs a non-empty protocol name with a protobuf FileDescriptorSet, the message type that
     * bundles several file descriptors. Neither may be null.
     */
    public static AddProtoSpec addProtoSpec(String protocolName,
                                            DescriptorProtos.FileDescriptorSet descriptor) {
      assert (protocolName != null);
      assert (protocolName.length() > 0);
      assert (descriptor != null);
      return new AddProtoSpec(protocolName, descriptor);
    }

    /**
     * This factory does not assert that message is non-null, but the ProtoImport constructor does,
     * so with assertions enabled a null message fails there instead.
     */
    public static ProtoImport protoImport(String protocolName,
                                   AbstractMessage message) {
      assert (protocolName != null);
      assert (protocolName.length() > 0);
      return new ProtoImport(protocolName, message);
    }

    /**
     * The recursive bound T extends AbstractMessage.Builder<T> matches protobuf's self-typed
     * builders. It lets the same T flow through to Result.ProtoExport, whose getBuilder then
     * returns the concrete builder type without a cast.
     */
    public static <T extends AbstractMessage.Builder<T>> ProtoExport<T> protoExport(
        String protocolName,
        AbstractMessage.Builder<T> templateBuilder) {
      assert (protocolName != null);
      assert (protocolName.length() > 0);
      assert (templateBuilder != null);
      return new ProtoExport<>(protocolName, templateBuilder);
    }

    /**
     * dir and libPath must be non-null, though an empty libPath passes. The recurse and copy flags
     * are stored as given and read back through recurse() and copy().
     */
    public static AddProject addProject(File dir,
                                        boolean recurse,
                                        boolean copy,
                                        String libPath) {
      assert (dir != null);
      assert (libPath != null);
      return new AddProject(dir, recurse, copy, libPath);
    }

    public static AddLibrary addLibrary(String name) {
      assert (name != null);
      assert (name.length() > 0);
      return new AddLibrary(name);
    }

    /**
     * All arguments are required: a non-empty predicate name, the rows as a Relation, and one
     * Delta value out of ASSERTIONS, RETRACTIONS, UPSERT or FULL.
     */
    public static UpdatePredicate updatePredicate(String name,
                                                  Relation relation,
                                                  Delta delta) {
      assert (name != null);
      assert (name.length() > 0);
      assert (relation != null);
      assert (delta != null);
      return new UpdatePredicate(name, relation, delta);
    }

    /**
     * optDelta itself must be non-null. Option.none() is what the one-argument overload passes
     * when no Delta is given.
     */
    public static QueryPredicate queryPredicate(String name,
                                                Option<Delta> optDelta) {
      assert (name != null);
      assert (name.length() > 0);
      assert (optDelta != null);
      return new QueryPredicate(name, optDelta);
    }

    public static QueryPredicate queryPredicate(String name) {
      assert (name != null);
      assert (name.length() > 0);
      return new QueryPredicate(name, Option.none());
    }

    /**
     * Adds a block to the Workspace definition. Note that this DOES NOT execute the
     * block, unlike {@link ExecuteBlock}.
     */
    public static abstract class AddBlock extends Command {
    }

    /**
     * Holds the source text, the active flag and an optional name. The constructor is private, so
     * Command.addBlock is the only way to create one.
     */
    public static final class AddSourceBlock extends AddBlock {
      private final String _block;
      private final boolean _active;
      private final Option<String> _optName;

      private AddSourceBlock(String block, boolean active, Option<String> optName) {
        assert (block != null);
        assert (optName != null);
        _block = block;
        _active = active;
        _optName = optName;
      }

      public String getBlock() {
        return _block;
      }

      public boolean isActive() {
        return _active;
      }

      public Option<String> getName() {
        return _optName;
      }
    }

    /**
     * Compiled form of AddBlock: it holds only the ByteString, with no active flag or name.
     */
    public static final class AddCompiledBlock extends AddBlock {
      private final ByteString _block;

      private AddCompiledBlock(ByteString block) {
        assert (block != null);
        _block = block;
      }

      public ByteString getBlock() {
        return _block;
      }
    }

    /**
     * Shared base for the source and compiled forms, so callers can read getReturnLocal without
     * knowing which form they hold. Its private constructor limits it to the two subclasses below.
     */
    public static abstract class ExecuteBlock extends Command {
      private final Collection<String> _returnLocal;

      private ExecuteBlock(Collection<String> returnLocal) {
        assert (returnLocal != null);
        // unmodifiableCollection gives a read-only view, not a copy. Callers of getReturnLocal
        // cannot change it, but changes to the original collection still show through.
        _returnLocal = Collections.unmodifiableCollection(returnLocal);
      }

      public Collection<String> getReturnLocal() {
        return _returnLocal;
      }

    }

    /**
     * Source form of ExecuteBlock. The super call must run first, so returnLocal is asserted
     * before block.
     */
    public static final class ExecuteSourceBlock extends ExecuteBlock {
      private final String _block;

      private ExecuteSourceBlock(
          String block,
          Collection<String> returnLocal) {
        super(returnLocal);
        assert (block != null);
        _block = block;
      }

      public String getBlock() {
        return _block;
      }
    }

    /**
     * Compiled form of ExecuteBlock, holding the ByteString produced outside this class.
     */
    public static final class ExecuteCompiledBlock extends ExecuteBlock {
      private final ByteString _block;

      private ExecuteCompiledBlock(
          ByteString block,
          Collection<String> returnLocal) {
        super(returnLocal);
        assert (block != null);
        _block = block;
      }

      public ByteString getBlock() {
        return _block;
      }
    }

    /**
     * Extends Command directly rather than ExecuteBlock, so an instanceof ExecuteBlock test does
     * not match it, and it keeps its own returnLocal field.
     */
    public static final class ExecuteNamedBlock extends Command {
      private final Collection<String> _returnLocal;

      private final String _name;

      private ExecuteNamedBlock(
          String name,
          Collection<String> returnLocal) {
        assert (name != null);
        assert (name.length() > 0);
        assert (returnLocal != null);
        _name = name;
        _returnLocal = returnLocal;
      }

      public String getName() {
        return _name;
      }

      public Collection<String> getReturnLocal() {
        return _returnLocal;
      }

    }

    /**
     * Both collections are wrapped read-only on construction, so getNames and getOmitted return
     * the same view on every call.
     */
    public static final class GetPredicateInfoBulk extends Command {
      private final Collection<String> _names;
      private final Collection<String> _omit;

      private GetPredicateInfoBulk(Collection<String> names,
                                   Collection<String> omit) {
        assert (names != null);
        assert (omit != null);
        _names = Collections.unmodifiableCollection(names);
        _omit = Collections.unmodifiableCollection(omit);
      }

      public Collection<String> getNames() {
        return _names;
      }

      public Collection<String> getOmitted() {
        return _omit;
      }
    }

    /**
     * Holds a protocol name and the descriptor set to register under it, with both checked
     * non-null by assertion.
     */
    public static final class AddProtoSpec extends Command {
      private final String _protocolName;
      private final DescriptorProtos.FileDescriptorSet _descriptor;

      private AddProtoSpec(String protocolName,
                           DescriptorProtos.FileDescriptorSet descriptor) {
        assert (protocolName != null);
        assert (protocolName.length() > 0);
        assert (descriptor != null);
        _protocolName = protocolName;
        _descriptor = descriptor;
      }

      public String getProtocolName() {
        return _protocolName;
      }

      public DescriptorProtos.FileDescriptorSet getDescriptor() {
        return _descriptor;
      }
    }

    /**
     * Holds a protocol name and one protobuf message. Only the abstract message type is kept, so
     * any generated message class fits.
     */
    public static final class ProtoImport extends Command {
      private final String _protocolName;
      private final AbstractMessage _message;

      private ProtoImport(String protocolName, AbstractMessage message) {
        assert (protocolName != null);
        assert (protocolName.length() > 0);
        assert (message != null);
        _protocolName = protocolName;
        _message = message;
      }

      public String getProtocolName() {
        return _protocolName;
      }

      public AbstractMessage getMessage() {
        return _message;
      }

    }

    /**
     * Holds a protocol name and a builder of the caller's concrete type T, returned unchanged by
     * getBuilder.
     */
    public static final class ProtoExport<T extends AbstractMessage.Builder<T>> extends Command {
      private final String _protocolName;
      private final AbstractMessage.Builder<T> _builder;

      private ProtoExport(String protocolName, AbstractMessage.Builder<T> builder) {
        assert (protocolName != null);
        assert (protocolName.length() > 0);
        assert (builder != null);
        _protocolName = protocolName;
        _builder = builder;
      }

      public String getProtocolName() {
        return _protocolName;
      }

      public AbstractMessage.Builder<T> getBuilder() {
        return _builder;
      }

    }

    /**
     * Holds a directory, the recurse and copy flags and a library path. The flag accessors are
     * named recurse() and copy() rather than having a get prefix.
     */
    public static final class AddProject extends Command {

      private final File _dir;
      private final boolean _recurse;
      private final boolean _copy;
      private final String _libPath;

      private AddProject(File dir,
                         boolean recurse,
                         boolean copy,
                         String libPath) {
        assert (dir != null);
        assert (libPath != null);
        _dir = dir;
        _recurse = recurse;
        _copy = copy;
        _libPath = libPath;
      }

      public File getDir() {
        return _dir;
      }

      public boolean recurse() {
        return _recurse;
      }

      public boolean copy() {
        return _copy;
      }

      public String getLibPath() {
        return _libPath;
      }

    }

    /**
     * Holds a single non-empty library name.
     */
    public static final class AddLibrary extends Command {

      private final String _name;

      private AddLibrary(String name) {
        assert (name != null);
        assert (name.length() > 0);
        _name = name;
      }

      public String getName() {
        return _name;
      }

    }

    /**
     * The source is exposed through getLogic, while the factories call the same value block. The
     * name stays an Option, so unnamed requests carry Option.none().
     */
    public static final class CompileBlock extends Command {
      private final String _logic;
      private final CommonProto.LogicSort _sort;
      private final Option<String> _optName;

      private CompileBlock(
          String logic,
          CommonProto.LogicSort sort,
          Option<String> optName) {
        super();
        assert (logic != null);
        assert (sort != null);
        assert (optName != null);
        _logic = logic;
        _sort = sort;
        _optName = optName;
      }

      public String getLogic() {
        return _logic;
      }

      public CommonProto.LogicSort getSort() {
        return _sort;
      }

      public Option<String> getName() {
        return _optName;
      }
    }

    /**
     * The constructor asserts at least one name, matching the factory.
     */
    public static final class RemoveBlock extends Command {
      private final Collection<String> _names;

      private RemoveBlock(Collection<String> names) {
        super();
        assert (names != null);
        assert (names.size() > 0);
        _names = names;
      }

      public Collection<String> getNames() {
        // Wraps the collection on every call, so each caller gets a fresh read-only view over the
        // same stored collection.
        return Collections.unmodifiableCollection(_names);
      }
    }

    public static final class UpdatePredicate extends Command {
      private final String _name;
      private final Relation _relation;
      private final Delta _delta;

      private UpdatePredicate(String name, Relation relation, Delta delta) {
        super();
        assert (name != null);
        assert (name.length() > 0);
        assert (relation != null);
        assert (delta != null);
        _name = name;
        _relation = relation;
        _delta = delta;
      }

      public String getName() {
        return _name;
      }

      public Relation getRelation() {
        return _relation;
      }

      public Delta getDelta() {
        return _delta;
      }
    }

    public static final class QueryPredicate extends Command {
      private final String _name;
      private final Option<Delta> _optDelta;

      private QueryPredicate(String name, Option<Delta> optDelta) {
        super();
        assert (name != null);
        assert (name.length() > 0);
        assert (optDelta != null);
        _name = name;
        _optDelta = optDelta;
      }

      public String getName() {
        return _name;
      }

      public Option<Delta> getDelta() {
        return _optDelta;
      }
    }

    /**
     * Required by UpdatePredicate and optional in QueryPredicate. How each value is applied is up
     * to the implementation of transaction.
     */
    public enum Delta {
      ASSERTIONS,
      RETRACTIONS,
      UPSERT,
      FULL,
    }
  }

  // Results of our Work ###########################################################################

  abstract class Result {

    /**
     * Declared abstract so every result kind must supply its own toString. Each one below prints
     * its class name and then its fields inside braces.
     */
    public abstract String toString();

    /**
     * A Failure carries only a message, which must be non-null.
     */
    public static Failure failure(String message) {
      assert (message != null);
      return new Failure(message);
    }

    /**
     * The two addBlock overloads fill exactly one side, a name here and problems in the other,
     * which matches the either-or assertion in the AddBlock constructor.
     */
    public static AddBlock addBlock(String name) {
      assert (name != null);
      assert (name.length() > 0);
      return new AddBlock(Option.some(name), Option.none());
    }

    public static AddBlock addBlock(CommonProto.CompilationProblems problems) {
      assert (problems != null);
      return new AddBlock(Option.none(), Option.some(problems));
    }

    /**
     * problems must be non-null but may be Option.none(). relations is not checked here, but the
     * constructor asserts it.
     */
    public static ExecuteBlock executeBlock(Option<CommonProto.CompilationProblems> problems,
                                            Collection<Relation> relations) {
      assert (problems != null);
      return new ExecuteBlock(problems, relations);
    }

    /**
     * Wraps the relations with no problems field. A null collection is caught by the constructor's
     * assertion.
     */
    public static ExecuteNamedBlock executeNamedBlock(Collection<Relation> relations) {
      return new ExecuteNamedBlock(relations);
    }

    /**
     * Result with no problems: optProblems is Option.none(), so toString prints "RemoveBlock {}".
     */
    public static RemoveBlock removeBlock() {
      return new RemoveBlock(Option.none());
    }

    public static RemoveBlock removeBlock(CommonProto.CompilationProblems problems) {
      assert (problems != null);
      return new RemoveBlock(Option.some(problems));
    }

    /**
     * The three fixed-shape overloads cover problems only, bytecode only, and both.
     */
    public static CompileBlock compileBlock(CommonProto.CompilationProblems problems) {
      assert (problems != null);
      return new CompileBlock(Option.none(), Option.some(problems));
    }

    public static CompileBlock compileBlock(ByteString bytecode) {
      assert (bytecode != null);
      return new CompileBlock(Option.some(bytecode), Option.none());
    }

    public static CompileBlock compileBlock(ByteString bytecode,
                                            CommonProto.CompilationProblems problems) {
      assert (bytecode != null);
      assert (problems != null);
      return new CompileBlock(Option.some(bytecode), Option.some(problems));
    }

    /**
     * General form: it asserts that at least one side is Option.some. For example, (none, none) is
     * rejected, while (some(bytes), none) builds the same result as compileBlock(bytes).
     */
    public static CompileBlock compileBlock(Option<ByteString> optBytecode,
                                            Option<CommonProto.CompilationProblems> optProblems) {
      assert (optBytecode != null);
      assert (optProblems != null);
      assert ((optBytecode.isSome()) || optProblems.isSome());
      return new CompileBlock(optBytecode, optProblems);
    }

    /**
     * Wraps the collection of PredicateInfo messages, which the constructor turns into an
     * unmodifiable view.
     */
    public static GetPredicateInfoBulk getPredicateInfoBulk(
        Collection<CommonProto.PredicateInfo> info) {
      assert (info != null);
      return new GetPredicateInfoBulk(info);
    }

    /**
     * The AddProtoSpec, ProtoImport, AddProject, AddLibrary and UpdatePredicate results have no
     * fields. Each factory returns a new instance whose toString is just the name followed by
     * empty braces.
     */
    public static AddProtoSpec addProtoSpec() {
      return new AddProtoSpec();
    }

    public static ProtoImport protoImport() {
      return new ProtoImport();
    }

    /**
     * Returns the builder typed as T, so the caller gets back its concrete builder type without a
     * cast.
     */
    public static <T extends AbstractMessage.Builder<T>> ProtoExport<T> protoExport(
      T builder) {
      assert (builder != null);
      return new ProtoExport<>(builder);
    }

    public static AddProject addProject() {
      return new AddProject();
    }

    public static AddLibrary addLibrary() {
      return new AddLibrary();
    }

    public static UpdatePredicate updatePredicate() {
      return new UpdatePredicate();
    }

    /**
     * Wraps the Relation returned for a query. It must be non-null.
     */
    public static QueryPredicate queryPredicate(Relation relation) {
      assert (relation != null);
      return new QueryPredicate(relation);
    }

    public static final class Failure extends Result {
      private final String _message;

      private Failure(String message) {
        assert (message != null);
        _message = message;
      }

      public String getMessage() {
        return _message;
      }

      /**
       * Example: a message of "x" renders as "Failure { message = x }".
       */
      public String toString() {
        return "Failure"
             + " { message = " + _message
             + " }"
        ;
      }
    }

    public static final class AddBlock extends Result {
      private final Option<String> _optBlockName;

      private final Option<CommonProto.CompilationProblems> _optProblems;

      private AddBlock(Option<String> optBlockName,
                       Option<CommonProto.CompilationProblems> optProblems
      ) {
        assert (optBlockName != null);
        assert (optProblems != null);
        // Exactly one of name and problems: (some, none) or (none, some). Both present or both
        // absent fails the assertion.
        assert (optBlockName.isSome() && !optProblems.isSome()) ||
               (!optBlockName.isSome() && optProblems.isSome());
        _optBlockName = optBlockName;
        _optProblems = optProblems;
      }

      public Option<String> getBlockName() {
        return _optBlockName;
      }

      public Option<CommonProto.CompilationProblems> getProblems() {
        return _optProblems;
      }

      /**
       * Prints only the side that is present. For example, name "b1" gives "AddBlock { name = b1
       * }".
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddBlock {");

        if (_optBlockName.isSome()) {
          builder.append(" name = ");
          builder.append(_optBlockName.unwrap());
          builder.append(" ");
        }

        if (_optProblems.isSome()) {
          builder.append(" problems = ");
          builder.append(_optProblems.unwrap().toString());
          builder.append(" ");
        }

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class RemoveBlock extends Result {
      private final Option<CommonProto.CompilationProblems> _optProblems;

      private RemoveBlock(Option<CommonProto.CompilationProblems> optProblems) {
        super();
        assert (optProblems != null);
        _optProblems = optProblems;
      }

      public Option<CommonProto.CompilationProblems> getProblems() {
        return _optProblems;
      }

      /**
       * Prints problems only when present, otherwise "RemoveBlock {}".
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RemoveBlock {");

        if (_optProblems.isSome()) {
          builder.append(" problems = ");
          builder.append(_optProblems.unwrap().toString());
          builder.append(" ");
        }

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class ExecuteBlock extends Result {
      private final Option<CommonProto.CompilationProblems> _optProblems;
      private final Collection<Relation> _relations;

      private ExecuteBlock(
          Option<CommonProto.CompilationProblems> optProblems,
          Collection<Relation> relations) {
        assert (optProblems != null);
        assert (relations != null);
        _optProblems = optProblems;
        _relations = Collections.unmodifiableCollection(relations);
      }

      public Option<CommonProto.CompilationProblems> getProblems() {
        return _optProblems;
      }

      public Collection<Relation> getRelations() {
        return _relations;
      }

      /**
       * Problems appear only when present, but relations are always printed. The collection's
       * toString calls Relation.toString on each element, so every relation is rendered as a full
       * text table.
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ExecuteBlock {");

        if (_optProblems.isSome()) {
          builder.append(" problems = ");
          builder.append(_optProblems.unwrap().toString());
          builder.append(" ");
        }

        builder.append(" relations = ");
        builder.append(_relations.toString());
        builder.append("}");
        return builder.toString();
      }
    }

    /**
     * Holds only relations, which are wrapped read-only. There is no problems field, unlike
     * ExecuteBlock.
     */
    public static final class ExecuteNamedBlock extends Result {
      private final Collection<Relation> _relations;

      private ExecuteNamedBlock(Collection<Relation> relations) {
        assert (relations != null);
        _relations = Collections.unmodifiableCollection(relations);
      }

      public Collection<Relation> getRelations() {
        return _relations;
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ExecuteNamedBlock {");

        builder.append(" relations = ");
        builder.append(_relations.toString());
        builder.append("}");
        return builder.toString();
      }
    }

    /**
     * Both sides are optional here, and the constructor itself does not require either one to be
     * present; only the Option-taking factory asserts that.
     */
    public static final class CompileBlock extends Result {
      private final Option<ByteString> _optByteCode;
      private final Option<CommonProto.CompilationProblems> _optProblems;

      private CompileBlock(Option<ByteString> optByteCode,
                           Option<CommonProto.CompilationProblems> optProblems) {
        assert (optByteCode != null);
        assert (optProblems != null);
        _optByteCode = optByteCode;
        _optProblems = optProblems;
      }

      public Option<ByteString> getByteCode() {
        return _optByteCode;
      }

      public Option<CommonProto.CompilationProblems> getProblems() {
        return _optProblems;
      }

      /**
       * Prints only problems and leaves out the bytecode, so a bytecode-only result prints as
       * "CompileBlock {}".
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CompileBlock {");

        if (_optProblems.isSome()) {
          builder.append(" problems = ");
          builder.append(_optProblems.unwrap().toString());
          builder.append(" ");
        }

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class GetPredicateInfoBulk extends Result {
      private final Collection<CommonProto.PredicateInfo> _infos;

      private GetPredicateInfoBulk(Collection<CommonProto.PredicateInfo> infos) {
        assert (infos != null);
        _infos = Collections.unmodifiableCollection(infos);
      }

      public Collection<CommonProto.PredicateInfo> getPredicateInfos() {
        return _infos;
      }

      /**
       * Each PredicateInfo is printed through the collection's toString, which uses protobuf's
       * text rendering of each message.
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetPredicateInfoBulk {");

        builder.append(" infos = ");
        builder.append(_infos.toString());
        builder.append(" ");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class AddProtoSpec extends Result {

      private AddProtoSpec() {
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddProtoSpec {");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class ProtoImport extends Result {

      private ProtoImport() {
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ProtoImport {");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class ProtoExport<T extends AbstractMessage.Builder<T>> extends Result {
      private final T _builder;

      private ProtoExport(T builder) {
        assert (builder != null);
        _builder = builder;
      }

      public T getBuilder() {
        return _builder;
      }

      /**
       * Includes the builder's protobuf text form, which can span several lines.
       */
      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ProtoExport {");

        builder.append(" builder = ");
        builder.append(_builder.toString());
        builder.append(" ");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class AddProject extends Result {

      private AddProject() {
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddProject {");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class AddLibrary extends Result {

      private AddLibrary() {
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddLibrary {");

        builder.append("}");
        return builder.toString();
      }
    }

    public static final class UpdatePredicate extends Result {

      private UpdatePredicate() {
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UpdatePredicate {");

        builder.append("}");
        return builder.toString();
      }
    }

    /**
     * Holds the single Relation a query produced. toString embeds that relation's text table.
     */
    public static final class QueryPredicate extends Result {
      private final Relation _relation;

      private  QueryPredicate(Relation relation) {
        assert (relation != null);
        _relation = relation;
      }

      public Relation getRelation() {
        return _relation;
      }

      public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("QueryPredicate {");

        builder.append(" relation = ");
        builder.append(_relation.toString());
        builder.append(" ");

        builder.append("}");
        return builder.toString();
      }
    }
  }

  // Data in our Workspace #########################################################################

  /**
   * This class represents the result of querying a predicate in a Workspace. We store this data as
   * a collection of typed columns. It is possible to break this into rows using the provided
   * accessors.
   */
  final class Relation {
    /**
     * Columns sit side by side, and row i is the i-th entry of every column. The list is a private
     * copy wrapped read-only, but the Column objects are shared with the caller.
     */
    private final List<Column> _columns;
    /**
     * When present, the name is printed as a title line above the table.
     */
    private final Option<String> _optName;

    /**
     * Renders a fixed-width text table: an optional title, a rule, a header that names columns by
     * position, a rule, and then each data row followed by its own rule.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      if (_optName.isSome()) {
        builder.append("Relation: ");
        builder.append(_optName.unwrap());
        builder.append('\n');
      }

      // We don't know the width of the columns before they're formatted, but we don't want to keep
      // the String formatting results in memory either. Instead, we compute the width for each
      // column once, store the widths, and then use them whenever necessary.

      List<Integer> widths = new ArrayList<>();
      int columnNum = 0;
      for (Column column : _columns) {
        //noinspection StringConcatenationMissingWhitespace
        String header = "Column " + columnNum++;
        // Each width is the larger of the header and the data. For example, an Int32Column holding
        // 234 and 3 has formatWidth 3, but "Column 0" is 8 characters long, so the width is 8.
        widths.add(Math.max(header.length(), column.formatWidth()));
      }

      // Reserve 1 space for the leading '|' and 1 for the '|' after each column
      int totalWidth = 1 + _columns.size();
      for (Integer w : widths) {
        totalWidth += w;
      }

      // Example: two columns of width 8 give 1 + 2 + 16 = 19 dashes, which covers every '|' and
      // cell in a line.
      String hr = Strings.repeat("-", totalWidth);

      /* Now we write the column header, similar to this:
      --------------------
      | Column 0|Column 1|
      --------------------
       */

      columnNum = 0;
      // columnNum is reset before this loop so the header labels restart at Column 0 and read
      // widths in the same order as the first loop.
      builder.append(hr);
      builder.append('\n');
      builder.append('|');
      for (Column column : _columns) {
        int width = widths.get(columnNum);
        //noinspection StringConcatenationMissingWhitespace
        String header = "Column " + columnNum++;
        // %Ns right-aligns the label in exactly N characters, and it never truncates because N was
        // chosen to be at least the label's length.
        builder.append(String.format("%" + width + "s", header));
        builder.append('|');
      }
      builder.append('\n');

      /*
      Now we write each of the rows of data (ignoring where columns are of different lengths):
      --------------------
      |        hello| 234|
      |     goodbye|   3|
      --------------------
       */

      builder.append(hr);
      builder.append('\n');
      // With no columns, only the rules and an empty header line "|" are written. Otherwise the
      // row count comes from the first column alone.
      if (_columns.size() > 0) {
        int rows = _columns.get(0).size();

        for (int i = 0; i < rows; i++) {
          columnNum = 0;
          builder.append('|');

          for (Column column : _columns) {
            int width = widths.get(columnNum++);
            // Each column writes its own cell padded to the shared width, and the column decides
            // how a value looks; StringColumn, for example, adds quotes.
            column.formatRow(i, width, builder);
            builder.append('|');
          }

          builder.append('\n');
          builder.append(hr);
          builder.append('\n');
        }
      }

      return builder.toString();
    }

    /**
     * Base for every column type. Subclasses supply the row count, the width their widest cell
     * needs and a way to write one cell, and this class caches the width.
     */
    public static abstract class Column {

      private int _formatWidth;

      protected Column() {
        // -1 means the width has not been computed yet. Every computeFormatWidth shown here
        // returns at least 1, so a real width never collides with this value.
        _formatWidth = -1;
      }

      public abstract int size();

      /**
       * Computed lazily on the first call and then reused, so Relation.toString, EntityColumn and
       * formatRow's assertions can ask repeatedly without rescanning rows. The shown subclasses
       * never change their rows after construction, so the cached value stays valid.
       */
      protected int formatWidth() {
        if (_formatWidth == -1) {
          _formatWidth = computeFormatWidth();
        }
        return _formatWidth;
      }

      protected abstract int computeFormatWidth();

      /**
       * Appends exactly one cell for row i to builder, padded to width. Callers pass a width of at
       * least formatWidth(), and the shown subclasses assert this.
       */
      protected abstract void formatRow(int i, int width, StringBuilder builder);

      /**
       * Single-column view: a rule as wide as the column, then each cell on its own line, with no
       * header.
       */
      @Override
      public String toString() {
        StringBuilder builder = new StringBuilder();
        int rows = size();

        builder.append(Strings.repeat("-", formatWidth()));
        builder.append('\n');

        int width = formatWidth();
        for (int i = 0; i < rows; i++) {
          formatRow(i, width, builder);
          builder.append('\n');
        }

        return builder.toString();
      }
    }

    /**
     * Copies the list before wrapping it, so later changes to the caller's list do not change this
     * relation.
     */
    private Relation(Option<String> optName, List<Column> columns) {
      assert (optName != null);
      assert (columns != null);
      _optName = optName;
      _columns = Collections.unmodifiableList( new ArrayList<>(columns) );
    }

    public static Relation newInstance(Option<String> optName,
                                       List<Column> columns) {
      return new Relation(optName, columns);
    }

    public Option<String> getName() {
      return _optName;
    }

    public List<Column> getColumns() {
      return _columns;
    }

    /**
     * Composite column built from an index column, a refmode column, or both. When both are given
     * they must have the same number of rows.
     */
    public static final class EntityColumn extends Column {
      private final Option<String> _optName;
      private final Option<Column> _optIndex;
      private final Option<Column> _optRefMode;

      private EntityColumn(
          Option<String> optName,
          Option<Column> optIndex,
          Option<Column> optRefMode) {
        super();
        assert (optName != null);
        assert (optIndex != null);
        assert (optRefMode != null);
        assert (optIndex.isSome() || optRefMode.isSome());
        // Both present means equal row counts, because formatRow reads row i from each part.
        assert ((optIndex.isNone()) || (optRefMode.isNone()) || optIndex.unwrap().size() == optRefMode.unwrap().size());
        _optName = optName;
        _optIndex = optIndex;
        _optRefMode = optRefMode;
      }

      public static EntityColumn newInstance(
          Option<String> optName,
          Option<Column> optIndex,
          Option<Column> optRefMode) {
        assert (optName != null);
        assert (optIndex != null);
        assert (optRefMode != null);
        // Here the at-least-one rule is enforced with an exception, which runs even when
        // assertions are disabled, unlike the constructor's assert.
        if (optIndex.isNone() && optRefMode.isNone()) {
          throw new IllegalArgumentException("Must provide at least an index column or a refmode column.");
        }
        assert ((optIndex.isNone()) || (optRefMode.isNone()) || optIndex.unwrap().size() == optRefMode.unwrap().size());

        return new EntityColumn(optName, optIndex, optRefMode);
      }

      public Option<String> getName() {
        return _optName;
      }

      public Option<Column> getIndexColumn() {
        return _optIndex;
      }

      public Option<Column> getRefModeColumn() {
        return _optRefMode;
      }

      @Override
      public int size() {
        // The row count comes from the index column when present, otherwise from the refmode
        // column. The final branch cannot be reached through either constructor path.
        if (_optIndex.isSome()) {
          return _optIndex.unwrap().size();
        } else if (_optRefMode.isSome()) {
          return _optRefMode.unwrap().size();
        } else {
          throw new RuntimeException("Should be impossible");
        }
      }

      @Override
      protected int computeFormatWidth() {
        // Parts are joined by one space. For example, an index width of 3 and a refmode width of 7
        // give 3 + 1 + 7 = 11.
        int total = 0;
        if (_optIndex.isSome()) {
          total += _optIndex.unwrap().formatWidth();
        }

        // separator between index and refmode components
        if (_optIndex.isSome() && _optRefMode.isSome()) {
          total++;
        }

        if (_optRefMode.isSome()) {
          total += _optRefMode.unwrap().formatWidth();
        }

        return total;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width > 0);
        assert (builder != null);

        // Builds the cell in a scratch buffer because its length is known only after both parts
        // are written. Each part uses its own width so parts line up across rows, and then the
        // whole cell is right-aligned to width.
        StringBuilder cell = new StringBuilder();

        if (_optIndex.isSome()) {
          Column c = _optIndex.unwrap();
          c.formatRow(i, c.formatWidth(), cell);
        }

        if (_optIndex.isSome() && _optRefMode.isSome()) {
          cell.append(' ');
        }

        if (_optRefMode.isSome()) {
          Column c = _optRefMode.unwrap();
          c.formatRow(i, c.formatWidth(), cell);
        }

        builder.append(String.format("%" + width + "s", cell.toString()));
      }
    }

    public static final class BoolColumn extends Column {
      private final boolean[] _rows;

      /**
       * Like every array-backed column here, it copies the array on the way in, and getRows copies
       * it again on the way out, so neither side can change the stored rows.
       */
      private BoolColumn(boolean[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static BoolColumn newInstance(boolean[] rows) {
        assert (rows != null);
        return new BoolColumn(rows);
      }

      public boolean[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public boolean getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // Fixed at 5, the length of "false", which is the longer of the two strings
        // Boolean.toString can return.
        return "false".length();
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        // Right-aligns "true" or "false" in width characters, e.g. "true" in width 5 gains one
        // leading space.
        builder.append(String.format("%" + width + "s", Boolean.toString(_rows[i])));
      }
    }

    public static final class Int32Column extends Column {
      private final int[] _rows;

      private Int32Column(int[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static Int32Column newInstance(int[] rows) {
        assert (rows != null);
        return new Int32Column(rows);
      }

      public int[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public int getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // Starts at 1 so an empty column still has a usable width. The minus sign counts, so -42
        // needs 3.
        int max = 1;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < _rows.length; i++) {
          max = Math.max(max, Integer.toString(_rows[i]).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        // %Nd right-aligns the decimal value, which matches the length measured by
        // Integer.toString.
        builder.append(String.format("%" + width + "d", _rows[i]));
      }
    }

    public static final class Int64Column extends Column {
      private final long[] _rows;

      private Int64Column(long[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static Int64Column newInstance(long[] rows) {
        assert (rows != null);
        return new Int64Column(rows);
      }

      public long[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public long getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // Same rule as Int32Column over longs: the minimum is 1 and the sign counts toward the
        // width.
        int max = 1;
        for (long i : _rows) {
          max = Math.max(max, Long.toString(i).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "d", _rows[i]));
      }
    }

    public static final class StringColumn extends Column {
      private final String[] _rows;

      private StringColumn(String[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static StringColumn newInstance(String[] rows) {
        assert (rows != null);
        return new StringColumn(rows);
      }

      public String[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public String getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // Example: "hello" needs 5 + 2 = 7, and an empty string needs 2.
        int max = 1;
        for (String s : _rows) {
          // The '+2' takes the two double quotes ("") into account
          max = Math.max(max, s.length() + 2);
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        // Pads on the left by hand rather than with %s, because the quotes must wrap the text
        // itself. For example, width 8 and "hello" give one space and then the quoted word.
        builder.append(Strings.repeat(" ", width - (_rows[i].length() + 2)));
        builder.append("\"");
        builder.append(_rows[i]);
        builder.append("\"");
      }
    }

    public static final class FloatColumn extends Column {
      private final float[] _rows;

      private FloatColumn(float[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static FloatColumn newInstance(float[] rows) {
        assert (rows != null);
        return new FloatColumn(rows);
      }

      public float[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public float getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        int max = 1;
        for (float f : _rows) {
          // %f prints six decimals by default, so 1.5 becomes "1.500000", which is 8 characters.
          // formatRow uses the same conversion, so the measured width matches the written width.
          max = Math.max(max, String.format("%f", f).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "f", _rows[i]));
      }
    }

    public static final class DoubleColumn extends Column {
      private final double[] _rows;

      private DoubleColumn(double[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static DoubleColumn newInstance(double[] rows) {
        assert (rows != null);
        return new DoubleColumn(rows);
      }

      public double[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public double getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        int max = 1;
        for (double d : _rows) {
          // Same measuring as FloatColumn, with %f applied to doubles.
          max = Math.max(max, String.format("%f", d).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "f", _rows[i]));
      }
    }

    /**
     * Holds long values and prints them as plain integers with %d. No date formatting is applied
     * anywhere in this class.
     */
    public static final class DateColumn extends Column {
      private final long[] _rows;

      private DateColumn(long[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static DateColumn newInstance(long[] rows) {
        assert (rows != null);
        return new DateColumn(rows);
      }

      public long[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public long getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        int max = 1;
        for (long d : _rows) {
          max = Math.max(max, Long.toString(d).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "d", _rows[i]));
      }
    }

    /**
     * Decimal values, stored as strings.
     */
    public static final class Decimal64Column extends Column {
      private final String[] _rows;

      private Decimal64Column(String[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static Decimal64Column newInstance(String[] rows) {
        assert (rows != null);
        return new Decimal64Column(rows);
      }

      public String[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public String getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // The width is the raw string length; no quotes are added, unlike StringColumn, so there
        // is no +2.
        int max = 1;
        for (String s : _rows) {
          max = Math.max(max, s.length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "s", _rows[i]));
      }
    }

    /**
     * Decimal values, stored as strings.
     */
    public static final class Decimal128Column extends Column {
      private final String[] _rows;

      private Decimal128Column(String[] rows) {
        assert (rows != null);
        _rows = Arrays.copyOf(rows, rows.length);
      }

      public static Decimal128Column newInstance(String[] rows) {
        assert (rows != null);
        return new Decimal128Column(rows);
      }

      public String[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public String getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        // Same rule as Decimal64Column: the width is the length of the longest stored string, with
        // a minimum of 1.
        int max = 1;
        for (String s : _rows) {
          max = Math.max(max, s.length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "s", _rows[i]));
      }
    }

    /**
     * Unsigned 32-bit integers, stored as longs.
     */
    public static final class UInt32Column extends Column {
      private final long[] _rows;
      /**
       * 4294967295, the largest value that 32 unsigned bits can hold.
       */
      private static final long UINT32_MAX_VALUE = (1L << 32) - 1L;

      private UInt32Column(long[] rows) {
        assert (rows != null);
        _rows = new long[rows.length];
        // Validates while copying. For example, -1 in row 0 throws "Row 0 contains -1 which is
        // negative.", and 4294967296 throws the too-large message. These are exceptions, so they
        // run even when assertions are off.
        for (int i = 0; i < rows.length; i++) {
          if (rows[i] > UINT32_MAX_VALUE) {
            throw new IllegalArgumentException("Row " + i + " contains " + rows[i] + " which is larger than the largest unsigned 32-bit integer.");
          } else if (rows[i] < 0) {
            throw new IllegalArgumentException("Row " + i + " contains " + rows[i] + " which is negative.");
          }
          _rows[i] = rows[i];
        }
      }

      public static UInt32Column newInstance(long[] rows) {
        assert (rows != null);
        return new UInt32Column(rows);
      }

      public long[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public long getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        int max = 1;
        for (long i : _rows) {
          max = Math.max(max, Long.toString(i).length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "d", _rows[i]));
      }
    }

    /**
     * Unsigned 64-bit integers, stored as BigIntegers.
     */
    public static final class UInt64Column extends Column {
      private final BigInteger[] _rows;

      private UInt64Column(BigInteger[] rows) {
        assert (rows != null);
        _rows = new BigInteger[rows.length];
        for (int i = 0; i < rows.length; i++) {
          // Rejects negative values by sign. Elements are copied by reference, which is enough
          // because BigInteger is immutable.
          if (rows[i].signum() < 0) {
            throw new IllegalArgumentException("Row " + i + " contains " + rows[i].toString() + " which is negative.");
          }
          _rows[i] = rows[i];
        }
      }

      public static UInt64Column newInstance(BigInteger[] rows) {
        assert (rows != null);
        return new UInt64Column(rows);
      }

      public BigInteger[] getRows() {
        return Arrays.copyOf(_rows, _rows.length);
      }

      public BigInteger getRow(int i) {
        assert (i >= 0);
        assert (i < _rows.length);
        return _rows[i];
      }

      public int size() {
        return _rows.length;
      }

      @Override
      protected int computeFormatWidth() {
        int max = 1;
        for (BigInteger bi : _rows) {
          // The width is the length of the decimal string, and formatRow writes that same string
          // right-aligned with %s.
          max = Math.max(max, bi.toString().length());
        }
        return max;
      }

      @Override
      protected void formatRow(int i, int width, StringBuilder builder) {
        assert (i >= 0);
        assert (width >= formatWidth());
        assert (builder != null);
        builder.append(String.format("%" + width + "s", _rows[i].toString()));
      }
    }

    /**
     * Overloads pick the column type from the array's element type. long[] always gives
     * Int64Column, so UInt32Column and DateColumn must be built through their own newInstance.
     */
    public static final class Columns {
      public static BoolColumn column(boolean[] rows) {
        return BoolColumn.newInstance(rows);
      }

      public static Int32Column column(int[] rows) {
        return Int32Column.newInstance(rows);
      }

      public static Int64Column column(long[] rows) {
        return Int64Column.newInstance(rows);
      }

      public static FloatColumn column(float[] rows) {
        return FloatColumn.newInstance(rows);
      }

      public static DoubleColumn column(double[] rows) {
        return DoubleColumn.newInstance(rows);
      }

      public static StringColumn column(String[] rows) {
        return StringColumn.newInstance(rows);
      }
    }
  }

  /**
   * Base for typed views of a Relation. A subclass declares one public nested class implementing
   * Row, and that class's public fields carry the Column annotation with a column index.
   */
  abstract class MappedRelation<T extends MappedRelation.Row> {
    private final Class<T> _rowClazz;
    /**
     * Maps each column index to the Row field it fills. Its twin, _typeMap, maps the same index to
     * the Relation.Column classes that field accepts.
     */
    private final Map<Integer, Field> _fieldMap;
    private final Map<Integer, Collection<Class<? extends Relation.Column>>> _typeMap;

    /**
     * Stays null until loadRows succeeds, and getRows turns null into an empty list.
     */
    private List<T> _rows = null;

    protected MappedRelation() {
      Class<? extends MappedRelation> clazz = this.getClass();

      @SuppressWarnings("TooBroadScope") Class<?> rowClazz = null;
      // getClasses returns public member classes, inherited ones included, while getInterfaces
      // lists only directly implemented interfaces. So the row class must be public and name Row
      // in its own implements clause.
      for (Class<?> innerClazz : clazz.getClasses()) {
        Class<?>[] interfaces = innerClazz.getInterfaces();
        for (Class<?> interfaze : interfaces) {
          if (interfaze.equals(Row.class)) {
            if (rowClazz != null) {
              // A second candidate throws an Error from the constructor, so a misdeclared subclass
              // fails as soon as it is instantiated.
              throw new Error("Can't have more than one inner class implemented the Row interface!");
            } else {
              rowClazz = innerClazz;
            }
          }
        }
      }

      // NOTE: This cast is not-checked and will be true as long as all of the readers subclass
      //       Row and its inner classes.
      @SuppressWarnings({"ConstantConditions", "unchecked"})
      Class<T> typedRowClazz = (Class<T>) rowClazz;
      if (typedRowClazz == null) {
        throw new Error("No inner classes implementing the Row interface!");
      }
      _rowClazz = typedRowClazz;

      _fieldMap = new LinkedHashMap<>();
      _typeMap = new LinkedHashMap<>();

      // getFields covers public fields only, inherited ones included, and each must be annotated.
      // So the row class cannot have a public field without a column number.
      for (Field field : _rowClazz.getFields()) {
        /*
         Verify that the field is annotated with its column number and is of the correct type
         */
        if (!field.isAnnotationPresent(Column.class)) {
          throw new Error("Field " + field.getName() + " is not annotated with its column number!");
        }
        Column c = field.getAnnotation(Column.class);
        int columnNum = c.value();
        // A repeated column number replaces the earlier entry in the map, so only the last such
        // field receives that column.
        _fieldMap.put(columnNum, field);

        Option<Collection<Class<? extends Relation.Column>>>
            optTypeMapping = mappableTypes(field);
        if (optTypeMapping.isSome()) {
          _typeMap.put(columnNum, optTypeMapping.unwrap());
        } else {
          throw new Error("Field " + field.getName() + " does not have a mappable type: " + field.getType().getName());
        }

      }
    }

    /**
     * Check the type of the field to be mapped and return a list of column types which can be
     * mapped to it.
     */
    private static Option<Collection<Class<? extends Relation.Column>>> mappableTypes(Field f) {
      // Example: a long field accepts Int64Column or UInt32Column. byte and short fields, and any
      // type not listed, get Option.none(), which the constructor turns into an Error.
      assert (f != null);
      Class<?> type = f.getType();

      Collection<Class<? extends Relation.Column>> allowed;
      if (type.equals(Boolean.class) || type.equals(boolean.class)) {
        allowed = Collections.singleton(Relation.BoolColumn.class);
        return Option.some(allowed);
      } else if (type.equals(Byte.class) || type.equals(byte.class)) {
        return Option.none();
      } else if (type.equals(Short.class) || type.equals(short.class)) {
        return Option.none();
      } else if (type.equals(Integer.class) || type.equals(int.class)) {
        allowed = Collections.singleton(Relation.Int32Column.class);
        return Option.some(allowed);
      } else if (type.equals(Long.class) || type.equals(long.class)) {
        allowed = Arrays.asList(Relation.Int64Column.class, Relation.UInt32Column.class);
        return Option.some(allowed);
      } else if (type.equals(BigInteger.class)) {
        allowed = Collections.singleton(Relation.UInt64Column.class);
        return Option.some(allowed);
      } else if (type.equals(Float.class) || type.equals(float.class)) {
        allowed = Collections.singleton(Relation.FloatColumn.class);
        return Option.some(allowed);
      } else if (type.equals(Double.class) || type.equals(double.class)) {
        allowed = Collections.singleton(Relation.DoubleColumn.class);
        return Option.some(allowed);
      } else if (type.equals(BigDecimal.class)) {
        allowed = Arrays.asList(Relation.Decimal64Column.class, Relation.Decimal128Column.class);
        return Option.some(allowed);
      } else if (type.equals(String.class)) {
        allowed = Collections.singleton(Relation.StringColumn.class);
        return Option.some(allowed);
      } else {
        return Option.none();
      }
    }

    public List<T> getRows() {
      if (_rows == null) {
        return Collections.emptyList();
      }
      return _rows;
    }

    /**
     * Builds a fresh list and assigns _rows only at the end, so an Error partway through leaves
     * the previous rows in place.
     */
    public void loadRows(Relation relation) {
      assert (relation != null);
      int columnNum = 0;

      // A relation with no columns returns before touching _rows, so previously loaded rows, or
      // the empty list, remain.
      if (relation.getColumns().size() == 0) {
        return;
      }

      // The row count comes from the first column, and fillRows asserts that each mapped column
      // matches it.
      int numRows = relation.getColumns().get(0).size();

      List<T> rows = new ArrayList<T>();
      try {
        for (int i = 0; i < numRows; i++) {
          // Class.newInstance needs an accessible no-argument constructor. A non-static inner row
          // class has none, and that failure is rethrown as an Error.
          rows.add(_rowClazz.newInstance());
        }
      } catch (InstantiationException ie) {
        throw new Error("InstantiationException populating rows! " + ie.getMessage());
      } catch (IllegalAccessException iae) {
        throw new Error("IllegalAccessException populating rows!");
      }

      // Columns are matched to fields by position: the n-th column fills the field annotated with
      // n. Columns with no field are skipped, and fields whose number is beyond the column count
      // keep their default values.
      for (Relation.Column col : relation.getColumns()) {
        int num = columnNum++;

        if (_fieldMap.containsKey(num)) {
          Field f = _fieldMap.get(num);
          Collection<Class<? extends Relation.Column>> mapping = _typeMap.get(num);
          // The class must match exactly; an Int64Column for an int field, for example, throws.
          // EntityColumn and DateColumn appear in no allowed list, so a field mapped to either one
          // also throws.
          if (mapping.contains(col.getClass())) {
            try {
              fillRows(f, col, rows);
            } catch (IllegalAccessException iae) {
              throw new Error("Error writing column " + num);
            }
          } else {
            throw new Error("Relation does not contain the correct column types: " + col.getClass() + " vs " + mapping);
          }
        }
      }

      // Publishes the rows read-only, and getRows returns this same list until the next successful
      // load.
      _rows = Collections.unmodifiableList(rows);
    }

    /**
     * Dispatches first on the column class and then on the field type. Boxed fields are written
     * with Field.set, which boxes the value, and primitive fields with the typed setter.
     * mappableTypes has already limited the allowed pairs, so the inner checks only choose between
     * boxed and primitive.
     */
    private void fillRows(
        Field f,
        Relation.Column column,
        List<T> rows) throws IllegalAccessException {
      assert (column.size() == rows.size());
      int numRows = column.size();
      Class<?> type = f.getType();

      if (column instanceof Relation.BoolColumn) {
        Relation.BoolColumn boolColumn = (Relation.BoolColumn) column;
        if (type.equals(Boolean.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), boolColumn.getRow(i));
          }
        } else if (type.equals(boolean.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setBoolean(rows.get(i), boolColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.Int32Column) {
        Relation.Int32Column intColumn = (Relation.Int32Column) column;
        if (type.equals(Integer.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), intColumn.getRow(i));
          }
        } else if (type.equals(int.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setInt(rows.get(i), intColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.Int64Column) {
        Relation.Int64Column intColumn = (Relation.Int64Column) column;
        if (type.equals(Long.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), intColumn.getRow(i));
          }
        } else if (type.equals(long.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setLong(rows.get(i), intColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.UInt32Column) {
        Relation.UInt32Column intColumn = (Relation.UInt32Column) column;
        if (type.equals(Long.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), intColumn.getRow(i));
          }
        } else if (type.equals(long.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setLong(rows.get(i), intColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.UInt64Column) {
        Relation.UInt64Column intColumn = (Relation.UInt64Column) column;
        if (type.equals(BigInteger.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), intColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.FloatColumn) {
        Relation.FloatColumn floatColumn = (Relation.FloatColumn) column;
        if (type.equals(Float.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), floatColumn.getRow(i));
          }
        } else if (type.equals(float.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setFloat(rows.get(i), floatColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.DoubleColumn) {
        Relation.DoubleColumn doubleColumn = (Relation.DoubleColumn) column;
        if (type.equals(Double.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), doubleColumn.getRow(i));
          }
        } else if (type.equals(double.class)) {
          for (int i = 0; i < numRows; i++) {
            f.setDouble(rows.get(i), doubleColumn.getRow(i));
          }
        }
      } else if (column instanceof Relation.Decimal64Column) {
        Relation.Decimal64Column decimalColumn = (Relation.Decimal64Column) column;
        if (type.equals(BigDecimal.class)) {
          for (int i = 0; i < numRows; i++) {
            // new BigDecimal(String) parses the stored text and throws NumberFormatException when
            // it is not a valid decimal.
            f.set(rows.get(i), new BigDecimal(decimalColumn.getRow(i)));
          }
        }
      } else if (column instanceof Relation.Decimal128Column) {
        Relation.Decimal128Column decimalColumn = (Relation.Decimal128Column) column;
        if (type.equals(BigDecimal.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), new BigDecimal(decimalColumn.getRow(i)));
          }
        }
      } else if (column instanceof Relation.StringColumn) {
        Relation.StringColumn stringColumn = (Relation.StringColumn) column;
        if (type.equals(String.class)) {
          for (int i = 0; i < numRows; i++) {
            f.set(rows.get(i), stringColumn.getRow(i));
          }
        }
      } else {
        throw new Error("Unexpected column and field type!");
      }
    }

    /**
     * RUNTIME retention is required because the constructor reads the annotation by reflection.
     * This is a different type from Relation.Column despite the shared name, which is why
     * MappedRelation always qualifies the column classes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Column {
      int value();
    }

    /**
     * Marker with no methods. It exists only so the constructor can find the one nested row class.
     */
    public interface Row {
    }
  }

}
