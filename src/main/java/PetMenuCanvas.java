/*
 * Shows a vertically scrolling, wrap-around menu drawn over the pet view and sends the chosen
 * entry to the midlet. showNotify starts a thread that updates petView and repaints about every 50
 * ms, and hideNotify ends that loop, so the scroll position only moves while the canvas is shown.
 * Key presses change selectedIndex or raise a popup message, and paint reads both on the next
 * frame. loadResources must run before a popup appears, because the popup draws the panelImage
 * field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
/**
 * PetMenuCanvas - MobilePet.
 * 
 * 
 */

public final class PetMenuCanvas extends Canvas implements Runnable {

	private MobilePet midlet = null;
	private ResourceManager settings = null;
	private GameStats pet = null;

	/**
	 * Optional view drawn underneath the menu and advanced once per animation frame; either may be
	 * skipped when it is null.
	 */
	public GameScreen petView = null;

	private Image titleImage = null;
	private Image panelImage = null;

	private int selectedIndex = 0;
	private String[] menuItems = {
		"Pet Info",
		"Feed",
		"Play",
		"Exercise",
		"Discipline",
		"Shop",
		"Sound",
		"Help",
		"Exit"
	};

	private boolean showingMessage = false;
	private String message = "";

	/**
	 * Six rows are drawn at a time, and edgeMargin 3 keeps the selected entry in the fourth row
	 * once scrolling settles.
	 */
	private int visibleItems = 6;
	private int edgeMargin = 3;
	/**
	 * Starts at 9 - 3 = 6, so the first frame draws rows 6, 7, 8, 0, 1, 2 with entry 0 already in
	 * the fourth row.
	 */
	private int scrollOffset = menuItems.length - edgeMargin;

	public Thread animThread = null;

	//--------------------------------------------------------------------------
	public PetMenuCanvas(MobilePet midlet, GameStats pet, ResourceManager settings) {
		// Full-screen mode hides the system soft-key bar, so paint draws its own "Select" and
		// "Show Pet" labels.
		setFullScreenMode(true);
		this.midlet = midlet;
		this.settings = settings;
		this.pet = pet;
	}

	//--------------------------------------------------------------------------
	public final void loadResources() {
		if (settings.verbose) settings.logMessage("PetMenuCanvas.loadResources()", true);
		titleImage = ResourceManager.loadImage("/menu_title.png");
		panelImage = ResourceManager.loadImage("/game_panel.png");

		if (settings.soundEnabled) {
			// Index 6 is the sound entry, and its label is rebuilt from the current setting each
			// time resources load.
			menuItems[6] = "Sound: On";
		} else {
			menuItems[6] = "Sound: Off";
		}
		if (settings.verbose) settings.logMessage("PetMenuCanvas.loadResources(): Resources loaded", true);
	}
	
	//--------------------------------------------------------------------------
	public final void purgeResources() {
		if (settings.verbose) settings.logMessage("PetMenuCanvas.purgeResources()", true);
		// Clearing the reference also makes any running animation loop exit at its next check.
		animThread = null;
		panelImage = null;
		titleImage = null;
		if (settings.gcEnabled) System.gc();
		if (settings.verbose) settings.logMessage("PetMenuCanvas.purgeResources(): Resources purged", true);
	}
	
	//--------------------------------------------------------------------------
	public final boolean isResourcesPurged() {
		// Only titleImage is checked, because purgeResources clears it together with panelImage.
		boolean purged = false;
		if (titleImage == null) {
			purged = true;
		}
		return purged;
	}
	
	//--------------------------------------------------------------------------
	public final void paint(Graphics g) {
		if (petView != null) {
			petView.draw(g);
		}
				
		// The background panel comes from the shared settings image, not the local panelImage
		// field, which is used only for popups.
		int x = (getWidth() - settings.panelImage.getWidth()) / 2;
		int y = (getHeight() - settings.panelImage.getHeight()) / 2;
		g.drawImage(settings.panelImage, x, y, Graphics.LEFT|Graphics.TOP);
					
		if (titleImage != null) {
			// Half of the title sits above the panel's top edge, but it is never drawn above y =
			// 2.
			int titleY = y - (titleImage.getHeight() / 2);
			if (titleY < 2) { titleY = 2; }
			g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, titleY, Graphics.LEFT|Graphics.TOP);
			// Menu rows start half a title height plus 13 px below the panel top.
			y += titleImage.getHeight()/2 + 13;
		}

