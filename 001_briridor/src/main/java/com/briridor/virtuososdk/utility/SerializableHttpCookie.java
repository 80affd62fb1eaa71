/*
 * Turns a cookie into a string for storage and back. encode writes twelve fields in a fixed order
 * with an ObjectOutputStream and turns the bytes into lowercase hex. decode turns the hex back
 * into bytes and reads the fields in the same order. Both return null instead of throwing when a
 * step fails.
 */
package com.briridor.virtuososdk.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;

/**
 * Turns a cookie into a hex string of its fields and back, for storage.
 */
public class SerializableHttpCookie {

	/**
	 * @return the hex string, or null if the cookie could not be written
	 */
	public String encode(HttpCookie cookie) {
		// The order of these writes is the storage format; decode reads the fields in exactly this
		// order, so both must change together.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cookie.getName());
			out.writeObject(cookie.getValue());
			out.writeObject(cookie.getComment());
			out.writeObject(cookie.getCommentURL());
			out.writeObject(cookie.getDomain());
			out.writeLong(cookie.getMaxAge());
			out.writeObject(cookie.getPath());
			out.writeObject(cookie.getPortlist());
			out.writeInt(cookie.getVersion());
			out.writeBoolean(cookie.getSecure());
			out.writeBoolean(cookie.getDiscard());
			out.writeBoolean(cookie.isHttpOnly());
			out.close();
			// Each byte becomes two hex digits, so the string is twice as long as the stream.
			return toHex(bytes.toByteArray());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * @return the cookie, or null if the string does not hold one
	 */
	public HttpCookie decode(String encoded) {
		// A string of odd length cannot be whole bytes, so it is rejected before parsing.
		if (encoded == null || (encoded.length() % 2) != 0) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fromHex(encoded)));
			// Both constructor arguments are read in order, name first and value second, to match
			// encode.
			HttpCookie cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
			cookie.setComment((String) in.readObject());
			cookie.setCommentURL((String) in.readObject());
			cookie.setDomain((String) in.readObject());
			cookie.setMaxAge(in.readLong());
			cookie.setPath((String) in.readObject());
			cookie.setPortlist((String) in.readObject());
			cookie.setVersion(in.readInt());
			cookie.setSecure(in.readBoolean());
			cookie.setDiscard(in.readBoolean());
			cookie.setHttpOnly(in.readBoolean());
			return cookie;
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte x : bytes) {
			// The high nibble is written first: the byte -1 gives (x>>4)&0xf = 15 and x&0xf = 15,
			// so "ff".
			b.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return b.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			// A character that is not hex throws here, and decode catches it and returns null.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}
