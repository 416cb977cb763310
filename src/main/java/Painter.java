import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws over an lcdui Graphics. The painter's own methods add its offset (translate), so the
 * drawing keeps its place when graphics is pointed at another target, such as an off-screen
 * buffer; calls made straight on graphics are not moved. Rectangles are given as boxes of w x h
 * pixels. save/restore keep colour, font, stroke style and offset; pushClip/popClip keep the clip.
 */
public class Painter {
    public Graphics graphics;
    public int offsetX = 0;
    public int offsetY = 0;
    private int fontSize = 0;
    /**
     * Stacks for save/restore and pushClip/popClip; each pop takes the latest entry, and popping
     * an empty stack does nothing.
     */
    private final Vector states = new Vector();
    private final Vector clips = new Vector();

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void save() {
        // fontSize is saved with the font because it is kept apart from the Font and would
        // otherwise not return on restore.
        states.addElement(new Object[]{graphics.getFont(),
                new int[]{graphics.getColor(), graphics.getStrokeStyle(), offsetX, offsetY, fontSize}});
    }

    public void restore() {
        int last = states.size() - 1;
        if (last < 0) {
            return;
        }
        Object[] state = (Object[]) states.elementAt(last);
        states.removeElementAt(last);
        int[] values = (int[]) state[1];
        graphics.setFont((Font) state[0]);
        graphics.setColor(values[0]);
        graphics.setStrokeStyle(values[1]);
        offsetX = values[2];
        offsetY = values[3];
        fontSize = values[4];
    }

