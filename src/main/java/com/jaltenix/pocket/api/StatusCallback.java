/*
 * Reports an asynchronous outcome as one flag or two.
 */
package com.jaltenix.pocket.api;

public interface StatusCallback {

    public void onResult(boolean hasError);

    public void onResultDetailed(boolean hasError, boolean hasAuthorizationError);
}
