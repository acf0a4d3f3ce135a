// Stand-in for the ad service's banner sizes (no ad SDK is served here): a is the 320x50 banner.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize a = new AdSize();
}
