/*
 * Relays framed protobuf requests from a connected socket channel to one session and sends each
 * answer back framed with the request's id, writing each request, and optionally each response, as
 * text to files. `run` loops while the channel is open: it reads a 4-byte id, a 4-byte size and
 * the payload through the private `read` helper, parses the payload with the shared builder, then
 * blocks on the session's future before answering. A short read, a negative size or any caught
 * exception ends the loop. The `finally` block closes the channel, the session and the log files.
 */
package com.dalbelix.connect.debugproxy;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.connect.ConnectBloxSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final
class ConnectBloxLoggingProxy<REQ extends Message, RES extends Message> implements Runnable
{
    final ConnectBloxSession<REQ, RES> _session;
    /**
     * Cleared and reused for every incoming message, so one builder serves the whole connection.
     */
    final Message.Builder _requestBuilder;
    final SocketChannel _socketChannel;
    final File _requestFile;
    /**
     * When empty, responses are relayed but not logged.
     */
    final Optional<File> _optResponseFile;

    /**
     * Callers go through `newInstance`; the asserts only run when assertions are enabled with -ea.
     */
    private ConnectBloxLoggingProxy(ConnectBloxSession<REQ, RES> session,
                                    Message.Builder requestBuilder,
                                    File requestFile,
                                    Optional<File> optResponseFile,
                                    SocketChannel socketChannel)
    {
        assert null != session;
        assert session.isActive();
        assert null != requestBuilder;
        assert null != requestFile;
        assert null != optResponseFile;
        assert null != socketChannel;
        assert socketChannel.isConnected();
        _session = session;
        _requestBuilder = requestBuilder;
        _requestFile = requestFile;
        _optResponseFile = optResponseFile;
        _socketChannel = socketChannel;
    }

    /**
     * Preconditions: the session must be active and the channel connected; only the asserts check
     * this.
     */
    public static <
        REQ extends Message, RES extends Message
    > ConnectBloxLoggingProxy<REQ, RES> newInstance(
            ConnectBloxSession<REQ, RES> session,
            Message.Builder requestBuilder,
            File requestFile,
            Optional<File> optResponseFile,
            SocketChannel socketChannel)
    {
        assert null != session;
        assert session.isActive();
        assert null != requestBuilder;
        assert null != requestFile;
        assert null != optResponseFile;
        assert null != socketChannel;
        assert socketChannel.isConnected();
        return new ConnectBloxLoggingProxy<REQ, RES>(session,
                                                     requestBuilder,
                                                     requestFile,
                                                     optResponseFile,
                                                     socketChannel);
    }

