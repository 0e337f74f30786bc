package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the one product request that ProviderGoogle runs at a time: the ids asked for, the
 * details received so far over the in-app and subscription queries, and the query running now.
 */
class ProductsRequest
{
    final List<String> requestedProductIds = new ArrayList<>();
    final List<SkuDetails> receivedSkuDetails = new ArrayList<>();
    private boolean allowPartialResults;
    private boolean inProgress;
    private String type;

    void setup(List<String> productIds, boolean allowPartialResults)
    {
        this.reset();
        this.requestedProductIds.addAll(productIds);
        this.allowPartialResults = allowPartialResults;
        this.inProgress = true;
    }

    void setCurrentRequest(String type)
    {
        this.type = type;
    }

    String getType()
    {
        return this.type;
    }

    boolean isAllowPartialResults()
    {
        return this.allowPartialResults;
    }

    boolean isInProgress()
    {
        return this.inProgress;
    }

    void reset()
    {
        this.requestedProductIds.clear();
        this.receivedSkuDetails.clear();
        this.allowPartialResults = false;
        this.inProgress = false;
        this.type = null;
    }
}
