/*
 * Numbered payment error codes exposed through a Gson enum adapter interface. Codes are grouped in
 * tens by area, with provider codes starting at 100 and store-specific codes at 130. A static map
 * built once from values() turns a number back into its constant.
 */
package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.IEnumGsonTypeAdapter;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCodes implements IEnumGsonTypeAdapter {

  PaymentUnknownError(0),
  PaymentConfigurationInvalidError(10),
  PaymentStoreNotReachableError(20),
  PaymentStoreAlreadyConnectedError(21),
  PaymentStoreNotConnectedError(22),
  PaymentStoreUnavailableError(23),
  PaymentProductNotCachedError(30),
  PaymentProductUnavailableError(31),
  PaymentProductInvalidError(32),
  PaymentPurchaseAlreadyInProgressError(33),
  PaymentWalletCreateSessionError(40),
  PaymentWalletReceiptValidationError(41),
  PaymentWalletUpdateSessionError(42),
  PaymentWalletGetSessionError(43),
  PaymentProductRequestError(50),
  PaymentProductRequestInProgressError(51),
  PaymentJsonSerializationError(60),
  PaymentPendingPurchaseRequestInProgressError(70),
  PaymentProviderActivityError(100),
  PaymentProviderDeveloperError(110),
  PaymentProviderApiNotSupportedError(111),
  PaymentProviderFeatureNotSupportedError(112),
  PaymentProviderUserCancelledError(113),
  PaymentProviderItemAlreadyOwnedError(120),
  PaymentProviderItemNotOwnedError(121),

  // Amazon store specific errors
  PaymentAmazonStoreAccountNotFoundError(130),
  PaymentAmazonPurchaseFailedOrUserCancelledError(131);

  /**
   * The static block fills this map after every constant's constructor has set its value, so all
   * codes are present.
   */
  private static final Map<Integer, ErrorCodes> map = new HashMap<>();

  static {
    for (ErrorCodes errorCodes : ErrorCodes.values()) {
      map.put(errorCodes.value, errorCodes);
    }
  }

  private int value;

  ErrorCodes(int value) {
    this.setValue(value);
  }

  @Override public int getValue() {
    return value;
  }

  @Override public void setValue(int value) {
    this.value = value;
  }

  /**
   * Called as an instance method on any constant. For example, 31 yields
   * PaymentProductUnavailableError, and a number that is not in the list returns null.
   */
  @Override public ErrorCodes valueOf(int value) {
    return map.get(value);
  }
}
