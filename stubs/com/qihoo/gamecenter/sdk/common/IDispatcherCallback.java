// Stand-in for the 360 game SDK's callback type (a sign-in and billing service, not rebuilt).
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
