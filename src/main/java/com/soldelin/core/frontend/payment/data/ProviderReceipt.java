/*
 * Holds a store receipt's id, token and signature in final fields, and compares, hashes and prints
 * a receipt by all three.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Arrays;

/**
 * The store's proof of a purchase: its order id, purchase token and signature.
 */
public class ProviderReceipt {

  public final String Id;
  public final String Token;
  public final String Signature;

  public ProviderReceipt(String id, String token, String signature) {
    Id = id;
    Token = token;
    Signature = signature;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProviderReceipt that = (ProviderReceipt) o;
    // Arrays.equals lets any of the three be null; two receipts are equal only when id, token and
    // signature all match.
    return Arrays.equals(new Object[]{Id, Token, Signature}, new Object[]{that.Id, that.Token, that.Signature});
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[]{Id, Token, Signature});
  }

  @Override public String toString() {
    return "ProviderReceipt{Id='" + Id + "', Token='" + Token + "', Signature='" + Signature + "'}";
  }
}
