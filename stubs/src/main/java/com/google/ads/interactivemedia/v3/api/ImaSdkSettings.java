// Stand-in for the Google IMA SDK's settings type (the SDK is not served here): only what 005 calls.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private boolean debugMode;

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
