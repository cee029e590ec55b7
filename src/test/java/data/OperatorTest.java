/*
 * Checks that each Operator function returns a new image of the same type and size, computed pixel
 * by pixel with an image or a number as second operand and leaving the input unchanged; that byte
 * and short pixels are read unsigned; and that bordered images give null.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OperatorTest
{
    @Test
    public void everyFunctionMakesANewImageOfTheSameType()
    {
        for (int type : Images.TYPES) {
            Data a = Images.ramp(type, 2, 2, 2);
            Data b = Data.create(2, 2, 2, type);
            b.setConstant(2);
            Data sum = Operator.add(a, b);
            assertEquals(type, sum.getType());
            assertArrayEquals(new int[] {2, 2, 2}, sum.getSize());
            // Images.stored lists pixels x first, then y, then z, so ramp values 1, 2, 11, 12,
            // 101, ... each gain 2.
            assertArrayEquals(new double[] {3, 4, 13, 14, 103, 104, 113, 114}, Images.stored(sum), 0);
            // The first operand keeps its ramp values after add.
            assertArrayEquals(Images.stored(Images.ramp(type, 2, 2, 2)), Images.stored(a), 0);

            Data small = Images.ramp(type, 2, 2);
            assertArrayEquals(new double[] {3, 4, 13, 14}, Images.stored(Operator.add(small, 2)), 0);
            assertArrayEquals(new double[] {0, 1, 10, 11}, Images.stored(Operator.subtract(small, 1)), 0);
            assertArrayEquals(new double[] {2, 4, 22, 24}, Images.stored(Operator.multiply(small, 2)), 0);
            assertArrayEquals(new double[] {1, 2, 11, 12}, Images.stored(Operator.divide(Operator.multiply(small, 2), 2)), 0);
            assertArrayEquals(new double[] {0, 0, 0, 0}, Images.stored(Operator.subtract(small, small)), 0);
            assertArrayEquals(new double[] {1, 4, 121, 144}, Images.stored(Operator.multiply(small, small)), 0);
            assertArrayEquals(new double[] {1, 1, 1, 1}, Images.stored(Operator.divide(small, small)), 0);
            assertArrayEquals(new double[] {1, 4, 121, 144}, Images.stored(Operator.pow(small, 2)), 0);
            Data squares = Data.create(2, 2, type);
            // The array is indexed [x][y], so stored order is 1, 4, 121, 100 and their roots 1, 2,
            // 11, 10.
            squares.put(0, 0, new double[][] {{1, 121}, {4, 100}});
            assertArrayEquals(new double[] {1, 2, 11, 10}, Images.stored(Operator.sqrt(squares)), 1e-6);
            assertArrayEquals(new double[] {1, 2, 11, 12}, Images.stored(Operator.abs(small)), 0);
        }
    }

    @Test
    public void byteAndShortPixelsAreReadUnsigned()
    {
        for (int type : new int[] {Data.BYTE, Data.SHORT}) {
            // 200 and 40000 lie above the signed byte and short ranges, so a signed read would
            // give a negative value.
            double big = type == Data.BYTE ? 200 : 40000;
            Data d = Data.create(2, type);
            d.put(0, new double[] {big, 100});
            Data two = Data.create(2, type);
            two.setConstant(2);
            assertArrayEquals(new double[] {big / 2, 50}, Images.stored(Operator.divide(d, 2)), 0);
            assertArrayEquals(new double[] {big / 2, 50}, Images.stored(Operator.divide(d, two)), 0);
            // sqrt(200) is about 14.14, so the byte case expects 14; sqrt(40000) is exactly 200.
            assertArrayEquals(new double[] {Math.round(Math.sqrt(big)), 10}, Images.stored(Operator.sqrt(d)), 0);
            assertArrayEquals(new double[] {Math.round(Math.sqrt(big)), 10}, Images.stored(Operator.pow(d, 0.5)), 0);
            // abs leaves both values as they are, since read unsigned neither is negative.
            assertArrayEquals(new double[] {big, 100}, Images.stored(Operator.abs(d)), 0);
        }
    }

    @Test
    public void borderedImagesAreRefused()
    {
        for (int type : Images.TYPES) {
            Data bordered = Images.ramp(type, 2, 2).extendBorder(Data.MIRROR, 1);
            assertNull(Operator.add(bordered, 1));
            // Only the first operand carries a border here.
            assertNull(Operator.multiply(bordered, Images.ramp(type, 4, 4)));
            assertNull(Operator.sqrt(bordered));
        }
    }
}
