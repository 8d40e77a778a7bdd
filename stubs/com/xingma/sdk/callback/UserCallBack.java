/*
 * Stand-in for the XingMa channel SDK's callback of the same name.
 */
package com.xingma.sdk.callback;

import com.xingma.sdk.bean.User;

public interface UserCallBack {
    void onLoginSuccess(User user);

    void onLoginFailed(String cause);

    void onLogout();
}
