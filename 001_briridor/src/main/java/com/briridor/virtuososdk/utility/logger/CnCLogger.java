package com.briridor.virtuososdk.utility.logger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.LogConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A logging wrapper class that is intended to provide the ability to log to log files.
 * <p>
 * The intent of this is a single object that can be configured to determine if logging to files is required.
 * </p>
 */
public enum CnCLogger
{

   Log;

   /**
    * Utility to allow large strings to be logged in chunks
    */
   private static int maxMessageLength = 4000;

   /**
    * For android API level 24 or lower
    * we need to ensure a class name no longer
    * than 23 is generated. This variable is used to
    * ensure consistency
    */
   private static int maxClassNameLength = 23;


   private static final AtomicReference<String> loggerName = new AtomicReference<String>(null);

   private static final AtomicReference<String> logFilePattern = new AtomicReference<String>(null);

   private final AtomicReference<Logger> javaLogger = new AtomicReference<Logger>(null);

   private static final AtomicReference<String> appRootPath = new AtomicReference<String>(null);

   private static final AtomicReference<String> logDirectory = new AtomicReference<String>(null);

   private static final AtomicReference<String> zipDirectory = new AtomicReference<String>(null);

   private final AtomicReference<Level> level = new AtomicReference<Level>(null);

   private final AtomicReference<SharedPreferences> preferences = new AtomicReference<SharedPreferences>(null);

   private static final AtomicBoolean logToFile = new AtomicBoolean(false);

   /**
    * Handler that writes to log files.
    */
   private static LogHandler fileHandler;

   /**
    * -1 means not started, 0 means setup is running, 1 means done. Only the thread that moves it
    * from -1 to 0 does the setup; the others wait on initCondition.
    */
   private final AtomicInteger initState = new AtomicInteger(-1);

   private final CnCReentrantLock initLock;
   private final CnCReentrantLock.AwaitableCondition initCondition;

   private ExecutorService executor;

   private static AtomicReference<CnCLogConfiguratonReceiver> configReceiver = new AtomicReference<CnCLogConfiguratonReceiver>(null);

   private static String loggerClassName = CnCLogger.class.getName();
   private static final String FACADE_CLASS_NAME = "com.briridor.common.utility.Logger";

   public static String LogZipPath(Context context)
   {
      String root;
      // Cached only after mkdirs succeeds, so a missing root or a failed mkdirs returns null and
      // is retried on the next call. The first writer wins the compare-and-set.
      if ((root = getAppRootPath()) != null &&
              zipDirectory.get() == null)
      {
         if(CommonUtil.Directory.mkdirs(new File(root + "/logs/zip/")))
         {
            zipDirectory.compareAndSet(null, root + "/logs/zip/");
         }
      }
      return zipDirectory.get();
   }

   public static String LogPath(Context context)
   {
      String root;
      if ((root = getAppRootPath()) != null &&
              logDirectory.get() == null)
      {
         if(CommonUtil.Directory.mkdirs(new File(root + "/logs/")))
         {
            logDirectory.compareAndSet(null, root + "/logs/");
         }
      }
      return logDirectory.get();
   }

   /**
    * A queue hook implementation to ensure we don't blow up memory.
    * <p>
    *    This simply prevents the task queue from growing too large, and if it does
    *    we remove a bunch of tasks.
    * </p>
    */
   class LogQueueHook implements CnCThreadPoolExecutor.Hook
   {
      private final BlockingDeque<Runnable> queue;
      private final ReentrantLock lock = new ReentrantLock();

      LogQueueHook(BlockingDeque<Runnable> queue)
      {
         this.queue = queue;
      }

      @Override
      public void onBeforeExecute(Thread t, Runnable r)
      {
         //noop
      }

      @Override
      public void onAfterExecute(Runnable r, Throwable t)
      {
         //once we finish the log task we briefly take the lock - this means that we will block
         //while the queue is being trimmed
         lock.lock();
         lock.unlock();
      }

      @Override
      public boolean allowExecution(Runnable r)
      {
         return false;//always disallow
      }

