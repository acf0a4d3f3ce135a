package com.garnobex.jewelspuzzle.lite;

import android.content.Context;

import java.util.TimerTask;

public class GameUpdater {
	public void update(TimerTask task, Context context, PuzzleGame gameState, Callback callback, GameStorage storage, MatchFinder matchFinder, GameLogic gameLogic, SoundManager sound) {
		gameState.clock += gameState.frameTime;
		// Wrapping keeps the offset within 0..65536, where float steps stay fine.
		if(gameState.clock >= 65536.0f) gameState.clock -= 65536.0f;
		gameState.wasIdle = gameState.idle;
		// The slide timer keeps running once it has reached paletteHoldTime, or while the menus
		// scene is in MODE_MENU or MODE_INTRO. Otherwise it stays at 0.
		if(gameState.paletteTimer >= PuzzleGame.paletteHoldTime || (gameState.scene == PuzzleGame.sceneMenus && (gameState.mode == PuzzleGame.MODE_MENU || gameState.mode == PuzzleGame.MODE_INTRO))) {
			float t = gameState.paletteTimer;
			gameState.paletteTimer += gameState.frameTime;
			// Reaching paletteHoldTime advances the palette index once per cycle, and
			// previousPalette keeps the old index.
			if(gameState.paletteTimer >= PuzzleGame.paletteHoldTime && t < PuzzleGame.paletteHoldTime) {
				gameState.previousPalette = gameState.paletteIndex;
				gameState.paletteIndex = (gameState.paletteIndex + 1) % JewelsView.paletteSize;
			}
			// One cycle lasts paletteHoldTime + paletteFadeTime. Subtracting the cycle length keeps
			// the overshoot.
			if(gameState.paletteTimer >= PuzzleGame.paletteHoldTime + PuzzleGame.paletteFadeTime) gameState.paletteTimer -= PuzzleGame.paletteHoldTime + PuzzleGame.paletteFadeTime;
		} else gameState.paletteTimer = 0.0f;
	
	 // Update the current scene
		if(gameState.scene == PuzzleGame.sceneStart) {
				// The start scene switches to the menus scene in a single tick.
				gameState.scene = PuzzleGame.sceneMenus;
				gameState.mode = -PuzzleGame.MODE_SPLASH;
		}
		else if(gameState.scene == PuzzleGame.sceneMenus) gameLogic.update(context, gameState, callback, storage, sound);
		else if(gameState.scene == PuzzleGame.scenePlay) {
		// play
			if(gameState.fieldSize == PuzzleGame.fieldSmall) gameState.offsetX = (gameState.screenWidth / 2 - gameState.cellSize * 39);
			else if(gameState.fieldSize == PuzzleGame.fieldMedium) gameState.offsetX = (gameState.screenWidth - gameState.cellSize * 15 * 31 / 6) / 2;  
			else gameState.offsetX = (gameState.screenWidth / 2 - gameState.cellSize * 38.5f); 
			if(gameState.fieldSize == PuzzleGame.fieldSmall) gameState.offsetY = (gameState.screenHeight / 2 - gameState.cellSize * 71.5f); 
			else if(gameState.fieldSize == PuzzleGame.fieldMedium) gameState.offsetY = ((gameState.screenHeight - gameState.cellSize * 100 - gameState.cellHeight * gameState.cellSize) / 2);
			else gameState.offsetY = (gameState.screenHeight / 2 - gameState.cellSize * 72);
			matchFinder.update(context, gameState, callback, storage, sound);
		}
		if(gameState.animator.driftTimer > 0.0f) {
			gameState.animator.driftTimer -= gameState.frameTime;
			if(gameState.animator.driftTimer <= 0.0f) gameState.animator.drift = gameState.animator.driftTarget;
			else { 
				// This is a quadratic ease-in-out. An ease1 of 0.25 gives 0.125 and 0.75 gives
				// 0.875. The result blends driftStart toward driftTarget.
				float ease1 = gameState.animator.driftTimer * PuzzleGame.slideRate / 2.0f;
				float ease2 = ease1 < 0.5f ? ease1 * ease1 * 2.0f : 1.0f - (1.0f - ease1) * (1.0f - ease1) * 2.0f;
				gameState.animator.drift = ease2 * gameState.animator.driftStart + (1.0f - ease2) * gameState.animator.driftTarget;
			}
		}
	
	// Slide transition between modes
		if(gameState.slideState != PuzzleGame.slideNone) {
			// When slidePosition reaches 0, slideForwardOut moves to slideForwardIn and slideBackOut
			// moves to slideBackIn in the menus scene, both with slidePosition reset to 1. Any other
			// state settles at slideNone with slidePosition 0.
			gameState.slidePosition -= gameState.slideSpeed * gameState.frameTime;
			if(gameState.slidePosition <= 0.0f) {
				if(gameState.slideState == PuzzleGame.slideForwardOut) {
					gameState.mode = gameState.nextMode;
					gameState.slideState = PuzzleGame.slideForwardIn;
					gameState.slidePosition = 1.0f;
				} else if(gameState.slideState == PuzzleGame.slideBackOut) {
					gameState.mode = gameState.nextMode;
					gameState.slideState = PuzzleGame.slideBackIn;
					gameState.slidePosition = 1.0f;
					gameState.scene = PuzzleGame.sceneMenus;
					gameState.skipDraw = true;
				}	else {
					gameState.slidePosition = 0.0f;
					gameState.slideState = PuzzleGame.slideNone;
				}
			}	
		}	
		// Ads update only while the absolute value of mode is within MODE_EXIT_MORE_GAMES.
		if(Math.abs(gameState.mode) <= PuzzleGame.MODE_EXIT_MORE_GAMES) gameState.moreGamesPanel.update(context, false, gameState.frameTime);
	}
}
