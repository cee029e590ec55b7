package data;

/**
* Extended (bordered) one dimensional, two dimensional and three dimensional double type signal or
* image.
* <p>
* The stored planes hold the border too. Coordinates given to the pixel and array gets, puts and
* neighborhoods are shifted by the border set with setBoundaryCondition before DoubleData reads or
* writes them; everything else works on the stored planes as DoubleData does.
*/

class DoubleDataExtended extends DoubleData {

    /**
     * Stays 0 until setBoundaryCondition, so until then no coordinate is shifted.
     */
    private int border = 0;

    public DoubleDataExtended(int nx){
        super(nx);
    }

    public DoubleDataExtended(int nx, int ny){
        super(nx, ny);
    }

    public DoubleDataExtended(int nx, int ny, int nz){
        super(nx, ny, nz);
    }

    public double get(Coordinate C){
        return super.get(shift(C));
    }

    public void put(Coordinate C, double v){
        super.put(shift(C), v);
    }

    // x is shifted by the border, and y and z too where the data has those axes.
    private Coordinate shift(Coordinate C){
        int dim = getDimension();
        // With border 2 on a 2-D image, (1, 1) reads stored (3, 3, 0).
        return C.add(new Coordinate(border, dim > 1 ? border : 0, dim > 2 ? border : 0));
    }

    /**
     * These array forms add the border to every index they take, whatever the dimension.
     */
    public void get(int x, int y, int z, double b[][][]){
        super.get(x + border, y + border, z + border, b);
    }

    public void get(int x, int y, int z, double b[][]){
        super.get(x + border, y + border, z + border, b);
    }

    public void get(int x, int y, int z, double b[]){
        super.get(x + border, y + border, z + border, b);
    }

    public void get(int x, int y, double b[][]){
        super.get(x + border, y + border, b);
    }

    public void get(int x, int y, double b[]){
        super.get(x + border, y + border, b);
    }

    public void get(int x, double b[]){
        super.get(x + border, b);
    }

    public void put(int x, int y, int z, double b[][][]){
        super.put(x + border, y + border, z + border, b);
    }

    public void put(int x, int y, int z, double b[][]){
        super.put(x + border, y + border, z + border, b);
    }

    public void put(int x, int y, int z, double b[]){
        super.put(x + border, y + border, z + border, b);
    }

    public void put(int x, int y, double b[][]){
        super.put(x + border, y + border, b);
    }

    public void put(int x, int y, double b[]){
        super.put(x + border, y + border, b);
    }

    public void put(int x, double b[]){
        super.put(x + border, b);
    }

    public void getNeighborhood(int x, int y, int z, double b[][][]){
        super.getNeighborhood(x + border, y + border, z + border, b);
    }

    public void getNeighborhood(int x, int y, int z, double b[][]){
        super.getNeighborhood(x + border, y + border, z + border, b);
    }

    public void getNeighborhood(int x, int y, int z, double b[]){
        super.getNeighborhood(x + border, y + border, z + border, b);
    }

    public void getNeighborhood(int x, int y, double b[][]){
        super.getNeighborhood(x + border, y + border, b);
    }

    public void getNeighborhood(int x, int y, double b[]){
        super.getNeighborhood(x + border, y + border, b);
    }

    public void getNeighborhood(int x, double b[]){
        super.getNeighborhood(x + border, b);
    }

    /**
     * A bordered image cannot be bordered again; every form throws.
     */
    public Data extendBorder(int border){
        throw new IndexOutOfBoundsException("operation denied");
    }

    public Data extendBorder(int boundary, int border){
        throw new IndexOutOfBoundsException("operation denied");
    }

    public Data extendBorder(int boundary, int border, int constant){
        throw new IndexOutOfBoundsException("operation denied");
    }

    /**
     * copy accepts only a DoubleDataExtended, so the re-extended inner part has to be one.
     */
    public void updateBorder(){
        // The inner part is extended again by the stored rule, and the result replaces every
        // stored sample, border included.
        copy(removeBorder().extendBorder(boundaryCondition, border));
    }

    public Data removeBorder(){
        // A DoubleData of the inner size; the Data read dispatches on the dimension.
        int dim = getDimension();
        // Stored 9 by 8 with border 2 gives a 5 by 4 result; y and z shrink only where those axes
        // exist.
        Data img = Data.create(getXSize() - 2 * border, getYSize() - (dim > 1 ? 2 * border : 0),
                               getZSize() - (dim > 2 ? 2 * border : 0), DOUBLE);
        get(new Coordinate(0, 0, 0), img);
        return img;
    }

    public boolean isExtended(){
        return true;
    }

    public void copy(Data img) {
        // Even a plain DoubleData of the same size is refused, with IndexOutOfBoundsException.
        if (!(img instanceof DoubleDataExtended))
            throw new IndexOutOfBoundsException("Input not a DoubleDataExtended");
        super.copy(img);
    }

    public Data duplicate(){
        // The copy is always a DoubleDataExtended.
        return duplicate(DOUBLE);
    }

    public Data duplicate(int newType){
        // The copy keeps the stored size and the boundary condition, with a border of 0. The
        // samples are converted as DoubleData converts them.
        Data img = null;
        switch(newType){
            case BYTE:
                img = new ByteDataExtended(getXSize(), getYSize(), getZSize());
                break;
            case SHORT:
                img = new ShortDataExtended(getXSize(), getYSize(), getZSize());
                break;
            case FLOAT:
                img = new FloatDataExtended(getXSize(), getYSize(), getZSize());
                break;
            case DOUBLE:
                img = new DoubleDataExtended(getXSize(), getYSize(), getZSize());
                break;
            default:
                // An unknown type gives null.
                return null;
        }
        img.setBoundaryCondition(boundaryCondition, 0);
        Object []converted = super.duplicate(newType).getReferencePixels();
        for (int i = 0; i < getZSize(); i++){
            // Each slice is copied whole, xSize * ySize samples: 72 for a stored 9 by 8 plane.
            System.arraycopy(converted[i], 0, img.getReferencePixels()[i], 0, getXSize() * getYSize());
        }
        return img;
    }

    /**
     * Only the shift changes; the stored boundary rule is kept.
     */
    public void setBoundaryCondition(int border){
        this.border = border;
    }

    public void setBoundaryCondition(int boundary, int border){
        super.setBoundaryCondition(boundary, border);
        // Both are kept here so updateBorder can rebuild with the same rule and width.
        this.border = border;
    }
}
