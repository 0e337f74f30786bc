package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * The server's answer to a create-session call, read with PaymentJsonConverter.
 */
public class SessionCreationResponse implements IJsonConvertable
{
    @PaymentJsonField
    public int sessionId = -1;
    @PaymentJsonField
    public String token = "";
    @PaymentJsonField
    public String status = "";
}
