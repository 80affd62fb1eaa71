package com.briridor.virtuososdk.client;

import java.io.Serializable;
import java.util.List;

/**
 * The backplane's answer to a download permission request for an asset.
 */
public interface IAssetPermission extends Serializable {

	/** Downloads on one device. */
	interface IDownloadsPerDevice {
		String getDeviceId();
		int getTotalDeviceDownloads();
	}

	/** Downloads of one asset on one device. */
	interface IAssetDownloadsPerDevice extends IDownloadsPerDevice {
		int getCurrentDownloads();
		int getPendingDownloads();
	}

	/** Names of the permission codes. */
	final class PermissionCode {

		private PermissionCode() {
		}

		/**
		 * @param code a permission code
		 * @return a readable name of the code
		 */
		public static String friendlyName(int code) {
			switch (code) {
				case -1:
					return "Permission not required";
				case 0:
					return "Permitted";
				case 13:
					return "Denied: account download limit";
				case 14:
					return "Denied: asset download limit";
				case 16:
					return "Denied: external policy";
				case 17:
					return "Denied: asset copies limit";
				case Integer.MAX_VALUE:
					return "Denied";
				default:
					return "Error";
			}
		}
	}

	int getResponseMaxDownloadsPerAccount();

	int getResponseMaxAssetDownloads();

	int getResponseMaxAssetCopies();

	/** @return the raw response code from the backplane */
	int getResponseCode();

	/** @return the permission code; -1 and 0 permit */
	int getPermission();

	boolean isPermitted();

	boolean isDenied();

	int getTotalDownloadsOnAccount();

	int getTotalDownloadsOfAssetAcrossAccount();

	List<IDownloadsPerDevice> getAccountDownloadsPerDevice();

	List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice();

	/** @return the asset download status the response maps to */
	int getAssetStatus();

	/** @return a readable text of the response */
	String friendlyName();
}
