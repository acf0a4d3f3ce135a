/*
 * Each test plays one job of the game through a Device, the way a user would. The Device starts
 * Main, lets frames pass so Main's Timer ticks, taps buttons by their rect id, and swipes gems.
 * The test then checks the game's mode, scene or board, the bytes of the options file, or the
 * Device log of started activities and shown dialogs. toMenu waits out the splash and the intro,
 * open taps a button and waits for the screen to change, and startGame walks the new-game screens
 * into play.
 */
package com.garnobex.jewelspuzzle.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import com.garnobex.jewelspuzzle.lite.moregames.MoreGames;

/** One test a job of the game, played from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
	/**
	 * The Device of the running test. It stays null until a test starts one, and close() checks
	 * for that.
	 */
	private Device d;

	/**
	 * Runs after every test, passed or failed, so Main's Timer thread does not go on ticking after
	 * the test ends.
	 */
	@After
	public void close() {
		if (d != null) d.close();
	}

	/**
	 * Read from Main by reflection on each call, so after d.restart() it returns the new
	 * activity's game, not the destroyed one's.
	 */
	private PuzzleGame g() {
		return d.game();
	}

	/**
	 * 110 frames of 50 ms is 5.5 s of clock: splash at 20 frames, intro at 60, menu at 110, as the
	 * first test checks.
	 */
	private void toMenu() {
		d = new Device("us").start();
		d.frames(110);
		assertEquals(PuzzleGame.MODE_MENU, g().mode);
	}

	/**
	 * button is a rect id as rectIds holds it, not a position on screen. The 25 frames (1.25 s)
	 * let the change to the next screen finish before mode is read.
	 */
	private void open(int button, int mode) {
		d.tapRect(button);
		d.frames(25);
		assertEquals(mode, g().mode);
	}

	/** Menu, NEW GAME, no training, the small field, the five-in-line pattern, level 1. */
	private void startGame() {
		toMenu();
		open(1, PuzzleGame.MODE_TRAINING_PROMPT);
		open(1, PuzzleGame.MODE_FIELD_SELECT);
		open(0, PuzzleGame.MODE_PATTERN_SELECT);
		open(4, PuzzleGame.MODE_STAGE_SELECT);
		// Rect 0 on the level screen starts the game; the scene field, not mode, tells that play
		// has begun.
		d.tapRect(0);
		d.frames(30);
		assertEquals(PuzzleGame.scenePlay, g().scene);
	}

	private void backTo(int mode) {
		// back() sends Back down and up and draws one frame; the further 25 frames let the screen
		// change finish.
		d.back();
		d.frames(25);
		assertEquals(mode, g().mode);
	}

	/** CONTINUE in the menu goes back to the game on the same board. */
	private void continueWith(char[][] board) {
		// Precondition: the caller has already come back to the menu, where rect 0 is CONTINUE.
		assertEquals(PuzzleGame.MODE_MENU, g().mode);
		d.tapRect(0);
		d.frames(25);
		assertEquals(PuzzleGame.scenePlay, g().scene);
		// The rows are compared deeply, so every cell must match, marked cells included.
		assertArrayEquals(board, g().boardChars);
	}

	private byte[] optionsFile() throws Exception {
		// The file lives in the app's private files dir. The tests read fixed offsets: byte 2 is
		// sound, byte 3 is block style, and the score records start at byte 6.
		return Files.readAllBytes(new File(d.main.getFilesDir(), "options").toPath());
	}

	@Test
	public void startRunsSplashAndIntroIntoTheMenuWithTheBanner() {
		d = new Device("us").start();
		d.frames(20);
		assertEquals(PuzzleGame.MODE_SPLASH, g().mode);
		d.frames(40);
		assertEquals(PuzzleGame.MODE_INTRO, g().mode);
		// The music has started by the intro.
		assertTrue(g().sound.isMusicPlaying());
		d.frames(50);
		assertEquals(PuzzleGame.MODE_MENU, g().mode);
		// the promotion link and the ad stand-in; outside the EU no consent is asked
		assertEquals(2, g().moreGamesPanel.bannerLayout.getChildCount());
		// Outside the EU the game keeps gdprState 1 without showing a dialog, which the empty log
		// confirms.
		assertEquals(1, g().gdprState);
		assertTrue(d.log.isEmpty());
	}

	@Test
	public void consentIsAskedOnceInTheEuAndItsAnswerKept() {
		// "de" sets both the network and the SIM country, so the consent dialog is asked.
		d = new Device("de").start();
		d.frames(60);
		// The presses and the log walk the dialog. The first text opens the privacy page, then the
		// explanation of personalised ads opens, back returns to the main dialog, and the
		// explanation opens again. Pressing the opt-out answer adds nothing to the log.
		d.press(d.main.getString(R.string.gdpr_text1));
		d.press(d.main.getString(R.string.gdpr_no_see_ads_that));
		d.press(d.main.getString(R.string.gdpr_back));
		d.press(d.main.getString(R.string.gdpr_no_see_ads_that));
		d.press(d.main.getString(R.string.gdpr_i_opted));
		assertEquals(Arrays.asList("dialog: Jewels Puzzle",
				"activity: android.intent.action.VIEW http://developer-blog.example/p/privacy-policy-en.html",
				"dialog: How to turn off personalised ads", "dialog: Jewels Puzzle",
				"dialog: How to turn off personalised ads"), d.log);
		assertEquals(10, g().gdprState);
		// restart() destroys and rebuilds Main. The log still holding five lines after 60 frames
		// shows the stored answer keeps the dialog from being asked again.
		d.restart();
		d.frames(60);
		assertEquals(5, d.log.size());
		assertEquals(10, g().gdprState);
	}

	@Test
	public void newGameGoesThroughSizeDifficultyPatternAndLevel() {
		toMenu();
		open(1, PuzzleGame.MODE_TRAINING_PROMPT);
		open(1, PuzzleGame.MODE_FIELD_SELECT);
		// Rect 11 picks difficulty 1 without leaving the screen, so no frames are waited.
		d.tapRect(11);
		assertEquals(1, g().selectedDifficulty);
		open(2, PuzzleGame.MODE_PATTERN_SELECT);
		open(2, PuzzleGame.MODE_STAGE_SELECT);
		// Rect 1 keeps the level screen; the game that rect 0 then starts is at stage 1.
		open(1, PuzzleGame.MODE_STAGE_SELECT);
		d.tapRect(0);
		d.frames(30);
		assertEquals(PuzzleGame.scenePlay, g().scene);
		assertEquals(PuzzleGame.fieldLarge, g().fieldSize);
		assertEquals(1, g().gameDifficulty);
		assertEquals(2, g().pattern);
		assertEquals(1, g().stage);
	}

	@Test
	public void playingRotatesUntilTheMovesRunOutThenShowsProgressAndTable() throws Exception {
		startGame();
		// Copied because the game changes boardChars in place.
		char[][] before = Device.copy(g().boardChars);
		// Presses the gem at column 3, row 4 and drags 100 px right. 40 frames (2 s) let the turn
		// and any clearing and falling settle.
		d.swipeCell(3, 4, 100);
		d.frames(40);
		assertFalse(Arrays.deepEquals(before, g().boardChars));
		// Ring centres rotated in turn, alternating direction, so moves are spent. 80 tries bound
		// the loop if the round never ends.
		int[][] centres = {{3, 4}, {2, 4}, {4, 3}, {3, 3}, {2, 5}};
		for (int i = 0; i < 80 && g().boardState != PuzzleGame.boardRoundOver; i++) {
			d.swipeCell(centres[i % 5][0], centres[i % 5][1], i % 2 == 0 ? -100 : 100);
			d.frames(40);
		}
		assertEquals(PuzzleGame.boardRoundOver, g().boardState);
		d.frames(10);
		// A tap near the middle moves from the finished board to the progress screen, and a second
		// tap moves on to the score table.
		d.tap(240, 400);
		d.frames(25);
		assertEquals(PuzzleGame.MODE_PROGRESS, g().mode);
		d.tap(240, 400);
		d.frames(25);
		assertEquals(PuzzleGame.MODE_SCORES, g().mode);
		byte[] file = optionsFile();
		// The records in memory must equal the file's bytes from offset 6, two per record, so the
		// round's result was saved.
		assertArrayEquals(g().scoreBytes, Arrays.copyOfRange(file, 6, 6 + PuzzleGame.recordCount * 2));
	}

	@Test
	public void aMarkedGemIsDrawnWhileItsRingTurns() throws Exception {
		startGame();
		// The Timer is stopped and a tick in flight gets 50 ms to end, so the fields set below are
		// not overwritten before the screen is drawn.
		d.close();
		Thread.sleep(50);
		g().boardState = PuzzleGame.boardInput;
		// Adding cellMarked to a kind marks the gem. [2][3] is the cell directly above the centre
		// [3][3], which rotationCentre encodes as row times 256 plus column.
		g().boardChars[2][3] = (char) (1 + PuzzleGame.cellMarked);
		g().rotationCentre = 3 * 256 + 3;
		Bitmap still = d.screen();
		// at the turn's start each gem of the ring still stands on its own cell
		g().rotationTimer = PuzzleGame.ROTATE_TIME;
		assertTrue(still.sameAs(d.screen()));
	}

	@Test
	public void trainingGuidesFourRotationsBackToTheMenu() {
		toMenu();
		// Rect 2 in the menu starts the training; 70 frames let its opening pass.
		d.tapRect(2);
		d.frames(70);
		d.swipeCell(2, 4, 100);
		d.frames(30);
		d.swipeCell(3, 4, -100);
		d.frames(30);
		// The first two swipes leave the training at its first turn. Each of the next guided
		// swipes waits up to 130 frames for its message.
		assertEquals(PuzzleGame.trainingFirstTurn, g().trainingStep);
		d.swipeCell(3, 4, 100);
		d.frames(130);
		d.swipeCell(2, 4, -100);
		d.frames(130);
		d.swipeCell(4, 2, 100);
		d.frames(130);
		d.swipeCell(5, 2, -100);
		d.frames(60);
		assertEquals(PuzzleGame.trainingDone, g().trainingStep);
		d.frames(130);
		assertEquals(PuzzleGame.MODE_MENU, g().mode);
		// The training does not leave a game to continue.
		assertFalse(g().gameInProgress);
	}

	@Test
	public void continueReturnsToTheGameInProgress() {
		startGame();
		char[][] board = Device.copy(g().boardChars);
		// tapBack hits the corner button, shifted down by the banner like every other tap.
		d.tapBack();
		d.frames(25);
		continueWith(board);
	}

	@Test
	public void backGoesOneStepBackOnEveryScreen() {
		startGame();
		backTo(PuzzleGame.MODE_MENU);
		open(3, PuzzleGame.MODE_OPTIONS);
		backTo(PuzzleGame.MODE_MENU);
		// Here menu rect 1 opens the field screen directly, whereas before the first game it
		// opened the training prompt.
		open(1, PuzzleGame.MODE_FIELD_SELECT);
		open(0, PuzzleGame.MODE_PATTERN_SELECT);
		open(4, PuzzleGame.MODE_STAGE_SELECT);
		int[] steps = {PuzzleGame.MODE_PATTERN_SELECT, PuzzleGame.MODE_FIELD_SELECT, PuzzleGame.MODE_MENU};
		for (int mode : steps) backTo(mode);
		open(4, PuzzleGame.MODE_SCORES);
		backTo(PuzzleGame.MODE_MENU);
		// Back on the menu opens the exit screen, and Back there finishes the activity.
		backTo(PuzzleGame.MODE_EXIT_MORE_GAMES);
		d.back();
		assertTrue(d.main.isFinishing());
	}

	@Test
	public void optionsSwitchSoundAndBlocksAndAreSavedOnLeaving() throws Exception {
		toMenu();
		open(3, PuzzleGame.MODE_OPTIONS);
		// Option rects act at once, with no frames: rect 0 turns sound and music off, and rect 1
		// sets block style 2.
		d.tapRect(0);
		assertFalse(g().soundEnabled);
		assertFalse(g().sound.isMusicPlaying());
		d.tapRect(1);
		assertEquals(2, g().blockStyle);
		backTo(PuzzleGame.MODE_MENU);
		// Leaving the options screen writes the file.
		byte[] file = optionsFile();
		assertEquals(0, file[2]);
		assertEquals(2, file[3]);
		open(3, PuzzleGame.MODE_OPTIONS);
		d.tapRect(0);
		assertTrue(g().sound.isMusicPlaying());
	}

	@Test
	public void scoreTableChangesDifficultyAndOpensTheLevelScreen() {
		toMenu();
		open(4, PuzzleGame.MODE_SCORES);
		// Rect 51 picks difficulty 1 on the score table. Rect 4 there opens the level screen for
		// the table's selected field and pattern.
		d.tapRect(51);
		assertEquals(1, g().selectedDifficulty);
		open(4, PuzzleGame.MODE_STAGE_SELECT);
		assertEquals(PuzzleGame.fieldMedium, g().selectedFieldSize);
		assertEquals(2, g().selectedPattern);
	}

	@Test
	public void ratePromptComesOnALaterVisitUntilAnswered() {
		toMenu();
		// Each pause and resume counts as a visit, and toMenu was the first. The prompt comes on
		// the resume that makes visit six.
		for (int visit = 2; visit <= 6; visit++) {
			assertEquals(PuzzleGame.MODE_MENU, g().mode);
			d.pause();
			d.resume();
			d.frames(3);
		}
		assertEquals(PuzzleGame.MODE_RATE, g().mode);
		// Back leaves the prompt unanswered, so it returns on the next visit.
		backTo(PuzzleGame.MODE_MENU);
		d.pause();
		d.resume();
		d.frames(3);
		assertEquals(PuzzleGame.MODE_RATE, g().mode);
		// Answering with rect 0 opens the store page and sets rateCounter to 100, unlike the
		// one-per-visit count.
		d.tapRect(0);
		assertEquals("activity: android.intent.action.VIEW market://details?id=com.example.jewelspuzzle.lite", d.log.get(0));
		assertEquals(100, g().rateCounter);
	}

	@Test
	public void shareOpensTheChooserWithTheGamesText() {
		toMenu();
		// Rect 5 shares: the chooser wraps a SEND intent, and report() prints the inner action and
		// text.
		d.tapRect(5);
		assertEquals("activity: android.intent.action.CHOOSER android.intent.action.SEND Download JEWELS PUZZLE game for Android! "
				+ "https://play.google.com/store/apps/details?id=com.example.jewelspuzzle.lite", d.log.get(0));
	}

	@Test
	public void moreGamesOpensPagesPagesOnAndNeedsTheNetwork() {
		toMenu();
		// Rect 6 opens the promotions screen, fed from the panel's cache.
		open(6, PuzzleGame.MODE_MORE_GAMES);
		MoreGames m = g().moreGamesPanel.cache;
		assertNotNull(m.firstImage);
		d.tapRect(0);
		assertEquals("activity: android.intent.action.VIEW " + m.games.get(m.currentIndex).url, d.log.get(0));
		// Paging on wraps: with three games and secondIndex 2, currentIndex becomes 0.
		int next = (m.secondIndex + 1) % m.games.size();
		d.tapRect(2);
		assertEquals(next, m.currentIndex);
		d.tapRect(3);
		assertEquals("activity: android.intent.action.VIEW market://search?q=pub:Example Studio", d.log.get(1));
		d.network(false);
		d.tapRect(1);
		// frame() runs report(), which is what logs the dialog.
		d.frame();
		assertEquals("dialog: Network Error", d.log.get(2));
	}

	@Test
	public void exitClosesTheGame() {
		toMenu();
		// Rect 7 in the menu finishes the activity without waiting for frames.
		d.tapRect(7);
		assertTrue(d.main.isFinishing());
	}

	@Test
	public void bannerLinkOpensThePromotedGameOrTellsOfTheNetwork() {
		toMenu();
		// y 30 lands on the promotion link in the banner, whose height top() adds to other taps.
		d.tap(240, 30);
		assertEquals("activity: android.intent.action.VIEW " + g().moreGamesPanel.url, d.log.get(0));
		d.network(false);
		d.tap(240, 30);
		d.frame();
		assertEquals("dialog: Network Error", d.log.get(1));
	}

	@Test
	public void pauseInAGameComesBackToTheMenuAndContinues() throws Exception {
		startGame();
		char[][] board = Device.copy(g().boardChars);
		// pause() waits until sounds and the pixel buffer are released; the resume then shows the
		// menu with CONTINUE.
		d.pause();
		d.resume();
		d.frames(3);
		continueWith(board);
		// a pause and a resume before the next tick leave one task ticking
		Timer timer = ReflectionHelpers.getField(d.main, "timer");
		CountDownLatch running = new CountDownLatch(1), hold = new CountDownLatch(1);
		// The held task keeps the Timer thread inside run(), so the pause and the resume both
		// happen between ticks.
		timer.schedule(new TimerTask() {
			public void run() {
				running.countDown();
				try { hold.await(); } catch (InterruptedException e) { }
			}
		}, 0);
		running.await();
		d.controller.pause().resume();
		// purge() counts the cancelled tasks it removes from the queue; one is the task the pause
		// stopped.
		assertEquals(1, timer.purge());
		hold.countDown();
		d.frames(3);
		continueWith(board);
	}

	@Test
	public void restartKeepsOptionsRateCountAndConsent() {
		toMenu();
		open(3, PuzzleGame.MODE_OPTIONS);
		d.tapRect(0);
		d.tapRect(1);
		backTo(PuzzleGame.MODE_MENU);
		d.restart();
		d.frames(110);
		assertFalse(g().soundEnabled);
		assertEquals(2, g().blockStyle);
		// Difficulty 2 and rateCounter 2 come from the file: the restart counted as a second
		// visit.
		assertEquals(2, g().difficulty);
		assertEquals(2, g().rateCounter);
		assertEquals(1, g().gdprState);
	}
}
