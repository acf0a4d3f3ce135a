package com.garnobex.jewelspuzzle.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, on a phone-sized Robolectric screen: it starts Main, advances the clock a
 * frame at a time while Main's own Timer ticks, draws the content view when the game asks for a
 * frame, delivers touches and keys, and reports the activities and dialogs the game opens.
 */
public class Device {
	public static final int FRAME_MS = 50;
	public ActivityController<Main> controller;
	public Main main;
	public final List<String> log = new ArrayList<>();
	private NetworkInfo network;
	private Dialog lastDialog;
	private boolean paused;
	private long downTime;

	public Device(String country) {
		Context app = RuntimeEnvironment.getApplication();
		// The only player is the looping music. Robolectric restarts a looping track at its end and
		// then schedules its next end a second time, so the ends double with every loop and flood
		// the looper; a track as long as an int allows (24 days) never ends within a run.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso(country);
		shadowOf(tm).setSimCountryIso(country);
		network = connectivity().getActiveNetworkInfo();
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public PuzzleGame game() {
		return ReflectionHelpers.getField(main, "gameState");
	}

	public Callback touch() {
		return ReflectionHelpers.getField(main, "touchState");
	}

	private JewelsView view() {
		return ReflectionHelpers.getField(main, "gameView");
	}

	public Device start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		paused = false;
		return this;
	}

	/** One display frame: the clock moves on, Main's Timer takes it in a tick, the view is drawn. */
	public void frame() {
		float before = game().clock;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (!paused && !main.isFinishing() && (game().clock == before || !timerIdle())) {
			if (!view().frameDrawn) draw();
			if (System.nanoTime() > deadline) throw new IllegalStateException("the game's Timer stopped ticking");
			Thread.yield();
		}
		if (!view().frameDrawn) draw();
		report();
	}

	public static char[][] copy(char[][] board) {
		char[][] c = new char[board.length][];
		for (int i = 0; i < board.length; i++) c[i] = board[i].clone();
		return c;
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	private static boolean timerIdle() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && t.getState() == Thread.State.RUNNABLE) return false;
		}
		return true;
	}

	private Bitmap drawWindow() {
		View root = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	private void draw() {
		drawWindow();
		view().frameDrawn = true;
	}

	public Bitmap screen() {
		Bitmap b = drawWindow();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			Canvas c = new Canvas(b);
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		return b;
	}

	public void screenshot(String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		main.dispatchTouchEvent(e);
		e.recycle();
		frame();
	}

	public void tap(float x, float y) {
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_UP, x, y);
	}

	public void swipe(float x1, float y1, float x2, float y2) {
		event(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++) event(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		event(MotionEvent.ACTION_UP, x2, y2);
	}

	/** Taps the middle of the screen's button whose id is k (rects are in sixths of a cell). */
	public void tapRect(int k) {
		PuzzleGame g = game();
		for (int j = 0; j < g.rectCount; j++) {
			if (g.rectIds[j] == k) {
				tap(g.rectList[j].exactCenterX() * g.cellSize / 6, g.rectList[j].exactCenterY() * g.cellSize / 6 + top());
				return;
			}
		}
		throw new IllegalArgumentException("no button " + k + " on screen " + g.mode);
	}

	/** Presses the gem at column, row and swipes dx pixels sideways. */
	public void swipeCell(int column, int row, int dx) {
		PuzzleGame g = game();
		float x = g.cellX(column) + g.cellWidth * g.cellSize / 8f, y = g.cellY(column, row) + g.cellHeight * g.cellSize / 8f + top();
		swipe(x, y, x + dx, y);
	}

	/** The corner back button. */
	public void tapBack() {
		tap(game().backRect.exactCenterX(), game().backRect.exactCenterY() + top());
	}

	private int top() {
		return game().moreGamesPanel.enabled ? game().moreGamesPanel.bannerHeight : 0;
	}

	public void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** Presses the button or text of the showing dialog that reads text. */
	public void press(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
		if (v == null) throw new IllegalArgumentException("no dialog shows \"" + text + "\"");
		v.performClick();
		frame();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	public void network(boolean on) {
		shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
	}

	public void pause() {
		controller.pause().stop();
		if (!view().frameDrawn) draw();
		// The running task sees the flag on its next tick and releases sounds and bitmaps.
		long deadline = System.nanoTime() + 2_000_000_000L;
		while ((view().pixelBuffer != null || game().sound.soundPool != null) && System.nanoTime() < deadline) Thread.yield();
		paused = true;
	}

	public void resume() {
		paused = false;
		controller.restart().resume();
		frame();
	}

	public void restart() {
		if (!paused) pause();
		controller.destroy();
		start();
		frame();
	}

	/** Stops Main's Timer, which Android would end with the process. */
	public void close() {
		((java.util.Timer) ReflectionHelpers.getField(main, "timer")).cancel();
	}

	/** Logs each activity the game started and each dialog it showed since the last call. */
	public void report() {
		Intent i;
		while ((i = shadowOf(main).getNextStartedActivity()) != null) {
			Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
			say("activity: " + i.getAction() + " " + (inner != null ? inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT) : i.getData()));
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			say("dialog: " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : d));
		}
	}

	private void say(String line) {
		log.add(line);
		System.out.println(line);
	}
}
