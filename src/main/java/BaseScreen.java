import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for menu screens: holds the component list, the shared background and back buffer, a static
 * screen-return stack and the per-player image cache.
 */
public abstract class BaseScreen extends AudioBase {

	public static final boolean[][] swapAllowed = { { true, false, false, false },
			{ false, true, true, true }, { false, true, true, true },
			{ false, true, true, true } };

	Vector elements = new Vector();
	ItemMenu itemMenu;
	Loader renderer;
	int selectedSlot;
	int originX;
	int posY;
	int width;
	int height;
	static int[] palette = { 0xEC9184, 0xFFB133, 0xFFDE73, 0xffffff,
			0xD0F8DE, 0xD7E9FF, 0xF4E6FF, 0xF9E1CD, 0xF7F9CD };
	static int[] paletteAlt = { 0x000000, 0xBB8745, 0xC2A26E, 0xADADAD, 0x99B6A3,
			0x9AACC2, 0xB4A8BE, 0xC1AA97, 0xB7B994 };
	private static Image background;
	private static Image backBuffer;
	static Graphics backGraphics;
	int currentId;
	boolean paused;
	int previousState;
	int state = -1;
	int lastSelection;
	private static Stack stateStack = new Stack();
	private static String saveName;
	static GameData gameData;
	static int boardWidth;
	static int boardHeight;
	static int statsWidth;
	static int statsHeight;
	private static Image[] cachedImages;
	private static boolean keepImages;
	private static int currentImageIndex;

	protected final void setBounds(int i, int j, int k, int l) {
		originX = i;
		posY = j;
		width = k;
		height = l;
		engine.repaintNeeded = true;
	}

	/**
	 * Insets the panel by 7% of the screen width on left, right and bottom, and by i from the top;
	 * at width 240 the inset is 16, so a 200 by 150 screen with i 20 gets a 168 by 114 panel.
	 */
	protected final void createTable(int i) {
		renderer = new Loader(this, originX + (DisplayConfig.designWidth * 70) / 1000, posY
				+ i, (width - (DisplayConfig.designWidth * 70) / 1000) - (DisplayConfig.designWidth * 70) / 1000,
				(height - i) - (DisplayConfig.designWidth * 70) / 1000);
	}

	protected final void releaseTable() {
		if (renderer != null) {
			renderer.dispose();
			renderer = null;
		}
	}

	protected final void releaseLayout() {
		if (itemMenu != null) {
			itemMenu.dispose();
			itemMenu = null;
		}
	}

	/**
	 * Allocates a full-screen back buffer and loads the background, from the "ex/" folder on
	 * high-resolution devices. A failed read is swallowed, leaving background as it was.
	 */
	public static void loadBackground(String s) {
		backBuffer = Image.createImage(DisplayConfig.designWidth, DisplayConfig.designHeight);
		backGraphics = backBuffer.getGraphics();
		String s1 = "";
		if (DisplayConfig.hiRes)
			s1 = "ex/";
		try {
			background = BaseScreen.readImage(s1 + s + ".png");
		} catch (Exception exception) {
		}
	}

	/**
	 * Drops both images and the back graphics so the heap can reclaim them; drawBackground and
	 * drawBackBuffer do nothing until loadBackground runs again.
	 */
	public static void releaseBuffers() {
		backBuffer = null;
		backGraphics = null;
		background = null;
		System.gc();
	}

	/**
	 * Repaints the background into the back buffer only; the flag decides whether the engine is
	 * told to redraw the screen.
	 */
	public static void redrawBackground(boolean flag) {
		if (backBuffer != null) {
			resetClip(backGraphics);
			backGraphics.drawImage(background, 0, 0, 20);
			engine.repaintNeeded |= flag;
		}
	}

	public static void drawInRect(Rect rect) {
		rect.clipTo(graphics);
		drawBackBuffer();
	}

