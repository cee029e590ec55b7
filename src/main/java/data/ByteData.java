/*
 * Holds an image of unsigned 8-bit pixels in one to three dimensions on top of an ImageJ
 * ImageStack. Each slice's byte array sits in stack and is indexed as x + nx*y within slice z.
 * Reads and writes move values between those slices and double arrays as single pixels, lines,
 * planes, blocks and centered neighbourhoods, and lines and planes follow the dir field, which the
 * Data-typed get and put overloads overwrite as a side effect. Unless fast is set, positions
 * outside the image are found by provoking index exceptions: reads then rebuild their indices by
 * the bc rule, while writes are clipped to the image. Further members convert, copy, extend
 * borders, apply per-pixel arithmetic and display through ImageJ.
 */
package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Point;

/**
 *  Byte =  8-bit unsigned integer: ImageJ style
 *
 */

class ByteData extends Data {

  /**
   * Extent along x; every slice array holds nx*ny values, with unused axes set to 1, so a pixel is
   * found at x + nx*y in slice z.
   */
  private int nx = 0;
  private int ny = 0;
  private int nz = 0;
  /**
   * Product nx*ny*nz, set by the constructors and returned by getTotalSize.
   */
  private int size = 0;
  /**
   * Rule the non-fast reads use to fill positions outside the image: MIRROR, PERIODIC or CONSTANT.
   * Any other value makes the fallback throw ArrayStoreException. Plane and line reads copy it
   * into their temporary images.
   */
  private int bc = MIRROR;
  /**
   * Value used by the CONSTANT rule for outside positions. It is private and never assigned after
   * its declaration, so here it is 0.
   */
  private int constant = 0;
  /**
   * 1, 2 or 3, derived from which sizes exceed 1. It picks the interpolation formula and the
   * dispatch in the Object and Coordinate overloads.
   */
  private int dimension = 1;
  /**
   * Axis or plane code that the line and plane reads and writes follow. The Data-typed overloads
   * that take a dir argument overwrite it, and it stays changed after they return.
   */
  private int dir = X;
  private ImageStack istack = null;
  /**
   * The stack's own slice array from getImageArray, so writes through it change istack. Entries
   * past the last slice can be null, which is why several reads also catch NullPointerException
   * when z is out of range.
   */
  private Object[] stack = null;
  /**
   * When true, every read and write skips bounds probing and boundary handling, and the caller
   * must keep every index inside the image.
   */
  private boolean fast = false;

  /**
   * Builds a blank 1D image as one ByteProcessor slice nx wide and 1 high.
   */
  public ByteData(int nx) {

    if (nx <1)
      throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

    dimension = 1;
    this.nx = nx;
    ny = 1;
    nz = 1;
    size = nx;
    bc = MIRROR;
    dir = X;
    istack = new ImageStack(nx,ny);
    ByteProcessor bp = new ByteProcessor(nx,ny);
    istack.addSlice("",bp);
    // stack[0] is then a byte[] of length nx that all accessors cast and index.
    stack = istack.getImageArray();

  }

   /**
    * Builds a blank image, treated as 1D when ny is 1 and as 2D otherwise.
    */
   public ByteData(int nx, int ny) {

    if (nx <1)
      throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

     if (ny <1)
       throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");

     if (ny == 1)
       dimension = 1;
     else
     dimension = 2;
    this.nx = nx;
    this.ny = ny;
    nz = 1;
    size = nx * ny;
    bc = MIRROR;
    dir = X;
    istack = new ImageStack(nx,ny);
    ByteProcessor bp = new ByteProcessor(nx,ny);
    istack.addSlice("",bp);
    stack = istack.getImageArray();

  }

  /**
   * Builds a blank image of nz slices. dir starts at XY whatever the dimension, unlike the one-
   * and two-size constructors, which start at X.
   */
  public ByteData(int nx, int ny, int nz) {

    if (nx <1)
      throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

     if (ny <1)
       throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");

      if (nz <1)
        throw new IndexOutOfBoundsException("The nz size ("+nz+") of the image is incorrect.");

     if (ny == 1 && nz == 1)
       dimension = 1;
     else if (nz == 1)
       dimension = 2;
     else
       dimension = 3;

    this.nx = nx;
    this.ny = ny;
    this.nz = nz;
    size = nx * ny * nz;
    bc = MIRROR;
    dir = XY;
    istack = new ImageStack(nx,ny);
    // Each slice gets its own processor, so the nz byte arrays are independent.
    for (int z=0; z<nz; z++) {
      ByteProcessor bp = new ByteProcessor(nx,ny);
      istack.addSlice("",bp);
    }
    stack = istack.getImageArray();

  }

  /**
   * Wraps an existing processor as the only slice. Later access casts each slice to byte[], so the
   * processor is expected to hold byte pixels. The sizes are not checked.
   */
  public ByteData(ImageProcessor bp) {

    nx = bp.getWidth();
    ny = bp.getHeight();
    nz = 1;
    size = nx * ny * nz;
    if (ny == 1)
      dimension = 1;
    else
      dimension = 2;
    bc = MIRROR;
    dir = X;
    istack = new ImageStack(nx,ny);
    istack.addSlice("",bp);
    stack = istack.getImageArray();

  }

  /**
   * For one slice, only the current processor of imp is used. For several slices, imp's stack
   * object becomes istack and its slice arrays become stack.
   */
  public ByteData(ImagePlus imp) {

    ImageProcessor bp = imp.getProcessor();
    nx = imp.getWidth();
    ny = imp.getHeight();
    nz = imp.getStackSize();
    size = nx * ny * nz;
    if (ny == 1 && nz == 1)
      dimension = 1;
    else if (nz == 1)
      dimension = 2;
    else
      dimension = 3;
    if (dimension == 1) {
      istack = new ImageStack(nx,ny);
      istack.addSlice("",bp);
      dir = X;
      stack = istack.getImageArray();
    }
    else if (dimension == 2) {
      istack = new ImageStack(nx,ny);
      istack.addSlice("",bp);
      dir = X;
      stack = istack.getImageArray();
    }
    else {
      // Only this branch takes istack from imp, so reads and writes of a 3D image go through the
      // arrays that imp.getStack() returned.
      istack = imp.getStack();
      dir = XY;
      stack = istack.getImageArray();
    }
    bc = MIRROR;

  }

  /**
   * Keeps one colour channel of an RGB image as bytes, slice by slice. A color value that matches
   * no case builds nothing: stack stays null and dimension keeps its initial 1.
   */
  public ByteData(ImagePlus imp, int color) {

    nx = imp.getWidth();
    ny = imp.getHeight();
    nz = imp.getStackSize();
    // Scratch arrays for the channels that are dropped; getRGB fills all three, and these are
    // reused across slices.
    byte[] red = new byte[nx*ny];
    byte[] green = new byte[nx*ny];
    byte[] blue = new byte[nx*ny];
    switch (color) {
    case RED:
      if (nx <1)
	throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

      if (ny <1)
	throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");

      if (ny == 1 && nz == 1)
	dimension = 1;
      else if (nz == 1)
	dimension = 2;
      else
	dimension = 3;

      size = nx * ny * nz;
      bc = MIRROR;
      dir = (dimension == 3) ? 3 : 0;
      istack = new ImageStack(nx,ny);
      for (int z=0; z<nz; z++) {
	// Each slice must be a ColorProcessor. A fresh array goes in the channel's position of getRGB,
	// so every slice keeps its own pixels.
	ColorProcessor cp = (ColorProcessor)imp.getStack().getProcessor(z+1);
	byte[] bytetable = new byte[nx*ny];
	cp.getRGB(bytetable,green,blue);
	ByteProcessor bp = new ByteProcessor(nx,ny);
	bp.setPixels(bytetable);
	istack.addSlice("",bp);
      }
      stack = istack.getImageArray();
      break;
    case GREEN:
      if (nx <1)
	throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

      if (ny <1)
	throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");

      if (ny == 1 && nz == 1)
	dimension = 1;
      else if (nz == 1)
	dimension = 2;
      else
	dimension = 3;

      size = nx * ny * nz;
      bc = MIRROR;
      dir = (dimension == 3) ? 3 : 0;
      istack = new ImageStack(nx,ny);
      for (int z=0; z<nz; z++) {
	ColorProcessor cp = (ColorProcessor)imp.getStack().getProcessor(z+1);
	byte[] bytetable = new byte[nx*ny];
	cp.getRGB(red,bytetable,blue);
	ByteProcessor bp = new ByteProcessor(nx,ny);
	bp.setPixels(bytetable);
	istack.addSlice("",bp);
      }
      stack = istack.getImageArray();
      break;
    case BLUE:
      if (nx <1)
	throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");

      if (ny <1)
	throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");

      if (ny == 1 && nz == 1)
	dimension = 1;
      else if (nz == 1)
	dimension = 2;
      else
	dimension = 3;

      size = nx * ny * nz;
      bc = MIRROR;
      dir = (dimension == 3) ? 3 : 0;
      istack = new ImageStack(nx,ny);
      for (int z=0; z<nz; z++) {
	ColorProcessor cp = (ColorProcessor)imp.getStack().getProcessor(z+1);
	byte[] bytetable = new byte[nx*ny];
	cp.getRGB(red,green,bytetable);
	ByteProcessor bp = new ByteProcessor(nx,ny);
	bp.setPixels(bytetable);
	istack.addSlice("",bp);
      }
      stack = istack.getImageArray();
      break;
    }

  }

  /**
   * Uses the given stack as is, with no size checks; dimension and dir follow from how many sizes
   * exceed 1.
   */
  public ByteData(ImageStack istack) {

    this.istack = istack;
    nx = istack.getWidth();
    ny = istack.getHeight();
    nz = istack.getSize();
    size = nx * ny * nz;
    if (ny == 1 && nz == 1) {
      dimension = 1;
      dir = X;
    }
    else if (nz == 1) {
      dimension = 2;
      dir = X;
    }
    else {
      dimension = 3;
      dir = XY;
    }
    stack = istack.getImageArray();
    bc = MIRROR;

  }

  /**
   * Linear interpolation for a 1D image; the y and z positions passed on are 0.
   */
  public double getInterpolatedPixel(double xr) {

    return (getInterpolatedPixel(xr,0.0,0.0));
  }

  public double getInterpolatedPixel(double xr, double yr) {

    return (getInterpolatedPixel(xr,yr,0.0));
  }

  /**
   * Reads the 2, 2x2 or 2x2x2 pixels at floor(position) and floor(position)+1 through
   * getNeighborhood with arrays of side 2. A side of 2 gives a half size of 0, so the window
   * starts at the floored index itself. Near an edge the upper neighbour falls outside, and the
   * non-fast neighbourhood read supplies it by bc.
   */
  public double getInterpolatedPixel(double xr, double yr, double zr) {

    double value = 0;
    switch(dimension) {
    case 1:
      {
	double[] values = new double[2];
	double s,q;
	// The local floor rounds down for negative positions too, so xr = -0.5 gives xi = -1 and s =
	// 0.5 instead of truncating to 0.
	int xi = floor(xr);
	s = xr - xi;
	getNeighborhood(xi,values);
	// Equals s*v1 + (1-s)*v0. For xr = 2.25 with pixels 10 at x = 2 and 20 at x = 3: s = 0.25,
	// giving 0.25*20 + 0.75*10 = 12.5.
	q = s*values[1] - (s-1)*values[0];
	return(q);
      }
    case 2:
      {
	double[][] values = new double[2][2];
	double s,q,t;
	int xi = floor(xr);
	int yi = floor(yr);
	s = xr - xi;
	t = yr - yi;
	getNeighborhood(xi,yi,values);
	// Expands to (1-s)(1-t)v00 + (1-s)t v01 + s(1-t)v10 + st v11, the bilinear weights. For s = t
	// = 0.5, each corner weighs 0.25.
	q = (s-1)*(values[0][0]*(t-1) - values[0][1]*t) - s*(values[1][0]*(t-1) - values[1][1]*t);
	return(q);
      }
    case 3:
      {
	double[][][] values = new double[2][2][2];
	double s,q,t,r;
	int xi = floor(xr);
	int yi = floor(yr);
	int zi = floor(zr);
	s = xr - xi;
	t = yr - yi;
	r = zr - zi;
	getNeighborhood(xi,yi,zi,values);
	// q is the bilinear value in plane zi and value the one in plane zi+1; the return line mixes
	// them as r*value + (1-r)*q.
	q = (s-1)*(values[0][0][0]*(t-1) - values[0][1][0]*t) - s*(values[1][0][0]*(t-1) - values[1][1][0]*t);
	value = (s-1)*(values[0][0][1]*(t-1) - values[0][1][1]*t) - s*(values[1][0][1]*(t-1) - values[1][1][1]*t);
	return(value*r - q*(r-1));
      }
    }
    // Reached only when dimension is outside 1 to 3, returning 0.
    return(value);
  }

  /**
   * Reads a block, plane or line, chosen by the array type and by dir, with its corner at the
   * origin.
   */
  public void get(Object array) {       // argument = array of values

    get(new Coordinate(0,0,0),array);

  }

  /**
   * Writes the array back with its corner at the origin, through the same type-based dispatch as
   * put(Coordinate, Object).
   */
  public void put(Object array) {	// argument = array of values

    put(new Coordinate(0,0,0),array);

  }

