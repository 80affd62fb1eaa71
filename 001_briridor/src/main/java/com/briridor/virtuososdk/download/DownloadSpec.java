package com.briridor.virtuososdk.download;

import android.os.Build;

import com.briridor.virtuososdk.client.ISettings;

/**
 * Creates a representation of the download configuration for the application.  The SDK
 * defaults are chosen from the API level and the processor count of the current device.
 * <p>
 * The specification is published internally on the SDK as an
 * object that allows the VirtuosoDownloader to provide configured values.
 *
 */
public final class DownloadSpec
{
	/**
	 * Hold the default specification so that it need only be calculated once.
	 */
	private static final DownloadSpec defaultSpec = defaultProfile();

	/**
	 * Get the global instance of the {@link DownloadSpec}
	 */
	public static DownloadSpec Instance()
	{
		// Every caller shares this one instance; all its fields are final, so it cannot change
		// after class load.
		return defaultSpec;
	}
	
	/** Name given to this profile*/
	private final String profileName;
	
	/** The target API level */
    private final int targetApi;
    
    /** 
     * Whether this profile requires specific low RAM handling. 
     */
    private final boolean targetsLowRam;

	/** The maximum number of parallel download threads that should be used.  This is the upper bound for the number of items that can be downloading at any one time */
    private final int maxDownloadThreads;
    
    /** The minimum number of threads that will be used to handle updating and download decision making */
	private final int minimumUpdateThreads;
		
	/** The length of time that must elapse whilst reading data from the socket input stream before we assume connection has failed */
	private final int connectionReadTimeout;
	
	/** The socket timeout */
	private final int socketTimeout;
	
	/** The maximum number of threads to use in the thread pool for preparing the array of segment data for each downloading item */
	private final int maxPreparedThreads;
	
	/** Maximum number of segments that can be handled by each thread when downloading items*/
	private final int maxSegmentsPerThread;
    
    /** default buffer size used when reading from a stream. */
    private final int bufferSize;
    
    /** Minimum heap size required to use a memory buffer */
    private final int memoryBufferSize;
    
    /** Number of active download writer threads */
    private final int numActiveDownloadWriterThreads;
	
    /** The chunk size to use when writing to a file.*/
	private final long chunkSize;

	
	/**
	 * Create a specification with the given name and parameters 
	 * @param name Name given to this profile.
	 * @param targetApi the target API level of this profile
	 * @param downloadThreads how many parallel downloads should be allowed (upper bound..the SDK will adjust this when it calculates the download capacity)
	 * @param updateThreads the minimum number of update threads
	 * @param processorCount the number of available processors; this value is not stored
	 * @param maxPreparedThreads how many threads to use to prepare the data for a new download
	 * @param downloadWriteFileSize the chunk size to use when writing to a file
	 */
	private DownloadSpec(String name, 
			int targetApi, 
			int downloadThreads, 
			int updateThreads,
			int processorCount, 
			int maxPreparedThreads, 
			long downloadWriteFileSize
			)
	{
		// Fills the remaining values with fixed defaults: not low RAM, a 60000 ms read timeout, a
		// 30000 ms socket timeout, 10 segments per thread, a 16384 byte read buffer, a 2097152
		// byte memory buffer size and 4 writer threads.
		this(name, targetApi, false, downloadThreads, updateThreads, processorCount, maxPreparedThreads, 60 * 1000, 30 * 1000, 10, 16 * 1024, 2 *1024 * 1024, 4, downloadWriteFileSize);
	}
	
