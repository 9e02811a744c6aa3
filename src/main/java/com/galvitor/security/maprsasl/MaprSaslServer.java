/*
 * Implements the server half of the exchange in a single evaluateResponse call. It parses the
 * AuthenticationReq, decrypts the ticket with the loaded ServerKey and rejects expired tickets. It
 * then proves itself by returning the nonce plus one, encrypted with the user key inside the
 * ticket. The user name is recorded only after every check passes, and that field alone decides
 * completion.
 */
package com.galvitor.security.maprsasl;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Security.AuthenticationReq;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import java.nio.ByteBuffer;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Server side of MAPR-SECURITY: decrypts the client's ticket with the server key, checks its
 * expiry and the client's nonce, and answers nonce + 1 encrypted with the ticket's user key.
 */
public class MaprSaslServer implements SaslServer {
  private String authorizationId;

  @Override
  public String getMechanismName() {
    return MaprSaslProvider.MECHANISM;
  }

  @Override
  public byte[] evaluateResponse(byte[] response) throws SaslException {
    AuthenticationReq request;
    try {
      request = AuthenticationReq.parseFrom(response);
    } catch (InvalidProtocolBufferException e) {
      throw new SaslException("Bad authentication request", e);
    }
    MutableInt err = new MutableInt();
    Ticket ticket = Security.DecryptTicket(request.getEncryptedTicket(), err);
    if (ticket == null) {
      throw new SaslException("The ticket does not decrypt, error " + err.GetValue());
    }
    // Expiry is in seconds, and a ticket whose expiry equals the current second still passes.
    if (ticket.getExpiryTime() < System.currentTimeMillis() / 1000) {
      throw new SaslException("The ticket of " + ticket.getUserCreds().getUserName() + " has expired");
    }
    // Decrypting the nonce with the ticket's user key shows that the client holds that key, not
    // just the ticket.
    byte[] nonce = Security.Decrypt(ticket.getUserKey(), request.getEncryptedNonce().toByteArray(), err);
    if (nonce == null || nonce.length != 8) {
      throw new SaslException("The nonce does not decrypt with the ticket's key");
    }
    // This is the same wrapping addition the client does, so the values match even at
    // Long.MAX_VALUE.
    byte[] answer = ByteBuffer.allocate(8).putLong(ByteBuffer.wrap(nonce).getLong() + 1).array();
    authorizationId = ticket.getUserCreds().getUserName();
    // The 8-byte answer encrypts to 40 bytes.
    return Security.Encrypt(ticket.getUserKey(), answer, err);
  }

  @Override
  public boolean isComplete() {
    // Authentication is complete once one response has passed all checks.
    return authorizationId != null;
  }

  @Override
  public String getAuthorizationID() {
    if (!isComplete()) {
      throw new IllegalStateException("Authentication is not complete");
    }
    return authorizationId;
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
    if (!isComplete()) {
      throw new IllegalStateException("Authentication is not complete");
    }
    return Sasl.QOP.equals(propName) ? "auth" : null;
  }

  @Override
  public void dispose() {
  }
}
