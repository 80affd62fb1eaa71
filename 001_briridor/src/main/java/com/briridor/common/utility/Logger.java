/*
 * Forwards SDK log calls to CnCLogger.Log. The only added work is translating android.util.Log
 * priorities into CnCLogLevel values for shouldLog. Forest repeats some of the calls in a nested
 * class so that Kotlin code can write Logger.Forest.d(...), and its shouldLog delegates to the
 * outer one.
 */
package com.briridor.common.utility;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.logging.Level;

/**
 * Static logging calls over {@link CnCLogger#Log}. Levels given as ints are android.util.Log
 * priorities (2 VERBOSE .. 7 ASSERT). Kotlin callers use {@link Forest}.
 */
public final class Logger {
    private Logger() {
    }

    public static void v(String message, Object... params) {
        CnCLogger.Log.v(message, params);
    }

    public static void d(String message, Object... params) {
        CnCLogger.Log.d(message, params);
    }

    public static void i(String message, Object... params) {
        CnCLogger.Log.i(message, params);
    }

    public static void w(String message, Object... params) {
        CnCLogger.Log.w(message, params);
    }

    public static void e(String message, Object... params) {
        CnCLogger.Log.e(message, params);
    }

    public static void dev(String message, Object... params) {
        CnCLogger.Log.dev(message, params);
    }

    /** Logs whatever the level setting. */
    public static void a(String message) {
        CnCLogger.Log.always(message);
    }

    /**
     * @param androidPriority an android.util.Log priority such as Log.DEBUG.
     */
    public static boolean shouldLog(int androidPriority) {
        return CnCLogger.Log.shouldLog(level(androidPriority));
    }

    /**
     * Maps 2..6 to VERBOSE, DEBUG, INFO, WARN and ERROR. Every other value, including 7 and
     * out-of-range ones such as 0, maps to ASSERT. Example: Log.WARN is 5, which gives WARN.
     */
    static Level level(int androidPriority) {
        switch (androidPriority) {
            case 2:
                return CommonUtil.CnCLogLevel.VERBOSE;
            case 3:
                return CommonUtil.CnCLogLevel.DEBUG;
            case 4:
                return CommonUtil.CnCLogLevel.INFO;
            case 5:
                return CommonUtil.CnCLogLevel.WARN;
            case 6:
                return CommonUtil.CnCLogLevel.ERROR;
            default:
                return CommonUtil.CnCLogLevel.ASSERT;
        }
    }

    /**
     * The same calls for Kotlin code (Logger.Forest.d(...)).
     */
    public static final class Forest {
        private Forest() {
        }

        public static void d(String message, Object... params) {
            CnCLogger.Log.d(message, params);
        }

        /**
         * Logs the throwable's text as the message and passes the throwable itself as the one
         * parameter.
         */
        public static void d(Throwable t) {
            CnCLogger.Log.d(String.valueOf(t), t);
        }

        public static void w(String message, Object... params) {
            CnCLogger.Log.w(message, params);
        }

        public static void e(String message, Object... params) {
            CnCLogger.Log.e(message, params);
        }

        public static boolean shouldLog(int androidPriority) {
            return Logger.shouldLog(androidPriority);
        }
    }
}
