/*
 * Runs the MAPR-SECURITY SASL mechanism end to end in one process. The provider is registered
 * once, and setTicket writes a server key and a ticket file for the current cluster. A client and
 * a server made through javax.security.sasl then exchange an initial response and one answer. A
 * valid ticket completes both sides as alice with auth protection, while an expired ticket makes
 * the server throw SaslException.
 */
package com.galvitor.baseutils.sasl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.security.TicketTest;
import com.galvitor.security.maprsasl.MaprSaslProvider;

import java.io.File;
import java.nio.file.Files;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaprSaslExchangeTest extends BaseUtilTests {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void addProvider() {
    // Registering the provider lets Sasl.createSaslClient and createSaslServer find the mechanism
    // by name.
    java.security.Security.addProvider(new MaprSaslProvider());
  }

  /** Sets a server key and a ticket file whose current cluster's ticket expires at expiryTimeSec. */
  private void setTicket(long expiryTimeSec) throws Exception {
    TicketTest.setServerKey(folder.newFile("key-file"));
    File ticketFile = folder.newFile("ticket-file");
    // The line is keyed by the current cluster name, and its ticket is encrypted with the server
    // key set just above, so the server side can open it.
    Files.writeString(ticketFile.toPath(), CLDBRpcCommonUtils.getInstance().getCurrentClusterName()
        + " " + TicketTest.encodedTicket("alice", expiryTimeSec) + "\n");
    com.galvitor.security.Security.SetTicketAndKeyFile(ticketFile.getPath());
  }

  @Test
  public void testExchangeCompletes() throws Exception {
    // One hour ahead, in seconds since the epoch.
    setTicket(System.currentTimeMillis() / 1000 + 3600);
    SaslClient client = Sasl.createSaslClient(new String[] {"MAPR-SECURITY"}, null, null, null, null, null);
    SaslServer server = Sasl.createSaslServer("MAPR-SECURITY", null, null, null, null);

    assertTrue(client.hasInitialResponse());
    // The client's initial response to an empty challenge carries the ticket, and the server
    // completes after this single step.
    byte[] answer = server.evaluateResponse(client.evaluateChallenge(new byte[0]));
    assertTrue(server.isComplete());
    // Null means the client has nothing more to send after the server's answer.
    assertNull(client.evaluateChallenge(answer));
    assertTrue(client.isComplete());
    assertEquals("alice", server.getAuthorizationID());
    assertEquals("auth", server.getNegotiatedProperty(Sasl.QOP));
    assertEquals("auth", client.getNegotiatedProperty(Sasl.QOP));
  }

  @Test(expected = SaslException.class)
  public void testExpiredTicketRefused() throws Exception {
    // One second in the past, so evaluateResponse must reject the ticket.
    setTicket(System.currentTimeMillis() / 1000 - 1);
    SaslClient client = Sasl.createSaslClient(new String[] {"MAPR-SECURITY"}, null, null, null, null, null);
    Sasl.createSaslServer("MAPR-SECURITY", null, null, null, null)
        .evaluateResponse(client.evaluateChallenge(new byte[0]));
  }
}
