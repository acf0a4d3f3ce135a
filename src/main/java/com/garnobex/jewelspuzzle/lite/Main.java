/*
 * Hosts the game as a full-screen activity that builds the shared game objects once in onCreate
 * and drives them from a java.util.Timer whose task serves as the game loop. Each tick measures
 * elapsed time, polls touch input, runs GameUpdater, refreshes the palette and requests a frame,
 * and ticks are skipped while the previous frame is still undrawn. Touch and key events only write
 * into the shared Callback, which the loop reads on the timer thread. onPause raises the paused
 * flag and saves progress; the next tick then recycles bitmaps, releases sound and cancels itself,
 * and onResume schedules a fresh task.
 */
package com.garnobex.jewelspuzzle.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGamesPanel;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {

    /**
     * 1000 / 60 truncates to 16 ms, so the timer aims at about 62 ticks per second.
     */
    private int frameDelay = 1000 / 60; // timer period in milliseconds
    private long fpsWindowStart;
    private float fps;
    private int frameCount;
    public boolean hardwareAccel;
    public AlertDialog pauseDialog;

    private long currentTime;
    private long lastTick;
    /**
     * Length of the fps sampling window, which is 333 ms after integer division.
     */
    private long fpsInterval = 1000 / 3;
    private Context context;
    private MoreGamesPanel moreGamesPanel;
    private BitmapLoader bitmapLoader;
    private JewelsView gameView;
    private GameUpdater gameLoop;
    private Timer timer;
    private TimerTask task;
    private PuzzleGame gameState;
    private Callback touchState;
    private SoundManager soundManager;
    private boolean paused;
    private boolean ready;
    private GameStorage storage;
    private GameLogic gameLogic;
    private MatchFinder matchFinder;

    /**
     * Restores a consistent state after onResume: it resets drift and slide, recomputes the board
     * size, restarts the fps window and schedules a new loop task with no initial delay.
     */
    public void resumeGame() {
        // A resume that comes before the paused task's next tick would leave that task running.
        if (task != null) task.cancel();

        moreGamesPanel.onDestroy(this);
        // Set so that the first tick passes the frameDrawn gate, because the loop does nothing
        // while it is false.
        gameView.frameDrawn = true;

        // Play resumes into the menus with the mode negated, and scenes other than play or menus
        // only reload their title bitmaps.
        if (gameState.scene == PuzzleGame.scenePlay) {
            gameState.scene = PuzzleGame.sceneMenus;
            gameState.mode = -PuzzleGame.MODE_SKIP_INTRO;
        } else if (gameState.scene == PuzzleGame.sceneMenus) {
            gameState.mode = -PuzzleGame.MODE_SKIP_INTRO;
            moreGamesPanel.setBannerColor(gameView.currentColor);
        } else {
            storage.loadTitleBitmaps(this);
        }

        gameState.animator.drift = 0;
        gameState.animator.driftTarget = 0;
        gameState.animator.driftStart = 0;
        gameState.slideState = PuzzleGame.slideNone;

        storage.setBoardSize();

        // The first tick copies this value into lastTick, so its frameTime measures from here.
        currentTime = System.currentTimeMillis();
        fps = 0;
        frameCount = 0;
        fpsWindowStart = currentTime;

        timer.schedule(task = new TimerTask() {

            public void run() {
                if (gameView.frameDrawn) {
                    gameState.paused = false;

                    lastTick = currentTime;
                    currentTime = System.currentTimeMillis();

                    frameCount++;
                    if (currentTime > fpsWindowStart + fpsInterval) {
                        // Averages the old fps with this window's rate. With fps 0, 20 frames over
                        // 340 ms give 20000 / 340 = 58 by integer division, and then (0 + 58) / 2
                        // = 29.
                        fps = (fps + (frameCount * 1000) / (currentTime - fpsWindowStart)) / 2;
                        fpsWindowStart = currentTime;
                        frameCount = 0;
                    }


                    // Teardown for a pause happens here on the timer thread, and then the task
                    // cancels itself so that no more ticks run until resumeGame schedules another.
                    if (paused) {

                        gameState.sound.stopMusic();
                        storage.recycleGameBitmaps(gameState.moreGamesPanel.cache);
                        storage.recycleBoardBitmaps();
                        storage.recycleTitleBitmaps();
                        soundManager.releaseSoundPool();
                        soundManager.onResume();

                        cancel();
                        return;
                    }

                    // Elapsed time in 50 ms units. A 16 ms gap gives 0.32, and a 150 ms stall
                    // gives 3, which is clamped to 2; a negative gap caused by the wall clock
                    // stepping back clamps to 0.
                    gameState.frameTime = (float) (currentTime - lastTick) / (1000 / 20);
                    if (gameState.frameTime > 2) gameState.frameTime = 2;
                    if (gameState.frameTime < 0) gameState.frameTime = 0;

                    // Input is polled before the update so that the loop sees the events
                    // handleTouch stored since the last tick.
                    touchState.poll();

                    gameLoop.update(this, context, gameState, touchState, storage, matchFinder, gameLogic, soundManager);

                    // Palette is refreshed in the play scene, or in the menus scene in a mode other
                    // than the splash or the skipped intro, whichever sign the mode has.
                    if ((gameState.scene == PuzzleGame.sceneMenus &&
                            gameState.mode != PuzzleGame.MODE_SPLASH &&
                            -gameState.mode != PuzzleGame.MODE_SPLASH &&
                            gameState.mode != PuzzleGame.MODE_SKIP_INTRO &&
                            gameState.mode != -PuzzleGame.MODE_SKIP_INTRO) || gameState.scene == PuzzleGame.scenePlay) {
                        gameView.updatePalette(gameState);
                    }

                    // A frame is drawn only when it is not skipped, the game was not idle on both
                    // this tick and the previous one, the scene is non-negative and the view is
                    // ready. frameDrawn is cleared first so that no tick requests another frame
                    // until it is set again.
                    if ((!gameState.skipDraw && (!gameState.idle || !gameState.wasIdle)) && gameState.scene >= 0 && gameView.frameDrawn && !gameState.paused) {
                        gameView.frameDrawn = false;
                        // With hardware acceleration the redraw is posted to the UI thread;
                        // otherwise drawFrame runs directly on the timer thread.
                        if (hardwareAccel) {
                            gameView.postInvalidate();
                        } else {
                            gameView.drawFrame(gameState, touchState);
                        }
                    }

                    gameState.skipDraw = false;
                }
            }
        }, 0, frameDelay);

    }

    /**
     * Shifts y by the banner height so that coordinates are relative to the game view, then
     * records the event in touchState for the loop to poll. A move is stored only while pending is
     * true, and every handled event clears pending.
     */
    void handleTouch(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if (moreGamesPanel.enabled) y -= moreGamesPanel.bannerHeight;

        if (event.getAction() == MotionEvent.ACTION_MOVE && touchState.pending) {
            touchState.rawAction = Callback.TOUCH_MOVE;
            touchState.deltaX = x - touchState.lastX;
            touchState.deltaY = y - touchState.lastY;
            touchState.lastX = x;
            touchState.lastY = y;
            touchState.pending = false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchState.rawAction = Callback.TOUCH_UP;
            touchState.deltaX = x - touchState.lastX;
            touchState.deltaY = y - touchState.lastY;
            touchState.lastX = x;
            touchState.lastY = y;
            touchState.pending = false;
        }

        // A press starts a new gesture: the start and last positions both take the point, and the
        // deltas restart at zero.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchState.rawAction = Callback.TOUCH_DOWN;
            touchState.lastX = x;
            touchState.lastY = y;
            touchState.startX = x;
            touchState.startY = y;
            touchState.deltaX = 0;
            touchState.deltaY = 0;
            touchState.pending = false;
        }
    }

    public void pauseGame() {

        gameState.sound.stopMusic();
        // Progress is saved only in the play scene.
        if (gameState.scene == PuzzleGame.scenePlay) {
            gameState.saveProgress(context, storage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        pauseDialog = null;

        // Hardware acceleration is requested only on API level 14 and above, and this choice also
        // decides how the loop redraws.
        if (Build.VERSION.SDK_INT >= 14) {
            hardwareAccel = true;
        } else {
            hardwareAccel = false;
        }

        if (hardwareAccel) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // create game

        moreGamesPanel = new MoreGamesPanel(this, 0, false, true);
        bitmapLoader = new BitmapLoader();
        gameView = new JewelsView(this);
        gameLoop = new GameUpdater();
        touchState = new Callback();
        soundManager = new SoundManager(this);
        // Construction order matters: PuzzleGame needs the sound manager, loader and panel,
        // GameStorage needs PuzzleGame, and the game's storage reference is set right after.
        gameState = new PuzzleGame(this, soundManager, bitmapLoader, moreGamesPanel);
        storage = new GameStorage(gameView, soundManager, gameState, bitmapLoader);
        gameState.storage = storage;
        gameLogic = new GameLogic();
        matchFinder = new MatchFinder();

        gameView.attachGame(gameState, touchState);
        timer = new Timer();
        paused = false;
        ready = false;

        gameState.pendingSave = false;

        // Options load before layoutKind and soundEnabled are read below.
        storage.loadOptions(this);

        // The banner is turned off for layouts up to layoutShort.
        if (gameState.layoutKind <= PuzzleGame.layoutShort)
            moreGamesPanel.enabled = false;

        setContentView(moreGamesPanel.createView(context, gameView, gameState, this));

        try {
            // Raises the calling thread's priority; a refusal is ignored.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (Exception e) {
        }

        soundManager.setSoundEnabled(gameState.soundEnabled);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        moreGamesPanel.onResume();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back and Menu are consumed on press, so only the key-up handler below acts on them.
        return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) ? true : super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Back and Menu set flags for the loop instead of acting directly.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            touchState.backKey = true;
        else if (keyCode == KeyEvent.KEYCODE_MENU)
            touchState.menuPressed = true;
        else return super.onKeyUp(keyCode, msg);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // A dialog that is still showing is dismissed and its reference is cleared before saving.
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
            pauseDialog = null;
        }
        pauseGame();
        moreGamesPanel.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Volume keys then adjust the music stream while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        resumeGame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        handleTouch(event);
        // Returning false reports the event as not consumed; handleTouch has already stored it.
        return false;
    }

}
