// Stand-in for the sign-in SDK's listener (oicq.wlogin_sdk.request), which can't be had here.
// Written from its callers (login.QQBuyLoginCallback and its subclasses in login.LoginActivity
// and splash.SplashActivity). WtloginHelper calls the seven-argument OnGetStWith[out]Passwd,
// OnCheckPictureAndGetSt, OnRefreshPictureData and OnException on the main thread. Result codes:
// 0 signed in, 2 a picture code is needed, 15 the stored ticket is gone (password needed),
// -1000 no network, anything else failed (see WtloginHelper.GetLastErrMsg).
package oicq.wlogin_sdk.request;

public class WtloginListener {

	public void OnGetStWithoutPasswd(String account, long srcAppid, long dstAppid, int mainSigMap, long subDstAppid,
			long[] dstSubAppid, WUserSigInfo userSigInfo, byte[][] st, int ret) {
	}

	public void OnGetStWithoutPasswd(String account, long srcAppid, long dstAppid, int mainSigMap, long subDstAppid,
			WUserSigInfo userSigInfo, int ret) {
	}

	public void OnGetStWithPasswd(String account, long appid, int mainSigMap, long subDstAppid, long[] subAppid,
			String userPasswd, WUserSigInfo userSigInfo, byte[][] st, int ret) {
	}

	public void OnGetStWithPasswd(String account, long appid, int mainSigMap, long subDstAppid, String userPasswd,
			WUserSigInfo userSigInfo, int ret) {
	}

	public void OnCheckPictureAndGetSt(String account, byte[] pictureData, WUserSigInfo userSigInfo, int ret) {
	}

	public void OnRefreshPictureData(String account, byte[] pictureData, int ret) {
	}

	public void OnException(Exception e, int cmd) {
	}
}
