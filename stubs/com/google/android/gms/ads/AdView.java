// Stand-in for the ad service's banner view (no ad SDK is served here). It serves no ad: every
// load is reported to the listener as failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize size) {}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.onAdFailedToLoad(3);
	}

	public void a() {}

	public void b() {}

	public void c() {}
}
