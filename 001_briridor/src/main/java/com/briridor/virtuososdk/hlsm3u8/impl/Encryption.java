/*
 * Groups the #EXT-X-KEY value types inside a class that cannot be instantiated. KeyInfo keeps the
 * key URI, method, extra data, key format and key format versions exactly as passed, never changes
 * them, and compares itself with another EncryptionInfo value by value.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;

/**
 * Holder of the #EXT-X-KEY information types.
 */
final class Encryption
{
	private Encryption()
	{
	}

	/**
	 * The key of an #EXT-X-KEY line.
	 */
	static final class KeyInfo implements EncryptionInfo
	{
		private final URI uri;
		private final String method;
		private final String extra;
		private final String keyFormat;
		private final String keyFormatVersions;

		KeyInfo(URI uri, String method, String extra, String keyFormat, String keyFormatVersions)
		{
			this.uri = uri;
			this.method = method;
			this.extra = extra;
			this.keyFormat = keyFormat;
			this.keyFormatVersions = keyFormatVersions;
		}

		@Override
		public URI getURI()
		{
			return uri;
		}

		@Override
		public String getMethod()
		{
			return method;
		}

		@Override
		public String getExtra()
		{
			return extra;
		}

		@Override
		public String getKeyFormat()
		{
			return keyFormat;
		}

		@Override
		public String getKeyFormatVersion()
		{
			return keyFormatVersions;
		}

		@Override
		public boolean isEqual(EncryptionInfo another)
		{
			// Equal only when all five values match through same, so two nulls match but a null
			// against a set value does not, and a null argument gives false. Example: two keys
			// alike except that one has keyFormat null and the other has a format set are unequal.
			return another != null
					&& same(uri, another.getURI())
					&& same(method, another.getMethod())
					&& same(extra, another.getExtra())
					&& same(keyFormat, another.getKeyFormat())
					&& same(keyFormatVersions, another.getKeyFormatVersion());
		}

		private static boolean same(Object a, Object b)
		{
			return a == null ? b == null : a.equals(b);
		}
	}
}
