/*
 * Holds the assets and helpers that screens share: the display, panel images, two bitmap fonts, a
 * sound player, the shop item list, random numbers and a text log. loadResources must run before
 * the fonts, panel images or shopItems are used, because those fields start out null. Sounds are
 * found by a case-insensitive substring match against their file paths. They play or preload only
 * while soundEnabled is set, and player exceptions are swallowed.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager {

    // OPTIONS
    public boolean altKeys = false;
    public boolean gcEnabled = true;
    public boolean verbose = false;

    public String newPetMessage = "You have a new pet, select its gender and name below.";


    // RESOURCES

    // The screen
    public Display display = null;

    public Image panelImage = null;
    public Image panelSmallImage = null;

    public BitmapFont cartoonFont = null;
    public BitmapFont outlineFont = null;

    // Sound effects
    public boolean soundEnabled = false;

    public SoundPlayer midiPlayer = null;
    public String[] soundFiles = { "/sounds/fanfare.mid", "/sounds/cathit.mid", "/sounds/pickup.mid", "/sounds/splash.mid" };
    /**
     * Parallel to soundFiles: entry i gives the MIME type for soundFiles[i].
     */
    public String[] soundMimeTypes = { "audio/midi", "audio/midi", "audio/midi", "audio/midi" };

    // Shop data
    public Vector shopItems;


    // PRIVATE

    // Random number source
    private Random random = new Random();

    // Copy of every message printed to the console
    public StringBuffer logBuffer = new StringBuffer();

    private Runtime runtime = Runtime.getRuntime();

    public final int randomInt(int range) {
        if (range == 0) {
            System.out.println("Sanity check " + range);
            return 0;
        }
        // The remainder takes the sign of nextInt, so abs maps it into [0, range) for a positive
        // range. With range 4, a nextInt of -7 gives -3, which becomes 3. A range of 0 returns 0
        // before any division takes place.
        return Math.abs(random.nextInt() % range);
    }

    public final void loadResources() {
        if (verbose) {
            logMessage("ResourceLibrary.loadResources()", true);
        }

        // Create the sound player
        midiPlayer = new SoundPlayer();

        // The main panel used on most screens
        panelImage = loadImage("/panel.png");
        panelSmallImage = loadImage("/panel_small.png");

        // Fonts
        cartoonFont = new BitmapFont("/fonts/cartoon");
        outlineFont = new BitmapFont("/fonts/pxlhgr_outline");

        // Load shop data
        String[] shopLines;
        shopItems = new Vector();
        // Each shop record is five lines: two text fields, an integer, a flag that is true only
        // for the word "multiple", and up to five comma-separated integers. Blank lines and lines
        // starting with # between records are skipped.
        shopLines = readLines("/shop/items.txt");

        for (int i = 0; i < shopLines.length; i++) {
            if (shopLines[i].trim().length() == 0 || shopLines[i].startsWith("#")) {
                continue;
            }

            ShopItem newItem = new ShopItem(shopLines[i].trim(), shopLines[i + 1].trim(), Integer.parseInt(shopLines[i + 2].trim()), shopLines[i + 3].trim().equals("multiple"));

            String[] vals = BitmapFont.split(",", shopLines[i + 4].trim());
            // Any of the five values missing from the record stays 0.
            int[] valsInt = new int[5];

            for (int j = 0; j < vals.length; j++) {
                valsInt[j] = Integer.parseInt(vals[j].trim());
            }
            newItem.setValues(valsInt[0], valsInt[1], valsInt[2], valsInt[3], valsInt[4]);

            shopItems.addElement(newItem);

            // The loop's own i++ adds the fifth step, so the index moves to the line right after
            // the five-line record.
            i = i + 4;
        }


        if (verbose) {
            logMessage("Resources loaded.", true);
        }
    }

    /**
     * Returns null after printing the path if the image cannot be created.
     */
    public static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        }
        catch (Exception e) {
            System.out.println("Unable to load image: " + path);
        }

        return image;
    }

    public final String[] readLines(String filename) {
        InputStream input;
        StringBuffer text = new StringBuffer();

        try {
            int ch;
            input = getClass().getResourceAsStream(filename);

            if (input != null) {
                // Each byte becomes one char, so multi-byte characters are not decoded. A missing
                // resource gives empty text.
                while ((ch = input.read()) != -1) {
                    text.append((char) ch);
                }
                input.close();
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }

        return BitmapFont.split("\n", text.toString());
    }

    // Draws a softkey label in the bottom-left corner
    public final void drawLeftLabel(Graphics g, Canvas c, String text) {
        // Places the label 2 pixels from the left edge, with its text one line height plus 1 pixel
        // above the bottom.
        outlineFont.drawString(g, text, 2, c.getHeight() - outlineFont.lineHeight - 1);
    }

    public final void drawRightLabel(Graphics g, Canvas c, String text) {
        outlineFont.drawString(g, text, c.getWidth() - 2 - outlineFont.stringWidth(text), c.getHeight() - outlineFont.lineHeight - 1);
    }

    public final void logMessage(String message, boolean showMemoryStats) {
        if (showMemoryStats) {
            long freeMem = runtime.freeMemory();
            long totalMem = runtime.totalMemory();

            if (totalMem > 0) {
                // Appends free and total memory and the free percentage; for example, 300 free of
                // 1000 gives 30%. The totalMem check avoids dividing by zero.
                message += " (" + freeMem + "/" + totalMem + "  " + freeMem * 100 / totalMem + "% free)";
            }
        }

        System.out.println(message);

        logBuffer.append(message);
        logBuffer.append("\n");
    }

    public final void playSound(String soundName) {
        if (!soundEnabled) return;
        for (int i = 0; i < soundFiles.length; i++) {
            // Plays the first file whose path contains the trimmed name, ignoring case; "fanfare"
            // matches index 0.
            if ((soundFiles[i].toLowerCase().indexOf(soundName.toLowerCase().trim()) >= 0)) {
                playSoundIndex(i);
                return;
            }
        }
        System.out.println("Unable to play " + soundName);
    }

    private void playSoundIndex(int index) {
        if (!soundEnabled) return;

        try {
            midiPlayer.play(soundFiles[index], soundMimeTypes[index]);
        }
        catch (Exception e) { /* Swallow exception */ }
    }

    public final void cacheSound(String soundName) {
        if (!soundEnabled) return;

        for (int i = 0; i < soundFiles.length; i++) {
            // Uses the same lookup as playSound, but preloads the file instead of playing it.
            if ((soundFiles[i].toLowerCase().indexOf(soundName.toLowerCase().trim()) >= 0)) {
                cacheSoundIndex(i);
                return;
            }
        }
        System.out.println("Unable to cache " + soundName);
    }

    private void cacheSoundIndex(int index) {
        if (!soundEnabled) return;

        try {
            midiPlayer.preload(soundFiles[index], soundMimeTypes[index]);
        }
        catch (Exception e) { /* Swallow exception */ }
    }
}
