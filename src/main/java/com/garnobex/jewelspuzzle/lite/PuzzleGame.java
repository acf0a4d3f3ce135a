/*
 * Holds the state of one puzzle game session together with its tuning constants, board geometry
 * and score records, which other classes reach through public fields. The constructor fills in
 * defaults, seeds every record with 1 and runs computeLayout from the display metrics, so the
 * context passed in must be an Activity. cellX and cellY turn board coordinates into screen
 * positions from the sizes that computeLayout sets. Moves go into parallel buffers through
 * appendCell, touch rectangles into a fixed list through addRect, and best scores into scoreBytes
 * at the slot given by recordIndex or selectedRecordIndex. consentAnswered ends the GDPR flow by
 * saving the state and adding the ad.
 */
package com.garnobex.jewelspuzzle.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGamesPanel;

public class PuzzleGame
{
    public static int swipeThreshold = 32;

    public static int layoutShort = 0;
    public static int layoutMedium = 1;
    public static int layoutTall = 2;
    public static int layoutTaller = 3;
    public static int hudHidden = 0;
    public static int hudMoves = 1;
    public static int difficultyEasy = 0;
    public static int difficultyNormal = 1;
    public static int difficultyHard = 2;
    public static int trainingFinishing = 999;
    public static int trainingFirstTurn = 10;
    public static int trainingFirstPraise = 11;
    public static int trainingSecondTurn = 12;
    public static int trainingSecondPraise = 13;
    public static int trainingThirdTurn = 14;
    public static int trainingThirdPraise = 15;
    public static int trainingFourthTurn = 16;
    public static int trainingDone = 17;
    /**
     * Codes held in boardState; boardInput, 0, is the value the constructor starts with.
     */
    public static int boardSettling = 5;
    public static int boardInput = 0;
    public static int boardRescan = 4;
    public static int boardClearing = 1;
    public static int boardFalling = 2;
    public static int boardRefilling = 3;

    public static int scoreStep = 10;
    public static float CLEAR_TIME = 10.0f;
    public static float FALL_TIME = 10.0f;
    public static float PRESS_GLOW_TIME = 10.0f;
    public static float PRESS_GLOW_HOLD = 65530.0f;
    public static float ROTATE_TIME = 7.5f;
    public static float REFILL_TIME = 7.5f;
    public static int sceneMenus = 1;

    public static int scenePlay = 10;

    /**
     * The constructor puts scene at this value before any other scene is chosen.
     */
    public static int sceneStart = 255;
    public static int MODE_NEW_GAME = 199;
    public static int MODE_START_TRAINING = 200;
    public static int MODE_CONTINUE_GAME = 201;

    public static int MODE_OPTIONS = 8;
    public static int MODE_TRAINING_PROMPT = 9;
    public static int MODE_PROGRESS = 2;
    public static int MODE_MENU = 5;
    public static int MODE_FIELD_SELECT = 3;
    public static int MODE_SCORES = 4;
    public static int MODE_RATE = 7;
    public static int MODE_PATTERN_SELECT = 10;
    public static int MODE_STAGE_SELECT = 11;

    public static int MODE_INTRO = 50;
    public static int MODE_MORE_GAMES = 100;
    public static int MODE_EXIT_MORE_GAMES = 101;
    public static int MODE_SPLASH = 110;
    public static int MODE_SKIP_INTRO = 150;
    public static int boardRoundOver = 6;

    public static int fieldNone = 0;
    public static int fieldSmall = 1;
    public static int fieldMedium = 2;
    public static int fieldLarge = 3;

    /**
     * Cell markers sit at the top of the char range. randomGem yields 0 up to gemKinds - 1, so gem
     * codes stay below cellGemLimit while gemKinds is at most 253.
     */
    public static char cellWall = (char) 255;
    public static char cellEmpty = (char) 254;
    public static char cellGemLimit = (char) 253;
    public static char cellMarked = '@';