	/**
	 * Create a download specification with the given name and parameters 
	 * @param name Name given to this profile.
	 * @param targetApi the target API level of this profile
	 * @param targetsLowRam whether the target is low RAM or not
	 * @param downloadThreads how many parallel downloads should be allowed (upper bound..the SDK will adjust this when it calculates the download capacity)
	 * @param updateThreads the minimum number of update threads
	 * @param processorCount the number of available processors; this value is not stored
	 * @param maxPreparedThreads how many threads to use to prepare the data for a new download
	 * @param connectionReadTimeout set initial connection read Timeout
	 * @param socketTimeout set initial socket Timeout
	 * @param maxSegmentsPerThread maximum number of segments handled by each thread
	 * @param bufferSize sets buffer size used when reading from a stream
	 * @param memoryBufferSize minimum heap size to use a memory buffer
	 * @param numActiveDownloadWriterThreads the number of active download writer threads
	 * @param downloadWriteFileSize the chunk size to use when writing to a file
	 */
	private DownloadSpec(String name, 
			int targetApi, 
			boolean targetsLowRam,
			int downloadThreads,
			int updateThreads,
			int processorCount,
			int maxPreparedThreads,
			int connectionReadTimeout,
			int socketTimeout,
			int maxSegmentsPerThread,
			int bufferSize,
			int memoryBufferSize,
			int numActiveDownloadWriterThreads,
			long downloadWriteFileSize
			)
	{
		// Values are stored as given with no range checks, so zero or negative counts reach the
		// getters unchanged.
		profileName = name;
		this.targetApi = targetApi;
		this.targetsLowRam = targetsLowRam;
		maxDownloadThreads = downloadThreads;
        this.minimumUpdateThreads = updateThreads;
        this.connectionReadTimeout = connectionReadTimeout;
        this.socketTimeout = socketTimeout;
        this.maxSegmentsPerThread = maxSegmentsPerThread;
        this.bufferSize = bufferSize;
        this.memoryBufferSize = memoryBufferSize;
        this.numActiveDownloadWriterThreads = numActiveDownloadWriterThreads;
        this.chunkSize = downloadWriteFileSize;
        this.maxPreparedThreads = maxPreparedThreads;
	}
	
	
	/**
	 * Initialise the default download profile based on the current device.
	 */
	private static DownloadSpec defaultProfile()
	{
		// Buckets the running SDK level into one of four profiles. Levels 23 and above map to M,
		// 21 and 22 to LOLLIPOP, and 19 to KITKAT. Everything else, including 20, falls back to
		// the JELLY_BEAN_MR2 profile.
		int apiLevel = Build.VERSION_CODES.JELLY_BEAN_MR2;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			apiLevel = Build.VERSION_CODES.M;
		}
		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ||
            Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
		{
			apiLevel = Build.VERSION_CODES.LOLLIPOP;
		}
		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			apiLevel = Build.VERSION_CODES.KITKAT;
		}

        // Only the API 23+ profile takes the scaled values computed below; the older profiles use
        // fixed counts.
        int processors = Runtime.getRuntime().availableProcessors();
        // Leaves two processors free, with a floor of 2. For example, 8 processors give 6 writers,
        // while 2 or 4 processors give 2.
        int activeDownloadWriters = processors - 2;
        if(activeDownloadWriters < 2)
        {
            activeDownloadWriters = 2;
        }
        // Update threads are twice the writer count, and segments per thread are four times that.
        // So 6 writers give 12 and 48, and the floor of 2 writers gives 4 and 16.
        int updateThreads = activeDownloadWriters * 2;
        int maxSegmentsPerThread = 4 * updateThreads;

        // Half the processors, but never fewer than 3. For example, 8 processors give 4, and
        // anything up to 7 gives 3.
        int maxPreparedThreads = processors / 2;
        if(maxPreparedThreads < 3)
        {
            maxPreparedThreads = 3;
        }

		switch(apiLevel)
		{
		case Build.VERSION_CODES.JELLY_BEAN_MR2:
			return new DownloadSpec("Default Profile For API <= 18", Build.VERSION_CODES.LOLLIPOP, 30, 3, processors, 30, 2 * 1024 * 1024 );	
		case Build.VERSION_CODES.KITKAT:
			return new DownloadSpec("Default Profile For Kitkat", Build.VERSION_CODES.KITKAT, 10, 3, processors, 30, 2 * 1024 * 1024);
		case Build.VERSION_CODES.LOLLIPOP:
			return new DownloadSpec("Default Profile For Lollipop", Build.VERSION_CODES.LOLLIPOP, 30, 3, processors, 30, 2 * 1024 * 1024);
		// API 23 and above, and the default branch, use the processor-scaled values with a 3145728
		// byte chunk size. The older profiles use 2097152 bytes.
		case Build.VERSION_CODES.M:	
		default:
			//write file size should aim at 3MB
			return new DownloadSpec("Default Profile For API 23+", Build.VERSION_CODES.M, updateThreads, maxPreparedThreads, processors, maxSegmentsPerThread, 3 * 1024 * 1024);
		}
	}
	

	/**
	 * Get the name of this profile
	 * @return name of the profile
	 */
	public String getName() {
		return profileName;
	}


	/**
	 * Get the target API level of this specification.
	 * @return the target API level of this spec.
	 */
	public int getTargetApi()
	{
		return targetApi;
	}
	
	/**
	 * Returns whether this profile requires low RAM handling or not.
	 * @return true if this profile is specifically targeting low RAM devices.
	 */
	public boolean getTargetsLowRam()
	{
		return targetsLowRam;
	}
	/**
	 * Get the maximum number of threads that can be used as download writers  This value should respect
	 * the maximum limits placed on user defined configurations.
	 * @param currentSettings the current settings configured on the SDK.. this covers the case that a user has defined their own maximum.
	 * @return The maximum number of downloads.  This value is used as an upper bound by the SDK.
	 */
	public int getMaxDownloadThreads(ISettings currentSettings)
	{
		// A setting of zero or less means there is no user limit, so the profile maximum applies.
		// A positive setting can only lower the bound, never raise it. With a profile maximum of
		// 30, a setting of 5 gives 5, 50 gives 30 and 0 gives 30. currentSettings must not be
		// null.
		int setting = currentSettings.getMaxDownloadConnections();
		if(setting > 0)
		{
			return setting < maxDownloadThreads ? setting : maxDownloadThreads;
		}
		else
		{
			return maxDownloadThreads;
		}
	}
	

	/**
	 * Get the minimum update threads that should be used for downloading.
	 * @return int representing the number of threads to use
	 */
	public int getMinimumUpdateThreads()
	{
		return minimumUpdateThreads;
	}
	
	/** 
	 * Get the read timeout to use for any connections
	 * @return the read timeout
	 */
	public int getConnectionReadTimeout()
	{
	    return connectionReadTimeout;
	}

	/**
	 * Returns the socket timeout
	 * @return the socket timeout
	 */
	public int getSocketTimeout()
	{
		return socketTimeout;
	}
	
	/**
	 * Get the max preparation threads
	 * @return the max preparation threads
	 */
	public int getMaxPreparedThreads()
	{
		return maxPreparedThreads;
	}
	
	/**
	 * Get the max segments per thread
	 * @return the max segments per thread
	 */
	public int getMaxSegmentsPerThread()
	{
		return maxSegmentsPerThread;
	}
	
	/**
	 * Get the buffer size to use when reading from the stream.
	 * @return the buffer size in bytes
	 */
	public int getBufferSize()
	{
	    return bufferSize;
	}
	
	/**
	 * Get the minimum heap size required to use a memory buffer
	 * @return the heap size
	 */
	public int getMemoryBufferSize()
	{
	    return memoryBufferSize;
	}
	
	/**
	 * Get the number of active download writer threads.
	 * @return the number of file writer threads.
	 */
	public int getNumActiveDownloadWriterThreads()
	{
	    return numActiveDownloadWriterThreads;
	}
	
	/**
	 * Get the size of the write file.
	 * @return the write file size (long)
	 */
	public long getChunkSize()
	{
	    return chunkSize;
	}
	
	/**
	 * Returns the size of the circular buffer (cache) used by downloader
	 * @return the size of the circular buffer (cache) used by downloader
	 */
	public int getDownloadCacheSize()
	{
		// Fixed at 100 for every profile; it is not a field and does not appear in toString.
		return 100;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("Spec{");
        // Some labels differ from the field names: bufferSize prints as mInputBufferSize and
        // numActiveDownloadWriterThreads as mNumFileWriters.
        b.append("mName=" + profileName);
        b.append(", mTargetApi=" + targetApi);
        b.append(", mTargetsLowRam=" + targetsLowRam);
        b.append(", downloadThreads=" + maxDownloadThreads);
        b.append(", updateThreads=" + minimumUpdateThreads);
        b.append(", mMaxPreparedThread=" + maxPreparedThreads);
        b.append(", mConnectionReadTimeout=" + connectionReadTimeout);
        b.append(", mSocketTimeout=" + socketTimeout);
        b.append(", mMaxSegmentsPerThread=" + maxSegmentsPerThread);
        b.append(", mInputBufferSize=" + bufferSize);
        b.append(", mMemoryBufferSize=" + memoryBufferSize);
        b.append(", mNumFileWriters=" + numActiveDownloadWriterThreads);
        b.append(", mChunkSize=" + chunkSize);
        b.append('}');
        return b.toString();
    }


}
