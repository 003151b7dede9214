/*
 * Configuration response: a string-to-string map named envs and a supported Android version
 * string.
 */
package com.belnera.retrofit;

import java.util.Map;

public class ConfigurationResult {
    public Map<String, String> envs;
    public String supportedAndroidVersion;
}
