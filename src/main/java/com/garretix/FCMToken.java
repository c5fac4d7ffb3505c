package com.garretix;

/**
 * Holds one token string; toString prefixes it with the field name.
 */
public final class FCMToken {
  public String fcmToken;

  public FCMToken(String value) {
    this.fcmToken = value;
  }
  @Override
  public String toString() {
    return "fcmToken: " + fcmToken;
  }
}
