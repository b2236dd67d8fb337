package net.ixtalio.api;

/**
 * A rectangle given by its left, top, right and bottom edges
 */
public class Rect {
    public int top;
    private int left, right, bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // true if the point lies in this rectangle moved by offsetX, offsetY
    public boolean contains(int x, int y, int offsetX, int offsetY) {
        // Left and top are inclusive, right and bottom exclusive. Rect(0,0,10,10) with offset 5,5
        // contains x from 5 to 14.
        return x >= left + offsetX && x < right + offsetX && y >= top + offsetY && y < bottom + offsetY;
    }
}
