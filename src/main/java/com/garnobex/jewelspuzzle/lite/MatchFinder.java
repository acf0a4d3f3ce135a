package com.garnobex.jewelspuzzle.lite;

import android.content.Context;

/**
 * Pattern detection and per-frame board logic for a hex board stored as boardChars[row][column]. A
 * cell's kind is value % markerAt, and value / markerAt == 1 marks it. markerMid is an emptied
 * cell, markerHigh is a floor for falling tiles, and only values below markerLow fall. lastColumn
 * and lastRow keep the middle of the latest pattern hit, which is where resolveMatches places the
 * score burst.
 */
public class MatchFinder {
    private int lastColumn;
    private int lastRow;

    /**
     * Integer.MIN_VALUE comes back negative.
     */
    private int absValue(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Clears the whole connected region of cells whose kind (value % markerAt) equals tile's,
     * starting at (column, row). Returns count plus the number of cells cleared. The six
     * neighbours probed are the axial hex ones: (c-1,r), (c-1,r+1), (c+1,r), (c+1,r-1), (c,r-1),
     * (c,r+1). rowIndex bounds columns and colIndex bounds rows. Recursion depth grows with the
     * size of the region.
     */
    private int floodFill(PuzzleGame game, char tile, int column, int row, boolean scoring, int count) {
        // A value in [markerAt, 2 * markerAt) is a marked tile. Clearing one adds frameCount to
        // gridLeft, capped at gridTop, and adds a hint and a burst at that cell.
        if (game.boardChars[row][column] / PuzzleGame.markerAt == 1) {
            game.gridLeft += PuzzleGame.frameCount;
            if (game.gridLeft > game.gridTop) {
                game.gridLeft = game.gridTop;
            }
            game.animator.addHint(column, row);
            game.animator.spawnBurst(0, PuzzleGame.frameCount, (int) game.cellX(column), (int) game.cellY(column, row));
        }
        // Overwriting the cell with markerMid before recursing is what stops a cell from being
        // visited twice. This relies on markerMid % markerAt never equalling a tile kind;
        // otherwise neighbours would keep matching and the recursion would not end.
        game.boardChars[row][column] = PuzzleGame.markerMid;
        if (scoring) {
            game.animator.addParticle(column, row, tile);
        }
        if (column > 0) {
            if (game.boardChars[row][column - 1] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
                count = floodFill(game, tile, column - 1, row, scoring, count);
            }
            if (row < game.colIndex - 1 && game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
                count = floodFill(game, tile, column - 1, row + 1, scoring, count);
            }
        }
        if (column < game.rowIndex - 1) {
            if (game.boardChars[row][column + 1] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
                count = floodFill(game, tile, column + 1, row, scoring, count);
            }
            if (row > 0 && game.boardChars[row - 1][column + 1] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
                count = floodFill(game, tile, column + 1, row - 1, scoring, count);
            }
        }
        if (row > 0 && game.boardChars[row - 1][column] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
            count = floodFill(game, tile, column, row - 1, scoring, count);
        }
        if (row < game.colIndex - 1 && game.boardChars[row + 1][column] % PuzzleGame.markerAt == tile % PuzzleGame.markerAt) {
            count = floodFill(game, tile, column, row + 1, scoring, count);
        }
        return count + 1;
    }

    // Scan results pack the number of matched patterns in the high 16 bits and the cleared tiles in the low 16 bits.
    private int scanCrossMatches(PuzzleGame game, boolean scoring) {
        // Matches a ring of six same-kind neighbours around (column, row); the centre itself is
        // not compared. The fill starts at the upper neighbour, so it takes the centre only if the
        // centre shares that kind. Skipping the outer ring and column keeps every neighbour index
        // in range.
        int patterns = 0;
        int accumulator = 0;
        for (int row = 1; row < game.colIndex - 1; row++) {
            for (int column = 1; column < game.rowIndex - 1; column++) {
                char tile = (char) (game.boardChars[row - 1][column] % PuzzleGame.markerAt);
                // The < markerMid test on the start cell skips rings already emptied by an earlier
                // hit in the same pass.
                if (game.boardChars[row - 1][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt && tile == game.boardChars[row][column - 1] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt && tile == game.boardChars[row - 1][column + 1] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row - 1][column], column, row - 1, scoring, accumulator);
                    patterns++;
                    lastColumn = column;
                    lastRow = row;
                    game.animator.addTrail(row - 1, column);
                    game.animator.addTrail(row + 1, column);
                    game.animator.addTrail(row - 1, column + 1);
                    game.animator.addTrail(row + 1, column - 1);
                    game.animator.addTrail(row, column + 1);
                    game.animator.addTrail(row, column - 1);
                }
            }
        }
        // Example: 2 patterns clearing 9 tiles in total give 2 * 65536 + 9 = 131081. The two
        // halves stay apart only while the tile count is below 65536.
        return patterns * 65536 + accumulator;
    }

    /**
     * Drops the pending selection (spawnCount and scoreRight set to -1), clears old hits, then
     * flags every marked cell among the target's six neighbours. Called when a rotation is
     * refused.
     */
    private void highlightAdjacent(PuzzleGame game, int targetColumn, int targetRow) {
        game.spawnCount = -1;
        game.scoreRight = -1;
        game.animator.clearHits();
        if (targetRow > 0) {
            if (game.boardChars[targetRow - 1][targetColumn] / PuzzleGame.markerAt == 1) {
                game.animator.addHit(targetColumn, targetRow - 1);
            }
            if (targetColumn < game.rowIndex - 1 && game.boardChars[targetRow - 1][targetColumn + 1] / PuzzleGame.markerAt == 1) {
                game.animator.addHit(targetColumn + 1, targetRow - 1);
            }
        }
        if (targetRow < game.colIndex - 1) {
            if (game.boardChars[targetRow + 1][targetColumn] / PuzzleGame.markerAt == 1) {
                game.animator.addHit(targetColumn, targetRow + 1);
            }
            if (targetColumn > 0 && game.boardChars[targetRow + 1][targetColumn - 1] / PuzzleGame.markerAt == 1) {
                game.animator.addHit(targetColumn - 1, targetRow + 1);
            }
        }
        if (targetColumn > 0 && game.boardChars[targetRow][targetColumn - 1] / PuzzleGame.markerAt == 1) {
            game.animator.addHit(targetColumn - 1, targetRow);
        }
        if (targetColumn < game.rowIndex - 1 && game.boardChars[targetRow][targetColumn + 1] / PuzzleGame.markerAt == 1) {
            game.animator.addHit(targetColumn + 1, targetRow);
        }
    }

