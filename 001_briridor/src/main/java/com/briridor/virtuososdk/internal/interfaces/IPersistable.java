package com.briridor.virtuososdk.internal.interfaces;

/**
 * Something whose state can be written to storage.
 */
public interface IPersistable {

	void persist();
}
