package com.briridor.virtuososdk.androidxsupport;

/**
 * Holder for three throughput readings taken together from the service. The fields are public and
 * can be changed.
 */
public class EngineThroughput
{
    /**
     * Overall throughput of the downloads engine.
     */
    public double overallThroughput;

    /**
     * The windowed throughput of the engine
     */
    public double windowedThroughput;

    /**
     * The current throughput of the engine
     */
    public double currentThroughput;

    EngineThroughput(double overall, double windowed, double current) {
        overallThroughput = overall;
        windowedThroughput = windowed;
        currentThroughput = current;
    }
}
