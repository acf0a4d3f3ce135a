package com.garnobex.jewelspuzzle.lite;

/**
 * Touch and key state. Main writes the raw event from the UI thread; poll() takes it once per
 * tick, so a release or a Back key is seen by one tick only.
 */
public class Callback {
	public static final int TOUCH_DOWN = 0, TOUCH_UP = 1, TOUCH_MOVE = 2;

	public int rawAction = TOUCH_UP, action = TOUCH_UP, lastAction = TOUCH_UP;
	public float lastX, lastY, startX, startY, deltaX, deltaY;
	public boolean pending = true, backKey, backPressed, menuPressed;

	public void poll() {
		lastAction = action;
		action = rawAction;
		backPressed = backKey;
		backKey = false;
		pending = true;
	}
}
