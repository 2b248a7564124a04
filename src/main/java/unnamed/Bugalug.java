/*
 * Drives the game as a state machine over the stack kept by AGE_App. onPaint, onTick and
 * onKeyPressed each switch on the top state, and onTransition builds the menu, dialog or timer for
 * a state as it becomes current. While load progress is under 100, painting shows only a progress
 * bar. onLoaded then starts timed screens 4 and 3, which lead to the main menu in state 1. Menus
 * share one ChoiceItem and dialogs share one TextBlock, both laid out in the box computed by
 * onInit, and focusIndex carries a menu position from onLeave to the next menu built.
 */
package unnamed;

import age.AGE_App;

/*
 * Game application: sets up the screen and handles painting, ticks and keys for each game state.
 */
public class Bugalug extends AGE_App {
	/**
	 * replaceTop(0) runs before logic exists. State 0 has no case in onLeave or onTransition, so
	 * nothing uses logic yet.
	 */
	public final void onInit() {
		focusIndex = 0;
		screen.setFullScreenMode(true);
		screen.setSoftkeysVisible(true);
		graphics.setClipEnabled(false);
		map = new StageData(screen);
		screen.startLoading(map, 0);
		replaceTop(0);
		logic = new PuzzleGame(map, graphics, this, screen);

		// A sprite 0 with a width means loadFont can build font 3 from the stage data and texts 0
		// and 1; otherwise font 0 is used.
		if (map.getSpriteWidth(0) > 0) {
			graphics.loadFont(3, map.getText(0), map.getText(1), 0, map);
			fontId = 3;
		} else {
			fontId = 0;
		}

		textBlock = new TextBlock(graphics);
		textBlock.bgColor = colorWhite;
		textBlock.textColor = colorWhite;
		textBlock.fontId = fontId;
		// The box keeps 10 pixels around it plus a title row above. With a 176 by 200 game area
		// and a 12-pixel font it sits at (10, 27) and is 156 wide and 163 tall.
		boxX = 10;
		boxY = 10 + graphics.getFontHeight(fontId) + 5;
		boxWidth = screen.getScreenWidth() - 20;
		boxHeight = screen.getGameHeight() - 20 - 5 - graphics.getFontHeight(fontId);
		textBlock.setBounds(boxX, boxY, boxWidth, boxHeight);
	}

	public final boolean isFireKey(int keyCode) {
		return keyCode == 13 || keyCode == 5;
	}

	/**
	 * Sound plays only while musicOn is set; index is turned into a sound id through map.
	 */
	public final void playSound(int index, int duration) {
		if (logic.musicOn)
			screen.playSound(map.getSoundId(index), duration);
	}

	/**
	 * An image index that map rejects becomes -1, so drawDialog draws no sprite for it.
	 */
	public final void showDialog(String title, String body, int imageIndex) {
		dialogTitle = title;
		textBlock.setText(body);
		textBlock.resetScroll();

		if (imageIndex != -1 && !map.isImageLoaded(imageIndex)) {
			imageIndex = -1;
		}

		dialogImage = imageIndex;
		screen.setSoftkeys("", map.getText(6));
	}

	public final void drawDialog(int layout) {
		if (dialogImage != -1 && map.isImageLoaded(dialogImage)) {
			int spriteX = 0;
			int spriteY = 0;

			switch (layout) {
			case 0:
				// The shift applies to the difference, which centres the sprite: a 176-wide screen
				// and a 40-wide sprite give x 68. Every layout keeps the sprite 6 pixels above the
				// bottom, and layout 2 also keeps it 6 pixels from the right.
				spriteX = screen.getScreenWidth() - map.getSpriteWidth(dialogImage) >> 1;
				spriteY = screen.getGameHeight() - map.getSpriteHeight(dialogImage) - 6;
				break;

			case 1:
				spriteX = screen.getScreenWidth() - map.getSpriteWidth(dialogImage) >> 1;
				spriteY = screen.getGameHeight() - map.getSpriteHeight(dialogImage) - 6;
				break;

			case 2:
				spriteX = screen.getScreenWidth() - map.getSpriteWidth(dialogImage) - 6;
				spriteY = screen.getGameHeight() - map.getSpriteHeight(dialogImage) - 6;
			}

			graphics.drawSprite(map, dialogImage, 0, spriteX, spriteY);
		}

		// The title sits 5 pixels above the box, matching the gap onInit left, and the blue frame
		// reaches 2 pixels past each side of the box before the text is painted over it.
		graphics.drawString(fontId, dialogTitle, textBlock.x, textBlock.y - graphics.getFontHeight(fontId) - 5, 0);
		graphics.setColor(colorBlue);
		graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
		textBlock.paint();
	}

