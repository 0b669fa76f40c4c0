package com.dalbelix.connect;

import com.dalbelix.common.Option;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * An <CODE>WorkspaceReader</CODE> is an interface that supports 
 * the reading of a workspace.
 */
public interface WorkspaceReader
{
  /**
   * Sorts of errors associated with reading workspaces. 
   */
  public enum ReaderErrorSort
    implements ErrorSort
  {
    /**
     * Occurs when a reader operation was attempted on a closed workspace.
     */
    NOT_OPEN,
    /**
     * Occurs when the version number could not be acquired.
     */
    VERSION,
    /**
     * Occurs when predicate info could not be acquired.
     */
    PREDICATE_INFO,
    /**
     * Occurs when the workspace filesystem path could not be acquired.
     */
    WORKSPACE_PATH,
    /**
     * Occurs when a communication error occurs for a remote workspace reader.
     */
    COMMUNICATION,
    /**
     * An unknown reader exception occurred.
     */
    UNKNOWN,
  }
  /**
   * Exception associated with a &lt;WorkspaceReader&gt;.
   */
  public static
  class Exception
  extends java.lang.Exception
  {
    /**
     * Never null when assertions are enabled; identifies which failure occurred.
     */
    private final ErrorSort _sort;

    /**
     * Without a message, getMessage() returns null, so callers should rely on errorSort().
     */
    public Exception(ErrorSort sort)
    {
      assert sort != null;
      _sort = sort;
    }

    /**
     * Both sort and message are required; only assertions enforce this.
     */
    public Exception(ErrorSort sort
             ,String message)
    {
      super(message);
      assert sort != null;
      assert message != null;
      _sort = sort;
    }

    /**
     * Returns the semantics of this exception as an instance of an 
     * implementor of the &lt;ErrorSort&gt; interface. Valid classes 
     * for this method are defined for each kind of reader.
     */
    public ErrorSort errorSort()
    {
      // The returned value may be any ErrorSort, not only ReaderErrorSort, so callers should check
      // its type before casting.
      return _sort;
    }
  }

  /**
   * Returns the version number associated with this workspace reader 
   * instance.
   *
   * @throws Exception with error sort <CODE>NOT_OPEN</CODE> if 
   * this workspace reader is closed, or <CODE>VERSION</CODE>
   * if the version number could not be acquired.
   */
  public
  VersionNumber getVersion()
  throws Exception;

  /**
   * Returns the meta information associated with each predicate in 
   * the argument collection of predicate names.
   *
   * @throws Exception with error sort <CODE>NOT_OPEN</CODE> if 
   * this workspace reader is closed, or <CODE>PREDICATE_INFO</CODE>
   * if any of the predicates couldn't be found.
   */
  public
  Map<String,CommonProto.PredicateInfo> getPredicates(Collection<String> predicateNames)
  throws Exception;

  /**
   * Returns the filesystem path representation for the underlying 
   * workspace.
   *
   * @throws Exception.
   */
  public
  Option<File> getWorkspacePath()
  throws Exception;

  /**
   * Returns <CODE>true</CODE> if this workspace reader is open. This 
   * method never throws an exception.
   */
  public
  boolean isOpen();

  /**
   * Attempts to close this workspace. A close may throw an exception.  
   *
   * @throws Exception.
   */
  public
  void close()
  throws Exception;

  /**
   * The sort of an error signaled by a workspace reader.
   */
  public
  interface ErrorSort
  {
    /**
     * An enum implementing this interface supplies name() through Enum, so no enum code is needed
     * and errors can be reported by constant name.
     */
    String name();
  }
}
