package com.briridor.virtuososdk.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Holds ActivityManager figures as of the last updateTotals call. The Runtime getters read the
 * heap live on every call instead.
 */
public final class MemoryMonitor
{
	/**
	 * All three fields stay 0 until an update succeeds. A failed update keeps the previous values.
	 */
	private int totalProcessIndicatorMb;
	private long processTotal;
	private long processFreeKb;
	
	public MemoryMonitor(Context context)
	{
		totalProcessIndicatorMb = 0;
		processTotal = 0;
		processFreeKb = 0;
		
		Runtime.getRuntime();
		
		// run an update to start
		updateTotals(context);
	}

	/**
	 * Returns totalProcessIndicatorMb, taken from ActivityManager.getLargeMemoryClass().
	 * This number is thought to indicate the number of megabytes we can expect the process to be limited to.
	 */
	public int getTotalProcessIndicatorMb() {
		return totalProcessIndicatorMb;
	}
	
	/**
	 * Returns processTotal in kb. This is taken from the totalMem field filled in by ActivityManager.getMemoryInfo(MemoryInfo).
	 * Only set on SDKs 16 or higher, -1 otherwise.
	 */
	public long getProcessTotal() {
		return processTotal;
	}
	
	/**
	 * Returns processFreeKb in kb. This is taken from the availMem field filled in by ActivityManager.getMemoryInfo(MemoryInfo).
	 */
	public long getProcessFreeKb() {
		return processFreeKb;
	}
	
	/**
	 * 
	 * @return previously set processTotal less processFreeKb. This value is in kilobytes
	 */
	public long getProcessUsedKb()
	{
		// Before API 16 processTotal is -1, so the result is negative. For example, -1 - 2048
		// gives -2049.
		return getProcessTotal() - getProcessFreeKb();
	}
	
	/**
	 * Returns runtimeTotalAvailableKb taken from the Runtime.getRuntime().totalMemory()/1024
	 */
	public long getRuntimeTotalAvailableKb()
	{
		return Runtime.getRuntime().totalMemory()/1024;
	}
	
	/**
	 * Returns runtimeMaxAvailableKb this is taken from Runtime.getRuntime().maxMemory()/1024
	 */
	public long getRuntimeMaxAvailableKb()
	{
		// Unlike getRuntimeCurrentAvailableKb, there is no fallback here. With no heap limit this
		// returns Long.MAX_VALUE/1024.
		return Runtime.getRuntime().maxMemory()/1024;
	}
	
	/**
	 * Returns the current max available memory in Kb for the application.
	 */
	public long getRuntimeCurrentAvailableKb() {
		long maxMem = Runtime.getRuntime().maxMemory();
		if(maxMem == Long.MAX_VALUE) {
			// no limit reported, fall back to the current heap size
			maxMem = Runtime.getRuntime().totalMemory();
		}
		return maxMem/1024;
	}
	
	/**
	 * Returns runtimeFreeKb taken from Runtime.getRuntime().freeMemory()/1024
	 */
	public long getRuntimeFreeKb()
	{
		return Runtime.getRuntime().freeMemory()/1024;
	}
	
	/**
	 * 
	 * @return {@link #getRuntimeTotalAvailableKb()} less {@link #getRuntimeFreeKb()}, this will give a basic approximation of the Java heap available.
	 */
	public long getRuntimeUsedKb()
	{
		// totalMemory and freeMemory are read separately, so the difference is only approximate
		// while the heap changes.
		return getRuntimeTotalAvailableKb()-getRuntimeFreeKb();
	}
	
	@Override
	public String toString()
	{
		// The Runtime values are current, but the process values come from the last updateTotals.
		return "" +
				"{ " +
				"\"runtimeFreeKb\": " + 		getRuntimeFreeKb() + ", " +
				"\"runtimeAvailableKb\": " +	getRuntimeTotalAvailableKb() + ", " +
				"\"runtimeMaxKb\": " +			getRuntimeMaxAvailableKb() + ", " +
				"\"totalMem\": " + 				getProcessTotal() + ", " +
				"\"freeMem\": " + 				getProcessFreeKb() + ", " +
				"\"used\": " + 					getProcessUsedKb() + ", " +
				"\"process maxMb\": " + 		getTotalProcessIndicatorMb() + ", " +
				"}";
	}

	/**
	 * Updates the internal count based on counts made available by the OS.
	 */
	public void updateTotals(Context context)
	{
		// Fields are assigned one by one, so an exception partway through can leave some values
		// new and others old.
		try
		{
			ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
	
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(outInfo);
	
			totalProcessIndicatorMb = activityManager.getLargeMemoryClass();
			
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// total mem was a new SDK 16 field
				processTotal = -1;
			} else {
				// Converts bytes to kb. For example, 2147483648 bytes becomes 2097152 kb.
				processTotal = outInfo.totalMem/1024;
			}
			
			processFreeKb	= outInfo.availMem/1024;
		}
		catch(Exception e)
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
			}
		}
	}

}
