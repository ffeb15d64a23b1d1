/*
 * Runs the whole MIDlet screen as one state machine: a thread started by the constructor calls
 * updateState and then repaints, padding each pass to frameDelay milliseconds. Both updateState
 * and paint switch on the integer state, while setState does the one-time work of entering a
 * state, such as loading images or texts or configuring the engine's list box. Key events are
 * folded into bitmasks that advanceKeyFrame snapshots at the start of each update, so every key
 * query in a frame sees the same keys. Static helpers shared with the engine read resources and
 * records through one static stream at a time, wrap and outline text, draw sprite digits and
 * panels, and play music and sounds at the volumes held in the settings bytes. Callers pair
 * openResource with closeInput and openRecordStore with closeRecordStore, because the streams and
 * the store are single static slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	String[] noticeTexts = { "此版本仅供蓝海网试玩", "版权归星辰互动所有", "蓝海网试玩版", "试玩版已结束", "感谢您的支持" };

	static GameMIDlet midlet;
	/**
	 * Counts paint calls, including those forced by the transition thread, and drives blinking,
	 * bouncing and scrolling through small remainders such as frameCounter % 4.
	 */
	static int frameCounter;
	/**
	 * Per-state counter reused by logo, boot, menu, transition and fade; each resets or sets it
	 * when its state is entered, so its meaning depends on state.
	 */
	int stateTimer;
	/**
	 * Points at the Graphics of the paint call in progress; the static text helpers draw through
	 * it, so they are only meaningful inside paint.
	 */
	static Graphics graphics;

	/**
	 * State to return to when stateResume is left with the right soft key.
	 */
	int previousState;
	/**
	 * stateTransition and stateFade have no case in updateState; their paint code moves them on.
	 */
	int state;
	final int stateBoot = -4;
	final int stateLogo = -3;
	final int stateSplash = -2;
	final int stateMenu = -1;
	final int stateNewGame = 0;
	final int stateContinue = 1;
	final int stateMoreGames = 2;
	final int stateSettings = 3;
	final int stateBook = 4;
	final int stateHelp = 5;
	final int stateAbout = 6;
	final int stateQuit = 7;
	final int stateBookPage = 13;
	final int stateGame = 10;
	final int stateTransition = 11;
	final int stateFade = 12;
	final int stateExit = 16;
	final int stateResume = 15;

	static GameScreen engine;
	private Image[] logoImages;
	private Image[] endingImages;
	Animation startDialog;
	int dialogTimer;
	SpriteSheet particleSprites;
	Image backgroundImage;
	Animation titlePanel;
	int[] particles;
	int selectedIndex;
	int[] menuOrder = { 0, 1, 8, 2, 18, 3, 4, 5 };
	String[] stringTable;
	Thread transitionThread;
	Animation transitionPanel;
	/**
	 * While true, the helper thread keeps repainting and the loading bar holds still; once false,
	 * drawTransition advances it.
	 */
	boolean transitioning;
	Image backgroundTile;

	SpriteSheet arrowSprites;
	SpriteSheet markerSprites;
	SpriteSheet softKeySprites;

	Image frameEdgeImage;
	Image sliderImage;
	SpriteSheet cornerSprites;
	SpriteSheet tabSprites;

	static String[] uiStrings;
	static String[] menuLabels;
	String[] loadingTips;

	private static Random random = new Random();

	/**
	 * Single shared slots: beginWrite, openResource and beginRead replace the previous stream, so
	 * only one resource or record is read or written at a time.
	 */
	static ByteArrayOutputStream byteBuffer;
	static DataOutputStream dataOut;
	static DataInputStream dataIn;
	static RecordStore recordStore;

	static final int kindMusic = 1;
	static final int kindSound = 2;
	static final int kindVibrate = 3;
	static final int kindSave = 4;
	static final int kindSkip = 6;
	static final int kindReset = 7;

	boolean hasSave;
	/**
	 * Uses the small system font unless it is under 15 pixels tall, in which case the large one is
	 * used; the arguments are Font's face, style and size constants.
	 */
	Font font = Font.getFont(0, 0, 8).getHeight() < 15 ? Font.getFont(0, 0, 16) : Font.getFont(0, 0, 8);
	int lineHeight = font.getHeight() + 1;
	/**
	 * Width of one wide character in the chosen font; drawMenu uses it for the narrowest width of
	 * the cursor frame.
	 */
	int wideCharWidth = font.charWidth('宽');
	/**
	 * Read by drawTextShadow, drawShadowedText and the char variants; they persist until the next
	 * setTextColors, so a caller that skips it draws with whatever was set last.
	 */
	static int textColor;
	static int shadowColor;
	/**
	 * One wrapped-text buffer shared by help pages, the settings description, loading tips and
	 * message pages; each setWrappedText call replaces it together with lineCount.
	 */
	String[] wrappedLines;
	int lineCount;
	int pageIndex;
	int linesPerPage;
	int pageCount;
	/**
	 * Indexed with frameCounter % 4, so each paint draws the slider image with the next of four
	 * transform values; the two lists feed the two ends of a frame.
	 */
	final int[] leftTransforms = { 6, 3, 5, 0 };
	final int[] rightTransforms = { 7, 1, 4, 2 };
	/**
	 * Horizontal offset of the tiled backdrop, stepped by drawTiledBackground from 0 down to -126
	 * and back to 0.
	 */
	int scrollOffset;

	/**
	 * One row per settings option, mapping each value of settings[option] to the uiStrings index
	 * of its label; the row length is also how many values the option cycles through, six for
	 * music and sound and two for the others.
	 */
	static final short[][] optionValueIds = { { 138, 140, 115, 116, 117, 118 },
			{ 138, 140, 115, 116, 117, 118 },
			{ 138, 139 },
			{ 138, 139 } };

	/**
	 * Layout: [0] music volume 0-5, [1] sound volume 0-5, [2] vibrate 0/1, [3] skip 0/1, [4]
	 * checked when entering stateNewGame.
	 */
	static byte[] settings = { 0, 0, 1, 0, 0 };
	Player music;
	/**
	 * Sound effect players; soundId 1 to 3 uses slot soundId - 1, and a slot stays null until
	 * loadSound fills it.
	 */
	Player[] sounds = new Player[3];
	/**
	 * Id of the track in music, or 0 after stopMusic, so playMusicLoop can skip restarting the
	 * track already playing.
	 */
	int currentMusicId;
	int spareCounter;

	final int key0Mask = 1;
	final int key1Mask = 2;
	final int key2Mask = 4;
	final int key3Mask = 8;
	final int key4Mask = 16;
	final int key5Mask = 32;
	final int key6Mask = 64;
	final int key7Mask = 128;
	final int key8Mask = 256;
	final int key9Mask = 512;
	final int KEY_POUND = 1024;
	final int KEY_STAR = 2048;

	final int keyUpBit = 4096;
	final int keyDownBit = 8192;
	final int keyLeftBit = 16384;
	final int keyRightBit = 32768;
	final int keyOkMask = 65536;
	final int keyBackMask = 131072;
	final int keyExtraMask = 262144;
	final int keyNone = -1;
	final int keyAcceptMask = 67584;

	/**
	 * Each combined mask adds a digit key to a dedicated key: OK + '*' (keyAcceptMask), back + '#',
	 * left + 4, right + 6, up + 2, down + 8, extra + 5. keyAnyMask is the four direction masks
	 * together.
	 */
	final int keyCancelMask = 132096;
	final int keyLeftMask = 16400;
	final int keyRightMask = 32832;
	final int keyUpMask = 4100;
	final int keyDownMask = 8448;
	final int keyConfirmMask = 262176;
	final int keyAnyMask = 61780;

	static boolean keysEnabled = true;
	/**
	 * Bits of keys currently down: keyPressed sets them and keyReleased clears them.
	 */
	static int pressedKeys = 0;
	/**
	 * Bits of keys pressed since the last frame; keyReleased leaves them, and advanceKeyFrame
	 * clears them after copying, so each press shows up in one update.
	 */
	static int heldKeys = 0;
	/**
	 * Snapshots taken by advanceKeyFrame; the key queries below read these rather than the live
	 * masks.
	 */
	static int prevPressedKeys = 0;
	static int prevHeldKeys = 0;

	/**
	 * Auto-repeat state for isKeyRepeated: the mask being held and how many updates it has stayed
	 * down, one counter for all keys.
	 */
	int repeatCount;
	int repeatKey;
	/**
	 * Soft key cycle: 1 idle, 0 pressed but not yet drawn, -1 drawn in the pressed look, -2
	 * reported; advanceKeyFrame turns -2 back into 1.
	 */
	byte softLeftState = 1;
	byte softRightState = 1;

	static final int screenWidth = 240;
	static final int screenHeight = 320;
	static final int centerX = 120;
	static final int centerY = 160;
	static final int margin = 20;
	static final int rowHeight = 15;

	static final int modeNone = 0;
	static final int modeFirst = 1;
	static final int modeSecond = 2;
	static final int modeThird = 3;

	Image bannerImage;
	final int listWidth = 100;
	final int listGap = 10;

	/**
	 * Target length of one loop pass in milliseconds; 100 gives about 10 updates a second,
	 * matching targetFps.
	 */
	int frameDelay = 100;
	int targetFps = 10;

	void hook() {
	}

	boolean canContinue() {
		return false;
	}

	/**
	 * Builds the engine, loads shared resources and saved settings, and enters stateLogo before
	 * the loop thread starts, so the first update sees a set-up canvas.
	 */
	public GameCanvas(GameMIDlet gameMidlet) {
		midlet = gameMidlet;
		engine = new GameScreen(this);
		setFullScreenMode(true);
		loadResources();
		setState(stateLogo);
		new Thread(this).start();
	}

	/**
	 * serviceRepaints blocks until paint has run, so update and paint take turns; a pass that
	 * already took frameDelay or longer doesn't sleep.
	 */
	public void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			// An exception in one update is printed and the loop carries on with the next frame.
			try {
				updateState();
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
			serviceRepaints();

			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called when the canvas is hidden: drops key state, closes the music player and parks in
	 * stateResume.
	 */
	protected void hideNotify() {
		resetSoftKeys();
		clearKeyHistory();
		stopMusic();
		// A second hide while parked keeps the original previousState, so resuming returns to the
		// real state rather than to stateResume.
		if (state != stateResume) {
			previousState = state;
			state = stateResume;
		}
	}

	void updateState() {
		// With keys disabled the previous-frame masks are cleared, so every key query this frame
		// is false.
		if (keysEnabled) {
			advanceKeyFrame();
		} else {
			resetSoftKeys();
		}
		System.out.println("appState   =" + state);
		switch (state) {
			case stateBoot:
				// Called every frame, but playMusicLoop ignores a request for the track already
				// current, so the player starts once.
				playMusic(10);
				break;
			case stateLogo:
				// OK sets music and sound volumes to 0 and skips loading the sound players.
				if (isOkPressed()) {
					settings[0] = 0;
					settings[1] = 0;
					setState(stateBoot);
				}
				// Cancel raises a zero volume to level 2, loads all three sound players and starts
				// track 1, which stateBoot then replaces with track 10; neither branch saves
				// settings here.
				if (isCancelPressed()) {
					if (settings[0] == 0) {
						settings[0] = 2;
					}
					if (settings[1] == 0) {
						settings[1] = 2;
					}
					for (int i = 1; i <= sounds.length; i++) {
						loadSound(i);
					}
					playMusic(1);
					setState(stateBoot);
				}
				break;
			case stateSplash:
				// Input is ignored until the title animation has stopped playing.
				if (!titlePanel.playing
						&& isMiscPressed()) {
					setState(stateMenu);
				}
				break;
			case stateMenu:
				selectedIndex = cycleVerticalIndex(selectedIndex, menuOrder.length);
				// drawMenu advances stateTimer, so selection waits for the slide-in and cursor
				// animation to reach 7; moving the cursor sets it back to 4, which replays the
				// widening and blocks selection for the next two updates.
				if (stateTimer >= 7) {
					if (isMiscPressed() | isOkPressed()) {
						// The menu index is used directly as the state number, so menuOrder entry
						// k must label state k (0 stateNewGame up to 7 stateQuit). menuOrder only
						// picks the label text.
						setState(selectedIndex);
					}
					if (isKeyHeld(keyUpMask | keyDownMask)) {
						stateTimer = 4;
					}
				}
				break;
			case stateNewGame:
				if (isOkPressed()) {
					// setState(stateGame) runs engine.initGame before the store is touched, so
					// loaded data lands on a freshly initialised engine.
					setState(stateGame);
					try {
						openRecordStore();
						// Zero or below wipes slots 1 to 6 to the one-byte -1 marker that
						// loadSettings reads as no save; otherwise the saved header and state are
						// read into the engine. Store errors are swallowed and the game runs as
						// initialised.
						if (settings[4] <= 0) {
							byte[] blank = { -1 };
							for (int i = 1; i < 7; i++) {
								recordStore.setRecord(i, blank, 0, 1);
							}
							hasSave = false;
						} else {
							engine.readHeader();
							engine.loadState();
						}
						closeRecordStore();
					} catch (Exception e) {
					}
				}
				if (isCancelPressed()) {
					// Assigning state directly skips enterMenu, so music, cursor and title
					// animation stay as they were.
					state = stateMenu;
				}
				break;
			case stateMoreGames:
				// The left soft key issues the platform request and then quits whether or not the
				// request succeeded.
				if (isLeftSoftPressed()) {
					try {
						midlet.platformRequest("http://studio.example");
					} catch (Exception e) {
					}
					midlet.notifyDestroyed();
				}
				if (isRightSoftPressed()) {
					state = stateMenu;
				}
				break;
			case stateSettings:
				if (updateOptions()) {
					state = stateMenu;
				}
				break;
			case stateBook: {
				// Sampled before updateSelection; the exits below depend on whether the engine had
				// a tileset at the start of this update.
				int hasTileset = engine.tileset != null ? 1 : 0;
				if (engine.updateSelection()) {
					setState(stateBookPage);
					// Without a tileset but with a save, monster, goods and saved state data are
					// loaded before the page opens; a failure is printed and the page opens
					// anyway.
					if (hasTileset == 0 && hasSave) {
						try {
							engine.loadMonsterRecords();
							engine.loadGoodsData();
							openRecordStore();
							engine.loadState();
							closeRecordStore();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// bookMode is (cursor + 1) * 10 and stateBookPage turns it back with / 10 - 1,
					// so cursor 2 gives 30 and returns as 2. The two formulas must stay inverse.
					engine.setBookMode((engine.cursor + 1) * 10);
				}
				// With a tileset, key 9 or cancel returns to stateGame by direct assignment, so
				// initGame is not rerun; without one, cancel goes back to the menu.
				if (hasTileset != 0) {
					if (!isKeyHeld(key9Mask)
							&& !isCancelPressed()) {
						break;
					}
					state = stateGame;
				} else if (isCancelPressed()) {
					state = stateMenu;
				}
				break;
			}
			case stateHelp:
				// When selectIfPressed returns true, the page text is rewrapped for the topic at
				// cursorSlot.
				if (engine.selectIfPressed()) {
					showCurrentHelp();
				}
				handleNavigation();
				break;
			case stateAbout:
				handleNavigation();
				break;
			case stateQuit:
				// OK returns to the menu and cancel goes on to the exit screen.
				if (isOkPressed()) {
					state = stateMenu;
				}
				if (isCancelPressed()) {
					state = stateExit;
				}
				break;
			case stateGame:
				engine.updateGame();
				break;
			case stateBookPage:
				// Leaves the page only when no dialog is active and updateBook returns true; the
				// list cursor is rebuilt from bookMode.
				if (!engine.updateDialog()
						&& engine.updateBook()) {
					setState(stateBook);
					engine.cursor = engine.bookMode / 10 - 1;
				}
				break;
			case stateResume:
				// Restores the saved state and restarts the music that state plays, because
				// hideNotify closed the player.
				if (isRightSoftPressed()) {
					state = previousState;
					playStateMusic();
				}
				break;
			case stateExit:
				// Both soft keys end the MIDlet; the left one first issues the platform request.
				if (isLeftSoftPressed()) {
					try {
						midlet.platformRequest("http://studio.example");
					} catch (Exception e) {
					}
					midlet.notifyDestroyed();
				}
				if (isRightSoftPressed()) {
					midlet.notifyDestroyed();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Refreshes the static graphics field and frameCounter first, so every helper below draws into
	 * this call's Graphics.
	 */
	public void paint(Graphics canvasGraphics) {
		graphics = canvasGraphics;
		frameCounter++;
		graphics.setFont(font);
		switch (state) {
			case stateBoot:
				drawStartDialog();
				break;
			case stateLogo:
				drawLogoScene();
				break;
			case stateSplash:
				drawSplashScreen();
				break;
			case stateMenu:
				drawMenu();
				break;
			case stateNewGame:
				drawMessagePage();
				break;
			case stateMoreGames:
				drawBackdrop();
				drawOutlinedText("你确定要访问游", centerX, centerY, 33, 15718475, 667484);
				drawOutlinedText("戏频道并退出游戏吗？", centerX, 180, 33, 15718475, 667484);
				drawBottomBars();
				break;
			case stateSettings:
				clearScreen();
				drawOptionsList();
				break;
			case stateBook:
				// The engine draws through its own Graphics field, which is refreshed here each
				// paint before any engine drawing.
				engine.graphics = graphics;
				drawBackdrop();
				engine.beginDraw();
				while (engine.hasNextItem()) {
					drawTextShadow(menuLabels[engine.curIndex], centerX, engine.rowY(true), 33);
					engine.drawCompletion();
					engine.drawIndex++;
				}
				drawBottomBars();
				break;
			case stateHelp:
				drawDetailPanel();
				engine.drawTopicName();
				break;
			case stateAbout:
				drawDetailPanel();
				break;
			case stateQuit:
				drawMessagePage();
				// The quit page is the message page with the first ending image drawn over it from
				// the top-left corner.
				SpriteSheet.drawImageRegion(endingImages[0], 0, 0, 0, 0);
				break;
			case stateGame:
				engine.render();
				break;
			case stateTransition:
				drawTransition();
				break;
			case stateFade:
				drawFadeOut();
				break;
			case stateBookPage:
				engine.graphics = graphics;
				engine.drawPage();
				engine.drawDialog();
				break;
			case stateResume:
				drawBackdrop();
				drawOutlinedText(menuLabels[99], centerX, centerY, 33, 15718475, 667484);
				drawBottomBarsRight();
				break;
			case stateExit:
				drawBottomBars();
				SpriteSheet.drawImageRegion(endingImages[1], 0, 0, 0, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * States without a case here only change state; callers that assign state directly skip this
	 * entry work.
	 */
	void setState(int newState) {
		state = newState;

		switch (newState) {
			case stateBoot:
				loadStartDialog();
				break;
			case stateLogo:
				loadLogos();
				break;
			case stateSplash:
				initSplash();
				break;
			case stateMenu:
				enterMenu();
				break;
			case stateNewGame:
				// Without a save there is nothing to overwrite, so the game starts at once and no
				// message is shown.
				if (!hasSave) {
					setState(stateGame);
				} else {
					// The page text is uiStrings[1] or uiStrings[126], chosen by settings[4].
					setMessageText(settings[4] == 0 ? 1 : 126);
				}
				break;
			case stateContinue:
				// Continuing needs a save; otherwise state returns to the menu without enterMenu.
				if (hasSave) {
					releaseSplash();
					engine.continueGame();
				} else {
					state = stateMenu;
				}
				break;
			case stateSettings:
				enterSettings();
				break;
			case stateBook: {
				engine.setRect(18, 108, 96, 3, 27);
				engine.enterBookList(engine.bookCategory);
				break;
			}
			case stateHelp:
				engine.setItems(new int[] { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94 });
				engine.setRect(18, 82, 212, 8, 25);
				loadTexts("help");
				break;
			case stateAbout:
				// About always opens at its first text.
				engine.cursorSlot = 0;
				engine.setRect(18, 70, 230, 8, 25);
				loadTexts("about");
				break;
			case stateGame:
				// The splash and menu art is dropped before the engine starts the game.
				releaseSplash();
				engine.initGame();
				break;
			case stateFade:
				// Fade starts from a new engine and reloaded splash art, which drawFadeOut draws
				// from its 21st paint.
				resetEngine();
				break;
			default:
				break;
		}
	}

	/**
	 * Loads logos from /logo/0 to /logo/2 and ending images from /logo/00 and /logo/01, and
	 * restarts stateTimer for drawLogoScene.
	 */
	private void loadLogos() {
		logoImages = new Image[3];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = SpriteSheet.loadSpriteByName("/logo/" + i);
		}
		endingImages = new Image[2];
		for (int i = 0; i < endingImages.length; i++) {
			endingImages[i] = SpriteSheet.loadSpriteByName("/logo/0" + i);
		}
		stateTimer = 0;
	}

	/**
	 * Paints 1 to 19 show logo 0 centred, 20 to 39 add logo 1 at y 275, and later paints draw
	 * nothing here; OK or cancel can end the state at any time.
	 */
	private void drawLogoScene() {
		stateTimer++;
		if (stateTimer < 20) {
			fillScreen(0);
			SpriteSheet.drawImageRegion(logoImages[0], centerX, centerY, 3, 0);
		} else if (stateTimer < 40) {
			fillScreen(0);
			SpriteSheet.drawImageRegion(logoImages[0], centerX, centerY, 3, 0);
			SpriteSheet.drawImageRegion(logoImages[1], centerX, 275, 3, 0);
		}
	}

	private void loadStartDialog() {
		startDialog = new Animation("80", 0, 1);
	}

	/**
	 * Draws logo image 2 full screen each paint and the start dialog once dialogTimer passes 18.
	 */
	private void drawStartDialog() {
		SpriteSheet.drawImageRegion(logoImages[2], 0, 0, 0, 0);
		if (++dialogTimer > 18) {
			startDialog.draw(centerX, centerY);
		}
		// Because of the &&, the second increment runs only once the dialog has stopped, so
		// dialogTimer then rises by 2 per paint until it passes 54 and the splash begins.
		if (!startDialog.playing && ++dialogTimer > 54) {
			stateTimer = 0;
			// The logo images and dialog are dropped here, and loadLogos loads the logos again
			// if needed.
			logoImages = null;
			startDialog = null;
			setState(stateSplash);
		}
	}

	/**
	 * Starts the title track, loads the cover background and particle sheet, builds the title
	 * animation and scatters the particles; a failed load is ignored and leaves those images null.
	 */
	void initSplash() {
		playMusic(1);
		try {
			openResource("cover.bin");
			backgroundImage = SpriteSheet.loadDefaultSprite();
			particleSprites = new SpriteSheet(10, 10);
			closeInput();
		} catch (Exception e) {
		}
		titlePanel = new Animation("splash", 0, 1);
		// five ints per particle: x, y, dx, dy, frame
		particles = new int[80];
		// Fills the 16 particle slots from the last one down.
		for (int i = particles.length - 5; i >= 0; i -= 5) {
			resetParticle(i);
		}
	}

	/**
	 * Shared by stateSplash and the second half of drawFadeOut; the prompt alternates between two
	 * colors every paint once the title animation stops.
	 */
	private void drawSplashScreen() {
		drawScrollingBackground();
		titlePanel.draw(0, 0);
		updateParticles();
		if (!titlePanel.playing) {
			drawOutlinedText(uiStrings[127], centerX, 300, 33, frameCounter % 2 == 0 ? 11722846 : 12838372, 77630);
		}
	}

	/**
	 * Moves each particle by its velocity, respawns it once it passes the top or a side edge, and
	 * cycles its counter 0 to 11; the drawn frame is counter >> 2, so frames 0, 1 and 2 each show
	 * for four paints.
	 */
	private void updateParticles() {
		for (int i = particles.length - 5; i >= 0; i -= 5) {
			particles[i] += particles[i + 2];
			particles[i + 1] += particles[i + 3];
			int x = particles[i];
			int y = particles[i + 1];
			if (y < 0 || x < 0 || x > screenWidth) {
				resetParticle(i);
			}
			if (++particles[i + 4] >= 12) {
				particles[i + 4] = 0;
			}
			particleSprites.drawFrame(particles[i + 4] >> 2, x, y, 0, 0);
		}
	}

	/**
	 * New particle: x in 0..239, y in 160..319, dx in -3..3, dy in -5..-2 so it drifts upward, and
	 * a random counter 0..11.
	 */
	private void resetParticle(int offset) {
		particles[offset] = randomInt(screenWidth);
		particles[offset + 1] = centerY + randomInt(centerY);
		particles[offset + 2] = 3 - randomInt(7);
		particles[offset + 3] = -2 - randomInt(4);
		particles[offset + 4] = randomInt(12);
	}

	/**
	 * Puts the cursor on row 1 when a save exists and row 0 otherwise, and restarts the counter
	 * drawMenu uses for its slide-in.
	 */
	void enterMenu() {
		playMusic(1);
		selectedIndex = hasSave ? 1 : 0;
		stateTimer = 0;
		titlePanel.startOnce(1);
	}

	/**
	 * initSplash has to run again before the splash or menu is drawn, as resetEngine does.
	 */
	void releaseSplash() {
		titlePanel = null;
		backgroundImage = null;
		particleSprites = null;
		System.gc();
	}

	private void drawMenu() {
		drawScrollingBackground();
		titlePanel.draw(0, -20);
		updateParticles();
		if (!titlePanel.playing) {
			int left = 56;
			int top = 145;
			// Row pitch is at least 19 pixels and follows the font when it is taller.
			int rowStep = Math.max(lineHeight - 1, 19);
			// slide in first, then widen the cursor frame
			if (++stateTimer < 4) {
				// Paints 1 to 3 shift the rows down by 111, 74 and 37 pixels, so the menu slides
				// up before the cursor frame appears.
				graphics.translate(0, 148 - stateTimer * 37);
			} else {
				if (stateTimer < 6) {
					// At paint 4 the left edge is centerX - 2 * wideCharWidth - 8, at 5 halfway
					// back, from 6 on it is 56. With wideCharWidth 12 that is 88, 72 and 56,
					// giving frame widths 64, 96 and 128.
					left += (centerX - wideCharWidth * 2 - 8 - left) * (6 - stateTimer) / 2;
				}
				int cursorY = top + selectedIndex * rowStep - 1;
				drawFrame(left, cursorY, screenWidth - left * 2, rowStep);
				// Slider images appear only once the frame has full width.
				if (stateTimer >= 6) {
					SpriteSheet.drawImageRegion(sliderImage, left + 12, cursorY + 4, 20, rightTransforms[frameCounter % 4]);
					SpriteSheet.drawImageRegion(sliderImage, screenWidth - left - 12, cursorY + 4, 24, leftTransforms[frameCounter % 4]);
				}
			}
			for (int i = 0; i < menuOrder.length; i++) {
				// Label 8 always has its own fixed color and never gets the selection highlight.
				if (menuOrder[i] == 8) {
					drawOutlinedText(menuLabels[menuOrder[i]], centerX, top + i * rowStep + (lineHeight + rowStep) / 2 - 3, 33, 16711680, 77630);
				} else {
					// Row y is the row top plus (lineHeight + rowStep) / 2 - 3 with a
					// bottom-centre anchor; lineHeight 17 and rowStep 19 put row 0 at 145 + 18 - 3
					// = 160. Row 1 is dimmed when there is no save.
					drawOutlinedText(menuLabels[menuOrder[i]], centerX, top + i * rowStep + (lineHeight + rowStep) / 2 - 3, 33,
							i == 1 && !hasSave ? 8230541 : i == selectedIndex ? 11722846 : 12838372, 77630);
				}
			}
		}
	}

	/**
	 * Scrolls one pixel left per paint with a period of 80, drawing four copies 80 pixels apart
	 * and undoing the translation afterwards.
	 */
	private void drawScrollingBackground() {
		int offset = frameCounter % 80;
		graphics.translate(-offset, 0);
		for (int i = 0; i < 4; i++) {
			graphics.drawImage(backgroundImage, 80 * i, 0, 0);
		}
		graphics.translate(offset, 0);
	}

	/**
	 * Wraps the selected topic at 180 pixels and passes the line count to the engine so scrolling
	 * reaches every line.
	 */
	void showCurrentHelp() {
		setWrappedText(stringTable[engine.cursorSlot], 180);
		engine.setItemCount(lineCount);
	}

	void loadTexts(String name) {
		try {
			openResource("str/" + name);
			stringTable = readStrings();
			closeInput();
		} catch (Exception e) {
		}
		showCurrentHelp();
	}

	/**
	 * Up and down move one row on press and on auto-repeat, keeping the first row within
	 * 0..totalRows - visibleRows; up wins when both are down.
	 */
	void handleNavigation() {
		if (isKeyRepeated(keyUpMask)) {
			if (engine.scrollRow > 0) {
				engine.scrollRow--;
			}
		} else if (isKeyRepeated(keyDownMask) && engine.scrollRow < engine.totalRows - engine.visibleRows) {
			engine.scrollRow++;
		}
		if (isRightSoftPressed()) {
			state = stateMenu;
		}
	}

	/**
	 * Titles the page with the label of the menu row that opened it, draws a strip behind each
	 * visible row, then the wrapped lines from scrollRow on.
	 */
	void drawDetailPanel() {
		engine.graphics = graphics;
		drawBackdrop();
		drawTitleBar(menuLabels[menuOrder[selectedIndex]]);
		engine.drawListBox(engine.listX, engine.listY, engine.listWidth, engine.listHeight);
		for (int i = 0; i < engine.visibleRows; i++) {
			fillRect(engine.listX + 8, engine.rowStartY + engine.rowSpacing * i, engine.listWidth - 16, 20, 9620582);
		}
		engine.prepareRows(2, 0);
		engine.cursor = -1;
		engine.drawIndex = engine.scrollRow;
		while (engine.hasNextItem()) {
			drawShadowedTextColored(wrappedLines[engine.curIndex], engine.listX + 12, engine.rowY(true), 36, 801832, 4103249);
			engine.drawIndex++;
		}
		drawBottomBarsRight();
	}

	/**
	 * Shows a loading screen: a copy of heroes[0]'s animation, or of the first default one, a
	 * random tip, and a thread that repaints every 100 ms until transitioning is false.
	 */
	void startTransition() {
		state = stateTransition;
		stateTimer = 0;
		transitioning = true;
		transitionPanel = engine.heroes[0] == null ? GameScreen.defaultAnimations[0].copy() : engine.heroes[0].animation.copy();
		transitionPanel.startLoop(3);
		setWrappedText(loadingTips[randomInt(loadingTips.length)], 200);
		// repaints on its own while the caller is busy loading
		transitionThread = new Thread() {
			public void run() {
				while (transitioning) {
					long startTime = System.currentTimeMillis();
					repaintNow();
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed < 100L) {
						try {
							Thread.sleep(100L - elapsed);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		transitionThread.start();
	}

	void advanceTransition() {
		stateTimer += 24;
	}

	/**
	 * While transitioning is true the bar stays put; once false each paint adds 24, so from 0 the
	 * panel and bar reach 240 in ten paints and the game takes over.
	 */
	private void drawTransition() {
		if (!transitioning) {
			advanceTransition();
		}
		clearScreen();
		graphics.setColor(16777215);
		drawWrappedText(20, 40, lineHeight);
		transitionPanel.draw(stateTimer, 278);
		fillRect(0, 280, stateTimer, 5, 65535);
		if (stateTimer >= screenWidth) {
			transitionThread = null;
			transitionPanel = null;
			state = stateGame;
		}
	}

	/**
	 * Replaces the engine with a new one, reloads the splash art and jumps the title animation to
	 * frame 11; stateTimer restarts for drawFadeOut.
	 */
	private void resetEngine() {
		engine = null;
		System.gc();
		engine = new GameScreen(this);
		initSplash();
		titlePanel.setFrameIndex(11);
		stateTimer = 0;
	}

	/**
	 * Paints 1 to 20 close black bars from top and bottom by 8 pixels each until they meet at 160;
	 * paints 21 to 40 draw the splash and open them again, the top bar 152 tall at 21; afterwards
	 * the splash state takes over.
	 */
	private void drawFadeOut() {
		stateTimer++;
		if (stateTimer <= 20) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, stateTimer * 8);
			graphics.fillRect(0, screenHeight - stateTimer * 8, screenWidth, centerY);
		} else if (stateTimer <= 40) {
			drawSplashScreen();
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight - stateTimer * 8);
			graphics.fillRect(0, stateTimer * 8, screenWidth, centerY);
		} else {
			state = stateSplash;
		}
	}

	/**
	 * UI art comes from commonUI.bin, then uiStrings, menuLabels and loadingTips are read one
	 * after another from str/str.bin, then the saved settings; a failure ends the sequence
	 * silently and leaves later fields unset.
	 */
	void loadResources() {
		try {
			openResource("commonUI.bin");
			backgroundTile = SpriteSheet.loadDefaultSprite();
			arrowSprites = new SpriteSheet(23, 25);
			markerSprites = new SpriteSheet(7, 7);
			softKeySprites = new SpriteSheet(48, 29);
			frameEdgeImage = SpriteSheet.loadDefaultSprite();
			sliderImage = SpriteSheet.loadDefaultSprite();
			cornerSprites = new SpriteSheet(6, 7);
			tabSprites = new SpriteSheet(32, 19);
			closeInput();
			openResource("str/str.bin");
			uiStrings = readStrings();
			menuLabels = readStrings();
			loadingTips = readStrings();
			closeInput();
			loadSettings();
		} catch (Exception e) {
		}
	}

	int cycleVerticalIndex(int index, int count) {
		return cycleIndex(index, count, isKeyHeld(keyUpMask), isKeyHeld(keyDownMask));
	}

	int cycleHorizontalIndex(int index, int count) {
		return cycleIndex(index, count, isKeyHeld(keyLeftMask), isKeyHeld(keyRightMask));
	}

	/**
	 * Steps one back or forward with wrap-around and plays sound 1; back wins if both are set.
	 * With count 8, 0 back gives 7 and 7 forward gives 0.
	 */
	int cycleIndex(int index, int count, boolean back, boolean forward) {
		if (back) {
			if (--index == -1) {
				index = count - 1;
			}
			playSound(1);
		} else if (forward) {
			if (++index == count) {
				index = 0;
			}
			playSound(1);
		}
		return index;
	}

	/**
	 * Like cycleIndex but stops at the ends: 0 back stays 0 and count - 1 forward stays count - 1,
	 * still with the sound.
	 */
	int clampStep(int index, int count, boolean back, boolean forward) {
		if (back) {
			if (--index == -1) {
				index = 0;
			}
			playSound(1);
		} else if (forward) {
			if (++index == count) {
				index = count - 1;
			}
			playSound(1);
		}
		return index;
	}

	int stepVerticalIndex(int index, int count) {
		return clampStep(index, count, isKeyHeld(keyUpMask), isKeyHeld(keyDownMask));
	}

	int stepHorizontalIndex(int index, int count) {
		return clampStep(index, count, isKeyHeld(keyLeftMask), isKeyHeld(keyRightMask));
	}

	/**
	 * Shifting out the sign bit gives 0..2^31-1, and the remainder gives 0..bound-1; bound must be
	 * positive or the remainder throws.
	 */
	static int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	// value varied randomly by up to the given percentage either way
	static int randomAround(int value, int percent) {
		// range is percent of value, truncated and made positive; the result lies in value - range
		// .. value + range - 1, so 200 and 10 give 180..219. A zero range returns value unchanged
		// and avoids a remainder by zero.
		int range = Math.abs(value * percent / 100);
		if (range == 0) {
			return value;
		}
		return value + (random.nextInt() >>> 1) % (range << 1) - range;
	}

	// weights are percentages; returns the picked slot or -1
	int pickWeighted(byte[] weights, int start, int step) {
		// Walks every step-th weight from start with a running sum; with weights 30 and 50 at
		// start 1 and step 2, a roll of 40 passes 30, falls under 80 at index 3 and returns (3 -
		// 1) / 2 = 1. A roll at or above the total gives -1.
		int roll = randomInt(100);
		int sum = 0;
		for (int i = start; i < weights.length; i += step) {
			if (roll < (sum += weights[i])) {
				return (i - start) / step;
			}
		}
		return -1;
	}

	/**
	 * Arguments are value, max, min in that order: clamp(5, 3, 0) is 3 and clamp(-2, 3, 0) is 0.
	 */
	static int clamp(int value, int max, int min) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Exchange sort in place; the ^ flips the test, so ascending swaps when values[i] > values[j]
	 * and descending when values[i] < values[j]. Equal values never swap; {3, 1, 2} ascending
	 * becomes {1, 2, 3}.
	 */
	static void sortArray(int[] values, boolean ascending) {
		for (int i = 0; i < values.length; i++) {
			for (int j = i + 1; j < values.length; j++) {
				if (values[i] != values[j] && values[i] < values[j] ^ ascending) {
					int swap = values[i];
					values[i] = values[j];
					values[j] = swap;
				}
			}
		}
	}

	/**
	 * Repaints and waits for paint to finish, for callers that need a frame on screen before going
	 * on.
	 */
	void repaintNow() {
		repaint();
		serviceRepaints();
	}

	void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the game's store, creating it if absent, into the shared recordStore slot.
	 */
	void openRecordStore() throws Exception {
		recordStore = RecordStore.openRecordStore("SS_4", true);
	}

	void closeRecordStore() throws Exception {
		if (recordStore != null) {
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		}
	}

	/**
	 * Starts a fresh in-memory buffer; writes go through dataOut until commitRecord stores them.
	 */
	static void beginWrite() {
		dataOut = new DataOutputStream(byteBuffer = new ByteArrayOutputStream());
	}

	/**
	 * Needs the store open; replaces record recordId with the buffer's bytes and closes the
	 * streams, printing any error such as an unknown record id.
	 */
	static void commitRecord(int recordId) {
		try {
			recordStore.setRecord(recordId, byteBuffer.toByteArray(), 0, byteBuffer.size());
			if (byteBuffer != null) {
				byteBuffer.close();
				dataOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the bytes of record recordId for reading through dataIn; on error dataIn keeps its
	 * previous value.
	 */
	static void beginRead(int recordId) {
		try {
			dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts are written as single bytes, so tables and rows must stay under 256 entries; rows and
	 * elements go last to first, the order readShortTable fills them in, so a table round-trips
	 * unchanged.
	 */
	static void writeShortTable(short[][] table) throws IOException {
		dataOut.write(table.length);
		for (int i = table.length - 1; i >= 0; i--) {
			dataOut.write(table[i].length);
			for (int j = table[i].length - 1; j >= 0; j--) {
				dataOut.writeShort(table[i][j]);
			}
		}
	}

	/**
	 * A missing resource gives a null stream, which fails on the first read.
	 */
	static void openResource(String path) {
		dataIn = new DataInputStream(midlet.getClass().getResourceAsStream(path));
	}

	// entries are preceded by a table of lengths
	static void openResourceEntry(String path, int entry) throws IOException {
		// Skips entry * 2 bytes of the leading short table, reads the entry's short v and skips v
		// more; for entry 2 it skips 4, reads the third short, then skips v bytes counted from the
		// end of that short.
		openResource(path);
		dataIn.skipBytes(entry * 2);
		dataIn.skipBytes(dataIn.readShort());
	}

	/**
	 * Same jump as openResourceEntry, from the stream's current position.
	 */
	static void skipToEntry(int entry) throws IOException {
		dataIn.skipBytes(entry * 2);
		dataIn.skipBytes(dataIn.readShort());
	}

	static void closeInput() throws IOException {
		if (dataIn != null) {
			dataIn.close();
			dataIn = null;
			System.gc();
		}
	}

	/**
	 * Reads a one-byte count and that many UTF strings, filling from the last index down, so the
	 * first string in the file ends up at index count - 1; the table readers below fill backward
	 * the same way.
	 */
	static String[] readStrings() throws IOException {
		String[] strings = new String[dataIn.read()];
		for (int i = strings.length - 1; i >= 0; i--) {
			strings[i] = readString();
		}
		return strings;
	}

	static String readString() throws IOException {
		return dataIn.readUTF();
	}

	static void writeString(String text) throws IOException {
		dataOut.writeUTF(text);
	}

	/**
	 * The length is one unsigned byte, so at most 255 bytes; readFully fails if the stream ends
	 * early. Unlike the tables, bytes keep file order.
	 */
	static byte[] readBytes() throws IOException {
		byte[] data = new byte[dataIn.read()];
		dataIn.readFully(data, 0, data.length);
		return data;
	}

	static byte[][] readByteTable() throws IOException {
		byte[][] table = new byte[dataIn.read()][];
		for (int i = table.length - 1; i >= 0; i--) {
			table[i] = new byte[dataIn.read()];
			dataIn.readFully(table[i], 0, table[i].length);
		}
		return table;
	}

	static short[] readShorts() throws IOException {
		short[] values = new short[dataIn.read()];
		for (int i = values.length - 1; i >= 0; i--) {
			values[i] = dataIn.readShort();
		}
		return values;
	}

	static short[][] readShortTable() throws IOException {
		short[][] table = new short[dataIn.read()][];
		for (int i = table.length - 1; i >= 0; i--) {
			table[i] = new short[dataIn.read()];
			for (int j = table[i].length - 1; j >= 0; j--) {
				table[i][j] = dataIn.readShort();
			}
		}
		return table;
	}

	static void clearArray(int[] values) {
		for (int i = values.length - 1; i >= 0; i--) {
			values[i] = 0;
		}
	}

	/**
	 * Breaks by character, not by word: a '\n' ends a line, and a line also ends just before the
	 * character that would make it wider than width. Empty text gives an empty array.
	 */
	String[] wrapText(String text, int width) {
		Vector lines = new Vector(8, 4);
		int count = 0;
		int start = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				count++;
			} else if (font.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
				i--;
				count++;
			} else if (i == length - 1) {
				lines.addElement(text.substring(start, i + 1));
				count++;
			}
		}
		String[] result = new String[count];
		lines.copyInto(result);
		System.gc();
		return result;
	}

	void setWrappedText(String text, int width) {
		wrappedLines = wrapText(text, width);
		lineCount = wrappedLines.length;
	}

	/**
	 * pageCount rounds up: 7 lines at 3 per page give 6 / 3 + 1 = 3 pages, and no lines still give
	 * 1 because -1 / 3 is 0 in Java.
	 */
	void setPagedText(String text, int width, int perPage) {
		setWrappedText(text, width);
		linesPerPage = perPage;
		pageCount = (lineCount - 1) / perPage + 1;
		pageIndex = 0;
	}

	void drawWrappedText(int x, int y, int spacing) {
		for (int i = 0; i < lineCount; i++) {
			drawString(wrappedLines[i], x, y + spacing * i, 0);
		}
	}

	/**
	 * Draws up to linesPerPage lines of the current page, stopping early on the last page.
	 */
	void drawPage(int x, int y, int spacing) {
		int line = pageIndex * linesPerPage;
		for (int i = 0; i < linesPerPage && line < lineCount; i++, line++) {
			drawString(wrappedLines[line], x, y + spacing * i, 0);
		}
	}

	/**
	 * Shown only for more than one page; the arrows bounce by frameCounter % 4 / 2, that is 0, 0,
	 * 1, 1 pixels, and the page label is one-based.
	 */
	void drawPageIndicator(int y) {
		if (pageCount > 1) {
			graphics.setColor(5709583);
			drawChar('<', 104 - frameCounter % 4 / 2, y, 33);
			drawChar('>', 136 + frameCounter % 4 / 2, y, 33);
			drawString((pageIndex + 1) + "/" + pageCount, centerX, y, 33);
		}
	}

	// replaces the first '*' in the format
	String insertNumber(String format, int value) {
		// "Gold: *" with 50 gives "Gold: 50"; later '*' characters stay, and a format without one
		// comes back unchanged.
		int index = format.indexOf('*');
		return index < 0 ? format
				: format.substring(0, index) + value + format.substring(index + 1);
	}

	String insertText(String format, String value) {
		int index = format.indexOf('*');
		return index < 0 ? format
				: format.substring(0, index) + value + format.substring(index + 1);
	}

	static void setTextColors(int color, int shadow) {
		textColor = color;
		shadowColor = shadow;
	}

	static void drawTextShadow(String text, int x, int y, int anchor) {
		drawOutlinedText(text, x, y, anchor, textColor, shadowColor);
	}

	/**
	 * Draws the outline color one pixel up, down, right and left, then the text color on top,
	 * giving a one-pixel border.
	 */
	static void drawOutlinedText(String text, int x, int y, int anchor, int color, int outline) {
		graphics.setColor(outline);
		drawString(text, x, y + 1, anchor);
		drawString(text, x, y - 1, anchor);
		drawString(text, x + 1, y, anchor);
		drawString(text, x - 1, y, anchor);
		graphics.setColor(color);
		drawString(text, x, y, anchor);
	}

	/**
	 * Single shadow one pixel down and right, in the shared colors.
	 */
	static void drawShadowedText(String text, int x, int y, int anchor) {
		graphics.setColor(shadowColor);
		drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		drawString(text, x, y, anchor);
	}

	static void drawShadowedTextColored(String text, int x, int y, int anchor, int color, int shadow) {
		graphics.setColor(shadow);
		drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		drawString(text, x, y, anchor);
	}

	void drawOutlinedChar(char ch, int x, int y, int anchor) {
		graphics.setColor(shadowColor);
		drawChar(ch, x, y + 1, anchor);
		drawChar(ch, x, y - 1, anchor);
		drawChar(ch, x + 1, y, anchor);
		drawChar(ch, x - 1, y, anchor);
		graphics.setColor(textColor);
		drawChar(ch, x, y, anchor);
	}

	void drawShadowedChar(char ch, int x, int y, int anchor) {
		graphics.setColor(shadowColor);
		drawChar(ch, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		drawChar(ch, x, y, anchor);
	}

	static void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	static void drawChar(char ch, int x, int y, int anchor) {
		graphics.drawChar(ch, x, y, anchor);
	}

	/**
	 * Title frame 160 wide near the top with sliders 28 pixels in from each end; it leaves the
	 * shared text colors set, which later drawTextShadow calls such as drawOptionsList's depend
	 * on.
	 */
	void drawTitleBar(String title) {
		int left = 40;
		int top = 12;
		int width = screenWidth - left * 2;
		drawFrame(left, top, width, 24);
		SpriteSheet.drawImageRegion(sliderImage, left + 28, top + 5, 20, leftTransforms[frameCounter % 4]);
		SpriteSheet.drawImageRegion(sliderImage, left + width - 28, top + 5, 24, rightTransforms[frameCounter % 4]);
		setTextColors(15718476, 201759);
		drawTextShadow(title, centerX, top + 22, 33);
	}

	/**
	 * Three nested rectangles, each inset one pixel, with the edge image placed 8 pixels beyond
	 * each side.
	 */
	void drawFrame(int x, int y, int width, int height) {
		fillRect(x, y, width, height, 1057327);
		fillRect(x + 1, y + 1, width - 2, height - 2, 12120272);
		fillRect(x + 2, y + 2, width - 4, height - 4, 607340);
		SpriteSheet.drawImageRegion(frameEdgeImage, x - 8, y, 20, 0);
		SpriteSheet.drawImageRegion(frameEdgeImage, x + width + 8, y, 24, 2);
	}

	void drawHeaderBar(int x, int y, int width, int height) {
		fillRect(x, y + 1, width, 1, 8847322);
		fillRect(x, y + 2, width, 1, 1235874);
		fillRect(x, y + 3, width, height - 3, 2879159);
		drawRectOutline(x, y, width, height, 21576);
	}

	void drawHeader(String text) {
		drawHeaderBar(20, 44, 200, 21);
		drawOutlinedText(text, centerX, 65, 33, 15530410, 2318399);
	}

	void drawBackdrop() {
		drawTiledBackground(0, 0, screenHeight);
	}

	/**
	 * Tiles are placed 128 pixels apart inside a clip of width screenWidth - 2x; (width >> 7) + 2
	 * columns keep the strip covered at any shift, 3 for the full 240, and (height >> 7) + 1 rows,
	 * 3 for 320.
	 */
	void drawTiledBackground(int x, int y, int height) {
		if (--scrollOffset == -127) {
			scrollOffset = 0;
		}
		int width = screenWidth - (x << 1);
		graphics.setClip(x, y, width, height);
		graphics.translate(scrollOffset, 0);
		int columns = (width >> 7) + 2;
		for (int row = height >> 7; row >= 0; row--) {
			for (int column = columns - 1; column >= 0; column--) {
				SpriteSheet.drawImageRegion(backgroundTile, x + (column << 7), y + (row << 7), 0, 0);
			}
		}
		// Removes all x translation, not only scrollOffset, then restores the full-screen clip.
		graphics.translate(-graphics.getTranslateX(), 0);
		resetClip();
	}

	void drawCenteredPanel(int x, int y, int height) {
		drawPanel(x, y, screenWidth - (x << 1), height);
	}

	/**
	 * Outline lines leave the corners open for the corner sprites drawn last, frame 0 at the top
	 * and 1 at the bottom, with transform 2 on the right side.
	 */
	void drawPanel(int x, int y, int width, int height) {
		graphics.setColor(1057327);
		graphics.drawLine(x + 4, y, x + width - 7, y);
		graphics.drawLine(x + 4, y + height - 1, x + width - 7, y + height - 1);
		graphics.drawLine(x, y + 3, x, y + height - 6);
		graphics.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 6);
		graphics.setColor(8048349);
		graphics.drawLine(x + 4, y + 1, x + width - 7, y + 1);
		graphics.drawLine(x + 4, y + height - 2, x + width - 7, y + height - 2);
		graphics.drawLine(x + 1, y + 3, x + 1, y + height - 6);
		graphics.drawLine(x + width - 2, y + 3, x + width - 2, y + height - 6);
		fillRect(x + 2, y + 2, width - 4, height - 4, 1341075);
		fillRect(x + 3, y + 3, width - 6, height - 7, 2327976);
		graphics.setColor(2139597);
		graphics.drawLine(x + 6, y + 3, x + width - 6, y + 3);
		graphics.setColor(1727618);
		graphics.drawLine(x + 6, y + height - 3, x + width - 6, y + height - 3);
		cornerSprites.drawFrame(0, x, y, 0, 0);
		cornerSprites.drawFrame(0, x + width, y, 24, 2);
		cornerSprites.drawFrame(1, x, y + height, 36, 0);
		cornerSprites.drawFrame(1, x + width, y + height, 40, 2);
	}

	void drawBox(int x, int y, int width, int height) {
		fillRect(x, y, width, height, 7900492);
		fillRect(x + 2, y + 2, width - 4, height - 4, 12968836);
	}

	/**
	 * The arrows wobble by frameCounter % 3 and use their pressed frames only in the update after
	 * the press and while overlayLevel is 0.
	 */
	void drawSideArrows(int x, int y) {
		arrowSprites.drawFrame(isKeyHeld(keyLeftMask) && engine.overlayLevel == 0 ? 2 : 0, x - frameCounter % 3, y, 36, 0);
		arrowSprites.drawFrame(isKeyHeld(keyRightMask) && engine.overlayLevel == 0 ? 3 : 1, screenWidth - x + frameCounter % 3, y, 40, 0);
	}

	/**
	 * Arrows sit on the rectangle's four edges and use pressed frames while the key is down or
	 * just pressed.
	 */
	void drawDirectionArrows(int x, int y, int width, int height) {
		arrowSprites.drawFrame(isKeyDown(keyUpMask) ? 6 : 4, x + width / 2, y + frameCounter % 3, 17, 5);
		arrowSprites.drawFrame(isKeyDown(keyDownMask) ? 7 : 5, x + width / 2, y + height - frameCounter % 3, 33, 5);
		arrowSprites.drawFrame(isKeyDown(keyLeftMask) ? 2 : 0, x + frameCounter % 3, y + height / 2, 6, 0);
		arrowSprites.drawFrame(isKeyDown(keyRightMask) ? 3 : 1, x + width - frameCounter % 3, y + height / 2, 10, 0);
	}

	void setMessageText(int index) {
		setWrappedText(uiStrings[index], 192);
	}

	/**
	 * One line is centred; more lines start at centerY - 12 * lineCount with 24-pixel spacing, so
	 * 4 lines sit at 112, 136, 160 and 184. Soft key labels come from uiStrings 5 and 6.
	 */
	void drawMessagePage() {
		clearScreen();
		graphics.setColor(16777215);
		if (lineCount == 1) {
			drawString(wrappedLines[0], centerX, centerY, 33);
		} else {
			drawWrappedText(24, centerY - lineCount * 12, 24);
		}
		drawString(uiStrings[5], 5, 315, 36);
		drawString(uiStrings[6], 235, 315, 40);
	}

	void drawTabs(int x, int y) {
		tabSprites.drawFrame(0, x, y, 36, 0);
		tabSprites.drawFrame(1, screenWidth - x, y, 40, 0);
	}

	void drawBottomBars() {
		drawLeftSoftKey();
		drawBottomBarsRight();
	}

	// a pressed soft key is shown for one frame before it counts
	void drawLeftSoftKey() {
		// While overlayLevel is 2 or more nothing is drawn and softLeftState stays 0, so the press
		// isn't reported until the key is drawn again.
		if (engine.overlayLevel >= 2) {
			return;
		}
		softKeySprites.drawFrame(softLeftState == 0 ? 2 : 0, 0, screenHeight, 36, 0);
		if (softLeftState == 0) {
			softLeftState--;
		}
	}

	void drawBottomBarsRight() {
		// stateResume draws the key whatever overlayLevel says, because the right soft press that
		// leaves that state only counts once drawn.
		if (state != stateResume && engine.overlayLevel >= 2) {
			return;
		}
		softKeySprites.drawFrame(softRightState == 0 ? 3 : 1, screenWidth, screenHeight, 40, 0);
		if (softRightState == 0) {
			softRightState--;
		}
	}

	static void drawNumber(int value, int x, int y, int anchor) {
		drawString(Integer.toString(value), x, y, anchor);
	}

	/**
	 * The frame is the character code minus 47, so '0' is frame 1 and '9' frame 10; digits sit
	 * digitWidth - 1 apart, centred on x. For 305 with digitWidth 9, left is x - 12 and digits
	 * land at left, left + 8 and left + 16.
	 */
	static void drawDigits(SpriteSheet sheet, String digits, int x, int y) {
		int digitWidth = sheet.frames[2];
		int left = x - (digits.length() * (digitWidth - 1) >> 1);
		for (int i = digits.length() - 1; i >= 0; i--) {
			sheet.drawFrame(digits.charAt(i) - 47, left + (digitWidth - 1) * i, y, 0, 0);
		}
	}

	static void drawSpriteNumber(SpriteSheet sheet, int value, int x, int y) {
		drawDigits(sheet, String.valueOf(value), x, y);
	}

	static void drawSignedNumber(SpriteSheet sheet, int value, int x, int y) {
		String digits = String.valueOf(Math.abs(value));
		int digitWidth = sheet.frames[2];
		int left = x - (digits.length() * (digitWidth - 1) >> 1);
		// Sign frame 11 for zero and above, 12 for negative, drawn one digitWidth left of the
		// digits.
		sheet.drawFrame(11 + (value >= 0 ? 0 : 1), left - digitWidth, y, 0, 0);
		for (int i = digits.length() - 1; i >= 0; i--) {
			sheet.drawFrame(digits.charAt(i) - 47, left + (digitWidth - 1) * i, y, 0, 0);
		}
	}

	// buffer of 16 rows of the given width
	int[] createRgbBuffer(int width, int color) {
		int[] rgb = new int[width << 4];
		fillArray(rgb, color);
		return rgb;
	}

	void fillArray(int[] values, int value) {
		for (int i = values.length - 1; i >= 0; i--) {
			values[i] = value;
		}
	}

	/**
	 * Draws the 16-row buffer as strips from row height >> 4 down to 0 with alpha processing on,
	 * clipped to the rectangle; height 320 gives 21 strips, the last outside the clip.
	 */
	void drawRgbRows(int[] rgb, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		for (int row = height >> 4; row >= 0; row--) {
			graphics.drawRGB(rgb, 0, width, x, y + (row << 4), width, 16, true);
		}
		resetClip();
	}

	void drawRgbScreen(int[] rgb) {
		drawRgbRows(rgb, 0, 0, screenWidth, screenHeight);
	}

	void drawRectOutline(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	void fillRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	void clearScreen() {
		fillRect(0, 0, screenWidth, screenHeight, 0);
	}

	void fillScreen(int color) {
		fillRect(0, 0, screenWidth, screenHeight, color);
	}

	void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	void resetTranslation() {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	}

	void drawRoundRect(int x, int y, int width, int height, int arc, int color) {
		graphics.setColor(color);
		graphics.drawRoundRect(x, y, width, height, arc, arc);
	}

	void fillRoundRect(int x, int y, int width, int height, int arc, int color) {
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, width, height, arc, arc);
	}

	/**
	 * Two triangles pointing outward, tips at x - size and x + gap + size, bouncing out by 0 or 1
	 * pixel.
	 */
	void drawSelectionTriangles(int x, int y, int size, int height, int gap) {
		graphics.fillTriangle(x - frameCounter % 4 / 2, y, x - frameCounter % 4 / 2, y + height, x - size - frameCounter % 4 / 2, y + height / 2);
		graphics.fillTriangle(x + gap + frameCounter % 4 / 2, y, x + gap + frameCounter % 4 / 2, y + height, x + gap + size + frameCounter % 4 / 2, y + height / 2);
	}

	/**
	 * Fill alternates between colorA and colorB each paint, with height * 4 / 320 white streaks, 2
	 * for height 160, each width / 16 plus up to width / 16 more long.
	 */
	void drawNoise(int x, int y, int width, int height, int colorA, int colorB) {
		graphics.setColor(frameCounter % 2 == 0 ? colorA : colorB);
		graphics.fillRect(x, y, width, height);
		graphics.setClip(x, y, width, height);
		graphics.setColor(16777215);
		for (int i = 0; i < (height << 2) / 320; i++) {
			int lineX = x + randomInt(width);
			int lineY = y + randomInt(height);
			graphics.drawLine(lineX, lineY, lineX + (width >> 4) + randomInt(width >> 4), lineY);
		}
	}

	// records 1-6 hold save slots, record 7 the settings
	void loadSettings() throws Exception {
		openRecordStore();
		// A fresh store gets six one-byte -1 records and the defaults as record 7, relying on
		// record ids starting at 1 in a new store.
		if (recordStore.getNumRecords() == 0) {
			byte[] blank = { -1 };
			for (int i = 1; i < 7; i++) {
				recordStore.addRecord(blank, 0, 1);
			}
			recordStore.addRecord(settings, 0, settings.length);
		} else {
			// Only record 2 decides hasSave; settings becomes the stored array with its stored
			// length.
			hasSave = recordStore.getRecord(2)[0] != -1;
			settings = recordStore.getRecord(7);
		}
		log("setData: " + settings.length);
		closeRecordStore();
	}

	void saveSettings() {
		try {
			openRecordStore();
			recordStore.setRecord(7, settings, 0, settings.length);
			closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean isSkipEnabled() {
		return settings[3] == 1 || engine.skipRequested;
	}

	/**
	 * Vibrates only when settings[2] is 1.
	 */
	static void vibrate(int duration) {
		if (settings[2] == 1) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	void enterSettings() {
		engine.setItemCount(4);
		engine.setRect(32, 68, 140, 4, 30);
		setWrappedText(uiStrings[111], 190);
	}

	void drawOptionsList() {
		engine.graphics = graphics;
		drawBackdrop();
		drawTitleBar(menuLabels[2]);
		drawCenteredPanel(16, 48, 154);
		engine.beginListDraw();
		while (engine.hasNextItem()) {
			int rowY = engine.rowY(true);
			drawTextShadow(uiStrings[107 + engine.drawIndex], engine.listX + 24, rowY, 36);
			// The value label comes through optionValueIds for the option's current setting.
			drawTextShadow(uiStrings[optionValueIds[engine.drawIndex][settings[engine.drawIndex]]], 160, engine.rowY(true), 33);
			// Only the row under the cursor gets bouncing arrows.
			int bounce = engine.drawIndex == engine.cursor ? frameCounter % 4 / 2 : 0;
			drawOutlinedChar('<', 140 - bounce, rowY, 33);
			drawOutlinedChar('>', 180 + bounce, rowY, 33);
			engine.drawIndex++;
		}
		engine.drawTextBox(16, 216, 208, 66);
		graphics.setClip(0, 219, screenWidth, 60);
		// long descriptions scroll upwards
		int textY = 216 + (lineCount <= 66 / lineHeight ? 3 : 27 - (frameCounter << 1) % (lineHeight * lineCount + 32));
		for (int i = 0; i < lineCount; i++) {
			drawTextShadow(wrappedLines[i], 20, textY + lineHeight * i, 0);
		}
		resetClip();
		drawLeftSoftKey();
	}

	/**
	 * Handles one frame of the settings screen and returns true when the left soft key saves and
	 * closes it.
	 */
	boolean updateOptions() {
		engine.updateSelection();
		int option = engine.cursor;
		if (isKeyRepeated(keyUpMask | keyDownMask)) {
			setWrappedText(uiStrings[111 + option], 190);
		}
		// Wraps over the option's row length in optionValueIds, so every setting stays a valid
		// index for drawOptionsList.
		settings[option] = (byte) cycleHorizontalIndex(settings[option], optionValueIds[option].length);
		switch (option) {
			case 0:
				if (isKeyHeld(keyLeftMask | keyRightMask)) {
					// With no player yet, playStateMusic starts one at the new level;
					// playMusicLoop does nothing while the level is 0.
					if (music == null) {
						playStateMusic();
						break;
					}
					setVolume(music, settings[0]);
				}
				break;
			case 1:
				if (isKeyHeld(keyLeftMask | keyRightMask)) {
					for (int i = 0; i < sounds.length; i++) {
						if (sounds[i] != null) {
							setVolume(sounds[i], settings[1]);
						}
					}
					// Sound 1, which cursor moves play, is loaded so the new level is heard at
					// once.
					if (sounds[0] == null) {
						loadSound(1);
					}
				}
				break;
			case 2:
				// Turning vibrate on gives a 100 ms sample.
				if (isKeyHeld(keyLeftMask | keyRightMask) && settings[2] == 1) {
					vibrate(100);
				}
				break;
			default:
				break;
		}
		if (isKeyHeld(keyLeftMask | keyRightMask)) {
			playSound(1);
		}
		// Leaving applies the choices: a zero level closes the players it covers, a nonzero sound
		// level loads sounds 2 and 3 if missing, and settings are saved.
		if (isLeftSoftPressed()) {
			if (settings[0] == 0) {
				stopMusic();
			}
			if (settings[1] == 0) {
				for (int i = 0; i < sounds.length; i++) {
					if (sounds[i] != null) {
						sounds[i].close();
						sounds[i] = null;
					}
				}
				System.gc();
			} else if (sounds[1] == null) {
				loadSound(2);
				loadSound(3);
			}
			saveSettings();
			return true;
		}
		return false;
	}

	void playMusic(int musicId) {
		playMusicLoop(musicId, -1);
	}

	/**
	 * Nothing happens while music volume is 0 or musicId is current; otherwise the old player is
	 * closed and the new track starts with the given loop count, -1 looping until stopped.
	 */
	void playMusicLoop(int musicId, int loops) {
		if (settings[0] != 0 && currentMusicId != musicId) {
			stopMusic();
			currentMusicId = musicId;
			try {
				music = createPlayer("music/" + currentMusicId, "audio/midi", settings[0]);
				music.setLoopCount(loops);
				music.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads sound/<id> as WAV into slot id - 1 at the sound level; a failure leaves the slot as it
	 * was.
	 */
	void loadSound(int soundId) {
		try {
			sounds[soundId - 1] = createPlayer("sound/" + soundId, "audio/x-wav", settings[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A slot still null throws here; the exception is printed and otherwise ignored.
	 */
	void playSound(int soundId) {
		if (settings[1] != 0) {
			log("playSound(" + soundId + ")");
			try {
				sounds[soundId - 1].start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Realizes and prefetches the player before the volume is applied, so start needn't load it.
	 */
	Player createPlayer(String path, String type, int volume) throws Exception {
		Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), type);
		player.realize();
		player.prefetch();
		setVolume(player, volume);
		return player;
	}

	/**
	 * Setting 0..5 maps to VolumeControl level 0..100 in steps of 20.
	 */
	void setVolume(Player player, int volume) {
		((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
	}

	void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
			currentMusicId = 0;
			System.gc();
		}
	}

	/**
	 * Track 1 outside the game; in the game track 4 for sceneType 1, else the engine's musicId.
	 */
	void playStateMusic() {
		playMusic(state == stateGame ? engine.sceneType == 1 ? 4 : engine.musicId : 1);
	}

	/**
	 * Unknown codes give 0 and set no bit; 48 to 57, 35 and 42 are Canvas's number, pound and star
	 * keys, and 1, 2, 5 and 6 are its UP, LEFT, RIGHT and DOWN game action values.
	 */
	int mapKey(int keyCode) {
		switch (keyCode) {
			case -22:
			case -7:
			case 22:
				return keyBackMask;
			case -21:
			case -6:
			case 21:
				return keyOkMask;
			case -20:
			case -5:
			case 20:
				return keyExtraMask;
			case -14:
			case 51:
				return key3Mask;
			case -13:
			case 49:
				return key1Mask;
			case -10:
			case 55:
				return key7Mask;
			case -8:
			case 57:
				return key9Mask;
			case -4:
			case 5:
				return keyRightBit;
			case -3:
			case 2:
				return keyLeftBit;
			case -2:
			case 6:
				return keyDownBit;
			case -1:
			case 1:
				return keyUpBit;
			case 35:
				return KEY_POUND;
			case 42:
				return KEY_STAR;
			case 48:
				return key0Mask;
			case 50:
				return key2Mask;
			case 52:
				return key4Mask;
			case 53:
				return key5Mask;
			case 54:
				return key6Mask;
			case 56:
				return key8Mask;
			default:
				return 0;
		}
	}

	/**
	 * Runs at the start of each update: ends a reported soft key cycle, snapshots both masks and
	 * clears the fresh-press bits. It is synchronized with keyPressed so a press cannot land
	 * between the copy and the clear and be lost.
	 */
	synchronized void advanceKeyFrame() {
		if (softLeftState == -2) {
			softLeftState = 1;
		}
		if (softRightState == -2) {
			softRightState = 1;
		}
		prevPressedKeys = pressedKeys;
		prevHeldKeys = heldKeys;
		heldKeys = 0;
	}

	/**
	 * Clearing the previous-frame masks makes every key query later in the same update see no
	 * keys.
	 */
	void resetSoftKeys() {
		softLeftState = 1;
		softRightState = 1;
		prevHeldKeys = 0;
		prevPressedKeys = 0;
	}

	void clearKeyHistory() {
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * With keys disabled an event wipes the live masks instead.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (!keysEnabled) {
			clearKeyHistory();
		} else {
			int mask = mapKey(keyCode);
			heldKeys |= mask;
			pressedKeys |= mask;
		}
	}

	/**
	 * Clears only the down bit; the fresh-press bit stays until advanceKeyFrame, so a tap shorter
	 * than a frame still counts.
	 */
	public void keyReleased(int keyCode) {
		if (!keysEnabled) {
			clearKeyHistory();
		} else {
			int mask = mapKey(keyCode);
			pressedKeys &= ~mask;
		}
	}

	/**
	 * True only in the update right after the press, not while the key stays down.
	 */
	boolean isKeyHeld(int mask) {
		return (prevHeldKeys & mask) != 0;
	}

	// true on the press and again once the key has been down for a few frames
	boolean isKeyRepeated(int mask) {
		// A key pressed before update 1 is true there via prevHeldKeys; updates 2 to 6 count
		// repeatCount 1 to 5 and return false; from update 7 it is true every update while held.
		// Releasing the tracked mask resets the counter.
		if ((prevHeldKeys & mask) != 0) {
			return true;
		}
		if ((prevPressedKeys & mask) != 0) {
			repeatKey = mask;
			if (++repeatCount > 5) {
				return true;
			}
		} else if (repeatKey == mask) {
			repeatKey = 0;
			repeatCount = 0;
		}
		return false;
	}

	/**
	 * Reports OK or '*' one update late: the press sets 0, drawLeftSoftKey shows the pressed
	 * sprite and sets -1, the next update returns true and sets -2, later calls in that update are
	 * also true, and advanceKeyFrame then resets it.
	 */
	boolean isLeftSoftPressed() {
		if (isOkPressed()) {
			softLeftState = 0;
		}
		if (softLeftState != -1 && softLeftState != -2) {
			return false;
		}
		softLeftState = -2;
		return true;
	}

	/**
	 * Same cycle for back or '#', drawn by drawBottomBarsRight.
	 */
	boolean isRightSoftPressed() {
		if (isCancelPressed()) {
			softRightState = 0;
		}
		if (softRightState != -1 && softRightState != -2) {
			return false;
		}
		softRightState = -2;
		return true;
	}

	boolean isOkPressed() {
		return (prevHeldKeys & keyAcceptMask) != 0;
	}

	boolean isCancelPressed() {
		return (prevHeldKeys & keyCancelMask) != 0;
	}

	/**
	 * Fresh presses of the extra key or 5.
	 */
	boolean isMiscPressed() {
		return (prevHeldKeys & keyConfirmMask) != 0;
	}

	boolean isKeyDown(int mask) {
		return (prevPressedKeys & mask) != 0 || (prevHeldKeys & mask) != 0;
	}

	/**
	 * First of up, down, left and right that is down, as 0 to 3, or -1 for none.
	 */
	int getDirection() {
		if (isKeyDown(keyUpMask)) {
			return 0;
		}
		if (isKeyDown(keyDownMask)) {
			return 1;
		}
		if (isKeyDown(keyLeftMask)) {
			return 2;
		}
		if (isKeyDown(keyRightMask)) {
			return 3;
		}
		return -1;
	}

	private void startTestGame() {
		state = stateGame;
		engine = new GameScreen(this);
		engine.initGame();
		log("test end");
	}

	/**
	 * Sets gold to 20000 * count and adds every item count times, walking category ranges from
	 * categoryStarts; category 3 items get 1 per call and the rest 33.
	 */
	void addTestItems(int count) {
		engine.gold = 20000 * count;
		int item = 0;
		for (int category = 0; category < 6; category++) {
			for (; category == 5 ? item < engine.items.length : item < engine.categoryStarts[category + 1]; item++) {
				for (int i = 0; i < count; i++) {
					if (category == 3) {
						engine.addItem((byte) item, 1);
					} else {
						engine.addItem((byte) item, 33);
					}
				}
			}
		}
	}

	/**
	 * Loads entry 0 of /shop.bin as the shop table and sets shop 5 with 10000 gold; a read error
	 * leaves shopData as it was.
	 */
	void loadTestShop() {
		try {
			openResourceEntry("/shop.bin", 0);
			engine.shopData = readByteTable();
			closeInput();
		} catch (IOException e) {
		}
		engine.shopId = 5;
		engine.gold = 10000;
	}

	void setTestStory() {
		engine.sceneType = 3;
		engine.storyScript = new byte[] { 62 };
		engine.storyTexts = new String[] { "剧情提示语句测试！" };
	}

	void setupTestBattle() {
		engine.battleUnits = new Fighter[] { new Fighter(-2), new Fighter(-16), new Fighter(-38) };
		for (byte i = 0; i < engine.battleUnits.length; i++) {
			Fighter unit = engine.battleUnits[i];
			unit.shownStats[0] = 49;
			unit.shownStats[1] = 49;
			unit.shownStats[2] = 49;
			unit.baseStats[0] = 99;
			unit.baseStats[1] = 99;
			unit.baseStats[2] = 99;
			unit.baseStats[3] = 49;
			unit.baseStats[4] = 10000;
			unit.baseStats[5] = 0;
			unit.baseStats[6] = 10000;
			unit.baseStats[7] = 0;
			unit.baseStats[8] = 0;
			unit.baseStats[9] = 0;
			unit.baseStats[10] = 0;
			unit.baseStats[11] = 0;
			unit.baseStats[12] = 3;
		}
		engine.startBattle(1);
		engine.battleActive = true;
		engine.currentUnit = engine.turnOrder[0];
		engine.setBattlePhase(-3);
		log("testInitBattle end");
	}

	private void adjustFrameRate() {
		if (isKeyRepeated(KEY_STAR) && isKeyRepeated(KEY_POUND)) {
			targetFps = 10;
			resetSoftKeys();
		}
		if (isKeyRepeated(KEY_STAR)) {
			targetFps = Math.min(100, ++targetFps);
			resetSoftKeys();
		}
		if (isKeyRepeated(KEY_POUND)) {
			targetFps = Math.max(1, --targetFps);
			resetSoftKeys();
		}
		frameDelay = 1000 / targetFps;
	}

	private void touchGraphics() {
		graphics.fillRect(0, 0, 0, 0);
	}

	static void log(String message) {
	}

	/**
	 * Used heap in kilobytes: total minus free memory, divided by 1024.
	 */
	static void printMemoryUsage() {
		long used = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
		System.out.println("/--------------------usedMemory: " + used + "k--------------------/");
	}
}