    /**
     * The level record is a 16-bit little-endian pair in scoreBytes, low byte at 2 * level and
     * high byte at 2 * level + 1. Below stage 6 the record is the stage reached. From stage 6 on
     * it is moveCount + 6, capped to 16 bits, so a move-based record is always at least 6 and sits
     * above every stage value written here.
     */
    private void recordProgress(PuzzleGame game, GameStorage storage, Context context) {
        int currentLevel = game.currentIndex();
        int existingRecord = (game.scoreBytes[currentLevel * 2] & 0xFF) + (game.scoreBytes[currentLevel * 2 + 1] & 0xFF) * 256;
        if (game.stage < 6) {
            if (existingRecord < game.stage) {
                game.scoreBytes[currentLevel * 2] = (byte) game.stage;
                game.scoreBytes[currentLevel * 2 + 1] = 0;
                storage.saveOptions(context);
            }
        } else {
            // Example: moveCount 70000 gives 70006, which is clamped to 65535 and stored as bytes
            // 255 and 255. The comparison below is against hintLevel, not existingRecord.
            int newMoves = game.moveCount + 6;
            if (newMoves > 65535) {
                newMoves = 65535;
            }
            if (newMoves > game.hintLevel) {
                game.selectedRow = 777;
                game.scoreBytes[currentLevel * 2] = (byte) (newMoves % 256);
                game.scoreBytes[currentLevel * 2 + 1] = (byte) (newMoves / 256);
                storage.saveOptions(context);
            } else {
                game.selectedRow = 0;
            }
        }
        // Ends the round. update() stays in gemKindSix and ignores taps until swapOffset has
        // counted down from 10 to 0.
        game.startState = PuzzleGame.gemKindSix;
        game.swapOffset = 10.0f;
        game.finished = false;
    }

