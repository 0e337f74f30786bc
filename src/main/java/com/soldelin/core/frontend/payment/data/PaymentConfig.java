/*
 * Holds the game's payment settings in public final fields set once by the constructor. Equality,
 * the hash code and the session tracking id are all built from those fields, and fields() gives
 * equals and hashCode the same seven values in the same order.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

import java.util.Arrays;

/**
 * The game's settings for the payment service: who buys, in which game, market and world, and
 * against which backend.
 */
public class PaymentConfig {

  public final int PlayerId;
  public final String GameName;
  public final String Market;
  public final String WorldId;
  public final String UserAgent;
  public final String MarketReferrer;
  public final PaymentEnvironment Environment;

  public PaymentConfig(int playerId, String gameName, String market, String worldId, String userAgent,
                       String marketReferrer, PaymentEnvironment environment) {
    PlayerId = playerId;
    GameName = gameName;
    Market = market;
    WorldId = worldId;
    UserAgent = userAgent;
    MarketReferrer = marketReferrer;
    Environment = environment;
  }

  /**
   * game-market-player_seconds, e.g. "g-m-42_5" for game "g", market "m" and player 42 at 5000 ms.
   */
  public String createPaymentSessionTrackingId() {
    // Integer division by 1000 drops the milliseconds, so two ids made for the same player within
    // one second are identical.
    return GameName + "-" + Market + "-" + PlayerId + "_" + (System.currentTimeMillis() / 1000);
  }

  @Override public String toString() {
    return "PaymentConfig{" +
        "PlayerId=" + PlayerId +
        ", GameName='" + GameName + '\'' +
        ", Market='" + Market + '\'' +
        ", WorldId='" + WorldId + '\'' +
        ", UserAgent='" + UserAgent + '\'' +
        ", MarketReferrer='" + MarketReferrer + '\'' +
        ", Environment=" + Environment +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PaymentConfig that = (PaymentConfig) o;
    // Arrays.equals copes with null strings and compares the boxed PlayerId by value, so two
    // configs built separately from equal values are equal.
    return Arrays.equals(fields(), that.fields());
  }

  @Override public int hashCode() {
    return Arrays.hashCode(fields());
  }

  /**
   * A field left out of this array is ignored by both equals and hashCode.
   */
  private Object[] fields() {
    return new Object[]{PlayerId, GameName, Market, WorldId, UserAgent, MarketReferrer, Environment};
  }
}