      @Override
      public boolean shouldSubmit(Runnable r)
      {
         if(queue.size() >= 10000)
         {
            //this is a ridiculously large queue for just Log
            lock.lock();

            // The size is checked again under the lock so that only one submitter trims when
            // several cross the 10000 limit together; the others see the smaller queue and skip.
            if(queue.size() >= 10000) {
               try {

                  //lets remove a bunch of Log entries
                  ArrayList<Runnable> removed = new ArrayList<Runnable>();
                  // drainTo takes from the head, so the 1000 oldest pending records are dropped
                  // and newer ones are kept.
                  queue.drainTo(removed, 1000);

                  //inject a new entry
                  LogRecordTask cnc = new LogRecordTask(Level.WARNING, Thread.currentThread().getStackTrace()[1], "Log overrun, removed %d entries, current size: %d", removed.size(), queue.size());

                  // The warning goes to the front so it is the next record written, just before
                  // the surviving entries; its %d arguments are filled by formatMessage through
                  // String.format.
                  queue.putFirst(new FutureTask<Object>(cnc, null));

                  //a little extreme - but frees memory after the trim
                  System.gc();
                  System.gc();
               } catch (Exception e) {
                  //swallow
               }
            }

            // Released outside the try so the lock is freed even when draining or putFirst throws.
            lock.unlock();

         }
         return true;
      }

      @Override
      public void onSubmitted(Runnable r, Future<?> future)
      {
         //noop
      }

      @Override public void onStartRun(Runnable r, Thread t)
      {
         //noop
      }

      @Override public boolean onEndRun(Runnable r, Throwable t)
      {
         return true;
      }
   }

   /**
    * Replacement format to get single line logging.
    */
   private static class LogFormatter extends SimpleFormatter
   {
      private static MessageFormat messageFormat;
      private Date date = new Date();
      private Object[] dateArgs = new Object[1];

      @Override
      public synchronized String formatMessage(LogRecord record)
      {

         String message = super.formatMessage(record);

         // super.formatMessage handles {0}-style parameters. Messages that contain % are then
         // passed through String.format with the same parameters.
         if (message.indexOf("%") >= 0)
         {
            if (record.getParameters() != null && record.getParameters().length > 0)
            {
               message = String.format(message, record.getParameters());
            }
         }
         return message;
      }

      @Override
      public synchronized String format(LogRecord record)
      {
         StringBuffer sb = new StringBuffer();
         long millisecs = record.getMillis();
         date.setTime(millisecs);
         dateArgs[0] = date;
         StringBuffer text = new StringBuffer();
         if (messageFormat == null)
         {
            // Formats a date as "dd.MM.yyyy HH:mm:ss:SSS " with a trailing space, e.g. "05.03.2021
            // 14:07:09:042 ".
            messageFormat = new MessageFormat("{0,date,dd.MM.yyyy HH:mm:ss:SSS }");
         }
         messageFormat.format(dateArgs, text, null);
         sb.append(text);
         String location = record.getLoggerName();
         if (record.getSourceClassName() != null)
         {
            location = record.getSourceClassName();
         }
         // Shortens the package prefix. For example, "com.briridor.virtuososdk.Foo" becomes
         // "cncsdk.Foo".
         location = location.replace("com.briridor.virtuoso", "cnc");
         LogRecordTask cnc = null;
         if (record instanceof LogRecordTask)
         {
            cnc = (LogRecordTask) record;
            sb.append(cnc.userId);
            sb.append("/");
            sb.append(cnc.processId);
            sb.append("[");
            sb.append(record.getThreadID());
            sb.append("]");
         }
         sb.append(" ");
         sb.append(record.getLevel().getLocalizedName());
         sb.append(" ");
         sb.append(location);
         // The logcat line has no timestamp or ids and uses location as the tag, while the file
         // line has both. Logcat output happens only when this formatter runs, and it is attached
         // only to the file handler.
         StringBuffer androidsb = new StringBuffer();
         if (cnc != null)
         {
            String callerlocation = "::" + record.getSourceMethodName() + " " + cnc.fileName + "(" + cnc.lineNumber + "): ";
            sb.append(callerlocation);
            androidsb.append(callerlocation);
         }
         androidsb.append(record.getLevel().getLocalizedName());
         androidsb.append(": ");
         String message = formatMessage(record);
         androidsb.append(message);
         sb.append(message);
         sb.append("\r\n");
         if (record.getThrown() != null)
         {
            try
            {
               androidsb.append("\r\n");
               StringWriter sw = new StringWriter();
               PrintWriter pw = new PrintWriter(sw);
               record.getThrown().printStackTrace(pw);
               pw.close();

               androidsb.append(sw.toString());
               sb.append(sw.toString());
            }
            catch (Exception ex)
            {
               // nop
            }
         }
         android.util.Log.println(CommonUtil.CnCLogLevel.androidLevel(record.getLevel()), location, androidsb.toString());
         return sb.toString();
      }
   }

