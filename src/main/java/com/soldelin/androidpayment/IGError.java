/*
 * Describes an error as a code of any type plus an optional nested IGError as its cause, so causes
 * form a chain. toString prints the code, then each cause after "due to:".
 */
package com.soldelin.androidpayment;

@Api
public class IGError<Actual, Reason>{

    private Actual errorCode;
    private IGError<Reason, Object> failureReason = null;

    @Api
    public IGError(Actual errorCode) {
        this(errorCode, null);
    }

    @Api
    public IGError(Actual errorCode, IGError failureReason) {
        this.errorCode = errorCode;
        this.failureReason = failureReason;
    }

    @Api
    public Actual getErrorCode() {
        return errorCode;
    }

    @Api
    public IGError<Reason, Object> getFailureReason() {
        return failureReason;
    }

    @Override
    @Api
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(errorCode.toString());

        // Recursion stops at the first error with no cause. Example: code A with cause B gives
        // "Adue to:\n    B". A null errorCode makes the line above throw.
        if(failureReason != null){
            stringBuilder.append(String.format("due to:\n    %s", getFailureReason().toString()));
        }

        return stringBuilder.toString();
    }
}