	private void drawProgress(int percent) {
		int barHeight = 7 + graphics.getFontHeight(fontId);
		int barY = screen.getGameHeight() - barHeight;
		// The bar is as wide as text 16 plus 4 pixels and sits on the bottom edge. The yellow fill
		// scales with percent, so a 63-wide bar at 50 percent fills 30 of its 60 pixels.
		int barWidth = graphics.getStringWidth(fontId, map.getText(16)) + 4;
		graphics.setColor(colorIndigo);
		graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
		graphics.drawBevelBox(0, barY, barWidth, barHeight, 16711680, false);
		graphics.setColor(255);
		graphics.fillRect(1, barY + graphics.getFontHeight(fontId) + 2, barWidth - 3, 3);
		graphics.setColor(16776960);
		graphics.fillRect(1, barY + graphics.getFontHeight(fontId) + 2, (barWidth - 3) * percent / 100, 3);
		graphics.setColor(0);
		graphics.drawString(1, map.getText(16), 2, barY + 1, 0);
	}

	public final void onPaint() {
		// Until loading reaches 100 only the progress bar is drawn, whatever the top state.
		if (screen.getLoadProgress() < 100) {
			drawProgress(screen.getLoadProgress());
			return;
		}

		switch (peekStack(0)) {
		case 1:
		case 7:
		case 9:
		case 10:
		case 13:
		case 14:
			graphics.setColor(colorIndigo);
			graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
			graphics.setColor(colorBlue);
			graphics.fillRect(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
			graphics.drawString(fontId, menuTitle, 5, 5, 0);
			menu.drawContents();
			break;

		case 2:
			logic.draw();
			break;

		case 3:
			graphics.setColor(colorBrown);
			graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
			graphics.drawSpriteCentered(map, 1, 0);
			break;

		case 4:
			graphics.setColor(colorPlum);
			graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
			graphics.drawSpriteCentered(map, 4, 0);
			break;

		case 5:
		case 6:
			graphics.setColor(colorIndigo);
			graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
			drawDialog(1);
			break;

		case 8:
			logic.drawBestTimes();
			break;

		default:
			break;
		}
	}

	public final void onTick(int elapsedTime) {
		switch (peekStack(0)) {
		case 1:
			break;

		case 2:
			logic.update(elapsedTime);
			break;

		case 3:
			// Timed screens 4 and 3 count the 2500 set by onTransition down by elapsedTime. At 100
			// per tick that is 25 ticks, after which 4 gives way to 3 and 3 to state 1.
			if (timer > 0) {
				timer -= elapsedTime;
			}
			if (timer <= 0) {
				replaceTop(1);
			}
			break;

		case 4:
			if (timer > 0) {
				timer -= elapsedTime;
			}
			if (timer <= 0) {
				replaceTop(3);
			}
			break;

		case 8:
			break;
		}
	}

	/**
	 * focusIndex, set by onLeave when a state is left, picks the focused item. Clearing it
	 * makes that choice apply only once.
	 */
	public final void showMainMenu() {
		menu.init(map, 6, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);
		menu.addTextItem(7, 1073741838);
		menu.addTextItem(8, 1073741829);
		menu.addTextItem(13, 1073741830);
		menu.addTextItem(23, 1073741832);
		menu.addTextItem(9, 1073741831);
		menu.addTextItem(10, 1073741833);
		menu.moveTo(focusIndex);
		focusIndex = 0;
		menuTitle = map.getText(2);
		screen.setSoftkeys("", map.getText(6));
	}

	public final void showOptionsMenu() {
		int itemCount = 2;
		// The music toggle appears only when sound 4 exists. It shows text 14 while music is on
		// and 15 while it is off, and onKeyPressed flips musicOn on those ids.
		boolean hasMusic = map.getSoundId(4) != -1;

		if (hasMusic) {
			++itemCount;
		}

		menu.init(map, itemCount, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);

		if (hasMusic) {
			if (logic.musicOn) {
				menu.addTextItem(14, -1);
			} else {
				menu.addTextItem(15, -1);
			}
		}

		menu.addTextItem(5, 1073741834);
		menu.addTextItem(24, 268435456);
		menuTitle = map.getText(9);
		screen.setSoftkeys("", map.getText(6));
		menu.moveTo(focusIndex);
		focusIndex = 0;
	}

	public final void showResetConfirm() {
		menu.init(map, 2, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);
		menu.addTextItem(19, 268435456);
		menu.addTextItem(18, -1);
		menuTitle = map.getText(17);
		screen.setSoftkeys("", map.getText(6));
	}

	public final void showExitConfirm() {
		menu.init(map, 2, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);
		menu.addTextItem(19, 268435456);
		menu.addTextItem(18, -1);
		menuTitle = map.getText(17);
		screen.setSoftkeys("", map.getText(6));
	}

	public final void showLevelList() {
		menu.init(map, 8, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);
		menu.addTextItem(28, -1);
		menu.addTextItem(29, -1);
		menu.addTextItem(30, -1);
		menu.addTextItem(31, -1);
		menu.addTextItem(32, -1);
		menu.addTextItem(33, -1);
		menu.addTextItem(34, -1);
		menu.addTextItem(24, 268435456);
		menuTitle = map.getText(35);
		screen.setSoftkeys("", map.getText(6));
	}

	public final void showPauseMenu() {
		int itemCount = 2;
		boolean hasMusic = map.getSoundId(4) != -1;

		if (hasMusic) {
			++itemCount;
		}

		menu.init(map, itemCount, fontId, boxX, boxY, boxWidth, boxHeight, graphics, screen, this, false);
		menu.addTextItem(27, 268435456);

		if (hasMusic) {
			if (logic.musicOn) {
				menu.addTextItem(14, -1);
			} else {
				menu.addTextItem(15, -1);
			}
		}

		menu.addTextItem(24, -1);
		menuTitle = map.getText(9);
		screen.setSoftkeys("", map.getText(6));
		menu.moveTo(focusIndex);
		focusIndex = 0;
	}

	public final void onTransition(int newState, int oldState) {
		graphics.mergeClipRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());

		switch (newState) {
		case 1:
			showMainMenu();
			break;

		case 2:
			break;

		case 3:
			timer = 2500;
			break;

		case 4:
			// Preferences are loaded on entering state 4, which onLoaded makes the first state
			// after loading.
			logic.loadPrefs();
			timer = 2500;
			break;

		case 5:
			showDialog(map.getText(8), map.getText(25), -1);
			break;

		case 6:
			showDialog(map.getText(13), map.getText(26), -1);
			break;

		case 7:
			showOptionsMenu();
			break;

		case 8:
			// Only a visit from state 1 sends the focus back to its item; onLeave(8) uses it up.
			if (oldState == 1) {
				fromMainMenu = true;
			} else {
				fromMainMenu = false;
			}
			break;

		case 9:
			showExitConfirm();
			break;

		case 10:
			showResetConfirm();
			break;

		case 13:
			showPauseMenu();
			break;

		case 14:
			showLevelList();
		}
	}

