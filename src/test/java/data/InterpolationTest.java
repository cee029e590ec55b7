package data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpolationTest
{
    @Test
    public void valuesBetweenPixelsAreLinearInEachDimension()
    {
        for (int type : Images.TYPES) {
            assertEquals(2.25, Images.ramp(type, 5).getInterpolatedPixel(1.25), 1e-6);
            assertEquals(27.25, Images.ramp(type, 5, 4).getInterpolatedPixel(1.25, 2.5), 1e-6);
            assertEquals(177.25, Images.ramp(type, 5, 4, 3).getInterpolatedPixel(1.25, 2.5, 1.5), 1e-6);
            // Past the last pixel the mirror image is used: between 5 and its mirror 4.
            assertEquals(4.5, Images.ramp(type, 5).getInterpolatedPixel(4.5), 1e-6);
        }
    }
}
