import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*****************************************************************************
 *  <p>A resource for displaying pet animation.
 *
 */
public final class PetAnimation
    implements Runnable {
    /** Resource manager class that manages saving, loading and misc. items. */
    private ResourceManager resources = null;

    /** Pet animation resource path (like "boot-up") */
    private String resourcePath = "/";

    /** A boolean tracking whether or not we´re currently paused. */
    private boolean paused = false;

    /**
     * Index into frameSettings; it runs from 0 to frameCount - 1 and is reset to loopFrame after
     * the last frame.
     */
    private int frameIndex = 0;
    /** Lines of text file describing animation. */
    private String[] lines;
    private int imageCount = 0;
    private int frameCount = 0;

    /** Array of images that make up the animation */
    private Image[] images;

    /**
     * Set from the "message" line of anim.txt; empty if that line is missing.
     */
    public String message = "";

    /** For parsing text of frame data. */
    private int[][] frameSettings;
    /**
     * Number of columns in each frameSettings row: image, delay, anchor Y, anchor X and random
     * upper bound.
     */
    private final int columnCount = 5;
    /** An index number used in parsing file. */
    private final int imageColumn = 0;
    private final int delayColumn = 1;
    private final int anchorYColumn = 2;
    private final int anchorXColumn = 3;
    private final int randomColumn = 4;

    /** Number of milliseconds to delay at end of animation. */
    private int loopDelay = 0;
    /** Which frame number to start at when the animation loops (zero based). */
    private int loopFrame = 0;

    private Thread thread = null;

    /*************************************************************************
     * Constructor.
     * @param resources Resource manager.
     * @param resourcePath Path of this animation resources (like "boot-up"), with leading slash.
     */
    public PetAnimation(ResourceManager resources, String resourcePath) {
        this.resources = resources;
        this.resourcePath = resourcePath;
    }

    /*************************************************************************
     * Loads the in-game resources for this animation.
     */
    public final void load() {
        if (resources.verbose) {
            resources.logMessage("PetAnimation.loadResources()", true);
        }

        //anim.txt must be the first file loaded
        lines = resources.readLines(resourcePath + "/anim.txt");

        //these values get loaded during parseSettings(), so they must be parsed
        //immediately after anim. file is loaded
        parseSettings();

        //Load the various images
        images = new Image[imageCount];
        // Images are named by index under the resource path, e.g. "/boot-up/0.png" up to
        // imageCount - 1.
        for (int i = 0; i < imageCount; i++) {
            images[i] = ResourceManager.loadImage(resourcePath + "/" + i +
                ".png");
        }

        if (resources.verbose) {
            resources.logMessage("PetAnimation.loadResources(): Resources loaded.", true);
        }
    }

    /*************************************************************************
     * Purges all in-game resources for this animation.
     */
    public final void purge() {
        if (resources.verbose) {
            resources.logMessage("PetAnimation.purgeResources()", true);
        }

        // Clearing the thread field makes the running loop exit, so it must be stopped before its
        // arrays are nulled.
        thread = null;

        //Purge text
        lines = null;

        //Purge images
        for (int i = 0; i < imageCount; i++) {
            images[i] = null;
        }
        images = null;

        //Purge frame array
        frameSettings = null;

        //Garbage collect
        if (resources.gcEnabled) {
            System.gc();
        }
        if (resources.verbose) {
            resources.logMessage("PetAnimation.purgeResources(): Resources purged.", true);
        }
    }


    /*************************************************************************
     * Start the animation. Starts all animation resources.
     */
    public final void start() {
        paused = false;
        frameIndex = 0;
        // Restarting only rewinds the animation if a thread is still running; a new thread is made
        // only when none exists.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /*************************************************************************
     * Thread that runs animation progressively.
     */
    public final void run() {
        //Capture the current thread to a local variable
        final Thread currentThread = Thread.currentThread();

        //Contiuously loop
        while (thread == currentThread) {

            try {
	            //Random delay
	            if (frameSettings[frameIndex][randomColumn] > 0) {
	               // With a range such as "100-300", the delay is the low bound plus
	               // resources.randomInt(200).
	               int delay = frameSettings[frameIndex][delayColumn] +
	                resources.randomInt(frameSettings[frameIndex][randomColumn] -
	                frameSettings[frameIndex][delayColumn]);
	                Thread.sleep(delay);
	            } else { //No random delay
	                Thread.sleep(frameSettings[frameIndex][delayColumn]);
	            }

	            //Advance frame
	            if (!paused) {
	            	//if its past the end...
	                if (frameIndex >= frameCount - 1) {
	                    //Loop delay?
	                    if (loopDelay > 0) {
	                        // After the last frame the loop delay adds to that frame's own delay
	                        // before jumping to loopFrame.
	                        Thread.sleep(loopDelay);
	                    }

	                    //go to loop frame
	                    frameIndex = loopFrame;
	                    // Skips the increment so the animation resumes at loopFrame.
	                    continue;
	                }
	                else {
	                	++frameIndex;
	                }
	            }
            } catch (Exception e) {
                // Frame data that failed to load fails the same way on every pass, so the
                // animation stops instead of looping without a sleep.
                e.printStackTrace();
                break;
            }
        }
    }

    /*************************************************************************
     * Returns the image of the current frame.
     */
    public final Image currentImage() {
        // Frames may reuse images, as the image column holds an index into images.
        return images[frameSettings[frameIndex][imageColumn]];
    }

    /*************************************************************************
     * Get the y value of the current frame's anchor.
     * @return The y value (0 - 32).
     */
    public final int getAnchorY() {
        return frameSettings[frameIndex][anchorYColumn];
    }

    /*************************************************************************
     * Get the x value of the current frame's anchor.
     * @return The x value (0 - 32).
     */
    public final int getAnchorX() {
        return frameSettings[frameIndex][anchorXColumn];
    }

    /*************************************************************************
     * Reset the animation to starting position.
     */
    public final void reset() {
        frameIndex = 0;
    }

    /*************************************************************************
     * Parse animation setting values from text file.
     */
    private void parseSettings() {
        int i = 0;
        int j = 0;
        String s = "";

        try {
            // Missing keys give an empty string, so parseInt throws and later settings stay at
            // their defaults; the error is only printed.
            imageCount = Integer.parseInt(getValue("images"));
            loopDelay = Integer.parseInt(getValue("loop_delay"));
            loopFrame = Integer.parseInt(getValue("loop_frame"));
            frameCount = Integer.parseInt(getValue("frames"));
            message = getValue("message");

            //Create array of animation settings: array length, sub-array length
            frameSettings = new int[frameCount][columnCount];

            //Read in animation settings
            i = findLineIndex("frame_settings");
            for (j = 0; j < frameCount; j++) {

                // Frame rows follow the "frame_settings" header line, one per frame, as "image,
                // delay, vertical anchor, horizontal anchor".
                String[] tokens = BitmapFont.split(",", lines[i + 1 + j]);
                frameSettings[j][imageColumn] = Integer.parseInt(tokens[0].
                    trim());
                s = tokens[1].trim();
                // A delay written as "low-high" stores the high bound in the random column; a
                // single value sets it to 0, meaning a fixed delay.
                if (s.indexOf("-") >= 0) { //is number range
                    frameSettings[j][delayColumn] = Integer.parseInt(s.
                        substring(0, s.indexOf("-")).trim());
                    frameSettings[j][randomColumn] =
                        Integer.parseInt(s.substring(s.indexOf("-") + 1).trim());
                } else { //single frame delay
                    frameSettings[j][delayColumn] =
                        Integer.parseInt(tokens[1].trim());
                    frameSettings[j][randomColumn] = 0;
                }
                // Anything other than "top" or "bottom" centres vertically.
                if (tokens[2].trim().equals("top")) {
                    frameSettings[j][anchorYColumn] =
                        Graphics.TOP;
                } else if (tokens[2].trim().equals("bottom")) {
                    frameSettings[j][anchorYColumn] =
                        Graphics.BOTTOM;
                } else {
                    frameSettings[j][anchorYColumn] = Graphics.VCENTER;
                }
                // Anything other than "left" or "right" centres horizontally.
                if (tokens[3].trim().equals("left")) {
                    frameSettings[j][anchorXColumn] = Graphics.LEFT;
                } else if (tokens[3].trim().equals("right")) {
                    frameSettings[j][anchorXColumn] = Graphics.RIGHT;
                } else {
                    frameSettings[j][anchorXColumn] = Graphics.HCENTER;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************************************************************************
     * Find line index by name of attribute, such as "version" or "reset".
     * @param s the string to find.
     * @return Index of line in lines array if succesful. If couldn't find text, negative one.
     */
    private int findLineIndex(String s) {
    	//Go through all lines until we find ours.
        for (int i = 0; i < lines.length; i++) {
            // Matches case-insensitively on a line prefix, so the first line starting with the
            // name wins.
            String line = lines[i].toLowerCase().trim();
            if (line.startsWith(s.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /*************************************************************************
     * Return text after equal sign for line containing a match.
     * @param s Name of the attribute to find.
     * @return Trimmed value after the equal sign, or an empty string if not found.
     */
    private String getValue(String s) {
    	//Go through all lines until we find match
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Unlike findLineIndex, the line itself is not lower-cased, so keys in the file must
            // be written in lower case to match.
            if (line.startsWith(s.toLowerCase())) {
                int j = line.indexOf("=");
                if (j >= 0) {
                    return line.substring(j + 1).trim();
                }
            }
        }
        return "";
    }

    /*************************************************************************
     * Return a human-readable string of this object.
     * @return Human-readable string of this object.
     */
    public final String toString() {
        String s = "--- Resource " + resourcePath + " --------\n" +
            "images=" + imageCount + "\n" + "loop_frame=" + loopFrame + "\n" +
            "loop_delay=" + loopDelay + "\n" + "frame_settings" + "\n";
        for (int i = 0; i < frameSettings.length; i++) {
            for (int j = 0; j < frameSettings[i].length; j++) {
                if (j > 0) {
                    s += ", ";
                }
                s += frameSettings[i][j];
            }
            s += "\n";
        }
        return s;
    }
}
