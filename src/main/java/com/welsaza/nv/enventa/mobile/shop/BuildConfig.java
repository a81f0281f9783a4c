package com.welsaza.nv.enventa.mobile.shop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.shopapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customerProduction";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "3.2.9";
  // Fields from the variant filter
  public static final String FLAVOR_customer = "customer";
  public static final String FLAVOR_environment = "production";
  // Custom fields from build types
  public static final boolean SEND_CLIENTID = false;
  // Custom fields from build type: release
  public static final String BUILD_TIME = "2025-07-17 13:44";
  public static final String GIT_SHA = "dc750a3";
  public static final boolean SHOW_ARTICLE_IMAGES = false;
  public static final boolean SHOW_CONSIGMENT = true;
  public static final boolean SHOW_ORDERS = true;
  public static final boolean SHOW_ORDER_AGAIN = true;
  public static final boolean SHOW_POINTS = true;
  public static final boolean UNIT_MEASUREMENT = true;
  public static final String SERVICE_URI = "app.shop-customer.example";
  public static final String SERVICE_URI_DEV = "dev.shop-vendor.example";
  public static final String SERVICE_URI_PRE = "staging.shop-vendor.example";
  public static final String SERVICE_URI_PROD = "app.shop-customer.example";
}
