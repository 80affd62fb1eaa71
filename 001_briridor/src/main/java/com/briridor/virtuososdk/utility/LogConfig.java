/*
 * Fixed logging settings shared as constants: DEBUG log level, debug flag on.
 */
package com.briridor.virtuososdk.utility;

public final class LogConfig
{
    private LogConfig() {
    }

    public static final CommonUtil.CnCLogLevel LEVEL = CommonUtil.CnCLogLevel.DEBUG;
    public static final boolean DEBUG = true;
}
