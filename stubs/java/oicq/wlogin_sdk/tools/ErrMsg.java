// Stand-in for the sign-in SDK's error message (oicq.wlogin_sdk.tools), which can't be had here.
// Written from its callers (login.LoginActivity, splash.SplashActivity): the text of the last
// failure, shown to the user.
package oicq.wlogin_sdk.tools;

public class ErrMsg {

	private final String message;

	public ErrMsg(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
