/*
 * Forwards each framed request from a socket to every session in a list, waits for all answers,
 * reports on stderr when any answer differs from the first, and sends the first session's answer
 * back framed with the request's id. The 8-byte header and the payload are read with blocking
 * `readNBytes` on a buffered stream. The loop ends on a clean end of stream, a short header or
 * payload, a negative size or any caught exception. The `finally` block then closes the socket and
 * every session.
 */
package com.dalbelix.connect.debugproxy;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.connect.ConnectBloxSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final
class ConnectBloxMultiplexingProxy<REQ extends Message, RES extends Message> implements Runnable
{
    /**
     * The list must be non-empty, since the first response is taken with `iterator().next()`; list
     * order decides which session's answer is returned.
     */
    final List<ConnectBloxSession<REQ, RES>> _sessions;
    final Message.Builder _requestBuilder;
    final Socket _socket;

    private ConnectBloxMultiplexingProxy(List<ConnectBloxSession<REQ, RES>> sessions,
                                         Message.Builder requestBuilder,
                                         Socket socket)
    {
        assert null != sessions;
        assert null != requestBuilder;
        // Calling `isClosed` also requires the socket to be non-null.
        assert !socket.isClosed();
        _sessions = sessions;
        _requestBuilder = requestBuilder;
        _socket = socket;
    }

    public static <
        REQ extends Message, RES extends Message
    > ConnectBloxMultiplexingProxy<REQ, RES> newInstance(List<ConnectBloxSession<REQ, RES>> sessions,
                                                         Message.Builder requestBuilder,
                                                         Socket socket)
    {
        assert null != sessions;
        assert null != requestBuilder;
        assert !socket.isClosed();
        return new ConnectBloxMultiplexingProxy<REQ, RES>(sessions, requestBuilder, socket);
    }

    public void run()
    {
        try
        {
            InputStream inSocket = new BufferedInputStream(_socket.getInputStream());
            OutputStream outSocket = new BufferedOutputStream(_socket.getOutputStream());
            while(!_socket.isClosed())
            {
                ByteBuffer headerBuffer = ByteBuffer.allocate(8);
                // `readNBytes` blocks until 8 bytes arrive or the stream ends; 0 means the peer
                // closed between messages.
                int headerBytes = inSocket.readNBytes(headerBuffer.array(), 0, 8);
                if (headerBytes == 0)
                    break;
                else if (headerBytes != 8)
                {
                    System.err.println("ERROR: only able to read " +
                                       headerBytes + " of request header.");
                    break;
                }

                // The array was filled directly, so the position is still 0; `getInt` decodes id
                // then size, big-endian.
                headerBuffer.clear();
                int id = headerBuffer.getInt();
                int size = headerBuffer.getInt();
                if (size < 0)
                {
                    System.err.println("ERROR: invalid request size " +
                                       size + ".");
                    break;
                }

                ByteBuffer messageBuffer = ByteBuffer.allocate(size);
                // Fewer than `size` bytes means the stream ended mid-payload.
                int messageBytes = inSocket.readNBytes(messageBuffer.array(), 0, size);
                if (messageBytes != size)
                {
                    System.err.println("ERROR: only able to read " +
                                       messageBytes + " of " + size +
                                       " in payload.");
                    break;
                }

                byte[] bytes = new byte[size];
                // The position is still 0 here, so `get` copies the whole payload.
                messageBuffer.get(bytes);
                // Cleared so fields from the previous request are not merged in.
                _requestBuilder.clear();
                REQ request = (REQ) _requestBuilder.mergeFrom(bytes).build();

                // Send the same request to every session, then compare their answers.
                List<Future<RES>> futures = new ArrayList<Future<RES>>(_sessions.size());
                // Every call is issued before waiting on any future, so no session waits on
                // another's answer.
                for(ConnectBloxSession<REQ, RES> session: _sessions)
                {
                    Future<RES> future = session.call(request);
                    futures.add(future);
                }

                List<RES> responses = new ArrayList<RES>(_sessions.size());
                for(Future<RES> future: futures)
                {
                    // Waits in list order; one failing session ends the whole proxy through
                    // `ExecutionException`.
                    RES response = future.get();
                    responses.add(response);
                }
                RES initialResponse = responses.iterator().next();
                for(RES response: responses)
                {
                    // Message `equals` compares field values. The full listing is printed once per
                    // differing response: with 3 sessions where 2 differ from the first, it
                    // appears twice.
                    if (!response.equals(initialResponse))
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Response mismatches:");
                        sb.append("\n\n");
                        for (RES tmpResponse: responses)
                        {
                            sb.append(tmpResponse.toString());
                            sb.append('\n');
                        }

                        System.err.println(sb.toString());
                    }
                }

                // The header buffer is reused to build the reply header: the same id, then the
                // size of the first response.
                headerBuffer.clear();
                headerBuffer.putInt(id);
                headerBuffer.putInt(initialResponse.getSerializedSize());

                headerBuffer.clear();
                outSocket.write(headerBuffer.array(), 0, 8);
                outSocket.write(initialResponse.toByteArray());
                // `BufferedOutputStream` holds the bytes until flushed; without this the client
                // could wait forever for its reply.
                outSocket.flush();
            }
        }
        catch(InterruptedException ie)
        {
            System.err.println("ERROR: " + ie.getMessage());
        }
        catch(ExecutionException ee)
        {
            System.err.println("ERROR: " + ee.getMessage());
        }
        catch(ProtoBufSession.Exception cbse)
        {
            System.err.println("ConnectBlox " + cbse.errorSort() +
                               " ERROR: " + cbse.getMessage());
        }
        catch(InvalidProtocolBufferException ipbe)
        {
            System.err.println("Invalid protocol buffer ERROR: " + ipbe.getMessage());
        }
        catch(IOException ioe)
        {
            System.err.println("I/O ERROR: " + ioe.getMessage());
        }
        finally
        {
            try
            {
                // The socket is closed first, then each session in list order.
                _socket.close();
                for(ConnectBloxSession<REQ, RES> session: _sessions)
                    session.close();
            }
            catch(IOException ioe)
            {
                System.err.println("ERROR: problem closing the socket!");
            }
            catch(ProtoBufSession.Exception cbse)
            {
                System.err.println("ConnectBlox " + cbse.errorSort() +
                                   " ERROR: " + cbse.getMessage());
            }
        }
    }
}
