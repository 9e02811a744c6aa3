/*
 * Manages server keys, user tickets and ticket files on top of JNISecurity. SetKeyFile loads
 * server keys by type into a static map that every thread shares, and every ticket operation reads
 * that map. SetKeyFile must therefore run before GenerateTicketAndKey, DecryptTicket or the two
 * ticket-file rewriters. A generated ticket is encrypted with the server key, while the returned
 * TicketAndKey carries that blob next to the clear user key. Client lookups read the path stored
 * by SetTicketAndKeyFile, which is also static.
 */
package com.galvitor.security;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.common.TicketOptionalParams;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys, tickets and encryption on the protobuf types. Key files hold one base64 line of a
 * serialized Key; ticket files a line a cluster, "<cluster name> <base64 of a TicketAndKey>".
 * Errors are errno values in the MutableInt, 0 for success.
 */
public class Security {
  /** The latest expiry time of a ticket, in seconds since the epoch. */
  public static final long MAX_EXPIRY_TIME = Long.MAX_VALUE / 1000;

  /**
   * The key is 32 random bytes, the AES-256 key length.
   */
  private static final int KEY_LENGTH = 32;
  private static final int ENOENT = 2;
  private static final int EINVAL = 22;
  private static final int EACCES = 13;

  /**
   * A later SetKeyFile call for the same type replaces the key that is stored here.
   */
  private static final Map<ServerKeyType, Key> serverKeys = new ConcurrentHashMap<>();
  private static volatile String ticketAndKeyFile;

  public static Key GenerateRandomKey() {
    return Key.newBuilder().setKey(ByteString.copyFrom(JNISecurity.GenerateRandomBytes(KEY_LENGTH))).build();
  }

