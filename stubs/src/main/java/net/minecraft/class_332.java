// Stand-in for Minecraft 1.20.1's DrawContext (net.minecraft.class_332), not the real game code.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

// Paints one frame into an image of the screen's size and records the text drawn in it.
public class class_332 {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<String> texts = new ArrayList<>();

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
    }

    public BufferedImage image() {
        return image;
    }

    public List<String> texts() {
        return texts;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        // The texture, its UVs and its size are ignored here: a grey box is filled instead,
        // whereas DrawContext draws the texture.
        method_25294(x, y, x + width, y + height, 0xFF808080);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // The renderer and the shadow flag are ignored in this stub, while DrawContext draws a
        // drop shadow when shadow is true.
        return drawString(text.getString(), x, y, color);
    }

    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return drawString(text.getString(), x, y, color);
    }

    private int drawString(String string, int x, int y, int color) {
        if (!string.isEmpty()) texts.add(string);
        // A colour without alpha draws opaque.
        graphics.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            try {
                graphics.drawString(String.valueOf(c), x + 6 * i, y + 7);
            } catch (RuntimeException | Error fontsUnavailable) {
                if (c != ' ') graphics.fillRect(x + 6 * i, y, 5, 7);
            }
        }
        return x + 6 * string.length();
    }
}
