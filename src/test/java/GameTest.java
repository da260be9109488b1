/*
 * JUnit tests that boot the game MIDlet in MicroEmulator's headless host, halt its own loop and
 * then step frames and keys by hand, so each test decides exactly when the game advances. The
 * @Before method launches the emulator, waits for the canvas to appear and stops its loop. Helpers
 * build on each other: menu() forces the menu, select() walks the cursor to an item, newGame()
 * waits for stage 4, and match() and clearLevel() give correct answers. Tests also set canvas and
 * game fields directly, then assert on stage numbers, scores, the record store, painted pixels or
 * stderr.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, stops its loop and drives the canvas as
 * the loop and keypad do: updateState() is one frame, keyPressed(code) one key.
 */
public class GameTest
{
	Game game;
	GameCanvas canvas;

	@Before
	public void launch() throws Exception
	{
		// Set before the emulator starts so AWT runs without a display.
		System.setProperty("java.awt.headless","true");
		Headless.main(new String[] {"--appclassloader","system",
			"--propertiesjad","target/test-classes/Symbolize.jad","Game"});
		game = (Game)MIDletBridge.getCurrentMIDlet();
		// Polls up to 500 times at 10 ms, about five seconds, until the display shows the canvas;
		// if it never does, the cast below fails.
		for (int i = 0; i < 500 && !(Display.getDisplay(game).getCurrent() instanceof GameCanvas); i++)
		{
			Thread.sleep(10);
		}
		canvas = (GameCanvas)Display.getDisplay(game).getCurrent();
		// Stopping the loop leaves updateState to the test alone; the sleep gives the loop thread
		// time to stop before any state is touched.
		canvas.stopGame();
		Thread.sleep(100);
		// Sound stays off so the tone player writes nothing; job14 turns it back on itself.
		game.soundOn = false;
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			canvas.updateState();
		}
	}

	void until(int stage)
	{
		// Steps at most 500 frames and stops on the target stage, so a stage that is never reached
		// fails the assert with the stage actually reached.
		for (int i = 0; i < 500 && canvas.gameStage != stage; i++)
		{
			canvas.updateState();
		}
		assertEquals(stage,canvas.gameStage);
	}

	void key(int action)
	{
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	void menu()
	{
		// Forcing the high-scores screen and pressing -21 goes back to the menu from wherever the
		// test is, as job09 shows.
		canvas.screenState = GameCanvas.STATE_HIGH_SCORES;
		canvas.keyPressed(-21);
		frames(1);
	}

	void select(int item)
	{
		menu();
		// Six UP presses pin the cursor on the first item, because it stops at the top; item DOWN
		// presses then reach that index, so select(3) opens the instructions.
		for (int i = 0; i < 6; i++)
		{
			key(Canvas.UP);
		}
		for (int i = 0; i < item; i++)
		{
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		frames(1);
	}

	void newGame()
	{
		select(0);
		until(4);
	}

	// Presses the digit of the slot that holds the next symbol
	void match()
	{
		int c = 0;
		// Finds the slot whose symbol is the next unmatched tile's imageSet; the key is '1' plus
		// the slot. For tileOrder {5,2,7} and imageSet 7, c is 2 and the key is '3'.
		while (canvas.tileOrder[c] != canvas.tiles[canvas.matchedTiles].imageSet)
		{
			c++;
		}
		canvas.keyPressed('1' + c);
	}

	void clearLevel(int stage)
	{
		// Round index 11 is the twelfth and last round of a level, as job05 shows, so matching
		// every tile ends the level; stage 7 follows a normal level and stage 9 follows the last
		// one.
		canvas.roundNumber = 11;
		while (canvas.matchedTiles < canvas.tileCount)
		{
			match();
		}
		until(stage);
	}

	String text()
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < canvas.textLines.size(); i++)
		{
			// Joins the wrapped lines with single spaces so they can be compared with the source
			// strings.
			b.append(i == 0 ? "" : " ").append(canvas.textLines.elementAt(i));
		}
		return b.toString();
	}

	@Test
	public void job01SplashThenMenu()
	{
		assertEquals(GameCanvas.STATE_SPLASH,canvas.screenState);
		int n = 0;
		while (canvas.screenState == GameCanvas.STATE_SPLASH && n < 200)
		{
			frames(1);
			n++;
		}
		// The splash must last between 101 and 131 frames.
		assertTrue("frames " + n,n > 100 && n <= 131);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
	}

	@Test
	public void job01LoopStartsAgainAfterAnError() throws Exception
	{
		newGame();
		canvas.startGame();
		// With no symbols in play, dealing a round throws in the loop
		canvas.activeTiles = 0;
		canvas.gameStage = 3;
		canvas.screenState = GameCanvas.STATE_GAME;
		Thread.sleep(300);
		// The error sends the loop back to the splash. Stage 1 is then reset and the loop is
		// checked to have moved it on to 2, which shows it ran again.
		assertEquals(GameCanvas.STATE_SPLASH,canvas.screenState);
		canvas.gameStage = 1;
		canvas.screenState = GameCanvas.STATE_GAME;
		Thread.sleep(300);
		canvas.stopGame();
		assertEquals(2,canvas.gameStage);
	}

	@Test
	public void job02MenuCursorStopsAtBothEnds()
	{
		menu();
		// Nine DOWN presses overshoot the six items, so one UP lands on item 4, About. Below, UP
		// then DOWN lands on item 1, and -20 switches it from Normal to Expert.
		for (int i = 0; i < 9; i++)
		{
			key(Canvas.DOWN);
		}
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals(GameCanvas.STATE_ABOUT,canvas.screenState);
		menu();
		for (int i = 0; i < 9; i++)
		{
			key(Canvas.UP);
		}
		key(Canvas.DOWN);
		canvas.keyPressed(-20);
		assertEquals(GameCanvas.DIFFICULTY_EXPERT,canvas.difficulty);
	}

	@Test
	public void job03MatchAndRoundClear()
	{
		newGame();
		assertEquals(3,canvas.tileCount);
		match();
		assertEquals(1,canvas.score);
		assertEquals(Animator.MATCHED,canvas.tiles[0].state);
		frames(1);
		assertEquals(Animator.FINISHED,canvas.tiles[0].state);
		match();
		match();
		frames(2);
		// Each of the three matches scores one point, and clearing the round adds one more.
		assertEquals(3 + 1,canvas.score);
		assertEquals(1,canvas.roundNumber);
		until(4);
		assertEquals(0,canvas.matchedTiles);
	}

	@Test
	public void job04WrongKeyDealsTheRoundAgain()
	{
		newGame();
		match();
		// '0' matches no slot, because slot keys start at '1', so stage 5 flashes the expected
		// tile and the same round is dealt again.
		canvas.keyPressed('0');
		assertEquals(5,canvas.gameStage);
		frames(1);
		assertEquals(Animator.FLASHING,canvas.tiles[1].state);
		assertEquals(Animator.FINISHED,canvas.tiles[0].state);
		until(4);
		assertEquals(1,canvas.score);
		assertEquals(0,canvas.roundNumber);
		assertEquals(3,canvas.tileCount);
		assertEquals(0,canvas.matchedTiles);
	}

	@Test
	public void job05TwelveRoundsThenBonusAndNextLevel()
	{
		newGame();
		// The tile count grows by one every two rounds, from 3 to 8.
		int sizes[] = {3,3,4,4,5,5,6,6,7,7,8,8};
		for (int r = 0; r < 12; r++)
		{
			until(4);
			assertEquals(sizes[r],canvas.tileCount);
			while (canvas.matchedTiles < canvas.tileCount)
			{
				match();
			}
			frames(1);
		}
		canvas.timeLeft = 5000;
		int score = canvas.score;
		until(7);
		// With 5000 left, the level bonus is asserted as 1 + 5 * (1 + 1), which is 11 points.
		assertEquals(score + 1 + 5 * (1 + 1),canvas.score);
		canvas.keyPressed(-20);
		until(4);
		assertEquals(2,canvas.level);
		assertEquals(4,canvas.activeTiles);
	}

	@Test
	public void job05QuitAfterLevelClearKeepsOnlyABetterScore()
	{
		// A stored 500 beats the new game's score, so quitting keeps it; the second game is pushed
		// to 600, so its score replaces the stored one.
		game.setScore(GameCanvas.DIFFICULTY_NORMAL,500);
		newGame();
		clearLevel(7);
		canvas.keyPressed(-21);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
		assertEquals(500,game.getScore(GameCanvas.DIFFICULTY_NORMAL));
		newGame();
		canvas.score = 600;
		clearLevel(7);
		canvas.keyPressed(-21);
		assertEquals(canvas.score,game.getScore(GameCanvas.DIFFICULTY_NORMAL));
	}

	@Test
	public void job06TimeUpSavesOnlyABetterScore()
	{
		newGame();
		match();
		// Moving the start 61 seconds back makes time run out within two frames. Score 1 beats the
		// empty record, so it is saved. A restart then quits at score 0 and leaves the record at
		// 1.
		canvas.startTime -= 61000;
		frames(2);
		assertEquals(8,canvas.gameStage);
		assertTrue(canvas.newHighScore);
		assertEquals(1,game.getScore(GameCanvas.DIFFICULTY_NORMAL));
		canvas.keyPressed(-20);
		until(4);
		assertEquals(1,canvas.level);
		assertEquals(0,canvas.score);
		canvas.keyPressed(-21);
		frames(1);
		assertEquals(8,canvas.gameStage);
		assertTrue(!canvas.newHighScore);
		assertEquals(1,game.getScore(GameCanvas.DIFFICULTY_NORMAL));
		canvas.keyPressed(-21);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
	}

	@Test
	public void job07ShuffleAtLevel8AndEndAfterLevel14()
	{
		newGame();
		canvas.level = 7;
		clearLevel(7);
		int order[] = (int[])canvas.tileOrder.clone();
		Arrays.sort(order);
		// After level 7, tileOrder is a permutation of the nine slots 0 to 8, and level 8 starts
		// with 3 active tiles again.
		assertTrue(Arrays.equals(new int[] {0,1,2,3,4,5,6,7,8},order));
		canvas.keyPressed(-20);
		until(4);
		assertEquals(3,canvas.activeTiles);
		canvas.level = 14;
		clearLevel(9);
		frames(1);
		assertEquals(canvas.score,game.getScore(GameCanvas.DIFFICULTY_NORMAL));
		canvas.keyPressed(-21);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
	}

	@Test
	public void job08And13ModeScoresAndSoundAreSaved() throws Exception
	{
		int modes[] = {GameCanvas.DIFFICULTY_EXPERT,GameCanvas.DIFFICULTY_EASY,GameCanvas.DIFFICULTY_NORMAL,
			GameCanvas.DIFFICULTY_EXPERT};
		game.setScore(0,42);
		for (int i = 0; i < modes.length; i++)
		{
			// Each pick of item 1 moves difficulty to the next value in modes.
			select(1);
			assertEquals(modes[i],canvas.difficulty);
		}
		game.easyScore = 0;
		game.soundOn = true;
		canvas.difficulty = 0;
		// The in-memory values were changed on purpose, so these asserts only pass if loadScores
		// reads them from the store; mode 7 has no score and gives 0.
		game.loadScores();
		assertEquals(42,game.getScore(0));
		assertEquals(0,game.getScore(7));
		assertTrue(!game.soundOn);
		assertEquals(GameCanvas.DIFFICULTY_EXPERT,canvas.difficulty);

		RecordStore store = RecordStore.openRecordStore("SYMB",false);
		// A record that is not valid data makes loadScores fall back to score 0, Normal and sound
		// on.
		store.setRecord(1,"x\n".getBytes(),0,2);
		store.closeRecordStore();
		game.loadScores();
		assertEquals(0,game.getScore(0));
		assertEquals(GameCanvas.DIFFICULTY_NORMAL,canvas.difficulty);
		assertTrue(game.soundOn);

		game.setScore(0,42);
		store = RecordStore.openRecordStore("SYMB",false);
		// An extra empty record also makes the load return 0 for the easy score.
		store.addRecord(new byte[0],0,0);
		store.closeRecordStore();
		game.loadScores();
		assertEquals(0,game.getScore(0));
	}

	@Test
	public void job09HighScores()
	{
		game.setScore(0,7);
		game.setScore(2,9);
		select(2);
		assertEquals("Easy: 7  Normal: 0  Expert: 9",text());
		canvas.keyPressed(-21);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
	}

	@Test
	public void job10InstructionsWrapAndScroll()
	{
		select(3);
		assertEquals(GameCanvas.STATE_INSTRUCTIONS,canvas.screenState);
		assertEquals(UiText.instructionsBody,text());
		for (int i = 0; i < canvas.textLines.size(); i++)
		{
			// Every wrapped line must fit within 67 pixels.
			assertTrue(canvas.baseFont.stringWidth((String)canvas.textLines.elementAt(i)) <= 67);
		}
		assertEquals("down",arrows());
		for (int i = 0; i < 40; i++)
		{
			key(Canvas.DOWN);
		}
		assertEquals("up",arrows());
		key(Canvas.UP);
		assertEquals("up down",arrows());
		for (int i = 0; i < 40; i++)
		{
			key(Canvas.UP);
		}
		key(Canvas.DOWN);
		assertEquals("up down",arrows());
	}

	// Which scroll arrows paintInfo draws (the arrow images are white)
	String arrows()
	{
		// Paints a 120 by 160 screen and samples pixels (91,42) and (91,129); white at a sample
		// point means that arrow is drawn.
		Image screen = Image.createImage(120,160);
		canvas.paint(screen.getGraphics());
		int rgb[] = new int[2];
		screen.getRGB(rgb,0,1,91,42,1,1);
		screen.getRGB(rgb,1,1,91,129,1,1);
		return ((rgb[0] & 0xFFFFFF) == 0xFFFFFF ? "up" : "")
			+ ((rgb[0] & rgb[1] & 0xFFFFFF) == 0xFFFFFF ? " " : "")
			+ ((rgb[1] & 0xFFFFFF) == 0xFFFFFF ? "down" : "");
	}

	@Test
	public void job10WrapTextCutsAWordWiderThanTheWidth()
	{
		String word = "Symbolizesymbolizesymbolize";
		// A 30-pixel width forces the long word to be cut; with spaces removed, the lines must
		// rebuild the input.
		canvas.wrapText("a " + word + " b",canvas.baseFont,30,true);
		assertTrue(canvas.textLines.size() > 3);
		for (int i = 0; i < canvas.textLines.size(); i++)
		{
			assertTrue(canvas.baseFont.stringWidth((String)canvas.textLines.elementAt(i)) <= 30);
		}
		assertEquals("a" + word + "b",text().replace(" ",""));
	}

	@Test
	public void job11AboutShowsVersionAndNote()
	{
		select(4);
		assertEquals(GameCanvas.STATE_ABOUT,canvas.screenState);
		// Spaces are removed because wrapping changes where they fall.
		assertEquals(("Symbolize (1.0.0) " + UiText.copyrightText + UiText.usageText).replace(" ",""),
			text().replace(" ",""));
		canvas.keyPressed(-21);
		assertEquals(GameCanvas.STATE_MENU,canvas.screenState);
	}

	@Test
	public void job12QuitEndsTheMIDlet()
	{
		select(5);
		// Quit ends the MIDlet, so the bridge no longer returns it.
		assertNotSame(game,MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job14SoundPlaysOnlyWhileSoundIsOn()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stderr is captured: with sound off, playSound writes nothing, and with sound on, the
		// emulator's error shows it tried to play.
		System.setErr(new PrintStream(out));
		try
		{
			canvas.playSound(10);
			assertEquals(0,out.size());
			game.soundOn = true;
			canvas.playSound(10);
		}
		finally
		{
			System.setErr(err);
		}
		// Without a sound card MicroEmulator's tone player reports the missing audio line
		assertTrue(out.toString().contains("SourceDataLine"));
	}
}
