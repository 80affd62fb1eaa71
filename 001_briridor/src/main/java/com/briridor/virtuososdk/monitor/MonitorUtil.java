package com.briridor.virtuososdk.monitor;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Only holds StatUtil; the private constructor blocks instances.
 */
public final class MonitorUtil
{
	/**
	 * Utility class for reading data sources and calculating details about a supplied pid of the monitored process.
	 */
	public static final class StatUtil
	{
		/**
		 * Reads the current system stat data from the /proc/stat file.
		 * 
		 * Example of the data source (in Android)
cpu  129767 8042 33836 386513 100489 1283 1099 0 0 0
cpu0 32125 1641 8572 95587 27200 1238 397 0 0 0
cpu1 31667 1937 8412 95661 34333 4 371 0 0 0
cpu2 30441 1775 8031 97184 36148 19 128 0 0 0
cpu3 35534 2688 8820 98080 2807 21 202 0 0 0
intr 1426971 64 627 0 0 183 0 3 0 1 0 0 0 85 0 0 0 19 0 30 16 36570 0 20 0 417152 862011 180796 6393 0 23177 4595 347087 95709 1574 
ctxt 7834775
btime 1414423310
processes 4173
procs_running 2
procs_blocked 0
softirq 1135813 17 91920 5 1058 2011 1 0 1 1 971799
		 * @return the first line of data from /proc/stat, or null on error
		 */
		public String readSystem()
		{
			RandomAccessFile reader = null;
			String stat = null;

			try
			{
				reader = new RandomAccessFile("/proc/stat", "r");
				// Only the first line is read, which is the aggregate "cpu" line across all cores.
				stat = reader.readLine();
			}
			catch (IOException e)
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
				}
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						{
							CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
						}
					}
				}
			}
			return stat;
		}

		/**
		 * Attempts to get a sample of data for the file taken at two different times.
		 * @param elapse milliseconds to wait between the two samples
		 * @return float, percent of CPU used between the samples, or -1 on error
		 */
		public float syncGetSystemCpuUsage(long elapse)
		{
			String stat1 = readSystem();
			if (stat1==null)
			{
				return -1;
			}
			try
			{
				// A negative elapse throws here and is caught, so the second sample is taken at
				// once.
				Thread.sleep(elapse);
			}
			catch (Exception e)
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
				}
				// carry on with the second sample
			}
			String stat2 = readSystem();
			if (stat2==null)
			{
				return -1;
			}
			return calcSystemCpuUsage(stat1,stat2);
		}

		/**
		 * Provide two samples of strings, returning the % of a value change for the CPU taken between them
		 * @param system1 String, previous usage
		 * @param system2 String, later usage
		 * @return float, percent of change in CPU used, from previous sample to next sample provided.
		 */
		public float calcSystemCpuUsage(String system1, String system2)
		{
			if(system1 == null || system2 == null) {
				return -1;
			}
			// The line is split on single spaces, and "cpu" is followed by two spaces, so parts[1]
			// is empty. For "cpu  129767 8042 33836 386513 ...", parts[2] is 129767 and parts[5]
			// is 386513, the idle ticks.
			String[]	parts1		= system1.split(" ");
			long		startIdle	= getSystemIdleTime(parts1);
			long		startUpTime = getSystemUptime(parts1);
			String[]	parts2		= system2.split(" ");
			long		endIdle		= getSystemIdleTime(parts2);
			long		endUpTime	= getSystemUptime(parts2);
			float		usage		= -1f;		
			if(!(startIdle<0||startUpTime<0||endIdle<0||endUpTime<0)) 
			{
				long	totalTime		= endUpTime+endIdle;
				long	previousTotal	= startUpTime+startIdle;
				// This guards against division by zero and against counters that went backwards,
				// such as after a reset. Either case returns -1.
				if (totalTime > previousTotal && endUpTime>=startUpTime)
				{
					// Busy delta over total delta. For example, 300 busy ticks plus 700 idle ticks
					// gives 300/1000*100 = 30.
					usage = ((float)(endUpTime-startUpTime)/(totalTime-previousTotal))*100;
				}
			}
			return usage;
		}

		/**
		 * get the number of idle ticks from the systems parts, index 5
		 * @param parts the /proc/stat cpu line split on single spaces
		 * @return the idle ticks, or -1 if the value could not be parsed
		 */
		public long getSystemIdleTime(String[] parts)
		{
			try
			{
				// parts must have at least six entries. Only a parse failure maps to -1.
				return Long.parseLong(parts[5]);
			}
			catch (NumberFormatException e)
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
				}
			}
			return -1;
		}

		/**
		 * parses all bucket of tick times from index 2 on, skipping over the idle time value at index 5
		 * @param parts the /proc/stat cpu line split on single spaces
		 * @return long representation of the ticks spent overall on the CPU, skipping idle time, or -1 on a parse error.
		 */
		public long getSystemUptime(String[] parts)
		{
			long sum = 0;
			int i = 2;
			// In the sample line every field from index 2 except idle is counted as busy,
			// including iowait at index 6. The sum is 274516.
			while (i < parts.length)
			{
				if (i != 5)
				{
					try
					{
						// An empty token, such as from a double space later in the line, fails the
						// parse and makes the whole result -1.
						sum += Long.parseLong(parts[i]);
					}
					catch (NumberFormatException e)
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						{
							CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
						}
						return -1;
					}
				}
				i++;
			}

			return sum;
		}

		/**
		 * Reads the current process stat data from the /proc/$$/stat file.
		 * @param pid the process id to read
		 * @return the String of data from /proc/$$/stat, or null on error
		 */
		public String readProcess(int pid)
		{
			RandomAccessFile reader = null;
			String stat = null;

			try
			{
				reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
				stat = reader.readLine();
			}
			catch (IOException e)
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
				}
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						{
							CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
						}
					}
				}
			}
			return stat;
		}

		/**
		 * Compares two reads of <code>/proc/$$/stat</code> and returns the ticks the process used between them
		 * as a percentage of the supplied system uptime.
		 * @param process1 String, result of reading the process once
		 * @param process2 String, result of reading the process a second time
		 * @param parentUptime long, system ticks elapsed between the two reads.
		 * @return float, a percentage of the time the process spent executing, or -1 on error.
		 */
		public float calcProcessCpuUsage(String process1, String process2, long parentUptime)
		{
			// Both strings must be non-null; there is no null guard here. Parse and index errors
			// propagate to the caller.
			long	processUptime1	= getProcessUptime(process1.split(" "));
			long	processUptime2	= getProcessUptime(process2.split(" "));
			float	usage			= -1f;
			if (processUptime1>=0 && processUptime2>= processUptime1 && parentUptime>0)
			{
				// For example, 50 process ticks over a parentUptime of 500 gives 10.
				usage = (100f * (processUptime2 - processUptime1)) / parentUptime;
			}
			return usage;
		}

		/**
		 * sum of utime + stime, indexes 13 and 14
		 */
		public long getProcessUptime(String[] parts)
		{
			return Long.parseLong(parts[13]) + Long.parseLong(parts[14]); // utime, stime
		}

		/**
		 * sum of cutime + cstime, indexes 15 and 16
		 */
		public long getProcessIdleTime(String[] parts)
		{
			return Long.parseLong(parts[15]) + Long.parseLong(parts[16]); // cutime, cstime
		}
		
		/**
		 * Short hand to attempt to perform a quick calculation of how much a process is using. 
		 * Will do a diff check of the system CPU use by process for the pid provided,
		 * then compare it over the diff of the system time elapsed between the measurements.
		 * Note, this should be run in a thread other than the UI as it sleeps for elapse milliseconds.
		 * @return float how much of the CPU your process has taken
		 */
		public float syncGetProcessCpuUsage(int pid, long elapse)
		{
			String process1 = readProcess(pid);
			// The process stat is read just before the system stat, both here and after the sleep,
			// so both deltas cover about the same interval.
			String system1 = readSystem();
			if (process1 == null || system1 == null)
			{
				return -1;
			}
			try
			{
				Thread.sleep(elapse);
			}
			catch (Exception e)
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", e.getClass().getCanonicalName());
				}
				// Unlike syncGetSystemCpuUsage, a failed sleep here aborts the measurement.
				return -1;
			}
			String process2 = readProcess(pid);
			String system2 = readSystem();
			if (process2 == null || system2 == null)
			{
				return -1;
			}
			long startUptime = getSystemUptime(system1.split(" "));
			// This is the non-idle tick delta summed over all CPUs. The result is therefore the
			// process's share of busy system time, not of wall time.
			long parentUptime = getSystemUptime(system2.split(" "))-startUptime;
			return calcProcessCpuUsage(process1,process2,parentUptime);
		}		
	}
	private MonitorUtil() { }
}
