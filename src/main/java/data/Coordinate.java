package data;

/**
 * Coordinate in the X,Y,Z space. Makes it possible to calculate with 3D 
 * coordinates.
 */
public class Coordinate
{
    /** Coordinate position in X */
    public int x;
    
    /** Coordinate position in Y */
    public int y;
    
    /** Coordinate position in Z */
    public int z;
    
    /**
     * Create a coordinate in X,Y,Z space
     */
    public Coordinate()
    {
        // The no-argument form is the origin; every constructor sets each axis it is not given to
        // 0, so equal() can always compare all three axes.
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }
    
    /**
     * Create a coordinate in X,Y,Z space at the given position
     * @param x     Position in X
     * @param y     Position in Y
     * @param z     Position in Z
     */
    public Coordinate(int x, int y, int z) 
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Create a coordinate in X,Y space at the given position
     * @param x     Position in X
     * @param y     Position in Y
     */
    public Coordinate(int x, int y) 
    {
        // Z is fixed at 0, so a 2D coordinate equals a 3D one only when that one's z is 0.
        this.x = x;
        this.y = y;
        this.z = 0;
    }    
    
    /**
     * Create a coordinate in X space at the given position
     * @param x     Position in X
     */
    public Coordinate(int x) 
    {
        this.x = x;
        this.y = 0;
        this.z = 0;
    }    
    
    /**
     * Subtract a value from each component of the coordinate
     * @param inp   Value to substract
     * @return      New coordinate that contains the result
     */
    public Coordinate subtract(double inp) 
    {
        // The scalar is rounded to a whole number first, with halves going up: subtract(2.5) on
        // (5,5,5) gives (2,2,2), and subtract(-2.5) uses -2 and gives (7,7,7).
        int val = (int) Math.round(inp);
        return new Coordinate(this.x - val, this.y - val, this.z - val);
    }
    
    /**
     * Subtract a given coordinate from the coordinate
     * @param inpA  Value to substract
     * @return      New coordinate that contains the result
     */
    public Coordinate subtract(Coordinate inpA) {        
        return new Coordinate(this.x - inpA.x, this.y - inpA.y,this.z - inpA.z);
    }
    
    /**
     * Multiply each component of the coordinate with a value
     * @param inp   Value to multiply
     * @return      New coordinate that contains the result
     */
    public Coordinate multipliy(double inp) 
    {
        // The factor is rounded before multiplying, so fractional scaling is not possible:
        // multipliy(0.4) on (3,4,5) gives (0,0,0), and multipliy(1.5) gives (6,8,10).
        int val = (int) Math.round(inp);
        return new Coordinate(this.x * val, this.y * val, this.z * val);
    }

    /**
     * Multiply each component with another coordinate
     * @param inpA  Coordinate to multiply
     * @return      New coordinate that contains the result
     */
    public Coordinate multipliy(Coordinate inpA) {        
        // This is a component-wise product, not a dot product: (1,2,3) times (4,5,6) gives
        // (4,10,18).
        return new Coordinate(this.x * inpA.x, this.y * inpA.y, this.z * inpA.z);
    }
    
    /**
     * Adds a value to each component of the coordinate
     * @param inp   Value to add
     * @return      New coordinate that contains the result
     */
    public Coordinate add(double inp) 
    {
        // The value is rounded like the other scalar forms, so add(0.4) returns an unchanged copy.
        int val = (int) Math.round(inp);
        return new Coordinate(this.x + val, this.y + val, this.z + val);
    }

    /**
     * Adds a coordinate to the coordinate
     * @param inpA  Coordinate to add
     * @return      New coordinate that contains the result
     */
    public Coordinate add(Coordinate inpA) {        
        return new Coordinate(this.x + inpA.x, this.y + inpA.y,this.z + inpA.z);
    }
    
    /**
     * Checks if two coordinates are at equal positions
     * @param inp   Coordinate to compare
     * @return      True if coordinates are equal
     */
    public boolean equal(Coordinate inp)
    {
        // This does not override Object.equals, so Object.equals and hash-based collections still
        // compare coordinates by identity.
        if (this.x == inp.x && this.y == inp.y && this.z == inp.z) {
            return true;
        }
        return false;
    }    
}