  /**
   * Returns one pixel as an unsigned value from 0 to 255; the & 0xff undoes Java's signed byte, so
   * stored byte -56 reads as 200.
   */
  public double get(Coordinate position) {
    double value = 0;

    if (fast) {
	// No checks here: an x outside the row silently lands in a neighbouring row, and other bad
	// indices throw the raw array exception.
	return (((byte[])stack[position.z])[position.x+nx*position.y] & 0xff);
    }
    try {
      double dumb;
      // An x outside [0, nx) would not fail on its own: with nx = 10, x = 12 at y = 0 reads index
      // 12, which is pixel (2,1). Indexing stack with -1 always throws, and that sends control to
      // the catch.
      if (position.x < 0) dumb = ((byte[])stack[-1])[0]; // Essai index minus 1
      if (position.x >= nx) dumb = ((byte[])stack[-1])[0];
      return (((byte[])stack[position.z])[position.x+nx*position.y] & 0xff);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // The cases fall through on purpose, so a 3D image checks z, then y, then x, while a 2D
      // image starts at y. The first bad axis is reported as ArrayStoreException.
      switch (dimension) {
      case 3:
	if (position.z<0) throw new ArrayStoreException("z = "+position.z+" out of bounds z<0");
	if (position.z>=nz) throw new ArrayStoreException("z = "+position.z+" out of bounds z >= nz");
      case 2:
	if (position.y<0) throw new ArrayStoreException("y = "+position.y+" out of bounds y<0");
	if (position.y>=ny) throw new ArrayStoreException("y = "+position.y+" out of bounds y >= ny");
      case 1:
	if (position.x<0) throw new ArrayStoreException("x = "+position.x+" out of bounds x<0");
	if (position.x>=nx) throw new ArrayStoreException("x = "+position.x+" out of bounds x >= nx");
      }
      // Reached when no checked axis is out of range, for example y = 1 in a 1D image, where case
      // 1 checks only x.
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Stores round(value) cast to byte, so values wrap modulo 256: 300 is stored as 44 and -1 as
   * 255. The bounds handling matches get(Coordinate).
   */
  public void put(Coordinate position, double value) {

    if (fast) {
	((byte[])stack[position.z])[position.x+nx*position.y] = (byte)round(value);
      return;
    }
    try {
      double dumb;
      if (position.x < 0) dumb = ((byte[])stack[-1])[0]; // Essai index minus 1
      if (position.x >= nx) dumb = ((byte[])stack[-1])[0];
      ((byte[])stack[position.z])[position.x+nx*position.y] = (byte)round(value);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      switch (dimension) {
      case 3:
	if (position.z<0) throw new ArrayStoreException("z = "+position.z+" out of bounds z<0");
	if (position.z>=nz) throw new ArrayStoreException("z = "+position.z+" out of bounds z >= nz");
      case 2:
	if (position.y<0) throw new ArrayStoreException("y = "+position.y+" out of bounds y<0");
	if (position.y>=ny) throw new ArrayStoreException("y = "+position.y+" out of bounds y >= ny");
      case 1:
	if (position.x<0) throw new ArrayStoreException("x = "+position.x+" out of bounds x<0");
	if (position.x>=nx) throw new ArrayStoreException("x = "+position.x+" out of bounds x >= nx");
      }
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Dispatches on dimension and then on the array type; an array of another type is ignored. A
   * double[] reads a line along dir, and a double[][] in a 3D image reads a plane along dir.
   */
  public void get(Coordinate position, Object array) {          // argument = corner coord and array of values

    switch (dimension) {
    case 2:
      // In a 2D image, a double[][] is a block at (x, y), while a double[][][] uses the 3D block
      // read with position.z.
      if (array instanceof double[][])
	get(position.x,position.y,(double[][])array);
      else if (array instanceof double[][][])
	get(position.x,position.y,position.z,(double[][][])array);
      else if (array instanceof double[])
	get(position.x,position.y,(double[])array);
      break;
    case 3:
      if (array instanceof double[][])
	get(position.x,position.y,position.z,(double[][])array);
      else if (array instanceof double[][][])
	get(position.x,position.y,position.z,(double[][][])array);
      else if (array instanceof double[])
	get(position.x,position.y,position.z,(double[])array);
      break;
    case 1:
      if (array instanceof double[])
	get(position.x,(double[])array);
      else if (array instanceof double[][])
	get(position.x,0,(double[][])array);
      else if (array instanceof double[][][])
	get(position.x,0,0,(double[][][])array);
      break;
    }
}

  /**
   * Mirror of get(Coordinate, Object) for writes, with the same dispatch on dimension and array
   * type.
   */
  public void put(Coordinate position, Object array) {               // argument = corner coord and array of values
    switch (dimension) {
    case 2:
      if (array instanceof double[][])
	put(position.x,position.y,(double[][])array);
      else if (array instanceof double[][][])
	put(position.x,position.y,position.z,(double[][][])array);
      else if (array instanceof double[])
	put(position.x,position.y,(double[])array);
      break;
    case 3:
      if (array instanceof double[][])
	put(position.x,position.y,position.z,(double[][])array);
      else if (array instanceof double[][][])
	put(position.x,position.y,position.z,(double[][][])array);
      else if (array instanceof double[])
	put(position.x,position.y,position.z,(double[])array);
      break;
    case 1:
      if (array instanceof double[])
	put(position.x,(double[])array);
      else if (array instanceof double[][])
	put(position.x,0,(double[][])array);
      else if (array instanceof double[][][])
	put(position.x,0,0,(double[][][])array);
      break;
    }
  }
  /**
   * Reads a block of array.length x array[0].length x array[0][0].length pixels with its lowest
   * corner at (xl, yl, zl). array[i][j][k] receives pixel (xl+i, yl+j, zl+k).
   */
  public void get(int xl, int yl, int zl, double[][][] array) {          // argument = corner coord and array of values
    int xc,yc,zc,dx,dy,dz;
    double dumb;

    // Look for the size of the array
    int index;
    int length = array.length;
    int width = array[0].length;
    int height = array[0][0].length;

    if (fast) {
      // The rows of a block are not contiguous: after length values, reste = nx - length skips to
      // the next row. With nx = 10 and length 4, 6 values are skipped.
      int point = xl + yl*nx;
      int reste = nx - length;
      for (int k=0; k<height; k++ ) {
	index = point;
	for (int j=0; j<width; j++ ) {
	    for (int i=0; i<length; i++ ) {
		array[i][j][k] = ((byte[])stack[zl])[index++] & 0xff;
	    }
	    index += reste;
	}
	    zl++;
      }
      return;
    }
    try {
      // The first probe validates the corner: x is forced to fail outside [0, nx), and the array
      // lookup fails for a y or z outside the image. The CONSTANT branch later relies on the
      // corner being inside.
      if (xl < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (xl >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[zl])[xl+nx*yl] & 0xff;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne){
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    try {
      // Sends any block reaching the last column or beyond to the fallback. A block that ends
      // exactly at column nx-1 also goes there, and the fallback yields the same values through
      // its index tables.
      if (xl+length >= nx) dumb=((byte[])stack[-1])[0];
      // Probes the far corner so that a block overrunning y or z fails before copying starts. An
      // overrun during the copy also lands in the catch, which rewrites every element.
      dumb = ((byte[])stack[zl + height-1])[xl+length-1+(yl+width-1)*nx] & 0xff; // Essai last
      int kindex = zl;
      int point = xl+yl*nx;
      int reste = nx - length;
      for (int k=0; k<height; k++ ) {
	index = point;
	for (int j=0; j<width; j++ ) {
	    for (int i=0; i<length; i++ ) {
		array[i][j][k] = ((byte[])stack[kindex])[index++] & 0xff;
	    }
	    index += reste;
	}
	kindex++;
      }
    }
    catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
      // The fallback maps each block coordinate to an in-image index per axis once, then gathers
      // through these tables.
      int[] xpts = new int[length];
      int[] ypts = new int[width];
      int[] zpts = new int[height];
      int xptr=0;
      int yptr=0;
      int zptr=0;
      switch (bc) {
      case MIRROR:
	int nx2;
	int ny2;
	int nz2;
	// MIRROR reflects without repeating the edge pixel, with period 2n-2. A size of 1 uses period
	// 1, so every index maps to 0.
	if (nx>1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	if (ny>1)
	  ny2 = 2*ny - 2;
	else
	  ny2 = 1;
	if (nz>1)
	  nz2 = 2*nz - 2;
	else
	  nz2 = 1;

	for (xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	for (yc=0; yc<width; yc++ )
	  {
	    yptr = yl+yc;
	    while (yptr<0) yptr = yptr + ny2;
	    while (yptr>=ny) {
	      yptr = ny2-yptr;
	      if (yptr < 0) yptr = -yptr;
	    }
	    ypts[yc] = yptr;
	  }
	for (zc=0; zc<height; zc++ )
	  {
	    zptr = zl+zc;
	    while (zptr<0) zptr = zptr + nz2;
	    while (zptr>=nz) {
	      zptr = nz2-zptr;
	      if (zptr < 0) zptr = -zptr;
	    }
	    zpts[zc] = zptr;
	  }
	break;
      case PERIODIC:
	// With period n, a step of n - x followed by a sign flip equals x - n, so indices wrap: with
	// nx = 5, 7 gives 2 and 10 gives 5 and then 0.
	nx2 = nx;
	ny2 = ny;
	nz2 = nz;
	for (xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	for (yc=0; yc<width; yc++ )
	  {
	    yptr = yl+yc;
	    while (yptr<0) yptr = yptr + ny2;
	    while (yptr>=ny) {
	      yptr = ny2-yptr;
	      if (yptr < 0) yptr = -yptr;
	    }
	    ypts[yc] = yptr;
	  }
	for (zc=0; zc<height; zc++ )
	  {
	    zptr = zl+zc;
	    while (zptr<0) zptr = zptr + nz2;
	    while (zptr>=nz) {
	      zptr = nz2-zptr;
	      if (zptr < 0) zptr = -zptr;
	    }
	    zpts[zc] = zptr;
	  }
	break;
      case CONSTANT:
	// Fills the whole array with the constant, then copies the part inside the image. The corner
	// was already checked, so only the far side is shortened: nx = 10, xl = 7, length 5 copies 3
	// columns.
	for (dz=0; dz<height; dz++)
	  for (dy=0; dy<width; dy++)
	    for (dx=0; dx<length; dx++)
	      array[dx][dy][dz] = (byte)round(constant);
	if (xl+length > nx) length = nx-xl;
	if (yl+width > ny) width = ny-yl;
	if (zl+height > nz) height = nz-zl;
	int kindex = zl;
	int point = xl+yl*nx;
	int reste = nx - length;
	for (int k=0; k<height; k++ ) {
	  index = point;
	  for (int j=0; j<width; j++ ) {
	    for (int i=0; i<length; i++ ) {
	      array[i][j][k] = ((byte[])stack[kindex])[index++] & 0xff;
	    }
	    index += reste;
	  }
	  kindex++;
	}
	return;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      // Gathers each element through the index tables, so any rule above shares this loop.
      for (int k=0; k<height; k++ ) {
	for (int j=0; j<width; j++ ) {
	  for (int i=0; i<length; i++ ) {
	    index = xpts[i]+ypts[j]*nx;
	    array[i][j][k] = ((byte[])stack[zpts[k]])[index] & 0xff;
	  }
	}
      }
    }
  }

  /**
   * Reads a 2D plane of a 3D image selected by dir. array[i][j] runs over x and y for XY, z and y
   * for ZY, and x and z for XZ. zl, xl or yl selects the fixed slice, column or row.
   */
  public void get(int xl, int yl, int zl, double[][] array) {          // argument = corner coord and array of values
    byte[] buffer;
    Data tmp;
    switch (dir) {
    case XY: if (fast) {

      // Look for the size of the array
      int width2 = array.length;
      int height2 = array[0].length;
      int index2 = xl + nx * yl;
      int reste2 = nx - width2;

	for (int j=0; j<height2; j++ ) {
	    for (int i=0; i<width2; i++ ) {
		array[i][j] = ((byte[])stack[zl])[index2++] & 0xff;
	    }
	    index2 += reste2;
	}
      	return;
    }
    // Without fast, the selected plane is copied into a temporary 2D image, and that image does
    // the boundary handling with this image's bc.
    tmp =  new ByteData(nx,ny);
    tmp.setBoundaryCondition(bc,0);
    // buffer is the temporary image's live slice array, so filling it sets that image's pixels.
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int max=nx*ny;
      // Copies all of slice zl. A zl outside the stack fails on the index or on a null slot, and
      // MessageOutofBounds then always throws.
      for(int i=0; i<max; i++) {	// load the image
	buffer[index] = ((byte[])stack[zl])[index];
	index++;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,0,zl,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne){
      MessageOutofBounds(0,0,zl,nx,ny,nz);
      return;
    }
    tmp.get(xl,yl,array);
    break;
  case ZY:
    // Fast ZY: array[i][j] is pixel (xl, yl+j, zl+i), so the first index walks through slices.
    if (fast) {

      // Look for the size of the array
      int width2 = array.length;
      int height2 = array[0].length;
      int index2 = xl + nx * yl;

	for (int j=0; j<height2; j++ ) {
	  int kindex2 = zl;
	  for (int i=0; i<width2; i++ ) {
	    array[i][j] = ((byte[])stack[kindex2])[index2] & 0xff;
	    kindex2++;
	  }
	  index2 += nx;
	}
	return;
    }
    // The temporary image is nz wide and ny high, with temp(z, y) = this(xl, y, z), so its x axis
    // is this image's z axis.
    tmp =  new ByteData(nz,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int position = xl;
      for(int i=0; i<ny; i++) {	// load the image
	for(int j=0; j<nz; j++) {
	  // The buffer is filled z-fastest: index = z + y*nz matches the temporary image's x + y*width
	  // layout.
	  buffer[index] = ((byte[])stack[j])[position];
	  index++;
	}
	position += nx;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,0,0,nx,ny,nz);
      return;
    }
    // The corner is passed as (zl, yl) because the temporary image's x axis holds z.
    tmp.get(zl,yl,array);
    break;
  case XZ:
    // Fast XZ: array[i][j] is pixel (xl+i, yl, zl+j), one row of each successive slice.
    if (fast) {

      // Look for the size of the array
      int width2 = array.length;
      int height2 = array[0].length;
      int index2 = xl + nx * yl;
      int zindex2 = zl;
	for (int j=0; j<height2; j++ ) {
	    for (int i=0; i<width2; i++ ) {
		array[i][j] = ((byte[])stack[zindex2])[index2+i] & 0xff;
	    }
	    zindex2++;
	}
	return;
    }
    // The temporary image is nx wide and nz high, with temp(x, z) = this(x, yl, z). Each slice
    // contributes row yl as one row of the buffer.
    tmp =  new ByteData(nx,nz);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int position = yl * nx;
      for(int k=0; k<nz; k++) {
	for(int i=0; i<nx; i++) {	// load the image
	  buffer[index] = ((byte[])stack[k])[i+position];
	  index++;
	}
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,yl,0,nx,ny,nz);
      return;
    }
    // Reads the temporary image at (xl, zl), since its second axis is z.
    tmp.get(xl,zl,array);
    break;
  default:
    throw new ArrayStoreException("Unexpected direction"+dir);
  }
}

  /**
   * Reads a line starting at (xl, yl, zl) along the axis given by dir: 0 = x, 1 = y, 2 = z. The
   * work is done through a temporary image with this image's bc, except on the fast path.
   */
  public void get(int xl, int yl, int zl, double[] array) {          // argument = start coord and array of values
    byte[] buffer;
    Data tmp;
    switch (dir) {
    case X:
      if (fast) {
	// Fast X reads array.length consecutive values of row yl in slice zl.
	int length2 = array.length;

	int index2 = xl + nx * yl;
	for(int i=0; i<length2; i++) {	// load the image
		array[i] = ((byte[])stack[zl])[index2++] & 0xff;
	}
	return;
      }
      tmp = new ByteData(nx,ny);
      tmp.setBoundaryCondition(bc,0);
      buffer = (byte[])tmp.getReferencePixels()[0];
      try {
	int index = 0;
	int max=nx*ny;
      for(int i=0; i<max; i++) {	// load the image
	buffer[index] = ((byte[])stack[zl])[index];
	index++;
      }
      }
      catch (ArrayIndexOutOfBoundsException ime) {
	MessageOutofBounds(0,0,zl,nx,ny,nz);
	return;
      }
      catch (NullPointerException ne) {
	MessageOutofBounds(0,0,zl,nx,ny,nz);
	return;
      }
      tmp.setDirection(X);
      tmp.get(xl,yl,array);
      break;
    case Y:
      if (fast) {
	int length2 = array.length;
	int index2 = xl + nx * yl;
	for(int i=0; i<length2; i++) {	// load the image
		// Fast Y steps by nx, one row per element, within slice zl.
		array[i] = ((byte[])stack[zl])[index2] & 0xff;
		index2 += nx;
	}
	return;
      }
      tmp = new ByteData(nx,ny);
      tmp.setBoundaryCondition(bc,0);
      buffer = (byte[])tmp.getReferencePixels()[0];
      try {
	int index = 0;
	int max=nx*ny;
      for(int i=0; i<max; i++) {	// load the image
	buffer[index] = ((byte[])stack[zl])[index];
	index++;
      }

      }
      catch (ArrayIndexOutOfBoundsException ime) {
	MessageOutofBounds(0,0,zl,nx,ny,nz);
	return;
      }
      catch (NullPointerException ne) {
	MessageOutofBounds(0,0,zl,nx,ny,nz);
	return;
      }
      tmp.setDirection(Y);
      tmp.get(xl,yl,array);
      break;
    case Z:
      if (fast) {
	int length2 = array.length;
	int zindex2 = zl;
	int index2 = xl + nx * yl;
	for(int i=0; i<length2; i++) {	// load the image
		array[i] = ((byte[])stack[zindex2++])[index2] & 0xff;
	}
	return;
      }
      // For Z the temporary image holds z along its x axis, so a read along its x direction at
      // (zl, yl) walks through the slices at column xl.
      tmp = new ByteData(nz,ny);
      tmp.setBoundaryCondition(bc,0);
      buffer = (byte[])tmp.getReferencePixels()[0];
      try {
	int index = 0;
	int position = xl;
	for(int i=0; i<ny; i++) {	// load the image
	  for(int j=0; j<nz; j++) {
		  buffer[index] = ((byte[])stack[j])[position];
		  index++;
	  }
	  position += nx;
	}
      }
      catch (ArrayIndexOutOfBoundsException e) {
	MessageOutofBounds(xl,0,0,nx,ny,nz);
	return;
      }
      tmp.setDirection(X);
      tmp.get(zl,yl,array);
      break;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /**
   * 2D block read with array[i][j] = pixel (xl+i, yl+j) of slice 0, using the same probe, fallback
   * and rule tables as the 3D block read.
   */
  public void get(int xl, int yl, double[][] array) {          // argument = corner coord and array of values
    int xc,yc,dx,dy;
    double dumb;

    // Look for the size of the array
    int length = array.length;
    int width= array[0].length;
    if (fast) {
      int index = xl + yl * nx;
      int reste =  nx - length;
      for(int j=0; j<width; j++) {
	for(int i=0; i<length; i++) {
	  array[i][j] = ((byte[])stack[0])[index++] & 0xff;
	}
	index +=reste;
      }
      return;
    }
    // Validates the corner. Only index errors are caught here, because the image has one slice.
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (xl >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[xl+nx*yl] & 0xff;
    }
    catch (ArrayIndexOutOfBoundsException e){
      MessageOutofBounds(xl,yl,0,nx,ny,nz);
      return;
    }
    try {
      // A block reaching the last column goes to the fallback, as does any overrun found by the
      // far-corner probe or during the copy.
      if (xl+length >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[xl+length-1+(yl+width-1)*nx] & 0xff; // Essai last
      int index = yl*nx + xl;
      int reste = nx - length;
      for(int j=0; j<width; j++) {
	for(int i=0; i<length; i++) {
	  array[i][j] = ((byte[])stack[0])[index++] & 0xff;
	}
	index +=reste;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      int[] xpts = new int[length];
      int[] ypts = new int[width];
      int xptr=0;
      int yptr=0;
      switch (bc) {
      case MIRROR:
	int nx2;
	int ny2;
	if (nx>1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	if (ny>1)
	  ny2 = 2*ny - 2;
	else
	  ny2 = 1;

	for (xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	for (yc=0; yc<width; yc++ )
	  {
	    yptr = yl+yc;
	    while (yptr<0) yptr = yptr + ny2;
	    while (yptr>=ny) {
	      yptr = ny2-yptr;
	      if (yptr < 0) yptr = -yptr;
	    }
	    ypts[yc] = yptr;
	  }
	break;
      case PERIODIC:
	nx2 = nx;
	ny2 = ny;
	for (xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	for (yc=0; yc<width; yc++ )
	  {
	    yptr = yl+yc;
	    while (yptr<0) yptr = yptr + ny2;
	    while (yptr>=ny) {
	      yptr = ny2-yptr;
	      if (yptr < 0) yptr = -yptr;
	    }
	    ypts[yc] = yptr;
	  }
	break;
      case CONSTANT:
	// Fills with the constant and copies only the in-image part. The corner is known to be inside,
	// so only width and height are clipped.
	for (dy=0; dy<width; dy++)
	  for (dx=0; dx<length; dx++)
	    array[dx][dy] = (byte)round(constant);
	if (xl+length > nx) length = nx-xl;
	if (yl+width > ny) width = ny-yl;
	int position = xl + yl* nx;
	int reste= nx - length;
	for(int j=0; j<width; j++) {
	  for(int i=0; i<length; i++) {
	    array[i][j] = ((byte[])stack[0])[position++] & 0xff;
	  }
	  position += reste;
	}
	return;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      // Each row offset ypts[j]*nx is computed once, and the x table is added to it.
      for (int j=0; j<width; j++ ) {
	int value = ypts[j] * nx;
	for (int i=0; i<length; i++ ) {
	  int pos = value + xpts[i];
	  array[i][j] = ((byte[])stack[0])[pos] & 0xff;
	}
      }
    }
  }

  /**
   * Reads a line of slice 0 starting at (xl, yl), along x or y according to dir. The fallback
   * applies bc to the one moving axis only.
   */
  public void get(int xl, int yl, double[] array) {          // argument = x,y coord and array of values
    double dumb;
    switch(dir) {
    case X:
      int length = array.length;
      if (fast) {
	int index = xl + yl * nx;
	for(int i=0; i<length; i++) {	// load the image
	  array[i] = ((byte[])stack[0])[index++] & 0xff;
	}
	return;
      }
      try {
	// xl at or past nx is rejected, and probing the row start checks that row yl exists. A
	// negative xl passes and is handled by the fallback.
	if (xl >=nx) dumb=((byte[])stack[-1])[0];
	dumb = ((byte[])stack[0])[yl*nx] & 0xff;
      }
      catch (ArrayIndexOutOfBoundsException e){
	MessageOutofBounds(xl,yl,0,nx,ny,nz);
	return;
      }
      try {
	// Forces the fallback for a line starting left of the image or reaching its last column.
	if (xl<0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
	if (xl+length>=nx) dumb=((byte[])stack[-1])[0]; // Essai last
	int index = xl + yl*nx;
	for(int i=0; i<length; i++) {	// load the image
	  array[i] = ((byte[])stack[0])[index++] & 0xff;
	}
      }
      catch (ArrayIndexOutOfBoundsException e) {
	int[] xpts = new int[length];
	int xptr=0;
	switch (bc) {
	case MIRROR:
	  int nx2;
	  if (nx>1)
	    nx2 = 2*nx - 2;
	  else
	    nx2 = 1;
	for (int xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	break;
      case PERIODIC:
	nx2 = nx;
	for (int xc=0; xc<length; xc++ )
	  {
	    xptr = xl+xc;
	    while (xptr<0) xptr = xptr + nx2;
	    while (xptr>=nx) {
	      xptr = nx2-xptr;
	      if (xptr < 0) xptr = -xptr;
	    }
	    xpts[xc] = xptr;
	  }
	break;
      case CONSTANT:
	for (int dx=0; dx<length; dx++)
	  array[dx] = (byte)round(constant);
	// Only the columns inside the row are copied. For example, xl = 8 with nx = 10 and length 5
	// copies 2 pixels and leaves 3 constants.
	for (int i=Math.max(0,-xl); i<length && xl+i<nx; i++) {
	  array[i] = ((byte[])stack[0])[xl+i+yl*nx] & 0xff;
	}
	return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
      }
      // Row yl is fixed, so only the x table varies.
      int position = yl*nx;
      for (int i=0; i<length; i++ )
	array[i] = ((byte[])stack[0])[position+xpts[i]] & 0xff;
      }
      break;
    case Y:
      length = array.length;
      if (fast) {
	int index = xl + yl * nx;
	for(int i=0; i<length; i++) {	// load the image
	  array[i] = ((byte[])stack[0])[index] & 0xff;
	  index += nx;
	}
	return;
      }
      // For a Y line, the column must be inside and yl must not be past the bottom; a negative yl
      // passes to the fallback.
      try {
	if (xl<0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
	if (xl>=nx) dumb=((byte[])stack[-1])[0];
	if (yl>=ny) dumb=((byte[])stack[-1])[0];
      }
      catch (ArrayIndexOutOfBoundsException e) {
	MessageOutofBounds(xl,yl,0,nx,ny,nz);
	return;
      }
      try {
	// Probes the last element of the column. A negative yl fails here or during the loop, and the
	// catch then overwrites the whole array.
	dumb = ((byte[])stack[0])[xl+(yl+length-1)*nx] & 0xff; // Essai last
	int index = xl+yl*nx;
	for(int i=0; i<length; i++) {	// load the image
	  array[i] = ((byte[])stack[0])[index] & 0xff;
	  index += nx;
	}
      }
      catch (ArrayIndexOutOfBoundsException e) {
	int[] ypts = new int[length];
	int yptr=0;
	switch (bc) {
	case MIRROR:
	  int ny2;
	  if (ny>1)
	    ny2 = 2*ny - 2;
	  else
	    ny2 = 1;
	  for (int yc=0; yc<length; yc++ )
	    {
	      yptr = yl+yc;
	      while (yptr<0) yptr = yptr + ny2;
	      while (yptr>=ny) {
		yptr = ny2-yptr;
		if (yptr < 0) yptr = -yptr;
	      }
	      ypts[yc] = yptr;
	    }
	  break;
	case PERIODIC:
	  ny2 = ny;
	  for (int yc=0; yc<length; yc++ )
	    {
	      yptr = yl+yc;
	      while (yptr<0) yptr = yptr + ny2;
	      while (yptr>=ny) {
		yptr = ny2-yptr;
		if (yptr < 0) yptr = -yptr;
	      }
	      ypts[yc] = yptr;
	    }
	  break;
	case CONSTANT:
	  for (int dy=0; dy<length; dy++)
	    array[dy] = (byte)round(constant);
	  // Copies only rows inside the image; starting at max(0, -yl) skips positions above the top,
	  // so they keep the constant.
	  for (int i=Math.max(0,-yl); i<length && yl+i<ny; i++) {
	    array[i] = ((byte[])stack[0])[xl+(yl+i)*nx] & 0xff;
	  }
	  return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
	}
	for (int i=0; i<length; i++ )
	  array[i] = ((byte[])stack[0])[ypts[i]*nx+xl] & 0xff;
      }
      break;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /**
   * 1D line read from slice 0 starting at xl, which must lie in [0, nx) unless fast is set.
   */
  public void get(int xl, double[] array) {          // argument = x coord and array of values
    int length =  array.length;
    if (fast) {
      int index = xl;
      for (int i=0; i<length; i++) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
      return;
    }
    try {
      double dumb;
      if (xl < 0) dumb = ((byte[])stack[-1])[0]; // Essai index minus 1
      if (xl >= nx) dumb = ((byte[])stack[-1])[0];
    }
    catch (ArrayIndexOutOfBoundsException e){
      MessageOutofBounds(xl,0,0,nx,ny,nz);
      return;
    }
    try {
      double dumb;
      // Any line reaching the last column goes to the fallback.
      if (xl+length >=nx) dumb=((byte[])stack[-1])[0];
      int index = xl;
      for (int i=0; i<length; i++) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
    }
    catch (ArrayIndexOutOfBoundsException e){
      int[] xpts = new int[length];
      int xptr =0;
      int nx2;
      int xcut=0;

      switch (bc) {
      case MIRROR:
	if (nx>1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
      for (int xc=0; xc<length; xc++ ) {
	xptr = xl+xc;
	while (xptr<0) xptr = xptr + nx2;
	while (xptr>=nx) {
	  xptr = nx2-xptr;
	  if (xptr < 0) xptr = -xptr;
	}
	xpts[xc] = xptr;
      }
      break;

      case PERIODIC:
	nx2 = nx;
	for (int xc=0; xc<length; xc++ ) {
	  xptr = xl+xc;
	  while (xptr<0) xptr = xptr + nx2;
	  while (xptr>=nx) {
	    xptr = nx2-xptr;
	    if (xptr < 0) xptr = -xptr;
	  }
	  xpts[xc] = xptr;
	}
	break;

      case CONSTANT:
	for (int dx=0; dx<length; dx++)
	  array[dx] = (byte)round(constant);
	// Only the columns up to the right edge are copied; with nx = 10, xl = 7 and length 5, xcut =
	// 3 and two constants remain.
	xcut = xl+length > nx ? nx-xl : length;
	int index = xl;
	for (int i=0; i<xcut; i++) {
	  array[i] = ((byte[])stack[0])[index++] & 0xff;
	}
	return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
      }
      for (int i=0; i<length; i++ ) {
	int position = xpts[i];
	array[i] = ((byte[])stack[0])[position] & 0xff;
      }
    }
  }

  /**
   * Writes a block with array[i][j][k] into pixel (xl+i, yl+j, zl+k). Values are rounded and
   * wrapped into bytes; parts outside the image are dropped rather than mapped by bc.
   */
  public void put(int xl, int yl, int zl, double[][][] array) {          // argument = corner coord and array of values
    double dumb;

    // Look for the size of the array
    int length = array.length;
    int width = array[0].length;
    int height = array[0][0].length;

    // Fast writes need the whole block inside the image, since nothing is clipped.
    if (fast) {
      int point = xl + yl* nx;
      int index = point;
      int kindex = zl;
	for(int k=0; k<height; k++) {
	    index = point;
	    for(int j=0; j<width; j++) {
		for(int i=0; i<length; i++) {
		  ((byte[])stack[kindex])[i+index] = (byte)round(array[i][j][k]);
		}
		index = index + nx;
	    }
	    kindex++;
	}
	return;
    }
    // The corner must be inside the image on every axis, or MessageOutofBounds throws.
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (xl >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[zl])[xl+yl*nx] & 0xff;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
      int point = yl* nx;
      int index = point;
      int kindex = zl;
    try {
      // A block passing the right edge, or one whose far corner lies outside, is written by the
      // clipped loop instead.
      if (xl+length > nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[zl+height-1])[xl+length-1+(yl+width-1)*nx] & 0xff;	// essai last
	for(int k=0; k<height; k++) {
	  index = point +  xl;
	  for(int j=0; j<width; j++) {
	    for(int i=0; i<length; i++) {
	      ((byte[])stack[kindex])[i+index] = (byte)round(array[i][j][k]);
	    }
		    index = index +  nx;
	  }
	  kindex++;
	}
    }
    catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
      // Each extent is cut to the part inside: length + nx - xl - length is nx - xl, so nx = 10,
      // xl = 7 and length 5 writes 3 columns. The writes repeat any done before the exception with
      // the same values.
      int xtmpl = length;
      int ytmpl = width;
      int ztmpl = height;
      if (xl+length > nx) xtmpl = length + nx-xl-length;
      if (yl+width > ny) ytmpl = width + ny-yl-width;
      if (zl+height > nz) ztmpl = height + nz-zl-height;
      for(int k=0; k<ztmpl; k++) {
	index = point +  xl;
	for(int j=0; j<ytmpl; j++) {
	  for(int i=0; i<xtmpl; i++) {
	    ((byte[])stack[kindex])[i+index] = (byte)round(array[i][j][k]);
	  }
	  index = index +  nx;
	}
	kindex++;
      }
    }
  }

  /**
   * Writes a plane whose orientation follows dir. For XY, array[i][j] goes to (xl+i, yl+j, zl);
   * for ZY to (xl, yl+j, zl+i); for XZ to (xl+i, yl, zl+j).
   */
  public void put(int xl, int yl, int zl, double[][] array) {          // argument = corner coord and array of values
    if (fast) {
      int length2 = array.length;
      int width2 = array[0].length;

      switch (dir) {
      case XY:
	int index2 = xl + yl * nx;
	for(int j=0; j<width2; j++) {
	  for(int i=0; i<length2; i++) {
	    ((byte[])stack[zl])[i+index2] = (byte)round(array[i][j]);
	  }
	  index2 = index2 + nx;
	}
	return;
      // The first array index steps through slices at the fixed column xl.
      case ZY:
	index2 = xl + yl * nx;
	for(int j=0; j<width2; j++) {
	  for(int i=0; i<length2; i++) {
	    ((byte[])stack[zl+i])[index2] = (byte)round(array[i][j]);
	  }
	  index2 = index2 + nx;
	}
	return;
      case XZ:
	index2 = xl + yl * nx;
	for(int j=0; j<width2; j++) {
	    // In the xz plane the second array index steps through slices. zl itself is advanced,
	    // which is why this case cannot share the loop of case XY.
	    for(int i=0; i<length2; i++) {
		((byte[])stack[zl])[i+index2] = (byte)round(array[i][j]);
	    }
	    zl++;
	}
	return;
	default: throw new ArrayStoreException("Unexpected direction"+dir);
      }
    }

    // Look for the size of the array
    int length = array.length;
    int width = array[0].length;
    int dumb = 0;
    int xtmpl = length;
    int ytmpl = width;

    // The corner must be inside the image; otherwise MessageOutofBounds throws.
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0];
      if (xl >= nx) 	dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[zl])[xl+yl*nx] & 0xff;
    }
    catch(ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    catch(NullPointerException ne) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }

    switch (dir) {
    case XY:
      try {
	if (xl + length > nx) dumb = ((byte[])stack[-1])[0];
	dumb = ((byte[])stack[zl])[xl+length-1+(yl+width-1)*nx] & 0xff;
	int point = yl * nx + xl;
	for(int j=0; j<width; j++) {
	  for(int i=0; i<length; i++) {
	    ((byte[])stack[zl])[i+point] = (byte)round(array[i][j]);
	  }
	  point = point +  nx;
	}
      }
      catch(ArrayIndexOutOfBoundsException e) {
	// Clips to the slice: columns to nx - xl and rows to ny - yl. Values past the edges are
	// dropped.
	xtmpl = length;
	ytmpl = width;
	if (xl+length > nx) xtmpl = xtmpl + nx-xl-xtmpl;
	if (yl+width > ny) ytmpl = ytmpl + ny-yl-ytmpl;
	int point = yl * nx + xl;
	for(int j=0; j<ytmpl; j++) {
	  for(int i=0; i<xtmpl; i++) {
	    ((byte[])stack[zl])[i+point] = (byte)round(array[i][j]);
	  }
	  point = point +  nx;
	}
      }
      break;
    case ZY:
      try {
	if (xl + length > nx) dumb = ((byte[])stack[-1])[0];
	dumb = ((byte[])stack[zl+length-1])[xl+(yl+width-1)*nx];
	int point = yl * nx + xl;
	for(int j=0; j<width; j++) {
	  for(int i=0; i<length; i++) {
	    ((byte[])stack[zl+i])[point] = (byte)round(array[i][j]);
	  }
	  point = point +  nx;
	}
      }
      catch(ArrayIndexOutOfBoundsException | NullPointerException e) {
	// Clips rows to ny - yl and slices to nz - zl; with nz = 5, zl = 3 and 4 array columns, 2
	// slices are written.
	ytmpl = width;
	if (yl+width > ny) ytmpl = ytmpl + ny-yl-ytmpl;
	int ztmpl = length;
	if (zl+length > nz) ztmpl = ztmpl + nz-zl-ztmpl;
	int point = yl * nx + xl;
	for(int j=0; j<ytmpl; j++) {
	  for(int i=0; i<ztmpl; i++) {
	    ((byte[])stack[zl+i])[point] = (byte)round(array[i][j]);
	  }
	  point = point +  nx;
	}
      }
      break;
    case XZ:
      int zpoint = zl;
      try {
	if (xl + length > nx) dumb = ((byte[])stack[-1])[0];
	dumb = ((byte[])stack[zl+width-1])[xl+length-1+yl*nx];
	int point = yl * nx + xl;
	for(int k=0; k<width; k++) {
	    for(int i=0; i<length; i++) {
		((byte[])stack[zpoint])[point+i] = (byte)round(array[i][k]);
	    }
	    zpoint++;
	}
      }
      catch(ArrayIndexOutOfBoundsException | NullPointerException e) {
	// Clips columns to nx - xl and slices to nz - zl before writing row yl of each slice.
	xtmpl = length;
	if (xl+length > nx) xtmpl = xtmpl + nx-xl-xtmpl;
	int ztmpl = width;
	if (zl+width > nz) ztmpl = ztmpl + nz-zl-ztmpl;
	int point = yl * nx + xl;
	for(int k=0; k<ztmpl; k++) {
	    for(int i=0; i<xtmpl; i++) {
		((byte[])stack[zpoint])[point+i] = (byte)round(array[i][k]);
	    }
	    zpoint++;
	}
      }
      break;
      default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /**
   * Writes a line starting at (xl, yl, zl) along dir X, Y or Z, rounding and wrapping each value
   * into a byte.
   */
  public void put(int xl, int yl, int zl, double[] array) {          // argument = start coord and array of values
    if (fast) {
      int length2 = array.length;
      switch (dir) {
      // Fast writes are unclipped, so the whole line must fit inside the image.
      case X:
	int index2 = 0;
	int point = xl + yl * nx;
	  for (int i=0; i<length2; i++) {
	      ((byte[])stack[zl])[index2+point] = (byte)round(array[index2++]);
	  }
	return;
      case Y:
	index2 = 0;
	point = xl + yl * nx;
	  for(int i=0; i<length2; i++) {
	    ((byte[])stack[zl])[point] = (byte)round(array[index2++]);
	    point = point + nx;
	  }
	return;
      case Z:
	index2 = 0;
	point = xl + yl * nx;
	  for(int i=0; i<length2; i++) {
	    ((byte[])stack[zl++])[point] = (byte)round(array[index2++]);
	  }
	return;
	default: throw new ArrayStoreException("Unexpected direction"+dir);
      }
    }
    int length = array.length;
    int point = xl + yl * nx;
    int dumb = 0;

    // The start point must be inside the image; only the far end may overrun.
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0];
      if (xl >= nx) 	dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[zl])[point] & 0xff;
    }
    catch(ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    catch(NullPointerException ne) {
      MessageOutofBounds(xl,yl,zl,nx,ny,nz);
      return;
    }
    switch (dir) {
    case X:
      try {
	if (xl + length > nx) dumb = ((byte[])stack[-1])[0];
	for (int i=0; i<length; i++) {
	  ((byte[])stack[zl])[point++] = (byte)round(array[i]);
	}
      }
      catch (ArrayIndexOutOfBoundsException e) {
	// Writes only nx - xl values; the rest of the array is dropped.
	point = yl * nx + xl;
	int xtmpl = nx - xl;
	for (int i=0; i<xtmpl; i++) {
	  ((byte[])stack[zl])[point++] = (byte)round(array[i]);
	}
      }
      break;
    case Y:
      try {
	// Probes the last pixel of the column. With ny = 8, yl = 6 and length 4 it fails, and the
	// catch writes ny - yl = 2 values.
	dumb = ((byte[])stack[zl])[point+(length-1)*nx];
	for(int i=0; i<length; i++) {
	  ((byte[])stack[zl])[point] = (byte)round(array[i]);
		    point += nx;
		}
      }
      catch (ArrayIndexOutOfBoundsException e) {
	point = xl + yl * nx;
	int mytmpl = ny - yl;
	for(int i=0; i<mytmpl; i++) {
	  ((byte[])stack[zl])[point] = (byte)round(array[i]);
		    point += nx;
	  }
      }
      break;
    case Z:
      int zpt = zl;
      try {
	dumb = ((byte[])stack[zl+length-1])[point];
	for(int i=0; i<length; i++) {
                ((byte[])stack[zpt++])[point] = (byte)round(array[i]);
            }
      }
      catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
	// Writes only up to the last slice, nz - zl values.
	int nztmp = nz-zl;
	for(int i=0; i<nztmp; i++)
	    ((byte[])stack[zl++])[point] = (byte)round(array[i]);
      }
      break;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /**
   * Writes a 2D block into slice 0 with array[i][j] at (xl+i, yl+j), after checking that the
   * corner is inside.
   */
  public void put(int xl, int yl, double[][] array) {          // argument = corner coord and array of values
  // Look for the size of the array
  int length = array.length;
    int width = array[0].length;
    int dumb = 0;

    if (fast) {
      int point = xl + yl* nx;
      for(int j=0; j<width; j++) {
	for(int i=0; i<length; i++) {
	  ((byte[])stack[0])[i+point] = (byte)round(array[i][j]);
	}
	    point = point +  nx;
      }
      return;
    }
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0];
      if (xl >= nx) 	dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[xl+yl*nx] & 0xff; //essai
    }
    catch(ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,yl,0,nx,ny,nz);
      return;
    }

    int point = yl * nx + xl;

    try {
      if (xl + length > nx) dumb = ((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[xl+length-1+(yl+width-1)*nx]; //essai
	for(int j=0; j<width; j++) {
	  for(int i=0; i<length; i++) {
	    ((byte[])stack[0])[i+point] = (byte)round(array[i][j]);
	  }
	  point = point +  nx;
	}
    }
    catch(ArrayIndexOutOfBoundsException e) {
      // length + nx - xl - length is nx - xl: with nx = 10, xl = 8 and length 5, two columns are
      // written, and rows are cut the same way.
      if (xl+length > nx) length = length + nx-xl-length;
      if (yl+width > ny) width = width + ny-yl-width;
      point = yl * nx + xl;
      for(int j=0; j<width; j++) {
	for(int i=0; i<length; i++) {
	  ((byte[])stack[0])[i+point] = (byte)round(array[i][j]);
	}
	point = point +  nx;
      }
    }
  }

  // A negative start position skips the leading values of the array
  public void put(int xl, int yl, double[] array) {          // argument = start coord and array of values
    int dumb = 0;

    // Unlike the other fast paths, this one still clips to the row or column, so a line partly
    // outside the image is safe here.
    if (fast) {
    switch(dir) {
    case X:
      int length = array.length;
      int index = yl * nx + xl;
      if (xl >= 0) {
	// A line running past the end is cut to nx - xl values: xl = 8, nx = 10 and length 5 give 8 <=
	// 5 false, so 2 values are written.
	int xtmpl = xl <= nx-length ? length : -xl+nx;
	for(int i=0; i<xtmpl;i++) {
	  ((byte[])stack[0])[index++] = (byte)round(array[i]);
	}
      } else {
	int point = yl * nx;
	// With xl = -2, length 5 and nx = 10, xtmpl is 5 and i runs from 2 to 4, writing array[2..4]
	// into columns 0 to 2.
	int xtmpl = xl <= nx-length ? length : -xl+nx;
	for(int i=-xl; i<xtmpl;i++) {
	  ((byte[])stack[0])[point++] = (byte)round(array[i]);
	}
      }
    return;
    case Y:
    length = array.length;
      index = yl * nx + xl;
      if (yl >= 0) {
	int ytmpl = yl <= ny-length ? length : -yl+ny;
	for(int i=0; i<ytmpl;i++) {
	  ((byte[])stack[0])[index] = (byte)round(array[i]);
	  index = index +  nx;
	}
      } else {
	int point = xl;
	int ytmpl = yl <= ny-length ? length : -yl+ny;
	for(int i=-yl; i<ytmpl;i++) {
	  ((byte[])stack[0])[point] = (byte)round(array[i]);
	  point = point +  nx;
	}
      }
    return;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
    }

    switch(dir) {
    case X:
      int length = array.length;
      try {
	// Row yl must exist and xl must be left of nx; a negative xl is accepted and handled by the
	// skip below.
	if (xl >= nx) dumb=((byte[])stack[-1])[0];
	dumb = ((byte[])stack[0])[yl*nx];
      }
      catch (ArrayIndexOutOfBoundsException e) {
	MessageOutofBounds(xl,yl,0,nx,ny,nz);
	return;
      }
      int point = yl * nx + xl;
      if (xl >= 0) {
	int xtmpl = xl <= nx-length ? length : -xl+nx;
	for(int i=0; i<xtmpl;i++) {
	  ((byte[])stack[0])[point++] = (byte)round(array[i]);
	}
      } else {
	point = yl * nx;
	int xtmpl = xl <= nx-length ? length : -xl+nx;
	for(int i=-xl; i<xtmpl;i++) {
	  ((byte[])stack[0])[point++] = (byte)round(array[i]);
	}
      }
    return;

  case Y:
    length = array.length;
      try {
	// The column must be inside and yl must be above the bottom; a negative yl is allowed and
	// skips leading values.
	if (xl < 0) dumb=((byte[])stack[-1])[0];
	if (xl >= nx) 	dumb=((byte[])stack[-1])[0];
	if (yl >= ny) dumb=((byte[])stack[-1])[0];
      }
      catch (ArrayIndexOutOfBoundsException e) {
	MessageOutofBounds(xl,0,0,nx,ny,nz);
	return;
      }
      point = yl * nx + xl;
      if (yl >= 0) {
	int ytmpl = yl <= ny-length ? length : -yl+ny;
	for(int i=0; i<ytmpl;i++) {
	  ((byte[])stack[0])[point] = (byte)round(array[i]);
	  point = point +  nx;
	}
      } else {
	point = xl;
	int ytmpl = yl <= ny-length ? length : -yl+ny;
	for(int i=-yl; i<ytmpl;i++) {
	  ((byte[])stack[0])[point] = (byte)round(array[i]);
	  point = point +  nx;
	}
      }
    return;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
  }

  /**
   * 1D line write into slice 0. Without fast, xl must be in [0, nx) and values past the end are
   * dropped.
   */
  public void put(int xl, double[] array) {          // argument = x coord and array of values
    int length =  array.length;
    double dumb;
    if (fast) {
      for(int i=0; i<length; i++) {	// load the image
	((byte[])stack[0])[xl+i] = (byte)round(array[i]);
      }
      return;
    }
    try {
      if (xl < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (xl >= nx) 	dumb=((byte[])stack[-1])[0];
    }
    catch(ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(xl,0,0,nx,ny,nz);
      return;
    }

    try {
      if(xl+length > nx) dumb=((byte[])stack[-1])[0];
      for(int i=0; i<length; i++) {	// load the image
	((byte[])stack[0])[xl+i] = (byte)round(array[i]);
	  }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // Writes nx - xl values, advancing xl itself as the write position.
      int xtmpl = nx - xl;
      for(int i=0; i<xtmpl; i++) {	// load the image
	((byte[])stack[0])[xl++] = (byte)round(array[i]);
	  }
            return;
    }
  }

  /**
   * Dispatches a centered read on dimension and array type. A double[] follows dir, and in a 3D
   * image a double[][] reads a plane along dir.
   */
  public void getNeighborhood(Coordinate pos, Object array) {
    // pos = coordinate of the center
    // array = pointer to the object
    switch (dimension) {
    case 2:
      if (array instanceof double[][]) getNeighborhood(pos.x,pos.y,(double[][])array);
      if (array instanceof double[][][]) getNeighborhood(pos.x,pos.y,pos.z,(double[][][])array);
      if (array instanceof double[]) getNeighborhood(pos.x,pos.y,(double[])array);
      break;
    case 3:
      if (array instanceof double[][]) getNeighborhood(pos.x,pos.y,pos.z,(double[][])array);
      if (array instanceof double[][][]) getNeighborhood(pos.x,pos.y,pos.z,(double[][][])array);
      if (array instanceof double[]) getNeighborhood(pos.x,pos.y,pos.z,(double[])array);
      break;
    case 1:
      if (array instanceof double[]) getNeighborhood(pos.x,(double[])array);
      else if (array instanceof double[][]) getNeighborhood(pos.x,0,(double[][])array);
      else if (array instanceof double[][][]) getNeighborhood(pos.x,0,0,(double[][][])array);
      break;
    }
  }

  /**
   * Reads a block centered at (x, y, z). The half sizes are (n-1)/2, so a side of 5 spans x-2 to
   * x+2, and an even side of 4 spans x-1 to x+2.
   */
  public void getNeighborhood(int x, int y, int z, double[][][] array) {
    // pos = coordinate of the center
    // array = pointer to the object
    double dumb = 0;

    // Look for the size of the array
    int width = array.length;
    int height = array[0].length;
    int thick = array[0][0].length;
    int size_x = (width - 1)/2;
    int size_y =(height - 1)/2;
    int size_z = (thick - 1)/2;
    int xptr = x - size_x;
    int yptr = y - size_y;
    int zptr = z - size_z;
    // The fast window starts at the corner xptr, yptr, zptr with no checks, so it must lie wholly
    // inside.
    if (fast) {
      int point2 = xptr + yptr * nx;
      int reste2 = nx - width;
      int kindex2 = zptr;

      for (int k=0; k<thick; k++) {
	int index2 = point2;
	for (int j=0; j<height; j++) {
	  for (int i=0; i<width; i++) {
	    array[i][j][k] = ((byte[])stack[kindex2])[index2++] & 0xff;
	  }
	  index2 += reste2;
	}
	kindex2++;
      }
    return;
    }
    // The center itself must be inside the image; otherwise MessageOutofBounds throws.
    try {
      if (x < 0) dumb=((byte[])stack[-1])[0];
      if (x >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[z])[(x)+(y)*nx] & 0xff; // centre
    }
    catch(ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(x,y,z,nx,ny,nz);
      return;
    }
    catch(NullPointerException ne) {
      MessageOutofBounds(x,y,z,nx,ny,nz);
      return;
    }

    try {
      // x <= size_x means the window starts at column 0 or before, and x > nx - width + size_x
      // means it passes the right edge. With nx = 10 and width 5, x = 8 starts at 6 and overruns.
      // A window starting exactly at 0 also takes the fallback, which returns the same values.
      if (x <= size_x) dumb=((byte[])stack[-1])[0];
      if (x > nx - width + size_x) dumb=((byte[])stack[-1])[0];
      // A y or z overrun fails here or during the copy, and the catch then rebuilds every element.
      dumb = ((byte[])stack[z+size_z-1])[(x+size_x-1)+(y+size_y-1)*nx];
      int zindex = zptr;
      int point = xptr+yptr*nx;
      int reste = nx - width;
      for (int k=0; k<thick; k++) { // load the array
	int index = point;
	for (int j=0; j<height; j++) {
	  for (int i=0; i<width; i++) {
	    array[i][j][k] = ((byte[])stack[zindex])[index++] & 0xff;
	  }
	  index += reste;
	}
	zindex++;
      }
    }
    catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
      int[] xpts = new int[width];
      int[] ypts = new int[height];
      int[] zpts = new int[thick];
      int xptr2,yptr2,zptr2;
      int nx2;
      int ny2;
      int nz2;

      // The same MIRROR and PERIODIC index tables as the block read, applied from the window
      // corner.
      switch (bc) {
      case MIRROR:
	if (nx>1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	if (ny>1)
	  ny2 = 2*ny - 2;
	else
	  ny2 = 1;
	if (nz>1)
	  nz2 = 2*nz - 2;
	else
	  nz2 = 1;

	for (int xc=0; xc<width; xc++ ) {
	  xptr2 = xptr+xc;
	  while (xptr2<0) xptr2 = xptr2 + nx2;
	  while (xptr2 >= nx) {
	    xptr2 = nx2 - xptr2;
	    if (xptr2 < 0) xptr2 = -xptr2;
	  }
	  xpts[xc] = xptr2;
	}

	for (int yc=0; yc<height; yc++ ) {
	  yptr2 = yptr+yc;
	  while (yptr2<0) yptr2 = yptr2 + ny2;
	  while (yptr2 >= ny) {
	    yptr2 = ny2 - yptr2;
	    if (yptr2 < 0) yptr2 = -yptr2;
	  }
	  ypts[yc] = yptr2;
	}

	for (int zc=0; zc<thick; zc++ ) {
	  zptr2 = zptr+zc;
	  while (zptr2<0) zptr2 = zptr2 + nz2;
	  while (zptr2 >= nz) {
	    zptr2 = nz2 - zptr2;
	    if (zptr2 < 0) zptr2 = -zptr2;
	  }
	  zpts[zc] = zptr2;
	}
      break;

      case PERIODIC:

      nx2 = nx;
      ny2 = ny;
      nz2 = nz;

      for (int xc=0; xc<width; xc++ ) {
	xptr2 = xptr+xc;
	while (xptr2<0) xptr2 = xptr2 + nx2;
	while (xptr2 >= nx) {
	  xptr2 = nx2 - xptr2;
	  if (xptr2 < 0) xptr2 = -xptr2;
	}
	xpts[xc] = xptr2;
      }

      for (int yc=0; yc<height; yc++ ) {
	yptr2 = yptr+yc;
	while (yptr2<0) yptr2 = yptr2 + ny2;
	while (yptr2 >= ny) {
	  yptr2 = ny2 - yptr2;
	  if (yptr2 < 0) yptr2 = -yptr2;
	}
	ypts[yc] = yptr2;
      }

      for (int zc=0; zc<thick; zc++ ) {
	zptr2 = zptr+zc;
	while (zptr2<0) zptr2 = zptr2 + nz2;
	while (zptr2 >= nz) {
	  zptr2 = nz2 - zptr2;
	  if (zptr2 < 0) zptr2 = -zptr2;
	}
	zpts[zc] = zptr2;
      }
      break;

      case CONSTANT:
	// Tests each element and uses constant directly as a double, so positions inside keep their
	// pixel and positions outside get the constant.
	for (int k=0; k<thick; k++)
	  for (int j=0; j<height; j++)
	    for (int i=0; i<width; i++)
	      array[i][j][k] = (xptr+i < 0 || xptr+i >= nx || yptr+j < 0 || yptr+j >= ny || zptr+k < 0 || zptr+k >= nz)
		? constant : (((byte[])stack[zptr+k])[xptr+i+(yptr+j)*nx] & 0xff);
	return;

      default:
      throw new ArrayStoreException("Unexpected boundary condition");
      }

      // Gathers through the per-axis tables, so the rule logic stays out of the inner loop.
      for (int k=0; k<thick; k++ ) {
	for (int j=0; j<height; j++ ) {
	  int pos2 = ypts[j] * nx;
	  for( int i=0; i<width; i++ ) {
	    int pos = pos2 + xpts[i];
	    array[i][j][k] = ((byte[])stack[zpts[k]])[pos] & 0xff;
	  }
	}
      }
    } // end catch
  }

  /**
   * Centered version of the 2D plane read, using the same dir codes 3, 4 and 5 and the same
   * transposed temporary images, which carry this image's bc.
   */
  public void getNeighborhood(int x, int y, int z, double[][] array) {
    // pos = coordinate of the center
    // array = pointer to the object
    Data tmp;
    byte[] buffer;

    // Look for the size of the array

    switch (dir) {
    // Fast XY: the window in slice z runs from x - size to x + size along x and y, with rows
    // joined by the row-skip.
    case XY: if (fast) {
      int length2 = array.length;
      int width2 = array[0].length;
      int size_x2 = (length2 - 1)/2;
      int size_y2 = (width2 - 1)/2;
      int index2 = (x-size_x2) + (y-size_y2)* nx;
      int reste2 = nx - length2;
      for (int k=0; k<width2; k++) {
	for (int j=0; j<length2; j++) {
	  array[j][k] = ((byte[])stack[z])[index2++] & 0xff;
	}
	index2 += reste2;
      }
      return;
    }

    // Without fast, slice z is copied into a temporary 2D image whose neighbourhood read applies
    // the boundary rule.
    tmp =  new ByteData(nx,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int max = nx * ny;
      for(int i=0; i<max; i++) {	// load the image
	  buffer[index] = ((byte[])stack[z])[index];
	  index++;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    tmp.getNeighborhood(x,y,array);
    break;
  case ZY:
    if (fast) {
      int length2 = array.length;
      int width2 = array[0].length;
      int size_x2 = (length2 - 1)/2;
      int size_y2 = (width2 - 1)/2;
      // Fast ZY: array[j][k] is pixel (x, y - size_y2 + k, z - size_x2 + j), so the first half
      // size applies along z.
      int index2 = (x) + (y-size_y2)* nx;
      int zindex2 = (z - size_x2);
      for (int k=0; k<width2; k++) {
	int kindex2 = zindex2;
	for (int j=0; j<length2; j++) {
	    array[j][k] = ((byte[])stack[kindex2++])[index2] & 0xff;
	}
	index2 += nx;
      }
      return;
    }

    // The temporary image is nz wide and ny high, holding column x of every slice so that its x
    // axis is z.
    tmp =  new ByteData(nz,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int position = x;
      for(int i=0; i<ny; i++) {	// load the image
	for(int j=0; j<nz; j++) {
	  buffer[index] = ((byte[])stack[j])[position];
	  index++;
	}
	position += nx;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(x,0,0,nx,ny,nz);
      return;
    }
    // The center is passed as (z, y) to match the temporary image's axes.
    tmp.getNeighborhood(z,y,array);
    break;
  case XZ:
    if (fast) {
      int length2 = array.length;
      int width2 = array[0].length;
      int size_x2 = (length2 - 1)/2;
      int size_y2 = (width2 - 1)/2;
      // Fast XZ: array[j][k] is pixel (x - size_x2 + j, y, z - size_y2 + k).
      int index2 = (x-size_x2) + (y)* nx;
      int zindex2 = (z - size_y2);
      for (int k=0; k<width2; k++) {
	for (int j=0; j<length2; j++) {
	  array[j][k] = ((byte[])stack[zindex2])[index2+j] & 0xff;
	}
	zindex2++;
      }
      return;
    }
    // The temporary image holds row y of every slice, nx wide and nz high.
    tmp =  new ByteData(nx,nz);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int position = y * nx;
      for(int i=0; i<nz; i++) {	// load the image
	for(int j=0; j<nx; j++) {
	  buffer[index] = ((byte[])stack[i])[j+position];
	  index++;
	}
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,y,0,nx,ny,nz);
      return;
    }
    tmp.getNeighborhood(x,z,array);
    break;
  default:
    throw new ArrayStoreException("Unexpected direction"+dir);
  }
}

  /**
   * Centered 1D read along dir 0 = x, 1 = y, 2 = z, done through a temporary image with this
   * image's bc.
   */
  public void getNeighborhood(int x, int y, int z, double[] array) {
    // pos = coordinate of the center
    // array = pointer to the object
    Data tmp;
    byte[] buffer;

    switch (dir) {
    // Fast X reads length values of row y in slice z, centered on x.
    case X: if (fast) {
      int length2 = array.length;
      int size_x2 = (length2 - 1)/2;
      int index2 = (x-size_x2) + y* nx;
      for( int i=0; i<length2; i++ ) {
	array[i] = ((byte[])stack[z])[index2++] & 0xff;
      }
      return;
    }
    // The whole slice z is copied so that the temporary image can apply bc along the row.
    tmp =  new ByteData(nx,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int max = nx * ny;
      for(int i=0; i<max; i++) {	// load the image
	buffer[index] = ((byte[])stack[z])[index];
	index++;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    tmp.setDirection(X);
    tmp.getNeighborhood(x,y,array);
      break;
  case Y:
    if (fast) {
    int length2 = array.length;
    int size_y2 = (length2 - 1)/2;
    // Fast Y steps by nx, centered on y, within slice z.
    int index2 = (x) + (y-size_y2)* nx;
    for( int i=0; i<length2; i++ ) {
	array[i] = ((byte[])stack[z])[index2] & 0xff;
	index2 += nx;
      }
      return;
    }

    tmp =  new ByteData(nx,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int max = nx * ny;
      for(int i=0; i<max; i++) {	// load the image
	buffer[index] = ((byte[])stack[z])[index];
	index++;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    catch (NullPointerException ne) {
      MessageOutofBounds(0,0,z,nx,ny,nz);
      return;
    }
    tmp.setDirection(Y);
    tmp.getNeighborhood(x,y,array);
    break;

  case Z:
    if (fast) {
      int length2 = array.length;
      int size_z2 = (length2 - 1)/2;
      int zindex2 = (z - size_z2);
      int index2 = (x) + y* nx;
      for( int i=0; i<length2; i++ ) {
	array[i] = ((byte[])stack[zindex2++])[index2] & 0xff;
      }
      return;
    }
    // Column x of every slice is copied into an nz x ny temporary image, whose x direction then
    // walks along z.
    tmp =  new ByteData(nz,ny);
    tmp.setBoundaryCondition(bc,0);
    buffer = (byte[])tmp.getReferencePixels()[0];
    try {
      int index = 0;
      int position = x;
      for(int i=0; i<ny; i++) {	// load the image
	for(int j=0; j<nz; j++) {
	  buffer[index] = ((byte[])stack[j])[position];
	  index++;
	}
	position += nx;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(x,0,0,nx,ny,nz);
      return;
    }
    tmp.setDirection(X);
    tmp.getNeighborhood(z,y,array);
    break;
  default:
    throw new ArrayStoreException("Unexpected direction"+dir);
  }
}

  /**
   * Reads a 2D window of slice 0 centered at (x, y), with array[i][j] at (x - size_x + i, y -
   * size_y + j).
   */
  public void getNeighborhood(int x, int y, double[][] array) {
  // Look for the size of the array
    int length = array.length;
    int width = array[0].length;
    int size_x = (length-1)/2;
    int size_y = (width-1)/2;
    int xptr = x - size_x;
    int yptr = y - size_y;
    double dumb;

    if (fast) {
      int ind = xptr+yptr*nx;
      int reste = nx - length;
      for (int j=0; j<width; j++) {
	for (int i=0; i<length; i++) {
	  array[i][j] = ((byte[])stack[0])[ind++] & 0xff;
	}
	ind += reste;
      }
      return;
    }
    try {
      if (x < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (x >= nx) dumb=((byte[])stack[-1])[0];
      // The center must be inside; a y outside fails on the index or gives a negative one.
      dumb = ((byte[])stack[0])[x+y*nx] & 0xff; // centre
    }
    catch (ArrayIndexOutOfBoundsException e){
      MessageOutofBounds(x,y,0,nx,ny,nz);
      return;
    }

    try {
      // The same start and end tests as the 3D window: a window touching column 0 or passing the
      // right edge goes to the fallback.
      if (x <= size_x) dumb=((byte[])stack[-1])[0];
      if (x > nx - length + size_x) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[(x+size_x-1)+(y+size_y-1)*nx];
      int point = xptr+yptr*nx;
      int reste = nx - length;
      for (int j=0; j<width; j++) {
	for (int i=0; i<length; i++) {
	  array[i][j] = ((byte[])stack[0])[point++] & 0xff;
	}
	point += reste;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // Any index error from the probe or the copy leads here, and every element is recomputed.
      int[] xpts = new int[length];
      int[] ypts = new int[width];
      int xptr2,yptr2;
      int nx2,ny2;
      switch (bc) {
      case MIRROR:
	if (nx > 1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	if (ny > 1)
	  ny2 = 2*ny - 2;
	else
	  ny2 = 1;

	for (int xc=0; xc<length; xc++ )
	  {
	    xptr2 = xptr+xc;
	    while (xptr2<0) xptr2 = xptr2 + nx2;
	    while (xptr2>=nx) {
	      xptr2 = nx2-xptr2;
	      if (xptr2 < 0) xptr2 = -xptr2;
	    }
	    xpts[xc] = xptr2;
	  }
	for (int yc=0; yc<width; yc++ )
	  {
	    yptr2 = yptr+yc;
	    while (yptr2<0) yptr2 = yptr2 + ny2;
	    while (yptr2>=ny) {
	      yptr2 = ny2-yptr2;
	      if (yptr2 < 0) yptr2 = -yptr2;
	    }
	    ypts[yc] = yptr2;
	  }
	break;
      case PERIODIC:
	nx2 = nx;
	ny2 = ny;
	for (int xc=0; xc<length; xc++ )
	  {
	    xptr2 = xptr+xc;
	    while (xptr2<0) xptr2 = xptr2 + nx2;
	    while (xptr2>=nx) {
	      xptr2 = nx2-xptr2;
	      if (xptr2 < 0) xptr2 = -xptr2;
	    }
	    xpts[xc] = xptr2;
	  }
	for (int yc=0; yc<width; yc++ )
	  {
	    yptr2 = yptr+yc;
	    while (yptr2<0) yptr2 = yptr2 + ny2;
	    while (yptr2>=ny) {
	      yptr2 = ny2-yptr2;
	      if (yptr2 < 0){
		yptr2 = -yptr2;
	      }
	    }
	    ypts[yc] = yptr2;
	  }

	break;
      case CONSTANT:
	for (int dy=0; dy<width; dy++)
	  for (int dx=0; dx<length; dx++)
	    array[dx][dy] = (byte)round(constant);
	// Only the part of the block inside the image is read; the rest keeps the constant.
	for(int j=Math.max(0,-yptr); j<width && yptr+j<ny; j++) {
	  for(int i=Math.max(0,-xptr); i<length && xptr+i<nx; i++) {
	    array[i][j] = ((byte[])stack[0])[xptr+i+(yptr+j)*nx] & 0xff;
	  }
	}
	return;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      // Rebuilt elements come from the per-axis tables; each row offset is computed once.
      for (int j=0; j<width; j++ ) {
	int pos2 = ypts[j] * nx;
	for( int i=0; i<length; i++ ) {
	  int pos = pos2 + xpts[i];
	  array[i][j] = ((byte[])stack[0])[pos] & 0xff;
	}
      }
    } // end catch
  }

  /**
   * Centered line read in slice 0 along dir X or Y. Only the moving axis gets boundary handling.
   */
  public void getNeighborhood(int x, int y, double[] array)                   // argument = center coord and array of values
  {

    double dumb = 0;

    switch(dir) {
    case X:
    int length = array.length;
    int size_x = (length-1)/2;
    int xptr = x - size_x;
    if (fast) {
      int index = xptr + y * nx;
      for( int i=0; i<length; i++) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
      return;
    }
    try {
      // x must be left of nx and row y must exist; a negative x still reaches the fallback.
      if (x >= nx) dumb=((byte[])stack[-1])[0];
      dumb = ((byte[])stack[0])[y*nx];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(x,y,0,nx,ny,nz);
      return;
    }

    try {
      // A window starting at or left of column 0, or ending past the last column, takes the
      // fallback.
      if (x <= size_x) dumb=((byte[])stack[-1])[0];
      if (x > nx - length + size_x) dumb=((byte[])stack[-1])[0];
      int index = xptr + y * nx;
      for( int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      int[] xpts = new int[length];
      int xpt,nx2;
      switch (bc) {
      case MIRROR:
	if (nx > 1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	for (int xc=0; xc<length; xc++ ) {
	  xpt = xptr + xc;
	  while (xpt<0) xpt = xpt + nx2;
	  while (xpt>=nx) {
	    xpt = nx2-xpt;
	    if (xpt < 0) xpt = -xpt;
	  }
	  xpts[xc] = xpt;
	}
	break;

      case PERIODIC:
	nx2 = nx;
	for (int xc=0; xc<length; xc++ ) {
	  xpt = xptr + xc;
	  while (xpt<0) xpt = xpt + nx2;
	  while (xpt>=nx) {
	    xpt = nx2-xpt;
	    if (xpt < 0) xpt = -xpt;
	  }
	  xpts[xc] = xpt;
	}
	break;
      case CONSTANT:
	for (int dx=0; dx<length; dx++)
	  array[dx] = (byte)round(constant);
	// Starting at max(0, -xptr) skips columns left of the image; the loop stops at the right edge,
	// and the skipped positions keep the constant.
	for (int i=Math.max(0,-xptr); i<length && xptr+i<nx; i++) {
	  array[i] = ((byte[])stack[0])[xptr+i+y*nx] & 0xff;
	}
	return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
      }
      int position = y * nx;
      for (int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[position+xpts[i]] & 0xff;
      }
    }
    break;
    case Y:
    length = array.length;
    int size_y = (length - 1)/2;
    int yptr = y-size_y;
    if (fast) {
      int index = x + yptr * nx;
      for( int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[index] & 0xff;
	index += nx;
      }
        return;
    }
    try {
      // For a Y window, column x must be inside the image.
      if (x < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (x >= nx) dumb=((byte[])stack[-1])[0];
    }
    catch (ArrayIndexOutOfBoundsException e) {
      MessageOutofBounds(x,0,0,nx,ny,nz);
      return;
    }
    try {
      // Probes a pixel below the center. A window crossing the top or bottom fails here or in the
      // loop, and the catch rebuilds it.
      dumb = ((byte[])stack[0])[x+(y+size_y-1)*nx]; // Essai last
      int index = x + yptr * nx;
      for( int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[index] & 0xff;
	index += nx;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      int[] ypts = new int[length];
      int ypt,ny2;
      switch (bc) {
      case MIRROR:
	if (ny>1)
	  ny2 = 2*ny - 2;
	else
	  ny2 = 1;
	for (int yc=0; yc<length; yc++ )
	  {
	    ypt = yptr+yc;
	    while (ypt<0) ypt = ypt + ny2;
	    while (ypt>=ny) {
	      ypt = ny2-ypt;
	      if (ypt < 0) ypt = -ypt;
	    }
	    ypts[yc] = ypt;
	  }
	break;
      case PERIODIC:
	ny2 = ny;
	for (int yc=0; yc<length; yc++ )
	  {
	    ypt = yptr+yc;
	    while (ypt<0) ypt = ypt + ny2;
	    while (ypt>=ny) {
	      ypt = ny2-ypt;
	      if (ypt < 0) ypt = -ypt;
	    }
	    ypts[yc] = ypt;
	  }

	break;
      case CONSTANT:
	for (int dy=0; dy<length; dy++)
	  array[dy] = (byte)round(constant);
	for (int i=Math.max(0,-yptr); i<length && yptr+i<ny; i++) {
	  array[i] = ((byte[])stack[0])[x+(yptr+i)*nx] & 0xff;
	}
	return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
      }
      for (int i=0; i<length; i++ ) {
	int position = ypts[i] * nx + x;
	array[i] = ((byte[])stack[0])[position] & 0xff;
      }
    }
    break;
    default: throw new ArrayStoreException("Unexpected direction"+dir);
    }
}

  /**
   * 1D centered read from slice 0; x must be in [0, nx) unless fast is set.
   */
  public void getNeighborhood(int x, double[] array)                   // argument = center coord and array of values
  {

    double dumb = 0;
    int xptr,xpt;
    int length = array.length;
    int size_x = (length-1)/2;
    xptr = x - size_x;
    if (fast) {
      int index = xptr;
      for( int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
      return;
    }
    try {
      if (x < 0) dumb=((byte[])stack[-1])[0]; // Essai index minus 1
      if (x >= nx) dumb=((byte[])stack[-1])[0];
    }
    catch (ArrayIndexOutOfBoundsException e){
      MessageOutofBounds(x,0,0,nx,ny,nz);
      return;
    }
    try {
      // Starting at or before column 0, or running past nx, selects the fallback; with length 5, x
      // = 2 starts at 0 and also takes it.
      if (x <= size_x) dumb=((byte[])stack[-1])[0];
      if (x > nx - length + size_x) dumb=((byte[])stack[-1])[0];
      int index = xptr;
      for( int i=0; i<length; i++ ) {
	array[i] = ((byte[])stack[0])[index++] & 0xff;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      int[] xpts = new int[length];
      int nx2,xcut;
      switch (bc) {
      case MIRROR:
	if (nx > 1)
	  nx2 = 2*nx - 2;
	else
	  nx2 = 1;
	  for (int xc=0; xc<length; xc++ )
	    {
	      xpt = xptr+xc;
	      while (xpt<0) xpt = xpt + nx2;
	      while (xpt>=nx) {
		xpt = nx2-xpt;
		if (xpt < 0) xpt = -xpt;
	      }
	      xpts[xc] = xpt;
	    }
	  break;

      case PERIODIC:
	nx2 = nx;
	for (int xc=0; xc<length; xc++ )
	  {
	    xpt = xptr+xc;
	    while (xpt<0) xpt = xpt + nx2;
	    while (xpt>=nx) {
	      xpt = nx2-xpt;
	      if (xpt < 0) xpt = -xpt;
	    }
	    xpts[xc] = xpt;
	  }
	break;

      case CONSTANT:
	for (int dx=0; dx<length; dx++)
	  array[dx] = (byte)round(constant);
	// Copies only the in-image columns of the window; the rest keep the constant.
	for (int i=Math.max(0,-xptr); i<length && xptr+i<nx; i++) {
	  array[i] = ((byte[])stack[0])[xptr+i] & 0xff;
	}
	return;
	default:
	  throw new ArrayStoreException("Unexpected boundary condition");
      }
      for (int i=0; i<length; i++ ) {
	int position = xpts[i];
	array[i] = ((byte[])stack[0])[position] & 0xff;
      }
    }
  }

  /**
   * Reads into another Data at position, choosing the overload by the target's dimension and then
   * this image's. A 1D target from a 2D or 3D image, or a 2D target from a 3D image, reads a line
   * or plane along the current dir. An extended target is rejected.
   */
  public void get(Coordinate position, Data data) {

    // data = array of pixels

    if (!data.isExtended()) {
      dir = dir;
      switch(data.getDimension()) {
      case 1:
	switch(dimension) {
	case 1: get(position.x,data); return;
	case 2: get(position.x,position.y,data,dir); return;
	case 3: get(position.x,position.y,position.z,data,dir); return;
	}
      case 2:
	switch(dimension) {
	case 1: get(position.x,0,data); return;
	case 2: get(position.x,position.y,data); return;
	case 3: get(position.x,position.y,position.z,data,dir); return;
	}
      // A 3D target always takes the block read, whatever this image's dimension.
      case 3:
	switch(dimension) {
	case 1: get(position.x,position.y,position.z,data); return;
	case 2: get(position.x,position.y,position.z,data); return;
	case 3: get(position.x,position.y,position.z,data); return;
	}
      }
      return;
    }
    throw new IndexOutOfBoundsException("Extended image");
  }

  /**
   * Writes another Data into this image using the same dimension table as get(Coordinate, Data),
   * and rejects an extended source.
   */
  public void put(Coordinate position, Data data) {

    // data = array of pixels

    if (!data.isExtended()) {
      dir = dir;
      switch(data.getDimension()) {
      case 1:
	switch(dimension) {
	case 1: put(position.x,data); return;
	case 2: put(position.x,position.y,data,dir); return;
	case 3: put(position.x,position.y,position.z,data,dir); return;
	}
      case 2:
	switch(dimension) {
	case 1: put(position.x,0,data); return;
	case 2: put(position.x,position.y,data); return;
	case 3: put(position.x,position.y,position.z,data,dir); return;
	}
      case 3:
	switch(dimension) {
	case 1: put(position.x,position.y,position.z,data); return;
	case 2: put(position.x,position.y,position.z,data); return;
	case 3: put(position.x,position.y,position.z,data); return;
	}
      }
      return;
    }
    throw new IndexOutOfBoundsException("Extended image");
  }

  /**
   * Reads a block sized to the target into a scratch array, then writes it into the target at its
   * origin.
   */
  public void get(int x, int y, int z, Data data) {

    // data = array of pixels

    double [][][] array = new double[data.getXSize()][data.getYSize()][data.getZSize()];
    get(x,y,z,array);
    data.put(0,0,0,array);
  }

  /**
   * Sets this.dir, which stays set afterwards. A 3D target is filled only when dir is XYZ, a 1D
   * target gets a line and a 2D target a plane; any other combination does nothing further.
   */
  public void get(int x, int y, int z, Data data, int dir) {

    // data = array of pixels

    this.dir = dir;
    if (data.getDimension() == 3 && dir == XYZ) {
      double [][][] array = new double[data.getXSize()][data.getYSize()][data.getZSize()];
      get(x,y,z,array);
      data.put(0,0,0,array);
    }
    else if (data.getDimension() == 1) {
      double [] array = new double[data.getXSize()];
      get(x,y,z,array);
      data.put(0,array);
    }
    else if (data.getDimension() == 2) {
      double [][] array = new double[data.getXSize()][data.getYSize()];
      this.dir = dir;
      get(x,y,z,array);
      data.put(0,0,array);
    }
  }

  /**
   * Sets this.dir permanently. A 2D target needs dir XY, a 1D target takes a line along dir, and
   * anything else throws.
   */
  public void get(int x, int y, Data data, int dir) {

    // data = array of pixels

    this.dir = dir;
    if (data.getDimension() == 2 && dir == XY) {
      double [][] array = new double[data.getXSize()][data.getYSize()];
      get(x,y,array);
      data.put(0,0,array);
    }
    else if (data.getDimension() == 1) {
      double [] array = new double[data.getXSize()];
      get(x,y,array);
      data.put(0,array);
    }
    else
      throw new IndexOutOfBoundsException("Bad dimension");
  }

  /**
   * Reads a 2D block of the target's size at (x, y) and copies it into the target at its origin.
   */
  public void get(int x, int y, Data data) {

    // data = array of pixels

    double [][] array = new double[data.getXSize()][data.getYSize()];
    get(x,y,array);
    data.put(0,0,array);
  }

  /**
   * Reads a 1D line of the target's width starting at x.
   */
  public void get(int x, Data data) {

    // data = array of pixels

    double [] array = new double[data.getXSize()];
    get(x,array);
    data.put(0,array);
  }

  /**
   * Copies the whole source into a scratch block sized by its width, height and z size, then
   * writes it at (x, y, z) with the block write's clipping.
   */
  public void put(int x, int y, int z, Data data) {

    // data = array of pixels

    if (!data.isExtended()) {
      double [][][] array = new double[data.getWidth()][data.getHeight()][data.getZSize()];
      data.get(0,0,0,array);
      put(x,y,z,array);
    }
    else
      throw new IndexOutOfBoundsException("Extended input image");
  }

  /**
   * Sets this.dir permanently, then writes a block only for a 3D source with dir XYZ, a plane for
   * a 2D source or a line for a 1D source; a 3D source with another dir writes nothing.
   */
  public void put(int x, int y, int z, Data data, int dir) {

    // data = array of pixels

    this.dir = dir;
    if (!data.isExtended()) {
      if (data.getDimension() == 3 && dir == XYZ) {
	double [][][] array = new double[data.getWidth()][data.getHeight()][data.getZSize()];
	data.get(0,0,0,array);
	put(x,y,z,array);
      }
      else if (data.getDimension() == 2)  {
	double [][] array = new double[data.getWidth()][data.getHeight()];
	data.get(0,0,array);
	put(x,y,z,array);
      }
      else if (data.getDimension() == 1) {
	double [] array = new double[data.getWidth()];
	data.get(0,array);
	put(x,y,z,array);
      }
    }
    else
      throw new IndexOutOfBoundsException("Extended input image");
  }

  /**
   * Only a 2D source is accepted; it is written as a clipped block at (x, y).
   */
  public void put(int x, int y, Data data) {

    // data = array of pixels

    if (!data.isExtended()) {
      if (data.getDimension() == 2)  {
	double [][] array = new double[data.getWidth()][data.getHeight()];
	data.get(0,0,array);
	put(x,y,array);
      }
      else
	throw new IndexOutOfBoundsException("Bad dimension");
    }
    else
      throw new IndexOutOfBoundsException("Extended input image");
  }

  /**
   * Sets this.dir permanently. A 2D source needs dir XY, and a 1D source is written as a line
   * along dir.
   */
  public void put(int x, int y, Data data, int dir) {

  // data = array of pixels

    this.dir = dir;
    if (!data.isExtended()) {
      if (data.getDimension() == 2 && dir == XY)  {
	double [][] array = new double[data.getWidth()][data.getHeight()];
	data.get(0,0,array);
	put(x,y,array);
      }
      else if (data.getDimension() == 1) {
	double [] array = new double[data.getWidth()];
	data.get(0,array);
	put(x,y,array);
      }
      else
	throw new IndexOutOfBoundsException("Bad dimension");
    }
    else
      throw new IndexOutOfBoundsException("Extended input image");
  }

  /**
   * Only a 1D source is accepted; it is written from x, with the far end clipped.
   */
  public void put(int x, Data data) {

  // data = array of pixels

    if (!data.isExtended()) {
      if (data.getDimension() == 1) {
        double [] array = new double[data.getWidth()];
        data.get(0,array);
        put(x,array);
      }
      else
        throw new IndexOutOfBoundsException("Bad dimension");
    }
    else
      throw new IndexOutOfBoundsException("Extended input image");
  }

  /**
   * Extends by size pixels on each side using the current bc and a constant value of 0.
   */
  public Data extendBorder(int size) {

    return(extendBorder(bc,size,0));
  }

  public Data extendBorder(int bc, int size) {

    return(extendBorder(bc,size,0));
  }

  /**
   * Returns a new extended image whose sides are n + 2*size. The border is filled by reading a
   * window that size centered on this image, so the chosen rule generates the outer pixels.
   */
  public Data extendBorder(int bc, int size,int val) {

    Data extended;
    int nnx,nny,nnz;
    Object array;
    int oldbc = this.bc;

    // The z side is also computed for lower dimensions but is used only by the 3D branch.
    nnx = nx + 2*size;
    nny = ny + 2*size;
    nnz = nz + 2*size;

    if (dimension == 1) {
      extended = (Data)(new ByteDataExtended(nnx));
      array = null;
      // bc is set temporarily so the neighbourhood read applies the requested rule. Afterwards it
      // is set back to its earlier value.
      this.bc = bc;
      // The extended image records the rule and border size. Fast is enabled only while the block
      // is copied in and disabled at the end.
      extended.setBoundaryCondition(bc,size);
      extended.enableFast();
      switch(bc) {

      case MIRROR:
	array = new double[nnx];
	// A window of nnx centered at (nx-1)/2 starts at -size: with nx = 10 and size 3, nnx = 16 and
	// 4 - 7 = -3; with nx = 11, 5 - 8 = -3. It is written at that same corner.
	getNeighborhood((nx-1)/2,(double[])array);
	extended.put(-size,(double[])array);
	break;

      case PERIODIC:
	array = new double[nnx];
	getNeighborhood((nx-1)/2,(double[])array);
	extended.put(-size,(double[])array);
	break;

      case CONSTANT:
	// CONSTANT fills the extended pixels with val and then copies the image at the origin, so only
	// the border keeps val.
	extended.setConstant(val);
	array = new double[nx];
	get(0,(double[])array);
	extended.put(0,(double[])array);
	break;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      this.bc = oldbc;
      extended.disableFast();
    }

    else if (dimension == 2) {
      extended = (Data)(new ByteDataExtended(nnx,nny));
      array = null;
      this.bc = bc;
      extended.setBoundaryCondition(bc,size);
      extended.enableFast();
      switch(bc) {

      case MIRROR:
	array = new double[nnx][nny];
	getNeighborhood((nx-1)/2,(ny-1)/2,(double[][])array);
	extended.put(-size,-size,(double[][])array);
	break;

      case PERIODIC:
	array = new double[nnx][nny];
	getNeighborhood((nx-1)/2,(ny-1)/2,(double[][])array);
	extended.put(-size,-size,(double[][])array);
	break;

      case CONSTANT:
	extended.setConstant(val);
	array = new double[nx][ny];
	get(0,0,(double[][])array);
	extended.put(0,0,(double[][])array);
	break;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      this.bc = oldbc;
      extended.disableFast();
    }

    else if (dimension == 3) {
      extended = (Data)(new ByteDataExtended(nnx,nny,nnz));
      array = null;
      this.bc = bc;
      extended.setBoundaryCondition(bc,size);
      extended.enableFast();
      switch(bc) {
      case MIRROR:
	array = new double[nnx][nny][nnz];
	getNeighborhood((nx-1)/2,(ny-1)/2,(nz-1)/2,(double[][][])array);
	extended.put(-size,-size,-size,(double[][][])array);
	break;
      case PERIODIC:
	array = new double[nnx][nny][nnz];
	getNeighborhood((nx-1)/2,(ny-1)/2,(nz-1)/2,(double[][][])array);
	extended.put(-size,-size,-size,(double[][][])array);
	break;
      case CONSTANT:
	extended.setConstant(val);
	array = new double[nx][ny][nz];
	get(0,0,0,(double[][][])array);
	extended.put(0,0,0,(double[][][])array);
	break;
	default:
	throw new ArrayStoreException("Unexpected boundary condition");
      }
      this.bc = oldbc;
      extended.disableFast();
    }
    else
      throw new ArrayStoreException("Bad dimension");

    // This image is not modified; only its bc was set for the reads and then restored.
    return(extended);

  }

  /**
   * A plain image has no border, so both border operations always throw.
   */
  public void updateBorder() {

    throw new ArrayStoreException("Operation denied");
  }

  public Data removeBorder() {

    throw new ArrayStoreException("Operation denied");
  }

  /**
   * Returns the live slice arrays, not a copy, so callers can read and write pixels directly.
   */
  public Object[] getReferencePixels() {// return reference pixels

    return(stack);
  }

  /**
   * z counts from 0 here, while ImageJ slices count from 1.
   */
  public ImageProcessor getImageProcessor(int z) {// return the processor of slice z

    return istack.getProcessor(z+1);
  }

  public ImageStack getImageStack() {// return the image stack

    return istack;
  }

  public boolean isExtended() {

    return(false);
  }
  public int getType() {

    return(BYTE);
  }
  public int getWidth() {

    return(nx);
  }
  public int getHeight() {

    return(ny);
  }
  public int getXSize() {

    return(nx);
  }
  public int getYSize() {

    return(ny);
  }
  public int getZSize() {

    return(nz);
  }
  public int getTotalSize() {

    return(size);
  }
  /**
   * Returns an array with one entry per dimension: [nx], [nx, ny] or [nx, ny, nz].
   */
  public int[] getSize() {

    int[] dim = null;
    if (dimension ==1) {

      dim = new int[1];
      dim[0] = nx;
    }
    else if (dimension ==2) {

      dim = new int[2];
      dim[0] = nx;
      dim[1] = ny;
    }
    else if (dimension ==3) {

      dim = new int[3];
      dim[0] = nx;
      dim[1] = ny;
      dim[2] = nz;
    }
    return(dim);
  }
  public int getDimension() {

    return(dimension);
  }
  /**
   * Overwrites this image's pixels with those of another ByteData of identical sizes, copying
   * nx*ny bytes per slice.
   */
  public void copy(Data input) {

    if (!(input instanceof ByteData))
      throw new IndexOutOfBoundsException("Input not a ByteData");

    if (nx != input.getWidth() || ny != input.getHeight() || nz != input.getZSize() )
      throw new IndexOutOfBoundsException("Bad dimensions");

    Object[] inputdata = null;
    inputdata = input.getReferencePixels();

    int value = 0;
    int hnx = nx ;
    int hny = ny ;
    value = hnx*hny;
    for (int k=0; k<nz; k++) {
      System.arraycopy((byte[])inputdata[k],0,(byte[])stack[k],0,value);
    }
  }

  /**
   * Builds a new image with copied pixels and the same bc. The copy comes from the three-size
   * constructor, so its dir starts at XY and fast is off.
   */
  public Data duplicate() {         // duplicate dataarray

    Data image = new ByteData(nx,ny,nz);
    image.setBoundaryCondition(bc,0);
    Object[] imagedata = null;
    byte[] tmp = null;
    imagedata = image.getReferencePixels();

    int value = 0;
    int hnx = nx ;
    int hny = ny ;
    value = hnx*hny;
    for (int k=0; k<nz; k++) {
      tmp = (byte[])imagedata[k];
      System.arraycopy((byte[])stack[k],0,tmp,0,value);
    }
    return(image);
  }

  /**
   * Copies into a new image of the requested type. Pixels are converted as unsigned values, so
   * byte -56 becomes 200. An unknown type returns null.
   */
  public Data duplicate(int type) {         // duplicate data into an array of pixels of datatype type

    Data image = null;
    switch(type) {
    case BYTE:

      image = new ByteData(nx,ny,nz);
      image.setBoundaryCondition(bc,0);
      Object[] imagedata = null;
      byte[] tmp = null;
      imagedata = image.getReferencePixels();
      int hnx = nx ;
      int hny = ny ;
      int sib = hnx*hny;
      for (int k=0; k<nz; k++) {
	tmp = (byte[])imagedata[k];
	System.arraycopy((byte[])stack[k],0,tmp,0,sib);
      }
      break;
    case SHORT:

      image = new ShortData(nx,ny,nz);
      image.setBoundaryCondition(bc,0);
      Object[] imagedata2 = null;
      short[] tmp2 = null;
      imagedata2 = image.getReferencePixels();

      hnx = nx ;
      hny = ny ;
      sib = hnx*hny;
      byte[] original = null;
      for (int k=0; k<nz; k++) {
	tmp2 = (short[])imagedata2[k];
	original = (byte[])stack[k];
	// & 0xff keeps the unsigned value; a plain cast would turn 200 into -56.
	for (int j=0; j<sib; j++) {
	  tmp2[j] = (short)(original[j] & 0xff);
	}
      }
      break;
    case FLOAT:

      image = new FloatData(nx,ny,nz);
      image.setBoundaryCondition(bc,0);
      Object[] imagedata3 = null;
      float[] tmp3 = null;
      imagedata3 = image.getReferencePixels();
      hnx = nx ;
      hny = ny ;
      sib = hnx*hny;
      original = null;
      for (int k=0; k<nz; k++) {
	tmp3 = (float[])imagedata3[k];
	original = (byte[])stack[k];
	for (int j=0; j<sib; j++) {
	  tmp3[j] = original[j] & 0xff;
	}
      }
      break;
    case DOUBLE:

      image = new DoubleData(nx,ny,nz);
      image.setBoundaryCondition(bc,0);
      Object[] imagedata4 = null;
      double[] tmp4 = null;
      imagedata4 = image.getReferencePixels();

      hnx = nx ;
      hny = ny ;
      sib = hnx*hny;
      original = null;
      for (int k=0; k<nz; k++) {
	tmp4 = (double[])imagedata4[k];
	original = (byte[])stack[k];
	for (int j=0; j<sib; j++) {
	  tmp4[j] =  original[j] & 0xff;
	}
      }
      break;
    }
    return(image);
  }

  /**
   * Loads raw bytes from an array shaped like the image. A wrong shape or dimension throws, and
   * another array type throws ArrayStoreException.
   */
  public void setPixels(Object array) {         // load pixels from an array

    if (array instanceof byte[]) {
      // load the data with a 1D input array
      int length = ((byte[])array).length;
      if (dimension != 1 || nx != length)
	throw new IndexOutOfBoundsException("Invalid nx = "+length+" size");

      for (int i=0; i<nx; i++) {
	  ((byte[])stack[0])[i] = ((byte[])array)[i];
      }
    }
    else if (array instanceof byte[][]) {
      // load the data with a 2D input array
      int width = ((byte[][])array).length;
      int height = ((byte[][])array)[0].length;
      if ( dimension != 2 || nx != width || ny != height)
	throw new IllegalArgumentException("");
	// array[i][j] goes to x = i, y = j, so the first index is the column.
	for(int j=0; j<height; j++) {
	  for(int i=0; i<width; i++) {
	    ((byte[])stack[0])[i+nx*j] = ((byte[][])array)[i][j];
	  }
	}
    }
    else if (array instanceof byte[][][]) {
      // load the data with a 3D input array
      int width = ((byte[][][])array).length;
      int height = ((byte[][][])array)[0].length;
      int thick = ((byte[][][])array)[0][0].length;
      if ( dimension != 3 || nx != width || ny != height || nz != thick)
	throw new IllegalArgumentException("");
      for(int k=0; k<thick; k++) {
	for(int j=0; j<height; j++) {
	  for(int i=0; i<width; i++) {
	    ((byte[])stack[k])[i+nx*j] = ((byte[][][])array)[i][j][k];
	  }
	}
      }
    }
    else {
      throw new ArrayStoreException("Unexpected object");
    }
  }

  /**
   * Copies raw bytes into an array shaped like the image; an array of another type is left
   * untouched.
   */
  public void getPixels(Object array) {      // copy pixels into an array

    if (array instanceof byte[]) {
      // fill a 1D output array
      if (dimension != 1 || nx != ((byte[])array).length)
	throw new IllegalArgumentException("");
      for (int i=0; i<nx; i++) {
	  ((byte[])array)[i] = ((byte[])stack[0])[i];
      }
    }
    else if (array  instanceof byte[][]) {
      // fill a 2D output array
      int width = ((byte[][])array).length;
      int height = ((byte[][])array)[0].length;
      if ( dimension != 2 || nx != width || ny != height)
	throw new IllegalArgumentException("");
	for(int j=0; j<height; j++) {
	  for(int i=0; i<width; i++) {
	    ((byte[][])array)[i][j] = ((byte[])stack[0])[i+nx*j];
	  }
	}
    }
    else if (array instanceof byte[][][]) {
      // fill a 3D output array
      int width = ((byte[][][])array).length;
      int height = ((byte[][][])array)[0].length;
      int thick = ((byte[][][])array)[0][0].length;
      if ( dimension != 3 || nx != width || ny != height || nz != thick)
	throw new IllegalArgumentException("");
      for(int k=0; k<thick; k++) {
	for(int j=0; j<height; j++) {
	  for(int i=0; i<width; i++) {
	    ((byte[][][])array)[i][j][k] = ((byte[])stack[k])[i+nx*j];
	  }
	}
      }
    }
  }

  /**
   * Only this form changes bc; the second argument is ignored.
   */
  public void setBoundaryCondition(int bc, int dummy) {

    this.bc = bc;
  }

  /**
   * The one-argument form leaves bc unchanged.
   */
  public void setBoundaryCondition(int bc) {

  }

  /**
   * Sets every pixel to round(cons) wrapped into a byte; the constant field used by CONSTANT reads
   * does not change.
   */
  public void setConstant(double cons) {// fill all pixels with the value

    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j <value;j++) {
	((byte[])stack[k])[j] = (byte)round(cons);
      }
    }
  }

  /**
   * Stretches values linearly so the minimum maps to 0 and the maximum to 255. With min 50 and max
   * 150, scale is 2.55 and pixel 100 becomes round(127.5) = 128.
   */
  public void normalizeContrast() { // normalize the contrast

    double scale,min,max;
    double max0=255;
    double min0=0;
    min = Statistic.getMinimum(this);
    max = Statistic.getMaximum(this);

    // A flat image has no range. Lowering min by 127.5 with a scale of 1 maps every pixel to
    // round(127.5) = 128, whatever its value.
    if ((min-max)==0) {
      scale = 1.0;
      min = min-(max0-min0)/2;
    }
    else {
      scale = (max0-min0)/(max-min);
    }
    for (int j=0; j<ny; j++) {
      for (int i=0; i<nx; i++) {
	int dindex= i+nx*j;
	for (int k=0; k<nz; k++) {
	  ((byte[])stack[k])[dindex] = (byte)round(scale*((((byte[])stack[k])[dindex] & 0xff) - min) + min0);
	}
      }
    }
  }

  public void setDirection(int dir) {

    this.dir = dir;
  }
  public int getDirection() {

    return dir;
  }
  /**
   * Shows a single slice through its processor and several slices as a stack, after resetting the
   * display range of the first processor.
   */
  public ImagePlus show(String title) { // display the data in a window

    ImageProcessor bp = istack.getProcessor(1);
    bp.resetMinAndMax();
    ImagePlus imp = null;
    if (istack.getSize() == 1)
      imp = new ImagePlus (title,bp);
    else
      imp = new ImagePlus (title,istack);
    imp.show();
    return imp;
  }

  public ImagePlus show(String title, Point position) { // display the data in a window

    ImageProcessor bp = istack.getProcessor(1);
    bp.resetMinAndMax();
    ImagePlus imp = null;
    if (istack.getSize() == 1)
      imp = new ImagePlus (title,bp);
    else
      imp = new ImagePlus (title,istack);
    // The window is placed twice: once before it opens, and again once it exists.
    ij.gui.ImageWindow.setNextLocation(position);
    imp.show();
    ((Component)imp.getWindow()).setLocation(position.x,position.y);
    return imp;
  }

  public void updateDisplay(ImagePlus imp) {
    imp.updateAndDraw();
  }

  public void disableFast() {

    fast = false;
  }

  public void enableFast() {

    fast = true;
  }

 /**
  * Integer floor that also rounds negative values down. For x = -1.5: t = -2, x - t = 0.5
  * truncates to 0, giving -2. For x = -2.0: t = -3 and the result is 1 + (-3) = -2.
  */
 private static int floor(double x) {

    if (x>=0) {

	return((int)x);
    }
    else {
	int t = (int)x - 1;
	return((int)(x - t) + t);
    }
  }

  /** Implement integer ceil() function, based on the definition of
      floor(). */
  private static int ceil(double x) {

      // For x = 1.2, floor(-1.2) is -2, so the result is 2.
      return( - floor(-x) );
  }

  private static int round(double x) {
      // Rounds half up: 2.5 gives 3 and -2.5 gives floor(-2.0) = -2.
      return(floor(x+0.5));
  }

  /**
   * Adds round(c) as a byte, wrapping modulo 256: pixel 250 plus 10 becomes 4.
   */
  public void add(double c) {

    byte ic = (byte)Math.round(c);
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] + ic);
      }
    }
  }

  /**
   * Subtracts round(c) with the same modulo-256 wrap, so 5 minus 10 becomes 251.
   */
  public void subtract(double c) {

    byte ic = (byte)Math.round(c);
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] - ic);
      }
    }
  }

  /**
   * Signed byte products wrap to the same low 8 bits as unsigned ones, so each pixel becomes (p *
   * c) mod 256: 20 times 20 gives 144.
   */
  public void multiply(double c) {

    byte ic = (byte)Math.round(c);
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] * ic);
      }
    }
  }

  /**
   * Unsigned integer division truncates: 200 / 3 gives 66. A c that rounds to a multiple of 256,
   * including 0, makes the divisor 0, and the division throws ArithmeticException.
   */
  public void divide(double c) {

    byte ic = (byte)Math.round(c);
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)((((byte[])stack[k])[j] & 0xff) / (ic & 0xff));
      }
    }
  }

  /**
   * Raises unsigned values to c, then rounds and wraps: 20 squared is 400 and is stored as 144.
   */
  public void pow(double c) {

    double q;
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j <value;j++) {
	q = Math.pow(((byte[])stack[k])[j] & 0xff,c);
	((byte[])stack[k])[j] = (byte)(round(q));
      }
    }
  }

  /**
   * Stores the rounded square root: 200 gives 14.14, stored as 14.
   */
  public void sqrt() {

    double q;
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j <value;j++) {
	q = Math.sqrt(((byte[])stack[k])[j] & 0xff);
	((byte[])stack[k])[j] = (byte)(round(q));
      }
    }
  }

  /**
   * Unsigned values are already 0 to 255, so each pixel keeps its value.
   */
  public void abs() {

    double q;
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j <value;j++) {
	q = Math.abs(((byte[])stack[k])[j] & 0xff);
	((byte[])stack[k])[j] = (byte)(round(q));
      }
    }
  }

  /**
   * Adds pixel by pixel with modulo-256 wrap. An extended operand, one of another type or one of
   * another dimension makes it return without changes; a size mismatch throws.
   */
  public void add(Data data) {

    Object[] inputdata;
    int type = data.getType();
    int dim = data.getDimension();
    if (data.isExtended() || type != BYTE || dim != dimension)
      return;
    if (data.getWidth() != nx)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getHeight() != ny)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getZSize() != nz)
      throw new ArrayStoreException("Unexpected operand image size");
    inputdata = data.getReferencePixels();
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] + ((byte[])inputdata[k])[j]);
      }
    }
  }
  /**
   * Pixelwise difference with modulo-256 wrap, under the same operand rules as add(Data).
   */
  public void subtract(Data data) {

    Object[] inputdata;
    int type = data.getType();
    int dim = data.getDimension();
    if (data.isExtended() || type != BYTE || dim != dimension)
      return;
    if (data.getWidth() != nx)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getHeight() != ny)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getZSize() != nz)
      throw new ArrayStoreException("Unexpected operand image size");
    inputdata = data.getReferencePixels();
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] - ((byte[])inputdata[k])[j]);
      }
    }
  }
  /**
   * Pixelwise product keeping the low 8 bits, under the same operand rules as add(Data).
   */
  public void multiply(Data data) {

    Object[] inputdata;
    int type = data.getType();
    int dim = data.getDimension();
    if (data.isExtended() || type != BYTE || dim != dimension)
      return;
    if (data.getWidth() != nx)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getHeight() != ny)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getZSize() != nz)
      throw new ArrayStoreException("Unexpected operand image size");
    inputdata = data.getReferencePixels();
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)(((byte[])stack[k])[j] * ((byte[])inputdata[k])[j]);
      }
    }
  }
  /**
   * Unsigned integer division per pixel; any operand pixel of 0 makes it throw
   * ArithmeticException, after the pixels before it have been changed.
   */
  public void divide(Data data) {

    Object[] inputdata;
    int type = data.getType();
    int dim = data.getDimension();
    if (data.isExtended() || type != BYTE || dim != dimension)
      return;
    if (data.getWidth() != nx)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getHeight() != ny)
      throw new ArrayStoreException("Unexpected operand image size");
    if (data.getZSize() != nz)
      throw new ArrayStoreException("Unexpected operand image size");
    inputdata = data.getReferencePixels();
    int value = nx*ny;
    for (int k=0; k<nz; k++) {
      for (int j=0; j<value; j++) {
	((byte[])stack[k])[j] = (byte)((((byte[])stack[k])[j] & 0xff) / (((byte[])inputdata[k])[j] & 0xff));
      }
    }
  }

  /**
   * Always throws: it reports the first bad axis in the order z, y, x, and throws a plain
   * IndexOutOfBoundsException when all three are inside. The returns after its calls are therefore
   * never reached.
   */
  public void MessageOutofBounds(int x, int y, int z, int nx, int ny, int nz) {

    if (z<0) throw new ArrayStoreException("z = "+z+" out of bounds z<0");
    if (z>=nz) throw new ArrayStoreException("z = "+z+" out of bounds z >= nz");
    if (y<0) throw new ArrayStoreException("y = "+y+" out of bounds y<0");
    if (y>=ny) throw new ArrayStoreException("y = "+y+" out of bounds y >= ny");
    if (x<0) throw new ArrayStoreException("x = "+x+" out of bounds x<0");
    if (x>=nx) throw new ArrayStoreException("x = "+x+" out of bounds x >= nx");
      throw new IndexOutOfBoundsException();
  }

}
