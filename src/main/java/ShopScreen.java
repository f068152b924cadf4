import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*****************************************************************************
 *  <p>This class displays purchaseable items which are stored in GameStats
 *  immediately after purchasing.
 *
 */
public final class ShopScreen extends Canvas
    implements Runnable {
    //variable declarations
    /** The main midlet. */
    private MobilePet midlet = null;
    /** The resource manager. */
    private ResourceManager resources = null;
    /** The GameStats, which stores the user's info. and purchases. */
    private GameStats pet = null;

    /** Shop's title banner. */
    private Image titleImage;
    /** Panel for graphic items. */
    private Image panelImage;
    /** Small graphic of one coin, used to represent the user's money. */
    private Image coinImage;
    /** Image of up-down arrows used to scroll through items */
    private Image arrowImage;

    /** GameScreen to draw in background. */
    public GameScreen scene = null;

    //Logic Variables
    private int itemIndex = 0;
    /**
     * Always the element of resources.shopItems at itemIndex; every change to itemIndex is
     * followed by reloading this field.
     */
    private ShopItem currentItem = null;
    /**
     * Set only by the right soft key when the user can afford the item and may own it; while true
     * the arrow keys are ignored.
     */
    private boolean confirming = false;
    /**
     * Once true, the next right soft key clears both flags, returning to browsing.
     */
    private boolean bought = false;

    //Define a Thread for the Runnable
    public Thread thread = null;

    /*************************************************************************
     * Constructor.
     * @param midlet MobilePet
     * @param pet GameStats, stores user info and purchased items
     * @param resources ResourceManager
     */
    public ShopScreen(MobilePet midlet, GameStats pet, ResourceManager resources) {
        // Full-screen mode lets the canvas draw its own soft key labels across the whole display.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.pet = pet;
        this.resources = resources;
    }

    /*************************************************************************
     * Loads some images.  Could, potentially, keep only this screen's images
     * in memory.
     */
    public final void loadImages() {
        titleImage = ResourceManager.loadImage("/shop/title.png");
        panelImage = ResourceManager.loadImage("/game_panel.png");
        coinImage = ResourceManager.loadImage("/money.png");
        arrowImage = ResourceManager.loadImage("/arrows.png");
        itemIndex = 0;
        // Resets the selection to the first item each time the screen's images are loaded; an
        // empty shopItems list would throw here.
        currentItem = (ShopItem) resources.shopItems.elementAt(itemIndex);
    }

    /*************************************************************************
     * Unloads some images.  Could, potentially, keep only this screen's images
     * in memory.
     */
    public final void unloadImages() {
        titleImage = null;
        panelImage = null;
        coinImage = null;
        arrowImage = null;
        // Dropping the references lets the images be reclaimed; collection is forced only when the
        // resource manager allows it.
        if (resources.gcEnabled) {
            System.gc();
        }
    }

    /*************************************************************************
     * Checks to see if all images are unloaded.
     * @return True if all images are unloaded
     */
    public final boolean isUnloaded() {
        // Only the title image is checked, since loadImages and unloadImages always set all four
        // images together.
        if (titleImage == null) {
            return true;
        } else {
            return false;
        }
    }

    /*************************************************************************
     * Handle painting.
     * @param g Graphics context to paint to.
     */
    public final void paint(final Graphics g) {
        //Draw the background scene
        if (scene != null) {
            scene.draw(g);
        } else {
            g.setColor(0x0099CCFF);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        //Draw panel and info on top
        int x = (getWidth() - resources.panelImage.getWidth()) / 2;
        // Centres the shared panel from the resource manager, not this screen's own panelImage,
        // which is only used for the dialog.
        int y = (getHeight() - resources.panelImage.getHeight()) / 2;

        g.drawImage(resources.panelImage, x, y, Graphics.LEFT | Graphics.TOP);
        // The title straddles the panel's top edge, but is clamped to stay at least 2 pixels below
        // the top of the screen.
        int titleY = y - titleImage.getHeight() / 2;
        if (titleY < 2) {
            titleY = 2;
        }
        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, titleY,
                    Graphics.LEFT | Graphics.TOP);
        g.drawImage(arrowImage,
                    (getWidth() - arrowImage.getWidth()) / 2,
                    y + resources.panelImage.getHeight() -
                    arrowImage.getHeight() + 2, Graphics.LEFT | Graphics.TOP);

        // Text starts 17 pixels below and 10 pixels right of the panel's corner, and wraps at
        // panel width minus 20, leaving a 10 pixel margin on each side.
        y += 17;
        x += 10;
        String[] lines = BitmapFont.split("\n",
                                    resources.outlineFont.wrapText(currentItem.name,
                resources.panelImage.getWidth() - 20));
        for (int i = 0; i < lines.length; i++) {
            resources.outlineFont.drawString(g, lines[i], x, y);
            y += resources.outlineFont.lineHeight;
        }

        lines = BitmapFont.split("\n",
                                 resources.outlineFont.wrapText(currentItem.description,
                resources.panelImage.getWidth() - 20));
        for (int i = 0; i < lines.length; i++) {
            resources.outlineFont.drawString(g, lines[i], x, y);
            y += resources.outlineFont.lineHeight;
        }

        y += (resources.outlineFont.lineHeight / 2);
        resources.outlineFont.drawString(g, "Cost    " + currentItem.cost, x, y);
        // The coin is drawn after the width of "Cost " so it fills the run of spaces in "Cost    "
        // ahead of the amount.
        g.drawImage(coinImage, x + resources.outlineFont.stringWidth("Cost "), y - 2,
                    Graphics.LEFT | Graphics.TOP);
        y += resources.outlineFont.lineHeight;
        resources.outlineFont.drawString(g, "You Have    " + pet.money, x, y);
        g.drawImage(coinImage, x + resources.outlineFont.stringWidth("You Have "),
                    y - 2, Graphics.LEFT | Graphics.TOP);

        // The dialog panel is drawn over the item details, and the Back/Buy labels are replaced by
        // the dialog's own.
        if (confirming || bought) {
            x = (getWidth() - panelImage.getWidth()) / 2;
            y = (getHeight() - panelImage.getHeight()) / 2;
            g.drawImage(panelImage, x, y, Graphics.LEFT | Graphics.TOP);

            String s = "";
            if (bought) {
                s = "Thank You!" + "\n" + currentItem.name +
                    " has been added to your suitcase.";
                resources.drawRightLabel(g, this, "OK");
            } else if (confirming) {
                s = "Are you sure you want to buy " + currentItem.name +
                    " for " + currentItem.cost + "?";
                resources.drawLeftLabel(g, this, "No");
                resources.drawRightLabel(g, this, "Yes");
            }

            lines = BitmapFont.split("\n",
                                     resources.outlineFont.wrapText(s,
                panelImage.getWidth() - 20));
            // Centres the block vertically with 3 pixels between lines, e.g. 4 lines of height 12
            // take 60 pixels, starting at (height - 60) / 2.
            y = (getHeight() - (lines.length *
                                (resources.outlineFont.lineHeight + 3))) / 2;
            for (int i = 0; i < lines.length; i++) {
                resources.outlineFont.drawString(g, lines[i],
                                      (getWidth() -
                                       resources.outlineFont.stringWidth(lines[i])) /
                                      2,
                                      y);
                y += resources.outlineFont.lineHeight + 3;
            }

        } else {
            resources.drawLeftLabel(g, this, "Back");
            // The Buy label shows under the same rule keyPressed uses to allow confirming: enough
            // coins, and the item is repeatable or not yet owned.
            if (pet.money >= currentItem.cost) {
                if (  currentItem.repeatable ||  //can buy repeating items always...
                    (pet.countOwned(itemIndex) == 0 && !currentItem.repeatable)
                    ) { //or if you don't already own it
                    resources.drawRightLabel(g, this, "Buy!");
                }
            }
        }

    }

    /*************************************************************************
     * Handle key presses.
     * @param key Key pressed.
     */
    public final void keyPressed(int key) {
        //Cancel dialog or exit on left softkey
        if (!resources.altKeys && key == -6 || resources.altKeys && (key == -21 || key == 21)) {
            // Left soft key closes the confirmation dialog; otherwise it returns to the main menu, even
            // while the thank-you message is shown.
            if (confirming) {
                confirming = false;
                bought = false;
                return;
            } else {
                midlet.showMainMenu();
                return;
            }
        }

        //Buying on right soft key
        if (!resources.altKeys && key == -7 || resources.altKeys && (key == -22 || key == 22)) {
            if (bought) {
                bought = false;
                confirming = false;
                return;
            }
            // The purchase happens only on the second right-key press, after the confirmation
            // dialog has been shown.
            if (confirming) {
                resources.playSound("fanfare");
                bought = true;
                // Coins are deducted and ownership recorded in GameStats right away, before the
                // user dismisses the thank-you message.
                pet.purchase(itemIndex, currentItem.cost);
                return;
            } else {
                if (pet.money >= currentItem.cost) {
                    if (currentItem.repeatable ||
                            (pet.countOwned(itemIndex) == 0 &&
                             !currentItem.repeatable)) {
                        confirming = true;
                    }
                }
                return;
            }
        }

        //Move through options on arrow keys
        int gameAction = getGameAction(key);
        //Previous item, unless a dialog is showing
        if (gameAction == UP || gameAction == LEFT) {
            if (confirming) {
                return;
            } else if (bought) {
                return;
            } else {
                // Wraps from the first item to the last.
                if (itemIndex == 0) {
                    itemIndex = resources.shopItems.size() - 1;
                } else {
                    itemIndex--;
                }
                currentItem = (ShopItem) resources.shopItems.elementAt(itemIndex);
            }
            //Next item, unless a dialog is showing
        } else if (gameAction == DOWN || gameAction == RIGHT) {
            if (confirming) {
                return;
            } else if (bought) {
                return;
            } else {
                // Wraps from the last item back to the first.
                if (itemIndex == resources.shopItems.size() - 1) {
                    itemIndex = 0;
                } else {
                    itemIndex++;
                }
                currentItem = (ShopItem) resources.shopItems.elementAt(itemIndex);
            }
        }
    }

    /*************************************************************************
     * Start the shop thread.
     */
    private void startThread() {
        // Only one loop thread runs at a time; a repeated showNotify while it runs does nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /*************************************************************************
     * Stop the thread. Only call when hiding the screen.
     */
    private void stopThread() {
        // Clearing the field ends the run loop at its next check, as it compares this field with
        // its own thread.
        thread = null;
    }

    /*************************************************************************
     * Overriding method of Runnable.
     */
    public final void run() {
        //Capture the current thread to a local variable
        final Thread currentThread = Thread.currentThread();

        //Contiuously loop
        while (thread == currentThread) {
            //Update shop's GameScreen
            if (scene != null) {
                scene.update();
            }

            // serviceRepaints blocks until paint finishes, so updates and drawing do not overlap;
            // the 50 ms sleep gives about 20 frames a second.
            repaint(); //Update screen
            serviceRepaints(); //Update screen NOW, if applicable
            try {
                Thread.sleep(50); //Pause for 1/20 second
            } catch (Exception e) {
                //don't do anything
            }
        }
    }

    /*************************************************************************
     * Resumes the thread.
     */
    public final void showNotify() {
        startThread();
    }

    /*************************************************************************
     * Stops the thread.
     */
    public final void hideNotify() {
        stopThread();
    }
}
