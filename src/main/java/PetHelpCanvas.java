/*
 * Runs a help menu of nine entries over the animated pet. Choosing one of the first seven shows
 * its wrapped description, while Hibernate and Reset open a yes/no box drawn over the menu.
 * keyPressed only changes flags, indexes and scroll values. paint reads them each frame and also
 * writes back scrollOffset and textOverflow, so menu scrolling and the limit on text scrolling
 * depend on paint having run. A thread started by showNotify updates the sprite and repaints every
 * 50 ms until hideNotify clears repaintThread. loadResources must run before painting, and
 * purgeResources frees the images again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetHelpCanvas
extends Canvas
implements Runnable
{
	private	MobilePet	midlet		= null;
	private ResourceManager		resources 	= null;
	private GameStats		pet		= null;

	/**
	 * Optional and set from outside; when present it is drawn behind the panel and advanced once
	 * per frame by run.
	 */
	public GameScreen		petSprite	= null;

	private Image			helpTitle		= null;
	private Image			gamePanel		= null;
	private Image			arrowsVert		= null;
	
	/**
	 * resetDone and hibernated mark the result step of the two questions; each is set only while
	 * its matching confirm flag is true, so the result is shown in the same overlay.
	 */
	private boolean			resetDone 		= false;
	private boolean			hibernated		= false;
	private boolean			confirmReset	= false;
	private boolean			confirmHibernate= false;
	private boolean			showingDetail	= false;
	/**
	 * Counts the wrapped description lines skipped from the top; paint sets textOverflow when the
	 * remaining lines do not fit, and only then may DOWN raise this value.
	 */
	private int				textScroll		= 0;
	private boolean			textOverflow	= false;
	
	private String[]		menuItems = {
		"About Your Pet",
		"Pet Info",
		"Feeding",
		"Playing",
		"Exercise",
		"Discipline",
		"Shop",
		"Hibernate",
		"Reset",
	};

	/**
	 * Indexed by selectedIndex in the same order as menuItems, and it covers only the first seven
	 * entries, because Hibernate and Reset open a question instead of this text.
	 */
	private String[]		menuDescriptions = {
		"About Your Pet\n\n" + 
		"Benjy the Puppy is the natural evolution in mobile pets, your actions have a direct affect on your pet, do well and it will be well, do badly or neglect your pet and it will suffer. Find the right balance and your pet will reward you and live for a long time.\n\n" + 
		"On startup you see your puppy in his dog house, after an initial countdown you will need to give your puppy a name and gender and your puppy will be born! See your pet mature into an adult and through to old age. The better you look after your puppy the older it will get.\n\n" + 
		
		"You can perform a number of actions on your puppy, from feeding it to disciplining it. You determine how these actions affect it by playing mini-games, the better you perform in the game the more effective that action will be. Games also earn you points that you can spend on buying items in the shop, different items will affect your puppy in different ways.\n\n",
		
		"Pet Info\n\n" +
		"The pet info screen gives you your puppy's status at any time. Each of the statistics - Happiness, Hunger, Strength, Training and Health is affected by a mini-game or item from the shop.\n\n" +
		
		"You can also access your suitcase from the Pet Info screen which stores items you have bought from the shop for later use.",
		
		"Feeding\n\n" +
		"The feeding game decreases your puppy's hunger and increases its happiness. Your bones are hidden in the garden, follow the on-screen instructions to find them!",
		
		"Playing\n\n" +
		"The aim of the 'play' game is to run as far as possible whilst avoiding the obstacles, if you hit one of them then you'll be slowed down, if you hit too many your puppy won't be able to carry on any more. The further your puppy runs the faster he'll get!\n\n" +

		"Playing with your puppy will increase its Training and Happiness, but will also increase its Hunger, so be careful not to play too much. The further you run the more money you'll get.",
		
		"Exercise\n\n" +
		"Exercising your puppy increases its Strength and Training, but will increase its Hunger. To exercise your puppy you play fetch, the aim is to throw a ball as near to your puppy as you can, the closer you get the more you will score. You have 3 attempts at throwing the ball.\n\n" +
		
		"The more accurate you are the more money you'll get.",
		
		"Discipline\n\n" +
		"Soak your puppy to discipline it! The position of the puppy corresponds to the keypad on your phone, press the corresponding key to pour the water.\n\n" +

		"Discipline increases your puppy's training but will decrease its happiness so you should not discipline it too often.\n\n" +
		
		"The more you soak the more money you will get.",
		
		"Shop\n\n" +
		"The money you earn from playing the mini-games can be spent on items in the shop. Check out the description of each item to see what they will do for your puppy.\n\n" +

		"Some items can be stored in your suitcase (accessed from the Pet Info screen) for use later and some take immediate effect.",

	};

	public	int				selectedIndex	= 0;
	/**
	 * The list shows six rows and keeps the selection on row 3, the fourth row. The starting
	 * offset 9 - 3 = 6 puts items 6, 7, 8, 0, 1, 2 on screen, so item 0 begins on that row.
	 */
	private int						visibleRows		= 6;
	private int						centerRow		= 3;
	private int						scrollOffset	= (menuItems.length - centerRow);

	public Thread				repaintThread	= null;

    public PetHelpCanvas(MobilePet midlet, GameStats pet, ResourceManager resources)
    {
        this.setFullScreenMode(true);

		this.midlet = midlet;
        this.resources = resources;
        this.pet = pet;
    }

	public final void loadResources() {
		if(resources.verbose)
			resources.logMessage("PetHelpCanvas.loadResources()", true);

		this.helpTitle		= ResourceManager.loadImage("/help_title.png");
		this.gamePanel		= ResourceManager.loadImage("/game_panel.png");
		this.arrowsVert		= ResourceManager.loadImage("/arrows_vert.png");

		if(resources.verbose)
			resources.logMessage("PetHelpCanvas.loadResources(): Resources loaded", true);
	}

	public final void purgeResources() {
		if(resources.verbose)
			resources.logMessage("PetHelpCanvas.purgeResources()", true);

		helpTitle	= null;
		gamePanel	= null;
		arrowsVert	= null;

		// System.gc is requested only when the shared resources enable it.
		if(resources.gcEnabled)
			System.gc();

		if(resources.verbose)
			resources.logMessage("PetHelpCanvas.purgeResources(): Resources purged.", true);
	}

	/**
	 * helpTitle alone serves as the marker, since loadResources sets all three images and
	 * purgeResources clears them together.
	 */
	public final boolean isPurged() {
		if(helpTitle == null)
			return true;
		else
			return false;
	}

    public final void paint(Graphics g)
    {
		if(petSprite != null)
			petSprite.draw(g);

		// The shared panel is centred, and the title straddles its top edge but stays at least 2
		// px below the top of the screen.
		int		panelX	= (this.getWidth() - resources.panelImage.getWidth())/2;
		int		panelY	= (this.getHeight() - resources.panelImage.getHeight())/2;

		g.drawImage(resources.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int		labelY	= panelY - helpTitle.getHeight()/2;
		if(labelY < 2)
			labelY	= 2;

		g.drawImage(helpTitle, (this.getWidth() - helpTitle.getWidth())/2, labelY, Graphics.TOP | Graphics.LEFT);

		if(this.showingDetail) {
			int		textY			= panelY + helpTitle.getHeight()/2 + 10;
			// Wraps the description to the panel width less 20 px and splits the result into lines
			// on newlines.
			String[]	textStrings	= BitmapFont.split("\n", resources.outlineFont.wrapText(menuDescriptions[selectedIndex], resources.panelImage.getWidth()-20));
			textOverflow			= false;
			for(int i = 0; i < textStrings.length; i++) {
				// Lines before textScroll are skipped. Drawing stops once the next line would
				// begin within two line heights of the panel bottom, and that stop sets
				// textOverflow.
				if(i >= textScroll) {
					resources.outlineFont.drawString(g, textStrings[i], panelX + 10, textY);
					textY		+= resources.outlineFont.lineHeight;

					if(textY	> panelY + resources.panelImage.getHeight() - resources.outlineFont.lineHeight*2) {
						textOverflow	= true;
						break;
					}
				}
			}

			// The arrows appear while text is hidden either above or below.
			if(textScroll > 0 || textOverflow)
				g.drawImage(arrowsVert, panelX + resources.panelImage.getWidth() - arrowsVert.getWidth() + 3, panelY + resources.panelImage.getHeight()/2 - arrowsVert.getHeight()/2, Graphics.TOP | Graphics.LEFT);

			resources.drawLeftLabel(g, this, "Back");
		} else {
			labelY	= panelY + (helpTitle.getHeight()/2 + 13);
			// Moves scrollOffset by at most one step per paint toward the offset that puts
			// selectedIndex on centerRow, treating the list as a ring. With offset 6 and the
			// selection moved to 1: 1 < 6 and 9 - 6 + 1 = 4 > 3, so the offset becomes 7 and the
			// rows 7, 8, 0, 1, ... put item 1 on row 3. Any larger gap closes one step per frame.
			if(selectedIndex < scrollOffset) {
				if(menuItems.length - scrollOffset + selectedIndex > centerRow)
					scrollOffset++;
				else if(menuItems.length - scrollOffset + selectedIndex < centerRow)
					scrollOffset--;
			} else if(selectedIndex - scrollOffset > centerRow)
				scrollOffset++;
			else if(selectedIndex - scrollOffset < centerRow)
				scrollOffset--;

			// Wraps the stepped offset back into the range 0 to 8.
			if(scrollOffset >= menuItems.length)
				scrollOffset	= 0;

			if(scrollOffset < 0)
				scrollOffset	= menuItems.length - 1;

			int		scrollIndex	= scrollOffset;

			// Draws six consecutive entries from the offset, wrapping past the last item to the
			// first. The selected entry uses cartoonFont raised 2 px, and every row is 13 px below
			// the one before.
			for(int i = 0; i < visibleRows; i++) {
				if(selectedIndex == scrollIndex) {
					resources.cartoonFont.drawString(g, menuItems[scrollIndex], (getWidth() - resources.cartoonFont.stringWidth(menuItems[scrollIndex]))/2, labelY - 2);
					labelY		+= 13;
				} else {
					resources.outlineFont.drawString(g, menuItems[scrollIndex], (this.getWidth() - resources.outlineFont.stringWidth(menuItems[scrollIndex]))/2, labelY);
					labelY		+= 13;
				}
				scrollIndex++;
				if(scrollIndex >= menuItems.length)
					scrollIndex	= 0;
			}
		}

		// With no question open, only the soft-key labels are drawn. Otherwise the game panel is
		// overlaid, and its text is chosen with the result states checked first, so after a reset
		// or a hibernation the result replaces the question.
		if(!this.confirmReset && !this.confirmHibernate) {
			resources.drawLeftLabel(g, this, "Back");
			if(!showingDetail)
				resources.drawRightLabel(g, this, "Select");
		} else {
			panelX		= (this.getWidth() - gamePanel.getWidth())/2;
			panelY		= (this.getHeight() - gamePanel.getHeight())/2;

			g.drawImage(gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT);

			String		message		= null;

			if(resetDone) {
				message		= "Your pet has been reset.";

				resources.drawRightLabel(g, this, "OK");
			} else if(hibernated) {
				message		= "Your pet has gone into hibernation. It will wake up when you next start the game.";

				resources.drawRightLabel(g, this, "Exit");
			} else if(this.confirmHibernate) {
				message		= "Hibernate lets you suspend your pet until you start it up again.\nWould you like to hibernate your pet now?";

				resources.drawLeftLabel(g, this, "No");
				resources.drawRightLabel(g, this, "Yes");
			} else {
				message		= "Are you sure you want to reset your pet? You will lose all items you have bought and money earnt";

				resources.drawLeftLabel(g, this, "No");
				resources.drawRightLabel(g, this, "Yes");
			}

			// The message is wrapped to the game panel width less 20 px, and each line is centred
			// across the screen, starting 7 px below the panel top.
			String[]	messageStrings	= BitmapFont.split("\n", resources.outlineFont.wrapText(message, gamePanel.getWidth()-20));
			labelY		= panelY + 7;
			for(int i = 0; i < messageStrings.length; i++) {
				resources.outlineFont.drawString(g, messageStrings[i], (getWidth() - resources.outlineFont.stringWidth(messageStrings[i]))/2, labelY);
				labelY		+= resources.outlineFont.lineHeight;
			}
		}
	}

	// Activate the currently selected menu item
	private void activateItem() {
		// For the menu options that require confirmation set a confirm boolean
		if(menuItems[selectedIndex].equals("Reset"))
			confirmReset		= true;
		else if(menuItems[selectedIndex].equals("Hibernate"))
			confirmHibernate	= true;
		else {
			// Opening a description always starts from its first line.
			showingDetail		= true;
			textScroll			= 0;
			textOverflow		= false;
		}
	}
	
	// Soft keys first, then menu and text navigation
    public final void keyPressed(int keyCode)
    {
		// Left soft key (Back/No) is -6 normally, or -21/21 with altKeys. It closes the innermost
		// open state first. After a reset or hibernation it does nothing, so only OK or Exit
		// dismisses the result.
		if((!resources.altKeys && keyCode == -6) || (resources.altKeys && (keyCode == -21 || keyCode == 21))) {
			if(this.showingDetail) {
				this.showingDetail	= false;
			} else if(this.resetDone || this.hibernated) {
			} else if(this.confirmReset || this.confirmHibernate) {
				this.confirmReset		= false;
				this.confirmHibernate	= false;
			} else
				midlet.showMainMenu();
		} else if((!resources.altKeys && keyCode == -7) || (resources.altKeys && (keyCode == -22 || keyCode == 22))) {
			// The -7 key (or -22/22 with altKeys) moves each flow forward. A Reset question calls
			// pet.reset and shows the result, and the next press clears both flags back to the
			// menu. A Hibernate question shows the hibernation message, and the next press calls
			// midlet.exitGame. With no question open this key selects the highlighted item, except
			// inside a description, where it does nothing.
			if(resetDone) {
				this.resetDone		= false;
				this.confirmReset	= false;
			} else if(hibernated)
				midlet.exitGame();
			else {
				if(confirmReset) {
					pet.reset();
					this.resetDone		= true;
				} else if(this.confirmHibernate) {
					this.hibernated		= true;
				} else {
					if(!showingDetail)
						this.activateItem();
				}
			}
		} else {
			// While a question or its result is shown, arrow and fire keys are ignored.
			if(confirmReset || confirmHibernate)
				return;

			int gameAction = this.getGameAction(keyCode);

			// For all other keypress actions pass them to the menu handler
			if(gameAction == Canvas.UP) {
				if(!showingDetail) {
					selectedIndex--;
					if(selectedIndex < 0)
						selectedIndex	= menuItems.length-1;
				} else {
					if(textScroll > 0)
						textScroll--;
				}
			} else if(gameAction == Canvas.DOWN) {
				if(!showingDetail) {
					selectedIndex++;
					if(selectedIndex >= menuItems.length)
						selectedIndex	= 0;
				} else {
					if(textOverflow)
						this.textScroll++;
				}
			} else if(gameAction == Canvas.FIRE) {
				if(!showingDetail)
					this.activateItem();
			}
		}
    }

	/**
	 * Starts the frame loop only when none is running. stopThread just clears the field, and run
	 * then exits at its next check because the running thread no longer matches it.
	 */
	private void startThread() {
		if(repaintThread == null) {
			this.repaintThread	= new Thread(this);
			this.repaintThread.start();
		}
	}

	private void stopThread() {
		this.repaintThread	= null;
	}

	public final void run() {
		Thread	thisThread = Thread.currentThread();
		while(this.repaintThread == thisThread) {
			if(petSprite != null)
				petSprite.update();

			this.repaint();
			// serviceRepaints waits for the pending paint to finish, so each frame is drawn before
			// the 50 ms sleep and the next sprite update.
			this.serviceRepaints();

			try {
				Thread.sleep(50);
			} catch(Exception e) {
			}
		}
	}

	public final void showNotify() {
		this.startThread();
	}

	public final void hideNotify() {
		this.stopThread();
	}
}
