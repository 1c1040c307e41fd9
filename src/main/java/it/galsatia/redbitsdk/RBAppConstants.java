/*
 * The game's fixed settings: the consent region, cache limits, and the store and leaderboard ids.
 */
package it.galsatia.redbitsdk;

import java.util.Arrays;
import java.util.List;

public class RBAppConstants
{
    /**
     * ISO 3166-1 alpha-2 codes of the European Economic Area: the European Union's members,
     * Iceland, Liechtenstein and Norway.
     */
    public final static String[] kEEACountries = {
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"};

    /**
     * How long the cross-promotion ads list stays fresh, in milliseconds (one day).
     */
    public final static long kJsonCacheLimit = 24 * 60 * 60 * 1000L;

    public final static String[] kLeaderboardsIDAndroid = {"leaderboard_cookies", "leaderboard_cookies_per_second"};

    /**
     * Consumable products.
     */
    public final static String[] kIABCItemsIDs = {"cookies_pack_small", "cookies_pack_large"};

    /**
     * Non-consumable products.
     */
    public final static String[] kIABNCItemsIDs = {"remove_ads"};

    public final static List<String> kIAPSubs = Arrays.asList("golden_cookie_monthly");

    /**
     * Domain of the links that open the game.
     */
    public final static String kDynamicLinkDomain = "https://cookieclickers.link.example";
}
