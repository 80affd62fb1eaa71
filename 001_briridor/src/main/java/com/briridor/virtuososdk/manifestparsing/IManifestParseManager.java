package com.briridor.virtuososdk.manifestparsing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;

import java.net.URL;

/**
 * Entry points that turn HLS, DASH (MPD) and HSS manifests into segmented file data.
 * isCodecAllowed and isLanguageAllowed have the same signatures as the abstract filters of
 * HlsIterativeParserObserver, which drop variants and media entries they reject. For HLS, the
 * per-manifest call takes an observer plus an opaque info object, while the file-level call takes
 * the processing state that carries the chosen variant and the queues across the chain.
 */
public interface IManifestParseManager {
    /**
     * parse given URL.
     *
     * @param observer the observer to be notified when the parsing is complete
     * @param manifestURI the URL of the playlist to be parsed
     * @param manifestType the type of manifest that this relates to
     * @param subfolder a subfolder passed into the parser, stored on the manifest
     * @param infoObject an information object passed from parse to parse (will be specific to the parsers themselves)
     */
     void parseHLSFromManifestAsync(@NonNull final HlsManifestParser.M3u8ParserObserver observer, @Nullable URL manifestURI, int manifestType, @Nullable String subfolder, @Nullable Object infoObject);

    /**
     * Creates the asset data for an MPD manifest
     * @param builder the asset params
     * @param manifestURL the file to fill
     */
     void virtuosoMPDFileFromManifest(@NonNull MPDAssetBuilder.MPDAssetParams builder, @NonNull IEngVSegmentedFile manifestURL);

    /**
     * Parses an HSS manifest for the given file
     * @param builder the asset params
     * @param manifestURL the file to fill
     */
     void virtuosoHSSFileFromManifestAsync(@NonNull HSSAssetBuilder.HSSAssetParams builder, @NonNull IEngVSegmentedFile manifestURL);

    /**
     * Parses an HLS manifest for the given file
     * @param file the file to fill
     * @param state the processing state of the parse
     * @param manifestURL the manifest source
     * @param manifestType the type of manifest
     */
     void virtuosoHLSFileFromManifestAsync(@NonNull IEngVSegmentedFile file,
                                           @NonNull HlsIterativeParserObserver.VirtuosoManifestProcessorState state,
                                           @Nullable URL manifestURL, int manifestType);

    /**
     * determine if the passed codec information is allowed by systems settings
     * @param codecs the codecs listed for a playlist
     * @return true if the codecs are allowed
     */
     boolean isCodecAllowed(String codecs);

    /**
     * determine if the passed language is allowed by systems settings
     * @param lang the language listed for a media tag
     * @param subtitle is a subtitle manifest
     * @return true if the language is allowed
     */
     boolean isLanguageAllowed(String lang, boolean subtitle);
}
