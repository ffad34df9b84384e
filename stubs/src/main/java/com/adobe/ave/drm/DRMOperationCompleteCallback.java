// Stand-in for Adobe AVE's DRMOperationCompleteCallback.
package com.adobe.ave.drm;

public interface DRMOperationCompleteCallback {
    void OperationComplete();
}
