package com.talvanix.fiki.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferencesAdapter
 *
 * Keeps the app's settings in SharedPreferences. Written in Java so that callers can use both the
 * property form and the getX()/setX() form. A value never stored reads as null, except the access
 * token (empty, which sends the user to log in) and the first-launch flag (false, which shows the
 * intro).
 */
public class PreferencesAdapter {

    private static final String NAME = "fiki_preferences";

    private final SharedPreferences preferences;

    public PreferencesAdapter(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getAccessToken() { String value = getString("accessToken"); return value == null ? "" : value; }
    public void setAccessToken(String value) { putString("accessToken", value); }

    public String getDomainProtocol() { return getString("domainProtocol"); }
    public void setDomainProtocol(String value) { putString("domainProtocol", value); }

    public Boolean getUseLegacy() { return getBoolean("useLegacy"); }
    public void setUseLegacy(Boolean value) { putBoolean("useLegacy", value); }

    public int getEnvironment() { return preferences.getInt("environment", 0); }
    public void setEnvironment(int value) { preferences.edit().putInt("environment", value).apply(); }

    public Integer getApiLoggingLevel() { return preferences.contains("apiLoggingLevel") ? preferences.getInt("apiLoggingLevel", 0) : null; }
    public void setApiLoggingLevel(Integer value) {
        if (value == null) preferences.edit().remove("apiLoggingLevel").apply();
        else preferences.edit().putInt("apiLoggingLevel", value).apply();
    }

    public Boolean isRememberDeviceEnabled() { return getBoolean("rememberDevice"); }
    public void setRememberDeviceEnabled(Boolean value) { putBoolean("rememberDevice", value); }

    public String getEmail() { return getString("email"); }
    public void setEmail(String value) { putString("email", value); }

    public String getKey() { return getString("key"); }
    public void setKey(String value) { putString("key", value); }

    // The login saved for this device by GoogleCredentialsAdapter, apart from remember-device's email and key
    public String getCredentialUserName() { return getString("credentialUserName"); }
    public void setCredentialUserName(String value) { putString("credentialUserName", value); }

    public String getCredentialPassword() { return getString("credentialPassword"); }
    public void setCredentialPassword(String value) { putString("credentialPassword", value); }

    public Float getLatitude() { return getFloat("latitude"); }
    public void setLatitude(Float value) { putFloat("latitude", value); }

    public Float getLongitude() { return getFloat("longitude"); }
    public void setLongitude(Float value) { putFloat("longitude", value); }

    public String getFontName() { return getString("fontName"); }
    public void setFontName(String value) { putString("fontName", value); }

    public Boolean getFirstTimeLaunch() { Boolean value = getBoolean("firstTimeLaunch"); return value == null ? Boolean.FALSE : value; }
    public void setFirstTimeLaunch(Boolean value) { putBoolean("firstTimeLaunch", value); }

    public Boolean getDidCompleteStartup() { return getBoolean("didCompleteStartup"); }
    public void setDidCompleteStartup(Boolean value) { putBoolean("didCompleteStartup", value); }

    private String getString(String key) { return preferences.getString(key, null); }

    private void putString(String key, String value) {
        if (value == null) preferences.edit().remove(key).apply();
        else preferences.edit().putString(key, value).apply();
    }

    private Boolean getBoolean(String key) { return preferences.contains(key) ? preferences.getBoolean(key, false) : null; }

    private void putBoolean(String key, Boolean value) {
        if (value == null) preferences.edit().remove(key).apply();
        else preferences.edit().putBoolean(key, value).apply();
    }

    private Float getFloat(String key) { return preferences.contains(key) ? preferences.getFloat(key, 0f) : null; }

    private void putFloat(String key, Float value) {
        if (value == null) preferences.edit().remove(key).apply();
        else preferences.edit().putFloat(key, value).apply();
    }
}
