// Stand-in for the ad service's listener (no ad SDK is served here): only the members AdBanner uses.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdFailedToLoad(int errorCode) {}
	public void f() {}
	public void g() {}
	public void h() {}
	public void i() {}
}
