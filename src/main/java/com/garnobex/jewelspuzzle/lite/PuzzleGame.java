package com.garnobex.jewelspuzzle.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGamesPanel;

public class PuzzleGame
{
    public static int cellBits = 32;

    public static int modeNormal = 0;
    public static int modeTwo = 1;
    public static int modeThree = 2;
    public static int modeFour = 3;
    public static int layoutShort = modeNormal;
    public static int typeZero = 0;
    public static int typeOne = 1;
    public static int typeDefault = 0;
    public static int typeA = 1;
    public static int typeB = 2;
    public static int maxLevel = 999;
    public static int levelStart = 10;
    public static int levelNext = 11;
    public static int levelPrev = 12;
    public static int levelLast = 13;
    public static int levelExtra = 14;
    public static int levelBonus = 15;
    public static int levelSpecial = 16;
    public static int levelFinal = 17;
    public static int gemKindFive = 5;
    public static int gemKindZero = 0;
    public static int gemKindFour = 4;
    public static int gemKindOne = 1;
    public static int gemKindTwo = 2;
    public static int gemKindThree = 3;

    public static int scoreStep = 10;
    public static float CLEAR_TIME = 10.0f;
    public static float SHUFFLE_TIME = 10.0f;
    public static float HINT_SHORT = 10.0f;
    public static float HINT_LONG = 65530.0f;
    public static float SWAP_SPEED = 7.5f;
    public static float DROP_TIME = 7.5f;
    public static int sceneGame = 1;
    public static int STATE_PLAYING = sceneGame;

    public static int sceneMenu = 10;
    public static int STATE_MENU = sceneMenu;

    public static int maxByte = 255;
    public static int MODE_NEW_GAME = 199;
    public static int MODE_RESUME_GAME = 200;
    public static int MODE_QUICK_GAME = 201;

    public static int MODE_OPTIONS = 8;
    public static int MODE_RESUME_PROMPT = 9;
    public static int MODE_GAME_OVER = 2;
    public static int MODE_MENU = 5;
    public static int MODE_IDLE = MODE_MENU;
    public static int MODE_DIFFICULTY_SELECT = 3;
    public static int MODE_QUICK_SELECT = 4;
    public static int MODE_RATE = 7;
    public static int MODE_BOARD_SELECT = 10;
    public static int MODE_STAGE_SELECT = 11;

    public static int MODE_INTRO = 50;
    public static int MODE_MORE_GAMES = 100;
    public static int MODE_EXIT_MORE_GAMES = 101;
    public static int MODE_SPLASH = 110;
    public static int MODE_NONE = MODE_SPLASH;
    public static int MODE_SKIP_INTRO = 150;
    public static int MODE_SCROLL = MODE_SKIP_INTRO;
    public static int gemKindSix = 6;

    public static int phaseZero = 0;
    public static int phaseOne = 1;
    public static int phaseTwo = 2;
    public static int phaseThree = 3;

    public static char markerHigh = (char) 255;
    public static char markerMid = (char) 254;
    public static char markerLow = (char) 253;
    public static char markerAt = '@';

    public static int slotEmpty = 0;
    public static int slotCount = 2;
    public static int slotLast = slotCount - 1;
    public static int slotFour = 4;
    public static int slotSix = 6;
    public static int slotEight = 8;
    public static byte[] slotWeights = {5, 4, 3, 2, 2, 1, 1, 0, 0};
    public static int pointsBase = 50;
    public static int pointsStep = 10;
    public static int LOAD_TIME = 25;
    public static int pointsMax = 50;
    public static int pointsMin = 10;
    public static int bufferSize = 1024;
    public static int frameCount = 12;
    public static int boardCells = 45;
    public static int timeLimit = 300;
    public static float fadeRate = 0.1F;
    public static int stateIdle = 0;
    public static int stateOff = -1;
    public static int stateGone = -2;
    public static int stateOn = 1;
    public static int stateBusy = 2;
    public static int[] buttonX = {0, 252, 576, 0, 270, 0, 444, 840};
    public static int[] buttonRow = {0, 0, 0, 1, 1, 2, 2, 2};
    public static int[] MENU_WIDTHS = {252, 324, 300, 270, 306, 444, 396, 144};
    public static int[] MENU_ITEMS = MENU_WIDTHS, buttonWidth = MENU_WIDTHS;
    public static int[][] levelTable = {{99999, 20, 7}, {99999, 15, 7}, {20, 15, 7}, {20, 12, 6}, {15, 10, 5}, {10, 8, 5}};
    public static int maxRects = 20;
    public static int delayTicks = 150;
    public static int delayShort = 50;
    public float scaleFactor;
    public int gridLeft;
    public int gridTop;
    public int gridRight;
    public int bonusTurns;
    public int moveCount;
    public int selectedRow;
    public int selectedCol;
    public float swapOffset;
    public int highlighted;
    public int boardWidth;
    public int boardHeight;
    public int cellSize;
    public int screenDensity; // dpi
    public int layoutKind; // 0..3 по соотношению сторон экрана
    public float animProgress;
    public int hintRow;
    public int unitSize;
    public float tileStep;
    public float offsetX;
    public float offsetY;
    public boolean paused;
    public float dropSpeed;
    public int scoreLeft;
    public int scoreRight;
    public float timerValue;
    public int comboCount;
    public int bonusCount;
    public int chainCount;
    public float fallAmount;
    public boolean newGame;
    public int mode;
    public int currentMode;
    public float fadeAlpha;
    public float fadeTarget;
    public int hoverBoard;
    public int hoverDifficulty;
    public int hoverStage;
    public int slotKind;
    public int selectedStage;
    public int lastB;
    public int lastC;
    public boolean touchLocked;
    public boolean hintShown;
    public int bannerHeight;
    public int musicId = R.raw.music0;
    public boolean musicOn;
    public boolean vibrateOn;
    public int difficulty;
    public int gdprState;
    public BitmapLoader screenType;
    public MoreGamesPanel adsController;
    public Context activityContext;


