package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.IFile;

/**
 * Engine view of a single-file asset, combining the client IFile with IEngVAsset. Its file path is
 * stored relative to the app internal data directory. regenerateFilePath appends the asset uuid so
 * different assets never share a file name.
 */
public interface IEngVFile extends IFile, IEngVAsset {
    /**
     * Update the asset file path. This is specified relative to the app internal data directory.
     * @param filePath the new file path
     */
    void setFilePath(String filePath);

    /**
     * Internal db file path
     * @return
     */
    String internalFilePath();

    /**
     * This is the file name with respect to the root of the directory that the files are
     * stored in ({@link CnCFileManager#rootDir()} + "/" + {@link CnCFileManager#assetDir()}).
     * This value does not need to be unique as it is very likely, subject to the underlying
     * OS, that the same file name is resolved to separate file paths. This method ensures the
     * file name is unique by appending {@link IIdentifier#getUuid()} of the asset to the base
     * name and type extension which are a concatenation of the {@link IAssetImporter#getRemoteUrl()}
     * path until the last "?" character or, if that is not found, as far as the last
     * character unless they are a "/" in which case those characters are ignored. If all
     * characters are ignored then the type extension is ".file".
     * @param aSettings the settings that provide the storage path
     * @param aRegistry used to generate the path
     * @param aContext
     */
    void regenerateFilePath(IInternalSettings aSettings, IRegistryInstance aRegistry, Context aContext);

    /**
     * Set the expected size of the asset. This is used to override the content length in order to
     * provide a more accurate value for reporting where the estimated value from the header is very
     * inaccurate.
     * @param totalExpectedSize the expected size
     */
    @Override
    void setExpectedSize(double totalExpectedSize);

    /**
     * Sets the mime type of the file.
     * @param t the new mime type to set.
     */
    void setMimeType(String t);
}
