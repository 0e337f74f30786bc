package com.soldelin.androidpayment;

/**
 * A ProductIdentifier represents an in game premium purchase. <br/>
 * It has the form {game}_{amountOfPremium}_*, optionally followed by ";" and a suffix.
 */
@Api
public class IGProductIdentifier {
	private final String TAG = IGProductIdentifier.class.getSimpleName();

	private String productIdentifier;
	private String suffix;

	/**
	 * Simple constructor to instantiate an product identifier.
	 *
	 * @param productIdentifier String with at least two parts separated by "_".
	 */
	@Api
	public IGProductIdentifier(String productIdentifier) {
		PaymentLog.v(TAG, "instantiating product identifier with %s", productIdentifier);
		this.productIdentifier = productIdentifier;

		// Runs on the full string, before the suffix is cut. "ger;x_y" passes with two parts, yet
		// the stored identifier becomes "ger".
		String[] productIdComponents = productIdentifier.split("_");
		if (productIdComponents.length < 2) {
			throw new IllegalArgumentException("The productIdentifier needs to match {game}_{amounOfPremium}_*");
		}

		// "ger_180_1;abc" gives identifier "ger_180_1" and suffix "abc". With "a_b;c;d" only "c"
		// is kept. "ger_180_1;" leaves suffix null, because split drops trailing empty strings.
		if (productIdentifier.contains(";")) {
			String[] components = this.productIdentifier.split(";");
			this.productIdentifier = components[0];
			if (components.length > 1) {
				suffix = components[1];
			}
		}
	}

	/**
	 * Accessor for the game id.
	 *
	 * @return string value in productId e.g. "ger" in "ger_180_1".
	 */
	@Api
	public String getGameIdentifier() {
		return productIdentifier.split("_")[0];
	}

	/**
	 * The base offer in premium to be purchased by this productId.
	 *
	 * @return integer value in productId e.g. 180 in "ger_180_1".
	 */
	@Api
	public int getNumberOfPremiumToPurchase() {
		String numberOfPremiumToPurchaseString = productIdentifier.split("_")[1];
		// Throws NumberFormatException when the second part is not an integer, e.g. "ger_x_1".
		return Integer.valueOf(numberOfPremiumToPurchaseString);
	}


	/**
	 * Sets the suffix appended by {@link #toStringIncludingSuffix()}.
	 *
	 * @param suffix suffix to be appended.
	 */
	@Api
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Api
	@Override
	public String toString() {
		return productIdentifier;
	}

	/**
	 * @return product Identifier including suffix
	 */
	@Api
	public String toStringIncludingSuffix() {
		String string = toString();
		if (suffix != null && !suffix.isEmpty()) {
			string = String.format("%s;%s", string, suffix);
		}
		return string;
	}

	/**
	 * @return product Identifier excluding suffix
	 * @deprecated replaced by {@link #toString()}.
	 */
	@Deprecated
	public String toStringExcludingSuffix() {
		return toString();
	}
}