   /**
    * Log record task that implements a Log request
    */
   class LogRecordTask extends LogRecord implements Runnable
   {
      final int lineNumber;
      final String fileName;
      final int processId;
      final int userId;

      /**
       * Construct
       * @param level
       * @param elem
       * @param msg
       * @param params
       */
      LogRecordTask(Level level, @NonNull StackTraceElement elem, @NonNull String msg, Object... params)
      {
         super(level, msg);
         String sourceClassName = elem.getClassName();

         //on Android API 24 or lower we actually have a limit of 23 chars on logging Strings
         //in alignment with that and to be reasonably consistent let's create an expectation of max of 23chars for
         //class names
         if(Build.VERSION.SDK_INT <= 24)
         {
            // Keeps the last 23 characters. For example, "com.briridor.virtuososdk.Foo" (28)
            // becomes "enthera.virtuososdk.Foo".
            if(sourceClassName.length() >= maxClassNameLength)
            {
               sourceClassName = sourceClassName.substring(sourceClassName.length() - maxClassNameLength);
            }
         }

         setSourceClassName(sourceClassName);
         setSourceMethodName(elem.getMethodName());
         setLoggerName(loggerName.get());
         if (params != null && params.length > 0)
         {
            // A trailing Throwable becomes the record's thrown value and is removed from the
            // format arguments, so it is printed as a stack trace and not consumed by a %s.
            if (params[params.length - 1] instanceof Throwable)
            {
               setThrown((Throwable) params[params.length - 1]);
               setParameters(Arrays.copyOf(params, params.length - 1));
            }
            else
            {
               setParameters(params);
            }
         }
         Thread.currentThread().getName();
         // Thread, process and user ids and the time are taken here, on the calling thread,
         // because run() executes later on the single log thread.
         setThreadID(android.os.Process.myTid());
         setMillis(System.currentTimeMillis());
         this.lineNumber = elem.getLineNumber();
         this.fileName = elem.getFileName();
         this.processId = android.os.Process.myPid();
         userId = android.os.Process.myUid();
      }

      @Override
      public void run()
      {
         getJavaLogger().log(this);
      }

      @Override
      public String toString()
      {
         StringBuilder sb = new StringBuilder();
         sb.append(" ");
         sb.append(userId);
         sb.append("/");
         sb.append(processId);
         sb.append("[");
         sb.append(this.getThreadID());
         sb.append("] ");
         sb.append(this.getSourceClassName());
         sb.append("::");
         sb.append(this.getSourceMethodName());
         sb.append("[");
         sb.append(lineNumber);
         sb.append("]");
         sb.append(": ");
         sb.append(getMessage());
         return sb.toString();
      }
   }

   /**
    * Get the current logging level.
    * @return the logging level.
    */
   private Level getLevel()
   {
      if (level.get() == null)
      {
         //this will set the level for us in initlization
         initialise(null);
         // If setup was only posted or has not finished, the compiled default is used.
         if (level.get() == null)
         {
            return LogConfig.LEVEL;
         }
      }
      return level.get();
   }

