/*
 * Carries a parse outcome: either a manifest of type T, stored by subclasses, or an error message
 * and code.
 */
package com.briridor.virtuososdk.manifestparsing;

abstract class ParseResult<T>
{
    protected String errorMsg;
    protected int errorCode;
    protected T manifest;

    public abstract void setManifest(T manifest);

    public T getManifest()
    {
        return manifest;
    }

    public void setError(String message, int code)
    {
        errorCode = code;
        errorMsg = message;
    }

    public boolean isErrorResult()
    {
        // Counts as an error only with no manifest and a non-null message; a code alone does not.
        return ((manifest == null) && (errorMsg != null));
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }
}
