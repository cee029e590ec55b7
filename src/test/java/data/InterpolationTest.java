package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpolationTest
{
    @Test
    public void valuesBetweenPixelsAreLinearInEachDimension()
    {
        for (int type : Images.TYPES) {
            // 1.25 lies between 2 and 3, giving 2.25. The 2D case adds 10 × 2.5 = 25 and the 3D
            // case another 100 × 1.5.
            assertEquals(2.25, Images.ramp(type, 5).getInterpolatedPixel(1.25), 1e-6);
            assertEquals(27.25, Images.ramp(type, 5, 4).getInterpolatedPixel(1.25, 2.5), 1e-6);
            assertEquals(177.25, Images.ramp(type, 5, 4, 3).getInterpolatedPixel(1.25, 2.5, 1.5), 1e-6);
            // Past the last pixel the mirror image is used: between 5 and its mirror 4.
            assertEquals(4.5, Images.ramp(type, 5).getInterpolatedPixel(4.5), 1e-6);
            // Past the last column too, not the first pixel of the next row: 20 and its mirror 19.
            assertEquals(19.5, Images.ramp(type, 5, 4).getInterpolatedPixel(4.5, 1.5), 1e-6);
            assertEquals(169.5, Images.ramp(type, 5, 4, 3).getInterpolatedPixel(4.5, 1.5, 1.5), 1e-6);
            double[] row = new double[2];
            // A window of 2 starts at the pixel: 15 at (4, 1), then its mirror 14, not 21 from the
            // next row.
            Images.ramp(type, 5, 4).getNeighborhood(4, 1, row);
            assertArrayEquals(new double[] {15, 14}, row, 0);
            // A bordered image reads a window that starts at its first stored pixel.
            assertEquals(6.5, Images.ramp(type, 5, 4).extendBorder(Data.MIRROR, 0).getInterpolatedPixel(0.5, 0.5), 1e-6);
            // Same origin in 3D: 1 + 0.5 + 5 + 50 = 56.5.
            assertEquals(56.5, Images.ramp(type, 5, 4, 3).extendBorder(Data.MIRROR, 0).getInterpolatedPixel(0.5, 0.5, 0.5), 1e-6);
        }
    }
}
