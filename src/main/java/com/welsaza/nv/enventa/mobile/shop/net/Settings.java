package com.welsaza.nv.enventa.mobile.shop.net;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Settings {
  //--------------------------------------------------------------------------------------------------------------------
  // constants
  //--------------------------------------------------------------------------------------------------------------------
  public static final String API_VERSION = "apiVersion";
  public static final String MANDATORY_APP_UPDATE = "mandatoryAppUpdate";
  public static final String AVAILABILITY = "stock";
  public static final String AVAILABILITY_RED = "red";
  public static final String AVAILABILITY_YELLOW = "yellow";
  public static final String AVAILABILITY_GREEN = "green";
  public static final String AVAILABILITY_BLUE = "blue";
  public static final String CATEGORY_ROOT = "catId_root";
  public static final String CATEGORY_OFFER = "catId_offer";
  public static final String CATEGORY_NEWS = "catId_news";

  public static final String SERVER_VERSION = "serverVersion";
  //--------------------------------------------------------------------------------------------------------------------
  // instance
  //--------------------------------------------------------------------------------------------------------------------
  private static volatile Settings instance = null;

  private static final String TAG = "Settings";

  /**
   * Replaces the shared instance; the field is volatile, so other threads see the new value. Until
   * this is called, instance() returns null.
   */
  public static void setInstance(Settings settings) {
    instance = settings;
    }

  public static Settings instance() {
    return instance;
    }
  //--------------------------------------------------------------------------------------------------------------------
  // properties
  //--------------------------------------------------------------------------------------------------------------------
  @SerializedName("urlPatterns") final Map<String, String> urlPatterns = new HashMap<String, String>();
  //--------------------------------------------------------------------------------------------------------------------
  @SerializedName("properties") final Map<String, Object> properties = new HashMap<String, Object>();
  //--------------------------------------------------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------------------------------------------------
  public boolean hasUrlPattern(String type) {
    return urlPatterns.containsKey(type);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public String getUrlPattern(String type) {
    // Returns null for an unknown type, and resolveURL treats that as a link it cannot resolve.
    return urlPatterns.get(type);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public boolean hasProperty(String key) {
    return properties.containsKey(key);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public Object getProperty(String key) {
    return properties.get(key);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public String getStringProperty(String key) {
    Object o = properties.get(key);
    // Any non-null value is turned into a string, so a number that Gson read into an Object as a
    // Double comes back as, for example, "2.0".
    return o == null ? null : String.valueOf(o);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public Map<String, String> getMapProperty(String key) {
    Object o = properties.get(key);
    // The cast checks only that the value is a Map. A value that is not a map throws
    // ClassCastException here, while a map holding other value types fails later, where the caller
    // reads it.
    return o == null ? null : (Map<String, String>)o;
    }
  //--------------------------------------------------------------------------------------------------------------------
  private Map<String, Object> getImmutableProperties() {
    // A read-only view backed by the live map, not a copy, so later changes to properties show
    // through it.
    return Collections.unmodifiableMap(properties);
    }
  //--------------------------------------------------------------------------------------------------------------------
  public static String resolveURL(String relativeURL, int width, int height) {
    // A null link gives a null result.
    if(relativeURL == null) {
      return null;
      }

    // The prefix check is case-sensitive, so only all-lowercase or all-uppercase http passes;
    // https links also match this prefix.
    if(relativeURL.startsWith("http") || relativeURL.startsWith("HTTP")) {
      return relativeURL;
      }

    if(relativeURL.startsWith("/")) { // server relative url
      return System.getProperty("service.base.url") + relativeURL.substring(1);
      }

    String[] s = relativeURL.split("://");
    if(s == null || s.length != 2) {
      return null;
      }

    String type = s[0];
    // String.split drops trailing empty strings, so "12&" would give one parameter. With the added
    // space it gives two, and the second is trimmed to an empty value later.
    if(s[1].endsWith("&")) {
      // append a space, so the string.split call works correctly
      s[1] += " ";
      }
    String[] params = s[1].split("&");

    // Only pattern links need the instance, so absolute and server-relative URLs still resolve
    // before setInstance has been called.
    Settings settings = instance();
    if(settings == null) {
      return null;
      }

    String urlPattern = settings.getUrlPattern(type);
    if(urlPattern == null) {
      return null;
      }

    StringBuilder result = new StringBuilder(urlPattern);

    // parameters
    int cnt = 0;
    if(params != null) {
      while(cnt < params.length) {
        // Parameters fill positional placeholders in order: the first replaces every %1$s, the
        // second every %2$s, and each value is trimmed and URI-encoded. For example, the pattern
        // "x/%1$s/%2$s" with "12&red" gives "x/12/red".
        String placeHolder = "%" + (cnt+1) + "$s";
        String value = Uri.encode(params[cnt].trim());
        // Each pass searches from the start again. The loop ends because an encoded value cannot
        // contain a literal placeholder, since % and $ are percent-encoded.
        for(int idx = result.indexOf(placeHolder); idx >= 0; idx = result.indexOf(placeHolder)) {
          result.replace(idx, idx + placeHolder.length(), value);
          }
        cnt++;
        }
      }

    // width
    String placeHolder = "#width";
    String value = String.valueOf(width);
    // Every #width is replaced with the number as plain text, for example 200 becomes "200",
    // without encoding; #height below works the same way.
    for(int idx = result.indexOf(placeHolder); idx >= 0; idx = result.indexOf(placeHolder)) {
      result.replace(idx, idx + placeHolder.length(), value);
      }

    // height
    placeHolder = "#height";
    value = String.valueOf(height);
    for(int idx = result.indexOf(placeHolder); idx >= 0; idx = result.indexOf(placeHolder)) {
      result.replace(idx, idx + placeHolder.length(), value);
      }

    // host
    placeHolder = "#host";
    // The service.host system property must be set whenever a pattern contains #host, because a
    // null value makes StringBuilder.replace throw.
    value = System.getProperty("service.host");
    for(int idx = result.indexOf(placeHolder); idx >= 0; idx = result.indexOf(placeHolder)) {
      result.replace(idx, idx + placeHolder.length(), value);
      }

    String finalResult = result.toString();
    if(finalResult.startsWith("http://")) {
      return finalResult.replace("http://", "https://");
      }
    return finalResult;
    }
  //--------------------------------------------------------------------------------------------------------------------
  public static Map<String, Object> getProperties() {
    Settings settings = instance();
    // Returns an empty immutable map when no instance is set, so callers never receive null.
    return settings == null ? Collections.<String, Object>emptyMap() : settings.getImmutableProperties();
    }
  //--------------------------------------------------------------------------------------------------------------------
  }
