/*
 * Checks bordered byte data. It must report the BYTE type so that image arithmetic accepts it.
 * Line and neighbourhood reads along y must give the same results in slow and fast mode. A fast ZY
 * neighbourhood on a periodic border must be centred on z.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteDataExtendedTest
{
    @Test
    public void reportsByteTypeSoImageArithmeticApplies()
    {
        Data e = Images.ramp(Data.BYTE, 5, 4).extendBorder(Data.MIRROR, 2);
        assertEquals(Data.BYTE, e.getType());
        double[] before = Images.stored(e);
        e.add(e.duplicate());
        // Stored index 10 of the 9x8 data is stored (1, 1), inner (-1, -1), which mirrors to (1,
        // 1) = 12; adding a duplicate doubles it to 24.
        assertEquals(2 * before[10], Images.stored(e)[10], 0);
        Data f = Images.ramp(Data.FLOAT, 5, 4).extendBorder(Data.MIRROR, 2);
        f.add(e);
        assertEquals(before[10], Images.stored(f)[10], 0);
    }

    @Test
    public void readsAlongYStepOneRowInEveryFormAndMode()
    {
        Data e = Images.ramp(Data.BYTE, 5, 4).extendBorder(Data.MIRROR, 2);
        Data v = Images.ramp(Data.BYTE, 5, 4, 3).extendBorder(Data.MIRROR, 1);
        // Direction 1 is the y axis, as in the STEPS order of AccessTest.
        e.setDirection(1);
        v.setDirection(1);
        for (int fast = 0; fast < 2; fast++) {
            if (fast == 1) { e.enableFast(); v.enableFast(); }
            double[] out = new double[4];
            // Along y from inner (1, 0): at(1, 0..3) = 2, 12, 22, 32.
            e.get(1, 0, out);
            assertArrayEquals(new double[] {2, 12, 22, 32}, out, 0);
            out = new double[3];
            e.getNeighborhood(1, 1, out);
            assertArrayEquals(new double[] {2, 12, 22}, out, 0);
        }
        // Fast 3-D reads: the line along y and its neighbourhood centred on y.
        double[] out = new double[3];
        // Fast mode is still on from the second pass; at(1, 0..2, 1) = 102, 112, 122.
        v.get(1, 0, 1, out);
        assertArrayEquals(new double[] {102, 112, 122}, out, 0);
        v.getNeighborhood(1, 1, 1, out);
        assertArrayEquals(new double[] {102, 112, 122}, out, 0);
    }

    @Test
    public void fastZYNeighbourhoodIsCentredOnZ()
    {
        // The values reach 1+4+40+400 = 445, so byte storage keeps them modulo 256.
        Data v = Images.ramp(Data.BYTE, 5, 5, 5).extendBorder(Data.PERIODIC, 1);
        v.setDirection(Data.ZY);
        v.enableFast();
        double[][] out = new double[3][3];
        // out[i][j] is z = 1+i, y = 1+j at x = 2, so out[0] is at(2, 1..3, 1) = 113, 123, 133.
        v.getNeighborhood(2, 2, 2, out);
        // Pixels of 256 and more wrap, as bytes do.
        assertArrayEquals(new double[] {113, 123, 133}, out[0], 0);
        assertArrayEquals(new double[] {313 & 0xff, 323 & 0xff, 333 & 0xff}, out[2], 0);
        // The z range 3 to 5 wraps 5 to 0 under the periodic border, so out[2] is at(2, 1..3, 0).
        v.getNeighborhood(2, 2, 4, out);
        assertArrayEquals(new double[] {413 & 0xff, 423 & 0xff, 433 & 0xff}, out[1], 0);
        assertArrayEquals(new double[] {13, 23, 33}, out[2], 0);
    }
}