   /**
    * Enable or disable logging to file and persist the setting.
    */
   private void setFileLogging(boolean enable)
   {

      always("enable log to file: " + enable);
      // The preference is written only when it differs, then read back, so logToFile always
      // mirrors the stored value.
      if (preferences.get().getBoolean("com.briridor.virtuososdk.logging.to_file", false) != enable)
      {
         SharedPreferences.Editor editor = preferences.get().edit();
         editor.putBoolean("com.briridor.virtuososdk.logging.to_file", enable);
         editor.commit();
      }

      logToFile.set(preferences.get().getBoolean("com.briridor.virtuososdk.logging.to_file", enable));
      always("Log to file enabled: " + logToFile.get());
   }

   /**
    * @return true if the logger is logging to file
    */
   static boolean isFileLogging()
   {
      return logToFile.get();
   }

   /**
    * Sets the log level on the logger.
    * @param newlevel
    */
   private void setLogLevel(CommonUtil.CnCLogLevel newlevel)
   {
      if (newlevel == null)
      {
         return;
      }


      Level currentlevel = getLevel();

      //log and ignore - no change.
      if (currentlevel.equals(newlevel))
      {
         Log.always("Attempt to set loglevel to equal level.");
         return;
      }

      int newlevelint = newlevel.intValue();
      // -1 means no stored level. The stored int is converted back through fromInt, so level holds
      // the value that was persisted.
      int lvl = preferences.get().getInt("com.briridor.virtuososdk.logging.logging_level", -1);
      if (lvl != newlevelint)
      {
         SharedPreferences.Editor editor = preferences.get().edit();
         editor.putInt("com.briridor.virtuososdk.logging.logging_level", newlevelint);
         editor.commit();
         lvl = newlevelint;
      }

      newlevel = CommonUtil.CnCLogLevel.fromInt(lvl);

      Log.always("Setting logging  level: " + currentlevel + " to newlevel: " + newlevel);
      // Changes the level only if no other thread has replaced currentlevel in the meantime.
      level.compareAndSet(currentlevel, newlevel);

      // The handler keeps its own level, so both are updated. Otherwise the file would still
      // filter at the old level.
      javaLogger.get().setLevel(newlevel);
      if (fileHandler != null)
      {
         fileHandler.setLevel(newlevel);
      }

   }


   CnCLogger()
   {
      initLock = new CnCReentrantLock();
      initCondition = initLock.newCondition(new CnCReentrantLock.Predicate()
      {
         @Override
         public boolean complete(Object value)
         {
            return initState.get() == 1;
         }
      });


      //create a single thread executor to submit our tasks.
      this.formatter = new LogFormatter();
      LinkedBlockingDeque<Runnable> queue;
      // There is one worker thread, so records are written in the order they were submitted. The
      // same queue is given to the hook so that it can trim it.
      this.executor = new CnCThreadPoolExecutor(1, 1, new CnCThreadFactory("log", 4), queue = new LinkedBlockingDeque<Runnable>());
      ((CnCThreadPoolExecutor) this.executor).setRejectedExecutionHandler(new RejectedExecutionHandler()
      {
         @Override public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
         {
            // A rejected record is not written to the file; only this logcat warning remains.
            android.util.Log.w("com.briridor.CnCLogger", "Rejected a Log task: " + r);
         }
      });
      ((CnCThreadPoolExecutor) this.executor).setHook(new LogQueueHook(queue));

   }

   private final LogFormatter formatter;
   private LogHandler.ILogHandlerObserver handlerObserver = new LogHandler.ILogHandlerObserver()
   {
      @Override public void logDirDeleted()
      {
         // The old handler is detached and closed before setupFileHandler recreates the
         // directories and adds a new one, so there is never more than one attached file handler.
         getJavaLogger().removeHandler(fileHandler);
         fileHandler.close();
         fileHandler = null;
         setupFileHandler();
      }
   };

