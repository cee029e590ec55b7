package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Point;

/**
 * Basic abstract container to store different kinds of images. This class
 * makes it possible to handle image and volume data as one class.
 */
public abstract class Data
{
    /** Sort of data is 8Bit */
    public static final int BYTE = 0;
    
    /** Sort of data is SHORT */
    public static final int SHORT = 1;
    
    /** Sort of data is FLOAT */
    public static final int FLOAT = 2;
    
    /** Sort of data is DOUBLE */
    public static final int DOUBLE = 6;
    
    /** Boundary condition: Mirror */
    public static final int MIRROR = 0;
    
    /** Boundary condition: Periodic */
    public static final int PERIODIC = 1;
    
    /** Boundary condition: Constant */
    public static final int CONSTANT = 2;
    
    /** Boundary condition: Zero */
    public static final int ZERO = 3;
    
    /** Boundary condition: None */
    public static final int NONE = 5;
        
    /** Coordinate: X */
    public static final int X = 0;
    
    /** Coordinate: Y */
    public static final int Y = 1;
    
    /** Coordinate: Z */
    public static final int Z = 2;
    
    /** Coordinate: XY */
    public static final int XY = 3;
    
    /** Coordinate: ZY */
    public static final int ZY = 4;
    
    /** Coordinate: XZ */
    public static final int XZ = 5;
    
    /** Coordinate: XYZ */
    public static final int XYZ = 6;    
    
    /** Color: Red */
    public static final int RED = 0;
    
    /** Color: Green */
    public static final int GREEN = 1;
    
    /** Color: Blue */
    public static final int BLUE = 2;    

    /**
     * Creates a one-dimensional data object with the given length and pixel sort
     * @param width     Horizontal dimension of array
     * @param type      Sort of data
     * @return          Data structure that has the given pixel dimensions
     */     
    public static Data create(int width, int type) 
    {
        // One-dimensional data is built as a width by 1 image, so getYSize() on it returns 1.
        Data outp = null;
              
        // Only BYTE, SHORT, FLOAT and DOUBLE are accepted. DOUBLE is 6, not 3, and the values 3 to
        // 5 also throw.
        switch (type) {   
            case (BYTE): { 
                outp = new ByteData(width, 1);
                break;
            }
            case (SHORT): {
                outp = new ShortData(width, 1);
                break;
            }                              
            case (FLOAT): {
                outp = new FloatData(width, 1);
                break;
            }  
            case (DOUBLE): {
                outp = new DoubleData(width, 1);
                break;
            }             
            // Type errors here and in the other factories are signalled with ArrayStoreException,
            // so callers catch that exception rather than IllegalArgumentException.
            default: {
                throw new ArrayStoreException("Unexpected image type");
            }
        }
        
        return outp;
    }
    
    /**
     * Creates a two-dimensional data object with the given dimensions and pixel sort
     * @param width     Horizontal dimension of array
     * @param height    Vertical dimension of array
     * @param type      Sort of data
     * @return          Data structure that has the given pixel dimensions
     */
    public static Data create(int width, int height, int type) 
    {
        Data outp = null;
              
        switch (type) {   
            case (BYTE): { 
                outp = new ByteData(width, height);
                break;
            }
            case (SHORT): {
                outp = new ShortData(width, height);
                break;
            }                              
            case (FLOAT): {
                outp = new FloatData(width, height);
                break;
            } 
            case (DOUBLE): {
                outp = new DoubleData(width, height);
                break;
            }              
            default: {
                throw new ArrayStoreException("Unexpected image type");
            }
        }
        
        return outp;
    }
    
    /**
     * Creates a data object with the given dimensions and pixel sort
     * @param width     Horizontal dimension of array
     * @param height    Vertical dimension of array
     * @param depth     Third dimension for volumes
     * @param type      Sort of data array
     * @return          Data structure that has the given pixel dimensions
     */
    public static Data create(int width, int height, int depth, int type) 
    {
        Data outp = null;
              
        // Depth is passed on as given; the per-type constructors decide how a depth of 1 is
        // stored.
        switch (type) {   
            case (BYTE): { 
                outp = new ByteData(width, height, depth);
                break;
            }
            case (SHORT): {
                outp = new ShortData(width, height, depth);
                break;
            }                              
            case (FLOAT): {
                outp = new FloatData(width, height, depth);
                break;
            }  
            case (DOUBLE): {
                outp = new DoubleData(width, height, depth);
                break;
            }             
            default: {
                throw new ArrayStoreException("Unexpected image type");
            }
        }
        
        return outp;
    }    
    
