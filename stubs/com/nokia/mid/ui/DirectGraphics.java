/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It draws and
 * reads 4444 ARGB pixels through the MIDP 2.0 Graphics it wraps. A manipulation is
 * FLIP_HORIZONTAL or not, plus a counter-clockwise rotation of 0, 90, 180 or 270 degrees; the
 * flip is applied first.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb)
    {
        graphics.setColor(argb & 0xFFFFFF);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        draw(argb, width, height, x, y, anchor, manipulation);
    }

    /**
     * Pixels are read from offset, scanlength apart row by row; without transparency every
     * pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int pixel = pixels[offset + row * scanlength + col] & 0xFFFF;
                int alpha = transparency ? pixel >> 12 : 0xF;
                argb[row * width + col] = (alpha * 0x11) << 24 | ((pixel >> 8) & 0xF) * 0x110000
                        | ((pixel >> 4) & 0xF) * 0x1100 | (pixel & 0xF) * 0x11;
            }
        }
        draw(argb, width, height, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Reads back the image behind the Graphics, which must be an image's. The emulator's image
     * Graphics has getImage(); it is called by name, since the MIDlet's class loader holds its
     * own copy of the emulator's types.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format)
    {
        Image image;
        try
        {
            image = (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
        }
        catch (Exception e)
        {
            throw new RuntimeException("getPixels: " + e);
        }
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000)
                        | ((c >> 12) & 0xF00) | ((c >> 8) & 0xF0) | ((c >> 4) & 0xF));
            }
        }
    }

    private void draw(int[] argb, int width, int height, int x, int y, int anchor, int manipulation)
    {
        if ((manipulation & FLIP_HORIZONTAL) != 0)
        {
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width / 2; col++)
                {
                    int left = row * width + col, right = row * width + width - 1 - col;
                    int pixel = argb[left];
                    argb[left] = argb[right];
                    argb[right] = pixel;
                }
            }
        }
        for (int turns = (manipulation % FLIP_HORIZONTAL) / 90; turns > 0; turns--)
        {
            // A quarter turn counter-clockwise: the top-right corner becomes the top-left.
            int[] turned = new int[argb.length];
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    turned[(width - 1 - col) * height + row] = argb[row * width + col];
                }
            }
            argb = turned;
            int swap = width;
            width = height;
            height = swap;
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, anchor);
    }
}