	private static void drawBackBuffer() {
		if (backBuffer != null)
			graphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * A full refresh repaints the back buffer and then updates every auto-updating element.
	 * Otherwise only components flagged needsUpdate are prepared, and auto-updating ones stay
	 * flagged so updateDirtyElements0 finishes them.
	 */
	public void refresh(boolean flag) {
		int i = elements.size();
		if (flag) {
			resetClip(graphics);
			drawBackBuffer();
			updateDirtyElements();
			return;
		}
		for (int j = 0; j < i; j++) {
			Component component;
			if ((component = (Component) elements.elementAt(j)).dirty) {
				component.prepare();
				// Non-auto components clear their flag here; auto components keep it until
				// finish() runs.
				component.dirty = component.visible;
			}
		}

		updateDirtyElements0();
	}

	/**
	 * Runs update then finish on every auto-updating component whatever its flag, then clears the
	 * flag.
	 */
	protected final void updateDirtyElements() {
		int i = elements.size();
		for (int j = 0; j < i; j++) {
			Component component;
			if ((component = (Component) elements.elementAt(j)).visible) {
				component.update();
				component.finish();
				component.dirty = false;
			}
		}

	}

	private void updateDirtyElements0() {
		int i = elements.size();
		for (int j = 0; j < i; j++) {
			Component component;
			if ((component = (Component) elements.elementAt(j)).visible
					&& component.dirty) {
				component.finish();
				component.dirty = false;
			}
		}

	}

	/**
	 * The stack holds pairs of boxed ints; pushState and popState must stay matched, since popInt
	 * on an empty stack throws.
	 */
	private static void pushInt(int i) {
		stateStack.push(new Integer(i));
	}

	private static int popInt() {
		return ((Integer) stateStack.pop()).intValue();
	}

	// Saves the selection and the calling screen, then switches to screen 3
	public final void pushState(int i) {
		// Order matters: the selection goes in first so popState pops the screen id first and the
		// selection second.
		pushInt(i);
		pushInt(currentId);
		engine.setScreen(3);
	}

	// Returns to the screen saved by pushState and restores its selection
	public static void popState() {
		int i = popInt();
		engine.screens[i].setSelection(popInt());
		engine.setScreen(i);
		engine.repaintNeeded = true;
	}

	public final void setSelection(int i) {
		previousState = state;
		lastSelection = i;
		state = i;
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public abstract void update();

	public abstract void handleElement(Component component, int i);

	/**
	 * Loads the club data, then the layout and stats files, then the player image cache; it needs
	 * gameData to be set beforehand.
	 */
	public static void showLoadingMessage(String s) throws IOException {
		saveName = s;
		gameData.load(saveName + "_clubs.bin", "en_RMF2010_INDIVIDUAL");
		loadGameFiles();
		loadImages(true);
	}

	/**
	 * Keeps the layout in slot 5 and the stats in slot 4 of DataStore.entries, and copies their
	 * sizes into the board and stats fields that the dialogs read.
	 */
	public static void loadGameFiles() throws IOException {
		BoardLayout.load(5, saveName + "_ls.bin", 1.0F);
		BoardLayout.prepare();
		BoardLayout boardlayout;
		boardWidth = (boardlayout = (BoardLayout) DataStore.entries[5]).width;
		boardHeight = boardlayout.height;
		StatsFile.load(4, saveName + "_ss.bin");
		StatsFile statsfile;
		statsWidth = (statsfile = (StatsFile) DataStore.entries[4]).width;
		statsHeight = statsfile.height;
	}

	public static void unloadGameFiles() {
		DataStore.entries[5] = null;
		DataStore.entries[4] = null;
	}

	/**
	 * Draws the pitch image centred at (i, j), then each of the 11 players at the x,y pairs
	 * fillLayout writes into the 22-entry array. ai, when present, maps a position to a squad
	 * index; otherwise position k shows player k.
	 */
	protected static void drawImageTo(int i, int j, Graphics graphics1,
			int[] ai) {
		resetClip(graphics1);
		graphics1.drawImage(image(11), i, j, 3);
		short aword0[] = new short[22];
		Tab.fillLayout(11, gameData.playerTeam.formation, 3, aword0,
				image(11).getWidth() * 0.006F);
		Image image = image(12);
		int pos = 0;
		for (int k = 0; k < 11; k++) {
			int l = i + aword0[pos++];
			int k1 = j + aword0[pos++];
			graphics1.drawImage(image, l, k1, 3);
			int i1 = k;
			if (ai != null)
				i1 = ai[k];
			smallFont.draw(
					BaseScreen.toBytes("" + gameData.playerTeam.players[i1].number),
					l, k1 - 1, 3, false, graphics1, 1);
			resetClip(graphics1);
		}

		engine.repaintNeeded = true;
	}

	// The nine formation labels, in the order of TabInfo.formation (the menus' picker and the match's).
	static final byte[][] formations = new byte[][] { toBytes("4-3-3"), toBytes("4-5-1"),
						toBytes("3-4-3"), toBytes("3-5-2"), toBytes("5-4-1"),
						toBytes("5-2-3"), toBytes("4-2-4"), toBytes("5-3-2"),
						toBytes("4-4-2") };

	/**
	 * The nine formation labels are listed in the order of gameData.playerTeam.formation, which picks
	 * the preselected item.
	 */
	protected final void createTactics(int i, int j, int k, int l, int i1) {
		itemMenu = new ItemMenu(
				this,
				i,
				l,
				formations, image(9));
		itemMenu.margin = i1;
		itemMenu.selected = gameData.playerTeam.formation;
		itemMenu.setPosition(j, k, 3);
		itemMenu.refresh();
	}

	protected final void setupFormation() {
		int ai[];
		// Slots 0 to 10, the starting eleven, get value 6; slots 11 up to playerCount get 10.
		Loader.fillStyles(ai = new int[gameData.playerCount], 6, 0, 11);
		Loader.fillStyles(ai, 10, 11, gameData.playerCount);
		renderer.setData(gameData.buildLayout(gameData.playerTeam, false, null),
				new byte[][] { text(23), text(24), text(25),
						text(26), text(27), text(28), text(29) },
				new int[] { 2, 6, 2, 2, 2, 2, 2 }, new int[] { 24, 20, 20, 24,
						24, 24, 24 }, null, ai);
	}

	/**
	 * Reallocates every PlayerStore array, sized 150 and 100 slots, and resets the counters, so
	 * any earlier entity state is dropped.
	 */
	public static EntityList initEntities() {
		PlayerStore.alive = new boolean[150];
		PlayerStore.xPos = new float[150];
		PlayerStore.yPos = new float[150];
		PlayerStore.speedX = new float[150];
		PlayerStore.speedY = new float[150];
		PlayerStore.angle = new float[150];
		PlayerStore.radius = new float[150];
		PlayerStore.scale = new float[150];
		PlayerStore.alpha = new float[150];
		PlayerStore.flags = new boolean[150];
		PlayerStore.count = 0;
		PlayerStore.slots = new PlayerStore[100];
		PlayerStore.nextSlot = 0;
		EntityPool.entities = new Vector(150);
		EntityList entitylist;
		(entitylist = new EntityList()).addFrontLayer(new Entity(25, 0));
		entitylist.addFrontLayer(new Entity(1, 1));
		entitylist.addBackLayer(new Entity(1, 2));
		entitylist.addBackLayer(new Entity(1, 3));
		entitylist.addBackLayer(new Entity(1, 4));
		entitylist.addBackLayer(new Entity(1, 5));
		return entitylist;
	}

	public static Envelope createTrack() {
		Envelope envelope;
		(envelope = new Envelope(Envelope.times[0], Envelope.levels[0]))
				.setPoint(13F, 32768F);
		return envelope;
	}

	public static Loader createLoader() {
		return new Loader();
	}

	/**
	 * Builds the dialog for the given id; an unknown id returns null.
	 */
	public static Dialog createDialog(int i) {
		switch (i) {
		default:
			return null;

		case 0:
			Dialog dialog;
			return dialog = new Dialog(199, 172, text(5), 177,
					0xb8000810, 0x20000810);

		case 1:
			Game game;
			GameScreen gamescreen = (game = Tab.game).screen;
			Tab atab[] = game.tabs;
			// Splits the two crest images about the dialog's width: with boardWidth 40, j is 20,
			// so the crests centre at x 45 and x 175.
			int j = BaseScreen.boardWidth >> 1;
			int j1 = 72 + (BaseScreen.boardHeight >> 1) + 3;
			int i6 = 25 + j;
			int k = 195 - j;
			int i2 = j1 + 26;
			Dialog dialog1;
			PixelPainter pixelpainter1;
			drawFrame(
					pixelpainter1 = (dialog1 = new Dialog(220,
							163, ((ConfigScreen) engine.screens[2]).matchTitle, 160, 0xb8000810,
							0x20000810)).panels[0].getPainter(), 98, 71, 24, 3);
			pixelpainter1.setRegion(0, 0, 220, 163);
			pixelpainter1.drawImage(gamescreen.backgroundImages[0], i6, 72, 3);
			pixelpainter1.drawImage(gamescreen.backgroundImages[1], k, 72, 3);
			// The crest images are cleared after drawing, so this dialog can be built only once
			// per loaded match.
			gamescreen.backgroundImages = null;
			textRenderer.draw(atab[0].team.name, i6, j1, 17, false,
					pixelpainter1, 0);
			textRenderer.draw(atab[1].team.name, k, j1, 17, false,
					pixelpainter1, 0);
			smallFont
					.draw(BaseScreen.buildLabel(7, atab[0].team.shortName), 110,
							i2, 17, false, pixelpainter1, 0);
			return dialog1;

		case 2:
			return createPlayerDialog(0);

		case 3:
			return createPlayerDialog(1);

		case 4:
			return createTeamDialog(0);

		case 5:
			return createTeamDialog(1);

		case 6:
			Game game1;
			GameScreen gamescreen1 = (game1 = Tab.game).screen;
			Tab atab1[] = game1.tabs;
			int k1 = BaseScreen.statsWidth >> 1;
			int j2 = 38 + k1;
			int l = 163 - k1;
			int k2 = 60 + (BaseScreen.statsHeight >> 1) + 6;
			Dialog dialog2;
			PixelPainter pixelpainter3 = (dialog2 = new Dialog(201, 120, text(10), 160, 0xb8000810, 0x20000810)).panels[0]
					.getPainter();
			PixelPainter pixelpainter4 = pixelpainter3;
			byte abyte1[][] = gamescreen1.labelBytes;
			textRenderer.draw(abyte1[0], 93, 52, 24, true, pixelpainter4);
			textRenderer.draw(BaseScreen.toBytes("-"), 100, 52, 17, true,
					pixelpainter4);
			textRenderer.draw(abyte1[1], 107, 52, 20, true, pixelpainter4);
			pixelpainter3.setRegion(0, 0, 201, 120);
			pixelpainter3.drawImage(gamescreen1.icons[0], j2, 60, 3);
			pixelpainter3.drawImage(gamescreen1.icons[1], l, 60, 3);
			textRenderer.draw(atab1[0].team.name, j2, k2, 17, false,
					pixelpainter3, 0);
			textRenderer.draw(atab1[1].team.name, l, k2, 17, false,
					pixelpainter3, 0);
			return dialog2;

		case 7:
			Image image;
			int i1 = (image = image(11)).getWidth();
			int l1 = image.getHeight();
			int l2 = viewW - 204 >> 1;
			int i3 = viewH - 218 >> 1;
			// Centres the content in the 218-pixel body below a title of 16 plus 4.5% of the
			// screen height; with height 320 the title is 30 and dialogY is 124.
			Game.dialogY = (218 - (16 + (DisplayConfig.designHeight * 45) / 1000) >> 1)
					+ (16 + (DisplayConfig.designHeight * 45) / 1000);
			return new Dialog(
					l2,
					i3,
					204,
					218,
					text(4),
					156,
					0xb8000810,
					0x20000810,
					DisplayConfig.designWidth / 2 + 31 - (i1 >> 1) - l2,
					Game.dialogY - (l1 >> 1), i1, l1);
		}
	}

	/**
	 * Lists the tab's entries in one column and squad members 11 to 19 in a second one, capped by
	 * the squad size, with rows 11 pixels apart.
	 */
	private static Dialog createPlayerDialog(int i) {
		Game game;
		GameScreen gamescreen = (game = Tab.game).screen;
		Tab tab;
		Player2 aplayer1[] = (tab = game.tabs[i]).entries;
		Dialog dialog;
		PixelPainter pixelpainter1 = (dialog = new Dialog(211, 192, tab.team.name, 144, 0xb8000810, 0x20000810)).panels[0]
				.getPainter();
		pixelpainter1.setRegion(0, 0, 211, 192);
		pixelpainter1.drawImage(gamescreen.icons[i], 24, 21, 3);
		int j = 1 * 10 + 33;
		for (int k = 0; k < tab.count; k++) {
			Player2 player = aplayer1[k];
			smallFont.draw(BaseScreen.toBytes("" + player.info.number), 45, j,
					24, false, pixelpainter1, 0);
			smallFont.draw(player.info.name, 54, j, 20, false, pixelpainter1);
			j += 11;
		}

		smallFont.draw(text(37), 122, 43, 20, false, pixelpainter1, 0);
		int l = 65;
		for (int i1 = 11, k1 = Math.min(tab.team.players.length, 20); i1 < k1; i1++) {
			LabelSource info = tab.team.players[i1];
			smallFont.draw(BaseScreen.toBytes("" + info.number), 133, l, 24,
					false, pixelpainter1);
			smallFont.draw(info.name, 142, l, 20, false, pixelpainter1);
			l += 11;
		}

		smallFont.draw(BaseScreen.buildLabel(38, tab.team.coach), 105, 169,
				17, false, pixelpainter1);
		return dialog;
	}

	private static Dialog createTeamDialog(int i) {
		Game game;
		GameScreen gamescreen = (game = Tab.game).screen;
		Tab tab;
		SquadStats squadstats = (tab = game.tabs[i]).stats;
		byte abyte0[] = gamescreen.labelBytes[i];
		byte abyte1[][] = gamescreen.queueBytes[i];
		int k = 0;
		// Three stats items per shown line, at most 10 lines; more than 5 lines are drawn in two
		// columns, so the height grows by ceil(k/2) rows, for example 7 lines give 4 rows.
		int k1 = squadstats.scorers.size() / 3;
		if (k1 <= 10)
			k = k1;
		else
			k = 10;
		int l = k;
		if (l > 5)
			l = k + 1 >> 1;
		int j = 160 + l * 11;
		Dialog dialog;
		PixelPainter pixelpainter1 = (dialog = new Dialog(206, j, text(9),
				144, 0xb8000810, 0x20000810)).panels[0].getPainter();
		pixelpainter1.setRegion(0, 0, 206, j);
		pixelpainter1.drawImage(gamescreen.icons[i], 28, 45, 3);
		textRenderer.draw(tab.team.name, 103, 38, 17, false, pixelpainter1, 0);
		Painter painter = textRenderer;
		PixelPainter pixelpainter2;
		painter.draw(BaseScreen.buildLabel(39, abyte0), 40, 61, 20, false,
				pixelpainter2 = pixelpainter1, 0);
		int i1 = 75;
		if (k > 0) {
			i1 = 68;
			int l1 = 20 - 1;
			if (k > 5) {
				// two columns, a new row for every even entry
				for (int k2 = 0; k2 < k; k2++) {
					if ((k2 & 1) == 0) {
						i1 += 11;
						l1 = 20 - 1;
					} else {
						l1 += 93;
					}
					smallFont.draw(abyte1[k2], l1, i1, 20, false,
							pixelpainter1, 0);
				}

			} else {
				for (int j2 = 0; j2 < k; j2++) {
					i1 += 11;
					smallFont.draw(abyte1[j2], 19 + 11 + 24, i1, 20, false,
							pixelpainter1, 0);
				}

			}
			i1 += 15;
		}
		painter.draw(
				BaseScreen.buildLabel(43, BaseScreen.toBytes(""
						+ squadstats.wins)), 40, i1, 20, false, pixelpainter2,
				0);
		painter.draw(
				BaseScreen.buildLabel(40, BaseScreen.toBytes(""
						+ squadstats.draws)), 40, i1 += 14, 20, false,
				pixelpainter2, 0);
		painter.draw(
				BaseScreen.buildLabel(44, BaseScreen.toBytes(""
						+ squadstats.losses)), 40, i1 += 14, 20, false,
				pixelpainter2, 0);
		painter.draw(
				BaseScreen.buildLabel(41, BaseScreen.toBytes(""
						+ squadstats.points)), 40, i1 += 14, 20, false,
				pixelpainter2, 0);
		// This row shows goalsFor plus goalsAgainst; i1 is not advanced because it is the last
		// row.
		painter.draw(
				BaseScreen.buildLabel(42, BaseScreen.toBytes(""
						+ (squadstats.goalsFor + squadstats.goalsAgainst))),
				40, i1 + 14, 20, false, pixelpainter2, 0);
		return dialog;
	}

	public static short[] helpText(int i) {
		switch (i) {
		default:
			return null;

		case 0:
			return (new short[] { 1, 126, 0, 2, 3, 1, 127, 3, 0, 0, 1, 128, 3,
					0, 1, 1, 129, 3, 0, 0, 1, 130, 3, 0, 1, 1, 131, 3, 0, 0, 1,
					132, 3, 0, 1, 1, 133, 3, 0, 0, 1, 134, 3, 0, 1, 1, 135, 1,
					136, 1, 137, 3, 0, 0, 1, 138, 3, 0, 1, 1, 139, 1, 140, 3, 0,
					0, 1, 141, 3, 0, 1, 1, 142, 3, 0, 0, 1, 143, 3, 0, 1, 1, 144,
					1, 145, 1, 146, 3, 0, 0, 1, 147, 3, 0, 1, 1, 148, 3, 0, 0, 1,
					149, 3, 0, 1, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155,
					3, 0, 0, 1, 156, 1, 157 });

		case 1:
			return (new short[] { 0, 1, 1, 182, 0, 0, 3, 1, 183, 3, 0, 1, 1, 184,
					0, 0, 3, 1, 185, 3, 0, 1, 1, 186, 3, 1, 0, 0, 0, 3, 1, 187,
					3, 0, 1, 1, 38, 0, 0, 3, 1, 188, 3, 0, 1, 1, 39, 0, 0, 3, 1,
					189, 3, 0, 1, 1, 40, 0, 0, 3, 1, 190, 3, 0, 1, 1, 1, 0, 0, 3,
					1, 192, 3, 0, 1, 1, 2, 0, 0, 3, 1, 193, 3, 0, 1, 1, 42, 0, 0,
					3, 1, 194, 3, 0, 1, 1, 35, 0, 0, 3, 1, 195 });

		case 2:
			return (new short[] { 0, 1, 1, 184, 0, 0, 3, 1, 185, 3, 0, 1, 1, 196,
					3, 1, 47, 0, 0, 3, 1, 197, 3, 0, 1, 1, 44, 0, 0, 3, 1, 198, 3,
					0, 1, 1, 45, 0, 0, 3, 1, 199, 3, 0, 1, 1, 1, 0, 0, 3, 1, 192,
					3, 0, 1, 1, 2, 0, 0, 3, 1, 193 });

		case 3:
			return (new short[] { 0, 0, 1, 161, 3, 2, 13, 3, 1, 162, 3, 1, 163,
					3, 1, 164, 3, 1, 165, 3, 1, 166 });

		case 4:
			return (new short[] { 0, 0, 1, 167, 3, 2, 13, 3, 1, 162, 3, 1, 163,
					3, 1, 164, 3, 1, 165, 3, 1, 166 });

		case 5:
			return (new short[] { 1, 168, 3, 2, 14, 0, 1, 3, 1, 69 });
		}
	}

	/**
	 * Only the native width is accepted: any other width shows a warning instead of the game, with
	 * a landscape hint when the screen is wider than tall.
	 */
	protected static void applyDisplayMode() {
		if (engine != null)
			if (DisplayConfig.designWidth == DisplayConfig.canvasWidth) {
				DisplayConfig.errorLines = null;
				engine.showGame();
			} else {
				(DisplayConfig.errorLines = new Vector()).addElement("Mode changes not supported.");
				if (DisplayConfig.designWidth > DisplayConfig.designHeight) {
					DisplayConfig.errorLines.addElement("To play wide screen launch the");
					DisplayConfig.errorLines.addElement("game when in landscape mode.");
				}
				engine.showWarning();
			}
	}

	/**
	 * keepImages is set before releaseImages, so the existing cache is kept; a new one is built
	 * only when none exists, loading one image per player.
	 */
	public static void loadImages(boolean flag) {
		keepImages = true;
		releaseImages();
		if (cachedImages == null) {
			cachedImages = new Image[gameData.playerCount];
			if (keepImages) {
				for (int i = 0; i < gameData.playerCount; i++)
					cachedImages[i] = loadImage(i);

			}
		}
	}

	public static void releaseImages() {
		if (!keepImages) {
			cachedImages = null;
			System.gc();
		}
	}

	/**
	 * Loads f<i>.png on first use; a failed read leaves the slot null, and callers then
	 * dereference it. When images are not kept, the last used slot is cleared first.
	 */
	private static Image loadImage(int i) {
		if (cachedImages[i] == null) {
			int j = currentImageIndex;
			if (!keepImages) {
				cachedImages[j] = null;
				System.gc();
			}
			try {
				cachedImages[i] = BaseScreen.readImage("f" + i + ".png");
			} catch (Exception _ex) {
			}
		}
		currentImageIndex = i;
		return cachedImages[i];
	}

	/**
	 * obj must be either a Graphics or a PixelPainter; anything else throws ClassCastException.
	 * Drawing is clipped to the image bounds.
	 */
	public static void drawImageTo(int i, int j, int k, Object obj) {
		Image image;
		int l = (image = loadImage(i)).getWidth();
		int i1 = image.getHeight();
		if (obj instanceof Graphics) {
			Graphics graphics1;
			(graphics1 = (Graphics) obj).setClip(j, k, l, i1);
			graphics1.drawImage(image, j, k, 20);
		} else {
			PixelPainter pixelpainter;
			(pixelpainter = (PixelPainter) obj).setRegion(j, k, l, i1);
			pixelpainter.drawImage(image, j, k, 20);
		}
		engine.repaintNeeded = true;
	}

	/**
	 * A bar in the title colour, on a Graphics or a PixelPainter.
	 */
	static void drawFrame(Object target, int x, int y, int w, int h) {
		if (target instanceof Graphics) {
			Graphics g = (Graphics) target;
			g.setColor(palette[2]);
			g.fillRect(x, y, w, h);
		} else {
			PixelPainter p = (PixelPainter) target;
			p.color = 0xff000000 | palette[2];
			p.fillRect(x, y, w, h);
		}
	}

	public final void drawImageAtOrigin(int i) {
		drawImageTo(i, originX + 7, posY + 7, backGraphics);
	}
}
