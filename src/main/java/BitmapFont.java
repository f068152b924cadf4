import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one image: a single row of 95 equal cells holding the characters ' ' to '~'.
 */
public final class BitmapFont {

    private Image image = null;
    private int charWidth = 0;

    /** Height of one line of text, the height of the font image. */
    public int lineHeight = 0;

    /**
     * Loads path + ".png". If the image is missing the font measures and draws nothing.
     */
    public BitmapFont(String path) {
        image = ResourceManager.loadImage(path + ".png");
        if (image != null) {
            // Any pixels left over after 95 whole cells are never drawn; a 573-pixel image gives
            // 6-pixel cells.
            charWidth = image.getWidth() / 95;
            lineHeight = image.getHeight();
        }
    }

    /**
     * Draws text with its top-left corner at x, y. Each glyph is cut out of the strip by a clip,
     * and the caller's clip is restored afterwards.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        if (image == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < text.length(); i++) {
            // A character outside ' ' to '~' draws nothing but still moves x on by one cell, as
            // stringWidth counts it.
            int cell = text.charAt(i) - ' ';
            if (cell >= 0 && cell < 95) {
                // clipRect only narrows the clip, so the caller's clip must be restored first;
                // without it each glyph's clip would shrink to the previous glyph's, leaving
                // nothing visible.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, charWidth, lineHeight);
                // The strip is shifted left so the wanted cell lands at x. With 6-pixel cells, 'A'
                // is cell 33 and the image is drawn at x - 198.
                g.drawImage(image, x - cell * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int stringWidth(String text) {
        return text.length() * charWidth;
    }

    /**
     * Breaks text at spaces so that each line fits in width pixels, keeping the text's own line
     * breaks. A word wider than the width stands on a line of its own.
     */
    public final String wrapText(String text, int width) {
        StringBuffer result = new StringBuffer();
        String[] paragraphs = split("\n", text);

        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                result.append('\n');
            }
            String line = "";
            String[] words = split(" ", paragraphs[p]);
            for (int w = 0; w < words.length; w++) {
                // The first word on a line is taken whatever its width, which is how an over-wide
                // word gets a line of its own.
                if (line.length() == 0) {
                    line = words[w];
                } else if (stringWidth(line + " " + words[w]) <= width) {
                    line = line + " " + words[w];
                } else {
                    result.append(line).append('\n');
                    line = words[w];
                }
            }
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Returns the pieces of text between delimiters. An empty piece after a final delimiter is
     * dropped, so a file that ends in a newline gives no empty last line.
     */
    public static String[] split(String delimiter, String text) {
        Vector pieces = new Vector();
        int start = 0;
        int end;

        while ((end = text.indexOf(delimiter, start)) >= 0) {
            pieces.addElement(text.substring(start, end));
            start = end + delimiter.length();
        }
        // start == 0 keeps an empty text as one empty piece, so "" gives {""} while "a\n" gives
        // {"a"}. Two delimiters in a row still give an empty piece between them.
        if (start < text.length() || start == 0) {
            pieces.addElement(text.substring(start));
        }

        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
