package com.briridor.virtuososdk.ads.vast.parser;

/**
 * General Exception for Vast parsing errors.
 */
public class VastParserException extends Exception
{

    private String errorTag;

    /**
     * Constructor
     * @param errorTag - string identifying the error tag that may be reported back by the sdk
     * @param cause - error cause
     */
    public VastParserException(String errorTag, Throwable cause)
    {
        super(cause);
        this.errorTag = errorTag;

    }
    
    public VastParserException(String errorTag, int errorCode, Throwable cause)
    {
        super(cause);
        this.errorTag = errorTag;
        
    }
    
    /**
     *
     * @return the VAST ErrorTag associated with this error
     */
    public String errorOnTag()
    {
        return errorTag;
    }

    /**
     * Returns error message with error tag contextual information
     * @return message
     */
    @Override
    public String getMessage()
    {
        return "Error at element " + errorTag + '\n' + super.getMessage();
    }

}
