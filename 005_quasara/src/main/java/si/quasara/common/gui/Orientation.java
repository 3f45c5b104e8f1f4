/*
 * Lists eight compass directions clockwise from north, plus a center position.
 */
package si.quasara.common.gui;

public enum Orientation {
    NORTH,
    NORTH_EAST,
    EAST,
    SOUTH_EAST,
    SOUTH,
    SOUTH_WEST,
    WEST,
    NORTH_WEST,
    CENTER;
}
