/*
 * Drives one purchase. If the session already carries a receipt, buying is skipped and the receipt
 * goes straight to validation. Otherwise an executor buys, and its receipt and signature are
 * stored on the session before validation. When validation succeeds the delegate is told and the
 * caller then calls confirm, which confirms through the executor and reports the finish. Executor
 * and validator failures are wrapped into IGError values with a transaction error kind and sent to
 * the same delegate, which must be set before any callback arrives.
 */
package com.soldelin.androidpayment;

public class IGPurchaseTransaction
        implements IGPurchaseExecutor.IGPurchaseExecutorDelegate,
        IGPurchaseValidator.IGPurchaseValidatorDelegate
{
    private static final String TAG = IGPurchaseTransaction.class.getSimpleName();

    private IGPaymentSession paymentSession;

    private IGPurchaseExecutor purchaseExecutor;

    private IGPurchaseValidator purchaseValidator;

    private IGPurchaseTransactionDelegate transactionDelegate;

    private IGPaymentActorBuilder actorBuilder;

    public IGPurchaseTransaction(){}

    public IGPurchaseTransaction(IGPaymentSession paymentSession, IGPaymentActorBuilder actorBuilder)
    {
        this.paymentSession = paymentSession;
        this.actorBuilder = actorBuilder;
    }

    /**
     * Ignores this instance's own state; the result is a fresh transaction bound to the given
     * session and builder.
     */
    public IGPurchaseTransaction createCopyWith(IGPaymentSession session, IGPaymentActorBuilder actorBuilder)
    {
        return new IGPurchaseTransaction(session, actorBuilder);
    }

    /**
     * A non-null receipt means payment already happened, for example a restored session, so only
     * validation runs.
     */
    void purchase()
    {
        PaymentLog.v(TAG, "purchase");
        String receiptAsJSONString = paymentSession.getReceiptAsJSON();
        if (receiptAsJSONString != null)
        {
            validate();
        } else
        {
            buy();
        }
    }

    public void buy()
    {
        PaymentLog.v(TAG, "buy");
        purchaseExecutor = actorBuilder.buildPurchaseExecutor(this, paymentSession);

        purchaseExecutor.buy();
    }

    private void validate()
    {
        PaymentLog.v(TAG, "validate");

        purchaseValidator = actorBuilder.buildPurchaseValidator(this, paymentSession);
        purchaseValidator.validate();
    }

    /**
     * Sets the TransactionDelegate
     */
    public void setTransactionDelegate(IGPurchaseTransactionDelegate transactionDelegate)
    {
        this.transactionDelegate = transactionDelegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseExecutorDidFinishPurchaseWithReceiptData(String receiptData, String signature)
    {
        PaymentLog.v(TAG, "purchase executor did finish purchase with receipt data");
        // Stored on the session first because the validator reads the receipt and signature from
        // that session when it builds its request body.
        paymentSession.setReceiptAndSignature(receiptData, signature);
        validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseExecutorDidFailWithError(IGError<IGPurchaseExecutorError, String> error)
    {
        PaymentLog.v(TAG, "purchase executor did fail with error");
        IGError<IGPurchaseTransactionError, Object> transactionError = new IGError<IGPurchaseTransactionError, Object>(IGPurchaseTransactionError
                .IGPurchaseTransactionErrorPurchaseFailed, error);

        transactionDelegate.purchaseTransactionDidFailWithError(transactionError);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseValidatorDidValidate()
    {
        PaymentLog.v(TAG, "purchase validator did validate");

        // On the path where purchase went straight to validation no executor was ever built, and
        // confirm needs one.
        if (purchaseExecutor == null)
        {
            purchaseExecutor = actorBuilder.buildPurchaseExecutor(this, paymentSession);
        }
        transactionDelegate.purchaseTransactionDidValidate(this);
    }

    /**
     * confirm
     */
    public void confirm()
    {
        // Requires a prior successful validation, since only then is purchaseExecutor guaranteed
        // to be non-null.
        purchaseExecutor.confirm();
        transactionDelegate.purchaseTransactionDidFinish(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void purchaseValidatorDidFailWithError(String errorMsg)
    {
        PaymentLog.v(TAG, "purchase validator did fail with error");
        // The validator's message, which is an error enum name for HTTP failures, is wrapped as
        // the inner reason of the validation-failed error.
        IGError<Object, Object> errorWithFailureReason = new IGError<Object, Object>(errorMsg);
        IGError<IGPurchaseTransactionError, Object> error = new IGError<IGPurchaseTransactionError, Object>(IGPurchaseTransactionError
                .IGPurchaseTransactionErrorValidationFailed, errorWithFailureReason);
        transactionDelegate.purchaseTransactionDidFailWithError(error);
    }

    @SuppressWarnings("unused")
    public interface IGPurchaseTransactionDelegate
    {
        void purchaseTransactionDidFailWithError(IGError<IGPurchaseTransactionError, Object> error);

        void purchaseTransactionDidValidate(IGPurchaseTransaction transaction);

        void purchaseTransactionDidFinish(IGPurchaseTransaction transaction);
    }


    public IGPaymentSession getPaymentSession()
    {
        return paymentSession;
    }
}