    private int scanSquareMatches(PuzzleGame game, boolean scoring) {
        // Matches a centre with at least five of its six neighbours of the same kind. Only
        // matching neighbours get a trail, but the fill clears the whole connected region.
        int patterns = 0;
        int accumulator = 0;
        for (int row = 1; row < game.colIndex - 1; row++) {
            for (int column = 1; column < game.rowIndex - 1; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid) {
                    // Starts at 1 for the centre, so >= 6 below means at least five of the six
                    // neighbours match.
                    int matchingTiles = 1;
                    if (tile == game.boardChars[row - 1][column] % PuzzleGame.markerAt) matchingTiles++;
                    if (tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt) matchingTiles++;
                    if (tile == game.boardChars[row][column - 1] % PuzzleGame.markerAt) matchingTiles++;
                    if (tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt) matchingTiles++;
                    if (tile == game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt) matchingTiles++;
                    if (tile == game.boardChars[row - 1][column + 1] % PuzzleGame.markerAt) matchingTiles++;
                    if (matchingTiles >= 6) {
                        if (tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt) game.animator.addTrail(row + 1, column);
                        if (tile == game.boardChars[row - 1][column] % PuzzleGame.markerAt) game.animator.addTrail(row - 1, column);
                        if (tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt) game.animator.addTrail(row, column + 1);
                        if (tile == game.boardChars[row][column - 1] % PuzzleGame.markerAt) game.animator.addTrail(row, column - 1);
                        if (tile == game.boardChars[row - 1][column + 1] % PuzzleGame.markerAt) game.animator.addTrail(row - 1, column + 1);
                        if (tile == game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt) game.animator.addTrail(row + 1, column - 1);
                        accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                        patterns++;
                        lastColumn = column;
                        lastRow = row;
                        game.animator.addTrail(row, column);
                    }
                }
            }
        }
        return patterns * 65536 + accumulator;
    }

    /**
     * Two mirrored triangles of six cells. The first is anchored at its corner (row, column) and
     * reaches two rows and two columns forward. The second is anchored at (row, column) and
     * reaches two back. Loop bounds keep every +2 or -2 offset on the board. lastColumn and
     * lastRow get the triangle's inner cell.
     */
    private int scanLShapeMatches(PuzzleGame game, boolean scoring) {
        int patterns = 0;
        int accumulator = 0;
        for (int row = 0; row < game.colIndex - 2; row++) {
            for (int column = 0; column < game.rowIndex - 2; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 2][column] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 2] % PuzzleGame.markerAt && tile == game.boardChars[row + 1][column + 1] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column + 1;
                    lastRow = row + 1;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row + 1, column);
                    game.animator.addTrail(row + 2, column);
                    game.animator.addTrail(row + 1, column + 1);
                    game.animator.addTrail(row, column + 1);
                    game.animator.addTrail(row, column + 2);
                }
            }
        }
        for (int row = 2; row < game.colIndex; row++) {
            for (int column = 2; column < game.rowIndex; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row - 1][column] % PuzzleGame.markerAt && tile == game.boardChars[row - 2][column] % PuzzleGame.markerAt && tile == game.boardChars[row][column - 1] % PuzzleGame.markerAt && tile == game.boardChars[row][column - 2] % PuzzleGame.markerAt && tile == game.boardChars[row - 1][column - 1] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column - 1;
                    lastRow = row - 1;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row - 1, column);
                    game.animator.addTrail(row - 2, column);
                    game.animator.addTrail(row - 1, column - 1);
                    game.animator.addTrail(row, column - 1);
                    game.animator.addTrail(row, column - 2);
                }
            }
        }
        return patterns * 65536 + accumulator;
    }

    /**
     * Nonzero only when nextState is typeOne. level = gemKinds + 4, then +2 or -2 for startPhase
     * and +2 or -1 for prevState, halved rounding up and clamped to 1..12. Example: gemKinds 3,
     * phaseOne and typeDefault give 3 + 4 + 2 + 2 = 11, and (11 + 1) / 2 = 6.
     */
    private int calcMultiplier(PuzzleGame game) {
        int multiplier = 0;
        if (game.nextState == PuzzleGame.typeOne) {
            int level = game.gemKinds + 4;
            if (game.startPhase == PuzzleGame.phaseOne) {
                level += 2;
            } else if (game.startPhase == PuzzleGame.phaseThree) {
                level -= 2;
            }
            if (game.prevState == PuzzleGame.typeDefault) {
                level += 2;
            } else if (game.prevState == PuzzleGame.typeB) {
                level -= 1;
            }
            multiplier = (level + 1) / 2;
            if (multiplier < 1) multiplier = 1;
            if (multiplier > 12) multiplier = 12;
        }
        return multiplier;
    }

    /**
     * Runs of five along the three hex axes: along a row, down a column, and the diagonal where
     * each step adds a row and drops a column. lastColumn and lastRow get the third cell. In a
     * longer run, the first hit's fill empties the rest, so later start positions fail the <
     * markerMid test.
     */
    private int scanFiveInLine(PuzzleGame game, boolean scoring) {
        int patterns = 0;
        int accumulator = 0;
        for (int row = 0; row < game.colIndex; row++) {
            for (int column = 0; column < game.rowIndex - 4; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 2] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 3] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 4] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column + 2;
                    lastRow = row;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row, column + 1);
                    game.animator.addTrail(row, column + 2);
                    game.animator.addTrail(row, column + 3);
                    game.animator.addTrail(row, column + 4);
                }
            }
        }
        for (int row = 0; row < game.colIndex - 4; row++) {
            for (int column = 0; column < game.rowIndex; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 2][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 3][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 4][column] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column;
                    lastRow = row + 2;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row + 1, column);
                    game.animator.addTrail(row + 2, column);
                    game.animator.addTrail(row + 3, column);
                    game.animator.addTrail(row + 4, column);
                }
            }
        }
        for (int row = 0; row < game.colIndex - 4; row++) {
            for (int column = 4; column < game.rowIndex; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                // Columns start at 4 because this axis loses one column per row over four steps.
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt && tile == game.boardChars[row + 2][column - 2] % PuzzleGame.markerAt && tile == game.boardChars[row + 3][column - 3] % PuzzleGame.markerAt && tile == game.boardChars[row + 4][column - 4] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column - 2;
                    lastRow = row + 2;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row + 1, column - 1);
                    game.animator.addTrail(row + 2, column - 2);
                    game.animator.addTrail(row + 3, column - 3);
                    game.animator.addTrail(row + 4, column - 4);
                }
            }
        }
        return patterns * 65536 + accumulator;
    }

    /**
     * Same as scanFiveInLine with runs of six; the middle recorded is the fourth cell.
     */
    private int scanSixInLine(PuzzleGame game, boolean scoring) {
        int patterns = 0;
        int accumulator = 0;
        for (int row = 0; row < game.colIndex; row++) {
            for (int column = 0; column < game.rowIndex - 5; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row][column + 1] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 2] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 3] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 4] % PuzzleGame.markerAt && tile == game.boardChars[row][column + 5] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column + 3;
                    lastRow = row;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row, column + 1);
                    game.animator.addTrail(row, column + 2);
                    game.animator.addTrail(row, column + 3);
                    game.animator.addTrail(row, column + 4);
                    game.animator.addTrail(row, column + 5);
                }
            }
        }
        for (int row = 0; row < game.colIndex - 5; row++) {
            for (int column = 0; column < game.rowIndex; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 2][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 3][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 4][column] % PuzzleGame.markerAt && tile == game.boardChars[row + 5][column] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column;
                    lastRow = row + 3;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row + 1, column);
                    game.animator.addTrail(row + 2, column);
                    game.animator.addTrail(row + 3, column);
                    game.animator.addTrail(row + 4, column);
                    game.animator.addTrail(row + 5, column);
                }
            }
        }
        for (int row = 0; row < game.colIndex - 5; row++) {
            for (int column = 5; column < game.rowIndex; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.markerAt);
                if (game.boardChars[row][column] < PuzzleGame.markerMid && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.markerAt && tile == game.boardChars[row + 2][column - 2] % PuzzleGame.markerAt && tile == game.boardChars[row + 3][column - 3] % PuzzleGame.markerAt && tile == game.boardChars[row + 4][column - 4] % PuzzleGame.markerAt && tile == game.boardChars[row + 5][column - 5] % PuzzleGame.markerAt) {
                    accumulator = floodFill(game, game.boardChars[row][column], column, row, scoring, accumulator);
                    patterns++;
                    lastColumn = column - 3;
                    lastRow = row + 3;
                    game.animator.addTrail(row, column);
                    game.animator.addTrail(row + 1, column - 1);
                    game.animator.addTrail(row + 2, column - 2);
                    game.animator.addTrail(row + 3, column - 3);
                    game.animator.addTrail(row + 4, column - 4);
                    game.animator.addTrail(row + 5, column - 5);
                }
            }
        }
        return patterns * 65536 + accumulator;
    }

    /**
     * Counts fallStep down. On expiry it rerolls fallStep to 2..6 (Math.random() * 5 + 2,
     * truncated) and switches lastSlot, which chooses the scanner resolveMatches runs.
     */
    private void tickShuffle(PuzzleGame game) {
        if (!game.bonusActive) return;
        game.fallStep--;
        if (game.fallStep <= 0) {
            game.fallStep = (int) (Math.random() * 5.0 + 2.0);
            int previousSlot = game.lastSlot;
            // Pick a different match pattern than the current one
            while (previousSlot == game.lastSlot) {
                // Entries are drawn in pairs: phaseOne reads the first of each pair (odd index)
                // and other phases read the second. The loop only ends once it draws a value
                // different from the current lastSlot, so the reachable entries must hold at least
                // one other value.
                game.lastSlot = PuzzleGame.slotWeights[(int) (Math.random() * (PuzzleGame.slotWeights.length / 2)) * 2 + 2 - (game.startPhase == PuzzleGame.phaseOne ? 1 : 0)];
            }
            game.animator.shake = ParticleSystem.DEFAULT_TIME;
            game.levelData.playEffect(game.levelData.mixSound, 0.5f);
        }
    }

    /**
     * In pendingLoad mode, advances the step sequence when the rotation just made was at the
     * required centre (comboCount == chainCount) and in the required direction. firstRun must be
     * true for levelStart and levelExtra and false for levelPrev. Negating bonusCount and setting
     * fallAmount to -16 makes update() wait for fallAmount to climb back to 0 before moving to the
     * next odd step.
     */
    private void updatePendingSwap(PuzzleGame game) {
        if (!game.pendingLoad) return;
        if (game.bonusCount == PuzzleGame.levelStart) {
            if (game.comboCount == game.chainCount && game.firstRun) {
                game.bonusCount = -PuzzleGame.levelStart;
                game.fallAmount = -16.0f;
            }
        } else if (game.bonusCount == PuzzleGame.levelPrev) {
            if (game.comboCount == game.chainCount && !game.firstRun) {
                game.bonusCount = -PuzzleGame.levelPrev;
                game.fallAmount = -16.0f;
            }
        } else if (game.bonusCount == PuzzleGame.levelExtra && game.comboCount == game.chainCount && game.firstRun) {
            game.bonusCount = -PuzzleGame.levelExtra;
            game.fallAmount = -16.0f;
        }
    }

    /**
     * Per-frame step. loaded starts true and every branch with work pending clears it, so it stays
     * true only on a frame with nothing in progress. The startState cycle is gemKindZero (input),
     * then gemKindOne (clear delay, then gravity), then gemKindTwo (fallen tiles written), then
     * gemKindThree (refill written), then gemKindFour (re-scan), and back to gemKindZero once
     * nothing matches. gemKindFive clears matches without scoring until none remain, and
     * gemKindSix ends the round.
     */
    public void update(Context context, PuzzleGame game, Callback touch, GameStorage storage, SoundManager sound) {
        float delta = game.animProgress;
        int cellSize = game.cellSize;
        game.loaded = true;
        ParticleSystem animator = game.animator;
        animator.focusIndex = -1;
        game.soundReady = false;
        game.musicReady = true;
        if (game.musicReady) {
            // The touch area is the rectangle ending at (boardWidth, boardHeight), 15 cells wide
            // and 11 or 13 cells tall depending on layoutKind. Both ends of the gesture must fall
            // inside it.
            game.boardRect.left = game.boardWidth - game.cellSize * 15;
            game.boardRect.top = game.boardHeight - (game.layoutKind == PuzzleGame.modeNormal ? 11 : 13) * game.cellSize;
            game.boardRect.right = game.boardWidth;
            game.boardRect.bottom = game.boardHeight;
            if ((touch.action == Callback.TOUCH_DOWN || touch.action == Callback.TOUCH_MOVE) && game.boardRect.contains((int) touch.startX, (int) touch.startY) && game.boardRect.contains((int) touch.lastX, (int) touch.lastY)) {
                game.soundReady = true;
                game.loaded = false;
            }
            if (touch.action == Callback.TOUCH_UP && touch.lastAction != Callback.TOUCH_UP && game.boardRect.contains((int) touch.startX, (int) touch.startY) && game.boardRect.contains((int) touch.lastX, (int) touch.lastY)) {
                touch.backPressed = true;
                game.playClick();
            }
        }
        if (game.startState == PuzzleGame.gemKindFive) {
            game.loaded = false;
            game.animator.clearSelection();
            tickShuffle(game);
            resolveMatches(game, storage, context, false, false, false);
        }
        if (game.pendingLoad) {
            game.loaded = false;
            game.newGame = false;
            if (!game.isModeSet()) {
                game.fallAmount += game.animProgress;
            }
            // Step machine for pendingLoad. An even positive bonusCount waits until fallAmount
            // reaches 40, then accepts input. A negative even value waits for fallAmount to climb
            // back to 0, then becomes the next odd value. Odd values wait for 60 and then advance
            // to the next even one. levelFinal is tested before the generic odd case, waits for
            // 160 and leaves to MODE_IDLE. maxLevel holds until restoreRemoved turns it into
            // levelFinal.
            if (game.bonusCount != PuzzleGame.maxLevel) {
                if (absValue(game.bonusCount) % 2 == 0) {
                    if (game.bonusCount > 0) {
                        if (game.fallAmount >= 40.0f) {
                            game.newGame = true;
                        }
                    } else if (game.fallAmount >= 0.0f) {
                        game.bonusCount = absValue(game.bonusCount) + 1;
                        game.fallAmount = 0.0f;
                    }
                    // chainCount names the only centre allowed at each step, packed as column +
                    // row * 256. 1027 is column 3, row 4; 1026 is column 2, row 4; 516 is column
                    // 4, row 2; 517 is column 5, row 2.
                    if (game.bonusCount == PuzzleGame.levelStart) {
                        game.chainCount = 1027;
                    } else if (game.bonusCount == PuzzleGame.levelPrev) {
                        game.chainCount = 1026;
                    } else if (game.bonusCount == PuzzleGame.levelExtra) {
                        game.chainCount = 516;
                    } else if (game.bonusCount == PuzzleGame.levelSpecial) {
                        game.chainCount = 517;
                    }
                } else if (game.bonusCount == PuzzleGame.levelFinal) {
                    game.newGame = false;
                    if (!game.isModeSet()) {
                        game.fallAmount += game.animProgress;
                        if (game.fallAmount >= 160.0f) {
                            game.levelData.onSoundCompleted(0);
                            game.finished = false;
                            game.setMode(-PuzzleGame.MODE_IDLE, false, 0.0f);
                        }
                    }
                } else if (game.bonusCount % 2 == 1) {
                    game.newGame = false;
                    if (!game.isModeSet()) {
                        game.fallAmount += game.animProgress;
                    }
                    if (game.fallAmount >= 60.0f) {
                        game.bonusCount++;
                        game.fallAmount = 0.0f;
                    }
                }
            }
        }
        if (game.startState == PuzzleGame.gemKindSix && !game.isModeSet()) {
            if ((touch.backPressed || touch.action == Callback.TOUCH_DOWN) && game.swapOffset <= 0.0f) {
                game.loaded = false;
                game.levelData.onSoundCompleted(0);
                game.setMode(-PuzzleGame.MODE_GAME_OVER, false, 2.0f);
            }
            if (game.swapOffset > 0.0f) {
                game.loaded = false;
                game.swapOffset -= delta;
                if (game.swapOffset < 0.0f) {
                    game.loaded = false;
                    game.swapOffset = 0.0f;
                }
            }
        }
        if (game.isModeSet()) {
            game.loaded = false;
        } else {
            if (game.startState == PuzzleGame.gemKindZero) {
                if (animator.selectedCell == -1) {
                    // Convert the touch position into hex grid coordinates
                    int touchX = (int) ((touch.startX / cellSize) * 4.0f);
                    int touchY = (int) ((touch.startY / cellSize) * 4.0f);
                    // Positions are in quarter-cell units. The row subtracts half a unitSize per
                    // column because each axial column is shifted half a cell from the one before
                    // it.
                    int column = (int) ((touchX - (game.hintRow - game.tileStep) / 2.0f - game.offsetX * 4.0f / cellSize) / game.tileStep);
                    int row = (int) ((touchY - game.offsetY * 4.0f / cellSize - game.unitSize * column / 2) / game.unitSize);
                    if (touch.backPressed) {
                        game.loaded = false;
                        game.levelData.onSoundCompleted(0);
                        game.setMode(-PuzzleGame.MODE_IDLE, false, 0.0f);
                    }
                    // speedFactor > 0 means a rotation is still animating, and input is ignored
                    // until it runs out.
                    if (game.speedFactor <= 0.0f) {
                        if (touch.action == Callback.TOUCH_UP) {
                            game.timerValue = 0.0f;
                            game.spawnCount = -1;
                        }
                        if (touch.action == Callback.TOUCH_DOWN && touch.lastAction != Callback.TOUCH_DOWN && game.newGame) {
                            game.loaded = false;
                            game.scoreLeft = -1;
                            game.scoreRight = -1;
                            game.spawnCount = -1;
                            // These are the hexagonal board's bounds in axial coordinates. Besides
                            // the rectangle, column + row must lie between rowIndex / 2 and
                            // colIndex + rowIndex / 2 - 1. This is the same corner cut that
                            // rowStart applies in refillBoard.
                            if (column + row >= game.rowIndex / 2 && column + row + 1 <= game.colIndex + (game.rowIndex / 2) && column >= 0 && column < game.rowIndex && row >= 0 && row < game.colIndex) {
                                // Cells are packed as column + row * 256 and decoded with % 256
                                // and / 256, so there must be fewer than 256 columns.
                                game.scoreRight = (column + (row * 256));
                                // In pendingLoad mode only the cell named by chainCount can be
                                // selected.
                                if (!game.pendingLoad || game.scoreRight == game.chainCount) {
                                    game.timerValue = PuzzleGame.HINT_LONG;
                                    // A cell can be a rotation centre only if all six neighbours
                                    // lie strictly inside the hexagon and none is marked (value >=
                                    // markerAt). Otherwise the cell keeps HINT_LONG and scoreLeft
                                    // stays -1, so the swipe that follows is refused.
                                    if (column > 0 && row > 0 && column + row > game.rowIndex / 2 && column < game.rowIndex - 1 && row < game.colIndex - 1 && column + row + 1 < (game.rowIndex / 2) + game.colIndex && game.boardChars[row + 1][column] < PuzzleGame.markerAt && game.boardChars[row - 1][column] < PuzzleGame.markerAt && game.boardChars[row][column + 1] < PuzzleGame.markerAt && game.boardChars[row][column - 1] < PuzzleGame.markerAt && game.boardChars[row + 1][column - 1] < PuzzleGame.markerAt && game.boardChars[row - 1][column + 1] < PuzzleGame.markerAt) {
                                        game.scoreLeft = (row * 256) + column;
                                        game.timerValue = PuzzleGame.HINT_SHORT;
                                        game.spawnCount = column + (row * 256);
                                    }
                                }
                            }
                        }
                        // A swipe counts only when its vertical travel is below cellBits *
                        // cellSize / 6 and a cell was pressed. Horizontal travel beyond the same
                        // threshold picks the direction: rightward rotates clockwise (firstRun true),
                        // leftward anticlockwise. Travel in between does nothing.
                        if ((touch.action == Callback.TOUCH_MOVE || (touch.action == Callback.TOUCH_UP && touch.lastAction != Callback.TOUCH_UP)) && Math.abs(touch.lastY - touch.startY) < (PuzzleGame.cellBits * cellSize) / 6 && game.scoreRight >= 0) {
                            game.loaded = false;
                            if (touch.startX - touch.lastX <= (PuzzleGame.cellBits * cellSize) / 6) {
                                if (touch.startX - touch.lastX < (-(PuzzleGame.cellBits * cellSize)) / 6) {
                                    // Refused when no valid centre was pressed. In pendingLoad
                                    // mode it is also refused when the step expects the other
                                    // direction: rightward is allowed only at levelStart and
                                    // levelExtra, leftward only at levelPrev and levelSpecial.
                                    if (game.scoreLeft < 0 || (game.pendingLoad && game.bonusCount != PuzzleGame.levelStart && game.bonusCount != PuzzleGame.levelExtra)) {
                                        highlightAdjacent(game, game.scoreRight % 256, game.scoreRight / 256);
                                        sound.playEffect(sound.noneSound, 1.0f);
                                    } else {
                                        if (game.nextState == PuzzleGame.typeOne) {
                                            // In typeOne mode each accepted rotation costs one
                                            // unit of gridLeft, and reaching 0 ends play in
                                            // resolveMatches.
                                            game.gridLeft--;
                                        }
                                        game.speedFactor = PuzzleGame.SWAP_SPEED;
                                        game.comboCount = game.scoreLeft;
                                        game.scoreLeft = -1;
                                        game.firstRun = true;
                                        sound.playEffect(sound.altRotateSound, 0.5f);
                                    }
                                }
                            } else if (game.scoreLeft < 0 || (game.pendingLoad && game.bonusCount != PuzzleGame.levelPrev && game.bonusCount != PuzzleGame.levelSpecial)) {
                                highlightAdjacent(game, game.scoreRight % 256, game.scoreRight / 256);
                                sound.playEffect(sound.noneSound, 1.0f);
                            } else {
                                if (game.nextState == PuzzleGame.typeOne) {
                                    game.gridLeft--;
                                }
                                game.speedFactor = PuzzleGame.SWAP_SPEED;
                                game.comboCount = game.scoreLeft;
                                game.scoreLeft = -1;
                                game.firstRun = false;
                                sound.playEffect(sound.rotateSound, 0.5f);
                            }
                        }
                    } else {
                        game.spawnCount = -1;
                    }
                    if (game.timerValue > 0.0f) {
                        game.timerValue -= delta;
                        game.loaded = false;
                    }
                    if (game.scoreLeft >= 0) {
                        game.loaded = false;
                    }
                    if (game.speedFactor > 0.0f) {
                        game.loaded = false;
                        game.speedFactor -= delta;
                        if (game.speedFactor <= 0.0f) {
                            game.scoreRight = -1;
                            game.spawnCount = -1;
                            game.timerValue = 0.0f;
                            int centerColumn = game.comboCount % 256;
                            int centerRow = game.comboCount / 256;
                            // Rotate the six tiles around the center
                            if (game.firstRun) {
                                // Ring order is (r-1,c), (r-1,c+1), (r,c+1), (r+1,c), (r+1,c-1),
                                // (r,c-1). With firstRun each cell takes the tile of the cell
                                // before it in that order, so tiles move one step forward and
                                // saved carries the first cell round. The other branch moves them
                                // one step back. The centre tile never moves.
                                char saved = game.boardChars[centerRow - 1][centerColumn];
                                game.boardChars[centerRow - 1][centerColumn] = game.boardChars[centerRow][centerColumn - 1];
                                game.boardChars[centerRow][centerColumn - 1] = game.boardChars[centerRow + 1][centerColumn - 1];
                                game.boardChars[centerRow + 1][centerColumn - 1] = game.boardChars[centerRow + 1][centerColumn];
                                game.boardChars[centerRow + 1][centerColumn] = game.boardChars[centerRow][centerColumn + 1];
                                game.boardChars[centerRow][centerColumn + 1] = game.boardChars[centerRow - 1][centerColumn + 1];
                                game.boardChars[centerRow - 1][centerColumn + 1] = saved;
                            } else {
                                char saved = game.boardChars[centerRow - 1][centerColumn];
                                game.boardChars[centerRow - 1][centerColumn] = game.boardChars[centerRow - 1][centerColumn + 1];
                                game.boardChars[centerRow - 1][centerColumn + 1] = game.boardChars[centerRow][centerColumn + 1];
                                game.boardChars[centerRow][centerColumn + 1] = game.boardChars[centerRow + 1][centerColumn];
                                game.boardChars[centerRow + 1][centerColumn] = game.boardChars[centerRow + 1][centerColumn - 1];
                                game.boardChars[centerRow + 1][centerColumn - 1] = game.boardChars[centerRow][centerColumn - 1];
                                game.boardChars[centerRow][centerColumn - 1] = saved;
                            }
                            // A rotation with no match returns to gemKindZero through
                            // resolveMatches.
                            resolveMatches(game, storage, context, true, false, false);
                        }
                    }
                }
            } else if (game.startState == PuzzleGame.gemKindOne) {
                game.loaded = false;
                game.dropSpeed -= delta;
                if (game.dropSpeed <= 0.0f) {
                    applyGravity(game);
                }
            } else if (game.startState == PuzzleGame.gemKindTwo) {
                game.loaded = false;
                game.dropSpeed -= delta;
                if (game.dropSpeed <= 0.0f) {
                    if (game.bufferCount < 20) {
                        sound.playEffect(sound.groundSound0, 1.0f);
                    } else {
                        sound.playEffect(sound.groundSound1, 1.0f);
                    }
                    // bufferC holds the row and bufferA the column of each buffered write.
                    for (int index = 0; index < game.bufferCount; index++) {
                        game.boardChars[game.bufferC[index]][game.bufferA[index]] = game.bufferChars[index];
                    }
                    game.resetBuffer();
                    resolveMatches(game, storage, context, true, true, false);
                }
            } else if (game.startState == PuzzleGame.gemKindThree) {
                game.loaded = false;
                game.dropSpeed -= delta;
                if (game.dropSpeed <= 0.0f) {
                    restoreRemoved(game);
                }
            } else if (game.startState == PuzzleGame.gemKindFour) {
                game.loaded = false;
                resolveMatches(game, storage, context, true, false, true);
            }
            // Removal swaps in the last entry, so order is not kept. The entry moved into this
            // slot is not aged again until the next frame.
            for (int index = 0; index < animator.particleCount; index++) {
                if (animator.particleAge[index] > 0.0f) {
                    animator.particleAge[index] -= delta;
                    if (animator.particleAge[index] <= 0.0f) {
                        animator.particleCount--;
                        int last = animator.particleCount;
                        if (index != last) {
                            animator.particleAge[index] = animator.particleAge[last];
                            animator.particleX[index] = animator.particleX[last];
                            animator.particleY[index] = animator.particleY[last];
                            animator.particleGlyph[index] = animator.particleGlyph[last];
                        }
                    }
                }
            }
            // Same swap-with-last removal as the particles, with the same one-frame skip for the
            // moved entry.
            for (int index = 0; index < animator.trailCount; index++) {
                if (animator.trailAlpha[index] > 0.0f) {
                    animator.trailAlpha[index] -= delta;
                    if (animator.trailAlpha[index] <= 0.0f) {
                        animator.trailCount--;
                        int last = animator.trailCount;
                        if (index != last) {
                            animator.trailAlpha[index] = animator.trailAlpha[last];
                            animator.trailX[index] = animator.trailX[last];
                            animator.trailY[index] = animator.trailY[last];
                        }
                    }
                }
            }
            if (animator.burstTimer > 0.0f) {
                game.loaded = false;
                animator.burstTimer -= delta;
                if (animator.burstTimer < 0.0f) {
                    animator.burstTimer = -1.0f;
                }
            }
            if (animator.selectedCell >= 0) {
                game.loaded = false;
                animator.selectTimer -= delta;
                if (animator.selectTimer <= 0.0f) {
                    // selectedCell packs row * 256 + column. When its timer runs out, the cell's
                    // kind gets markerAt added, so the cell becomes marked (value / markerAt == 1)
                    // whatever mark it had before.
                    game.boardChars[animator.selectedCell / 256][animator.selectedCell % 256] = (char) ((game.boardChars[animator.selectedCell / 256][animator.selectedCell % 256] % PuzzleGame.markerAt) + PuzzleGame.markerAt);
                    game.animator.clearSelection();
                }
            }
            if (animator.shake > 0.0f) {
                game.loaded = false;
                animator.shake -= delta;
            }
            if (animator.hitCount > 0 && animator.hitTimer > 0.0f) {
                game.loaded = false;
                animator.hitTimer -= delta;
                if (animator.hitTimer <= 0.0f) {
                    animator.clearHits();
                }
            }
            if (animator.hintCount > 0 && animator.hintTimer > 0.0f) {
                game.loaded = false;
                animator.hintTimer -= delta;
                if (animator.hintTimer <= 0.0f) {
                    animator.clearHints();
                }
            }
            if (animator.freezeTimer > 0.0f) {
                game.loaded = false;
                animator.freezeTimer -= delta;
                if (animator.freezeTimer <= 0.0f) {
                    animator.freezeTimer = 0.0f;
                }
            }
            // While gridLeft is exactly 1, the frame is never reported as idle.
            if (game.gridLeft == 1) {
                game.loaded = false;
            }
        }
    }

    /**
     * Schedules a new gem for every cell from the column's top edge (rowStart) down to its lowest
     * markerMid, then moves to gemKindThree. restoreRemoved writes the gems after DROP_TIME. Each
     * gem starts middle rows higher, where middle is the midpoint of the lowest and first-found
     * gem rows, or colIndex when that is 0. Example: gems between rows 2 and 8 give middle 5, so
     * the gem for row 1 starts at row -4.
     */
    public void refillBoard(PuzzleGame game) {
        game.startState = PuzzleGame.gemKindThree;
        game.dropSpeed = PuzzleGame.DROP_TIME;
        int lastRowIndex = game.colIndex - 1;
        int minRow = 0;
        int maxRow = 0;
        for (int column = 0; column < game.rowIndex; column++) {
            // Columns up to rowIndex / 2 lose their top rowIndex / 2 - column cells to the
            // hexagon's corner. With rowIndex 9, column 1 starts at row 3.
            int rowStart = column > game.rowIndex / 2 ? 0 : (game.rowIndex / 2) - column;
            for (int row = rowStart; row <= lastRowIndex; row++) {
                if (game.boardChars[row][column] < PuzzleGame.markerLow) {
                    if (maxRow < row) maxRow = row;
                    if (minRow == 0) minRow = row;
                }
            }
        }
        int middle = (minRow + maxRow) / 2;
        if (middle == 0) middle = game.colIndex;
        for (int column = 0; column < game.rowIndex; column++) {
            int rowStart = column > game.rowIndex / 2 ? 0 : (game.rowIndex / 2) - column;
            int lastMid = -1;
            int row = lastRowIndex;
            while (true) {
                if (row < rowStart) {
                    break;
                }
                if (game.boardChars[row][column] == PuzzleGame.markerMid) {
                    lastMid = row;
                    break;
                }
                row--;
            }
            if (lastMid > -1) {
                for (int row2 = rowStart; row2 <= lastMid; row2++) {
                    game.appendCell(game.randomChar(), column, row2 - middle, row2);
                }
            }
        }
    }

    /**
     * With scoring false, emptied cells are refilled at once and nothing is scored. detectOnly
     * marks the check after a fall: when nothing matches, it leads to a refill. clearAfter counts
     * a turn toward pickRandomCell when a cascade ends.
     */
    public void resolveMatches(PuzzleGame game, GameStorage storage, Context context, boolean scoring, boolean detectOnly, boolean clearAfter) {
        int matchData;
        boolean crossBonus;
        // At the levelSpecial step, a leftward rotation at chainCount skips straight to maxLevel,
        // and restoreRemoved then turns that into levelFinal.
        if (game.pendingLoad && game.bonusCount == PuzzleGame.levelSpecial) {
            crossBonus = game.comboCount != game.chainCount || game.firstRun;
        } else {
            crossBonus = true;
        }
        if (!crossBonus) {
            game.bonusCount = PuzzleGame.maxLevel;
            game.fallAmount = -16.0f;
        }
        game.animator.clearHints();
        game.animator.resetTrailCount();
        if (game.lastSlot == PuzzleGame.slotWeights[PuzzleGame.slotEight]) {
            matchData = scanLShapeMatches(game, scoring);
        } else if (game.lastSlot == PuzzleGame.slotWeights[PuzzleGame.slotFour]) {
            matchData = scanSquareMatches(game, scoring);
        } else if (game.lastSlot == PuzzleGame.slotWeights[PuzzleGame.slotSix]) {
            matchData = scanCrossMatches(game, scoring);
        } else if (game.lastSlot == PuzzleGame.slotWeights[PuzzleGame.slotLast]) {
            matchData = scanFiveInLine(game, scoring);
        } else {
            matchData = game.lastSlot == PuzzleGame.slotWeights[PuzzleGame.slotCount] ? scanSixInLine(game, scoring) : 0;
        }
        if (matchData > 0) {
            if (game.gridLeft > game.gridTop) {
                game.gridLeft = game.gridTop;
            }
            if (scoring) {
                int matchCount = matchData / 65536;
                // Cascade depth (clearCount) picks the sound. With more than one pattern, a second
                // sound two steps higher is added, wrapping after six. Depth 0 with two patterns
                // plays cutSound0 and cutSound2; depth 4 plays cutSound4 and cutSound0.
                if (game.clearCount == 0 || (matchCount > 1 && game.clearCount == 4)) {
                    game.levelData.playEffect(game.levelData.cutSound0, 1.0f);
                }
                if (game.clearCount == 1 || (matchCount > 1 && game.clearCount >= 5)) {
                    game.levelData.playEffect(game.levelData.cutSound1, 1.0f);
                }
                if (game.clearCount == 2 || (matchCount > 1 && game.clearCount == 0)) {
                    game.levelData.playEffect(game.levelData.cutSound2, 1.0f);
                }
                if (game.clearCount == 3 || (matchCount > 1 && game.clearCount == 1)) {
                    game.levelData.playEffect(game.levelData.cutSound3, 1.0f);
                }
                if (game.clearCount == 4 || (matchCount > 1 && game.clearCount == 2)) {
                    game.levelData.playEffect(game.levelData.cutSound4, 1.0f);
                }
                if (game.clearCount >= 5 || (matchCount > 1 && game.clearCount == 3)) {
                    game.levelData.playEffect(game.levelData.cutSound5, 1.0f);
                }
                // Points count patterns, not tiles, and are 0 outside typeOne. Example: 2 patterns
                // at multiplier 6 add 12 to gridLeft.
                int points = (matchData / 65536) * calcMultiplier(game);
                game.clearCount++;
                if (!game.pendingLoad) {
                    game.gridLeft += points;
                    if (game.gridLeft > game.gridTop) {
                        game.gridLeft = game.gridTop;
                    }
                    game.animator.spawnBurst(matchData % 65536, points, (int) game.cellX(lastColumn), (int) game.cellY(lastColumn, lastRow));
                    game.moveCount += matchData % 65536;
                    // Cleared tiles add up in moveCount. Reaching selectedRow advances gemKinds
                    // and stage and keeps the excess: selectedRow 30 and moveCount 34 leave 4.
                    // Advancing stops once gemKinds reaches 8.
                    if (game.gemKinds < 8 && game.moveCount >= game.selectedRow) {
                        game.gemKinds++;
                        game.stage++;
                        game.gridLeft = game.gridTop;
                        game.moveCount -= game.selectedRow;
                        int level = game.currentIndex();
                        if ((game.scoreBytes[level * 2] & 0xFF) + (game.scoreBytes[level * 2 + 1] & 0xFF) * 256 < game.stage) {
                            game.scoreBytes[level * 2] = (byte) game.stage;
                            game.scoreBytes[level * 2 + 1] = 0;
                        }
                        game.animator.startFreeze();
                        game.startGame();
                        game.levelData.playEffect(game.levelData.winSound, 1.0f);
                        storage.saveOptions(context);
                    }
                }
                // Cleared cells are now markerMid, and gravity runs after CLEAR_TIME.
                game.startState = PuzzleGame.gemKindOne;
                game.dropSpeed = PuzzleGame.CLEAR_TIME;
            } else {
                // In a non-scoring clear, each column from its top edge down to its lowest
                // markerMid is replaced at once, with no fall. startState is left unchanged, so
                // the next pass checks the new gems.
                int lastRowIndex = game.colIndex - 1;
                for (int column = 0; column < game.rowIndex; column++) {
                    int rowStart = column > game.rowIndex / 2 ? 0 : (game.rowIndex / 2) - column;
                    int lastMid = -1;
                    int row = lastRowIndex;
                    while (true) {
                        if (row < rowStart) {
                            break;
                        }
                        if (game.boardChars[row][column] == PuzzleGame.markerMid) {
                            lastMid = row;
                            break;
                        }
                        row--;
                    }
                    if (lastMid > -1) {
                        for (int row2 = rowStart; row2 <= lastMid; row2++) {
                            game.boardChars[row2][column] = game.randomChar();
                        }
                    }
                }
            }
        } else {
            // The warning plays only on a frame with no match and exactly one unit of gridLeft
            // left.
            if (game.nextState == PuzzleGame.typeOne && game.gridLeft == 1 && !game.pendingLoad) {
                game.levelData.playEffect(game.levelData.timeSound, 0.5f);
            }
            if (game.nextState == PuzzleGame.typeOne && game.gridLeft <= 0 && !game.pendingLoad) {
                recordProgress(game, storage, context);
            } else if (detectOnly) {
                if (scoring) {
                    tickShuffle(game);
                }
                refillBoard(game);
            } else {
                game.clearCount = 0;
                game.startState = PuzzleGame.gemKindZero;
                if (clearAfter && !game.pendingLoad) {
                    game.bonusTurns++;
                    // stage must be at least 1 to index levelTable. Example: a table value of 5
                    // with startPhase 1 needs 5 - 1 + 3 = 7 turns.
                    if (game.bonusTurns >= PuzzleGame.levelTable[game.stage - 1][game.prevState] - game.startPhase + 3) {
                        game.bonusTurns = 0;
                        game.animator.pickRandomCell();
                        game.levelData.playEffect(game.levelData.catchBirthSound, 1.0f);
                    }
                }
                if (scoring) {
                    updatePendingSwap(game);
                }
            }
        }
    }

    /**
     * Writes the gems buffered by refillBoard and hands over to gemKindFour, which re-scans with
     * scoring on.
     */
    public void restoreRemoved(PuzzleGame game) {
        if (game.bufferCount < 20) {
            game.levelData.playEffect(game.levelData.groundSound0, 1.0f);
        } else {
            game.levelData.playEffect(game.levelData.groundSound1, 1.0f);
        }
        for (int i = 0; i < game.bufferCount; i++) {
            game.boardChars[game.bufferC[i]][game.bufferA[i]] = game.bufferChars[i];
        }
        game.startState = PuzzleGame.gemKindFour;
        game.dropSpeed = 0.0f;
        game.resetBuffer();
        if (game.pendingLoad && (game.bonusCount == PuzzleGame.levelSpecial || game.bonusCount == PuzzleGame.maxLevel)) {
            game.bonusCount = PuzzleGame.levelFinal;
            game.fallAmount = 0.0f;
        }
    }

    /**
     * Compacts each column downward, scanning bottom to top, with markerHigh cells acting as
     * floors. A moved gem's source becomes markerMid at once, but its destination is only buffered
     * through appendCell and written after SHUFFLE_TIME in gemKindTwo. When nothing moves, the board
     * goes straight to refill.
     */
    public void applyGravity(PuzzleGame game) {
        boolean settled = false;
        int lastRowIndex = game.colIndex - 1;
        int columns = game.rowIndex;
        game.resetBuffer();
        for (int column = 0; column < columns; column++) {
            int previousRow = lastRowIndex + 1;
            int writeRow = previousRow;
            // previousRow is the next landing row above the current floor. Example: a gem at row
            // 9, a gap at 8, and gems at 7 and 6. Row 9 stays, row 7 lands on 8, and row 6 lands
            // on 7.
            for (int row = lastRowIndex; row >= 0; row--) {
                if (game.boardChars[row][column] == PuzzleGame.markerHigh) {
                    previousRow = row;
                    writeRow = row;
                } else if (game.boardChars[row][column] < PuzzleGame.markerLow) {
                    previousRow--;
                    // writeRow is the floor or the last gem that stayed put, so row < writeRow - 1
                    // means a gap lies below. After one gem moves, writeRow is left as is, so
                    // every gem above it moves too.
                    if (row < writeRow - 1) {
                        settled = true;
                        game.appendCell(game.boardChars[row][column], column, row, previousRow);
                        game.boardChars[row][column] = PuzzleGame.markerMid;
                    } else {
                        writeRow = row;
                    }
                }
            }
        }
        if (settled) {
            game.startState = PuzzleGame.gemKindTwo;
            game.dropSpeed = PuzzleGame.SHUFFLE_TIME;
        } else {
            refillBoard(game);
        }
    }
}
