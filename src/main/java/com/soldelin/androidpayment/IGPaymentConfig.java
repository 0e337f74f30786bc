/*
 * Holds the settings a payment module is built from and turns them into the endpoint strings it
 * calls. The constructor taking enum values does the work: it first fills the service and
 * websocket addresses from the chosen backend, then stores provider, key and flags. The int-taking
 * constructors only translate their ints through the two fromVal lookups before delegating to it.
 * The generate methods append fixed paths to the current service address, so a later
 * setPaymentServiceURL call changes every URL built after it.
 */
package com.soldelin.androidpayment;

@Api
public class IGPaymentConfig {
    @Api
    public enum ConfigPaymentProvider {

        @Api Amazon(1, "amazon-appstore"),
        @Api GooglePlay(0, "google-play"),
        @Api Samsung(2, "samsung");

        private int val;
        private String alternateName;

        @Api
        private ConfigPaymentProvider(int val, String alternateName) {
            this.val = val;
            this.alternateName = alternateName;
        }

        /**
         * Maps two of the hyphenated names back to constants by exact, case-sensitive match; any
         * other string yields null, and a null argument throws NullPointerException from equals.
         */
        public static ConfigPaymentProvider fromXmlName(String alternateName) {
            ConfigPaymentProvider result = null;
            if (alternateName.equals("google-play")) {
                result = GooglePlay;
            } else if (alternateName.equals("amazon-appstore")) {
                result = Amazon;
            }

            return result;
        }

        public String getAlternateName() {
            return this.alternateName;
        }

        public int getVal() {
            return this.val;
        }

