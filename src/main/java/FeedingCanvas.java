/*
 * Runs a memory mini-game on a full-screen canvas. Bones are hidden at random on a 4x4 grid and
 * shown during a countdown; then they are hidden again while the player steers a dog and barks to
 * dig. A game thread started from showNotify ticks about every 50 ms: it checks the time limit,
 * the countdown, bark resolution and feedback timers, then repaints. paint draws the scene and
 * also advances the dog's run. Key presses move the state through menu, countdown, play, win and
 * over, and set the moving and barking flags that the thread and paint act on. Food and money
 * earned across levels reach the profile only when the player leaves from the over screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedingCanvas extends
		Canvas
		implements
			Runnable {
	private MobilePet midlet = null;
	private GameStats profile = null;
	private ResourceManager engine = null;
	private String instructions = "It's feeding time, bones are hidden in the garden. You will be shown where they are then you must help your puppy find them.";
	private String winMessage = "You've found all the hidden bones, select 'Continue' to start the next level.";
	/**
	 * Incremented once per game-loop pass; its low bit halves the rate of the time-out check and
	 * the bark animation.
	 */
	private int frameCount = 0;
	/**
	 * The running game thread; run keeps looping only while this still equals its own thread, so
	 * nulling or replacing it ends the old loop at its next check.
	 */
	private Thread thread = null;
	private Image panelImage,
			greenUpImage,
			greenDownImage,
			moneyImage;
	/**
	 * Play seconds for the current level; setupLevel overwrites it from the levels table plus any
	 * stopwatch bonus.
	 */
	private long levelTime = 30;

	// Grass images
	private Image grassImage,
			tileBorderImage;

	// Bone image
	private Image boneImage,
			noBoneImage,
			uiBonesImage;

	// Game grid dimensions
	private int gridX = 18;
	private int gridY = 29;
	private int cellGapX = 1;
	private int cellGapY = 1;
	private int gridSize = 4;
	/**
	 * Indexed [row][col] with the cell codes documented on placeBones; 4x4 gives 16 cells.
	 */
	private int grid[][] = new int[ gridSize ][ gridSize ];
	private int cellSize = 22;

	// Characters
	private Image runVertImage,
			runHorzImage;

	// Characters running
	private int runFrame = 0;
	/**
	 * Pixels already run toward the next cell; the dog steps once this reaches cellSize + cellGapX
	 * = 23.
	 */
	private int runOffset = 0;
	/**
	 * Also the facing used to draw the idle dog.
	 */
	private int runDirection = Canvas.UP;
	private boolean moving = false;

	// Dog position
	private int dogRow = 3;
	private int dogCol = 0;

	// Running sprite drawing
	private int runWidth = 21;
	private int runHeight = 12;

	// Dog attributes
	private int lives = 3;
	private boolean barking = false;
	private int barkFrame = 0;
	/**
	 * Frames left before handleBark resolves the current bark.
	 */
	private int barkCooldown = 0;

	// Game states
	private int stateMenu = 0;
	private int stateCountdown = 1;
	private int statePlay = 2;
	private int stateWin = 3;
	private int stateOver = 4;
	private int state = stateMenu;
	private long stateStartTime = 0;
	/**
	 * Countdown seconds for the current level, taken from levels column 1 plus one with the
	 * stopwatch.
	 */
	private int countdownSeconds = 5;

	// Game level parameters
	private int levelIndex = 0;
	private int targetBones = 3;
	private int bonesFound = 0;
	/**
	 * Accumulates over every level since reset, for the percentage on the over screen.
	 */
	private int totalBonesFound = 0;

	// Feedback messages
	private Image positiveMsgImage,
			negativeMsgImage;
	/**
	 * Counts frames down from feedbackDuration; while above zero the message is drawn, and
	 * reaching zero triggers the win and lose checks.
	 */
	private int feedbackTimer = 0;
	private int feedbackFrame = 0;
	private int feedbackRow = 0;
	private int feedbackCol = 0;

	// Feedback flags
	private boolean showPositive = false;
	private boolean showNegative = false;
	private int feedbackDuration = 15;

	// Level information
	// each level:
	// number of bones
	// number of seconds to show board
	// number of seconds to play
	// reward amount of food
	// Reward amount of currency
	private int[][] levels = {
			{
					4,
					4,
					35,
					20,
					10 },
			{
					5,
					4,
					35,
					18,
					20 },
			{
					6,
					4,
					40,
					16,
					30 },
			{
					7,
					4,
					40,
					14,
					40 },
			{
					7,
					3,
					45,
					12,
					50 },
			{
					8,
					3,
					50,
					10,
					60 },
			{
					9,
					2,
					50,
					8,
					70 },
			{
					10,
					2,
					50,
					6,
					80 } };
	/**
	 * Rewards earned since reset; they are added to the profile only when leaving from the over
	 * screen.
	 */
	private int money = 0;
	private int food = 0;
	private int totalBones = 56;
	private boolean hasSportsLead = false;
	private boolean hasStopwatch = false;

	/**
	 * engine and profile are assigned before reset because reset reads the profile's items and
	 * placeBones draws random numbers from the engine.
	 */
	public FeedingCanvas(MobilePet newMidlet, GameStats newProfile,
			ResourceManager newEngine) {
		setFullScreenMode(true);
		midlet = newMidlet;
		engine = newEngine;
		profile = newProfile;
		reset();
	}

	/**
	 * Must run before the canvas is painted, since every draw method dereferences these images
	 * without null checks.
	 */
	public final void loadImages() {
		grassImage = ResourceManager
				.loadImage( "/games/feed/grass.png" );
		tileBorderImage = ResourceManager
				.loadImage( "/games/feed/tile_border.png" );
		boneImage = ResourceManager
				.loadImage( "/games/feed/bone.png" );
		noBoneImage = ResourceManager
				.loadImage( "/games/feed/no_bone.png" );
		uiBonesImage = ResourceManager
				.loadImage( "/games/feed/ui_bones.png" );
		runHorzImage = ResourceManager
				.loadImage( "/games/feed/run_horz.png" );
		runVertImage = ResourceManager
				.loadImage( "/games/feed/run_vert.png" );
		positiveMsgImage = ResourceManager
				.loadImage( "/games/feed/positive_msgs.png" );
		negativeMsgImage = ResourceManager
				.loadImage( "/games/feed/negative_msgs.png" );
		panelImage = ResourceManager.loadImage( "/game_panel.png" );
		greenUpImage = ResourceManager.loadImage( "/games/green_up.png" );
		greenDownImage = ResourceManager.loadImage( "/games/green_down.png" );
		ResourceManager.loadImage( "/games/red_up.png" );
		ResourceManager.loadImage( "/games/red_down.png" );
		moneyImage = ResourceManager.loadImage( "/money.png" );
	}

	public final void releaseImages() {
		// Ends the game loop first so it does not go on painting with the images nulled below.
		thread = null;
		uiBonesImage = null;
		noBoneImage = null;
		boneImage = null;
		tileBorderImage = null;
		grassImage = null;
		negativeMsgImage = null;
		positiveMsgImage = null;
		runVertImage = null;
		runHorzImage = null;
		moneyImage = null;
		panelImage = null;
		greenDownImage = null;
		greenUpImage = null;

		if ( engine.gcEnabled ) {
			System.gc();
		}
	}

	/**
	 * panelImage serves as the marker: loadImages sets it and releaseImages clears it.
	 */
	public final boolean isImagesReleased() {
		if ( panelImage == null ) {
			return true;
		}

		return false;
	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		long startTime;
		long endTime;

		while ( thread == thisThread ) {

			// The time limit is checked only on odd frames, about every 100 ms.
			if ( ( state == statePlay ) && ( ( frameCount & 0x01 ) != 0 ) ) {

				// Example: with levelTime 35, 35001 ms of play gives 1 > 0, so the level ends
				// unless all its bones are found. Nulling thread lets this pass finish and repaint
				// the over screen, and then the loop exits.
				if ( ( ( ( System.currentTimeMillis() - stateStartTime ) - ( levelTime * 1000 ) ) > 0 )
						&& ( bonesFound < levels[ levelIndex ][ 0 ] ) ) {
					thread = null;
					state = stateOver;
					engine.playSound( "fanfare" );
				}
			}

			frameCount++;

			// Integer seconds must exceed countdownSeconds. With 4, play starts once 5000 ms have
			// passed, because 5000 / 1000 = 5 > 4.
			if ( state == stateCountdown ) {
				long delta = System.currentTimeMillis() - stateStartTime;

				if ( ( delta / 1000 ) > countdownSeconds ) {
					state = statePlay;
					stateStartTime = System
							.currentTimeMillis();
				}
			}

			// Update barking and feedback
			handleBark();
			updateFeedback();

			// Only the repaint is timed. The rest of the 50 ms budget is slept, so a 12 ms paint
			// is followed by a 38 ms sleep.
			startTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			endTime = System.currentTimeMillis();

			if ( ( ( endTime - startTime ) - 50 ) < 0 ) {

				if ( ( 50 - ( endTime - startTime ) ) > 0 ) {

					try {
						Thread.sleep( 50 - ( endTime - startTime ) );
					} catch ( Exception e ) {
					}
				}
			}
		}
	}

	/**
	 * reset nulls thread, so a new thread is always started here, and any earlier loop sees the
	 * mismatch and exits.
	 */
	public final void start() {
		reset();

		if ( thread == null ) {
			thread = new Thread( this );
			thread.start();
		}
	}

	private void stop() {
		thread = null;
	}

	/**
	 * Full restart from the menu at level 0. It rereads the profile so items bought since the last
	 * game take effect.
	 */
	public final void reset() {
		state = stateMenu;
		thread = null;
		lives = 3;
		levelIndex = 0;
		money = 0;
		food = 0;
		totalBonesFound = 0;
		hasSportsLead = false;

		if ( profile.getItemCount( "sports lead" ) > 0 ) {
			hasSportsLead = true;
		}

		hasStopwatch = false;

		if ( profile.getItemCount( "stopwatch" ) > 0 ) {
			hasStopwatch = true;
		}

		setupLevel();
	}

	/**
	 * Sets per-level state only; lives, money, food and totalBonesFound carry over between levels.
	 */
	private void setupLevel() {
		frameCount = 0;
		runFrame = 0;
		runOffset = 0;
		runDirection = Canvas.UP;
		moving = false;
		dogRow = 3;
		dogCol = 0;
		feedbackTimer = 0;
		bonesFound = 0;
		targetBones = levels[ levelIndex ][ 0 ];
		countdownSeconds = levels[ levelIndex ][ 1 ];
		levelTime = levels[ levelIndex ][ 2 ];

		// Integer third: 35 play seconds become 35 + 11 = 46, and the countdown gains one second.
		if ( hasStopwatch ) {
			levelTime += levelTime / 3;
			countdownSeconds += 1;
		}

		placeBones( levelIndex );
	}

	/**
	 * Cell codes: 0 hidden bone, 1 bone found, 2 empty and unchecked, 3 empty and checked. The
	 * grid is indexed [row][col].
	 */
	private void placeBones( int level ) {
		int randCol = 0;
		int randRow = 0;
		int i = 0;

		// Empty the grid
		for ( int row = 0; row < gridSize; row++ )
			for ( int col = 0; col < gridSize; col++ )
				grid[ row ][ col ] = 2;

		// Place each bone in an empty cell
		while ( i < levels[ level ][ 0 ] ) {
			// Draws a random cell and redraws until it finds an unused one, so each bone lands in
			// a distinct cell.
			randCol = engine.randomInt( gridSize );
			randRow = engine.randomInt( gridSize );

			while ( grid[ randRow ][ randCol ] != 2 ) {
				randCol = engine.randomInt( gridSize );
				randRow = engine.randomInt( gridSize );
			}

			grid[ randRow ][ randCol ] = 0;
			i++;
		}
	}

	/**
	 * Called once per game-loop pass. It resolves a pending bark when its cooldown is used up,
	 * otherwise counts the cooldown down and animates.
	 */
	private void handleBark() {
		if ( barking ) {

			// Zero is tested before the decrement. A cooldown of 10 therefore resolves on the 11th
			// pass, about 550 ms, and the sports-lead value of 3 resolves on the 4th.
			if ( barkCooldown == 0 ) {

				// Only codes 0 and 2 are handled, which matches keyPressed allowing a bark only on
				// those cells. A resolved cell becomes 1 or 3 and cannot be barked at again.
				switch ( grid[ dogRow ][ dogCol ] ) {

					case 0 : // Found a bone
						engine.playSound( "pickup" );
						grid[ dogRow ][ dogCol ] = 1;
						// Show feedback
						showNegative = false;
						showPositive = true;
						feedbackTimer = feedbackDuration;
						// Used by drawFeedback as a row index into the message strip image.
						feedbackFrame = engine.randomInt( 4 );
						feedbackRow = dogRow;
						feedbackCol = dogCol;
						// Inc counters
						bonesFound++;
						totalBonesFound++;
						break;

					case 2 : // Found an empty cell
						engine.playSound( "cathit" );
						grid[ dogRow ][ dogCol ] = 3;
						// Show Feedback
						showNegative = true;
						showPositive = false;
						feedbackTimer = feedbackDuration;
						feedbackFrame = engine.randomInt( 4 );
						feedbackRow = dogRow;
						feedbackCol = dogCol;
						// dec lives
						lives--;
						break;
				}

				// Clearing the flag lets keyPressed accept movement again and stops drawDog
				// drawing the bark pose.
				barking = false;
			}
		}

		if ( barking ) {

			if ( barkCooldown > 0 ) {
				barkCooldown--;
			}

			// Advances the bark pose every other pass, cycling 0, 1, 2.
			if ( ( frameCount & 0x01 ) != 0 ) {
				barkFrame++;

				if ( barkFrame == 3 ) {
					barkFrame = 0;
				}
			}
		}
	}

	/**
	 * Win is tested after lose, so win takes precedence if both hold. Either result waits until
	 * the message has finished showing.
	 */
	private void updateFeedback() {
		if ( feedbackTimer > 0 ) {
			feedbackTimer--;

			if ( feedbackTimer == 0 ) {

				if ( lives <= 0 ) {
					state = stateOver;
				}

				if ( bonesFound == targetBones ) {
					state = stateWin;
				}
			}
		}
	}

	/**
	 * Order sets the layering: grass and tiles, then panel and text, then the dog, then the
	 * floating message on top.
	 */
	public final void paint( Graphics g ) {
		drawGrid( g );
		drawScreen( g );

		if ( state == statePlay ) {
			drawDog( g );
		}

		if ( feedbackTimer > 0 ) {
			drawFeedback( g );
		}
	}

	/**
	 * Every time the canvas becomes visible the game restarts from the menu, because start calls
	 * reset.
	 */
	public final void showNotify() {
		start();
	}

	public final void hideNotify() {
		stop();
	}

	/**
	 * Tiles the grass across the whole canvas, then draws each cell on top of it.
	 */
	private void drawGrid( Graphics g ) {
		int x = 0;
		int y = 0;

		// Draw grass
		for ( x = 0; x < getWidth(); x += grassImage.getWidth() ) {

			for ( y = 0; y < getHeight(); y += grassImage.getHeight() ) {
				g.drawImage( grassImage, x, y, Graphics.TOP | Graphics.LEFT );
			}
		}

		// Draw grid
		for ( int row = 0; row < gridSize; row++ ) {

			for ( int col = 0; col < gridSize; col++ ) {
				// Example: column 3 sits at x = 18 + 3 * 23 = 87.
				x = gridX + ( col * ( cellSize + cellGapX ) );
				y = gridY + ( row * ( cellSize + cellGapY ) );

				// Hidden bones are revealed during the countdown and on the over screen, and
				// hidden during play and on the win screen.
				if ( ( state == stateCountdown ) || ( state == stateOver ) ) {
					g.drawImage( tileBorderImage, x, y, Graphics.TOP | Graphics.LEFT );

					if ( grid[ row ][ col ] == 0 ) {
						g.drawImage( boneImage, x, y, Graphics.TOP | Graphics.LEFT );
					}
				} else {
					g.drawImage( tileBorderImage, x, y, Graphics.TOP | Graphics.LEFT );

					if ( grid[ row ][ col ] == 1 ) {
						g.drawImage( noBoneImage, x, y, Graphics.TOP | Graphics.LEFT );
						g.drawImage( boneImage, x, y, Graphics.TOP | Graphics.LEFT );
					} else if ( ( ( barking & ( col == dogCol ) )
							&& ( row == dogRow ) )
							|| ( grid[ row ][ col ] == 3 ) ) {
						g.drawImage( noBoneImage, x, y, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}
	}

	/**
	 * Besides drawing, this advances the run and moves the dog between cells, so movement happens
	 * only while play is being painted.
	 */
	private void drawDog( Graphics g ) {
		int x = gridX + ( dogCol * ( cellSize + cellGapX ) );
		int y = gridY + ( dogRow * ( cellSize + cellGapY ) );

		// Show the dog running in a direction
		if ( moving ) {

			if ( runDirection == Canvas.UP ) {
				// Centres the frame in the cell: (22 - 12) >> 1 = 5 and (22 - 21) >> 1 = 0. The
				// clip shows one frame, and shifting the sheet left by runFrame frames and up by
				// one frame height selects the up-facing row.
				int x1 = x + ( ( cellSize - runHeight ) >> 1 );
				int y1 = y + ( ( ( cellSize - runWidth ) >> 1 ) - runOffset );
				g.setClip( x1, y1, runHeight, runWidth );
				g.drawImage( runVertImage, x1
						- ( runHeight * runFrame ), y1 - runWidth, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.DOWN ) {
				int x1 = x + ( ( cellSize - runHeight ) >> 1 );
				int y1 = y + ( ( ( cellSize - runWidth ) >> 1 ) + runOffset );
				g.setClip( x1, y1, runHeight, runWidth );
				// Down uses the sheet's top row, so no vertical shift is needed.
				g.drawImage( runVertImage, x1
						- ( runHeight * runFrame ), y1, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.LEFT ) {
				int x1 = x + ( ( cellSize - runWidth ) >> 1 ) - runOffset;
				int y1 = y + ( ( cellSize - runHeight ) >> 1 );
				g.setClip( x1, y1, runWidth, runHeight );
				g.drawImage( runHorzImage, x1
						- ( runWidth * runFrame ), y1 - runHeight, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.RIGHT ) {
				int x1 = x + ( ( cellSize - runWidth ) >> 1 ) + runOffset;
				int y1 = y + ( ( cellSize - runHeight ) >> 1 );
				g.setClip( x1, y1, runWidth, runHeight );
				g.drawImage( runHorzImage, x1
						- ( runWidth * runFrame ), y1, Graphics.TOP | Graphics.LEFT );
			}

			// At 3 pixels per paint a cell step of 23 pixels takes 8 paints; with the sports lead,
			// 4 pixels per paint takes 6.
			runOffset += 3;

			if ( hasSportsLead ) {
				//1 pixel extra to move
				runOffset += 1;
			}

			// Update running animation
			runFrame++;

			if ( runFrame == 3 ) {
				runFrame = 0;
			}

			// Move dog to next cell
			if ( runOffset >= ( cellSize + cellGapX ) ) {
				moving = false;

				switch ( runDirection ) {

					case Canvas.UP : // Moving up
						dogRow--;
						break;

					case Canvas.DOWN : // Moving down
						dogRow++;
						break;

					case Canvas.LEFT : // Moving left
						dogCol--;
						break;

					case Canvas.RIGHT : // Moving right
						dogCol++;
						break;
				}
			}
		} // Show the dog barking
		else if ( barking ) {
			// The bark pose is the third row of the vertical sheet, shifted up by two frame
			// heights.
			int x1 = x + ( ( cellSize - runHeight ) >> 1 );
			int y1 = y + ( ( cellSize - runWidth ) >> 1 );
			g.setClip( x1, y1, runHeight, runWidth );
			g.drawImage( runVertImage, x1
					- ( runHeight * barkFrame ), y1 - ( runWidth << 1 ), Graphics.TOP | Graphics.LEFT );
		} // Show the dog waiting
		else {

			// Idle uses the running rows at zero offset and keeps the last runFrame.
			if ( runDirection == Canvas.UP ) {
				int x1 = x + ( ( cellSize - runHeight ) >> 1 );
				int y1 = y + ( ( cellSize - runWidth ) >> 1 );
				g.setClip( x1, y1, runHeight, runWidth );
				g.drawImage( runVertImage, x1
						- ( runHeight * runFrame ), y1 - runWidth, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.DOWN ) {
				int x1 = x + ( ( cellSize - runHeight ) >> 1 );
				int y1 = y + ( ( cellSize - runWidth ) >> 1 );
				g.setClip( x1, y1, runHeight, runWidth );
				g.drawImage( runVertImage, x1
						- ( runHeight * runFrame ), y1, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.LEFT ) {
				int x1 = x + ( ( cellSize - runWidth ) >> 1 );
				int y1 = y + ( ( cellSize - runHeight ) >> 1 );
				g.setClip( x1, y1, runWidth, runHeight );
				g.drawImage( runHorzImage, x1
						- ( runWidth * runFrame ), y1 - runHeight, Graphics.TOP | Graphics.LEFT );
			} else if ( runDirection == Canvas.RIGHT ) {
				int x1 = x + ( ( cellSize - runWidth ) >> 1 );
				int y1 = y + ( ( cellSize - runHeight ) >> 1 );
				g.setClip( x1, y1, runWidth, runHeight );
				g.drawImage( runHorzImage, x1
						- ( runWidth * runFrame ), y1, Graphics.TOP | Graphics.LEFT );
			}
		}

		// Restores the full clip, since later drawing assumes the whole canvas.
		g.setClip( 0, 0, getWidth(), getHeight() );
	}

	private void drawFeedback( Graphics g ) {
		int x = gridX + ( feedbackCol * ( cellSize + cellGapX ) );
		int y = gridY + ( feedbackRow * ( cellSize + cellGapY ) );
		// Message floats upwards as the timer runs down
		int offset = 20 - feedbackTimer;

		y -= offset;

		if ( showNegative ) {
			// Clips to one 11-pixel row, centred on the cell; the positive strip below uses
			// 9-pixel rows.
			int px = x + ( ( cellSize - negativeMsgImage.getWidth() ) >> 1 );
			g.setClip( px,
					y,
					negativeMsgImage.getWidth(),
					11 );
			g.drawImage( negativeMsgImage, px, y
					- ( feedbackFrame * 11 ), Graphics.TOP | Graphics.LEFT );
		} else if ( showPositive ) {
			int px = x + ( ( cellSize - positiveMsgImage.getWidth() ) >> 1 );
			g.setClip( px,
					y,
					positiveMsgImage.getWidth(),
					9 );
			g.drawImage( positiveMsgImage, px, y
					- ( feedbackFrame * 9 ), Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( 0, 0, getWidth(), getHeight() );
	}

	private void drawScreen( Graphics g ) {
		String s = null;
		String[] sa = null;
		int x = 0;
		int y = 0;

		// Centres the small panel; this x is reused to place the big panel and the text below.
		x = ( getWidth() - engine.panelSmallImage.getWidth() ) >> 1;
		y = 0;

		g.drawImage( engine.panelSmallImage, x, 2, Graphics.TOP | Graphics.LEFT );

		if ( state == stateMenu ) {
			y = 2 + ( engine.panelSmallImage.getHeight() + 3 );

			g.drawImage( panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			y += 7;

			sa = BitmapFont.split( "\n",
					engine.outlineFont
							.wrapText( instructions, 110 ) );

			for ( int i = 0; i < sa.length; i++ ) {
				engine.outlineFont.drawString( g, sa[ i ],
						( getWidth() - engine.outlineFont
								.stringWidth( sa[ i ] ) )
								>> 1, y );
				y += engine.outlineFont.lineHeight;
			}

			engine.outlineFont.drawString( g, "Feeding Time",
					( getWidth() - engine.outlineFont
							.stringWidth( "Feeding Time" ) ) >> 1, 9 );
			engine.drawLeftLabel( g, this, "Menu" );
			engine.drawRightLabel( g, this, "Continue" );
		} else if ( ( state == stateCountdown ) || ( state == statePlay ) ) {
			long sec = ( System.currentTimeMillis() - stateStartTime )
					/ 1000;
			int hx = 0;

			if ( state == stateCountdown ) {
				s = "Remember ... "
						+ Long.toString( ( countdownSeconds - sec ) + 1 );
				engine.outlineFont.drawString( g, s,
						( getWidth() - engine.outlineFont
								.stringWidth( s ) )
								>> 1, 9 );
			} else if ( state == statePlay ) {
				s = "Time: " + ( levelTime - sec );

				// uiBonesImage holds two halves: the left half for a life left, the right half for
				// a lost life. Icons step by half the width minus 2, so neighbours overlap.
				for ( int i = 0; i < 3; i++ ) {
					hx = x + 10 + ( ( uiBonesImage.getWidth() >> 1 ) - 2 )
							* i;
					g.setClip( hx, 9, uiBonesImage.getWidth() >> 1,
							uiBonesImage.getHeight() );

					if ( lives > i ) {
						g.drawImage( uiBonesImage, hx, 9, Graphics.TOP | Graphics.LEFT );
					} else {
						g.drawImage( uiBonesImage,
								hx
										- ( uiBonesImage.getWidth()
												>> 1 ), 9, Graphics.TOP | Graphics.LEFT );
					}
				}

				g.setClip( 0, 0, getWidth(), getHeight() );
				engine.outlineFont.drawString( g, s, x
						+ panelImage.getWidth() - 55, 9 );
			}

			engine.drawLeftLabel( g, this, "Menu" );
		} else if ( state == stateWin ) {
			y = 2 + ( engine.panelSmallImage.getHeight() + 3 );

			g.drawImage( panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			y += 15;

			sa = BitmapFont.split( "\n",
					engine.outlineFont
							.wrapText( winMessage, 110 ) );

			for ( int i = 0; i < sa.length; i++ ) {
				engine.outlineFont.drawString( g, sa[ i ],
						( getWidth() - engine.outlineFont
								.stringWidth( sa[ i ] ) )
								>> 1, y );
				y += engine.outlineFont.lineHeight + 2;
			}

			engine.outlineFont.drawString( g, "Well Done!",
					( getWidth() - engine.outlineFont
							.stringWidth( "Well Done!" ) ) >> 1, 9 );
			engine.drawLeftLabel( g, this, "Menu" );
			engine.drawRightLabel( g, this, "Continue" );
		} else if ( state == stateOver ) {
			y = 2 + ( engine.panelSmallImage.getHeight() + 3 );

			g.drawImage( panelImage, x, y, Graphics.TOP | Graphics.LEFT );
			engine.outlineFont.drawString( g, "Feeding Over!",
					( getWidth() - engine.outlineFont
							.stringWidth( "Feeding Over!" ) ) >> 1, 9 );
			engine.drawLeftLabel( g, this, "Continue" );
			y += 15;
			x += 15;

			engine.outlineFont.drawString( g, "Bones Found", x, y );
			engine.outlineFont.drawString( g,
					( ( totalBonesFound * 100 ) / totalBones ) + "%",
					x + 60, y );
			y += engine.outlineFont.lineHeight + 1;
			engine.outlineFont.drawString( g, "Money", x, y );
			g.drawImage( moneyImage, x + 60, y, Graphics.TOP | Graphics.LEFT );
			engine.outlineFont.drawString( g, Integer.toString( money ),
					x + 60 + moneyImage.getWidth() + 3, y );
			y += engine.outlineFont.lineHeight + 1;
			engine.outlineFont.drawString( g, "Hunger", x, y );
			g.drawImage( greenDownImage, x + 60, y, Graphics.TOP | Graphics.LEFT );
			y += engine.outlineFont.lineHeight + 1;
			engine.outlineFont.drawString( g, "Happiness", x,
					y );
			g.drawImage( greenUpImage, x + 60, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Left soft key: -6 normally, or -21 and 21 when engine.altKeys is set.
	 */
	public final void keyPressed( int keyCode ) {

		if ( ( !engine.altKeys && ( keyCode == -6 ) )
				|| ( engine.altKeys && ( ( keyCode == -21 ) || ( keyCode == 21 ) ) ) ) {

			// Rewards reach the profile only on this path; leaving from any other state discards
			// them.
			if ( state == stateOver ) {
				System.out.println( "food:" + food );
				profile.addFood( food );
				profile.addMoney( money );
			}

			stop();
			midlet.showMainMenu();
		} else if ( ( !engine.altKeys && ( keyCode == -7 ) )
				|| ( engine.altKeys && ( ( keyCode == -22 ) || ( keyCode == 22 ) ) ) ) {

			// Rewards for the level just won are added before levelIndex moves on.
			if ( state == stateWin ) {
				money += levels[ levelIndex ][ 4 ];
				food += levels[ levelIndex ][ 3 ];
				levelIndex++;

				// After the eighth level there is no setupLevel, and the over screen shows the
				// totals.
				if ( levelIndex == levels.length )
					state = stateOver;
				else {
					setupLevel();
					state = stateCountdown;
					stateStartTime = System.currentTimeMillis();
				}
			} else if ( state == stateMenu ) {
				state = stateCountdown;
				stateStartTime = System
						.currentTimeMillis();
			}
		} else if ( state == stateMenu ) {
			state = stateCountdown;
			stateStartTime = System
					.currentTimeMillis();
		} else if ( !( ( state == stateCountdown ) || ( state == stateOver )
				|| barking || moving ) ) {
			int action = getGameAction( keyCode );

			// The number pad works alongside the game actions.
			if ( ( ( action == Canvas.UP ) || ( keyCode == Canvas.KEY_NUM2 ) ) && !moving ) {

				// Each direction starts a run only if the target cell is on the grid, so dogRow
				// and dogCol stay within 0 to 3.
				if ( dogRow > 0 ) {
					runDirection = Canvas.UP;
					runFrame = 0;
					runOffset = 0;
					moving = true;
				}
			} else if ( ( ( ( action == Canvas.DOWN ) || ( keyCode == Canvas.KEY_NUM8 ) ) && !moving ) ) {

				if ( dogRow < ( gridSize - 1 ) ) {
					runDirection = Canvas.DOWN;
					runFrame = 0;
					runOffset = 0;
					moving = true;
				}
			} else if ( ( ( ( action == Canvas.LEFT ) || ( keyCode == Canvas.KEY_NUM4 ) ) && !moving ) ) {

				if ( dogCol > 0 ) {
					runDirection = Canvas.LEFT;
					runFrame = 0;
					runOffset = 0;
					moving = true;
				}
			} else if ( ( ( ( action == Canvas.RIGHT ) || ( keyCode == Canvas.KEY_NUM6 ) ) && !moving ) ) {

				if ( dogCol < ( gridSize - 1 ) ) {
					runDirection = Canvas.RIGHT;
					runFrame = 0;
					runOffset = 0;
					moving = true;
				}
			} else if ( ( ( action == Canvas.FIRE ) || ( keyCode == Canvas.KEY_NUM5 ) ) && !moving && !barking
					&& ( ( grid[ dogRow ][ dogCol ] == 0 ) || ( grid[ dogRow ][ dogCol ] == 2 ) ) ) {

				if ( grid[ dogRow ][ dogCol ] == 0 ) {
					engine.cacheSound( "bark" );
				} else {
					engine.cacheSound( "whine" );
				}

				// With the sports lead, 10 - 7 leaves a cooldown of 3 frames.
				barkCooldown = 10;

				if ( hasSportsLead ) {
					barkCooldown -= 7;
				}

				// The game thread resolves a bark once barking is set, so the cooldown is set first.
				barking = true;

				// The bark pose is drawn from the vertical sheet, and facing up means the dog
				// idles up-facing afterwards.
				runDirection = Canvas.UP;
			}
		}
	}

	public final void keyReleased( int keyCode ) {
	}
}
