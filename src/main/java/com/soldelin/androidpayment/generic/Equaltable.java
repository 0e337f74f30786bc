/*
 * Restates Object.equals, which every class already inherits, so implementing it adds no
 * requirement.
 */
package com.soldelin.androidpayment.generic;

public interface Equaltable
{
    @Override
    public boolean equals(Object o);
}
