/*
 * Checks how get and getNeighborhood fill positions outside a line, image or volume under mirror,
 * periodic and constant conditions, and that volume reads follow the chosen direction.
 * getNeighborhood centres its window on the given pixel, get starts at it, and arrays are indexed
 * x first.
 */
package data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NeighborhoodTest
{
    @Test
    public void mirrorAndPeriodicFillPastTheEdge()
    {
        for (int type : Images.TYPES) {
            Data line = Images.ramp(type, 5);
            double[] l = new double[5];
            line.getNeighborhood(4, l);
            // The default mirrors without repeating the edge: positions 5 and 6 read pixels 3 and
            // 2, values 4 and 3.
            assertArrayEquals(new double[] {3, 4, 5, 4, 3}, l, 0);
            line.setBoundaryCondition(Data.PERIODIC, 0);
            line.getNeighborhood(4, l);
            assertArrayEquals(new double[] {3, 4, 5, 1, 2}, l, 0);

            Data image = Images.ramp(type, 4, 3);
            double[][] p = new double[3][3];
            image.getNeighborhood(new Coordinate(3, 2), p);
            // Row p[0] is x = 2 over y = 1, 2, 3; y = 3 mirrors to y = 1, giving 13, 23, 13.
            assertArrayEquals(new double[][] {{13, 23, 13}, {14, 24, 14}, {13, 23, 13}}, p);
            image.setBoundaryCondition(Data.PERIODIC, 0);
            image.getNeighborhood(3, 2, p);
            // Periodic wraps x = 4 and y = 3 to 0, so p[2] reads 11, 21, 1.
            assertArrayEquals(new double[][] {{13, 23, 3}, {14, 24, 4}, {11, 21, 1}}, p);

            Data volume = Images.ramp(type, 4, 3, 2);
            double[][][] c = new double[3][3][3];
            volume.getNeighborhood(0, 0, 0, c);
            assertArrayEquals(new double[] {112, 12, 112}, c[0][0], 0);
            volume.setBoundaryCondition(Data.PERIODIC, 0);
            volume.getNeighborhood(0, 0, 0, c);
            // Periodic maps x = -1, y = -1 to x = 3, y = 2, pixel 24, and z = -1 wraps to z = 1 in
            // a depth of 2, giving 124.
            assertArrayEquals(new double[] {124, 24, 124}, c[0][0], 0);
            assertArrayEquals(new double[] {101, 1, 101}, c[1][1], 0);
        }
    }

    @Test
    public void volumePlanesAndLinesKeepTheConditionAndConstantPadsEveryForm()
    {
        for (int type : Images.TYPES) {
            Data volume = Images.ramp(type, 4, 3, 3);
            double[][] p = new double[3][3];
            double[] l = new double[3];
            volume.setBoundaryCondition(Data.PERIODIC, 0);
            volume.setDirection(Data.XY);
            volume.getNeighborhood(0, 0, 1, p);
            assertArrayEquals(new double[] {124, 104, 114}, p[0], 0);
            volume.setDirection(Data.Z);
            volume.getNeighborhood(0, 0, 0, l);
            // The Z window starts at z = -1, which wraps to z = 2 in a depth of 3, giving 201.
            assertArrayEquals(new double[] {201, 1, 101}, l, 0);

            volume.setBoundaryCondition(Data.CONSTANT, 0);
            volume.getNeighborhood(0, 0, 0, l);
            assertArrayEquals(new double[] {0, 1, 101}, l, 0);
            volume.setDirection(Data.X);
            volume.getNeighborhood(0, 1, 1, l);
            assertArrayEquals(new double[] {0, 111, 112}, l, 0);
            volume.setDirection(Data.Y);
            volume.getNeighborhood(0, 0, 1, l);
            assertArrayEquals(new double[] {0, 101, 111}, l, 0);
            volume.setDirection(Data.XY);
            volume.getNeighborhood(0, 0, 1, p);
            // Under CONSTANT 0 every position with x = -1 or y = -1 reads 0.
            assertArrayEquals(new double[][] {{0, 0, 0}, {0, 101, 111}, {0, 102, 112}}, p);
            double[][][] c = new double[3][3][3];
            volume.getNeighborhood(0, 0, 0, c);
            assertArrayEquals(new double[] {0, 1, 101}, c[1][1], 0);
            assertArrayEquals(new double[] {0, 0, 0}, c[0][1], 0);
            Data image = Images.ramp(type, 5, 4);
            image.setBoundaryCondition(Data.CONSTANT, 0);
            double[] r = new double[5];
            // get reads from x = -2 onwards, so the first two of the five values fall outside and
            // read 0.
            image.get(-2, 1, r);
            assertArrayEquals(new double[] {0, 0, 11, 12, 13}, r, 0);
            image.setDirection(Data.Y);
            image.get(1, -2, r);
            assertArrayEquals(new double[] {0, 0, 2, 12, 22}, r, 0);
            Data line = Images.ramp(type, 5);
            line.setBoundaryCondition(Data.CONSTANT, 0);
            line.getNeighborhood(0, l);
            assertArrayEquals(new double[] {0, 1, 2}, l, 0);
        }
    }
}
