/*
 * Checks that duplicates are independent and convert to every type, that copy takes the samples
 * into the target's own arrays, that narrowing to byte wraps, and that copy refuses data of
 * another type.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class CopyTest
{
    @Test
    public void duplicatesAreIndependentAndConvertToEachType()
    {
        for (int type : Images.TYPES) {
            Data d = Images.ramp(type, 2, 2, 2);
            Data copy = d.duplicate();
            // The duplicate keeps the class, including whether the data is extended.
            assertEquals(d.getClass(), copy.getClass());
            d.setConstant(0);
            assertArrayEquals(Images.stored(Images.ramp(type, 2, 2, 2)), Images.stored(copy), 0);
            // Ramp values reach 1+1+10+100 = 112, which every type holds, so each conversion must
            // match exactly.
            for (int to : Images.TYPES) {
                Data converted = copy.duplicate(to);
                assertEquals(to, converted.getType());
                assertArrayEquals(Images.stored(copy), Images.stored(converted), 0);
            }
            d.copy(copy);
            // After copy, the two objects hold different slice arrays with equal contents.
            assertNotSame(copy.getReferencePixels()[0], d.getReferencePixels()[0]);
            assertArrayEquals(Images.stored(copy), Images.stored(d), 0);
        }
    }

    @Test
    public void narrowingWrapsAndCopyRefusesAnotherType()
    {
        for (int type : new int[] {Data.FLOAT, Data.DOUBLE}) {
            Data d = Data.create(2, type);
            d.setConstant(-3);
            // -3 narrowed to a byte wraps to 256 - 3 = 253.
            assertArrayEquals(new double[] {253, 253}, Images.stored(d.duplicate(Data.BYTE)), 0);
        }
        for (int type : Images.TYPES) {
            Data d = Data.create(2, 2, type);
            // Byte is paired with short and every other type with byte; any of the three
            // exceptions counts as refusing.
            Data other = Data.create(2, 2, type == Data.BYTE ? Data.SHORT : Data.BYTE);
            try {
                d.copy(other);
                throw new AssertionError("copy accepted another type");
            } catch (IndexOutOfBoundsException | ArrayStoreException | ClassCastException refused) {
                // refused
            }
        }
    }
}
