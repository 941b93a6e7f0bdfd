// Stand-in for the sign-in SDK (oicq.wlogin_sdk.request), which can't be had here. Written from
// its caller login.util.QQBuyLoginUtil: the account that signed in last.
package oicq.wlogin_sdk.request;

public class WloginLastLoginInfo {

	public String mAccount;

	public WloginLastLoginInfo(String account) {
		mAccount = account;
	}
}
