package net.ixtalio.api;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  Constants and method for drawing window-style frames
 */
public class FrameRenderer {

    public static final int BACKGROUND_COLOUR = 0x8600ad;
    public static final int OUTLINE_COLOUR = 0x000000;

    public static final int LIGHT_SHADE_COLOUR = 0xbd20eb;
    public static final int DARK_SHADE_COLOUR = 0x5e0c76;

    // draw a frame at specified coordinates using specified width and height, default top-left anchor
    public static void renderFrame(Graphics g, int x, int y, int width, int height){
        renderFrame(g, x, y, width, height, Graphics.LEFT|Graphics.TOP, null);
    }

    // draw a frame at specified coordinates using specified width and height, positioned by anchor
    public static void renderFrame(Graphics g, int x, int y, int width, int height, int anchor){
        renderFrame(g, x, y, width, height, anchor, null);
    }

    // draw a frame at the specified coordinates using specified width and height, positioned by anchor
    // fill with tileImage if available
    public static void renderFrame(Graphics g, int x, int y, int width, int height, int anchor, Image tileImage){

        // establish x,y coordinate anchors
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER){
            // Vertical centring wins over BOTTOM when both bits are set. height >> 1 rounds down,
            // so a height of 21 moves the frame up 10.
            y -= height >> 1;
        } else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM){
            y -= height;
        }

        // Horizontal centring wins over RIGHT in the same way.
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER){
            x -= width >> 1;
        } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT){
            x -= width;
        }

        // render background, using pattern fill if tile available
        if(tileImage != null){

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // The fill covers only the interior, inset 2 pixels on each side, so tiles that
            // overrun the right and bottom edges are cut off before the border is drawn over them.
            g.setClip(x + 2, y + 2, width - 4, height - 4);

            int tileWidth = tileImage.getWidth();
            int tileHeight = tileImage.getHeight();

            for(int ypos = y + 2; ypos < y + height - 2; ypos += tileHeight){
                for(int xpos = x + 2; xpos < x + width - 2; xpos += tileWidth){
                    g.drawImage(tileImage, xpos, ypos, Graphics.LEFT|Graphics.TOP);
                }
            }

            // Restores the caller's clip so drawing after this frame is not confined to the
            // interior.
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

        } else {
            g.setColor(BACKGROUND_COLOUR);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        }

        // draw window outline/border
        g.setColor(OUTLINE_COLOUR);

        // Edge lines stop short of the corners, which are painted pixel by pixel further down.
        g.drawLine(x + 2, y, x + width - 4, y);             // top
        g.drawLine(x, y + 2, x, y + height - 4);            // left

        // Right and bottom edges are two pixels thick against one for top and left, which gives a
        // shadow on the lower right.
        g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 3);    // right
        g.drawLine(x + width - 2, y + 3, x + width - 2, y + height - 3);    // right

        g.drawLine(x + 3, y + height - 2, x + width - 3, y + height - 2);     // bottom
        g.drawLine(x + 3, y + height - 1, x + width - 3, y + height - 1);     // bottom

        // draw shading
        g.setColor(LIGHT_SHADE_COLOUR);
        // Light shade runs just inside the top and left outline and dark shade inside the right
        // and bottom, giving a raised bevel.
        g.drawLine(x + 2, y + 1, x + width - 4, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + height - 4);

        g.setColor(DARK_SHADE_COLOUR);
        g.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 4);
        g.drawLine(x + 3, y + height - 3, x + width - 4, y + height - 3);

        // draw rounded corners
        g.setColor(OUTLINE_COLOUR);
        // Corners are drawn last so they overwrite the ends of the edge and shade lines.
        g.drawLine(x + 1, y + 1, x + 2, y + 1);     // top
        g.drawLine(x + 1, y + 1, x + 1, y + 2);     // left
        g.setColor(LIGHT_SHADE_COLOUR);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);     // top-left

        g.setColor(OUTLINE_COLOUR);
        g.drawLine(x + width - 4, y + 1, x + width - 3, y +1);    // top
        g.drawLine(x + width - 3, y + 2, x + width - 2, y + 2);   // top-right
        g.setColor(LIGHT_SHADE_COLOUR);
        g.drawLine(x + width - 4, y + 2, x + width - 4, y + 2);   // top-right

        g.setColor(OUTLINE_COLOUR);
        // The bottom-right corner is a 3x3 outline block whose top-left pixel is then recoloured
        // dark.
        g.fillRect(x + width - 4, y + height - 4, 3, 3);           // bottom right
        g.setColor(DARK_SHADE_COLOUR);
        g.fillRect(x + width - 4, y + height - 4, 1, 1);           // bottom right

        g.setColor(OUTLINE_COLOUR);
        g.drawLine(x + 1, y + height - 4, x + 1, y + height - 3);     // left
        g.drawLine(x + 2, y + height - 3, x + 2, y + height - 2);     // bottom-left
        g.setColor(LIGHT_SHADE_COLOUR);
        g.drawLine(x + 2, y + height - 4, x + 2, y + height - 4);   // bottom-left
    }
}
