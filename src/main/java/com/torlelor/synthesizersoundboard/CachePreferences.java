package com.torlelor.synthesizersoundboard;

/**
 * Cache settings. The app has no settings screen: caching is on, automatic downloads are off.
 */
public class CachePreferences
{
    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