    /**
     * Creates a data object that is of the same size and type of the input
     * object. Input can be byte, float, short and double arrays
     * @param inp   Pixels to store
     * @return      Data object that contains the given input data    
     */
    public static Data create(Object inp)
    {
        // Only byte, float, short and double arrays of rank one to three are recognized. The outer
        // index becomes X, the next Y and the innermost Z, so a byte[4][3][2] gives a 4 x 3 x 2
        // byte volume.
        Data outp = null;
        
        // Check which type of array is at input and get its dimension
        if (inp instanceof byte[][][] ) {
            // The size is read from element [0] at each level, so an empty outer array throws. The
            // array must also be rectangular, because the other rows are never measured.
            outp = Data.create(((byte[][][]) inp).length, ((byte[][][]) inp)[0].length, 
                            ((byte[][][]) inp)[0][0].length, Data.BYTE);
        }
        else if (inp instanceof byte[][] ) {
            // A two-dimensional array is read with its outer length as width: float[640][480]
            // becomes a 640 wide, 480 high image.
            outp = Data.create(((byte[][]) inp).length, ((byte[][]) inp)[0].length, Data.BYTE);
        }
        else if (inp instanceof byte[] ) {
            // A flat array becomes a single row, with width equal to its length and height 1.
            outp = Data.create(((byte[]) inp).length, Data.BYTE);
        }
        else if (inp instanceof float[][][] ) {
            outp = Data.create(((float[][][]) inp).length, ((float[][][]) inp)[0].length, 
                            ((float[][][]) inp)[0][0].length, Data.FLOAT);
        }
        else if (inp instanceof float[][] ) {
            outp = Data.create(((float[][]) inp).length, ((float[][]) inp)[0].length, Data.FLOAT);
        }
        else if (inp instanceof float[] ) {
            outp = Data.create(((float[]) inp).length, Data.FLOAT);
        }
        else if (inp instanceof short[][][] ) {
            outp = Data.create(((short[][][]) inp).length, ((short[][][]) inp)[0].length, 
                            ((short[][][]) inp)[0][0].length, Data.SHORT);
        }
        else if (inp instanceof short[][] ) {
            outp = Data.create(((short[][]) inp).length, ((short[][]) inp)[0].length, Data.SHORT);
        }
        else if (inp instanceof short[] ) {
            outp = Data.create(((short[]) inp).length, Data.SHORT);
        }
        else if (inp instanceof double[][][] ) {
            outp = Data.create(((double[][][]) inp).length, ((double[][][]) inp)[0].length, 
                            ((double[][][]) inp)[0][0].length, Data.DOUBLE);
        }
        else if (inp instanceof double[][] ) {
            outp = Data.create(((double[][]) inp).length, ((double[][]) inp)[0].length, Data.DOUBLE);
        }
        else if (inp instanceof double[] ) {
            outp = Data.create(((double[]) inp).length, Data.DOUBLE);
        }           
                
        // Set pixels
        outp.setPixels(inp);  
        
        return outp;
    }
    
    /**
     * Converts a ImageProcessor to the corresponding Data object
     * @param inpIP     ImageProcessor to convert
     * @return          Conversion result
     */
    public static Data create(ImageProcessor inpIP)
    {
        Data outp = null;
        
        // Only the processor class decides the type. An RGB ColorProcessor falls into the else
        // branch and throws, because this overload takes no channel.
        if (inpIP instanceof ByteProcessor) {
            outp = new ByteData(inpIP); 
        }
        else if (inpIP instanceof ShortProcessor ) {
            outp = new ShortData(inpIP); 
        }        
        else if (inpIP instanceof FloatProcessor ) {
            outp = new FloatData(inpIP); 
        }
        else {
            throw new ArrayStoreException("Unexpected image type");   
        }
                
        return outp;
    }    
    
