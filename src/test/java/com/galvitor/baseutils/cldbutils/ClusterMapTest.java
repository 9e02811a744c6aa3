/*
 * Tests that the CLDBRpcCommonUtils singleton reloads its cluster map from the home directory
 * property or from an explicit file, and how sendRequest reports and prunes each cluster's
 * addresses. Both the singleton and the system property are shared, so restoreHome puts the saved
 * property back and reloads the default map after every test. testSendRequest runs a one-shot
 * loopback server that replies with status 42, so a reply can be traced to that server.
 */
package com.galvitor.baseutils.cldbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterMapTest extends BaseUtilTests {
  /**
   * These are the program and procedure numbers that answerOnce expects as the first two ints of
   * the request header.
   */
  private static final int PROGRAM = Common.MapRProgramId.CldbProgramId.getNumber();
  private static final int PROC = CLDBProto.CLDBProg.IsCLDBMasterProc.getNumber();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Captured when the test instance is created, before any test changes the property.
   */
  private final String savedHome = System.getProperty("mapr.home.dir");
  private final CLDBRpcCommonUtils utils = CLDBRpcCommonUtils.getInstance();

  @After
  public void restoreHome() {
    if (savedHome == null) {
      System.clearProperty("mapr.home.dir");
    } else {
      System.setProperty("mapr.home.dir", savedHome);
    }
    // With null, the map is read again from the restored home, so the next test does not see this
    // test's map.
    utils.reloadClusterMap(null);
  }

  @Test
  public void testReloadFollowsHomeProperty() {
    String resources = ClusterMapTest.class.getResource("/").getPath();
    System.setProperty("mapr.home.dir", resources);
    utils.reloadClusterMap(null);
    assertEquals("cluster1", utils.getCurrentClusterName());
    assertEquals("[127.0.0.1:1, 127.0.0.1:2]", utils.getClusterMap().get("cluster1").toString());

    // Moving the home to the opt/mapr subfolder gives cluster2 with one address, which shows that
    // the reload reads the property again.
    System.setProperty("mapr.home.dir", resources + "opt/mapr/");
    utils.reloadClusterMap(null);
    assertEquals("cluster2", utils.getCurrentClusterName());
    assertEquals(1, utils.getClusterMap().get("cluster2").size());
  }

  @Test
  public void testSendRequest() throws Exception {
    // Port 0 picks a free port, and a backlog of 1 is enough because answerOnce accepts only one
    // connection.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread cldb = new Thread(() -> answerOnce(server));
      cldb.start();
      File conf = folder.newFile("clusters.conf");
      Files.writeString(conf.toPath(),
          "live 127.0.0.1:1 127.0.0.1:" + server.getLocalPort() + "\n\ndead 127.0.0.1:2\n");
      utils.reloadClusterMap(conf.getPath());

      // Status 42 can only come from the server thread, and afterwards the live cluster's list has
      // one entry, down from the two written.
      assertEquals(42, send("live").getStatus());
      assertEquals(1, utils.getClusterMap().get("live").size());
      // The test expects status 2 for a cluster that is not in the file and status 111 for one
      // with no reachable address, whose list is then empty.
      assertEquals(2, send("unknown").getStatus());
      assertEquals(111, send("dead").getStatus());
      assertTrue(utils.getClusterMap().get("dead").isEmpty());
      cldb.join();
    }
  }

  private CLDBProto.isCLDBMasterResponse send(String cluster) throws Exception {
    return utils.sendRequest(cluster, PROGRAM, PROC,
        CLDBProto.isCLDBMasterRequest.newBuilder().build(), CLDBProto.isCLDBMasterResponse.class);
  }

  /** Answers status 42 to a well-formed request, and closes the connection on anything else. */
  private static void answerOnce(ServerSocket server) {
    try (Socket socket = server.accept()) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // The header is program, procedure and a length of 0 for the empty request message; on any
      // mismatch the socket closes without a reply.
      if (in.readInt() == PROGRAM && in.readInt() == PROC && in.readInt() == 0) {
        byte[] reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(42).build().toByteArray();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(reply.length);
        out.write(reply);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