    public Rect boardRect;
    // true - разметка уже рассчитана
    public boolean layoutDone;
    public boolean adsShown;
    public float slideOffset;
    public int prevRow;
    public int prevCol;
    public int gameMode;
    public int colorMask;
    public boolean ready;
    public boolean finished;
    public ParticleSystem animator;
    public SoundManager levelData;
    public char[][] boardChars;
    public int startPhase;
    public float fadeOffset;
    public boolean loaded;
    public boolean saved;
    public boolean firstRun;
    public int startState;
    public int bufferCount;
    public char[] bufferChars;
    public byte[] bufferA;
    public byte[] bufferB;
    public byte[] bufferC;
    public Rect[] rectList;
    public byte[] rectIds;
    public int rectCount;
    public int rectIndex;
    public byte[] scoreBytes;
    public boolean bonusActive;
    public int lastSlot;
    public int nextState;
    public int prevState;
    public int stage;
    public boolean pendingSave;
    public boolean pendingLoad;
    public float speedFactor;
    public int rowIndex;
    public int colIndex;
    public int gemKinds;
    public int animStep;
    public int fallStep;
    public int spawnCount;
    public int clearCount;
    public boolean soundReady;
    public boolean musicReady;
    public float hintTimer;
    public boolean hintVisible;
    public int hintLevel;
    public GameStorage storage;

    public PuzzleGame(Context context, SoundManager level, BitmapLoader sp, MoreGamesPanel mg)
    {
        screenType = sp;
        adsController = mg;
        activityContext = context;


        boardRect = new Rect();
        layoutDone = false;
        adsShown = false;

        slideOffset = 0f;
        prevRow = 0;
        prevCol = 0;
        gameMode = stateIdle;
        colorMask = maxByte;
        ready = false;
        finished = false;
        animator = new ParticleSystem(this);
        levelData = level;
        boardChars = new char[40][11];
        startPhase = phaseOne;
        fadeOffset = 0.0f;
        loaded = false;
        saved = false;
        firstRun = true;
        startState = gemKindZero;
        bufferCount = 0;
        bufferChars = new char[bufferSize];
        bufferA = new byte[bufferSize];
        bufferB = new byte[bufferSize];
        bufferC = new byte[bufferSize];
        rectList = new Rect[maxRects];
        rectIds = new byte[maxRects];
        rectCount = 0;
        rectIndex = -1;
        // по два байта (младший, старший) на каждый из 45 режимов
        scoreBytes = new byte[boardCells * 2];
        // Every entry starts at 1: low byte 1, high byte 0.
        for (int i = 0; i < boardCells; i++)
        {
            scoreBytes[i * 2] = 1;
            scoreBytes[i * 2 + 1] = 0;
        }
        bonusActive = false;
        lastSlot = -1;
        nextState = typeOne;
        prevState = typeDefault;
        stage = 1;
        pendingSave = false;
        pendingLoad = false;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The constructor needs an Activity context, since computeLayout casts it the same way.
        computeLayout(context, dm.widthPixels, dm.heightPixels);
    }

    public float cellX(int col)
    {
        return col * (tileStep / 4.0f * cellSize) + offsetX;
    }

    public float cellY(int col, int row)
    {
        // Integer math: unitSize * row / 4 truncates before the multiply by cellSize. With
        // unitSize 3, row 1 adds 0.
        return unitSize * row / 4 * cellSize + unitSize * col * cellSize / 8 + offsetY;
    }

    public void resetBuffer()
    {
        bufferCount = 0;
    }

    public void appendCell(char mode, int col, int row, int stage)
    {
        // Entries past bufferSize are dropped. col, row and stage are cut to a signed byte, so
        // values over 127 turn negative.
        if (bufferCount < bufferSize)
        {
            bufferChars[bufferCount] = mode;
            bufferA[bufferCount] = (byte) col;
            bufferB[bufferCount] = (byte) row;
            bufferC[bufferCount] = (byte) stage;
            bufferCount++;
        }
    }

