/*
 * Checks in-place arithmetic with constants and with other images for every type. It also checks
 * that byte and short pixels are read unsigned, with and without a border, and that integer types
 * round while floating types keep fractions. Results are compared through Images.stored, the
 * samples as a flat double array in x-fastest order. The values are chosen so that every
 * intermediate result stays non-negative and fits a byte.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithmeticTest
{
    @Test
    public void constantsAndImagesComputeInPlace()
    {
        for (int type : Images.TYPES) {
            Data d = Images.ramp(type, 2, 2);
            // The ramp holds 1, 2, 11, 12. Adding 3 gives 4, 5, 14, 15; times 2 gives 8, 10, 28,
            // 30; minus 4 gives 4, 6, 24, 26; halved gives 2, 3, 12, 13.
            d.add(3);
            d.multiply(2);
            d.subtract(4);
            d.divide(2);
            assertArrayEquals(new double[] {2, 3, 12, 13}, Images.stored(d), 0);
            d.pow(2);
            assertArrayEquals(new double[] {4, 9, 144, 169}, Images.stored(d), 0);
            // The first index is x, so the samples are stored as 4, 9, 121, 100; their square
            // roots are whole numbers, which every type holds exactly.
            d.put(0, 0, new double[][] {{4, 121}, {9, 100}});
            d.sqrt();
            assertArrayEquals(new double[] {2, 3, 11, 10}, Images.stored(d), 0);
            d.put(0, 0, new double[][] {{2, 12}, {3, 13}});
            Data other = Data.create(2, 2, type);
            other.put(0, 0, new double[][] {{1, 2}, {2, 1}});
            // other is stored as 1, 2, 2, 1; add then undoes subtract, and multiply gives 2, 6,
            // 24, 13, which divide turns back.
            d.subtract(other);
            assertArrayEquals(new double[] {1, 1, 10, 12}, Images.stored(d), 0);
            d.add(other);
            d.multiply(other);
            assertArrayEquals(new double[] {2, 6, 24, 13}, Images.stored(d), 0);
            d.divide(other);
            assertArrayEquals(new double[] {2, 3, 12, 13}, Images.stored(d), 0);
        }
    }

    @Test
    public void byteAndShortPixelsAreReadUnsigned()
    {
        for (int type : new int[] {Data.BYTE, Data.SHORT}) {
            // 200 and 40000 exceed the signed byte and short maxima, so a signed read would give
            // negatives.
            double big = type == Data.BYTE ? 200 : 40000;
            for (int border = 0; border < 2; border++) {
                Data d = Data.create(2, type);
                d.put(0, new double[] {big, 100});
                if (border == 1)
                    d = d.extendBorder(0, 0, 0);
                Data two = d.duplicate();
                two.setConstant(2);
                Data e = d.duplicate();
                e.divide(2);
                assertArrayEquals(new double[] {big / 2, 50}, Images.stored(e), 0);
                e = d.duplicate();
                e.divide(two);
                assertArrayEquals(new double[] {big / 2, 50}, Images.stored(e), 0);
                e = d.duplicate();
                e.sqrt();
                // Integer types round: sqrt(200) is about 14.14 and is stored as 14; sqrt(40000)
                // is exactly 200.
                assertArrayEquals(new double[] {Math.round(Math.sqrt(big)), 10}, Images.stored(e), 0);
                e = d.duplicate();
                e.pow(0.5);
                assertArrayEquals(new double[] {Math.round(Math.sqrt(big)), 10}, Images.stored(e), 0);
                e = d.duplicate();
                e.abs();
                assertArrayEquals(new double[] {big, 100}, Images.stored(e), 0);
            }
        }
    }

    @Test
    public void integerTypesRoundAndFloatingTypesKeepFractions()
    {
        for (int type : Images.TYPES) {
            Data d = Data.create(2, 2, type);
            d.setConstant(3.6);
            // 3.6 rounds to 4 in byte and short; float stores the nearest float to 3.6, which
            // differs from the double 3.6, hence 3.6f.
            double expected = type == Data.BYTE || type == Data.SHORT ? 4 : type == Data.FLOAT ? 3.6f : 3.6;
            assertEquals(expected, Images.stored(d)[3], 0);
        }
        // Only floating types can hold -3, so abs is checked on those alone.
        for (int type : new int[] {Data.FLOAT, Data.DOUBLE}) {
            Data d = Data.create(2, type);
            d.setConstant(-3);
            d.abs();
            assertArrayEquals(new double[] {3, 3}, Images.stored(d), 0);
        }
    }
}
