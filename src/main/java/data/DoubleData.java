package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Point;

/**
* Non extended one dimensional, two dimensional and three dimensional double type signal or image.
* <p>
* Gets and Puts accept Data objects or double arrays (<code> double[], double[][]</code> or
* <code>double[][][]</code>). When the array has a smaller dimension than the Data, the current
* direction selects where it is read or written.
* <p>
* Direction in 3D = 3 is X-Y, = 4 is Z-Y and =5 is X-Z planes.
*/

class DoubleData extends Data {

    /**
     * Sizes along x, y and z. Every constructor that returns leaves each at least 1, and an axis
     * the data does not use holds 1. convert reassigns all three from istack when the data is
     * shown.
     */
    private int nx = 0;
    private int ny = 0;
    private int nz = 0;
    /**
     * Element count nx * ny * nz, returned by getTotalSize; the arithmetic loops recompute nx * ny
     * per slice rather than reading it.
     */
    private int size = 0;
    /**
     * Boundary rule used only by the checked reads: MIRROR, PERIODIC or CONSTANT. Any other value
     * makes those reads throw ArrayStoreException once they reach the edge handling. It is
     * package-visible, and extendBorder changes it for the length of its call.
     */
    int boundaryCondition = MIRROR;
    /**
     * Fill value for the CONSTANT rule in this class's reads. setBoundaryCondition does not store
     * its constant argument and nothing else assigns this field after its initializer, so constant
     * borders read here are 0.
     */
    private int boundaryConstant = 0;
    /**
     * 1, 2 or 3, derived from the sizes by the constructors. Trailing axes of size 1 do not count,
     * so sizes (5, 1, 1) give 1, (5, 4, 1) give 2 and (5, 1, 3) give 3. The dispatching get and
     * put methods switch on it.
     */
    private int dimension = 1;
    /**
     * Direction constant choosing which line or plane an array with fewer axes than the data
     * covers: X or Y for lines in a plane; X, Y or Z for lines in a volume; XY, ZY or XZ for
     * planes in a volume. It persists between calls.
     */
    private int dir = X;
    /**
     * ImageJ stack that holds the slices; only show reads it, through convert.
     */
    private ImageStack istack = null;
    /**
     * Slice arrays indexed by z, each holding nx * ny doubles with (x, y) at x + nx * y. Every
     * pixel access goes through this array, and the catches treat a slot holding null like an
     * index past the end.
     */
    private Object[] stack = null;

    /**
     * Set to the single slice by the one and two size constructors. The three size constructor
     * fills its slices from a local array of the same name, so this field stays null there.
     */
    private double doublePixels[] = null;
    /**
     * When true, the get, put and neighbourhood methods skip every bounds check and boundary rule
     * and index the slices directly, so the caller must keep all touched coordinates inside the
     * data. A row overrun is not detected: with nx = 4, reading x = 4 on row 0 returns pixel (0,
     * 1).
     */
    private boolean fast = false;

    /**
     * Builds a signal of nx zeros in one slice, with direction X. An nx below 1 throws
     * IndexOutOfBoundsException before any field changes.
     */
    public  DoubleData(int nx){
        super();
        if (nx < 1)
            throw new IndexOutOfBoundsException("The nx size (" + nx +
                                                ") of the image is incorrect.");
        this.dimension = 1;
        this.nx = nx;
        this.ny = 1;
        this.nz = 1;
        this.size = nx;
        this.boundaryCondition = MIRROR;
        this.dir = X;
        istack = new ImageStack(nx, ny);
        doublePixels = new double[nx * ny];
        istack.addSlice("", doublePixels);
        // Fetched only after the slice is added, so slot 0 is filled.
        stack = istack.getImageArray();
    }

    /**
     * A ny of 1 gives a one dimensional signal, so DoubleData(5, 1) behaves like DoubleData(5). A
     * size below 1 throws IndexOutOfBoundsException naming that size.
     */
    public DoubleData(int nx, int ny){
        super();
        if (nx < 1) {
            throw new IndexOutOfBoundsException("The nx size (" + nx + ") of the image is incorrect.");
        }
        if (ny < 1) {
            throw new IndexOutOfBoundsException("The ny size (" + ny + ") of the image is incorrect.");
        }
        if (ny == 1)   // One dimensional
            this.dimension = 1;
        else                       // Two dimensional
            this.dimension = 2;
        this.nx = nx;
        this.ny = ny;
        this.nz = 1;
        this.size = nx * ny;
        this.boundaryCondition = MIRROR;
        this.dir = X;
        istack = new ImageStack(nx, ny);
        doublePixels = new double[nx * ny];
        istack.addSlice("", doublePixels);
        stack = istack.getImageArray();
    }

    /**
     * Direction starts at XY whatever the sizes are. So DoubleData(5, 1, 1) is one dimensional yet
     * has direction XY, unlike DoubleData(5). duplicate builds its copies with this constructor.
     */
    public DoubleData(int nx, int ny, int nz){
        super();
        if (nx < 1) {
            throw new IndexOutOfBoundsException("The nx size (" + nx + ") of the image is incorrect.");
        }
        if (ny < 1) {
            throw new IndexOutOfBoundsException("The ny size (" + ny + ") of the image is incorrect.");
        }
        if (nz < 1) {
            throw new IndexOutOfBoundsException("The nz size (" + nz + ") of the image is incorrect.");
        }
        if (ny == 1 && nz == 1)    // One dimensional
            this.dimension = 1;
        else if (nz == 1)          // Two dimensional
            this.dimension = 2;
        else                       // Three dimensional
            this.dimension = 3;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.size = nx * ny * nz;
        this.boundaryCondition = MIRROR;
        this.dir = XY;
        istack = new ImageStack(nx, ny);
        // Each slice gets its own zeroed array; the local name hides the field of the same name.
        for (int i = 0; i < nz; i++){
            double doublePixels[] = new double[nx * ny];
            istack.addSlice("", doublePixels);
        }
        // Taken only after all nz slices are added, so slots 0 to nz - 1 are filled.
        stack = istack.getImageArray();
    }

    /**
     * Building from an ImageJ processor, image or stack is refused. These four constructors always
     * throw ArrayStoreException, so instances come only from the size constructors.
     */
    public DoubleData(ImageProcessor ip){
        super();
        throw new ArrayStoreException("Operation denied");
    }

    public DoubleData(ImagePlus imp){
        super();
        throw new ArrayStoreException("Operation denied");
    }

 public  DoubleData(ImagePlus imp, int imageType){
        super();
        throw new ArrayStoreException("Operation denied");
    }


    public DoubleData(ImageStack stack){
        super();
        throw new ArrayStoreException("Operation denied");
    }

    // interpolated gets
    public double getInterpolatedPixel(double xx) {
        // Interpolates at position xx with y and z passed as 0. For data with more dimensions,
        // this stays on row 0 and slice 0.
        return getInterpolatedPixel(xx, 0, 0);
    }

    /**
     * Bilinear read in plane z = 0. For three dimensional data, zz = 0 makes dz 0, so the result
     * comes from slice 0 alone.
     */
    public double getInterpolatedPixel(double xx, double yy) {
        return getInterpolatedPixel(xx, yy, 0);
    }

    /**
     * Linear, bilinear or trilinear interpolation, chosen by dimension. The 2, 2 by 2 or 2 by 2 by
     * 2 cell whose low corner is the floor of the position is read with getNeighborhood and
     * weighted by the fractional parts. A two wide neighbourhood has centre offset (2 - 1) / 2 =
     * 0, so the cell starts at the floored point. The checked path requires that point to be
     * inside the data, while its upper neighbours may fall past the edge and come from the
     * boundary rule.
     */
    public double getInterpolatedPixel(double xx, double yy, double zz){
        double k = 0;
        switch(dimension){
            case 1:
                {
                    double a[] = new double[2];
                    // floor rounds toward minus infinity, so xx = -0.5 gives ix = -1 and dx = 0.5;
                    // a plain cast would give ix = 0 and a negative weight.
                    int ix = floor(xx);
                    double dx = xx - ix;
                    getNeighborhood(ix, a);
                    // Equals a[0] + dx * (a[1] - a[0]). With xx = 2.25, a[0] = 10 and a[1] = 20,
                    // dx = 0.25 gives 0.25 * 20 + 0.75 * 10 = 12.5.
                    return dx * a[1] - a[0] * (dx -1);
                }
            case 2:
                {
                    double a[][] = new double [2][2];
                    int ix = floor(xx);
                    int iy = floor(yy);
                    double dx = xx - ix;
                    double dy = yy - iy;
                    getNeighborhood(ix, iy, a);
                    // Interpolates along y at x offset 1 and at x offset 0, then along x; a[i][j]
                    // is x offset i and y offset j. With dx = 0.5, dy = 0.25, a[0][0] = 0, a[1][0]
                    // = 4, a[0][1] = 8 and a[1][1] = 12, the two columns give 6 and 2 and the
                    // result is 4.
                    return dx * (a[1][1] * dy - a[1][0] * (dy - 1)) - (dx - 1) * (a[0][1] * dy - a[0][0] * (dy - 1));
                }
            case 3:
                {
                    double a[][][] = new double [2][2][2];
                    int ix = floor(xx);
                    int iy = floor(yy);
                    int iz = floor(zz);
                    double dx = xx - ix;
                    double dy = yy - iy;
                    double dz = zz - iz;
                    getNeighborhood(ix, iy, iz, a);
                    // c0 is the bilinear value on slice iz and c1 the same on slice iz + 1, built
                    // exactly as in the two dimensional case from third index 0 and 1.
                    double c0 = dx * (a[1][1][0] * dy - a[1][0][0] * (dy - 1)) - (dx - 1) * (a[0][1][0] * dy - a[0][0][0] * (dy - 1));
                    double c1 = dx * (a[1][1][1] * dy - a[1][0][1] * (dy - 1)) - (dx - 1) * (a[0][1][1] * dy - a[0][0][1] * (dy - 1));
                    // Blends the two slices by dz: c0 = 2, c1 = 6 and dz = 0.75 give 0.75 * 6 +
                    // 0.25 * 2 = 5.
                    return c1 * dz - c0 * (dz -1);
                }
            default:
                // A dimension outside 1 to 3 yields 0.
                return k;
        }
    }

    /**
     * Reads from the origin into pixels. What is filled, and along which direction, depends on the
     * array type as dispatched by get(Coordinate, Object).
     */
    public void get(Object pixels){
        get(new Coordinate(0, 0, 0), pixels);
    }

    /**
     * Writes pixels with its first element at the origin. On the checked path, values that run
     * past the far edges are dropped.
     */
    public void put(Object pixels){
        put(new Coordinate(0, 0, 0), pixels);
    }

    // single gets
    public double get(Coordinate C){
        // Returns the value at (C.x, C.y, C.z) from slice C.z at index C.x + nx * C.y.
        double k = 0;
        // fast access
        if (fast){
            // No checks here: an x past the row end reads the start of the next row.
            return ((double[])stack[C.z])[C.x + nx * C.y];
        }
        // slow access: bounds checked
        else{
            // x needs its own test because the linear index alone would not fail: with nx = 4, (4,
            // 0) maps to index 4, which is (0, 1). Indexing stack[-1] forces the exception in that
            // case. A bad y gives an index outside the slice, and a z past the array a bad slot
            // index.
            try{
                // force an exception when x is outside the row
                if (C.x < 0){
                    k = ((double [])stack[-1])[0];
                }
                if (C.x >= nx){
                    k = ((double [])stack[-1])[0];
                }

                k = ((double [])stack[C.z])[C.x + nx * C.y];
            }catch(ArrayIndexOutOfBoundsException e){
                // Turns the caught exception into an ArrayStoreException naming the first
                // out-of-range axis among those the dimension covers, testing z before y before x.
                // If none of those axes is out of range, nothing is thrown and 0 is returned.
                switch(dimension){
                    case 0:
                        break;
                    case 1:
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                    case 2:
                        if(C.y < 0)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y<0");
                        if(C.y >= ny)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y >= ny");
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                    case 3:
                        if(C.z < 0)
                            throw new ArrayStoreException("z = " + C.z + " out of bounds z<0");
                        if(C.z >= nz)
                            throw new ArrayStoreException("z = " + C.z + " out of bounds z >= nz");
                        if(C.y < 0)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y<0");
                        if(C.y >= ny)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y >= ny");
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                }
            }
        }
        return k;
    }

    /**
     * Writes v at (C.x, C.y, C.z) with the same checks and messages as get(Coordinate). The store
     * runs only when no probe or index has thrown.
     */
    public void put(Coordinate C, double v){
        // fast access
        if (fast){
            ((double[])stack[C.z])[C.x + nx * C.y] = v;
        }
        else{
            try{
                // force an exception when x is outside the row
                double k = 0;
                if (C.x < 0){
                    k = ((double [])stack[-1])[0];
                }
                if (C.x >= nx){
                    k = ((double [])stack[-1])[0];
                }

                ((double [])stack[C.z])[C.x + nx * C.y] = v;
            }catch(ArrayIndexOutOfBoundsException e){
                switch(dimension){
                    case 0:
                        break;
                    case 1:
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                    case 2:
                        if(C.y < 0)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y<0");
                        if(C.y >= ny)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y >= ny");
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                    case 3:
                        if(C.z < 0)
                            throw new ArrayStoreException("z = " + C.z + " out of bounds z<0");
                        if(C.z >= nz)
                            throw new ArrayStoreException("z = " + C.z + " out of bounds z >= nz");
                        if(C.y < 0)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y<0");
                        if(C.y >= ny)
                            throw new ArrayStoreException("y = " + C.y + " out of bounds y >= ny");
                        if(C.x < 0)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x<0");
                        if(C.x >= nx)
                            throw new ArrayStoreException("x = " + C.x + " out of bounds x >= nx");
                        break;
                }
            }
        }
    }

