/*
 * Callback contract an Authentificator reports to, with a reason string on failure.
 */
package com.soldelin.androidpayment;

public interface AuthentificationDelegate {

    public void didAuthentificate(Authentificator authentificator);

    public void didFailedAuthentification(Authentificator authentificator, String reason);

}
