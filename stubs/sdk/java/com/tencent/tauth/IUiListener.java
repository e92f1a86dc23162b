/*
 * Stand-in for the QQ SDK's IUiListener (sign-in service, not rebuilt): the answer to a
 * sign-in or a user-info call.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