    public void setMode(int current, boolean reset, float speed)
    {
        fadeAlpha = 1;
        fadeTarget = fadeRate;
        // Both stateOn and stateOff differ from stateIdle, so isModeSet is true either way.
        gameMode = !reset ? stateOn : stateOff;
        currentMode = current;
        animator.setLevel(speed);
    }

    public void computeLayout(Context baseContext, int width, int height)
    {

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) baseContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;

        // считаем один раз
        if (!layoutDone)
        {
            if (!layoutDone)
            {
                // Derived from the shorter side / 80. Examples: 1080 gives 13, then 11, then 10.
                // 1440 gives 18, then 15. 720 stays 9. The value 14 ends up as 12 through the next
                // two steps. The result is capped at 20.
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

                if (cellSize > 20) cellSize = 20;
            }

            boardWidth = width * 60 / cellSize;
            boardHeight = height * 60 / cellSize;

            // отношение сторон
            float aspect_ratio = (1.0f * boardHeight / boardWidth);
            if (aspect_ratio < 1.4f) layoutKind = modeNormal;
            else if (aspect_ratio < 1.65f) layoutKind = modeTwo;
            else if (aspect_ratio < 1.76f) layoutKind = modeThree;
            else layoutKind = modeFour;

            // From here both fields hold raw pixels. The scaled values served only for the ratio.
            boardWidth = width;
            boardHeight = height;
        }
    }


    public void saveProgress(Context baseContext, GameStorage st)
    {
        // Progress is recorded only at stage 6.
        if (stage == 6)
        {
            int level = currentIndex();
            // Two bytes, low first. For example, bytes 44 and 1 give 44 + 1*256 = 300.
            int prev_rst = ((scoreBytes[level * 2] & 0xFF) + (scoreBytes[level * 2 + 1] & 0xFF) * 256);
            // Stores moveCount + 6 only when moveCount is above the stored value minus 6. Example:
            // stored 1 and moveCount 0 gives 0 > -5, so 6 is stored. The cap of 65535 keeps the
            // value within two bytes.
            if (moveCount > prev_rst - 6)
            {
                prev_rst = moveCount + 6;
                if (prev_rst > 65535) prev_rst = 65535;

                scoreBytes[level * 2] = (byte) (prev_rst % 256);
                scoreBytes[level * 2 + 1] = (byte) (prev_rst / 256);
                st.saveOptions(baseContext);
            }
        }
    }


    public boolean addRect(byte kind, Rect item)
    {
        // Stops at maxRects - 1, so at most 19 rectangles are stored.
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

    public char randomChar()
    {
        // Returns 0..gemKinds-1, or always 0 when gemKinds is 0.
        return (char) (Math.random() * gemKinds);
    }

    public void clearRects()
    {
        rectCount = 0;
        rectIndex = -1;
    }

    public boolean isModeSet()
    {
        return gameMode != stateIdle;
    }

    public void resetAnimation()
    {
        animator.particleCount = 0;
        animator.burstTimer = -1;
    }

    /**
     * Index = type (0..2) + 3 * phase (0, 3, 6) + slot group (0, 9, 18, 27, or 36 when
     * bonusActive), so the range is 0..44 and matches the 45 two-byte entries. Example: typeB,
     * phaseTwo and lastSlot 1 give 2 + 3 + 18 = 23.
     */
    public int currentIndex()
    {
        int level = 0;
        if (prevState == typeA) level = 1;
        else if (prevState == typeB) level = 2;
        if (startPhase == phaseTwo) level += 3;
        else if (startPhase == phaseThree) level += 6;
        if (bonusActive) level += 36;
        else if (lastSlot == slotWeights[slotFour]) level += 9;
        else if (lastSlot == slotWeights[slotSix]) level += 18;
        else if (lastSlot == slotWeights[slotEight]) level += 27;
        return level;
    }

    /**
     * Same layout built from the last* fields. Here lastB equal to slotWeights[slotEmpty] takes
     * the +36 branch.
     */
    public int selectedProgressIndex()
    {
        int level = 0;
        if (lastC == typeA) level = 1;
        else if (lastC == typeB) level = 2;
        if (slotKind == phaseTwo) level += 3;
        else if (slotKind == phaseThree) level += 6;
        if (lastB == slotWeights[slotEmpty]) level += 36;
        else if (lastB == slotWeights[slotFour]) level += 9;
        else if (lastB == slotWeights[slotSix]) level += 18;
        else if (lastB == slotWeights[slotEight]) level += 27;
        return level;
    }

    public void startGame()
    {
        prevCol = prevRow;
        // prevRow cycles with stage, so stage 1 maps to 0. The old value moves to prevCol first.
        prevRow = (stage - 1) % JewelsView.paletteSize;
        slideOffset = delayTicks;
    }

    public void onGameOver()
    {
        // диалог GDPR пройден: запоминаем и продолжаем показ рекламы
        gdprState = 10;
        // State 10 is outside the 0 and 1 that showConsentPrompt checks, so the prompt does not
        // return after this save.
        storage.saveOptions(activityContext);
        adsController.addAd(activityContext, this);
    }

    public void playClick()
    {
        levelData.playEffect(levelData.rotateSound, 0.5f);
    }
}
