/*
 * Runs a 30 second reaction game on a 3x3 grid, where puppies rise and sink on per-cell tick
 * timers and pressing the matching keypad digit while one is up soaks it. A background thread
 * started by startGame ticks every 50 ms, advancing the hammer, hit and pop timers of all nine
 * cells and repainting; paint and drawGrid only read those timers to choose what to draw.
 * keyPressed moves the screen from intro to play, turns digit keys into hits, and on the Menu soft
 * key after game over records the hit percentage as score and money. loadResources must run before
 * painting, and clearing animThread is how each stop path ends the thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Discipline mini game canvas
 * 
 */
public final class DisciplineGameCanvas extends Canvas implements Runnable {
    /*************************************************************************
     * VARIABLES
     *************************************************************************/

    /** Reference to the MobilePet application */
    private MobilePet midlet = null;
    /** Game statistics */
    private GameStats records = null;
    /** Manages game resources */
    private ResourceManager gameContext = null;
    /** Intro text */
    private String introText = "Soak your puppy to discipline it! The position of the puppy corresponds to the keypad on your phone.";
    /** Are we showing game intro? */
    private boolean showingIntro = true;
    /** Thread for animation */
    private Thread animThread = null;

    // ---------- Duck animation variables ----------
    /** Game images */
    private Image duckDownImage, duckUpImage, duckBonkedImage, panelImage, ouchImage,
            trainingImage, happinessImage, moneyImage;
    /** Hammer animation */
    private Image hammerImages[] = new Image[3];
    /** Countdown timers for popup positions */
    private int[] popTimers = new int[9];
    /** Countdown timers for hit display */
    private int[] hitTimers = new int[9];
    /** Hammer swinging animation */
    private int[] hammerTimers = new int[9];
    /** Number of hits */
    private int hitCount = 0;
    /** Number of popups */
    private int popCount = 0;
    /** Tick counter */
    private int tickCount = 0;
    /** Game Time in Seconds */
    private long gameSeconds = 30;
    /** Start Time */
    private long startTime = 0;
    /** Is the game over? */
    private boolean gameOver = false;

    // ---------- End Duck Animation variables ----------

    /*************************************************************************
     * METHODS
     *************************************************************************/

    /**
     * Creates a new instance
     * 
     * @param midlet
     *            Reference to the MIDlet
     * @param records
     *            Game statistics
     * @param gameContext
     *            Game resources
     */
    public DisciplineGameCanvas(MobilePet midlet, GameStats records,
            ResourceManager gameContext) {
        super();
        setFullScreenMode(true);

        this.midlet = midlet;
        this.gameContext = gameContext;
        this.records = records;

        // resetGame draws the first random delays from gameContext, so it must come after the
        // field assignments above; it also leaves the canvas on the intro screen.
        resetGame(); // Initialize game data
    }

    /**
     * Initialize game resources
     * 
     */
    public final void loadResources() {
        if (gameContext.verbose) {
            gameContext.logMessage("DisGameCanvas.loadResources()", true);
        }

        // paint and drawGrid read these images without null checks, so this must run before the
        // canvas is shown; duckUpImage also serves as the loaded marker for isResourcesPurged.
        duckUpImage = ResourceManager.loadImage("/games/dis/duck_up.png");
        duckBonkedImage = ResourceManager.loadImage("/games/dis/duck_bonked.png");
        duckDownImage = ResourceManager.loadImage("/games/dis/duck_down.png");
        panelImage = ResourceManager.loadImage("/game_panel.png");
        ouchImage = ResourceManager.loadImage("/games/dis/ouch.png");
        trainingImage = ResourceManager.loadImage("/games/green_up.png");
        ResourceManager.loadImage("/games/green_down.png");
        ResourceManager.loadImage("/games/red_up.png");
        happinessImage = ResourceManager.loadImage("/games/red_down.png");
        moneyImage = ResourceManager.loadImage("/money.png");
        // Files hammer0 to hammer2 fill hammerImages in order; drawGrid indexes them by the
        // absolute hammer timer, 0 to 2.
        for (int i = 0; i < hammerImages.length; i++) {
            hammerImages[i] = ResourceManager.loadImage("/games/dis/hammer" + i
                    + ".png");
        }

        // Load sound cues
        gameContext.cacheSound("hit");

        if (gameContext.verbose) {
            gameContext.logMessage(
                    "DisGameCanvas.loadResources(): Resources loaded.", true);
        }
    }