   /**
    * Setup the file handler.
    */
   private void setupFileHandler()
   {
      ExternalStorageInfo external = ExternalStorageInfo.getInstance();

      if (!external.isMounted())
      {
         if (!external.isWritable(CommonUtil.getApplicationContext()))
         {
            android.util.Log.e("com.briridor.CnCLogger", "Cannot access external storage");
         }
      }
      // Creating logs/zip/ also creates its parent logs/, which the file pattern needs. On failure
      // only an error is logged and the handler is still attempted.
      if (!CommonUtil.Directory.mkdirs(new File(getAppRootPath() + "/logs/zip/")))
      {
         android.util.Log.e("com.briridor.CnCLogger", "Cannot create log directory");
      }

      try
      {
         Level logLevel = getLevel();
         getJavaLogger().setLevel(logLevel);
         // Files are named 0.log to 3.log under logs/, with at most 524288 bytes each.
         fileHandler = new LogHandler(logFilePattern.get(), 524288, 4, true); //512kb, 4 files
         fileHandler.setFormatter(formatter);
         fileHandler.setLevel(logLevel);
         fileHandler.setFilter(null);
         fileHandler.setObserver(handlerObserver);
         this.getJavaLogger().addHandler(fileHandler);
      }
      catch (IOException ex)
      {
         android.util.Log.e("com.briridor.CnCLogger", "problem init: ", ex);
      }
   }

   private Logger getJavaLogger()
   {
      if (javaLogger.get() == null)
      {
         initialise(null);
      }
      return javaLogger.get();
   }

   /**
    * Log a message at a particular level.
    * @param level
    * @param message
    * @param params
    */
   private void log2(Level level, String message, Object... params)
   {

      // Records are filtered by level only once setup is done. Before that, every record is queued
      // whatever its level.
      if (initState.get() == 1)
      {
         if (level.intValue() < getLevel().intValue() ||
            getLevel().intValue() == Level.OFF.intValue())
         {
            return;
         }
      }


      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      StackTraceElement origin = null;
      origin = findCallerElement(stack);

      if (message.length() < maxMessageLength) {
         submitTask(new LogRecordTask(level, origin, message, params));
      } else {
         //we need to explode the string to a length that Log can support.
         int start = 0;
         int end = message.length();
         // Each chunk is 3995 characters, which leaves room for the "n: " prefix. For example, a
         // 9000-character message becomes "1: " + 3995, "2: " + 3995 and "3: " + 1010 characters.
         // Every chunk gets the same params.
         int arrayLength = (maxMessageLength - 5);
         int part = 1;

         while (start < end) {
            int to = start + arrayLength;
            if (to >= end) {
               to = end;
            }
            String substring = message.substring(start, to);
            submitTask(new LogRecordTask(level, origin,
               part + ": " + substring, params));
            part++;
            start = to;
         }
      }
   }

   /**
    * Search the stack trace for the caller so we can maintain a reference
    * to it.
    * @param stack
    * @return the first element after the logger's own frames, or the fifth element as a fallback
    */
   private StackTraceElement findCallerElement(StackTraceElement[] stack)
   {
      StackTraceElement origin = null;
      if (stack != null)
      {
         // Frames before the first logger frame are skipped (the getStackTrace frames and anything
         // above the logger). Then all logger frames are skipped, and the first frame after them
         // is the caller. Nested classes such as CnCLogger$LogRecordTask have their own names, so
         // they do not match loggerClassName.
         int n = 1;
         while (n < stack.length)
         {
            if (stack[n].getClassName().equalsIgnoreCase(loggerClassName))
            {
               break;
            }
            n++;
         }

         //loop past these
         if (n < stack.length)
         {
            while (n < stack.length)
            {
               // The static facade (common.utility.Logger and its Forest) counts as the logger too,
               // so a facade call is attributed to the facade's caller.
               if (!stack[n].getClassName().equalsIgnoreCase(loggerClassName)
                     && !stack[n].getClassName().startsWith(FACADE_CLASS_NAME))
               {
                  break;
               }
               n++;
            }

            if (n < stack.length)
            {
               origin = stack[n];
            }
         }
         // Used when no logger frame is found. It stays null when the stack has 4 or fewer frames.
         if (origin == null)
         {
            if (stack.length > 4)
            {
               origin = stack[4];
            }
         }
      }
      return origin;
   }

