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
        assertArrayEquals(new double[][] {{102, 112}, {2, 12}}, plane);

        e.setDirection(Data.Z);
        double[] line = new double[2];
        e.get(1, 1, 0, line);
        assertArrayEquals(new double[] {102, 2}, line, 0);

        e.setDirection(Data.XY);
        double[][] around = new double[3][3];
        e.getNeighborhood(new Coordinate(2, 2, 1), around);
        assertArrayEquals(new double[][] {{101, 111, 121}, {102, 112, 122}, {103, 113, 123}}, around);
    }
}