    /**
     * Converts an ImagePlus to the corresponding Data object; 
     * if the ImagePlus is a color image, a channel is needed, otherwise use
     * the create method without channel
     * @param image     ImagePlus to convert
     * @return          Conversion result     
     */
    public static Data create(ImagePlus image)
    {
        Data outp = null;
        
        // The type follows the processor the ImagePlus currently returns. The whole image is then
        // handed to the matching constructor, so stacks are read as volumes.
        if (image.getProcessor() instanceof ByteProcessor) {
            outp = new ByteData(image); 
        }
        else if (image.getProcessor() instanceof ShortProcessor ) {
            outp = new ShortData(image); 
        }     
        else if (image.getProcessor() instanceof FloatProcessor ) {
            outp = new FloatData(image); 
        }
        else if (image.getProcessor() instanceof ColorProcessor ) {
            // RGB images are rejected here on purpose; create(image, channel) must be used to
            // choose which color plane becomes byte data.
            throw new ArrayStoreException("Channel expected");
        }        
        else {
            throw new ArrayStoreException("Unexpected image type");
        }       
        
        return outp;        
    }
    
    /**
     * Converts an ImagePlus to the corresponding Data object; if
     * the ImagePlus is a color image, the channel is used to get the correct
     * color channel data
     * @param image     ImagePlus to convert
     * @param channel   RED, BLUE, GREEN in case of RGB data
     * @return          Conversion result
     */
    public static Data create(ImagePlus image, int channel)
{
        Data outp = null;
        
        if (image.getProcessor() instanceof ByteProcessor) {
            outp = new ByteData(image); 
        }
        else if (image.getProcessor() instanceof ShortProcessor ) {
            outp = new ShortData(image); 
        }     
        else if (image.getProcessor() instanceof FloatProcessor ) {
            outp = new FloatData(image); 
        }
        else if (image.getProcessor() instanceof ColorProcessor ) {
            // RGB images become byte data holding the single channel RED (0), GREEN (1) or BLUE
            // (2). The other two channels are not kept.
            outp = new ByteData(image, channel);
        }        
        else {
            throw new ArrayStoreException("Unexpected image type");
        }
                
        return outp;        
    }    
    
    /**
     * Converts an ImageStack to the corresponding Data object 
     * @param imageS   ImageStack to convert
     * @return          Conversion result
     */
    public static Data create(ImageStack imageS)
    {
        Data outp = null;
        
        // ImageJ numbers stack slices from 1, so this is the first slice. Its processor class
        // decides the type for the whole stack.
        if (imageS.getProcessor(1) instanceof ByteProcessor) {
            outp = new ByteData(imageS); 
        }
        else if (imageS.getProcessor(1) instanceof ShortProcessor ) {
            outp = new ShortData(imageS); 
        }     
        else if (imageS.getProcessor(1) instanceof FloatProcessor ) {
            outp = new FloatData(imageS); 
        }
        else {
            throw new ArrayStoreException("Unexpected image type");
        }           
        
        return outp;        
    }   
    
