/*
 * Checks how Data objects are created. They come from sizes and a type code, from Java arrays of
 * each pixel type, and from ImageJ processors, images and stacks, including one channel of a
 * colour image. It also checks getPixels and setPixels round trips. Unknown types, colour images
 * without a channel, and mismatched arrays are refused with exceptions.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;

public class CreateTest
{
    @Test
    public void sizesAndTypeGiveTheShape()
    {
        for (int type : Images.TYPES) {
            Data d1 = Data.create(5, type), d2 = Data.create(5, 4, type), d3 = Data.create(5, 4, 3, type);
            assertEquals(type, d3.getType());
            assertArrayEquals(new int[] {5}, d1.getSize());
            assertArrayEquals(new int[] {5, 4}, d2.getSize());
            assertArrayEquals(new int[] {5, 4, 3}, d3.getSize());
            // 5 x 4 x 3 = 60 pixels.
            assertEquals(60, d3.getTotalSize());
            // A z size of 1 gives a 2-D image.
            assertEquals(2, Data.create(5, 4, 1, type).getDimension());
        }
    }

    @Test
    public void javaArraysGoInAndComeBack()
    {
        // The first index is x; (byte) 200 is stored as a negative byte but reads back as 200.
        byte[][] bytes = {{1, 2}, {3, (byte) 200}, {5, 6}};
        Data b = Data.create(bytes);
        assertEquals(Data.BYTE, b.getType());
        assertEquals(200, b.get(new Coordinate(1, 1)), 0);
        byte[][] back = new byte[3][2];
        b.getPixels(back);
        assertArrayEquals(bytes, back);

        // A short[2][1][2] array gives sizes 2, 1, 2.
        Data s = Data.create(new short[][][] {{{1, 2}}, {{3, 4}}});
        assertArrayEquals(new int[] {2, 1, 2}, s.getSize());
        s.setPixels(new short[][][] {{{5, 6}}, {{7, 8}}});
        double[][][] read = new double[2][1][2];
        s.get(read);
        assertArrayEquals(new double[] {7, 8}, read[1][0], 0);

        Data f = Data.create(new float[] {1.5f, 2});
        f.put(new double[] {3, 4.5});
        float[] floats = new float[2];
        f.getPixels(floats);
        assertArrayEquals(new float[] {3, 4.5f}, floats, 0);

        Data d = Data.create(new double[][] {{1.5, 2}, {3, 4}});
        assertEquals(Data.DOUBLE, d.getType());
        // Three samples cannot fill a 2x2 image.
        assertThrows(IndexOutOfBoundsException.class, () -> d.setPixels(new double[3]));
    }

    private static ImageProcessor ramp(ImageProcessor ip, int z)
    {
        for (int y = 0; y < ip.getHeight(); y++)
            for (int x = 0; x < ip.getWidth(); x++)
                ip.putPixelValue(x, y, 1 + x + 10 * y + 100 * z);
        // Fills the processor with 1 + x + 10y + 100z and returns it for chaining.
        return ip;
    }

    @Test
    public void imageJProcessorsImagesAndStacksBecomeData()
    {
        ImageProcessor[] processors = {new ByteProcessor(3, 2), new ShortProcessor(3, 2), new FloatProcessor(3, 2)};
        // The loop index serves as the type code for byte, short and float processors in that
        // order.
        for (int type = 0; type < 3; type++) {
            Data plane = Data.create(ramp(processors[type], 0));
            assertEquals(type, plane.getType());
            // (2, 1) holds 1 + 2 + 10 = 13.
            assertEquals(13, plane.get(new Coordinate(2, 1)), 0);

            ImageStack stack = new ImageStack(3, 2);
            stack.addSlice("", ramp(processors[type].duplicate(), 0));
            // The second slice is filled with z = 1, so (2, 1, 1) holds 113.
            stack.addSlice("", ramp(processors[type].createProcessor(3, 2), 1));
            Data volume = Data.create(new ImagePlus("", stack));
            assertArrayEquals(new int[] {3, 2, 2}, volume.getSize());
            assertEquals(113, volume.get(new Coordinate(2, 1, 1)), 0);
            assertEquals(113, Data.create(stack).get(new Coordinate(2, 1, 1)), 0);
        }

        ColorProcessor rgb = new ColorProcessor(2, 2);
        // 0x102030 has 0x20 in the green byte and 0x30 in the blue byte.
        rgb.set(1, 1, 0x102030);
        ImagePlus color = new ImagePlus("", rgb);
        assertEquals(0x20, Data.create(color, Data.GREEN).get(new Coordinate(1, 1)), 0);
        assertEquals(0x30, Data.create(color, Data.BLUE).get(new Coordinate(1, 1)), 0);
        // A colour image without a channel argument is refused.
        assertThrows(ArrayStoreException.class, () -> Data.create(color));
    }

    @Test
    public void unknownTypeIsRefused()
    {
        // 5 is not one of the type codes, so creation is refused.
        assertThrows(ArrayStoreException.class, () -> Data.create(4, 3, 5));
    }
}
