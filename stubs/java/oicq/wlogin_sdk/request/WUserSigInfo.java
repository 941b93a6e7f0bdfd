// Stand-in for the sign-in SDK's signature object (oicq.wlogin_sdk.request), which can't be had
// here. Written from its callers (login.*, splash.SplashActivity). WtloginHelper fills it on a
// successful sign-in; _lsKey becomes the session token (see WtloginHelper for the keys).
package oicq.wlogin_sdk.request;

public class WUserSigInfo {

	/** Stored sign-in ticket: lets the account sign in again without a password. */
	public byte[] _A2;

	/** Stands for the password: a saved A1 given here signs in with an empty password. */
	public byte[] _userPasswdSig;

	public byte[] _lsKey;

	public byte[] _userStWebSig;
}
