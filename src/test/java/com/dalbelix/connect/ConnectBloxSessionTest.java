/*
 * Each test writes connectblox-server.config into the working directory, and the @After hook
 * deletes it so no test's file reaches the next. Local ServerSocket instances on system-chosen
 * ports act as the servers, and a connection to the expected place is confirmed by accepting on
 * that socket. Failures go through assertError, which expects build() to throw a
 * ProtoBufSession.Exception of one given sort.
 */
package com.dalbelix.connect;

import com.dalbelix.common.ProtoBufSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Where a session connects: the builder's values, then connectblox-server.config in the working
 * directory, then the defaults; and the errors of that resolution.
 */
public class ConnectBloxSessionTest
{
  /**
   * A relative path, so it resolves against the working directory, where the configuration file is
   * read from.
   */
  private static final File _config = new File("connectblox-server.config");

  private static void writeConfig(String text)
  throws IOException
  {
    try (Writer writer = new FileWriter(_config)) {
      writer.write(text);
    }
  }

  @After
  public void removeConfig()
  {
    // The result of delete is ignored, since the file may already be gone, as after the explicit
    // delete in the first test.
    _config.delete();
  }

  /**
   * Closes any session that does get built and then fails; only ProtoBufSession.Exception is
   * caught, so any other exception also fails the test.
   */
  private static void assertError(ConnectBloxSession.Builder builder,
                                  ConnectBloxSession.ConnectBloxSessionErrorSort sort)
  {
    try {
      builder.build().close();
      Assert.fail("the session was built");
    } catch (ProtoBufSession.Exception e) {
      Assert.assertEquals(sort, e.errorSort());
    }
  }

  @Test
  public void builderThenConfigurationThenDefaults()
  throws Exception
  {
    try (ServerSocket regular = new ServerSocket(0); ServerSocket admin = new ServerSocket(0)) {
      // A ten-second accept timeout turns a connection made to the wrong port into a
      // SocketTimeoutException rather than a hang.
      regular.setSoTimeout(10000);
      admin.setSoTimeout(10000);
      // Address and both ports come only from the file, so a plain build() must reach regular and
      // buildAdmin() must reach admin.
      writeConfig("address = localhost\nport = " + regular.getLocalPort()
                  + "\nadmin_port = " + admin.getLocalPort() + "\n");
      ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
        ConnectBloxSession.Builder.newInstance().build();
      try (Socket accepted = regular.accept()) {
        Assert.assertEquals("localhost", session.getHost());
        Assert.assertFalse(session.isAdmin());
      }
      session.close();
      ConnectBloxSession<ConnectBlox.AdminRequest,ConnectBlox.AdminResponse> adminSession =
        ConnectBloxSession.Builder.newInstance().buildAdmin();
      admin.accept().close();
      Assert.assertTrue(adminSession.isAdmin());
      adminSession.close();

      // A port set on the builder wins over the file's; the file's address still applies.
      try (ServerSocket other = new ServerSocket(0)) {
        other.setSoTimeout(10000);
        ConnectBloxSession.Builder builder = ConnectBloxSession.Builder.newInstance();
        builder.setPort(other.getLocalPort());
        builder.build().close();
        other.accept().close();
      }
      // A URI without a port leaves the port to the file.
      ConnectBloxSession.Builder portless = ConnectBloxSession.Builder.newInstance();
      portless.setURI(new java.net.URI("blox://localhost"));
      portless.build().close();
      // Accepting here shows that the connection used the port from the file.
      regular.accept().close();
    }
    // Without a file: the built-in defaults, where the stand-in listens.
    _config.delete();
    // StandInServer is started only now, after the file is deleted, so the session below can
    // connect only through the built-in defaults.
    com.dalbelix.connect.standin.StandInServer.startDefault();
    ConnectBloxSession<ConnectBlox.Request,ConnectBlox.Response> session =
      ConnectBloxSession.Builder.newInstance().build();
    Assert.assertTrue(session.isActive());
    Assert.assertEquals("localhost", session.getHost());
    session.close();
  }

  @Test
  public void badPortInConfigurationIsAConfigurationError()
  throws Exception
  {
    // Both a non-number and a negative number must be reported as CONFIGURATION before any
    // connection is tried, not as UNABLE_TO_CONNECT.
    writeConfig("port = abc\n");
    assertError(ConnectBloxSession.Builder.newInstance(),
                ConnectBloxSession.ConnectBloxSessionErrorSort.CONFIGURATION);
    writeConfig("port = -5\n");
    assertError(ConnectBloxSession.Builder.newInstance(),
                ConnectBloxSession.ConnectBloxSessionErrorSort.CONFIGURATION);
  }

  @Test
  public void unreachableServerIsUnableToConnect()
  throws Exception
  {
    int port;
    // Opening and then closing a server socket yields a port that nothing listens on afterwards,
    // so the connect is refused.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    ConnectBloxSession.Builder builder = ConnectBloxSession.Builder.newInstance();
    builder.setPort(port);
    assertError(builder, ConnectBloxSession.ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT);
    // Names under .invalid never resolve, so a failed host lookup must also come out as
    // UNABLE_TO_CONNECT.
    builder.setHost("no-such-host.invalid");
    assertError(builder, ConnectBloxSession.ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT);
  }
}