    public static int randomEntry = 0;
    public static int sixInLineEntry = 2;
    /**
     * Derived from sixInLineEntry, so it equals 1.
     */
    public static int fiveInLineEntry = sixInLineEntry - 1;
    public static int clusterEntry = 4;
    public static int ringEntry = 6;
    public static int triangleEntry = 8;
    /**
     * Indexed by the *Entry constants: randomEntry 0 gives 5, clusterEntry 4 gives 2, ringEntry 6
     * gives 1 and triangleEntry 8 gives 0. The record index methods compare patterns against these
     * values.
     */
    public static byte[] patternTable = {5, 4, 3, 2, 2, 1, 1, 0, 0};
    public static int SPLASH_TIME = 50;
    public static int SPLASH_FADE = 10;
    public static int LOAD_TIME = 25;
    public static int INTRO_TIME = 50;
    public static int INTRO_FADE = 10;
    public static int bufferSize = 1024;
    public static int markedCellMoves = 12;
    public static int recordCount = 45;
    public static int gemsPerStage = 300;
    public static float slideRate = 0.1F;
    public static int slideNone = 0;
    public static int slideForwardOut = -1;
    public static int slideForwardIn = -2;
    public static int slideBackOut = 1;
    public static int slideBackIn = 2;
    /**
     * Parallel with menuButtonRow and menuButtonWidth by index. Within a row, each button's x plus
     * its width is the next button's x: row 0 runs 0+252=252, 252+324=576 and 576+300=876, and row
     * 2 ends at 840+144=984.
     */
    public static int[] menuButtonX = {0, 252, 576, 0, 270, 0, 444, 840};
    public static int[] menuButtonRow = {0, 0, 0, 1, 1, 2, 2, 2};
    public static int[] menuButtonWidth = {252, 324, 300, 270, 306, 444, 396, 144};
    public static int[][] markedCellTurns = {{99999, 20, 7}, {99999, 15, 7}, {20, 15, 7}, {20, 12, 6}, {15, 10, 5}, {10, 8, 5}};
    public static int maxRects = 20;
    public static int paletteHoldTime = 150;
    public static int paletteFadeTime = 50;
    public float scaleFactor;
    public int movesLeft;
    public int maxMoves;
    public int gridRight;
    public int turnsSinceMarked;
    public int score;
    public int stageGoal;
    public int selectedCol;
    public float roundOverTimer;
    public int highlighted;
    public int screenWidth;
    public int screenHeight;
    public int cellSize;
    public int screenDensity; // dpi
    public int layoutKind; // 0..3 по соотношению сторон экрана
    public float frameTime;
    public int cellWidth;
    public int cellHeight;
    public float columnStep;
    public float offsetX;
    public float offsetY;
    public boolean paused;
    public float boardTimer;
    public int pressedCentre;
    public int pressedCell;
    public float pressGlowTimer;
    public int rotationCentre;
    public int trainingStep;
    public int trainingCentre;
    public float trainingTimer;
    public boolean inputEnabled;
    public int mode;
    public int nextMode;
    public float slidePosition;
    public float slideSpeed;
    public int hoverPattern;
    public int hoverFieldSize;
    public int hoverStage;
    public int selectedFieldSize;
    public int selectedStage;
    public int selectedPattern;
    public int selectedDifficulty;
    public boolean offerTraining;
    public boolean soundEnabled;
    public int rateCounter;
    public int musicId = R.raw.music0;
    public boolean musicOn;
    public boolean vibrateOn;
    public int difficulty;
    public int gdprState;
    public BitmapLoader bitmapLoader;
    public MoreGamesPanel moreGamesPanel;
    public Context activityContext;


