/*
 * Runs the front-end menus as a mode state machine. open picks the starting mode, update advances
 * timers, animations and the loader, handleInput turns key presses into mode changes, and paint
 * draws whatever the current mode shows. changeMode performs each transition: it resets flags and
 * soft keys, then sets up the new mode. enter instead defers a transition until the controller's
 * fade-out ends, and handleInput then applies it. Loading runs on a worker thread that update
 * re-arms once per frame through worker_state, and the new-game path runs from slot choice through
 * appearance, life goal, traits and name to a confirmed start that hands control to the game
 * screen.
 */
package unnamed;

public final class MainMenu extends MenuScreen implements Runnable
{
	/**
	 * Current mode, one of the MODE_ constants; paint, handleInput and update all switch on it,
	 * and only changeMode assigns it.
	 */
	public int mode = 0;

	private static final int MODE_LOADING = 1;

	private static final int MODE_PLAY = 2;

	private static final int MODE_EXIT = 3;

	private static final int MODE_LANGUAGE = 4;

	private static final int MODE_SOUND_PROMPT = 5;

	private static final int MODE_INTRO = 6;

	private static final int MODE_MAIN_MENU = 7;

	private static final int MODE_HELP = 8;

	private static final int MODE_MORE_GAMES = 9;

	private static final int MODE_CREATE_SIM = 10;

	private static final int MODE_LIFE_GOAL = 11;

	private static final int MODE_TRAITS = 12;

	private static final int MODE_NAME = 13;

	private static final int MODE_CHOOSE_GAME = 14;

	private static final int MODE_DELETE_GAME = 15;

	private static final int MODE_CONFIRM_DELETE = 16;

	private static final int MODE_CONFIRM_LEAVE = 17;

	private static final int MODE_CONFIRM_START = 18;

	private static final int MODE_CONFIRM_EXIT = 19;

	/**
	 * Mode waiting for the fade-out to finish, set by enter and applied by handleInput; 0 means
	 * nothing is pending.
	 */
	private int nextState = 0;

	/**
	 * Screen id and parameter handed to game.setPending when MODE_PLAY is entered; startGame sets
	 * them to 2 and -1.
	 */
	private int nextScreen = 0;

	private int nextScreenParam = -1;

	/**
	 * Mode the loader switches to at its last step; open sets it to the requested mode, or to
	 * MODE_INTRO when the language or sound prompt runs before loading.
	 */
	private int startMode;

	/**
	 * Main menu row list filled by buildMainMenu; paintMainMenu reads the item count at index 0,
	 * the selected row at index 2 and the item text ids from index 5 on.
	 */
	private short[] stats;

	/* loading mode states */
	private int loadStep;

	/**
	 * Loader thread; null until the first loading update creates it, and cleared again each time
	 * MODE_LOADING is entered.
	 */
	private Thread worker;

	/**
	 * Handshake with the worker: 0 lets it run one load step, 1 means a step is claimed or done
	 * and waits to be re-armed by update, and 2 means loading has finished and run exits.
	 */
	private int worker_state;

	/**
	 * Row list for the language picker, laid out like stats; index 2 holds the highlighted
	 * language and is passed to setLanguage on confirm.
	 */
	private short[] languageRows;

	/**
	 * Display text per language, indexed like the rows appended in open.
	 */
	private TextBuffer[] languageNames;

	/* intro mode states */
	private int groupIndex;

	/**
	 * Milliseconds spent in the current intro step; reset by setIntroStep.
	 */
	private int timer;

	/**
	 * Length in milliseconds of the current intro step; 0 means update never advances the step by
	 * time.
	 */
	private int duration;

	/* end intro mode states */
	private Button focusFrame;

	/**
	 * Sprite drawn over the character at focusFrame's anchor; its frame comes from quest option 2.
	 */
	private int overlaySprite;

	/**
	 * Text ids of the create-a-sim rows in display order, indexed by cursorRow. Row 742 cycles
	 * whole presets, 750 and 753 switch rows 751 and 754 on and off, and row 748 follows
	 * centerEnabled.
	 */
	private static final short menuIds[] = {742, 743, 745, 746, 747, 748, 749, 750, 751, 752, 753, 754, 755};

	/**
	 * Palette source and target arrays filled by fillPalette in refreshPreview; the same two
	 * arrays are reused on every refresh.
	 */
	private int[] bufferA = new int[32];

	private int[] bufferB = new int[32];

	/* create-a-sim mode states */
	private Button upArrow;

	/**
	 * Down arrow button; update restarts its idle animation whenever a press animation ends.
	 */
	private Button downArrow;

	/**
	 * Quest option index written by selectValue for the current row, or -1 for rows without one
	 * (742, 750 and 753).
	 */
	private int actionIndex;

	/**
	 * Entry selected in the current row's horizontal strip; for rows 750 and 753, 0 means on and 1
	 * means off.
	 */
	private int slotIndex;

	/**
	 * Index into menuIds of the highlighted create-a-sim row.
	 */
	private int cursorRow;

	/**
	 * Vertical scroll of the row list in 16.16 fixed point, easing toward scrollTargetY in update.
	 */
	private int scrollPosY;

	private int scrollTargetY;

	/**
	 * Colour set shown in the strip, or -1 when the strip shows the frames of a sprite instead.
	 */
	private int colorSetIndex;

	/**
	 * Horizontal scroll of the value strip in 16.16 fixed point, easing toward scrollTargetX.
	 */
	private int scrollPosX;

	private int scrollTargetX;

	/**
	 * Frame sprite around the value strip; paintCustomize draws no strip while it is 234.
	 */
	private int headerSprite;

	/**
	 * Sprite used for the selected strip entry; idleIconId is used for the others, each drawn with
	 * the entry's index as its frame.
	 */
	private int iconId;

	private int idleIconId;

	/**
	 * Whether rows 751, 754 and 748 can be chosen; pushCursor skips those rows and paintCustomize
	 * draws them greyed while the flag is false.
	 */
	private boolean leftEnabled;

	private boolean rightEnabled;

	private boolean centerEnabled;

	/**
	 * Inclusive range of entries in the current strip; 751 and 754 start at 1 and all other rows
	 * start at 0.
	 */
	private int minIndex;

	private int maxIndex;

	/**
	 * Colour indices painted top to bottom as equal bands inside the row scroll bar.
	 */
	private static final int[] scrollBarShades = {63, 39, 32, 31, 30, 31, 32, 39, 63};

	/**
	 * Band colours for the upper and lower parts of paintBackdrop.
	 */
	private static final int[] topGradient = {4, 89, 90, 91, 109, 111, 106, 113, 104, 110, 108, 98, 107, 99, 105};

	private static final int[] bottomGradient = {72, 71, 70, 75, 74, 79, 76, 77, 80};

	/**
	 * Caret position in the name, from 0 up to the name length, and never above 8.
	 */
	private int highlightIndex;

	/**
	 * Milliseconds spent in name entry; paintNameEntry blinks the caret from it.
	 */
	private int blinkTimer;

	/**
	 * True while the choose-game cursor sits on the delete row, which is index 3, past the three
	 * slots.
	 */
	private boolean deleteItemSelected;