    /**
     * Creates a RGB ImagePlus from 3 Data objects; the dimension of the 3
     * Data objects have to be equal
     * @param title     Title of RGB image
     * @param red       Data object to provide red channel
     * @param green     Data object to provide green channel
     * @param blue      Data object to provide blue channel
     * @return          The ImagePlus created
     */
    public static ImagePlus showColor(String title, Data red, Data green, Data blue)
    {
        // Get dimensions
        int ridx = red.getXSize();
        int rdix = red.getYSize();
        int ridy = red.getZSize();
        int gidx = green.getXSize();
        int gdix = green.getYSize();
        int gidy = green.getZSize();  
        int bidx = blue.getXSize();
        int bdix = blue.getYSize();
        int bidy = blue.getZSize();
        // This stays null and is returned as is when the X or Y sizes of the channels differ, so
        // callers must check the result for null.
        ImagePlus outputImage = null;
        
        // Check if the data has the same dimension
        if (ridx != bidx || ridx != gidx ||
            rdix != bdix || rdix != gdix) {
            // X or Y mismatch returns null without any window or exception, while a Z mismatch
            // below throws. These two outcomes differ.
            return outputImage;
        }        
        
        // Check if the data has the same dimension
        if (ridy != bidy || ridy != gidy) {
            // Reached only when X and Y agree. Each channel must have the same number of slices,
            // because the loop reads slice n from all three.
            throw new ArrayStoreException("Unexpected image dimension");
        }           
       
        // Create RGB data
        Data rbyte = null;
        Data gbyte = null;
        Data bbyte = null; 
        
        byte[] rbyteN = null;
        byte[] gbyteN = null;
        byte[] bbyteN = null; 
        
        ColorProcessor imageRGB;
        // The stack is sized from the red channel; the checks above guarantee that green and blue
        // match it in X and Y.
        ImageStack stackRGB = new ImageStack(ridx ,rdix);  
        
        // Convert data to bytes if it is not already bytes
        if (!(red instanceof ByteData)) {
            // Non-byte channels are converted once before the loop, not once per slice. How their
            // values map into 0 to 255 is decided by duplicate(BYTE). Byte channels are read
            // directly with no copy.
            rbyte = red.duplicate(Data.BYTE);
        }
        if (!(green instanceof ByteData)) {
            gbyte = green.duplicate(Data.BYTE);
        }
        if (!(blue instanceof ByteData)) {
            bbyte = blue.duplicate(Data.BYTE);
        }
        
        // Create slices of RGB stack
        for (int n = 0; n < ridy; n++) {
            // A new processor is made for every slice, because the stack keeps a reference to each
            // added processor.
            imageRGB = new ColorProcessor(ridx ,rdix);    
            if (red instanceof ByteData) {
                // Slices are numbered from 0 here, unlike ImageStack.getProcessor. The cast needs
                // the processor to hold byte pixels, which the conversion above ensures for
                // non-byte input.
                rbyteN = (byte[]) red.getImageProcessor(n).getPixels();
            }
            else {
                rbyteN = (byte[]) rbyte.getImageProcessor(n).getPixels();
            }
            if (green instanceof ByteData) {
                gbyteN = (byte[]) green.getImageProcessor(n).getPixels();
            }
            else {
                gbyteN = (byte[]) gbyte.getImageProcessor(n).getPixels();
            }            
            if (blue instanceof ByteData) {
                bbyteN = (byte[]) blue.getImageProcessor(n).getPixels();
            }   
            else {
                bbyteN = (byte[]) bbyte.getImageProcessor(n).getPixels();
            }            
            
            // Each array holds ridx * rdix pixels of one channel; setRGB packs them into the RGB
            // pixels of this slice.
            imageRGB.setRGB(rbyteN, gbyteN, bbyteN);
            // Slices are appended in Z order with empty labels, so slice n of the result matches
            // slice n of each channel.
            stackRGB.addSlice("", imageRGB);
        }

        // Set the stacks to image
        outputImage = new ImagePlus(title, stackRGB);   
        // The image is shown before it is returned, so each call opens a new window; use
        // updateColor to refresh an existing one.
        outputImage.show();
        return outputImage; 
    } 
    
