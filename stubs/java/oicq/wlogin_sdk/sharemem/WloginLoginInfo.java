// Stand-in for the sign-in SDK (oicq.wlogin_sdk.sharemem), which can't be had here. Written from
// its caller login.util.QQBuyLoginUtil: one account that signed in on this device.
package oicq.wlogin_sdk.sharemem;

public class WloginLoginInfo {

	public String mAccount;

	public long mUin;

	public WloginLoginInfo(String account, long uin) {
		mAccount = account;
		mUin = uin;
	}
}
