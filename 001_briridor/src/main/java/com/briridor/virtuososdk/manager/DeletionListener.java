package com.briridor.virtuososdk.manager;

/**
 * Hears what a {@link DeletionThread} did with each object and when it is done.
 */
public interface DeletionListener {
    /**
     * @param response a {@link FileManager.DeletionResponse} code
     * @param deleter  the object the code is for
     */
    void itemDeleted(int response, FileManager.FileDeletionObject deleter);

    void deleteComplete();
}
