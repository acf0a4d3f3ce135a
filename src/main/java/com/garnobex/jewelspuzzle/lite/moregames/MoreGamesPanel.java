/*
 * Wraps the game view in a root layout with a banner strip and rotates a clickable link through
 * the MoreGames catalogue. createView sizes the game view to leave a 50dp strip at the top or
 * bottom and adds a 320dp link area whose click opens the current entry's url. It also creates the
 * Handler that the later UI changes are posted to, so those methods need createView to have run
 * first. The game loop calls update with elapsed time. update counts down the auto-hide timer and,
 * once per 1000 units, advances the link and shows, hides or reloads the ad. Lifecycle methods
 * forward to the AdBanner when one exists.
 */
package com.garnobex.jewelspuzzle.lite.moregames;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.garnobex.jewelspuzzle.lite.JewelsView;
import com.garnobex.jewelspuzzle.lite.Main;
import com.garnobex.jewelspuzzle.lite.PuzzleGame;

import java.io.InputStream;

public class MoreGamesPanel{
	public AdBanner adHelper = null;
	public  MoreGames cache = null;
	public Handler handler;
	public RelativeLayout rootLayout;
	public RelativeLayout linkLayout;
	public RelativeLayout bannerLayout;
	public int lastIndex,index, position, contentHeight, bannerHeight;
	public boolean autoHide,bottomAligned,enabled,adEnabled; 
	public float slideTimer;

	
	public String url;
	public float adTimer, offset;
	public static final int[] bounds = new int[]{0,0};
	public MoreGamesPanel(Context context,int position,boolean bottomAligned,boolean autoHide){
		// Excludes "jewels puzzle", accepts any type, uses prefix index 1 ("large_") and theme 1,
		// wraps titles at 15 characters and uses two slots.
		cache = new MoreGames(context,"jewels puzzle","any",1, 1, 15, 2);
		this.position = position;
		this.autoHide = autoHide;
		this.bottomAligned = bottomAligned;
		contentHeight = 0;
		enabled = true;
		url = "";
		adHelper = null;
		adEnabled = false;
		// Ads are tried only from SDK 14. Catching Error leaves adHelper null if creating the
		// banner fails at class level.
		if(Build.VERSION.SDK_INT >= 14){
			try{
				adHelper = new AdBanner(true);
				adEnabled = adHelper.enabled;
			}catch(Error e){}
		}
		// Starts one below a random entry so that the first nextGame lands on it: with 5 games
		// this gives -1..3, and the increment gives 0..4.
		index = (int)(Math.random()*cache.games.size())-1;
		lastIndex = bounds.length-1;
		resetTimers();
	}
	private void setTopMargin(View view,int slot,int offset){
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		final float scale = 1;
		// Only slot 0 gets a top margin; with scale 1 the offset is used unchanged.
		params.setMargins(0,slot == 0 ? (int)(offset/scale ) : 0, 0, 0);
		view.setLayoutParams(params);
	}
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		return (activeInfo != null);
    }
	public View createView(final Context context, final JewelsView gameView, final PuzzleGame game, final Main main){
		if(!enabled){return gameView;}
		handler = new Handler();
		// bannerHeight rounds down and realHeight rounds up: at density 213, 10650/160 gives 66
		// and 10809/160 gives 67.
		bannerHeight = (50*game.screenDensity)/160;
		contentHeight = game.screenHeight-bannerHeight;
		int realHeight = (50*game.screenDensity+159)/160;
		rootLayout = new RelativeLayout(context);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		gameView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,contentHeight));
		// Only a banner at the top (position 0) pushes the game view down.
		setTopMargin(gameView,position,bannerHeight);
		rootLayout.addView(gameView);
		bannerLayout = new RelativeLayout(context);
		bannerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,realHeight));
		bannerLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		rootLayout.addView(bannerLayout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bannerLayout.getLayoutParams();
		if(position == 0){
			params.addRule(RelativeLayout.ALIGN_TOP);
		}else{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerLayout.setLayoutParams(params);		
		linkLayout = new RelativeLayout(context);
		// 320dp in pixels, e.g. 426 at density 213.
		int realWidth = (320*game.screenDensity)/160;
		linkLayout.setLayoutParams(new RelativeLayout.LayoutParams(realWidth,bannerHeight));
		linkLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks are ignored while the magnitude of the game mode exceeds
					// MODE_EXIT_MORE_GAMES, and before nextGame has chosen an entry.
					if(Math.abs(game.mode) > PuzzleGame.MODE_EXIT_MORE_GAMES || index < 0){return;}
					if(isNetworkAvailable(context)){
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}catch(Exception f) {}
					}else{
						showNetworkError(context,main);
					}
				}
			});
		bannerLayout.addView(linkLayout);
		return rootLayout;
	}
	public void resetTimers(){
		adTimer = 0;
		offset = 0;
	}
	public void setBannerColor(final int color){
		if(!enabled){return;}
		try{
        handler.post(new Runnable() {
	        public void run() {
	        	try{
	        		bannerLayout.setBackgroundColor(color);
	        	}catch(Exception e){};
	        }
        });}catch(Exception e){};
	}
	public void onDestroy(Context context){
		if(!enabled){return;}
		if(adHelper != null){adHelper.destroy();}
		// Starts the auto-hide countdown, during which setPanelVisible will not show the banner.
		if(autoHide){slideTimer = 20;}
	}
	public void showNetworkError(final Context context,final Main main){
    	try{
        handler.post(new Runnable() {
	        public void run() {
	        	try{
	        		main.pauseDialog = new AlertDialog.Builder(context).setTitle("Network Error").setMessage("Please check your internet connection").setPositiveButton("OK",new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}}).setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {}}).create();
	        		main.pauseDialog.show();
	        	}catch(Exception e){};
	        }
        });}catch(Exception e){};
	}
	public void addAd(final Context context,PuzzleGame game){
		// Needs an ad helper, the panel enabled and ads enabled; the view is added on the
		// handler's thread.
		if(adHelper == null||!enabled||!adEnabled){return;}
		try{
	        handler.post(new Runnable() {
	     	       public void run() {
	     	   		try{
	     	   			bannerLayout.addView(adHelper.createView(context));
	     	   		}catch(Exception e){};
	     	       }
	         });
		}catch(Exception e){};
	}
	public void update(final Context context,boolean hidePause, float dT){
		
		if(!enabled){return;}
		// slideTimer is in the same units as dT, and crossing zero shows the banner unless
		// hidePause is set.
		if(autoHide && slideTimer>0){
			slideTimer -= dT;
			if(slideTimer <= 0 && !hidePause){
				setPanelVisible(null,true,false);
			}
		}
		adTimer -= dT;
		// Adding 1000 keeps the overshoot: adTimer 5 with dT 16 gives -11, then 989. Because
		// adTimer starts at 0, the first update rotates at once.
		if(adTimer <= 0){
			adTimer += 1000;
			nextGame(context);
			if(adHelper != null){
				if(!isNetworkAvailable(context)){
					adHelper.setVisible(false);
				}else{
					adHelper.setVisible(true);
					// A new load is requested only after a failed load has set the banner's state.
					if(!adHelper.isAvailable()){
						adHelper.loadAd();
					}
				}
			}
		}
	}
	public void setPanelVisible(final JewelsView gameView,final boolean enableAd,final boolean resizeView){
		if(enableAd)
		{
			try{
	        handler.post(new Runnable() {
		        public void run() {
		        	try{
		        		// While the auto-hide countdown runs the banner stays hidden; update shows
		        		// it when the timer expires.
		        		if(!autoHide || !(slideTimer>0)){bannerLayout.setVisibility(View.VISIBLE);}
		        		if(resizeView && gameView != null){
		        			// Shrinks the game view back to the height left beside the banner.
		        			gameView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,contentHeight));
		        			if(position == 0){
		        				setTopMargin(gameView,position,bannerHeight);
		        			}
		        		}
		        	}catch(Exception e){};
		        }
	        });}catch(Exception e){};
		}else{
			try{
			handler.post(new Runnable() {
			        public void run() {
			        	try{
				        	bannerLayout.setVisibility(View.GONE);
				        	if(resizeView && gameView != null){
				        		// With the banner gone the game view fills the parent and loses
				        		// its top margin.
				        		gameView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			        			if(position == 0){
			        				setTopMargin(gameView,position,0);
			        			}
				        	}
			        	}catch(Exception e){};
			        }
		        });}catch(Exception e){};
		}
	}
	public void applyTheme(){
		// Marks the catalogue loaded even when the panel is disabled.
		cache.loaded = true;
		if(!enabled){return;}
		try{
        handler.post(new Runnable() {
	        public void run() {
	        	try{
		        	bannerLayout.setBackgroundColor(Color.rgb(4,80,180));
		        	rootLayout.setBackgroundColor(Color.rgb(0, 0, 0));
	        	}catch(Exception e){};
	        }
        });}catch(Exception e){};
	}
	public void nextGame(final Context context){
		// From the starting -1 this gives 0, and from the last entry it wraps to 0.
		index = (index+1)%cache.games.size();
		url = cache.games.get(index).url;
		try{
		handler.post(new Runnable() {
		        public void run() {
		        	// The increment above can still leave index negative, so the posted task skips
		        	// loading then.
		        	if(index<0){return;}
		        	InputStream is;
		        	try
		        	{
		        		is = context.openFileInput("flat_"+MoreGames.imagePrefixes[cache.themeIndex]+ cache.games.get(index).image);
		        		Drawable image = Drawable.createFromStream(is, "");
		        		linkLayout.setBackgroundDrawable(image);
		        		is.close();
		        	}
		        	catch(Exception e)
		        	{
		        		try
		        		{
		        			is = context.getAssets().open("moregames/flat_"+MoreGames.imagePrefixes[cache.themeIndex]+  cache.games.get(index).image);
		        			Drawable image = Drawable.createFromStream(is, "");
		        			linkLayout.setBackgroundDrawable(image);
		        			is.close();
		        		}catch(Exception g){}//drawable not available
		        	}
		        }
	        });}catch(Exception f){}
	}
	public void onPause()
	{
		if(!enabled){return;}
		if(adHelper != null){adHelper.pause();}
		// With auto-hide the banner is hidden on pause and comes back through update's countdown.
		if(autoHide){setPanelVisible(null, false, false);}
	}
	public void onResume()
	{
		if(!enabled){return;}
		if(adHelper != null){adHelper.resume();}
	}
}
