/*
 * Shared-preference key names, used so the code that writes each value and the code that reads it
 * agree.
 */
package net.valmedex.back;

public final class PrefKeys {
    public static final String logEnableKey = "log_enable";
    public static final String googleAdvertisementKey = "googleAdvertisement";
    public static final String adjustAdidKey = "adjust_adid";
    public static final String timeMillisKey = "timeMillis";
}
