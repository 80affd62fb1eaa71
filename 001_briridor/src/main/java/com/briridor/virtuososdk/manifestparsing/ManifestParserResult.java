/*
 * Carries a parsed manifest of type T with its error details, leaving subclasses to decide how
 * setManifest stores it. Every setError overload funnels into the three-argument form, and a
 * result fails when a category is set or the code is nonzero.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A holder for the manifest parser to return the manifest and any error information.
 */
abstract class ManifestParserResult<T>
{

    protected T manifest;
    protected int errorCode = 0;
    protected String errorMsg;
    protected ManifestParserErrorCategory errorCategory;

    public abstract void setManifest(T manifest);

    public T getManifest() {
        return manifest;
    }

    public void setError(String msg, int errCode) {
        setError(null, msg, errCode);
    }

    public void setError(@Nonnull ManifestParserErrorCategory category) {
       // The message and numeric code come from the category's event error, so code-based checks
       // agree with the category.
       setError(category, category.getEventError().getErrorMessage(), category.getEventError().getErrorCode().value());
    }

    public void setError(@Nullable ManifestParserErrorCategory category, String msg, int errCode) {
        errorCategory = category;
        errorCode = errCode;
        errorMsg = msg;
    }

    public boolean isErrorResult() {
        // A zero code with no category means success, so setError(msg, 0) leaves the result
        // non-error.
        return (errorCategory != null || errorCode != 0);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorMsg() {
        return errorMsg;
    }

    @Nullable
    public ManifestParserErrorCategory getErrorCategory() {
        return errorCategory;
    }
}
