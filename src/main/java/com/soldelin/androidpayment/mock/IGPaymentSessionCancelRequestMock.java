package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGPaymentSessionCancelRequest;

public class IGPaymentSessionCancelRequestMock extends IGPaymentSessionCancelRequest {

	@Override
	public void cancel() {
	}
}
