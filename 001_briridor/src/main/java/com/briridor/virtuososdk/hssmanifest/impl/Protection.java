package com.briridor.virtuososdk.hssmanifest.impl;

/**
 * Represents a protection element within a Smooth Streaming Manifest
 */
public class Protection implements Cloneable{

    private String systemId;
    private String protectionData;

    @SuppressWarnings("unused")
    private Protection(){}

    /**
     * Creates a Manifest protection extension
     *
     * @param systemID protection header system ID
     * @param data protection data
     */
    public Protection(String systemID, String data){
        this();
        this.systemId = systemID;
        this.protectionData = data;
    }

    /**
     * Creates a copy of the Protection object
     *
     * @return the copy
     * @throws CloneNotSupportedException
     */
    @Override
    public Protection clone() throws CloneNotSupportedException {
        // The super.clone result is not used. The copy is a new instance holding the same
        // immutable Strings.
        super.clone();
        return new Protection(systemId, protectionData);
    }

    /**
     * Returns a string representation of the system ID
     *
     * @return the system id
     */
    public String systemID(){
        return systemId;
    }

    /**
     * The protection header data
     *
     * @return the data
     */
    public String data(){
        return protectionData;
    }

    /**
     * Represents this protection element as a well formed xml Protection element
     *
     * @return xml representation
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();

        builder.append("<" + HSSConstants.PROTECTION_ELEMENT_NAME + ">\n");
        // systemId and data are inserted as they are, with no XML escaping. A null value is
        // written as the text "null".
        builder.append("<" + HSSConstants.PROTECTION_HEADER_ELEMENT_NAME + " " + HSSConstants.PROTECTION_HEADER_SYTEM_ID_PROPERTY_NAME + "=\"" + systemId + "\">\n");
        builder.append(protectionData);
        builder.append("</" + HSSConstants.PROTECTION_HEADER_ELEMENT_NAME + ">\n");
        builder.append("</" + HSSConstants.PROTECTION_ELEMENT_NAME + ">");

        return builder.toString();
    }

}
