package com.dalbelix.connect;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.common.Option;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

/**
 *  A Workspace interface implementation that connects to a DalbeLix Server.
 *  This class should only be instantiated via {@link ConnectBloxWorkspace.OpenBuilder},
 *  {@link ConnectBloxWorkspace.CreateBuilder}, or {@link ConnectBloxWorkspace.CopyBuilder}.
 */
public class ConnectBloxWorkspace
  implements Workspace
{
  /**
   * When reporting errors for this Workspace, the ErrorSort labels returned
   * to the library user are {@link ConnectBloxWorkspace.ConnectBloxErrorSort}s.
   */
  public enum ConnectBloxErrorSort
    implements WorkspaceReader.ErrorSort
  {
    /**
     *  Error opening workspace
     */
    OPEN,
    /**
     *  Error creating workspace
     */
    CREATE,
    /**
     *  Error copying workspace
     */
    COPY,
    /**
     *  Error exporting workspace
     */
    EXPORT,
    /**
     *  Error deleting workspace
     */
    DELETE,
    /**
     *  Error logging
     */
    LOG,
  }

  /**
   * <code>OpenBuilder</code> facilitates opening a connection to a new
   * <code>ConnectBloxWorkspace</code> instance which refers to an existing workspace.
   */
  public static class OpenBuilder
    extends Builder
  {
    private final Option<String> _name;
    private final Option<File> _path;

    private OpenBuilder(Option<String> name, Option<File> path)
    {
      assert name != null;
      assert path != null;
      // Exactly one of name and path must be set. build() relies on this, and its final branch
      // cannot be reached otherwise.
      assert name.isNone() || path.isNone();
      assert name.isSome() || path.isSome();
      _name = name;
      _path = path;
    }

    /**
     * Create a new <code>OpenBuilder</code> which can be used to create a
     * {@link ConnectBloxWorkspace} referring to an existing workspace by name.
     * <p>
     * If the workspace does not exist, the {@link #build()} method will throw a
     * {@link WorkspaceReader.Exception} with an error sort of
     * {@link ConnectBloxErrorSort#OPEN}.
     * @param name An existing workspace name.
     * @return a <code>Builder</code> that can open the workspace.
     */
    public static OpenBuilder newInstance(String name)
    {
      return new OpenBuilder(Option.some(name), Option.<File>none());
    }

    /**
     * Create a new <code>OpenBuilder</code> which can be used to create a
     * {@link ConnectBloxWorkspace} referring to an existing workspace by path.
     * The workspace denoted by the path is imported into the <code>ConnectBloxWorkspace</code>
     * instance, and modifications are not persisted unless {@link Workspace#close()}
     * is called.
     * <p>
     * If the workspace does not exist, the {@link #build()} method will throw a
     * {@link com.dalbelix.connect.WorkspaceReader.Exception} with an error
     * sort of {@link com.dalbelix.connect.ConnectBloxWorkspace.ConnectBloxErrorSort#OPEN}.
     * @param path An existing workspace path.
     * @return a <code>Builder</code> that can open the workspace.
     */
    public static OpenBuilder newInstance(File path)
    {
      return new OpenBuilder(Option.<String>none(), Option.some(path));
    }

    /**
     * Returns an <code>Option</code> that contains the workspace name, or a
     * <code>None</code> if the workspace is not being opened via name.
     * @return an <code>Option</code> that refers to the workspace name, or
     * <code>None</code> if opening by path.
     */
    public Option<String> getName()
    {
      return _name;
    }

    /**
     * Returns an <code>Option</code> that contains the workspace path, or a
     * <code>None</code> if the workspace is not being opened via path.
     * @return an <code>Option</code> that refers to the workspace path, or
     * <code>None</code> if opening by name.
     */
    public Option<File> getPath()
    {
      return _path;
    }

    /**
     * Create the <code>ConnectBloxWorkspace</code> object as configured by this
     * <code>OpenBuilder</code> object, assuming the object is in a valid
     * state.  If a builder configuration is not valid, a
     * {@link com.dalbelix.connect.WorkspaceReader.Exception} is thrown.
     * @return a new <code>ConnectBloxWorkspace</code> object referring to the
     * requested workspace.
     * @throws WorkspaceReader.Exception if the <code>ConnectBloxSession</code>
     * incurs an error, in case of an error opening or importing the workspace,
     * or an error occurs opening the log file.
     */
    @Override
    public ConnectBloxWorkspace build()
      throws WorkspaceReader.Exception
    {
      final ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session =
              getSession();
      final Option<OutputStream> optOutputStream = openLogFile();
      try {
        if (_name.isSome()) {
          final String name = _name.unwrap();
          // Opening by name only asks the server for the workspace's path. This confirms the
          // workspace exists before an object is created for it.
          assert (name.length() > 0);
          final ConnectBlox.GetWorkSpacePath.Builder pathBuilder =
                  ConnectBlox.GetWorkSpacePath.newBuilder();
          pathBuilder.setName(name);
          final ConnectBlox.Request.Builder reqBuilder =
                  ConnectBlox.Request.newBuilder();
          setRequestLogLevel(_logLevel, reqBuilder);
          reqBuilder.setGetWsPath(pathBuilder);
          try {
            final Future<ConnectBlox.Response> repFuture =
                    session.call(reqBuilder.build());
            final ConnectBlox.Response rep = handleResponseFuture(repFuture,
                                                                  getSessionTimeout());
            // The server log is written before the exception check, so the log of a failed request
            // is also kept.
            writeLog(optOutputStream, rep);
            if (rep.hasException()) {
              throw new WorkspaceReader.Exception(ConnectBloxErrorSort.OPEN,
                                  rep.getException().getMessage());
            }
            // The reported path is not kept. A workspace opened by name gets no export path, so
            // close() leaves it on the server untouched.
            if (rep.hasGetWsPath()) {
              /* return new workspace */
              return new ConnectBloxWorkspace(session,
                                              name,
                                              getSessionTimeout(),
                                              Option.<File>none(),
                                              _closeSession,
                                              _logLevel,
                                              optOutputStream);
            }
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                "ConnectBlox response did not include expected"
                                + " GetWsPath or Exception fields");
          } catch (final ProtoBufSession.Exception cbse) {
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                cbse.errorSort().name()
                                + ": " + cbse.getMessage());
          }
        } else if (_path.isSome()) {
          // A workspace opened by path is imported into the server under a generated name. The
          // on-disk copy changes only when close() exports back to this same path.
          final File inPath = _path.unwrap();
          assert (inPath.exists());
          final ConnectBlox.ImportWorkSpace.Builder importBuilder =
                  ConnectBlox.ImportWorkSpace.newBuilder();
          importBuilder.setSrcFilepath(inPath.getAbsolutePath());
          final String name = createWorkspaceName();
          importBuilder.setName(name);
          final ConnectBlox.Request.Builder reqBuilder =
                  ConnectBlox.Request.newBuilder();
          setRequestLogLevel(_logLevel, reqBuilder);
          reqBuilder.setImportws(importBuilder);
          try {
            final Future<ConnectBlox.Response> repFuture =
                    session.call(reqBuilder.build());
            final ConnectBlox.Response rep = handleResponseFuture(repFuture,
                                                                  getSessionTimeout());
            writeLog(optOutputStream, rep);
            if (rep.hasException()) {
              throw new WorkspaceReader.Exception(ConnectBloxErrorSort.OPEN,
                                  rep.getException().getMessage());
            }
            if (rep.hasImportws()) {
              /* return new workspace */
              final String repName = rep.getImportws().getName();
              // The server is expected to echo back the name that was requested. Later requests
              // address the workspace by this name.
              assert (repName.equals(name));
              return new ConnectBloxWorkspace(session,
                                              repName,
                                              getSessionTimeout(),
                                              Option.some(inPath),
                                              _closeSession,
                                              _logLevel,
                                              optOutputStream);
            }
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                "ConnectBlox response did not include expected"
                                + " ImportWs or Exception fields");
          } catch (final ProtoBufSession.Exception cbse) {
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                cbse.errorSort().name()
                                + ": " + cbse.getMessage());
          }
        } else {
          // Unreachable while the constructor asserts hold.
          throw new Error("Should be impossible!");
        }
      } catch (final WorkspaceReader.Exception e) {
        closeOwnSession(session);
        closeLog(optOutputStream);
        throw e;
      }
    } /* end of build(). */
  } /* end of class OpenBuilder. */

  /**
   * <code>CreateBuilder</code> facilitates opening a connection to a new
   * <code>ConnectBloxWorkspace</code> instance which refers to a newly created
   * workspace on the DalbeLix server.  This <code>Builder</code> can create
   * a workspace by name, a workspace with a generated name, or a workspace
   * which is associated with a disk path.
   * When closed, <code>ConnectBloxWorkspace</code> instances associated with a
   * disk path export their contents to that path, creating the disk
   * path or overwriting any existing data in the path.
   */
  public static class CreateBuilder
    extends Builder
  {
    private final Option<String> _name;
    private final Option<File> _path;
    private boolean _overwrite = false;

    private CreateBuilder(Option<String> name, Option<File> path)
    {
      assert name != null;
      assert path != null;
      // At most one of name and path may be set. Setting neither gives a temporary workspace with
      // a generated name that is never exported.
      assert (name.isSome() && path.isNone())
              || (path.isSome() && name.isNone())
              || (name.isNone() && path.isNone());
      _name = name;
      _path = path;
    }

    /**
     * Create a new <code>CreateBuilder</code> which can be used to create a
     * {@link ConnectBloxWorkspace} referring to an new, empty workspace.
     * <p>
     * If the workspace cannot be created, the
     * {@link #build()} method will throw a
     * {@link com.dalbelix.connect.WorkspaceReader.Exception} with an error sort
     * of {@link com.dalbelix.connect.ConnectBloxWorkspace.ConnectBloxErrorSort#CREATE}.
     * @param name The workspace name.
     * @return a <code>Builder</code> that can create the workspace.
     */
    public static CreateBuilder newInstance(String name)
    {
      return new CreateBuilder(Option.some(name), Option.<File>none());
    }

    /**
     * Create a new <code>CreateBuilder</code> which can be used to create a
     * {@link ConnectBloxWorkspace} referring to an new, empty workspace by path.
     * The workspace is created empty with a generated name, and modifications
     * are not persisted unless {@link Workspace#close()} is called.  When the
     * workspace is closed, it is exported to the path, overwriting any
     * existing data at the path.
     * @param path The workspace path
     * @return a <code>Builder</code> that can create the workspace.
     */
    public static CreateBuilder newInstance(File path)
    {
      return new CreateBuilder(Option.<String>none(), Option.some(path));
    }

    /**
     * Create a new <code>CreateBuilder</code> which can be used to create a new,
     * temporary {@link ConnectBloxWorkspace} with a generated name.
     * Modifications to the workspace are not exported when {@link ConnectBloxWorkspace#close()}
     * is called.
     * @return a <code>Builder</code> that can create the workspace.
     */
    public static CreateBuilder newInstance()
    {
      return new CreateBuilder(Option.<String>none(), Option.<File>none());
    }

    /**
     * Set the overwrite flag sent to the DalbeLix server with the create
     * request.
     * @param overwrite the overwrite flag for workspace creation.
     */
    public void setOverwrite(boolean overwrite)
    {
      _overwrite = overwrite;
    }

    /**
     * Returns an <code>Option</code> that contains the workspace name, or a
     * <code>None</code> if the workspace is not being created via name.
     * @return an <code>Option</code> that refers to the workspace name, or
     * <code>None</code> otherwise.
     */
    public Option<String> getName()
    {
      return _name;
    }

    /**
     * Returns an <code>Option</code> that contains the workspace path, or a
     * <code>None</code> if the workspace is not associated with a path.
     * @return an <code>Option</code> that refers to the workspace path, or
     * <code>None</code> otherwise.
     */
    public Option<File> getPath()
    {
      return _path;
    }

    /**
     * Create the <code>ConnectBloxWorkspace</code> object as configured by this
     * <code>CreateBuilder</code> object, assuming the object is in a valid
     * state.  If a builder configuration is not valid, a
     * {@link com.dalbelix.connect.WorkspaceReader.Exception} is thrown.
     * If an IO error occurs or a {@link com.dalbelix.common.ProtoBufSession.Exception}
     * is thrown communicating with the DalbeLix server, a
     * {@link com.dalbelix.connect.WorkspaceReader.Exception} is thrown.
     * @return a new <code>ConnectBloxWorkspace</code> object referring to the
     * requested workspace.
     * @throws com.dalbelix.connect.WorkspaceReader.Exception if the {@link ConnectBloxSession}
     * incurs an error, in case of an error creating the workspace, or an
     * error occurs opening the log file.
     */
    @Override
    public ConnectBloxWorkspace build()
      throws WorkspaceReader.Exception
    {
      final ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session = getSession();
      final String name;
      if (_name.isSome()) {
        name = _name.unwrap();
      } else {
        name = createWorkspaceName();
      }
      final ConnectBlox.CreateWorkSpace.Builder createBuilder =
              ConnectBlox.CreateWorkSpace.newBuilder();
      createBuilder.setName(name);
      // The overwrite flag is passed to the server unchanged. How an existing workspace with the
      // same name is treated is up to the server.
      createBuilder.setOverwrite(_overwrite);
      // The log file is opened after the request is prepared and before it is sent. Any failure
      // from here on must close it, which the handler below does.
      final Option<OutputStream> optOutputStream = openLogFile();
      try {
        final ConnectBlox.Request.Builder reqBuilder =
                ConnectBlox.Request.newBuilder();
        setRequestLogLevel(_logLevel, reqBuilder);
        reqBuilder.setCreate(createBuilder);
        try {
          final Future<ConnectBlox.Response> repFuture =
                  session.call(reqBuilder.build());
          final ConnectBlox.Response rep =
                  handleResponseFuture(repFuture, getSessionTimeout());
          writeLog(optOutputStream, rep);
          if (rep.hasException()) {
            throw new WorkspaceReader.Exception(ConnectBloxErrorSort.CREATE,
                                rep.getException().getMessage());
          }
          if (rep.hasCreate()) {
            /* return new workspace */
            final String repName = rep.getCreate().getName();
            assert (repName.equals(name));
            // Only the by-path variant carries an export target. By-name and temporary workspaces
            // receive None and are not exported on close.
            return new ConnectBloxWorkspace(session,
                    repName,
                    getSessionTimeout(),
                    _path,
                    _closeSession,
                    _logLevel,
                    optOutputStream);
          }
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                  "ConnectBlox response did not include expected Create"
                          +" or Exception fields");
        } catch (final ProtoBufSession.Exception cbse) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                  cbse.errorSort().name()
                          + ": " + cbse.getMessage());
        }
      } catch (final WorkspaceReader.Exception e) {
        closeOwnSession(session);
        closeLog(optOutputStream);
        throw e;
      }
    } /* end of build(). */
  } /* end of class CreateBuilder. */

  /**
   * <code>CopyBuilder</code> facilitates opening a connection to a new
   * <code>ConnectBloxWorkspace</code> instance which is imported from a
   * workspace at a source path.
   * When closed, <code>ConnectBloxWorkspace</code> instances created by this
   * builder will export their contents to the destination path, creating the
   * disk path or overwriting any existing data in the path.
   */
  public static class CopyBuilder
    extends Builder
  {
    private final File _srcPath;
    private final File _dstPath;
    private boolean _overwrite = false;

    private CopyBuilder(File srcPath, File dstPath)
    {
      assert srcPath != null;
      assert dstPath != null;
      _srcPath = srcPath;
      _dstPath = dstPath;
    }

    /**
     * Create a new <code>CopyBuilder</code> which can be used to create a
     * {@link ConnectBloxWorkspace} from the workspace data at a source path.
     * The source path denotes a place from which the workspace data will be
     * imported into the DalbeLix server under a generated name.  Modifications
     * are not persisted unless {@link Workspace#close()} is called.  When the
     * workspace is closed, its contents are exported to the destination path,
     * overwriting any existing data at the path.
     * @param srcPath The workspace path from which to initialize data.
     * @param dstPath The workspace path to which to export data on close.
     * @return a <code>Builder</code> that can create the workspace.
     */
    public static CopyBuilder newInstance(File srcPath, File dstPath)
    {
      return new CopyBuilder(srcPath, dstPath);
    }

    /**
     * Set the overwrite flag sent to the DalbeLix server with the import
     * request.
     * @param overwrite the overwrite flag for the import.
     */
    public void setOverwrite(boolean overwrite)
    {
      _overwrite = overwrite;
    }

    /**
     * Returns the path from which workspace data is copied.
     * @return path from which workspace data is copied.
     */
    public File getSrcPath()
    {
      return _srcPath;
    }

    /**
     * Returns the path to which workspace data is copied on close.
     * @return path to which workspace data is copied on close.
     */
    public File getDstPath()
    {
      return _dstPath;
    }

    /**
     * Create the <code>ConnectBloxWorkspace</code> object as configured by this
     * <code>CopyBuilder</code> object, assuming the object is in a valid
     * state.  If a builder configuration is not valid, a
     * {@link WorkspaceReader.Exception} is thrown.
     * If an IO error occurs or a {@link com.dalbelix.common.ProtoBufSession.Exception}
     * is thrown communicating with the DalbeLix server, a
     * {@link WorkspaceReader.Exception} is thrown.
     * @return a new <code>ConnectBloxWorkspace</code> object referring to the
     * requested workspace.
     * @throws WorkspaceReader.Exception if the {@link ConnectBloxSession}
     * incurs an error, in case of an error importing the workspace, or an
     * error occurs opening the log file.
     */
    @Override
    public ConnectBloxWorkspace build()
      throws WorkspaceReader.Exception
    {
      final ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session =
              getSession();
      // The source must exist, because its absolute path is sent to the server for import.
      assert (_srcPath.exists());
      final Option<OutputStream> optOutputStream = openLogFile();
      try {
        final ConnectBlox.ImportWorkSpace.Builder importBuilder =
                ConnectBlox.ImportWorkSpace.newBuilder();
        importBuilder.setSrcFilepath(_srcPath.getAbsolutePath());
        final String name = createWorkspaceName();
        importBuilder.setName(name);
        // This overwrite flag applies to the import request only. The export made on close always
        // overwrites.
        importBuilder.setOverwrite(_overwrite);
        final ConnectBlox.Request.Builder reqBuilder =
                ConnectBlox.Request.newBuilder();
        setRequestLogLevel(_logLevel, reqBuilder);
        reqBuilder.setImportws(importBuilder);
        try {
          final Future<ConnectBlox.Response> repFuture =
                  session.call(reqBuilder.build());
          final ConnectBlox.Response rep = handleResponseFuture(repFuture,
                                                                getSessionTimeout());
          writeLog(optOutputStream, rep);
          if (rep.hasException()) {
            throw new WorkspaceReader.Exception(ConnectBloxErrorSort.COPY,
                                rep.getException().getMessage());
          }
          if (rep.hasImportws()) {
            /* return new workspace */
            final String repName = rep.getImportws().getName();
            assert (repName.equals(name));
            return new ConnectBloxWorkspace(session,
                                            repName,
                                            getSessionTimeout(),
                                            Option.some(_dstPath),
                                            _closeSession,
                                            _logLevel,
                                            optOutputStream);
          }
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                              "ConnectBlox response did not include expected"
                              + " ImportWs or Exception fields");
        } catch (final ProtoBufSession.Exception cbse) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                              cbse.errorSort().name()
                              + ": " + cbse.getMessage());
        }
      } catch (final WorkspaceReader.Exception e) {
        closeOwnSession(session);
        closeLog(optOutputStream);
        throw e;
      }
    } /* end of build(). */
  } /* end of class CopyBuilder. */

  /**
   * A Builder provides the mechanism to establish a DalbeLix Session
   * that is used to make requests against DalbeLix Server.  All Builders
   * provide methods to specify the session to use as well
   * as how to store log response data.
   */
  public static abstract class Builder
  {
    protected Option<ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response>> _session = Option.none();
    protected boolean _closeSession = false;
    protected Option<String> _logLevel = Option.none();
    protected Option<File> _logFile = Option.none();
    /**
     * Each builder starts with the default of 3600 seconds unless setSessionTimeout is called.
     */
    private int _sessionTimeout = _defaultSessionTimeout;

    /**
     * Sets the session that will be used by the workspace.
     *
     * @param session the session to use
     */
    public void setSession(ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session)
    {
      assert (session != null);
      _session = Option.some(session);
    }

    /**
     * Whether or not to close the session when close workspace is called.
     *
     * @param closeSession close session.
     */
    public void setCloseSession(boolean closeSession)
    {
      _closeSession = closeSession;
    }

    /**
     * Sets the logging level and log file that the builder will use
     * for any workspace sessions.
     *
     * @param logLevel the log level
     * @param logFile the file to store the log output
     */
    public void setLogLevel(String logLevel, File logFile)
    {
      assert (logLevel != null);
      assert (logLevel.length() > 0);
      assert (logFile != null);
      _logLevel = Option.some(logLevel);
      _logFile = Option.some(logFile);
    }

    /**
     * Obtain the preferred log level.
     *
     * @return the log level, some if a log level was set, none otherwise
     */
    public Option<String> getLogLevel()
    {
      return _logLevel;
    }

    /**
     * Obtain the preferred log file.
     *
     * @return the log file, some if a log file was set, none otherwise
     */
    public Option<File> getLogFile()
    {
      return _logFile;
    }

    /**
     * Whether or not to close the session when close workspace is called.
     *
     * @return true if the session should be closed on close workspace
     */
    public boolean getCloseSession()
    {
      return _closeSession;
    }

    /**
     * Sets the timeout in seconds for this session.  The
     * <code>ConnectBloxWorkspace</code>s created by this builder will time out
     * when communicating with DalbeLix if responses require more than
     * <code>sessionTimeout</code> seconds to complete.
     * @param sessionTimeout the number of seconds before the session times out.
     */
    public void setSessionTimeout(int sessionTimeout)
    {
      // Must be positive, because handleResponseFuture asserts a timeout greater than zero.
      assert (sessionTimeout > 0);
      _sessionTimeout = sessionTimeout;
    }

    /**
     * Obtains the timeout in seconds for this session.  The
     * <code>ConnectBloxWorkspace</code>s created by this builder will time out
     * when communicating with DalbeLix if responses require more than
     * <code>sessionTimeout</code> seconds to complete.
     * @return the number of seconds before the session times out.
     */
    public int getSessionTimeout()
    {
      return _sessionTimeout;
    }

    /**
     * When no session was supplied, every call builds a new session and the builder does not keep
     * it. Two build() calls therefore get two separate sessions.
     */
    protected ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> getSession()
            throws WorkspaceReader.Exception
    {
      if (_session.isSome()) {
        return _session.unwrap();
      }
      try {
        return ConnectBloxSession.Builder.newInstance().build();
      } catch (com.dalbelix.common.ProtoBufSession.Exception cbse) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                            cbse.errorSort().name()
                                            + ": " + cbse.getMessage());
      }
    }

    /**
     * Closes a session that getSession built, when no workspace could be built on it. A session
     * that was supplied stays open.
     */
    protected void closeOwnSession(ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session)
    {
      if (_session.isNone()) {
        try {
          session.close();
        } catch (com.dalbelix.common.ProtoBufSession.Exception cbse) {
          // The error that ended the build is the one reported.
        }
      }
    }

    /**
     * FileOutputStream truncates an existing file. Each build() opens a new stream, so reusing a
     * builder starts its log file over.
     */
    protected Option<OutputStream> openLogFile()
            throws WorkspaceReader.Exception
    {
      // A log file is only set together with a log level, through setLogLevel. Every request that
      // uses this stream therefore also asks the server to return its log.
      if (_logFile.isSome()) {
        try {
          return Option.<OutputStream>some(
                  new FileOutputStream(_logFile.unwrap()));
        } catch (FileNotFoundException fnfe) {
          throw new WorkspaceReader.Exception(ConnectBloxErrorSort.LOG,
                                              fnfe.getMessage());
        }
      }
      return Option.none();
    }

    public abstract ConnectBloxWorkspace build()
            throws WorkspaceReader.Exception;
  } /* end of abstract class Builder. */

  /**
   * The default session timeout value in seconds.  The builder will throw an
   * error if the response from DalbeLix takes longer to complete than the
   * timeout value.
   */
  private static final int _defaultSessionTimeout = 3600; /* 1 hour. */

  /**
   * The time in seconds to wait for connection and communication with DalbeLix.
   */
  private final int _sessionTimeout;

  /**
   * Set to true to close the ConnectBloxSession when closing this workspace.
   */
  private final boolean _closeSession;

  /**
   * The session that handles communication with DalbeLix.
   */
  private final ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> _session;

  /**
   * The name of the workspace -- unique on the DalbeLix server.
   */
  private final String _name;

  /**
   * An optional path to which the workspace is exported on close.
   */
  private final Option<File> _optPath;

  /**
   * The optional log level to record in the logs on server communication
   */
  private final Option<String> _optLogLevel;

  /**
   * An optional log stream to store log output.
   */
  private final Option<OutputStream> _optLogStream;

  /**
   * Set to false once the workspace has been closed or destroyed.
   */
  private boolean _open = true;

  /**
   * Private Workspace constructor.  Not called directly by library users.
   * @param session the session to utilize for communication.
   * @param name the name of the workspace.
   * @param sessionTimeout The session timeout for the connection during calls.
   * @param optPath The path to which data is exported when this workspace is
   * closed, or <code>None</code> if no output is requested.
   * @param closeSession Set to true to close the ConnectBloxSession
   * @param optLogLevel The logging level or <code>None</code>.
   * @param logStream The log stream to which log data will be written, or
   * <code>None</code>
   */
  private ConnectBloxWorkspace(ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> session,
          String name,
          int sessionTimeout,
          Option<File> optPath,
          boolean closeSession,
          Option<String> optLogLevel,
          Option<OutputStream> logStream)
  {
    assert (session != null);
    assert (name != null);
    assert (name.length() > 0);
    assert (optPath != null);
    assert (optLogLevel != null);
    assert (logStream != null);
    assert (sessionTimeout > 0);
    _closeSession = closeSession;
    _sessionTimeout = sessionTimeout;
    _session = session;
    _name = name;
    _optPath = optPath;
    _optLogLevel = optLogLevel;
    _optLogStream = logStream;
  } /* constructor */

  /**
   * Used to create random workspace names when creating new workspaces.
   */
  private final static Random random = new Random(System.currentTimeMillis());

  /**
   * Creates new workspace names for use when creating and importing workspaces.
   * @return A new, random workspace name.
   */
  private static String createWorkspaceName()
  {
    // The suffix ranges from 0 to 2147483646, giving names such as "tmpWorkspace123456". This code
    // does not check for collisions; the server's create or import response decides whether the
    // name is accepted.
    return "tmpWorkspace" + random.nextInt(Integer.MAX_VALUE);
  }

  /**
   * Returns the name of a workspace on the DalbeLix server.
   * @return The workspace name.
   */
  @Override
  public String getName()
  {
    return _name;
  }

  /**
   * Returns the version of a workspace.
   *
   * @return Workspace version number.
   */
  @Override
  public VersionNumber getVersion()
          throws WorkspaceReader.Exception
  {
    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }

    final ConnectBlox.GetWorkSpaceVersion.Builder versionBuilder =
            ConnectBlox.GetWorkSpaceVersion.newBuilder();

    final ConnectBlox.Request.Builder reqBuilder =
            ConnectBlox.Request.newBuilder();
    reqBuilder.setGetWsVersion(versionBuilder);
    setRequestLogLevel(reqBuilder);
    try {
      final Future<ConnectBlox.Response> repFuture =
              _session.call(reqBuilder.build());
      final ConnectBlox.Response rep = handleResponseFuture(repFuture);
      writeLog(rep);
      if (!rep.hasGetWsVersion()) {
        if (rep.hasException()) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.WORKSPACE_PATH,
                  rep.getException().getMessage());
        }
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "ConnectBlox response did not include expected GetWsVersion"
                        + " or Exception fields.");
      }
      final String versionString = rep.getGetWsVersion().getVersion();
      final Option<VersionNumber> optVersion = VersionNumber.newInstance(versionString);
      if (optVersion.isNone()) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.VERSION,
                "Invalid version string " + versionString);
      }
      return optVersion.unwrap();
    } catch (final ProtoBufSession.Exception cbse) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
              cbse.errorSort().name() + ": " + cbse.getMessage());
    }
  }

  /**
   * Returns the {@link CommonProto.PredicateInfo} associated with the given predicate names.
   * Use this method if only predicate information is required.
   *
   * @param names List of predicate names for fetching info.
   * @return Map of predicate names to predicate info.
   */
  @Override
  public Map<String, CommonProto.PredicateInfo> getPredicates(final Collection<String> names)
          throws WorkspaceReader.Exception
  {
    assert (names != null);

    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }

    final List<Command.GetPredicateInfoBulk> commands =
            Collections.singletonList(Workspace.Command.getPredicateInfoBulk(names));
    final List<Result> results = transaction(commands);

    // Exactly one result is expected, for the single command sent. If the server returns both an
    // exception and a transaction, the list holds more than one entry and the call ends up here as
    // a communication error.
    if (results.size() == 1) {
      final Result result = results.get(0);
      if (result instanceof Result.GetPredicateInfoBulk) {
        final Result.GetPredicateInfoBulk infoResult =
                (Result.GetPredicateInfoBulk) result;
        // LinkedHashMap keeps the order the server returned. If two infos share a qualified name,
        // the later one replaces the earlier. Requested names that the server does not return are
        // simply absent from the map.
        final Map<String, CommonProto.PredicateInfo> map = new LinkedHashMap<>();
        for (final CommonProto.PredicateInfo info : infoResult.getPredicateInfos()) {
          final String name = info.getQualifiedName();
          map.put(name, info);
        }
        return Collections.unmodifiableMap(map);
      } else if (result instanceof Result.Failure) {
        final Result.Failure failureResult = (Result.Failure) result;
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.PREDICATE_INFO,
                failureResult.getMessage());
      } else {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "ConnectBlox transaction did not include a GetPredicateInfoBulk or Exception response.");
      }
    } else {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
              "ConnectBlox transaction did not include the appropriate responses.");
    }
  } /* end of getPredicates(). */

  /**
   * Return the local file path that the DalbeLix server reports for this
   * workspace.
   *
   * @return An option containing the workspace path.
   */
  @Override
  public Option<File> getWorkspacePath()
          throws WorkspaceReader.Exception
  {
    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }

    final ConnectBlox.GetWorkSpacePath.Builder pathBuilder =
            ConnectBlox.GetWorkSpacePath.newBuilder();
    pathBuilder.setName(_name);

    final ConnectBlox.Request.Builder reqBuilder =
            ConnectBlox.Request.newBuilder();
    reqBuilder.setGetWsPath(pathBuilder);
    setRequestLogLevel(reqBuilder);
    try {
      final Future<ConnectBlox.Response> repFuture =
              _session.call(reqBuilder.build());
      final ConnectBlox.Response rep = handleResponseFuture(repFuture);
      writeLog(rep);
      if (!rep.hasGetWsPath()) {
        if (rep.hasException()) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.WORKSPACE_PATH,
                  rep.getException().getMessage());
        }
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "ConnectBlox response did not include expected GetWsPath"
                        + " field.");
      }
      return Option.some(new File(rep.getGetWsPath().getFilepath()));
    } catch (final ProtoBufSession.Exception cbse) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
              cbse.errorSort().name() + ": " + cbse.getMessage());
    }
  }

  /**
   * @return True if neither {@link #close()} nor {@link #destroy()} has been
   * called and the session is still active; false otherwise.
   */
  @Override
  public boolean isOpen()
  {
    // This also returns false once the session becomes inactive, for example after another
    // workspace sharing the same session closed it.
    return _open && _session.isActive();
  }

  /**
   * Close the workspace.  If the workspace is associated with a path, it is
   * exported to that path and then deleted from the DalbeLix server.  The
   * session is closed if so configured.
   *
   * If any errors occur closing the workspace, error information can be
   * retrieved via the {@link WorkspaceReader.Exception} that is thrown.
   */
  @Override
  public void close()
          throws WorkspaceReader.Exception
  {
    // A second close(), or close() after destroy(), throws NOT_OPEN, because the finally block
    // below always clears _open.
    if (!isOpen()) throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);

    try {

      // Export comes before delete, so the data is written to disk before the server copy is
      // removed. Reversing the order would lose the workspace.
      if (_optPath.isSome()) {
        final File path = _optPath.unwrap();
        final ConnectBlox.ExportWorkSpace.Builder exportBuilder =
                ConnectBlox.ExportWorkSpace.newBuilder();
        exportBuilder.setName(_name);
        exportBuilder.setDestFilepath(path.getAbsolutePath());
        // Overwrite is always true, so existing data at the path is replaced as the builder
        // documentation describes.
        exportBuilder.setOverwrite(true);
        final ConnectBlox.Request.Builder expReqBuilder =
                ConnectBlox.Request.newBuilder();
        setRequestLogLevel(expReqBuilder);
        expReqBuilder.setExportws(exportBuilder);
        try {
          final Future<ConnectBlox.Response> expRepFuture =
                  _session.call(expReqBuilder.build());
          final ConnectBlox.Response expRep = handleResponseFuture(expRepFuture);
          writeLog(expRep);
          if (expRep.hasException()) {
            throw new WorkspaceReader.Exception(ConnectBloxErrorSort.EXPORT,
                    expRep.getException().getMessage());
          } else if (!expRep.hasExportws()) {
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                    "ConnectBlox response did not include expected Export"
                            + " or Exception fields.");
          }
        } catch (final ProtoBufSession.Exception cbse) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                  cbse.errorSort().name() + ": " + cbse.getMessage());
        }

        // Delete runs only after a successful export. An export error throws before this point and
        // leaves the workspace on the server.
        final ConnectBlox.DeleteWorkSpace.Builder deleteBuilder =
                ConnectBlox.DeleteWorkSpace.newBuilder();
        deleteBuilder.setName(_name);
        final ConnectBlox.Request.Builder deleteReqBuilder =
                ConnectBlox.Request.newBuilder();
        setRequestLogLevel(deleteReqBuilder);
        deleteReqBuilder.setDelete(deleteBuilder);
        try {
          final Future<ConnectBlox.Response> deleteRepFuture =
                  _session.call(deleteReqBuilder.build());
          final ConnectBlox.Response deleteRep = handleResponseFuture(deleteRepFuture);
          writeLog(deleteRep);
          if (deleteRep.hasException()) {
            throw new WorkspaceReader.Exception(ConnectBloxErrorSort.DELETE,
                    deleteRep.getException().getMessage());
          } else if (!deleteRep.hasDelete()) {
            throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                    "ConnectBlox response did not include expected Delete"
                            + " or Exception fields.");
          }
        } catch (final ProtoBufSession.Exception cbse) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                  cbse.errorSort().name() + ": " + cbse.getMessage());
        }
      }

      // The session is closed only when the builder asked for it, so a session shared with other
      // workspaces stays usable.
      try {
        if (_closeSession) {
          _session.close();
        }
      } catch (final ProtoBufSession.Exception cbse) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                cbse.errorSort().name() + ": " + cbse.getMessage());
      }

      // The log is closed last, after every request that might still write to it. If an earlier
      // step throws, the handler below closes it, and _open is still cleared.
      closeLog();

    } catch (final WorkspaceReader.Exception e) {
      closeLog();
      throw e;
    } finally {
      /* Mark the workspace closed, regardless of any error that was encountered. */
      _open = false;
    }
  } /* end of close(). */

  /**
   * Remove the workspace from the DalbeLix server without exporting it to a
   * local file, then close the session.
   * Once destroyed, the workspace is not available.
   *
   * If any errors occurs when destroying the workspace, error information
   * can be retrieved via the {@link WorkspaceReader.Exception} that is thrown.
   */
  @Override
  public void destroy()
          throws WorkspaceReader.Exception
  {
    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }
    try {

      // destroy() never exports, even when an export path was configured.
      final ConnectBlox.DeleteWorkSpace.Builder delBuilder =
              ConnectBlox.DeleteWorkSpace.newBuilder();
      delBuilder.setName(_name);
      final ConnectBlox.Request.Builder reqBuilder =
              ConnectBlox.Request.newBuilder();
      setRequestLogLevel(reqBuilder);
      reqBuilder.setDelete(delBuilder);
      try {
        final Future<ConnectBlox.Response> repFuture =
                _session.call(reqBuilder.build());
        final ConnectBlox.Response rep = handleResponseFuture(repFuture);
        writeLog(rep);
        if (rep.hasException()) {
          throw new WorkspaceReader.Exception(ConnectBloxErrorSort.DELETE,
                  rep.getException().getMessage());
        } else if (!rep.hasDelete()) {
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                  "ConnectBlox response did not include expected Delete"
                          + " or Exception fields.");
        }

        /* Only when we successfully delete workspace we can close the session. */
        _session.close();
      } catch (final ProtoBufSession.Exception cbse) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                cbse.errorSort().name() + ": " + cbse.getMessage());
      }

      closeLog();

    } catch (final WorkspaceReader.Exception e) {
      closeLog();
      throw e;
    } finally {
      /* Mark the workspace closed, regardless of any error that was encountered. */
      _open = false;
    }
  } /* end of destroy(). */

  /**
   * Export the data in the current workspace to the path denoted by
   * <code>destPath</code>.  If the destination path already exists, set
   * <code>overwrite</code> to true to correctly export to the destination
   * directory path.
   * @param destPath The path to which the data should be exported.  This should
   * refer to a directory.
   * @param overwrite Set to true to overwrite the workspace data.
   * @throws com.dalbelix.connect.WorkspaceReader.Exception exceptions encountered
   * when exporting the workspace
   */
  public void export(File destPath, boolean overwrite)
          throws WorkspaceReader.Exception
  {
    assert (destPath != null);
    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }

    final ConnectBlox.ExportWorkSpace.Builder expBuilder =
            ConnectBlox.ExportWorkSpace.newBuilder();
    expBuilder.setName(_name);
    expBuilder.setDestFilepath(destPath.getAbsolutePath());
    // The caller chooses overwrite here, unlike close(), which always forces it.
    expBuilder.setOverwrite(overwrite);
    final ConnectBlox.Request.Builder reqBuilder =
            ConnectBlox.Request.newBuilder();
    setRequestLogLevel(reqBuilder);
    reqBuilder.setExportws(expBuilder);
    try {
      final Future<ConnectBlox.Response> repFuture =
              _session.call(reqBuilder.build());
      final ConnectBlox.Response rep = handleResponseFuture(repFuture);
      writeLog(rep);
      if (rep.hasException()) {
        throw new WorkspaceReader.Exception(ConnectBloxErrorSort.EXPORT,
                rep.getException().getMessage());
      } else if (!rep.hasExportws()) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "ConnectBlox response did not include expected ExportWs"
                        + " or Exception fields.");
      }
      return;
    } catch (final ProtoBufSession.Exception cbse) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
              cbse.errorSort().name() + ": " + cbse.getMessage());
    }
  }

  /**
   * Send requests to DalbeLix Server as a transaction with no commands after
   * the fixpoint.
   * @param before Commands to run against the workspace.
   * @return The list of results, which may differ in length from the list of
   * supplied commands but will be in the same order.
   * @throws WorkspaceReader.Exception exceptions encountered while reading the
   * workspace
   */
  @Override
  public List<Result> transaction(final List<? extends Command> before)
          throws WorkspaceReader.Exception
  {
    assert (before != null);
    // No after-fixpoint commands are sent, so the second list of results is always empty and is
    // dropped.
    return transaction(before, Collections.<Command>emptyList()).get1();
  }

  /**
   * Send requests to DalbeLix Server in a single transaction.  The commands
   * in <code>before</code> are sent as the transaction commands, and the
   * commands in <code>after</code> are sent to be run after the fixpoint.
   *
   * If the server reports an exception, a failure result is added to the
   * first list of results.
   *
   * @param before Commands to run to update data within the workspace.
   * @param after Commands that will be executed after a fixpoint is reached.
   * @return The lists of results, which may differ in length from the list of
   * supplied commands but will be in the same order.  The first list of results
   * corresponds to the commands in <code>before</code> and the second the
   * commands in <code>after</code>.
   * @throws com.dalbelix.connect.WorkspaceReader.Exception exceptions encountered
   * while transacting against the workspace
   */
  @Override
  public Tuple2<List<Result>, List<Result>> transaction(
          List<? extends Command> before,
          List<? extends Command> after)
          throws WorkspaceReader.Exception
  {
    assert (before != null);
    assert (after != null);

    if (!isOpen()) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.NOT_OPEN);
    }

    final ConnectBlox.Request.Builder request = ConnectBlox.Request.newBuilder();
    setRequestLogLevel(request);
    final ConnectBlox.Transaction.Builder trans = ConnectBlox.Transaction.newBuilder();
    // Both command lists are converted before anything is sent. An unsupported command therefore
    // aborts the call without a request reaching the server.
    trans.addAllCommand(convertWorkspaceCommands(before));
    trans.addAllCommandAfterFixpoint(convertWorkspaceCommands(after));
    // The transaction is bound to this workspace by name, and the server resolves the workspace
    // from that name.
    trans.setWorkspace(_name);

    request.setTransaction(trans.build());

    try {
      final Future<ConnectBlox.Response> repFuture = _session.call(request.build());
      final ConnectBlox.Response response = handleResponseFuture(repFuture);
      writeLog(response);
      final List<Result> resultsBefore = new ArrayList<Result>();
      final List<Result> resultsAfter = new ArrayList<Result>();
      // The server can report an exception and also a transaction. In that case the failure is
      // placed first, ahead of the converted before-fixpoint results.
      if (response.hasException()) {
        resultsBefore.add(Result.failure(response.getException().getMessage()));
      }
      if (response.hasTransaction()) {
        final ConnectBlox.TransactionResponse transaction =
                response.getTransaction();
        resultsBefore.addAll(convertResponses(before,
                transaction.getCommandList()));
        resultsAfter.addAll(convertResponses(after,
                transaction.getCommandAfterFixpointList()));
      }
      // A response that has neither field is a protocol error. Returning two empty lists here
      // would make it look like a transaction that produced no results.
      if (!response.hasException() && !response.hasTransaction()) {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "ConnectBlox response did not contain the expected"
                        + " Transaction or Exception fields.");
      }
     return Tuples.create(resultsBefore, resultsAfter);
    } catch (final ProtoBufSession.Exception cbse) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
              cbse.errorSort().name() + ": " + cbse.getMessage());
    }
  } /* end of transaction(List, List). */

  /**
   * Convert a list of {@link Command} objects to {@link BloxCommand.Command}
   * objects for use in a Transaction.
   *
   * @param commands The commands to convert.
   * @return Converted commands.
   * @throws WorkspaceReader.Exception If the commands cannot be converted to DalbeLix commands.
   */
  @SuppressWarnings("unchecked")
  private List<BloxCommand.Command> convertWorkspaceCommands(
          final Iterable<? extends Command> commands)
          throws WorkspaceReader.Exception
  {
    assert (commands != null);

    final List<BloxCommand.Command> bloxCommands = new ArrayList<BloxCommand.Command>();
    // Command order is kept, which convertResponses depends on when it pairs responses by
    // position. An unknown command type aborts the whole conversion.
    for (final Command command : commands) {
      final BloxCommand.Command.Builder builder = BloxCommand.Command.newBuilder();
      if (command instanceof Command.AddBlock) {
        builder.setAddBlock(convertAddBlockCommand((Command.AddBlock) command));
      } else if (command instanceof Command.ExecuteBlock) {
        builder.setExec(convertExecuteBlockCommand((Command.ExecuteBlock) command));
      } else if (command instanceof Command.ExecuteNamedBlock) {
        builder.setExecInactive(convertExecuteNamedBlockCommand((Command.ExecuteNamedBlock) command));
      } else if (command instanceof Command.AddProtoSpec) {
        builder.setProtoAddSpec(convertAddProtoSpecCommand((Command.AddProtoSpec) command));
      } else if (command instanceof Command.GetPredicateInfoBulk) {
        builder.setPredInfoBulk(convertGetPredicateInfoBulk(
                (Command.GetPredicateInfoBulk) command));
      } else if (command instanceof Command.ProtoImport) {
        builder.setImportProtobuf(convertProtoImportCommand((Command.ProtoImport) command));
      } else if (command instanceof Command.ProtoExport) {
        final Command.ProtoExport<?> protoExport = (Command.ProtoExport) command;
        builder.setExportProtobuf(convertProtoExportCommand(protoExport));
      } else if (command instanceof Command.AddProject) {
        builder.setInstallProject(convertAddProjectCommand((Command.AddProject) command));
      } else if (command instanceof Command.RemoveBlock) {
        builder.setRemoveBlock(convertRemoveBlockCommand((Command.RemoveBlock) command));
      } else if (command instanceof Command.AddLibrary) {
        builder.setInstallLibrary(convertAddLibraryCommand((Command.AddLibrary) command));
      } else if (command instanceof Command.UpdatePredicate) {
        builder.setUpdatePredicate(convertUpdatePredicateCommand((Command.UpdatePredicate) command));
      } else if (command instanceof Command.QueryPredicate) {
        builder.setQueryPredicate(convertQueryPredicateCommand((Command.QueryPredicate) command));
      } else if (command instanceof Command.CompileBlock) {
        builder.setCompileBlock(convertCompileBlockCommand((Command.CompileBlock) command));
      } else {
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
                "Unexpected command " + command.getClass());
      }
      bloxCommands.add(builder.build());
    }

    // Read-only, because the list is passed straight into the transaction builder.
    return Collections.unmodifiableList(bloxCommands);
  } /* end of convertWorkspaceCommands(Iterable):List. */

  /**
   * Convert a list of {@link BloxCommand.CommandResponse} objects
   * to {@link Result} objects using the list of {@link Command}s that were run.
   * Conversion stops at the first response that carries an exception.
   *
   * @param commands The commands that were run.
   * @param responses The responses to convert.
   * @return Converted result objects.
   * @throws WorkspaceReader.Exception If the responses cannot be converted.
   */
  @SuppressWarnings("unchecked")
  private List<Result> convertResponses(
          final Iterable<? extends Command> commands,
          final Iterable<BloxCommand.CommandResponse> responses)
          throws WorkspaceReader.Exception
  {
    assert (responses != null);
    final List<Result> results = new ArrayList<Result>();
    final Iterator<? extends Command> it = commands.iterator();

    // Responses are matched to commands by position. This assumes the server answers in command
    // order, with no more responses than there are commands.
    for (BloxCommand.CommandResponse response : responses) {
      final Command command = it.next();
      if (response.hasException()) {
        final ProtoBufException.ExceptionContainer exception =
                response.getException();
        results.add(Result.failure(exception.getMessage()));
        // Responses after the first failing command are not converted. The result list can
        // therefore be shorter than the command list, and it ends with the failure.
        break;
      } else if (response.hasAddBlock()) {
        final BloxCommand.AddBlockResponse addRep =
                response.getAddBlock();
        final Result result;
        // A block that has problems carries them instead of a block name. Callers tell the two
        // cases apart by which form the result holds.
        if (addRep.hasProblems()) {
          result = Result.addBlock(addRep.getProblems());
        } else {
          result = Result.addBlock(addRep.getBlockName());
        }
        results.add(result);
      } else if (response.hasRemoveBlock()) {
        final BloxCommand.RemoveBlockResponse removeRep =
                response.getRemoveBlock();
        final Result result;
        if (removeRep.hasProblems()) {
          result = Result.removeBlock(removeRep.getProblems());
        } else {
          result = Result.removeBlock();
        }
        results.add(result);
      } else if (response.hasCompileBlock()) {
        final BloxCommand.CompileBlockResponse compileRep =
                response.getCompileBlock();
        // Bytecode and problems are independent optional fields. Either one, both, or neither may
        // be present.
        final Option<ByteString> optBytecode;
        if (compileRep.hasResult()) {
          optBytecode = Option.some(compileRep.getResult());
        } else {
          optBytecode = Option.none();
        }
        final Option<CommonProto.CompilationProblems> optProblems;
        if (compileRep.hasProblems()) {
          optProblems = Option.some(compileRep.getProblems());
        } else {
          optProblems = Option.none();
        }
        results.add(Result.compileBlock(optBytecode, optProblems));
      } else if (response.hasPredInfoBulk()) {
        final BloxCommand.GetPredicateInfoBulkResponse infoBulk =
                response.getPredInfoBulk();
        results.add(Result.getPredicateInfoBulk(infoBulk.getInfoList()));
      } else if (response.hasInstallLibrary()) {
        results.add(Result.addLibrary());
      } else if (response.hasExecInactive()) {
        final BloxCommand.ExecInactiveBlockResponse execInactiveRep =
                response.getExecInactive();

        // LinkedHashSet keeps the server's order and stores relations that are equal under
        // equals() only once.
        final Collection<Relation> relations = new LinkedHashSet<Relation>();
        for (final BloxCommand.Relation relation : execInactiveRep.getReturnLocalList()) {
          relations.add(convertRelation(relation));
        }
        results.add(Result.executeNamedBlock(relations));
      } else if (response.hasExec()) {
        final BloxCommand.ExecBlockResponse execRep =
                response.getExec();
        final Collection<Relation> relations = new LinkedHashSet<Relation>();
        for (final BloxCommand.Relation relation : execRep.getReturnLocalList()) {
          relations.add(convertRelation(relation));
        }
        final Result result;
        if (execRep.hasProblems()) {
          result = Result.executeBlock(Option.some(execRep.getProblems()), relations);
        } else {
          result = Result.executeBlock(Option.<CommonProto.CompilationProblems>none(), relations);
        }
        results.add(result);
      } else if (response.hasImportProtobuf()) {
        results.add(Result.protoImport());
      } else if (response.hasExportProtobuf()) {
        // Decoding needs the original command, because only its builder knows which message type
        // the exported bytes contain. An export response at any other position counts as a
        // mismatch.
        if (command instanceof Command.ProtoExport) {
          final Command.ProtoExport<?> exportCommand = (Command.ProtoExport<?>) command;
          final ByteString bytes = response.getExportProtobuf().getMessage();
          try {
            final AbstractMessage.Builder<?> builder = exportCommand.getBuilder();
            // The bytes are merged into the builder taken from the command, and that builder is
            // what the result carries.
            results.add(Result.protoExport((AbstractMessage.Builder) builder.mergeFrom(bytes)));
          } catch (InvalidProtocolBufferException ipbe) {
            // A payload that does not parse as the command's message type is reported as a
            // deserialization error rather than a communication error.
            throw new WorkspaceReader.Exception(WorkspaceErrorSort.PROTOCOL_DESERIALIZE,
                                                ipbe.getMessage());
          }
        } else {
          // An export response paired with any other command means the responses and commands are
          // out of step.
          throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                              "ConnectBlox command response did not match the"
                                              + " command requested.");
        }
      } else if (response.hasInstallProject()) {
        results.add(Result.addProject());
      } else if (response.hasProtoAddSpec()) {
        results.add(Result.addProtoSpec());
      } else if (response.hasUpdatePredicate()) {
        results.add(Result.updatePredicate());
      } else if (response.hasQueryPredicate()) {
        final Relation relation =
                convertRelation(response.getQueryPredicate().getRelation());
        results.add(Result.queryPredicate(relation));
      } else {
        // Any response kind not listed above stops the conversion instead of being skipped, so
        // positions cannot drift.
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                "Unexpected response " + response);
      }
    }
    return Collections.unmodifiableList(results);
  } /* end of convertResponses(Iterable, Iterable). */

  /**
   * Converts an {@link Command.AddBlock} {@link Command} into an {@link BloxCommand.AddBlock}
   * command.
   * @param addBlock the add block command to be converted.
   * @return the converted block.
   */
  private BloxCommand.AddBlock convertAddBlockCommand(Command.AddBlock addBlock)
          throws WorkspaceReader.Exception
  {
    assert (addBlock != null);
    final BloxCommand.AddBlock.Builder builder = BloxCommand.AddBlock.newBuilder();
    if (addBlock instanceof Command.AddSourceBlock) {
      final Command.AddSourceBlock sourceBlock = (Command.AddSourceBlock) addBlock;
      final Option<String> optName = sourceBlock.getName();
      // Source blocks are sent as LB text. Only they carry the active flag and an optional name.
      builder.setLanguage(BloxCommand.Language.LB);
      builder.setActive(sourceBlock.isActive());
      // The source text is sent as UTF-8 bytes.
      builder.setLogic(ByteString.copyFromUtf8(sourceBlock.getBlock()));
      if (optName.isSome()) {
        builder.setBlockName(optName.unwrap());
      }
      return builder.build();
    } else if (addBlock instanceof Command.AddCompiledBlock) {
      final Command.AddCompiledBlock compiledBlock = (Command.AddCompiledBlock) addBlock;
      // Compiled blocks are sent as LB0 with their bytes unchanged. No name or active flag is sent
      // for them.
      builder.setLanguage(BloxCommand.Language.LB0);
      builder.setLogic(compiledBlock.getBlock());
      return builder.build();
    }
    // Reached only for an AddBlock subtype other than source or compiled.
    throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
                                        "Unexpected AddBlock " + addBlock.getClass());
  } /* end of convertAddBlockCommand(Command.AddBlock). */

  /**
   * Converts an {@link Command.ExecuteBlock} {@link Command} into an {@link BloxCommand.ExecBlock}
   * command.
   * @param executeBlock the execute block command to be converted.
   * @return the converted block.
   */
  private BloxCommand.ExecBlock convertExecuteBlockCommand(Command.ExecuteBlock executeBlock)
          throws WorkspaceReader.Exception
  {
    assert (executeBlock != null);
    final BloxCommand.ExecBlock.Builder builder = BloxCommand.ExecBlock.newBuilder();
    // The return-local list is set before branching, so both source and compiled blocks carry it.
    builder.addAllReturnLocal(executeBlock.getReturnLocal());
    if (executeBlock instanceof Command.ExecuteSourceBlock) {
      final Command.ExecuteSourceBlock sourceBlock = (Command.ExecuteSourceBlock) executeBlock;
      builder.setLanguage(BloxCommand.Language.LB);
      builder.setLogic(ByteString.copyFromUtf8(sourceBlock.getBlock()));
      return builder.build();
    } else if (executeBlock instanceof Command.ExecuteCompiledBlock) {
      final Command.ExecuteCompiledBlock compiledBlock = (Command.ExecuteCompiledBlock) executeBlock;
      builder.setLanguage(BloxCommand.Language.LB0);
      builder.setLogic(compiledBlock.getBlock());
      return builder.build();
    }
    throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
                                        "Unexpected ExecuteBlock " + executeBlock.getClass());
  } /* end of convertExecuteBlockCommand(Command.ExecuteBlock). */

  /**
   * Converts an {@link Command.ExecuteNamedBlock} {@link Command} into an {@link BloxCommand.ExecInactiveBlock}
   * command.
   * @param executeNamedBlock the execute named block command to be converted.
   * @return the converted block.
   */
  private BloxCommand.ExecInactiveBlock convertExecuteNamedBlockCommand(Command.ExecuteNamedBlock executeNamedBlock)
  {
    assert (executeNamedBlock != null);
    final BloxCommand.ExecInactiveBlock.Builder builder = BloxCommand.ExecInactiveBlock.newBuilder();
    builder.setBlockName(executeNamedBlock.getName());
    builder.addAllReturnLocal(executeNamedBlock.getReturnLocal());
    return builder.build();
  } /* end of convertExecuteNamedBlockCommand(Command.ExecuteNamedBlock). */

  /**
   * Converts an {@link Command.RemoveBlock} {@link Command} into an {@link BloxCommand.RemoveBlock}
   * command.
   * @param removeBlock the remove block command to be converted.
   * @return the converted block.
   */
  private BloxCommand.RemoveBlock convertRemoveBlockCommand(Command.RemoveBlock removeBlock)
  {
    assert (removeBlock != null);
    final BloxCommand.RemoveBlock.Builder builder = BloxCommand.RemoveBlock.newBuilder();
    builder.addAllBlockName(removeBlock.getNames());
    return builder.build();
  } /* end of convertRemoveBlockCommand(Command.RemoveBlock). */


  /**
   * Converts an {@link Command.GetPredicateInfoBulk} {@link Command} into an
   * {@link BloxCommand.GetPredicateInfoBulk} command.
   * @param getInfos the get predicate info bulk command to be converted.
   * @return the converted command.
   */
  private BloxCommand.GetPredicateInfoBulk convertGetPredicateInfoBulk(Command.GetPredicateInfoBulk getInfos)
  {
    assert (getInfos != null);

    final BloxCommand.GetPredicateInfoBulk.Builder builder =
            BloxCommand.GetPredicateInfoBulk.newBuilder();
    // Requested names and omitted names use the same global-name wrapping. They differ only in
    // whether they are added to the predicate list or the omit list.
    for (final String name : getInfos.getNames()) {
      final BloxCommand.GlobalPredicateName.Builder globalBuilder = BloxCommand.GlobalPredicateName.newBuilder();
      globalBuilder.setQualifiedName(name);
      final BloxCommand.PredicateName.Builder nameBuilder = BloxCommand.PredicateName.newBuilder();
      nameBuilder.setGlobalName(globalBuilder);
      builder.addPredicate(nameBuilder);
    }
    for (final String name : getInfos.getOmitted()) {
      final BloxCommand.GlobalPredicateName.Builder globalBuilder = BloxCommand.GlobalPredicateName.newBuilder();
      globalBuilder.setQualifiedName(name);
      final BloxCommand.PredicateName.Builder nameBuilder = BloxCommand.PredicateName.newBuilder();
      nameBuilder.setGlobalName(globalBuilder);
      builder.addOmit(nameBuilder);
    }
    return builder.build();
  } /* end of convertGetPredicateInfoBulk(Command.GetPredicateInfoBulk). */

  /**
   * Converts an {@link Command.AddProtoSpec} {@link Command} into an
   * {@link BloxCommand.ProtoAddSpec} command.
   * @param addSpec the add proto spec command to be converted.
   * @return the converted command.
   */
  private BloxCommand.ProtoAddSpec convertAddProtoSpecCommand(Command.AddProtoSpec addSpec)
  {
    assert (addSpec != null);

    final BloxCommand.ProtoAddSpec.Builder builder =
            BloxCommand.ProtoAddSpec.newBuilder();
    builder.setName(addSpec.getProtocolName());
    // The descriptor is sent in its serialized form.
    builder.setDescriptorMsg(addSpec.getDescriptor().toByteString());
    return builder.build();
  } /* end of convertAddProtoSpecCommand(Command.AddProtoSpec). */

  /**
   * Converts an {@link Command.ProtoImport} {@link Command} into an
   * {@link BloxCommand.ImportProtoBuf} command.
   * @param protoImport the import proto command to be converted.
   * @return the converted command.
   */
  private BloxCommand.ImportProtoBuf convertProtoImportCommand(Command.ProtoImport protoImport)
  {
    assert (protoImport != null);

    final AbstractMessage message = protoImport.getMessage();
    final String typeName = message.getDescriptorForType().getFullName();
    final BloxCommand.ImportProtoBuf.Builder builder =
            BloxCommand.ImportProtoBuf.newBuilder();
    builder.setProtocol(protoImport.getProtocolName());
    builder.setTypeName(typeName);
    builder.setMessage(message.toByteString());
    return builder.build();
  } /* end of convertProtoImportCommand(Command.ProtoImport). */

  /**
   * Converts an {@link Command.ProtoExport} {@link Command} into an
   * {@link BloxCommand.ExportProtoBuf} command.
   * @param protoExport the export proto command to be converted.
   * @return the converted command.
   */
  private BloxCommand.ExportProtoBuf convertProtoExportCommand(Command.ProtoExport<?> protoExport)
  {
    assert (protoExport != null);

    final BloxCommand.ExportProtoBuf.Builder builder =
            BloxCommand.ExportProtoBuf.newBuilder();
    builder.setProtocol(protoExport.getProtocolName());
    // Only the protocol and the message type name are sent. The returned bytes are decoded with
    // this same builder in convertResponses.
    builder.setTypeName(protoExport.getBuilder().getDescriptorForType().getFullName());
    return builder.build();
  } /* end of convertProtoExportCommand(Command.ProtoExport). */

  /**
   * Converts an {@link Command.AddLibrary} {@link Command} into an
   * {@link BloxCommand.InstallLibrary} command.
   * @param addLibrary the add library command to be converted.
   * @return the converted command.
   */
  private BloxCommand.InstallLibrary convertAddLibraryCommand(Command.AddLibrary addLibrary)
  {
    assert (addLibrary != null);

    final BloxCommand.InstallLibrary.Builder builder = BloxCommand.InstallLibrary.newBuilder();
    builder.setName(addLibrary.getName());
    return builder.build();
  } /* end of convertAddLibraryCommand(Command.AddLibrary). */

  /**
   * Converts an {@link Command.AddProject} {@link Command} into an
   * {@link BloxCommand.InstallProject} command.
   * @param addProject the install project command to be converted.
   * @return the converted command.
   */
  private BloxCommand.InstallProject convertAddProjectCommand(Command.AddProject addProject)
  {
    assert (addProject != null);

    final BloxCommand.InstallProject.Builder builder = BloxCommand.InstallProject.newBuilder();
    builder.setProjDir(addProject.getDir().getAbsolutePath());
    builder.setCopy(addProject.copy());
    builder.setLibPath(addProject.getLibPath());
    builder.setRecurse(addProject.recurse());
    return builder.build();
  } /* end of convertAddProjectCommand(Command.AddProject). */

  /**
   * Converts an {@link Command.UpdatePredicate} {@link Command} to an
   * {@link BloxCommand.UpdatePredicate} message to be sent in an protobuf request.
   *
   * @param updatePredicate the update Predicate command to be converted.
   * @return the converted predicate.
   */
  private BloxCommand.UpdatePredicate convertUpdatePredicateCommand(
          final Command.UpdatePredicate updatePredicate)
          throws WorkspaceReader.Exception
  {
    assert (updatePredicate != null);

    final BloxCommand.UpdatePredicate.Builder builder = BloxCommand.UpdatePredicate.newBuilder();
    // An update always carries a delta, while a query sends one only when it is present.
    builder.setDelta(convertDelta(updatePredicate.getDelta()));
    final BloxCommand.GlobalPredicateName.Builder globBuilder =
                   BloxCommand.GlobalPredicateName.newBuilder();
    globBuilder.setQualifiedName(updatePredicate.getName());
    final BloxCommand.PredicateName.Builder predBuilder =
            BloxCommand.PredicateName.newBuilder();
    predBuilder.setGlobalName(globBuilder);
    builder.setPredicate(predBuilder.build());
    // The relation is converted column by column. An unsupported column type aborts the whole
    // command.
    builder.setRelation(convertRelation(updatePredicate.getRelation()));

    return builder.build();
  } /* end of convertUpdatePredicateCommand. */

  /**
   * Converts an {@link Command.QueryPredicate} {@link Command} to an
   * {@link BloxCommand.QueryPredicate} message to be sent in an protobuf request.
   *
   * @param queryPredicate the query predicate command to be converted.
   * @return the converted predicate.
   */
  private BloxCommand.QueryPredicate convertQueryPredicateCommand(
          final Command.QueryPredicate queryPredicate)
          throws WorkspaceReader.Exception
  {
    assert (queryPredicate != null);

    final BloxCommand.QueryPredicate.Builder builder = BloxCommand.QueryPredicate.newBuilder();
    final Option<Command.Delta> optDelta = queryPredicate.getDelta();
    if (optDelta.isSome()) {
      builder.setDelta(convertDelta(optDelta.unwrap()));
    }
    final BloxCommand.GlobalPredicateName.Builder globBuilder =
            BloxCommand.GlobalPredicateName.newBuilder();
    globBuilder.setQualifiedName(queryPredicate.getName());
    final BloxCommand.PredicateName.Builder predBuilder =
            BloxCommand.PredicateName.newBuilder();
    predBuilder.setGlobalName(globBuilder);
    builder.setPredicate(predBuilder.build());

    return builder.build();
  } /* end of convertQueryPredicateCommand. */

  /**
   * Converts a {@link Command.CompileBlock} {@link Command} to an
   * {@link BloxCommand.CompileBlock} message to be sent in an protobuf request.
   *
   * @param compileBlock the compile block command to be converted
   * @return the converted command.
   */
  private BloxCommand.CompileBlock convertCompileBlockCommand(
          final Command.CompileBlock compileBlock)
          throws WorkspaceReader.Exception
  {
    assert (compileBlock != null);

    final BloxCommand.CompileBlock.Builder builder =
            BloxCommand.CompileBlock.newBuilder();
    builder.setLogic(compileBlock.getLogic());

    final Option<String> optName = compileBlock.getName();
    if (optName.isSome()) {
      builder.setBlockName(optName.unwrap());
    }

    // The sort is passed through unchanged.
    builder.setSort(compileBlock.getSort());

    return builder.build();
  }

  /**
   * Obtain a  {@link ConnectBlox.Response} object from the responses within the
   * ConnectBloxSession, using the session timeout of this workspace.
   * This is meant to be a utility method, and should be called only on a
   * {@link Future} object for responses within the session.
   * @param repFuture The response {@link Future} container to be checked.
   * @return the response container containing the member inside the future, if
   * present.
   * @throws WorkspaceReader.Exception if there was an error obtaining the result from the
   * {@link Future}.
   */
  private ConnectBlox.Response handleResponseFuture(Future<ConnectBlox.Response> repFuture)
          throws WorkspaceReader.Exception
  {
    assert (repFuture != null);
    // Uses the workspace's timeout, which the builder fixed at construction.
    return handleResponseFuture(repFuture, _sessionTimeout);
  }

  /**
   * Obtain a {@link ConnectBlox.Response} object from the result of communicating
   * with the ConnectBloxSession, waiting at most <code>sessionTimeout</code>
   * seconds.
   * This is meant to be a utility method, and should be called only on a
   * {@link Future} object for responses within the session.
   * @param repFuture The response {@link Future} container to be checked.
   * @param sessionTimeout The time to wait for the repFuture in seconds.
   * @return the response if found.
   * @throws com.dalbelix.connect.WorkspaceReader.Exception if there was an error obtaining the result from the
   * {@link Future}.
   */
  private static ConnectBlox.Response handleResponseFuture(Future<ConnectBlox.Response> repFuture,
          int sessionTimeout) throws WorkspaceReader.Exception
  {
    assert (repFuture != null);

    assert (sessionTimeout > 0);

    try {
      // For example, the default of 3600 means a wait of one hour.
      return repFuture.get(sessionTimeout, TimeUnit.SECONDS);
    } catch (final CancellationException ce) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
                                          "ConnectBlox communication"
                                          + " canceled?");
    } catch (final ExecutionException ee) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                          "ConnectBlox session exception: "
                                          + ee.getMessage());
    } catch (final InterruptedException ie) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                          "ConnectBlox session interrupted.");
    } catch (final TimeoutException te) {
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.COMMUNICATION,
                                          "ConnectBlox session timed out.");
    }
  } /* end of handleResponseFuture(Future, int). */

  /**
   * Converts a {@link Command.Delta} to a {@link BloxCommand.DeltaModifier}
   * enum instance used in protobuf messages.
   */
  private static BloxCommand.DeltaModifier convertDelta(final Command.Delta delta)
          throws WorkspaceReader.Exception
  {
    // Switching on a null delta throws NullPointerException. The default case is reached only if
    // Command.Delta gains a value that is not mapped here.
    switch (delta) {
      case ASSERTIONS :
        return BloxCommand.DeltaModifier.ASSERTIONS;
      case RETRACTIONS :
        return BloxCommand.DeltaModifier.RETRACTIONS;
      case UPSERT :
        return BloxCommand.DeltaModifier.UPSERT;
      case FULL :
        return BloxCommand.DeltaModifier.FULL;
      default :
        throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
                "Unsupported delta modifier: " + delta.toString());
    }
  }

  /**
   * Converts a {@link Relation} to a {@link BloxCommand.Relation} instance for
   * use in protobuf messages.
   *
   * @param relation the relation of interest.
   * @return the converted relation.
   */
  private static BloxCommand.Relation convertRelation(final Relation relation)
          throws WorkspaceReader.Exception
  {
    assert (relation != null);

    final BloxCommand.Relation.Builder builder =
            BloxCommand.Relation.newBuilder();
    // The name is optional and is set only when present.
    final Option<String> optName = relation.getName();
    if (optName.isSome()) {
      builder.setName(optName.unwrap());
    }
    for (final Relation.Column column : relation.getColumns()) {
      builder.addColumn(convertColumn(column));
    }
    return builder.build();
  } /* end of convertRelation(Relation). */

  /**
   * Convert a protobuf relation into a {@link Workspace.Relation} instance.
   *
   * @param relation the protobuf relation
   * @return the converted relation
   */
  private static Relation convertRelation(BloxCommand.Relation relation)
          throws WorkspaceReader.Exception
  {
    assert (relation != null);
    // Presized to the column count, and the column order is kept.
    final List<Relation.Column> columns = new ArrayList<Relation.Column>(relation.getColumnCount());
    for (final BloxCommand.Column column : relation.getColumnList()) {
      columns.add(convertColumn(column));
    }
    final Option<String> optName;
    if (relation.hasName()) {
      optName = Option.some(relation.getName());
    } else {
      optName = Option.none();
    }
    return Relation.newInstance(optName, columns);
  } /* end of convertRelation(BloxCommand.Relation). */

  /**
   * Converts a protobuf {@link BloxCommand.Column} to a
   * {@link Workspace.Relation.Column} instance.
   *
   * @param column the column message
   * @return the converted column
   */
  private static Workspace.Relation.Column convertColumn(final BloxCommand.Column column)
          throws WorkspaceReader.Exception
  {
    assert (column != null);
    if (column.hasBoolColumn()) {
      final List<Boolean> values = column.getBoolColumn().getValuesList();
      final int size = values.size();
      final boolean[] rows = new boolean[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.BoolColumn.newInstance(rows);
    } else if (column.hasInt32Column()) {
      final List<Integer> values = column.getInt32Column().getValuesList();
      final int size = values.size();
      final int[] rows = new int[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.Int32Column.newInstance(rows);
    } else if (column.hasInt64Column()) {
      final List<Long> values = column.getInt64Column().getValuesList();
      final int size = values.size();
      final long[] rows = new long[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.Int64Column.newInstance(rows);
    } else if (column.hasStringColumn()) {
      final List<String> values = column.getStringColumn().getValuesList();
      // Strings need no unboxing, so the list is copied directly into an array.
      final String[] rows = values.toArray(new String[values.size()]);
      return Workspace.Relation.StringColumn.newInstance(rows);
    } else if (column.hasDatetimeColumn()) {
      // Datetime values arrive as int64 and are passed through unchanged.
      final List<Long> values = column.getDatetimeColumn().getValuesList();
      final int size = values.size();
      final long[] rows = new long[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.DateColumn.newInstance(rows);
    } else if (column.hasFloat32Column()) {
      final List<Float> values = column.getFloat32Column().getValuesList();
      final int size = values.size();
      final float[] rows = new float[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.FloatColumn.newInstance(rows);
    } else if (column.hasFloat64Column()) {
      final List<Double> values = column.getFloat64Column().getValuesList();
      final int size = values.size();
      final double[] rows = new double[size];
      for (int i = 0; i < size; ++i) {
        rows[i] = values.get(i);
      }
      return Workspace.Relation.DoubleColumn.newInstance(rows);
    } else if (column.hasDecimal64Column()) {
      // Decimal values are carried as strings in both directions, so no precision is lost in
      // conversion.
      final List<String> values = column.getDecimal64Column().getValuesList();
      final String[] rows = values.toArray(new String[values.size()]);
      return Workspace.Relation.Decimal64Column.newInstance(rows);
    } else if (column.hasDecimal128Column()) {
      final List<String> values = column.getDecimal128Column().getValuesList();
      final String[] rows = values.toArray(new String[values.size()]);
      return Workspace.Relation.Decimal128Column.newInstance(rows);
    } else if (column.hasUint32Column()) {
      // Mask of 2^32 - 1 (4294967295), used to read the signed 32-bit protobuf value as unsigned.
      // For example, a wire value of -1 becomes 4294967295, and 5 stays 5. Math.pow returns
      // 4294967296.0, which a double holds exactly, so the cast to long gives no rounding.
      long mask = (long) (Math.pow(2, 32)) - 1;
      final List<Integer> values = column.getUint32Column().getValuesList();
      final int size = values.size();
      final long[] rows = new long[size];
      for (int i = 0; i < size; ++i) {
        // Widening to long first sign-extends, so -1 becomes 0xFFFFFFFFFFFFFFFF. The mask then
        // keeps only the low 32 bits, which gives a value from 0 to 4294967295.
        rows[i] = values.get(i) & mask;
      }
      return Workspace.Relation.UInt32Column.newInstance(rows);
    } else if (column.hasUint64Column()) {
      // Mask of 2^64 - 1. Any uint64 above Long.MAX_VALUE arrives as a negative long and needs
      // BigInteger to be shown unsigned. For example, -1 becomes 18446744073709551615.
      BigInteger mask = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
      final List<Long> values = column.getUint64Column().getValuesList();
      final int size = values.size();
      final BigInteger[] rows = new BigInteger[size];
      for (int i = 0; i < size; ++i) {
        /* Reinterpret the signed 64-bit value as unsigned. */
        rows[i] = BigInteger.valueOf(values.get(i)).and(mask);
      }
      return Workspace.Relation.UInt64Column.newInstance(rows);
    } else if (column.hasEntityColumn()) {
      final BloxCommand.EntityColumn entityColumn = column.getEntityColumn();
      final Option<String> optName;
      if (entityColumn.hasName()) {
        optName = Option.some(entityColumn.getName());
      } else {
        optName = Option.none();
      }
      // The index and refmode values are columns themselves and are converted recursively. Either
      // one may be absent.
      final Option<Workspace.Relation.Column> optIndexColumn;
      if (entityColumn.hasIndexValues()) {
        optIndexColumn = Option.some(convertColumn(entityColumn.getIndexValues()));
      } else {
        optIndexColumn = Option.none();
      }
      final Option<Workspace.Relation.Column> optRefModeColumn;
      if (entityColumn.hasRefmodeValues()) {
        optRefModeColumn = Option.some(convertColumn(entityColumn.getRefmodeValues()));
      } else {
        optRefModeColumn = Option.none();
      }
      return Workspace.Relation.EntityColumn.newInstance(optName,
              optIndexColumn,
              optRefModeColumn);
    } else {
      // Reached when the message sets none of the column kinds listed above.
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
              "Unsupported column type " + column);
    }
  } /* end of convertColumn(BloxCommand.Column). */

  /**
   * Converts a {@link Workspace.Relation.Column} column
   * into a {@link BloxCommand.Column} message instance.
   * @param column the workspace column
   * @return the protobuf column
   */
  private static BloxCommand.Column convertColumn(final Workspace.Relation.Column column)
          throws WorkspaceReader.Exception
  {
    assert (column != null);

    final BloxCommand.Column.Builder builder = BloxCommand.Column.newBuilder();
    if (column instanceof Workspace.Relation.BoolColumn) {
      final Workspace.Relation.BoolColumn boolColumn = (Workspace.Relation.BoolColumn) column;
      final BloxCommand.BoolColumn.Builder columnBuilder =
              BloxCommand.BoolColumn.newBuilder();
      final int size = boolColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(boolColumn.getRow(i));
      }
      builder.setBoolColumn(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.Int32Column) {
      final Workspace.Relation.Int32Column intColumn = (Workspace.Relation.Int32Column) column;
      final BloxCommand.Int32Column.Builder columnBuilder =
              BloxCommand.Int32Column.newBuilder();
      final int size = intColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(intColumn.getRow(i));
      }
      builder.setInt32Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.Int64Column) {
      final Workspace.Relation.Int64Column intColumn = (Workspace.Relation.Int64Column) column;
      final BloxCommand.Int64Column.Builder columnBuilder =
              BloxCommand.Int64Column.newBuilder();
      final int size = intColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(intColumn.getRow(i));
      }
      builder.setInt64Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.StringColumn) {
      final Workspace.Relation.StringColumn stringColumn = (Workspace.Relation.StringColumn) column;
      final BloxCommand.StringColumn.Builder columnBuilder =
              BloxCommand.StringColumn.newBuilder();
      final int size = stringColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(stringColumn.getRow(i));
      }
      builder.setStringColumn(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.DateColumn) {
      final Workspace.Relation.DateColumn dateColumn = (Workspace.Relation.DateColumn) column;
      final BloxCommand.DateTimeColumn.Builder columnBuilder =
              BloxCommand.DateTimeColumn.newBuilder();
      final int size = dateColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(dateColumn.getRow(i));
      }
      builder.setDatetimeColumn(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.Decimal64Column) {
      final Workspace.Relation.Decimal64Column decimalColumn = (Workspace.Relation.Decimal64Column) column;
      final BloxCommand.Decimal64Column.Builder columnBuilder =
              BloxCommand.Decimal64Column.newBuilder();
      final int size = decimalColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(decimalColumn.getRow(i));
      }
      builder.setDecimal64Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.Decimal128Column) {
      final Workspace.Relation.Decimal128Column decimalColumn = (Workspace.Relation.Decimal128Column) column;
      final BloxCommand.Decimal128Column.Builder columnBuilder =
              BloxCommand.Decimal128Column.newBuilder();
      final int size = decimalColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(decimalColumn.getRow(i));
      }
      builder.setDecimal128Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.FloatColumn) {
      final Workspace.Relation.FloatColumn floatColumn = (Workspace.Relation.FloatColumn) column;
      final BloxCommand.Float32Column.Builder columnBuilder =
              BloxCommand.Float32Column.newBuilder();
      final int size = floatColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(floatColumn.getRow(i));
      }
      builder.setFloat32Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.DoubleColumn) {
      final Workspace.Relation.DoubleColumn doubleColumn = (Workspace.Relation.DoubleColumn) column;
      final BloxCommand.Float64Column.Builder columnBuilder =
              BloxCommand.Float64Column.newBuilder();
      final int size = doubleColumn.size();
      for (int i = 0; i < size; ++i) {
        columnBuilder.addValues(doubleColumn.getRow(i));
      }
      builder.setFloat64Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.UInt32Column) {
      final Workspace.Relation.UInt32Column uintColumn = (Workspace.Relation.UInt32Column) column;
      final BloxCommand.UInt32Column.Builder columnBuilder =
              BloxCommand.UInt32Column.newBuilder();
      final int size = uintColumn.size();
      for (int i = 0; i < size; ++i) {
        // The narrowing cast keeps only the low 32 bits, which is the inverse of the mask used
        // when reading. For example, 4294967295 goes on the wire as -1 and reads back as
        // 4294967295. Values at or above 2^32 lose their high bits.
        columnBuilder.addValues((int) uintColumn.getRow(i));
      }
      builder.setUint32Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.UInt64Column) {
      final Workspace.Relation.UInt64Column uintColumn = (Workspace.Relation.UInt64Column) column;
      final BloxCommand.UInt64Column.Builder columnBuilder =
              BloxCommand.UInt64Column.newBuilder();
      final int size = uintColumn.size();
      for (int i = 0; i < size; ++i) {
        // longValue() keeps the low 64 bits, so 2^64 - 1 is sent as -1. The reader's 64-bit mask
        // turns it back into the unsigned value.
        columnBuilder.addValues(uintColumn.getRow(i).longValue());
      }
      builder.setUint64Column(columnBuilder.build());
    } else if (column instanceof Workspace.Relation.EntityColumn) {
      // Mirror of the read side. The name and the two nested columns are each optional, and nested
      // columns are converted recursively.
      final Workspace.Relation.EntityColumn entityColumn = (Workspace.Relation.EntityColumn) column;
      final BloxCommand.EntityColumn.Builder columnBuilder =
              BloxCommand.EntityColumn.newBuilder();
      final Option<String> optName = entityColumn.getName();
      final Option<Workspace.Relation.Column> optIndex = entityColumn.getIndexColumn();
      final Option<Workspace.Relation.Column> optRefMode = entityColumn.getRefModeColumn();
      if (optName.isSome()) {
        columnBuilder.setName(optName.unwrap());
      }
      if (optIndex.isSome()) {
        columnBuilder.setIndexValues(convertColumn(optIndex.unwrap()));
      }
      if (optRefMode.isSome()) {
        columnBuilder.setRefmodeValues(convertColumn(optRefMode.unwrap()));
      }
      builder.setEntityColumn(columnBuilder.build());
    } else {
      // Column subclasses not listed here abort the conversion.
      throw new WorkspaceReader.Exception(WorkspaceReader.ReaderErrorSort.UNKNOWN,
              "Unsupported column type " + column.getClass().getName());
    }
    return builder.build();
  } /* end of convertColumn(Workspace.Relation.Column). */

  /**
   * Method used to add in the log level to the current
   * {@link ConnectBlox.Request.Builder}.  If there is no log level, this method
   * does nothing.
   * @param builder the current ConnectBlox Request builder
   */
  private void setRequestLogLevel(ConnectBlox.Request.Builder builder)
  {
    assert (builder != null);
    setRequestLogLevel(_optLogLevel, builder);
  }

  /**
   * Write the log from the ConnectBlox response <code>response</code> into
   * this object's log stream, if any, otherwise skip the writing.
   * @param response the ConnectBlox response whose log is written
   * @throws WorkspaceReader.Exception if the log cannot be written
   */
  private void writeLog(ConnectBlox.Response response)
          throws WorkspaceReader.Exception
  {
    assert (response != null);
    writeLog(_optLogStream, response);
  }

  /**
   * Close any open log file.
   * @throws WorkspaceReader.Exception if the log cannot be closed
   */
  private void closeLog()
          throws WorkspaceReader.Exception
  {
    closeLog(_optLogStream);
  }

  /**
   * Method used to add in the log level to the current
   * {@link ConnectBlox.Request.Builder}.  If there is no log level, this method
   * does nothing.
   * @param optLogLevel the log level to set
   * @param builder the current ConnectBlox Request builder
   */
  private static void setRequestLogLevel(Option<String> optLogLevel,
          ConnectBlox.Request.Builder builder)
  {
    // Both arguments must be non-null. None means the request carries no log settings.
    assert (optLogLevel != null);
    assert (builder != null);
    if (optLogLevel.isSome()) {
      builder.setLogLevel(optLogLevel.unwrap());
      // Whenever a level is set, the server is asked to return its log. writeLog reads that log
      // from the compressed-log field.
      builder.setReturnLog(true);
    }
  }

  /**
   * Decompress the log carried by the response and write it to the log
   * stream, if any.
   */
  private static void writeLog(Option<OutputStream> optLogStream,
          ConnectBlox.Response response)
          throws WorkspaceReader.Exception
  {
    assert (optLogStream != null);
    assert (response != null);

    // With no stream the response log is ignored. That is the case whenever no log file was
    // configured.
    if (optLogStream.isSome()) {
      final OutputStream out = optLogStream.unwrap();
      try {
        final GZIPInputStream gzipInputStream =
                new GZIPInputStream(
                        new ByteArrayInputStream(response.getCompressedLog().toByteArray()));
        // The log is inflated in chunks of 100 bytes. read() returns -1 only at the end of the
        // gzip data, and a return of 0 simply loops again.
        byte[] bytes = new byte[100];
        int result;
        do {
          result = gzipInputStream.read(bytes, 0, bytes.length);
          if (result != -1) {
            out.write(bytes, 0, result);
          }
        } while (result != -1);
      } catch (IOException ioe) {
        // Both a bad gzip payload and a failed write are reported as a LOG error.
        throw new WorkspaceReader.Exception(ConnectBloxErrorSort.LOG,
                ioe.getMessage());
      }
    }
  }

  /**
   * With None this does nothing, so callers need not check first. A failure to close the stream is
   * reported as a LOG error.
   */
  private static void closeLog(Option<OutputStream> optLogStream)
          throws WorkspaceReader.Exception
  {
    try {
      if (optLogStream.isSome()) {
        optLogStream.unwrap().close();
      }
    } catch (IOException ioe) {
      throw new WorkspaceReader.Exception(ConnectBloxErrorSort.LOG,
              ioe.getMessage());
    }
  }
} /* end of class ConnectBloxWorkspace. */
