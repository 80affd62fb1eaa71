package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * This is a factory for Virtuoso implementations of the various interfaces on
 * {@link com.briridor.virtuososdk.client}.
 * This can be used to construct any of these instances or as a convenient reminder of what 
 * interfaces are available.
 */
public final class InternalInterfaceFactory extends InterfaceFactory {

    /**
     * Static-only factory; the private constructor prevents instances.
     */
    private InternalInterfaceFactory() {}

    /**
     * Each method passes its arguments unchanged to the inherited InterfaceFactory static of the
     * same name, so the behavior lives there.
     */
    public static IIdentifier identifier() {
        return InterfaceFactory.identifier();
    }

    /**
     * No argument is checked here; null or empty values reach InterfaceFactory as given.
     */
    public static ISegmentedAsset virtuosoHLSFile(String type,
            String filePath, boolean isZip, String assetID, String catID) {
        return InterfaceFactory.virtuosoHLSFile(type, filePath, isZip, assetID, catID);
    }

    public static ISegmentedAsset virtuosoHSSFile(String type,
                                                  String filePath) {
        return InterfaceFactory.virtuosoHSSFile(type, filePath);
    }
    
    public static ISegmentedAsset virtuosoMPDFile(String type, String filePath) {
        return InterfaceFactory.virtuosoMPDFile(type, filePath);
    }
}
