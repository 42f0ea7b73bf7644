package com.brisalio.widget;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/** Defines a relation to the compass directions of an enclosing rectangle's
 * focal point. For example, Anchor.NW indicates one is interested
 * in the top-left corner of a rectangle. Conversely, if an ImageView instance
 * is displayed with an Anchor.W alignment, then one needs to know the
 * bounds of the rectangle to be able to infer the left side and vertical axis
 * of the ImageView.
 */
public enum Anchor {

    /** Represents the center of a rectangle.*/
    CENTER(false,false,false,false),
    /** Represents the top-center of a rectangle.*/
    N(true,false,false,false),
    /** Represents the top-left corner of a rectangle.*/
    NW(true,false,false,true),
    /** Represents the left-center of a rectangle.*/
    W(false,false,false,true),
    /** Represents the bottom-left corner of a rectangle.*/
    SW(false,false,true,true),
    /** Represents the bottom-center of a rectangle.*/
    S(false,false,true,false),
    /** Represents the bottom-right corner of a rectangle.*/
    SE(false,true,true,false),
    /** Represents the right-center of a rectangle.*/
    E(false,true,false,false),
    /** Represents the top-right corner of a rectangle.*/
    NE(true,true,false,false),
    /**
     * This semicolon ends the list of constants.
     */
    ;

    private final boolean north;
    private final boolean east;
    private final boolean south;
    private final boolean west;

    /**
     * In every constant, at most one of north and south and at most one of east and west is true.
     * When neither of a pair is true, that axis uses the center.
     */
    Anchor(boolean north, boolean east, boolean south, boolean west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /** Returns true if the top edge is part of the anchor. For example, NE
     * would return true; W would return false.
     */
    public boolean anchorsToNorth() { return north; }

    /** Returns true if the right edge is part of the anchor.*/
    public boolean anchorsToEast() { return east; }

    /** Returns true if the bottom edge is part of the anchor.*/
    public boolean anchorsToSouth() { return south; }

    /** Returns true if the left edge is part of the anchor.*/
    public boolean anchorsToWest() { return west; }

    /** Returns the corner or centerpoint of the rectangle, depending on the
     * semantics of the focal point. For example, if this focal point is
     * NE then the top-right corner of {@code rect} is returned.
     *
     * @param rect The rectangle to consider when returning a point.
     * @return An integer point at the focal point of the rectangle.
     */
    public Point cornerOf(Rect rect) {
        // West is checked before east, and north before south. The integer Rect centers round
        // down: Rect(0,0,5,40) with E gives (5,20), and with CENTER gives (2,20).
        return new Point(
            anchorsToWest() ? rect.left : anchorsToEast() ? rect.right : rect.centerX(),
            anchorsToNorth() ? rect.top : anchorsToSouth() ? rect.bottom : rect.centerY()
        );
    }

    /**
     * The float version keeps fractional centers: RectF(0,0,5,5) with CENTER gives (2.5,2.5),
     * where the Rect version gives (2,2).
     */
    public PointF cornerOf(RectF rect) {
        return new PointF(
                anchorsToWest() ? rect.left : anchorsToEast() ? rect.right : rect.centerX(),
                anchorsToNorth() ? rect.top : anchorsToSouth() ? rect.bottom : rect.centerY()
        );
    }
}
