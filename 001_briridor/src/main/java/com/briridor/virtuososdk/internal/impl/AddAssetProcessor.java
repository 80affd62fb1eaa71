/*
 * Creates a segmented asset from asset params, using one nested subclass per asset type (HLS, HSS,
 * MPDASH) whose createSegmentedFile calls the matching create method on the asset manager.
 * executeProcessor runs the subclass on a new thread, while createAssetProcessor returns it so a
 * caller can run addAssetFromParams on its own thread. addAssetFromParams rejects duplicate asset
 * ids unless settings allow them, creates the file, writes its uuid back into the params, attaches
 * ancillary files and hands the file to the parsing service manager. Failures give an existing
 * file status 21, push it to the asset manager and report to the params' observer, with code 9 for
 * duplicates and code 6 otherwise.
 */
package com.briridor.virtuososdk.internal.impl;

import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

/**
 * A runnable background task that creates Assets from asset params
 * Will report on completion to observers
 */
public class AddAssetProcessor extends Thread
{
	/**
	 * The request being processed; each subclass casts it to its own builder params type, and
	 * addAssetFromParams writes the new file's uuid back into it.
	 */
	protected AssetParams params;
	protected IInternalAssetManager assetManager;
	/**
	 * Receives the created file together with its params as the last step of addAssetFromParams.
	 */
	IParsingServiceManager parsingServiceManager;

	/**
	 * Private, so instances come only from the nested subclasses, which the two static factories
	 * choose by asset type.
	 */
	private AddAssetProcessor(AssetParams ap, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager)
	{
		this.params = ap;
		this.assetManager = engAssetManager;
		this.parsingServiceManager = serviceManager;
	}


	/**
	 * Returns as soon as the thread starts, so the caller learns the outcome only through the
	 * params' observer. An unrecognised type is not thrown to the caller; it is reported to the
	 * observer with code 6 and logged.
	 */
	public static void executeProcessor(AssetParams params, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager) {
		try {
			Thread processor;
			switch(params.getAssetType()) {
				case HLS:
					processor = new HLSAssetProcessor(params,engAssetManager, serviceManager);
					break;
				case HSS:
					processor = new HSSAssetProcessor(params,engAssetManager, serviceManager);
					break;
				case MPDASH:
                    processor = new MPDAssetProcessor(params,engAssetManager, serviceManager);
                    break;
				default:
					throw new IllegalArgumentException("Unrecognised asset params type");
			}
			processor.start();

		} catch (IllegalThreadStateException e) {
			// Thrown from inside a catch clause, so the sibling IllegalArgumentException handler
			// does not catch it and it propagates to the caller.
			throw new IllegalArgumentException(e.getMessage());
		} catch (IllegalArgumentException e) {
			// With a null observer the failure is only logged.
			ISegmentedAssetFromParserObserver observer = params.assetObserver;
			if (observer != null) {
				observer.complete(null, 6, false);
			}
			CnCLogger.Log.e("Failed to create asset: " + e.getMessage());
		}
	}

