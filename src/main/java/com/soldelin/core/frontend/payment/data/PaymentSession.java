/*
 * Session record for a purchase: an id, a token and a state string taken from the five constants.
 * Gson can read each field under either a capitalised or a lower-case key. The static helpers
 * treat a negative id as unassigned, so the package-private default session, with id -1, never
 * counts as valid or as matching another session.
 */
package com.soldelin.core.frontend.payment.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * "Transaction id" of a payment. Every purchase is wrapped into such a session.
 */
public class PaymentSession {

  public static final String OPEN_STATE    = "open";
  public static final String DONE_STATE    = "done";
  public static final String USED_STATE    = "used";
  public static final String CANCEL_STATE  = "cancel";
  public static final String FAILED_STATE  = "failed";
  @Expose
  @SerializedName(value = "SessionId",
                  alternate = "sessionId")
  public final int SessionId;
  @Expose
  @SerializedName(value = "Token",
                  alternate = "token")
  public final String Token;
  @SerializedName(value = "State",
                  alternate = "state")
  public final String State;

  PaymentSession() {
    this(-1, "", OPEN_STATE);
  }

  public PaymentSession(int sessionId, String token, String state) {
    this.SessionId = sessionId;
    this.Token = token;
    this.State = state;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PaymentSession that = (PaymentSession) o;
    return SessionId == that.SessionId &&
        equals(Token, that.Token) &&
        equals(State, that.State);
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[]{SessionId, Token, State});
  }

  @Override public String toString() {
    return "PaymentSession{" +
        "SessionId=" + SessionId +
        ", Token='" + Token + '\'' +
        ", State='" + State + '\'' +
        '}';
  }

  /**
   * Needs both sessions and a non-negative id, so two sessions that both have id -1 return false.
   */
  static public boolean isSameSessionId(PaymentSession a, PaymentSession b) {
    return a != null && b != null && a.SessionId >= 0 && a.SessionId == b.SessionId;
  }

  private boolean equals(Object a, Object b) {
    return (a == b) || (a != null && a.equals(b));
  }

  /**
   * A session is usable only with an id of 0 or more and a non-empty token.
   */
  public static boolean isValid(PaymentSession session) {
    return session != null && session.SessionId >= 0 && !session.Token.isEmpty();
  }
}
