/*
 * Simulates fetching pending transactions. fetchPendingTransactions answers the delegate
 * synchronously with either the preset list of restorable payments or the preset error text.
 * createCopyWith carries the list and error over to a new executor but not the delegate, so the
 * copy needs setRestorePaymentsExecutorDelegate before fetching.
 */
package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;

import java.util.List;

public class IGRestorePaymentsExecutorMock implements IGRestorePaymentsExecutor {

  /**
   * The IGRestorablePayment list to be returned.
   */
  private List<IGRestorablePayment> restorablePayments;
  /**
   * The error to be reported.
   */
  private String error;
  private IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate;

  @Override
  public IGRestorePaymentsExecutor createCopyWith(IGContext context) {
    IGRestorePaymentsExecutorMock restorePaymentsExecutorMock = new IGRestorePaymentsExecutorMock();
    // The copy holds the same list object as this instance, not a duplicate.
    restorePaymentsExecutorMock.setRestorablePayments(restorablePayments);
    restorePaymentsExecutorMock.setError(error);
    return restorePaymentsExecutorMock;
  }

  @Override
  public void fetchPendingTransactions() {
    // Only a null error counts as success; the list is handed over as set, which may be null or
    // empty, without being copied.
    if (error == null) {
      restorePaymentsExecutorDelegate
          .restorePaymentsExecutorWantsToAddPayment(restorablePayments);
    } else {
      restorePaymentsExecutorDelegate
          .restorePaymentsExecutorDidFailWithError(error);
    }
  }

  @Override
  public void setRestorePaymentsExecutorDelegate(
      IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate) {
    this.restorePaymentsExecutorDelegate = restorePaymentsExecutorDelegate;
  }

  public List<IGRestorablePayment> getRestorablePayments() {
    return restorablePayments;
  }

  public void setRestorablePayments(
      List<IGRestorablePayment> restorablePayments) {
    this.restorablePayments = restorablePayments;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
}
