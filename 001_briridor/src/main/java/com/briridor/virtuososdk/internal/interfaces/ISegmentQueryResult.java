/*
 * Iterates ISegment results through hasNext and next, supports reset and close, and reports errors
 * with a Throwable.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISegment;

public interface ISegmentQueryResult
{
    void close();
    
    void reset();
    
    int size();
    
    boolean hasNext();

    ISegment next();
    
    boolean isErrored();
    Throwable errorException();
}
