package com.garnobex.jewelspuzzle.lite;

import android.content.Context;

import java.util.TimerTask;

public class GameUpdater {
	public void update(TimerTask task, Context context, PuzzleGame gameState, Callback callback, GameStorage storage, MatchFinder matchFinder, GameLogic gameLogic, SoundManager sound) {
		gameState.fadeOffset += gameState.animProgress;
		// Wrapping keeps the offset within 0..65536, where float steps stay fine.
		if(gameState.fadeOffset >= 65536.0f) gameState.fadeOffset -= 65536.0f;
		gameState.saved = gameState.loaded;
		// The slide timer keeps running once it has reached delayTicks, or while the game scene is
		// in MODE_MENU or MODE_INTRO. Otherwise it stays at 0.
		if(gameState.slideOffset >= PuzzleGame.delayTicks || (gameState.colorMask == PuzzleGame.sceneGame && (gameState.mode == PuzzleGame.MODE_MENU || gameState.mode == PuzzleGame.MODE_INTRO))) {
			float t = gameState.slideOffset;
			gameState.slideOffset += gameState.animProgress;
			// Reaching delayTicks advances the palette index once per cycle, and prevCol keeps the
			// old index.
			if(gameState.slideOffset >= PuzzleGame.delayTicks && t < PuzzleGame.delayTicks) {
				gameState.prevCol = gameState.prevRow;
				gameState.prevRow = (gameState.prevRow + 1) % JewelsView.paletteSize;
			}
			// One cycle lasts delayTicks + delayShort. Subtracting the cycle length keeps the
			// overshoot.
			if(gameState.slideOffset >= PuzzleGame.delayTicks + PuzzleGame.delayShort) gameState.slideOffset -= PuzzleGame.delayTicks + PuzzleGame.delayShort;
		} else gameState.slideOffset = 0.0f;
	
	 // Update the current scene
		if(gameState.colorMask == PuzzleGame.maxByte) {
				// The intro scene switches to the game in a single tick.
				gameState.colorMask = PuzzleGame.sceneGame;
				gameState.mode = -PuzzleGame.MODE_SPLASH;
		}
		else if(gameState.colorMask == PuzzleGame.sceneGame) gameLogic.update(context, gameState, callback, storage, sound);
		else if(gameState.colorMask == PuzzleGame.sceneMenu) {
		// menu
			if(gameState.startPhase == PuzzleGame.phaseOne) gameState.offsetX = (gameState.boardWidth / 2 - gameState.cellSize * 39);
			else if(gameState.startPhase == PuzzleGame.phaseTwo) gameState.offsetX = (gameState.boardWidth - gameState.cellSize * 15 * 31 / 6) / 2;  
			else gameState.offsetX = (gameState.boardWidth / 2 - gameState.cellSize * 38.5f); 
			if(gameState.startPhase == PuzzleGame.phaseOne) gameState.offsetY = (gameState.boardHeight / 2 - gameState.cellSize * 71.5f); 
			else if(gameState.startPhase == PuzzleGame.phaseTwo) gameState.offsetY = ((gameState.boardHeight - gameState.cellSize * 100 - gameState.unitSize * gameState.cellSize) / 2);
			else gameState.offsetY = (gameState.boardHeight / 2 - gameState.cellSize * 72);
			matchFinder.update(context, gameState, callback, storage, sound);
		}
		if(gameState.animator.levelStep > 0.0f) {
			gameState.animator.levelStep -= gameState.animProgress;
			if(gameState.animator.levelStep <= 0.0f) gameState.animator.previousLevel = gameState.animator.level;
			else { 
				// This is a quadratic ease-in-out. An ease1 of 0.25 gives 0.125 and 0.75 gives
				// 0.875. The result blends displayLevel toward level.
				float ease1 = gameState.animator.levelStep * PuzzleGame.fadeRate / 2.0f;
				float ease2 = ease1 < 0.5f ? ease1 * ease1 * 2.0f : 1.0f - (1.0f - ease1) * (1.0f - ease1) * 2.0f;
				gameState.animator.previousLevel = ease2 * gameState.animator.displayLevel + (1.0f - ease2) * gameState.animator.level;
			}
		}
	
	// Fade transition between modes
		if(gameState.gameMode != PuzzleGame.stateIdle) {
			// When alpha reaches 0, stateOff moves to stateGone and stateOn moves to stateBusy in
			// the game scene, both with alpha reset to 1. Any other state settles at idle with
			// alpha 0.
			gameState.fadeAlpha -= gameState.fadeTarget * gameState.animProgress;
			if(gameState.fadeAlpha <= 0.0f) {
				if(gameState.gameMode == PuzzleGame.stateOff) {
					gameState.mode = gameState.currentMode;
					gameState.gameMode = PuzzleGame.stateGone;
					gameState.fadeAlpha = 1.0f;
				} else if(gameState.gameMode == PuzzleGame.stateOn) {
					gameState.mode = gameState.currentMode;
					gameState.gameMode = PuzzleGame.stateBusy;
					gameState.fadeAlpha = 1.0f;
					gameState.colorMask = PuzzleGame.sceneGame;
					gameState.ready = true;
				}	else {
					gameState.fadeAlpha = 0.0f;
					gameState.gameMode = PuzzleGame.stateIdle;
				}
			}	
		}	
		// Ads update only while the absolute value of mode is within MODE_EXIT_MORE_GAMES.
		if(Math.abs(gameState.mode) <= PuzzleGame.MODE_EXIT_MORE_GAMES) gameState.adsController.update(context, false, gameState.animProgress);
	}
}
