/*
 * A cancel request that does nothing: createCopyWith ignores the config and session it is given
 * and returns a new instance, and cancel returns at once with no effect.
 */
package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPaymentSessionCancelRequest;

public class IGPaymentSessionCancelRequestMock extends IGPaymentSessionCancelRequest {

	@Override
	public IGPaymentSessionCancelRequest createCopyWith(IGPaymentConfig paymentConfig, IGPaymentSession paymentSession) {
		return new IGPaymentSessionCancelRequestMock();
	}

	@Override
	public void cancel() {
	}
}
