package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * An error of the payment service: its code (written as its number) and a message.
 */
public class PaymentError implements IJsonConvertable {

  @PaymentJsonField
  public ErrorCodes ErrorCode;
  @PaymentJsonField
  public String Message;

  /** For PaymentJsonConverter, which fills the fields. */
  public PaymentError() {
    this(ErrorCodes.PaymentUnknownError, "");
  }

  public PaymentError(ErrorCodes errorCode, String message) {
    ErrorCode = errorCode;
    Message = message;
  }

  @Override public String toString() {
    return "PaymentError{" +
        "ErrorCode=" + ErrorCode +
        ", Message='" + Message + '\'' +
        '}';
  }
}