    // Pixelic gets
    public void get(Coordinate C, Object block){
        // Chooses the reader from the data's dimension and the runtime type of block, with the
        // block's corner at C. A block with as many axes as the data, or more, is read as a box; a
        // smaller one is read along dir. For one dimensional data the missing coordinates are 0. A
        // block of any other type is left untouched.
        switch(dimension){
            case 0:
                break;
            case 1:
                if (block instanceof double[])
                    get(C.x, (double [])block);
                else if (block instanceof double[][])
                    get(C.x, 0, (double [][])block);
                else if (block instanceof double[][][])
                    get(C.x, 0, 0, (double [][][])block);
                break;
            case 2:
                if (block instanceof double[][])
                    get(C.x, C.y, (double [][])block);
                else if (block instanceof double[][][])
                    get(C.x, C.y, C.z, (double [][][])block);
                else if (block instanceof double[])
                    get(C.x, C.y, (double [])block);
                break;
            case 3:
                if (block instanceof double[][])
                    get(C.x, C.y, C.z, (double [][])block);
                else if (block instanceof double[][][])
                    get(C.x, C.y, C.z, (double [][][])block);
                else if (block instanceof double[])
                    get(C.x, C.y, C.z, (double [])block);
                break;
        }
    }

    // Pixelic puts
    public void put(Coordinate C, Object block){
        // Writing counterpart of get(Coordinate, Object). The block's array type and the data's
        // dimension pick the put overload; missing coordinates are 0 for one dimensional data, and
        // any other type is ignored.
        switch(dimension){
            case 0:
                break;
            case 1:
                if (block instanceof double[])
                    put(C.x, (double [])block);
                else if (block instanceof double[][])
                    put(C.x, 0, (double [][])block);
                else if (block instanceof double[][][])
                    put(C.x, 0, 0, (double [][][])block);
                break;
            case 2:
                if (block instanceof double[][])
                    put(C.x, C.y, (double [][])block);
                else if (block instanceof double[][][])
                    put(C.x, C.y, C.z, (double [][][])block);
                else if (block instanceof double[])
                    put(C.x, C.y, (double [])block);
                break;
            case 3:
                if (block instanceof double[][])
                    put(C.x, C.y, C.z, (double [][])block);
                else if (block instanceof double[][][])
                    put(C.x, C.y, C.z, (double [][][])block);
                else if (block instanceof double[])
                    put(C.x, C.y, C.z, (double [])block);
                break;
        }
    }

