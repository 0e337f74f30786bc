package com.soldelin.androidpayment.google.iabadapter;

import java.util.List;

/**
 * Receives the outcome of an IGIabProductRequestTask: each valid product's JSON, or the error.
 */
public interface IGIabProductRequestTaskDelegate {

    void productRequestTaskDelegateDidRetrieveValidProducts(List<String> validProducts);

    void productRequestTaskDelegateDidFailWithError(String error);
}
