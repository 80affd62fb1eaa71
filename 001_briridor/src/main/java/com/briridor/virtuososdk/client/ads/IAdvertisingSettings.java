package com.briridor.virtuososdk.client.ads;

/**
 * The ad manager's settings. The SDK's settings object holds none of its own yet.
 */
public interface IAdvertisingSettings {
}
