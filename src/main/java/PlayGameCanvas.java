/*
 * Runs a side-scrolling running minigame on a full-screen canvas. A background thread updates
 * scroll offsets, obstacle positions, jump timing and energy on each pass, and paint draws the
 * frame from those same fields. Key events move the game between the instructions, playing and
 * game-over states, and they set jump or duck flags that the loop reads on its next tick.
 * loadResources must run before startGame, because obstacle setup and the loop read image sizes.
 * purgeResources ends the loop and drops the images, after which paint draws nothing. Distance
 * becomes money and recorded distance only when the player leaves from the game-over screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayGameCanvas extends Canvas implements Runnable {

    // Main app
    private MobilePet midlet = null;
    private ResourceManager resources = null;
    private GameStats petState = null;

    private String instructions = "Make your puppy grow big and strong, help him run home while avoiding the obstacles. Press 'Up' to jump and 'Down' to duck.";

    // RESOURCES
    private Image gamePanelImage;
    private Image greenUpIcon;
    private Image redUpIcon;
    private Image moneyIcon;

    private Image grassBackTile;
    private Image grassFrontTile;

    private Image dogRunImage;
    private Image dogCrawlImage;

    private Image powerBarFill;
    private Image powerBarFrame;

    private Image positiveMsgImage;
    private Image negativeMsgImage;

    // VARIABLES

    // Image animation
    private int runFrame = 0;
    /**
     * Each sprite sheet stacks its frames vertically: run frames are runHeight tall and crawl
     * frames crawlHeight tall. dogWidth also sets the width of the collision box.
     */
    private int dogWidth = 48;
    private int runHeight = 35;
    private int crawlHeight = 27;
    private int crawlWidth = 61;

    // Modes
    private int jumpCountdown = -1;
    /**
     * -1 means the dog is on the ground. Up sets this to jumpDuration, and the loop counts it back
     * down to -1. While it is not -1, including at 0, ground obstacles cost no energy.
     */
    private int jumpDuration = 8;
    /**
     * True only while Down is held and the dog is not jumping. It protects against type 2
     * obstacles only.
     */
    private boolean ducking = false;
    private int crawlFrame = 0;

    private int dogX = 15;
    /**
     * Drains on every tick the dog overlaps an obstacle. The power bar shows (energy / 3) * 2
     * pixels, so the starting 150 fills 100 pixels.
     */
    private int energy = 150;

    // Keep track of the size of the game surface
    private int canvasWidth, canvasHeight;

    // The special game thread
    private Thread gameThread = null;

    // Keep track of the frame ticks
    private int frameTicks = 0;

    /**
     * Grows by -obstacleSpeed on each playing tick. It is shown, and paid out, as distance / 100.
     */
    private int distance = 0;

    // Keep track of the game state
    private int menuState = 0;
    /**
     * The three states are plain ints, and gameState is compared against them by value.
     */
    private int playingState = 1;
    private int overState = 2;
    private int gameState = menuState;

    // Used by grass layers
    private int grassSpeed = -3;
    private int obstacleSpeed = -5;
    private int grassTick = 0;
    private int obstacleTick = 0;
    private int grassOffsetX = 0;
    private int frontGrassOffset = 0;
    /**
     * Decremented on odd ticks and wrapped back to 0 at -canvasWidth.
     */
    private int panelScroll = 0;

    // Obstacles
    private int obstacleCount = 5;
    /**
     * Each row is {x position, type}. The type indexes obstacleImages and obstacleWidths, and type
     * 2 is the obstacle the dog passes by ducking.
     */
    private int[][] obstacles;
    private Image[] obstacleImages = new Image[4];
    /**
     * Per-type widths, kept in the same order as obstacleImages. They are used for the off-screen
     * test and for respawn spacing.
     */
    private int[] obstacleWidths = {21, 40, 119, 29};

    // Floating text - positive and negative messages
    private int hitTimer = 0;
    /**
     * Selects one of four rows in the message strip image.
     */
    private int messageOffset = 0;
    private boolean positiveMessage = false;
    private boolean negativeMessage = false;
    /**
     * Number of ticks a hit message stays up. The message starts again only after this timer runs
     * out.
     */
    private int hitDuration = 15;

    /**
     * With the collar, each tick of overlap costs 1 energy instead of 2.
     */
    private boolean hasPowerCollar = false;


    // PUBLIC METHODS
    public PlayGameCanvas(MobilePet midlet, GameStats petState, ResourceManager resources) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.resources = resources;
        this.petState = petState;

        // paint reads the size again on every frame.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public final void loadResources() {
        if (resources.verbose) {
            resources.logMessage("PlayGameCanvas.loadResources()", true);
        }

        // grassBackTile is loaded first, and isUnloaded and paint test it as the marker for the
        // whole set. loadImage leaves a field null if its file cannot be read.
        grassBackTile = ResourceManager.loadImage("/games/play/grass0.png");
        grassFrontTile = ResourceManager.loadImage("/games/play/grass1.png");

        dogRunImage = ResourceManager.loadImage("/games/play/dogrun.png");
        dogCrawlImage = ResourceManager.loadImage("/games/play/dogcrawl.png");

        // The array order fixes the type numbers. checkCollisions and both obstacle draw methods
        // test for type 2 by number.
        obstacleImages[0] = ResourceManager.loadImage("/games/play/barrel.png");
        obstacleImages[1] = ResourceManager.loadImage("/games/play/log.png");
        obstacleImages[2] = ResourceManager.loadImage("/games/play/tunnel.png");
        obstacleImages[3] = ResourceManager.loadImage("/games/play/mushroom.png");

        gamePanelImage = ResourceManager.loadImage("/game_panel.png");

        powerBarFrame = ResourceManager.loadImage("/games/play/powerbar.png");
        powerBarFill = ResourceManager.loadImage("/games/play/bar.png");

        greenUpIcon = ResourceManager.loadImage("/games/green_up.png");
        ResourceManager.loadImage("/games/green_down.png");

        redUpIcon = ResourceManager.loadImage("/games/red_up.png");
        ResourceManager.loadImage("/games/red_down.png");

        moneyIcon = ResourceManager.loadImage("/money.png");

        positiveMsgImage = ResourceManager.loadImage("/games/feed/positive_msgs.png");
        negativeMsgImage = ResourceManager.loadImage("/games/feed/negative_msgs.png");


        if (resources.verbose) {
            resources.logMessage("PlayGameCanvas.loadResources(): Resources loaded.", true);
        }
    }

    public final void purgeResources() {
        if (resources.verbose) {
            resources.logMessage("PlayGameCanvas.purgeResources()", true);
        }

        // Clearing gameThread makes the run loop exit at its next check.
        gameThread = null;

        obstacleImages[0] = obstacleImages[1] = obstacleImages[2] = obstacleImages[3] = null;

        grassFrontTile = null;
        grassBackTile = null;

        dogCrawlImage = null;
        dogRunImage = null;

        powerBarFill = null;
        powerBarFrame = null;

        negativeMsgImage = null;
        positiveMsgImage = null;

        gamePanelImage = null;
        greenUpIcon = redUpIcon = null;
        moneyIcon = null;

        if (resources.gcEnabled) System.gc();

        if (resources.verbose) {
            resources.logMessage("PlayGameCanvas.purgeResources(): Resources purged.", true);
        }
    }

    /**
     * Reports unloaded while the back grass tile is null. That tile is set first in loadResources
     * and cleared in purgeResources.
     */
    public final boolean isUnloaded() {
        if (grassBackTile == null) return true;
        else return false;
    }

    /**
     * The loop keeps running only while gameThread still refers to this thread. Setting gameThread
     * to null or to a new thread makes this loop finish its current pass and stop.
     */
    public final void run() {
        Thread runningThread = Thread.currentThread();

        while (gameThread == runningThread) {
            if (gameState == playingState) {
                frameTicks++;
                // obstacleSpeed is negative, so subtracting it adds distance. At -5, 100 ticks add
                // 500, which shows as 5m.
                distance -= obstacleSpeed;

                // Increase the game difficulty
                if (frameTicks == 400) {
                    // Make ground and obstacles move faster
                    grassSpeed--;
                    obstacleSpeed--;

                    // Make jumps faster
                    if (jumpDuration > 4) jumpDuration--;

                    // Every 400 playing ticks both speeds gain one pixel per tick, for example
                    // -3/-5 becoming -4/-6. jumpDuration shrinks by one each time but stops at 4.
                    // Resetting frameTicks also restarts the odd/even pattern from even.
                    frameTicks = 0;
                }

                // Move the dog
                if ((frameTicks & 1) == 1) {
                    // Animation steps only on odd ticks, so each frame shows for two ticks. The
                    // run sheet cycles through 3 frames and the crawl sheet through 2.
                    runFrame++;
                    crawlFrame++;

                    if (runFrame >= 3) runFrame = 0;
                    if (crawlFrame >= 2) crawlFrame = 0;

                    panelScroll--;
                    if (panelScroll == -canvasWidth) {
                        panelScroll = 0;
                    }
                }

                grassTick++;
                obstacleTick++;

                // Check for jumping
                if (jumpCountdown >= 0 && (frameTicks & 1) != 0) {
                    // The countdown drops only on odd ticks. A jump of 8 takes 9 decrements to
                    // reach -1, about 18 ticks.
                    jumpCountdown--;
                }

                // Move the ground
                if (grassSpeed < 0) {
                    // The offset stays in [0, tile width), so the two tile copies in
                    // drawBackground line up. For example, a width of 100, an offset of 98 and a
                    // speed of -3 give 101, which wraps to 1.
                    grassOffsetX -= grassSpeed;
                    if (grassOffsetX >= grassBackTile.getWidth()) {
                        grassOffsetX -= grassBackTile.getWidth();
                    }
                }
                else if (grassTick >= grassSpeed) {
                    grassOffsetX++;
                    grassTick = 0;

                    if (grassOffsetX == grassBackTile.getWidth()) grassOffsetX = 0;
                }

                // Move the front grass at obstacle speed
                if (obstacleSpeed < 0) {
                    // The front grass moves at obstacle speed, so obstacles appear to sit on it.
                    frontGrassOffset -= obstacleSpeed;
                    if (frontGrassOffset >= grassFrontTile.getWidth()) {
                        frontGrassOffset -= grassFrontTile.getWidth();
                    }
                }
                else if (obstacleTick >= obstacleSpeed) {
                    frontGrassOffset++;
                    obstacleTick = 0;

                    if (frontGrassOffset == grassFrontTile.getWidth()) frontGrassOffset = 0;
                }

                // Move the obstacles, respawning those that left the screen behind the furthest one
                for (int i = 0; i < obstacles.length; i++) {
                    obstacles[i][0] += obstacleSpeed;

                    // An obstacle is recycled once its right edge is past the left side of the
                    // screen. It is placed after the rightmost other obstacle at a gap of that
                    // obstacle's width, plus two thirds of the screen, plus a random value below
                    // half the screen. On a 240-pixel screen the gap is width + 160 + 0..119.
                    if (obstacles[i][0] < -obstacleWidths[obstacles[i][1]]) {
                        int index = -1;
                        int furthest = -1;

                        // Skipping i keeps the recycled obstacle from being measured against
                        // itself. index and furthest end up holding the rightmost of the remaining
                        // obstacles.
                        for (int j = 0; j < obstacles.length; j++) {
                            // Ignore this one
                            if (j == i) continue;

                            if (index < 0) {
                                index = j;
                                furthest = obstacles[j][0];
                            }
                            else {
                                if (obstacles[j][0] > furthest) {
                                    index = j;
                                    furthest = obstacles[j][0];
                                }
                            }
                        }

                        // The new type is picked first. The spacing then uses the width of the
                        // obstacle at index, not of the new one.
                        obstacles[i][1] = resources.randomInt(obstacleImages.length);
                        obstacles[i][0] = furthest + obstacleWidths[obstacles[index][1]] + getWidth() / 3 * 2 + resources.randomInt(getWidth() / 2);
                    }
                }

                // Check whether the dog is running into anything; if so, reduce energy
                checkCollisions();

                // Runs after checkCollisions, so a hit on this tick starts its full hitDuration
                // before the first countdown step.
                updateHitTimer();
            }

            // Repaints on every pass, in all states. serviceRepaints waits for the pending paint
            // before the sleep.
            repaint();
            serviceRepaints();

            // Each pass lasts 20 ms plus the time spent updating and painting.
            try { Thread.sleep(20); }
            catch (Exception e) {}
        }
    }

    public final void startGame() {
        // resetGame sets gameThread to null, so the check below always creates a new thread. Any
        // older loop then sees the mismatch and exits.
        resetGame();

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void stopThread() {
        gameThread = null;
    }

    /**
     * Returns to the instructions state with the starting speeds, energy and timers. It rereads
     * the collar from the pet's inventory each time. It needs the obstacle images already loaded,
     * because initObstacles reads their widths.
     */
    public final void resetGame() {
        gameThread = null;

        gameState = menuState;

        energy = 150;
        grassSpeed = -3;
        obstacleSpeed = -5;

        jumpDuration = 8;

        frameTicks = 0;
        distance = 0;
        runFrame = 0;

        jumpCountdown = -1;
        ducking = false;

        hitTimer = 0;
        messageOffset = 0;
        positiveMessage = false;
        negativeMessage = false;

        hasPowerCollar = false;

        if (petState.getItemCount("power collar") > 0) {
            hasPowerCollar = true;
            System.out.println("Wicked collar!");
        }

        initObstacles();
    }

    /**
     * The first obstacle starts at the right edge of the screen. Each later one is spaced after
     * the previous one by that obstacle's image width, plus two thirds of the screen, plus a
     * random value below half the screen. A type is set at the end of each iteration, so it is
     * ready when the next obstacle reads it.
     */
    private void initObstacles() {
        obstacles = new int[obstacleCount][2];

        for (int i = 0; i < obstacleCount; i++) {
            if (i == 0) {
                obstacles[i][0] = getWidth();
            }
            else {
                obstacles[i][0] = obstacles[i - 1][0] + obstacleImages[obstacles[i - 1][1]].getWidth() + getWidth() / 3 * 2 + resources.randomInt(getWidth() / 2);
            }

            obstacles[i][1] = resources.randomInt(obstacleImages.length);
        }
    }

    private void checkCollisions() {
        Image img;

        for (int i = 0; i < obstacleCount; i++) {
            img = obstacleImages[obstacles[i][1]];

            // This is a horizontal overlap test only, with the dog's box trimmed by 10 pixels on
            // each side. With dogX 15 and width 48, an obstacle hits if it spans any x from 26 to
            // 52.
            if (obstacles[i][0] + img.getWidth() > dogX + 10 && obstacles[i][0] < dogX + dogWidth - 10) {
                // Type 2 hurts unless the dog is ducking. Every other type hurts unless the dog is
                // mid-jump.
                if (obstacles[i][1] == 2) {
                    if (!ducking) {
                        if (hasPowerCollar) {
                            energy--;
                        }
                        else {
                            // Energy is lost on every tick of overlap. Without the collar, 75
                            // overlapping ticks use up the starting 150.
                            energy = energy - 2;
                        }

                        // While a message is showing, further hits neither restart its timer nor
                        // change its row.
                        if (!negativeMessage) {
                            negativeMessage = true;
                            hitTimer = hitDuration;
                            messageOffset = resources.randomInt(4);
                        }
                    }
                }
                else {
                    if (jumpCountdown == -1) {
                        if (hasPowerCollar) {
                            energy--;
                        }
                        else {
                            energy = energy - 2;
                        }

                        if (!negativeMessage) {
                            negativeMessage = true;
                            hitTimer = hitDuration;
                            messageOffset = resources.randomInt(4);
                        }
                    }
                }

                // Clamping to 0 keeps the power bar clip width from going negative. Nulling
                // gameThread ends the loop after this pass, and that pass's repaint draws the
                // game-over screen.
                if (energy <= 0) {
                    gameState = overState;
                    energy = 0;

                    resources.playSound("fanfare");

                    gameThread = null;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Draws nothing until loadResources has run.
        if (grassBackTile == null) return;

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        drawBackground(g);

        // Type 2 obstacles are drawn after the dog so they cover it, while the other types are
        // drawn behind it.
        drawGroundObstacles(g);
        drawDog(g);
        drawAirObstacles(g);

        if (hitTimer != 0) {
            drawFeedback(g);
        }

        // Resets the clip, because drawDog and drawFeedback narrow it to single sprite frames.
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // Panel
        int x = (canvasWidth - resources.panelSmallImage.getWidth()) >> 1;
        int y = 0;
        y += 2;
        g.drawImage(resources.panelSmallImage, x, y, Graphics.TOP | Graphics.LEFT);

        if (gameState == menuState) {
            // Game panel
            y += resources.panelSmallImage.getHeight() + 3;
            g.drawImage(gamePanelImage, x, y, Graphics.TOP | Graphics.LEFT);
            y += 8;

            // Wraps the instructions to 110 pixels, then centres each resulting line on its own.
            String[] lines = BitmapFont.split("\n", resources.outlineFont.wrapText(instructions, 110));

            for (int i = 0; i < lines.length; i++) {
                resources.outlineFont.drawString(g, lines[i], (canvasWidth - resources.outlineFont.stringWidth(lines[i])) >> 1, y);
                y += resources.outlineFont.lineHeight;
            }

            resources.outlineFont.drawString(g, "Walkies!", (canvasWidth - resources.outlineFont.stringWidth("Walkies!")) >> 1, 9);

            resources.drawLeftLabel(g, this, "Menu");
            resources.drawRightLabel(g, this, "Continue");
        }
        else if (gameState == playingState) {
            resources.outlineFont.drawString(g, "Distance: " + (distance / 100) + "m", (canvasWidth - resources.outlineFont.stringWidth("Distance: " + (distance / 100) + "m")) >> 1, 9);
            resources.drawLeftLabel(g, this, "Menu");

            // Power Bar
            x = (canvasWidth - powerBarFrame.getWidth()) >> 1;
            y += resources.panelSmallImage.getHeight() + 5;

            g.drawImage(powerBarFrame, x, y, Graphics.TOP | Graphics.LEFT);
            // Clips the fill image to (energy / 3) * 2 pixels wide. For example, 150 gives 100
            // pixels and 75 gives 50.
            g.setClip(x + 1, y + 1, (energy / 3) * 2, powerBarFill.getHeight());
            g.drawImage(powerBarFill, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (gameState == overState) {
            y += resources.panelSmallImage.getHeight() + 3;
            g.drawImage(gamePanelImage, x, y, Graphics.TOP | Graphics.LEFT);

            resources.outlineFont.drawString(g, "Walkies Over!", (canvasWidth - resources.outlineFont.stringWidth("Walkies Over!")) >> 1, 9);
            resources.drawLeftLabel(g, this, "Continue");


            y += 10;
            x += 15;

            // The money shown is distance / 100, the same amount keyPressed pays out on leaving.
            resources.outlineFont.drawString(g, "Distance", x, y);
            resources.outlineFont.drawString(g, (distance / 100) + "m", x + 60, y);

            y += resources.outlineFont.lineHeight;
            resources.outlineFont.drawString(g, "Money", x, y);
            g.drawImage(moneyIcon, x + 60, y, Graphics.TOP | Graphics.LEFT);
            resources.outlineFont.drawString(g, Integer.toString((distance / 100)), x + 60 + moneyIcon.getWidth() + 3, y);

            y += resources.outlineFont.lineHeight + 1;
            resources.outlineFont.drawString(g, "Training", x, y);
            // The Training, Happiness and Hunger icons are fixed and do not depend on how the run
            // went.
            g.drawImage(greenUpIcon, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += resources.outlineFont.lineHeight + 1;
            resources.outlineFont.drawString(g, "Happiness", x, y);
            g.drawImage(greenUpIcon, x + 60, y, Graphics.TOP | Graphics.LEFT);

            y += resources.outlineFont.lineHeight + 1;
            resources.outlineFont.drawString(g, "Hunger", x, y);
            g.drawImage(redUpIcon, x + 60, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawFeedback(Graphics g) {
        // Float the message upwards above the dog as the hit timer runs down
        int x = dogX;
        // The message starts 25 pixels above the top of the running dog. It then rises one pixel
        // per tick as hitTimer falls: 5 pixels up at 15, and 19 pixels up at 1.
        int y = canvasHeight - runHeight - 25;
        y -= (20 - hitTimer);

        if (negativeMessage) {
            g.setClip(x, y, negativeMsgImage.getWidth(), 11);
            // The clip shows one 11-pixel row, and the image is shifted up by messageOffset rows.
            // An offset of 2 draws the image at y - 22.
            g.drawImage(negativeMsgImage, x, y - (messageOffset * 11), Graphics.TOP | Graphics.LEFT);
        }
        else if (positiveMessage) {
            // Positive messages use 9-pixel rows instead of 11.
            g.setClip(x, y, positiveMsgImage.getWidth(), 9);
            g.drawImage(positiveMsgImage, x, y - (messageOffset * 9), Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Clears both message flags when the timer reaches 0, so the next hit can start a new message.
     */
    private void updateHitTimer() {
        if (hitTimer > 0) {
            hitTimer--;

            if (hitTimer == 0) {
                negativeMessage = false;
                positiveMessage = false;
            }
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(0x009AD6FF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Grass
        int x, y;

        // The front grass sits at the bottom of the canvas, and the back grass is stacked directly
        // above it. Each layer is drawn twice, one tile width apart, from -offset.
        x = -frontGrassOffset;
        y = canvasHeight - grassFrontTile.getHeight();
        g.drawImage(grassFrontTile, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(grassFrontTile, x + grassFrontTile.getWidth(), y, Graphics.TOP | Graphics.LEFT);

        x = -grassOffsetX;
        y -= grassBackTile.getHeight();
        g.drawImage(grassBackTile, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(grassBackTile, x + grassBackTile.getWidth(), y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawGroundObstacles(Graphics g) {
        int x;
        Image img;

        for (int i = 0; i < obstacles.length; i++) {
            // Ignore this if it's a tunnel
            if (obstacles[i][1] != 2) {
                x = obstacles[i][0];
                img = obstacleImages[obstacles[i][1]];

                // Draws only obstacles that are at least partly on screen, with their bottom edge
                // 15 pixels above the canvas bottom.
                if (x < canvasWidth && x >= -img.getWidth()) {
                    g.drawImage(obstacleImages[obstacles[i][1]], x, canvasHeight - img.getHeight() - 15, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawAirObstacles(Graphics g) {
        int x;
        Image img;

        for (int i = 0; i < obstacles.length; i++) {
            // Only draw this if it's a tunnel
            if (obstacles[i][1] == 2) {
                x = obstacles[i][0];
                img = obstacleImages[obstacles[i][1]];

                // Uses the same baseline as the ground obstacles. Only the drawing order differs.
                if (x < canvasWidth && x >= -img.getWidth()) {
                    g.drawImage(obstacleImages[obstacles[i][1]], x, canvasHeight - img.getHeight() - 15, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawDog(Graphics g) {
        // The top of the running sprite when the dog is on the ground, 22 pixels above the bottom.
        int y = canvasHeight - runHeight - 22;

        // While airborne, the clip always shows the first run frame. With a jumpDuration of 8, the
        // dog rises 15, 20, 25, 25, 25, 25, 20 and then 15 pixels as the countdown goes from 8 to
        // 1.
        if (jumpCountdown > 0) {
            if (jumpCountdown == 1 || jumpCountdown == jumpDuration) {
                g.setClip(dogX, y - 25 + 10, dogWidth, runHeight);
                g.drawImage(dogRunImage, dogX, y - 25 + 10, Graphics.TOP | Graphics.LEFT);
            }
            else if (jumpCountdown == 2 || jumpCountdown == jumpDuration - 1) {
                g.setClip(dogX, y - 25 + 5, dogWidth, runHeight);
                g.drawImage(dogRunImage, dogX, y - 25 + 5, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.setClip(dogX, y - 25, dogWidth, runHeight);
                g.drawImage(dogRunImage, dogX, y - 25, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            if (ducking) {
                g.setClip(dogX, canvasHeight - crawlHeight - 17, crawlWidth, crawlHeight);
                // The crawl sprite sits 17 pixels above the bottom. crawlFrame shifts the sheet up
                // by one row per frame.
                g.drawImage(dogCrawlImage, dogX, canvasHeight - crawlHeight - 17 - (crawlHeight * crawlFrame), Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.setClip(dogX, y, dogWidth, runHeight);
                // Shifts the run sheet up by runFrame rows, so the clip window shows the current
                // frame.
                g.drawImage(dogRunImage, dogX, y - (runFrame * runHeight), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public final void keyPressed(int keyCode) {
        // [Left Softkey] Menu
        if ((!resources.altKeys && keyCode == -6) || (resources.altKeys && (keyCode == -21 || keyCode == 21))) {
            if (gameState == overState) {
                // Only leaving from the game-over screen pays out. Leaving from the instructions
                // or mid-run credits nothing.
                int earnedMoney = distance / 100;

                petState.addMoney(earnedMoney);
                petState.addDistance(distance);
            }

            stopThread();

            midlet.showMainMenu();
            return;
        }
        // [Right Softkey] Continue
        else if ((!resources.altKeys && keyCode == -7) || (resources.altKeys && (keyCode == -22 || keyCode == 22))) {
            // The right softkey only starts play from the instructions and is ignored in the other
            // states.
            if (gameState == menuState) {
                gameState = playingState;
            }

            return;
        }

        // Any key other than a softkey also starts play from the instructions.
        if (gameState == menuState) {
            gameState = playingState;
        }
        else if (gameState == playingState) {
            int gameAction = getGameAction(keyCode);

            if (gameAction == UP) {
                // A jump can start only from the ground, and it cancels a duck. A duck can start
                // only while the dog is on the ground.
                if (jumpCountdown == -1) {
                    ducking = false;
                    jumpCountdown = jumpDuration;
                }
            }
            else if (gameAction == DOWN) {
                if (jumpCountdown == -1) {
                    ducking = true;
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // Releasing Down ends a duck. Releasing any other key changes nothing.
        if (gameAction == DOWN) {
            ducking = false;
        }
    }
}