	static
	{
		char keyboard_patterns[][] = {{'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, {'0'}};
	}

	/**
	 * Sets the controller's fade colour and creates the three animated buttons.
	 */
	public MainMenu(GameController game)
	{
		super(game);
		game.setFadeColor();
		upArrow = new Button();
		downArrow = new Button();
		focusFrame = new Button();
		// focusFrame plays the character animation and loops, while the arrows play once and are
		// restarted by update.
		focusFrame.enableLoop();
	}

	/**
	 * Prepares the menu for display; loader -1 asks for the main menu, and any other value names
	 * the mode to reach.
	 */
	public final void open(int loader)
	{
		reset();
		game.resetRowSelection();

		// The language list is built only on the first open and kept afterwards. Its five extra
		// shorts hold the row header that setRowHeader writes before the appended language
		// indices.
		if (languageRows == null)
		{
			int languageCount = game.getLanguageCount();
			short spriteIds[] = new short[languageCount + 5];
			languageRows = spriteIds;
			GameController.setRowHeader(spriteIds, 3, game.getRowHeight());
			TextBuffer languageNames[] = new TextBuffer[languageCount + 1];
			this.languageNames = languageNames;

			for (int i = 0; i < languageCount; i++)
			{
				GameController.appendRowValue(spriteIds, i);
				languageNames[i] = Assets.getText(i, 0, null);
			}

			int language = game.getLanguage();

			// -1 means no language is stored yet; otherwise the stored one becomes the highlighted
			// row.
			if (language != -1)
			{
				spriteIds[2] = (short) language;
			}
		}

		// Language and sound prompts run before loading, and loading then ends in the intro.
		// Example: open(4) shows the language list with startMode 6, while open(-1) goes to
		// MODE_LOADING and then to the main menu.
		int targetMode = loader == -1 ? MODE_MAIN_MENU : loader;
		startMode = targetMode;

		if (targetMode != MODE_LANGUAGE && targetMode != MODE_SOUND_PROMPT)
		{
			changeMode(MODE_LOADING);
		}
		else
		{
			startMode = MODE_INTRO;
			changeMode(targetMode);
		}

		// Set after changeMode so the next worker begins at its first load step.
		loadStep = 0;
	}

	/**
	 * Worker body: it runs at most one load step each time update sets worker_state back to 0, and
	 * stops once the last step sets it to 2.
	 */
	public final void run()
	{
		while (worker_state != 2)
		{
			// A step is pending or done, so wait up to a second and check again rather than spin.
			if (worker_state != 0)
			{
				try
				{
					synchronized (this)
					{
						wait(1000L);
					}
				}
				catch (InterruptedException e)
				{
				}

				continue;
			}

			// Claims the step before running it; update's next reset to 0 then allows exactly one
			// more step.
			worker_state = 1;

			// While the controller fades no step runs, but the claim stands until update re-arms
			// it.
			if (!game.isFading())
			{
				switch (loadStep)
				{
					// Step 0 builds the main menu rows, prepares the input queue and loads asset
					// group 2 if needed.
					case 0:
						stats = new short[15];
						buildMainMenu(-1);
						GameController.getInputQueue().prepare(10);

						if (!Assets.isLoaded(2))
						{
							Assets.load(2);
						}

						loadStep++;
						game.resetImageLoad();

						break;

					// Step 1 repeats each pass until image set 4 reports loaded.
					case 1:
						if (game.isImageLoaded(4))
						{
							loadStep++;
						}

						break;

					// Last step: switch to startMode, then mark completion under the lock so
					// update stops re-arming the worker.
					case 2:
						changeMode(startMode);

						synchronized (this)
						{
							worker_state = 2;
						}

						Startup.onLoaded();

						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Undoes the loading work: frees image set 4, resets the screen, releases the input queue and
	 * unloads asset group 2 if present.
	 */
	public final void close()
	{
		game.releaseImages(4, 768, -1);
		game.resetScreen();
		GameController.getInputQueue().release();

		if (Assets.isLoaded(2))
		{
			Assets.unload();
		}

		GameController.yieldAndGc();
	}

	/**
	 * A controller menu state other than -1 overrides the modes: state 5 draws the language list
	 * and any other state draws the controller's menu over the background.
	 */
	public final void paint(MediaHost g)
	{
		int nextDialogState = game.getMenuState();

		if (nextDialogState != -1)
		{
			if (nextDialogState == 5)
			{
				if (mode == MODE_LANGUAGE)
				{
					fillScreen(g, 46);
				}
				else
				{
					paintBackground(g);
				}

				paintStartList(g);

				return;
			}

			paintBackground(g);
			game.renderMenu(g);
			game.paintHud(g);

			return;
		}

		switch (mode)
		{
			case MODE_LOADING:
				game.renderLoading(g);

				return;

			case MODE_LANGUAGE:
				fillScreen(g, 46);
				paintStartList(g);

				return;

			case MODE_SOUND_PROMPT:
				fillScreen(g, 46);
				paintDialog(g);
				game.paintHud(g);

				return;

			case MODE_INTRO:
			{
				// Intro steps are drawn cumulatively, so each later step keeps the layers added by
				// earlier ones.
				switch (groupIndex)
				{
					case 0:
						// Step 0 stays black for 500 ms, then the logo fades; paintFade gets
						// remaining time over fade length, e.g. duration 1100 at timer 800 gives
						// 300 of 600.
						if (timer > 500)
						{
							paintLogo(g);
							paintFade(g, duration - 500 - (timer - 500), duration - 500);

							return;
						}

						fillScreen(g, 0);

						return;

					case 1:
						paintLogo(g);

						return;

					case 2:
						paintLogo(g);
						paintFade(g, timer, duration);

						return;

					case 3:
						fillScreen(g, 0);

						return;

					case 4:
					{
						// Step 4 ramps each channel linearly from black toward 169, 178, 225; at
						// 300 of 600 ms the colour is 84, 89, 112.
						g.setColor(0xFF000000 | timer * 169 / duration << 16 | timer * 178 / duration << 8 | timer * 225 / duration);
						g.fillRect(0, 0, game.canvas.getWidth(), game.canvas.getHeight());

						return;
					}

					case 5:
						fillScreen(g, 60);

						return;

					case 6:
						fillScreen(g, 60);
						paintTitle(g);

						return;

					case 7:
					case 8:
					case 9:
					case 10:
						fillScreen(g, 60);
						paintTitle(g);

						return;

					case 11:
					case 12:
						paintTitle(g);

						return;

					case 13:
						paintTitle(g);
						paintMainMenu(g);

						return;

					case 14:
					case 15:
						paintBackground(g);
						paintMainMenu(g);

						break;

					default:
						break;
				}

				return;
			}

			case MODE_MAIN_MENU:
				paintBackground(g);
				paintMainMenu(g);

				return;

			case MODE_HELP:
				paintHelp(g);
				game.paintHud(g);

				return;

			case MODE_MORE_GAMES:
				// The layered animation is painted only while it plays; update returns to the main
				// menu once it stops.
				if (game.layerRenderer.isPlaying())
				{
					game.layerRenderer.paint(g);

					return;
				}

				break;

			case MODE_CREATE_SIM:
				paintCustomize(g);

				return;

			case MODE_LIFE_GOAL:
				paintListScreen(g, 19);
				paintCharacter(g, game.canvas.getWidth(), game.canvas.getHeight() - 15, true);
				game.paintHud(g);

				return;

			case MODE_TRAITS:
				paintListScreen(g, 20);
				paintCharacter(g, game.canvas.getWidth(), game.canvas.getHeight() - 15, true);
				game.paintHud(g);

				return;

			case MODE_NAME:
				paintNameEntry(g);

				return;

			case MODE_CHOOSE_GAME:
			case MODE_DELETE_GAME:
				paintSlots(g);

				return;

			case MODE_CONFIRM_DELETE:
				paintSlots(g);
				game.drawScanlines(g);
				paintDialog(g);
				game.paintHud(g);

				return;

			case MODE_CONFIRM_LEAVE:
				paintCustomize(g);
				game.drawScanlines(g);
				paintDialog(g);
				game.paintHud(g);

				return;

			case MODE_CONFIRM_START:
				paintNameEntry(g);
				game.drawScanlines(g);
				paintDialog(g);
				game.paintHud(g);

				return;

			case MODE_CONFIRM_EXIT:
				paintBackground(g);
				paintMainMenu(g);
				game.drawScanlines(g);
				paintDialog(g);
				game.paintHud(g);

				break;

			default:
				break;
		}
	}

	/**
	 * Handles one frame of input; x and y are only passed on to pressed, handleVerticalNav and the
	 * controller.
	 */
	public final void handleInput(int x, int y)
	{
		if (mode == MODE_LOADING)
		{
			return;
		}

		// Second half of enter: once the fade-out is done, the pending mode is applied and a
		// fade-in starts.
		if (game.isFadeDone() && nextState != 0)
		{
			changeMode(nextState);
			game.startFadeIn();
			nextState = 0;

			return;
		}

		if (game.isFading())
		{
			return;
		}

		int nextDialogState = game.getMenuState();

		// An open controller menu takes all input; when it closes, changeMode re-runs the current
		// mode's setup, which restores the soft keys it reset.
		if (nextDialogState != -1)
		{
			if (nextDialogState == 5)
			{
				handleStartListInput(x, y);
			}
			else
			{
				game.handleMenuAction(x, y);
			}

			if (game.getMenuState() == -1)
			{
				changeMode(mode);
			}

			return;
		}

		switch (mode)
		{
			case MODE_LANGUAGE:
			{
				handleStartListInput(x, y);

				return;
			}

			case MODE_SOUND_PROMPT:
			{
				// Both answers continue to loading and differ only in enabling or disabling the
				// input queue.
				if (pressed(x, y, 4128, 256))
				{
					GameController.getInputQueue().setEnabled(true);
					enter(MODE_LOADING);

					return;
				}

				if (pressed(x, y, 0, 512))
				{
					GameController.getInputQueue().setEnabled(false);
					enter(MODE_LOADING);

					return;
				}

				break;
			}

			case MODE_INTRO:
			{
				// Only the blinking title step waits for a key; earlier intro steps advance on
				// their timers.
				if (groupIndex == 12 && pressed(x, y, 4128, 0))
				{
					setIntroStep(groupIndex + 1);
				}

				return;
			}

			case MODE_MAIN_MENU:
			{
				if (pressed(x, y, 4128, 16))
				{
					// The selected row's text id, looked up through the selected index at
					// stats[2]; the cases match the ids appended in buildMainMenu.
					short selectedItem = stats[5 + stats[2]];

					switch (selectedItem)
					{
						case 24:
							changeMode(MODE_CONFIRM_EXIT);

							break;

						case 35:
							// Choosing a game starts with the first slot highlighted.
							game.selectSlot(0);
							changeMode(MODE_CHOOSE_GAME);

							return;

						case 43:
							changeMode(MODE_HELP);

							return;

						case 44:
							// These entries open the controller's own menus, states 0 and 3,
							// instead of a local mode.
							game.setMenuState(0);

							return;

						case 45:
							game.setMenuState(3);

							return;

						case 47:
							changeMode(MODE_MORE_GAMES);

							return;

						default:
							break;
					}

					return;
				}

				if (pressed(x, y, 0, 4))
				{
					changeMode(MODE_CONFIRM_EXIT);

					return;
				}

				game.handleVerticalNav(stats, x);

				return;
			}

			case MODE_HELP:
			{
				handleListInput(x, y);

				if (pressed(x, y, 0, 4))
				{
					changeMode(MODE_MAIN_MENU);

					return;
				}

				break;
			}

			case MODE_CREATE_SIM:
			{
				if (pressed(x, y, 0, 4))
				{
					changeMode(MODE_CONFIRM_LEAVE);

					return;
				}

				if (pressed(x, y, 0, 2))
				{
					enter(MODE_LIFE_GOAL);

					return;
				}

				// Moves only while a row exists in that direction, and the sign passed to
				// pushCursor lets it skip disabled rows the same way.
				if (pressed(x, y, 8196, 0) && cursorRow > 0)
				{
					upArrow.setAnimation(1419, 16);
					pushCursor(cursorRow - 1, -1);

					return;
				}

				if (pressed(x, y, 16640, 0) && cursorRow < menuIds.length - 1)
				{
					downArrow.setAnimation(1417, 16);
					pushCursor(cursorRow + 1, 1);

					return;
				}

				// The preset row wraps around the template list through applyPreset, whereas the
				// other rows stop at minIndex and maxIndex.
				if (menuIds[cursorRow] == 742)
				{
					if (pressed(x, y, 32784, 0))
					{
						applyPreset(slotIndex - 1);
						pressPrev();

						return;
					}

					if (pressed(x, y, 65600, 0))
					{
						applyPreset(slotIndex + 1);
						pressNext();

						return;
					}
				}
				else
				{
					if (pressed(x, y, 32784, 0) && slotIndex > minIndex)
					{
						selectValue(slotIndex - 1, false);
						pressPrev();
						refreshPreview();

						return;
					}

					if (pressed(x, y, 65600, 0) && slotIndex < maxIndex)
					{
						selectValue(slotIndex + 1, false);
						pressNext();
						refreshPreview();
					}
				}

				return;
			}

			case MODE_LIFE_GOAL:
			{
				handleListInput(x, y);

				if (pressed(x, y, 0, 4))
				{
					changeMode(MODE_CREATE_SIM);

					return;
				}

				if (pressed(x, y, 0, 2))
				{
					changeMode(MODE_TRAITS);

					return;
				}

				// Confirming stores the highlighted preset and enables the forward soft key.
				if (pressed(x, y, 4128, 16))
				{
					int levelId = getSelected();
					game.getQuestManager().selectPreset(levelId);
					game.setSoftKeys(4, 2);
				}

				return;
			}

			case MODE_TRAITS:
			{
				Program questManager = game.getQuestManager();
				handleListInput(x, y);

				if (pressed(x, y, 0, 4))
				{
					changeMode(MODE_LIFE_GOAL);

					return;
				}

				if (pressed(x, y, 0, 2))
				{
					changeMode(MODE_NAME);

					return;
				}

				if (pressed(x, y, 4128, 16))
				{
					int levelId = getSelected();

					// Confirm toggles the trait; forward is offered only when exactly five traits
					// are selected.
					if (questManager.indexOf(0, levelId) == -1)
					{
						questManager.add(levelId);
					}
					else
					{
						questManager.remove(levelId);
					}

					game.setSoftKeys(4, game.getQuestManager().getSelectedCount() == 5 ? 2 : 0);
				}

				return;
			}

			case MODE_NAME:
			{
				// Name length before this frame's input; it decides when the erase press goes back
				// instead.
				int profileCount = game.getSlotTextLength();
				char typed = game.consumeTypedChar();

				if (typed != '\0')
				{
					// Inserts at the caret only while the caret is below 8 and the name is shorter
					// than 8 characters.
					if (highlightIndex < 8 && game.getSlotTextLength() != 8)
					{
						game.insertSlotChar(highlightIndex, typed);
						highlightIndex++;
					}

					game.setSoftKeys(4, highlightIndex != 0 ? 2 : 0);

					return;
				}

				if (pressed(x, y, 4096, 2))
				{
					if (game.getSlotTextLength() != 0)
					{
						changeMode(MODE_CONFIRM_START);

						return;
					}
				}
				else
				{
					// With an empty name, the same press that erases characters returns to traits.
					if (pressed(x, y, 0, 4) || profileCount == 0 && pressed(x, y, 524288, 0))
					{
						changeMode(MODE_TRAITS);

						return;
					}

					// Erasing steps the caret back first, then removes the character there.
					// Example: name ABC with the caret at 3 moves it to 2 and deletes C; with the
					// caret at 0 the first character goes.
					if (pressed(x, y, 557072, 0) && profileCount > 0)
					{
						if (highlightIndex > 0)
						{
							highlightIndex--;

							if (highlightIndex == 0)
							{
								game.setSoftKeys(4, 0);
							}
						}

						game.deleteSlotChar(highlightIndex);
					}
				}

				return;
			}

			case MODE_CHOOSE_GAME:
			case MODE_DELETE_GAME:
			{
				// Indices 0 to 2 are save slots and 3 is the delete row, which exists only in
				// MODE_CHOOSE_GAME (four entries there, three in delete mode).
				int profileCount = deleteItemSelected ? 3 : game.getSelectedSlot();
				int selectedSlot = profileCount;
				int slotCount = 3 + (mode == MODE_CHOOSE_GAME ? 1 : 0);

				if (pressed(x, y, 0, 68))
				{
					changeMode(mode == MODE_CHOOSE_GAME ? MODE_MAIN_MENU : MODE_CHOOSE_GAME);
				}
				else if (pressed(x, y, 4128, 48))
				{
					if (deleteItemSelected)
					{
						changeMode(MODE_DELETE_GAME);
					}
					else if (mode == MODE_DELETE_GAME)
					{
						if (game.isSlotUsed())
						{
							changeMode(MODE_CONFIRM_DELETE);
						}
					}
					else if (game.isSlotUsed())
					{
						game.resetSlotCursor();
						startGame();
					}
					else
					{
						// Empty slot: reset progress and name, take the row switches from the
						// current options, then open create-a-sim and redraw the character.
						Program ai1 = game.getQuestManager();
						game.resetProgress();
						game.clearSlotText();

						leftEnabled = ai1.getOption(0, 6) != 0;
						rightEnabled = ai1.getOption(0, 8) != 0;
						centerEnabled = isFlagged(ai1.getOption(0, 2));
						highlightIndex = 0;
						changeMode(MODE_CREATE_SIM);
						refreshPreview();
					}
				}
				else if (pressed(x, y, 8196, 0))
				{
					// Wraps upward: (0 + 4 - 1) % 4 = 3 moves from the first slot to the delete
					// row.
					profileCount = (profileCount + slotCount - 1) % slotCount;
				}
				else if (pressed(x, y, 16640, 0))
				{
					profileCount = (profileCount + 1) % slotCount;
				}

				// Only real cursor moves reach here; a used slot also reloads the character
				// preview.
				if (profileCount != selectedSlot)
				{
					deleteItemSelected = profileCount == 3;

					if (!deleteItemSelected)
					{
						game.selectSlot(profileCount);

						if (game.isSlotUsed())
						{
							refreshPreview();
						}
					}

					boolean slotHasSave = game.isSlotUsed();

					if (mode == MODE_DELETE_GAME)
					{
						game.setSoftKeys(64, slotHasSave ? 32 : 0);
					}
				}

				return;
			}

			case MODE_CONFIRM_DELETE:
			{
				if (pressed(x, y, 4128, 256))
				{
					// Clears the chosen slot, saves at once, then returns to the slot list.
					game.clearSlotUsedAt(game.getSelectedSlot());
					game.saveState();
					changeMode(MODE_CHOOSE_GAME);

					return;
				}

				if (pressed(x, y, 0, 512))
				{
					changeMode(MODE_DELETE_GAME);

					return;
				}

				break;
			}

			case MODE_CONFIRM_LEAVE:
			{
				if (pressed(x, y, 4128, 256))
				{
					changeMode(MODE_CHOOSE_GAME);

					return;
				}

				if (pressed(x, y, 0, 516))
				{
					changeMode(MODE_CREATE_SIM);

					return;
				}

				break;
			}

			case MODE_CONFIRM_START:
			{
				if (pressed(x, y, 4128, 256))
				{
					// completeSlot runs before the cursor reset and the fade to play.
					game.completeSlot();
					game.resetSlotCursor();
					startGame();

					return;
				}

				if (pressed(x, y, 0, 516))
				{
					changeMode(MODE_NAME);

					return;
				}

				break;
			}

			case MODE_CONFIRM_EXIT:
			{
				if (pressed(x, y, 4128, 256))
				{
					changeMode(MODE_EXIT);

					return;
				}

				if (pressed(x, y, 0, 516))
				{
					changeMode(MODE_MAIN_MENU);
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Advances the current mode by time milliseconds; modes without a case do nothing.
	 */
	public final void update(int time)
	{
		switch (mode)
		{
			case MODE_LOADING:
			{
				game.updateLoading(time);

				// The first loading frame only starts the worker; each later frame re-arms one
				// load step until the worker reports 2.
				if (worker == null)
				{
					worker = new Thread(this);
					worker_state = 0;
					worker.start();

					return;
				}

				synchronized (this)
				{
					if (worker_state != 2)
					{
						worker_state = 0;
					}
				}

				return;
			}

			case MODE_INTRO:
			{
				timer += time;

				// Example: step 14 with 6 menu items lasts 1200 ms, after which the timer hands
				// over to step 15.
				if (duration > 0 && timer >= duration)
				{
					// the last title step blinks until a key is pressed
					if (groupIndex == 12)
					{
						// The wrap keeps the timer within 0 to 749, so the 375 ms blink in
						// paintTitle carries on.
						timer %= 750;

						return;
					}

					setIntroStep(groupIndex + 1);
				}

				return;
			}

			case MODE_MORE_GAMES:
			{
				if (game.layerRenderer.isPlaying())
				{
					game.layerRenderer.update();

					return;
				}

				changeMode(MODE_MAIN_MENU);

				return;
			}

			case MODE_CREATE_SIM:
			{
				updateCharacter(time, false);

				// Arrows replay their idle animation once a press animation has finished.
				upArrow.update(time);

				if (!upArrow.isActive())
				{
					upArrow.setAnimation(1420, 20);
				}

				downArrow.update(time);

				if (!downArrow.isActive())
				{
					downArrow.setAnimation(1418, 20);
				}

				updateScroll(time);
				scrollPosY = MenuScreen.approach(scrollPosY, scrollTargetY, time, 8);
				scrollPosX = MenuScreen.approach(scrollPosX, scrollTargetX, time, 8);

				// Both scrolls are 16.16 values; a gap under half a pixel snaps to the target so
				// the easing ends.
				if (Math.abs(scrollPosY - scrollTargetY) < 32768)
				{
					scrollPosY = scrollTargetY;
				}

				if (Math.abs(scrollPosX - scrollTargetX) < 32768)
				{
					scrollPosX = scrollTargetX;
				}

				return;
			}

			case MODE_LIFE_GOAL:
			{
				updateCharacter(time, true);

				return;
			}

			case MODE_TRAITS:
			{
				updateCharacter(time, true);
				game.updateScrollers(time);

				return;
			}

			case MODE_NAME:
			{
				blinkTimer += time;

				return;
			}

			case MODE_CHOOSE_GAME:
			{
				updateCharacter(time, false);

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Sets up a new mode. Flags and soft keys are cleared first, so each case sets the soft keys
	 * its mode needs.
	 */
	private void changeMode(int newMode)
	{
		int oldMode = mode;
		mode = newMode;
		game.resetFlags();
		game.resetSoftKeys();

		// Only name entry switches the input mode to 1, so leaving it always restores 0.
		if (oldMode == MODE_NAME)
		{
			GameScreen.setInputMode((byte) 0);
		}

		switch (newMode)
		{
			case MODE_LOADING:
			{
				// a worker ends with its load: the next load starts a new one
				worker = null;
				game.setSoftKeys(0, 0);

				return;
			}

			case MODE_PLAY:
			{
				game.setPending(nextScreen, nextScreenParam);

				return;
			}

			case MODE_EXIT:
			{
				game.shutdown();

				return;
			}

			case MODE_LANGUAGE:
			{
				game.setSoftKeys(0, 16384);

				return;
			}

			case MODE_SOUND_PROMPT:
			{
				game.setSoftKeys(512, 256);
				setDialog(62, 64);

				return;
			}

			case MODE_INTRO:
			{
				game.setScreen(10);
				game.loadImagesSafe(2);

				Gfx.load(107);

				final int animationsSlot;

				// The intro animation set depends on the language: 1 uses 111, 3 uses 108, 4 uses
				// 110 and all others use 109. The main menu case releases all four.
				switch (Assets.getLanguage())
				{
					case 1:
						animationsSlot = 111;
						break;
					case 3:
						animationsSlot = 108;
						break;
					case 4:
						animationsSlot = 110;
						break;
					default:
						animationsSlot = 109;
						break;
				}

				Gfx.load(animationsSlot);
				game.setSoftKeys(0, 0);
				game.resetScrollers();

				setIntroStep(0);

				return;
			}

			case MODE_MAIN_MENU:
			{
				game.setScreen(10);
				// Group 16 is past every intro step, so paintMainMenu draws the frame, all items
				// and the bars at rest.
				groupIndex = 16;
				game.releaseImages(2, 0, 0);

				Gfx.release(107, 0);
				Gfx.release(111, 0);
				Gfx.release(108, 0);
				Gfx.release(110, 0);
				Gfx.release(109, 0);

				game.setSoftKeys(0, 16);

				return;
			}

			case MODE_HELP:
			{
				openHelp();
				game.setSoftKeys(4, 0);

				return;
			}

			case MODE_MORE_GAMES:
			{
				game.resetScreen();
				game.layerRenderer.play("mnu");

				return;
			}

			case MODE_CREATE_SIM:
			{
				upArrow.setAnimation(1420, 20);
				downArrow.setAnimation(1418, 20);

				// The cursor returns to the first row unless coming back from life goal or a
				// cancelled leave; from life goal only the animation is reset.
				if (oldMode != MODE_LIFE_GOAL && oldMode != MODE_CONFIRM_LEAVE)
				{
					pushCursor(0, 0);
				}
				else if (oldMode == MODE_LIFE_GOAL)
				{
					selectCharacterAnimation(false);
				}

				game.setSoftKeys(4, 2);

				return;
			}

			case MODE_LIFE_GOAL:
			{
				setupList(game.getQuestManager().getPresetCount(), 15, 0);
				selectCharacterAnimation(true);
				game.attachTitle(756, focusFrame);

				game.setSoftKeys(4, game.getQuestManager().getPreset() != -1 ? 2 : 0);

				return;
			}

			case MODE_TRAITS:
			{
				setupList(20, 15, 0);
				selectCharacterAnimation(true);
				game.attachTitle(764, focusFrame);

				game.setSoftKeys(4, game.getQuestManager().getSelectedCount() == 5 ? 2 : 0);

				return;
			}

			case MODE_NAME:
			{
				GameScreen.setInputMode((byte) 1);
				game.clearTypedChar();

				// Returning from the start prompt keeps the caret and blink phase.
				if (oldMode != MODE_CONFIRM_START)
				{
					highlightIndex = game.getSlotText().length();
					blinkTimer = 0;
				}

				game.setSoftKeys(4, game.getSlotTextLength() != 0 ? 2 : 0);

				return;
			}

			case MODE_CHOOSE_GAME:
			{
				deleteItemSelected = false;

				refreshPreview();
				game.setSoftKeys(4, 16);

				return;
			}

			case MODE_DELETE_GAME:
			{
				deleteItemSelected = false;

				// Delete mode starts on the first slot and reloads the preview if it moved.
				if (game.getSelectedSlot() != 0)
				{
					game.selectSlot(0);

					refreshPreview();
				}

				game.setSoftKeys(64, game.isSlotUsed() ? 32 : 0);

				return;
			}

			case MODE_CONFIRM_DELETE:
			{
				game.setSoftKeys(512, 256);
				setDialog(39, 38);

				return;
			}

			case MODE_CONFIRM_LEAVE:
			{
				setDialog(41, 40);
				game.setSoftKeys(512, 256);

				return;
			}

			case MODE_CONFIRM_START:
			{
				setDialog(42, 36);
				game.setSoftKeys(512, 256);

				return;
			}

			case MODE_CONFIRM_EXIT:
			{
				setDialog(52, 24);
				game.setSoftKeys(512, 256);

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Queues state for handleInput, which applies it once the fade-out finishes; a fade already
	 * running is left alone.
	 */
	private void enter(int state)
	{
		nextState = state;

		if (!game.isFading())
		{
			game.startFadeOut();
		}
	}

	private void startGame()
	{
		nextScreen = 2;
		nextScreenParam = -1;

		enter(MODE_PLAY);
	}

	/**
	 * Fills stats with the main menu entries; b is passed to selectRowValue to choose the
	 * highlighted row. The list has 5 entries, or 6 when layerRenderer is available.
	 */
	public final void buildMainMenu(int b)
	{
		short options_stats[] = stats;
		GameController.setRowHeader(options_stats, 34, game.getRowHeight());
		GameController.appendRowValue(options_stats, 35);
		GameController.appendRowValue(options_stats, 43);
		GameController.appendRowValue(options_stats, 44);
		GameController.appendRowValue(options_stats, 45);

		if (game.layerRenderer.isAvailable())
		{
			GameController.appendRowValue(options_stats, 47);
		}

		GameController.appendRowValue(options_stats, 24);
		GameController.selectRowValue(options_stats, b);
	}

	private void paintStartList(MediaHost g)
	{
		paintMenu(g, languageRows, 1, languageNames);
		game.paintHud(g);
	}

	/**
	 * Shared by the first-run language mode and controller menu state 5; row 2 holds the
	 * highlighted language.
	 */
	private void handleStartListInput(int x, int y)
	{
		short sprite_frame_id = languageRows[2];

		if (pressed(x, y, 4128, 16384))
		{
			game.setLanguage(sprite_frame_id, false);
			game.saveState();

			// In the overlay, confirming returns to controller menu state 0; on first run it moves
			// on to the sound prompt.
			if (game.getMenuState() == 5)
			{
				game.setMenuState(0);

				return;
			}

			enter(MODE_SOUND_PROMPT);

			return;
		}

		if (pressed(x, y, 524288, 32768))
		{
			if (game.getMenuState() == 5)
			{
				game.setMenuState(0);
			}
		}
		else if (pressed(x, y, 24836, 0))
		{
			game.handleVerticalNav(languageRows, x);
		}
	}

	/**
	 * Enters intro step i with its length in milliseconds; step 16 switches to the main menu and
	 * keeps duration 0.
	 */
	private void setIntroStep(int i)
	{
		int duration = 0;

		switch (i)
		{
			case 0:
				duration = 1100;
				break;

			case 1:
				duration = 2000;
				break;

			case 2:
				duration = 600;
				break;

			case 3:
				duration = 500;
				break;

			case 4:
				duration = 600;
				break;

			case 5:
				duration = 300;
				break;

			case 6:
				duration = 750;
				break;

			case 7:
				duration = 700;
				break;

			case 8:
				duration = 600;
				break;

			case 9:
				duration = 600;
				break;

			case 10:
				duration = 700;
				break;

			case 11:
				duration = 750;
				break;

			case 12:
				duration = 750;
				break;

			case 13:
				duration = 500;
				break;

			case 14:
				// Step 14 shows one menu item every 200 ms, so 5 items take 1000 ms.
				duration = stats[0] * 200;
				break;

			case 15:
				duration = 500;
				break;

			case 16:
				changeMode(MODE_MAIN_MENU);
				break;

			default:
				break;
		}

		groupIndex = i;
		timer = 0;
		this.duration = duration;
	}

	private void paintFade(MediaHost g, int item_X, int y_bottom)
	{
		// A zero total would divide by zero, so nothing is drawn.
		if (y_bottom == 0)
		{
			return;
		}

		// Example: 300 of 600 gives 255 - 127 = 128 for all three channels; 0 gives 255, and
		// values above the total give 0.
		int screen_x = 255 - Math.min(item_X * 255 / y_bottom, 255);

		game.drawViewport(g, 0xFF000000 | (screen_x << 16) | (screen_x << 8) | screen_x, game.canvas.getWidth(), game.canvas.getHeight());
	}

	private void fillScreen(MediaHost g, int v)
	{
		Gfx.setColor(g, v);

		g.fillRect(0, 0, game.canvas.getWidth(), game.canvas.getHeight());
	}

	private void paintLogo(MediaHost g)
	{
		fillScreen(g, 0);
		Gfx.drawSprite(g, 1259, 0, game.getHalfWidth(), game.getHalfHeight());
	}

	/**
	 * Builds the title from frames of sprite 1260, each layer starting at the step that introduces
	 * it and moving only during that step.
	 */
	private void paintTitle(MediaHost g)
	{
		int sx = game.getHalfWidth();
		int sy = game.getHalfHeight();

		int progress = 0;

		if (duration != 0)
		{
			// Fraction of the step already elapsed, passed to ease as progress.
			progress = MathUtil.div(timer, duration);
		}

		if (groupIndex >= 11)
		{
			Gfx.drawSprite(g, 1260, 6, sx, sy);
		}

		Gfx.drawSprite(g, 1260, 0, sx, sy);

		int slide_x = sx;

		if (groupIndex == 9)
		{
			slide_x = ease(game.canvas.getWidth(), sx, progress, 3);
		}

		// Stays 0 unless the sliding layer overshoots past the centre, so frame 1 follows frame
		// 4's overshoot to the left.
		int dx = Math.min(0, slide_x - sx);

		if (groupIndex >= 7)
		{
			int top = -Gfx.getHeight(1260, 1);
			int ry = sy;

			if (groupIndex == 7)
			{
				ry = ease(top, sy, progress, 4);
			}

			// Frame 2 appears once the dropping frame 1 reaches its resting height or passes it.
			if (ry >= sy)
			{
				Gfx.drawSprite(g, 1260, 2, sx, sy);
			}

			Gfx.drawSprite(g, 1260, 1, sx + dx, ry);
		}

		if (groupIndex >= 8)
		{
			int pict_x = sx;

			if (groupIndex == 8)
			{
				pict_x = ease(0, sx, progress, 3);
			}

			Gfx.drawSprite(g, 1260, 3, pict_x, sy);
		}

		if (groupIndex >= 9)
		{
			Gfx.drawSprite(g, 1260, 4, slide_x, sy);
		}

		if (groupIndex == 12)
		{
			int[] point = rect;
			Gfx.getPoint(point, 1260, 5, 0);

			// The prompt text shows during the first 375 ms of each 750 ms cycle.
			if ((timer % 750) < 375)
			{
				game.drawText(15, 0, sx + point[0], sy + point[1], 3);
			}
		}
	}

	/**
	 * Moves from v towards v2 by the fixed-point progress v3 using the easing curve of the given type.
	 */
	private static int ease(int v, int v2, int v3, int type)
	{
		// Types 3 to 5 overshoot the target and settle back, with factor 65536 meaning the full
		// range.
		int range = v2 - v;

		switch (type)
		{
			case 1:
				return v + MathUtil.clamp(MathUtil.mul(MathUtil.ratio(0, 65536, v3), range), 0, range);

			case 2:
				return v + MathUtil.clamp(MathUtil.mul(MathUtil.ratio(0, 65536, 32768 + (v3 >> 1)), range), 0, range);

			case 3:
			{
				int factor;

				// Factor rises to 68812 at progress 58982, then falls to exactly 65536 at 65536,
				// since (65536 - 58982) / 6554 = 1 there.
				if (v3 < 58982)
				{
					factor = MathUtil.mul(MathUtil.ratio(0, 58982, v3), 68812);
				}
				else
				{
					factor = 65536 + MathUtil.mul(3276, 65536 - MathUtil.div(v3 - 58982, 6554));
				}

				return v + MathUtil.mul(factor, range);
			}

			case 4:
			{
				int factor;

				// Like type 3 with the peak at progress 55705; 55705 + 9831 = 65536 returns the
				// factor to 65536.
				if (v3 < 55705)
				{
					factor = MathUtil.mul(MathUtil.ratio(0, 55705, v3), 68812);
				}
				else
				{
					factor = 65536 + MathUtil.mul(3276, 65536 - MathUtil.div(v3 - 55705, 9831));
				}

				return v + MathUtil.mul(factor, range);
			}

			case 5:
			{
				int factor;

				// Reaches 98304 at progress 49152, then drops back to 65536 by progress 65536.
				if (v3 < 49152)
				{
					factor = MathUtil.mul(MathUtil.ratio(0, 49152, v3), 98304);
				}
				else
				{
					factor = 65536 + MathUtil.mul(32768, 65536 - MathUtil.div(v3 - 49152, 16384));
				}

				return v + MathUtil.mul(factor, range);
			}

			case 6:
			{
				int factor;

				if (v3 < 32768)
				{
					factor = MathUtil.mul(MathUtil.sin(MathUtil.div(MathUtil.mul(v3, 102944), 32768)), 72089);
				}
				else
				{
					int t = MathUtil.div(v3 - 32768, 32768);
					int angle = MathUtil.mul(t, 617662);
					int amplitude = 6554 - MathUtil.mul(6554, t);
					factor = MathUtil.mul(MathUtil.cos(angle), amplitude) + 65536;
				}

				return v + MathUtil.mul(factor, range);
			}

			// Any other type, including 0, moves linearly and is clamped between 0 and range.
			default:
				return v + MathUtil.clamp(MathUtil.mul(v3, range), 0, range);
		}
	}

	private void paintBackground(MediaHost g)
	{
		Gfx.drawSprite(g, 1260, 6, game.getHalfWidth(), game.getHalfHeight());
	}

	/**
	 * Draws the main menu frame and items, growing them in during intro steps 13 to 15 and drawing
	 * them complete at other steps.
	 */
	private void paintMainMenu(MediaHost g)
	{
		short options_stats[] = stats;
		short itemCount = options_stats[0];
		short selected = options_stats[2];
		// Example: 6 items give 6 * 26 - 2 + 38 = 192 pixels; the width is 140/176 of the canvas,
		// so 140 on a 176-wide canvas.
		int menu_height = itemCount * 26 - 2 + 14 + 19 + 5;
		int menu_width = game.canvas.getWidth() * 140 / 176;
		int menu_x = game.canvas.getWidth() - menu_width >> 1;
		int menu_y = (game.canvas.getHeight() - menu_height >> 1) + 2;
		int progress = 0;

		if (duration != 0)
		{
			progress = MathUtil.div(timer, duration);
		}

		int frame_y = menu_y;
		int frame_height = menu_height;

		if (groupIndex == 13)
		{
			// Step 13 grows the frame from 27 pixels to its full height, keeping it centred.
			frame_height = ease(27, menu_height, progress, 0);
			frame_y = (game.canvas.getHeight() - frame_height >> 1) + 2;
		}

		paintFrame(g, menu_x, frame_y, menu_width, frame_height, 13, 4);

		if (groupIndex >= 14)
		{
			int item_width = menu_width - 14;
			int item_x = menu_x + 7;
			int visibleCount = itemCount;

			if (groupIndex == 14)
			{
				// Step 14 reveals one item per 200 ms; at timer 450, items 0 and 1 are in place
				// and item 2 is halfway through its drop.
				visibleCount = timer / 200;
				progress = MathUtil.div(timer % 200, 200);
			}

			int item_y = menu_y + 22 + 7;

			for (int i = 0; i < itemCount; i++)
			{
				short itemId = options_stats[i + 5];
				int row_y = item_y;

				if (i == visibleCount)
				{
					// The newest item starts 3 pixels up and eases down with the type 5 overshoot.
					row_y = item_y + ease(-3, 0, progress, 5);
				}
				else if (i > visibleCount)
				{
					break;
				}

				paintItem(g, item_x, row_y, item_width, 24, i == selected, game.getText(itemId), itemId == 47);
				item_y += 26;
			}
		}

		if (groupIndex >= 15)
		{
			int offset = 0;

			if (groupIndex == 15)
			{
				// Step 15 moves the bars from offset 15 to 0.
				offset = 15 - ease(0, 15, progress, 0);
			}

			game.paintBars(g, offset);
		}
	}

	/**
	 * Reloads the character images recoloured for the current options; the palette layer is 256
	 * when option 0 is 0 and 512 otherwise.
	 */
	private void refreshPreview()
	{
		selectCharacterAnimation(false);
		GameStats gameStats = game.getGameStats();
		Program questManager = game.getQuestManager();
		int[] paletteFrom = bufferA;
		int[] paletteTo = bufferB;
		gameStats.fillPalette(0, paletteFrom, paletteTo);
		int layer = questManager.getOption(0, 0) == 0 ? 256 : 512;
		// Old images are released before loading so the new palette replaces them.
		game.releaseImages(0, 768, -1);
		game.loadImagesAll(0, layer, paletteFrom, paletteTo, 0);
	}

	private void paintCharacter(MediaHost g, int x, int y, boolean anchored)
	{
		Program questManager = game.getQuestManager();
		int sprite = focusFrame.sprite;

		// Anchored mode shifts the drawing so the sprite's point 1 lands on x and y.
		if (anchored)
		{
			Gfx.getPoint(rect, sprite, 0, 1);
			x -= rect[0];
			y -= rect[1];
		}

		focusFrame.paint(g, x, y, false);
		int[] point = rect;
		focusFrame.getAnchor(point, 0);
		int frame = questManager.getOption(0, 2);
		Gfx.drawSprite(g, overlaySprite, frame, x + point[0], y + point[1]);

		// A set option 8 adds a layer whose sprite depends on the base sprite in use.
		if (questManager.getOption(0, 8) != 0)
		{
			Gfx.drawSprite(g, sprite == 1442 ? 1443 : sprite == 1445 ? 1446 : 17830, 0, x, y);
		}
	}

	/**
	 * Option 0 decides the sprite set; only when it is 0 does isNewEntry choose between two sets.
	 */
	private void selectCharacterAnimation(boolean isNewEntry)
	{
		int spriteId;
		int overlayId;

		if (game.getQuestManager().getOption(0, 0) == 0)
		{
			if (isNewEntry)
			{
				spriteId = 1445;
				overlayId = 1447;
			}
			else
			{
				spriteId = 17829;
				overlayId = 17831;
			}
		}
		else
		{
			spriteId = 1442;
			overlayId = 1444;
		}

		focusFrame.setAnimation(spriteId, 4);
		overlaySprite = overlayId;
	}

	/**
	 * Restarts a finished character animation before advancing it, so the preview never stops.
	 */
	private void updateCharacter(int time, boolean isNewEntry)
	{
		if (!focusFrame.isActive())
		{
			selectCharacterAnimation(isNewEntry);
		}

		focusFrame.update(time);
	}

	/**
	 * Loads template slotIndex into the first ten options, wrapping -1 to the last template and
	 * the count to 0.
	 */
	private void applyPreset(int slotIndex)
	{
		Program questManager = game.getQuestManager();
		int saveSlots = questManager.getTemplateCount();

		if (slotIndex < 0)
		{
			slotIndex = saveSlots - 1;
		}
		else if (slotIndex >= saveSlots)
		{
			slotIndex = 0;
		}

		this.slotIndex = slotIndex;
		byte states[] = questManager.getTemplate(slotIndex);

		for (int i = 0; i < 10; i++)
		{
			questManager.setOption(i, states[i]);
		}

		// Template bytes 10 and 11 equal to 0 mean the rows switched by 750 and 753 are on.
		leftEnabled = states[10] == 0;
		rightEnabled = states[11] == 0;

		refreshPreview();
	}

	/**
	 * Moves the cursor to an option row, skipping disabled rows in the given direction.
	 */
	private void pushCursor(int option, int index)
	{

		// Skips at most one disabled row in direction index; index 0, used when the mode is
		// entered, does not move.
		if (!leftEnabled && menuIds[option] == 751)
		{
			option += index;
		}

		if (!rightEnabled && menuIds[option] == 754)
		{
			option += index;
		}

		if (!centerEnabled && menuIds[option] == 748)
		{
			option += index;
		}

		int inner_height = game.canvas.getHeight() - 15 - (Gfx.getHeight(1436, 0) << 1);
		int cursor_i = Gfx.getFrameCount(1426);
		int cursor_h = Gfx.getHeight(1427, 0);

		// Target puts the row's centre at the middle of the inner area, clamped between the list's
		// end limit and 2.
		int items_y = MathUtil.clamp((inner_height >> 1) + 2 - cursor_h * option - (cursor_h >> 1), inner_height - 2 - cursor_h * cursor_i, 2);

		scrollTargetY = items_y << 16;

		// On entry the list jumps straight to the target instead of easing.
		if (index == 0)
		{
			scrollPosY = items_y << 16;
		}

		cursorRow = option;

		int header_sprite = 234;
		int header_id = 234;
		int actionIndex = -1;
		int colorSetIndex = -1;
		int firstIndex = 0;

		switch (menuIds[option])
		{
			case 743:
				header_id = 1430;
				header_sprite = 1429;
				actionIndex = 0;

				break;

			case 745:
				colorSetIndex = 0;
				actionIndex = 1;

				break;

			case 746:
			{
				if (game.getQuestManager().getOption(0, 0) == 1)
				{
					header_sprite = 1431;
					header_id = 1432;
				}
				else
				{
					header_sprite = 1433;
					header_id = 1434;
				}

				actionIndex = 2;

				break;
			}

			case 747:
				colorSetIndex = 1;
				actionIndex = 3;

				break;

			case 748:
				colorSetIndex = 2;
				actionIndex = 4;

				break;

			case 749:
				colorSetIndex = 3;
				actionIndex = 5;

				break;

			case 750:
				header_sprite = 1439;
				header_id = 1440;
				// Toggle rows have no option of their own; their strip position comes from the
				// switch state, 0 when on.
				slotIndex = leftEnabled ? 0 : 1;

				break;

			case 751:
				colorSetIndex = 4;
				actionIndex = 6;
				// Rows 751 and 754 begin their strip at entry 1.
				firstIndex = 1;

				break;

			case 752:
				colorSetIndex = 5;
				actionIndex = 7;

				break;

			case 753:
				header_sprite = 1437;
				header_id = 1438;
				slotIndex = rightEnabled ? 0 : 1;

				break;

			case 754:
				colorSetIndex = 6;
				actionIndex = 8;
				firstIndex = 1;

				break;

			case 755:
				colorSetIndex = 7;
				actionIndex = 9;

				break;

			default:
				break;
		}

		this.actionIndex = actionIndex;
		this.colorSetIndex = colorSetIndex;
		headerSprite = 1428;
		iconId = header_sprite;
		idleIconId = header_id;
		minIndex = firstIndex;

		// The strip holds the entries of the colour set, or the frames of the idle icon sprite.
		if (colorSetIndex != -1)
		{
			maxIndex = game.getGameStats().getColorSet(colorSetIndex).length - 1;
		}
		else
		{
			maxIndex = Gfx.getFrameCount(header_id) - 1;
		}

		// Rows tied to an option restore its stored value; the others restore slotIndex.
		if (actionIndex != -1)
		{
			selectValue(game.getQuestManager().getOption(0, actionIndex), true);

			return;
		}

		selectValue(slotIndex, true);
	}

	/**
	 * Tests bit levelId against mask 0xC000D, shifted up 16 when option 0 is 0. Example: level 0
	 * with option 0 set gives 1, so true; level 2 with option 0 at 0 gives 0x40000, also true.
	 */
	private boolean isFlagged(int levelId)
	{
		int value = 1 << levelId;

		if (game.getQuestManager().getOption(0, 0) == 0)
		{
			value <<= 16;
		}

		if ((value & 0xC000D) != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Selects strip entry position, writes it to the row's option and recomputes the horizontal
	 * scroll; restore jumps instead of easing.
	 */
	private void selectValue(int position, boolean restore)
	{
		Program ai1 = game.getQuestManager();
		slotIndex = position;

		if (actionIndex != -1)
		{
			ai1.setOption(actionIndex, position);
		}

		short menuOption = menuIds[cursorRow];

		if (menuOption == 750)
		{
			int state;

			// Switching on takes the stored value when restoring, else option 5 or 7 plus one; off
			// writes 0. Example: option 5 at 2 writes 3 to option 6.
			if (position == 0)
			{
				leftEnabled = true;
				state = restore ? ai1.getOption(0, 6) : ai1.getOption(0, 5) + 1;
			}
			else
			{
				leftEnabled = false;
				state = 0;
			}

			ai1.setOption(6, state);
		}
		else if (menuOption == 753)
		{
			int state;

			if (position == 0)
			{
				rightEnabled = true;
				state = restore ? ai1.getOption(0, 8) : ai1.getOption(0, 7) + 1;
			}
			else
			{
				rightEnabled = false;
				state = 0;
			}

			ai1.setOption(8, state);
		}
		else if (menuOption == 743 || menuOption == 746)
		{
			centerEnabled = isFlagged(ai1.getOption(0, 2));
		}

		int params[] = rect;
		Gfx.getBounds(params, 1428, 0);

		int max = params[2];
		int count = maxIndex - minIndex + 1;
		int step = colorSetIndex == -1 ? Gfx.getWidth(1431, 0) : Gfx.getWidth(1422, 0);
		int visibleWidth = Math.min(count * step, max);
		int margin = max - visibleWidth;
		// Centres the selected entry in the visible width and clamps so the strip stays inside its
		// ends.
		int scroll = MathUtil.clamp((visibleWidth >> 1) - step * position - (step >> 1) + margin, visibleWidth - step * count + (margin >> 1), 0);

		scrollTargetX = scroll << 16;

		if (restore)
		{
			scrollPosX = scroll << 16;
		}
	}

	/**
	 * Fills h pixels with one band per colour, placing band ends in 16.16 so the rounding errors
	 * spread out.
	 */
	private static final void paintGradient(MediaHost g, int colors[], int x, int y, int w, int h)
	{
		final int count = colors.length;
		final int fHeight = (h << 16) / count;
		int lastCumulated = 0;

		for (int i = 0; i < count; i++)
		{
			int color = colors[i];
			Gfx.setColor(g, color);

			/* rounded end of this band, in pixels */
			int cumulated = fHeight * (i + 1);
			// Example: h 10 with 3 colours gives band ends 3, 7 and 10, so the heights are 3, 4
			// and 3.
			cumulated += 0x8000;
			cumulated >>= 16;

			int fixedHeight = cumulated - lastCumulated;

			g.fillRect(x, y + lastCumulated, w, fixedHeight);

			lastCumulated = cumulated;
		}
	}

	private static final void paintBackdrop(MediaHost g, int x, int y, int w, int h)
	{
		// The lower gradient gets mul(17902, h) of the height, and the upper gradient gets the
		// rest.
		int bottomHeight = MathUtil.mul(17902, h);
		int topHeight = h - bottomHeight;

		paintGradient(g, topGradient, x, y, w, topHeight);
		paintGradient(g, bottomGradient, x, y + topHeight, w, bottomHeight);
	}

	private void paintCustomize(MediaHost g)
	{
		int canvas_width = game.canvas.getWidth();
		int canvas_height = game.canvas.getHeight() - 15;

		Gfx.drawSprite(g, 35, 0, canvas_width >> 1, game.canvas.getHeight() >> 1);

		int focus_data[] = rect;

		/* arrows */
		int arrow_height = Gfx.getHeight(1436, 0);
		int scroll_bar_width = Gfx.getWidth(1436, 0);
		int panel_width = scroll_bar_width + 4;
		int y_top = arrow_height;
		scroll_bar_width -= 4;
		int y_end = canvas_height - (arrow_height << 1);
		int center_x = canvas_width + 2 + panel_width >> 1;
		int bottom_part = MathUtil.mul(17902, canvas_height);
		int center_y = canvas_height - (bottom_part >> 1);

		// The clip is saved because the row list and the strip each clip to their own area and
		// then restore it.
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_w = g.getClipWidth();
		int clip_h = g.getClipHeight();

		/* scroll bar outline */
		Gfx.setColor(g, 1);
		g.fillRect(2, 0, 1, canvas_height);
		g.fillRect(panel_width + 2 - 1, 0, 1, canvas_height);
		Gfx.setColor(g, 46);
		g.fillRect(3, 0, 1, canvas_height);
		g.fillRect(panel_width + 2 - 2, 0, 1, canvas_height);
		Gfx.setColor(g, 92);
		g.fillRect(4, arrow_height, 2, y_end);
		g.fillRect(panel_width + 2 - 2 - 2, arrow_height, 2, y_end);
		paintGradient(g, scrollBarShades, 6, 0, scroll_bar_width, canvas_height);

		Gfx.drawSprite(g, 1436, 0, 4, 0);
		Gfx.drawSprite(g, 1435, 0, 4, canvas_height);

		int x_end = 6 + (scroll_bar_width >> 1);
		int focus_data_index = Gfx.getFrameCount(1426);
		int focus_h = Gfx.getHeight(1427, 0);

		// Arrows show only where the cursor can still move.
		if (cursorRow > 0)
		{
			Gfx.getPoint(focus_data, 1436, 0, 0);
			upArrow.paint(g, 4 + focus_data[0], 0 + focus_data[1], false);
		}

		if (cursorRow < focus_data_index - 1)
		{
			Gfx.getPoint(focus_data, 1435, 0, 0);
			downArrow.paint(g, 4 + focus_data[0], canvas_height + focus_data[1], false);
		}

		g.setClip(6, y_top, scroll_bar_width, y_end);

		int y_cursor = y_top + (scrollPosY >> 16);

		/* scroll cursors & icons */
		for (int i = 0; i < focus_data_index; i++)
		{
			int cursor_icon = (i == cursorRow) ? 1427 : 1426;
			int icon_frame = i;

			// Disabled rows are drawn with a grey sprite at frame 0 instead of their own icon.
			if (menuIds[i] == 751 && !leftEnabled)
			{
				cursor_icon = 1425;
				icon_frame = 0;
			}

			if (menuIds[i] == 754 && !rightEnabled)
			{
				cursor_icon = 1424;
				icon_frame = 0;
			}

			if (menuIds[i] == 748 && !centerEnabled)
			{
				cursor_icon = 1423;
				icon_frame = 0;
			}

			Gfx.drawSprite(g, cursor_icon, icon_frame, x_end, y_cursor);

			y_cursor += focus_h;
		}

		g.setClip(clip_x, clip_y, clip_w, clip_h);

		Gfx.drawSprite(g, 1441, 0, center_x, center_y);
		paintCharacter(g, center_x, center_y, false);

		short settings_sprite = menuIds[cursorRow];
		paintTitleBar(g, panel_width + 2 + 4, game.canvas.getWidth() - panel_width - 2 - 8, 738, settings_sprite);

		int header = headerSprite;

		if (header != 234)
		{
			int area_y = 44 + MathUtil.mul(canvas_height - bottom_part - 44, 12179);

			Gfx.getBounds(focus_data, header, 0);

			int sprite_x = center_x + focus_data[0];
			int sprite_y = area_y + focus_data[1];
			int sprite_w = focus_data[2];
			int sprite_h = focus_data[3];

			int icon_base_y = sprite_y + (sprite_h >> 1);

			boolean isPrimarySelection = colorSetIndex != -1;

			int cursor_icon = isPrimarySelection ? Gfx.getWidth(1422, 0) : Gfx.getWidth(1431, 0);

			g.setClip(sprite_x, sprite_y, sprite_w, sprite_h);
			// Colour swatches start at the strip's edge and sprite icons half a width in, both
			// shifted by the horizontal scroll.
			int primary_x_start = sprite_x + (scrollPosX >> 16) + (isPrimarySelection ? 0 : (cursor_icon >> 1));

			for (int i = minIndex; i <= maxIndex; i++)
			{
				if (isPrimarySelection)
				{
					GameStats gameStats = game.getGameStats();
					int colors[] = gameStats.getColors(gameStats.getColorSet(colorSetIndex)[i]);

					Gfx.drawSprite(g, i == slotIndex ? 1422 : 1421, 0, primary_x_start, icon_base_y);

					int swatch[] = rect;
					Gfx.getBounds(swatch, 1421, 0);

					int swatch_x = primary_x_start + swatch[0];
					int swatch_y = icon_base_y + swatch[1];
					int swatch_w = swatch[2];
					int swatch_h = swatch[3];

					// Each swatch shows three colours of its set: a full box, a 3-pixel band and a
					// 5-pixel band below it.
					g.setColor(colors[1]);
					g.fillRect(swatch_x, swatch_y, swatch_w, swatch_h);

					g.setColor(colors[3]);
					g.fillRect(swatch_x + 1, swatch_y + 1, swatch_w - 2, 3);

					g.setColor(colors[2]);
					g.fillRect(swatch_x + 1, swatch_y + 1 + 3, swatch_w - 2, 5);
				}
				else
				{
					Gfx.drawSprite(g, i == slotIndex ? iconId : idleIconId, i, primary_x_start, icon_base_y);
				}

				primary_x_start += cursor_icon;
			}

			g.setClip(clip_x, clip_y, clip_w, clip_h);

			// The preset row wraps, so both buttons stay visible; other rows hide a button at the
			// end of their range.
			if (slotIndex > minIndex || settings_sprite == 742)
			{
				Gfx.getPoint(focus_data, header, 0, 0);
				prevButton.paint(g, center_x + focus_data[0], area_y + focus_data[1], false);
			}

			if (slotIndex < maxIndex || settings_sprite == 742)
			{
				Gfx.getPoint(focus_data, header, 0, 1);
				nextButton.paint(g, center_x + focus_data[0], area_y + focus_data[1], false);
			}
		}

		game.paintHud(g);
	}

	/**
	 * Draws the visible preset rows 15 pixels apart; the stored preset and the cursor row are
	 * highlighted, with the stored one also in style 0.
	 */
	public final void paintItems(MediaHost g, int x, int y, int width, int height)
	{
		Program savedQuestManager = game.getQuestManager();
		int dx = x + (width >> 1);
		int dy = y;
		int i = getFirstVisible();
		int selected = getSelected();

		while (dy < y + height && i < getCount())
		{
			short rd = savedQuestManager.getPresetName(i);
			int pattern_id = -1;
			int style;
			int offset;

			if (i == savedQuestManager.getPreset())
			{
				style = 0;
				offset = 1;
				pattern_id = 47;
			}
			else
			{
				style = 1;
				offset = 2;
			}

			if (i == selected)
			{
				pattern_id = 47;
			}

			if (pattern_id != -1)
			{
				paintRowHighlight(g, x, dy, width, 15, y + height, pattern_id, i);
			}

			game.drawText(rd, style, dx, dy + offset, 17);
			dy += 15;
			i++;
			MenuScreen.paintSeparator(g, x, dy, width);
		}
	}

	public final int paintDescription(MediaHost g, int x, int y, int width)
	{
		// A null g only measures the box, returning four text lines plus 8 pixels of padding.
		int height = 8 + 4 * fontHeight;

		if (g != null)
		{
			MenuScreen.paintPanel(g, x, y, width, height);

			int text_width = width - 8 - 15;

			x += 4;
			int title_y = y + 4;
			int text_y = title_y + fontHeight;

			game.drawText(741, 1, x, title_y, 20);

			int selected = getSelected();
			game.drawRow(0, game.getQuestManager().getPresetDescription(selected), 1, text_width, x, text_y, 20);
		}

		return height;
	}

	/**
	 * Like paintItems but for traits; selected traits get the highlight and style 0.
	 */
	public final void paintToggleItems(MediaHost g, int x, int y, int width, int height)
	{
		Program questManager = game.getQuestManager();
		int dx = x + (width >> 1);
		int dy = y;
		int i = getFirstVisible();
		int selected = getSelected();

		while (dy < y + height && i < getCount())
		{
			short itemName = questManager.getItemName(i);
			int pattern_id = -1;
			int style;
			int offset;

			if (questManager.indexOf(0, i) != -1)
			{
				style = 0;
				offset = 1;
				pattern_id = 47;
			}
			else
			{
				style = 1;
				offset = 2;
			}

			if (i == selected)
			{
				pattern_id = 47;
			}

			if (pattern_id != -1)
			{
				paintRowHighlight(g, x, dy, width, 15, y + height, pattern_id, i);
			}

			game.drawText(itemName, style, dx, dy + offset, 17);
			dy += 15;
			i++;
			MenuScreen.paintSeparator(g, x, dy, width);
		}
	}

	/**
	 * Draws the name with its blinking caret, the character, and a frame titled with the chosen
	 * preset that lists five selected traits.
	 */
	private void paintNameEntry(MediaHost g)
	{
		Program questManager = game.getQuestManager();

		paintBackdrop(g, 0, 0, game.canvas.getWidth(), game.canvas.getHeight() - 15);

		int canvas_width = game.canvas.getWidth();
		int canvas_height = game.canvas.getHeight() - 15;

		int width_left = canvas_width * 9 / 10;
		int left_side_width = canvas_width - width_left >> 1;

		int subframe_h = lineHeight * 6 + 6 + 22 + 5;
		int height_left = canvas_height - subframe_h + 5;

		paintTitleBar(g, left_side_width, width_left, 766, -1);

		int cursor_y = game.getFontHeight() - 2;
		TextBuffer name = game.getSlotText();
		int header_x = left_side_width + (width_left - game.measureString(name, 1) >> 1);

		game.drawTextBlock(name, 1, header_x, 28, 20);

		int cursor = -1;

		/* blinking text cursor */
		if (blinkTimer / 750 % 2 == 1)
		{
			// The caret shows during odd 750 ms periods of blinkTimer.
			cursor = highlightIndex;
		}

		if (cursor != -1)
		{
			int cursor_w = 5;
			int cursor_x = header_x;

			if (name != null)
			{
				cursor_x = header_x + Assets.measure(name, 0, cursor);

				// At the end of the name the caret is 5 pixels wide; otherwise it underlines the
				// character at the caret.
				if (cursor != game.getSlotTextLength())
				{
					cursor_w = Assets.measure(name, cursor, 1);
				}
			}

			cursor_y += 28;
			Gfx.setColor(g, 0);
			g.fillRect(cursor_x, cursor_y, cursor_w, 1);
		}

		int icon_x = canvas_width >> 1;
		int y_top = 44 + (canvas_height - 44 - subframe_h >> 1);

		Gfx.drawSprite(g, 1448, 0, icon_x, y_top);
		int point[] = rect;
		Gfx.getPoint(point, 1448, 0, 0);
		paintMarker(g, icon_x + point[0], y_top + point[1]);

		paintFrame(g, left_side_width, height_left, width_left, subframe_h, questManager.getPresetName(questManager.getPreset()), 1);

		int x_top = left_side_width + 3;
		int x_middle = height_left + 22;
		int first_icon_x = width_left - 6;

		/* middle rectangle */
		MenuScreen.paintPanel(g, x_top, x_middle, first_icon_x, lineHeight * 5 + 6);

		int middle_icon_x = x_top + (first_icon_x >> 1);
		int current_y = x_middle + 3 + 1;

		for (int i = 0; i < 5; i++)
		{
			game.drawText(questManager.getItemName(questManager.getSelectedItem(0, i)), 1, middle_icon_x, current_y, 17);
			current_y += lineHeight;
		}

		game.paintHud(g);
	}

	/**
	 * Draws the three slots, the character and details of the selected used slot, and in choose
	 * mode a delete row below.
	 */
	private void paintSlots(MediaHost g)
	{
		int canvas_width = game.canvas.getWidth();
		int canvas_height = game.canvas.getHeight() - 15;
		Gfx.setColor(g, mode == MODE_CHOOSE_GAME ? 46 : 126);
		g.fillRect(0, 0, canvas_width, canvas_height);

		int top_h = paintHeader(g, 0, canvas_width, 19, mode == MODE_CHOOSE_GAME ? 48 : 49);
		int content_height = canvas_height - 19 - 6;
		int item_width = canvas_width - 3 - 64 - 3 - 3;

		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_width = g.getClipWidth();
		int clip_height = g.getClipHeight();

		g.setClip(clip_x, 22, clip_width, content_height);
		paintBackdrop(g, 3, 22, 64, content_height);

		g.setClip(clip_x, clip_y, clip_width, clip_height);
		Gfx.setColor(g, 0);
		g.drawRect(3, 22, 63, content_height - 1);

		if (!deleteItemSelected && game.isSlotUsed())
		{
			int character_h = Gfx.getHeight(focusFrame.sprite, 0);
			paintCharacter(g, 35, (game.canvas.getHeight() >> 1) + (character_h >> 1), false);
		}

		int items_y = top_h + 3;
		int bottom_y = canvas_height - 3 - 19;
		int info_h = (lineHeight << 2) + 8;
		int info_y = bottom_y - 3 - info_h;
		// The rows split the height that remains after the header, info box, bottom row and gaps,
		// three ways.
		int slot_h = (canvas_height - items_y - 3 - 19 - 3 - info_h - 3 - 6) / 3;

		for (int i = 0; i < 3; i++)
		{
			paintItem(g, 70, items_y, item_width, slot_h, !deleteItemSelected && i == game.getSelectedSlot(), game.isSlotUsedAt(i) ? game.getSlotTextAt(i) : game.getText(36), false);
			items_y += slot_h + 3;
		}

		MenuScreen.paintInfoBox(g, info_y, item_width, info_h);

		if (!deleteItemSelected && game.isSlotUsed())
		{
			Program questManager = game.getQuestManager();
			int right_x = item_width + 70 - 4;
			int text_y = info_y + 4 + 1;

			game.drawText(questManager.getPresetName(questManager.getPreset()), 1, 74, text_y, 20);
			text_y += lineHeight;

			int progressText = 1221;

			// A counter value of -1 keeps text 1221; 0, 1 and higher values choose among the other
			// three texts.
			if (questManager.getCounter(0, 0) != -1)
			{
				switch (questManager.getCounter(0, 0))
				{
					case 0:
						progressText = 963;
						break;
					case 1:
						progressText = 1008;
						break;
					default:
						progressText = 1032;
						break;
				}
			}

			game.drawText(progressText, 1, 74, text_y, 20);
			text_y += lineHeight;

			int rankText = questManager.getRankName(questManager.getRank(0));
			game.drawText(665, 1, 74, text_y, 20);
			game.drawText(rankText, 1, right_x, text_y, 24);
			text_y += lineHeight;

			TextBuffer playTime = game.allocText();
			game.appendTime(questManager.getPlayTime());
			game.drawTextBlock(playTime, 1, 74, text_y, 20);
		}

		if (mode == MODE_CHOOSE_GAME)
		{
			paintItem(g, 70, bottom_y, item_width, 19, deleteItemSelected, game.getText(38), false);
		}

		game.paintHud(g);
	}
}
