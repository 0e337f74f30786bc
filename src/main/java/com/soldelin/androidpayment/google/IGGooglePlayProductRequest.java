/*
 * Fetches Google Play product details for given ids and turns them into IGRemoteProduct objects.
 * The no-argument instance serves as a prototype; createCopyWith binds a copy to a context, and
 * only such a copy can run requestValidProductIds. The request runs through
 * IGIabProductRequestTask, which calls back into this object as its delegate with either product
 * JSON strings or an error, and both are forwarded to this request's own delegate.
 */
package com.soldelin.androidpayment.google;

import com.soldelin.androidpayment.IGProductRequest;
import com.soldelin.androidpayment.IGRemoteProduct;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.google.iabadapter.IGIabProductRequestTask;
import com.soldelin.androidpayment.google.iabadapter.IGIabProductRequestTaskDelegate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGooglePlayProductRequest extends IGProductRequest<IGGooglePlayContext> implements IGIabProductRequestTaskDelegate
{
    private final static String TAG = IGGooglePlayProductRequest.class.getSimpleName();
    private static final String TAG_PRODUCT_NAME = "title";
    private static final String TAG_PRODUCT_ID = "productId";
    private static final String TAG_CURRENCY_CODE = "price_currency_code";
    private static final String TAG_EXPECTED_PRICE = "price_amount_micros";
    private static final String TAG_PRICE = "price";
    private static final String TAG_PRODUCT_DESCRIPTION = "description";
    private IGGooglePlayContext googlePlayContext;

    public IGGooglePlayProductRequest()
    {

    }

    public IGGooglePlayProductRequest(IGGooglePlayContext context)
    {
        this();
        googlePlayContext = context;
    }

    @Override
    public IGGooglePlayProductRequest createCopyWith(IGGooglePlayContext context)
    {
        return new IGGooglePlayProductRequest(context);
    }

    @Override
    public void requestValidProductIds(String[] productIds)
    {
        PaymentLog.v(TAG, "requestValidProductIds");
        // Copies the ids into a list, wrapped unmodifiable, before handing them to the task; a
        // null array throws NullPointerException in the loop.
        ArrayList<String> productIdsArrayList = new ArrayList<>();
        for (String productId : productIds)
        {
            productIdsArrayList.add(productId);
        }
        // Needs a context from createCopyWith, and its service connection must be an
        // IGGooglePlayServiceConnection or the cast throws.
        IGIabProductRequestTask productRequestTask = new IGIabProductRequestTask(googlePlayContext.getActivity(),
                (IGGooglePlayServiceConnection) googlePlayContext.getServiceConnection(),
                Collections.unmodifiableList(productIdsArrayList));
        productRequestTask.setProductRequestTaskDelegate(this);
        productRequestTask.execute(null, null, null);
    }

    @Override
    public void productRequestTaskDelegateDidRetrieveValidProducts(List<String> validProducts)
    {
        PaymentLog.v(TAG, "productRequestTaskDelegateDidRetrieveValidProducts size=%s", String.valueOf(validProducts.size()));
        IGRemoteProduct[] products = extractValidProducts(validProducts);
        getDelegate().productRequestDidRetrieveValidProducts(products);
    }

    public IGRemoteProduct[] extractValidProducts(List<String> validProductJSONs)
    {
        IGRemoteProduct[] validProducts = null;
        try
        {
            validProducts = new IGRemoteProduct[validProductJSONs.size()];
            for (int i = 0; i < validProductJSONs.size(); i++)
            {
                String product = validProductJSONs.get(i);
                PaymentLog.v(TAG, "extractValidProducts, product: %s", product);
                JSONObject productJSON = new JSONObject(product);
                // optString yields an empty string for a missing key, so these fields never fail;
                // only the price in micros is read with getString, which aborts the loop when the
                // key is absent.
                String productId = productJSON.optString(TAG_PRODUCT_ID);
                String productDescription = productJSON.optString(TAG_PRODUCT_DESCRIPTION);
                String productName = productJSON.optString(TAG_PRODUCT_NAME);
                String currencyCode = productJSON.optString(TAG_CURRENCY_CODE);
                // The micros value is kept as an exact integer: a price_amount_micros of "990000"
                // becomes 990000, unscaled.
                BigInteger expectedPrice = new BigInteger(productJSON.getString(TAG_EXPECTED_PRICE));
                String formattedPrice = productJSON.optString(TAG_PRICE);
                validProducts[i] = new IGRemoteProduct(formattedPrice, productId, productName, expectedPrice, productDescription, currencyCode);
            }
            // The delegate gets the array only when every entry parsed; otherwise it gets a
            // failure message carrying the JSON error.
            getDelegate().productRequestDidRetrieveValidProducts(validProducts);
        }
        catch (JSONException exception)
        {
            getDelegate().productRequestDidFailWithError("product request failed " +
                    "extractValidProducts IGGooglePlayProductRequest with message  " + exception.getLocalizedMessage());
        }
        // On a JSON error the array is still returned, with null entries from the failing product
        // onward.
        return validProducts;
    }

    @Override
    public void productRequestTaskDelegateDidFailWithError(String error)
    {
        PaymentLog.v(TAG, "productRequestTaskDelegateDidFailWithError: %s", error);
        // Prefixes the task's error text before forwarding it to this request's delegate.
        getDelegate().productRequestDidFailWithError("product request task delegate did fail with message: " + error);
    }
}
