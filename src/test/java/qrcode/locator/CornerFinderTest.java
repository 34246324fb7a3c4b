/*
 * Checks CornerFinder.detect on synthetic images. A black square in white space yields its four
 * corners one pixel inside, and black that reaches the image edge throws NotFoundException.
 */
package qrcode.locator;

import static org.junit.Assert.assertArrayEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class CornerFinderTest {

    @Test
    public void findsTheCornersOfABlackSquareInWhiteSpace() throws NotFoundException {
        BitMatrix image = new BitMatrix(100, 80);
        // Left 40, top 30, width 20 and height 20 blacken x 40..59 and y 30..49.
        image.setRegion(40, 30, 20, 20);
        ResultPoint[] corners = new CornerFinder(image).detect();
        float[] xy = new float[8];
        for (int i = 0; i < 4; i++) {
            xy[2 * i] = corners[i].getX();
            xy[2 * i + 1] = corners[i].getY();
        }
        // One pixel inside each corner of the square (40..59, 30..49).
        assertArrayEquals(new float[] {41, 31, 41, 48, 58, 31, 58, 48}, xy, 0f);
    }

    @Test(expected = NotFoundException.class)
    public void failsWhenTheBlackReachesTheImageEdge() throws NotFoundException {
        BitMatrix image = new BitMatrix(100, 80);
        // The band spans x 0..99, so the black touches both side edges.
        image.setRegion(0, 30, 100, 20);
        new CornerFinder(image).detect();
    }
}
