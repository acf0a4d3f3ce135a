/*
 * Wraps a banner ad view for the game's panel. The constructor decides whether ads are enabled,
 * and createView builds the view, registers this object as its listener and sends the first load
 * request. Later calls toggle visibility, reload or forward lifecycle events, and all of them
 * return early until createView has set adView. Listener callbacks write the shared state field,
 * which isAvailable reads: 0 before any result, 1 after a failed load, 2 once f() runs.
 */
package com.garnobex.jewelspuzzle.lite.moregames;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner extends AdListener {
	private Handler handler;
	private AdRequest adRequest;
	private AdView adView;
	private int state;
	public boolean enabled;
	
	public AdBanner(boolean enabled){
		// Below SDK 7 the banner is disabled whatever the caller passes.
		this.enabled = (Build.VERSION.SDK_INT < 7) ? false : enabled;
		// The Handler binds to the constructing thread's looper, so posted view changes run on
		// that thread.
		handler = new Handler();
		state = 0;
	}
	public View createView(Context context){
		adView = new AdView((Activity)context);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.a);
		adView.setAdListener(this);
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		return adView;
	};
	@Override
	public void onAdFailedToLoad(int errorCode){
		state = 1;
	}
	public void setVisible(final boolean visible){
		if(!enabled || adView == null){return;}
		try{
        handler.post(new Runnable() {
	        public void run() {
	        	try{
	    			adView.setVisibility(visible ? View.VISIBLE:View.GONE);
	        	}catch(Exception e){};
	        }
        });}catch(Exception e){};
	}
	public boolean isAvailable(){
		// States 0 and 2 both count as available; only a failed load makes the panel call loadAd
		// again.
		if(state == 1){return false;}
		return true;
	}
	/**
	 * Unlike setVisible, this checks only adView, not enabled.
	 */
	public void loadAd(){
		if(adView == null){return;}
		try{
        handler.post(new Runnable() {
	        public void run() {
	        	// Reuses the request built in createView.
	        	if(adRequest != null){adView.loadAd(adRequest);}
	        }
        });}catch(Exception e){};
	}
	public void resume(){
		if(!enabled || adView == null){return;}
		adView.c();
	}
	public void pause(){
		if(!enabled || adView == null){return;}
		adView.b();
	}
	public void destroy(){
		if(!enabled || adView == null){return;}
		adView.a();
	}
	@Override
	public void f() {
		state = 2;
	}
	@Override
	public void g() {}
	@Override
	public void h() {}
	@Override
	public void i() {}}
