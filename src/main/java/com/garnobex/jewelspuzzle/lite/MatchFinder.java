package com.garnobex.jewelspuzzle.lite;

import android.content.Context;

/**
 * Pattern detection and per-frame board logic for a hex board stored as boardChars[row][column]. A
 * cell's kind is value % cellMarked, and value / cellMarked == 1 marks it. cellEmpty is an emptied
 * cell, cellWall is a floor for falling tiles, and only values below cellGemLimit fall. lastColumn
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
     * Clears the whole connected region of cells whose kind (value % cellMarked) equals tile's,
     * starting at (column, row). Returns count plus the number of cells cleared. The six
     * neighbours probed are the axial hex ones: (c-1,r), (c-1,r+1), (c+1,r), (c+1,r-1), (c,r-1),
     * (c,r+1), bounded by columns and rows. Recursion depth grows with the
     * size of the region.
     */
    private int floodFill(PuzzleGame game, char tile, int column, int row, boolean scoring, int count) {
        // A value in [cellMarked, 2 * cellMarked) is a marked tile. Clearing one adds
        // markedCellMoves to movesLeft, capped at maxMoves, and adds a break and a burst at that
        // cell.
        if (game.boardChars[row][column] / PuzzleGame.cellMarked == 1) {
            game.movesLeft += PuzzleGame.markedCellMoves;
            if (game.movesLeft > game.maxMoves) {
                game.movesLeft = game.maxMoves;
            }
            game.animator.addBreak(column, row);
            game.animator.spawnBurst(0, PuzzleGame.markedCellMoves, (int) game.cellX(column), (int) game.cellY(column, row));
        }
        // Overwriting the cell with cellEmpty before recursing is what stops a cell from being
        // visited twice. This relies on cellEmpty % cellMarked never equalling a tile kind;
        // otherwise neighbours would keep matching and the recursion would not end.
        game.boardChars[row][column] = PuzzleGame.cellEmpty;
        if (scoring) {
            game.animator.addParticle(column, row, tile);
        }
        if (column > 0) {
            if (game.boardChars[row][column - 1] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
                count = floodFill(game, tile, column - 1, row, scoring, count);
            }
            if (row < game.rows - 1 && game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
                count = floodFill(game, tile, column - 1, row + 1, scoring, count);
            }
        }
        if (column < game.columns - 1) {
            if (game.boardChars[row][column + 1] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
                count = floodFill(game, tile, column + 1, row, scoring, count);
            }
            if (row > 0 && game.boardChars[row - 1][column + 1] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
                count = floodFill(game, tile, column + 1, row - 1, scoring, count);
            }
        }
        if (row > 0 && game.boardChars[row - 1][column] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
            count = floodFill(game, tile, column, row - 1, scoring, count);
        }
        if (row < game.rows - 1 && game.boardChars[row + 1][column] % PuzzleGame.cellMarked == tile % PuzzleGame.cellMarked) {
            count = floodFill(game, tile, column, row + 1, scoring, count);
        }
        return count + 1;
    }

    // Scan results pack the number of matched patterns in the high 16 bits and the cleared tiles in
    // the low 16 bits.
    private int scanRingMatches(PuzzleGame game, boolean scoring) {
        // Matches a ring of six same-kind neighbours around (column, row); the centre itself is
        // not compared. The fill starts at the upper neighbour, so it takes the centre only if the
        // centre shares that kind. Skipping the outer ring and column keeps every neighbour index
        // in range.
        int patterns = 0;
        int accumulator = 0;
        for (int row = 1; row < game.rows - 1; row++) {
            for (int column = 1; column < game.columns - 1; column++) {
                char tile = (char) (game.boardChars[row - 1][column] % PuzzleGame.cellMarked);
                // The < cellEmpty test on the start cell skips rings already emptied by an earlier
                // hit in the same pass.
                if (game.boardChars[row - 1][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked && tile == game.boardChars[row][column - 1] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked && tile == game.boardChars[row - 1][column + 1] % PuzzleGame.cellMarked) {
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
     * Drops the pending selection (cursorCell and pressedCell set to -1), clears old hits, then
     * flags every marked cell among the target's six neighbours. Called when a rotation is
     * refused.
     */
    private void highlightAdjacent(PuzzleGame game, int targetColumn, int targetRow) {
        game.cursorCell = -1;
        game.pressedCell = -1;
        game.animator.clearHits();
        if (targetRow > 0) {
            if (game.boardChars[targetRow - 1][targetColumn] / PuzzleGame.cellMarked == 1) {
                game.animator.addHit(targetColumn, targetRow - 1);
            }
            if (targetColumn < game.columns - 1 && game.boardChars[targetRow - 1][targetColumn + 1] / PuzzleGame.cellMarked == 1) {
                game.animator.addHit(targetColumn + 1, targetRow - 1);
            }
        }
        if (targetRow < game.rows - 1) {
            if (game.boardChars[targetRow + 1][targetColumn] / PuzzleGame.cellMarked == 1) {
                game.animator.addHit(targetColumn, targetRow + 1);
            }
            if (targetColumn > 0 && game.boardChars[targetRow + 1][targetColumn - 1] / PuzzleGame.cellMarked == 1) {
                game.animator.addHit(targetColumn - 1, targetRow + 1);
            }
        }
        if (targetColumn > 0 && game.boardChars[targetRow][targetColumn - 1] / PuzzleGame.cellMarked == 1) {
            game.animator.addHit(targetColumn - 1, targetRow);
        }
        if (targetColumn < game.columns - 1 && game.boardChars[targetRow][targetColumn + 1] / PuzzleGame.cellMarked == 1) {
            game.animator.addHit(targetColumn + 1, targetRow);
        }
    }

    /**
     * The level record is a 16-bit little-endian pair in scoreBytes, low byte at 2 * level and
     * high byte at 2 * level + 1. Below stage 6 the record is the stage reached. From stage 6 on
     * it is score + 6, capped to 16 bits, so a move-based record is always at least 6 and sits
     * above every stage value written here.
     */
    private void recordProgress(PuzzleGame game, GameStorage storage, Context context) {
        int currentLevel = game.recordIndex();
        int existingRecord = (game.scoreBytes[currentLevel * 2] & 0xFF) + (game.scoreBytes[currentLevel * 2 + 1] & 0xFF) * 256;
        if (game.stage < 6) {
            if (existingRecord < game.stage) {
                game.scoreBytes[currentLevel * 2] = (byte) game.stage;
                game.scoreBytes[currentLevel * 2 + 1] = 0;
                storage.saveOptions(context);
            }
        } else {
            // Example: score 70000 gives 70006, which is clamped to 65535 and stored as bytes
            // 255 and 255. The comparison below is against bestRecord, not existingRecord.
            int newMoves = game.score + 6;
            if (newMoves > 65535) {
                newMoves = 65535;
            }
            if (newMoves > game.bestRecord) {
                game.stageGoal = 777;
                game.scoreBytes[currentLevel * 2] = (byte) (newMoves % 256);
                game.scoreBytes[currentLevel * 2 + 1] = (byte) (newMoves / 256);
                storage.saveOptions(context);
            } else {
                game.stageGoal = 0;
            }
        }
        // Ends the round. update() stays in boardRoundOver and ignores taps until roundOverTimer
        // has counted down from 10 to 0.
        game.boardState = PuzzleGame.boardRoundOver;
        game.roundOverTimer = 10.0f;
        game.gameInProgress = false;
    }

    private int scanClusterMatches(PuzzleGame game, boolean scoring) {
        // Matches a centre with at least five of its six neighbours of the same kind. Only
        // matching neighbours get a trail, but the fill clears the whole connected region.
        int patterns = 0;
        int accumulator = 0;
        for (int row = 1; row < game.rows - 1; row++) {
            for (int column = 1; column < game.columns - 1; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty) {
                    // Starts at 1 for the centre, so >= 6 below means at least five of the six
                    // neighbours match.
                    int matchingTiles = 1;
                    if (tile == game.boardChars[row - 1][column] % PuzzleGame.cellMarked) matchingTiles++;
                    if (tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked) matchingTiles++;
                    if (tile == game.boardChars[row][column - 1] % PuzzleGame.cellMarked) matchingTiles++;
                    if (tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked) matchingTiles++;
                    if (tile == game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked) matchingTiles++;
                    if (tile == game.boardChars[row - 1][column + 1] % PuzzleGame.cellMarked) matchingTiles++;
                    if (matchingTiles >= 6) {
                        if (tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked) game.animator.addTrail(row + 1, column);
                        if (tile == game.boardChars[row - 1][column] % PuzzleGame.cellMarked) game.animator.addTrail(row - 1, column);
                        if (tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked) game.animator.addTrail(row, column + 1);
                        if (tile == game.boardChars[row][column - 1] % PuzzleGame.cellMarked) game.animator.addTrail(row, column - 1);
                        if (tile == game.boardChars[row - 1][column + 1] % PuzzleGame.cellMarked) game.animator.addTrail(row - 1, column + 1);
                        if (tile == game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked) game.animator.addTrail(row + 1, column - 1);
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
    private int scanTriangleMatches(PuzzleGame game, boolean scoring) {
        int patterns = 0;
        int accumulator = 0;
        for (int row = 0; row < game.rows - 2; row++) {
            for (int column = 0; column < game.columns - 2; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 2][column] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 2] % PuzzleGame.cellMarked && tile == game.boardChars[row + 1][column + 1] % PuzzleGame.cellMarked) {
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
        for (int row = 2; row < game.rows; row++) {
            for (int column = 2; column < game.columns; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row - 1][column] % PuzzleGame.cellMarked && tile == game.boardChars[row - 2][column] % PuzzleGame.cellMarked && tile == game.boardChars[row][column - 1] % PuzzleGame.cellMarked && tile == game.boardChars[row][column - 2] % PuzzleGame.cellMarked && tile == game.boardChars[row - 1][column - 1] % PuzzleGame.cellMarked) {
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
     * Nonzero only when hudMode is hudMoves. level = gemKinds + 4, then +2 or -2 for fieldSize and
     * +2 or -1 for gameDifficulty, halved rounding up and clamped to 1..12. Example: gemKinds 3,
     * fieldSmall and difficultyEasy give 3 + 4 + 2 + 2 = 11, and (11 + 1) / 2 = 6.
     */
    private int calcMultiplier(PuzzleGame game) {
        int multiplier = 0;
        if (game.hudMode == PuzzleGame.hudMoves) {
            int level = game.gemKinds + 4;
            if (game.fieldSize == PuzzleGame.fieldSmall) {
                level += 2;
            } else if (game.fieldSize == PuzzleGame.fieldLarge) {
                level -= 2;
            }
            if (game.gameDifficulty == PuzzleGame.difficultyEasy) {
                level += 2;
            } else if (game.gameDifficulty == PuzzleGame.difficultyHard) {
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
     * cellEmpty test.
     */
    private int scanFiveInLine(PuzzleGame game, boolean scoring) {
        int patterns = 0;
        int accumulator = 0;
        for (int row = 0; row < game.rows; row++) {
            for (int column = 0; column < game.columns - 4; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 2] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 3] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 4] % PuzzleGame.cellMarked) {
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
        for (int row = 0; row < game.rows - 4; row++) {
            for (int column = 0; column < game.columns; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 2][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 3][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 4][column] % PuzzleGame.cellMarked) {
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
        for (int row = 0; row < game.rows - 4; row++) {
            for (int column = 4; column < game.columns; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                // Columns start at 4 because this axis loses one column per row over four steps.
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked && tile == game.boardChars[row + 2][column - 2] % PuzzleGame.cellMarked && tile == game.boardChars[row + 3][column - 3] % PuzzleGame.cellMarked && tile == game.boardChars[row + 4][column - 4] % PuzzleGame.cellMarked) {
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
        for (int row = 0; row < game.rows; row++) {
            for (int column = 0; column < game.columns - 5; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row][column + 1] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 2] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 3] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 4] % PuzzleGame.cellMarked && tile == game.boardChars[row][column + 5] % PuzzleGame.cellMarked) {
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
        for (int row = 0; row < game.rows - 5; row++) {
            for (int column = 0; column < game.columns; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 2][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 3][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 4][column] % PuzzleGame.cellMarked && tile == game.boardChars[row + 5][column] % PuzzleGame.cellMarked) {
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
        for (int row = 0; row < game.rows - 5; row++) {
            for (int column = 5; column < game.columns; column++) {
                char tile = (char) (game.boardChars[row][column] % PuzzleGame.cellMarked);
                if (game.boardChars[row][column] < PuzzleGame.cellEmpty && tile == game.boardChars[row + 1][column - 1] % PuzzleGame.cellMarked && tile == game.boardChars[row + 2][column - 2] % PuzzleGame.cellMarked && tile == game.boardChars[row + 3][column - 3] % PuzzleGame.cellMarked && tile == game.boardChars[row + 4][column - 4] % PuzzleGame.cellMarked && tile == game.boardChars[row + 5][column - 5] % PuzzleGame.cellMarked) {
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
     * Counts turnsToPatternChange down. On expiry it rerolls turnsToPatternChange to 2..6
     * (Math.random() * 5 + 2, truncated) and switches pattern, which chooses the scanner
     * resolveMatches runs.
     */
    private void tickPatternChange(PuzzleGame game) {
        if (!game.randomPattern) return;
        game.turnsToPatternChange--;
        if (game.turnsToPatternChange <= 0) {
            game.turnsToPatternChange = (int) (Math.random() * 5.0 + 2.0);
            int previousSlot = game.pattern;
            // Pick a different match pattern than the current one
            while (previousSlot == game.pattern) {
                // Entries are drawn in pairs: fieldSmall reads the first of each pair (odd index)
                // and other field sizes read the second. The loop only ends once it draws a value
                // different from the current pattern, so the reachable entries must hold at least
                // one other value.
                game.pattern = PuzzleGame.patternTable[(int) (Math.random() * (PuzzleGame.patternTable.length / 2)) * 2 + 2 - (game.fieldSize == PuzzleGame.fieldSmall ? 1 : 0)];
            }
            game.animator.patternGlow = ParticleSystem.PATTERN_GLOW_TIME;
            game.sound.playEffect(game.sound.mixSound, 0.5f);
        }
    }

    /**
     * In training mode, advances the step sequence when the rotation just made was at the required
     * centre (rotationCentre == trainingCentre) and in the required direction. clockwise must be
     * true for trainingFirstTurn and trainingThirdTurn and false for trainingSecondTurn. Negating
     * trainingStep and setting trainingTimer to -16 makes update() wait for trainingTimer to climb
     * back to 0 before moving to the next odd step.
     */
    private void advanceTraining(PuzzleGame game) {
        if (!game.training) return;
        if (game.trainingStep == PuzzleGame.trainingFirstTurn) {
            if (game.rotationCentre == game.trainingCentre && game.clockwise) {
                game.trainingStep = -PuzzleGame.trainingFirstTurn;
                game.trainingTimer = -16.0f;
            }
        } else if (game.trainingStep == PuzzleGame.trainingSecondTurn) {
            if (game.rotationCentre == game.trainingCentre && !game.clockwise) {
                game.trainingStep = -PuzzleGame.trainingSecondTurn;
                game.trainingTimer = -16.0f;
            }
        } else if (game.trainingStep == PuzzleGame.trainingThirdTurn && game.rotationCentre == game.trainingCentre && game.clockwise) {
            game.trainingStep = -PuzzleGame.trainingThirdTurn;
            game.trainingTimer = -16.0f;
        }
    }

    /**
     * Per-frame step. idle starts true and every branch with work pending clears it, so it stays
     * true only on a frame with nothing in progress. The boardState cycle is boardInput (input),
     * then boardClearing (clear delay, then gravity), then boardFalling (fallen tiles written),
     * then boardRefilling (refill written), then boardRescan (re-scan), and back to boardInput once
     * nothing matches. boardSettling clears matches without scoring until none remain, and
     * boardRoundOver ends the round.
     */
    public void update(Context context, PuzzleGame game, Callback touch, GameStorage storage, SoundManager sound) {
        float delta = game.frameTime;
        int cellSize = game.cellSize;
        game.idle = true;
        ParticleSystem animator = game.animator;
        animator.focusIndex = -1;
        game.backHighlighted = false;
        game.backVisible = true;
        if (game.backVisible) {
            // The touch area is the rectangle ending at (screenWidth, screenHeight), 15 cells wide
            // and 11 or 13 cells tall depending on layoutKind. Both ends of the gesture must fall
            // inside it.
            game.backRect.left = game.screenWidth - game.cellSize * 15;
            game.backRect.top = game.screenHeight - (game.layoutKind == PuzzleGame.layoutShort ? 11 : 13) * game.cellSize;
            game.backRect.right = game.screenWidth;
            game.backRect.bottom = game.screenHeight;
            if ((touch.action == Callback.TOUCH_DOWN || touch.action == Callback.TOUCH_MOVE) && game.backRect.contains((int) touch.startX, (int) touch.startY) && game.backRect.contains((int) touch.lastX, (int) touch.lastY)) {
                game.backHighlighted = true;
                game.idle = false;
            }
            if (touch.action == Callback.TOUCH_UP && touch.lastAction != Callback.TOUCH_UP && game.backRect.contains((int) touch.startX, (int) touch.startY) && game.backRect.contains((int) touch.lastX, (int) touch.lastY)) {
                touch.backPressed = true;
                game.playClick();
            }
        }
        if (game.boardState == PuzzleGame.boardSettling) {
            game.idle = false;
            game.animator.cancelMarking();
            tickPatternChange(game);
            resolveMatches(game, storage, context, false, false, false);
        }
        if (game.training) {
            game.idle = false;
            game.inputEnabled = false;
            if (!game.isSliding()) {
                game.trainingTimer += game.frameTime;
            }
            // Step machine for training. An even positive trainingStep waits until trainingTimer
            // reaches 40, then accepts input. A negative even value waits for trainingTimer to
            // climb back to 0, then becomes the next odd value. Odd values wait for 60 and then
            // advance to the next even one. trainingDone is tested before the generic odd case,
            // waits for 160 and leaves to MODE_MENU. trainingFinishing holds until landRefill
            // turns it into trainingDone.
            if (game.trainingStep != PuzzleGame.trainingFinishing) {
                if (absValue(game.trainingStep) % 2 == 0) {
                    if (game.trainingStep > 0) {
                        if (game.trainingTimer >= 40.0f) {
                            game.inputEnabled = true;
                        }
                    } else if (game.trainingTimer >= 0.0f) {
                        game.trainingStep = absValue(game.trainingStep) + 1;
                        game.trainingTimer = 0.0f;
                    }
                    // trainingCentre names the only centre allowed at each step, packed as column +
                    // row * 256. 1027 is column 3, row 4; 1026 is column 2, row 4; 516 is column
                    // 4, row 2; 517 is column 5, row 2.
                    if (game.trainingStep == PuzzleGame.trainingFirstTurn) {
                        game.trainingCentre = 1027;
                    } else if (game.trainingStep == PuzzleGame.trainingSecondTurn) {
                        game.trainingCentre = 1026;
                    } else if (game.trainingStep == PuzzleGame.trainingThirdTurn) {
                        game.trainingCentre = 516;
                    } else if (game.trainingStep == PuzzleGame.trainingFourthTurn) {
                        game.trainingCentre = 517;
                    }
                } else if (game.trainingStep == PuzzleGame.trainingDone) {
                    game.inputEnabled = false;
                    if (!game.isSliding()) {
                        game.trainingTimer += game.frameTime;
                        if (game.trainingTimer >= 160.0f) {
                            game.sound.onSoundCompleted(0);
                            game.gameInProgress = false;
                            game.setMode(-PuzzleGame.MODE_MENU, false, 0.0f);
                        }
                    }
                } else if (game.trainingStep % 2 == 1) {
                    game.inputEnabled = false;
                    if (!game.isSliding()) {
                        game.trainingTimer += game.frameTime;
                    }
                    if (game.trainingTimer >= 60.0f) {
                        game.trainingStep++;
                        game.trainingTimer = 0.0f;
                    }
                }
            }
        }
        if (game.boardState == PuzzleGame.boardRoundOver && !game.isSliding()) {
            if ((touch.backPressed || touch.action == Callback.TOUCH_DOWN) && game.roundOverTimer <= 0.0f) {
                game.idle = false;
                game.sound.onSoundCompleted(0);
                game.setMode(-PuzzleGame.MODE_PROGRESS, false, 2.0f);
            }
            if (game.roundOverTimer > 0.0f) {
                game.idle = false;
                game.roundOverTimer -= delta;
                if (game.roundOverTimer < 0.0f) {
                    game.idle = false;
                    game.roundOverTimer = 0.0f;
                }
            }
        }
        if (game.isSliding()) {
            game.idle = false;
        } else {
            if (game.boardState == PuzzleGame.boardInput) {
                if (animator.markingCell == -1) {
                    // Convert the touch position into hex grid coordinates
                    int touchX = (int) ((touch.startX / cellSize) * 4.0f);
                    int touchY = (int) ((touch.startY / cellSize) * 4.0f);
                    // Positions are in quarter-cell units. The row subtracts half a cellHeight per
                    // column because each axial column is shifted half a cell from the one before
                    // it.
                    int column = (int) ((touchX - (game.cellWidth - game.columnStep) / 2.0f - game.offsetX * 4.0f / cellSize) / game.columnStep);
                    int row = (int) ((touchY - game.offsetY * 4.0f / cellSize - game.cellHeight * column / 2) / game.cellHeight);
                    if (touch.backPressed) {
                        game.idle = false;
                        game.sound.onSoundCompleted(0);
                        game.setMode(-PuzzleGame.MODE_MENU, false, 0.0f);
                    }
                    // rotationTimer > 0 means a rotation is still animating, and input is ignored
                    // until it runs out.
                    if (game.rotationTimer <= 0.0f) {
                        if (touch.action == Callback.TOUCH_UP) {
                            game.pressGlowTimer = 0.0f;
                            game.cursorCell = -1;
                        }
                        if (touch.action == Callback.TOUCH_DOWN && touch.lastAction != Callback.TOUCH_DOWN && game.inputEnabled) {
                            game.idle = false;
                            game.pressedCentre = -1;
                            game.pressedCell = -1;
                            game.cursorCell = -1;
                            // These are the hexagonal board's bounds in axial coordinates. Besides
                            // the rectangle, column + row must lie between columns / 2 and
                            // rows + columns / 2 - 1. This is the same corner cut that
                            // rowStart applies in refillBoard.
                            if (column + row >= game.columns / 2 && column + row + 1 <= game.rows + (game.columns / 2) && column >= 0 && column < game.columns && row >= 0 && row < game.rows) {
                                // Cells are packed as column + row * 256 and decoded with % 256
                                // and / 256, so there must be fewer than 256 columns.
                                game.pressedCell = (column + (row * 256));
                                // In training mode only the cell named by trainingCentre can be
                                // selected.
                                if (!game.training || game.pressedCell == game.trainingCentre) {
                                    game.pressGlowTimer = PuzzleGame.PRESS_GLOW_HOLD;
                                    // A cell can be a rotation centre only if all six neighbours
                                    // lie strictly inside the hexagon and none is marked (value >=
                                    // cellMarked). Otherwise the cell keeps PRESS_GLOW_HOLD and
                                    // pressedCentre stays -1, so the swipe that follows is refused.
                                    if (column > 0 && row > 0 && column + row > game.columns / 2 && column < game.columns - 1 && row < game.rows - 1 && column + row + 1 < (game.columns / 2) + game.rows && game.boardChars[row + 1][column] < PuzzleGame.cellMarked && game.boardChars[row - 1][column] < PuzzleGame.cellMarked && game.boardChars[row][column + 1] < PuzzleGame.cellMarked && game.boardChars[row][column - 1] < PuzzleGame.cellMarked && game.boardChars[row + 1][column - 1] < PuzzleGame.cellMarked && game.boardChars[row - 1][column + 1] < PuzzleGame.cellMarked) {
                                        game.pressedCentre = (row * 256) + column;
                                        game.pressGlowTimer = PuzzleGame.PRESS_GLOW_TIME;
                                        game.cursorCell = column + (row * 256);
                                    }
                                }
                            }
                        }
                        // A swipe counts only when its vertical travel is below swipeThreshold *
                        // cellSize / 6 and a cell was pressed. Horizontal travel beyond the same
                        // threshold picks the direction: rightward rotates clockwise (clockwise
                        // true), leftward anticlockwise. Travel in between does nothing.
                        if ((touch.action == Callback.TOUCH_MOVE || (touch.action == Callback.TOUCH_UP && touch.lastAction != Callback.TOUCH_UP)) && Math.abs(touch.lastY - touch.startY) < (PuzzleGame.swipeThreshold * cellSize) / 6 && game.pressedCell >= 0) {
                            game.idle = false;
                            if (touch.startX - touch.lastX <= (PuzzleGame.swipeThreshold * cellSize) / 6) {
                                if (touch.startX - touch.lastX < (-(PuzzleGame.swipeThreshold * cellSize)) / 6) {
                                    // Refused when no valid centre was pressed. In training mode it
                                    // is also refused when the step expects the other direction:
                                    // rightward is allowed only at trainingFirstTurn and
                                    // trainingThirdTurn, leftward only at trainingSecondTurn and
                                    // trainingFourthTurn.
                                    if (game.pressedCentre < 0 || (game.training && game.trainingStep != PuzzleGame.trainingFirstTurn && game.trainingStep != PuzzleGame.trainingThirdTurn)) {
                                        highlightAdjacent(game, game.pressedCell % 256, game.pressedCell / 256);
                                        sound.playEffect(sound.noneSound, 1.0f);
                                    } else {
                                        if (game.hudMode == PuzzleGame.hudMoves) {
                                            // In hudMoves mode each accepted rotation costs one
                                            // unit of movesLeft, and reaching 0 ends play in
                                            // resolveMatches.
                                            game.movesLeft--;
                                        }
                                        game.rotationTimer = PuzzleGame.ROTATE_TIME;
                                        game.rotationCentre = game.pressedCentre;
                                        game.pressedCentre = -1;
                                        game.clockwise = true;
                                        sound.playEffect(sound.altRotateSound, 0.5f);
                                    }
                                }
                            } else if (game.pressedCentre < 0 || (game.training && game.trainingStep != PuzzleGame.trainingSecondTurn && game.trainingStep != PuzzleGame.trainingFourthTurn)) {
                                highlightAdjacent(game, game.pressedCell % 256, game.pressedCell / 256);
                                sound.playEffect(sound.noneSound, 1.0f);
                            } else {
                                if (game.hudMode == PuzzleGame.hudMoves) {
                                    game.movesLeft--;
                                }
                                game.rotationTimer = PuzzleGame.ROTATE_TIME;
                                game.rotationCentre = game.pressedCentre;
                                game.pressedCentre = -1;
                                game.clockwise = false;
                                sound.playEffect(sound.rotateSound, 0.5f);
                            }
                        }
                    } else {
                        game.cursorCell = -1;
                    }
                    if (game.pressGlowTimer > 0.0f) {
                        game.pressGlowTimer -= delta;
                        game.idle = false;
                    }
                    if (game.pressedCentre >= 0) {
                        game.idle = false;
                    }
                    if (game.rotationTimer > 0.0f) {
                        game.idle = false;
                        game.rotationTimer -= delta;
                        if (game.rotationTimer <= 0.0f) {
                            game.pressedCell = -1;
                            game.cursorCell = -1;
                            game.pressGlowTimer = 0.0f;
                            int centerColumn = game.rotationCentre % 256;
                            int centerRow = game.rotationCentre / 256;
                            // Rotate the six tiles around the center
                            if (game.clockwise) {
                                // Ring order is (r-1,c), (r-1,c+1), (r,c+1), (r+1,c), (r+1,c-1),
                                // (r,c-1). With clockwise each cell takes the tile of the cell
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
                            // A rotation with no match returns to boardInput through
                            // resolveMatches.
                            resolveMatches(game, storage, context, true, false, false);
                        }
                    }
                }
            } else if (game.boardState == PuzzleGame.boardClearing) {
                game.idle = false;
                game.boardTimer -= delta;
                if (game.boardTimer <= 0.0f) {
                    applyGravity(game);
                }
            } else if (game.boardState == PuzzleGame.boardFalling) {
                game.idle = false;
                game.boardTimer -= delta;
                if (game.boardTimer <= 0.0f) {
                    if (game.bufferCount < 20) {
                        sound.playEffect(sound.groundSound0, 1.0f);
                    } else {
                        sound.playEffect(sound.groundSound1, 1.0f);
                    }
                    // bufferToRow holds the row and bufferColumn the column of each buffered write.
                    for (int index = 0; index < game.bufferCount; index++) {
                        game.boardChars[game.bufferToRow[index]][game.bufferColumn[index]] = game.bufferGems[index];
                    }
                    game.resetBuffer();
                    resolveMatches(game, storage, context, true, true, false);
                }
            } else if (game.boardState == PuzzleGame.boardRefilling) {
                game.idle = false;
                game.boardTimer -= delta;
                if (game.boardTimer <= 0.0f) {
                    landRefill(game);
                }
            } else if (game.boardState == PuzzleGame.boardRescan) {
                game.idle = false;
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
                game.idle = false;
                animator.burstTimer -= delta;
                if (animator.burstTimer < 0.0f) {
                    animator.burstTimer = -1.0f;
                }
            }
            if (animator.markingCell >= 0) {
                game.idle = false;
                animator.markingTimer -= delta;
                if (animator.markingTimer <= 0.0f) {
                    // markingCell packs row * 256 + column. When its timer runs out, the cell's
                    // kind gets cellMarked added, so the cell becomes marked (value / cellMarked is 1)
                    // whatever mark it had before.
                    game.boardChars[animator.markingCell / 256][animator.markingCell % 256] = (char) ((game.boardChars[animator.markingCell / 256][animator.markingCell % 256] % PuzzleGame.cellMarked) + PuzzleGame.cellMarked);
                    game.animator.cancelMarking();
                }
            }
            if (animator.patternGlow > 0.0f) {
                game.idle = false;
                animator.patternGlow -= delta;
            }
            if (animator.hitCount > 0 && animator.hitTimer > 0.0f) {
                game.idle = false;
                animator.hitTimer -= delta;
                if (animator.hitTimer <= 0.0f) {
                    animator.clearHits();
                }
            }
            if (animator.breakCount > 0 && animator.breakTimer > 0.0f) {
                game.idle = false;
                animator.breakTimer -= delta;
                if (animator.breakTimer <= 0.0f) {
                    animator.clearBreaks();
                }
            }
            if (animator.levelUpTimer > 0.0f) {
                game.idle = false;
                animator.levelUpTimer -= delta;
                if (animator.levelUpTimer <= 0.0f) {
                    animator.levelUpTimer = 0.0f;
                }
            }
            // While movesLeft is exactly 1, the frame is never reported as idle.
            if (game.movesLeft == 1) {
                game.idle = false;
            }
        }
    }

    /**
     * Schedules a new gem for every cell from the column's top edge (rowStart) down to its lowest
     * cellEmpty, then moves to boardRefilling. landRefill writes the gems after REFILL_TIME.
     * Each gem starts middle rows higher, where middle is the midpoint of the lowest and
     * first-found gem rows, or rows when that is 0. Example: gems between rows 2 and 8 give middle
     * 5, so the gem for row 1 starts at row -4.
     */
    public void refillBoard(PuzzleGame game) {
        game.boardState = PuzzleGame.boardRefilling;
        game.boardTimer = PuzzleGame.REFILL_TIME;
        int lastRowIndex = game.rows - 1;
        int minRow = 0;
        int maxRow = 0;
        for (int column = 0; column < game.columns; column++) {
            // Columns up to columns / 2 lose their top columns / 2 - column cells to the
            // hexagon's corner. With columns 9, column 1 starts at row 3.
            int rowStart = column > game.columns / 2 ? 0 : (game.columns / 2) - column;
            for (int row = rowStart; row <= lastRowIndex; row++) {
                if (game.boardChars[row][column] < PuzzleGame.cellGemLimit) {
                    if (maxRow < row) maxRow = row;
                    if (minRow == 0) minRow = row;
                }
            }
        }
        int middle = (minRow + maxRow) / 2;
        if (middle == 0) middle = game.rows;
        for (int column = 0; column < game.columns; column++) {
            int rowStart = column > game.columns / 2 ? 0 : (game.columns / 2) - column;
            int lastMid = -1;
            int row = lastRowIndex;
            while (true) {
                if (row < rowStart) {
                    break;
                }
                if (game.boardChars[row][column] == PuzzleGame.cellEmpty) {
                    lastMid = row;
                    break;
                }
                row--;
            }
            if (lastMid > -1) {
                for (int row2 = rowStart; row2 <= lastMid; row2++) {
                    game.appendCell(game.randomGem(), column, row2 - middle, row2);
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
        // At the trainingFourthTurn step, a leftward rotation at trainingCentre skips straight to
        // trainingFinishing, and landRefill then turns that into trainingDone.
        if (game.training && game.trainingStep == PuzzleGame.trainingFourthTurn) {
            crossBonus = game.rotationCentre != game.trainingCentre || game.clockwise;
        } else {
            crossBonus = true;
        }
        if (!crossBonus) {
            game.trainingStep = PuzzleGame.trainingFinishing;
            game.trainingTimer = -16.0f;
        }
        game.animator.clearBreaks();
        game.animator.resetTrailCount();
        if (game.pattern == PuzzleGame.patternTable[PuzzleGame.triangleEntry]) {
            matchData = scanTriangleMatches(game, scoring);
        } else if (game.pattern == PuzzleGame.patternTable[PuzzleGame.clusterEntry]) {
            matchData = scanClusterMatches(game, scoring);
        } else if (game.pattern == PuzzleGame.patternTable[PuzzleGame.ringEntry]) {
            matchData = scanRingMatches(game, scoring);
        } else if (game.pattern == PuzzleGame.patternTable[PuzzleGame.fiveInLineEntry]) {
            matchData = scanFiveInLine(game, scoring);
        } else {
            matchData = game.pattern == PuzzleGame.patternTable[PuzzleGame.sixInLineEntry] ? scanSixInLine(game, scoring) : 0;
        }
        if (matchData > 0) {
            if (game.movesLeft > game.maxMoves) {
                game.movesLeft = game.maxMoves;
            }
            if (scoring) {
                int matchCount = matchData / 65536;
                // Cascade depth (cascadeDepth) picks the sound. With more than one pattern, a
                // second sound two steps higher is added, wrapping after six. Depth 0 with two
                // patterns plays cutSound0 and cutSound2; depth 4 plays cutSound4 and cutSound0.
                if (game.cascadeDepth == 0 || (matchCount > 1 && game.cascadeDepth == 4)) {
                    game.sound.playEffect(game.sound.cutSound0, 1.0f);
                }
                if (game.cascadeDepth == 1 || (matchCount > 1 && game.cascadeDepth >= 5)) {
                    game.sound.playEffect(game.sound.cutSound1, 1.0f);
                }
                if (game.cascadeDepth == 2 || (matchCount > 1 && game.cascadeDepth == 0)) {
                    game.sound.playEffect(game.sound.cutSound2, 1.0f);
                }
                if (game.cascadeDepth == 3 || (matchCount > 1 && game.cascadeDepth == 1)) {
                    game.sound.playEffect(game.sound.cutSound3, 1.0f);
                }
                if (game.cascadeDepth == 4 || (matchCount > 1 && game.cascadeDepth == 2)) {
                    game.sound.playEffect(game.sound.cutSound4, 1.0f);
                }
                if (game.cascadeDepth >= 5 || (matchCount > 1 && game.cascadeDepth == 3)) {
                    game.sound.playEffect(game.sound.cutSound5, 1.0f);
                }
                // Points count patterns, not tiles, and are 0 outside hudMoves. Example: 2 patterns
                // at multiplier 6 add 12 to movesLeft.
                int points = (matchData / 65536) * calcMultiplier(game);
                game.cascadeDepth++;
                if (!game.training) {
                    game.movesLeft += points;
                    if (game.movesLeft > game.maxMoves) {
                        game.movesLeft = game.maxMoves;
                    }
                    game.animator.spawnBurst(matchData % 65536, points, (int) game.cellX(lastColumn), (int) game.cellY(lastColumn, lastRow));
                    game.score += matchData % 65536;
                    // Cleared tiles add up in score. Reaching stageGoal advances gemKinds
                    // and stage and keeps the excess: stageGoal 30 and score 34 leave 4.
                    // Advancing stops once gemKinds reaches 8.
                    if (game.gemKinds < 8 && game.score >= game.stageGoal) {
                        game.gemKinds++;
                        game.stage++;
                        game.movesLeft = game.maxMoves;
                        game.score -= game.stageGoal;
                        int level = game.recordIndex();
                        if ((game.scoreBytes[level * 2] & 0xFF) + (game.scoreBytes[level * 2 + 1] & 0xFF) * 256 < game.stage) {
                            game.scoreBytes[level * 2] = (byte) game.stage;
                            game.scoreBytes[level * 2 + 1] = 0;
                        }
                        game.animator.startLevelUp();
                        game.showStagePalette();
                        game.sound.playEffect(game.sound.winSound, 1.0f);
                        storage.saveOptions(context);
                    }
                }
                // Cleared cells are now cellEmpty, and gravity runs after CLEAR_TIME.
                game.boardState = PuzzleGame.boardClearing;
                game.boardTimer = PuzzleGame.CLEAR_TIME;
            } else {
                // In a non-scoring clear, each column from its top edge down to its lowest
                // cellEmpty is replaced at once, with no fall. boardState is left unchanged, so
                // the next pass checks the new gems.
                int lastRowIndex = game.rows - 1;
                for (int column = 0; column < game.columns; column++) {
                    int rowStart = column > game.columns / 2 ? 0 : (game.columns / 2) - column;
                    int lastMid = -1;
                    int row = lastRowIndex;
                    while (true) {
                        if (row < rowStart) {
                            break;
                        }
                        if (game.boardChars[row][column] == PuzzleGame.cellEmpty) {
                            lastMid = row;
                            break;
                        }
                        row--;
                    }
                    if (lastMid > -1) {
                        for (int row2 = rowStart; row2 <= lastMid; row2++) {
                            game.boardChars[row2][column] = game.randomGem();
                        }
                    }
                }
            }
        } else {
            // The warning plays only on a frame with no match and exactly one unit of movesLeft
            // left.
            if (game.hudMode == PuzzleGame.hudMoves && game.movesLeft == 1 && !game.training) {
                game.sound.playEffect(game.sound.timeSound, 0.5f);
            }
            if (game.hudMode == PuzzleGame.hudMoves && game.movesLeft <= 0 && !game.training) {
                recordProgress(game, storage, context);
            } else if (detectOnly) {
                if (scoring) {
                    tickPatternChange(game);
                }
                refillBoard(game);
            } else {
                game.cascadeDepth = 0;
                game.boardState = PuzzleGame.boardInput;
                if (clearAfter && !game.training) {
                    game.turnsSinceMarked++;
                    // stage must be at least 1 to index markedCellTurns. Example: a table value of
                    // 5 with fieldSize 1 needs 5 - 1 + 3 = 7 turns.
                    if (game.turnsSinceMarked >= PuzzleGame.markedCellTurns[game.stage - 1][game.gameDifficulty] - game.fieldSize + 3) {
                        game.turnsSinceMarked = 0;
                        game.animator.pickRandomCell();
                        game.sound.playEffect(game.sound.catchBirthSound, 1.0f);
                    }
                }
                if (scoring) {
                    advanceTraining(game);
                }
            }
        }
    }

    /**
     * Writes the gems buffered by refillBoard and hands over to boardRescan, which re-scans with
     * scoring on.
     */
    public void landRefill(PuzzleGame game) {
        if (game.bufferCount < 20) {
            game.sound.playEffect(game.sound.groundSound0, 1.0f);
        } else {
            game.sound.playEffect(game.sound.groundSound1, 1.0f);
        }
        for (int i = 0; i < game.bufferCount; i++) {
            game.boardChars[game.bufferToRow[i]][game.bufferColumn[i]] = game.bufferGems[i];
        }
        game.boardState = PuzzleGame.boardRescan;
        game.boardTimer = 0.0f;
        game.resetBuffer();
        if (game.training && (game.trainingStep == PuzzleGame.trainingFourthTurn || game.trainingStep == PuzzleGame.trainingFinishing)) {
            game.trainingStep = PuzzleGame.trainingDone;
            game.trainingTimer = 0.0f;
        }
    }

    /**
     * Compacts each column downward, scanning bottom to top, with cellWall cells acting as
     * floors. A moved gem's source becomes cellEmpty at once, but its destination is only buffered
     * through appendCell and written after FALL_TIME in boardFalling. When nothing moves, the board
     * goes straight to refill.
     */
    public void applyGravity(PuzzleGame game) {
        boolean settled = false;
        int lastRowIndex = game.rows - 1;
        int columns = game.columns;
        game.resetBuffer();
        for (int column = 0; column < columns; column++) {
            int previousRow = lastRowIndex + 1;
            int writeRow = previousRow;
            // previousRow is the next landing row above the current floor. Example: a gem at row
            // 9, a gap at 8, and gems at 7 and 6. Row 9 stays, row 7 lands on 8, and row 6 lands
            // on 7.
            for (int row = lastRowIndex; row >= 0; row--) {
                if (game.boardChars[row][column] == PuzzleGame.cellWall) {
                    previousRow = row;
                    writeRow = row;
                } else if (game.boardChars[row][column] < PuzzleGame.cellGemLimit) {
                    previousRow--;
                    // writeRow is the floor or the last gem that stayed put, so row < writeRow - 1
                    // means a gap lies below. After one gem moves, writeRow is left as is, so
                    // every gem above it moves too.
                    if (row < writeRow - 1) {
                        settled = true;
                        game.appendCell(game.boardChars[row][column], column, row, previousRow);
                        game.boardChars[row][column] = PuzzleGame.cellEmpty;
                    } else {
                        writeRow = row;
                    }
                }
            }
        }
        if (settled) {
            game.boardState = PuzzleGame.boardFalling;
            game.boardTimer = PuzzleGame.FALL_TIME;
        } else {
            refillBoard(game);
        }
    }
}
