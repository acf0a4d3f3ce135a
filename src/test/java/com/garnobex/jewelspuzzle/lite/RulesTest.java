/*
 * The tests call the game's parts directly on the objects Main built, with Main's Timer stopped so
 * no tick changes state between steps. board() fills the small field with three kinds so that no
 * neighbours match, and plant() writes a shape of a fourth kind, X, into it. resolveMatches,
 * update and the storage calls then run one step at a time, and the board, score, moves, records
 * and options are read back. Touch input is faked by filling a Callback's fields and calling
 * update for down, move and up.
 */
package com.garnobex.jewelspuzzle.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import java.io.FileOutputStream;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGames;

/** The rules the jobs rest on, run on the objects Main builds, with Main's Timer stopped. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * board() uses kinds 0 to 2 only, so only planted cells can form a match.
	 */
	private static final char X = 3;
	private Device d;
	private PuzzleGame g;
	private GameStorage storage;
	private MatchFinder finder;
	private GameLogic logic;
	private SoundManager sound;
	private final Callback touch = new Callback();

	@Before
	public void setUp() throws Exception {
		d = new Device("us").start();
		// A tick still running gets 50 ms to finish before the test takes over the fields.
		d.close();
		Thread.sleep(50);
		g = d.game();
		storage = ReflectionHelpers.getField(d.main, "storage");
		finder = ReflectionHelpers.getField(d.main, "matchFinder");
		logic = ReflectionHelpers.getField(d.main, "gameLogic");
		sound = ReflectionHelpers.getField(d.main, "soundManager");
		sound.createSoundPool();
	}

	@After
	public void restoreTimeZone() {
		// european() changes the JVM's default zone; null restores the system default for the next
		// test.
		TimeZone.setDefault(null);
	}

	/** The small field filled so that no two neighbours share a kind. */
	private void board(int pattern) {
		g.fieldSize = PuzzleGame.fieldSmall;
		g.pattern = pattern;
		// Sizes boardChars for the small field before it is filled.
		storage.setBoardSize();
		for (int r = 0; r < 8; r++) {
			// Cells with r + c from 3 to 10 are playable and the corners are walls. The kind is
			// (2c + r) mod 3: row 4 column 3 gives 1, column 4 gives 0, and row 5 column 3 gives
			// 2. A step along a row changes the kind by 2 and a step down a column by 1, never by
			// 0.
			for (int c = 0; c < 7; c++) g.boardChars[r][c] = r + c >= 3 && r + c <= 10 ? (char) ((2 * c + r) % 3) : PuzzleGame.cellWall;
		}
		g.boardState = PuzzleGame.boardInput;
		g.gemKinds = 3;
		g.stage = 1;
		g.score = 0;
		g.stageGoal = PuzzleGame.gemsPerStage;
		// Two moves left, so one turn still leaves moves and endRound can set them to 0.
		g.movesLeft = 2;
		g.maxMoves = 30;
		g.inputEnabled = true;
		// Cancels any marking left from a previous step or from Main's own run.
		g.animator.cancelMarking();
	}

	private void plant(int[][] cells) {
		for (int[] rc : cells) g.boardChars[rc[0]][rc[1]] = X;
	}

	private int cleared() {
		// The board() fill has no holes, so the count is the number of cells a match cleared.
		int n = 0;
		for (char[] row : g.boardChars) for (char c : row) if (c == PuzzleGame.cellEmpty) n++;
		return n;
	}

	private void resolve() {
		// The last two flags stay false here; the pattern-change and marking checks pass them
		// true.
		finder.resolveMatches(g, storage, d.main, true, false, false);
	}

	@Test
	public void eachPatternClearsItsShapeAndNothingShorter() {
		// Each pattern with its shape: pattern 4 is five in row 4 from columns 1 to 5, and pattern
		// 3 is six from columns 0 to 5. The second half of each pass plants all but the last cell,
		// which must clear nothing.
		int[] patterns = {4, 3, 0, 1, 2};
		int[][][] shapes = {
				{{4, 1}, {4, 2}, {4, 3}, {4, 4}, {4, 5}},
				{{4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {4, 5}},
				{{2, 2}, {3, 2}, {4, 2}, {2, 3}, {2, 4}, {3, 3}},
				{{3, 3}, {5, 3}, {4, 2}, {4, 4}, {5, 2}, {3, 4}},
				{{4, 3}, {3, 3}, {5, 3}, {4, 2}, {4, 4}, {5, 2}}};
		for (int i = 0; i < patterns.length; i++) {
			board(patterns[i]);
			plant(shapes[i]);
			resolve();
			assertEquals("pattern " + patterns[i], shapes[i].length, cleared());
			assertEquals(PuzzleGame.boardClearing, g.boardState);
			board(patterns[i]);
			plant(java.util.Arrays.copyOf(shapes[i], shapes[i].length - 1));
			resolve();
			assertEquals("pattern " + patterns[i] + " one short", 0, cleared());
		}
	}

	@Test
	public void aMatchClearsItsWholeRegionAndAMarkedCellGivesMoves() {
		board(4);
		// Five X cells touch, and the marked X at [4][5] joins them as one region of six.
		plant(new int[][] {{4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 2}});
		g.boardChars[4][5] = (char) (X + PuzzleGame.cellMarked);
		resolve();
		assertEquals(6, cleared());
		assertEquals(6, g.score);
		assertEquals(1, g.animator.breakCount);
		// 2 moves, markedCellMoves for the marked cell, 6 for the pattern at the first level of the
		// small field
		assertEquals(2 + PuzzleGame.markedCellMoves + 6, g.movesLeft);
	}

	private void press(int column, int row, int dx, float lastDelta) {
		// The same point Device.swipeCell presses, minus the banner, since touch is fed to update
		// directly.
		float x = g.cellX(column) + g.cellWidth * g.cellSize / 8f, y = g.cellY(column, row) + g.cellHeight * g.cellSize / 8f;
		touch.startX = touch.lastX = x;
		touch.startY = touch.lastY = y;
		touch.lastAction = Callback.TOUCH_UP;
		touch.action = Callback.TOUCH_DOWN;
		// The down and move steps advance no time, and the release advances lastDelta ms.
		g.frameTime = 0;
		finder.update(d.main, g, touch, storage, sound);
		touch.lastAction = touch.action;
		touch.action = Callback.TOUCH_MOVE;
		touch.lastX = x + dx;
		finder.update(d.main, g, touch, storage, sound);
		touch.lastAction = touch.action;
		touch.action = Callback.TOUCH_UP;
		g.frameTime = lastDelta;
		finder.update(d.main, g, touch, storage, sound);
	}

	@Test
	public void swipesRotateTheRingBothWaysForOneMove() {
		// The six cells around [4][3], the centre for column 3 row 4, in ring order. For dir 1,
		// cell i gets the gem of cell i-1, so [3][3] gets the gem of [4][2]. For -1 it gets the
		// gem of cell i+1. The centre stays put.
		int[][] ring = {{3, 3}, {3, 4}, {4, 4}, {5, 3}, {5, 2}, {4, 2}};
		for (int dir : new int[] {1, -1}) {
			board(4);
			char[][] before = Device.copy(g.boardChars);
			// With 10 ms on the release the turned ring is already on the board when press()
			// returns.
			press(3, 4, 40 * dir, 10);
			assertEquals(1, g.movesLeft);
			for (int i = 0; i < 6; i++) {
				int[] from = ring[(i + 6 - dir) % 6], to = ring[i];
				assertEquals(before[from[0]][from[1]], g.boardChars[to[0]][to[1]]);
			}
			assertEquals(before[4][3], g.boardChars[4][3]);
		}
	}

	@Test
	public void aRefusedRotationCostsNothingAndShakesMarkedNeighbours() {
		board(4);
		// With a marked cell in the ring the turn is refused: board and moves stay the same, and
		// the marked cell is hit.
		g.boardChars[3][3] += PuzzleGame.cellMarked;
		char[][] before = Device.copy(g.boardChars);
		press(3, 4, 40, 0);
		assertArrayEquals(before, g.boardChars);
		assertEquals(2, g.movesLeft);
		assertTrue(g.animator.isHit(3, 3));
		assertEquals(1, g.animator.hitCount);
		// Column 3, row 0 lies on the top edge; its turn is refused as well.
		press(3, 0, -40, 0);
		assertArrayEquals(before, g.boardChars);
		assertEquals(2, g.movesLeft);
	}

	@Test
	public void gemsFallIntoHolesAndTheTopIsRefilled() {
		board(4);
		char above = g.boardChars[4][3];
		// The gem above falls into the hole after one 20 ms update, leaving [0][3] empty until a
		// later update refills it. 40 updates bound the loop.
		g.boardChars[5][3] = PuzzleGame.cellEmpty;
		finder.applyGravity(g);
		assertEquals(PuzzleGame.boardFalling, g.boardState);
		g.frameTime = 20;
		finder.update(d.main, g, touch, storage, sound);
		assertEquals(above, g.boardChars[5][3]);
		assertEquals(PuzzleGame.cellEmpty, g.boardChars[0][3]);
		for (int i = 0; i < 40 && g.boardState != PuzzleGame.boardInput; i++) finder.update(d.main, g, touch, storage, sound);
		assertEquals(PuzzleGame.boardInput, g.boardState);
		assertEquals(0, cleared());
	}

	@Test
	public void markedCellsAppearEveryFewTurnsAndTheRandomPatternChanges() {
		board(4);
		g.gameDifficulty = PuzzleGame.difficultyEasy;
		// Derived from the easy table's first entry and the field size, so that this resolve
		// starts a marking.
		g.turnsSinceMarked = PuzzleGame.markedCellTurns[0][0] - g.fieldSize + 2;
		finder.resolveMatches(g, storage, d.main, true, false, true);
		// markingCell encodes row times 256 plus column; it is negative when no marking runs.
		int cell = g.animator.markingCell;
		assertTrue(cell >= 0);
		g.frameTime = ParticleSystem.MARKING_TIME;
		finder.update(d.main, g, touch, storage, sound);
		assertTrue(g.boardChars[cell / 256][cell % 256] >= PuzzleGame.cellMarked);
		board(4);
		g.randomPattern = true;
		// One turn left, so the resolve with the pattern flag changes the pattern and starts its
		// glow.
		g.turnsToPatternChange = 1;
		finder.resolveMatches(g, storage, d.main, true, true, false);
		assertTrue(g.pattern != 4);
		assertTrue(g.animator.patternGlow > 0);
	}

	@Test
	public void enoughClearedGemsRaiseTheLevelAndTheRecord() throws Exception {
		board(4);
		plant(new int[][] {{4, 1}, {4, 2}, {4, 3}, {4, 4}, {4, 5}});
		// Four short of gemsPerStage; clearing five gives gemsPerStage plus 1, so the level rises
		// with 1 left over.
		g.score = PuzzleGame.gemsPerStage - 4;
		resolve();
		assertEquals(2, g.stage);
		assertEquals(4, g.gemKinds);
		assertEquals(1, g.score);
		assertEquals(1, g.paletteIndex);
		assertEquals(ParticleSystem.LEVEL_UP_TIME, g.animator.levelUpTimer, 0);
		// Byte 6 is the low byte of the first record: level 2 with score 0.
		assertEquals(2, d.main.openFileInput("options").readAllBytes()[6]);
	}

	private void endRound(int stage, int moves, int best) {
		board(4);
		g.movesLeft = 0;
		g.stage = stage;
		// The record value is level plus score: level 3 with 0 gives 3, and level 6 with 50 gives
		// 56.
		g.score = moves;
		g.bestRecord = best;
		resolve();
	}

	@Test
	public void theRoundEndsWithoutMovesAndKeepsTheBestRecord() {
		endRound(3, 0, 0);
		assertEquals(PuzzleGame.boardRoundOver, g.boardState);
		assertEquals(3, g.scoreBytes[0]);
		endRound(6, 50, 20);
		assertEquals(777, g.stageGoal);
		assertEquals(56, g.scoreBytes[0]);
		// 6 plus 10 is 16, below the kept 56, so the record stays.
		endRound(6, 10, 56);
		assertEquals(0, g.stageGoal);
		assertEquals(56, g.scoreBytes[0]);
	}

	/** A record is two unsigned bytes, low first: 200 is level 6 with score 194, bytes 4 and 1 are 260. */
	@Test
	public void highRecordsOpenEveryLevelAndStandAgainstLowerScores() {
		// Two stored records are tried: 200, and 260 from bytes 4 and 1. selectedRecordIndex picks
		// the slot for the selected field, pattern and difficulty.
		for (int[] bytes : new int[][] {{200, 0}, {4, 1}}) {
			g.fieldSize = PuzzleGame.fieldMedium;
			g.selectedFieldSize = PuzzleGame.fieldSmall;
			g.selectedPattern = 4;
			g.selectedDifficulty = g.gameDifficulty;
			int i = g.selectedRecordIndex();
			g.scoreBytes[i * 2] = (byte) bytes[0];
			g.scoreBytes[i * 2 + 1] = (byte) bytes[1];
			byte[] records = g.scoreBytes.clone();
			// One update in the negated level-screen mode sets selectedStage from the stored
			// record.
			g.mode = -PuzzleGame.MODE_STAGE_SELECT;
			// the last round's screen change has faded out
			g.slideState = PuzzleGame.slideNone;
			g.nextMode = 0;
			logic.update(d.main, g, touch, storage, sound);
			assertEquals(6, g.selectedStage);
			// Rect 5's centre, converted from sixths of a cell to pixels, with no banner offset.
			touch.startX = touch.lastX = g.rectList[5].exactCenterX() * g.cellSize / 6;
			touch.startY = touch.lastY = g.rectList[5].exactCenterY() * g.cellSize / 6;
			touch.lastAction = Callback.TOUCH_DOWN;
			touch.action = Callback.TOUCH_UP;
			logic.update(d.main, g, touch, storage, sound);
			assertEquals(PuzzleGame.MODE_NEW_GAME, g.nextMode);
			g.mode = PuzzleGame.MODE_NEW_GAME;
			// Starts the new game; the board is then rebuilt so the round's outcome is controlled.
			logic.update(d.main, g, touch, storage, sound);
			board(4);
			g.movesLeft = 0;
			g.stage = 6;
			g.score = 100;
			// 6 plus 100 is 106, below both records, so nothing is written.
			resolve();
			assertArrayEquals(records, g.scoreBytes);
			endRound(3, 0, 0);
			assertArrayEquals(records, g.scoreBytes);
			board(4);
			plant(new int[][] {{4, 1}, {4, 2}, {4, 3}, {4, 4}, {4, 5}});
			g.stage = 5;
			g.score = PuzzleGame.gemsPerStage - 4;
			resolve();
			assertEquals(6, g.stage);
			assertArrayEquals(records, g.scoreBytes);
		}
	}

	@Test
	public void theTrainingAfterALevelSixGameLeavesTheRecords() {
		g.stage = 6;
		// 6 plus 194 is 200. Starting the training and returning to the menu must not turn that
		// into a record.
		g.score = 194;
		byte[] records = g.scoreBytes.clone();
		g.mode = PuzzleGame.MODE_START_TRAINING;
		logic.update(d.main, g, touch, storage, sound);
		g.mode = -PuzzleGame.MODE_MENU;
		logic.update(d.main, g, touch, storage, sound);
		assertArrayEquals(records, g.scoreBytes);
	}

	@Test
	public void optionsFileRoundTripsAndAnUnknownFormatGivesDefaults() throws Exception {
		g.offerTraining = false;
		g.soundEnabled = false;
		g.blockStyle = 2;
		g.rateCounter = 7;
		g.scoreBytes[5] = 9;
		g.gdprState = 10;
		g.moreGamesPanel.enabled = false;
		storage.saveOptions(d.main);
		// Zeroed after saving, so the 9 read back must come from the file.
		g.scoreBytes[5] = 0;
		storage.loadOptions(d.main);
		assertFalse(g.offerTraining);
		assertFalse(g.soundEnabled);
		assertEquals(2, g.blockStyle);
		assertEquals(7, g.rateCounter);
		assertEquals(9, g.scoreBytes[5]);
		assertEquals(10, g.gdprState);
		assertFalse(g.moreGamesPanel.enabled);
		try (FileOutputStream out = d.main.openFileOutput("options", Context.MODE_PRIVATE)) {
			// loadOptions does not accept these four bytes, so it falls back to defaults: training
			// offered, block style 1, consent state 0.
			out.write(new byte[] {2, 0, 0, 2});
		}
		storage.loadOptions(d.main);
		assertTrue(g.offerTraining);
		assertEquals(1, g.blockStyle);
		assertEquals(0, g.gdprState);
	}

	/**
	 * Returns true when showConsentPrompt leaves gdprState at 0, the case in which the prompt is
	 * asked; outside the EU the state changes, as the first job test shows with 1.
	 */
	private boolean european(String sim, String locale, String zone) {
		TelephonyManager tm = (TelephonyManager) d.main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso(sim);
		shadowOf(tm).setSimCountryIso(sim);
		RuntimeEnvironment.setQualifiers("+" + locale);
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		g.gdprState = 0;
		GdprConsent.showConsentPrompt(d.main, g);
		return g.gdprState == 0;
	}

	@Test
	public void consentCountryComesFromNetworkSimLocaleOrTimeZone() {
		// A network or SIM country decides first: fr asks even with a US locale, and us does not
		// ask even with a German locale. With no country the locale decides, then the time zone:
		// Berlin asks and Moscow does not.
		assertTrue(european("fr", "en-rUS", "America/New_York"));
		assertFalse(european("us", "de-rDE", "Europe/Berlin"));
		assertTrue(european("", "de-rDE", "America/New_York"));
		assertTrue(european("", "en-rUS", "Europe/Berlin"));
		assertFalse(european("", "en-rUS", "Europe/Moscow"));
	}

	@Test
	public void promotionListSkipsThisGameAndSplitsLongTitles() {
		MoreGames m = g.moreGamesPanel.cache;
		// The entry carrying this game's id is dropped, so the size stays at three.
		assertEquals(3, m.games.size());
		MoreGames.GameEntry self = m.new GameEntry();
		self.id = "jewels puzzle";
		m.games.add(self);
		assertEquals(3, m.games.size());
		String[][] titles = {
				{"Marble Lines", "Marble Lines", ""},
				{"Supercalifragilistic", "Supercalifragilistic", ""},
				{"Wonderful Adventures", "Wonderful", "Adventures"},
				{"Color Blocks Deluxe", "Color Blocks", "Deluxe"},
				{"Extraordinary Big Trip", "Extraordinary", "Big Trip"},
				{"Extraordinarily Fantastical Voyage", "Extraordinarily", "Fantastical"}};
		for (String[] t : titles) {
			MoreGames.GameEntry e = m.new GameEntry();
			e.name = t[0];
			e.splitTitle();
			assertEquals(t[1], e.titleLine1);
			assertEquals(t[2], e.titleLine2);
		}
		MoreGames.GameEntry e = m.new GameEntry();
		e.name = "MATCH OF gems";
		e.prepareName();
		// Each word is title-cased, whatever case it came in.
		assertEquals("Match of Gems", e.displayName);
	}

	@Test
	public void touchesReachTheGameOncePerTick() {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0);
		MotionEvent move1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 300, 0);
		MotionEvent move2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 300, 0);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 300, 0);
		Callback t = d.touch();
		d.main.dispatchTouchEvent(down);
		t.poll();
		assertEquals(Callback.TOUCH_DOWN, t.action);
		d.main.dispatchTouchEvent(move1);
		d.main.dispatchTouchEvent(move2);
		t.poll();
		assertEquals(Callback.TOUCH_MOVE, t.action);
		// lastX stays at 40, not 90: only the first move between two polls reaches the state, and
		// startX keeps the down's 10.
		assertEquals(40, t.lastX, 0);
		assertEquals(10, t.startX, 0);
		d.main.dispatchTouchEvent(up);
		t.poll();
		assertEquals(Callback.TOUCH_UP, t.action);
		assertEquals(Callback.TOUCH_MOVE, t.lastAction);
		t.poll();
		// The release shows as action for one tick and as lastAction on the next.
		assertEquals(Callback.TOUCH_UP, t.lastAction);
		t.backKey = true;
		t.poll();
		assertTrue(t.backPressed);
		t.poll();
		assertFalse(t.backPressed);
	}

	@Test
	public void layoutScalesCellsToTheShorterSideAndSortsAspectRatios() {
		// Width, height, expected cellSize and layout kind. The size follows the shorter side but
		// not in proportion: 480 gives 6, 1080 gives 10, and 1440 gives 15. 800x480 gets the same
		// size as 480x800.
		int[][] cases = {{480, 800, 6, PuzzleGame.layoutTall}, {720, 1280, 9, PuzzleGame.layoutTaller},
				{1080, 1920, 10, PuzzleGame.layoutTaller}, {1440, 2560, 15, PuzzleGame.layoutTaller},
				{800, 480, 6, PuzzleGame.layoutShort}, {1200, 1800, 12, PuzzleGame.layoutMedium}, {3200, 4000, 20, PuzzleGame.layoutShort}};
		for (int[] c : cases) {
			// Cleared so that computeLayout works out the layout again for each size.
			g.layoutDone = false;
			g.computeLayout(d.main, c[0], c[1]);
			assertEquals(c[0] + "x" + c[1], c[2], g.cellSize);
			assertEquals(c[0] + "x" + c[1], c[3], g.layoutKind);
		}
	}
}
