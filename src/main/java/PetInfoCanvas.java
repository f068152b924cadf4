/*
 * Shows the pet's status panel, with name and gender icon, age, a hunger word, four gauges and
 * money. From there it opens a suitcase view that steps through owned items and lets usable ones
 * be used after a yes/no question. keyPressed moves between these states through inSuitcase,
 * confirmingUse and itemUsed. paint draws whichever state is current and, in the suitcase,
 * refreshes selectedItem from selectedIndex, which keyPressed then relies on. A thread started
 * from showNotify updates the sprite and repaints every 50 ms until hideNotify or purgeResources
 * clears repaintThread, and loadResources must run before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetInfoCanvas
extends Canvas
implements Runnable
{
	private	MobilePet	midlet		= null;
	private GameStats		pet			= null;
	private ResourceManager		resources	= null;

	/**
	 * Optional and set from outside; when present it is drawn first and advanced once per frame by
	 * run.
	 */
	public GameScreen		petSprite	= null;

	private Image			gaugeImage		= null;
	private	Image			gaugeBar		= null;
	private Image			gaugeBarEnd		= null;
	private Image			moneyImage		= null;
	private Image			suitcaseTitle	= null;
	private Image			arrowsImage		= null;
	private Image			gamePanel		= null;
	private Image			femaleIcon		= null;
	private Image			maleIcon		= null;

	/**
	 * selectedIndex indexes the pet's items, and selectedItem is whatever the last paint found
	 * there, or null when the suitcase is empty. itemUsed marks the result step of a question, and
	 * usedItemName holds the name shown in that result.
	 */
	private int				selectedIndex	= 0;
	private ShopItem		selectedItem	= null;
	private boolean			inSuitcase		= false;
	private boolean			confirmingUse	= false;
	private boolean			itemUsed		= false;
	private String			usedItemName	= "";

	public Thread				repaintThread	= null;

	public PetInfoCanvas(MobilePet midlet, GameStats pet, ResourceManager resources)
	{
		this.setFullScreenMode(true);
		this.resources	= resources;
		this.midlet		= midlet;
		this.pet 		= pet;
	}

	public final void loadResources() {
		if(resources.verbose)
			resources.logMessage("PetInfoCanvas.loadResources()", true);

		this.gaugeImage		= ResourceManager.loadImage("/gauge.png");
		this.gaugeBar		= ResourceManager.loadImage("/gauge_bar.png");
		this.gaugeBarEnd	= ResourceManager.loadImage("/gauge_bar_end.png");
		this.suitcaseTitle	= ResourceManager.loadImage("/suitcase_title.png");
		this.moneyImage		= ResourceManager.loadImage("/money.png");
		this.arrowsImage	= ResourceManager.loadImage("/arrows.png");
		this.gamePanel		= ResourceManager.loadImage("/game_panel.png");
		this.femaleIcon		= ResourceManager.loadImage("/female.png");
		this.maleIcon		= ResourceManager.loadImage("/male.png");

		if(resources.verbose)
			resources.logMessage("PetInfoCanvas.loadResources(): Resources loaded", true);
	}

	public final void purgeResources() {
		if(resources.verbose)
			resources.logMessage("PetInfoCanvas.purgeResources()", true);

		this.gaugeImage		= null;
		this.gaugeBar		= null;
		this.gaugeBarEnd	= null;
		this.moneyImage		= null;
		this.suitcaseTitle	= null;
		this.arrowsImage	= null;
		this.gamePanel		= null;
		// Clearing this field also ends a running frame loop at its next check.
		this.repaintThread	= null;

		// Drops any pending use question along with the images.
		confirmingUse		= false;

		if(resources.gcEnabled)
			System.gc();

		if(resources.verbose)
			resources.logMessage("PetInfoCanvas.purgeResources(): Resources purged", true);
	}

	public final boolean isPurged() {
		// gaugeImage alone marks whether loadResources has run since the last purge.
		if(gaugeImage == null)
			return true;
		else
			return false;
	}

	public final void paint(Graphics g)
	{
		if(petSprite != null)
			petSprite.draw(g);

		if(this.inSuitcase)
			this.paintSuitcase(g);
		else {
			int		panelX	= (this.getWidth() - resources.panelImage.getWidth())/2;
			int		panelY	= (this.getHeight() - resources.panelImage.getHeight())/2;

			g.drawImage(resources.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

			// Gauges and the hunger word start 62 px into the panel, and each row sits one line
			// height plus 1 px below the previous row.
			int		gaugeX	= panelX + 62;
			int		labelY	= panelY + 9;

			resources.outlineFont.drawString(g, "Name: " + pet.name, panelX+10, labelY);
			// Gender 0 shows the male icon and any other value shows the female one, placed 10 px
			// after the name text. Before birth no icon is drawn.
			if(pet.isBorn()) {
				if(pet.gender == 0)
					g.drawImage(maleIcon, panelX+10 + resources.outlineFont.stringWidth("Name: " + pet.name) + 10, labelY, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(femaleIcon, panelX+10 + resources.outlineFont.stringWidth("Name: " + pet.name) + 10, labelY, Graphics.TOP | Graphics.LEFT);
			}
			labelY		+= resources.outlineFont.lineHeight + 1;

			String 	ageText = "Age: " + pet.getAge();
			if(!pet.isBorn())
				ageText		= "Age: 0";

			resources.outlineFont.drawString(g, ageText, panelX+10, labelY);
			labelY		+= resources.outlineFont.lineHeight + 1;

			resources.outlineFont.drawString(g, "Hunger", panelX+10, labelY);
			String			hungerText	= "Not Hungry";
			// getHunger(100) is bucketed from the top down: 80 or more gives Starving, 70 to 79
			// Very Hungry, 50 to 69 Hungry, 30 to 49 Peckish, and anything lower Not Hungry. A
			// value of 65 therefore reads Hungry.
			if(pet.getHunger(100) >= 80)
				hungerText	= "Starving";
			else if(pet.getHunger(100) >= 70)
				hungerText	= "Very Hungry";
			else if(pet.getHunger(100) >= 50)
				hungerText	= "Hungry";
			else if(pet.getHunger(100) >= 30)
				hungerText	= "Peckish";
			if(!pet.isBorn())
				hungerText		= "";
			resources.outlineFont.drawString(g, hungerText, gaugeX, labelY);

			labelY		+= resources.outlineFont.lineHeight + 1;

			resources.outlineFont.drawString(g, "Happiness", panelX+10, labelY);
			g.drawImage(gaugeImage, gaugeX, labelY, Graphics.TOP | Graphics.LEFT);
			if(pet.isBorn()) {
				// The clip width is the value returned for 50, so the full bar image shows only
				// that many pixels, and the end cap starts at the last pixel inside the clip. A
				// value of 30 clips to gaugeX+1 through gaugeX+30 and places the cap at gaugeX+30.
				g.setClip(gaugeX+1, labelY+1, pet.getHappiness(50), gaugeBar.getHeight());
				g.drawImage(gaugeBar, gaugeX+1, labelY+1, Graphics.TOP | Graphics.LEFT);
				g.drawImage(gaugeBarEnd, gaugeX+1+pet.getHappiness(50)-1, labelY+1, Graphics.TOP | Graphics.LEFT);
			}

			labelY		+= resources.outlineFont.lineHeight + 1;
			// The clip must be reset to the whole canvas after each gauge, or the next label and
			// gauge would be cut to the previous bar's rectangle.
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			resources.outlineFont.drawString(g, "Strength", panelX+10, labelY);
			g.drawImage(gaugeImage, gaugeX, labelY, Graphics.TOP | Graphics.LEFT);
			if(pet.isBorn()) {
				g.setClip(gaugeX+1, labelY+1, pet.getStrength(50), gaugeBar.getHeight());
				g.drawImage(gaugeBar, gaugeX+1, labelY+1, Graphics.TOP | Graphics.LEFT);
				g.drawImage(gaugeBarEnd, gaugeX+1+pet.getStrength(50)-1, labelY+1, Graphics.TOP | Graphics.LEFT);
			}

			labelY		+= resources.outlineFont.lineHeight + 1;
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			resources.outlineFont.drawString(g, "Training", panelX+10, labelY);
			g.drawImage(gaugeImage, gaugeX, labelY, Graphics.TOP | Graphics.LEFT);
			if(pet.isBorn()) {
				g.setClip(gaugeX+1, labelY+1, pet.getTraining(50), gaugeBar.getHeight());
				g.drawImage(gaugeBar, gaugeX+1, labelY+1, Graphics.TOP | Graphics.LEFT);
				g.drawImage(gaugeBarEnd, gaugeX+1+pet.getTraining(50)-1, labelY+1, Graphics.TOP | Graphics.LEFT);
			}

			labelY		+= resources.outlineFont.lineHeight + 1;
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			resources.outlineFont.drawString(g, "Health", panelX+10, labelY);
			g.drawImage(gaugeImage, gaugeX, labelY, Graphics.TOP | Graphics.LEFT);
			if(pet.isBorn()) {
				g.setClip(gaugeX+1, labelY+1, pet.getHealth(50), gaugeBar.getHeight());
				g.drawImage(gaugeBar, gaugeX+1, labelY+1, Graphics.TOP | Graphics.LEFT);
				g.drawImage(gaugeBarEnd, gaugeX+1+pet.getHealth(50)-1, labelY+1, Graphics.TOP | Graphics.LEFT);
			}

			labelY		+= resources.outlineFont.lineHeight + 1;
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			resources.outlineFont.drawString(g, "Money", panelX+10, labelY);
			// Before birth the money row stays blank and the Suitcase label is left out.
			if(pet.isBorn()) {
				g.drawImage(moneyImage, gaugeX, labelY-2, Graphics.TOP | Graphics.LEFT);
				resources.outlineFont.drawString(g, Integer.toString(pet.money), gaugeX + 5 + moneyImage.getWidth(), labelY);
			}

			resources.drawLeftLabel(g, this, "Back");
			if(pet.isBorn())
				resources.drawRightLabel(g, this, "Suitcase");
		}
	}

	/**
	 * Draws the suitcase, showing either the item at selectedIndex or a centred empty message. A
	 * selected item gets its wrapped name and description, plus its quantity and a Use label when
	 * it is usable. A question or a result box can be drawn on top.
	 */
	private void paintSuitcase(Graphics g) {
		int		panelX	= (this.getWidth() - resources.panelImage.getWidth())/2;
		int		panelY	= (this.getHeight() - resources.panelImage.getHeight())/2;

		g.drawImage(resources.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int		labelY	= panelY - suitcaseTitle.getHeight()/2;
		if(labelY < 2)
			labelY		= 2;

		g.drawImage(suitcaseTitle, (this.getWidth() - suitcaseTitle.getWidth())/2, labelY, Graphics.TOP | Graphics.LEFT);

		// Arrows appear only when more than one item is available to step through.
		if(pet.getItemCount() > 1)
			g.drawImage(arrowsImage, (this.getWidth() - arrowsImage.getWidth())/2, panelY + resources.panelImage.getHeight() - arrowsImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
		labelY		= panelY + 17;
		panelX		+= 10;

		if(pet.getItemCount() > 0) {
			int				itemId		= pet.getItemId(selectedIndex);
			// Refreshing selectedItem here sets what keyPressed later acts on. With no items it is
			// set to null below, so Use cannot open a question.
			this.selectedItem				= pet.getItem(selectedIndex);
			String[]		itemStrings		= BitmapFont.split("\n", resources.outlineFont.wrapText(selectedItem.name, resources.panelImage.getWidth()-20));
			for(int i = 0; i < itemStrings.length; i++) {
				resources.outlineFont.drawString(g, itemStrings[i], panelX, labelY);
				labelY		+= resources.outlineFont.lineHeight;
			}

			String[]		descStrings	= BitmapFont.split("\n", resources.outlineFont.wrapText(selectedItem.description, resources.panelImage.getWidth()-20));
			for(int i = 0; i < descStrings.length; i++) {
				resources.outlineFont.drawString(g, descStrings[i], panelX, labelY);
				labelY		+= resources.outlineFont.lineHeight;
			}

			labelY		+= resources.outlineFont.lineHeight/2;

			if(!confirmingUse) {
				if(selectedItem.usable) {
					resources.outlineFont.drawString(g, "Quantity: " + pet.getQuantity(itemId), panelX, labelY);
					resources.drawRightLabel(g, this, "Use");
				}
			}
		} else {
			this.selectedItem	= null;
			String		emptyText	= "Your suitcase is empty.";
			resources.outlineFont.drawString(g, emptyText, (this.getWidth() - resources.outlineFont.stringWidth(emptyText))/2, (this.getHeight() - resources.outlineFont.lineHeight)/2);
		}

		// The overlay wraps its text at 110 px and centres the block vertically, with 3 px extra
		// per line. Two lines of height 10 on a 208 px screen therefore start at (208 - 26)/2 =
		// 91.
		if(confirmingUse) {
			panelX		= (this.getWidth() - gamePanel.getWidth())/2;
			panelY		= (this.getHeight() - gamePanel.getHeight())/2;

			g.drawImage(gamePanel, panelX, panelY, Graphics.TOP | Graphics.LEFT);

			String		confirmText	= "";

			if(itemUsed) {
				confirmText		= usedItemName + " has been used!";
				resources.drawRightLabel(g, this, "OK");
			} else if(confirmingUse) {
				confirmText		= "Are you sure you want to use " + selectedItem.name + "?";

				resources.drawLeftLabel(g, this, "No");
				resources.drawRightLabel(g, this, "Yes");
			}

			String[]		confirmStrings	= BitmapFont.split("\n", resources.outlineFont.wrapText(confirmText, 110));
			labelY			= (this.getHeight() - (confirmStrings.length*(resources.outlineFont.lineHeight+3)))/2;
			for(int i = 0; i < confirmStrings.length; i++) {
				resources.outlineFont.drawString(g, confirmStrings[i], (this.getWidth() - resources.outlineFont.stringWidth(confirmStrings[i]))/2, labelY);
				labelY	+= (resources.outlineFont.lineHeight+3);
			}
		} else
			resources.drawLeftLabel(g, this, "Back");
	}

	public final void keyPressed(int keyCode)
	{
		// The -6 key (or -21/21 with altKeys) backs out one level at a time: first any open
		// question or result, then the suitcase, and then to the main menu.
		if((!resources.altKeys && keyCode == -6) || (resources.altKeys && (keyCode == -21 || keyCode == 21))) {
			if(confirmingUse) {
				confirmingUse		= false;
				itemUsed		= false;
			} else if(inSuitcase)
				this.inSuitcase		= false;
			else
				midlet.showMainMenu();
		} else if((!resources.altKeys && keyCode == -7) || (resources.altKeys && (keyCode == -22 || keyCode == 22))) {
			// The -7 key (or -22/22 with altKeys) opens the suitcase from the stats view. Inside
			// the suitcase it dismisses a result, or uses the item with the pickup sound when a
			// question is pending, or opens the question for a usable selected item.
			if(!inSuitcase)
				inSuitcase		= true;
			else {
				if(itemUsed) {
					itemUsed		= false;
					confirmingUse	= false;
				} else {
					if(confirmingUse) {
						resources.playSound("pickup");

						itemUsed		= true;
						// The name is stored before useItem is called, so the result message keeps
						// it even if the next paint picks up a different item at selectedIndex.
						usedItemName	= selectedItem.name;

						// A return value of 0 sends the selection back to the first item.
						if(pet.useItem(selectedIndex) == 0)
							selectedIndex	= 0;
					} else {
						if(selectedItem != null) {
							if(selectedItem.usable)
								confirmingUse	= true;
						}
					}
				}
			}
		} else {
			// UP or LEFT and DOWN or RIGHT step through the items with wraparound. With three
			// items, DOWN from 2 gives 0 and UP from 0 gives 2.
			int gameAction = this.getGameAction(keyCode);

			// For all other keypress actions pass them to the menu handler
			if(gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
				selectedIndex--;
				if(selectedIndex < 0) {
					selectedIndex	= pet.getItemCount()-1;
				}
			} else if((gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)) {
				selectedIndex++;
				if(selectedIndex >= pet.getItemCount())
					selectedIndex	= 0;
			}
		}
	}

	/**
	 * A new loop starts only when none is running. Clearing the field in stopThread ends the
	 * current loop at its next check.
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
		Thread		thisThread = Thread.currentThread();
		while(this.repaintThread == thisThread) {
			if(petSprite != null)
				petSprite.update();

			this.repaint();
			// serviceRepaints blocks until the frame is painted, so the sprite update, the paint
			// and the 50 ms pause always happen in that order.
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
