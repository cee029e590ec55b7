/*
 * Checks line and plane reads and writes along every direction, in slow and fast mode, for each
 * pixel type. It also checks block reads and Data-to-Data transfers between volumes, planes and
 * images. Every expected value comes from at, which the tests take as the value a ramp holds at
 * (x, y, z). Writes go into a blank of the same type and are read back, so put and get are checked
 * against each other.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccessTest
{
    /**
     * Pixel value 1 + x + 10y + 100z, for example (2, 2, 1) gives 123.
     */
    private static double at(int x, int y, int z)
    {
        return 1 + x + 10 * y + 100 * z;
    }

    /** Pixel offsets along the first and second index of a line (0 to 2) or plane (3 to 5). */
    private static final int[][][] STEPS = {
        {{1, 0, 0}}, {{0, 1, 0}}, {{0, 0, 1}},
        {{1, 0, 0}, {0, 1, 0}}, {{0, 0, 1}, {0, 1, 0}}, {{1, 0, 0}, {0, 0, 1}}};

    @Test
    public void linesAndPlanesFollowTheDirectionInSlowAndFastMode()
    {
        // Every pixel type is run through all six directions, in both slow and fast mode.
        for (int type : Images.TYPES) {
            // STEPS is indexed by dir, so the directions from X to XZ must number 0 to 5 in STEPS
            // order.
            for (int dir = Data.X; dir <= Data.XZ; dir++) {
                // a is the step along the first index; b is the step along the second index, or a
                // zero step for a line.
                int[] a = STEPS[dir][0], b = STEPS[dir].length > 1 ? STEPS[dir][1] : new int[3];
                double[][] expected = new double[2][2];
                // expected[i][j] is the pixel at (1, 1, 1) plus i steps of a and j steps of b; for
                // dir 4 (a along z, b along y), expected[1][0] = at(1, 1, 2) = 212 and
                // expected[0][1] = at(1, 2, 1) = 122.
                for (int i = 0; i < 2; i++)
                    for (int j = 0; j < 2; j++)
                        expected[i][j] = at(1 + i * a[0] + j * b[0], 1 + i * a[1] + j * b[1], 1 + i * a[2] + j * b[2]);
                for (int fast = 0; fast < 2; fast++) {
                    // New objects are made each pass, so the slow pass runs on data that never had
                    // enableFast called.
                    Data v = Images.ramp(type, 4, 3, 3);
                    Data blank = Data.create(4, 3, 3, type);
                    v.setDirection(dir);
                    blank.setDirection(dir);
                    if (fast == 1) { v.enableFast(); blank.enableFast(); }
                    // Directions below XY are lines, so only the first column of expected applies.
                    if (dir < Data.XY) {
                        double[] line = new double[2];
                        v.get(1, 1, 1, line);
                        assertArrayEquals(new double[] {expected[0][0], expected[1][0]}, line, 0);
                        // The line is written into the blank and read back along the same
                        // direction, so put must place it where get reads it.
                        blank.put(1, 1, 1, line);
                        line = new double[2];
                        blank.get(1, 1, 1, line);
                        assertArrayEquals(new double[] {expected[0][0], expected[1][0]}, line, 0);
                    } else {
                        double[][] plane = new double[2][2];
                        v.get(1, 1, 1, plane);
                        assertArrayEquals(expected, plane);
                        blank.put(1, 1, 1, plane);
                        plane = new double[2][2];
                        blank.get(1, 1, 1, plane);
                        assertArrayEquals(expected, plane);
                    }
                }
            }
        }
    }

    @Test
    public void pixelsBlocksAndDataBlocksAreReadAndWritten()
    {
        for (int type : Images.TYPES) {
            Data v = Images.ramp(type, 4, 3, 3);
            // (3, 2, 2) is the last pixel of the 4x3x3 volume.
            v.put(new Coordinate(3, 2, 2), 7);
            assertEquals(7, v.get(new Coordinate(3, 2, 2)), 0);

            double[][][] block = new double[2][2][2];
            // block[i][j][k] holds at(1+i, 1+j, 1+k), so block[1][1] is at(2, 2, 1) and at(2, 2,
            // 2).
            v.get(1, 1, 1, block);
            assertArrayEquals(new double[] {at(2, 2, 1), at(2, 2, 2)}, block[1][1], 0);

            Data target = Data.create(2, 2, 2, type);
            target.put(new Coordinate(0, 0, 0), block);
            Data plane = Data.create(2, 2, type);
            target.setDirection(Data.XZ);
            // The XZ plane of target at y = 1 gives plane(i, j) = block[i][1][j]; so plane (1, 1)
            // is block[1][1][1], which is at(2, 2, 2).
            target.get(new Coordinate(0, 1, 0), plane);
            assertEquals(at(2, 2, 2), plane.get(new Coordinate(1, 1)), 0);

            Data image = Data.create(4, 3, type);
            // The plane lands at x 2 to 3 and y 1 to 2. read[1] is image column x = 3, which is
            // plane x = 1: at(2, 2, 1) and at(2, 2, 2).
            image.put(new Coordinate(2, 1), plane);
            double[][] read = new double[2][2];
            image.get(2, 1, read);
            assertArrayEquals(new double[] {at(2, 2, 1), at(2, 2, 2)}, read[1], 0);
        }
    }
}
