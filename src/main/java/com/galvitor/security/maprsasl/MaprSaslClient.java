/*
 * Implements the client half of a two-message SASL exchange. The first evaluateChallenge call
 * loads the current cluster's ticket, picks a random nonce and returns the request. The second
 * call checks the server's encrypted reply against that nonce and marks the exchange complete.
 * userKey and nonce carry state between the two calls, so one instance serves one exchange.
 */
package com.galvitor.security.maprsasl;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.AuthenticationReq;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Client side of MAPR-SECURITY: its initial response is the current cluster's ticket and a random
 * nonce encrypted with the user key; the server proves itself by answering nonce + 1.
 */
public class MaprSaslClient implements SaslClient {
  private static final SecureRandom RANDOM = new SecureRandom();

  private Key userKey;
  private long nonce;
  private boolean complete = false;

  @Override
  public String getMechanismName() {
    return MaprSaslProvider.MECHANISM;
  }

  @Override
  public boolean hasInitialResponse() {
    return true;
  }

  @Override
  public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
    MutableInt err = new MutableInt();
    // A null userKey marks the first call. The challenge is ignored on that call, since
    // hasInitialResponse is true.
    if (userKey == null) {
      String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      TicketAndKey ticketAndKey = Security.GetTicketAndKeyForCluster(clusterName, err);
      if (ticketAndKey == null) {
        throw new SaslException("No ticket for cluster " + clusterName + ", error " + err.GetValue());
      }
      userKey = ticketAndKey.getUserKey();
      nonce = RANDOM.nextLong();
      // The nonce's 8 big-endian bytes encrypt to 40 bytes.
      byte[] encryptedNonce = Security.Encrypt(userKey, ByteBuffer.allocate(8).putLong(nonce).array(), err);
      return AuthenticationReq.newBuilder()
          .setEncryptedTicket(ticketAndKey.getEncryptedTicket())
          .setEncryptedNonce(ByteString.copyFrom(encryptedNonce))
          .build().toByteArray();
    }
    byte[] answer = Security.Decrypt(userKey, challenge, err);
    // The server must return nonce + 1 under the same user key. Addition wraps, so a nonce of
    // Long.MAX_VALUE expects Long.MIN_VALUE, which is also what the server computes.
    if (answer == null || answer.length != 8 || ByteBuffer.wrap(answer).getLong() != nonce + 1) {
      throw new SaslException("The server did not prove its identity");
    }
    complete = true;
    // Nothing more is sent once the server's reply is verified.
    return null;
  }

  @Override
  public boolean isComplete() {
    return complete;
  }

  @Override
  public byte[] unwrap(byte[] incoming, int offset, int len) {
    throw new IllegalStateException("No integrity or privacy is negotiated");
  }

  @Override
  public byte[] wrap(byte[] outgoing, int offset, int len) {
    throw new IllegalStateException("No integrity or privacy is negotiated");
  }

  @Override
  public Object getNegotiatedProperty(String propName) {
    // Properties are only available after the server's reply has been checked.
    if (!complete) {
      throw new IllegalStateException("Authentication is not complete");
    }
    return Sasl.QOP.equals(propName) ? "auth" : null;
  }

  @Override
  public void dispose() {
  }
}
