/*
 * Read-only view of a parsed Smooth Streaming manifest: its version, duration with timescale,
 * stream indices, protection entries and the URL it came from.
 */
package com.briridor.virtuososdk.internal.interfaces.hss;

import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;

import java.net.URL;
import java.util.List;

/**
 * A parsed Smooth Streaming manifest.
 */
public interface IHssManifest {

	int majorVersion();

	int minorVersion();

	long duration();

	long timescale();

	List<StreamIndex> streamIndices();

	List<Protection> protection();

	URL manifestURL();
}