    /**
     * Updates a RGB ImagePlus with 3 Data objects; the dimension of the 3
     * Data objects have to be equal
     * @param image     ImagePlus that should be changed
     * @param red       Data object to provide red channel
     * @param green     Data object to provide green channel
     * @param blue      Data object to provide blue channel     
     */ 
    public static void updateColor(ImagePlus image, Data red, Data green, Data blue)
    {
        // Get dimensions
        int ridx = red.getXSize();
        int rdix = red.getYSize();
        int ridy = red.getZSize();
        int gidx = green.getXSize();
        int gdix = green.getYSize();
        int gidy = green.getZSize();  
        int bidx = blue.getXSize();
        int bdix = blue.getYSize();
        int bidy = blue.getZSize();    
        
        // Check if the data has the same dimension; otherwise only redraw
        if (ridx != bidx || ridx != gidx ||
            rdix != bdix || rdix != gdix) {
            // On an X or Y mismatch the existing image is left unchanged and only redrawn. No
            // error is raised, so the caller gets no sign that the data was skipped.
            image.updateAndDraw();
            return;
        }        
        
        // Check if the data has the same dimension
        if (ridy != bidy || ridy != gidy) {
            // A mismatch in Z throws instead, the same as in showColor.
            throw new ArrayStoreException("Unexpected image dimension");
        }        
                
        // Create RGB data
        Data rbyte = null;
        Data gbyte = null;
        Data bbyte = null; 
        
        byte[] rbyteN = null;
        byte[] gbyteN = null;
        byte[] bbyteN = null; 
        
        ColorProcessor imageRGB;
        // A new stack is built on every call and replaces the image's stack whole; the old slices
        // are not edited in place.
        ImageStack stackRGB = new ImageStack(ridx ,rdix);  
        
        // Convert data to bytes if it is not already bytes
        if (!(red instanceof ByteData)) {
            // Conversion to bytes happens on every update. For large non-byte volumes this is a
            // full copy of each channel per call.
            rbyte = red.duplicate(Data.BYTE);
        }
        if (!(green instanceof ByteData)) {
            gbyte = green.duplicate(Data.BYTE);
        }
        if (!(blue instanceof ByteData)) {
            bbyte = blue.duplicate(Data.BYTE);
        }
        
        // Create slices of RGB stack
        for (int n = 0; n < ridy; n++) {
            // A new processor is needed for each slice, because the new stack keeps each one it is
            // given.
            imageRGB = new ColorProcessor(ridx ,rdix);    
            if (red instanceof ByteData) {
                // This reads slice n from 0; the cast holds only because every channel is byte
                // data at this point.
                rbyteN = (byte[]) red.getImageProcessor(n).getPixels();
            }
            else {
                rbyteN = (byte[]) rbyte.getImageProcessor(n).getPixels();
            }
            if (green instanceof ByteData) {
                gbyteN = (byte[]) green.getImageProcessor(n).getPixels();
            }
            else {
                gbyteN = (byte[]) gbyte.getImageProcessor(n).getPixels();
            }            
            if (blue instanceof ByteData) {
                bbyteN = (byte[]) blue.getImageProcessor(n).getPixels();
            }   
            else {
                bbyteN = (byte[]) bbyte.getImageProcessor(n).getPixels();
            }            
            
            // The three channel arrays must each hold ridx * rdix values, which the size checks
            // above ensure.
            imageRGB.setRGB(rbyteN, gbyteN, bbyteN);
            stackRGB.addSlice("", imageRGB);
        }

        // Set the stacks to image
        image.setStack(image.getTitle(), stackRGB);
        // Redraw after the stack is replaced, so the open window shows the new slices instead of
        // the previous pixels.
        image.updateAndDraw();
    } 
    
    /**
     * Gets pixels from the object and stores it into output array; the output
     * array needs to have same dimensions, sort and format
     * @param outp  Output array where the pixel data should be stored
     */
    public abstract void get(Object outp);
    
    /**
     * Stores the pixels from the given array to the object data storage; the array
     * needs to have same dimensions, sort and format
     * @param inp  Input array where the pixel data should be stored
     */
    public abstract void put(Object inp);
     
    /**
     * Gets the value located at the given coordinate
     * @param inp   Position
     * @return      Data located at the position
     */
    public abstract double get(Coordinate inp);
    
    /**
     * Stores a value at a given position
     * @param inp       New pixel value that should be stored to the given position
     * @param position  Position where the input value should be stored
     */
    public abstract void put(Coordinate position, double inp);    

    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the output array needs to have same dimensions, sort and format
     * @param position  Left, top corner of region which should be output
     * @param outp      Output array where the pixel data should be stored
     */
    public abstract void get(Coordinate position, Object outp);
    
