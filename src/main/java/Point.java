/**
 * Mutable integer point for role positions, with steps in directions 0 up, 1 down, 2 left and 3
 * right (y grows downward), a direction test toward another point, and a cheap distance check.
 */
public final class Point {

    int x;
    int y;

    public Point() {
    }

    public Point(int ix, int iy) {
        x = ix;
        y = iy;
    }

    void setPosition(int ix, int iy) {
        x = ix;
        y = iy;
    }

    void setPoint(Point ref) {
        x = ref.x;
        y = ref.y;
    }

    void translate(int idx, int idy) {
        x += idx;
        y += idy;
    }

    void addPoint(Point ref) {
        x += ref.x;
        y += ref.y;
    }

    void reset() {
        y = x = 0;
    }

    /**
     * Any other direction value leaves the point unchanged.
     */
    void moveDirection(int iDir, int iDis) {
        switch (iDir) {
            case 0: {
                y -= iDis;
            } break;
            case 1: {
                y += iDis;
            } break;
            case 2: {
                x -= iDis;
            } break;
            case 3: {
                x += iDis;
            } break;
        }
    }

    /**
     * A vertical difference wins over a horizontal one; -1 means both coordinates match.
     */
    int directionTo(Point ref) {

        if (y > ref.y) {
            return 0;
        }
        if (y < ref.y) {
            return 1;
        }
        if (x > ref.x) {
            return 2;
        }
        if (x < ref.x) {
            return 3;
        }
        return -1;
    }

    /**
     * Bounds are strict, so a point on the rectangle's edge counts as outside.
     */
    boolean isInside(int iX, int iY, int iWidth, int iHeight) {
        return x > iX && x < iX + iWidth && y > iY && y < iY + iHeight;
    }

    // true when the approximated distance to ref is at least minDis
    boolean isFar(Point ref, int minDis) {

        int dx = ref.x - x;
        int dy = ref.y - y;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Approximates max + 0.3125*min without a square root; for dx=30 and dy=40 it gives
        // 70-15-7+1=49, against a true 50.
        int min = (dx < dy) ? dx : dy;
        return (dx + dy) - (min >> 1) - (min >> 2) + (min >> 4) >= minDis;
    }

    boolean isSamePosition(Point ref) {
        return x == ref.x && y == ref.y;
    }
}//_Point
