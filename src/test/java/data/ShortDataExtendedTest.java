/*
 * Reads a periodic-bordered short volume along ZY, along Z and as an XY neighbourhood, matching
 * the ramp at the same coordinates.
 */
package data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ShortDataExtendedTest
{
    @Test
    public void planeLineAndNeighbourhoodReadsGiveThePixels()
    {
        Data e = Images.ramp(Data.SHORT, 4, 3, 2).extendBorder(Data.PERIODIC, 1, 0);
        e.setDirection(Data.ZY);
        double[][] plane = new double[2][2];
        e.get(1, 1, 0, plane);
        // The plane is [z][y]: (1, 1, 0) is 12 and (1, 1, 1) is 112.
        assertArrayEquals(new double[][] {{12, 22}, {112, 122}}, plane);

        e.setDirection(Data.Z);
        double[] line = new double[2];
        e.get(1, 1, 0, line);
        assertArrayEquals(new double[] {12, 112}, line, 0);

        e.setDirection(Data.XY);
        double[][] around = new double[3][3];
        e.getNeighborhood(new Coordinate(2, 2, 1), around);
        // Periodic wraps y = 3 to 0 in a height of 3, so the last column reads 102, 103, 104.
        assertArrayEquals(new double[][] {{112, 122, 102}, {113, 123, 103}, {114, 124, 104}}, around);
    }
}