        /**
         * Inverse of getVal: codes 0 to 2 map to constants and anything else yields null, which
         * the int constructors pass on unchecked.
         */
        public static ConfigPaymentProvider fromVal(int val) {
            ConfigPaymentProvider result = null;
            switch (val) {
                case 0:
                    result = GooglePlay;
                    break;
                case 1:
                    result = Amazon;
                    break;
                case 2:
                    result = Samsung;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    @Api
    public enum ConfigPaymentBackend {
        @Api local(3),
        @Api develop(2),
        @Api staging(1),
        @Api production(0);

        private int val;

        private ConfigPaymentBackend(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        public static ConfigPaymentBackend fromVal(int val) {
            ConfigPaymentBackend result = null;
            switch (val) {
                case 0:
                    result = production;
                    break;
                case 1:
                    result = staging;
                    break;
                case 2:
                    result = develop;
                    break;
                case 3:
                    result = local;
                    break;
                default:
                    break;
            }

            return result;
        }
    }

    private static final String PAYMENT_CREDITING_URI = "/provider/notifications";

    private static final String PAYMENT_SESSION_URI = "/api/sessions";
    private static final String PAYMENT_SESSION_REQUEST_URI = PAYMENT_SESSION_URI + "/";

    private String paymentServiceURL;
    private String paymentWebsocketUrl;
    private ConfigPaymentProvider paymentProvider;
    private boolean isUsingStartMarketActivity;
    private ConfigPaymentBackend paymentBackend;
    private String base64PublicKey;
    private boolean debugRemote = false;

    private final String TAG = IGPaymentConfig.class.getSimpleName();

    /**
     * A null backend makes this switch throw NullPointerException, as Java does when switching on
     * a null enum, so an unknown int backend fails here; an unknown int provider is instead stored
     * as null and fails once its name is read, for example in generateCreditingURL.
     */
    public IGPaymentConfig(ConfigPaymentProvider configPaymentProvider, String base64PublicKey, ConfigPaymentBackend paymentBackend, boolean isUsingStartMarketActivity, boolean debugRemote) {
        switch (paymentBackend) {
            case production:
                setProductionPaymentConfig();
                break;
            case staging:
                setStagingPaymentConfig();
                break;
            case develop:
                setDevelopPaymentConfig();
                break;
            case local:
                setLocalPaymentConfig();
                break;
            default:
                break;
        }
        this.paymentProvider = configPaymentProvider;
        this.base64PublicKey = base64PublicKey;
        this.paymentBackend = paymentBackend;
        this.isUsingStartMarketActivity = isUsingStartMarketActivity;
        this.debugRemote = debugRemote;

        PaymentLog.v(TAG, "initiated payment config with values %s", this);
    }

    @Api
    public IGPaymentConfig(int configPaymentProvider, String base64PublicKey, int paymentBackend, boolean isUsingStartMarketActivity) {
        this(ConfigPaymentProvider.fromVal(configPaymentProvider), base64PublicKey, ConfigPaymentBackend.fromVal(paymentBackend), isUsingStartMarketActivity, false);
    }

    @Api
    public IGPaymentConfig(int configPaymentProvider, String base64PublicKey, int paymentBackend, boolean isUsingStartMarketActivity, boolean debugRemote) {
        this(ConfigPaymentProvider.fromVal(configPaymentProvider), base64PublicKey, ConfigPaymentBackend.fromVal(paymentBackend), isUsingStartMarketActivity, debugRemote);
    }

    public IGPaymentConfig(ConfigPaymentProvider configPaymentProvider, String base64PublicKey, ConfigPaymentBackend paymentBackend, boolean isUsingStartMarketActivity) {
        this(configPaymentProvider, base64PublicKey, paymentBackend, isUsingStartMarketActivity, false);
    }

    /**
     * concatUri adds no separator, so the service address must not end in a slash: a base of B
     * gives B + "/api/sessions".
     */
    public String generateSessionURL() {
        return concatUri(PAYMENT_SESSION_URI);
    }

    public String generateCreditingURL() {
        // Builds base + "/provider/notifications/" + the provider's hyphenated name; throws
        // NullPointerException if the provider is null.
        return concatUri(String.format("%s/%s", PAYMENT_CREDITING_URI, paymentProvider.getAlternateName()));
    }

    /**
     * Appends the id after "/api/sessions/" without encoding or checking it, so an id of "42"
     * gives base + "/api/sessions/42" and a null id appends the text null.
     */
    public String generateRequestSessionURL(String paymentSessionId) {
        return concatUri(PAYMENT_SESSION_REQUEST_URI + paymentSessionId);
    }

    /**
     * The four backend setters differ only in the service address; all of them point the websocket
     * at the same host and port.
     */
    @Api
    private void setProductionPaymentConfig() {
        this.paymentServiceURL = "https://www.paysvc.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    @Api
    private void setStagingPaymentConfig() {
        this.paymentServiceURL = "https://staging.paysvc.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    @Api
    private void setDevelopPaymentConfig() {
        this.paymentServiceURL = "https://dev.paysvc.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    @Api
    private void setLocalPaymentConfig() {
        this.paymentServiceURL = "http://172.17.52.138:9998";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    /**
     * Overrides the address the constructor chose; it affects every URL generated afterwards
     * because concatUri reads the field at call time.
     */
    @Api
    public void setPaymentServiceURL(String paymentServiceURL) {
        this.paymentServiceURL = paymentServiceURL;
    }

    public void setPaymentWebsocketUrl(String paymentWebsocketUrl) {
        this.paymentWebsocketUrl = paymentWebsocketUrl;
    }

    @Api
    public String getBase64PublicKey() {
        return base64PublicKey;
    }

    @Api
    public ConfigPaymentProvider getConfigPaymentProvider() {
        return paymentProvider;
    }

    @Api
    public ConfigPaymentBackend getPaymentBackend() {
        return paymentBackend;
    }

    @Api
    public boolean isUsingStartMarketActivity() {
        return isUsingStartMarketActivity;
    }

    @Api
    public String getPaymentProviderName() {
        return paymentProvider.getAlternateName();
    }

    @Api
    public boolean isDebugRemote() {
        return debugRemote;
    }

    @Api
    public void setDebugRemote(boolean debugRemote) {
        this.debugRemote = debugRemote;
    }

    @Api
    public String getPaymentWebsocketUrl() {
        return paymentWebsocketUrl;
    }

    @Override
    public String toString() {
        return "IGPaymentConfig{" +
                "paymentServiceURL='" + paymentServiceURL + '\'' +
                ", paymentWebsocketUrl='" + paymentWebsocketUrl + '\'' +
                ", paymentProvider=" + paymentProvider +
                ", isUsingStartMarketActivity=" + isUsingStartMarketActivity +
                ", paymentBackend=" + paymentBackend +
                ", base64PublicKey='" + base64PublicKey + '\'' +
                ", debugRemote=" + debugRemote +
                '}';
    }


    /**
     * Plain concatenation of the current service address and the path; a null address yields a URL
     * starting with the text null.
     */
    private String concatUri(String uri) {
        return paymentServiceURL + uri;
    }
}