    public void run()
    {
        OutputStream outRequest = null;
        Optional<OutputStream> optOutResponse = Optional.<OutputStream>empty();
        try
        {
            // Append is false, so an existing log file is truncated and each run starts a fresh
            // log.
            outRequest = new FileOutputStream(_requestFile, false);
            if(_optResponseFile.isPresent())
                optOutResponse = Optional.<OutputStream>of(new FileOutputStream(_optResponseFile.get(), false));
            else
                optOutResponse = Optional.<OutputStream>empty();

            // Each message on the wire: 4-byte request id, 4-byte payload size, payload.
            while(_socketChannel.isOpen())
            {
                // One 4-byte buffer serves for both the id and the size; `ByteBuffer` reads ints
                // big-endian by default.
                ByteBuffer headerBuffer = ByteBuffer.allocate(4);
                int idBytes = read(headerBuffer, 4);
                // -1 means the peer closed cleanly between messages, so the loop ends without an
                // error message.
                if (idBytes == -1)
                    break;
                else if (idBytes != 4)
                {
                    System.err.println("ERROR: only able to read " +
                                       idBytes + " of request id.");
                    break;
                }

                // `read` left the position at 4; `clear` rewinds it to 0 so `getInt` decodes the
                // bytes just received.
                headerBuffer.clear();
                int id = headerBuffer.getInt();

                // Rewinds again so the size bytes overwrite the id bytes from position 0.
                headerBuffer.clear();
                int sizeBytes = read(headerBuffer, 4);
                if (sizeBytes == -1)
                    break;
                else if (sizeBytes != 4)
                {
                    System.err.println("ERROR: only able to read " +
                                       sizeBytes + " of request size.");
                    break;
                }

                headerBuffer.clear();
                int size = headerBuffer.getInt();
                // A negative size would make `ByteBuffer.allocate` throw, so it is rejected here.
                if (size < 0)
                {
                    System.err.println("ERROR: invalid request size " +
                                       size + ".");
                    break;
                }

                ByteBuffer messageBuffer = ByteBuffer.allocate(size);
                // A size of 0 reads nothing and returns 0, so an empty payload passes this check.
                int messageBytes = read(messageBuffer, size);
                if (messageBytes != size)
                {
                    System.err.println("ERROR: only able to read " +
                                       messageBytes + " of " + size +
                                       " in payload.");
                    break;
                }

                // Rewinds the buffer so `get` copies the payload from its first byte.
                messageBuffer.clear();
                byte[] bytes = new byte[size];
                messageBuffer.get(bytes);
                // Without this, fields from the previous request would be merged into the new one.
                _requestBuilder.clear();
                REQ request = (REQ) _requestBuilder.mergeFrom(bytes).build();
                // `getBytes` uses the platform default charset; each request is logged as text
                // followed by a newline.
                outRequest.write(request.toString().getBytes());
                outRequest.write("\n".getBytes());

                Future<RES> resFuture = _session.call(request);
                // Blocking here handles one request at a time, so replies go out in the order
                // requests arrived.
                RES response = resFuture.get();
                if(optOutResponse.isPresent())
                {
                    OutputStream outResponse = optOutResponse.get();
                    outResponse.write(response.toString().getBytes());
                    outResponse.write("\n".getBytes());
                }

                int responseSize = response.getSerializedSize();
                // Reply frame: id, size, payload; for example, a 10-byte response gives an 18-byte
                // buffer.
                ByteBuffer responseBuffer = ByteBuffer.allocate(8 + responseSize);
                responseBuffer.putInt(id);
                responseBuffer.putInt(responseSize);
                responseBuffer.put(response.toByteArray());

                // After the puts the position sits at the end; `clear` sets it to 0 and the limit
                // to capacity, which is exactly 8 + `responseSize`.
                responseBuffer.clear();
                _socketChannel.write(responseBuffer);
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
                // The channel is closed before the session and the log files.
                _socketChannel.close();
                _session.close();
                if(null != outRequest)
                    outRequest.close();
                if(optOutResponse.isPresent())
                    optOutResponse.get().close();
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

    // Reads until bytesToRead bytes arrive, the stream ends, or the time limit passes.
    // Returns -1 only if the stream ended before any byte was read.
    private int read(ByteBuffer buffer, int bytesToRead)
        throws IOException
    {
        assert null != buffer : "buffer argument is null";
        assert bytesToRead >= 0 : "trying to read " + bytesToRead + " bytes";

        // The 10000 ms limit is checked only between `read` calls, so a single blocking read is
        // not cut short.
        final long startReadTime = System.currentTimeMillis();
        final long millisReadingLimit = 10000;
        long millisReading = 0;
        int bytesRead = 0;
        // Callers size the buffer to exactly `bytesToRead`, so a read never takes bytes belonging
        // to the next field.
        while((bytesRead < bytesToRead) && (millisReading < millisReadingLimit))
        {
            int read = _socketChannel.read(buffer);
            if(-1 == read)
                return bytesRead == 0 ? -1 : bytesRead;
            // A channel read can return 0; the loop then tries again until the time limit passes.
            bytesRead += read;
            millisReading = System.currentTimeMillis() - startReadTime;
        }

        return bytesRead;
    }
}
