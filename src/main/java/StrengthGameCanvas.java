/*
 * Runs a fetch mini-game on a full-screen MIDP canvas. The player stops a swinging power gauge,
 * sets an angle, then throws a ball that flies and bounces in integer physics toward a puppy
 * placed at a random distance, over three or four throws. A thread started by startGame loops no
 * faster than one frame per 50 ms: it advances the current state's animation and physics, then
 * repaints synchronously. keyPressed runs on the UI thread, moves the state machine held in state,
 * and shares the same fields with that loop. loadResources must run before startGame or any paint,
 * because drawing and physics read its images and sin and cos tables; purgeResources drops them
 * and ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrengthGameCanvas extends Canvas implements Runnable
{
    private MobilePet midlet = null;
    private ResourceManager resourceManager = null;
    private GameStats gameStats = null;
    /**
     * Filled by loadResources from one integer per line. Flight physics index them by whole
     * degrees, and the aiming line by 90 plus half of angleIndex, which goes up to 180, so each
     * table needs at least 181 entries.
     */
    private int[] cosTable;
    private int[] sinTable;
    private String instructions = "Help your puppy exercise by playing fetch. The aim is to throw a ball as near to your puppy as you can.";
    private Image panelImage, greenUpImage, redUpImage, moneyImage;
    private Image grass0Image, grass1Image, treesImage, ballImage, angleImage, dogSideImage, messagesImage;
    private int screenWidth, screenHeight;
    private Thread gameThread = null;
    private int frameCount = 0;
    /**
     * Both offsets are horizontal: grassOffsetX moves the far grass and the trees, and
     * grassOffsetY moves the near grass strip. The scroll steps are the pixels they move per
     * frame.
     */
    private int scrollStepX = 3, scrollStepY = 5, grassOffsetX = 0, grassOffsetY = 0;
    /**
     * While aiming, angleIndex counts half degrees, kept between 0 and 180 by the steering step in
     * run, and the shown angle is 90 minus its half, so 90 reads 45. swingOffset moves from 0 to
     * 150 in steps of 5. steerDirection holds Canvas.UP, Canvas.DOWN or 8, and 8 means no
     * steering.
     */
    private int angleIndex = 90, power = 100, swingOffset = 0, swingDirection = Canvas.UP, gravity = 1500, steerDirection = 8;
    private Image powerImage, powerPointerImage;
    /**
     * Distances are in tenths of a metre. currentDistance covers the current arc only,
     * throwDistance sums all arcs of a throw, and totalError sums each throw's absolute miss.
     */
    private int currentDistance = 0, previousDistance = 0, ballHeight = 0, ballX = 0, ballY = 0, throwDistance = 0, puppyDistance = 0, maxScore = 1000, totalError = 0;
    private Image dogRunImage;
    /**
     * dogRunImage is a vertical strip of three frames, each dogWidth by dogHeight, and dogFrame
     * picks one of them.
     */
    private int dogFrame = 0, dogWidth = 48, dogHeight = 35;
    private int attemptIndex = 0, maxAttempts = 3;
    private Image[] cloudImages = new Image[6];
    /**
     * Each row holds a cloud image index below 6, an x position, and a y position before
     * cameraOffset is added.
     */
    private int[][] cloudPositions = new int[50][3];
    /**
     * cameraOffset is how far the scene is pushed down so the ball stays at mid-height.
     * bounceCount counts the bounces of the current throw.
     */
    private int cloudSpeed = 4, cameraOffset = 0, bounceCount = 0;
    /**
     * Set once the ball passes mid-screen. From then on the ball is held at the centre and the
     * ground and clouds scroll instead.
     */
    private boolean hasLanded = false;
    /**
     * bounceCarry is the on-screen x where the current arc began before scrolling starts.
     * pauseTimer counts down the frames of the attempt screen. dogOffsetX is the running dog's x,
     * and the puppy's shift during that screen.
     */
    private int bounceCarry = 0, pauseTimer = 0, dogOffsetX = 0;
    /**
     * State codes for the state field; their values only need to differ from each other.
     */
    private int statePower = 0, stateAngle = 1, stateFlight = 2, stateHitDog = 3, stateResult = 4, stateTrainingOver = 5, stateIntro = 6, statePuppyDistance = 7, stateLanded = 8;
    /**
     * The game opens on the intro screen, and resetGame sets it back there.
     */
    private int state = stateIntro;

    public StrengthGameCanvas(MobilePet midlet, GameStats gameStats, ResourceManager resourceManager)
    {
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.resourceManager = resourceManager;
        this.gameStats = gameStats;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    /**
     * Loads the images and the boing sound, then parses the cosine and sine tables. A line that is
     * not an integer makes Integer.parseInt throw NumberFormatException, which leaves the later
     * fields unset.
     */
    public final void loadResources()
    {
        if(resourceManager.verbose)
            resourceManager.logMessage("StrengthGameCanvas.loadResources()", true);
        this.grass0Image = ResourceManager.loadImage("/games/play/grass0.png");
        this.grass1Image = ResourceManager.loadImage("/games/play/grass1.png");
        this.treesImage = ResourceManager.loadImage("/games/play/trees.png");
        this.panelImage = ResourceManager.loadImage("/game_panel.png");
        this.greenUpImage = ResourceManager.loadImage("/games/green_up.png");
        ResourceManager.loadImage("/games/green_down.png");
        this.redUpImage = ResourceManager.loadImage("/games/red_up.png");
        ResourceManager.loadImage("/games/red_down.png");
        this.moneyImage = ResourceManager.loadImage("/money.png");
        this.powerImage = ResourceManager.loadImage("/games/train/power.png");
        this.powerPointerImage = ResourceManager.loadImage("/games/train/power_pointer.png");
        this.ballImage = ResourceManager.loadImage("/games/train/ball.png");
        this.angleImage = ResourceManager.loadImage("/games/train/angle.png");
        this.dogSideImage = ResourceManager.loadImage("/games/train/dogside.png");
        this.dogRunImage = ResourceManager.loadImage("/games/play/dogrun.png");
        this.messagesImage = ResourceManager.loadImage("/games/train/msgs.png");
        // Cloud files are numbered 0 to 5, matching the cloudImages slots and the image index
        // stored in cloudPositions.
        for(int count = 0; count < this.cloudImages.length; count++)
        {
            this.cloudImages[count] = ResourceManager.loadImage("/games/play/cloud" + count + ".png");
        }
        resourceManager.cacheSound("boing");
        
        String[] lines = resourceManager.readLines("/cos_table.dat");
        this.cosTable = new int[lines.length];
        for (int count = 0; count < lines.length; count++)
        {
            this.cosTable[count] = Integer.parseInt(lines[count]);
        }
        lines = resourceManager.readLines("/sin_table.dat");
        this.sinTable = new int[lines.length];
        for (int count = 0; count < lines.length; count++)
        {
            this.sinTable[count] = Integer.parseInt(lines[count]);
        }

        System.gc();
        if(resourceManager.verbose)
            resourceManager.logMessage("StrengthGameCanvas.loadResources(): Resources loaded.", true);
    }

    /**
     * Clearing gameThread ends the run loop at its next check. The images set to null here and the
     * tables must be loaded again before the canvas is painted or started.
     */
    public final void purgeResources()
    {
        if(resourceManager.verbose)
            resourceManager.logMessage("StrengthGameCanvas.purgeResources()", true);
        gameThread = null;
        treesImage = null;
        ballImage = null;
        grass1Image = null;
        grass0Image = null;
        angleImage = null;
        dogSideImage = null;
        panelImage = null;
        greenUpImage = null;
        redUpImage = null;
        moneyImage = null;
        messagesImage = null;
        for(int count = 0; count < cloudImages.length; count++)
            cloudImages[count] = null;
        sinTable = null;
        cosTable = null;
        if(resourceManager.gcEnabled)
            System.gc();
        if(resourceManager.verbose)
            resourceManager.logMessage("StrengthGameCanvas.purgeResources(): Resources purged.", true);
    }

    /**
     * grass0Image serves as the marker: purgeResources clears it and loadResources sets it.
     */
    public final boolean isPurged()
    {
        if(grass0Image == null)
            return true;
        return false;
    }

    /**
     * Advances the ball by one frame of its current arc, computed from frameCount. Distance and
     * height are closed-form in frameCount, so each bounce restarts the arc by resetting
     * frameCount to 0 with 3/4 of the previous power. The method also pins the ball and scrolls
     * the scene once the ball passes mid-screen, moves the camera as the ball rises, and ends the
     * flight on the fifth ground contact.
     */
    private void updateBallPhysics()
    {
        // With power 100 and a cosine entry of 700, a frame count of 10 gives 100 * 700 * 10 /
        // 10000 = 70, which is 7.0 m.
        currentDistance = ((power * cosTable[angleIndex]) * frameCount);
        currentDistance /= 10000;
        // Only the gain since the last frame is added. That way throwDistance keeps growing across
        // arcs while currentDistance restarts at 0 on each bounce.
        throwDistance += currentDistance - previousDistance;
        previousDistance = currentDistance;

        // Height is the upward term minus half of gravity times the frame count squared. With
        // power 100, a sine entry of 700 and gravity 1500, it stays non-negative until frame count
        // 94, where 6,580,000 minus 6,627,000 is negative and the division gives -4.
        ballHeight = ((power * sinTable[angleIndex]) * frameCount) - ((gravity * (frameCount * frameCount)) >> 1);
        ballHeight /= 10000;

        // Before scrolling starts, bounceCarry adds the landing points of earlier arcs, so a
        // bounce continues from where the ball hit.
        ballX = currentDistance + bounceCarry;
        ballY = this.getHeight() - ballHeight;
        cameraOffset = 0;
        // The second test keeps the ball pinned after a bounce, even though the new arc starts
        // again from distance 0.
        if (ballX > (screenWidth >> 1) || (hasLanded && bounceCount > 0))
        {
            ballX = screenWidth >> 1;
            hasLanded = true;
            bounceCarry = 0;
            grassOffsetX -= scrollStepX;
            grassOffsetY -= scrollStepY;
            // Each strip wraps by one tile width, so its offset stays between minus that width and
            // 0. drawBackground draws two tiles side by side starting from that offset.
            if (grassOffsetX <= -grass0Image.getWidth())
            {
                grassOffsetX += grass0Image.getWidth();
            }
            if (grassOffsetY <= -grass1Image.getWidth())
            {
                grassOffsetY += grass1Image.getWidth();
            }
            // Clouds move left by cloudSpeed, and a cloud that reaches x -100 reappears at four
            // screen widths.
            for(int count = 0; count < cloudPositions.length; count++)
            {
                cloudPositions[count][1] -= cloudSpeed;
                if(cloudPositions[count][1] <= -100)
                    cloudPositions[count][1] = (screenWidth << 2);
            }
        }
        // The ball is never drawn above mid-height; the overshoot goes into cameraOffset, which
        // pushes the background down. With a 200 px screen and ballHeight 150, ballY is 50, so
        // cameraOffset becomes 50 and ballY becomes 100.
        if (ballY < (this.getHeight() / 2))
        {
            cameraOffset = (this.getHeight() / 2) - ballY;
            ballY = (this.getHeight() / 2);
        }
        // Integer division truncates toward zero, so raw values from -9999 to -1 still give a
        // height of 0. Ground contact is only seen once the raw value reaches -10000 or lower.
        if (ballHeight < 0)
        {
            // Contacts with bounceCount 0 to 3 bounce, and the fifth ends the throw. The running
            // dog enters from off the left edge, the throw's absolute miss is added to totalError,
            // and doubling angleIndex returns it to the aiming scale for the next throw.
            if (bounceCount >= 4)
            {
                state = stateHitDog;
                resourceManager.playSound("cathit");
                dogOffsetX = -dogWidth;
                if(throwDistance > puppyDistance)
                    totalError += throwDistance - puppyDistance;
                else
                    totalError += puppyDistance - throwDistance;
                power = swingOffset;
                angleIndex *= 2;
            }
            else
            {
                resourceManager.playSound("cathit");
                // Carry only grows while the ball still moves on screen; after pinning, x stays at
                // the centre.
                if(hasLanded != true)
                    bounceCarry += currentDistance;
                frameCount = 0;
                bounceCount++;
                // The new arc starts from distance 0, so its first frame adds its whole distance.
                // Keeping the old value would subtract the previous arc's whole distance from
                // throwDistance.
                previousDistance = 0;
                // Each bounce keeps 3/4 of the power, rounded down by the shift: 100 gives 75,
                // then 54, then 39. The scroll and cloud speeds follow the new power, so the scene
                // slows with each bounce.
                power = (power >> 2) * 3;
                scrollStepX = (power / 15);
                scrollStepY = (power / 10);
                cloudSpeed = (power / 20);
            }
        }
    }

    /**
     * Game loop for the thread made in startGame. Each pass updates the active state's motion,
     * runs the power swing and angle steering, adds 2 to frameCount, then repaints and waits for
     * paint to finish before sleeping. Key handlers on the UI thread change the same fields while
     * this loop runs.
     */
    public final void run()
    {
        Thread thisThread = Thread.currentThread();

        // The loop ends as soon as gameThread no longer refers to this thread, which happens when
        // stopThread, resetGame or purgeResources sets it to null.
        while (gameThread == thisThread)
        {
            if (state == stateFlight)
            {
                updateBallPhysics();
            }
            else if (state == stateResult)
            {
                // pauseTimer counts down the 50 frames of the attempt screen. When it reaches 0,
                // attemptIndex goes up by one and the power gauge for the next throw starts.
                if(pauseTimer > 0)
                {
                    pauseTimer--;
                    if(pauseTimer <= 0)
                    {
                        throwDistance = 0;
                        attemptIndex++;
                        state = statePower;
                    }
                }
                // During the countdown the clouds move right by 18 px, the far grass by 25 and the
                // near grass and puppy by 30 each frame, so the scene scrolls back the other way.
                // An offset that reaches 0 wraps back by one tile width.
                if(pauseTimer <= 50)
                {
                    for(int count = 0; count < cloudPositions.length; count++)
                    {
                        cloudPositions[count][1] += 18;
                        if(cloudPositions[count][1] >= (screenWidth << 2))
                            cloudPositions[count][1] = -(screenWidth >> 1);
                    }
                    scrollStepX = 25;
                    scrollStepY = 30;
                    grassOffsetX += scrollStepX;
                    grassOffsetY += scrollStepY;
                    dogOffsetX += scrollStepY;
                    if(grassOffsetX >= 0)
                        grassOffsetX = -grass0Image.getWidth() + grassOffsetX;
                    if(grassOffsetY >= 0)
                        grassOffsetY = -grass1Image.getWidth() + grassOffsetY;
                }
            }
            else
            {
                // The running dog moves 5 px per frame until it reaches the ball's drawn x (ballX
                // + 10, centred on dogWidth), where the ball has landed.
                if(state == stateHitDog)
                {
                    dogOffsetX += 5;
                    if(dogOffsetX >= ((ballX + 10) - (dogWidth / 2)))
                        state = stateLanded;
                }
                // In the remaining states the clouds drift 1 px left per frame, wrapping as they
                // do in flight.
                for(int count = 0; count < cloudPositions.length; count++)
                {
                    cloudPositions[count][1]--;
                    if(cloudPositions[count][1] <= -100)
                        cloudPositions[count][1] = (screenWidth << 2);
                }
            }
            if (state == statePower)
            {
                // The gauge climbs by 5 to 150 and falls by 5 to 0. The exact equality tests hold
                // because every value is a multiple of 5 starting from 0.
                if (swingDirection == Canvas.UP)
                {
                    swingOffset += 5;
                    if (swingOffset == 150)
                    {
                        // Canvas.UP and DOWN are used as swing and steer flags.
                        swingDirection = Canvas.DOWN;
                    }
                }
                else
                {
                    swingOffset -= 5;
                    if (swingOffset == 0)
                    {
                        swingDirection = Canvas.UP;
                    }
                }
            }

            // Steering runs in any state while steerDirection holds a direction, moving one step
            // per frame and stopping at 0 and 180.
            if (steerDirection == Canvas.UP)
            {
                if (angleIndex < 180)
                    angleIndex++;
            }
            else if (steerDirection == Canvas.DOWN)
            {
                if (angleIndex > 0)
                    angleIndex--;
            }

            // Adding 2 makes bit 1 of frameCount toggle on each pass, which paint uses to step the
            // dog animation every other frame.
            frameCount += 2;
            // Only the repaint is timed. The sleep pads it out to 50 ms, a slower repaint runs the
            // next pass at once, and an interrupted sleep is ignored.
            long timeTaken, startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            if((timeTaken = System.currentTimeMillis()) - startTime < 50)
                try
                {
                    Thread.sleep(50 - (timeTaken - startTime));
                }
                catch(Exception ex)
                {
                }
        }
    }

    /**
     * resetGame clears gameThread first, so a new thread starts here each time and any earlier
     * loop stops at its next check.
     */
    public final void startGame()
    {
        resetGame();
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void stopThread()
    {
        gameThread = null;
    }

    /**
     * Returns to the intro screen with new cloud positions and default throw values. throwDistance
     * and the scroll speeds are left as they are, because a throw sets them when it starts.
     */
    public final void resetGame()
    {
        gameThread = null;
        state = stateIntro;
        for(int count = 0; count < cloudPositions.length; count++)
        {
            cloudPositions[count][0] = resourceManager.randomInt(6);
            cloudPositions[count][1] = resourceManager.randomInt(screenWidth * 4);
            // y is the screen height minus randomInt of five screen heights. That places clouds
            // above the top, where they appear only when cameraOffset pushes the sky down.
            cloudPositions[count][2] = this.getHeight() - resourceManager.randomInt(5 * screenHeight);
        }
        attemptIndex = 0;
        maxAttempts = 3;
        // Owning at least one extra ball item allows a fourth throw.
        if(gameStats.getItemCount("extra ball") > 0)
        {
            maxAttempts = 4;
            System.out.println("Another ball!");
        }
        grassOffsetX = 0;
        grassOffsetY = 0;
        angleIndex = 90;
        power = 100;
        swingOffset = 0;
        swingDirection = Canvas.UP;
        gravity = 1500;
        cameraOffset = 0;
        bounceCount = 0;
        hasLanded = false;
        bounceCarry = 0;
        pauseTimer = 0;
        dogOffsetX = 0;
        totalError = 0;
    }

    /**
     * Repaints the whole frame: background first, then the panels, text and sprites of the current
     * state, then the power and angle gauge while aiming.
     */
    public final void paint(Graphics g)
    {
        int x, y = 2;
        String text;
        // The size is read again on each frame, so the layout follows the current canvas size.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // x centres the wide panels. y is the running cursor, and each state's block
        // moves it down as it draws.
        x = (screenWidth - resourceManager.panelSmallImage.getWidth()) >> 1;
        if(state == stateIntro)
        {
            g.drawImage(resourceManager.panelSmallImage, x, y, Graphics.TOP | Graphics.LEFT);
            text = "Exercise Time";
            resourceManager.outlineFont.drawString(g, text, (screenWidth - resourceManager.outlineFont.stringWidth(text)) >> 1, 9);
            y += (resourceManager.panelSmallImage.getHeight() + 3);
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            y += 11;
            String[] lines = BitmapFont.split("\n", resourceManager.outlineFont.wrapText(instructions, 110));
            for(int i = 0; i < lines.length; i++)
            {
                resourceManager.outlineFont.drawString(g, lines[i], (screenWidth - resourceManager.outlineFont.stringWidth(lines[i])) >> 1, y);
                y += resourceManager.outlineFont.lineHeight;
            }
            resourceManager.drawLeftLabel(g, this, "Menu");
            resourceManager.drawRightLabel(g, this, "Continue");
        }
        else if(state == statePuppyDistance)
        {
            text = "Puppy is " + formatDistance(puppyDistance) + "m away\n" + "You have " + maxAttempts + " attempts to throw your ball as near to your puppy as possible.";
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            y += 10;
            String[] lines = BitmapFont.split("\n", resourceManager.outlineFont.wrapText(text, 110));
            for(int i = 0; i < lines.length; i++)
            {
                resourceManager.outlineFont.drawString(g, lines[i], (screenWidth - resourceManager.outlineFont.stringWidth(lines[i])) >> 1, y);
                y += resourceManager.outlineFont.lineHeight;
            }
            // The puppy stands centred horizontally, with its bottom 13 px above the bottom edge.
            g.drawImage(dogSideImage, (screenWidth >> 1) - (dogWidth >> 1), screenHeight - 13 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            resourceManager.drawLeftLabel(g, this, "Menu");
            resourceManager.drawRightLabel(g, this, "Continue");
        }
        else if(state == stateTrainingOver)
        {
            g.drawImage(resourceManager.panelSmallImage, x, y, Graphics.TOP | Graphics.LEFT);
            text = "Training Over!";
            resourceManager.outlineFont.drawString(g, text, (screenWidth - resourceManager.outlineFont.stringWidth(text)) >> 1, 9);
            y += (resourceManager.panelSmallImage.getHeight() + 3);
            g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            resourceManager.drawLeftLabel(g, this, "Menu");
            y += 10;
            x += 15;
            // Accuracy is 100 minus the average miss over the throws (three, or four with the extra
            // ball) as a percentage of maxScore (1000, which is 100.0 m). A 30.0 m average miss (300)
            // gives 70%, and the money shown is twice that.
            int skill = 100 - (((totalError/maxAttempts)*100)/maxScore);
            if(skill < 0)
                skill = 0;
            resourceManager.outlineFont.drawString(g, "Accuracy",x, y);
            resourceManager.outlineFont.drawString(g, skill + "%",x + 60, y);
            y += resourceManager.outlineFont.lineHeight + 1;
            text = Integer.toString(skill * 2);
            resourceManager.outlineFont.drawString(g, "Money", x, y);
            g.drawImage(moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            resourceManager.outlineFont.drawString(g, text, x + 60 + moneyImage.getWidth() + 3, y);
            y += resourceManager.outlineFont.lineHeight + 1;
            resourceManager.outlineFont.drawString(g, "Training", x, y);
            g.drawImage(greenUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            y += resourceManager.outlineFont.lineHeight + 1;
            resourceManager.outlineFont.drawString(g, "Happiness", x, y);
            g.drawImage(greenUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
            y += resourceManager.outlineFont.lineHeight + 1;
            resourceManager.outlineFont.drawString(g, "Hunger", x, y);
            g.drawImage(redUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            resourceManager.drawLeftLabel(g, this, "Menu");
            if (state == statePower)
            {
                g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                y += 9;
                text = "Puppy is " + formatDistance(puppyDistance) + "m away";
                text += "\nPress the fire button (or 5) to stop the power bar and set the speed of the throw.";
                String[] lines = BitmapFont.split("\n", resourceManager.outlineFont.wrapText(text, 110));
                for(int i = 0; i < lines.length; i++)
                {
                    resourceManager.outlineFont.drawString(g, lines[i], (screenWidth - resourceManager.outlineFont.stringWidth(lines[i])) >> 1, y);
                    y += resourceManager.outlineFont.lineHeight;
                }
            }
            else if(state == stateAngle)
            {
                g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                y += 9;
                text = "Puppy is " + formatDistance(puppyDistance) + "m away\n";
                // The shown angle is 90 minus half of angleIndex, so angleIndex 90 reads 45 and 0
                // reads 90.
                text += "Angle " + (90 - (angleIndex/2)) + "~\n";
                text += "Est. Distance ";
                // Estimates the throw as the sum of four arcs, each with range 2 * power * sin *
                // power * cos / gravity, cutting power to 3/4 per arc as a bounce does. With power
                // 100, table entries of 700 and gravity 1500, the arcs give 6,510,000, 3,675,000,
                // 1,890,000 and 982,800, for a total of 13,057,800.
                int distance = 0, arcPower = power;
                for(int counter = 0; counter < 4; counter++)
                {
                    distance += (((((arcPower * 2) * sinTable[angleIndex/2])/gravity) * arcPower) * cosTable[angleIndex/2]);
                    arcPower = (arcPower >> 2) * 3;
                }
                // Dividing by 10000 gives tenths of a metre, 1305 in the example. Rounding down to
                // a multiple of 100 and then dividing by 10 prints whole metres in steps of 10,
                // here 130m.
                distance /= 10000;
                distance = (distance / 100) * 100;
                text += (distance/10) + "m\n\n";
                text += "Up & Down to set angle.";
                String[] lines = BitmapFont.split("\n", resourceManager.outlineFont.wrapText(text, 110));
                for(int i = 0; i < lines.length; i++)
                {
                    resourceManager.outlineFont.drawString(g, lines[i], (screenWidth - resourceManager.outlineFont.stringWidth(lines[i])) >> 1, y);
                    y += resourceManager.outlineFont.lineHeight;
                }
            }
            else if (state == stateFlight)
            {
                text = "Distance: " + formatDistance(throwDistance) + "m" + "  (" + formatDistance(puppyDistance) + "m)";
                g.drawImage(resourceManager.panelSmallImage, x, y, Graphics.TOP | Graphics.LEFT);
                resourceManager.outlineFont.drawString(g, text, (screenWidth - resourceManager.outlineFont.stringWidth(text)) >> 1, 9);
                // The ball is drawn 10 px right of ballX with its bottom 15 px above ballY, the
                // same offsets used for the landed ball.
                g.drawImage(ballImage, ballX + 10, ballY - 15 - ballImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else if (state == stateLanded || state == stateHitDog)
            {
                g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                // diff is the absolute miss in tenths of a metre.
                int diff = throwDistance - puppyDistance;
                if(diff < 0)
                    diff *= -1;
                // missMetres is the miss in whole metres. messageIndex picks one of four 18 px strips
                // from the message image: over 50, over 25, over 5, or otherwise.
                int messageIndex = 0, missMetres = (diff)/10;
                if(missMetres > 50)
                    messageIndex = 3;
                else if(missMetres > 25)
                    messageIndex = 2;
                else if(missMetres > 5)
                    messageIndex = 1;
                // The clip allows drawing only in one 18 px band at y 13. Shifting the image up by
                // messageIndex * 18 brings the chosen strip into that band, and the clip is reset
                // afterwards.
                g.setClip((screenWidth - messagesImage.getWidth()) >> 1, 13, messagesImage.getWidth(), 18);
                g.drawImage(messagesImage, (screenWidth - messagesImage.getWidth()) >> 1, 13 - (messageIndex * 18), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                y += 43;
                text = "Your throw went " + formatDistance(throwDistance) + "m\n";
                // A miss under 1 m counts as perfect. Otherwise the text names the side of the
                // miss, adding only when missMetres is 5 or less.
                if(missMetres == 0)
                    text += "A Perfect Throw!!\n\n";
                else if(throwDistance > puppyDistance)
                {
                    if(messageIndex == 0)
                        text += "only ";
                    text += formatDistance(throwDistance - puppyDistance) + "m too far\n\n";
                }
                else if(throwDistance < puppyDistance)
                {
                    if(messageIndex == 0)
                        text += "only ";
                    text += formatDistance(puppyDistance - throwDistance) + "m too short\n\n";
                }
                resourceManager.drawRightLabel(g, this, "Continue");
                // This panel wraps its text at 130, while the others use 110.
                String[] lines = BitmapFont.split("\n", resourceManager.outlineFont.wrapText(text, 130));
                for(int i = 0; i < lines.length; i++)
                {
                    resourceManager.outlineFont.drawString(g, lines[i], (screenWidth - resourceManager.outlineFont.stringWidth(lines[i])) >> 1, y);
                    y += resourceManager.outlineFont.lineHeight;
                }
                if(state == stateHitDog)
                {
                    // The clip shows one frame of the run strip, the image is shifted up by
                    // dogFrame frames, and both follow cameraOffset.
                    g.setClip(dogOffsetX, screenHeight - 13 - dogHeight + cameraOffset, dogWidth, dogHeight);
                    g.drawImage(dogRunImage, dogOffsetX, (screenHeight - 13 - dogHeight) - (dogFrame * dogHeight) + cameraOffset, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The frame advances on passes where bit 1 of frameCount is set, cycling 0, 1,
                    // 2.
                    if((frameCount & 0x02) != 0)
                    {
                        dogFrame++;
                        if(dogFrame == 3)
                            dogFrame = 0;
                    }
                }
                else if(state == stateLanded)
                    g.drawImage(dogSideImage, (ballX + 10) - (dogWidth >> 1), screenHeight - 13 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(ballImage, ballX + 10, ballY - 15 - ballImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else if (state == stateResult)
            {
                text = "";
                // attemptIndex still holds the number of throws done here, because run raises it
                // only when pauseTimer ends; so 0 is shown before the first throw.
                switch (attemptIndex)
                {
                    case 0:
                        text += "1st attempt";
                        break;
                    case 1:
                        text += "2nd attempt";
                        break;
                    case 2:
                        text += "3rd attempt";
                        break;
                    case 3:
                        text += "4th attempt";
                        break;
                }
                g.drawImage(resourceManager.panelSmallImage, x, y, Graphics.TOP | Graphics.LEFT);
                resourceManager.outlineFont.drawString(g, text, (screenWidth - resourceManager.outlineFont.stringWidth(text)) >> 1, 9);
                // run adds 30 to dogOffsetX each frame, so the puppy slides right off the screen
                // during the pause.
                g.drawImage(dogSideImage, ((screenWidth >> 1) - (dogWidth >> 1)) + dogOffsetX, screenHeight - 13 - dogSideImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The gauge sits at the bottom left beside the ball: the angle image ends at the ball's
        // vertical centre, the power bar sits 35 px to its right, and the pointer sits just right
        // of the bar.
        if(state == statePower || state == stateAngle)
        {
            y = screenHeight - 15 - ballImage.getHeight();
            x = (10 + ballImage.getWidth()) >> 1;
            y += (ballImage.getHeight() >> 1) - (angleImage.getHeight());
            g.drawImage(angleImage, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(powerImage, x + 35, y, Graphics.TOP | Graphics.LEFT);
            // The pointer drops by (150 - swingOffset) / 5 px: 0 at a full swing and 30 at none.
            g.drawImage(powerPointerImage, (x + 35) + powerImage.getWidth(), (y - (powerPointerImage.getHeight() >> 1)) + ((150 - swingOffset)/5), Graphics.TOP | Graphics.LEFT);
            int originX = 10 + (ballImage.getWidth() >> 1), originY = (screenHeight - 15 - ballImage.getHeight()), lineLength = 30;
            originY += (ballImage.getHeight() >> 1);
            // 180 - (90 - angle) turns the throw's elevation into a screen angle with y pointing
            // down, so the aiming line rises to the right. Table values over 1000 scale the 30 px
            // length.
            int lineX = originX + (sinTable[180 - (90 - (angleIndex / 2))] * lineLength)/1000, lineY = originY + (cosTable[180 - (90 - (angleIndex / 2))] * lineLength)/1000;
            g.setColor(0xff0000);
            g.drawLine(originX, originY, lineX, lineY);
            // The ball is drawn last, so it covers the start of the aiming line.
            g.drawImage(ballImage, 10, (screenHeight - 15 - ballImage.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills the sky and draws the clouds, then two tiles each of near grass, far grass and trees,
     * with each row stacked on top of the row below. Every layer except the sky is shifted down by
     * cameraOffset.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(0x99ccff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int cloudx, cloudy;

        for(int count = 0; count < cloudPositions.length; count++)
        {
            // The operands run left to right, so cloudy is assigned before it is compared. Clouds
            // right of the screen, at y -50 or higher, or at the bottom edge or lower are skipped;
            // clouds left of the screen are still drawn.
            if((cloudx = cloudPositions[count][1]) > screenWidth || (cloudy = cloudPositions[count][2] + cameraOffset) <= -50 || cloudy >= screenHeight)
                continue;
            g.drawImage(cloudImages[cloudPositions[count][0]], cloudx, cloudy, Graphics.LEFT | Graphics.TOP);
        }

        // The near grass sits on the bottom edge and scrolls with grassOffsetY. Two tiles cover
        // the screen when a tile is at least as wide as the screen.
        int nearX = grassOffsetY;
        int nearY = (screenHeight - grass1Image.getHeight()) + cameraOffset;
        g.drawImage(grass1Image, nearX, nearY, Graphics.LEFT | Graphics.TOP);
        nearX += grass1Image.getWidth();
        g.drawImage(grass1Image, nearX, nearY, Graphics.LEFT | Graphics.TOP);

        int dx = grassOffsetX, dy = nearY - grass0Image.getHeight();
        g.drawImage(grass0Image, dx, dy, Graphics.LEFT | Graphics.TOP);
        dx += grass0Image.getWidth();
        g.drawImage(grass0Image, dx, dy, Graphics.LEFT | Graphics.TOP);

        // The trees use the far grass offset and are placed above the far strip, raised by the
        // height of the near grass image.
        dx = grassOffsetX;
        dy = dy - grass1Image.getHeight();
        g.drawImage(treesImage, dx, dy, Graphics.LEFT | Graphics.TOP);
        dx += treesImage.getWidth();
        g.drawImage(treesImage, dx, dy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Handles key presses on the UI thread. The soft keys are matched on raw codes, -6 and -7, or
     * -21/21 and -22/22 when altKeys is set; other keys go through getGameAction.
     */
    public final void keyPressed(int keyCode)
    {
        // The left soft key stops the loop and returns to the main menu from any state. Only from
        // the training-over screen does it record the score and pay money.
        if((resourceManager.altKeys == false && keyCode == -6) || (resourceManager.altKeys && (keyCode == -21 || keyCode == 21)))
        {
            int skill;
            if(state == stateTrainingOver)
            {
                // Same formula as the training-over screen in paint. Both must change together, so
                // the money paid matches the figure shown.
                skill = 100 - (((totalError/maxAttempts)*100)/maxScore);
                if(skill < 0)
                    skill = 0;
                gameStats.recordAccuracy(skill);
                gameStats.addMoney(skill * 2);
            }
            stopThread();
            this.midlet.showMainMenu();
            return;
        }
        if((resourceManager.altKeys == false && keyCode == -7) || (resourceManager.altKeys && (keyCode == -22 || keyCode == 22)))
        {
            // The dog reaching the ball sets stateLanded; Continue then moves to the next attempt or,
            // after the last one, to the training-over screen.
            if(state == stateLanded)
            {
                // attemptIndex counts throws started, so reaching maxAttempts means the last throw
                // is done. With 3 attempts, the pause after the puppy screen raises it to 1, later
                // continues raise it to 2 and 3, and the third landing ends training.
                if(attemptIndex == maxAttempts)
                {
                    state = stateTrainingOver;
                    resourceManager.playSound("fanfare");
                    return;
                }
                // If the scene scrolled during the throw, the attempt screen scrolls it back
                // before the next throw; otherwise the next throw starts at once.
                if(hasLanded)
                {
                    state = stateResult;
                    pauseTimer = 50;
                    return;
                }
                throwDistance = 0;
                attemptIndex++;
                state = statePower;
                return;
            }
            else if(state == stateIntro)
            {
                state = statePuppyDistance;
                // puppyDistance is 500 tenths, which is 50.0 m, plus randomInt(3500).
                puppyDistance = 500 + resourceManager.randomInt(3500);
                return;
            }
            else if(state == statePuppyDistance)
            {
                state = stateResult;
                pauseTimer = 50;
                return;
            }
            return;
        }
        // On the intro and puppy screens, any other key also continues.
        if(state == stateIntro)
        {
            state = statePuppyDistance;
            puppyDistance = 500 + resourceManager.randomInt(3500);
            return;
        }
        else if(state == statePuppyDistance)
        {
            state = stateResult;
            pauseTimer = 50;
            return;
        }
        int gameAction = this.getGameAction(keyCode);
        // Up lowers angleIndex through steerDirection DOWN, which raises the shown angle; Down
        // does the opposite. The step repeats each frame until keyReleased.
        if (gameAction == Canvas.UP)
        {
            if (state == stateAngle)
            {
                if (angleIndex > 0)
                {
                    steerDirection = Canvas.DOWN;
                    return;
                }
            }
        }
        else if (gameAction == Canvas.DOWN)
        {
            if (state == stateAngle)
            {
                if (angleIndex < 180)
                {
                    steerDirection = Canvas.UP;
                    return;
                }
            }
        }
        else if (gameAction == Canvas.FIRE)
        {
            if (state == stateAngle)
            {
                // angleIndex is halved to whole degrees for the sin and cos lookups. Flight state
                // is reset so the first physics frame starts from the ground, and only then is the
                // state set that lets the game thread run the physics.
                angleIndex /= 2;
                frameCount = 0;
                bounceCount = 0;
                currentDistance = 0;
                previousDistance = 0;
                throwDistance = 0;
                ballHeight = 0;
                ballX = 0;
                hasLanded = false;
                bounceCarry = 0;
                // Scroll and cloud speeds scale with power: power 150 gives 10, 15 and 7.
                scrollStepX = (power / 15);
                scrollStepY = (power / 10);
                cloudSpeed = (power / 20);
                ballY = screenHeight - ballImage.getHeight();
                state = stateFlight;
                return;
            }
            else if(state == statePower)
            {
                if(swingOffset < 0)
                    swingOffset *= -1;
                // swingOffset from 0 to 150 gives a power of 50 to 200.
                power = 50 + swingOffset;
                state = stateAngle;
                resourceManager.cacheSound("boing");
                return;
            }
            else if (state == stateLanded)
            {
                if(attemptIndex == maxAttempts)
                {
                    state = stateTrainingOver;
                    resourceManager.playSound("fanfare");
                    return;
                }
                if(hasLanded)
                {
                    state = stateResult;
                    pauseTimer = 50;
                    return;
                }
                throwDistance = 0;
                attemptIndex++;
                state = statePower;
                return;
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Any key release stops steering, since 8 matches neither Canvas.UP nor Canvas.DOWN.
        steerDirection = 8;
    }

    /**
     * Turns tenths of a metre into a metre string by dropping the last digit: 1305 gives 130 and
     * 58 gives 5, while a single digit such as 7 gives 0.7.
     */
    private static String formatDistance(int distance)
    {
        String text = Integer.toString(distance);
        if(text.length() == 1)
            return "0." + text;
        return text.substring(0, text.length() - 1);
    }
}