    /**
     * Destroy unneeded resources
     */
    public final void purgeResources() {
        if (gameContext.verbose) {
            gameContext.logMessage("DisGameCanvas.purgeResources()", true);
        }

        // Clearing the thread reference makes a running run() loop leave at its next check.
        animThread = null;

        duckUpImage = null;
        duckBonkedImage = null;
        duckDownImage = null;
        panelImage = null;
        ouchImage = null;
        trainingImage = null;
        happinessImage = null;
        moneyImage = null;
        for (int i = 0; i < hammerImages.length; i++) {
            hammerImages[i] = null;
        }

        if (gameContext.gcEnabled) { // Request garbage collection
            System.gc();
        }

        if (gameContext.verbose) {
            gameContext.logMessage(
                    "DisGameCanvas.purgeResources(): Resources purged.", true);
        }
    }

    /**
     * Are resources purged?
     * 
     * @return Yes if resources are purged
     */
    public final boolean isResourcesPurged() {
        // Only duckUpImage is tested; loadResources sets it and purgeResources clears it, so it
        // stands for the whole set.
        if (duckUpImage == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Animation loop: ends the game when time runs out, repaints and
     * advances the puppy and hammer timers.
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // The loop runs only while animThread still names this thread, so any code that clears or
        // replaces animThread ends it after the current pass.
        Thread thread = Thread.currentThread();

        while (animThread == thread) {
            try {
                // Time is not checked during the intro, and startTime is set again when the intro
                // ends, so the 30 seconds count from the start of play. Once time is up the pass
                // still repaints, so the game-over screen appears, and then the loop exits.
                if (!showingIntro
                        && System.currentTimeMillis() >= startTime
                                + (gameSeconds * 1000)) {
                    animThread = null;
                    gameOver = true;
                    gameContext.playSound("fanfare");
                }
                repaint();
                serviceRepaints();
                if (!showingIntro) {
                    // Each cell is in one stage at a time, checked in this order: hammer swing,
                    // hit display, puppy up, puppy down. The hit and pop timers stay frozen while
                    // an earlier stage runs, so a hit plays out fully before the down delay set by
                    // hitPuppy starts counting.
                    for (int i = 0; i < 9; i++) {
                        // A hit sets the hammer to 2; it steps 2, 1, 0, -1, -2, and on reaching -3
                        // it is parked at -10, the idle value that fails this test.
                        if (hammerTimers[i] >= -2) {
                            hammerTimers[i]--;
                            if (hammerTimers[i] == -3) {
                                hammerTimers[i] = -10;
                            }
                        } else if (hitTimers[i] > 0) {
                            hitTimers[i]--;
                        } else if (popTimers[i] > 0) {
                            popTimers[i]--;
                            if (popTimers[i] == 0) {
                                popTimers[i] = (-50 - gameContext.randomInt(150));
                            }
                        } else {
                            // A negative timer counts up toward 0; reaching 0 raises the puppy for
                            // 20 plus randomInt(50) ticks and counts one popup, so popCount counts
                            // only rises that took place.
                            popTimers[i]++;
                            if (popTimers[i] == 0) {
                                popCount++;
                                popTimers[i] = (20 + gameContext.randomInt(50));
                            }
                        }
                    }
                    tickCount++;
                }
                // At 50 ms per pass the game runs about 20 ticks a second. Any exception,
                // including an interrupt of this sleep, is swallowed and the loop carries on.
                Thread.sleep(50);
            } catch (Exception e) { // Ignore all exceptions
            }
        }
    }

    /**
     * Starts the game
     * 
     */
    public final void startGame() {
        // Reset game
        resetGame();

        // Start the animation thread
        if (animThread == null) {
            // resetGame has just cleared animThread, so a new thread starts here, and any older
            // thread stops because it no longer matches.
            animThread = new Thread(this);
            animThread.start();
        }
    }

    /**
     * Stops the game
     * 
     */
    private void stopGame() {
        // Only drops the thread reference; the loop notices on its next check, and the game state
        // is left as it is.
        animThread = null;
    }

    /**
     * Resets the game
     * 
     */
    public final void resetGame() {
        tickCount = 0;
        gameOver = false;
        showingIntro = true;
        // startTime is set again when the intro is left, so this value only matters until then.
        startTime = System.currentTimeMillis();
        popCount = 0;
        hitCount = 0;

        for (int i = 0; i < 9; i++) {
            // Each cell starts down with a random delay of 1 to 50 ticks, so the puppies do not
            // all rise together, and each rise is counted as a popup.
            popTimers[i] = -1 - gameContext.randomInt(50);
            // 0 means no hit display; -10 is the idle hammer value that run and drawGrid both
            // treat as no swing.
            hitTimers[i] = 0;
            hammerTimers[i] = -10;
        }

        animThread = null;
    }

    /**
     * Paint method, draws images and text to the canvas
     * 
     * @param graphics
     *            Graphics object for the canvas
     */
    public final void paint(Graphics graphics) {
        int i;
        int imageHeight;
        int x, y;
        String[] textStrings;

        // Clear screen
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Panels are centered by the small panel's width, and x and y are then advanced for the
        // rows drawn below it.
        x = (getWidth() - gameContext.panelSmallImage.getWidth()) / 2;
        y = 2;
        imageHeight = 0;
        graphics.drawImage(gameContext.panelSmallImage, x, y, Graphics.TOP
                | Graphics.LEFT);
        if (showingIntro) {
            // Draw panel
            y += gameContext.panelSmallImage.getHeight() + 3;
            graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Draw Intro Text
            y += 8;
            // The wrapped intro text is split on newlines and each line is centered on its own.
            textStrings = BitmapFont.split("\n",
                    gameContext.outlineFont.wrapText(introText, 110));
            for (i = 0; i < textStrings.length; i++) {
                gameContext.outlineFont.drawString(graphics, textStrings[i],
                        (getWidth() - gameContext.outlineFont
                                .stringWidth(textStrings[i])) / 2, y);
                y += gameContext.outlineFont.lineHeight;
            }

            // The title goes at a fixed y of 9, over the small panel at the top.
            gameContext.outlineFont.drawString(graphics,
                    "Discipline",
                    (getWidth() - gameContext.outlineFont
                            .stringWidth("Discipline")) >> 1, 9);
            gameContext.drawLeftLabel(graphics, this, "Menu");
            gameContext.drawRightLabel(graphics, this, "Continue");
        } else {
            if (!gameOver) {
                drawGrid(graphics);
                
                // Whole seconds come from integer division: after 12.7 s elapsed is 12, so the
                // label reads Time: 18.
                long elapsed = ((System.currentTimeMillis() - startTime) / 1000);
                gameContext.outlineFont.drawString(graphics, "Time: "
                        + (gameSeconds - elapsed), (getWidth() - gameContext.outlineFont
                        .stringWidth("Time: "
                                + (gameSeconds - elapsed))) / 2, 9);
                gameContext.drawLeftLabel(graphics, this, "Menu");
            } else {
                // Draw panel
                y += gameContext.panelSmallImage.getHeight() + 3;
                graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);

                gameContext.outlineFont.drawString(graphics,
                        "Discipline Over!",
                        (getWidth() - gameContext.outlineFont
                                .stringWidth("Discipline Over!")) >> 1, 9);
                gameContext.drawLeftLabel(graphics, this, "Menu");

                y += 10;
                x+=12;
                // hitPuppy sends a hit puppy down at once, so each rise gives at most one hit; 7
                // hits out of 10 popups gives 70.
                int pct = (hitCount*100 / popCount);
                gameContext.outlineFont.drawString(graphics, "Soaked", x, y);
                gameContext.outlineFont.drawString(graphics, pct + "%", x + 60, y);
                
                y += gameContext.outlineFont.lineHeight + 2;
                gameContext.outlineFont.drawString(graphics, "Money", x, y);
                graphics.drawImage(moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
                // The money figure shown is the same pct that keyPressed pays when the player
                // leaves this screen.
                gameContext.outlineFont.drawString(graphics, Integer.toString(pct), x + 60+moneyImage.getWidth()+3, y);
                y += gameContext.outlineFont.lineHeight + 2;
                gameContext.outlineFont.drawString(graphics, "Training", x, y);
                // The training and happiness rows show only an icon, with no number.
                graphics.drawImage(trainingImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
                
                y += gameContext.outlineFont.lineHeight + 2;
                gameContext.outlineFont.drawString(graphics, "Happiness", x, y);
                graphics.drawImage(happinessImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
                
            }
        }
    }

    private void drawGrid(Graphics graphics) {
        // Duck space
        int hSpace = (getWidth() - 14 - (duckUpImage.getWidth() * 3)) / 2;
        int vSpace = (getHeight() - 40 - (duckUpImage.getHeight() * 3)) / 2;
        // hDisp and wDisp place the smaller down image so that its bottom edge lines up with the
        // up image and it is centered across it.
        int hDisp = duckUpImage.getHeight() - duckDownImage.getHeight();
        int wDisp = (duckUpImage.getWidth() - duckDownImage.getWidth()) / 2;
        int i = 0;
        int hammer = 0;
        // Cells are numbered row by row, so i = 3*y + x equals the keypad digit minus one.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int X = 7 + x * (duckUpImage.getWidth() + hSpace);
                int Y = 20 + y * (duckUpImage.getHeight() + vSpace);
                // A positive hammer timer means the swing is still coming down, so the puppy stays
                // drawn up until the hammer reaches 0.
                if (hammerTimers[i] > 0) {
                    graphics.drawImage(duckUpImage, X, Y, Graphics.TOP
                            | Graphics.LEFT);
                } else if (hitTimers[i] > 0) {
                    // As hitTimers falls from 10 to 1, the bonked image slides from 0 to 18 pixels
                    // down, clipped to the cell so it sinks out of view, while the ouch image
                    // rises from 20 to 11 pixels below the cell top.
                    int offy = Y + 20 - (10 - hitTimers[i]);
                    graphics.setClip(X, Y, duckUpImage.getWidth(), duckUpImage
                            .getHeight());
                    graphics.drawImage(duckBonkedImage, X, Y+(20-(hitTimers[i]*2)), Graphics.TOP
                            | Graphics.LEFT);
                    // The clip is restored before the ouch image is drawn, so it can reach outside
                    // the cell.
                    graphics.setClip(0,0,getWidth(),getHeight());
                    graphics.drawImage(ouchImage, X
                            + (duckUpImage.getWidth() - ouchImage.getWidth())
                            / 2, offy, Graphics.TOP | Graphics.LEFT);
                } else if (popTimers[i] <= 0) {
                    graphics.drawImage(duckDownImage, 7 + x
                            * (duckUpImage.getWidth() + hSpace) + wDisp, 20
                            + y * (duckUpImage.getHeight() + vSpace) + hDisp,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(duckUpImage, 7 + x
                            * (duckUpImage.getWidth() + hSpace), 20 + y
                            * (duckUpImage.getHeight() + vSpace),
                            Graphics.TOP | Graphics.LEFT);
                }
                i++;
            }
        }
        // Draw any hammers
        i = 0;
        // Hammers are drawn in a second pass, 20 pixels above their cells, so they sit on top of
        // any puppy they overlap.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                if (hammerTimers[i] >= -2) {
                    // The absolute timer picks the frame: 2, 1, 0, -1, -2 show hammer2, hammer1,
                    // hammer0, hammer1, hammer2, a swing down and back.
                    if ((hammer = hammerTimers[i]) < 0) {
                        hammer *= -1;
                    }
                    int X = 7 + x * (duckUpImage.getWidth() + hSpace);
                    int Y = 20 + y * (duckUpImage.getHeight() + vSpace) - 20;
                    graphics.drawImage(hammerImages[hammer], X, Y, Graphics.TOP
                            | Graphics.LEFT);
                }
                i++;
            }
        }
    }

    /**
     * Handles key presses.
     * 
     * @param keyCode
     *            Key code
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    public final void keyPressed(int keyCode) {
        // The left soft key is -6 by default, or -21 or 21 when altKeys is set.
        if (((gameContext.altKeys == false) && (keyCode == -6))
                || ((gameContext.altKeys == true) && ((keyCode == -21) || (keyCode == 21)))) // Back
                                                                        // to
                                                                        // menu
        {
            // Score and money are recorded only when leaving after the game is over; leaving
            // mid-game records nothing.
            if (gameOver) {
                // The same percentage is recorded as the score and paid as money, as the
                // game-over screen shows it. For example, 70 pays 70.
                int pct = (hitCount*100 / popCount);
                records.recordScore(pct);
                records.addMoney(pct);
            }
            stopGame();
            midlet.showMainMenu();
        } else if (((gameContext.altKeys == false) && (keyCode == -7))
                || ((gameContext.altKeys == true) && ((keyCode == -22) || (keyCode == 22)))) // Continue
                                                                        // after
                                                                        // intro
        {
            // The right soft key (-7, or -22 or 22 with altKeys) acts only on the intro;
            // restarting startTime here makes the timer count from the start of play.
            if (showingIntro) {
                showingIntro = false;
                startTime = System.currentTimeMillis();
            }
        } else if (showingIntro) // Any other key also continues after intro
        {
            // Any other key leaves the intro in the same way, and that key does not also hit a
            // puppy.
            showingIntro = false;
            startTime = System.currentTimeMillis();
        } else if (!gameOver) // Puppy hit, while the game runs
        {
            // Only digits 1 to 9 act here. After game over, no key but Menu does anything.
            switch (keyCode) {
            case Canvas.KEY_NUM1:
                hitPuppy(1);
                break;
            case Canvas.KEY_NUM2:
                hitPuppy(2);
                break;
            case Canvas.KEY_NUM3:
                hitPuppy(3);
                break;
            case Canvas.KEY_NUM4:
                hitPuppy(4);
                break;
            case Canvas.KEY_NUM5:
                hitPuppy(5);
                break;
            case Canvas.KEY_NUM6:
                hitPuppy(6);
                break;
            case Canvas.KEY_NUM7:
                hitPuppy(7);
                break;
            case Canvas.KEY_NUM8:
                hitPuppy(8);
                break;
            case Canvas.KEY_NUM9:
                hitPuppy(9);
                break;
            }
        }
    }

    private void hitPuppy(int p) {
        // This turns the key digit into the cell index that drawGrid uses, so key 1 is the
        // top-left cell.
        p--; // Make this zero based from a real offset
        // A hit counts only while the puppy is up and no hit is showing; pressing a key for a down
        // puppy does nothing.
        if (popTimers[p] > 0 && hitTimers[p] == 0) {
            gameContext.playSound("pickup");
            // The puppy goes straight to a down delay, which ends its rise so it cannot be hit
            // twice; run holds this delay until the hammer and hit display finish.
            popTimers[p] = (-50 - gameContext.randomInt(150));
            // The swing then takes 5 ticks from 2 down to -3, followed by 10 ticks of sinking.
            hammerTimers[p] = 2;
            hitTimers[p] = 10;
            gameContext.display.vibrate(100);
            hitCount++;
        }
    }

    /**
     * Handles key releases.
     * 
     * @param keyCode
     *            Key code
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    public final void keyReleased(int keyCode) {
    }
}
