// Stand-in for the QQ sign-in SDK's result listener (com.tencent.tauth.IUiListener), which is not
// served from Maven Central. Only what this app implements: a finished, failed or cancelled sign-in.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
