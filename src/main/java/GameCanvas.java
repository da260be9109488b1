/*
 * Draws a fixed 120x160 layout for a memory game with a splash screen, a menu, three scrolling
 * text screens and the game itself, chosen by screenState. The thread started by startGame runs
 * updateState and then repaint about 20 times a second, while keyPressed changes the same fields
 * from the event thread. stateTimer is a frame countdown that every screen and game stage reuses
 * with its own meaning. In play, a row of up to eight Animator tiles shows a random sequence of
 * types taken from a 3x3 grid, and the player presses digit keys 1 to 9 for the matching grid
 * cells in order. Twelve rounds clear a level, passing level 14 ends the game, and one clock runs
 * across all the rounds of a level.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class GameCanvas extends Canvas implements Runnable
{
	private Display display = null;

	private Game game = null;

	/**
	 * The game thread is shared by all instances; run keeps looping only while this field still
	 * holds its own thread, so replacing it or setting it to null ends the loop.
	 */
	private static volatile Thread gameThread = null;

	private boolean ready = false;

	Font baseFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	Font scoreFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	Font buttonFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	public static final byte STATE_SPLASH = 0;
	public static final byte STATE_MENU = 1;
	public static final byte STATE_HIGH_SCORES = 2;
	public static final byte STATE_INSTRUCTIONS = 3;
	public static final byte STATE_ABOUT = 4;
	public static final byte STATE_GAME = 5;

	/**
	 * Frame counter read by both the update and paint methods; 130 covers the splash, 10 asks a
	 * menu or info screen to set itself up, and the game stages use their own ranges.
	 */
	private int stateTimer = 130;

	int slideX = 0;
	int slideY = 0;

	Image gameBackground = null;

	int logoWidth = 0;
	int logoHeight = 0;

	public Vector textLines = new Vector();

	private int scrollIndex = 0;

	Image scrollUpImage = null;
	Image scrollDownImage = null;
	Image logo = null;
	Image backdrop = null;

	Image endImage = null;

	Image warningImage = null;

	/**
	 * Entry 1 is the difficulty label, which activateMenuItem and updateDifficultyLabel rewrite so
	 * it matches the difficulty field.
	 */
	private String[] menuLabels = new String[] {
			UiText.newGameLabel,
			UiText.modeNormalLabel,
			UiText.highScoresLabel,
			UiText.instructionsLabel,
			UiText.aboutLabel,
			UiText.quitLabel,
	};

	private int menuCursor = 0;

	public byte screenState = STATE_SPLASH;

	private String infoText = "";

	byte buffer[] = new byte[241];

	Image titleImage = null;

	public boolean gameWon = false;

	int score = 0;

	int level = 0;

	/**
	 * Number of grid cells in use this level, taken from levelSizes; cells at this index and above
	 * are drawn blank.
	 */
	int activeTiles = 0;

	/**
	 * Static tile image per type, filled by the constructor and indexed by the values in
	 * tileOrder.
	 */
	public static Image tileImages[] = new Image[9];

	Image blankTile = null;

	/**
	 * Index of the next sequence tile the player must match; it counts from 0 up to tileCount.
	 */
	int matchedTiles = 0;

	int tileCount = 0;

	int roundTiles = 0;

	/**
	 * Rounds cleared in the current level, 0 to 12; it indexes the round sizes and sets the height
	 * of the right-hand bar.
	 */
	int roundNumber = 0;

	/**
	 * While time is short this cycles 3, 2, 1, 0, -1, -2, -3, -4; the warning icon is drawn on the
	 * four negative frames of each eight.
	 */
	int blinkTimer = 0;

	/**
	 * Milliseconds left for the whole level, recomputed from startTime in stage 4 and spent as
	 * bonus in stage 6.
	 */
	long timeLeft = 0;

	long startTime = 0;

	/**
	 * The sequence row; each Animator is created in stage 1, and paintGame skips stage 1 so it
	 * never paints these before they exist.
	 */
	Animator tiles[] = new Animator[8];

	/**
	 * Three animation frames per tile type, filled by the constructor.
	 */
	public static Image tileAnimations[][] = new Image[9][3];

	boolean newHighScore = false;

	Image timerBar = null;

	int difficulty = DIFFICULTY_NORMAL;

	public static final int DIFFICULTY_EASY = 0;

	public static final int DIFFICULTY_NORMAL = 1;

	public static final int DIFFICULTY_EXPERT = 2;

    int roundTimes[] = new int[] {75000,60000,45000};	// Timer based on difficulty

    //                Start  1  2  3  4  5  6  7  8  9 10 11 12 13 14
    int levelSizes[] = new int[]{-1, 3, 4, 5, 6, 7, 8, 9, 3, 4, 5, 6, 7, 8, 9};

	/**
	 * Maps grid cell to tile type. It stays a permutation of 0 to 8 because stage 1 resets it to
	 * identity and the level 8 shuffle only places unused values. That keeps the types in the
	 * active cells distinct, so a digit key matches exactly one cell.
	 */
	int tileOrder[] = {0,1,2,3,4,5,6,7,8};


    public static final int TILE_TYPE_1 = 1;
    public static final int TILE_TYPE_2 = 2;
    public static final int TILE_TYPE_3 = 3;
    public static final int TILE_TYPE_4 = 4;
    public static final int TILE_TYPE_5 = 5;
    public static final int TILE_TYPE_6 = 6;
    public static final int TILE_TYPE_7 = 7;
    public static final int TILE_TYPE_8 = 8;
    public static final int TILE_TYPE_9 = 9;
    public static final int TILE_TYPE_9_ALT = 9;
    public static final int TILE_TYPE_10 = 10;
    public static final int TILE_TYPE_11 = 11;
    public static final int TILE_TYPE_12 = 12;
    public static final int TILE_TYPE_13 = 13;

	private Command backCommand = new Command("Back",Command.BACK,1);
	private Command selectCommand = new Command("Select",Command.ITEM,1);
	private Command nextCommand = new Command("Next",Command.ITEM,1);
	private Command quitCommand = new Command("Quit",Command.BACK,1);
	private Command againCommand = new Command("Again",Command.ITEM,1);
	private Command emptyCommand = new Command("",Command.ITEM,1);


	/**
	 * Game phase: 1 init, 2 level banner, 3 deal round, 4 input, 5 wrong key, 6 round or level
	 * clear, 7 wait after level, 8 time up, 9 game complete.
	 */
	int gameStage = 0;

	/**
	 * Builds the About text, then loads images by index. Any exception stops the loading, so the
	 * remaining images stay null and logoWidth and logoHeight stay 0.
	 */
	public GameCanvas(Game game,Display display)
	{
		this.display = display;
		this.game = game;
		infoText = game.gameTitle + " (" + game.version + ") " + UiText.copyrightText;
		if (game.licensee == null)
		{
			infoText += UiText.usageText;
		}
		else
		{
			infoText += UiText.distributionText + game.licensee + UiText.periodText;
		}
		try
		{
			logo = game.loadImage(0);
			scrollUpImage = game.loadImage(1);
			scrollDownImage = game.loadImage(2);

			backdrop = game.loadImage(3);
			titleImage = game.loadImage(4);
			// Tile type i uses four consecutive indices from 5 + 4i; the three animation frames
			// are stored in reverse order, then the static tile. For i = 8 that is 37 to 40, just
			// before the blank tile at 41.
			for (int i = 0; i < 9; i++)
			{
				tileAnimations[i][2] = game.loadImage(5 + (i * 4));
				tileAnimations[i][1] = game.loadImage(6 + (i * 4));
				tileAnimations[i][0] = game.loadImage(7 + (i * 4));
				tileImages[i] = game.loadImage(8 + (i * 4));
            }
			blankTile = game.loadImage(41);
			timerBar = game.loadImage(42);
			warningImage = game.loadImage(43);
			gameBackground = game.loadImage(44);
			endImage = game.loadImage(45);
			logoWidth = logo.getWidth();
			logoHeight = logo.getHeight();
		}
		catch (Exception e){}
	}

	/**
	 * Removes all six commands whatever stage is passed.
	 */
	public void clearCommands(int stage)
	{
		removeCommand(backCommand);
		removeCommand(selectCommand);
		removeCommand(nextCommand);
		removeCommand(quitCommand);
		removeCommand(againCommand);
		removeCommand(emptyCommand);
	}

    public void updateDifficultyLabel()
    {
        if (difficulty == DIFFICULTY_EASY)
		{
			menuLabels[1] = UiText.modeEasyLabel;
		}
		else
		if (difficulty == DIFFICULTY_NORMAL)
		{
			menuLabels[1] = UiText.modeNormalLabel;
		}
		else
		if (difficulty == DIFFICULTY_EXPERT)
		{
			menuLabels[1] = UiText.modeExpertLabel;
		}
    }

	/**
	 * Every screen is laid out for a 120x160 area, so the clip is reset to that full area before
	 * dispatching.
	 */
	public void paint(Graphics graphics)
	{
		graphics.setClip(0,0,120,160);
		if (screenState == STATE_SPLASH)
		{
			paintSplash(graphics);
		}
		else
		if (screenState == STATE_MENU)
		{
			paintMenu(graphics);
		}
		else
		if (screenState == STATE_INSTRUCTIONS || screenState == STATE_HIGH_SCORES
			|| screenState == STATE_ABOUT)
		{
			paintInfo(graphics);
		}
		else
		if (screenState == STATE_GAME)
		{
			paintGame(graphics);
		}
	}

	/**
	 * The logo shows on a white screen while stateTimer is above 100, the first 30 of the splash's
	 * 130 frames; the backdrop covers the rest.
	 */
	public void paintSplash(Graphics graphics)
	{
		if (stateTimer > 100)
		{
	    	graphics.setColor(0x00FFFFFF);
	    	graphics.fillRect(0,0,120,160);

			graphics.drawImage(logo,
				(120-logoWidth)/2,
				(160-logoHeight)/2,
				Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			if (backdrop != null)
			{
	    		graphics.drawImage(backdrop,0,0,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	public void paintGame(Graphics graphics)
	{
		// Stage 1 is the frame before updateGame creates the Animators, so painting tiles then
		// would dereference nulls.
		if (gameStage == 1)
		{
			return;
		}
		if (gameBackground != null)
		{
			graphics.drawImage(gameBackground,0,0,Graphics.TOP|Graphics.LEFT);
		}

		// Undoes any earlier translation before applying the game's (-4,16) offset, so the offsets
		// do not add up across frames.
		graphics.translate(0-graphics.getTranslateX(),
			0-graphics.getTranslateY());
		graphics.translate(-4,16);

		graphics.drawLine(39,20,39,107);

		graphics.drawLine(89,20,89,107);

		graphics.setColor(0x00000000);
		graphics.setFont(scoreFont);

		graphics.drawString("Score " + score,9,5,Graphics.TOP|Graphics.LEFT);
		graphics.drawString("Level " + level,118,5,Graphics.TOP|Graphics.RIGHT);

		if (blinkTimer < 0)
		{
			graphics.setClip(12,24,19,10);
			graphics.drawImage(warningImage,9,24,Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0,0,120,160);
		}
		// The time bar loses height from the top as time runs out; on Normal, 30000 of 60000 ms
		// left gives timeHeight 28, so the bottom 28 of 56 pixels show.
		int timeHeight = (int)(56 - ((56 * timeLeft) / roundTimes[difficulty]));
		graphics.setClip(14,39 + timeHeight,16,56 - timeHeight);
		graphics.drawImage(timerBar,14,39,Graphics.TOP|Graphics.LEFT);
		graphics.setClip(0,0,120,160);
		// The round bar loses height from the top as rounds are cleared; after 6 of 12 rounds only
		// the bottom 28 pixels remain.
		int roundHeight = 56 * roundNumber / 12;
		graphics.setClip(98,39 + roundHeight,16,56 - roundHeight);
		graphics.drawImage(timerBar,98,39,Graphics.TOP|Graphics.LEFT);
		graphics.setClip(0,0,120,160);

		// Cell i is drawn at column i%3 and row i/3, so cell 0 is top left and cell 8 bottom
		// right, following keys 1 to 9 on a phone keypad.
		for (int i = 0; i < 9; i++)
		{
			int xx = 43 + ((i % 3) * 15);
			int yy = 23 + ((i / 3) * 27);
			if (i < activeTiles)
			{
				graphics.drawImage(tileImages[tileOrder[i]],
					xx,yy,
					Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				graphics.drawImage(blankTile,
					xx,yy,
					Graphics.TOP|Graphics.LEFT);
			}
		}

		for (int i = 0; i < 8; i++)
		{
			tiles[i].paint(graphics,9+(i*14),112);
		}

		// Stage 2 shows the level number while stateTimer is above 20, then "Ready..." for the
		// last frames before play.
		if (gameStage == 2)
		{
			if (stateTimer > 20)
			{
				graphics.setColor(0x00000000);		// Black
				graphics.fillRect(5,54,118,20);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

				graphics.setColor(0x00FFFFFE);

				graphics.drawRect(5,54,118,20);
				graphics.drawString("Level " + level,
					64,59,Graphics.TOP|Graphics.HCENTER);
			}
			else
			{
				graphics.setColor(0x00000000);		// Black
				graphics.fillRect(5,54,118,20);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

				graphics.setColor(0x00FFFFFE);

				graphics.drawRect(5,54,118,20);
				graphics.drawString("Ready...",
					64,59,Graphics.TOP|Graphics.HCENTER);
			}
		}
		else
		if (gameStage == 6)
		{
			// "Level Clear" shows during the 49 frames when the timer is between 150 and 200,
			// before the bonus count starts at 149.
			if (stateTimer > 150 && stateTimer < 200)
			{
				graphics.setColor(0x00000000);		// Black
				graphics.fillRect(5,54,118,20);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

				graphics.setColor(0x00FFFFFE);

				graphics.drawRect(5,54,118,20);
				graphics.drawString("Level Clear",
					64,59,Graphics.TOP|Graphics.HCENTER);
			}
			else
			if (stateTimer < 100 && level != 8)
			{
				// Reveals the cell added this level, from the bottom up: hh = 12 * stateTimer /
				// 100, so at 50 the top 6 rows are still blank. Level 8 is skipped because its
				// tiles are being shuffled.
				int i = activeTiles-1;

				int xx = 43 + ((i % 3) * 15);
				int yy = 23 + ((i / 3) * 27);
				int hh = 12 * stateTimer / 100;
				graphics.setClip(xx,yy,12,hh);
				graphics.drawImage(blankTile,xx,yy,
					Graphics.TOP|Graphics.LEFT);
				graphics.setClip(xx,yy+hh,12,12-hh);
				graphics.drawImage(tileImages[tileOrder[i]],xx,yy,
					Graphics.TOP|Graphics.LEFT);
				graphics.setClip(0,0,120,160);
			}
		}
		else
		if (gameStage == 7)
		{
			// Soft-key labels are placed on the untranslated screen, so the offset is cleared and
			// then restored afterwards.
			graphics.translate(0-graphics.getTranslateX(),
				0-graphics.getTranslateY());
			graphics.setClip(0,0,120,160);
			graphics.setColor(0x00000000);		// Black
			graphics.fillRect(0,148,
				buttonFont.stringWidth("Play Level")+4,12);
			graphics.fillRect(120-(buttonFont.stringWidth("Quit")+4),
				148,buttonFont.stringWidth("Quit")+4,12);
			graphics.setFont(buttonFont);
			graphics.setColor(0x00FFFFFE);
			graphics.drawString("Play Level",2,160,
				Graphics.BOTTOM|Graphics.LEFT);
			graphics.drawString("Quit",118,160,
				Graphics.BOTTOM|Graphics.RIGHT);
			graphics.translate(-4,16);
		}
		else
		if (gameStage == 8)
		{
			graphics.setColor(0x00000000);		// Black
			graphics.fillRect(5,54,118,20);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

			graphics.setColor(0x00FFFFFE);

			graphics.drawRect(5,54,118,20);
			graphics.drawString("Time Up",
				64,59,Graphics.TOP|Graphics.HCENTER);

			graphics.translate(0-graphics.getTranslateX(),
				0-graphics.getTranslateY());
			graphics.setClip(0,0,120,160);
			graphics.setColor(0x00000000);		// Black
			graphics.fillRect(0,148,
				buttonFont.stringWidth("Play Again")+4,12);
			graphics.fillRect(120-(buttonFont.stringWidth("Quit")+4),
				148,buttonFont.stringWidth("Quit")+4,12);
			graphics.setFont(buttonFont);
			graphics.setColor(0x00FFFFFE);
			graphics.drawString("Play Again",2,160,
				Graphics.BOTTOM|Graphics.LEFT);
			graphics.drawString("Quit",118,160,
				Graphics.BOTTOM|Graphics.RIGHT);
			graphics.translate(-4,16);
		}
		else
		if (gameStage == 9)
		{
			graphics.translate(0-graphics.getTranslateX(),
				0-graphics.getTranslateY());
			graphics.setClip(0,0,120,160);

			if (endImage != null)
			{
	    		graphics.drawImage(endImage,0,0,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
		    	graphics.setColor(0x00000000);		// Black
		    	graphics.fillRect(0,0,120,160);
			}

			graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN,Font.SIZE_SMALL));

			graphics.setColor(0x00FFFFFE);


			graphics.drawString("Quit",118,160,
				Graphics.BOTTOM|Graphics.RIGHT);
			graphics.translate(-4,16);
		}

		if (newHighScore)
		{
	    	graphics.setColor(0x00000000);		// Black
	    	graphics.fillRect(5,78,118,20);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

			graphics.setColor(0x00FFFFFE);

			graphics.drawRect(5,78,118,20);
			graphics.drawString("New High Score",
				64,83,Graphics.TOP|Graphics.HCENTER);
		}
	}

	/**
	 * The menu text appears only once updateFadeIn has set stateTimer negative, which happens on
	 * the first update after entering the menu.
	 */
	public void paintMenu(Graphics graphics)
	{
		graphics.setFont(baseFont);
		graphics.drawImage(backdrop,0,0,Graphics.TOP|Graphics.LEFT);

		graphics.drawImage(titleImage,0,0,Graphics.TOP|Graphics.LEFT);
		if (stateTimer < 0)
		{
			graphics.setColor(0x00FFFFFE);

			graphics.drawString(UiText.menuTitle,60,30,
				Graphics.TOP|Graphics.HCENTER);

			for (int i = 0; i < menuLabels.length; i++)
			{
				if (i == menuCursor)
				{
					graphics.setColor(0x00000000);		// Black
				}
				else
				{
					graphics.setColor(0x00FFFFFE);
				}

				graphics.drawString(menuLabels[i],60,50+(i*12),
					Graphics.TOP|Graphics.HCENTER);
			}

			graphics.setColor(0x00000000);		// Black
			graphics.setFont(baseFont);
			graphics.fillRect(0,148,
				buttonFont.stringWidth(UiText.selectLabel)+4,12);
			graphics.setColor(0x00FFFFFF);
			graphics.setFont(buttonFont);
			graphics.drawString(UiText.selectLabel,1,161,
				Graphics.BOTTOM|Graphics.LEFT);
		}
	}

	/**
	 * The title and the three info screens share one layout; only the heading, the anchor and the
	 * text in textLines differ.
	 */
	public void paintInfo(Graphics graphics)
	{
		graphics.setFont(baseFont);
		graphics.drawImage(titleImage,0,0,Graphics.TOP|Graphics.LEFT);

		if (stateTimer < 0)
		{
			graphics.setColor(0x00FFFFFE);

			if (screenState == STATE_HIGH_SCORES)
			{
				graphics.drawString(UiText.topScoresTitle,
					60,24,Graphics.TOP|Graphics.HCENTER);
			}
			else
			if (screenState == STATE_INSTRUCTIONS)
			{
				graphics.drawString(UiText.instructionsTitle,
					60,24,Graphics.TOP|Graphics.HCENTER);
			}
			else
			if (screenState == STATE_ABOUT)
			{
				graphics.drawString(UiText.aboutTitle,
					60,24,Graphics.TOP|Graphics.HCENTER);
			}

			if (screenState == STATE_HIGH_SCORES)
			{
				paintTextLines(graphics,60,50,80,baseFont,12,
					Graphics.TOP|Graphics.HCENTER);
			}
			else
			{
				paintTextLines(graphics,28,50,80,baseFont,12,
					Graphics.TOP|Graphics.LEFT);
			}

			// The arrows follow the six-line page used by keyPressed: up when scrolled, down while
			// more than six lines remain below scrollIndex.
			if (scrollIndex > 0)
			{
				graphics.drawImage(scrollUpImage,87,38,
					Graphics.TOP|Graphics.LEFT);
			}
			if (scrollIndex + 6 < textLines.size())
			{
				graphics.drawImage(scrollDownImage,87,125,
					Graphics.TOP|Graphics.LEFT);
			}
			graphics.setColor(0x00000000);		// Black
			graphics.fillRect(120-
				(buttonFont.stringWidth(UiText.backLabel)+4),
				148,buttonFont.stringWidth(UiText.backLabel)+4,12);
			graphics.setColor(0x00FFFFFE);
			graphics.setFont(buttonFont);
			graphics.drawString(UiText.backLabel,119,161,
				Graphics.BOTTOM|Graphics.RIGHT);
		}
	}

	/**
	 * Draws textLines from scrollIndex while stringHeight + 2 + lineIndex * lineHeight stays
	 * within height. With a 12-pixel font, a height of 80 and a spacing of 12, that is six lines.
	 * The font argument only sets the height test, because drawing uses baseFont.
	 */
	public void paintTextLines(Graphics graphics,
		int x,int y,int height,Font font,int lineHeight,int anchor)
	{
		int lineY = y;
		int lineIndex = 0;
		int stringHeight = font.getHeight();
		int startIndex = scrollIndex;
		while (startIndex < textLines.size())
		{
			if (stringHeight + 2 + (lineIndex * lineHeight) > height)
			{
				break;
			}

			graphics.setFont(baseFont);

			graphics.drawString((String)textLines.elementAt(startIndex),
				x,lineY + (lineIndex * lineHeight),anchor);

			lineIndex++;

			startIndex++;
		}
	}

	/**
	 * Resets the splash countdown and menu position, and creates a thread only if none is stored.
	 */
	public void startGame()
	{
		screenState = STATE_SPLASH;
		stateTimer = 130;
		menuCursor = 0;
		scrollIndex = 0;
		if (gameThread == null)
		{
			gameThread = new Thread(this);
		}
		gameThread.start();
	}

	/**
	 * Clearing the shared field makes the running loop end after its current frame.
	 */
	public void stopGame()
	{
		gameThread = null;
	}

	/**
	 * Each frame runs updateState and repaint, then waits for the rest of the 50 ms frame; a frame
	 * that overruns is followed at once by the next.
	 */
	public void run()
	{
		final int TWENTY_FRAMES_PER_SECOND = 20;
		final int frameTimeMS = 1000 / TWENTY_FRAMES_PER_SECOND;
		Thread currentThread = Thread.currentThread();
		try
		{
			while (currentThread == gameThread)
			{
				long startTimeMS = System.currentTimeMillis();

				updateState();
				repaint();

				long stopTimeMS = System.currentTimeMillis();
				long sleepTimeMS = frameTimeMS - (stopTimeMS - startTimeMS);
				if (sleepTimeMS > 0)
				{
					// Object.wait needs this object's monitor, so the timed wait sits in a
					// synchronized block.
					synchronized (this)
					{
						wait(sleepTimeMS);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in the loop ends this thread, and a new one is started from the splash
			// screen.
			e.printStackTrace();
			// This thread has started already, so startGame needs a new one
			gameThread = null;
			startGame();
		}
	}

	/**
	 * Keys are handled by screenState and, in play, by gameStage; key codes -20 and -21 work
	 * alongside the game actions.
	 */
	public void keyPressed(int keyCode)
	{
		if (screenState == STATE_MENU)
		{
			if (getGameAction(keyCode) == Canvas.DOWN)
			{
				menuCursor++;
				// The cursor stops at the first and last items and does not wrap.
				if (menuCursor >= menuLabels.length)
				{
					menuCursor = menuLabels.length-1;
				}
			}
			else
			if (getGameAction(keyCode) == Canvas.UP)
			{
				menuCursor--;
				if (menuCursor < 0)
				{
					menuCursor = 0;
				}
			}
			else
			if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -20)
			{
				activateMenuItem(menuCursor);
			}
			// Repaints at once so the cursor move shows without waiting for the next frame.
			serviceRepaints();
		}
		else
		if (screenState == STATE_HIGH_SCORES || screenState == STATE_INSTRUCTIONS
			|| screenState == STATE_ABOUT)
		{
			if (keyCode == -21)
			{
				screenState = STATE_MENU;
				stateTimer = 10;
				slideX = 0;
				slideY = 0;
				clearCommands(0);
			}
			else
			if (getGameAction(keyCode) == Canvas.DOWN)
			{
				scrollIndex++;
				// Keeps scrolling within the last full page of six lines, and at 0 when there are
				// fewer than six lines.
				if (scrollIndex > textLines.size()-6)
				{
					scrollIndex = textLines.size()-6;
					if (scrollIndex < 0)
					{
						scrollIndex = 0;
					}
				}
			}
			else
			if (getGameAction(keyCode) == Canvas.UP)
			{
				scrollIndex--;
				if (scrollIndex < 0)
				{
					scrollIndex = 0;
				}
			}
		}
		else
		if (screenState == STATE_GAME)
		{
			if (gameStage == 4)
			{
				if (keyCode == -21)
				{
					gameStage = 8;
					stateTimer = 0;
				}
				else
				{
					// Turns digit characters into grid cells: key '1' gives 0 and '9' gives 8;
					// other keys fall outside 0 to 8 and count as a wrong key.
					int c = keyCode - '0' - 1;
					// The pressed cell must hold the type of the next unmatched tile, and all
					// tiles must not already be matched.
					if (c >= 0 && c <= 8 && matchedTiles < tileCount &&
						tiles[matchedTiles].imageSet == tileOrder[c])
					{
						tiles[matchedTiles].frame = -1;
						tiles[matchedTiles].state = Animator.MATCHED;
						matchedTiles++;
						score++;
					}
					else
					{
						// Any wrong key starts the fail animation, which then deals a new round
						// with the same roundNumber.
						gameStage = 5;
						stateTimer = 0;		// wrong key: fail animation
					}
				}
			}
			else
			if (gameStage == 7)		// Level clear
			{
				if (keyCode == -21)
				{
					// Leaving after a cleared level records the score if it beats the stored one
					// for this difficulty.
					if (score > game.getScore(difficulty))
					{
						game.setScore(difficulty,score);
					}
					screenState = STATE_MENU;	// go to menu
					stateTimer = 10;
					slideX = 0;
					slideY = 0;
				}
				else
				if (keyCode == -20)
				{
					// Setting 40 makes stage 2 load the new level's cell count and reset the round
					// count.
					stateTimer = 40;
					gameStage = 2;		// advance to next level, show Ready
				}
			}
			else
			if (gameStage == 8)		// Out of time, game over
			{
				if (keyCode == -21)
				{
					screenState = STATE_MENU;	// go to menu
					stateTimer = 10;
					slideX = 0;
					slideY = 0;
				}
				else
				if (keyCode == -20)
				{
					// Restarts from level 1 through stage 1's full reset.
					stateTimer = 0;
					gameStage = 1;		// reset game to level 1
				}
			}
			else
			if (gameStage == 9)		// Game complete
			{
				if (keyCode == -21)
				{
					screenState = STATE_MENU;	// go to menu
					stateTimer = 10;
					slideX = 0;
					slideY = 0;
				}
			}
		}
	}

	/**
	 * Index matches the order of menuLabels.
	 */
	public void activateMenuItem(int menuItem)
	{
		if (menuItem == 0)		// Start Game
		{
			stateTimer = 0;
			screenState = STATE_GAME;
			gameStage = 1;			// start game from beginning
			System.gc();
			clearCommands(0);
		}
		else
		if (menuItem == 1)		// Difficulty
		{
			// Each press cycles Normal, Expert, Easy, then back to Normal.
			if (difficulty == DIFFICULTY_NORMAL)
			{
				difficulty = DIFFICULTY_EXPERT;
				menuLabels[1] = UiText.modeExpertLabel;
			}
			else
			if (difficulty == DIFFICULTY_EXPERT)
			{
				difficulty = DIFFICULTY_EASY;
				menuLabels[1] = UiText.modeEasyLabel;
			}
			else
			if (difficulty == DIFFICULTY_EASY)
			{
				difficulty = DIFFICULTY_NORMAL;
				menuLabels[1] = UiText.modeNormalLabel;
			}
			// Called after every difficulty change.
			game.saveScores();
		}
		else
		if (menuItem == 2)		// High Scores
		{
			screenState = STATE_HIGH_SCORES;
			stateTimer = 10;
			slideX = 0;
			slideY = 0;
		}
		else
		if (menuItem == 3)		// Instructions
		{
			screenState = STATE_INSTRUCTIONS;
			stateTimer = 10;
			slideX = 0;
			slideY = 0;
		}
		else
		if (menuItem == 4)		// About
		{
			screenState = STATE_ABOUT;
			stateTimer = 10;
			slideX = 0;
			slideY = 0;
		}
		else
		if (menuItem == 5)		// Quit
		{
			game.quit();
		}
	}

	public void updateState()
	{
		if (screenState == STATE_SPLASH)
		{
			updateSplash();
		}
		else
		if (screenState == STATE_MENU)
		{
			updateFadeIn();
		}
		else
		if (screenState == STATE_INSTRUCTIONS || screenState == STATE_HIGH_SCORES
			|| screenState == STATE_ABOUT)
		{
			updateInfo();
		}
		else
		if (screenState == STATE_GAME)
		{
			updateGame();
		}
	}

	/**
	 * Animators are updated for the tiles dealt this round first, then the current stage advances.
	 */
	public void updateGame()
	{
		for (int i = 0; i < tileCount; i++)
		{
			tiles[i].update();
		}

		if (gameStage == 1)	// init
		{
			score = 0;
			roundNumber = 0;
			gameWon = false;
		 	for (int i = 0; i < tileOrder.length; i++)
		 	{
				tileOrder[i] = i;	// Standard order
			}
			level = 1;
			newHighScore = false;
			timeLeft = roundTimes[difficulty];
			stateTimer = 40;
			blinkTimer = 0;
			// New Animators replace any from an earlier game.
			for (int i = 0; i < 8; i++)
			{
				tiles[i] = new Animator(this);
			}
			gameStage = 2;
		}
		else
		if (gameStage == 2)	// show level
		{
			blinkTimer = 0;

			// At 40, the first frame, activeTiles comes from levelSizes by level, so level 1 uses
			// 3 cells and level 8 starts again at 3.
			if (stateTimer == 40)
			{
				activeTiles = levelSizes[level];
				roundNumber = 0;
				clearCommands(0);
			}
			else
			if (stateTimer == 0)
			{
				// The level clock starts only here, after the banner, and is not reset between
				// rounds.
				gameStage = 3;
				timeLeft = roundTimes[difficulty];
				startTime = System.currentTimeMillis();
				clearCommands(5);
			}
			stateTimer--;
		}
		else
		if (gameStage == 3)		// prepare new round
		{
			// Round r deals roundTileSizes[r] tiles: rounds 0 and 1 deal 3, and rounds 10 and 11
			// deal 8, which fills the eight Animators.
			int roundTileSizes[] = new int[] {3,3,4,4,5,5,6,6,7,7,8,8};
			roundTiles = roundTileSizes[roundNumber];
			matchedTiles = 0;
			tileCount = matchedTiles + roundTiles;

			for (int i = 0; i < 8; i++)
			{
				if (i < tileCount)
				{
					// Types are drawn only from the first activeTiles cells of tileOrder, so each
					// dealt tile has a visible cell to match.
					tiles[i].imageSet = tileOrder[Game.randomInt(activeTiles)];
					tiles[i].frame = 3;
					tiles[i].state = Animator.SHOWING;
				}
				else
				{
					tiles[i].frame = 0;
					tiles[i].state = Animator.IDLE;
				}
			}
			stateTimer = 0;
			gameStage = 4;
		}
		else
		if (gameStage == 4)		// running round
		{
			// All tiles matched; the time update below still runs this frame and can override this
			// with time up.
			if (matchedTiles >= tileCount)
			{
				stateTimer = 200;	// advance to next round
				gameStage = 6;
			}

			// Time is measured from the level's start, so slow rounds use up the time left for
			// later ones.
			long timeElapsed = System.currentTimeMillis() - startTime;
			timeLeft = roundTimes[difficulty] - timeElapsed;

			if (timeLeft < 5000)	// Warning
			{
				if (blinkTimer > -4)
				{
					blinkTimer--;
				}
				else
				{
					blinkTimer = 3;
				}
			}

			// Running out of time also ends input on a round that was just finished this frame.
			if (timeLeft < 0)		// Game over
			{
				playSound(10);
				gameStage = 8;		// out of time, game over
				stateTimer = 0;
				blinkTimer = 0;
			}
		}
		else
		if (gameStage == 5)		// fail animation
		{
			// The first frame flashes the unmatched tiles; the counter then runs down to -12, so
			// the pause lasts about 13 frames.
			if (stateTimer == 0)
			{
				playSound(11);
				for (int i = matchedTiles; i < tileCount; i++)
				{
					tiles[i].frame = -1;
					tiles[i].state = Animator.FLASHING;
				}
				stateTimer--;
			}
			else
			if (stateTimer == -12)
			{
				gameStage = 3;		// advance to prepare new round
			}
			else
			{
				stateTimer--;
			}
		}
		else
		if (gameStage == 6)		// level clear
		{
			blinkTimer = 0;

			// Every cleared round first passes here, adding level to the score. Only the twelfth
			// continues into the level-clear sequence, with stateTimer at 199.
			if (stateTimer == 200)
			{
				playSound(12);
				stateTimer--;
				roundNumber++;
				score += level;
				if (roundNumber != 12)	// rounds left in this level
				{
					stateTimer = 0;
					gameStage = 3;		// advance to next round
				}
			}
			else
			{
				// Frames 149 to 100 turn remaining seconds into points, 1000 ms and 1 + level % 7
				// points per frame. At level 3 with 4500 ms that is 5 frames and 20 points, after
				// which stateTimer jumps to 100. The 50 frames cap the bonus at 50 seconds.
				if (stateTimer >= 100 && stateTimer < 150)
				{
					if (timeLeft > 0)
					{
						timeLeft -= 1000;
						score += 1 + (level % 7);
					}
					else
					{
						stateTimer = 100;
					}
				}
				// At 100 the level moves up and the revealed cell is set. Level 8 only sets
				// gameWon, and going past level 14 ends the game.
				if (stateTimer == 100)
				{
					level++;
					if (level == 8)
					{
						gameWon = true;
					}
					else
					if (level > 14)	// last level!
					{
						gameStage = 9;
						stateTimer = 0;
						return;
					}
					else
					{
						playSound(13);
						activeTiles = levelSizes[level];
						roundNumber = 0;
					}
				}
				// During level 8's last 99 frames tileOrder is shuffled again on every frame.
				if (level == 8 && stateTimer > 0 && stateTimer < 100)
				{
					for (int i = 0; i < 9; i++)
					{
						// Starts at a random value and steps forward, wrapping past 8, until it
						// finds one not used by cells 0 to i-1; this always ends because fewer
						// than 9 values are used.
						int ii = Game.randomInt(9);
						while (isTileUsed(ii,i))
						{
							ii++;
							if (ii == 9)
							{
								ii = 0;
							}
						}
						tileOrder[i] = ii;
					}
				}
				// When the countdown reaches 0 the game waits for a key in stage 7.
				if (stateTimer == 0)
				{
					gameStage = 7;
					stateTimer = 40;
					clearCommands(3);
				}
				stateTimer--;
			}
		}
		else
		if (gameStage == 7)		// level clear - 'Play Level'
		{
			// waits for a key press
		}
		else
		if (gameStage == 8)		// Out of time, game over
		{
			// Runs once, on the first frame, because stateTimer then goes negative; newHighScore
			// makes paintGame show the banner.
			if (stateTimer == 0)
			{
				if (score > game.getScore(difficulty))
				{
					newHighScore = true;
					game.setScore(difficulty,score);
				}
				clearCommands(4);
				stateTimer--;
			}
		}
		else
		if (gameStage == 9)		// Game complete
		{
			if (stateTimer == 0)
			{
				if (score > game.getScore(difficulty))
				{
					game.setScore(difficulty,score);
				}
				clearCommands(5);
				stateTimer--;
			}
		}
	}

	/**
	 * True when index appears in tileOrder[0] to tileOrder[max-1]; when max is 0 it returns false.
	 */
	public boolean isTileUsed(int index,int max)
	{
		for (int i = 0; i < max; i++)
		{
			if (tileOrder[i] == index)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * stateTimer starts at 130 and is not below 116, so the middle branches count it down one per
	 * frame until it reaches 0. That takes 6.5 seconds at 20 frames per second, and then the menu
	 * opens.
	 */
	public void updateSplash()
	{
		if (stateTimer > 100 && stateTimer < 116)
		{
			stateTimer--;
		}
		else
		if (stateTimer == 100)
		{
			clearCommands(0);
			stateTimer--;
		}
		else
		if (stateTimer > 0)
		{
			stateTimer--;
		}
		else
		if (stateTimer == 0)
		{
			screenState = STATE_MENU;
			stateTimer = 10;
			slideX = 0;
			slideY = 0;
		}
	}

	public void updateFadeIn()
	{
		// Runs once on entering the menu: stateTimer drops from 10 to -1, which also lets
		// paintMenu draw the items.
		if (stateTimer == 10)
		{
			onSettingsChanged();
			stateTimer = 1;
			slideX = (11 - stateTimer) * 10;
			slideY = (11 - stateTimer) * 10;
			stateTimer--;
			stateTimer--;
			clearCommands(1);
		}
	}
	public void onSettingsChanged()
	{
	}

	public void playSound(int index)
	{
		// Each index plays its own note, from middle C up; a phone without sound goes on silently.
		if (game.soundOn)
		{
			try
			{
				Manager.playTone(60 + index,100,80);
			}
			catch (MediaException e){}
		}
	}

	/**
	 * On entry, with stateTimer at 10, this fills textLines once for the screen shown and sets
	 * stateTimer to -1 so paintInfo draws it.
	 */
	public void updateInfo()
	{
		if (stateTimer == 10)
		{
			if (screenState == STATE_HIGH_SCORES)
			{
				wrapText("Easy: " + game.getScore(DIFFICULTY_EASY),
					baseFont,67,true);
				// Wrapping an empty string adds one empty line, which spaces out the three scores.
				wrapText("",baseFont,67,false);
				wrapText("Normal: " + game.getScore(DIFFICULTY_NORMAL),
					baseFont,67,false);
				wrapText("",baseFont,67,false);
				wrapText("Expert: " + game.getScore(DIFFICULTY_EXPERT),
					baseFont,67,false);
			}
			else
			if (screenState == STATE_INSTRUCTIONS)
			{
				wrapText(UiText.instructionsBody,baseFont,67,true);
			}
			else
			if (screenState == STATE_ABOUT)
			{
				wrapText(infoText,baseFont,67,true);
			}

			stateTimer = 1;
			slideX = (11 - stateTimer) * 11;
			slideY = (11 - stateTimer) * 10;
			stateTimer--;
			stateTimer--;
			clearCommands(2);
		}
	}

	/**
	 * Appends lines no wider than width pixels, breaking at spaces where it can and splitting a
	 * word that is too long by character. If clear is true it first empties textLines and scrolls
	 * to the top.
	 */
	public void wrapText(String text,Font font,int width,boolean clear)
	{
		int i = 0;
		String newText = null;
		String txt = null;
		if (clear)
		{
			textLines.removeAllElements();
			scrollIndex = 0;
		}
		int k = 0;
		boolean lastLine = false;

		// Each pass emits one line from the front of text. For example, with 6-pixel characters
		// and width 67, "alpha beta gamma" grows to "alpha beta" (60 pixels), the whole string
		// (96) is too wide, so "alpha beta" is emitted and "gamma" is left for the end.
		while ((i = text.indexOf(' ',0)) != -1)
		{
			newText = text.substring(0,i);
			// The first word alone is too wide, so the longest prefix that fits is emitted and the
			// rest stays in text.
			if (font.stringWidth(newText) > width)
			{
				k = newText.length()-1;
				while (font.substringWidth(newText,0,k) > width)
				{
					k--;
				}
				newText = newText.substring(0,k);
				textLines.addElement(newText);
				text = text.substring(k);
				continue;
			}
			lastLine = false;
			// k keeps the index of the last space whose prefix still fits, while i looks ahead to
			// the next space.
			while (font.stringWidth(newText) <= width)
			{
				// The whole remaining text fits, so it becomes the final line and the method
				// returns below.
				if (lastLine)
				{
					k = newText.length();
					text = "";
					break;
				}
				k = i;
				i = text.indexOf(' ',i+1);
				if (i != -1)
				{
					newText = text.substring(0,i);
				}
				else
				{
					newText = text.substring(0);
					lastLine = true;
				}
			}
			newText = newText.substring(0,k);
			textLines.addElement(newText);
			if (text.length() == 0)
			{
				return;
			}
			// Skips the space at k, so the next line does not begin with it.
			text = text.substring(k+1);
		}

		// The text left has no spaces, so any part too wide is cut into pieces by character before
		// the last piece is added.
		while (font.stringWidth(text) > width)
		{
			k = text.length()-1;
			while (font.substringWidth(text,0,k) > width)
			{
				k--;
			}
			newText = text.substring(0,k);
			textLines.addElement(newText);
			text = text.substring(k);
		}
		textLines.addElement(text);
	}

}
