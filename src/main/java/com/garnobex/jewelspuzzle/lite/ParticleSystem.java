package com.garnobex.jewelspuzzle.lite;

/**
 * Fixed-size effect pools for particles, trails, hits and breaks; cells are encoded as row * 256 +
 * col, e.g. row 3, col 5 is 773, so columns must stay below 256.
 */
public class ParticleSystem {

    /**
     * Capacities are read once, in the constructor, to size the arrays; changing them later does
     * not resize them.
     */
    public static int PARTICLE_CAPACITY = 256;
    public static float PARTICLE_LIFE = 10;
    public static int TRAIL_CAPACITY = 128;
    public static float TRAIL_LIFE = 10;
    public static int BURST_TIME = 10;
    public static int MARKING_TIME = 8;
    public static int MAX_MARKS = 8;
    public static int MAX_HITS = 5;
    public static int BREAK_TIME = 10;
    public static int MAX_BREAKS = 8;
    public static int PATTERN_GLOW_TIME = 20;
    public static int LEVEL_UP_TIME = 60;

    public int trailCount;
    public int burstGems;
    public int burstMoves;
    public float burstTimer;
    public int burstX;
    public int burstY;
    public int markingCell;
    public float markingTimer;
    public int hitCount;
    public int[] hitCells;
    public float hitTimer;
    public int breakCount;
    public int[] breakCells;
    public float breakTimer;
    public float patternGlow;
    public float levelUpTimer;
    public float drift;
    public float driftTarget;
    public float driftStart;
    public float driftTimer;
    public int focusIndex;
    public int particleCount;
    public float[] particleX;
    public float[] particleY;
    public float[] particleAge;
    public char[] particleGlyph;
    public float[] trailX;
    public float[] trailY;
    public float[] trailAlpha;

    private PuzzleGame gameState;

    public ParticleSystem(PuzzleGame parent) {

        gameState = parent;
        particleCount = 0;
        particleX = new float[PARTICLE_CAPACITY];
        particleY = new float[PARTICLE_CAPACITY];
        particleAge = new float[PARTICLE_CAPACITY];
        particleGlyph = new char[PARTICLE_CAPACITY];
        trailX = new float[TRAIL_CAPACITY];
        trailY = new float[TRAIL_CAPACITY];
        trailAlpha = new float[TRAIL_CAPACITY];

        for (int i = 0; i < PARTICLE_CAPACITY; i++) {
            particleAge[i] = 0;
        }

        for (int i = 0; i < TRAIL_CAPACITY; i++) {
            trailAlpha[i] = 0;
        }

        patternGlow = 0;
        hitCount = 0;
        hitCells = new int[MAX_MARKS];
        hitTimer = 0;
        breakTimer = 0;
        breakCount = 0;
        breakCells = new int[MAX_BREAKS];
        levelUpTimer = 0;
        patternGlow = 0;
        drift = 0;
        driftStart = 0;
        driftTarget = 0;
        driftTimer = 0;
        focusIndex = -1;
        markingCell = -1;

    }

    public void resetTrailCount() {
        trailCount = 0;
    }

    public void setDrift(float target) {
        drift = driftTarget;
        driftTarget = target;
        driftStart = drift;
        // The shown drift moves 2 / slideRate per step from the old value toward the new one.
        driftTimer = 2f / PuzzleGame.slideRate;
    }

    public void startMarking(int cell) {
        if (markingCell >= 0) {
            // The previous cell's char is remapped to its remainder by cellMarked plus cellMarked,
            // putting it between cellMarked and 2 * cellMarked - 1.
            gameState.boardChars[markingCell / 256][markingCell % 256] = (char) (gameState.boardChars[markingCell / 256][markingCell % 256] % PuzzleGame.cellMarked + PuzzleGame.cellMarked);
        }

        // -1 means no cell is being marked.
        markingCell = cell;
        markingTimer = MARKING_TIME;
    }

    public void addTrail(int y, int x) {
        // Ring buffer: the count keeps growing and the slot wraps, so trail 130 overwrites slot 2,
        // the oldest.
        int index = trailCount % TRAIL_CAPACITY;

        trailX[index] = gameState.cellX(x);
        trailY[index] = gameState.cellY(x, y);
        trailAlpha[index] = TRAIL_LIFE;
        trailCount++;
    }

    public void addParticle(int x, int y, char glyph) {

        int index = particleCount % PARTICLE_CAPACITY;

        particleX[index] = gameState.cellX(x);
        particleY[index] = gameState.cellY(x, y);
        particleGlyph[index] = glyph;
        particleAge[index] = PARTICLE_LIFE;
        particleCount++;
    }

    public void spawnBurst(int gems, int moves, int x, int y) {

        // Bursts with no positive moves are ignored.
        if (moves <= 0)
            return;

        // While a burst is still running, new gems and moves add to its counts and the first
        // position is kept.
        if (burstTimer > 0) {
            burstGems += gems;
            burstMoves += moves;
        } else {
            burstGems = gems;
            burstMoves = moves;
            burstX = x;
            burstY = y;
        }

        burstTimer = BURST_TIME;
    }

    public void pickRandomCell() {
        // At most 256 random tries; if none lands on a cell below cellMarked, the marking is left
        // unchanged.
        for (int i = 0; i < 256; i++) {

            int x = (int) (Math.random() * gameState.columns);
            int y = (int) (Math.random() * gameState.rows);

            if (gameState.boardChars[y][x] < PuzzleGame.cellMarked) {
                startMarking(y * 256 + x);
                break;
            }
        }
    }

    public void addHit(int col, int row) {

        // Only MAX_HITS (5) hits are kept; later ones are dropped silently, without a sound.
        if (hitCount < MAX_HITS) {

            gameState.sound.playEffect(gameState.sound.catchSound, 1);

            hitCells[hitCount] = row * 256 + col;
            hitCount++;
            hitTimer = MAX_HITS;
        }
    }

    public void cancelMarking() {
        markingCell = -1;
    }

    public boolean isHit(int col, int row) {

        if (hitCount > 0) {
            for (int i = 0; i < hitCount; i++) {
                if (row * 256 + col == hitCells[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    public void clearHits() {
        hitCount = 0;
        hitTimer = 0;
    }

    public void addBreak(int col, int row) {

        // Breaks beyond MAX_BREAKS are dropped silently, without a sound.
        if (breakCount < MAX_BREAKS) {

            gameState.sound.playEffect(gameState.sound.catchBreakSound, 1);

            breakCells[breakCount] = row * 256 + col;
            breakCount++;
            breakTimer = BREAK_TIME;
        }
    }

    public void clearBreaks() {
        breakTimer = 0;
        breakCount = 0;
    }


    public void startLevelUp() {
        levelUpTimer = LEVEL_UP_TIME;
    }

}
