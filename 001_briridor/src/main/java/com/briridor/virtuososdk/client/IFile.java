package com.briridor.virtuososdk.client;

/**
 * A single-file asset. getFilePath gives its local path once it is downloaded.
 */
public interface IFile extends IAsset {

    /**
     * Gets the local file path for the associated file asset
     * @return complete file path
     */
    public String getFilePath();

    /**
     * Description of the content type for the downloaded file asset
     * @return expected mime type
     */
    public String getExpectedMimeType();
}