    /**
     * Stores the pixels from the given array to the object data storage; the array
     * needs to have same dimensions, sort and format
     * @param position  Left, top corner of region where input should be stored
     * @param inp       Input array with pixels that should be stored
     */
    public abstract void put(Coordinate position, Object inp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the output array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner
     * @param z         Z component of left, top corner
     * @param outp      Pixels storage to write result    
     */    
    public abstract void get(int x, int y, int z, double[][][] outp);
     
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the output array needs to have same dimension, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner
     * @param z         Z component of left, top corner
     * @param outp      Pixels storage to write result     
     */     
    public abstract void get(int x, int y, int z, double[][] outp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; if the dimension 
     * of the given coordinate input position is larger than the dimension of the data,
     * the rest of the coordinates are ignored; the output array needs to have same dimension,
     * sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner
     * @param z         Z component of left, top corner
     * @param outp      Pixels storage to write result     
     */     
    public abstract void get(int x, int y, int z, double[] outp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the output array needs to have same dimension,
     * sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param outp      Pixels storage to write result    
     */
    public abstract void get(int x, int y, double[][] outp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the output array needs to have same dimension,
     * sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param outp      Pixels storage to write result  
     */
    public abstract void get(int x, int y, double[] outp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the input is the Z slice, the output array needs to have same dimension,
     * sort and format
     * @param z         Position in Z 
     * @param outp      Pixels storage to write result  
     */
    public abstract void get(int z, double[] outp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param inp       Pixels storage which should be put into the object
     */      
    public abstract void put(int x, int y, int z, double[][][] inp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param inp       Pixels storage which should be put into the object
     */       
    public abstract void put(int x, int y, int z, double[][] inp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param inp       Pixels storage which should be put into the object
     */    
    public abstract void put(int x, int y, int z, double[] inp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner
     * @param inp       Pixels storage which should be put into the object
     */    
    public abstract void put(int x, int y, double[][] inp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner
     * @param inp       Pixels storage which should be put into the object
     */    
    public abstract void put(int x, int y, double[] inp);
    
    /**
     * Puts the pixels in the given region and stores it into  the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param z         Position in Z
     * @param inp       Pixels storage which should be put into the object
     */    
    public abstract void put(int z, double[] inp);
    
        
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format; if the dimension of the output array is larger than the
     * dimension of the data, the rest of the dimensions are defined by the region
     * inp
     * @param position  Center of region which should be output
     * @param outp      Output array where the pixel data should be stored
     */
    public abstract void getNeighborhood(Coordinate position, Object outp);
    
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format; if the dimension of the output array is larger than the
     * dimension of the data, the rest of the dimensions are defined by the region
     * length
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, int y, int z, double[][][] outp);
    
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format
     * @param x         X component of center
     * @param y         Y component of center    
     * @param z         Z component of center 
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, int y, int z, double[][] outp);
    
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format
     * @param x         X component of center
     * @param y         Y component of center    
     * @param z         Z component of center 
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, int y, int z, double[] outp);
    
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format
     * @param x         X component of center
     * @param y         Y component of center    
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, int y, double[][] outp);
    
    /**
     * Gets the pixels around a given center coordinate region and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format
     * @param x         X component of center
     * @param y         Y component of center    
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, int y, double[] outp);
    
    /**
     * Gets the pixels around a given center position and stores it 
     * into the output array; the output array needs to have same dimensions, 
     * sort and format
     * @param x         Center position
     * @param outp      Pixels storage to write result  
     */    
    public abstract void getNeighborhood(int x, double[] outp);
        
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the region should be three dimensional but input dimension is two; in the
     * output the rest is filled with zeros; the output array needs to have same 
     * sort and format
     * @param position  Center coordinate of region
     * @param outp      Output array where the pixel data should be stored
     */
    public abstract void get(Coordinate position, Data outp);
    
    /**
     * Puts the data from the input region to a given coordinate position; if
     * none region is provided, the rest of the input volumes dimension is 
     * filled with zeros
     * @param position  Center coordinate of region
     * @param inp      Output array where the pixel data should be stored
     */   
    public abstract void put(Coordinate position, Data inp);

    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the region should be three dimensional but input dimension is two; in the
     * output the rest is filled with zeros; the output array needs to have same 
     * sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param outp      Output array where the pixel data should be stored     
     */    
    public abstract void get(int x, int y, int z, Data outp);

    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the region should be three dimensional but input dimension is two; in the
     * output the third dimension of the data is used; the output array needs 
     * to have same sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param outp      Output array where the pixel data should be stored  
     * @param z_n       Z component to be used in output data
     */      
    public abstract void get(int x, int y, int z, Data outp, int z_n);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the region position has two components, the rest is filled with zeros; 
     * the output array needs to have same sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param outp      Output array where the pixel data should be stored    
     */
    public abstract void get(int x, int y, Data outp);
    
    /**
     * Gets the pixels in the given region and stores it into the output array; 
     * the region position has two components, the rest is filled with zeros; 
     * the output array needs to have same sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param outp      Output array where the pixel data should be stored
     * @param y_n       Y component to be used in output data
     */      
    public abstract void get(int x, int y, Data outp, int y_n);
    
    /**
     * Gets the pixels in the given slice z and stores it into the output array
     * the region position has one component, the rest is filled with zeros; 
     * the output array needs to have same sort and format
     * @param z         Position in z
     * @param outp      Output array where the pixel data should be stored     
     */
    public abstract void get(int z, Data outp);
    
    /**
     * Puts the data from the input region to  into the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param inp       Pixels storage which should be put into the object     
     */     
    public abstract void put(int x, int y, int z, Data inp);

    /**
     * Puts the data from the input region to the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param z         Z component of left, top corner 
     * @param inp       Pixels storage which should be put into the object    
     * @param z_n       Z input position
     */    
    public abstract void put(int x, int y, int z, Data inp, int z_n);
    
    /**
     * Puts the data from the input region to the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param inp       Pixels storage which should be put into the object    
     */      
    public abstract void put(int x, int y, Data inp);

    /**
     * Puts the data from the input region to the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param x         X component of left, top corner
     * @param y         Y component of left, top corner    
     * @param inp       Pixels storage which should be put into the object   
     * @param y_n       Y input position
     */         
    public abstract void put(int x, int y, Data inp, int y_n);

    /**
     * Puts the data from the input region to the data storage;
     * the input array needs to have same dimensions, sort and format
     * @param z         Position in z slide
     * @param inp       Pixels storage which should be put into the object  
     */     
    public abstract void put(int z, Data inp);
    
    /**
     * Gets the pixels from the three dimensional stack representation    
     * @return      Pixels as stack of processors
     */
    public abstract Object[] getReferencePixels();
    
    /**
     * Gets the pixels of a slice from the three dimensional stack representation    
     * @param n     Slice position
     * @return      Pixels as processors
     */
    public abstract ImageProcessor getImageProcessor(int n);
    
    /**
     * Gets the three dimensional stack representation of the data
     * @return      Data values as stack
     */    
    public abstract ImageStack getImageStack();
    
    /**
     * Gets the pixel value located between pixel positions using linear 
     * interpolation
     * @param inp   Position to get
     * @return      Interpolated value
     */
    public abstract double getInterpolatedPixel(double inp);
    
    /**
     * Gets the pixel value located between pixel positions using linear 
     * interpolation
     * @param inpX  X Position to get
     * @param inpY  Y Position to get
     * @return      Interpolated value
     */
    public abstract double getInterpolatedPixel(double inpX, double inpY);    

    /**
     * Gets the pixel value located between pixels using linear interpolation
     * @param inpX  X Position to get
     * @param inpY  Y Position to get
     * @param inpZ  Z Position to get
     * @return      Interpolated value
     */
    public abstract double getInterpolatedPixel(double inpX, double inpY, double inpZ);    
    
    /**
     * Replaces the data in pixels of object with other values
     * @param inp   New pixel values
     */
    public abstract void copy(Data inp);
    
    /**
     * Duplicates the data      
     * @return      New data object duplicate
     */
    public abstract Data duplicate();    
        
    /**
     * Duplicates the data with new type; e.g. cast data from float to byte
     * @param type  Type of data which is used in the duplicate
     * @return      New data object duplicate with new type in pixels
     */
    public abstract Data duplicate(int type);

    /**
     * Checks whether the data has been expanded in memory due to reorienting;
     * needs to be done before input/output process operations
     * @return      True if data is expanded. 
     */
    public abstract boolean isExtended();   
    
    /**
     * Enable fast access to accelerate operations of single pixels    
     */
    public abstract void enableFast();
    
    /**
     * Disable fast access and store result
     */
    public abstract void disableFast();
        
    /**
     * Gets type of data
     * @return      Type of pixels is data
     */    
    public abstract int getType();
    
    /**
     * Gets the width of the data on the disk (in volumes this is not the
     * same pixel with as in Java memory if reorienting has been applied)
     * @return    Data width
     */
    public abstract int getWidth();
    
    /**
     * Gets the height of the data on the disk (in volumes this is not the
     * same pixel with as in Java memory if reorienting has been applied)
     * @return    Data height
     */
    public abstract int getHeight();
    
    /**
     * Gets the dimensions of the data on the disk (in volumes this is not the
     * same pixel with as in Java memory if reorienting has been applied)
     * @return    Data dimension in X
     */
    public abstract int getXSize();
    
    /**
     * Gets the dimensions of the data on the disk (in volumes this is not the
     * same pixel with as in Java memory if reorienting has been applied)
     * @return    Data dimension in Y
     */
    public abstract int getYSize();
    
    /**
     * Gets the dimensions of the data on the disk (in volumes this is not the
     * same pixel with as in Java memory if reorienting has been applied)
     * @return    Data dimension in Z
     */
    public abstract int getZSize();
    
    /**
     * Gets totaL size of the data (pixels in Data)
     * @return      Number of pixels in Data
     */    
    public abstract int getTotalSize();
    
    /**
     * Gets the size according to dimension size
     * @return    Data dimension size
     */
    public abstract int[] getSize();    
    
    /**
     * Gets the dimensions of the data (2D,3D)
     * @return    Data dimension
     */
    public abstract int getDimension();
    
    /**
     * Sets the pixels of the object from the given pixel array
     * @param inp   Pixels as object
     */        
    public abstract void setPixels(Object inp);

    /**
     * Gets the pixel objects for reading or setting of pixels
     * @param outp  Output object 
     */    
    public abstract void getPixels(Object outp);
    
    /**
     * Sets direction of volume to read data
     * @param inp    Direction to set, available X, Y and Z    
     */
    public abstract void setDirection(int inp);    
    
    /**
     * Gets direction of volume to read data
     * @return      Direction of voxels; available X, Y and Z
     */
    public abstract int getDirection();
    
    /**
     * Fills the data with a constant value
     * @param value     Pixel value to set
     */
    public abstract void setConstant(double value);
    
    /**
     * Adds a constant value to the data
     * @param value     Value to add
     */
    public abstract void add(double value);
    
    /**
     * Subtracts a constant value from the data
     * @param value     Value to subtract
     */    
    public abstract void subtract(double value);
    
    /**
     * Multiplies the data with a constant value
     * @param value     Value to use in multiplication
     */    
    public abstract void multiply(double value);
    
    /**
     * Divides the data by a constant value
     * @param value     Value to use in division
     */    
    public abstract void divide(double value);
    
    /**
     * Computes the data to the power of a constant value
     * @param value     Value to use as exponent
     */    
    public abstract void pow(double value);
    
    /**
     * Computes the square root of data
     */    
    public abstract void sqrt();
    
    /**
     * Computes the absolute value of data
     */    
    public abstract void abs();
    
    /**
     * Adds the input image to the data element-wise
     * @param image     Image to use in addition     
     */    
    public abstract void add(Data image);
    
    /**
     * Subtracts the input image from the data element-wise
     * @param image     Image to use in subtraction     
     */ 
    public abstract void subtract(Data image);
    
    /**
     * Multiplies the data with the input image element-wise
     * @param image     Image to use in multiplication     
     */     
    public abstract void multiply(Data image);
    
    /**
     * Divides the data by another image element-wise
     * @param image     Image to use in division     
     */ 
    public abstract void divide(Data image);    
    
    /**
     * Normalizes the data to the full range
     */    
    public abstract void normalizeContrast();    
    
    /**
     * Shows the data as ImagePlus
     * @param name  Name of displayed Data
     * @return      Pointer to displayed ImagePlus 
     */
    public abstract ImagePlus show(String name);
    
    /**
     * Shows the data as ImagePlus at the given frame position
     * @param name      Name of displayed Data
     * @param position  Frame position in display     
     * @return          Pointer to displayed ImagePlus 
     */
    public abstract ImagePlus show(String name, Point position);
    
    /**
     * Sets the Boundary        
     * @param type  Boundary type
     */    
    public abstract void setBoundaryCondition(int type);
    
    /**
     * Sets the Boundary        
     * @param boundary  Boundary type
     * @param dim       Dimension to set boundary (X,Y or Z)  
     */    
    public abstract void setBoundaryCondition(int dim, int boundary);
    
    /**
     * Extend the border so that filtering can be done without mirror boundary
     * @param sizeX     New X dimension
     * @param sizeY     New Y dimension
     * @param sizeZ     New Z dimension     
     * @return          Extended data without problems in border
     */
    public abstract Data extendBorder(int sizeX, int sizeY, int sizeZ);      

    /**
     * Extend the border so that filtering can be done without mirror boundary
     * @param sizeX     New X dimension
     * @param sizeY     New Y dimension
     * @return          Extended data without problems in border
     */
    public abstract Data extendBorder(int sizeX, int sizeY);
    
    /**
     * Extend the border so that filtering can be done without mirror boundary
     * @param size  Additional pixels in each spatial direction
     * @return      Extended data without problems in border
     */
    public abstract Data extendBorder(int size);
    
    /**
     * Removes the additional border
     * @return      Data without additional border
     */
    public abstract Data removeBorder();
    
    /**
     * Updates the extended border of data
     */
    public abstract void updateBorder();
    
    /**
     * Updates an image display with new data
     * @param image     Reference to ImagePlus that displays data     
     */
    public abstract void updateDisplay(ImagePlus image);
}
