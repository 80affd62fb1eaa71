package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Told when the client-side ads of an asset could not be parsed.
 */
public interface IVirtuosoAdParserObserver {

	void onParserError(IAsset asset, int error, String message);
}