    public Rect backRect;
    // true - разметка уже рассчитана
    public boolean layoutDone;
    public boolean adsShown;
    public float paletteTimer;
    public int paletteIndex;
    public int previousPalette;
    public int slideState;
    public int scene;
    public boolean skipDraw;
    public boolean gameInProgress;
    public ParticleSystem animator;
    public SoundManager sound;
    public char[][] boardChars;
    public int fieldSize;
    public float clock;
    public boolean idle;
    public boolean wasIdle;
    public boolean clockwise;
    public int boardState;
    public int bufferCount;
    public char[] bufferGems;
    public byte[] bufferColumn;
    public byte[] bufferFromRow;
    public byte[] bufferToRow;
    public Rect[] rectList;
    public byte[] rectIds;
    public int rectCount;
    public int rectIndex;
    public byte[] scoreBytes;
    public boolean randomPattern;
    public int pattern;
    public int hudMode;
    public int gameDifficulty;
    public int stage;
    public boolean pendingSave;
    public boolean training;
    public float rotationTimer;
    public int columns;
    public int rows;
    public int gemKinds;
    public int blockStyle;
    public int turnsToPatternChange;
    public int cursorCell;
    public int cascadeDepth;
    public boolean backHighlighted;
    public boolean backVisible;
    public float introTimer;
    public boolean resourcesLoaded;
    public int bestRecord;
    public GameStorage storage;

    /**
     * storage is not assigned here, so it must be set before any path that saves options, such as
     * consentAnswered or the first check in showConsentPrompt.
     */
    public PuzzleGame(Context context, SoundManager soundManager, BitmapLoader loader, MoreGamesPanel panel)
    {
        bitmapLoader = loader;
        moreGamesPanel = panel;
        activityContext = context;


        backRect = new Rect();
        layoutDone = false;
        adsShown = false;

        paletteTimer = 0f;
        paletteIndex = 0;
        previousPalette = 0;
        slideState = slideNone;
        scene = sceneStart;
        skipDraw = false;
        gameInProgress = false;
        animator = new ParticleSystem(this);
        sound = soundManager;
        // 40 by 11 chars, allocated the same size whatever fieldSize is.
        boardChars = new char[40][11];
        fieldSize = fieldSmall;
        clock = 0.0f;
        idle = false;
        wasIdle = false;
        clockwise = true;
        boardState = boardInput;
        bufferCount = 0;
        // Four parallel arrays of bufferSize (1024) entries; the same index in each describes one
        // appended cell.
        bufferGems = new char[bufferSize];
        bufferColumn = new byte[bufferSize];
        bufferFromRow = new byte[bufferSize];
        bufferToRow = new byte[bufferSize];
        // Slots start null. addRect fills them in order and accepts at most maxRects - 1, which is
        // 19.
        rectList = new Rect[maxRects];
        rectIds = new byte[maxRects];
        rectCount = 0;
        rectIndex = -1;
        // по два байта (младший, старший) на каждый из 45 режимов
        scoreBytes = new byte[recordCount * 2];
        // Every record starts at the value 1: low byte 1, high byte 0.
        for (int i = 0; i < recordCount; i++)
        {
            scoreBytes[i * 2] = 1;
            scoreBytes[i * 2 + 1] = 0;
        }
        randomPattern = false;
        pattern = -1;
        hudMode = hudMoves;
        gameDifficulty = difficultyEasy;
        stage = 1;
        pendingSave = false;
        training = false;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Passes the full display size in pixels as width and height.
        computeLayout(context, dm.widthPixels, dm.heightPixels);
    }

    public float cellX(int col)
    {
        // Each column advances by columnStep / 4 cells. With columnStep 3 and cellSize 10, column
        // 2 sits at 2 * 7.5 = 15 plus offsetX.
        return col * (columnStep / 4.0f * cellSize) + offsetX;
    }

    /**
     * The second term shifts each column down by cellHeight * cellSize / 8, truncated as a whole:
     * cellHeight 4, cellSize 10 and column 1 give 40 / 8 = 5.
     */
    public float cellY(int col, int row)
    {
        // Integer math: cellHeight * row / 4 truncates before the multiply by cellSize. With
        // cellHeight 3, row 1 adds 0.
        return cellHeight * row / 4 * cellSize + cellHeight * col * cellSize / 8 + offsetY;
    }

