package com.briridor.virtuososdk.client.ads;

/**
 * Advertising settings of the ad manager (IVirtuosoAdManager#getSettings). Declares no members.
 */
public interface IAdvertisingSettings {
}
