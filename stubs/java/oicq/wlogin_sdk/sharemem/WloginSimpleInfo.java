// Stand-in for the sign-in SDK (oicq.wlogin_sdk.sharemem), which can't be had here. Written from
// its caller login.QQBuyLoginCallback: the basic profile WtloginHelper.GetBasicUserInfo fills.
package oicq.wlogin_sdk.sharemem;

public class WloginSimpleInfo {

	public byte[] _nick;

	public byte[] _img_url;

	public long _uin;
}
