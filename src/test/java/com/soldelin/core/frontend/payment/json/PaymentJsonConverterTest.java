/*
 * Checks PaymentJsonConverter in both directions. A session-create payload built from a config and
 * a purchase is serialized, given server fields and read back as a SessionGetResponse. A purchase
 * error is serialized, and its nested Error object is parsed back as a PaymentError.
 */
package com.soldelin.core.frontend.payment.json;

import static org.junit.Assert.assertEquals;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentPurchaseError;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.sessionapi.payload.fourzero.PaymentSessionApi40CreateSessionPayload;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentJsonConverterTest {

    @Test
    public void writesPayloadAndErrorAndReadsThemBack() throws Exception {
        PaymentConfig config = new PaymentConfig(42, "game", "market", "w1", "agent", "ref", PaymentEnvironment.PRODUCTION);
        // The 5 and 10 reappear in the payload as marketBonusAbsolute and marketBonusPercental.
        // The "dev" and "en_US" values come back as the session's payload and locale.
        PaymentPurchase purchase = new PaymentPurchase("gold", "sig", "main", "sub", "dev", "en_US", "crm", 5, 10, true);
        // The product gives the payload its price: the 499 set here is read back below as
        // session.price.
        purchase.Product = new PaymentProduct("gold", PaymentProductType.Consumable, 499, "USD", "$4.99", "Gold", "100 gold");

        JSONObject payload = PaymentJsonConverter.ConvertToJson(new PaymentSessionApi40CreateSessionPayload(config, purchase, "track", "google-play"));
        assertEquals(10, payload.getInt("marketBonusPercental"));
        assertEquals(5, payload.getInt("marketBonusAbsolute"));
        assertEquals("w1", payload.getString("worldId"));

        // as the server answers it: the session that it stored from the payload
        SessionGetResponse session = PaymentJsonConverter.CreateFromJson(SessionGetResponse.class,
                payload.put("sessionId", 7).put("token", "t7").put("status", "open").toString());
        // put returns the same JSONObject, so the parsed JSON is the converter's own payload plus
        // sessionId, token and status.
        assertEquals(7, session.sessionId);
        assertEquals(499, session.price);
        assertEquals("dev", session.payload);
        assertEquals("en_US", session.locale);

        JSONObject error = PaymentJsonConverter.ConvertToJson(
                new PaymentPurchaseError(new PaymentError(ErrorCodes.PaymentWalletReceiptValidationError, "refused"), purchase))
                .getJSONObject("Error");
        // The enum is written as its number: PaymentWalletReceiptValidationError becomes 41, and
        // CreateFromJson maps 41 back to the same constant.
        assertEquals(41, error.getInt("ErrorCode"));
        PaymentError read = PaymentJsonConverter.CreateFromJson(PaymentError.class, error.toString());
        assertEquals(ErrorCodes.PaymentWalletReceiptValidationError, read.ErrorCode);
        assertEquals("refused", read.Message);
    }
}