    public void resetBuffer()
    {
        // Only the count is reset; old entries stay in the arrays until appendCell overwrites
        // them.
        bufferCount = 0;
    }

    public void appendCell(char gem, int column, int fromRow, int toRow)
    {
        // Entries past bufferSize are dropped. column, fromRow and toRow are cut to a signed byte,
        // so values over 127 turn negative.
        if (bufferCount < bufferSize)
        {
            bufferGems[bufferCount] = gem;
            bufferColumn[bufferCount] = (byte) column;
            bufferFromRow[bufferCount] = (byte) fromRow;
            bufferToRow[bufferCount] = (byte) toRow;
            bufferCount++;
        }
    }

    public void setMode(int next, boolean forward, float drift)
    {
        // Starts an outgoing slide from position 1. mode keeps its value here; only nextMode is
        // set.
        slidePosition = 1;
        slideSpeed = slideRate;
        // Both slideBackOut and slideForwardOut differ from slideNone, so isSliding is true either
        // way.
        slideState = !forward ? slideBackOut : slideForwardOut;
        nextMode = next;
        animator.setDrift(drift);
    }

    public void computeLayout(Context baseContext, int width, int height)
    {

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) baseContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density is refreshed on every call, even when the layout below is skipped.
        screenDensity = metrics.densityDpi;

