/*
 * Shared base for the game's screens. It keeps a list of Components that refresh prepares and
 * finishes in two passes, a static back buffer holding the background that partial repaints copy
 * from, and a static stack of selection and screen-id pairs that pushState and popState move
 * through. Static helpers load a save's club, layout and stats files into gameData and DataStore
 * slots, cache one image per player index, draw the formation on the pitch and build the numbered
 * dialogs and help pages. loadBackground must run before the back buffer is drawn. gameData must
 * exist before loadGameData, and the later loaders reuse the saveName it sets.
 */
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends AudioBase {

	/**
	 * Symmetric 4x4 table: an entry is true only when both indices are 0 or both lie in 1..3, so
	 * index 0 pairs only with itself.
	 */
	public static final boolean[][] swapAllowed = { { true, false, false, false },
			{ false, true, true, true }, { false, true, true, true },
			{ false, true, true, true } };

	/**
	 * Components of this screen, walked by index in list order by refresh and its helpers; every
	 * entry must be a Component or the casts fail.
	 */
	Vector elements = new Vector();
	ItemMenu itemMenu;
	Loader table;
	int selectedSlot;
	/**
	 * The panel rectangle set by setBounds; createTable and drawImageAtOrigin place their content
	 * relative to originX and posY.
	 */
	int originX;
	int posY;
	int width;
	int height;
	/**
	 * Nine colours; drawFrame takes entry 2 for its bars.
	 */
	static int[] palette = { 0xEC9184, 0xFFB133, 0xFFDE73, 0xffffff,
			0xD0F8DE, 0xD7E9FF, 0xF4E6FF, 0xF9E1CD, 0xF7F9CD };
	static int[] paletteAlt = { 0x000000, 0xBB8745, 0xC2A26E, 0xADADAD, 0x99B6A3,
			0x9AACC2, 0xB4A8BE, 0xC1AA97, 0xB7B994 };
	private static Image background;
	private static Image backBuffer;
	/**
	 * Graphics of the shared back buffer; it is null until loadBackground runs and again after
	 * releaseBuffers.
	 */
	static Graphics backGraphics;
	int currentId;
	boolean paused;
	int previousState;
	/**
	 * The current selection, -1 until setSelection first runs.
	 */
	int state = -1;
	int lastSelection;
	/**
	 * Holds pairs pushed by pushState, with the selection below the screen id, so popState pops
	 * the id first.
	 */
	private static Stack stateStack = new Stack();
	private static String saveName;
	static GameData gameData;
	/**
	 * Sizes cached by loadGameFiles from the layout file; createDialog case 1 places the crests
	 * with them, and case 6 does the same with statsWidth and statsHeight.
	 */
	static int boardWidth;
	static int boardHeight;
	static int statsWidth;
	static int statsHeight;
	/**
	 * One image per player index, filled by loadImage; keepImages decides whether more than the
	 * last image read stays cached.
	 */
	private static Image[] cachedImages;
	private static boolean keepImages;
	private static int currentImageIndex;

	/**
	 * Also asks the engine for a repaint so the panel is drawn at its new place.
	 */
	protected final void setBounds(int x, int y, int w, int h) {
		originX = x;
		posY = y;
		width = w;
		height = h;
		engine.repaintNeeded = true;
	}

	/**
	 * Insets the panel by 7% of the screen width on left, right and bottom, and by top from the top;
	 * at width 240 the inset is 16, so a 200 by 150 screen with top 20 gets a 168 by 114 panel.
	 */
	protected final void createTable(int top) {
		table = new Loader(this, originX + (DisplayConfig.designWidth * 70) / 1000, posY
				+ top, (width - (DisplayConfig.designWidth * 70) / 1000) - (DisplayConfig.designWidth * 70) / 1000,
				(height - top) - (DisplayConfig.designWidth * 70) / 1000);
	}

	/**
	 * Disposes the table and clears the field, so a second call does nothing; releaseLayout does
	 * the same for the item menu.
	 */
	protected final void releaseTable() {
		if (table != null) {
			table.dispose();
			table = null;
		}
	}

	protected final void releaseLayout() {
		if (itemMenu != null) {
			itemMenu.dispose();
			itemMenu = null;
		}
	}

	/**
	 * Allocates a new design-size back buffer on each call and reads the background from the ex/
	 * folder on hi-res displays; a failed read is ignored and background keeps its previous value.
	 */
	public static void loadBackground(String name) {
		backBuffer = Image.createImage(DisplayConfig.designWidth, DisplayConfig.designHeight);
		backGraphics = backBuffer.getGraphics();
		String folder = "";
		if (DisplayConfig.hiRes)
			folder = "ex/";
		try {
			background = BaseScreen.readImage(folder + name + ".png");
		} catch (Exception exception) {
		}
	}

	/**
	 * After this, redrawBackground and drawBackBuffer do nothing until loadBackground runs again.
	 */
	public static void releaseBuffers() {
		backBuffer = null;
		backGraphics = null;
		background = null;
		System.gc();
	}

	/**
	 * Repaints the background into the back buffer only; repaint decides whether the engine is
	 * told to redraw the screen.
	 */
	public static void redrawBackground(boolean repaint) {
		if (backBuffer != null) {
			resetClip(backGraphics);
			// Anchor 20 is TOP|LEFT, so the background's corner sits at (0,0) of the buffer.
			backGraphics.drawImage(background, 0, 0, 20);
			engine.repaintNeeded |= repaint;
		}
	}

	/**
	 * Restores only the area of rect from the back buffer: the screen clip is set to rect before
	 * the copy and is left that way afterwards.
	 */
	public static void drawInRect(Rect rect) {
		rect.clipTo(graphics);
		drawBackBuffer();
	}

	/**
	 * Nothing is drawn while backBuffer is null, for example after releaseBuffers.
	 */
	private static void drawBackBuffer() {
		if (backBuffer != null)
			graphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * A full refresh repaints the back buffer and then updates every auto-updating element.
	 * Otherwise only components flagged needsUpdate are prepared, and auto-updating ones stay
	 * flagged so finishDirtyElements finishes them.
	 */
	public void refresh(boolean full) {
		int count = elements.size();
		if (full) {
			resetClip(graphics);
			drawBackBuffer();
			updateVisibleElements();
			return;
		}
		// Pass one prepares every dirty component before any is finished, so all preparations are
		// done when finishDirtyElements runs.
		for (int i = 0; i < count; i++) {
			Component component;
			if ((component = (Component) elements.elementAt(i)).dirty) {
				component.prepare();
				// A visible component keeps dirty set so the second pass finishes it; an invisible
				// one is cleared here and never finished.
				component.dirty = component.visible;
			}
		}

		finishDirtyElements();
	}

	/**
	 * Each visible component is updated, then finished, and its dirty flag is cleared; hidden
	 * components keep whatever dirty value they had.
	 */
	protected final void updateVisibleElements() {
		int count = elements.size();
		for (int i = 0; i < count; i++) {
			Component component;
			if ((component = (Component) elements.elementAt(i)).visible) {
				component.update();
				component.finish();
				component.dirty = false;
			}
		}

	}

	/**
	 * Second pass of a partial refresh: only components that are both visible and still dirty are
	 * finished, then cleared.
	 */
	private void finishDirtyElements() {
		int count = elements.size();
		for (int i = 0; i < count; i++) {
			Component component;
			if ((component = (Component) elements.elementAt(i)).visible
					&& component.dirty) {
				component.finish();
				component.dirty = false;
			}
		}

	}

	/**
	 * Stack holds objects, so ints are boxed as Integer; popInt throws EmptyStackException when
	 * the stack is empty.
	 */
	private static void pushInt(int value) {
		stateStack.push(new Integer(value));
	}

	private static int popInt() {
		return ((Integer) stateStack.pop()).intValue();
	}

	// Saves the selection and the calling screen, then switches to screen 3
	public final void pushState(int selection) {
		pushInt(selection);
		// The screen id goes on top so popState can read it before the selection.
		pushInt(currentId);
		engine.setScreen(3);
	}

	// Returns to the screen saved by pushState and restores its selection
	public static void popState() {
		int screen = popInt();
		// The selection is applied to the target screen before that screen is shown; the two pops
		// must stay in this order to match pushState.
		engine.screens[screen].setSelection(popInt());
		engine.setScreen(screen);
		engine.repaintNeeded = true;
	}

	/**
	 * lastSelection and state both take the new value and previousState keeps the one replaced, so
	 * the first call records -1.
	 */
	public final void setSelection(int selection) {
		previousState = state;
		lastSelection = selection;
		state = selection;
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public abstract void update();

	public abstract void handleElement(Component component, int value);

	/**
	 * gameData must already exist. It is loaded first because loadImages sizes its cache from
	 * gameData.playerCount.
	 */
	public static void loadGameData(String name) throws IOException {
		saveName = name;
		gameData.load(saveName + "_clubs.bin", "en_RMF2010_INDIVIDUAL");
		loadGameFiles();
		loadImages(true);
	}

	/**
	 * Reads the layout into DataStore slot 5 and the stats into slot 4, both named from saveName,
	 * then caches their sizes for the dialogs; call it only after loadGameData has set saveName.
	 */
	public static void loadGameFiles() throws IOException {
		BoardLayout.load(5, saveName + "_ls.bin", 1.0F);
		BoardLayout.prepare();
		BoardLayout layout = (BoardLayout) DataStore.entries[5];
		boardWidth = layout.width;
		boardHeight = layout.height;
		StatsFile.load(4, saveName + "_ss.bin");
		StatsFile stats = (StatsFile) DataStore.entries[4];
		statsWidth = stats.width;
		statsHeight = stats.height;
	}

	/**
	 * Empties both DataStore slots; the cached sizes keep their old values.
	 */
	public static void unloadGameFiles() {
		DataStore.entries[5] = null;
		DataStore.entries[4] = null;
	}

	/**
	 * Draws the pitch image centred at (x, y), then each of the 11 players at the x,y pairs
	 * fillLayout writes into the 22-entry array. order, when present, maps a position to a squad
	 * index; otherwise position k shows player k.
	 */
	protected static void drawFormation(int x, int y, Graphics g,
			int[] order) {
		resetClip(g);
		// Anchor 3 is HCENTER|VCENTER, so (x, y) is the centre of the pitch and of each player
		// marker.
		g.drawImage(image(11), x, y, 3);
		short places[] = new short[22];
		// The last argument is 0.6% of the pitch width, which is 1.2 for a 200-pixel image.
		Tab.fillLayout(11, gameData.playerTeam.formation, 3, places,
				image(11).getWidth() * 0.006F);
		Image image = image(12);
		int pos = 0;
		for (int k = 0; k < 11; k++) {
			// pos advances two entries per player, reading x, then y.
			int px = x + places[pos++];
			int py = y + places[pos++];
			g.drawImage(image, px, py, 3);
			int player = k;
			if (order != null)
				player = order[k];
			// The shirt number is centred on the marker, one pixel above its centre.
			smallFont.draw(
					BaseScreen.toBytes("" + gameData.playerTeam.players[player].number),
					px, py - 1, 3, false, g, 1);
			resetClip(g);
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
	protected final void createTactics(int id, int x, int y, int offset, int labelVariant) {
		itemMenu = new ItemMenu(
				this,
				id,
				offset,
				formations, image(9));
		itemMenu.labelVariant = labelVariant;
		itemMenu.selected = gameData.playerTeam.formation;
		itemMenu.setPosition(x, y, 3);
		itemMenu.refresh();
	}

	/**
	 * Needs table from createTable. The first 11 rows get one style and the remaining players
	 * another, and the seven column titles line up with the two seven-entry arrays passed beside
	 * them.
	 */
	protected final void setupFormation() {
		int styles[] = new int[gameData.playerCount];
		Loader.fillStyles(styles, 6, 0, 11);
		Loader.fillStyles(styles, 10, 11, gameData.playerCount);
		table.setData(gameData.buildLayout(gameData.playerTeam, false, null),
				new byte[][] { text(23), text(24), text(25),
						text(26), text(27), text(28), text(29) },
				new int[] { 2, 6, 2, 2, 2, 2, 2 }, new int[] { 24, 20, 20, 24,
						24, 24, 24 }, null, styles);
	}

	public static EntityList initEntities() {
		// Resets the shared entity storage: ten parallel arrays of 150 per-entity values, 100
		// empty slots and a pool vector with capacity 150. Any previous contents are discarded.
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
		// The returned list starts with two front-layer and four back-layer entities.
		EntityList list = new EntityList();
		list.addFrontLayer(new Entity(25, 0));
		list.addFrontLayer(new Entity(1, 1));
		list.addBackLayer(new Entity(1, 2));
		list.addBackLayer(new Entity(1, 3));
		list.addBackLayer(new Entity(1, 4));
		list.addBackLayer(new Entity(1, 5));
		return list;
	}

	public static Envelope createTrack() {
		// Builds the envelope from the first time and level tables and sets one extra point before
		// returning it.
		Envelope envelope = new Envelope(Envelope.times[0], Envelope.levels[0]);
		envelope.setPoint(13F, 32768F);
		return envelope;
	}

	public static Loader createLoader() {
		return new Loader();
	}

	public static Dialog createDialog(int id) {
		// Ids 0 to 7 build a dialog and any other id returns null; every dialog gets the same pair
		// of colour values.
		switch (id) {
		default:
			return null;

		case 0:
			return new Dialog(199, 172, text(5), 177,
					0xb8000810, 0x20000810);

		case 1: {
			// Needs a running match in Tab.game and a ConfigScreen in screen slot 2, which
			// supplies the title.
			GameScreen gameScreen = Tab.game.screen;
			Tab tabs[] = Tab.game.tabs;
			// Splits the two crest images about the dialog's width: with boardWidth 40, halfWidth is
			// 20, so the crests centre at x 45 and x 175.
			int halfWidth = BaseScreen.boardWidth >> 1;
			// With boardHeight 30, nameY is 90 and labelY is 116.
			int nameY = 72 + (BaseScreen.boardHeight >> 1) + 3;
			int leftX = 25 + halfWidth;
			int rightX = 195 - halfWidth;
			int labelY = nameY + 26;
			Dialog dialog = new Dialog(220, 163, ((ConfigScreen) engine.screens[2]).matchTitle, 160,
					0xb8000810, 0x20000810);
			PixelPainter painter = dialog.panels[0].getPainter();
			drawFrame(painter, 98, 71, 24, 3);
			painter.setRegion(0, 0, 220, 163);
			painter.drawImage(gameScreen.backgroundImages[0], leftX, 72, 3);
			painter.drawImage(gameScreen.backgroundImages[1], rightX, 72, 3);
			// The crest images are dropped once drawn, so building this dialog again needs them to
			// be set first.
			gameScreen.backgroundImages = null;
			textRenderer.draw(tabs[0].team.name, leftX, nameY, 17, false,
					painter, 0);
			textRenderer.draw(tabs[1].team.name, rightX, nameY, 17, false,
					painter, 0);
			// Anchor 17 is TOP|HCENTER, so the short-name label is centred at x 110, the middle of
			// the 220-wide dialog.
			smallFont
					.draw(BaseScreen.buildLabel(7, tabs[0].team.shortName), 110,
							labelY, 17, false, painter, 0);
			return dialog;
		}

		case 2:
			return createPlayerDialog(0);

		case 3:
			return createPlayerDialog(1);

		case 4:
			return createTeamDialog(0);

		case 5:
			return createTeamDialog(1);

		case 6: {
			GameScreen gameScreen = Tab.game.screen;
			Tab tabs[] = Tab.game.tabs;
			// With statsWidth 30, halfWidth is 15 and the icons centre at x 53 and x 148.
			int halfWidth = BaseScreen.statsWidth >> 1;
			int leftX = 38 + halfWidth;
			int rightX = 163 - halfWidth;
			int nameY = 60 + (BaseScreen.statsHeight >> 1) + 6;
			Dialog dialog = new Dialog(201, 120, text(10), 160, 0xb8000810, 0x20000810);
			PixelPainter painter = dialog.panels[0].getPainter();
			byte goals[][] = gameScreen.labelBytes;
			// The score is built around the dash: home goals end at x 93 (anchor 24 is TOP|RIGHT),
			// the dash is centred at 100 and away goals start at 107.
			textRenderer.draw(goals[0], 93, 52, 24, true, painter);
			textRenderer.draw(BaseScreen.toBytes("-"), 100, 52, 17, true,
					painter);
			textRenderer.draw(goals[1], 107, 52, 20, true, painter);
			painter.setRegion(0, 0, 201, 120);
			painter.drawImage(gameScreen.icons[0], leftX, 60, 3);
			painter.drawImage(gameScreen.icons[1], rightX, 60, 3);
			textRenderer.draw(tabs[0].team.name, leftX, nameY, 17, false,
					painter, 0);
			textRenderer.draw(tabs[1].team.name, rightX, nameY, 17, false,
					painter, 0);
			return dialog;
		}

		case 7:
			Image image = image(11);
			int w = image.getWidth();
			int h = image.getHeight();
			// Centres the 204 by 218 dialog in the view; with viewW 240, x is 18.
			int x = viewW - 204 >> 1;
			int y = viewH - 218 >> 1;
			// dialogY is the middle of the area below the title strip. With designHeight 320 the
			// strip is 16 + 14 = 30, so dialogY is (218 - 30) / 2 + 30 = 124.
			Game.dialogY = (218 - (16 + (DisplayConfig.designHeight * 45) / 1000) >> 1)
					+ (16 + (DisplayConfig.designHeight * 45) / 1000);
			// The image area is given relative to the dialog: centred horizontally 31 pixels right
			// of the design centre, and vertically on dialogY.
			return new Dialog(
					x,
					y,
					204,
					218,
					text(4),
					156,
					0xb8000810,
					0x20000810,
					DisplayConfig.designWidth / 2 + 31 - (w >> 1) - x,
					Game.dialogY - (h >> 1), w, h);
		}
	}

	/**
	 * Lists the tab's entries down the left column from y 43 and the squad's players at indices 11
	 * to 19 down the right column from y 65, each row 11 pixels apart; the coach line is centred
	 * at the foot.
	 */
	private static Dialog createPlayerDialog(int side) {
		Tab tab = Tab.game.tabs[side];
		Dialog dialog = new Dialog(211, 192, tab.team.name, 144, 0xb8000810, 0x20000810);
		PixelPainter painter = dialog.panels[0].getPainter();
		painter.setRegion(0, 0, 211, 192);
		painter.drawImage(Tab.game.screen.icons[side], 24, 21, 3);
		int y = 43;
		for (int k = 0; k < tab.count; k++) {
			Player2 player = tab.entries[k];
			smallFont.draw(BaseScreen.toBytes("" + player.info.number), 45, y,
					24, false, painter, 0);
			smallFont.draw(player.info.name, 54, y, 20, false, painter);
			y += 11;
		}

		smallFont.draw(text(37), 122, 43, 20, false, painter, 0);
		int benchY = 65;
		// The end is capped at 20, so at most nine players are listed here, and a shorter squad
		// lists only the players it has.
		for (int k = 11, end = Math.min(tab.team.players.length, 20); k < end; k++) {
			LabelSource info = tab.team.players[k];
			smallFont.draw(BaseScreen.toBytes("" + info.number), 133, benchY, 24,
					false, painter);
			smallFont.draw(info.name, 142, benchY, 20, false, painter);
			benchY += 11;
		}

		smallFont.draw(BaseScreen.buildLabel(38, tab.team.coach), 105, 169,
				17, false, painter);
		return dialog;
	}

	/**
	 * Draws a header with crest, name and goals, then the scorer lines, then five stat rows 14
	 * pixels apart; the height grows with the scorer rows.
	 */
	private static Dialog createTeamDialog(int side) {
		GameScreen gameScreen = Tab.game.screen;
		Tab tab = Tab.game.tabs[side];
		SquadStats stats = tab.stats;
		byte goals[] = gameScreen.labelBytes[side];
		byte scorers[][] = gameScreen.queueBytes[side];
		int lines = 0;
		// Three stats items per shown line, at most 10 lines; more than 5 lines are drawn in two
		// columns, so the height grows by ceil(lines/2) rows, for example 7 lines give 4 rows.
		int listed = stats.scorers.size() / 3;
		if (listed <= 10)
			lines = listed;
		else
			lines = 10;
		int rows = lines;
		if (rows > 5)
			rows = lines + 1 >> 1;
		// With 7 lines, and so 4 rows, the dialog is 204 pixels tall.
		int height = 160 + rows * 11;
		Dialog dialog = new Dialog(206, height, text(9), 144, 0xb8000810, 0x20000810);
		PixelPainter painter = dialog.panels[0].getPainter();
		painter.setRegion(0, 0, 206, height);
		painter.drawImage(gameScreen.icons[side], 28, 45, 3);
		textRenderer.draw(tab.team.name, 103, 38, 17, false, painter, 0);
		textRenderer.draw(BaseScreen.buildLabel(39, goals), 40, 61, 20, false,
				painter, 0);
		int y = 75;
		// Without scorer lines the stats start at y 75; with three lines y ends at 68 + 33 + 15 =
		// 116.
		if (lines > 0) {
			y = 68;
			int x = 19;
			if (lines > 5) {
				// two columns, a new row for every even entry
				for (int k = 0; k < lines; k++) {
					if ((k & 1) == 0) {
						y += 11;
						x = 19;
					} else {
						// An odd entry sits 93 pixels to the right, on the row of the entry before
						// it.
						x += 93;
					}
					smallFont.draw(scorers[k], x, y, 20, false,
							painter, 0);
				}

			} else {
				for (int k = 0; k < lines; k++) {
					y += 11;
					smallFont.draw(scorers[k], 54, y, 20, false,
							painter, 0);
				}

			}
			y += 15;
		}
		textRenderer.draw(
				BaseScreen.buildLabel(43, BaseScreen.toBytes(""
						+ stats.wins)), 40, y, 20, false, painter,
				0);
		textRenderer.draw(
				BaseScreen.buildLabel(40, BaseScreen.toBytes(""
						+ stats.draws)), 40, y += 14, 20, false,
				painter, 0);
		textRenderer.draw(
				BaseScreen.buildLabel(44, BaseScreen.toBytes(""
						+ stats.losses)), 40, y += 14, 20, false,
				painter, 0);
		textRenderer.draw(
				BaseScreen.buildLabel(41, BaseScreen.toBytes(""
						+ stats.points)), 40, y += 14, 20, false,
				painter, 0);
		// This row shows goalsFor plus goalsAgainst; y is not advanced because it is the last
		// row.
		textRenderer.draw(
				BaseScreen.buildLabel(42, BaseScreen.toBytes(""
						+ (stats.goalsFor + stats.goalsAgainst))),
				40, y + 14, 20, false, painter, 0);
		return dialog;
	}

	/**
	 * Returns page content as a flat short sequence for pages 0 to 5; any other page returns null.
	 */
	public static short[] helpText(int page) {
		switch (page) {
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
	 * Does nothing before the engine exists. When the design width matches the canvas the game is
	 * shown; otherwise errorLines gets the message, plus a landscape hint when the design is wider
	 * than tall, and the warning screen is shown.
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
	 * Setting keepImages first makes the releaseImages call do nothing and lets loadImage keep
	 * every image. The cache is built only when none exists, reading one image per player index;
	 * an existing array is left as it is.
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

	/**
	 * Drops the whole cache only while keepImages is false.
	 */
	public static void releaseImages() {
		if (!keepImages) {
			cachedImages = null;
			System.gc();
		}
	}

	/**
	 * Reads f<i>.png the first time an index is requested. When keepImages is false, the image
	 * last returned is dropped first so only one stays in memory. A failed read leaves the slot
	 * null, and currentImageIndex always moves to i.
	 */
	private static Image loadImage(int i) {
		if (cachedImages[i] == null) {
			int last = currentImageIndex;
			if (!keepImages) {
				cachedImages[last] = null;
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
	 * target must be either a Graphics or a PixelPainter; anything else throws ClassCastException.
	 * Drawing is clipped to the image bounds.
	 */
	public static void drawImageTo(int id, int x, int y, Object target) {
		Image image = loadImage(id);
		int w = image.getWidth();
		int h = image.getHeight();
		if (target instanceof Graphics) {
			Graphics g = (Graphics) target;
			// The clip is set to the image's own rectangle and is left that way for the caller.
			g.setClip(x, y, w, h);
			g.drawImage(image, x, y, 20);
		} else {
			PixelPainter painter = (PixelPainter) target;
			painter.setRegion(x, y, w, h);
			painter.drawImage(image, x, y, 20);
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
			// ORs 0xff into the top byte of the colour for the painter; the Graphics path passes
			// the plain palette value.
			p.color = 0xff000000 | palette[2];
			p.fillRect(x, y, w, h);
		}
	}

	/**
	 * Draws into the shared back buffer 7 pixels in from the panel corner; loadBackground must
	 * have run so that backGraphics exists.
	 */
	public final void drawImageAtOrigin(int id) {
		drawImageTo(id, originX + 7, posY + 7, backGraphics);
	}
}
