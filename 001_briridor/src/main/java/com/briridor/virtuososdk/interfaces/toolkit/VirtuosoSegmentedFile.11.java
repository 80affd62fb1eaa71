package com.briridor.virtuososdk.interfaces.toolkit;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.exoplayer.com.google.android.exoplayer.util.UriUtil;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;
import okio.Okio;

/** 
 * This class represents a segmented video asset which is to be downloaded.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	
	private static final String TEMPLATE_SUB_FOLDER_TEXT = "TEMPLATED_CNC_SUBFOLDER";
	private static final String ASSET_MAN_NAME = "fastplay_manifest";

	/**
	 * Temporary descriptor used when descending through DASH elements but not always used in all cases
	 */
	private static class FragDescriptor
	{
		boolean iIsRaw = false;
		boolean iIsEncryption;
		String iEncryptionMethod;
		int iFileType;
		String iFileSubtype;
		String iRawData;
		String iRawTag;
		String iRawAttributes;
		String iRemoteUrl;
		int iRawParent;
		int iRawId;
		boolean iLicenseRetrieved = false;
		String iExtra;
		int iFastPlayType = 0;
		int iFastPlayRate = 0;
		/**
		 * -1 means no size estimate was made for this descriptor.
		 */
		long iExpectedSize = -1;
		long iDuration;
		int iIndex = 0;
	}

	String mSupportedContentProtectionUuid;
	boolean mHasContentProtection;
	boolean mHasUnsupportedContentProtection;

	/**
	 * Walks every period, adaptation set and representation and builds descriptors. Those for
	 * content absent from the download manifest go to the fast-play-only list, and the rest go to
	 * the update list. Then it writes the rewritten manifest and may start a DRM refresh.
	 */
	@Override
	public void populateFastPlay(VirtuosoMediaPresentationDescription mMpdManifest, VirtuosoMediaPresentationDescription mDownloadMpdManifest, int aVideoBitrate, int aAudioBitrate, int segmentCount, boolean aFastPlayOnly, @NonNull IPopulateObserver populateObserver) throws AssetCreationFailedException {
		if(mMpdManifest.periods != null && !mMpdManifest.periods.isEmpty()) {
			List<FragDescriptor> fpOnlySegments = new ArrayList<>();
			List<FragDescriptor> updateSegments = new ArrayList<>();
			boolean hasDrm = false;
			FragDescriptor desc = new FragDescriptor();
			boolean baseUrlNeededUpdated = false;
			boolean baseUrlMissing = false;
			for(int i=0; i<mMpdManifest.periods.size(); ++i) {
				VirtuosoPeriod period = mMpdManifest.periods.get(i);
                // The download manifest is indexed with the same period index, so it must hold at
                // least as many periods as the source manifest, or this throws.
                VirtuosoPeriod dlPeriod = mDownloadMpdManifest.periods.get(i);

				for(VirtuosoAdaptationSet adSet : period.adaptationSets) {

					VirtuosoAdaptationSet downloadedSet = null;

					for(VirtuosoAdaptationSet dAdSet : dlPeriod.adaptationSets) {
						// A null downloadedSet means no representation of this set matches, so
						// every descriptor it produces goes to the fast-play-only list.
						if(dAdSet.equals(adSet)) {
							downloadedSet = dAdSet;
							break;
						}
					}
					boolean hasLevel = adSet.hasContentProtection();
					boolean hasWidevineDrm = adSet.hasWidevineProtection();
					String adSetPsshData = adSet.cencPsshData();
                    // Example: period 1 of type 3 with language "en" gives "1/audio-en". Type 2
                    // keeps just "1", and any type other than 2, 3 or 5 is named "unknown".
                    String strPeriod = ""+i;
					if(adSet.type != 2) {
						strPeriod = strPeriod + "/" + ((adSet.type == 3) ? "audio" : (adSet.type == 5) ? "text" :"unknown")
								+ ((TextUtils.isEmpty(adSet.language))? "" : "-"+adSet.language);
					}
					String templatedSubfolder = strPeriod + TEMPLATE_SUB_FOLDER_TEXT;
					// widevine drm is only supported from API level 18
					boolean drm_supported = Build.VERSION.SDK_INT >= 18;

					for(VirtuosoRepresentation rep : adSet.representations) {

						VirtuosoRepresentation dlRep = null;
						if(downloadedSet != null) {
							for (VirtuosoRepresentation drep : downloadedSet.representations) {
								if (drep.equals(rep)) {
									dlRep = drep;
									break;
								}
							}
						}
						int added = 0;
						rep.vsegment.withRepresentationId(rep.identifier).withBandwidth(rep.bandwidth);
						VirtuosoInitialization init = rep.vsegment.initialization();
						String initUrl = rep.vsegment.initializationUrl();
						if (drm_supported && (hasWidevineDrm || rep.hasWidevineProtection()) && dlRep == null) {
							//so we have widevine here drm_supported but does the asset set need refresh?
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Content is widevine protected AS level: " + hasWidevineDrm);
								CnCLogger.Log.d("init url : " + initUrl);
							}
                            String uri = initUrl;
							{
								// When the segment base gives no init URL, the init element's own
								// URL is used for the license request.
								if(init != null && TextUtils.isEmpty(initUrl)) {
									uri = init.url();
									if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("Should use : " + uri);
									}
								}
								ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
								// A Widevine descriptor is added only when bit 1 of the license
								// flags is set and a URI is known. Otherwise only the protection
								// fields are set.
								if (!TextUtils.isEmpty(uri) && (lm.supportedLicenseFlags() & 1) > 0) {
									hasDrm = true;
									FragDescriptor widevine = new FragDescriptor();
									widevine.iIsRaw = true;
									widevine.iFileType = 7;
									widevine.iRemoteUrl = uri;
									widevine.iLicenseRetrieved = false;
									widevine.iRawId = -1;
									widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
									widevine.iFastPlayType = 2;
									fpOnlySegments.add(widevine);
								}
							}
						} else if (hasLevel || (rep.hasContentProtection() && dlRep == null)) {
							// unsupported type of drm
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
								CnCLogger.Log.w("Content uses unsupported protection 1 drm_supported:" + drm_supported);
							}
							mHasContentProtection = true;
							mHasUnsupportedContentProtection = true;
							// add a descriptor marking the unsupported drm
							FragDescriptor u = new FragDescriptor();
							u.iIsRaw = true;
							u.iFileType = 7;
							u.iLicenseRetrieved = false;
							u.iRawId = -1;
							u.iFastPlayType = 2;
							fpOnlySegments.add(u);
						}

						if (!TextUtils.isEmpty(initUrl)) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Got Initialization URL: " + initUrl);
							}
							/* add the url as a segment */
							desc = new FragDescriptor();
							desc.iFileType = 6;
							if (rep.vsegment.isTemplate()) {

								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("isTemplated");
								}
								desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), initUrl);
							} else {
								desc.iFileSubtype = templatedSubfolder;
							}
							desc.iIsRaw = false;
							desc.iIsEncryption = false;
							desc.iRemoteUrl = initUrl;
							// Type 2 marks content found only in the source manifest. Type 1 marks
							// content also present in the download manifest.
							desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
							// Only want to update the manifest if we aren't populating a template, which will be updated
							// after the download is complete
							if (!rep.vsegment.isTemplate() && init != null) {
								init.updateUri(desc.iRemoteUrl);
							}

							if (dlRep != null) {
								updateSegments.add(desc);
							} else {
								fpOnlySegments.add(desc);
							}
						}
						if (rep.vsegment.isList()) {
							// loop through segments
							baseUrlMissing = true;
							FragDescriptor seekDesc = null;
							int numSegments = rep.vsegment.getNumSegments(period.durationUs());
							List<String> uniqueUrls = new ArrayList<>();
							for (int j = 0; j < numSegments; ++j) {
								SegmentUrl segUrl = rep.vsegment.getSegmentUrlElement(j);
								String url = segUrl.url();
								// Only the first byte-ranged entry builds the seek descriptor.
								// Later entries leave it unchanged, so there is at most one per
								// representation.
								if (segUrl.start > 0 || (segUrl.length > 0 && !TextUtils.isEmpty(url))) {
									// Record seek information for URL description
									if (seekDesc == null) {
										seekDesc = new FragDescriptor();
										seekDesc.iFileType = adSet.type;
										seekDesc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), url);
										seekDesc.iIsRaw = false;
										seekDesc.iIsEncryption = false;
										seekDesc.iRemoteUrl = url;
										seekDesc.iFastPlayType = ((dlRep == null) ? 2 : 1);
									}
								}
								// A repeated URL, such as several byte ranges of one file, is
								// skipped before the counter rises, so segmentCount counts unique
								// URLs only.
								if (uniqueUrls.contains(url)) {
									continue;
								}
								uniqueUrls.add(url);

								/* add the url as a segment */
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("Adding Segment URL: " + url);
								}
								desc = new FragDescriptor();
								desc.iFileType = adSet.type;
								desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), url);
								desc.iIsRaw = false;
								desc.iIsEncryption = false;
								desc.iRemoteUrl = url;
								desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
								if (dlRep != null) {
									updateSegments.add(desc);
								} else {
									fpOnlySegments.add(desc);
								}
								// Update the local manifest if not a template. Template would have already been updated
								// during the download
								segUrl.updateUri(desc.iRemoteUrl);
								added++;
								if (added >= segmentCount) {
									break;
								}
							}
							if (seekDesc != null) {
								baseUrlNeededUpdated = true;
								// Example: bandwidth 2000000 gives 10000000. If the init segment
								// URL is null and init.length is 4000, the total is 10004000.
								seekDesc.iExpectedSize = rep.bandwidth * 5;              // assume bitrate * 5 sec per segment
								if (init != null && initUrl == null) {           // Init segment is not downloaded
									long initLen = init.length;
									if (initLen >= 0) {
										seekDesc.iExpectedSize += initLen;
									}
								}
								mMpdManifest.addBaseUrlIfMissing();
								if (dlRep == null) {
									fpOnlySegments.add(seekDesc);
								} else {
									updateSegments.add(seekDesc);
								}
							}
						} else {
							baseUrlNeededUpdated = true;
							String base = rep.vsegment.baseUrl();

							int lastSegmentNum = rep.vsegment.getLastSequenceNumber(period.durationUs());
							int firstSegment = rep.vsegment.getStartSequenceNumber();
							// The range is inclusive of both the start and the last sequence
							// number.
							for (int j = firstSegment; j <= lastSegmentNum; ++j) {
								String segUrl = rep.vsegment.getSegmentUrl(j);
                                segUrl = UriUtil.resolve(base, segUrl);
								if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
									CnCLogger.Log.d("Got Segment URL: " + segUrl);
								}
								desc = new FragDescriptor();
								desc.iFileType = adSet.type;
								if (rep.vsegment.isTemplate()) {
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
										CnCLogger.Log.d("isTemplated");
									}
									desc.iFileSubtype = templatedSubfolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
								} else {
									desc.iFileSubtype = templatedSubfolder;
									desc.iExpectedSize = rep.bandwidth * 5;              // assume bitrate * 5 sec per segment
									if (init != null && initUrl == null) {           // Init segment is not downloaded
										long initLen = init.length;
										if (initLen >= 0) {
											desc.iExpectedSize += initLen;
										}
									}
									mMpdManifest.addBaseUrlIfMissing();
								}
								desc.iIsRaw = false;
								desc.iIsEncryption = false;
								desc.iRemoteUrl = segUrl;
								desc.iFastPlayType = ((dlRep == null) ? 2 : 1);
								added++;
								if (dlRep == null) {
									// once enough segments for fast play were added, mark the segment as the last one
									// needed for fast play
									if (added >= segmentCount) {
										// Every segment from the segmentCount-th onward gets
										// iIsRaw set, not only one. With segmentCount 3, segments
										// 3, 4, 5 and later are all flagged, and the loop never
										// breaks for a representation that is not in the download
										// manifest.
										desc.iIsRaw = true;
									}
									fpOnlySegments.add(desc);
								} else {
									updateSegments.add(desc);
									// Representations already in the download manifest stop after
									// segmentCount segments. Those that are not continue through
									// the last sequence number.
									if (added >= segmentCount) {
										break;
									}
								}

							}
						}

						String psshData = rep.cencPsshData();
						if (!TextUtils.isEmpty(psshData) && drm_supported && (hasWidevineDrm || rep.hasWidevineProtection()) && dlRep == null) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Representation set pssh: " + psshData);
							}
							ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if ((lm.supportedLicenseFlags() & 1) > 0) {
								hasDrm = true;
								FragDescriptor widevine = new FragDescriptor();
								widevine.iIsRaw = true;
								widevine.iFileType = 7;
								// The PSSH data itself, not a URL, is carried in iRemoteUrl for
								// this descriptor.
								widevine.iRemoteUrl = psshData;
								widevine.iLicenseRetrieved = false;
								widevine.iRawId = -1;
								widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
								widevine.iFastPlayType = 2;
								new CountDownLatch(1);
								fpOnlySegments.add(widevine);
							}
						}
						// Pending descriptors are handed to the observer early once both lists
						// together exceed 1000 entries, rather than waiting for the end of the
						// adaptation set.
						if(fpOnlySegments.size() + updateSegments.size() > 1000) {
							addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
						}
					}

					// Adaptation-set PSSH adds its own Widevine descriptor only when the whole set
					// is absent from the download manifest.
					if (drm_supported && hasWidevineDrm && !TextUtils.isEmpty(adSetPsshData)) {
						if (downloadedSet == null) {
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
								CnCLogger.Log.d("Adaptation set pssh: " + adSetPsshData);
							}
							ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
							mHasContentProtection = true;
							mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if ((lm.supportedLicenseFlags() & 1) > 0) {
								hasDrm = true;
								FragDescriptor widevine = new FragDescriptor();
								widevine.iIsRaw = true;
								widevine.iFileType = 7;
								widevine.iRemoteUrl = adSetPsshData;
								widevine.iLicenseRetrieved = false;
								widevine.iRawId = -1;
								widevine.iRawData = UUIDS.WIDEVINE_UUID.toString();
								widevine.iFastPlayType = 2;
								fpOnlySegments.add(widevine);
							}
						}
					}

					// add the descriptors generated from the representations
					addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
				}
			}
			addDashFastPlayFrags(fpOnlySegments, updateSegments, populateObserver);
			// Base URLs are updated once, after every period, so all representations see the same
			// rewrite.
			if(baseUrlNeededUpdated) {
				updateBaseUrls(mMpdManifest);
			}
			// Manifest didn't have base URL element in it. Must add the path to the item so when manifest is written
			// the local files will be found.
			if(baseUrlMissing) {
				mMpdManifest.addBaseUrlIfMissing();
			}

			// write the updated manifest to file
			String xmlString = mMpdManifest.toXmlString();
			if (xmlString.length() > 0) {
				// No separator is inserted, so the local base directory must already end with one.
				java.io.File description = new java.io.File(getLocalBaseDir() + "" + ASSET_MAN_NAME);
				try {
					if (!description.exists()) {
						description.createNewFile();
					}
					// Okio.sink(File) truncates, so an existing manifest is replaced rather than
					// appended to. On an IOException the error is only printed and population
					// continues.
					BufferedSink sink = Okio.buffer(Okio.sink(description));
					sink.writeUtf8(xmlString);
					sink.flush();
					sink.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Trigger drm refresh if widevine content was found
			if(hasDrm) {
				// The refresh runs after the manifest is written, and only if a supported Widevine
				// descriptor was added.
				DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
			}
		} else {
			// With no periods, nothing is added, no manifest is written and no refresh starts.
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
				CnCLogger.Log.w("MPD fastplay requested but no periods in manifest");
			}
		}
	}
}
