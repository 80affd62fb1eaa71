/*
 * Declares checking the parser lock, acquiring it by name, and queueing parse tasks.
 */
package com.briridor.virtuososdk.internal.interfaces;

public interface IParserLocker {
    boolean isParsingLocked();
    void getParserLock(String name);
    void queueParseTask(ManifestParserTask task);
}
