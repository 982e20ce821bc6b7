/*
 * Runs a 132x176 canvas game shell. The constructor starts one thread whose loop calls tick()
 * about every 60 ms and then repaints, and both tick() and paint() branch on the static state
 * code: 20 boot, 21 and 22 intro and splash, 10 and 11 menus, 15 and 16 text boxes, 0 play, 32
 * pause, 60 egg mode, plus loading and result screens. Menus and text boxes share one animated
 * box, and when that box finishes closing the chosen action runs. Key events set bit masks that
 * update code consumes once per press. Assets come from a packed resource file, settings and
 * scores persist in record store "TJ2", and online scores are posted by a second thread that also
 * enters run().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends MainCanvas implements Runnable, CommandListener
{
	public static Display display;
	private static GameMidlet midlet;
	/**
	 * Bit mask of action keys currently down: keyPressed sets a bit and keyReleased clears it, so
	 * hold-to-scroll and egg movement read it every tick.
	 */
	private static int keysHeld;
	/**
	 * Bits set on each press and cleared all at once by consumeKey or consumeAnyKey, so one press
	 * triggers at most one action; bits nobody consumes stay set across ticks.
	 */
	private static int keysPressed;
	private SpriteImage sprite;
	private static Random random = new Random();
	/**
	 * Set by the first run() call; while it is true, any later thread entering run() sends the
	 * score instead. quit() clears it to end the loop.
	 */
	public boolean running;
	public static boolean pauseMenuRequested;
	public static boolean restartMusic;
	/**
	 * While true the loop keeps sleeping its frame time but skips tick and repaint.
	 */
	public static boolean suspended;
	
	private SpriteImage[] arrowSprites;
	private SpriteImage[] tipSprites;
	private SpriteImage logoTop;
	private SpriteImage logoBottom;
	
	/**
	 * Vertical offset passed to GameScreen.drawBackdrop; it counts down by one per tick in states
	 * 10 and 15.
	 */
	private int menuOffset;
	/**
	 * Diameter of the filled circle drawn over the intro and splash images; it shrinks to reveal
	 * them and grows to cover them.
	 */
	private int splashSize;
	private int logoX;
	/**
	 * Used as the second logo's x coordinate (drawLogos passes it as x), in the same fixed point
	 * as logoX.
	 */
	private int logoBottomY;
	private int logoTargetX;
	private int logoBottomTargetY;
	private int menuIndex;
	/**
	 * Saved parents of nested menus: setMenu with index -1 pushes here, a back press pops in
	 * handleSelection. Four slots limit nesting depth to four.
	 */
	private String[][] menuStack = new String[4][];
	private int[] menuStackIndex = new int[4];
	private int menuDepth;
	/**
	 * Rows drawn by drawMenu, at most 3, centred on the selection.
	 */
	private int visibleItems;
	/**
	 * Counts toward zero each tick after a scroll (set to +2 or -2); its sign picks the
	 * highlighted arrow frame and nudges that arrow by one pixel.
	 */
	private int scrollDir;
	private TextField nameField;
	private Command okCommand;
	public static int frameCount;
	/**
	 * Step counter for intro and splash; during boot state 20, -1 means assets are still to load,
	 * and after that it holds the start time cut to int.
	 */
	private int splashPhase;
	public static int level;
	/**
	 * Ticks left without input on the start menu before the demo starts; 300 ticks at 60 ms is
	 * about 18 seconds.
	 */
	private int menuTimeout;
	private String title;
	private String[] wrappedText;
	private int textScroll;
	private int textBoxHeight;
	private GameScreen scene;
	public static boolean pauseRequested;
	/**
	 * Current screen code that tick() and paint() switch on; 9999 matches no case, so both do
	 * nothing while the name form is shown.
	 */
	public static int state;
	public static int stateBeforePause;
	/**
	 * Music slot to resume after pause or a menu toggle; -1 means no music to restart.
	 */
	public static int musicSlot = -1;
	private static DataInputStream resourceStream;
	private static String resourcePath = "";
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	/**
	 * Byte offset the open resource stream is at, so readResource can skip forward instead of
	 * reopening.
	 */
	private static int resourcePos;
	private static int[] highScores;
	private static String[] highNames;
	private static String playerName = GameMidlet.strings[36];
	private static String bestName = "";
	/**
	 * Best score for online submission; case 50 replaces it when a new score is at least as high.
	 */
	private static int bestScore;
	private boolean uploadEnabled;
	private boolean rankingLoaded;
	/**
	 * False while bestScore has not yet been accepted by the server; it is saved with the record
	 * store.
	 */
	public static boolean bestSubmitted = true;
	private String uploadUrl;
	private String gameCode;
	private String portalCode;
	private String highscoreText;
	private ByteArrayOutputStream payloadBuffer;
	private DataOutputStream payloadStream;
	/**
	 * Byte count of mode and codes at the start of the payload; sendScore leaves these bytes
	 * unscrambled.
	 */
	private int payloadHeaderLength;
	private int boxWidth;
	private int boxCurrentHeight;
	private int boxTargetHeight;
	public int boxState;
	private boolean canGoBack;
	private boolean backRequested;
	private int[] trailX;
	private int[] trailY;
	private int smoothedX;
	private int smoothedY;
	private int cursorX;
	private int cursorY;
	private int velocityX;
	private int velocityY;
	/**
	 * Highest level index the level selector cycles through; any value above 0 makes the level
	 * menu the start menu.
	 */
	public static int unlockedLevel;
	
	private String[] menuItems;
	private String[] returnMenu;
	// entry 1 is filled with the selected level label
	private final String[] levelMenu = {
		GameMidlet.strings[0], null,
		GameMidlet.strings[1],
		GameMidlet.strings[2],
		GameMidlet.strings[3],
		GameMidlet.strings[4],
		GameMidlet.strings[5],
		GameMidlet.strings[6]
	};

	/**
	 * Start menu without the level selector row, used while unlockedLevel is 0.
	 */
	private final String[] mainMenu = {
		GameMidlet.strings[0],
		GameMidlet.strings[1],
		GameMidlet.strings[2],
		GameMidlet.strings[3],
		GameMidlet.strings[4],
		GameMidlet.strings[5],
		GameMidlet.strings[6]
	};

	private String[] toggleMenu;
	private String[] pauseMenu;
	private String[] highscoreMenu;
	
	/**
	 * Sets boot state 20 before the thread starts, so the first tick loads the boot image.
	 */
	public GameCanvas2(GameMidlet midlet)
	{
		GameCanvas2.midlet = midlet;
		state = 20;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Called once from boot state 20. openResourceFile returns at once if this pack is already
	 * open.
	 */
	private final void loadAssets()
	{
		openResourceFile("/res_0.bin");
		// Frames 2 and 3 are drawn above a list and 0 and 1 below it; the odd frame marks an arrow
		// in the direction just scrolled.
		arrowSprites = new SpriteImage("arrows.png").split(4);
		GameScreen.chestImage = new SpriteImage("chest.png");
		GameScreen.doorImage = new SpriteImage("door.png");
		logoTop = new SpriteImage("logo1.png");
		logoBottom = new SpriteImage("logo2.png");
		tipSprites = new SpriteImage("tips.png").split(2);
	}

	/**
	 * Starts the box at zero height in the opening state; updateBox grows it each tick.
	 */
	public final void openBox(int width, int targetHeight)
	{
		boxCurrentHeight = 0;
		boxTargetHeight = targetHeight;
		boxWidth = width;
		boxState = 0;
	}

	/**
	 * Starts shrinking from full height, and updateBox reaches state 3, which the menu and
	 * text-box updates treat as "act now".
	 */
	public final void closeBox()
	{
		boxCurrentHeight = boxTargetHeight;
		boxState = 1;
	}

	// box states: 0 opening, 1 closing, 2 open, 3 closed
	public final boolean updateBox() {
		if (boxState == 0) {
			if (boxCurrentHeight < boxTargetHeight) {
				// The step is an eighth of the target, with at least 2 px. For target 19 that is 2
				// px, so 10 ticks; for 118 it is 14 px, reaching 126 on the 9th tick, which is
				// then clamped. The method returns true only on the tick the end state is reached.
				boxCurrentHeight += Math.max(2, boxTargetHeight >> 3);
			}
			if (boxCurrentHeight >= boxTargetHeight) {
				boxCurrentHeight = boxTargetHeight;
				boxState = 2;
				return true;
			}
		} else if (boxState == 1) {
			if (boxCurrentHeight > 0) {
				boxCurrentHeight -= Math.max(2, boxTargetHeight >> 3);
			}
			if (boxCurrentHeight <= 0) {
				boxCurrentHeight = 0;
				boxState = 3;
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the yellow box at vertical position top and, once the box is fully open, the lines
	 * from index from up to but not including to. Menus use it for the selected row and text boxes
	 * for their body.
	 */
	public final void drawLines(Graphics graphics, String[] lines, int top, int from, int to) {
		int height = boxCurrentHeight;
		// Shift binds after the subtraction, so this is (132 - boxWidth) / 2; a width of 90 gives
		// 21, centring the box.
		int left = 132 - boxWidth >> 1;
		// Moves the box down by half its missing height, so it grows from its vertical centre.
		int y = top + (boxTargetHeight - boxCurrentHeight >> 1);
		graphics.setColor(0x090212);
		graphics.fillRoundRect(left, y, boxWidth, height, 5, 5);
		graphics.setColor(0x904A0C);
		graphics.fillRect(left + 1, y + 1, boxWidth - 2, height - 3);
		graphics.setColor(0xFFB262);
		graphics.fillRect(left + 2, y + 1, boxWidth - 4, height - 3);
		graphics.setColor(0xFBCA18);
		graphics.fillRect(left + 1, y + 2, boxWidth - 2, height - 5);
		graphics.setColor(0xFDFC90);
		graphics.fillRect(left + 1, y + 4, boxWidth - 2, height - 5 - 4);
		if (boxState == 2) {
			// Rows are 12 px tall and centred in the box; for 3 rows in height 46, text starts 6
			// px below the box top.
			int textY = y + (height - 12 * (to - from) >> 1) + 1;
			// Selected menu text turns pale while the menu is scrolling.
			graphics.setColor(state == 10 && scrollDir != 0 ? 0xF2B6BA : 0xD82E39);
			graphics.setFont(MainCanvas.smallFont);
			for (int i = from; i < to; i++) {
				graphics.drawString(lines[i], left + (boxWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);
				textY += 12;
			}
		}
	}

	/**
	 * Blue counterpart of drawLines for one unselected menu row; it follows the same box state, so
	 * all rows grow and shrink together.
	 */
	public final void drawLabelBox(Graphics graphics, String label, int top)
	{
		int height = boxCurrentHeight;
		int left = 132 - boxWidth >> 1;
		int y = top + (boxTargetHeight - boxCurrentHeight >> 1);
		graphics.setColor(0x090212);
		graphics.fillRoundRect(left, y, boxWidth, height, 5, 5);
		graphics.setColor(0x044476);
		graphics.fillRect(left + 1, y + 1, boxWidth - 2, height - 3);
		graphics.setColor(0x4A76A0);
		graphics.fillRect(left + 2, y + 1, boxWidth - 4, height - 3);
		graphics.setColor(0x91A9CB);
		graphics.fillRect(left + 1, y + 2, boxWidth - 2, height - 5);
		if (boxState == 2) {
			int textY = y + (height - 12 >> 1) + 1;
			graphics.setColor(0x044476);
			graphics.setFont(MainCanvas.smallFont);
			graphics.drawString(label, left + (boxWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// logo positions are kept in 22.10 fixed point
	private final void loadLogos()
	{
		// Loads the logo images only if absent; case 40 calls this after play as well.
		if (logoTop == null) {
			openResourceFile("/res_0.bin");
			logoTop = new SpriteImage("logo1.png");
			logoBottom = new SpriteImage("logo2.png");
		}
		// Starts the top logo one full width off the left edge.
		logoX = -(logoTop.width << 10);
		// 135168 is 132 << 10, the right screen edge, so the second logo slides in from the right.
		logoBottomY = 135168;
		logoTargetX = 132 - logoTop.width >> 1 << 10;
		logoBottomTargetY = 132 - logoBottom.width >> 1 << 10;
	}

	private final void drawLogos(Graphics graphics)
	{
		logoTop.draw(graphics, logoX >> 10, 6);
		logoBottom.draw(graphics, logoBottomY >> 10, 6 + logoTop.height + 2);
	}

	/**
	 * Each logo moves a twentieth of its full travel per tick and is clamped at its target, so
	 * both arrive within 20 ticks. A 100 px wide top logo travels from -102400 to 16384 in steps
	 * of 5939.
	 */
	private final void moveLogos()
	{
		if (logoX < logoTargetX) {
			int step = (logoTargetX + (logoTop.width << 10)) / 20;
			logoX += step;
			if (logoX > logoTargetX) {
				logoX = logoTargetX;
			}
		}
		if (logoBottomY > logoBottomTargetY) {
			int step = (135168 - logoBottomTargetY) / 20;
			logoBottomY -= step;
			if (logoBottomY < logoBottomTargetY) {
				logoBottomY = logoBottomTargetY;
			}
		}
	}

	/**
	 * Wraps text to 112 px inside a 122 px box and stores the menu to reopen when the box closes.
	 */
	private final void showTextBox(String title, String text, String[] menu, boolean canGoBack)
	{
		this.title = title;
		wrappedText = wrapText(text, 112, MainCanvas.smallFont);
		// Shows at most 9 lines at once: 9 * 12 + 10 gives a height of 118.
		textBoxHeight = 12 * Math.min(wrappedText.length, 9) + 10;
		openBox(122, textBoxHeight);
		this.canGoBack = canGoBack;
		returnMenu = menu;
		scrollDir = 0;
		textScroll = 0;
		// Opened from the pause menu (state 11), the box overlays the game in state 16; otherwise
		// it uses the backdrop in state 15. From the waiting state 31 it gives 15.
		state = state == 11 ? 16 : 15;
	}
	
	/**
	 * Each tick animates the box, scrolls by one line while up or down is held, and closes on a
	 * key. Once the box is closed it reopens returnMenu at the saved selection.
	 */
	private final void updateTextBox()
	{
		updateBox();
		if (boxState == 3) {
			if (returnMenu != null) {
				setMenu(returnMenu, menuIndex);
			}
			return;
		}
		if (scrollDir > 0) {
			scrollDir--;
		} else if (scrollDir < 0) {
			scrollDir++;
		}
		if (boxState != 2) {
			return;
		}
		// Scrolling stops when the last 9 lines are visible, and it returns early so the same tick
		// does not also close the box.
		if ((keysHeld & 4) != 0) {
			if (textScroll < wrappedText.length - 9) {
				textScroll++;
				scrollDir = 2;
				return;
			}
		} else if ((keysHeld & 2) != 0) {
			if (textScroll > 0) {
				textScroll--;
				scrollDir = -2;
				return;
			}
		} else if (consumeKey(64) || (canGoBack ? consumeKey(256) : consumeKey(128))) {
			closeBox();
		}
	}

	/**
	 * Draws a title bar at most 21 px tall at y 6, then the body centred in the remaining height,
	 * with scroll arrows only where more lines exist.
	 */
	private final void drawScrollBox(Graphics graphics) {
		int first = textScroll;
		int last = Math.min(wrappedText.length, textScroll + Math.min(wrappedText.length, 9));
		int left = 132 - boxWidth >> 1;
		int height = Math.min(21, boxCurrentHeight);
		// For a full 118 px body: 27 + (176 - 27 - 118) / 2 puts the body top at 42.
		int textTop = 6 + height + (176 - (6 + height) - textBoxHeight >> 1);
		graphics.setColor(0x090212);
		graphics.fillRoundRect(left, 6, boxWidth, height, 5, 5);
		graphics.setColor(0x904A0C);
		graphics.fillRect(left + 1, 7, boxWidth - 2, height - 3);
		graphics.setColor(0xFFB262);
		graphics.fillRect(left + 2, 7, boxWidth - 4, height - 3);
		graphics.setColor(0xFBCA18);
		graphics.fillRect(left + 1, 8, boxWidth - 2, height - 5);
		if (boxState == 2) {
			int titleY = 6 + (height - 12 >> 1) + 1;
			graphics.setColor(0xD82E39);
			graphics.setFont(MainCanvas.smallFont);
			graphics.drawString(title, left + (boxWidth >> 1), titleY, Graphics.TOP | Graphics.HCENTER);
		}
		drawLines(graphics, wrappedText, textTop, first, last);
		if (boxState == 2) {
			if (textScroll > 0) {
				arrowSprites[scrollDir < 0 ? 3 : 2].drawClipped(graphics, 132 - arrowSprites[0].width >> 1, textTop - arrowSprites[0].height - 1 - (scrollDir < 0 ? 1 : 0));
			}
			// The lower arrow shows while the window has not reached the last line.
			if (textScroll < wrappedText.length - Math.min(wrappedText.length, 9)) {
				arrowSprites[scrollDir > 0 ? 1 : 0].drawClipped(graphics, 132 - arrowSprites[0].width >> 1, textTop + textBoxHeight + 1 + (scrollDir > 0 ? 1 : 0));
			}
		}
		drawTips(graphics, canGoBack ? 1 : 2);
	}

	// index -1 pushes the current menu, -2 resets the stack
	private final void setMenu(String[] items, int index) {
		// Pushing saves the current list and its selection, then starts the new menu at its first
		// row.
		if (index == -1) {
			menuStack[menuDepth] = menuItems;
			menuStackIndex[menuDepth++] = menuIndex;
			menuIndex = 0;
		} else if (index == -2) {
			menuDepth = 0;
			menuIndex = 0;
		} else {
			menuIndex = index;
		}
		// Menu identity is checked by reference, so only these exact arrays refresh the level
		// label and the idle timer.
		if (items == levelMenu || items == mainMenu) {
			if (items == levelMenu) {
				if (level < 15) {
					levelMenu[1] = GameMidlet.getFormatted(25, new String[]{ Integer.toString(level + 1) });
				} else {
					levelMenu[1] = GameMidlet.strings[7];
				}
			}
			if (index == -2) {
				// This works out to the door image height, giving the backdrop that many ticks of
				// scrolling.
				menuOffset = 176 - (176 - GameScreen.doorImage.height);
			}
			menuTimeout = 300;
		}
		menuItems = items;
		scrollDir = 0;
		// With one item one row is drawn; with two or more, drawMenu shows three rows and wraps
		// around the list.
		visibleItems = Math.min(menuItems.length, 3);
		openBox(90, 19);
		// Only the pause menu runs as state 11, drawn over the game; every other menu uses the
		// backdrop state 10.
		state = items == pauseMenu ? 11 : 10;
	}

	/**
	 * Draws rows 25 px apart, centred on menuIndex, wrapping indices past either end. With 7 items
	 * and index 0 it shows items 6, 0, 1, and only the middle row is highlighted.
	 */
	private final void drawMenu(Graphics graphics) {
		int y = 73 + arrowSprites[0].height + 1;
		int first = menuIndex - (visibleItems >> 1);
		int last = menuIndex + (visibleItems >> 1);
		for (int i = first; i <= last; i++) {
			String item;
			if (i < 0) {
				item = menuItems[menuItems.length + i];
			} else if (i >= menuItems.length) {
				item = menuItems[i - menuItems.length];
			} else {
				item = menuItems[i];
			}
			if (i == menuIndex) {
				drawLines(graphics, new String[]{ item }, y, 0, 1);
			} else {
				drawLabelBox(graphics, item, y);
			}
			y += 25;
		}
		// Arrows are drawn only when scrolling is possible and the box is fully open.
		if (boxState == 2 && menuItems.length > 1) {
			arrowSprites[scrollDir < 0 ? 3 : 2].drawClipped(graphics, 132 - arrowSprites[0].width >> 1, 73 - (scrollDir < 0 ? 1 : 0));
			arrowSprites[scrollDir > 0 ? 1 : 0].drawClipped(graphics, 132 - arrowSprites[0].width >> 1, y - 6 + 1 + (scrollDir > 0 ? 1 : 0));
		}
		drawTips(graphics, menuDepth <= 0 && menuItems != pauseMenu ? 2 : 3);
	}

	/**
	 * The per-tick menu logic. When the box has closed, the chosen action runs; otherwise the
	 * method handles the idle demo timer, wrap-around up and down moves, in-place toggles, and
	 * selection or back, each of which closes the box.
	 */
	private final void updateMenu() {
		updateBox();
		if (boxState == 3) {
			handleSelection();
			return;
		}
		// idle on the start menu starts the demo
		if (menuItems == levelMenu || menuItems == mainMenu) {
			// Any pressed bit resets the idle timer. The check runs before keys are consumed, so
			// it sees this tick's presses.
			if (keysPressed != 0) {
				menuTimeout = 300;
			} else if (--menuTimeout <= 0) {
				menuTimeout = 300;
				showLoading();
				startGame(2);
				return;
			}
		}
		if (scrollDir > 0) {
			scrollDir--;
		} else if (scrollDir < 0) {
			scrollDir++;
		}
		if (boxState != 2) {
			return;
		}
		// Moving up from the first item wraps to the last; a single-item menu ignores up and down.
		if (consumeKey(2) && menuItems.length > 1) {
			if (--menuIndex < 0) {
				menuIndex = menuItems.length - 1;
			}
			scrollDir = -2;
			return;
		}
		if (consumeKey(4) && menuItems.length > 1) {
			if (++menuIndex >= menuItems.length) {
				menuIndex = 0;
			}
			scrollDir = 2;
			return;
		}
		if (!consumeKey(64) && !consumeKey(128)) {
			if (consumeKey(256) && (menuDepth > 0 || menuItems == pauseMenu)) {
				backRequested = true;
				closeBox();
			}
		} else {
			String item = menuItems[menuIndex];
			// Items are matched by reference to the shared string table, so menu arrays must hold
			// those same String objects. The music entry flips its label in place and keeps the
			// box open.
			if (item == GameMidlet.strings[21]) {
				menuItems[menuIndex] = GameMidlet.strings[22];
				musicEnabled = false;
				MainCanvas.stopMusic();
				return;
			}
			if (item != GameMidlet.strings[22]) {
				// The level row cycles level from 0 to unlockedLevel and wraps; index 15 shows a
				// fixed label instead of a number.
				if (menuItems == levelMenu && menuIndex == 1) {
					if (++level > unlockedLevel) {
						level = 0;
					}
					if (level < 15) {
						levelMenu[menuIndex] = GameMidlet.getFormatted(25, new String[]{ Integer.toString(level + 1) });
						return;
					}
					levelMenu[menuIndex] = GameMidlet.strings[7];
					return;
				}
				// Clearing backRequested marks this close as a selection for handleSelection.
				backRequested = false;
				closeBox();
				return;
			}
			menuItems[menuIndex] = GameMidlet.strings[21];
			musicEnabled = true;
			if (musicSlot != -1) {
				MainCanvas.playMusic(musicSlot, true);
				return;
			}
		}
	}

	/**
	 * Runs once the menu box has fully closed. A back request resumes play from the pause menu or
	 * pops the menu stack; otherwise the selected item opens a text box, a submenu, a game, a
	 * score request or quit.
	 */
	private final void handleSelection() {
		if (backRequested) {
			backRequested = false;
			// Back from pause returns straight to play with state 0; the scene was kept.
			if (menuItems == pauseMenu) {
				pauseMenuRequested = false;
				state = 0;
				return;
			}
			menuDepth--;
			setMenu(menuStack[menuDepth], menuStackIndex[menuDepth]);
			return;
		}
		String item = menuItems[menuIndex];
		// Submenus (high scores and pause) are handled here, and the start menus in the else
		// branch.
		if (menuItems != levelMenu && menuItems != mainMenu) {
			if (menuItems == highscoreMenu) {
				if (item == GameMidlet.strings[30]) {
					showTextBox(GameMidlet.strings[3], formatScores(highNames, highScores), highscoreMenu, true);
					return;
				}
				if (item == GameMidlet.strings[31]) {
					returnMenu = highscoreMenu;
					// The online ranking is fetched once; later views reuse the cached text. State
					// 31 shows a waiting screen while the sender thread runs.
					if (rankingLoaded) {
						showTextBox(GameMidlet.strings[31], highscoreText, highscoreMenu, true);
						return;
					}
					state = 31;
					submitScore(2, gameCode, portalCode, "", "");
					return;
				}
				if (item == GameMidlet.strings[32]) {
					returnMenu = highscoreMenu;
					// Submits the stored best only if it has not been accepted yet; otherwise it
					// shows a fixed message.
					if (!bestSubmitted) {
						state = 31;
						submitScore(1, gameCode, portalCode, bestName, String.valueOf(bestScore));
						return;
					}
					showTextBox(GameMidlet.strings[31], GameMidlet.strings[34], highscoreMenu, true);
					return;
				}
			} else if (menuItems == pauseMenu) {
				// Leaving the game goes through state 40, which frees the scene and decides
				// between the menu and the high score prompt.
				if (item == GameMidlet.strings[8]) {
					MainCanvas.stopMusic();
					state = 40;
					return;
				}
				if (item == GameMidlet.strings[2]) {
					showTextBox(GameMidlet.strings[2], GameMidlet.getFormatted(16, MainCanvas.dirKeys), pauseMenu, true);
				}
			}
		} else {
			if (item == GameMidlet.strings[0]) {
				showLoading();
				GameScreen.levelIndex = level;
				startGame(0);
				return;
			}
			if (item == GameMidlet.strings[1]) {
				showLoading();
				startGame(2);
				return;
			}
			if (item == GameMidlet.strings[4]) {
				loadToggleMenu();
				setMenu(toggleMenu, -1);
				return;
			}
			if (item == GameMidlet.strings[3]) {
				if (!uploadEnabled) {
					showTextBox(GameMidlet.strings[3], formatScores(highNames, highScores), menuItems, true);
					return;
				}
				setMenu(highscoreMenu, -1);
				return;
			}
			if (item == GameMidlet.strings[2]) {
				showTextBox(GameMidlet.strings[2], GameMidlet.getFormatted(16, MainCanvas.dirKeys), menuItems, true);
				return;
			}
			if (item == GameMidlet.strings[5]) {
				showTextBox(GameMidlet.strings[5], GameMidlet.strings[46], menuItems, true);
				return;
			}
			if (item == GameMidlet.strings[6]) {
				quit();
				return;
			}
		}
	}

	/**
	 * Builds a one-row menu showing the current music setting; updateMenu flips that label in
	 * place.
	 */
	private final void loadToggleMenu() {
		toggleMenu = new String[1];
		toggleMenu[0] = musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22];
	}

  /**
   * Rebuilds the pause menu on each call so its music label matches the current setting.
   */
  public final void showPauseMenu() {
    pauseMenu = new String[3];
    pauseMenu[0] = GameMidlet.strings[8];
    pauseMenu[1] = GameMidlet.strings[2];
    pauseMenu[2] = musicEnabled ? GameMidlet.strings[21] : GameMidlet.strings[22];
    // Index -2 empties the menu stack, so back from pause goes to the game rather than an older
    // menu.
    setMenu(pauseMenu, -2);
    clearKeys();
  }

	/**
	 * Builds a new GameScreen and switches to play. Mode 0 is the selected level and mode 2 is
	 * also used for the idle demo; case 40 treats modes 2 and 3 as not eligible for scores.
	 */
	private final void startGame(int mode) {
		pauseMenuRequested = false;
		scene = new GameScreen(this, mode);
		state = 0;
	}

	/**
	 * Bit 1 draws tip frame 1 at the bottom right and bit 2 frame 0 at the bottom left, so 3 draws
	 * both.
	 */
	private final void drawTips(Graphics graphics, int flags) {
		if ((flags & 1) != 0) {
			tipSprites[1].drawClipped(graphics, 132 - tipSprites[0].width, 176 - tipSprites[0].height);
		}
		if ((flags & 2) != 0) {
			tipSprites[0].drawClipped(graphics, 0, 176 - tipSprites[0].height);
		}
	}

	/**
	 * Forces one synchronous repaint so the loading screen shows before the caller does slow work
	 * on the loop thread.
	 */
	private final void showLoading() {
		state = 30;
		repaint();
		serviceRepaints();
	}

  /**
   * Circle diameter is 1.25 times the larger sprite side plus 6; an 80x40 image gives max(100, 50)
   * + 6 = 106.
   */
  private final void startIntro() {
    sprite = new SpriteImage("ms.png");
    splashPhase = 0;
    splashSize = Math.max(sprite.width + (sprite.width >> 2), sprite.height + (sprite.height >> 2)) + 6;
    state = 21;
  }

	/**
	 * Phase 0 shrinks the covering circle 6 px per tick, phases 1 to 34 hold about 34 ticks, and
	 * phase 35 grows the circle until it covers the image. Phase 36 moves on to the splash. A key
	 * press skips the current phase.
	 */
	private final void updateIntro() {
		if (splashPhase == 0) {
			splashSize -= 6;
			if (consumeAnyKey() || splashSize <= 0) {
				splashSize = 0;
				splashPhase = 1;
				clearKeys();
				return;
			}
		} else if (splashPhase < 35) {
			splashPhase++;
			if (consumeAnyKey()) {
				splashPhase = 35;
				return;
			}
		} else if (splashPhase == 35) {
			splashSize += 6;
			if (consumeAnyKey() || splashSize > Math.max(sprite.width + (sprite.width >> 2), sprite.height + (sprite.height >> 2))) {
				splashPhase = 36;
				return;
			}
		} else if (splashPhase == 36) {
			startSplash();
		}
	}

	/**
	 * The circle is drawn in the same white as the background, so it hides the part of the image
	 * it covers.
	 */
	private final void drawIntro(Graphics graphics) {
		int x = 132 - sprite.width >> 1;
		int y = 176 - sprite.height >> 1;
		int cx = x + (sprite.width >> 1);
		int cy = y + (sprite.height >> 1);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 132, 176);
		sprite.draw(graphics, x, y);
		if (splashPhase == 0 || splashPhase >= 35) {
			graphics.fillArc(cx - (splashSize >> 1), cy - (splashSize >> 1), splashSize, splashSize, 0, 360);
		}
	}

  /**
   * Like startIntro, but with a margin of 8 because this circle changes by 12 px per tick; title
   * music also starts here.
   */
  private final void startSplash() {
    sprite = new SpriteImage("splash.png");
    splashPhase = 0;
    splashSize = Math.max(sprite.width + (sprite.width >> 2), sprite.height + (sprite.height >> 2)) + 8;
    MainCanvas.playMusic(0, true);
    state = 22;
  }

	/**
	 * Phase 0 reveals the image and then loads the logos, phase 1 waits for a key, phase 2 covers
	 * the image again, and phase 3 opens the start menu. The logos slide in during every phase
	 * after 0.
	 */
	private final void updateSplash() {
		if (splashPhase == 0) {
			splashSize -= 12;
			if (splashSize <= 0) {
				splashSize = 0;
				splashPhase = 1;
				loadLogos();
				clearKeys();
			}
		} else if (splashPhase == 1) {
			if (consumeAnyKey()) {
				splashPhase = 2;
			}
		} else if (splashPhase == 2) {
			splashSize += 12;
			if (splashSize > Math.max(sprite.width + (sprite.width >> 2), sprite.height + (sprite.height >> 2))) {
				splashPhase = 3;
			}
		} else if (splashPhase == 3) {
			clearKeys();
			setMenu(unlockedLevel > 0 ? levelMenu : mainMenu, -2);
			sprite = null;
		}
		if (splashPhase > 0) {
			moveLogos();
		}
	}

	private final void drawSplash(Graphics graphics) {
		int x = 132 - sprite.width >> 1;
		int y = 176 - sprite.height >> 1;
		int cx = x + (sprite.width >> 1);
		int cy = y + (sprite.height >> 1);
		sprite.draw(graphics, x, y);
		if (splashPhase != 0 && splashPhase < 2) {
			// The prompt blinks two ticks on and two ticks off.
			if ((frameCount & 2) != 0) {
				drawShadowedText(graphics, GameMidlet.strings[43], 66, 159, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			graphics.setColor(splashPhase == 0 ? 0xFFFFFF : 0xA2C7B6);
			graphics.fillArc(cx - (splashSize >> 1), cy - (splashSize >> 1), splashSize, splashSize, 0, 360);
		}
		if (splashPhase > 0) {
			drawLogos(graphics);
		}
	}
	
	/**
	 * Shows a native form over the canvas to enter a name of up to 15 characters.
	 */
	private final void showNameInput(String title, String initial) {
		// State 9999 and musicSlot -1 keep the loop and pause resume idle until commandAction
		// runs.
		state = 9999;
		musicSlot = -1;
		Form form = new Form(title);
		nameField = new TextField(null, initial, 15, TextField.ANY);
		form.append(nameField);
		okCommand = new Command(GameMidlet.strings[44], Command.OK, 1);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * Called by the UI on the OK command; it stores the trimmed name and hands off to state 50 for
	 * the loop to process.
	 */
	public final void commandAction(Command command, Displayable displayable)
    {
		if (command == okCommand) {
			playerName = nameField.getString().trim();
			okCommand = null;
			nameField = null;
			state = 50;
			display.setCurrent(this);
			// Clears any pending pause request so the loop goes straight to state 50.
			pauseRequested = false;
		}
    }

  /**
   * Draws text in black one pixel down and right, then in white, for a drop shadow.
   */
  public static final void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor) {
    graphics.setFont(MainCanvas.smallFont);
    graphics.setColor(0);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, anchor);
  }

	/**
	 * The table is kept in descending order, so beating the tenth entry is enough to qualify; ties
	 * do not.
	 */
	private final boolean isHighScore(int score) {
		if (score > highScores[9]) {
			return true;
		}
		return false;
	}

	/**
	 * Shifts entries below the slot down one place, so the old tenth entry is dropped.
	 */
	private final void insertHighScore(int score, String name) {
		int slot = findScoreSlot(score);
		for (int i = 9; i > slot; i--) {
			highScores[i] = highScores[i - 1];
			highNames[i] = highNames[i - 1];
		}
		highScores[slot] = score;
		highNames[slot] = name;
	}

	/**
	 * Scans from the bottom for the slot whose score is below the new one and whose neighbour
	 * above is at least as high. With defaults 1000 down to 100, a score of 550 lands at index 5,
	 * and ties stay below existing entries. It returns 0 when no such slot is found, for example
	 * when the score beats the top.
	 */
	private final int findScoreSlot(int score) {
		for (int i = 9; i > 0; i--) {
			if (score > highScores[i] && score <= highScores[i - 1]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds lines "n. name - score"; trim drops the final newline.
	 */
	private final String formatScores(String[] names, int[] scores)
	{
		String text = "";
		for (int i = 0; i < scores.length; i++) {
			text = text + (i + 1) + ". " + names[i] + " - " + scores[i] + "\n";
		}
		return text.trim();
	}

    /**
     * Allocates the score table with defaults 1000 down to 100 and names cycling through three
     * strings. This must run before loadRecordStore, which writes into these arrays.
     */
    private final void readAppProperties()
    {
        highScores = new int[10];
        highNames = new String[10];
        for (int i = 0; i < 10; i++) {
            highScores[i] = (10 - i) * 100;
            highNames[i] = GameMidlet.strings[37 + i % 3];
        }
        String value;
        // Upload is enabled only when the property is exactly "1" after trimming.
        if ((value = midlet.getAppProperty("ms-highscoreUpload")) != null) {
            uploadEnabled = value.trim().equals("1");
        }
        if (uploadEnabled) {
            String url;
            if ((url = midlet.getAppProperty("ProvisionX-Highscore-Url")) != null) {
                uploadUrl = url.trim();
            }
            String game;
            if ((game = midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null) {
                gameCode = game.trim();
            }
            String portal;
            if ((portal = midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null) {
                portalCode = portal.trim();
            }
            // The high score submenu exists only with upload enabled; otherwise the main menu
            // shows the local table directly.
            highscoreMenu = new String[]{
				GameMidlet.strings[30],
				GameMidlet.strings[31],
				GameMidlet.strings[32]
			};
        }
    }

	// builds the request and sends it on a new thread (see run)
	private final void submitScore(int mode, String gameCode, String portalCode, String name, String score) {
		try {
			payloadBuffer = new ByteArrayOutputStream();
			payloadStream = new DataOutputStream(payloadBuffer);
			// Payload format is an int mode, the portal and game codes, then key/value string
			// pairs. The ranking fetch uses mode 2 with an empty name and score, and a submission
			// uses mode 1.
			payloadStream.writeInt(mode);
			payloadStream.writeUTF(portalCode);
			payloadStream.writeUTF(gameCode);
			payloadHeaderLength = payloadBuffer.size();
			payloadStream.writeUTF("playerName");
			payloadStream.writeUTF(name);
			payloadStream.writeUTF("score");
			payloadStream.writeUTF(score);
			// This thread sees running already true, so run() calls sendScore on it.
			new Thread(this).start();
		}
        catch (Exception ex)
        {
			showTextBox(GameMidlet.strings[31], GameMidlet.strings[35], highscoreMenu, true);
			if (mode == 1) {
				bestSubmitted = false;
			}
		}
	}

	/**
	 * Runs on the extra thread. It posts the payload and parses the reply into ranking text, then
	 * opens a text box; a non-200 status, a failed reply or any exception shows the error text.
	 */
	private final void sendScore()
    {
		DataInputStream stream = null;
		ByteArrayOutputStream buffer = null;
        try {
			boolean encrypt = "SCORE_KEY_PLACEHOLDER".length() > 0;
			byte[] data = payloadBuffer.toByteArray();
			// everything after the header is XOR-scrambled with the key
			if (encrypt) {
				byte[] key = "SCORE_KEY_PLACEHOLDER".getBytes();
				// The key index is taken from the absolute byte position, not from the position
				// after the header.
				for (int i = payloadHeaderLength; i < data.length; i++) {
					data[i] = (byte)(data[i] ^ key[i % key.length]);
				}
			}
			payloadBuffer.close();
			payloadStream.close();
			HttpConnection connection = (HttpConnection)Connector.open(uploadUrl);
			connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("Connection", "close");
			OutputStream output = connection.openOutputStream();
			output.write(data);
            output.flush();
            output.close();
			stream = connection.openDataInputStream();
            // The reply is read whole before parsing. Its layout is a skipped long, a status int
            // where 1 means success, a rank int, a skipped string, a count int capped at 10, then
            // pairs of strings.
            if (connection.getResponseCode() == 200) {
				buffer = new ByteArrayOutputStream();
				int b;
				while ((b = stream.read()) != -1) {
					buffer.write(b);
				}
				data = buffer.toByteArray();
				buffer.close();
				stream.close();
				DataInputStream response = new DataInputStream(new ByteArrayInputStream(data));
				response.readLong();
				if (response.readInt() == 1) {
					int rank = response.readInt();
					response.readUTF();
					int count = response.readInt();
					if (count > 10) {
						count = 10;
					}
					// A rank other than -1 means the best score was accepted, so the ranking
					// starts with a rank line.
					if (rank != -1) {
						highscoreText = GameMidlet.strings[40] + rank + "\n\n";
						bestSubmitted = true;
					} else {
						highscoreText = "";
					}
					for (int i = 0; i < count; i++) {
						highscoreText = highscoreText + (i + 1) + ". " + response.readUTF() + " " + response.readUTF() + "\n";
					}
					rankingLoaded = true;
					showTextBox(GameMidlet.strings[31], highscoreText, highscoreMenu, true);
				} else {
					showTextBox(GameMidlet.strings[31], GameMidlet.strings[35], highscoreMenu, true);
				}
			} else {
				showTextBox(GameMidlet.strings[31], GameMidlet.strings[35], highscoreMenu, true);
			}
            if (connection != null) {
				connection.close();
			}
        } catch (Exception ex) {
			showTextBox(GameMidlet.strings[31], GameMidlet.strings[35], highscoreMenu, true);
		}
    }
	
	// resource pack: header size, entry count, then name/offset/size per entry
	public static final void openResourceFile(String path)
    {
        try
        {
            // Reopening the already open pack is a no-op; any error is swallowed.
            if (resourcePath.equals(path)) {
                return;
            }
            closeResources(true);
            resourcePath = path;
            resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
            short headerSize = resourceStream.readShort();
            resourceNames = new String[resourceStream.readShort()];
            resourceOffsets = new int[resourceNames.length];
            resourceSizes = new short[resourceNames.length];
            for (int i = 0; i < resourceNames.length; i++)
            {
                resourceNames[i] = resourceStream.readUTF();
                // Entry offsets are stored relative to the end of the header, so the header size
                // is added to make them absolute.
                resourceOffsets[i] = resourceStream.readInt() + headerSize;
                resourceSizes[i] = resourceStream.readShort();
            }
            // After the index is read, the stream sits at the end of the header.
            resourcePos = headerSize;
        }
        catch (Exception e)
        {
            return;
        }
    }
	
	/**
	 * Finds an entry by a linear name search and reads its bytes from the shared forward-only
	 * stream. Reading entries in increasing offset order avoids reopening the file. It returns
	 * null for an unknown name or any read error.
	 */
	public static final byte[] readResource(String name)
    {
        try
        {
            for (int i = 0; i < resourceNames.length; i++)
            {
                if (name.equals(resourceNames[i]))
                {
                    // reopen the pack when the entry lies behind the current position
                    if (resourceStream == null || resourcePos > resourceOffsets[i])
                    {
                        closeResources(false);
                        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
                        resourceStream.skipBytes(resourceOffsets[i]);
                    } else if (resourcePos <= resourceOffsets[i]) {
						resourceStream.skip(resourceOffsets[i] - resourcePos);
                    }
                    byte[] resourceData = new byte[resourceSizes[i]];
                    resourceStream.readFully(resourceData);
                    // Records where the stream now stands for the next lookup.
                    resourcePos = resourceOffsets[i] + resourceSizes[i];
                    return resourceData;
                }
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * With clear set, the index and path are forgotten, so the next openResourceFile reloads even
     * the same path. Without it, only the stream closes and readResource can reopen it.
     */
    public static final void closeResources(boolean clear)
    {
        if (resourceStream != null)
        {
            if (clear)
            {
                resourcePath = "";
                resourceNames = null;
                resourceOffsets = null;
                resourceSizes = null;
            }
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception e) {  }
            System.gc();
        }
    }
	
	public final boolean loadRecordStore(String name) {
		boolean loaded = false;
        try {
            // The store is created if missing. Record 1 must follow the exact field order
            // saveRecordStore writes.
            RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(buffer);
				MainCanvas.musicEnabled = stream.readBoolean();
				MainCanvas.sfxEnabled = stream.readBoolean();
				unlockedLevel = stream.readInt();
				bestSubmitted = stream.readBoolean();
				bestScore = stream.readInt();
				bestName = stream.readUTF();
				playerName = stream.readUTF();
				// Scores are stored from index 9 down to 0, matching saveRecordStore.
				for (int i = 10; i-- != 0; ) {
					highNames[i] = stream.readUTF();
					highScores[i] = stream.readInt();
				}
				stream.close();
				buffer.close();
				loaded = true;
            }
			store.closeRecordStore();
		}
        catch (Exception ex) { }
        return loaded;
    }
		
	/**
	 * Writes settings, progress, best score, the last name and the ten score pairs into one
	 * record. It returns false on any error.
	 */
	public static final boolean saveRecordStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			stream.writeBoolean(musicEnabled);
			stream.writeBoolean(MainCanvas.sfxEnabled);
			stream.writeInt(unlockedLevel);
			stream.writeBoolean(bestSubmitted);
			stream.writeInt(bestScore);
			stream.writeUTF(bestName);
			stream.writeUTF(playerName);
			for (int i = 10; i-- != 0; ) {
				stream.writeUTF(highNames[i]);
				stream.writeInt(highScores[i]);
			}
			byte[] data = buffer.toByteArray();
			stream.close();
			buffer.close();
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() <= 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
	
	/**
	 * Splits text into lines no wider than maxWidth. Each outer pass builds one line by extending
	 * it to successive break points until the next would be too wide or a newline ends it. For "aa
	 * bb\ncc" it returns "aa bb" and "cc".
	 */
	public static final String[] wrapText(String text, int maxWidth, Font font)
    {
		Vector lines = new Vector();
		int lineEnd = 0;
		int nextSpace = 0;
		int length = text.length();
		String line = null;
		do { 
			lineEnd = nextSpace;
			int newline = text.indexOf('\n', nextSpace);
			do {
				int prevEnd = nextSpace;
				String prevLine = line;
				// An explicit newline before the next break point ends the line there.
				nextSpace = findLineBreak(text, nextSpace);
				if (newline > -1 && newline < nextSpace) {
					nextSpace = newline;
				}
				line = text.substring(lineEnd, nextSpace).trim();
				if (font.stringWidth(line) > maxWidth) {
					// a single word too wide for the line is cut
					if (prevEnd == lineEnd) {
						for (int k = line.length() - 1; k > 0; k--) {
							String shorter = line.substring(0, k);
							if (font.stringWidth(shorter) <= maxWidth) {
								nextSpace = prevEnd + k;
								line = shorter;
								break;
							}
						}
					} else {
						// Too wide, so the line falls back to the previous break point and the
						// text it had then.
						nextSpace = prevEnd;
						line = prevLine;
					}
					break;
				}
            	// The newline itself is skipped so it does not start the next line.
            	if (nextSpace == newline) {
					nextSpace++;
					break;
				}
			} while (nextSpace < length);
			lines.addElement(line);
        } while (nextSpace < length);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
    }

	/**
	 * Returns the position after the next space (the space stays on the current line), or the text
	 * end. It returns sooner before a wide character, so each wide character can end a line.
	 */
	private static final int findLineBreak(String text, int start) {
		if (start < text.length() && isWideChar(text.charAt(start))) {
			return start + 1;
		}
		int space;
		// Moves past a space at index 0 so it does not produce an empty first candidate.
		for (; (space = text.indexOf(' ', start)) == 0; start++) { }
		int end = space;
		if (space == -1) {
			end = text.length();
		} else {
			end++;
		}
		// Scanning starts one past start, so a wide character at start itself was handled above.
		for (int i = start + 1; i < end; i++) {
            if (isWideChar(text.charAt(i))) {
				return i;
			}
		}
        return end;
    }

	// CJK and full-width ranges, where a line may break after any character
	private static final boolean isWideChar(int c)
    {
        if ((c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504)) {
			return true;
		}
        return false;
    }

	/**
	 * Any match clears every pressed bit, not only the matching ones.
	 */
	public static final boolean consumeKey(int mask) {
		if ((keysPressed & mask) != 0) {
			keysPressed = 0;
			return true;
		}
		return false;
	}
	
	public static final boolean consumeAnyKey() {
		if (keysPressed != 0) {
			keysPressed = 0;
			return true;
		}
		return false;
	}
	
	public static final void clearKeys() {
		keysPressed = 0;
		keysHeld = 0;
	}
	
	/**
	 * keyToAction supplies the action mask; the bit is set both as held and as a fresh press.
	 */
	public final void keyPressed(int keyCode) {
		int action = keyToAction(keyCode);
		keysHeld |= action;
		keysPressed |= action;
	}
	
	/**
	 * Only the held bit is cleared; the pressed bit stays until consumed, so a tap shorter than a
	 * tick still counts.
	 */
	public final void keyReleased(int keyCode) {
		keysHeld &= ~keyToAction(keyCode);
	}
	
	/**
	 * One game tick: it retries the music start if one is pending, then advances whichever screen
	 * the state selects. frameCount drives blinking and bouncing in paint.
	 */
	private final void tick() {
		// The restart is retried every tick until ensureMusic reports success.
		if (restartMusic) {
			restartMusic = !ensureMusic();
		}
		switch (state) {
			case 0:
				scene.update(keysHeld);
				break;
			case 10:
				if (menuOffset > 0) {
					menuOffset--;
				}
				updateMenu();
				moveLogos();
				break;
			case 11:
				updateMenu();
				break;
			case 15:
				if (menuOffset > 0) {
					menuOffset--;
				}
				updateTextBox();
				moveLogos();
				break;
			case 16:
				updateTextBox();
				break;
			// Boot takes separate ticks: load and show the boot image, then load properties,
			// assets and saved data, then wait 750 ms or a key before the intro.
			case 20:
				if (sprite == null) {
					openResourceFile("/res_0.bin");
					sprite = new SpriteImage("cn.png");
					splashPhase = -1;
				} else if (splashPhase == -1) {
					splashPhase = (int)System.currentTimeMillis();
					readAppProperties();
					loadAssets();
					loadRecordStore("TJ2");
				} else if ((int)System.currentTimeMillis() - splashPhase > 750 || keysHeld != 0) {
					startIntro();
				}
				break;
			case 21:
				updateIntro();
				break;
			case 22:
				updateSplash();
				break;
			// Paused: any key restores the state saved by run() and restarts the music slot, if
			// any.
			case 32:
				if (consumeAnyKey()) {
					state = stateBeforePause;
					if (musicSlot != -1) {
						MainCanvas.playMusic(musicSlot, true);
					}
				}
				break;
			// End of play: frees the scene, then either returns to the start menu or prompts for a
			// name when the score qualifies; demo modes 2 and 3 never prompt.
			case 40:
				scene = null;
				System.gc();
				loadLogos();
				if (GameScreen.mode == 2 || GameScreen.mode == 3) {
					setMenu(unlockedLevel > 0 ? levelMenu : mainMenu, -2);
					MainCanvas.playMusic(0, true);
				} else {
					if (isHighScore(GameScreen.score)) {
						showNameInput(GameMidlet.strings[33], playerName);
					} else {
						setMenu(unlockedLevel > 0 ? levelMenu : mainMenu, -2);
						MainCanvas.playMusic(0, true);
					}
				}
				break;
			case 50:
				menuOffset = 176;
				menuIndex = 0;
				menuDepth = 0;
				// The name "unlock" opens every level without recording the score, and "egg"
				// starts egg mode. That branch returns early, so it also skips the save and this
				// tick's frameCount increment.
				if (playerName.toLowerCase().equals("unlock")) {
					unlockedLevel = 15;
				} else {
					if (playerName.toLowerCase().equals("egg")) {
						startEgg();
						return;
					}
					insertHighScore(GameScreen.score, playerName);
					// A score tying the best replaces it too, and is marked for resubmission.
					if (GameScreen.score >= bestScore) {
						bestSubmitted = false;
						bestScore = GameScreen.score;
						bestName = playerName;
					}
				}
				// Shows the updated table with back disabled, then returns to the start menu when
				// closed.
				showTextBox(GameMidlet.strings[3], formatScores(highNames, highScores), unlockedLevel > 0 ? levelMenu : mainMenu, false);
				saveRecordStore("TJ2");
				MainCanvas.playMusic(0, true);
				break;
			case 60:
				updateEgg();
				break;
		}
		frameCount++;
	}
	
	/**
	 * Draws the screen for the current state; overlay states draw the game first and then reset
	 * the clip to the full screen.
	 */
	public final void paint(Graphics graphics)
    {
        switch (state) {
			case 0:
				scene.draw(graphics);
				// A bouncing arrow shows in play unless the scene's own state is 30; it moves one
				// pixel every 8 ticks.
				if (GameScreen.state != 30) {
					arrowSprites[1].drawClipped(graphics, 132 - arrowSprites[0].width, 176 - arrowSprites[0].height - (frameCount >> 3 & 1));
				}
				break;
			case 10:
				GameScreen.drawBackdrop(graphics, menuOffset);
				drawMenu(graphics);
				graphics.setClip(0, 0, 132, 176);
				drawLogos(graphics);
				break;
			case 11:
				scene.draw(graphics);
				graphics.setClip(0, 0, 132, 176);
				drawMenu(graphics);
				break;
			case 15:
				GameScreen.drawBackdrop(graphics, menuOffset);
				drawScrollBox(graphics);
				break;
			case 16:
				scene.draw(graphics);
				graphics.setClip(0, 0, 132, 176);
				drawScrollBox(graphics);
				break;
			case 20:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 132, 176);
				if (sprite != null) {
					sprite.drawClipped(graphics, 132 - sprite.width >> 1, 176 - sprite.height >> 1);
				}
				break;
			case 21:
				drawIntro(graphics);
				break;
			case 22:
				drawSplash(graphics);
				break;
			// Loading, waiting and result states share a plain screen; only state 31 uses a
			// different message.
			case 30:
			case 31:
			case 40:
			case 50:
				graphics.setColor(0xA2C7B6);
				graphics.fillRect(0, 0, 132, 176);
				drawShadowedText(graphics, state == 31 ? GameMidlet.strings[42] : GameMidlet.strings[41], 66, 82, Graphics.TOP | Graphics.HCENTER);
				break;
			case 32:
				graphics.setColor(0xA2C7B6);
				graphics.fillRect(0, 0, 132, 176);
				drawShadowedText(graphics, GameMidlet.strings[43], 66, 82, Graphics.TOP | Graphics.HCENTER);
				break;
			case 60:
				drawEgg(graphics);
				break;
		}
	}
	
	// the first thread runs the game loop, later ones send the score
    public final void run()
    {
		// On the first call this becomes the game loop; on later calls it only sends the score and
		// ends.
		if (running) {
			sendScore();
			return;
		}
        running = true;
        do {
            if (!running) {
                break;
            }
            long startTime = System.currentTimeMillis();
            try
            {
                // A pause request stops music and saves the current state so state 32 can restore
                // it.
                if (pauseRequested) {
                    pauseRequested = false;
					MainCanvas.stopMusic();
                    clearKeys();
					stateBeforePause = state;
                    state = 32;
                }
				if (!suspended) {
					tick();
					repaint();
					serviceRepaints();
				}
				// Sleeping the rest of a 60 ms budget gives about 16 ticks per second; slower
				// frames run back to back.
				long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 60L) {
                    Thread.sleep(60L - elapsed);
                }
            }
            catch (Exception ex) {  }
        } while (true);
		// Reached only after quit(); it stops music and ends the app from the loop thread.
		MainCanvas.stopMusic();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
    }
	
	/**
	 * The loop ends after its current frame.
	 */
	public final void quit() {
		running = false;
	}

    /**
     * Resets a 30-point trail and puts the cursor at screen centre (66, 88).
     */
    private final void startEgg() {
        trailX = new int[30];
		trailY = new int[30];
		smoothedX = 0;
		smoothedY = 0;
		cursorX = 66;
		cursorY = 88;
		velocityX = 0;
		velocityY = 0;
        clearKeys();
		state = 60;
    }

	private final void drawEgg(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 132, 176);
		// Trail circles are drawn oldest first, and a circle's diameter and blue level grow with
		// its index, so the newest point is the largest.
		for (int i = 30; i-- != 0; ) {
			graphics.setColor(16776960 + (i << 3));
			graphics.fillArc(trailX[i] >> 8, trailY[i] >> 8, i, i, 0, 360);
		}
		graphics.setColor(0xFF0000);
		graphics.fillRect(cursorX - 6, cursorY - 1, 12, 2);
		graphics.fillRect(cursorX - 1, cursorY - 6, 2, 12);
	}

	/**
	 * Held direction keys accelerate the cursor by 2 per tick up to 10; releasing halves the
	 * velocity. The trail eases toward the cursor. Mask 128 or 256 returns to the start menu.
	 */
	private final void updateEgg() {
		if (consumeKey(128) || consumeKey(256))
        {
            setMenu(unlockedLevel > 0 ? levelMenu : mainMenu, -2);
            return;
        }
		if ((keysHeld & 2) != 0) {
			velocityY -= 2;
			if (velocityY < -10) {
				velocityY = -10;
			}
		} else if ((keysHeld & 4) != 0) {
			velocityY += 2;
			if (velocityY > 10) {
				velocityY = 10;
			}
		} else {
			// An arithmetic shift keeps -1 at -1, so it is zeroed first to let the cursor stop.
			if (velocityY == -1) {
				velocityY = 0;
			}
			velocityY >>= 1;
		}
		if ((keysHeld & 8) != 0) {
			velocityX -= 2;
			if (velocityX < -10) {
				velocityX = -10;
			}
		} else if ((keysHeld & 16) != 0) {
			velocityX += 2;
			if (velocityX > 10) {
				velocityX = 10;
			}
		} else {
			if (velocityX == -1) {
				velocityX = 0;
			}
			velocityX >>= 1;
		}
		cursorX += velocityX;
		cursorY += velocityY;
		if (cursorX < 0) {
			cursorX = 0;
			velocityX = 0;
		} else if (cursorX > 132) {
			cursorX = 132;
			velocityX = 0;
		}
		if (cursorY < 0) {
			cursorY = 0;
			velocityY = 0;
		} else if (cursorY > 176) {
			cursorY = 176;
			velocityY = 0;
		}
		// Drops the oldest trail point; the newest goes into slot 29. Each tick the trail closes
		// an eighth of the distance to 15 px above and left of the cursor, so with the cursor at
		// 66 it moves from 0 toward 13056 (51 << 8), first by 1632.
		System.arraycopy(trailX, 1, trailX, 0, 29);
		System.arraycopy(trailY, 1, trailY, 0, 29);
		// trail follows the cursor in 24.8 fixed point
		smoothedX += (cursorX - 15 << 8) - smoothedX >> 3;
		smoothedY += (cursorY - 15 << 8) - smoothedY >> 3;
		trailX[29] = smoothedX;
		trailY[29] = smoothedY;
	}

	/**
	 * The remainder is smaller in magnitude than bound, so after abs the result is in 0..bound-1;
	 * bound must not be zero.
	 */
	public final static int randomInt(int bound)
    {
        return Math.abs(random.nextInt() % bound);
    }
}
