/*
 * Checks that a fast ZY neighbourhood on byte data without a border is centred on z and matches
 * the slow read. It also checks that one colour channel of an RGB stack becomes a byte volume.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import org.junit.Test;

public class ByteDataTest
{
    @Test
    public void fastZYNeighbourhoodIsCentredOnZ()
    {
        Data v = Images.ramp(Data.BYTE, 5, 4, 3);
        v.setDirection(Data.ZY);
        double[][] slow = new double[3][3];
        v.getNeighborhood(1, 1, 1, slow);
        v.enableFast();
        double[][] fast = new double[3][3];
        // The same neighbourhood is read again after enableFast, and both reads must agree.
        v.getNeighborhood(1, 1, 1, fast);
        assertArrayEquals(new double[] {2, 12, 22}, fast[0], 0);
        assertArrayEquals(slow, fast);
    }

    @Test
    public void rgbStackChannelIsAVolume()
    {
        ImageStack stack = new ImageStack(4, 3);
        for (int z = 0; z < 3; z++) {
            ColorProcessor cp = new ColorProcessor(4, 3);
            for (int y = 0; y < 3; y++)
                for (int x = 0; x < 4; x++)
                    cp.set(x, y, ((1 + x + 10 * y + 50 * z) << 16) | 7);
            stack.addSlice("", cp);
        }
        Data red = Data.create(new ImagePlus("rgb", stack), Data.RED);
        // 4 x 3 x 3 slices gives 36 pixels.
        assertEquals(36, red.getTotalSize());
        double[][] out = new double[2][2];
        red.get(1, 1, 1, out);
        // out[i][j] is (1+i, 1+j, 1): red at (1, 1, 1) is 62, (1, 2, 1) is 72, (2, 1, 1) is 63.
        assertArrayEquals(new double[][] {{62, 72}, {63, 73}}, out);
    }
}
