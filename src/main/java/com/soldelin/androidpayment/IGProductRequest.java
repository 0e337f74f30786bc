/*
 * An abstract product lookup: subclasses implement requestValidProductIds and createCopyWith, and
 * report results to the delegate.
 */
package com.soldelin.androidpayment;

public abstract class IGProductRequest<O extends IGContext> {

	public abstract IGProductRequest createCopyWith(O requestContext);

	public void setProductRequestDelegate(IGProductRequestDelegate delegate) {
		this.delegate = delegate;
	}

	public IGProductRequestDelegate getDelegate() {
		return delegate;
	}

	private IGProductRequestDelegate delegate;

	/**
	 * The delegate is null until setProductRequestDelegate is called.
	 */
	public interface IGProductRequestDelegate {
		void productRequestDidRetrieveValidProducts(IGRemoteProduct [] product);
		void productRequestDidFailWithError(String error);
	}



	public abstract void requestValidProductIds(String[] productIds);



}
