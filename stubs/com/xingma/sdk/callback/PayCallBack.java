/*
 * Stand-in for the XingMa channel SDK's callback of the same name.
 */
package com.xingma.sdk.callback;

public interface PayCallBack {
    void onSuccess();

    void onError(String message);
}
