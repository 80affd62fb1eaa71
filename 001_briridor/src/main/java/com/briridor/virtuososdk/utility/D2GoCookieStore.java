/*
 * Keeps one cookie store per process. Reads come from an in-memory CookieStore. Adds and removes
 * go both to memory and to the persistent cookie table. When the table reports a change, memory is
 * rebuilt from the table, and expired cookies are left out. Every public method synchronizes on
 * the one instance.
 */
package com.briridor.virtuososdk.utility;

import android.content.Context;

import com.briridor.virtuososdk.database.impl.provider.PersistentCookies;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The cookie store of the SDK: cookies are held in memory, written through to the provider's
 * cookie table, and reloaded when another process changes it.
 */
public class D2GoCookieStore implements CookieStore, PersistentCookies.CookieUpdateObserver {

	/**
	 * Created by the first getInstance call; later calls return the same store and only merge in
	 * the given cookies.
	 */
	private static D2GoCookieStore instance;

	private final PersistentCookies persistence;
	/**
	 * Not final, because load replaces the whole store rather than editing it.
	 */
	private CookieStore memory;

	/**
	 * @param existing a store whose cookies are copied in, or null
	 * @return the one store of the process
	 */
	public static synchronized D2GoCookieStore getInstance(Context context, String authority, CookieStore existing) {
		if (instance == null) {
			instance = new D2GoCookieStore(new PersistentCookies(context, authority));
		}
		// Each copied cookie goes through add, so it is persisted as well. A store passed back as
		// itself is skipped, because copying would then iterate over the store it is changing.
		if (existing != null && existing != instance) {
			for (URI uri : existing.getURIs()) {
				for (HttpCookie cookie : existing.get(uri)) {
					instance.add(uri, cookie);
				}
			}
		}
		return instance;
	}

	private D2GoCookieStore(PersistentCookies persistence) {
		this.persistence = persistence;
		load();
		// The observer is set after the first load, so a change reported from now on reloads a
		// store that already exists.
		persistence.setObserver(this);
	}

	/**
	 * A fresh store is filled first and then swapped in, so memory holds either the old cookies or
	 * the full new set.
	 */
	private synchronized void load() {
		CookieStore fresh = new CookieManager().getCookieStore();
		for (Map.Entry<URI, List<HttpCookie>> entry : persistence.updateFromPersistence().entrySet()) {
			for (HttpCookie cookie : entry.getValue()) {
				if (!cookie.hasExpired()) {
					fresh.add(entry.getKey(), cookie);
				}
			}
		}
		memory = fresh;
	}

	@Override
	public void onChange() {
		load();
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		memory.add(uri, cookie);
		// A cookie added with a null URI is kept in memory only.
		if (uri != null) {
			persistence.saveToPersistence(uri, cookie);
		}
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		return memory.get(uri);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		return memory.getCookies();
	}

	@Override
	public synchronized List<URI> getURIs() {
		return memory.getURIs();
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		boolean removed = memory.remove(uri, cookie);
		if (uri != null) {
			persistence.removeFromPersistence(uri, cookie);
		}
		return removed;
	}

	@Override
	public synchronized boolean removeAll() {
		// Each cookie is removed from the table while memory still lists it, and only then is
		// memory cleared.
		for (URI uri : memory.getURIs()) {
			for (HttpCookie cookie : memory.get(uri)) {
				persistence.removeFromPersistence(uri, cookie);
			}
		}
		return memory.removeAll();
	}
}