  public static byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableInt err) {
    err.SetValue(0);
    // Encoding cannot fail, so err is only reset.
    return Base64.getEncoder().encode(data);
  }

  public static byte[] DecodeDataFromKeyFile(byte[] data, MutableInt err) {
    err.SetValue(0);
    try {
      // Trimming drops the line ending and surrounding spaces before decoding; any character
      // outside base64 gives EINVAL.
      return Base64.getDecoder().decode(new String(data, StandardCharsets.UTF_8).trim());
    } catch (IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  /** Reads the server key of that type from a key file; returns the errno. */
  public static int SetKeyFile(ServerKeyType keyType, String keyFile) {
    MutableInt err = new MutableInt();
    try (InputStream in = new FileInputStream(keyFile)) {
      List<String> lines = readLines(in);
      // Only the first non-blank line is used. An empty file and bad base64 both lead to EINVAL.
      byte[] keyBytes = lines.isEmpty() ? null : DecodeDataFromKeyFile(lines.get(0).getBytes(StandardCharsets.UTF_8), err);
      if (keyBytes == null) {
        return EINVAL;
      }
      // Key.parseFrom throws InvalidProtocolBufferException, which is an IOException, so
      // unparsable key bytes also end as EINVAL below.
      serverKeys.put(keyType, Key.parseFrom(keyBytes));
      return 0;
    } catch (FileNotFoundException e) {
      // A file that cannot be opened maps to ENOENT. It is caught before the broader IOException.
      return ENOENT;
    } catch (IOException e) {
      return EINVAL;
    }
  }

  public static void SetTicketAndKeyFile(String ticketFile) {
    ticketAndKeyFile = ticketFile;
  }

  /** The ticket of that cluster's line in the file set with SetTicketAndKeyFile. */
  public static TicketAndKey GetTicketAndKeyForCluster(String clusterName, MutableInt err) {
    // err starts as ENOENT, so a null return from an unset path, an unreadable file or no matching
    // line reports ENOENT. A successful parse leaves err at 0 because DecodeDataFromKeyFile resets
    // it.
    err.SetValue(ENOENT);
    String ticketFile = ticketAndKeyFile;
    if (ticketFile == null) {
      return null;
    }
    try (InputStream in = new FileInputStream(ticketFile)) {
      for (String line : readLines(in)) {
        String[] fields = line.split(" ");
        // The first line whose first field equals the name wins, and later duplicates are ignored.
        if (fields[0].equals(clusterName)) {
          return parseTicketAndKey(fields, err);
        }
      }
    } catch (IOException e) {
      // no ticket file: ENOENT
    }
    return null;
  }

  public static TicketAndKey GenerateTicketAndKey(ServerKeyType keyType, String userName, int uid,
      int[] gids, long expiryTimeSec, long maxRenewalDurationSec,
      TicketOptionalParams optionalParams, MutableInt err) {
    Key serverKey = serverKeys.get(keyType);
    // If no server key of that type is loaded yet, the result is EACCES.
    if (serverKey == null) {
      err.SetValue(EACCES);
      return null;
    }
    CredentialsMsg.Builder creds = CredentialsMsg.newBuilder().setUid(uid).setUserName(userName);
    for (int gid : gids) {
      creds.addGids(gid);
    }
    Key userKey = GenerateRandomKey();
    // The creation time is in whole seconds, the same unit as the expiry time the caller passes.
    long now = System.currentTimeMillis() / 1000;
    Ticket ticket = Ticket.newBuilder()
        .setUserCreds(creds)
        .setUserKey(userKey)
        .setExpiryTime(expiryTimeSec)
        .setCreationTimeSec(now)
        .setMaxRenewalDurationSec(maxRenewalDurationSec)
        .setIsExternal(optionalParams.isExternal())
        .build();
    // Only the Ticket is encrypted with the server key. The user key also goes in clear into the
    // TicketAndKey, because the holder needs it for the exchange with the server.
    byte[] encryptedTicket = Encrypt(serverKey, ticket.toByteArray(), err);
    if (err.GetValue() != 0) {
      return null;
    }
    return TicketAndKey.newBuilder()
        .setEncryptedTicket(ByteString.copyFrom(encryptedTicket))
        .setUserKey(userKey)
        .setUserCreds(creds)
        .setExpiryTime(expiryTimeSec)
        .setCreationTimeSec(now)
        .setMaxRenewalDurationSec(maxRenewalDurationSec)
        .build();
  }

  /** Decrypts a ticket with the server key; null with EACCES when it does not decrypt. */
  public static Ticket DecryptTicket(ByteString encryptedTicket, MutableInt err) {
    // This always uses the ServerKey type, whatever type GenerateTicketAndKey was given.
    Key serverKey = serverKeys.get(ServerKeyType.ServerKey);
    if (serverKey == null) {
      err.SetValue(EACCES);
      return null;
    }
    byte[] ticketBytes = Decrypt(serverKey, encryptedTicket.toByteArray(), err);
    try {
      // When Decrypt returns null, its errno (EINVAL or EACCES) is kept.
      return ticketBytes == null ? null : Ticket.parseFrom(ticketBytes);
    } catch (InvalidProtocolBufferException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  public static byte[] Encrypt(Key key, byte[] data, MutableInt err) {
    return JNISecurity.Encrypt(key.getKey().toByteArray(), data, err);
  }

  public static byte[] Decrypt(Key key, byte[] data, MutableInt err) {
    return JNISecurity.Decrypt(key.getKey().toByteArray(), data, err);
  }

  public static String ByteArrayToString(String label, byte[] data) {
    return label + ": " + HexFormat.of().formatHex(data);
  }

  /** Writes every ticket of in again to out, its expiry set to expiryMillis / 1000. */
  public static void CloneAndGenerateTicketFile(DataInputStream in, long expiryMillis,
      DataOutputStream out) throws IOException {
    // Integer division truncates, so 1999 ms becomes 1 s.
    long expiryTimeSec = expiryMillis / 1000;
    MutableInt err = new MutableInt();
    for (String line : readLines(in)) {
      String[] fields = line.split(" ");
      TicketAndKey ticketAndKey = parseTicketAndKey(fields, err);
      Ticket ticket = ticketAndKey == null ? null : DecryptTicket(ticketAndKey.getEncryptedTicket(), err);
      if (ticket == null) {
        // A parse or decrypt failure aborts the whole copy with the errno in the message. Lines
        // already written to out stay written.
        throw new IOException("Cannot decrypt the ticket of cluster " + fields[0] + ", error " + err.GetValue());
      }
      // The ticket is given the new expiry and encrypted again with a fresh IV. The outer
      // TicketAndKey expiry is updated to match, so both copies agree.
      byte[] encryptedTicket = Encrypt(serverKeys.get(ServerKeyType.ServerKey),
          ticket.toBuilder().setExpiryTime(expiryTimeSec).build().toByteArray(), err);
      writeLine(out, fields[0], ticketAndKey.toBuilder()
          .setEncryptedTicket(ByteString.copyFrom(encryptedTicket))
          .setExpiryTime(expiryTimeSec)
          .build());
    }
  }

  /**
   * Copies the lines of in (which may be null) to out, with the current cluster's line replaced in
   * place, or appended, by a new ticket for userName that expires at expiryMillis / 1000.
   */
  public static void MergeAndGenerateTicketFile(DataInputStream in, String userName,
      long expiryMillis, DataOutputStream out) throws IOException {
    String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    // Group and user ids come from the system id command. A nonzero exit or non-numeric output
    // throws.
    String[] gidNames = runId("-G", userName).split("\\s+");
    int[] gids = new int[gidNames.length];
    for (int i = 0; i < gids.length; i++) {
      gids[i] = Integer.parseInt(gidNames[i]);
    }
    MutableInt err = new MutableInt();
    TicketAndKey ticketAndKey = GenerateTicketAndKey(ServerKeyType.ServerKey, userName,
        Integer.parseInt(runId("-u", userName)), gids, expiryMillis / 1000, 0L,
        new TicketOptionalParams(), err);
    if (ticketAndKey == null) {
      throw new IOException("Cannot generate a ticket for " + userName + ", error " + err.GetValue());
    }
    boolean merged = false;
    // A null stream means there is no existing file, so the new ticket becomes the only line.
    for (String line : in == null ? new ArrayList<String>() : readLines(in)) {
      String[] fields = line.split(" ", 2);
      // Only the first line for the current cluster is replaced, and later lines with that name
      // are copied unchanged. For example, lines a, b, c with current cluster b give a, the new b,
      // c; with no b line, the new line goes last.
      if (!merged && fields[0].equals(clusterName)) {
        writeLine(out, clusterName, ticketAndKey);
        merged = true;
      } else {
        // Other clusters' lines are copied as read, without being parsed or decrypted.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    if (!merged) {
      writeLine(out, clusterName, ticketAndKey);
    }
  }

  private static String runId(String option, String userName) throws IOException {
    Process process = new ProcessBuilder("id", option, userName).start();
    // The output is read in full before waitFor, so the child cannot stall on a full pipe while
    // the parent waits.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    try {
      if (process.waitFor() != 0) {
        throw new IOException("id " + option + " " + userName + " failed");
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the interruption is turned into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    return output;
  }

  private static TicketAndKey parseTicketAndKey(String[] fields, MutableInt err) {
    // Exactly two space-separated fields are required. A line with an extra space gives EINVAL.
    if (fields.length == 2) {
      byte[] data = DecodeDataFromKeyFile(fields[1].getBytes(StandardCharsets.UTF_8), err);
      try {
        if (data != null) {
          return TicketAndKey.parseFrom(data);
        }
      } catch (InvalidProtocolBufferException e) {
        // EINVAL below
      }
    }
    err.SetValue(EINVAL);
    return null;
  }

  private static void writeLine(DataOutputStream out, String clusterName, TicketAndKey ticketAndKey)
      throws IOException {
    MutableInt err = new MutableInt();
    out.write((clusterName + " ").getBytes(StandardCharsets.UTF_8));
    // A line is the cluster name, one space, the base64 TicketAndKey and a newline, which is the
    // format parseTicketAndKey reads.
    out.write(EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err));
    out.write("\n".getBytes(StandardCharsets.UTF_8));
  }

  /** The non-blank lines of a stream, which stays open. */
  private static List<String> readLines(InputStream in) throws IOException {
    List<String> lines = new ArrayList<>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      // Blank lines are dropped, so the rewriters neither match nor copy them.
      if (!line.isBlank()) {
        lines.add(line);
      }
    }
    return lines;
  }
}
