/*
 * Decodes sprite bitmaps into the JewelsView fields, resets PuzzleGame for a new board, and keeps
 * the "options" settings file. Each load method calls setDensity first, so images scale by
 * cellSize, and each recycle method frees the bitmaps its load counterpart creates. loadedBoard
 * records which board sprite set is decoded, so loadBoardBitmaps skips work when neither field
 * size nor block style changed. startLevel and startTraining both call setBoardSize before filling
 * boardChars and loadBoardBitmaps before resetAnimation. loadOptions and saveOptions read and
 * write the same byte sequence behind a leading version byte of 1.
 */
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
	/**
	 * rgb565Options decodes with no alpha channel, argbOptions keeps full 8-bit alpha, and
	 * defaultOptions takes the config chosen by API level; all three target density 240 and get
	 * their source density from setDensity.
	 */
	public BitmapFactory.Options rgb565Options, defaultOptions, argbOptions;
	/**
	 * setDensity divides this by cellSize, so with target 240 a cellSize of 6 gives inDensity 240
	 * and no scaling, while cellSize 4 gives 360 and images decode at two thirds of their size.
	 */
	public static int baseDensity = 1440;
	private BitmapLoader bitmapLoader;
	/**
	 * Holds fieldSize + blockStyle * 16 for the board sprites now decoded, or fieldNone when none
	 * are.
	 */
	private int loadedBoard;
	
	public GameStorage(JewelsView view, SoundManager sound, PuzzleGame game, BitmapLoader loader) {
		bitmapLoader = loader;
		sprites = view;
		gameState = game;
		loadedBoard = PuzzleGame.fieldNone;
		// ARGB_4444 below API 19 and ARGB_8888 from API 19 on; only defaultOptions uses this.
		Config conf = Build.VERSION.SDK_INT < 19 ? Config.ARGB_4444 : Config.ARGB_8888;
		rgb565Options = new BitmapFactory.Options();
		rgb565Options.inPreferredConfig = Config.RGB_565;
		rgb565Options.inDither = true;
		rgb565Options.inTargetDensity = 240;
		defaultOptions = new BitmapFactory.Options();
		defaultOptions.inPreferredConfig = conf;
		defaultOptions.inDither = true;
		defaultOptions.inTargetDensity = 240;
		argbOptions = new BitmapFactory.Options();
		argbOptions.inPreferredConfig = Config.ARGB_8888;
		argbOptions.inTargetDensity = 240;
	}
	
	/**
	 * The fields keep their recycled references, so they must not be drawn until loadTitleBitmaps
	 * assigns new bitmaps.
	 */
	public void recycleTitleBitmaps() {
		if(sprites.logoBitmap != null) sprites.logoBitmap.recycle();
		if(sprites.titleBitmap != null) sprites.titleBitmap.recycle();
	}	
	
	public void setDensity(int cellSize) {
		// A cellSize of 0 leaves all three densities unchanged instead of dividing by zero.
		if(cellSize != 0) {
			rgb565Options.inDensity = baseDensity / cellSize;
			defaultOptions.inDensity = baseDensity / cellSize;
			argbOptions.inDensity = baseDensity / cellSize;
		}	
	}
	
	public void loadTitleBitmaps(Context context) {
		setDensity(gameState.cellSize);
		sprites.logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.garnobex, rgb565Options);
		sprites.titleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.title, rgb565Options);
	}
		
	public void startLevel(Context context, int stage) {
		gameState.cascadeDepth = 0;
		// Stage 1 gives 3 gem kinds and stage 4 gives 6.
		gameState.gemKinds = stage + 2;
		gameState.scene = PuzzleGame.scenePlay;
		gameState.score = 0;
		gameState.selectedCol = 1;
		gameState.scaleFactor = 100.0f;
		gameState.maxMoves = 12;
		gameState.movesLeft = gameState.maxMoves;
		gameState.gridRight = 3;
		// The board dimensions must be set before the fill loops, which use rows and columns.
		setBoardSize();
		int pos1;
		// Every cell first gets cellWall. Only cells inside the diagonal band below receive
		// gems.
		for(pos1 = 0; pos1 < gameState.rows; ++pos1) {
			for(int pos2 = 0; pos2 < gameState.columns; ++pos2) gameState.boardChars[pos1][pos2] = PuzzleGame.cellWall;
		}
		for(pos1 = 0; pos1 < gameState.rows; ++pos1) {
			// A cell is filled when columns/2 <= col+row <= rows+columns/2-1. For the 8x7
			// board, that means sums from 3 to 10.
			for(int pos2 = 0; pos2 < gameState.columns; ++pos2) if(pos2 + pos1 >= gameState.columns / 2 && pos2 + pos1 + 1 <= gameState.rows + gameState.columns / 2) gameState.boardChars[pos1][pos2] = gameState.randomGem();
		}
		gameState.pressedCell = -1;
		gameState.pressedCentre = -1;
		gameState.pressGlowTimer = 0.0f;
		gameState.rotationCentre = 0;
		gameState.rotationTimer = 0.0f;
		// Unlike startTraining, this path also resets score, both move counts, selectedCol,
		// scaleFactor, gridRight and turnsSinceMarked.
		gameState.boardState = PuzzleGame.boardSettling;
		gameState.stageGoal = PuzzleGame.gemsPerStage;
		gameState.turnsToPatternChange = 0;
		gameState.turnsSinceMarked = 0;
		gameState.cursorCell = -1;
		// Bitmaps are reloaded only when the field size or block style differs from the loaded
		// board.
		loadBoardBitmaps(context);
		gameState.resetAnimation();
		// The game is marked in progress only after the board is filled and its sprites are
		// loaded.
		gameState.gameInProgress = true;
		gameState.idle = false;
		gameState.wasIdle = false;
	}
	
	/**
	 * Frees all 22 bitmaps that loadGameBitmaps creates, plus the MoreGames images, and drops
	 * pixelBuffer so the next loadGameBitmaps allocates it again.
	 */
	public void recycleGameBitmaps(MoreGames moreGames) {
		if(sprites.miscBitmap != null) sprites.miscBitmap.recycle();
		if(sprites.miscLightBitmap != null) sprites.miscLightBitmap.recycle();
		if(sprites.hourglassBitmap != null) sprites.hourglassBitmap.recycle();
		if(sprites.levelBlocksBitmap != null) sprites.levelBlocksBitmap.recycle();
		if(sprites.gameOverBitmap != null) sprites.gameOverBitmap.recycle();
		if(sprites.patternsBitmap != null) sprites.patternsBitmap.recycle();
		if(sprites.cardBitmap != null) sprites.cardBitmap.recycle();
		if(sprites.menuButtonsBitmap != null) sprites.menuButtonsBitmap.recycle();
		if(sprites.menuHighlightsBitmap != null) sprites.menuHighlightsBitmap.recycle();
		if(sprites.fieldsBitmap != null) sprites.fieldsBitmap.recycle();
		if(sprites.stoneBitmap != null) sprites.stoneBitmap.recycle();
		if(sprites.difficultyButtonsBitmap != null) sprites.difficultyButtonsBitmap.recycle();
		if(sprites.bigNumsBitmap != null) sprites.bigNumsBitmap.recycle();
		if(sprites.puffLarge != null) sprites.puffLarge.recycle();
		if(sprites.puffMedium != null) sprites.puffMedium.recycle();
		if(sprites.puffSmall != null) sprites.puffSmall.recycle();
		if(sprites.letterSheet != null) sprites.letterSheet.recycle();
		if(sprites.armBitmap != null) sprites.armBitmap.recycle();
		if(sprites.soundIconBitmap != null) sprites.soundIconBitmap.recycle();
		if(sprites.stripeTile != null) sprites.stripeTile.recycle();
		if(sprites.blocksIconBitmap != null) sprites.blocksIconBitmap.recycle();
		if(sprites.digitSheet != null) sprites.digitSheet.recycle();
		moreGames.recycleImages();
		sprites.pixelBuffer = null;
	}
		
	/**
	 * Frees the six board sprites: the jewels, the four frame edges and the cursor.
	 */
	public void recycleBoardBitmaps() {
		// Resetting the key forces the next loadBoardBitmaps to decode again.
		loadedBoard = PuzzleGame.fieldNone;
		if(sprites.jewelsBitmap != null) sprites.jewelsBitmap.recycle();
		if(sprites.frameTopBitmap != null) sprites.frameTopBitmap.recycle();
		if(sprites.frameBottomBitmap != null) sprites.frameBottomBitmap.recycle();
		if(sprites.frameLeftBitmap != null) sprites.frameLeftBitmap.recycle();
		if(sprites.frameRightBitmap != null) sprites.frameRightBitmap.recycle();
		if(sprites.cursorBitmap != null) sprites.cursorBitmap.recycle();
	}
	
	/**
	 * cellSize and screenHeight must already be set, because the decode density and the stripe and
	 * buffer sizes come from them.
	 */
	public void loadGameBitmaps(Context context) {
		setDensity(gameState.cellSize);
		// Sprites decoded with argbOptions keep transparency; those decoded with rgb565Options
		// have no alpha channel.
		sprites.miscBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.misc, argbOptions);
		sprites.miscLightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.misclight, rgb565Options);
		sprites.hourglassBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallhourglass, argbOptions);
		sprites.levelBlocksBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.levelblocks, rgb565Options);
		sprites.gameOverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gameover, argbOptions);
		sprites.patternsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maskglass, rgb565Options);
		sprites.cardBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame4, rgb565Options);
		sprites.menuButtonsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.menufont0, argbOptions);
		sprites.menuHighlightsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.menufont1, rgb565Options);
		sprites.fieldsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fields, argbOptions);
		sprites.stoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stone, argbOptions);
		sprites.difficultyButtonsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.difficultybuttons, argbOptions);
		sprites.bigNumsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bignums, argbOptions);
		sprites.letterSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.alphabet, argbOptions);
		sprites.armBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arm, argbOptions);
		sprites.soundIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.audio, argbOptions);
		sprites.blocksIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.optionsblocks, argbOptions);
		sprites.digitSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallnums, argbOptions);
		sprites.puffLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship1, rgb565Options);
		sprites.puffMedium = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship2, rgb565Options);
		sprites.puffSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.ship3, rgb565Options);
		// The strip is 80 pixels wide and as tall as the screen. The pixel buffer holds
		// screenHeight * tileSize ints.
		sprites.stripeTile = Bitmap.createBitmap(80, gameState.screenHeight, Config.RGB_565);
		sprites.pixelBuffer = new int[gameState.screenHeight * JewelsView.tileSize];
		sprites.lastHash = -1;
	}
		
	/**
	 * Each field size has its own grid: fieldSmall is 8 columns by 7 rows, fieldMedium is 10 by 9,
	 * and any other size is 13 by 11.
	 */
	public void setBoardSize() {
		if(gameState.fieldSize == PuzzleGame.fieldSmall) {
			// boardChars must be at least rows by columns for the chosen size, because the fill
			// loops in startLevel and startTraining index it up to these bounds.
			gameState.columns = 7;
			gameState.rows = 8;
			gameState.cellWidth = 56;
			gameState.cellHeight = 52;
			gameState.columnStep = 42.667f;
		}
		else if(gameState.fieldSize == PuzzleGame.fieldMedium) {
			gameState.columns = 9;
			gameState.rows = 10;
			gameState.cellWidth = 44;
			gameState.cellHeight = 40;
			// cellSize 4 gives a step of 33.0; any other cellSize gives 33.333.
			if(gameState.cellSize == 4) gameState.columnStep = 99.0f / 3.0f; else gameState.columnStep = 66.666f / 2.0f;
		}
		else {
			gameState.columns = 11;
			gameState.rows = 13;
			gameState.cellWidth = 36;
			gameState.cellHeight = 32;
			if(gameState.cellSize == 4) gameState.columnStep = 27.333f; else gameState.columnStep = 27.333f;
		}
	}
	
	/**
	 * When the key still matches, nothing is decoded, so this reloads only after a size or style
	 * change or after recycleBoardBitmaps.
	 */
	public void loadBoardBitmaps(Context context) {
		// The board key is fieldSize + blockStyle * 16, so fieldSize 1 with blockStyle 2 gives 33.
		// Keys stay distinct only while fieldSize is between 0 and 15.
		if(gameState.fieldSize + gameState.blockStyle * 16 != loadedBoard) {
			setDensity(gameState.cellSize);
			// The key must be assigned after recycling, because recycleBoardBitmaps sets it back
			// to fieldNone.
			recycleBoardBitmaps();
			loadedBoard = gameState.fieldSize + gameState.blockStyle * 16;
			// Only fieldSmall decodes here; medium and large boards are loaded by bitmapLoader,
			// which gets rgb565Options for both of its option arguments.
			if(gameState.fieldSize == PuzzleGame.fieldSmall) {
				// blockStyle 0 selects the stone jewels and 1 selects glass. Any other value
				// selects flat.
				if(gameState.blockStyle == 0) sprites.jewelsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2stone, argbOptions); else if (gameState.blockStyle == 1) sprites.jewelsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2glass, argbOptions); else sprites.jewelsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.jewels2flat, argbOptions);
				sprites.frameTopBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2a, rgb565Options);
				sprites.frameLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2b, rgb565Options);
				sprites.frameRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2c, rgb565Options);
				sprites.frameBottomBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame2d, rgb565Options);
				sprites.cursorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.star2, rgb565Options);
			} else bitmapLoader.loadBitmaps(context, sprites, gameState, rgb565Options, rgb565Options);
		}
	}
	
	/**
	 * A new game always starts in fieldSmall with 3 gem kinds. The board is filled with a fixed
	 * pattern, (row*2+col) % 3, instead of random gems.
	 */
	public void startTraining(Context context) {
		gameState.cascadeDepth = 0;
		gameState.gemKinds = 3;
		// Stage 1, so the last game's stage and score are not recorded as this board's.
		gameState.stage = 1;
		// Forcing fieldSmall before setBoardSize gives the 7-column, 8-row grid whatever size the
		// player chose.
		gameState.fieldSize = PuzzleGame.fieldSmall;
		gameState.pattern = PuzzleGame.patternTable[PuzzleGame.fiveInLineEntry];
		gameState.randomPattern = false;
		gameState.scene = PuzzleGame.scenePlay;
		setBoardSize();
		int pos1;
		for(pos1 = 0; pos1 < gameState.rows; ++pos1) {
			for(int pos2 = 0; pos2 < gameState.columns; ++pos2) gameState.boardChars[pos1][pos2] = PuzzleGame.cellWall;
		}
		for(pos1 = 0; pos1 < gameState.rows; ++pos1) {
			// For row 1, column 3, the value is (3*2+1) % 3 = 1. Values stay in 0..2, within the 3
			// gem kinds set above.
			for(int pos2 = 0; pos2 < gameState.columns; ++pos2) if(pos2 + pos1 >= gameState.columns / 2 && pos2 + pos1 + 1 <= gameState.rows + gameState.columns / 2) gameState.boardChars[pos1][pos2] = (char)((pos2 * 2 + pos1) % 3);
		}
		gameState.pressedCell = -1;
		gameState.pressedCentre = -1;
		gameState.pressGlowTimer = 0.0f;
		gameState.rotationCentre = 0;
		gameState.rotationTimer = 0.0f;
		gameState.boardState = PuzzleGame.boardSettling;
		// Score, maxMoves, movesLeft, selectedCol, scaleFactor, gridRight and turnsSinceMarked are
		// left as they were, unlike in startLevel.
		gameState.stageGoal = PuzzleGame.gemsPerStage;
		gameState.turnsToPatternChange = 0;
		gameState.cursorCell = -1;
		loadBoardBitmaps(context);
		gameState.resetAnimation();
		gameState.gameInProgress = true;
		gameState.idle = false;
		gameState.wasIdle = false;
	}
		
	/**
	 * The defaults come first, so a missing file, an unknown version byte or a failed read leaves
	 * them, or the values read before the failure, in place.
	 */
	public void loadOptions(Context context) {
		gameState.offerTraining = true;
		gameState.soundEnabled = true;
		gameState.blockStyle = 1;
		gameState.rateCounter = 0;
		gameState.musicOn = false;
		gameState.vibrateOn = true;
		gameState.difficulty = 3;
		gameState.moreGamesPanel.enabled = true;
		gameState.gdprState = 0;
		try {
			FileInputStream fin;
			// openFileInput throws FileNotFoundException, an IOException, when no file exists yet,
			// and the outer catch then keeps the defaults.
			fin = context.openFileInput("options");
			try {
				// Any first byte other than 1, including -1 for an empty file, skips every field.
				if(fin.read() == 1) {
					// Past end of file read() returns -1, which counts as true for the != 0 flags
					// and false for the == 1 flags; the int fields are clamped further down.
					gameState.offerTraining = fin.read() != 0;
					gameState.soundEnabled = fin.read() != 0;
					gameState.blockStyle = fin.read();
					if(gameState.blockStyle < 0) gameState.blockStyle = 0;
					gameState.pendingSave = fin.read() == 1;
					gameState.rateCounter = fin.read();
					if(gameState.rateCounter < 0) gameState.rateCounter = 0;
					// A short read of the 2*recordCount score bytes resets every pair to (1, 0),
					// even pairs that were partly overwritten.
					if (fin.read(gameState.scoreBytes, 0, PuzzleGame.recordCount * 2) < PuzzleGame.recordCount * 2) for(int i = 0; i < PuzzleGame.recordCount; ++i) { gameState.scoreBytes[i * 2] = 1; gameState.scoreBytes[i * 2 + 1] = 0; }
					gameState.musicOn = fin.read() != 0;
					gameState.vibrateOn = (fin.read() == 1);
					gameState.difficulty = fin.read();
					// A missing difficulty byte becomes 3 here, which the decrement after the try
					// turns into 2.
					if(gameState.difficulty < 0) gameState.difficulty = 3;
					gameState.moreGamesPanel.enabled = (fin.read() == 1);
					gameState.gdprState = fin.read();
				}
			}
			catch(IOException ex) {
			}
			fin.close();
		} catch(IOException ex) {
		}
		// The stored value is one above the in-game difficulty, so a stored 3 loads as 2, while
		// stored 0 and 1 both load as 0. The default 3 also passes through here and becomes 2.
		if(gameState.difficulty > 0) --gameState.difficulty;
		// Catches the -1 that read() returns when the file ends before the gdpr byte.
		if(gameState.gdprState < 0) gameState.gdprState = 0;
	}
	
	/**
	 * MODE_PRIVATE without append replaces the whole file on each save. IOExceptions are
	 * swallowed, so a failed save leaves the previous or a partial file and reports nothing.
	 */
	public void saveOptions(Context context) {
		try {
			FileOutputStream fout;
			fout = context.openFileOutput("options", Context.MODE_PRIVATE);
			try {
				// The write order must match the read order in loadOptions byte for byte.
				// write(int) keeps only the low 8 bits, so blockStyle, rateCounter, difficulty and
				// gdprState must fit in 0..255.
				fout.write(1);
				fout.write(gameState.offerTraining ? 1 : 0);
				fout.write(gameState.soundEnabled ? 1 : 0);
				fout.write(gameState.blockStyle);
				fout.write(gameState.pendingSave ? 1 : 0);
				fout.write(gameState.rateCounter);
				// scoreBytes must hold at least recordCount * 2 bytes, the same count loadOptions
				// reads back.
				fout.write(gameState.scoreBytes, 0, PuzzleGame.recordCount * 2);
				fout.write(gameState.musicOn ? 1 : 0);
				fout.write(gameState.vibrateOn ? 1 : 0);
				// One up, as loadOptions lowers the value it reads by one.
				fout.write(gameState.difficulty + 1);
				fout.write(gameState.moreGamesPanel.enabled ? 1 : 0);
				fout.write(gameState.gdprState);
			}
			catch(IOException ex) {
			}
			fout.close();
		} catch(IOException ex) {
		}	
	}
}
