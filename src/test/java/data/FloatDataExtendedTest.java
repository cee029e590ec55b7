/*
 * Fills a mirror-bordered float volume with -3, enables fast access and checks that line and plane
 * reads from get and getNeighborhood return -3 in every direction from X to XZ.
 */
package data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FloatDataExtendedTest
{
    @Test
    public void fastReadsKeepNegativePixels()
    {
        Data e = Data.create(5, 5, 5, Data.FLOAT).extendBorder(Data.MIRROR, 1);
        e.setConstant(-3);
        e.enableFast();
        double[] minus3 = {-3, -3, -3};
        for (int dir = Data.X; dir <= Data.XZ; dir++) {
            e.setDirection(dir);
            double[][] plane = new double[3][3];
            double[] line = new double[3];
            // Directions from XY onwards read planes into the 3x3 array; the earlier ones read
            // lines.
            if (dir >= Data.XY) {
                e.get(0, 0, 0, plane);
                assertArrayEquals(minus3, plane[1], 0);
                e.getNeighborhood(2, 2, 2, plane);
                assertArrayEquals(minus3, plane[2], 0);
            } else {
                e.get(0, 0, 0, line);
                assertArrayEquals(minus3, line, 0);
                e.getNeighborhood(2, 2, 2, line);
                assertArrayEquals(minus3, line, 0);
            }
        }
    }
}