	/**
	 * The base class has no asset type to build for; addAssetFromParams catches this
	 * IllegalArgumentException and reports code 6. Each nested subclass overrides it.
	 */
	protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
		throw new IllegalArgumentException("Undefined");
	}
	
	/**
	 * Picks the processor subclass from the asset type, for callers that create the asset on their
	 * own thread through addAssetFromParams().
	 */
	public static AddAssetProcessor createAssetProcessor(AssetParams params, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager) {
		// Unlike executeProcessor, an unrecognised type is thrown to the caller here rather than
		// reported to the observer.
		switch(params.getAssetType()) {
			case HLS:
				return new HLSAssetProcessor(params, engAssetManager, serviceManager);
			case HSS:
				return new HSSAssetProcessor(params, engAssetManager, serviceManager);
			case MPDASH:
				return new MPDAssetProcessor(params, engAssetManager, serviceManager);
			default:
				throw new IllegalArgumentException("Unrecognised asset params type");
		}
	}

	/**
	 * Thread body used by executeProcessor; the returned file is discarded.
	 */
	@Override
	public void run()
	{
		addAssetFromParams();
	}

	/**
	 * Creates the asset on the calling thread and returns the created file, or null when nothing
	 * was created; failures are reported to the params' observer.
	 */
	public VirtuosoSegmentedFile addAssetFromParams()
	{
		// Stays null until creation succeeds, which lets each catch block tell whether a file
		// exists that must be marked with status 21.
		VirtuosoSegmentedFile vs = null;
		try {
            // throw a Duplicate asset id exception based on the current SDK settings
            throwIfDuplicateAssetId(params);
			// The duplicate check runs first, so a duplicate id never reaches the asset manager's
			// create call.
			vs = createSegmentedFile();
			// Set before addNewAsset, so the params handed on carry the new file's uuid.
			params.assetUuid = vs.getUuid();
			// A null or empty ancillary list is skipped.
			if (params.ancillaryFiles != null && params.ancillaryFiles.size() > 0)
			{
				vs.addAncillaryFiles(params.ancillaryFiles);
			}
			parsingServiceManager.addNewAsset(vs, params);
		} catch (AssetCreationFailedException e) {
			// vs is non-null here only when the failure came after creation; that file then gets
			// status 21 and is pushed to the asset manager before the observer is told.
			if (vs != null) {
				vs.setDownloadStatus(21);
				assetManager.updateFromEngine(vs, true);
			}
			if (params != null && params.assetObserver != null) {
				params.assetObserver.complete(vs, 6, false);
			}
		} catch (DuplicateAssetException exception)
        {
            if (vs != null) {
                vs.setDownloadStatus(21);
                assetManager.updateFromEngine(vs, true);
            }
            if (params != null && params.assetObserver != null) {
                // Only the duplicate path reports code 9; the other two failure paths report 6.
                params.assetObserver.complete(vs, 9, false);
            }
            CnCLogger.Log.e("Failed to create asset: " + exception.getMessage());

        }catch (IllegalArgumentException e) {
			// Covers a params type mismatch in a subclass, the base class's Undefined case, and
			// any IllegalArgumentException thrown by the later steps.
			if (vs != null) {
				vs.setDownloadStatus(21);
				assetManager.updateFromEngine(vs, true);	
			}
			if (params != null && params.assetObserver != null) {
				params.assetObserver.complete(vs, 6, false);
			}
			CnCLogger.Log.e("Failed to create asset: " + e.getMessage());
		}
		// Null whenever creation failed; a non-null file can still come back after a failure
		// report if a later step threw.
		return vs;
	}

    // Simple exception to be thrown if the app tries to create an asset id which already exists in the catalog.
    private static class DuplicateAssetException extends RuntimeException {
        public DuplicateAssetException(String assetId) {
            super(assetId + " already exists in Virtuoso catalog. Duplicate assets are not allowed");
        }
    }

    /**
     * helper method to throw an exception if an asset with the same asset id already exists
     */
    protected void throwIfDuplicateAssetId(AssetParams assetParams)    {

        // -- Only check the db if we are not allowing duplicates
        boolean allowDuplicates = false;
        // Any exception while reading the settings leaves allowDuplicates false, so the lookup
        // still runs and duplicates are rejected by default.
        try {
            allowDuplicates = CommonUtil.getSettingsHelper().duplicateAssetAllowed;
        }catch (Exception ignored){}

        if (!allowDuplicates)
        {
            // A null or empty list counts as no match; one existing asset with the same id gives
            // size 1 and throws.
            List foundByAssetName  = this.assetManager.getByAssetId(assetParams.getAssetId());
            // -- check and see if we found someone with the same asset id. If so throw.
            if (foundByAssetName!=null && foundByAssetName.size()>0)
                throw new DuplicateAssetException(assetParams.getAssetId());
        }
    }

	// HLS asset processor
	private static class HLSAssetProcessor extends AddAssetProcessor {
		private HLSAssetProcessor(AssetParams ap, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager) {
			super(ap,engAssetManager, serviceManager);		
		}
		
		@Override
		protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile vs;
			// Params of another builder type throw IllegalArgumentException, which
			// addAssetFromParams reports with code 6.
			if (params instanceof HLSAssetBuilder.HLSAssetParams) 
			{
				HLSAssetBuilder.HLSAssetParams hp = (HLSAssetBuilder.HLSAssetParams)params;
                // HLS passes the download keys, ad support and desired video bitrate along with
                // the id, manifest URL string, metadata, queue flag and fast-play flag.
                vs   = assetManager.createHLSSegmentedAsset(hp.getAssetId(),hp.getManifestUrl().toString(), hp.metadata, hp.downloadKeys, hp.addToQueue(), hp.supportsFastPlay(), hp.getAdSupport(), hp.getDesiredVideoBitrate());
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			
			return vs;
		}		
	}
	
	// HSS asset processor
	private static class HSSAssetProcessor extends AddAssetProcessor {
		private HSSAssetProcessor(AssetParams ap, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager) {
			super(ap, engAssetManager, serviceManager);	
		}

		@Override
		protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
	        VirtuosoSegmentedFile vs;
	        if (params instanceof HSSAssetBuilder.HSSAssetParams) 
	        {
	    		HSSAssetBuilder.HSSAssetParams hp = (HSSAssetBuilder.HSSAssetParams)params;
	    		// HSS passes only the id, manifest URL string, metadata, queue flag and fast-play
	    		// flag.
	    		vs =assetManager.createHSSSegmentedAsset(hp.getAssetId(),hp.getManifestUrl().toString(), hp.metadata, hp.addToQueue(), hp.supportsFastPlay());
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			
			return vs;
	    }
	}
	
	// MPDASH asset processor
	private static class MPDAssetProcessor extends AddAssetProcessor {
		private MPDAssetProcessor(AssetParams ap, IInternalAssetManager engAssetManager, IParsingServiceManager serviceManager) {
			super(ap,engAssetManager, serviceManager);		
		}
		
		@Override
		protected VirtuosoSegmentedFile createSegmentedFile() throws AssetCreationFailedException {
			VirtuosoSegmentedFile vs;
			if (params instanceof MPDAssetBuilder.MPDAssetParams) 
			{
				MPDAssetBuilder.MPDAssetParams hp = (MPDAssetBuilder.MPDAssetParams)params;
				// MPD passes a desired audio bitrate in addition to ad support and desired video
				// bitrate.
				vs = assetManager.createMPDSegmentedAsset(hp.getAssetId(),hp.getManifestUrl().toString(), hp.metadata, hp.addToQueue(), hp.supportsFastPlay(), hp.getAdSupport(), hp.getDesiredVideoBitrate(), hp.getDesiredAudioBitrate());
			} else {
				throw new IllegalArgumentException("Incorrect asset parameters for HLSAssetProcessor");
			}
			
			return vs;
		}		
	}
	
	
}