        // считаем один раз
        if (!layoutDone)
        {
            if (!layoutDone)
            {
                // cellSize comes from the shorter side divided by 80, then is trimmed. For 1080 by
                // 1920, 1080 / 80 = 13, which drops 2 to 11 and then 1 to 10. A shorter side under
                // 80 pixels leaves 0, and the division below then throws ArithmeticException.
                if (width < height) cellSize = width / 80;
                else cellSize = height / 80;

                // уменьшаем масштаб на больших разрешениях
                if (cellSize > 15) cellSize -= 3;
                else if (cellSize > 12) cellSize -= 2;
                else if (cellSize > 9) cellSize -= 1;

                if (cellSize == 14) cellSize -= 1;

                if (cellSize == 7
                        || cellSize == 11 || cellSize == 13 || cellSize == 17 || cellSize == 19)
                {
                    cellSize -= 1;
                }

                // The cap applies only when the base size is above 23, since smaller values end up
                // at 20 or less.
                if (cellSize > 20) cellSize = 20;
            }

            // These scaled sizes serve only the aspect ratio and are replaced by raw pixels a few
            // lines later. The ratio matches height / width up to integer truncation.
            screenWidth = width * 60 / cellSize;
            screenHeight = height * 60 / cellSize;

            // отношение сторон
            float aspect_ratio = (1.0f * screenHeight / screenWidth);
            // With 1080 by 1920 and cellSize 10, the sizes are 6480 and 11520, a ratio of about
            // 1.78, so layoutTaller is chosen.
            if (aspect_ratio < 1.4f) layoutKind = layoutShort;
            else if (aspect_ratio < 1.65f) layoutKind = layoutMedium;
            else if (aspect_ratio < 1.76f) layoutKind = layoutTall;
            else layoutKind = layoutTaller;

            screenWidth = width;
            screenHeight = height;
        }
    }


    public void saveProgress(Context baseContext, GameStorage st)
    {
        // Only stage 6 writes a record; every other stage returns without touching scoreBytes.
        if (stage == 6)
        {
            int index = recordIndex();
            // Records are little-endian: the low byte plus the high byte times 256, each masked to
            // 0..255.
            int record = ((scoreBytes[index * 2] & 0xFF) + (scoreBytes[index * 2 + 1] & 0xFF) * 256);
            // Stores score + 6 only when score is above the stored value minus 6. Example:
            // stored 1 and score 0 gives 0 > -5, so 6 is stored. The cap of 65535 keeps the
            // value within two bytes.
            if (score > record - 6)
            {
                record = score + 6;
                if (record > 65535) record = 65535;

                // Splits the value back into a low byte (record % 256) and a high byte (record /
                // 256); 300 is stored as 44 and 1.
                scoreBytes[index * 2] = (byte) (record % 256);
                scoreBytes[index * 2 + 1] = (byte) (record / 256);
                st.saveOptions(baseContext);
            }
        }
    }


    public boolean addRect(byte kind, Rect item)
    {
        // Refuses once rectCount reaches maxRects - 1, so slot 19 is never filled and the call
        // returns false.
        if (rectCount >= maxRects - 1) return false;

        rectIds[rectCount] = kind;
        rectList[rectCount] = item;
        rectCount++;
        return true;
    }

    public boolean containsPoint(int x, int y, Rect r)
    {
        return r.contains(x, y);
    }

    public char randomGem()
    {
        // Math.random() is in [0, 1), so the cast truncates to 0 through gemKinds - 1. A gemKinds
        // of 0 always gives 0.
        return (char) (Math.random() * gemKinds);
    }

    public void clearRects()
    {
        rectCount = 0;
        // -1 is the same value the constructor sets.
        rectIndex = -1;
    }

    public boolean isSliding()
    {
        return slideState != slideNone;
    }

    public void resetAnimation()
    {
        // Particles are dropped by setting the count to 0; the storage itself is left as is.
        animator.particleCount = 0;
        animator.burstTimer = -1;
    }

    /**
     * Index = difficulty (0..2) + 3 * (field size - 1) (0, 3, 6) + pattern group (0, 9, 18, 27, or
     * 36 when randomPattern), so the range is 0..44 and matches the 45 two-byte entries. Example:
     * difficultyHard, fieldMedium and pattern 1 give 2 + 3 + 18 = 23.
     */
    public int recordIndex()
    {
        int index = 0;
        if (gameDifficulty == difficultyNormal) index = 1;
        else if (gameDifficulty == difficultyHard) index = 2;
        if (fieldSize == fieldMedium) index += 3;
        else if (fieldSize == fieldLarge) index += 6;
        // A pattern that matches none of these, including the constructor's -1, adds nothing and
        // falls in group 0.
        if (randomPattern) index += 36;
        else if (pattern == patternTable[clusterEntry]) index += 9;
        else if (pattern == patternTable[ringEntry]) index += 18;
        else if (pattern == patternTable[triangleEntry]) index += 27;
        return index;
    }

    /**
     * Same layout built from the selected* fields. Here selectedPattern equal to
     * patternTable[randomEntry] takes the +36 branch.
     */
    public int selectedRecordIndex()
    {
        int index = 0;
        if (selectedDifficulty == difficultyNormal) index = 1;
        else if (selectedDifficulty == difficultyHard) index = 2;
        if (selectedFieldSize == fieldMedium) index += 3;
        else if (selectedFieldSize == fieldLarge) index += 6;
        // patternTable[randomEntry] is 5, and it is tested before the other patterns.
        if (selectedPattern == patternTable[randomEntry]) index += 36;
        else if (selectedPattern == patternTable[clusterEntry]) index += 9;
        else if (selectedPattern == patternTable[ringEntry]) index += 18;
        else if (selectedPattern == patternTable[triangleEntry]) index += 27;
        return index;
    }

    public void showStagePalette()
    {
        previousPalette = paletteIndex;
        // paletteIndex cycles with stage, so stage 1 maps to 0. The old value moves to
        // previousPalette first.
        paletteIndex = (stage - 1) % JewelsView.paletteSize;
        // The hold starts at paletteHoldTime, 150.
        paletteTimer = paletteHoldTime;
    }

    public void consentAnswered()
    {
        // диалог GDPR пройден: запоминаем и продолжаем показ рекламы
        gdprState = 10;
        // Needs storage to be set, since the constructor leaves it null.
        storage.saveOptions(activityContext);
        moreGamesPanel.addAd(activityContext, this);
    }

    public void playClick()
    {
        sound.playEffect(sound.rotateSound, 0.5f);
    }
}
