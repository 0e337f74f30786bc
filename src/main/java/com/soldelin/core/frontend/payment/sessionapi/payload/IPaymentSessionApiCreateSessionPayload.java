package com.soldelin.core.frontend.payment.sessionapi.payload;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;

/**
 * The body of a create-session call, written with PaymentJsonConverter.
 */
public interface IPaymentSessionApiCreateSessionPayload extends IJsonConvertable
{
}