   /**
    * Get the app root path
    * @return the app root path
    */
   private final static String getAppRootPath()
   {
      if (appRootPath.get() == null)
      {
         Context context = CommonUtil.getApplicationContext();
         // A null result is not cached, so the lookup is retried on the next call.
         appRootPath.compareAndSet(null, CommonUtil.Directory.getAppRootDirectoryOrNull(context));
      }
      return appRootPath.get();
   }

   private void submitTask(LogRecordTask task)
   {
      this.executor.submit(task);
   }

   /**
    * Log a dev message. This does nothing.
    * @param message
    * @param params - any parameters
    */
   public void dev(String message, Object... params)
   {

   }

   /**
    * Log a verbose message.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void v(String message, Object... params)
   {
      log2(CommonUtil.CnCLogLevel.VERBOSE, message, params);
   }

   /**
    * Logs a debug message
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void d(String message, Object... params)
   {
      log2(CommonUtil.CnCLogLevel.DEBUG, message, params);
   }

   /**
    * Logs an info level message.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void i(String message, Object... params)
   {

      log2(CommonUtil.CnCLogLevel.INFO, message, params);

   }

   /**
    * Logs a warning level message.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void w(String message, Object... params)
   {
      log2(CommonUtil.CnCLogLevel.WARN, message, params);
   }

   /**
    * Logs an error level message.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void e(String message, Object... params)
   {
      log2(CommonUtil.CnCLogLevel.ERROR, message, params);
   }

   /**
    * Logs a severe level message.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void severe(String message, Object... params)
   {
      log2(Level.SEVERE, message, params);
   }

   /**
    * Logs a message at the always level.
    * @param message
    * @param params - any parameters, checking the type of the last parameter this will
    *               check if the last parameter is a throwable and will wrap accordingly.
    */
   public void always(String message, Object... params)
   {
      log2(CommonUtil.CnCLogLevel.ALWAYS, message, params);
   }

   /**
    * Logs a failure that always reaches the log (the assert level).
    */
   public void a(String message, Object... params)
   {
      always(message, params);
   }

   /**
    * Logs a failure at the error level.
    */
   public void logFailure(String message, Object... params)
   {
      e(message, params);
   }

   public boolean isLevel(Level mlevel)
   {
      // This is an exact match only, not a threshold, and it is false before setup has set a
      // level.
      return (mlevel != null && (level.get() != null && (level.get().equals(mlevel))));
   }

   /**
    * Utility used to determine whether a certain level is loggable in the current build.
    * <p>
    * This call depends on the config LogConfig.LEVEL being setup.
    * </p>
    * @param level
    * @return true if the level is at or above LogConfig.LEVEL
    */
   public boolean shouldLog(java.util.logging.Level level)
   {
      // This compares against the compiled LogConfig.LEVEL, not the runtime level changed by
      // broadcasts.
      return level.intValue() >= LogConfig.LEVEL.intValue();
   }

