/*
 * Checks that images of each test type open as ImageJ windows with the right slices and pixels,
 * can be placed at a screen point and refreshed after their data changes, and that three images
 * combine into one RGB stack.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.awt.Point;

import org.junit.Test;

public class DisplayTest
{
    @Test
    public void imagesAreShownPlacedAndUpdated()
    {
        for (int type : Images.TYPES) {
            Data d = Images.ramp(type, 4, 3, 2);
            ImagePlus shown = d.show("volume");
            assertEquals(2, shown.getStackSize());
            // Slice 2 holds z = 1, so pixel (1, 1) reads 1 + 1 + 10 + 100 = 112.
            assertEquals(112, shown.getStack().getProcessor(2).getPixelValue(1, 1), 0);
            shown.close();

            Data plane = Images.ramp(type, 4, 3);
            ImagePlus placed = plane.show("plane", new Point(50, 60));
            assertEquals(new Point(50, 60), placed.getWindow().getLocation());
            plane.setConstant(9);
            plane.updateDisplay(placed);
            // Double data is shown as a float copy, which later changes do not reach.
            assertEquals(type == Data.DOUBLE ? 12 : 9, placed.getProcessor().getPixelValue(1, 1), 0);
            placed.close();
            if (type != Data.DOUBLE)
                assertEquals(12, Images.ramp(type, 4, 3).getImageStack().getProcessor(1).getPixelValue(1, 1), 0);
        }
    }

    @Test
    public void threeImagesMakeAnRgbComposite()
    {
        for (int type : Images.TYPES) {
            Data red = Images.ramp(type, 4, 3, 2);
            Data green = Images.ramp(Data.BYTE, 4, 3, 2);
            Data blue = Data.create(4, 3, 2, type);
            ImagePlus rgb = Data.showColor("rgb", red, green, blue);
            // Red and green both give 112 (0x70) at (1, 1) of slice 2, and the zero blue image
            // adds nothing; the mask drops the top byte of the packed int.
            assertEquals(0x707000, ((ColorProcessor) rgb.getStack().getProcessor(2)).get(1, 1) & 0xffffff);
            // Reversing the order moves 0x70 from the red and green channels to green and blue.
            Data.updateColor(rgb, blue, green, red);
            assertEquals(0x007070, ((ColorProcessor) rgb.getStack().getProcessor(2)).get(1, 1) & 0xffffff);
            rgb.close();
            // A 3-wide green image does not match the 4-wide red one, so no composite is made.
            assertNull(Data.showColor("rgb", red, Images.ramp(type, 3, 3, 2), blue));
        }
    }
}
