/*
 * Supplies the web-service addresses as static builders that each return a new string, some
 * appending the caller's access token as a query parameter, and holds the response-time threshold
 * that ServiceStatusMonitor uses to judge a reply as slow.
 */
package app.webservice;

import com.garnolia.framework.config.AppConfig;

public class ApiEndpoints {

    /**
     * A status check slower than this many milliseconds counts as slow; the check is strictly
     * greater, so 2600 ms is slow and 2500 ms is not.
     */
    private static int statusThresholdMillis = 2500;

	public static int getStatusThresholdMillis() { return statusThresholdMillis; }

	private static int connectTimeoutMillis = 10000;
	private static int readTimeoutMillis = 10000;

	/**
	 * The token is appended without URL encoding, so it must already be safe in a query string; a
	 * null token becomes the text "null".
	 */
	public static String buildBeameStatusUrl(String accessToken) {
		String url = "https://service-gateway.example/devicestatus?token=" + accessToken;
		return url;
	}

	public static String buildServiceStatusUrl() {
		String url = "https://service-gateway.example/servicestatus";
		return url;
	}

	public static String buildDidYouKnowUrl(String accessToken) {
		String url = "https://service-gateway.example/didyouknow?token=" + accessToken;
		return url;
	}

	public static String buildStatsUrl() {
		String url = "https://metrics-gateway.example/stats";
		return url;
	}

	public static String buildPromotionsUrl(String accessToken) {
		String url = "https://www.promo-site.example/wp-content/themes/site/_feed/mobi-promotions.php";
		return url;
	}

	public static String buildBuyRequestUrl() {
		// The address already ends with a bare '?', so any query text appended to it must not add
		// another.
		String url = "https://service-gateway.example/buyadevicerequest/post?";
		return url;
	}

	public static String buildInsuranceCertificateUrl(String accessToken) {
		String url = "https://service-gateway.example/insurancesertificaterequest2/post?token=" + accessToken;
		return url;
	}

	public static String buildLoginDetailsUrl() {
		String url = "https://service-gateway.example/logindetailsrequest/post";
		return url;
	}

	public static String buildValueAddedOptionUrl(String accessToken) {
		String url = "https://service-gateway.example/valueaddedoptionrequest?token=" + accessToken;
		return url;
	}

	public static String buildConfirmRegistrationUrl() {
		// Host and virtual directory are joined with no separator, so the directory value needs
		// its own leading '/' for the URL to be valid.
		String url = "https://" + AppConfig.PUSH_NOTIFICATION_HOST + AppConfig.PUSH_NOTIFICATION_VIRTUAL_DIRECTORY + "/ConfirmRegistrationWithSerial/get";
		return url;
	}

	public static String buildAuthLoginUrl() {
		String url = "https://service-gateway.example/auth/login";
		return url;
	}
}
