/*
 * Marks a type that can be both encoded and decoded.
 */
package com.soldelin.androidpayment.network;

public interface Serializable <O extends Serializable> extends Encodeable<O>, Decodeable<O> {

}
