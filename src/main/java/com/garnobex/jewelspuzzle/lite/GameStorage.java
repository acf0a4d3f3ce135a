package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGames;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes and recycles the sprite bitmaps held in JewelsView, resets the board for a new game or
 * level, and reads and writes the "options" file.
 */
public class GameStorage {
	private JewelsView sprites;
	private PuzzleGame gameState;
	public BitmapFactory.Options rgb565Options, defaultOptions, argbOptions;
	public static int baseDensity = 1440;
	private BitmapLoader boardRenderer;
	private int loadedLayout;
	
	public GameStorage(JewelsView g, SoundManager s, PuzzleGame main, BitmapLoader loader) {
		boardRenderer = loader;
		sprites = g;
		gameState = main;
		loadedLayout = PuzzleGame.phaseZero;
		// Bitmaps decoded with defaultOptions use ARGB_4444 below SDK 19 and ARGB_8888 from SDK 19
		// on.
		Config conf = Build.VERSION.SDK_INT < 19 ? Config.ARGB_4444 : Config.ARGB_8888;
		rgb565Options = new BitmapFactory.Options();
		rgb565Options.inPreferredConfig = Config.RGB_565;
		rgb565Options.inDither = true;
		// Decoded bitmaps are scaled by inTargetDensity / inDensity. For example, cellSize 4 gives
		// inDensity 1440 / 4 = 360, so the scale is 240 / 360 = 2/3; cellSize 6 gives a scale of
		// 1.
		rgb565Options.inTargetDensity = 240;
		defaultOptions = new BitmapFactory.Options();
		defaultOptions.inPreferredConfig = conf;
		defaultOptions.inDither = true;
		defaultOptions.inTargetDensity = 240;
		argbOptions = new BitmapFactory.Options();
		argbOptions.inPreferredConfig = Config.ARGB_8888;
		argbOptions.inTargetDensity = 240;
	}
	
	public void recycleTitleBitmaps() {
		if(sprites.overlayGlow != null) sprites.overlayGlow.recycle();
		if(sprites.iconSheet != null) sprites.iconSheet.recycle();
	}	
	
	public void setDensity(int cell45) {
		// A zero cell size would divide by zero, so the options keep whatever inDensity they
		// already had.
		if(cell45 != 0) {
			rgb565Options.inDensity = baseDensity / cell45;
			defaultOptions.inDensity = baseDensity / cell45;
			argbOptions.inDensity = baseDensity / cell45;
		}	
	}
	
