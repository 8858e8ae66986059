package model;

/** The numbered mark a position comment puts on a page: its number on the page and its colour. */
public class PositionTag {
    private final int index;
    private final int color;

    public PositionTag(int index, int color) {
        this.index = index;
        this.color = color;
    }

    public int getIndex() {
        return index;
    }

    public int getColor() {
        return color;
    }
}
