/*
 * Checks that normalizeContrast maps the smallest pixel to 0 and the largest to 255 on every type,
 * with and without a constant border, and that bytes and shorts are compared unsigned.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NormalizeContrastTest
{
    @Test
    public void mapsTheRangeOnto0To255OnEveryTypePlainAndBordered()
    {
        for (int type : Images.TYPES) {
            Data d = Data.create(3, 2, type);
            // The array is indexed [x][y]; the range is 10 to 60, so 20 maps to (20 - 10) * 255 /
            // 50 = 51.
            d.put(0, 0, new double[][] {{10, 20}, {60, 60}, {10, 10}});
            d.normalizeContrast();
            double[][] out = new double[3][2];
            d.get(0, 0, out);
            assertArrayEquals(new double[] {0, 51}, out[0], 1e-9);
            assertArrayEquals(new double[] {255, 255}, out[1], 1e-9);

            // The constant border (0) is the minimum: 12 maps to 51, 24 to 102, 60 to 255.
            d = Data.create(3, 2, type);
            d.put(0, 0, new double[][] {{12, 24}, {60, 60}, {12, 12}});
            d = d.extendBorder(Data.CONSTANT, 1);
            d.normalizeContrast();
            d.get(0, 0, out);
            assertArrayEquals(new double[] {51, 102}, out[0], 1e-9);
            assertArrayEquals(new double[] {255, 255}, out[1], 1e-9);
            // The first stored pixel is a border corner, which stays 0.
            assertEquals(0, Images.stored(d)[0], 1e-9);
        }
    }

    @Test
    public void readsBytesAndShortsAsUnsigned()
    {
        // Signed reads would take 200 (byte) and 51000 (short) for the minimum.
        Data b = Data.create(new byte[] {100, (byte) 200});
        b.normalizeContrast();
        double[] out = new double[2];
        b.get(0, out);
        assertArrayEquals(new double[] {0, 255}, out, 0);

        Data s = Data.create(new short[] {0, (short) 20000, (short) 51000});
        s.normalizeContrast();
        out = new double[3];
        s.get(0, out);
        // In the range 0 to 51000, 20000 maps to 20000 * 255 / 51000 = 100.
        assertArrayEquals(new double[] {0, 100, 255}, out, 0);
    }
}
