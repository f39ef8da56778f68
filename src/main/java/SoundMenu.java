/*
 * Asks whether sound should be on. resume measures the fonts and lays out a title and two centred
 * rows, and update flips the highlighted row on left or right and moves to screen currentId + 1 on
 * fire or either soft key. pause stores the choice in the ConfigScreen and brings the sound
 * manager in line with it, and refresh draws only on a full repaint.
 */
import javax.microedition.lcdui.Font;

public final class SoundMenu extends BaseScreen {

	public final void resume() {
		super.resume();
		// The box fits the wider of the two answers plus 12 pixels, and each row has 3 pixels of
		// padding above and below the text.
		boxWidth = Math.max(fonts[1].stringWidth(labels[1]),
				fonts[1].stringWidth(labels[2]))
				+ 12;
		rowHeight = 3 + fonts[1].getHeight() + 3;
		boxX = DisplayConfig.designWidth / 2 - (boxWidth >> 1);
		// With title height 16 and row font height 14, rowHeight is 20 and the block is 63 tall;
		// for designHeight 320, the rows start at y 129, 152 and 172.
		int height = fonts[0].getHeight() + 7 + rowHeight + rowHeight;
		rowY[0] = DisplayConfig.designHeight / 2 - (height >> 1);
		rowY[1] = rowY[0] + fonts[0].getHeight() + 7;
		rowY[2] = rowY[1] + rowHeight;
		engine.repaintNeeded = true;
	}

	public final void pause() {
		super.pause();
		engine.screens[0] = null;
		((ConfigScreen) engine.screens[2]).soundSetting = selected;
		// selected 0 means the first answer; the manager is toggled only when its enabled state
		// differs from that choice.
		if (DisplayConfig.soundManager != null && (selected == 0) != DisplayConfig.soundManager.enabled)
			DisplayConfig.soundManager.toggleEnabled();
		System.gc();
	}

	public final void update() {
		if (DisplayConfig.fireAction || DisplayConfig.rightSoftPressed || DisplayConfig.leftSoftPressed) {
			DisplayConfig.leftSoftPressed = false;
			DisplayConfig.rightSoftPressed = false;
			DisplayConfig.fireAction = false;
			// All three key flags are cleared before leaving so the next screen does not see the
			// same press.
			engine.setScreen(currentId + 1);
			return;
		}
		if (DisplayConfig.leftHeld || DisplayConfig.rightHeld) {
			DisplayConfig.rightHeld = false;
			DisplayConfig.leftHeld = false;
			// XOR flips the selection between 0 and 1.
			selected ^= 1;
			engine.repaintNeeded = true;
		}
	}

	public final void refresh(boolean full) {
		if (full) {
			resetClip(graphics);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, DisplayConfig.designWidth, DisplayConfig.designHeight);
			graphics.setFont(fonts[0]);
			graphics.setColor(0);
			graphics.drawString(labels[0], DisplayConfig.designWidth / 2, rowY[0], 17);
			graphics.setFont(fonts[1]);
			for (int i = 1; i <= 2; i++) {
				// Only the selected row is filled with its colour and outlined; the text is drawn
				// 3 pixels down to match the row padding.
				if (i - 1 == selected) {
					graphics.setColor(rowColors[i - 1]);
					graphics.fillRect(boxX, rowY[i], boxWidth, rowHeight);
					graphics.setColor(0);
					// drawRect covers one pixel more than its width and height, hence the - 1.
					graphics.drawRect(boxX, rowY[i], boxWidth - 1,
							rowHeight - 1);
				}
				graphics.drawString(labels[i], DisplayConfig.designWidth / 2, rowY[i] + 3, 17);
			}

		}
	}

	public final void handleElement(Component component, int value) {
	}

	private String labels[] = { "Sound on?", "Yes", "No" };
	private Font fonts[] = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	private int rowY[] = new int[3];
	private int rowColors[] = { 0xD0F8DE, 0xF9E1CD };
	private int boxX;
	private int boxWidth;
	private int rowHeight;
	/**
	 * 0 highlights the first answer, 1 the second.
	 */
	private int selected = 0;
}
