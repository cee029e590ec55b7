/*
 * Checks bordered data under each boundary condition. It covers the stored border values,
 * refilling the border with updateBorder, stripping it with removeBorder, and block writes that
 * are cut at the edge or refused outside it. Bordered double data must match bordered float data
 * sample for sample, and coordinates given to bordered data address the inner image. The loops use
 * 0, 1 and 2 as mirror, periodic and constant.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BorderTest
{
    /** A double array of rank dims, n wide on each axis. */
    private static Object block(int dims, int... n)
    {
        // Only the first dims sizes are used; extra ones are ignored.
        return dims == 1 ? new double[n[0]] : dims == 2 ? new double[n[0]][n[1]] : new double[n[0]][n[1]][n[2]];
    }

    @Test
    public void float2DBorderHoldsEachConditionAndComesBackUnchanged()
    {
        // Stored first and last pixels, (-2, -2) and (6, 5), for mirror, periodic and constant.
        double[][] corners = {{23, 13}, {24, 12}, {0, 0}};
        // For the 5x4 ramp with a border of 2, mirror maps (-2, -2) to (2, 2) = 23 and (6, 5) to
        // (2, 1) = 13. Periodic maps them to (3, 2) = 24 and (1, 1) = 12.
        for (int bc = 0; bc < 3; bc++) {
            Data original = Images.ramp(Data.FLOAT, 5, 4);
            Data e = original.extendBorder(bc, 2);
            double[] extended = Images.stored(e);
            assertEquals(corners[bc][0], extended[0], 0);
            assertEquals(corners[bc][1], extended[extended.length - 1], 0);

            double[][] inner = new double[5][4];
            original.get(0, 0, inner);
            // The constant overwrites the border as well; the inner part is then rewritten, and
            // updateBorder must rebuild the border exactly.
            e.setConstant(7);
            e.put(0, 0, inner);
            e.updateBorder();
            assertArrayEquals(extended, Images.stored(e), 0);
            assertArrayEquals(Images.stored(original), Images.stored(e.removeBorder()), 0);
        }
    }

    @Test
    public void float2DBlockWriteIsCutAtTheEdgeAndRefusedOutside()
    {
        // 3x3 with a border of 1 stores 5x5 = 25 samples. Inner (3, 3) is stored (4, 4), the last
        // sample, index 24, so only the 5 of the block lands.
        Data e = Data.create(3, 3, Data.FLOAT).extendBorder(Data.CONSTANT, 1);
        e.put(3, 3, new double[][] {{5, 6}, {7, 8}});
        assertEquals(5, Images.stored(e)[24], 0);
        // Inner x = -2 is stored x = -1, outside the stored data, and the write is refused.
        assertThrows(ArrayStoreException.class, () -> e.put(-2, 0, new double[][] {{1}}));
    }

    @Test
    public void doubleBordersMatchFloatBordersAndComeBack()
    {
        int[][] sizes = {{5}, {5, 4}, {4, 3, 3}};
        for (int[] size : sizes) {
            for (int bc = 0; bc < 3; bc++) {
                Data original = Images.ramp(Data.DOUBLE, size);
                Data d = original.extendBorder(bc, 2);
                Data f = Images.ramp(Data.FLOAT, size).extendBorder(bc, 2);
                assertTrue(d instanceof DoubleDataExtended);
                double[] expected = Images.stored(f);
                assertArrayEquals(expected, Images.stored(d), 0);

                // 3-wide neighbourhoods at the origin reach one sample into the border on each
                // axis.
                Object fn = block(size.length, 3, 3, 3), dn = block(size.length, 3, 3, 3);
                f.getNeighborhood(new Coordinate(0, 0, 0), fn);
                d.getNeighborhood(new Coordinate(0, 0, 0), dn);
                // Each array is wrapped in an Object array so that one deepEquals compares 1-D,
                // 2-D and 3-D arrays alike.
                assertTrue(java.util.Arrays.deepEquals(new Object[] {fn}, new Object[] {dn}));

                Object inner = block(size.length, size[0], size.length > 1 ? size[1] : 1, size.length > 2 ? size[2] : 1);
                original.get(inner);
                for (Data e : new Data[] {d, f}) {
                    e.setConstant(7);
                    e.put(inner);
                    e.updateBorder();
                    assertArrayEquals(expected, Images.stored(e), 0);
                }
                assertArrayEquals(Images.stored(original), Images.stored(d.removeBorder()), 0);

                // The largest byte ramp value is 1+3+20+200 = 224, which fits a byte, so the
                // converted copy must match the double border exactly and stay DoubleDataExtended.
                Data fromByte = Images.ramp(Data.BYTE, size).extendBorder(bc, 2).duplicate(Data.DOUBLE);
                assertTrue(fromByte instanceof DoubleDataExtended);
                assertArrayEquals(expected, Images.stored(fromByte), 0);
            }
        }
    }

    @Test
    public void borderedReadsAndWritesAddressTheInnerImage()
    {
        for (int type : Images.TYPES) {
            Data volume = Images.ramp(type, 4, 3, 3).extendBorder(Data.MIRROR, 2);
            double[] l = new double[3];
            double[][] p = new double[3][3];
            volume.setDirection(Data.X);
            // Along X from inner (1, 0, 0): at(1..3, 0, 0) = 2, 3, 4.
            volume.get(1, 0, 0, l);
            assertArrayEquals(new double[] {2, 3, 4}, l, 0);
            // The neighbourhood is centred on x = 1, covering x 0 to 2 at y = 1, z = 1: 111, 112,
            // 113.
            volume.getNeighborhood(1, 1, 1, l);
            assertArrayEquals(new double[] {111, 112, 113}, l, 0);
            volume.setDirection(Data.XY);
            volume.get(1, 0, 0, p);
            assertArrayEquals(new double[] {2, 12, 22}, p[0], 0);
            volume.setDirection(Data.ZY);
            // In ZY the first index is z; p[0] is z = 0, y from 0 to 2, centred at (1, 1, 1): 2,
            // 12, 22.
            volume.getNeighborhood(1, 1, 1, p);
            assertArrayEquals(new double[] {2, 12, 22}, p[0], 0);

            Data image = Images.ramp(type, 4, 3).extendBorder(Data.MIRROR, 2);
            double[][] n = new double[5][5];
            image.getNeighborhood(0, 0, n);
            // n[0] is x = -2, mirrored to 2, for y from -2 to 2, mirrored to 2, 1, 0, 1, 2: 23,
            // 13, 3, 13, 23.
            assertArrayEquals(new double[] {23, 13, 3, 13, 23}, n[0], 0);
            image.getNeighborhood(0, 1, n[0]);
            // A 1-D array reads along x at y = 1: x from -2 to 2 mirror to 2, 1, 0, 1, 2, giving
            // 13, 12, 11, 12, 13.
            assertArrayEquals(new double[] {13, 12, 11, 12, 13}, n[0], 0);
            image.put(new Coordinate(1, 1), 99);
            image.get(1, 1, l);
            assertEquals(99, l[0], 0);
            assertEquals(99, image.get(new Coordinate(1, 1)), 0);

            Data line = Images.ramp(type, 5).extendBorder(Data.MIRROR, 2);
            line.getNeighborhood(0, n[0]);
            // The line holds 1 to 5; x from -2 to 2 mirror to 2, 1, 0, 1, 2, giving 3, 2, 1, 2, 3.
            assertArrayEquals(new double[] {3, 2, 1, 2, 3}, n[0], 0);
            Data part = Data.create(3, type);
            line.get(new Coordinate(1), part);
            part.get(0, l);
            assertArrayEquals(new double[] {2, 3, 4}, l, 0);
        }
    }
}
