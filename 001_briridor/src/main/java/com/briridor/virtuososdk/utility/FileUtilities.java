package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;


/**
 * Local paths of downloaded assets, under the media root the registry gives.
 */
public class FileUtilities {

	private FileUtilities() {
	}

	/**
	 * A segmented asset gets its own folder, named by its uuid and ending in "/"; a file gets its
	 * uuid plus the extension of its url.
	 *
	 * @return the path, or null when there is no media root
	 */
	public static String generateFilePath(IEngVAsset asset, IInternalSettings settings, IRegistryInstance registry, Context context) {
		String root = registry.GetRegistryBaseDestinationPath(context, settings);
		if (TextUtils.isEmpty(root)) {
			return null;
		}
		String uuid = ((IIdentifier) asset).getUuid();
		if (((IIdentifier) asset).getType() == 4) {
			String dir = root + "/" + uuid + "/";
			CommonUtil.Directory.mkdirs(dir);
			return dir;
		}
		return root + "/" + uuid + extension(asset.getAssetURL());
	}

	/**
	 * An ad media file is named by its asset id plus the extension of its url.
	 *
	 * @return the path, or null when there is no ad media root
	 */
	public static String generateAdFilePath(VirtuosoAdMediaFile file, IInternalSettings settings, IRegistryInstance registry, Context context) {
		String root = registry.GetRegistryAdvertDestinationPath(context, settings);
		if (TextUtils.isEmpty(root)) {
			return null;
		}
		return root + "/" + file.getAssetId() + extension(file.getAssetURL());
	}

	/** The extension of the url's last path segment, with its dot, or "" when it has none of 1-4 characters. */
	private static String extension(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0 || name.length() - dot < 2 || name.length() - dot > 5) {
			return "";
		}
		return name.substring(dot);
	}
}
