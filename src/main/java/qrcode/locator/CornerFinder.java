/*
 * Locates the four corners of a dark region in a binary image. A constructor fixes a small
 * starting box around a point (the image centre by default) and rejects it if it does not fit
 * inside the image. detect then grows that box one side at a time until each side lies on an
 * all-white line, and slides a diagonal across each box corner to find the first black pixel
 * there. It passes the four points to expandCorners for a one-pixel adjustment. Running off the
 * image, or finding no black pixel at a corner, throws NotFoundException.
 */
package qrcode.locator;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Finds the corners of a black region by growing a rectangle outwards from a start point.
 */
public final class CornerFinder {
    private final BitMatrix image;
    /**
     * Starting box edges; detect works on local copies, so each call to detect starts again from
     * this same box.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    private final int width;
    private final int height;
    public CornerFinder(BitMatrix image) throws NotFoundException {
        // Default start is a 10-pixel square at the image centre: for a 100x80 image, left=45,
        // right=55, top=35 and bottom=45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public CornerFinder(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer division, so an odd initSize such as 11 gives halfsize 5, and the box is
        // 2*halfsize pixels across.
        int halfsize = initSize / 2;
        this.left = x - halfsize;
        this.right = x + halfsize;
        this.top = y - halfsize;
        this.bottom = y + halfsize;
        // The whole box must lie inside the image because detect reads pixels along its edges.
        if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
    private ResultPoint[] expandCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft)  {
        float brX = bottomRight.getX();
        float brY = bottomRight.getY();
        float blX = bottomLeft.getX();
        float blY = bottomLeft.getY();
        float trX = topRight.getX();
        float trY = topRight.getY();
        float tlX = topLeft.getX();
        float tlY = topLeft.getY();
        // If the bottom-right point lies in the left half of the image, a different set of
        // one-pixel shifts applies. Otherwise each point moves one pixel toward the box interior,
        // e.g. a top-left point at (20,30) becomes (21,31).
        if (brX < ((float) this.width / 2)) {
            // Returned order is top-left, bottom-left, top-right, bottom-right, which differs from
            // the parameter order.
            return new ResultPoint[]{
                    new ResultPoint(tlX - 1, tlY + 1),
                    new ResultPoint(blX + 1, blY + 1),
                    new ResultPoint(trX - 1, trY - 1),
                    new ResultPoint(brX + 1, brY - 1),
            };
        }
        return new ResultPoint[]{
                new ResultPoint(tlX + 1, tlY + 1),
                new ResultPoint(blX + 1, blY - 1),
                new ResultPoint(trX - 1, trY + 1),
                new ResultPoint(brX - 1, brY - 1),
        };
    }
    /**
     * Scans from start to stop inclusive along one row (horizontal) or one column, returning true
     * at the first coordinate where image.get holds.
     */
    private boolean hasBlackAlong(int start, int stop, int fixed, boolean horizontal) {
        if (horizontal) {
            for (int x = start; x <=stop; x++) {
                if (image.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = start; y <= stop; y++) {
                if (image.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Samples length points from (x1,y1) toward (x2,y2), excluding the end point, and returns the
     * first where image.get holds, else null. If length is zero the loop never runs, and the float
     * division by zero throws nothing.
     */
    private ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {
        // length is the rounded segment length, so each step is about one pixel. For offset 1, the
        // segment (left, bottom-1) to (left+1, bottom) has length 1.41, which rounds to 1, so only
        // the start point is sampled.
        float distance = MathUtils.distance(x1, y1, x2, y2);
        int length = MathUtils.round(distance);
        float xStep = (x2 - x1) / length;
        float yStep = (y2 - y1) / length;
        for (int i = 0; i < length; i++) {
            int x = MathUtils.round(i * xStep + x1);
            int y = MathUtils.round(i * yStep + y1);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean sizeExceeded = false;
        boolean expandedMaxRight = false;
        boolean expandedMaxBottom = false;
        boolean expandedMinLeft = false;
        boolean expandedMinTop = false;
        // hasExpanded starts true so the loop is entered; a pass in which no side finds black on
        // its edge ends the loop.
        boolean hasExpanded = true;
        // grow each side while black pixels lie on it, until no side grows any more
        while (hasExpanded) {
            hasExpanded = false;
            boolean hasBlackPixels = true;
            // Until black has been seen on this side, right keeps moving outward across white
            // columns to reach the region. After that, it stops at the first all-white column,
            // which becomes the edge. The flag persists across passes, so in later passes this
            // side moves only while its edge column has black.
            while ((hasBlackPixels || !expandedMaxRight) && right < this.width) {
                hasBlackPixels = hasBlackAlong(top, bottom, right, false);
                if (hasBlackPixels) {
                    right++;
                    hasExpanded = true;
                    expandedMaxRight = true;
                } else if (!expandedMaxRight) {
                    right++;
                }
            }
            // Reaching the image border means the region runs off the image, so detection fails.
            if (right >= this.width) {
                sizeExceeded = true;
                break;
            }
            hasBlackPixels = true;
            // Bottom, left and top follow the same rule. Each scan spans the other sides as they
            // have already grown in this pass.
            while ((hasBlackPixels || !expandedMaxBottom) && (bottom < this.height)) {
                hasBlackPixels = hasBlackAlong(left, right, bottom, true);
                if (hasBlackPixels) {
                    bottom++;
                    hasExpanded = true;
                    expandedMaxBottom = true;
                } else if (!expandedMaxBottom) {
                    bottom++;
                }
            }

            if (bottom >= this.height) {
                sizeExceeded = true;
                break;
            }
            hasBlackPixels = true;
            while ((hasBlackPixels || !expandedMinLeft) && left >= 0) {
                hasBlackPixels = hasBlackAlong(top, bottom, left, false);
                if (hasBlackPixels) {
                    left--;
                    hasExpanded = true;
                    expandedMinLeft = true;
                } else if (!expandedMinLeft) {
                    left--;
                }
            }

            if (left < 0) {
                sizeExceeded = true;
                break;
            }
            hasBlackPixels = true;
            while ((hasBlackPixels || !expandedMinTop) && top >= 0) {
                hasBlackPixels = hasBlackAlong(left, right, top, true);
                if (hasBlackPixels) {
                    top--;
                    hasExpanded = true;
                    expandedMinTop = true;
                } else if (!expandedMinTop) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }

        }
        if (sizeExceeded) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The corner search tries diagonal offsets from 1 up to the box width minus one.
        int maxSize = right - left;
        ResultPoint blackPoint = null;
        int offset = 1;
        //find bottom-left black point
        while (blackPoint == null && offset < maxSize) {
            // Each offset tests a diagonal that cuts off the bottom-left corner, from (left,
            // bottom-offset) toward (left+offset, bottom). Increasing the offset moves the
            // diagonal inward until it first meets a black pixel.
            blackPoint = findBlackPoint(left, bottom - offset, left + offset, bottom);
            offset++;
        }
        if (blackPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeftPoint = null;
        offset = 1;
        while (topLeftPoint == null && offset < maxSize) {
            // The other three corners use the same sliding diagonal, mirrored toward their own
            // corner.
            topLeftPoint = findBlackPoint(left, top + offset, left + offset, top);
            offset++;
        }
        if (topLeftPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topRightPoint = null;
        offset = 1;
        while (topRightPoint == null && offset < maxSize) {
            topRightPoint = findBlackPoint(right, top + offset, right - offset, top);
            offset++;
        }
        if (topRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint bottomRightPoint = null;
        offset = 1;
        while (bottomRightPoint == null && offset < maxSize) {
            bottomRightPoint = findBlackPoint(right, bottom - offset, right - offset, bottom);
            offset++;
        }
        if (bottomRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Arguments are passed as bottom-right, bottom-left, top-right, top-left.
        return expandCorners(bottomRightPoint, blackPoint, topRightPoint, topLeftPoint);


    }
}
