/*
 * Tests ProtoBufSession against a local ServerSocket acting as the peer. One test writes framed
 * responses by hand to check that replies are routed by request id. The other checks that close()
 * and a dropped connection fail pending futures with the matching error sort and leave the session
 * inactive. Futures are awaited with a ten-second limit, so a response that never arrives fails
 * the test instead of hanging it.
 */
package com.dalbelix.common;

import com.dalbelix.connect.ConnectBlox;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class ProtoBufSessionTest
{
  /**
   * Builds a request with only its name set; the peer echoes that name back inside the response,
   * which is how each answer is tied to its call.
   */
  private static ConnectBlox.GetWorkSpacePath request(String name)
  {
    return ConnectBlox.GetWorkSpacePath.newBuilder().setName(name).build();
  }

  /**
   * Passes only if the future fails within ten seconds with a ProtoBufSession.Exception of the
   * given sort; a normal completion fails the assertion and a timeout propagates as
   * TimeoutException.
   */
  private static void assertFails(Future<?> future, ProtoBufSession.ProtoBufErrorSort sort)
  throws Exception
  {
    try {
      future.get(10, TimeUnit.SECONDS);
      Assert.fail("the call did not fail");
    } catch (ExecutionException ee) {
      Assert.assertTrue(ee.getCause() instanceof ProtoBufSession.Exception);
      Assert.assertEquals(sort, ((ProtoBufSession.Exception) ee.getCause()).errorSort());
    }
  }

  @Test
  public void responsesGoToTheCallsWithTheirIds()
  throws Exception
  {
    // Port 0 lets the system pick a free port, so parallel runs do not clash.
    try (ServerSocket server = new ServerSocket(0)) {
      Socket client = new Socket("localhost", server.getLocalPort());
      ProtoBufSession<ConnectBlox.GetWorkSpacePath,ConnectBlox.GetWorkSpacePathResponse> session =
        new ProtoBufSession<>(client, ConnectBlox.GetWorkSpacePathResponse.newBuilder());
      // Both calls go out before accept(); the client socket is already connected, so the frames
      // wait in the peer's receive buffer.
      Future<ConnectBlox.GetWorkSpacePathResponse> first = session.call(request("a"));
      Future<ConnectBlox.GetWorkSpacePathResponse> second = session.call(request("b"));
      try (Socket peer = server.accept()) {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        int[] ids = new int[2];
        String[] names = new String[2];
        // Reads each frame as the session writes it: id, payload size, then payload.
        for (int i = 0; i < 2; i++) {
          ids[i] = in.readInt();
          byte[] payload = new byte[in.readInt()];
          in.readFully(payload);
          names[i] = ConnectBlox.GetWorkSpacePath.parseFrom(payload).getName();
        }
        // Answered in the reverse order: each answer must still reach its own call.
        for (int i = 1; i >= 0; i--) {
          // Each response carries "/" plus the request's name under the id read with it, so the
          // call for "a" must end up with "/a" even though "b" is answered first.
          byte[] bytes = ConnectBlox.GetWorkSpacePathResponse.newBuilder()
            .setFilepath("/" + names[i]).build().toByteArray();
          peer.getOutputStream().write(ByteBuffer.allocate(8 + bytes.length)
            .putInt(ids[i]).putInt(bytes.length).put(bytes).array());
        }
        Assert.assertEquals("/a", first.get(10, TimeUnit.SECONDS).getFilepath());
        Assert.assertEquals("/b", second.get(10, TimeUnit.SECONDS).getFilepath());
      }
      session.close();
    }
  }

  @Test
  public void closeAndLostConnectionFailPendingCalls()
  throws Exception
  {
    try (ServerSocket server = new ServerSocket(0)) {
      ProtoBufSession<ConnectBlox.GetWorkSpacePath,ConnectBlox.GetWorkSpacePathResponse> closed =
        new ProtoBufSession<>(new Socket("localhost", server.getLocalPort()),
                              ConnectBlox.GetWorkSpacePathResponse.newBuilder());
      Future<ConnectBlox.GetWorkSpacePathResponse> pending = closed.call(request("a"));
      // The peer never reads or answers, so the pending call can only end through close, with
      // CLOSED.
      closed.close();
      assertFails(pending, ProtoBufSession.ProtoBufErrorSort.CLOSED);
      Assert.assertFalse(closed.isActive());
      try {
        // Once closed, call() throws at once instead of returning a future that fails later.
        closed.call(request("b"));
        Assert.fail("a closed session took a call");
      } catch (ProtoBufSession.Exception e) {
        Assert.assertEquals(ProtoBufSession.ProtoBufErrorSort.CLOSED, e.errorSort());
      }

      ProtoBufSession<ConnectBlox.GetWorkSpacePath,ConnectBlox.GetWorkSpacePathResponse> lost =
        new ProtoBufSession<>(new Socket("localhost", server.getLocalPort()),
                              ConnectBlox.GetWorkSpacePathResponse.newBuilder());
      pending = lost.call(request("c"));
      // The closed session's connection is still queued first, so two accepts are needed; closing
      // the second ends the lost session's input stream, and its reader fails the pending call
      // with CONNECTION_LOST.
      server.accept().close();
      server.accept().close();
      assertFails(pending, ProtoBufSession.ProtoBufErrorSort.CONNECTION_LOST);
      Assert.assertFalse(lost.isActive());
    }
  }
}