		// The wrapped distance from scrollOffset to the selection is compared with edgeMargin, and
		// the offset moves by at most one step per paint, so scrolling animates over several
		// frames. For example, with selection 1 and offset 6: 9 - 6 + 1 = 4 > 3, so the offset
		// becomes 7.
		if (selectedIndex < scrollOffset) {
			if (menuItems.length - scrollOffset + selectedIndex > edgeMargin) {
				scrollOffset++;
			}
			else if (menuItems.length - scrollOffset + selectedIndex < edgeMargin) {
				scrollOffset--;
			}
		} else {
			// Here no wrap is needed. With selection 8 and offset 4 the distance is 4 > 3, so the
			// offset moves to 5.
			if (selectedIndex - scrollOffset > edgeMargin) {
				scrollOffset++;
			}
			else if (selectedIndex - scrollOffset < edgeMargin) {
				scrollOffset--;
			}
		}

		// Keeps the offset inside 0..8 by wrapping at both ends.
		if (scrollOffset >= menuItems.length) {
			scrollOffset = 0;
		}
		if (scrollOffset < 0) {
			scrollOffset = menuItems.length - 1;
		}
		
		// The row index wraps to 0 past the last entry, so all six rows are filled even when the
		// window crosses the end of the list.
		int i = scrollOffset;
		for (int k = 0; k < visibleItems; k++) {
			if (selectedIndex == i) {
				// The selected entry uses the other font and is raised by 2 px, while every row
				// keeps the same 13 px spacing.
				settings.cartoonFont.drawString(g, menuItems[i], (getWidth() - settings.cartoonFont.stringWidth(menuItems[i])) / 2, y - 2);
				y += 13;
			} else {
				settings.outlineFont.drawString(g, menuItems[i], (getWidth() - settings.outlineFont.stringWidth(menuItems[i])) / 2, y);
				y += 13;
			}
			i++;
			if (i >= menuItems.length) {
				i = 0;
			}
		}
		// Draw popup message:
		if (showingMessage) {
			// Draw panel:
			x = (getWidth() - panelImage.getWidth()) / 2;
			y = (getHeight() - panelImage.getHeight()) / 2;
			g.drawImage(panelImage, x, y, Graphics.LEFT|Graphics.TOP);
			// Draw text:
			String text = settings.outlineFont.wrapText(message, (panelImage.getWidth() - 20)); // Size to fit
			String[] lines = BitmapFont.split("\n", text);
			// Centres the wrapped lines vertically using their total height.
			y = (getHeight() - (lines.length * settings.outlineFont.lineHeight)) / 2;
			for (i = 0; i < lines.length; i++) {
				settings.outlineFont.drawString(g, lines[i], (getWidth() - settings.outlineFont.stringWidth(lines[i])) / 2, y);
				y += settings.outlineFont.lineHeight;
			}
		}
		else {
			// Draw options:
			settings.drawRightLabel(g, this, "Select");
			// Soft-key labels are drawn only when no popup covers the menu.
			settings.drawLeftLabel(g, this, "Show Pet");
		}
	}

	//--------------------------------------------------------------------------
	private void activateSelection() {
		// Case numbers follow the order of menuItems. Entries 1 to 5 first require a born, named
		// pet, in that order, and then check pet.condition; any failed check sets a popup message
		// and returns without calling the midlet.
		switch (selectedIndex) {
			case 0: 
				midlet.showPetInfo();
				break;
			case 1: // Feed
				if (pet.isBorn() == false) {
					showingMessage = true;
					message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
					return;
				}
				if (pet.hasName() == false) {
					showingMessage = true;
					message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
					return;
				}
				// Condition 3 blocks feeding, playing and exercise, but discipline is still
				// allowed in that state.
				if (pet.condition == 3) { // Naughty
					showingMessage = true;
					message = "Oh Dear! Your pet is being naughty and is not doing what it is told. You need to discipline it to make it behave!";
					return;
				}
				midlet.feed();
				break;
			case 2: // Play
				if (pet.isBorn() == false) {
					showingMessage = true;
					message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
					return;
				}
				if (pet.hasName() == false) {
					showingMessage = true;
					message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
					return;
				}
				// Play is refused for conditions 4, 3 and 2, while exercise is refused only for 3
				// and 2.
				if (pet.condition == 4) { // Weak
					showingMessage = true;
					message = "Sorry, your pet is too weak to play. Try some exercise to boost its strength.";
					return;
				}
				else if (pet.condition == 3) {
					showingMessage = true;
					message = "Oh Dear! Your pet is being naughty and is not doing what it is told. You need to discipline it to make it behave!";
					return;
				}
				else if (pet.condition == 2) { // Hungry
					showingMessage = true;
					message = "Sorry, your pet can't play on an empty tummy. Feed it some food to give it energy.";
					return;
				}
				midlet.play();
				break;
			case 3: // Exercise
				if (pet.isBorn() == false) {
					showingMessage = true;
					message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
					return;
				}
				if (pet.hasName() == false) {
					showingMessage = true;
					message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
					return;
				}
				if (pet.condition == 3) {
					showingMessage = true;
					message = "Oh Dear! Your pet is being naughty and is not doing what it is told. You need to discipline it to make it behave!";
					return;
				}
				if (pet.condition == 2) {
					showingMessage = true;
					message = "Sorry, your pet can't exercise on an empty tummy. Feed it some food to give it energy.";
					return;
				}
				midlet.exercise();
				break;
			case 4:
				if (pet.isBorn() == false) {
					showingMessage = true;
					message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
					return;
				}
				if (pet.hasName() == false) {
					showingMessage = true;
					message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
					return;
				}
				midlet.discipline();
				break;
			case 5: 
				if (pet.isBorn() == false) {
					showingMessage = true;
					message = "You'll need to wait for your pet to be born before you can start shopping. To do this select 'Show Pet'.";
					return;
				}
				if (pet.hasName() == false) {
					showingMessage = true;
					message = "You'll need to name your pet before you start shopping. To do this select 'Show Pet' and choose its gender and name.";
					return;
				}
				midlet.openShop();
				break;
			case 6: 
				// The setting and its menu label are changed together so that they stay
				// consistent.
				if (settings.soundEnabled) {
					settings.soundEnabled = false;
					menuItems[6] = "Sound: Off";
				}
				else {
					settings.soundEnabled = true;
					menuItems[6] = "Sound: On";
				}
				break;
			case 7: midlet.showHelp(); break;
			case 8: midlet.exitGame(); break;
		}
	}
	
	//--------------------------------------------------------------------------
	public final void keyReleased(int keyCode) {

	}
	
	//--------------------------------------------------------------------------
	public final void keyPressed(int keyCode) {
		// Dismiss popup message:
		if (showingMessage) {
			// While a popup is showing, any key only closes it, so the key cannot also move or
			// trigger the selection.
			showingMessage = false;
			repaint();
			return;
		}
		// Left soft key (-6), or 21/-21 on devices with alternative key codes:
		if (settings.altKeys == false && keyCode == -6 || settings.altKeys && (keyCode == -21 || keyCode == 21)) {
			midlet.closeMenu();
			return;
		}
		// Right soft key (-7), or 22/-22 on devices with alternative key codes:
		if (settings.altKeys == false && keyCode == -7 || settings.altKeys && (keyCode == -22 || keyCode == 22)) {
			activateSelection();
			return;
		}
		// Up and down wrap between 0 and 8 and do not call repaint, because the animation loop
		// redraws the next frame.
		int gameAction = getGameAction(keyCode);
		if (gameAction == Canvas.UP) {
			selectedIndex = (selectedIndex == 0 ? menuItems.length - 1 : selectedIndex - 1);
		} else if (gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex == menuItems.length - 1 ? 0 : selectedIndex + 1);
		} else if (gameAction == Canvas.FIRE) {
			activateSelection();
		}
	}

	private void startAnimation() {
		// The null check prevents a second loop from starting while the current thread is still
		// registered.
		if (animThread == null) {
			animThread = new Thread(this);
			animThread.start();
		}
	}
	private void stopAnimation() {
		// run checks thread identity, so clearing the field ends the loop after its current frame.
		animThread = null;
	}
	public final void run() {
		Thread curr = Thread.currentThread();
		// A replaced or cleared thread fails this identity test and exits, so only the newest
		// thread keeps animating.
		while (animThread == curr) {
			if (petView != null) {
				petView.update();
			}
			repaint();
			// Blocks until paint has finished, so each frame is fully drawn before the 50 ms
			// sleep, giving at most about 20 frames per second.
			serviceRepaints();
			try { Thread.sleep(50); } catch (Exception ex) { }
		}
	}

	//--------------------------------------------------------------------------
	public final void showNotify() {
		startAnimation();
	}

	//--------------------------------------------------------------------------
	public final void hideNotify() {
		stopAnimation();
	}

}
//End File