	public void loadTitleBitmaps(Context context) {
		// The density must be set before decoding, or the bitmaps come out at the previous scale.
		setDensity(gameState.cellSize);
		sprites.overlayGlow = BitmapFactory.decodeResource(context.getResources(), R.drawable.garnobex, rgb565Options);
		sprites.iconSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.title, rgb565Options);
	}
		
	public void startLevel(Context context, int diff) {
		gameState.clearCount = 0;
		gameState.gemKinds = diff + 2;
		gameState.colorMask = PuzzleGame.sceneMenu;
		gameState.moveCount = 0;
		gameState.selectedCol = 1;
		gameState.scaleFactor = 100.0f;
		gameState.gridTop = 12;
		gameState.gridLeft = gameState.gridTop;
		gameState.gridRight = 3;
		// The board dimensions must be set before the fill loops, which use colIndex and rowIndex.
		setBoardSize();
		int pos1;
		// Every cell first gets markerHigh. Only cells inside the diagonal band below receive
		// gems.
		for(pos1 = 0; pos1 < gameState.colIndex; ++pos1) {
			for(int pos2 = 0; pos2 < gameState.rowIndex; ++pos2) gameState.boardChars[pos1][pos2] = PuzzleGame.markerHigh;
		}
		for(pos1 = 0; pos1 < gameState.colIndex; ++pos1) {
			// A cell is filled when rowIndex/2 <= col+row <= colIndex+rowIndex/2-1. For the 8x7
			// board, that means sums from 3 to 10.
			for(int pos2 = 0; pos2 < gameState.rowIndex; ++pos2) if(pos2 + pos1 >= gameState.rowIndex / 2 && pos2 + pos1 + 1 <= gameState.colIndex + gameState.rowIndex / 2) gameState.boardChars[pos1][pos2] = gameState.randomChar();
		}
		gameState.scoreRight = -1;
		gameState.scoreLeft = -1;
		gameState.timerValue = 0.0f;
		gameState.comboCount = 0;
		gameState.speedFactor = 0.0f;
		gameState.startState = PuzzleGame.gemKindFive;
		gameState.selectedRow = PuzzleGame.timeLimit;
		gameState.fallStep = 0;
		gameState.bonusTurns = 0;
		gameState.spawnCount = -1;
		// Bitmaps are reloaded only when the phase or theme differs from the loaded layout.
		loadThemeBitmaps(context);
		gameState.resetAnimation();
		gameState.finished = true;
		gameState.loaded = false;
		gameState.saved = false;
	}
	
	public void recycleGameBitmaps(MoreGames moreGames) {
		if(sprites.gemRed != null) sprites.gemRed.recycle();
		if(sprites.gemBlue != null) sprites.gemBlue.recycle();
		if(sprites.gemPurple != null) sprites.gemPurple.recycle();
		if(sprites.pauseIcon != null) sprites.pauseIcon.recycle();
		if(sprites.gemOrange != null) sprites.gemOrange.recycle();
		if(sprites.gemWhite != null) sprites.gemWhite.recycle();
		if(sprites.gemGreen != null) sprites.gemGreen.recycle();
		if(sprites.bonusStar != null) sprites.bonusStar.recycle();
		if(sprites.bonusBomb != null) sprites.bonusBomb.recycle();
		if(sprites.fieldsBitmap != null) sprites.fieldsBitmap.recycle();
		if(sprites.gemBlack != null) sprites.gemBlack.recycle();
		if(sprites.frameTop != null) sprites.frameTop.recycle();
		if(sprites.frameBottom != null) sprites.frameBottom.recycle();
		if(sprites.puffLarge != null) sprites.puffLarge.recycle();
		if(sprites.puffMedium != null) sprites.puffMedium.recycle();
		if(sprites.puffSmall != null) sprites.puffSmall.recycle();
		if(sprites.letterSheet != null) sprites.letterSheet.recycle();
		if(sprites.armBitmap != null) sprites.armBitmap.recycle();
		if(sprites.panelBitmap != null) sprites.panelBitmap.recycle();
		if(sprites.stripeTile != null) sprites.stripeTile.recycle();
		if(sprites.lockIcon != null) sprites.lockIcon.recycle();
		if(sprites.digitSheet != null) sprites.digitSheet.recycle();
		moreGames.recycleImages();
		sprites.pixelBuffer = null;
	}
		
	public void recycleLevelBitmaps() {
		// Resetting the key forces the next loadThemeBitmaps to decode again.
		loadedLayout = PuzzleGame.phaseZero;
		if(sprites.backgroundImage != null) sprites.backgroundImage.recycle();
		if(sprites.boardTile != null) sprites.boardTile.recycle();
		if(sprites.borderTile != null) sprites.borderTile.recycle();
		if(sprites.selectionFrame != null) sprites.selectionFrame.recycle();
		if(sprites.hintIcon != null) sprites.hintIcon.recycle();
		if(sprites.cursorBitmap != null) sprites.cursorBitmap.recycle();
	}
	
	public void loadResources(Context context) {
		setDensity(gameState.cellSize);
		sprites.gemRed = BitmapFactory.decodeResource(context.getResources(), R.drawable.misc, argbOptions);
		sprites.gemBlue = BitmapFactory.decodeResource(context.getResources(), R.drawable.misclight, rgb565Options);
		sprites.gemPurple = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallhourglass, argbOptions);
		sprites.pauseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.levelblocks, rgb565Options);
		sprites.gemOrange = BitmapFactory.decodeResource(context.getResources(), R.drawable.gameover, argbOptions);
		sprites.gemWhite = BitmapFactory.decodeResource(context.getResources(), R.drawable.maskglass, rgb565Options);
		sprites.gemGreen = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame4, rgb565Options);
		sprites.bonusStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.menufont0, argbOptions);
		sprites.bonusBomb = BitmapFactory.decodeResource(context.getResources(), R.drawable.menufont1, rgb565Options);
		sprites.fieldsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fields, argbOptions);
		sprites.gemBlack = BitmapFactory.decodeResource(context.getResources(), R.drawable.stone, argbOptions);
		sprites.frameTop = BitmapFactory.decodeResource(context.getResources(), R.drawable.difficultybuttons, argbOptions);
		sprites.frameBottom = BitmapFactory.decodeResource(context.getResources(), R.drawable.bignums, argbOptions);
		sprites.letterSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.alphabet, argbOptions);
		sprites.armBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arm, argbOptions);
		sprites.panelBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.audio, argbOptions);
		sprites.lockIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.optionsblocks, argbOptions);
		sprites.digitSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallnums, argbOptions);
		sprites.puffLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship1, rgb565Options);
		sprites.puffMedium = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship2, rgb565Options);
		sprites.puffSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship3, rgb565Options);
		// The strip is 80 pixels wide and as tall as the board. The pixel buffer holds boardHeight
		// * 40 ints.
		sprites.stripeTile = Bitmap.createBitmap(80, gameState.boardHeight, Config.RGB_565);
		sprites.pixelBuffer = new int[gameState.boardHeight * 40];
		sprites.lastHash = -1;
	}
		
	/**
	 * Each phase has its own grid size: phaseOne is 8 columns by 7 rows, phaseTwo is 10 by 9, and
	 * any other phase is 13 by 11.
	 */
	public void setBoardSize() {
		if(gameState.startPhase == PuzzleGame.phaseOne) {
			gameState.rowIndex = 7;
			gameState.colIndex = 8;
			gameState.hintRow = 56;
			gameState.unitSize = 52;
			gameState.tileStep = 42.667f;
		}
		else if(gameState.startPhase == PuzzleGame.phaseTwo) {
			gameState.rowIndex = 9;
			gameState.colIndex = 10;
			gameState.hintRow = 44;
			gameState.unitSize = 40;
			if(gameState.cellSize == 4) gameState.tileStep = 99.0f / 3.0f; else gameState.tileStep = 66.666f / 2.0f;
		}
		else {
			gameState.rowIndex = 11;
			gameState.colIndex = 13;
			gameState.hintRow = 36;
			gameState.unitSize = 32;
			if(gameState.cellSize == 4) gameState.tileStep = 27.333f; else gameState.tileStep = 27.333f;
		}
	}
	
	public void loadThemeBitmaps(Context context) {
		// The layout key is startPhase + animStep * 16, so startPhase 1 with animStep 2 gives 33.
		// Keys stay distinct only while startPhase is between 0 and 15.
		if(gameState.startPhase + gameState.animStep * 16 != loadedLayout) {
			setDensity(gameState.cellSize);
			// The key must be assigned after recycling, because recycleLevelBitmaps sets it back
			// to phaseZero.
			recycleLevelBitmaps();
			loadedLayout = gameState.startPhase + gameState.animStep * 16;
			if(gameState.startPhase == PuzzleGame.phaseOne) {
				// animStep 0 selects the stone jewels and 1 selects glass. Any other value selects
				// flat.
				if(gameState.animStep == 0) sprites.backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2stone, argbOptions); else if (gameState.animStep == 1) sprites.backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2glass, argbOptions); else sprites.backgroundImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2flat, argbOptions);
				sprites.boardTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2a, rgb565Options);
				sprites.selectionFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2b, rgb565Options);
				sprites.hintIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2c, rgb565Options);
				sprites.borderTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2d, rgb565Options);
				sprites.cursorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.star2, rgb565Options);
			} else boardRenderer.loadBitmaps(context, sprites, gameState, rgb565Options, rgb565Options);
		}
	}
	
	/**
	 * A new game always starts in phaseOne with 3 gem kinds. The board is filled with a fixed
	 * pattern, (row*2+col) % 3, instead of random gems.
	 */
	public void startNewGame(Context context) {
		gameState.clearCount = 0;
		gameState.gemKinds = 3;
		// Stage 1, so the last game's stage and score are not recorded as this board's.
		gameState.stage = 1;
		gameState.startPhase = PuzzleGame.phaseOne;
		gameState.lastSlot = PuzzleGame.slotWeights[PuzzleGame.slotLast];
		gameState.bonusActive = false;
		gameState.colorMask = PuzzleGame.sceneMenu;
		setBoardSize();
		int pos1;
		for(pos1 = 0; pos1 < gameState.colIndex; ++pos1) {
			for(int pos2 = 0; pos2 < gameState.rowIndex; ++pos2) gameState.boardChars[pos1][pos2] = PuzzleGame.markerHigh;
		}
		for(pos1 = 0; pos1 < gameState.colIndex; ++pos1) {
			for(int pos2 = 0; pos2 < gameState.rowIndex; ++pos2) if(pos2 + pos1 >= gameState.rowIndex / 2 && pos2 + pos1 + 1 <= gameState.colIndex + gameState.rowIndex / 2) gameState.boardChars[pos1][pos2] = (char)((pos2 * 2 + pos1) % 3);
		}
		gameState.scoreRight = -1;
		gameState.scoreLeft = -1;
		gameState.timerValue = 0.0f;
		gameState.comboCount = 0;
		gameState.speedFactor = 0.0f;
		gameState.startState = PuzzleGame.gemKindFive;
		gameState.selectedRow = PuzzleGame.timeLimit;
		gameState.fallStep = 0;
		gameState.spawnCount = -1;
		loadThemeBitmaps(context);
		gameState.resetAnimation();
		gameState.finished = true;
		gameState.loaded = false;
		gameState.saved = false;
	}
		
	/**
	 * The defaults are set first, so a missing or unreadable file leaves them in place.
	 */
	public void loadOptions(Context context) {
		gameState.touchLocked = true;
		gameState.hintShown = true;
		gameState.animStep = 1;
		gameState.bannerHeight = 0;
		gameState.musicOn = false;
		gameState.vibrateOn = true;
		gameState.difficulty = 3;
		gameState.adsController.enabled = true;
		gameState.gdprState = 0;
		try {
			FileInputStream fin;
			fin = context.openFileInput("options");
			try {
				// The first byte marks the file format. Any value other than 1 skips every stored
				// field.
				if(fin.read() == 1) {
					gameState.touchLocked = fin.read() != 0;
					gameState.hintShown = fin.read() != 0;
					// read() returns -1 at end of file, which is why numeric fields are clamped
					// after reading.
					gameState.animStep = fin.read();
					if(gameState.animStep < 0) gameState.animStep = 0;
					gameState.pendingSave = fin.read() == 1;
					gameState.bannerHeight = fin.read();
					if(gameState.bannerHeight < 0) gameState.bannerHeight = 0;
					// A short read of the 2*boardCells score bytes resets every pair to (1, 0),
					// even pairs that were partly overwritten.
					if (fin.read(gameState.scoreBytes, 0, PuzzleGame.boardCells * 2) < PuzzleGame.boardCells * 2) for(int i = 0; i < PuzzleGame.boardCells; ++i) { gameState.scoreBytes[i * 2] = 1; gameState.scoreBytes[i * 2 + 1] = 0; }
					gameState.musicOn = fin.read() != 0;
					gameState.vibrateOn = (fin.read() == 1);
					gameState.difficulty = fin.read();
					if(gameState.difficulty < 0) gameState.difficulty = 3;
					gameState.adsController.enabled = (fin.read() == 1);
					gameState.gdprState = fin.read();
				}
			}
			catch(IOException ex) {
			}
			fin.close();
		} catch(IOException ex) {
		}
		// Any positive value, whether read or default, is lowered by one here, so the default 3
		// ends as 2.
		if(gameState.difficulty > 0) --gameState.difficulty;
		if(gameState.gdprState < 0) gameState.gdprState = 0;
	}
	
	public void saveOptions(Context context) {
		try {
			FileOutputStream fout;
			fout = context.openFileOutput("options", Context.MODE_PRIVATE);
			try {
				// The write order must match the read order in loadOptions byte for byte.
				// write(int) keeps only the low 8 bits, so animStep, bannerHeight, difficulty and
				// gdprState must fit in 0..255.
				fout.write(1);
				fout.write(gameState.touchLocked ? 1 : 0);
				fout.write(gameState.hintShown ? 1 : 0);
				fout.write(gameState.animStep);
				fout.write(gameState.pendingSave ? 1 : 0);
				fout.write(gameState.bannerHeight);
				fout.write(gameState.scoreBytes, 0, PuzzleGame.boardCells * 2);
				fout.write(gameState.musicOn ? 1 : 0);
				fout.write(gameState.vibrateOn ? 1 : 0);
				// One up, as loadOptions lowers the value it reads by one.
				fout.write(gameState.difficulty + 1);
				fout.write(gameState.adsController.enabled ? 1 : 0);
				fout.write(gameState.gdprState);
			}
			catch(IOException ex) {
			}
			fout.close();
		} catch(IOException ex) {
		}	
	}
}
