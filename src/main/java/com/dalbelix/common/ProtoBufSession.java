package com.dalbelix.common;

import com.google.protobuf.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * A session that sends protobuf requests over a socket and hands back their responses. Each
 * message, in both directions, is a 4-byte big-endian request id, a 4-byte big-endian payload
 * size and the serialized message; a response carries the id of its request. A daemon thread
 * reads the responses and completes the future of the request with the same id.
 */
public
class ProtoBufSession<REQ extends Message,RES extends Message>
{
  private final Socket _socket;
  private final OutputStream _out;
  private final Message.Builder _responseBuilder;
  private final Map<Integer,CompletableFuture<RES>> _pending = new ConcurrentHashMap<>();
  private volatile boolean _active = true;
  private int _nextId = 0;

  public ProtoBufSession(Socket socket, Message.Builder responseBuilder)
  throws Exception
  {
    assert socket != null;
    assert responseBuilder != null;
    _socket = socket;
    _responseBuilder = responseBuilder;
    final DataInputStream in;
    try {
      in = new DataInputStream(socket.getInputStream());
      _out = socket.getOutputStream();
    } catch (IOException ioe) {
      throw newException(ProtoBufErrorSort.CONNECTION_LOST, ioe.getMessage());
    }
    Thread reader = new Thread(() -> readResponses(in), "ProtoBufSession reader");
    reader.setDaemon(true);
    reader.start();
  }

  /**
   * Sends the request under a new id; the future completes with its response, or with a
   * ProtoBufSession.Exception when the session is closed or its connection lost first.
   */
  public Future<RES> call(REQ request)
  throws Exception
  {
    byte[] payload = request.toByteArray();
    CompletableFuture<RES> future = new CompletableFuture<>();
    synchronized (_out) {
      if (!_active) {
        throw newException(ProtoBufErrorSort.CLOSED, "The session is closed.");
      }
      int id = _nextId++;
      _pending.put(id, future);
      ByteBuffer frame = ByteBuffer.allocate(8 + payload.length);
      frame.putInt(id).putInt(payload.length).put(payload);
      try {
        _out.write(frame.array());
        _out.flush();
      } catch (IOException ioe) {
        _pending.remove(id);
        end(ProtoBufErrorSort.CONNECTION_LOST, ioe.getMessage());
        throw newException(ProtoBufErrorSort.CONNECTION_LOST, ioe.getMessage());
      }
    }
    return future;
  }

  /**
   * Closes the connection; every call still waiting fails with a CLOSED exception.
   */
  public void close()
  throws Exception
  {
    end(ProtoBufErrorSort.CLOSED, "The session was closed.");
  }

  public boolean isActive()
  {
    return _active;
  }

  public static Exception newException(ErrorSort sort, String message)
  {
    return new Exception(sort, message);
  }

  @SuppressWarnings("unchecked")
  private void readResponses(DataInputStream in)
  {
    try {
      while (true) {
        int id = in.readInt();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        _responseBuilder.clear();
        RES response = (RES) _responseBuilder.mergeFrom(payload).build();
        CompletableFuture<RES> future = _pending.remove(id);
        if (future != null) {
          future.complete(response);
        }
      }
    } catch (IOException ioe) {
      end(ProtoBufErrorSort.CONNECTION_LOST, "The connection was lost: " + ioe.getMessage());
    }
  }

  private void end(ErrorSort sort, String message)
  {
    synchronized (_out) {
      if (!_active) {
        return;
      }
      _active = false;
    }
    try {
      _socket.close();
    } catch (IOException ioe) {
      // the session ends all the same
    }
    for (Integer id : _pending.keySet()) {
      CompletableFuture<RES> future = _pending.remove(id);
      if (future != null) {
        future.completeExceptionally(newException(sort, message));
      }
    }
  }

  /**
   * The sort of an error signaled by a session.
   */
  public interface ErrorSort
  {
    String name();
  }

  /**
   * Errors of the session itself.
   */
  public enum ProtoBufErrorSort
    implements ErrorSort
  {
    /**
     * The session was closed.
     */
    CLOSED,
    /**
     * The connection failed or the other end closed it.
     */
    CONNECTION_LOST,
  }

  /**
   * An error signaled by a session, of a sort given by errorSort().
   */
  public static
  class Exception
  extends java.lang.Exception
  {
    private final ErrorSort _sort;

    Exception(ErrorSort sort, String message)
    {
      super(message);
      assert sort != null;
      _sort = sort;
    }

    public ErrorSort errorSort()
    {
      return _sort;
    }
  }
}
