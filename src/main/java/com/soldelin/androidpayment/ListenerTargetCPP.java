package com.soldelin.androidpayment;

import java.util.ArrayList;

/**
 * this class is the interface to our C++ 
 * that way it 
 * is called every time event happen
 */
public class ListenerTargetCPP {

/**
 * These are bound by JNI name to C++ functions. Renaming a method, this class or its package
 * breaks the binding at the first call.
 */
public native void onConnectedToService();
public native void onFailedToConnectToService(String failReason);
public native void onUnkownEvent();
/*
 * Messages from now on are about product purchase or listing process's 
 */
public native void onProductList(ArrayList<IGRemoteProduct> products);
/**
 * Both lists are passed as Java objects, so the native side reads them through JNI.
 */
public native void onPendingPurchasesUpdated(ArrayList<IGRestorablePayment> pendingPurchaseList ,ArrayList<IGPayment> purchaseList);
	//we found a product that we cannot map to our list
public native void onUnkownProductFound(ArrayList<IGRemoteProduct> products);
public native void onProductListUnavailable();
public native void onPaymentDidFail(IGPayment failedPayment,String failReason);
public native void onDidCompleted(IGPayment completedPayment);
public native void onDidCancelled();
public native void onDidPurchased(IGPayment payment);
public native void onPaymentDidFinish(IGPayment payment);
public native void onDidFailedAsRestoreable(IGPayment failedPayment);
}