	/**
	 * Key 14 backs out: it exits from the main menu, pops one level from states 9, 10 and 13, and
	 * returns to state 1 from 5, 6, 7, 8 and 14. In the game it pushes the pause menu, state 13,
	 * instead.
	 */
	public final void onKeyPressed(int keyCode) {
		switch (peekStack(0)) {
		// Any key skips the time left on a timed screen.
		case 3:
			replaceTop(1);
			break;
		case 4:
			replaceTop(3);
			break;
		case 5:
		case 6:
			if (isFireKey(keyCode)) {
				popTo(1);
			} else if (keyCode == 14) {
				popTo(1);
			} else {
				textBlock.handleKey(keyCode);
			}
			break;
		case 1:
			if (keyCode == 14) {
				exit();
			} else {
				menu.handleKey(keyCode);
			}
			break;
		case 7:
			if (keyCode == 14) {
				popTo(1);
			} else {
				int selected = menu.handleKey(keyCode);
				switch (selected) {
				// Rebuilding the menu swaps the toggle's label before the preference is saved.
				case 14:
					logic.musicOn = false;
					showOptionsMenu();
					logic.savePrefs();
					break;
				case 15:
					logic.musicOn = true;
					showOptionsMenu();
					logic.savePrefs();
					break;
				}
			}
			break;
		case 13:
			if (keyCode == 14) {
				popState();
			} else {
				int selected = menu.handleKey(keyCode);
				switch (selected) {
				case 14:
					logic.musicOn = false;
					// Position 1 is the music item in the pause menu, right after item 27, so the
					// rebuilt menu keeps it focused.
					focusIndex = 1;
					showPauseMenu();
					logic.savePrefs();
					break;
				case 15:
					logic.musicOn = true;
					focusIndex = 1;
					showPauseMenu();
					logic.savePrefs();
					break;
				// Item 24 leaves the game: popTo passes the pause state and then the game state to
				// onLeave before the main menu is rebuilt.
				case 24:
					popTo(1);
					break;
				}
			}
			break;
		case 9:
			if (keyCode == 14) {
				popState();
			} else {
				int selected = menu.handleKey(keyCode);
				switch (selected) {
				case 18:
					exit();
					break;
				}
			}
			break;
		case 10:
			if (keyCode == 14) {
				popState();
			} else {
				int selected = menu.handleKey(keyCode);
				switch (selected) {
				case 18:
					// Confirming clears and saves the best times, then pops back; onLeave(10) sets
					// focusIndex 1 for the menu built next.
					logic.clearBestTimes();
					logic.savePrefs();
					popState();
					break;
				}
			}
			break;
		case 8:
			if (isFireKey(keyCode)) {
				popTo(1);
			} else if (keyCode == 14) {
				popTo(1);
			}
			break;
		case 2:
			if (keyCode == 14) {
				pushState(13);
			} else {
				logic.onKey(keyCode);
			}
			break;
		case 14:
			if (keyCode == 14) {
				popTo(1);
				return;
			}

			int choice = menu.handleKey(keyCode);

			switch (choice) {
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:

				// Items 28 to 34 start levels 0 to 6. A failure to start is printed, and state 2
				// is pushed over the level list anyway.
				try {
					logic.startLevel(choice - 28);
				}

				catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception ");
				}

				pushState(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each value is an item position for the next menu that calls moveTo. After states 5, 6, 8, 7
	 * and 9 it picks main menu entries 1 to 5, which are the ones with texts 8, 13, 23, 9 and 10.
	 * Leaving 8 sets it only when fromMainMenu is set.
	 */
	public final void onLeave(int state) {
		switch (state) {
		case 5:
			focusIndex = 1;
			break;
		case 6:
			focusIndex = 2;
			break;
		case 9:
			focusIndex = 5;
			break;
		case 10:
			focusIndex = 1;
			break;
		case 7:
			focusIndex = 4;
			break;
		case 8:
			if (fromMainMenu) {
				focusIndex = 3;
				fromMainMenu = false;
			}
			break;
		}
	}

	/**
	 * Any finished load replaces the top state, even the game, with state 4. That state reloads
	 * preferences and then runs the timed screens back to state 1.
	 */
	public final void onLoaded(int slot) {
		replaceTop(4);
	}

	public static final int colorPlum = ScreenPainter.rgb(1, 0, 102);
	public static final int colorBrown = ScreenPainter.rgb(93, 43, 6);
	public static final int colorIndigo = ScreenPainter.rgb(1, 0, 102);
	public static final int colorBlue = ScreenPainter.rgb(30, 85, 238);
	public static final int colorWhite = ScreenPainter.rgb(255, 255, 255);
	public StageData map;
	public PuzzleGame logic;
	public TextBlock textBlock;
	public ChoiceItem menu = new ChoiceItem();
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int fontId;
	/**
	 * Time left on a timed screen; onTransition sets it to 2500.
	 */
	public int timer;
	public int dialogImage;
	public int focusIndex;
	public boolean fromMainMenu;
	public String dialogTitle;
	public String menuTitle;
}
