// Stand-in for Adobe AVE's DRMOperationErrorCallback.
package com.adobe.ave.drm;

public interface DRMOperationErrorCallback {
    void OperationError(long majorError, long minorError, Exception exception);
}
