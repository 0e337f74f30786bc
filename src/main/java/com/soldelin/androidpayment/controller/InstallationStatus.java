/*
 * Lists three installation states, with UNKNOWN distinct from both INSTALLED and UNINSTALLED.
 */
package com.soldelin.androidpayment.controller;

public enum InstallationStatus {
	UNKNOWN,
	INSTALLED,
	UNINSTALLED
}
