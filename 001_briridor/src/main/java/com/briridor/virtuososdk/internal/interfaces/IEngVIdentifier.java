package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * An identifier the engine can change.
 */
public interface IEngVIdentifier extends IIdentifier {

	/** @return the authority of the provider that stores the item */
	String clientProviderAuth();

	void setClientProviderAuth(String authority);

	void setId(int id);

	void setUuid(String uuid);
}