    public void pushClip() {
        // The clip is saved as graphics holds it, in target coordinates, so popClip applies no
        // offset.
        clips.addElement(new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight()});
    }

    public void popClip() {
        int last = clips.size() - 1;
        if (last < 0) {
            return;
        }
        int[] clip = (int[]) clips.elementAt(last);
        clips.removeElementAt(last);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // Intersects with the clip saved by the last pushClip, so each clipRect after one push applies alone.
    public void clipRect(int x, int y, int w, int h) {
        // Without a push there is nothing to reset to, so successive calls narrow the current
        // clip.
        if (clips.size() > 0) {
            int[] clip = (int[]) clips.lastElement();
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        graphics.clipRect(x + offsetX, y + offsetY, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x + offsetX, y + offsetY, w, h);
    }

    public int getClipX() {
        // Only the position carries the offset; width and height are the same in both spaces.
        return graphics.getClipX() - offsetX;
    }

    public int getClipY() {
        return graphics.getClipY() - offsetY;
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    // A font id as AppBootstrap's font helpers use it; an id without a font leaves the font as is.
    public void setFont(int fontId) {
        Font font = AppBootstrap.getFont(fontId);
        if (font != null) {
            graphics.setFont(font);
        }
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public void setFontSize(int size) {
        // Recorded before the font is set, so getFontSize and save report the size as given.
        fontSize = size;
        setFont(AppBootstrap.fontForSize(size));
    }

    public int getFontSize() {
        return fontSize;
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        // lcdui's drawRect covers width + 1 by height + 1 pixels, so w 10 draws columns x to x +
        // 9.
        graphics.drawRect(x + offsetX, y + offsetY, w - 1, h - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
    }

    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        graphics.drawChars(chars, offset, length, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(String text, int x, int y) {
        graphics.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(text, x, y, w, h, hAlign, vAlign, false);
    }

    /**
     * Draws one line of text in the box: hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle,
     * 3 bottom. With clip set, nothing is drawn outside the box.
     */
    public void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        Font font = graphics.getFont();
        int tx = x;
        if (hAlign == 2) {
            // Alignments 2 and 3 with text wider than the box start it left of x; clip then cuts
            // it to the box.
            tx += (w - font.stringWidth(text)) / 2;
        } else if (hAlign == 3) {
            tx += w - font.stringWidth(text);
        }
        int ty = y;
        if (vAlign == 2) {
            ty += (h - font.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty += h - font.getHeight();
        }
        if (clip) {
            // The clip is pushed first so popClip returns the caller's clip, not the box.
            pushClip();
            clipRect(x, y, w, h);
        }
        drawString(text, tx, ty);
        if (clip) {
            popClip();
        }
    }

    // The frame of the box without its four corner pixels.
    public void fillBox(int x, int y, int w, int h) {
        // Each line stops one pixel short of the corners; w 10 gives a top edge from x + 1 to x +
        // 8.
        drawLine(x + 1, y, x + w - 2, y);
        drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        drawLine(x, y + 1, x, y + h - 2);
        drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    public void fillBar(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    // The frame of the box in a stroke style (Graphics.SOLID or DOTTED), without its corner pixels when rounded.
    public void drawBorder(int x, int y, int w, int h, int style, boolean rounded) {
        int oldStyle = graphics.getStrokeStyle();
        graphics.setStrokeStyle(style);
        if (rounded) {
            fillBox(x, y, w, h);
        } else {
            drawRect(x, y, w, h);
        }
        // Only the stroke style is put back; the colour stays as the caller set it.
        graphics.setStrokeStyle(oldStyle);
    }

    // Edges around a body filled at (x + 1, y + 2, w - 2, h - 4): the frame in colors[0], the second
    // row in colors[1] and the row above the bottom in colors[2]. No colours, no bevel.
    public void drawBevel(int x, int y, int w, int h, int[] colors) {
        if (colors == null) {
            return;
        }
        setColor(colors[0]);
        fillBox(x, y, w, h);
        setColor(colors[1]);
        drawLine(x + 1, y + 1, x + w - 2, y + 1);
        setColor(colors[2]);
        drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
    }

    // Sets the pixels of a corner from mask[row][col]; -1 leaves a pixel as it is.
    public void drawCornerMask(int x, int y, int[][] mask) {
        int oldColor = graphics.getColor();
        for (int row = 0; row < mask.length; row++) {
            for (int col = 0; col < mask[row].length; col++) {
                if (mask[row][col] != -1) {
                    graphics.setColor(mask[row][col]);
                    fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        graphics.setColor(oldColor);
    }

    public void fillGradient(int[] colors, int x, int y, int w, int h, boolean flag) {
        drawGradient(colors, x, y, w, h, flag, 1);
    }

    // The colours in equal bands from top to bottom (direction 1) or from left to right (-1).
    public void drawGradient(int[] colors, int x, int y, int w, int h, boolean flag, int direction) {
        int length = direction < 0 ? w : h;
        for (int i = 0; i < length; i++) {
            // One band per pixel row or column: 3 colours over h 9 give rows 0-2 colors[0], 3-5
            // colors[1], 6-8 colors[2]. A zero length draws nothing.
            setColor(colors[i * colors.length / length]);
            if (direction < 0) {
                fillRect(x + i, y, 1, h);
            } else {
                fillRect(x, y + i, w, 1);
            }
        }
    }

    public void copyArea(int sx, int sy, int w, int h, int dx, int dy, int a, int b) {
        // The offset moves source and destination alike, so the copy keeps its place relative to
        // the drawing.
        graphics.copyArea(sx + offsetX, sy + offsetY, w, h, dx + offsetX, dy + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // A text colour against the background in force: text that would vanish on it turns black or
    // white; an unset background (top byte set, as in 0xBBFFFFFF) keeps the colour.
    public static int blend(int color, int background) {
        // Only an exact RGB match with the background is changed; a negative background has its
        // top bit set and counts as unset.
        if (background < 0 || (color & 0xFFFFFF) != (background & 0xFFFFFF)) {
            return color;
        }
        int light = ((background >> 16) & 0xFF) + ((background >> 8) & 0xFF) + (background & 0xFF);
        // The channel sum runs 0 to 765; above 384 counts as light, so 0xC0C0C0 (576) gets black
        // text.
        return light > 384 ? 0 : 0xFFFFFF;
    }
}
