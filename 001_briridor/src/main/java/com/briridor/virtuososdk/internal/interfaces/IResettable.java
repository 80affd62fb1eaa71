package com.briridor.virtuososdk.internal.interfaces;

/**
 * Something that can be returned to its default state.
 */
public interface IResettable {

	IPersistable reset();
}