    // 3D gets
    public void get(int x, int y, int z, double b[][][]){
        // Fills b, indexed b[x][y][z], with the wx by wy by wz box whose low corner is (x, y, z).
        // On the checked path the corner must be inside the data, or an ArrayStoreException names
        // the failing axis; parts of the box past the far edges come from the boundary rule.
        double k = 0;

        // b must have at least one element along each index, because b[0] and b[0][0] fix the
        // widths.
        int wx = b.length;
        int wy = b[0].length;
        int wz = b[0][0].length;
        if (fast){  // fast access
            // step jumps from the end of one box row to the start of the next: nx = 10, wx = 3
            // reads three values, then skips 7. The slice index z advances once per box slice.
            int index = x + nx * y;
            int step = nx - wx;
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        b[k2][j][i] = ((double[])stack[z])[position++];
                    }
                    position = position + step;
                }
                z++;
            }
        }else{
            // Checks only the corner: x on its own, then y and z through the read itself. A null
            // slot raises NullPointerException and is reported the same way.
            try{   // bounds check
                if (x < 0){
                    k = ((double [])stack[-1])[0];
                }
                if (x >= nx){
                    k = ((double [])stack[-1])[0];
                }
                k = ((double [])stack[z])[x + nx * y];
            }catch(ArrayIndexOutOfBoundsException e){
                // Throws for the out-of-range axis; the return after it is reached only when every
                // axis turns out to be inside.
                MessageOutofBounds(x, y, z, nx, ny, nz);
                return;
            }catch(java.lang.NullPointerException e){
                MessageOutofBounds(x, y, z, nx, ny, nz);
                return;
            }
            try{   // slow access
                // The >= test also sends a box ending exactly on the last column to the boundary
                // path. There every index maps to itself, so the values are the same.
                if (x + wx >= nx){
                    k = ((double [])stack[-1])[0];
                }
                // Reading the far corner throws when the box needs slices or rows past the data,
                // before any element of b is written.
                k = ((double [])stack[z + wz - 1])[x + wx - 1 + (y + wy - 1) * nx];
                int index = x + nx * y;
                int step = nx - wx;
                int indexPlane = z;
                for (int i = 0; i < wz; i++){
                    int position = index;
                    for (int j = 0; j < wy; j++){
                        for (int k2 = 0; k2 < wx; k2++){
                            b[k2][j][i] = ((double[])stack[indexPlane])[position++];
                        }
                        position = position + step;
                    }
                    indexPlane++;
                }
            }catch(ArrayIndexOutOfBoundsException | java.lang.NullPointerException e){
                // boundary exception
                int indexX[] = new int[wx];
                int indexY[] = new int[wy];
                int indexZ[] = new int[wz];
                int indexSizeX = 0;
                int indexSizeY = 0;
                int indexSizeZ = 0;
                int distance = 0;
                // Each rule builds one table per axis from box offset to source coordinate, and
                // the shared gather after the switch reads b through them. CONSTANT instead fills
                // and copies directly, then returns.
                switch(boundaryCondition){
                    case MIRROR:
                        int limitX = 0, limitY = 0, limitZ = 0;
                        // Mirror reflection about the first and last pixel, without repeating
                        // them, has period 2 * n - 2. For nx = 5 the period is 8: -1 becomes 7 and
                        // then 8 - 7 = 1, 5 becomes 3, 6 becomes 2, and 10 becomes -2, which turns
                        // into 2. A size of 1 uses period 1, which maps every coordinate to 0.
                        if (nx <= 1)
                            limitX = 1;
                        else
                            limitX = 2 * nx - 2;
                        if (ny <= 1)
                            limitY = 1;
                        else
                            limitY = 2 * ny - 2;
                        if (nz <= 1)
                            limitZ = 1;
                        else
                            limitZ = 2 * nz - 2;
                        for (int i = 0; i < wx; i++){
                            distance = x + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            // Loops because a far coordinate may need more than one reflection;
                            // the sign flip handles coordinates past the period.
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY -  distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexY[i] = distance;
                        }
                        for (int i = 0; i < wz; i++){
                            distance = z + i;
                            while(distance < 0)
                                distance = distance + limitZ;
                            while(distance >= nz){
                                distance = limitZ - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexZ[i] = distance;
                        }
                        break;
                    // Periodic wrap with period n. For nx = 5, -1 becomes 4, 5 becomes 0, and 6
                    // becomes 5 - 6 = -1, which turns into 1; these match the coordinate modulo 5.
                    case PERIODIC:
                        limitX = nx;
                        limitY = ny;
                        limitZ = nz;
                        for (int i = 0; i < wx; i++){
                            distance = x + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexY[i] = distance;
                        }
                        for (int i = 0; i < wz; i++){
                            distance = z + i;
                            while(distance < 0)
                                distance = distance + limitZ;
                            while(distance >= nz){
                                distance = limitZ - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexZ[i] = distance;
                        }
                        break;
                    // Fills the whole box with boundaryConstant, then trims the widths so the copy
                    // stays inside the data. The corner is known to be inside, so only the far
                    // side needs trimming. With nx = 10, x = 8 and wx = 4, columns 8 and 9 are
                    // copied and x offsets 2 and 3 keep the constant.
                    case CONSTANT:
                        for (int i = 0; i < wz; i++){
                            for (int j = 0; j < wy; j++){
                                for (int k2 = 0; k2 < wx; k2++){
                                    b[k2][j][i] = boundaryConstant;
                                }
                            }
                        }
                        if (x + wx > nx) wx = nx - x;
                        if (y + wy > ny) wy = ny - y;
                        if (z + wz > nz) wz = nz - z;
                        int index = z;
                        int position = x + nx * y;
                        int step = nx - wx;
                        for (int i = 0; i < wz; i++){
                            int indexPosition = position;
                            for (int j = 0; j < wy; j++){
                                for (int k2 = 0; k2 < wx; k2++){
                                    b[k2][j][i] = ((double [])stack[index])[indexPosition++];
                                }
                                indexPosition = indexPosition + step;
                            }
                            index++;
                        }
                        return;
                    default:
                        throw new ArrayStoreException("Unexpected boundary condition");
                }
                // Gathers through the tables: each element reads slice indexZ[i], row indexY[j]
                // and column indexX[k2].
                for (int i = 0; i < wz; i++){
                    for (int j = 0; j < wy; j++){
                        int position = indexY[j] * nx;
                        for (int k2 = 0; k2 < wx; k2++){
                            int indexPosition = position + indexX[k2];
                            b[k2][j][i] = ((double[])stack[indexZ[i]])[indexPosition];
                        }
                    }
                }
            }
        }
    }

    // 2D gets
    public void get(int x, int y, int z, double b[][]){
        // Reads a plane of three dimensional data into b along dir. XY takes slice z from (x, y);
        // ZY takes b[i][j] from slice z + i at (x, y + j); XZ takes b[i][j] from slice z + j at (x
        // + i, y). Only the fast path indexes the stack directly.
        double k = 0;
        Data aux2D = null;
        double [] auxPixels = null;
        switch(dir){
            case XY:
                if (fast){
                    int wx = b.length;
                    int wy = b[0].length;
                    int index = y * nx + x;
                    int step = nx - wx;
                    for (int j = 0; j < wy; j++){
                        for (int k2 = 0; k2 < wx; k2++){
                            b[k2][j] = ((double[])stack[z])[index++];
                        }
                        index = index + step;
                    }
                }else{
                    // The slow path copies the whole plane into a new 2D DoubleData and reads from
                    // that copy. Edge handling therefore happens in plane coordinates, with this
                    // image's boundary condition given to the copy.
                    aux2D = new DoubleData(nx, ny);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    // The new data has a single slice, p[0], which receives slice z element by
                    // element.
                    Object [] p = aux2D.getReferencePixels();
                    try{
                        int index = 0;
                        int size = nx * ny;
                        for (int i = 0; i < size; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[index] = ((double[])stack[z])[index];
                            index++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    // aux2D was just built, so its fast flag is off. This read applies the copied
                    // boundary rule to any part of the block past the plane.
                    aux2D.get(x, y, b);
                    return;
                }
                break;
            case ZY:
                if (fast){
                    int wx = b.length;
                    int wy = b[0].length;
                    int pos = y * nx + x;
                    int indexPlane = z;
                    for (int j = 0; j < wy; j++){
                        int index = z;
                        for (int i = 0; i < wx; i++){
                            b[i][j] = ((double[])stack[index])[pos];
                            index++;
                        }
                        pos = pos + nx;
                    }
                } else {
                    // Builds an nz by ny plane where element (zz, yy) sits at zz + nz * yy and
                    // holds slice zz at (x, yy). With nz = 3, copy index 4 is (1, 1), taken from
                    // slice 1 at x + nx.
                    aux2D = new DoubleData(nz, ny);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux2D.getReferencePixels();
                    try{// rectangle but not cube inside image
                        int index = x;
                        int pos = 0;
                        for (int j = 0; j < ny; j++){
                            for (int i = 0; i < nz; i++){
                                auxPixels = (double[])p[0];
                                auxPixels[pos++] = ((double[])stack[i])[index];
                            }
                            index = index + nx;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        // An x outside the row is caught here. A negative x fails on the first
                        // row, and an x of nx or more fails at the latest on the last row, where x
                        // + (ny - 1) * nx reaches nx * ny.
                        MessageOutofBounds(x, 0, 0, nx, ny, nz);
                        return;
                    }
                    // In the copied plane z is the first coordinate and y the second, so the
                    // block's corner becomes (z, y).
                    aux2D.get(z, y, b);
                    return;
                }
                break;
            case XZ:
                if (fast){
                    int wx = b.length;
                    int wy = b[0].length;
                    int pos = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            b[i][j] = ((double[])stack[z])[i + pos];
                        }
                        z++;
                    }
                }else{
                    // Builds an nx by nz plane where element (xx, zz) at xx + nx * zz holds slice
                    // zz at (xx, y).
                    aux2D = new DoubleData(nx, nz);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux2D.getReferencePixels();
                    try{// rectangle but not cube
                        int index = y * nx;
                        int pos = 0;
                        for (int j = 0; j < nz; j++){
                            for (int i = 0; i < nx; i++){
                                auxPixels = (double[])p[0];
                                auxPixels[pos++] = ((double[])stack[j])[i + index];
                            }
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        // Only y can fail here: a y outside 0 to ny - 1 moves i + y * nx out of
                        // the slice.
                        MessageOutofBounds(0, y, 0, nx, ny, nz);
                        return;
                    }
                    aux2D.get(x, z, b);
                    return;
                }
                break;
            default:
                // Only XY, ZY and XZ are accepted for a plane; the message appends the direction's
                // value.
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    // 1D gets
    public void get(int x, int y, int z, double b[]){
        // Reads a line of three dimensional data into b along dir: X along the row of (y, z) from
        // x, Y down the column from y, Z through the slices from z. The checked path copies the
        // plane holding the line and reads it with a two dimensional line read, which applies the
        // boundary rule.
        double k = 0;
        Data aux1D = null;
        double [] auxPixels = null;
        switch(dir){
            case X:
                if (fast){
                    int wx = b.length;
                    int index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[z])[index++];
                    }
                }else{
                    // For X and Y the copied plane is slice z itself, in the same orientation.
                    aux1D = new DoubleData(nx, ny);
                    aux1D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux1D.getReferencePixels();
                    try{
                        int index = 0;
                        int size = nx * ny;
                        for (int i = 0; i < size; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[index] = ((double[])stack[z])[index];
                            index++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    aux1D.setDirection(X);
                    aux1D.get(x, y, b);
                    return;
                }
                break;
            case Y:
                if (fast){
                    int wx = b.length;
                    int index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[z])[index];
                        index = index + nx;
                    }
                }else{
                    aux1D = new DoubleData(nx, ny);
                    aux1D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux1D.getReferencePixels();
                    try{
                        int index = 0;
                        int size = nx * ny;
                        for (int i = 0; i < size; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[index] = ((double[])stack[z])[index];
                            index++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    aux1D.setDirection(Y);
                    aux1D.get(x, y, b);
                    return;
                }
                break;
            case Z:
                // One value per slice: b[j] comes from slice z + j at (x, y).
                if (fast){
                    int wx = b.length;
                    int index = z;
                    int pos = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[index++])[pos];
                    }
                }else{
                    // Uses the same nz by ny layout as the ZY plane read, so row y of the copy
                    // runs along z at column x of the data. Reading it along X from z gives the
                    // line.
                    aux1D = new DoubleData(nz, ny);
                    aux1D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux1D.getReferencePixels();
                    try{// rectangle but not cube
                        int index = 0;
                        int pos = x;
                        for (int i = 0; i < ny; i++){
                            for (int l = 0; l < nz; l++){
                                auxPixels = (double[])p[0];
                                auxPixels[index++] = ((double[])stack[l])[pos];
                            }
                            pos = pos + nx;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(x, 0, 0, nx, ny, nz);
                        return;
                    }
                    aux1D.setDirection(X);
                    aux1D.get(z, y, b);
                    return;
                }
                break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    // 2D gets
    public void get(int x, int y, double b[][]){
        // Two dimensional box read in slice 0, with b indexed b[x][y] and corner (x, y). It uses
        // the same corner check, far-corner probe and boundary rules as the three dimensional box
        // read, without a z axis.
        double k = 0;
        int wx = b.length;
        int wy = b[0].length;
        if (fast){
            int index = y * nx + x;
            int step = nx - wx;
            for (int j = 0; j < wy; j++){
                for (int k2 = 0; k2 < wx; k2++){
                    b[k2][j] = ((double[])stack[0])[index++];
                }
                index = index + step;
            }
        }else{
            // The corner must lie inside. Only slice 0 is used, so there is no null slot to catch.
            try{
                if (x < 0){
                    k = ((double [])stack[-1])[0];
                }
                if (x >= nx){
                    k = ((double [])stack[-1])[0];
                }
                k = ((double [])stack[0])[x + y * nx];
            }catch(ArrayIndexOutOfBoundsException e){
                MessageOutofBounds(x, y, 0, nx, ny, nz);
                return;
            }
            try{
                if (x + wx >= nx){
                    k = ((double [])stack[-1])[0];
                }
                k = ((double [])stack[0])[x + wx - 1 + (y + wy - 1) * nx];
                int index = y * nx + x;
                int step = nx - wx;
                for (int j = 0; j < wy; j++){
                    for (int i = 0; i < wx; i++){
                        b[i][j] = ((double[])stack[0])[index++];
                    }
                    index = index + step;
                }
            }catch(ArrayIndexOutOfBoundsException e){
                // boundary
                int indexX[] = new int[wx];
                int indexY[] = new int[wy];
                int indexSizeX = 0;
                int indexSizeY = 0;
                int distance = 0;
                switch(boundaryCondition){
                    case MIRROR:
                        int limitX = 0;
                        int limitY = 0;
                        if (nx <= 1)
                            limitX = 1;
                        else
                            limitX = 2 * nx - 2;
                        if (ny <= 1)
                            limitY = 1;
                        else
                            limitY = 2 * ny - 2;
                        for (int i = 0; i < wx; i++){
                            distance = x + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY -  distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexY[i] = distance;
                        }
                        break;
                    case PERIODIC:
                        limitX = nx;
                        limitY = ny;
                        for (int i = 0; i < wx; i++){
                            distance = x + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                           indexY[i] = distance;
                        }
                        break;
                    // Fills with the constant, trims the widths to the data and copies the inside
                    // part: with nx = 6, x = 4 and wx = 4, columns 4 and 5 are copied.
                    case CONSTANT:
                        for (int j = 0; j < wy; j++){
                            for (int i = 0; i < wx; i++){
                                b[i][j] = boundaryConstant;
                            }
                        }
                        if (x + wx > nx) wx = nx - x;
                        if (y + wy > ny) wy = ny - y;
                        int index = x + y * nx;
                        int step = nx - wx;
                        for (int j = 0; j < wy; j++){
                            for (int i = 0; i < wx; i++){
                                b[i][j] = ((double [])stack[0])[index++];
                            }
                            index = index + step;
                        }
                        return;
                    default:
                        throw new ArrayStoreException("Unexpected boundary condition");
                }
                // Reads each b[i][j] from row indexY[j] and column indexX[i] of slice 0.
                for (int j = 0; j < wy; j++){
                    int index1 = indexY[j] * nx;
                    for (int i = 0; i < wx; i++){
                        int index2 = index1 + indexX[i];
                        b[i][j] = ((double[])stack[0])[index2];
                    }
                }
            }
        }
    }

    // 1D gets
    public void get(int x, int y, double b[]){
        // Reads a line of two dimensional data into b along dir: X reads row y from column x, and
        // Y reads column x from row y. Each direction accepts a start before the first element,
        // which is filled by the boundary rule, but rejects a start past the last one.
        int ax = 0;
        int ay = 0;
        double k = 0;
        switch(dir){
            case X:
                int wx = b.length;
                if (fast){
                    int index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[0])[index++];
                    }
                    return;
                }
                // Rejects an x at or past nx and, by reading the start of row y, any y outside the
                // data. A negative x passes on to the boundary handling.
                try{       //1rst check
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[0])[y * nx];
                }catch(ArrayIndexOutOfBoundsException e){
                    MessageOutofBounds(x, y, 0, nx, ny, nz);
                    return;
                }
                try{       //2nd check
                    // Negative starts, and lines reaching the last column or beyond, go to the
                    // boundary path; this includes lines that fit exactly.
                    if (x < 0){
                        k = ((double [])stack[-1])[0];
                    }
                    if (x + wx >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    int index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[0])[index++];
                    }
                }catch(ArrayIndexOutOfBoundsException e){
                    int indexX[] = new int[wx];
                    int indexSizeX = 0;
                    switch(boundaryCondition){
                        case MIRROR:
                            int limitX = 0, distance = 0;
                            if (nx <= 1)
                                limitX = 1;
                            else
                                limitX = 2 * nx - 2;
                            for (int i = 0; i < wx; i++){
                                distance = x + i;
                                while(distance < 0)
                                    distance = distance + limitX;
                                while(distance >= nx){
                                    distance = limitX - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexX[i] = distance;
                            }
                            break;
                        case PERIODIC:
                            limitX = nx;
                            for (int i = 0; i < wx; i++){
                                distance = x + i;
                                while(distance < 0)
                                    distance = distance + limitX;
                                while(distance >= nx){
                                    distance = limitX - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexX[i] = distance;
                            }
                            break;
                        case CONSTANT:
                            // Fills b with the constant, then copies only the columns inside the
                            // data. With nx = 5, x = -2 and wx = 4, b[0] and b[1] keep the
                            // constant and b[2], b[3] get columns 0 and 1.
                            for (int i = 0; i < wx; i++){
                                b[i] = boundaryConstant;
                            }
                            for (int j = Math.max(0, -x); j < wx && x + j < nx; j++){
                                b[j] = ((double[])stack[0])[y * nx + x + j];
                            }
                            return;
                        default:
                            throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    // indexX holds absolute columns, added to the start of row y.
                    int index1 = y * nx;
                    for (int j = 0; j < wx; j++){
                        int index2 = index1 + indexX[j];
                        b[j] = ((double[])stack[0])[index2];
                    }
                }
                break;
            case Y:
                int wy = b.length;
                if (fast){
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        b[j] = ((double[])stack[0])[index];
                        index = index + nx;
                    }
                    return;
                }
                // not fast access
                try{    //1rst check
                    // Rejects an x outside the row and a y at or past ny. A negative y passes on
                    // to the boundary handling.
                    if (x < 0){
                        k = ((double [])stack[-1])[0];
                    }
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    if (y >= ny){
                        k = ((double [])stack[-1])[0];
                    }
            }catch(ArrayIndexOutOfBoundsException e){
                    MessageOutofBounds(x, y, 0, nx, ny, nz);
                    return;
            }
            try{    //2nd check
                    // Reading the last element of the column throws when the line runs past the
                    // last row. A negative y makes the loop's first index negative, which throws
                    // too.
                    k = ((double [])stack[0])[x + (y + wy - 1) * nx];
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        b[j] = ((double[])stack[0])[index];
                        index = index + nx;
                    }
                }catch(ArrayIndexOutOfBoundsException e){
                    int indexY[] = new int[wy];
                    int indexSizeY = 0;
                    switch(boundaryCondition){
                        case MIRROR:
                            int limitY = 0, distance = 0;
                            if (ny <= 1)
                                limitY = 1;
                            else
                                limitY = 2 * ny - 2;
                            for (int i = 0; i < wy; i++){
                                distance = y + i;
                                while(distance < 0)
                                    distance = distance + limitY;
                                while(distance >= ny){
                                    distance = limitY - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexY[i] = distance;
                            }
                            break;
                        case PERIODIC:
                            limitY = ny;
                            for (int i = 0; i < wy; i++){
                                distance = y + i;
                                while(distance < 0)
                                    distance = distance + limitY;
                                while(distance >= ny){
                                    distance = limitY - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexY[i] = distance;
                            }
                            break;
                        case CONSTANT:
                            for (int i = 0; i < wy; i++){
                                b[i] = boundaryConstant;
                            }
                            // Copies only the rows inside the data, the same way as the row case.
                            for (int j = Math.max(0, -y); j < wy && y + j < ny; j++){
                                b[j] = ((double[])stack[0])[(y + j) * nx + x];
                            }
                            return;
                        default:
                            throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    // Reads column x at each mapped row.
                    for (int j = 0; j < wy; j++){
                        int index1 = indexY[j] * nx + x;
                        b[j] = ((double[])stack[0])[index1];
                    }
                }
                 break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Reads b.length values of row 0 starting at x. On the checked path x must be in 0 to nx - 1,
     * and values past the end follow the boundary rule.
     */
    public void get(int x, double b[]){
        double k = 0;
        int wx = b.length;
        if (fast){
            int index = x;
            for (int j = 0; j < wx; j++){
                b[j] = ((double[])stack[0])[index++];
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, 0, 0, nx, ny, nz);
            return;
        }
        try{
            // A line ending on the last element also takes the boundary path, where the mapping
            // leaves its positions unchanged.
            if (x + wx >= nx){
                k = ((double [])stack[-1])[0];
            }
            int index = x;
            for (int i = 0; i < wx; i++){
                b[i] = ((double[])stack[0])[index++];
            }
        }catch(ArrayIndexOutOfBoundsException e){
            int indexX[] = new int[wx];
            switch(boundaryCondition){
                case MIRROR:
                    int limitX = 0, distance = 0;
                    if (nx <= 1)
                        limitX = 1;
                    else
                        limitX = 2 * nx - 2;
                    for (int i = 0; i < wx; i++){
                        distance = x + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    break;
                case PERIODIC:
                    limitX = nx;
                    for (int i = 0; i < wx; i++){
                        distance = x + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    break;
                case CONSTANT:
                    for (int i = 0; i < wx; i++){
                        b[i] = boundaryConstant;
                    }
                    // Clips so the copy stops at nx. With nx = 8, x = 6 and wx = 4, b[0] and b[1]
                    // get elements 6 and 7, and b[2], b[3] keep the constant.
                    if (x + wx > nx) wx = nx - x;
                    int index = x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[0])[index++];
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            for (int j = 0; j < wx; j++){
                // indexX holds absolute positions in the row, so it indexes slice 0 directly.
                b[j] = ((double[])stack[0])[indexX[j]];
            }
        }
    }

    /**
     * Writes the box b, indexed b[x][y][z], with its low corner at (x, y, z). On the checked path
     * the corner must be inside the data, or an ArrayStoreException names the axis. The part of
     * the box past the far edges is dropped, not wrapped.
     */
    public void put(int x, int y, int z, double b[][][]){
        double k = 0;
        int wx = b.length;
        int wy = b[0].length;
        int wz = b[0][0].length;
        // Unchecked: each box row is written at position, which moves nx per row and restarts at
        // index for each slice.
        if (fast){
            int index = y * nx + x;
            int iplano = z;
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        ((double[])stack[iplano])[k2 + position] = b[k2][j][i];
                    }
                    position = position + nx;
                }
                iplano++;
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[z])[x + y * nx];
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }catch(java.lang.NullPointerException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }
        // index and iplano are set before the probes, and the probes run before any write. When
        // they fail, the catch starts from a box with nothing written yet.
        int index = y * nx + x;
        int iplano = z;
        try{
           // Uses > here, so a box ending exactly on the last column is written directly.
           if (x + wx > nx){
                k = ((double [])stack[-1])[0];
            }
           // Reading the far corner throws if the box needs rows or slices past the data.
           k = ((double [])stack[z + wz - 1])[x + wx - 1 + (y + wy - 1) * nx];
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        ((double[])stack[iplano])[k2 + position] = b[k2][j][i];
                    }
                    position = position + nx;
                }
                iplano++;
            }
        }catch(ArrayIndexOutOfBoundsException e){
            // Trims each width to what fits from the corner: with nx = 10, x = 8 and wx = 4, only
            // b[0] and b[1] are written along x.
            if (x + wx > nx)
                wx = nx - x;
            if (y + wy > ny)
                wy = ny - y;
            if (z + wz > nz)
                wz = nz - z;
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        ((double[])stack[iplano])[k2 + position] = b[k2][j][i];
                    }
                    position = position + nx;
                }
                iplano++;
            }
        }catch(java.lang.NullPointerException e){
            // A null slot at the far slice is clipped the same way as an index past the stack
            // array.
            if (x + wx > nx)
                wx = nx - x;
            if (y + wy > ny)
                wy = ny - y;
            if (z + wz > nz)
                wz = nz - z;
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        ((double[])stack[iplano])[k2 + position] = b[k2][j][i];
                    }
                    position = position + nx;
                }
                iplano++;
            }
        }
        return;
    }

    /**
     * Writes a plane b into three dimensional data along dir, with the same mapping as the plane
     * read: XY to slice z at (x + i, y + j), ZY to slice z + i at (x, y + j), XZ to slice z + j at
     * (x + i, y). The checked path requires the corner inside and clips the far side.
     */
    public void put(int x, int y, int z, double b[][]){
        if (fast){
            int wx = b.length;
            int wy = b[0].length;
            double k = 0;
            switch(dir){
                case XY:
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[i + index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                case ZY:
                    index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[i + z])[index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                case XZ:
                    index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[i + index] = b[i][j];
                        }
                        z++;
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected direction" + dir);
            }
        }
        double k = 0;
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[z])[x + y * nx];
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }catch(java.lang.NullPointerException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }
        int wx = b.length;
        int wy = b[0].length;
        switch(dir){
            case XY:
                try{
                    if (x + wx >  nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[z])[x + wx - 1 + (y + wy - 1) * nx];
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[i + index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException e){
                    // Clips columns and rows to the slice. Nothing has been written yet, because
                    // the probes come first.
                    if (x + wx > nx)    wx = nx - x;
                    if (y + wy > ny)    wy = ny - y;
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[i + index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                }
            // Here b's first index runs over slices. The far probe is slice z + wx - 1 at row y +
            // wy - 1, and the catch clips wx to the slices left and wy to the rows left.
            case ZY:
                try{
                    if (x + wx >  nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[z + wx - 1])[x + (y + wy - 1) * nx];
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[i + z])[index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException | java.lang.NullPointerException e){
                    if (y + wy > ny)   wy = ny - y;
                    if (z + wx > nz)  wx = nz - z;
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[i + z])[index] = b[i][j];
                        }
                        index = index + nx;
                    }
                    return;
                }
            // Here b's second index runs over slices. The probe reads slice z + wy - 1, and the
            // catches clip wy to the slices left and wx to the columns left.
            case XZ:
                try{
                    if (x + wx > nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[z + wy - 1])[x + wx - 1 + y * nx];
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[index + i] = b[i][j];
                        }
                        z++;
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException e){
                    if (x + wx > nx)    wx = nx - x;
                    if (z + wy > nz)    wy = nz - z;
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[index + i] = b[i][j];
                        }
                        z++;
                    }
                    return;
                }catch(java.lang.NullPointerException e){
                    if (x + wx > nx)    wx = nx - x;
                    if (z + wy > nz)    wy = nz - z;
                    int index = y * nx + x;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[z])[index + i] = b[i][j];
                        }
                        z++;
                    }
                    return;
                }
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Writes a line b into three dimensional data along dir X, Y or Z from (x, y, z). On the
     * checked path the start must be inside, and the line is clipped at the far end of its axis.
     */
    public void put(int x, int y, int z, double b[]){
        if (fast){
            int wx = b.length;
            double k = 0;
            switch(dir){
                case X:
                    int index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z])[index++] = b[j];
                    }
                    return;
                case Y:
                    index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z])[index] = b[j];
                        index = index + nx;
                    }
                    return;
                case Z:
                    index = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z++])[index] = b[j];
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected direction" + dir);
            }
        }
        double k = 0;
        int index = y * nx + x;
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[z])[index];
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }catch(java.lang.NullPointerException e){
            MessageOutofBounds(x, y, z, nx, ny, nz);
            return;
        }
        int wx = b.length;
        switch(dir){
            case X:
                try{
                    if (x + wx > nx){
                        k = ((double [])stack[-1])[0];
                    }
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z])[index++] = b[j];
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException e){
                    // Clips the row: with nx = 6, x = 4 and three values, only b[0] and b[1] are
                    // stored.
                    if (x + wx > nx) wx = nx - x;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z])[index++] = b[j];
                    }
                    return;
                }
            case Y:
                try{
                    // Probes the last row the column would reach; if that row is past ny, the
                    // catch shortens the line to the rows left.
                    k = ((double [])stack[z])[x + (y + wx - 1) * nx];
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z])[index] = b[j];
                        index = index + nx;
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException e){
                    if (y + wx > ny) wx = ny - y;
                    index = x + y * nx;
                    for (int i = 0; i < wx; i++){
                        ((double[])stack[z])[index] = b[i];
                        index = index + nx;
                    }
                    return;
                }
            case Z:
                int iplano = z;
                try{
                    // Probes the last slice the line would reach. An index past the stack array
                    // and a null slot lead to the same clipping.
                    k = ((double [])stack[z + wx - 1])[index];
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[iplano++])[index] = b[j];
                    }
                    return;
                }catch(ArrayIndexOutOfBoundsException e){
                    if (z + wx > nz) wx = nz - z;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z++])[index] = b[j];
                    }
                    return;
                }catch(java.lang.NullPointerException e){
                    if (z + wx > nz) wx = nz - z;
                    for (int j = 0; j < wx; j++){
                        ((double[])stack[z++])[index] = b[j];
                    }
                    return;
                }
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Writes a two dimensional box b, indexed b[x][y], at corner (x, y) of slice 0. The checked
     * path needs the corner inside and clips the columns and rows past the far edges.
     */
    public void put(int x, int y, double b[][]){
        double k = 0;
        int wx = b.length;
        int wy = b[0].length;
        if (fast){
            int index = y * nx + x;
            for (int j = 0; j < wy; j++){
                for (int i = 0; i < wx; i++){
                    ((double[])stack[0])[i + index] = b[i][j];
                }
                index = index + nx;
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[0])[x + y * nx];
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, y, 0, nx, ny, nz);
            return;
        }
        int index = y * nx + x;
        try{
            if (x + wx > nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[0])[x + wx - 1 + (y + wy - 1) * nx];
            for (int j = 0; j < wy; j++){
                for (int i = 0; i < wx; i++){
                    ((double[])stack[0])[i + index] = b[i][j];
                }
                index = index + nx;
            }
            return;
        }catch(ArrayIndexOutOfBoundsException e){
            if (x + wx > nx)
                wx = nx - x;
            if (y + wy > ny)
                wy = ny - y;
            index = y * nx + x;
            for (int j = 0; j < wy; j++){
                for (int i = 0; i < wx; i++){
                    ((double[])stack[0])[i + index] = b[i][j];
                }
                index = index + nx;
            }
            return;
        }
    }

    /**
     * Writes a line into two dimensional data along dir X or Y. Both of this method's paths clip
     * at both ends, skipping leading values when the start is negative. With nx = 10, x = -2 and
     * five values, b[2] to b[4] go to columns 0 to 2; with x = 8, b[0] and b[1] go to columns 8
     * and 9.
     */
    public void put(int x, int y, double b[]){
        int ax = 0;
        int ay = 0;
        if (fast){
            int wx = 0;
            switch(dir){
                case X:
                    wx = b.length;
                    int index = y * nx + x;
                    // A negative start skips -x leading values and begins at column 0 of row y.
                    if (x < 0){
                        ax = -x;
                        index = y * nx;
                    }
                    // Cuts wx so the last write lands on column nx - 1; together, the two rules
                    // write b[ax] to b[wx - 1].
                    if (x > nx - wx)
                       wx += nx - (x + wx);
                    for (int j = ax; j < wx; j++){
                        ((double[])stack[0])[index++] = b[j];
                    }
                    return;
                case Y:
                    wx = b.length;
                    index = y * nx + x;
                    if (y < 0){
                        ax = -y;
                        index = x;
                    }
                    if (y > ny - wx)
                       wx += ny - (y + wx);
                    for (int j = ax; j < wx; j++){
                        ((double[])stack[0])[index] = b[j];
                        index = index + nx;
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected direction" + dir);
            }
        }
        // The checked path only adds tests that the line can touch the data: x and y for a row,
        // and x plus a y below ny for a column. A negative start passes.
        double k = 0;
        int index = y * nx + x;
        int wx = 0;
        try{
            switch(dir){
                case X:
                    wx = b.length;
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[0])[y * nx];
                    break;
                case Y:
                    wx = b.length;
                    if (x < 0){
                        k = ((double [])stack[-1])[0];
                    }
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    if (y >= ny){
                        k = ((double [])stack[-1])[0];
                    }
                    break;
            }
        }catch(ArrayIndexOutOfBoundsException e){
            // A column write reports x, and y only past the last row, because y may be
            // negative there.
            if (dir == Y)
                MessageOutofBounds(x, Math.max(y, 0), 0, nx, ny, nz);
            else
                MessageOutofBounds(x, y, 0, nx, ny, nz);
            return;
        }
        switch(dir){
            case X:
                if (x < 0){
                    ax = -x;
                    index = y * nx;
                }
                if (x >  nx - wx)
                   wx += nx - (x + wx);
                for (int j = ax; j < wx; j++){
                    ((double[])stack[0])[index++] = b[j];
                }
                break;
            case Y:
                if (y < 0){
                    ax = -y;
                    index = x;
                }
                // Same clipping down the column: with ny = 4, y = -1 and three values, b[1] and
                // b[2] go to rows 0 and 1.
                if (y > ny - wx)
                   wx = wx + ny - (y + wx);
                for (int j = ax; j < wx; j++){
                    ((double[])stack[0])[index] = b[j];
                    index = index + nx;
                }
                break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

   /**
    * Writes b into a signal from x. The checked path needs x inside and drops values past the end.
    */
   public void put(int x, double b[]){
        double k = 0;
        int wx = b.length;
        if (fast){
            for (int i = 0; i < wx; i++){
                ((double[])stack[0])[x + i] = b[i];
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, 0, 0, nx, ny, nz);
            return;
        }
        wx = b.length;
        try{
            if (x + wx > nx){
                k = ((double [])stack[-1])[0];
            }
            for (int i = 0; i < wx; i++){
                ((double[])stack[0])[x + i] = b[i];
            }
            return;
        }catch(ArrayIndexOutOfBoundsException e){
            // With nx = 8, x = 6 and four values, b[0] and b[1] are written at 6 and 7.
            wx = nx - x;
            for (int i = 0; i < wx; i++){
                ((double[])stack[0])[x++] = b[i];
            }
            return;
        }
    }

    /**
     * Centred counterpart of get(Coordinate, Object), with C as the centre. The array's type and
     * the data's dimension pick the neighbourhood reader; missing coordinates are 0 for one
     * dimensional data, and other types are ignored.
     */
    public void getNeighborhood(Coordinate C, Object b){
        switch(dimension){
            case 0:
                break;
            case 1:
                if (b instanceof double[])
                    getNeighborhood(C.x, (double [])b);
                else if (b instanceof double[][])
                    getNeighborhood(C.x, 0, (double [][])b);
                else if (b instanceof double[][][])
                    getNeighborhood(C.x, 0, 0, (double [][][])b);
                break;
            case 2:
                if (b instanceof double[][])
                    getNeighborhood(C.x, C.y, (double [][])b);
                else if (b instanceof double[][][])
                    getNeighborhood(C.x, C.y, C.z, (double [][][])b);
                else if (b instanceof double[])
                    getNeighborhood(C.x, C.y, (double [])b);
                break;
            case 3:
                if (b instanceof double[][])
                    getNeighborhood(C.x, C.y, C.z, (double [][])b);
                else if (b instanceof double[][][])
                    getNeighborhood(C.x, C.y, C.z, (double [][][])b);
                else if (b instanceof double[])
                    getNeighborhood(C.x, C.y, C.z, (double [])b);
                break;
        }
    }

    /**
     * Fills b, indexed b[x][y][z], with the box centred on (x, y, z). The centre offset is (w - 1)
     * / 2 per axis, so a width of 3 covers x - 1 to x + 1 and a width of 4 covers x - 1 to x + 2,
     * one more on the high side. On the checked path the centre must be inside; cells outside come
     * from the boundary rule.
     */
    public void getNeighborhood(int x, int y, int z, double b[][][]){
        double k = 0;
        int wx = b.length;
        int wy = b[0].length;
        int wz = b[0][0].length;
        int ox = (wx - 1) / 2;
        int oy = (wy - 1) / 2;
        int oz = (wz - 1) / 2;
        // corner of the neighborhood
        int x0 = x - ox;
        int y0 = y - oy;
        int z0 = z - oz;
        // Unchecked: the box starts at the corner (x0, y0, z0), and the caller must keep the whole
        // box inside.
        if (fast){  // fast access
            int index = x0 + nx * y0;
            int step = nx - wx;
            int index_plane = z0;
            for (int i = 0; i < wz; i++){
                int position = index;
                for (int j = 0; j < wy; j++){
                    for (int k2 = 0; k2 < wx; k2++){
                        b[k2][j][i] = ((double[])stack[index_plane])[position++];
                    }
                    position = position + step;
                }
                index_plane++;
            }
            return;
        }
        else{
            // Only the centre is checked here, and a null slot counts as out of range.
            try{   // bounds check of the center
                if (x < 0){
                    k = ((double [])stack[-1])[0];
                }
                if (x >= nx){
                    k = ((double [])stack[-1])[0];
                }
                k = ((double [])stack[z])[x + nx * y];
            }catch(ArrayIndexOutOfBoundsException e){
                MessageOutofBounds(x, y, z, nx, ny, nz);
                return;
            }catch(java.lang.NullPointerException e){
                MessageOutofBounds(x, y, z, nx, ny, nz);
                return;
            }
            try{   // slow access
                // Sends the box to the boundary path when x0 <= 0 or when x0 + wx passes nx; these
                // two tests look at x only.
                if (x <= ox){
                    k = ((double [])stack[-1])[0];
                }
                if (x > nx - wx + ox){
                    k = ((double [])stack[-1])[0];
                }
                // Boxes that leave the data in y or z fail either at this probe or inside the
                // loop, because a row outside gives an index outside the slice and a slice outside
                // gives a bad slot. The catch then rebuilds all of b, so values the loop already
                // stored do no harm.
                k = ((double [])stack[z + oz - 1])[x + ox - 1 + (y + oy - 1) * nx];
                int index = x0 + nx * y0;
                int step = nx - wx;
                int index_plane = z0;
                for (int i = 0; i < wz; i++){
                    int position = index;
                    for (int j = 0; j < wy; j++){
                        for (int k2 = 0; k2 < wx; k2++){
                            b[k2][j][i] = ((double[])stack[index_plane])[position++];
                        }
                        position = position + step;
                    }
                    index_plane++;
                }
            }catch(ArrayIndexOutOfBoundsException | java.lang.NullPointerException e){
                // boundary exception
                int indexX[] = new int[wx];
                int indexY[] = new int[wy];
                int indexZ[] = new int[wz];
                int indexSizeX = 0;
                int indexSizeY = 0;
                int indexSizeZ = 0;
                int distance = 0;
                // Mirror (0), periodic (1) and constant (2) are accepted; any other value throws.
                switch(boundaryCondition){
                    case MIRROR:
                        int limitX = 0, limitY = 0, limitZ = 0;
                        if (nx <= 1)
                            limitX = 1;
                        else
                            limitX = 2 * nx - 2;
                        if (ny <= 1)
                            limitY = 1;
                        else
                            limitY = 2 * ny - 2;
                        if (nz <= 1)
                            limitZ = 1;
                        else
                            limitZ = 2 * nz - 2;
                        // The mapping starts from the box corner x0, not from the centre.
                        for (int i = 0; i < wx; i++){
                            distance = x0 + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y0 + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY -  distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexY[i] = distance;
                        }
                        for (int i = 0; i < wz; i++){
                            distance = z0 + i;
                            while(distance < 0)
                                distance = distance + limitZ;
                            while(distance >= nz){
                                distance = limitZ - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexZ[i] = distance;
                        }
                        break;
                    case PERIODIC:
                        limitX = nx;
                        limitY = ny;
                        limitZ = nz;
                        for (int i = 0; i < wx; i++){
                            distance = x0 + i;
                            while(distance < 0)
                                distance = distance + limitX;
                            while(distance >= nx){
                                distance = limitX - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexX[i] = distance;
                        }
                        for (int i = 0; i < wy; i++){
                            distance = y0 + i;
                            while(distance < 0)
                                distance = distance + limitY;
                            while(distance >= ny){
                                distance = limitY - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexY[i] = distance;
                        }
                        for (int i = 0; i < wz; i++){
                            distance = z0 + i;
                            while(distance < 0)
                                distance = distance + limitZ;
                            while(distance >= nz){
                                distance = limitZ - distance;
                                if (distance < 0)
                                    distance = -distance;
                            }
                            indexZ[i] = distance;
                        }
                        break;
                    // Each cell is tested on its own, so cells outside the data on either side get
                    // the constant. With nx = 5, a width 3 box centred on x = 0 gives the
                    // constant, pixel 0 and pixel 1 along x.
                    case CONSTANT:
                        for (int i = 0; i < wz; i++){
                            for (int j = 0; j < wy; j++){
                                for (int k2 = 0; k2 < wx; k2++){
                                    int xi = x0 + k2, yj = y0 + j, zi = z0 + i;
                                    b[k2][j][i] = (xi < 0 || xi >= nx || yj < 0 || yj >= ny || zi < 0 || zi >= nz)
                                        ? boundaryConstant : ((double[])stack[zi])[xi + yj * nx];
                                }
                            }
                        }
                        return;
                    default:
                        throw new ArrayStoreException("Unexpected boundary condition");
                }
                for (int i = 0; i < wz; i++){
                    for (int j = 0; j < wy; j++){
                        int position = indexY[j] * nx;
                        for (int k2 = 0; k2 < wx; k2++){
                            int index_X = position + indexX[k2];
                            b[k2][j][i] = ((double[])stack[indexZ[i]])[index_X];
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a plane centred on (x, y, z) along dir, with the same orientation as the plane read:
     * XY over x and y in slice z, ZY over z and y at column x, XZ over x and z in row y. Fast
     * paths shift the start by the centre offsets; checked paths copy the plane and take the
     * centred read there.
     */
    public void getNeighborhood(int x, int y, int z, double b[][]){
        int wx = b.length;
        int wy = b[0].length;
        double k = 0;
        Data aux2D = null;
        double [] auxPixels = null;
        switch(dir){
            case XY:
                if (fast){
                    wx = b.length;
                    wy = b[0].length;
                    int ox = (wx - 1) / 2;
                    int oy = (wy - 1) / 2;
                    int position = (y - oy) * nx + x - ox;
                    int step = nx - wx;
                    for (int j = 0; j < wy; j++){
                        for (int k2 = 0; k2 < wx; k2++){
                            b[k2][j] = ((double[])stack[z])[position++];
                        }
                        position = position + step;
                    }
                }else{
                    aux2D = new DoubleData(nx, ny);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux2D.getReferencePixels();
                    try{
                        int position = 0;
                        int len = nx * ny;
                        for (int i = 0; i < len; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[position] = ((double[])stack[z])[position];
                            position++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    aux2D.getNeighborhood(x, y, b);
                    return;
                }
                break;
            case ZY:
                // Moves the start slice back by ox and the start row back by oy, then takes
                // b[i][j] from the shifted slice z + i at column x and row y - oy + j.
                if (fast){
                    wx = b.length;
                    wy = b[0].length;
                    int ox = (wx - 1) / 2;
                    int oy = (wy - 1) / 2;
                    z = z - ox;
                    int position = (y-oy) * nx + x;
                    for (int j = 0; j < wy; j++){
                        int position_plane = z;
                        for (int i = 0; i < wx; i++){
                            b[i][j] = ((double[])stack[position_plane++])[position];
                        }
                        position = position + nx;
                    }
                } else {
                    aux2D = new DoubleData(nz, ny);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux2D.getReferencePixels();
                    try{// rectangle but not cube inside image
                        int position = x;
                        int indexAux = 0;
                        for (int i = 0; i < ny; i++){
                            for (int l = 0; l < nz; l++){
                                auxPixels = (double[])p[0];
                                auxPixels[indexAux++] = ((double[])stack[l])[position];
                            }
                            position = position + nx;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(x, 0, 0, nx, ny, nz);
                        return;
                    }
                    // The copy's first coordinate is z, so the centre becomes (z, y).
                    aux2D.getNeighborhood(z, y, b);
                    return;
                }
                break;
            case XZ:
                if (fast){
                    wx = b.length;
                    wy = b[0].length;
                    int ox = (wx - 1) / 2;
                    int oy = (wy - 1) / 2;
                    // Here ox shifts x and oy shifts z, because b's second index runs over slices.
                    x = x - ox;
                    z = z - oy;
                    int position = y * nx + x;
                    int position_plane = z;
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            b[i][j] = ((double[])stack[position_plane])[i + position];
                        }
                        position_plane++;
                    }
                }else{
                    aux2D = new DoubleData(nx, nz);
                    aux2D.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux2D.getReferencePixels();
                    try{// rectangle but not cube
                        int position = y * nx;
                        int indexAux = 0;
                        for (int j = 0; j < nz; j++){
                            for (int i = 0; i < nx; i++){
                                auxPixels = (double[])p[0];
                                auxPixels[indexAux++] = ((double[])stack[j])[i + position];
                            }
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, y, 0, nx, ny, nz);
                        return;
                    }
                    // The centre is (x, z) in the copied plane.
                    aux2D.getNeighborhood(x, z, b);
                    return;
                }
                break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Reads a line centred on (x, y, z) along X, Y or Z; a width w covers offsets -(w - 1) / 2 up
     * to w - 1 - (w - 1) / 2. The checked path copies the plane holding the line and uses the two
     * dimensional centred line read.
     */
    public void getNeighborhood(int x, int y, int z, double b[]){
        int ax = 0;
        int ay = 0;
        double k = 0;
        int wx = b.length;
        int wy = 0;
        int wz = 0;
        Data aux = null;
        double [] auxPixels = null;
        switch(dir){
            case X:
                if (fast){
                    wx = b.length;
                    int ox = (wx - 1) / 2;
                    x = x - ox;
                    int position = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[z])[position++];
                    }
                }else{
                    aux = new DoubleData(nx, ny);
                    aux.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux.getReferencePixels();
                    try{
                        int position = 0;
                        int len = nx * ny;
                        for (int i = 0; i < len; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[position] = ((double[])stack[z])[position];
                            position++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    aux.setDirection(X);
                    aux.getNeighborhood(x, y, b);
                    return;
                }
                break;
            case Y:
                if (fast){
                    wx = b.length;
                    int ox = (wx - 1) / 2;
                    y = y - ox;
                    int position = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[z])[position];
                        position = position + nx;
                    }
                }else{
                    aux = new DoubleData(nx, ny);
                    aux.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux.getReferencePixels();
                    try{
                        int position = 0;
                        int len = nx * ny;
                        for (int i = 0; i < len; i++){
                            auxPixels = (double[])p[0];
                            auxPixels[position] = ((double[])stack[z])[position];
                            position++;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }catch(java.lang.NullPointerException e){
                        MessageOutofBounds(0, 0, z, nx, ny, nz);
                        return;
                    }
                    aux.setDirection(Y);
                    aux.getNeighborhood(x, y, b);
                    return;
                }
                break;
            case Z:
                if (fast){
                    wx = b.length;
                    int ox = (wx - 1) / 2;
                    int index = z - ox;
                    int position = y * nx + x;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[index++])[position];
                    }
                }else{
                    aux = new DoubleData(nz, ny);
                    aux.setBoundaryCondition(boundaryCondition, 0);
                    Object [] p = aux.getReferencePixels();
                    try{// rectangle but not cube
                        int index = 0;
                        int position = x;
                        for (int i = 0; i < ny; i++){
                            for (int l = 0; l < nz; l++){
                                auxPixels = (double[])p[0];
                                auxPixels[index++] = ((double[])stack[l])[position];
                            }
                            position = position + nx;
                        }
                    }catch(ArrayIndexOutOfBoundsException e){
                        MessageOutofBounds(x, 0, 0, nx, ny, nz);
                        return;
                    }
                    // Row y of the nz by ny copy runs along z, so direction X at centre (z, y)
                    // reads through the slices.
                    aux.setDirection(X);
                    aux.getNeighborhood(z, y, b);
                    return;
                }
                break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Two dimensional centred box read in slice 0, with b indexed b[x][y]. On the checked path the
     * centre must be inside, and cells outside come from the boundary rule.
     */
    public void getNeighborhood(int x, int y, double b[][]){
        int wx = b.length;
        int wy = b[0].length;
        int ox = (wx - 1) / 2;
        int oy = (wy - 1) / 2;
        // corner of the neighborhood
        int x0 = x - ox;
        int y0 = y - oy;
        double k = 0;
        // Unchecked: the box starts at (x0, y0), and the caller must keep it inside.
        if (fast){
            int position = y0 * nx + x0;
            int step = nx - wx;
            for (int j = 0; j < wy; j++){
                for (int k2 = 0; k2 < wx; k2++){
                    b[k2][j] = ((double[])stack[0])[position++];
                }
                position = position + step;
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
            k = ((double [])stack[0])[x + y * nx];
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, y, 0, nx, ny, nz);
            return;
        }
        try{
            // Switches to the boundary path when the box starts at or before column 0 or ends past
            // column nx - 1.
            if (x <= ox){
                k = ((double [])stack[-1])[0];
            }
            if (x > nx - wx + ox){
                k = ((double [])stack[-1])[0];
            }
            // Rows outside the data throw at this probe or inside the loop, through indexes
            // outside the slice.
            k = ((double [])stack[0])[x + ox - 1 + (y + oy - 1) * nx];
            int position = y0 * nx + x0;
            int step = nx - wx;
            for (int j = 0; j < wy; j++){
                for (int i = 0; i < wx; i++){
                    b[i][j] = ((double[])stack[0])[position++];
                }
                position = position + step;
            }
        }catch(ArrayIndexOutOfBoundsException e){
            // boundary
            int indexX[] = new int[wx];
            int indexY[] = new int[wy];
            int indexSizeX = 0;
            int indexSizeY = 0;
            int distance = 0;
            switch(boundaryCondition){
                case MIRROR:
                    int limitX = 0;
                    int limitY = 0;
                    if (nx <= 1)
                        limitX = 1;
                    else
                        limitX = 2 * nx - 2;
                    if (ny <= 1)
                        limitY = 1;
                    else
                        limitY = 2 * ny - 2;
                    // The tables start from the corner x0, y0.
                    for (int i = 0; i < wx; i++){
                        distance = x0 + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    for (int i = 0; i < wy; i++){
                        distance = y0 + i;
                        while(distance < 0)
                            distance = distance + limitY;
                        while(distance >= ny){
                            distance = limitY -  distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexY[i] = distance;
                    }
                    break;
                case PERIODIC:
                    limitX = nx;
                    limitY = ny;
                    for (int i = 0; i < wx; i++){
                        distance = x0 + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    for (int i = 0; i < wy; i++){
                        distance = y0 + i;
                        while(distance < 0)
                            distance = distance + limitY;
                        while(distance >= ny){
                            distance = limitY - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                       indexY[i] = distance;
                    }
                    break;
                case CONSTANT:
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            b[i][j] = boundaryConstant;
                        }
                    }
                    // Only the part of the block inside the data is read; the rest keeps the
                    // constant.
                    for (int j = Math.max(0, -y0); j < wy && y0 + j < ny; j++){
                        for (int i = Math.max(0, -x0); i < wx && x0 + i < nx; i++){
                            b[i][j] = ((double[])stack[0])[x0 + i + (y0 + j) * nx];
                        }
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            for (int j = 0; j < wy; j++){
                int index1 = indexY[j] * nx;
                for (int i = 0; i < wx; i++){
                    int index2 = index1 + indexX[i];
                    b[i][j] = ((double[])stack[0])[index2];
                }
            }
        }
    }

    /**
     * Centred line read in two dimensional data along dir X or Y. For X, x must be below nx and y
     * inside, while a negative x is allowed; for Y, only x is checked.
     */
    public void getNeighborhood(int x, int y, double b[]){
        int ax = 0;
        int ay = 0;
        double k = 0;
        switch(dir){
            case X:
                int wx = b.length;
                int ox = (wx - 1) / 2;
                int x0 = x - ox;
                if (fast){
                    int index = y * nx + x0;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[0])[index++];
                    }
                    return;
                }
                // An x at or past nx throws; y is checked through the start of its row.
                try{       //1rst check
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                    k = ((double [])stack[0])[y * nx];
                }catch(ArrayIndexOutOfBoundsException e){
                    MessageOutofBounds(x, y, 0, nx, ny, nz);
                    return;
                }
                try{       //2nd check
                    // Boundary path when the line starts at or before column 0 or ends past the
                    // last column.
                    if (x <= ox){
                        k = ((double [])stack[-1])[0];
                    }
                    if (x > nx - wx + ox){
                        k = ((double [])stack[-1])[0];
                    }
                    int index = y * nx + x0;
                    for (int j = 0; j < wx; j++){
                        b[j] = ((double[])stack[0])[index++];
                    }
                }catch(ArrayIndexOutOfBoundsException e){
                    int indexX[] = new int[wx];
                    int indexSizeX = 0;
                    switch(boundaryCondition){
                        case MIRROR:
                            int limitX = 0, distance = 0;
                            if (nx <= 1)
                                limitX = 1;
                            else
                                limitX = 2 * nx - 2;
                            for (int i = 0; i < wx; i++){
                                distance = x0 + i;
                                while(distance < 0)
                                    distance = distance + limitX;
                                while(distance >= nx){
                                    distance = limitX - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexX[i] = distance;
                            }
                            break;
                        case PERIODIC:
                            limitX = nx;
                            for (int i = 0; i < wx; i++){
                                distance = x0 + i;
                                while(distance < 0)
                                    distance = distance + limitX;
                                while(distance >= nx){
                                    distance = limitX - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexX[i] = distance;
                            }
                            break;
                        // Constant outside, data inside: with nx = 5, a width 5 line centred on x
                        // = 0 gives the constant twice, then pixels 0, 1 and 2.
                        case CONSTANT:
                            for (int i = 0; i < wx; i++){
                                b[i] = boundaryConstant;
                            }
                            for (int j = Math.max(0, -x0); j < wx && x0 + j < nx; j++){
                                b[j] = ((double[])stack[0])[y * nx + x0 + j];
                            }
                            return;
                        default:
                            throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    int index1 = y * nx;
                    for (int j = 0; j < wx; j++){
                        int index2 = index1 + indexX[j];
                        b[j] = ((double[])stack[0])[index2];
                    }
                }
                break;
            case Y:
                int wy = b.length;
                int oy = (wy - 1) / 2;
                int y0 = y - oy;
                if (fast){
                    int index = y0 * nx + x;
                    for (int j = 0; j < wy; j++){
                        b[j] = ((double[])stack[0])[index];
                        index = index + nx;
                    }
                    return;
                }
                // Only x is checked. y is left to the boundary handling, so even a centre row
                // outside the data is filled wholly by the rule.
                try{    //1rst check
                    if (x < 0){
                        k = ((double [])stack[-1])[0];
                    }
                    if (x >= nx){
                        k = ((double [])stack[-1])[0];
                    }
                }catch(ArrayIndexOutOfBoundsException e){
                    MessageOutofBounds(x, 0, 0, nx, ny, nz);
                    return;
                }
                try{    //2nd check
                    // Throws when the line passes the last row; a start above row 0 makes the
                    // loop's first index negative, which throws too.
                    k = ((double [])stack[0])[x + (y + oy - 1) * nx];
                    int index = y0 * nx + x;
                    for (int j = 0; j < wy; j++){
                        b[j] = ((double[])stack[0])[index];
                        index = index + nx;
                    }
                }catch(ArrayIndexOutOfBoundsException e){
                    int indexY[] = new int[wy];
                    int indexSizeY = 0;
                    switch(boundaryCondition){
                        case MIRROR:
                            int limitY = 0, distance = 0;
                            if (ny <= 1)
                                limitY = 1;
                            else
                                limitY = 2 * ny - 2;
                            for (int i = 0; i < wy; i++){
                                distance = y0 + i;
                                while(distance < 0)
                                    distance = distance + limitY;
                                while(distance >= ny){
                                    distance = limitY - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexY[i] = distance;
                            }
                            break;
                        case PERIODIC:
                            limitY = ny;
                            for (int i = 0; i < wy; i++){
                                distance = y0 + i;
                                while(distance < 0)
                                    distance = distance + limitY;
                                while(distance >= ny){
                                    distance = limitY - distance;
                                    if (distance < 0)
                                        distance = -distance;
                                }
                                indexY[i] = distance;
                            }
                            break;
                        case CONSTANT:
                            for (int i = 0; i < wy; i++){
                                b[i] = boundaryConstant;
                            }
                            for (int j = Math.max(0, -y0); j < wy && y0 + j < ny; j++){
                                b[j] = ((double[])stack[0])[(y0 + j) * nx + x];
                            }
                            return;
                        default:
                            throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    for (int j = 0; j < wy; j++){
                        int index1 = indexY[j] * nx + x;
                        b[j] = ((double[])stack[0])[index1];
                    }
                }
                 break;
            default:
                throw new ArrayStoreException("Unexpected direction" + dir);
        }
    }

    /**
     * Centred read on a signal. On the checked path x must be in 0 to nx - 1; positions from x0 =
     * x - (w - 1) / 2 onward are read, with the boundary rule beyond either end.
     */
    public void getNeighborhood(int x, double b[]){
        double k = 0;
        int wx = b.length;
        int ox = (wx - 1) / 2;
        int x0 = x - ox;
        if (fast){
            int index = x0;
            for (int j = 0; j < wx; j++){
                b[j] = ((double[])stack[0])[index++];
            }
            return;
        }
        try{
            if (x < 0){
                k = ((double [])stack[-1])[0];
            }
            if (x >= nx){
                k = ((double [])stack[-1])[0];
            }
        }catch(ArrayIndexOutOfBoundsException e){
            MessageOutofBounds(x, 0, 0, nx, ny, nz);
            return;
        }
        try{
            if (x <= ox){
                k = ((double [])stack[-1])[0];
            }
            if (x > nx - wx + ox){
                k = ((double [])stack[-1])[0];
            }
            int index = x0;
            for (int i = 0; i < wx; i++){
                b[i] = ((double[])stack[0])[index++];
            }
        }catch(ArrayIndexOutOfBoundsException e){
            int indexX[] = new int[wx];
            switch(boundaryCondition){
                case MIRROR:
                    int limitX = 0, distance = 0;
                    if (nx <= 1)
                        limitX = 1;
                    else
                        limitX = 2 * nx - 2;
                    for (int i = 0; i < wx; i++){
                        distance = x0 + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    break;
                case PERIODIC:
                    limitX = nx;
                    for (int i = 0; i < wx; i++){
                        distance = x0 + i;
                        while(distance < 0)
                            distance = distance + limitX;
                        while(distance >= nx){
                            distance = limitX - distance;
                            if (distance < 0)
                                distance = -distance;
                        }
                        indexX[i] = distance;
                    }
                    break;
                case CONSTANT:
                    for (int i = 0; i < wx; i++){
                        b[i] = boundaryConstant;
                    }
                    // Copies the in-range part only: with nx = 4, a width 3 line centred on x = 3
                    // gives pixels 2 and 3, then the constant.
                    for (int j = Math.max(0, -x0); j < wx && x0 + j < nx; j++){
                        b[j] = ((double[])stack[0])[x0 + j];
                    }
                    return;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            for (int j = 0; j < wx; j++){
                b[j] = ((double[])stack[0])[indexX[j]];
            }
        }
    }

    /**
     * Reads into another Data b from corner C, choosing by b's dimension and this one's. A one
     * dimensional b is a line along dir, a two dimensional b in a volume is a plane along dir, and
     * a three dimensional b is always read as a box. An extended b is refused with
     * IndexOutOfBoundsException.
     */
    public void get(Coordinate C, Data b){
        if (!b.isExtended()){
            dir = dir;
            switch(b.getDimension()){
                case 1:   //1D
                    switch(dimension){
                        case 1:    // 1D
                           get(C.x, b);
                           break;
                        case 2:    // 2D
                            get(C.x, C.y, b, dir);
                            break;
                        case 3:   // 3D
                           get(C.x, C.y, C.z, b, dir);
                           break;
                    }
                    break;
                case 2:    //2D
                    switch(dimension){
                        case 1:    // 1D
                            get(C.x, 0, b);
                            break;
                        case 2:    // 2D
                            get(C.x, C.y, b);
                            break;
                        case 3:   // 3D
                            get(C.x, C.y, C.z, b, dir);
                           break;
                    }
                    break;
                // A three dimensional b is read as a box from C, whatever this data's dimension.
                case 3:   //3D
                    switch(dimension){
                        case 1:    // 1D
                            get(C.x, C.y, C.z, b);
                            break;
                        case 2:    // 2D
                            get(C.x, C.y, C.z, b);
                            break;
                        case 3:   // 3D
                            get(C.x, C.y, C.z, b);
                            break;
                    }
                    break;
            }
        }
        else{
            throw new IndexOutOfBoundsException("Extended image");
        }
    }

    public void put(Coordinate C, Data img){
        if (!img.isExtended()){
            dir = dir;
            switch(img.getDimension()){
                case 1:   //1D
                    switch(dimension){
                        case 1:    // 1D
                           put(C.x, img);
                           break;
                        case 2:    // 2D
                            put(C.x, C.y, img, dir);
                            break;
                        case 3:   // 3D
                           put(C.x, C.y, C.z, img, dir);
                           break;
                    }
                    break;
                case 2:    //2D
                    switch(dimension){
                        case 1:    // 1D
                            put(C.x, 0, img);
                            break;
                        case 2:    // 2D
                            put(C.x, C.y, img);
                            break;
                        case 3:   // 3D
                            put(C.x, C.y, C.z, img, dir);
                           break;
                    }
                    break;
                case 3:   //3D
                    switch(dimension){
                        case 1:    // 1D
                            put(C.x, C.y, C.z, img);
                            break;
                        case 2:    // 2D
                            put(C.x, C.y, C.z, img);
                            break;
                        case 3:   // 3D
                            put(C.x, C.y, C.z, img);
                            break;
                    }
                    break;
            }
        }
        else{
            throw new IndexOutOfBoundsException("Extended image");
        }
    }

    /**
     * Copies through a temporary box sized from b, then writes it into b at its origin.
     */
    public void get(int x, int y, int z, Data b){
        double[][][] aux = new double[b.getXSize()][b.getYSize()][b.getZSize()];
        get(x, y, z, aux);
        b.put(0, 0, 0, aux);
    }

    /**
     * Stores dir in the field, so it stays the direction for later calls. A three dimensional b
     * needs XYZ; with any other direction it matches no branch and b is left as it was.
     */
    public void get(int x, int y, int z, Data b, int dir){
        this.dir = dir;
        if (b.getDimension() == 3 && dir == XYZ){
            double[][][] auxPixels = new double[b.getXSize()][b.getYSize()][b.getZSize()];
            get(x, y, z, auxPixels);
            b.put(0, 0, 0, auxPixels);
        }else if (b.getDimension() == 1){
            double[] auxPixels = new double[b.getXSize()];
            get(x, y, z, auxPixels);
            b.put(0, auxPixels);
        }else if (b.getDimension() == 2){
            double[][] auxPixels = new double[b.getXSize()][b.getYSize()];
            this.dir = dir;
            get(x, y, z, auxPixels);
            b.put(0, 0, auxPixels);
        }
    }

    /**
     * Also stores dir. A two dimensional b needs XY, a one dimensional b is read along dir, and
     * anything else throws IndexOutOfBoundsException.
     */
    public void get(int x, int y, Data b, int dir){
        this.dir = dir;
        if (b.getDimension() == 2 && dir == XY){
            double[][] auxPixels = new double[b.getXSize()][b.getYSize()];
            get(x, y, auxPixels);
            b.put(0, 0, auxPixels);
        }else if (b.getDimension() == 1){
            double[] auxPixels = new double[b.getXSize()];
            get(x, y, auxPixels);
            b.put(0, auxPixels);
        }else{
           throw new IndexOutOfBoundsException("Bad dimension");
        }
    }

    public void get(int x, int y, Data b){
        double[][] aux = new double[b.getXSize()][b.getYSize()];
        get(x, y, aux);
        b.put(0, 0, aux);
    }

    public void get(int x, Data b){
        double[] aux = new double[b.getXSize()];
        get(x, aux);
        b.put(0, aux);
    }

    /**
     * Copies b into a box array with b's own get, then writes it at (x, y, z) with clipping; an
     * extended b is refused.
     */
    public void put(int x, int y, int z, Data b){
        if (!b.isExtended()){
            double[][][] aux = new double[b.getWidth()][b.getHeight()][b.getZSize()];
            b.get(0, 0, 0, aux);
            put(x, y, z, aux);
        }else{
            throw new IndexOutOfBoundsException("Extended input image");
        }
    }

    /**
     * Keeps dir for later calls, like the direction-taking get. A three dimensional b needs XYZ,
     * and any combination outside the branches writes nothing.
     */
    public void put(int x, int y, int z, Data b, int dir){
        this.dir = dir;
        if (!b.isExtended()){
            if (b.getDimension() == 3 && dir == XYZ){
                double[][][] auxPixels = new double[b.getWidth()][b.getHeight()][b.getZSize()];
                b.get(0, 0, 0, auxPixels);
                put(x, y, z,auxPixels);
            }else if (b.getDimension() == 2){
                double[][] auxPixels = new double[b.getWidth()][b.getHeight()];
                b.get(0, 0, auxPixels);
                put(x, y, z,auxPixels);
            }else if (b.getDimension() == 1){
                double[] auxPixels = new double[b.getWidth()];
                b.get(0, auxPixels);
                put(x, y, z,auxPixels);
            }
        }else{
            throw new IndexOutOfBoundsException("Extended input image");
        }
    }

    /**
     * Only a two dimensional, non-extended b is accepted; it is copied out and then written as a
     * box at (x, y).
     */
    public void put(int x, int y, Data b){
        if (!b.isExtended()){
            if (b.getDimension() == 2){
                double[][] aux = new double[b.getWidth()][b.getHeight()];
                b.get(0, 0, aux);
                put(x, y, aux);
            }else{
                throw new IndexOutOfBoundsException("Bad dimension");
            }
        }else{
            throw new IndexOutOfBoundsException("Extended input image");
        }
    }

    /**
     * Keeps dir for later calls. A two dimensional b needs XY, and a one dimensional b is written
     * along dir.
     */
    public void put(int x, int y, Data b, int dir){
        this.dir = dir;
        if (!b.isExtended()){
            if (b.getDimension() == 2 && dir == XY){
                double[][] aux = new double[b.getWidth()][b.getHeight()];
                b.get(0, 0, aux);
                put(x, y, aux);
            }else if (b.getDimension() == 1){
                double[] aux = new double[b.getWidth()];
                b.get(0, aux);
                put(x, y,  aux);
            }else{
                    throw new IndexOutOfBoundsException("Bad dimension");
            }
        }else{
            throw new IndexOutOfBoundsException("Extended input image");
        }
    }

    /**
     * Only a one dimensional, non-extended b is accepted; it is written from x with clipping.
     */
    public void put(int x, Data b){
        if (!b.isExtended()){
            if (b.getDimension() == 1){
                double[] aux = new double[b.getWidth()];
                b.get(0, aux);
                put(x, aux);
            }else{
                throw new IndexOutOfBoundsException("Bad dimension");
            }
        }else{
            throw new IndexOutOfBoundsException("Extended input image");
        }
    }

    /**
     * Uses the current boundary rule with constant 0.
     */
    public Data extendBorder(int border){
        return extendBorder(boundaryCondition, border, 0);
    }

    public Data extendBorder(int boundary, int border){
        return extendBorder(boundary, border, 0);
    }

    /**
     * Builds a DoubleDataExtended larger by border on each side of each used axis. For MIRROR and
     * PERIODIC it reads one centred neighbourhood as large as the result. The centre (n - 1) / 2
     * and the offset (n + 2 * border - 1) / 2 always differ by exactly border, so the block starts
     * at -border: nx = 4 and border = 2 give centre 1, width 8, offset 3 and start -2.
     */
    public Data extendBorder(int boundary, int border, int constant){
        Data img = null;
        // Every size grows by 2 * border, but only the sizes of the used axes reach the new data.
        int nxAux = nx + 2 * border;
        int nyAux = ny + 2 * border;
        int nzAux = nz + 2 * border;
        int oldBoundary = boundaryCondition;
        if (dimension == 1){
            img = new DoubleDataExtended(nxAux);
            // getNeighborhood reads boundaryCondition, so it holds the requested rule while the
            // extended copy is built, and then its earlier value again.
            boundaryCondition = boundary;
            img.setBoundaryCondition(boundary, border);

            switch(boundary){
                case MIRROR:
                    double k[] = new double[nxAux];
                    // The centre lies inside, so the centre check passes; its test x <= ox always
                    // holds, so the read takes the boundary path.
                    getNeighborhood((nx - 1) / 2, k);
                    img.put(-border, k);
                    break;
                case PERIODIC:
                    k = new double[nxAux];
                    getNeighborhood((nx - 1) / 2, k);
                    img.put(-border, k);
                    break;
                case CONSTANT:
                    img.setConstant(constant);
                    k = new double[nx];
                    get(0, k);
                    img.put(0, k);
                    break;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            // Put back the boundary condition it had before the call.
            boundaryCondition = oldBoundary;
            return img;
        }else if (dimension == 2){
            img = new DoubleDataExtended(nxAux, nyAux);
            this.boundaryCondition = boundary;
            img.setBoundaryCondition(boundary, border);

            switch(boundary){
                case MIRROR:
                    double k[][] = new double[nxAux][nyAux];
                    getNeighborhood((nx - 1) / 2, (ny - 1) / 2, k);
                    img.put(-border, -border, k);
                    break;
                case PERIODIC:
                    k = new double[nxAux][nyAux];
                    getNeighborhood((nx - 1) / 2, (ny - 1) / 2, k);
                    img.put(-border, -border, k);
                    break;
                case CONSTANT:
                    img.setConstant(constant);
                    k = new double[nx][ny];
                    get(0, 0, k);
                    img.put(0, 0, k);
                    break;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            boundaryCondition = oldBoundary;
            return img;
        }else if (dimension == 3){
            img = new DoubleDataExtended(nxAux, nyAux, nzAux);
            this.boundaryCondition = boundary;
            img.setBoundaryCondition(boundary, border);
            switch(boundary){
                case MIRROR:
                    double k[][][] = new double [nxAux][nyAux][nzAux];
                    getNeighborhood((nx - 1) / 2, (ny - 1) / 2, (nz - 1) / 2, k);
                    img.put(-border, -border, -border, k);
                    break;
                case PERIODIC:
                    k = new double[nxAux][nyAux][nzAux];
                    getNeighborhood((nx - 1) / 2, (ny - 1) / 2, (nz - 1) / 2, k);
                    img.put(-border, -border, -border, k);
                    break;
                case CONSTANT:
                    img.setConstant(constant);
                    k = new double[nx][ny][nz];
                    get(0, 0, 0, k);
                    img.put(0, 0, 0, k);
                    break;
                default:
                    throw new ArrayStoreException("Unexpected boundary condition");
            }
            this.boundaryCondition = oldBoundary;
            return img;
        }else{
            throw new ArrayStoreException("Bad dimension");
        }
    }

    public void updateBorder(){
        throw new ArrayStoreException("Operation denied");
    }

    public Data removeBorder(){
        throw new ArrayStoreException("Operation denied");
    }

    /**
     * Returns the field itself, so writes to the slice arrays through it change this data. copy,
     * duplicate and the Data operand methods read other instances this way.
     */
    public Object[] getReferencePixels(){
        return stack;
    }

    public ImageProcessor getImageProcessor(int index){
        throw new ArrayStoreException("Operation denied getImageProcessor.");
    }

    public ImageStack getImageStack(){
        throw new ArrayStoreException("Operation denied getImageStack.");
    }

    public boolean isExtended(){
        return false;
    }

    public int getType(){
        return DOUBLE;
    }

    public int getWidth() { return this.nx; }

    public int getHeight() {return this.ny; }

    public int getXSize() { return this.nx; }

    public int getYSize() { return this.ny; }

    public int getZSize() { return this.nz; }

    public int getTotalSize() { return this.size; }

    /**
     * Returns one length per used axis, in x, y, z order.
     */
    public int[] getSize() {
        int s[] = null;
        if (dimension == 1) {
            s = new int[1];
            s[0] = nx;
        } else if (dimension == 2){
            s = new int[2];
            s[0] = nx;
            s[1] = ny;
        } else if (dimension == 3){
            s = new int[3];
            s[0] = nx;
            s[1] = ny;
            s[2] = nz;
        }
        return s;
    }

    public int getDimension() { return dimension; }

    /**
     * Copies every element of a DoubleData with identical sizes into this data's slices. Another
     * type, or any size mismatch, throws IndexOutOfBoundsException before anything is copied.
     */
    public void copy(Data img) {
        if (!(img instanceof DoubleData))
            throw new IndexOutOfBoundsException("Input not a DoubleData");
        if (nx != img.getWidth() || ny != img.getHeight() || nz != img.getZSize())
            throw new IndexOutOfBoundsException("Bad dimensions");
        Object []imgStack = null;
        double []auxPixels = null;
        imgStack = img.getReferencePixels();
        int len = nx * ny;
        for (int i = 0; i < nz; i++){
            auxPixels = (double[])imgStack[i];
            System.arraycopy(auxPixels, 0, (double[])stack[i], 0, len);
        }
    }

    /**
     * New DoubleData of the same sizes with the boundary rule and values copied. It is built by
     * the three size constructor, so its direction starts at XY and its fast flag off, whatever
     * this data has.
     */
    public Data duplicate(){
        Data img = new DoubleData(nx, ny, nz);
        img.setBoundaryCondition(boundaryCondition, 0);
        int len = nx * ny;
        double []auxPixels = null;
        for (int i = 0; i < nz; i++){
            auxPixels = (double[])img.getReferencePixels()[i];
            System.arraycopy((double[])stack[i], 0, auxPixels, 0, len);
        }
        return img;
    }

    /**
     * Converts to BYTE, SHORT, FLOAT or DOUBLE data of the same sizes, carrying over the boundary
     * rule; any other type code returns null.
     */
    public Data duplicate(int newType){
        Data img = null;
        switch(newType){
            case BYTE:
                img = new ByteData(nx, ny, nz);
                img.setBoundaryCondition(boundaryCondition, 0);
                int len = nx * ny;
                byte []auxPixels = null;
                double []stackAux = null;
                for (int i = 0; i < nz; i++){
                    auxPixels = (byte[])img.getReferencePixels()[i];
                    stackAux = (double[])stack[i];
                    for (int j = 0; j < len; j++){
                        // Rounds half up with round, then the narrowing cast keeps the low 8 bits:
                        // 300.4 rounds to 300 and is stored as 44, and -2.5 rounds to -2.
                        auxPixels[j] = (byte)round(stackAux[j]);
                    }
                }
                break;
            case SHORT:
                img = new ShortData(nx, ny, nz);
                img.setBoundaryCondition(boundaryCondition, 0);
                len = nx * ny;
                short []auxPixelsShort = null;
                double []doublePixels = null;
                for (int i = 0; i < nz; i++){
                    auxPixelsShort = (short[])img.getReferencePixels()[i];
                    doublePixels = (double[])stack[i];
                    for (int j = 0; j < len; j++){
                        // Same rounding, keeping the low 16 bits: 40000 becomes -25536.
                        auxPixelsShort[j] = (short)round(doublePixels[j]);
                    }
                }
                break;
            case FLOAT:
                img = new FloatData(nx, ny, nz);
                img.setBoundaryCondition(boundaryCondition, 0);
                len = nx * ny;
                float []auxPixelsFloat = null;
                doublePixels = null;
                for (int i = 0; i < nz; i++){
                    auxPixelsFloat = (float[])img.getReferencePixels()[i];
                    doublePixels = (double[])stack[i];
                    for (int j = 0; j < len; j++){
                        // Nearest float; values beyond the float range become infinity.
                        auxPixelsFloat[j] = (float)doublePixels[j];
                    }
                }
                break;
            case DOUBLE:
                img = new DoubleData(nx, ny, nz);
                img.setBoundaryCondition(boundaryCondition, 0);
                len = nx * ny;
                double []auxPixelsDouble = null;
                doublePixels = null;
                for (int i = 0; i < nz; i++){
                    auxPixelsDouble = (double[])img.getReferencePixels()[i];
                    doublePixels = (double[])stack[i];
                    System.arraycopy(doublePixels, 0, auxPixelsDouble, 0, len);
                }
                break;
        }
        return img;
    }

    /**
     * Replaces all values from an array of matching shape, indexed [x] to [x][y][z]. A double[]
     * needs one dimensional data of length nx, or it throws IndexOutOfBoundsException. The larger
     * arrays need a matching dimension and sizes, or they throw IllegalArgumentException. Any
     * other object throws ArrayStoreException.
     */
    public void setPixels(Object Pixels){
        int wx = -1;
        int wy = -1;
        int wz = -1;
        if (Pixels instanceof double[]){
            wx = ((double[]) Pixels).length;
            if (dimension == 1 && nx == wx){
                for (int i = 0; i < nx; i++){
                    ((double[])stack[0])[i] = ((double[]) Pixels)[i];
                }
            }
            else
                throw new IndexOutOfBoundsException("Invalid nx = " + wx + " size");
        }else if (Pixels instanceof double[][]){
            wx = ((double[][]) Pixels).length;
            // Only Pixels[0] gives the y length, so every inner array is read as if it had that
            // length.
            wy = ((double[][]) Pixels)[0].length;
            if (dimension == 2 && nx == wx && ny == wy){
                for (int j = 0; j < wy; j++){
                    for (int i = 0; i < wx; i++){
                        ((double[])stack[0])[i + nx * j] = ((double[][]) Pixels)[i][j];
                    }
                }
            }
            else
                throw new IllegalArgumentException("");
        }else if (Pixels instanceof double[][][]){
            wx = ((double[][][]) Pixels).length;
            wy = ((double[][][]) Pixels)[0].length;
            wz = ((double[][][]) Pixels)[0][0].length;
            if (dimension == 3 && nx == wx && ny == wy && nz == wz){
                for (int k = 0; k < wz; k++){
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[])stack[k])[i + nx * j] = ((double[][][]) Pixels)[i][j][k];
                        }
                    }
                }
            }
            else throw new IllegalArgumentException("");
        }
        else  throw new ArrayStoreException("Unexpected object");
    }

    /**
     * Copies all values out to an array of matching shape, with the same size rules as setPixels;
     * an object of another type is ignored.
     */
    public void getPixels(Object Pixels){
        int wx = -1;
        int wy = -1;
        int wz = -1;
        if (Pixels instanceof double[]){
            if (dimension == 1 && nx == ((double[])Pixels).length){
                for (int i = 0; i < nx; i++){
                    ((double[]) Pixels)[i] = ((double[])stack[0])[i];
                }
            } else throw new IllegalArgumentException("");
        }else if (Pixels instanceof double[][]){
            wx = ((double[][]) Pixels).length;
            wy = ((double[][]) Pixels)[0].length;
            if (dimension == 2 && nx == wx && ny == wy){
                for (int j = 0; j < wy; j++){
                    for (int i = 0; i < wx; i++){
                        ((double[][]) Pixels)[i][j] = ((double[])stack[0])[i + nx * j];
                    }
                }
            } else throw new IllegalArgumentException("");
        }else if (Pixels instanceof double[][][]){
            wx = ((double[][][]) Pixels).length;
            wy = ((double[][][]) Pixels)[0].length;
            wz = ((double[][][]) Pixels)[0][0].length;
            if (dimension == 3 && nx == wx && ny == wy && nz == wz){
                for (int k = 0; k < wz; k++){
                    for (int j = 0; j < wy; j++){
                        for (int i = 0; i < wx; i++){
                            ((double[][][]) Pixels)[i][j][k] = ((double[])stack[k])[i + nx * j];
                        }
                    }
                }
            } else throw new IllegalArgumentException("");
        }
    }

    /**
     * Stores only the rule; the constant argument is not kept.
     */
    public void setBoundaryCondition(int boundary, int constant){
        boundaryCondition = boundary;
    }

    /**
     * Leaves the boundary rule unchanged.
     */
    public void setBoundaryCondition(int boundary){
        ;
    }

    /**
     * Overwrites every element of every slice with constant.
     */
    public void setConstant(double constant){
        for (int k = 0; k < nz; k++){
            for (int j = 0; j < ny; j++){
                for (int i = 0; i < nx; i++){
                    ((double[])stack[k])[i + nx * j] = constant;
                }
            }
        }
    }

    /**
     * Stretches values linearly so the minimum becomes 0 and the maximum 255, taking both from
     * data.Statistic.
     */
    public void normalizeContrast(){
        double minValue = data.Statistic.getMinimum(this);
        double maxValue = data.Statistic.getMaximum(this);
        double newMax = 255;
        double newMin = 0;
        double v = 0;
        double denom = maxValue - minValue;
        double factor = 1.0;
        if (denom == 0){
            // Flat data: the factor stays 1 and every value becomes 127.5, so a constant 200
            // becomes 127.5.
            minValue = minValue - (newMax - newMin) / 2.0;
        }else{
            // With minimum 10 and maximum 60 the factor is 255 / 50 = 5.1, so 35 maps to 5.1 * 25
            // = 127.5.
            factor = (newMax - newMin) / (maxValue - minValue);
        }
        // Visits each (x, y), then every slice, so the whole volume shares one minimum and one
        // maximum.
        for (int j = 0; j < ny; j++){
            for (int i = 0; i < nx; i++){
                int index = i + nx * j;
                for (int k = 0; k < nz; k++){
                    v = ((double[])stack[k])[index];
                    ((double[])stack[k])[index] = factor * (v - minValue) + newMin;
                }
            }
        }
    }

    public void setDirection(int direction){
        dir = direction;
    }

    public int getDirection(){
        return dir;
    }

    /**
     * Shows a float copy of the data in a new ImageJ window and returns it: one slice gives a
     * single image, more give a stack. The display range is reset from the first slice's values.
     */
    public ImagePlus show(String title){
        // convert also reassigns nx, ny, nz and size from istack.
        ImageStack istAux = convert(istack);
        ImageProcessor ipAux = istAux.getProcessor(1);
        ipAux.resetMinAndMax();
        ImagePlus impAux = null;
        if (istAux.getSize() == 1)
            impAux = new ImagePlus(title, ipAux);
        else
            impAux = new ImagePlus(title, istAux);
        impAux.show();
        return impAux;
    }

    public ImagePlus show(String title, Point p){
        ImageStack istAux = convert(istack);
        ImageProcessor ipAux = istAux.getProcessor(1);
        ipAux.resetMinAndMax();
        ImagePlus impAux = null;
        if (istAux.getSize() == 1)
            impAux = new ImagePlus(title, ipAux);
        else
            impAux = new ImagePlus(title, istAux);
        // The location is set before show and again on the window after it.
        ij.gui.ImageWindow.setNextLocation(p);
        impAux.show();
        ((Component)(impAux.getWindow())).setLocation(p.x, p.y);
        return impAux;
    }

    public void updateDisplay(ImagePlus imp){
        imp.updateAndDraw();
    }

    /**
     * Turns the checked paths back on; new instances start with them on.
     */
    public void disableFast() { fast = false; }

    /**
     * After this, every get, put and neighbourhood call must stay inside the data.
     */
    public void enableFast() { fast = true; }

    /**
     * Rounds toward minus infinity. 2.7 gives 2; -2.5 gives m = -3, d = 0.5 and result -3; -2.0
     * gives m = -3, d = 1.0 and result -2, so whole negatives stay unchanged.
     */
    private static int floor(double k){
        if (k >= 0)
            return (int)k;
        int m = (int) k - 1;
        double d = k - m;
        return m + (int) d;
    }

    /**
     * Rounds up by negating the floor of the negative: 2.3 gives -floor(-2.3) = 3, and -2.3 gives
     * 2 negated, -2.
     */
    private static int ceil(double k){
        return -(floor(-k));
    }

    /**
     * Halves round up: 2.5 gives 3, and -2.5 gives floor(-2.0) = -2.
     */
    private static int round(double k){
        return floor(k + 0.5);
    }

    /**
     * The element-wise operations from here follow plain double arithmetic over all slices, so
     * overflow gives infinity rather than an error.
     */
    public void add(double value) {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j= 0; j < size; j++){
                ((double [])stack[i])[j] += value;
            }
        }
    }
    public void subtract(double value) {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j= 0; j < size; j++){
                ((double [])stack[i])[j] -= value;
            }
        }
    }
    public void multiply(double value) {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j= 0; j < size; j++){
                ((double [])stack[i])[j] *= value;
            }
        }
    }
    /**
     * Dividing by 0 gives infinity, or NaN for elements that are 0.
     */
    public void divide(double value) {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j= 0; j < size; j++){
                ((double [])stack[i])[j] /= value;
            }
        }
    }
    /**
     * A negative element with a non-integer exponent gives NaN.
     */
    public void pow(double value) {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j= 0; j < size; j++){
                ((double [])stack[i])[j] = Math.pow(((double [])stack[i])[j], value);
            }
        }
    }

    /**
     * Negative elements become NaN.
     */
    public void sqrt() {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j = 0; j < size; j++){
                ((double [])stack[i])[j] = Math.sqrt(((double [])stack[i])[j]);
            }
        }
    }

    public void abs() {
        int size = nx * ny;
        for (int i= 0; i < nz; i++){
            for (int j = 0; j < size; j++){
                ((double [])stack[i])[j] = Math.abs(((double [])stack[i])[j]);
            }
        }
    }

    /**
     * Operand values come slice by slice from b.getReferencePixels and are read as double[], which
     * the matching type code allows.
     */
    public void add(Data b) {
    int wx = -1;
    int wy = -1;
    int wz = -1;
    // Nothing happens when b differs from this data in being extended, in type or in dimension;
    // only a size mismatch throws. The same holds for subtract, multiply and divide.
    if (b.isExtended() == isExtended()){
        int type = b.getType();
        int dim = b.getDimension();
        if (type == this.getType() &&  dim == this.dimension){
           wx = b.getWidth();
           if (wx != nx) throw new ArrayStoreException("Unexpected operand image size");
           wy = b.getHeight();
           if (wy != ny) throw new ArrayStoreException("Unexpected operand image size");
           wz = b.getZSize();
           if (wz != nz) throw new ArrayStoreException("Unexpected operand image size");
           Object [] p = b.getReferencePixels();
           int size = nx * ny;
           for (int i = 0; i < nz; i++){
            for (int j = 0; j < size; j++){
                ((double [])stack[i])[j] += ((double [])p[i])[j];
            }
           }
    }
        }
    }

    public void subtract(Data b) {
    int wx = -1;
    int wy = -1;
    int wz = -1;
    if (b.isExtended() == isExtended()){
        int type = b.getType();
        int dim = b.getDimension();
        if (type == this.getType() && dim == this.dimension){
           wx = b.getWidth();
           if (wx != nx) throw new ArrayStoreException("Unexpected operand image size");
           wy = b.getHeight();
           if (wy != ny) throw new ArrayStoreException("Unexpected operand image size");
           wz = b.getZSize();
           if (wz != nz) throw new ArrayStoreException("Unexpected operand image size");
           Object [] p = b.getReferencePixels();
           int size = nx * ny;
           for (int i = 0; i < nz; i++){
            for (int j = 0; j < size; j++){
                ((double [])stack[i])[j] -= ((double [])p[i])[j];
                }
           }
        }
    }
    }

    public void multiply(Data b) {
        int wx = -1;
        int wy = -1;
        int wz = -1;
        if (b.isExtended() == isExtended()){
            int type = b.getType();
            int dim = b.getDimension();
            if (type == this.getType() &&  dim == this.dimension){
               wx = b.getWidth();
               if (wx != nx) throw new ArrayStoreException("Unexpected operand image size");
               wy = b.getHeight();
               if (wy != ny) throw new ArrayStoreException("Unexpected operand image size");
               wz = b.getZSize();
               if (wz != nz) throw new ArrayStoreException("Unexpected operand image size");
               Object [] p = b.getReferencePixels();
               int size = nx * ny;
               for (int i = 0; i < nz; i++){
                for (int j = 0; j < size; j++){
                    ((double [])stack[i])[j] *= ((double [])p[i])[j];
                }
               }
            }
        }
    }

    /**
     * An element divided by a zero in b becomes infinity, or NaN when it is 0 too.
     */
    public void divide(Data b) {
        int wx = -1;
        int wy = -1;
        int wz = -1;
        if (b.isExtended() == isExtended()){
            int type = b.getType();
            int dim = b.getDimension();
            if (type == this.getType() &&  dim == this.dimension){
               wx = b.getWidth();
               if (wx != nx) throw new ArrayStoreException("Unexpected operand image size");
               wy = b.getHeight();
               if (wy != ny) throw new ArrayStoreException("Unexpected operand image size");
               wz = b.getZSize();
               if (wz != nz) throw new ArrayStoreException("Unexpected operand image size");
               Object [] p = b.getReferencePixels();
               int size = nx * ny;
               for (int i = 0; i < nz; i++){
                for (int j = 0; j < size; j++){
                    ((double [])stack[i])[j] /= ((double [])p[i])[j];
                }
               }
            }
        }
    }

    /**
     * Builds a FloatProcessor stack holding the values of istAux narrowed to float. It first
     * reassigns nx, ny, nz and size from istAux, then reads istAux's slices as double[], so it
     * expects this class's stack.
     */
    private ImageStack convert(ImageStack istAux){
        nx = istAux.getWidth();
        ny = istAux.getHeight();
        nz = istAux.getSize();
        size = nx * ny * nz;
        int size2 = nx * ny;
        Object []pixelsIst = istAux.getImageArray();
        ImageStack istAux2 = new ImageStack(nx, ny);
        for (int i = 0; i < nz; i++){
            istAux2.addSlice("", new FloatProcessor(nx, ny));
        }
        float []pixelsFloat = null;
        double []pixelsDouble = null;
        Object []pixelsIst2 = istAux2.getImageArray();
        for (int i = 0; i < nz; i++){
            for (int j = 0; j < ny; j++){
                for (int k = 0; k < nx; k++){
                    pixelsFloat = (float[])pixelsIst2[i];
                    pixelsDouble = (double[])pixelsIst[i];
                    pixelsFloat[k + nx * j] = (float)pixelsDouble[k + nx * j];
                }
	    }
	}
        return(istAux2);
    }

    /**
     * Throws ArrayStoreException for the first coordinate outside its range, testing z, then y,
     * then x. When all three are inside it returns normally, and the callers then return with
     * nothing read or written.
     */
    private void MessageOutofBounds(int x, int y, int z, int nx, int ny, int nz){
        if (z < 0 )
            throw new ArrayStoreException("z = " + z + " out of bounds z<0");
        if (z >= nz)
            throw new ArrayStoreException("z = " + z + " out of bounds z >= nz");
        if (y < 0 )
            throw new ArrayStoreException("y = " + y + " out of bounds y<0");
        if (y >= ny)
            throw new ArrayStoreException("y = " + y + " out of bounds y >= ny");
        if (x < 0 )
            throw new ArrayStoreException("x = " + x + " out of bounds x<0");
        if (x >= nx)
            throw new ArrayStoreException("x = " + x + " out of bounds x >= nx");
    }
}
