/*
 * Contract for objects that receive an Android activity result and report whether they consumed
 * it.
 */
package com.soldelin.androidpayment;

import android.content.Intent;

public interface ActivityResultReceivable {

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