   /**
    * Initialise the logger.
    * <p>
    * Initialise the logger.
    * If the context is null, will use application context.
    * </p><p>
    * Will retrieve logging preferences from the current context.
    * </p>
    * <p>
    *    When called on the main thread the work is posted instead of run directly.
    * </p>
    * @param context
    */
   public void initialise(final Context context)
   {
      //if we are in main thread we should not be doing any of the construction work
      if (Looper.myLooper() == Looper.getMainLooper())
      {
         if (initState.get() != 1)
         {
            CommonUtil.post(new Runnable()
            {
               @Override public void run()
               {
                  Log.initialise(context);
               }
            });

         }
         return;
      }
      else if (initState.get() == 1)
      {
         return;
      }
      else
      {
         Context cx = context == null ? CommonUtil.getApplicationContext() : context.getApplicationContext();
         if (cx != null && CommonUtil.getApplicationContext() == null)
         {
            CommonUtil.setApplicationContext(cx);
         }
         initLock.lock();
         try
         {
            if (cx != null)
            {
               // The compare-and-set lets exactly one thread build the preferences, logger and
               // file handler, even when several call initialise at once.
               if (initState.compareAndSet(-1, 0))
               {
                  logFilePattern.compareAndSet(null, getAppRootPath() +
                     "/logs/" +
                     "%g.log");

                  preferences.compareAndSet(null, cx.getSharedPreferences("com.briridor.virtuososdk.logging", Context.MODE_PRIVATE));

                  int logLevelPreference;
                  // On first run the compiled LogConfig.LEVEL is stored as the persisted level.
                  if ((logLevelPreference = preferences.get().getInt("com.briridor.virtuososdk.logging.logging_level", -1)) == -1)
                  {
                     //init shared prefs
                     SharedPreferences.Editor editor = preferences.get().edit();
                     editor.putInt("com.briridor.virtuososdk.logging.logging_level", LogConfig.LEVEL.intValue());
                     logLevelPreference = LogConfig.LEVEL.intValue();
                     editor.commit();
                  }

                  setFileLogging(preferences.get().getBoolean("com.briridor.virtuososdk.logging.to_file", false));

                  level.set(CommonUtil.CnCLogLevel.fromInt(logLevelPreference));

                  // Flattened as "package/class" from the application context; this name also
                  // identifies the java.util.logging Logger.
                  loggerName.compareAndSet(null,
                     new ComponentName(cx, CnCLogger.class).flattenToString());

                  javaLogger.compareAndSet(null, Logger.getLogger(loggerName.get()));

                  setupFileHandler();

                  initState.set(1);

               }
            }

            //wait for initialisation to complete, then set up the broadcast receiver
            initCondition.await();

            CnCLogConfiguratonReceiver receiver = new CnCLogConfiguratonReceiver();
            // Only one receiver stays registered; a thread that loses this race unregisters the
            // one it just built.
            if (!configReceiver.compareAndSet(null, receiver))
            {
               receiver.release();
            }
         }
         catch (InterruptedException ex)
         {
            e("Issue initializing", ex);
            // Putting the state back from 0 to -1 lets a later call run setup again after an
            // interrupted attempt.
            initState.compareAndSet(0, -1);

         }
         finally
         {
            // Signalled in finally so waiting threads are woken on every exit path, including the
            // interrupted one.
            initCondition.signal();
            initLock.unlock();
         }
      }
   }

   /**
    * Receiver for logging configuration broadcasts.
    */
   public static class CnCLogConfiguratonReceiver extends BroadcastReceiver
   {

      public CnCLogConfiguratonReceiver()
      {
         CommonUtil.Broadcasts.registerReceiver(this, new IntentFilter("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"));
      }

      public void release()
      {
         try
         {
            CommonUtil.Broadcasts.unregisterReceiver(this);
         }
         catch (Exception ex)
         {
            // nop
         }
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         if (intent == null)
         {
            return;
         }

         String action;
         if (TextUtils.isEmpty(action = intent.getAction()))
         {
            return;
         }
         // Initialisation is requested before acting so that the persisted settings can be read.
         Log.initialise(context);

         if (action.equals("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"))
         {
            Log.always("received log configure action");

            Bundle bundle;
            if ((bundle = intent.getExtras()) != null)
            {
               if (bundle.containsKey("filelog"))
               {
                  boolean enable = bundle.getBoolean("filelog", false);
                  Log.setFileLogging(enable);
               }

               int logLevel;

               // -1 means no level change. The file-logging change above has already been applied
               // before this return.
               if ((logLevel = intent.getExtras().getInt("loglevel", -1)) == -1)
               {
                  Log.always("no loglevel change to action on.");
                  return;
               }

               Log.setLogLevel(CommonUtil.CnCLogLevel.fromInt(logLevel));
            }
         }
      }
   }
}
