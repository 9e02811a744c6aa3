/*
 * Tests ticket and key handling in Security: generating a ticket sealed with the server key,
 * cloning a ticket file with a new expiry, merging a fresh ticket for the current cluster into a
 * ticket file, and failed decryption. Before each test, setUp writes a new server key to a
 * temporary key file and sets it. decode parses the encoded body of a "cluster ticket" line, and
 * decrypt opens its sealed ticket with that key; both assert that err stayed 0.
 * MaprSaslExchangeTest also uses setServerKey and encodedTicket to build its files.
 */
package com.galvitor.baseutils.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TicketTest extends BaseUtilTests {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This is the shared error holder that the Security calls write into; each test reads it after a
   * call.
   */
  private final MutableInt err = new MutableInt();
  private Key serverKey;

  /** Writes a new server key to a key file and sets it as the ServerKey. */
  public static Key setServerKey(File keyFile) throws Exception {
    Key key = Security.GenerateRandomKey();
    // The key file holds the encoded serialized key and a newline, and a return of 0 from
    // SetKeyFile means the file was accepted.
    byte[] encoded = Security.EncodeDataForWritingToKeyFile(key.toByteArray(), new MutableInt());
    Files.writeString(keyFile.toPath(), new String(encoded, StandardCharsets.UTF_8) + "\n");
    assertEquals(0, Security.SetKeyFile(ServerKeyType.ServerKey, keyFile.getPath()));
    return key;
  }

  /** A base64 ticket line body for user, with the given expiry in seconds. */
  public static String encodedTicket(String user, long expiryTimeSec) {
    MutableInt err = new MutableInt();
    // Fixed test uid 1000 and gids 1000 and 27; only the user and the expiry vary between callers.
    TicketAndKey ticketAndKey = Security.GenerateTicketAndKey(ServerKeyType.ServerKey, user, 1000,
        new int[] {1000, 27}, expiryTimeSec, 0L, new TicketOptionalParams(), err);
    return new String(Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err), StandardCharsets.UTF_8);
  }

  @Before
  public void setUp() throws Exception {
    serverKey = setServerKey(folder.newFile("key-file"));
  }

  private TicketAndKey decode(String line) throws Exception {
    TicketAndKey ticketAndKey = TicketAndKey.parseFrom(
        Security.DecodeDataFromKeyFile(line.split(" ")[1].getBytes(StandardCharsets.UTF_8), err));
    assertEquals(0, err.GetValue());
    return ticketAndKey;
  }

  private Ticket decrypt(TicketAndKey ticketAndKey) throws Exception {
    Ticket ticket = Ticket.parseFrom(Security.Decrypt(serverKey, ticketAndKey.getEncryptedTicket().toByteArray(), err));
    assertEquals(0, err.GetValue());
    return ticket;
  }

  @Test
  public void testGeneratedTicketDecryptsWithServerKey() throws Exception {
    // Round trip: decoding the key file's contents gives back the same key.
    byte[] keyFile = Files.readAllBytes(folder.getRoot().toPath().resolve("key-file"));
    assertEquals(serverKey, Key.parseFrom(Security.DecodeDataFromKeyFile(keyFile, err)));

    TicketOptionalParams params = new TicketOptionalParams();
    params.setIsExternal(true);
    TicketAndKey ticketAndKey = Security.GenerateTicketAndKey(ServerKeyType.ServerKey, "alice", 1000,
        new int[] {1000, 27}, 12345L, 60L, params, err);
    Ticket ticket = decrypt(ticketAndKey);
    assertEquals("alice", ticket.getUserCreds().getUserName());
    assertEquals(Arrays.asList(1000, 27), ticket.getUserCreds().getGidsList());
    // The user key sent in the clear matches the copy sealed inside the ticket, and the expiry of
    // 12345 survives unchanged.
    assertEquals(ticketAndKey.getUserKey(), ticket.getUserKey());
    assertEquals(12345L, ticket.getExpiryTime());
    assertTrue(ticket.getIsExternal());
  }

  @Test
  public void testCloneSetsExpiryAndKeepsUserAndKey() throws Exception {
    // Starting at MAX_EXPIRY_TIME makes any change made by the clone visible.
    String line = "c1 " + encodedTicket("alice", Security.MAX_EXPIRY_TIME);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The new expiry is in milliseconds, so 5_000_999 ms becomes 5000 s after truncation, in both
    // the outer and the sealed ticket.
    Security.CloneAndGenerateTicketFile(new DataInputStream(new ByteArrayInputStream(line.getBytes())),
        5_000_999L, new DataOutputStream(out));

    String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
    assertEquals(1, lines.length);
    assertTrue(lines[0].startsWith("c1 "));
    TicketAndKey before = decode(line);
    TicketAndKey after = decode(lines[0]);
    assertEquals(5000L, after.getExpiryTime());
    assertEquals(5000L, decrypt(after).getExpiryTime());
    assertEquals("alice", decrypt(after).getUserCreds().getUserName());
    // Only the expiry changes; the user name and the user key carry over.
    assertEquals(before.getUserKey(), after.getUserKey());
  }

  private String[] merge(String input) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A null stream tests a merge with no existing ticket file content.
    DataInputStream in = input == null ? null : new DataInputStream(new ByteArrayInputStream(input.getBytes()));
    // 30000 ms gives an expiry of 30 s, and the ticket is issued for the user running the test.
    Security.MergeAndGenerateTicketFile(in, System.getProperty("user.name"), 30000L, new DataOutputStream(out));
    return out.toString(StandardCharsets.UTF_8).split("\n");
  }

  @Test
  public void testMergeReplacesOrAppendsCurrentCluster() throws Exception {
    String current = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    String[] lines = merge(null);
    assertEquals(1, lines.length);
    assertTrue(lines[0].startsWith(current + " "));
    TicketAndKey merged = decode(lines[0]);
    assertEquals(30L, merged.getExpiryTime());
    assertEquals(System.getProperty("user.name"), decrypt(merged).getUserCreds().getUserName());

    // The current cluster's line is replaced where it stands, and the other lines are kept in
    // order and unchanged.
    lines = merge("other A\n" + current + " B\nlast C\n");
    assertEquals(3, lines.length);
    assertEquals("other A", lines[0]);
    assertEquals(30L, decode(lines[1]).getExpiryTime());
    assertEquals("last C", lines[2]);

    // When the current cluster has no line, the new ticket is added after the existing ones.
    lines = merge("other A\n");
    assertEquals(2, lines.length);
    assertEquals("other A", lines[0]);
    assertTrue(lines[1].startsWith(current + " "));
  }

  @Test
  public void testDecryptWithWrongKeyOrAlteredBytesFails() {
    byte[] clear = "secret".getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = Security.Encrypt(serverKey, clear, err);
    assertArrayEquals(clear, Security.Decrypt(serverKey, encrypted, err));

    // A different random key must give null and a nonzero err.
    assertNull(Security.Decrypt(Security.GenerateRandomKey(), encrypted, err));
    assertNotEquals(0, err.GetValue());
    // Flipping one bit of the ciphertext must also make decryption fail.
    encrypted[20] ^= 1;
    assertNull(Security.Decrypt(serverKey, encrypted, err));
    assertNotEquals(0, err.GetValue());
    // Input that is not base64 fails in the same way.
    assertNull(Security.DecodeDataFromKeyFile("not base64!".getBytes(), err));
    assertNotEquals(0, err.GetValue());
  }
}
