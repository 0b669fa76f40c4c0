/*
 * JUnit tests that open a regular, non-admin ConnectBlox session through the builder without
 * setting a host or port, so the session takes them from connectblox-server.config or falls back
 * to localhost and port 55179. Each test wraps a CreateWorkSpace or CopyWorkSpace message in a
 * Request, sends it with call, waits up to 20 seconds on the returned future, prints the response
 * to standard error and closes the session. Every failure path ends in Assert.fail, and it reports
 * the error sort when the cause is a ProtoBufSession.Exception.
 */
package com.dalbelix.connect.tests;

import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;

import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Workspace creation tests.
 */

@SuppressWarnings("javadoc")
public class CreateWorkspace
{
  /**
   * Seeded from the clock so that repeated runs draw different name suffixes and are unlikely to
   * reuse a workspace name.
   */
  private static final Random _random =
    new Random(System.currentTimeMillis());

  /**
   * Starts, once per test JVM, the stand-in for the ConnectBlox server (stubs/) on the default
   * ports that the sessions below connect to.
   */
  @org.junit.BeforeClass
  public static void startStandIn()
  throws java.io.IOException
  {
    com.dalbelix.connect.standin.StandInServer.startDefault();
  }

  @Test
  public void createUnnamedWorkspace()
  {
    try {
      // No host or port is set here, so a refused connection shows up as a session exception and
      // lands in the first catch block.
      ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
        ConnectBloxSession.Builder.newInstance().build();
      ConnectBlox.Request.Builder reqBuild =
        ConnectBlox.Request.newBuilder();
      ConnectBlox.CreateWorkSpace.Builder crBuild =
        ConnectBlox.CreateWorkSpace.newBuilder();
      // The CreateWorkSpace message is left empty, with no name field set, which is what separates
      // this test from createNamedWorkspace.
      reqBuild.setCreate(crBuild.build());
      Future<? extends ConnectBlox.Response> fResponse =
        session.call(reqBuild.build());
      // The 20 second bound turns a silent server into a TimeoutException and a "Timed out"
      // failure, so the test does not hang.
      System.err.println(
        "Response:" + fResponse.get(20, java.util.concurrent.TimeUnit.SECONDS)
      );
      session.close();
    } catch (ProtoBufSession.Exception e) {
      Assert.fail("Encountered error " + e.errorSort());
    } catch (ExecutionException e) {
      // Errors raised while the response is produced arrive wrapped in ExecutionException, and
      // unwrapping the cause lets the failure show the sort rather than only the wrapper's
      // message.
      Throwable t = e.getCause();
      if (t instanceof ProtoBufSession.Exception) {
        Assert.fail(
          "Encountered error " + ((ProtoBufSession.Exception)t).errorSort()
        );
      } else {
        Assert.fail(e.getMessage());
      }
    } catch (TimeoutException e) {
      Assert.fail("Timed out");
    } catch (InterruptedException e ) {
      Assert.fail("Interrupted");
    }
  }

  @Test
  public void createNamedWorkspace()
  {
    try {
      ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
        ConnectBloxSession.Builder.newInstance().build();
      ConnectBlox.Request.Builder reqBuild =
        ConnectBlox.Request.newBuilder();
      ConnectBlox.CreateWorkSpace.Builder crBuild =
        ConnectBlox.CreateWorkSpace.newBuilder();
      // nextLong may be negative, so a name can look like "myworkspace-42" as well as
      // "myworkspace42".
      crBuild.setName("myworkspace" + _random.nextLong());
      reqBuild.setCreate(crBuild.build());
      Future<? extends ConnectBlox.Response> fResponse =
        session.call(reqBuild.build());
      System.err.println(
        "Response:" + fResponse.get(20, java.util.concurrent.TimeUnit.SECONDS)
      );
      session.close();
    } catch (ProtoBufSession.Exception e) {
      Assert.fail("Encountered error " + e.errorSort());
    } catch (ExecutionException e) {
      Throwable t = e.getCause();
      if (t instanceof ProtoBufSession.Exception) {
        Assert.fail(
          "Encountered error " + ((ProtoBufSession.Exception)t).errorSort()
        );
      } else {
        Assert.fail(e.getMessage());
      }
     } catch (TimeoutException e) {
      Assert.fail("Timed out");
    } catch (InterruptedException e ) {
      Assert.fail("Interrupted");
    }
  }

  @Test
  public void copyWorkspace()
  {
    try {
      ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
        ConnectBloxSession.Builder.newInstance().build();
      ConnectBlox.Request.Builder reqBuild1 =
        ConnectBlox.Request.newBuilder();
      ConnectBlox.CreateWorkSpace.Builder crBuild =
        ConnectBlox.CreateWorkSpace.newBuilder();
      // One suffix is shared, so the copy source "foo<n>" is exactly the workspace created just
      // above and the target is "bar<n>" with the same n.
      long postfix = _random.nextLong();
      crBuild.setName("foo" + postfix);
      reqBuild1.setCreate(crBuild.build());
      Future<? extends ConnectBlox.Response> fResponse1 =
        session.call(reqBuild1.build());
      // Blocking on the first response before building the copy request ensures the copy is sent
      // only after the server has answered the create.
      System.err.println(
        "Response 1:" + fResponse1.get(20, java.util.concurrent.TimeUnit.SECONDS)
      );
      ConnectBlox.Request.Builder reqBuild2 =
        ConnectBlox.Request.newBuilder();
      ConnectBlox.CopyWorkSpace.Builder cpBuild =
        ConnectBlox.CopyWorkSpace.newBuilder();
      cpBuild.setPath("foo" + postfix);
      cpBuild.setNewPath("bar" + postfix);
      reqBuild2.setCopy(cpBuild.build());
      Future<? extends ConnectBlox.Response> fResponse2 =
        session.call(reqBuild2.build());
      System.err.println(
        "Response 2:" + fResponse2.get(20, java.util.concurrent.TimeUnit.SECONDS)
      );
      session.close();
    } catch (ProtoBufSession.Exception e) {
      Assert.fail("Encountered error " + e.errorSort());
    } catch (ExecutionException e) {
      Throwable t = e.getCause();
      if (t instanceof ProtoBufSession.Exception) {
        Assert.fail(
          "Encountered error " + ((ProtoBufSession.Exception)t).errorSort()
        );
      } else {
        Assert.fail(e.getMessage());
      }
     } catch (TimeoutException e) {
      Assert.fail("Timed out");
    } catch (InterruptedException e ) {
      Assert.fail("Interrupted");
    }
  }
}
