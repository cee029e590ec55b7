/*
 * Checks that Coordinate arithmetic returns new values, leaving c unchanged, that scalars are
 * rounded before use, and that equality also compares the number of axes.
 */
package data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateTest
{
    @Test
    public void arithmeticGivesNewCoordinatesAndRoundsScalars()
    {
        Coordinate c = new Coordinate(3, 4, 5);
        assertTrue(c.add(new Coordinate(1, 2, 3)).equal(new Coordinate(4, 6, 8)));
        // The 2-D operand leaves z at 5, acting as a z of 0.
        assertTrue(c.subtract(new Coordinate(1, 2)).equal(new Coordinate(2, 2, 5)));
        assertTrue(c.multipliy(new Coordinate(2, 0, 1)).equal(new Coordinate(6, 0, 5)));
        assertTrue(c.add(0.6).equal(new Coordinate(4, 5, 6)));
        // 2.5 rounds to 3 before subtracting, giving (0, 1, 2); subtracting first and rounding 0.5
        // would give 1.
        assertTrue(c.subtract(2.5).equal(new Coordinate(0, 1, 2)));
        // 1.5 rounds to 2, giving (6, 8, 10) rather than the 4.5, 6, 7.5 of an unrounded product.
        assertTrue(c.multipliy(1.5).equal(new Coordinate(6, 8, 10)));
        assertTrue(c.equal(new Coordinate(3, 4, 5)));
        // Same x and y but a different number of axes is not equal.
        assertFalse(new Coordinate(3, 4).equal(new Coordinate(3, 4, 1)));
    }
}
