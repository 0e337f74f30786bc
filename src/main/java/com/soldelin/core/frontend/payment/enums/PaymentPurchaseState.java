package com.soldelin.core.frontend.payment.enums;

/**
 * Steps of a purchase; setting NO_PURCHASE_PRESENT on CurrentPurchase also clears its transaction
 * id.
 */
public enum PaymentPurchaseState
{
    NO_PURCHASE_PRESENT, //!< the initial state
    REQUESTING_PRODUCTS, //!< in process of requesting products
    RESOLVING_PENDINGS,    //!< in the process of resolving pending transactions
    STARTED_PURCHASE,    //!< a purchase was started
    CREATED_SESSION, //!< a session for the purchase has been created
    CANCELLED,            //!< the purchase has been cancelled
    PURCHASING,        //!< the purchase is being handled
    PURCHASED, //!< the purchase has been made
    RECEIPT_SENT, //!< the receipt has been sent
    WAITING_FOR_GAME_BACKEND, //!< waiting for response from game backend
    FINISHED            //!< the purchase is finished

}
