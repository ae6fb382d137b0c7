package valrilio.horizons.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Utility class to abstract out intents.
 */
public class IntentUtil {

  private IntentUtil() {}

  public static final String MARKET_PACKAGE_DETAILS_PREFIX = "market://details?id=";

  /**
   * Returns an intent to download a market application.
   */
  public static Intent getMarketDownloadIntent(String packageName) {
    // The package name is appended as is, with no encoding, so it must already be a valid query
    // value.
    Uri marketUrl = Uri.parse(MARKET_PACKAGE_DETAILS_PREFIX + packageName);
    return new Intent(Intent.ACTION_VIEW, marketUrl);
  }
}
