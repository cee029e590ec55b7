package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Point;

/**
 * Class to handle 1D, 2D, or 3D short images.
 */
class ShortData extends Data{
	/**
	 * Sizes along x, y and z, each at least 1 after the size-taking constructors; size is their
	 * product, and boundaryCondition picks the MIRROR, PERIODIC or CONSTANT rule that supplies
	 * samples read outside the image.
	 */
	private int nx, ny, nz, size, boundaryCondition;
	/**
	 * boundaryConstant is the fill value for CONSTANT reads and is 0 after every constructor;
	 * dimension is 1, 2 or 3 from which sizes exceed 1; dir selects the line or plane that the
	 * direction-based overloads read and write.
	 */
	private int boundaryConstant, dimension, dir;
	/**
	 * ImageJ stack holding the slices; getImageStack, getImageProcessor and show hand it out.
	 */
	private ImageStack istack;
	/**
	 * Slice pixel arrays from istack.getImageArray(), each cast to a short[] of nx*ny values;
	 * every accessor reads and writes through these arrays, and stack[0] is the only slice a 1D or
	 * 2D image uses.
	 */
	private Object[] stack;
	/**
	 * When true, every accessor indexes stack directly with no bounds tests, boundary filling or
	 * clipping; it starts false and only enableFast and disableFast change it.
	 */
	private boolean fast;

	/**
	 * Builds a zero-filled 1D image of nx pixels as a single nx by 1 slice; nx below 1 throws
	 * IndexOutOfBoundsException before anything is allocated.
	 */
	public ShortData(int nx) {
		// Test for bad size
		if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
		// Variable initialization
		this.boundaryCondition = MIRROR;
		this.boundaryConstant  = 0;
		this.istack = null;
		this.stack  = null;
    this.fast       = false;            
		// Instanciate the image data 
		this.dimension = 1;
		this.nx   = nx;
		this.ny   = 1;
		this.nz   = 1;
		this.size = this.nx * this.ny;  // no shift here
		this.boundaryCondition = MIRROR;
		this.dir = X;
		// Store the image in an array
		this.istack = new ImageStack(nx,ny);
		ShortProcessor ip = new ShortProcessor(nx,ny);
		istack.addSlice("",ip);
		this.stack = this.istack.getImageArray();
	}

	/**
	 * Builds a zero-filled 2D image of one slice; a height of 1 makes it 1D, so a 5 by 1 image
	 * reports dimension 1 and keeps direction X.
	 */
	public ShortData(int nx, int ny) {
		// Test for bad size
		if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect."); 
		if (ny<1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect."); 
		// Variable initialization
		this.boundaryCondition = MIRROR;
		this.boundaryConstant  = 0;
		this.istack = null;
		this.stack  = null;
    this.fast       = false;            
		// Instanciate the image data 
		if (ny==1) this.dimension = 1;
		else       this.dimension = 2;
		this.nx   = nx;
		this.ny   = ny;
		this.nz   = 1;
		this.size = this.nx * this.ny;
		this.boundaryCondition = MIRROR;
		this.dir = X;
		// Store the image in an array
		this.istack = new ImageStack(nx,ny);
		ShortProcessor ip = new ShortProcessor(nx,ny);
		istack.addSlice("",ip);
		this.stack = this.istack.getImageArray();
	}

	/**
	 * Builds a zero-filled image of nz slices; dimension follows the sizes, so (8,1,1) is 1D,
	 * (8,6,1) is 2D and (8,6,3) is 3D, and dir starts at XY whatever the dimension.
	 */
	public ShortData(int nx,int ny,int nz) {
		// Test for bad size
		if (nx<1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect."); 
		if (ny<1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect."); 
		if (nz<1) throw new IndexOutOfBoundsException("The nz size ("+nz+") of the image is incorrect."); 
		// Variable initialization
		this.boundaryCondition = MIRROR;
		this.boundaryConstant  = 0;
		this.istack = null;
		this.stack  = null;
    this.fast       = false;            
		// Instanciate the image data 
		if      (ny==1 && nz==1) this.dimension = 1;
		else if (                 nz==1) this.dimension = 2;
		else                             this.dimension = 3;
		this.nx   = nx;
		this.ny   = ny;
		this.nz   = nz;
		this.size = this.nx * this.ny * this.nz;
		this.boundaryCondition = MIRROR;
		this.dir = XY;
		// Store the image in an array
		this.istack = new ImageStack(nx,ny);
		// One fresh processor per slice, so stack[k] is the pixel array of slice k and slices
		// never share storage.
		for (int i=0;i<nz;i++) {
			ShortProcessor ip = new ShortProcessor(nx,ny);
			istack.addSlice("",ip);
		}
		this.stack = this.istack.getImageArray();
	}

	/**
	 * Wraps the given processor as the only slice of a new stack; its pixels must be short,
	 * because every accessor casts stack entries to short[]. No size test is made here, and fast
	 * starts false.
	 */
	public ShortData(ImageProcessor ip) {
		// Variable initialization
		this.boundaryConstant  = 0;
		// Instanciate the image data
		this.nx   = ip.getWidth();
		this.ny   = ip.getHeight();
		this.nz   = 1;
		this.size = this.nx * this.ny * this.nz; 
		if (ny==1) this.dimension = 1;
		else       this.dimension = 2;
		this.boundaryCondition = MIRROR;
		this.dir = X;
		// Store the image in an array
		this.istack = new ImageStack(nx,ny);
		istack.addSlice("",ip);
		this.stack  = istack.getImageArray();
	}

	/**
	 * Sizes come from the ImagePlus; with a single slice the current processor is wrapped in a new
	 * stack, otherwise the stack returned by imp.getStack() is used as istack. The slices must
	 * hold short pixels.
	 */
	public ShortData(ImagePlus imp) {
		ImageProcessor ip = imp.getProcessor();
		// Instanciate the image data
		this.nx   = imp.getWidth();
		this.ny   = imp.getHeight();
		// getStackSize is the slice count, so more than one slice selects the 3D branch even when
		// the height is 1.
		this.nz   = imp.getStackSize();
		this.size = this.nx * this.ny * this.nz;
		if (ny==1 && nz==1) {
            this.dimension = 1;
            this.istack = new ImageStack(nx,ny);
            istack.addSlice("",ip);
			this.dir = X;
            this.stack  = this.istack.getImageArray();
		} else if(nz==1) {
			this.dimension = 2;
            this.istack = new ImageStack(nx,ny);
            istack.addSlice("",ip);
			this.dir = X;
            this.stack  = this.istack.getImageArray();
		} else {
			this.dimension = 3;
            this.istack = imp.getStack();
			this.dir = XY;
            this.stack  = this.istack.getImageArray();
		}
		this.boundaryCondition = MIRROR;
	}

	/**
	 * Always throws ArrayStoreException; no image is built from an ImagePlus with a type argument.
	 */
	public ShortData(ImagePlus imp,int type) {
        throw new ArrayStoreException("Operation denied");
	}

	/**
	 * Uses the given stack as istack and takes the sizes from it, with dimension and dir chosen as
	 * in the ImagePlus constructor; its slices must be short arrays.
	 */
	public ShortData(ImageStack ist) {
		// Instanciate the image data
        this.istack = ist;
        this.nx   = ist.getWidth();
		this.ny   = ist.getHeight();
		this.nz   = ist.getSize();
		this.size = this.nx * this.ny * this.nz; 
		if (ny==1 && nz==1) {
            this.dimension = 1;
            this.dir       = X;
		} else if(nz==1) {
            this.dimension = 2;
            this.dir       = X;
		} else {
            this.dimension = 3;
            this.dir       = XY;
		} 
		this.stack = this.istack.getImageArray();
		this.boundaryCondition = MIRROR;
	}

	// Implementation of Data abstract class

    public double getInterpolatedPixel(double x) {
        // 1D interpolation, forwarded with y and z fixed at 0.
        return getInterpolatedPixel(x,0,0);
    }
    public double getInterpolatedPixel(double x, double y) {
        return getInterpolatedPixel(x,y,0);
    }
	/**
	 * Linear, bilinear or trilinear interpolation chosen by dimension: floor gives the lower grid
	 * point, the fraction left in each coordinate weights it against the next point, and
	 * getNeighborhood fetches the 2, 2x2 or 2x2x2 samples so that points near the edge use the
	 * boundary condition. Coordinates beyond the image's dimension are ignored. Without fast, the
	 * floored point must lie inside the image; at x=nx-0.5 under MIRROR the sample past the end is
	 * pixel nx-2.
	 */
	public double getInterpolatedPixel(double x, double y, double z) {
		double result = 0;
		int floorx,floory,floorz;
        double tmpx,tmpy; 
		switch(dimension) {
		case 1: 
			double[] p1 = new double[2];
			floorx = floor(x);
			x     -= floorx;
			// A window of length 2 has pxm=(2-1)/2=0, so centring it on floorx returns pixels
			// floorx and floorx+1.
			getNeighborhood(floorx,p1); 
			// p1[0]*(1-x)+p1[1]*x written with (x-1); at x=2.25 with pixel 2 = 10 and pixel 3 =
			// 30, x becomes 0.25 and the result is 10*0.75+30*0.25=15.
			result = p1[1]*x -p1[0]*(x-1);
            break;
		
        case 2:
			double[][] p2 = new double[2][2];
			floorx = floor(x);
			floory = floor(y);
			x     -= floorx;
			y     -= floory;
			getNeighborhood(floorx,floory,p2); 
			// tmpx interpolates along y at column floorx+1 and tmpy at column floorx; the next
			// line blends the two along x, giving each corner the product of its x and y weights.
			tmpx = p2[1][1]*y - p2[1][0]*(y-1);
			tmpy = p2[0][1]*y - p2[0][0]*(y-1);
			result  = (x)*tmpx - (x-1)*tmpy;
            break;

		case 3: 
			double[][][] p3 = new double[2][2][2];
			floorx = floor(x);
			floory = floor(y);
			floorz = floor(z);
			x     -= floorx;
			y     -= floory;
			z     -= floorz;
			getNeighborhood(floorx,floory,floorz,p3); 
			// The first two lines here and the plan1 line blend the lower z plane, the next three
			// the upper plane into plan2, and z then blends the two planes.
			tmpx = p3[1][1][0]*y - p3[1][0][0]*(y-1);
			tmpy = p3[0][1][0]*y - p3[0][0][0]*(y-1);
			double plan1  = (x)*tmpx - (x-1)*tmpy;
			tmpx = p3[1][1][1]*y - p3[1][0][1]*(y-1);
			tmpy = p3[0][1][1]*y - p3[0][0][1]*(y-1);
			double plan2  = (x)*tmpx - (x-1)*tmpy;
			result = plan2*z - plan1*(z-1);
        default:
		}
		return(result);
	}

	/**
	 * Reads a block anchored at the origin; the rank of pixelRef picks the overload through
	 * get(Coordinate,Object).
	 */
	public void get(Object pixelRef) {
		get(new Coordinate(0,0,0),pixelRef);	
	}

	/**
	 * Writes pixelRef at the origin through put(Coordinate,Object).
	 */
	public void put(Object pixelRef) { 
		put(new Coordinate(0,0,0),pixelRef);
	}

	/**
	 * Returns one pixel as an unsigned value, so a stored short of -1 reads as 65535. Out-of-range
	 * coordinates throw ArrayStoreException naming the first bad axis, z before y before x; in
	 * fast mode nothing is checked.
	 */
	public double get(Coordinate pos) {
		double value = 0;
        // Fast path: pos.z indexes the slice array, so 1D and 2D images need pos.z=0.
        if (fast) return(((short[])stack[pos.z])[pos.x+nx*pos.y]&0xFFFF);
		try {
			// Reading stack[-1] forces the out-of-bounds handling
			if (pos.x<0)   value = ((short[])stack[-1])[0];
			// An x past the row end would still land inside the flat array, in the next row (x=nx,
			// y=0 reads pixel (0,1)), so x is tested on its own instead of relying on the array
			// check.
			if (pos.x>=nx) value = ((short[])stack[-1])[0];
			value = ((short[])stack[pos.z])[pos.x+nx*pos.y]&0xFFFF;
		} catch(ArrayIndexOutOfBoundsException e) {
			// The cases fall through, so a 3D image checks z, then y, then x, a 2D image y then x,
			// and a 1D image x only.
			switch(dimension) {
			case 3: 
				if (pos.z<0)  throw new ArrayStoreException("z = "+pos.z+" out of bounds z<0");
				if (pos.z>=nz) throw new ArrayStoreException("z = "+pos.z+" out of bounds z >= nz");
			case 2: 
				if (pos.y<0)   throw new ArrayStoreException("y = "+pos.y+" out of bounds y<0");
				if (pos.y>=ny) throw new ArrayStoreException("y = "+pos.y+" out of bounds y >= ny");
			case 1:
				if (pos.x<0)   throw new ArrayStoreException("x = "+pos.x+" out of bounds x<0");
				if (pos.x>=nx) throw new ArrayStoreException("x = "+pos.x+" out of bounds x >= nx");
			}
		}
		return(value);
	}

	/**
	 * Writes one pixel rounded half up and stored as its low 16 bits, so 2.5 stores 3 and 70000
	 * stores 4464; bounds are handled as in get(Coordinate).
	 */
	public void put(Coordinate pos,double value) {
        if (fast) {
            ((short[])stack[pos.z])[pos.x+nx*pos.y]=(short)round(value);
            return;
        }
		try {
			// The read of stack[-1] throws before its result is assigned, so value keeps the
			// caller's number until the catch takes over.
			if (pos.x<0)   value = ((short[])stack[-1])[0];
			if (pos.x>=nx) value = ((short[])stack[-1])[0];
			((short[])stack[pos.z])[pos.x+nx*pos.y]=(short)round(value);
		} catch(ArrayIndexOutOfBoundsException e) {
			switch(dimension) {
			case 3: 
				if (pos.z<0)  throw new ArrayStoreException("z = "+pos.z+" out of bounds z<0");
				if (pos.z>=nz) throw new ArrayStoreException("z = "+pos.z+" out of bounds z >= nz");
			case 2: 
				if (pos.y<0)   throw new ArrayStoreException("y = "+pos.y+" out of bounds y<0");
				if (pos.y>=ny) throw new ArrayStoreException("y = "+pos.y+" out of bounds y >= ny");
			case 1:
				if (pos.x<0)   throw new ArrayStoreException("x = "+pos.x+" out of bounds x<0");
				if (pos.x>=nx) throw new ArrayStoreException("x = "+pos.x+" out of bounds x >= nx");
			}
		}
	}

	/**
	 * Reads a corner-anchored block at pos, dispatching on this image's dimension and the rank of
	 * pixel. A 1D image reads a double[][] or double[][][] from row 0; a double[] on a larger
	 * image and a double[][] on a 3D image follow dir. A pixel of any other type matches no
	 * branch, falls through every case, and nothing is read.
	 */
	public void get(Coordinate pos, Object pixel) {
		switch(dimension) {
        case 2:
			if      (pixel instanceof double[][])   { get(pos.x,pos.y,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { get(pos.x,pos.y,pos.z,(double[][][])pixel); return; }
			else if (pixel instanceof double[]) { get(pos.x,pos.y,(double[])pixel); return; }
        case 3: 
			if      (pixel instanceof double[][])   { get(pos.x,pos.y,pos.z,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { get(pos.x,pos.y,pos.z,(double[][][])pixel); return; }
			else if (pixel instanceof double[]) { get(pos.x,pos.y,pos.z,(double[])pixel); return; }
        case 1:
			if      (pixel instanceof double[]) { get(pos.x,(double[])pixel); return; }
			else if (pixel instanceof double[][])   { get(pos.x,0,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { get(pos.x,0,0,(double[][][])pixel); return; }
        }
	}

	/**
	 * Writes a block at pos with the same dispatch as the read above, including the dir-based line
	 * and plane writes; unmatched types write nothing.
	 */
	public void put(Coordinate pos, Object pixel) {
		switch(dimension) {
        case 2:
			if      (pixel instanceof double[][])   { put(pos.x,pos.y,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { put(pos.x,pos.y,pos.z,(double[][][])pixel); return; }
			else if (pixel instanceof double[]) { put(pos.x,pos.y,(double[])pixel); return; }
        case 3: 
			if      (pixel instanceof double[][])   { put(pos.x,pos.y,pos.z,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { put(pos.x,pos.y,pos.z,(double[][][])pixel); return; }
			else if (pixel instanceof double[]) { put(pos.x,pos.y,pos.z,(double[])pixel); return; }
        case 1:
			if      (pixel instanceof double[]) { put(pos.x,(double[])pixel); return; }
			else if (pixel instanceof double[][])   { put(pos.x,0,(double[][])pixel); return; }
			else if (pixel instanceof double[][][])   { put(pos.x,0,0,(double[][][])pixel); return; }
        }
	}

	/**
	 * Copies the nxp by nyp by nzp block whose lowest corner is (x,y,z) into pixel[i][j][k], where
	 * the array lengths give the block size. Without fast the corner must be inside the image; the
	 * block may run past the high ends, and the boundary condition fills those samples.
	 */
	public void get(int x,int y, int z, double[][][] pixel) {
		int nxp  = pixel.length;
		int nyp  = pixel[0].length;
		int nzp  = pixel[0][0].length;
		double value = 0;
        if      (fast) {
            int rowOffset, pixelOffset;
            // Fast path: offset advances by nxp inside a row and by nx-nxp after it, a net nx per
            // row, and restarts at rowOffset for each slice while z moves to the next slice.
            rowOffset    = x+y*nx;
            pixelOffset  = nx-nxp;
			for(int k=0;k<nzp;k++) {
                int offset = rowOffset;
				for(int j=0;j<nyp;j++,offset+=pixelOffset) 
					for(int i=0;i<nxp;i++,offset++) 
						pixel[i][j][k]=((short[])stack[z])[offset]&0xFFFF;
				z++;
            }
        }
        else {
			// The corner is checked first: an x, y or z off the image, or a null slice entry,
			// lands in a catch where MessageOutofBounds throws for the offending axis.
			try {
				if (x<0)     value = ((short[])stack[-1])[0];
				if (x>=nx)   value = ((short[])stack[-1])[0];
				value = ((short[])stack[z])[x+nx*y];
			} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
				catch(NullPointerException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
			try {
				// Blocks reaching the last column go to the boundary path, because a row overrun
				// wraps into the next row without throwing; the far-corner read then catches
				// overruns in y and z. A block ending exactly at the last column also goes there
				// and gets the same samples, since every rule maps in-image indices to themselves.
				if (x+nxp>=nx) value = ((short[])stack[-1])[0];
				value = ((short[])stack[z+nzp-1])[(x+nxp-1)+(y+nyp-1)*nx];
                int rowOffset, pixelOffset;
                rowOffset   = x+y*nx;
                pixelOffset = nx-nxp;
                int zz = z;
                for(int k=0;k<nzp;k++) {
                    int offset = rowOffset;
                    for(int j=0;j<nyp;j++,offset+=pixelOffset) 
                        for(int i=0;i<nxp;i++,offset++) 
                            pixel[i][j][k]=((short[])stack[zz])[offset]&0xFFFF;
                    zz++;
                }
			} catch(ArrayIndexOutOfBoundsException | NullPointerException e) {
                // kx, ky and kz map each block position to an in-image index under the boundary
                // condition; the gather loop after the switch reads through them.
                int[] kx = new int[nxp];
                int[] ky = new int[nyp];
                int[] kz = new int[nzp];
                int nx2,ny2,nz2,nx3,ny3,nz3;
                switch (boundaryCondition) {
				case MIRROR:
                    // MIRROR reflects about the edge pixels without repeating them, with period
                    // 2n-2: for nx=5, nx2=8, so index 5 maps to 3, 6 to 2 and -1 to 1. A size of 1
                    // uses period 1, sending every index to 0.
                    nx2 = (nx>1) ? 2*nx-2:1;
                    ny2 = (ny>1) ? 2*ny-2:1;
                    nz2 = (nz>1) ? 2*nz-2:1;
                    for(int i=0;i<nxp;i++) {
                        // A negative index first gains whole periods; above the range it is
                        // reflected as n2-index, with the sign flipped if that went negative,
                        // until it lands inside: for nx=5, index 9 gives 8-9=-1 and then 1.
                        int index=x+i;
                        while (index<0)   index += nx2;
                        while (index>=nx) {
                            index = nx2-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    for(int i=0;i<nyp;i++) {
                        int index=y+i;
                        while (index<0)   index += ny2;
                        while (index>=ny) {
                            index = ny2-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    for(int i=0;i<nzp;i++) {
                        int index=z+i;
                        while (index<0)   index += nz2;
                        while (index>=nz) {
                            index = nz2-index;
                            if (index<0) index = -index;
                        }
                        kz[i] = index;
                    }
                    break;
				case PERIODIC:
                    // PERIODIC in effect subtracts the size until the index is in range, since
                    // nx-index negated is index-nx: for nx=5, 7 maps to 2 and 11 to 6 and then 1.
                    nx3 = nx;
                    ny3 = ny;
                    nz3 = nz;
                    for(int i=0;i<nxp;i++) {
                        int index=x+i;
                        while (index<0)   index += nx3;
                        while (index>=nx) {
                            index = nx3-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    for(int i=0;i<nyp;i++) {
                        int index=y+i;
                        while (index<0)   index += ny3;
                        while (index>=ny) {
                            index = ny3-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    for(int i=0;i<nzp;i++) {
                        int index=z+i;
                        while (index<0)   index += nz3;
                        while (index>=nz) {
                            index = nz3-index;
                            if (index<0) index = -index;
                        }
                        kz[i] = index;
                    }
                    break;
				// CONSTANT fills the whole block with boundaryConstant, copies over the part
				// inside the image, and returns before the gather loop.
				case CONSTANT:
                    for(int i=0;i<nxp;i++)
                        for(int j=0;j<nyp;j++)
                            for(int k=0;k<nzp;k++)
                                pixel[i][j][k] = (short)round(boundaryConstant);
                    // The overlap is clipped at the high ends only, since the corner is inside:
                    // for nx=10, x=7 and nxp=5, mx=3, so pixel[3] and pixel[4] keep the constant.
                    int mx=nxp,my=nyp,mz=nzp;
                    if (x+nxp> nx) mx = nx-x;
                    if (y+nyp> ny) my = ny-y;
                    if (z+nzp> nz) mz = nz-z;
                    int rowOffset, pixelOffset;
                    rowOffset   = x+y*nx;
                    pixelOffset = nx-mx;
                    int zz = z;
                    for(int k=0;k<mz;k++) {
                        int offset = rowOffset;
                        for(int j=0;j<my;j++,offset+=pixelOffset) 
                            for(int i=0;i<mx;i++,offset++) 
                                pixel[i][j][k]=((short[])stack[zz])[offset]&0xFFFF;
                        zz++;
                    }
                    return;
                // Any boundaryCondition other than the three rules throws ArrayStoreException.
                default: 
                    throw new ArrayStoreException("Unexpected boundary condition");
                }
                int nkx = kx.length;
                int nky = ky.length;
                int nkz = kz.length;
                // Gather: slice kz[k], row ky[j] and column kx[i] fill pixel[i][j][k].
                for(int k=0;k<nkz;k++)
                    for(int j=0;j<nky;j++) {
                        int offset = ky[j]*nx;
                        for(int i=0;i<nkx;i++) {
                            int index=offset+kx[i];
                            pixel[i][j][k]=((short[])stack[kz[k]])[index]&0xFFFF;
                        }
                    }
            }
        }
	}


	/**
	 * Reads a corner-anchored 2D block from the plane chosen by dir: XY gives pixel[i][j] from
	 * (x+i, y+j, z), ZY from (x, y+j, z+i) and XZ from (x+i, y, z+j). Without fast, the plane is
	 * copied into a temporary 2D image and read there with its checks and boundary filling.
	 */
	public void get(int x, int y, int z, double[][] pixel) {
		short[] plane = null;
        Data tmp;
        switch(dir) {
        case XY:
            // Fast XY: row offsets as in the 2D block read, taken from slice z.
            if (fast) {
                int nxp = pixel.length;
                int nyp = pixel[0].length;
                int offset = y*nx+x;
                int pixelOffset= nx-nxp;
                for(int j=0;j<nyp;j++,offset+=pixelOffset)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[z])[offset++]&0xFFFF;
            }
            else {
                // Without fast the whole plane is copied into a new 2D image and read there,
                // costing an nx*ny copy per call. Edges follow this object's boundary condition,
                // which the copy is given.
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                // The copied plane is read with the 2D block overload, which tests the corner and
                // fills samples past the right or bottom edge.
                tmp.get(x,y,pixel);
            }
            return;
        case ZY:
            // Fast ZY: the first index steps through slices and the second through rows of column
            // x; z is reset at the start of each row.
            if (fast) {
                int nxp = pixel.length;
                int nyp = pixel[0].length;
                int offset = y*nx+x;
                int zz = z;
                for(int j=0;j<nyp;j++,offset+=nx) {
                    z = zz;
                    for(int i=0;i<nxp;i++,z++)
                        pixel[i][j]=((short[])stack[z])[offset]&0xFFFF;
                }
            }
            else {
                // The temporary image is nz wide and ny high, column i of row j holding voxel (x,
                // j, i), so z becomes its x axis and the block is read at (z,y).
                tmp = new ShortData(nz,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = x;
                    int k = 0;
                    for(int j=0;j<ny;j++) {
                        for(int i=0;i<nz;i++) {
                            plane[k++] = ((short[])stack[i])[offset];
                        }
                        offset += nx;
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
                tmp.get(z,y,pixel);
            }
            return;
        case XZ:
            // Fast XZ: the second index walks slices and the first walks columns of row y.
            if (fast) {
                int nxp = pixel.length;
                int nyp = pixel[0].length;
                int offset = y*nx+x;
                for(int j=0;j<nyp;j++,z++)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[z])[i+offset]&0xFFFF;
            }
            else {
                // The temporary image is nx wide and nz high, row i holding row y of slice i, so
                // the block is read at (x,z).
                tmp = new ShortData(nx,nz);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = y*nx;
                    int k = 0;
                    for(int i=0;i<nz;i++) {
                        for(int j=0;j<nx;j++)
                            plane[k++] = ((short[])stack[i])[j+offset];
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,y,0,nx,ny,nz); return; }
                tmp.get(x,z,pixel);
            }
            return;
        default:
            // Directions other than XY, ZY and XZ throw ArrayStoreException.
            throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	/**
	 * Reads a line starting at (x,y,z) along dir: X walks columns of row y in slice z, Y walks
	 * rows of column x, Z walks slices at (x,y). Without fast, the plane holding the line is
	 * copied into a temporary 2D image whose line read applies the checks and boundary filling.
	 */
	public void get(int x,int y,int z, double[] pixel) {
		short[] plane = null;
        Data tmp;
        switch(dir) {
        case X:
            if (fast) {
                int nxp    = pixel.length;
                int offset = y*nx+x;
                for(int i=0;i<nxp;i++) 
                    pixel[i] = ((short[])stack[z])[offset++]&0xFFFF;
            }
            else {
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                // The temporary image is read along its own x axis, which is this image's x axis.
                tmp.setDirection(X);
                tmp.get(x,y,pixel);
            }
            return;
        case Y:
            if (fast) {
                int nxp    = pixel.length;
                int offset = y*nx+x;
                for(int i=0;i<nxp;i++,offset+=nx) 
                    pixel[i] = ((short[])stack[z])[offset]&0xFFFF;
            }
            else {
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                // Direction Y on the temporary image makes its line read walk rows of column x.
                tmp.setDirection(Y);
                tmp.get(x,y,pixel);
            }
            return;
        case Z:
            if (fast) {
                int nzp    = pixel.length;
                int offset = y*nx+x;
                for(int i=0;i<nzp;i++) 
                    pixel[i] = ((short[])stack[z++])[offset]&0xFFFF;
            }
            else {
                // For Z the plane is stored with z as its x axis, as in the ZY plane read, so the
                // line becomes a row of the temporary image read at (z,y) with direction X.
                tmp = new ShortData(nz,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int offset2= x;
                    for(int i=0;i<ny;i++) {
                        for(int j=0;j<nz;j++)
                            plane[offset++] = ((short[])stack[j])[offset2];
                        offset2 += nx;
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
                tmp.setDirection(X);
                tmp.get(z,y,pixel);
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction" + dir);
		}
	}

	/**
	 * Reads a corner-anchored 2D block from slice 0 into pixel[i][j]. Without fast the corner must
	 * be inside; a block running past the right or bottom edge gets those samples from the
	 * boundary condition.
	 */
	public void get(int x,int y, double[][] pixel) {
		int nxp  = pixel.length;
		int nyp  = pixel[0].length;
		double value = 0;
        if (fast) {
            int offset = y*nx+x;
            int pixelOffset = nx-nxp;
            for(int j=0;j<nyp;j++,offset+=pixelOffset)
                for(int i=0;i<nxp;i++)
                    pixel[i][j]=((short[])stack[0])[offset++]&0xFFFF;
        }
        else {
            try {
                if (x<0)   value = ((short[])stack[-1])[0];
                if (x>=nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[0])[x+y*nx];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return; }
            try {
                // x+nxp>=nx sends any block touching the right edge to the boundary path, since a
                // row overrun would wrap into the next row without throwing; the far-corner read
                // then catches blocks that pass the bottom.
                if (x+nxp>=nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[0])[(x+nxp-1)+(y+nyp-1)*nx];
                int offset = y*nx+x;
                int pixelOffset = nx-nxp;
                for(int j=0;j<nyp;j++,offset+=pixelOffset)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[0])[offset++]&0xFFFF;
            } catch(ArrayIndexOutOfBoundsException e) {
                // The same index tables as the 3D block read, for two axes; a 1D image (ny=1) read
                // with several rows gets row 0 repeated under both MIRROR and PERIODIC.
                int[] kx = new int[nxp];
                int[] ky = new int[nyp];
                int nx2,ny2,nx3,ny3;
                switch (boundaryCondition) {
				case MIRROR:
                    nx2 = (nx>1) ? 2*nx-2:1;
                    ny2 = (ny>1) ? 2*ny-2:1;
                    for(int i=0;i<nxp;i++) {
                        int index=x+i;
                        while (index<0)   index += nx2;
                        while (index>=nx) {
                            index = nx2-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    for(int i=0;i<nyp;i++) {
                        int index=y+i;
                        while (index<0)   index += ny2;
                        while (index>=ny) {
                            index = ny2-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    break;
				case PERIODIC:
                    nx3 = nx;
                    ny3 = ny;
                    for(int i=0;i<nxp;i++) {
                        int index=x+i;
                        while (index<0)   index += nx3;
                        while (index>=nx) {
                            index = nx3-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    for(int i=0;i<nyp;i++) {
                        int index=y+i;
                        while (index<0)   index += ny3;
                        while (index>=ny) {
                            index = ny3-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    break;
				case CONSTANT:
                    for(int i=0;i<nxp;i++)
                        for(int j=0;j<nyp;j++)
                            pixel[i][j]=(short)round(boundaryConstant);
                    // Copy the overlap of block and image; for nx=4, x=2 and a 3-wide block, mx=2
                    // and the last column of pixel keeps the constant.
                    int cx=x,cy=y;
                    int mx=nxp,my=nyp;
                    if (cx+nxp> nx) mx = nx-cx;
                    if (cy+nyp> ny) my = ny-cy;
                    int offset = cy*nx+cx;
                    int pixelOffset = nx-mx;
                    for(int j=0;j<my;j++,offset+=pixelOffset)
                        for(int i=0;i<mx;i++)
                            pixel[i][j]=((short[])stack[0])[offset++]&0xFFFF;
                    return;
                default: 
                    throw new ArrayStoreException("Unexpected boundary condition");
                }
                int nkx = kx.length;
                int nky = ky.length;
                for(int j=0;j<nky;j++) {
                    int offset = ky[j]*nx;
                    for(int i=0;i<nkx;i++)
                    {
                        int index=offset+kx[i];
                        pixel[i][j]=((short[])stack[0])[index]&0xFFFF;
                    }
                }
            }
        }
	}


	/**
	 * Reads a line of slice 0 starting at (x,y) along dir, X or Y. Without fast, an X line may
	 * start left of the image and a Y line above it; either may end past the far edge, and the
	 * boundary condition supplies the missing samples.
	 */
	public void get(int x, int y, double[] pixel) {
		double value = 0;
        switch(dir) {
        case X:
            int nxp = pixel.length;
            if (fast) {
                int offset = y*nx+x;
                for(int i=0;i<nxp;i++)
                    pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
            }
            else {
                try {
                    // Only x>=nx and a row outside the image are refused here; reading index y*nx
                    // fails for y<0 or y>=ny.
                    if (x>=nx) value = ((short[])stack[-1])[0];
                    value = ((short[])stack[0])[y*nx];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return; }
                try {
                    // A start left of the image or a line reaching the last column takes the
                    // boundary path.
                    if (x<0) value = ((short[])stack[-1])[0];
                    if (x+nxp>=nx) value = ((short[])stack[-1])[0];
                    int offset = y*nx+x;
                    for(int i=0;i<nxp;i++)
                        pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
                } catch(ArrayIndexOutOfBoundsException e) {
                    int[] kx = new int[nxp];
                    int nx2,nx3;
                    switch (boundaryCondition) {
                    case MIRROR:
                        // Under MIRROR with nx=5, a line from x=-2 reads columns 2, 1, 0, 1, 2 and
                        // onward.
                        nx2 = (nx>1) ? 2*nx-2:1;
                        for(int i=0;i<nxp;i++) {
                            int index=x+i;
                            while (index<0)   index += nx2;
                            while (index>=nx) {
                                index = nx2-index;
                                if (index<0) index = -index;
                            }
                            kx[i] = index;
                        }
                        break;
                    case PERIODIC: 
                        nx3 = nx;
                        for(int i=0;i<nxp;i++) {
                            int index=x+i;
                            while (index<0)   index += nx3;
                            while (index>=nx) {
                                index = nx3-index;
                                if (index<0) index = -index;
                            }
                            kx[i] = index;
                        }
                        break;
                    case CONSTANT: 
                        for(int i=0;i<nxp;i++)
                            pixel[i]=(short)round(boundaryConstant);
                        // Only columns x+i from 0 to nx-1 are copied; for x=-2 the copy starts at
                        // pixel[2], which is column 0.
                        for(int i=Math.max(0,-x);i<nxp && x+i<nx;i++)
                            pixel[i]=((short[])stack[0])[y*nx+x+i]&0xFFFF;
                        return;
                    default: 
                        throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    int offset = y*nx;
                    int nkx = kx.length;
                    for(int i=0;i<nkx;i++)
                    {
                        int index=offset+kx[i];
                        pixel[i]=((short[])stack[0])[index]&0xFFFF;
                    }
                }
            }
            return;
        case Y:
            int nyp = pixel.length;
            if (fast) {
                int offset = y*nx+x;
                for(int i=0;i<nyp;i++,offset+=nx) 
                    pixel[i] = ((short[])stack[0])[offset]&0xFFFF;
            }
            else {
                try {
                    // A Y line refuses x off the row and a start at or beyond the last row, but
                    // accepts y<0.
                    if (x<0)   value = ((short[])stack[-1])[0];
                    if (x>=nx) value = ((short[])stack[-1])[0];
                    if (y>=ny) value = ((short[])stack[-1])[0];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return; }
                try {
                    // A column starting above the image may pass this read but then fails on its
                    // first element, whose offset is negative, so either way the boundary path is
                    // reached before pixel is written.
                    value = ((short[])stack[0])[x+(y+nyp-1)*nx];
                    int offset = y*nx+x;
                    for(int i=0;i<nyp;i++,offset+=nx) 
                        pixel[i] = ((short[])stack[0])[offset]&0xFFFF;
                } catch(ArrayIndexOutOfBoundsException e) {
                    int[] ky = new int[nyp];
                    int ny2,ny3;
                    switch (boundaryCondition) {
					case MIRROR:
                        ny2 = (ny>1) ? 2*ny-2:1;
                        for(int i=0;i<nyp;i++) {
                            int index=y+i;
                            while (index<0)   index += ny2;
                            while (index>=ny) {
                                index = ny2-index;
                                if (index<0) index = -index;
                            }
                            ky[i] = index;
                        }
                        break;
					case PERIODIC:
                        ny3 = ny;
                        for(int i=0;i<nyp;i++) {
                            int index=y+i;
                            while (index<0)   index += ny3;
                            while (index>=ny) {
                                index = ny3-index;
                                if (index<0) index = -index;
                            }
                            ky[i] = index;
                        }
                        break;
					case CONSTANT: 
                        for(int i=0;i<nyp;i++)
                            pixel[i]=(short)round(boundaryConstant);
                        for(int i=Math.max(0,-y);i<nyp && y+i<ny;i++)
                            pixel[i] = ((short[])stack[0])[(y+i)*nx+x]&0xFFFF;
                        return;
                    default: 
                        throw new ArrayStoreException("Unexpected boundary condition");
                    }
                    int offset = x;
                    int nky = ky.length;
                    for(int i=0;i<nky;i++)
                    {
                        int index=ky[i]*nx+offset;
                        pixel[i]=((short[])stack[0])[index]&0xFFFF;
                    }
                }
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
        }
	}


	/**
	 * Reads nxp pixels of row 0 starting at x. Without fast the start must be inside; a line
	 * reaching the last column or beyond gets the rest from the boundary condition.
	 */
	public void get(int x, double[] pixel) {
		double value = 0;
		int nxp  = pixel.length;
        if (fast) {
            int offset = x;
            for(int i=0;i<nxp;i++)
                pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
        }
        else {
            try {
                if (x<0)   value = ((short[])stack[-1])[0];
                if (x>=nx) value = ((short[])stack[-1])[0];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
            try {
                // Reaching the last column exactly also goes to the boundary path, which returns
                // the same in-image samples.
                if (x+nxp>=nx) value = ((short[])stack[-1])[0];
                int offset = x;
                for(int i=0;i<nxp;i++)
                    pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
            } catch(ArrayIndexOutOfBoundsException e) {
                int[] kx = new int[nxp];
                int nx2,nx3;
                switch (boundaryCondition) {
				case MIRROR:
                    nx2 = (nx>1) ? 2*nx-2:1;
                    for(int i=0;i<nxp;i++) {
                        int index=x+i;
                        while (index<0)   index += nx2;
                        while (index>=nx) {
                            index = nx2-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    break;
                case PERIODIC: 
                    nx3 = nx;
                    for(int i=0;i<nxp;i++) {
                        int index=x+i;
                        while (index<0)   index += nx3;
                        while (index>=nx) {
                            index = nx3-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    break;
				case CONSTANT: 
                    for(int i=0;i<nxp;i++)
                        pixel[i]=(short)round(boundaryConstant);
                    // cx+nxp>nx clips the copy to nx-x pixels; the rest keep the constant.
                    int cx=x;
                    int mx=nxp;
                    if (cx+nxp> nx) mx = nx-cx;
                    int offset = cx;
                    for(int i=0;i<mx;i++)
                        pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
                    return;
                default: 
                    throw new ArrayStoreException("Unexpected boundary condition");
                }
                int nkx = kx.length;
                for(int i=0;i<nkx;i++)
                    pixel[i]=((short[])stack[0])[kx[i]]&0xFFFF;
            }
        }
	}

	/**
	 * Writes a 3D block with its lowest corner at (x,y,z), each value rounded half up and stored
	 * as its low 16 bits. Without fast, the corner must be inside and the part past any high edge
	 * is dropped.
	 */
	public void put(int x,int y, int z, double[][][] pixel) {
		double value = 0;
		int nxp = pixel.length;
		int nyp = pixel[0].length;
		int nzp = pixel[0][0].length;
        if (fast) {
            int offset = y*nx+x;
            int zz     = z;
            for(int k=0;k<nzp;k++) {
                int offset2= offset;
                for(int j=0;j<nyp;j++,offset2+=nx) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[zz])[offset2+i]=(short)round(pixel[i][j][k]);
                zz++;
            }
        }
        else {
            try {
                if (x<0)     value = ((short[])stack[-1])[0];
                if (x>=nx)   value = ((short[])stack[-1])[0];
                value = ((short[])stack[z])[x+nx*y];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
                catch(NullPointerException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
            int offset = y*nx+x;
            int zz     = z;
            try {
                // Strictly greater: a block ending exactly at the last column is written directly.
                if (x+nxp> nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[zz+nzp-1])[x+nxp-1+(y+nyp-1)*nx];
                for(int k=0;k<nzp;k++) {
                    int offset2 = offset;
                    for(int j=0;j<nyp;j++,offset2+=nx) 
                        for(int i=0;i<nxp;i++) {
                            ((short[])stack[zz])[offset2+i]=(short)round(pixel[i][j][k]);
                        }
                    zz++;
                }
                return;
            }
            catch(ArrayIndexOutOfBoundsException | NullPointerException e) {
                // Each extent is clipped to the image; for nz=4, z=2 and nzp=3, only slices 2 and
                // 3 are written and pixel[.][.][2] is dropped.
                int mx=nxp,my=nyp,mz=nzp;
                if (x+nxp> nx) mx = nx-x;
                if (y+nyp> ny) my = ny-y;
                if (z+nzp> nz) mz = nz-z;
                for(int k=0;k<mz;k++) {
                    int offset2 = offset;
                    for(int j=0;j<my;j++,offset2+=nx) 
                        for(int i=0;i<mx;i++) 
                            ((short[])stack[zz])[offset2+i]=(short)round(pixel[i][j][k]);
                    zz++;
                }
            }
        }
	}


	/**
	 * Writes a 2D block into the plane chosen by dir with the plane-read mapping: XY to (x+i, y+j,
	 * z), ZY to (x, y+j, z+i), XZ to (x+i, y, z+j). Fast mode writes without any test; otherwise
	 * the anchor must be inside and overruns are clipped.
	 */
	public void put(int x,int y, int z, double[][] pixel) {
        // Fast version
        if (fast) {
            int nxp = pixel.length;
            int nyp = pixel[0].length;
            double value = 0;
            switch(dir) {
            case XY:
                int offset = y*nx+x;
                for(int j=0;j<nyp;j++,offset+=nx) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[z])[offset+i]=(short)round(pixel[i][j]);
                return;
            // Fast ZY: the first index selects slice z+i, the second row y+j of column x.
            case ZY:
                offset = y*nx+x;
                for(int j=0;j<nyp;j++,offset+=nx) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[z+i])[offset]=(short)round(pixel[i][j]);
                return;
            // Fast XZ: each second index moves to the next slice, the first walks columns of row
            // y.
            case XZ:
                offset = y*nx+x;
                for(int j=0;j<nyp;j++,z++) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[z])[offset+i]=(short)round(pixel[i][j]);
                return;
            default:
                throw new ArrayStoreException("Unexpected direction"+dir);
            }
        }
        // Regular version
        // Test in P3 if the point belong to the trame
		double value = 0;
		try {
			if (x<0)     value = ((short[])stack[-1])[0];
			if (x>=nx)   value = ((short[])stack[-1])[0];
			// The anchor must be inside; otherwise MessageOutofBounds throws and nothing is
			// written.
			value = ((short[])stack[z])[x+nx*y];
		} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
		  catch(NullPointerException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return;}
        // Get the size of the block
		int nxp = pixel.length;
		int nyp = pixel[0].length;
		// Put the pixel
        switch(dir) {
        case XY:
            try {
                if (x+nxp> nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[z])[x+nxp-1+(y+nyp-1)*nx];
                int offset = y*nx+x;
                for(int j=0;j<nyp;j++,offset+=nx) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[z])[offset+i]=(short)round(pixel[i][j]);
            } catch(ArrayIndexOutOfBoundsException e) { 
                // Clipped write: for nx=6, x=4 and nxp=4, mx=2, so pixel columns 2 and 3 are
                // dropped.
                int mx=nxp,my=nyp;
                if (x+nxp> nx) mx = nx-x;
                if (y+nyp> ny) my = ny-y;
                int offset = y*nx+x;
                for(int j=0;j<my;j++,offset+=nx) 
                    for(int i=0;i<mx;i++) 
                        ((short[])stack[z])[offset+i]=(short)round(pixel[i][j]);
            }
            return;
        case ZY:
            try {
                if (x+nxp> nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[z+nxp-1])[x+(y+nyp-1)*nx];
                int offset = y*nx+x;
                for(int j=0;j<nyp;j++,offset+=nx) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[z+i])[offset]=(short)round(pixel[i][j]);
            } catch(ArrayIndexOutOfBoundsException | NullPointerException e) { 
                // In ZY the first index runs along z and is clipped to nz-z; the second runs along
                // y and is clipped to ny-y.
                int my=nyp,mx=nxp;
                if (y+nyp> ny) my = ny-y;
                if (z+nxp> nz) mx = nz-z;
                int offset = y*nx+x;
                for(int j=0;j<my;j++,offset+=nx) 
                    for(int i=0;i<mx;i++) 
                        ((short[])stack[z+i])[offset]=(short)round(pixel[i][j]);
            }
            return;
        case XZ:
            int zz = z;
            try {
                if (x+nxp> nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[zz+nyp-1])[(x+nxp-1)+y*nx];
                int offset = y*nx+x;
                for(int j=0;j<nyp;j++,zz++) 
                    for(int i=0;i<nxp;i++) 
                        ((short[])stack[zz])[offset+i]=(short)round(pixel[i][j]);
            } catch(ArrayIndexOutOfBoundsException | NullPointerException e) { 
                // In XZ the second index runs along z and is clipped to nz-z; the first is clipped
                // to nx-x.
                int mx=nxp;
                if (x+nxp> nx) mx = nx-x;
                int my=nyp;
                if (z+nyp> nz) my = nz-z;
                int rowOffset = y*nx+x;
                for(int j=0;j<my;j++,zz++) 
                    for(int i=0;i<mx;i++) 
                        ((short[])stack[zz])[rowOffset+i]=(short)round(pixel[i][j]);
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
        }
	}

	/**
	 * Writes a line starting at (x,y,z) along dir (X, Y or Z), rounding each value. Without fast
	 * the start must be inside, and any part past the far edge is dropped.
	 */
	public void put(int x,int y, int z, double[] pixel) {
		double value = 0;
        if (fast) {
            int offset=x+y*nx;
            int nxp = pixel.length;
            switch(dir) {
            case X:
                for (int i=0;i<nxp;i++)        
                    ((short[])stack[z])[offset++] = (short)round(pixel[i]);
                return;
            case Y:
                for (int i=0;i<nxp;i++,offset+=nx)        
                    ((short[])stack[z])[offset] = (short)round(pixel[i]);
                return;
            // Fast Z: one value per slice at the same offset, z advancing each step.
            case Z:
                for (int i=0;i<nxp;i++)        
                    ((short[])stack[z++])[offset] = (short)round(pixel[i]);
                return;
            default:
                throw new ArrayStoreException("Unexpected direction"+dir);
            }
        }
        int offset=x+y*nx;
        try {
            if (x<0)     value = ((short[])stack[-1])[0];
            if (x>=nx)   value = ((short[])stack[-1])[0];
            value = ((short[])stack[z])[offset];
        } catch(ArrayIndexOutOfBoundsException e) { 
                 MessageOutofBounds(x,y,z,nx,ny,nz); return; 
        } catch(NullPointerException e) { 
                 MessageOutofBounds(x,y,z,nx,ny,nz); return; 
        }
        int nxp = pixel.length;
        switch(dir) {
        case X:
            try {
                if (x+nxp> nx) value = ((short[])stack[-1])[0];
                for (int i=0;i<nxp;i++)        
                    ((short[])stack[z])[offset++] = (short)round(pixel[i]);
            } catch(ArrayIndexOutOfBoundsException e) { 
                offset = x+y*nx;
                // Only nx-x values fit: for nx=8, x=6 and five values, pixel[0] and pixel[1] are
                // written.
                int mx=nx-x;
                for(int i=0;i<mx;i++) 
                    ((short[])stack[z])[offset++]=(short)round(pixel[i]);
            }
            return;
        case Y:
            try {
                // Reading the line's last element first sends lines that leave the bottom of the
                // slice to the clipped write before anything is stored.
                value = ((short[])stack[z])[x+(y+nxp-1)*nx];
                for (int i=0;i<nxp;i++,offset+=nx)        
                    ((short[])stack[z])[offset] = (short)round(pixel[i]);
            } catch(ArrayIndexOutOfBoundsException e) { 
                int mx=ny-y;
                offset   = x+y*nx;
                for(int i=0;i<mx;i++,offset+=nx) 
                    ((short[])stack[z])[offset]=(short)round(pixel[i]);
            }
            return;
        case Z:
            int zz = z;
            try {
                // Reading the last slice first, which may throw or hit a null entry, sends lines
                // past the last slice to the clipped write.
                value = ((short[])stack[zz+nxp-1])[(x)+y*nx];
                for (int i=0;i<nxp;i++)        
                    ((short[])stack[zz++])[offset] = (short)round(pixel[i]);
            } catch(ArrayIndexOutOfBoundsException | NullPointerException e) { 
                int mx=nz-z;
                for(int i=0;i<mx;i++) 
                    ((short[])stack[z++])[offset]=(short)round(pixel[i]);
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
        }
    }


	/**
	 * Writes a 2D block into slice 0 at (x,y); without fast the corner must be inside and the
	 * overrun is clipped.
	 */
	public void put(int x,int y, double[][] pixel) {
		double value = 0;
		int nxp = pixel.length;
		int nyp = pixel[0].length;
        if (fast) {
            int offset = y*nx+x;
            for(int j=0;j<nyp;j++,offset+=nx) 
                for(int i=0;i<nxp;i++)
                    ((short[])stack[0])[offset+i]=(short)round(pixel[i][j]);
            return;
        }
		try {
			if (x<0)     value = ((short[])stack[-1])[0];
			if (x>=nx)   value = ((short[])stack[-1])[0];
			value = ((short[])stack[0])[x+nx*y];
		} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return;}
        int offset = y*nx+x;
		try {
			// Tested on its own because a too-wide block would wrap into the next row instead of
			// throwing.
			if (x+nxp> nx) value = ((short[])stack[-1])[0];
			value = ((short[])stack[0])[x+nxp-1+(y+nyp-1)*nx];
			for(int j=0;j<nyp;j++,offset+=nx) 
				for(int i=0;i<nxp;i++)
					((short[])stack[0])[offset+i]=(short)round(pixel[i][j]);
		}
		catch(ArrayIndexOutOfBoundsException e) { 
			int mx=nxp,my=nyp;
			if (x+nxp> nx) mx = nx-x;
			if (y+nyp> ny) my = ny-y;
            offset = y*nx+x;
			for(int j=0;j<my;j++,offset+=nx) 
				for(int i=0;i<mx;i++)
					((short[])stack[0])[offset+i]=(short)round(pixel[i][j]);
		}
	}

	/**
	 * Writes a line into slice 0 along dir X or Y. Unlike the block writes, the start may lie
	 * before the image on its own axis; only the part from column or row 0 to the far edge is
	 * stored, and that clipping applies in fast mode too.
	 */
	public void put(int x, int y, double[] pixel) {
		double value = 0;
		int nxp = pixel.length;
		int offset= x+y*nx;
        int i,nkx;
        switch(dir) {
        case X:
            if (!fast) {
                try {
                    if (x>=nx)   value = ((short[])stack[-1])[0];
                    value = ((short[])stack[0])[y*nx];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return;}
            }
            // nkx is one past the last value index that fits: nxp when the line ends inside, else
            // nx-x.
            if (x<=nx-nxp) nkx = nxp;
            else           nkx = nx-x;
            if (x>=0) {
                for (i=0;i<nkx;i++) 
                    ((short[])stack[0])[offset++] = (short)round(pixel[i]); 
            }
            else { 
                offset = y*nx;
                // For x<0, pixel[i] belongs to column x+i, so writing starts at i=-x on column 0;
                // for x=-2 and nx=2 with five values, nkx=4 and pixel[2] and pixel[3] are written.
                for (i=-x;i<nkx;i++) 
                    ((short[])stack[0])[offset++] = (short)round(pixel[i]); 
            }
            return;
        case Y:
            if (!fast) {
                // y<0 is allowed; passing max(y,0) to MessageOutofBounds keeps a negative y from
                // being reported, so the message names the x, or the y>=ny, that refused the
                // write.
                try {
                    if (x<0)     value = ((short[])stack[-1])[0];
                    if (x>=nx)   value = ((short[])stack[-1])[0];
                    if (y>=ny)   value = ((short[])stack[-1])[0];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,Math.max(y,0),0,nx,ny,nz); return;}
            }
            if (y<=ny-nxp) nkx = nxp;
            else           nkx = ny-y;
            if (y>=0) {
                for (i=0;i<nkx;i++,offset+=nx) 
                    ((short[])stack[0])[offset] = (short)round(pixel[i]);
            }
            else {
                offset = x; 
                for (i=-y;i<nkx;i++,offset+=nx) 
                    ((short[])stack[0])[offset] = (short)round(pixel[i]);
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
        }
	}


	/**
	 * Writes values into row 0 from x. The local nx holds the number of values and hides the
	 * field, so the image width is this.nx throughout.
	 */
	public void put(int x, double[] pixel) {
		double value = 0;
		int nx = pixel.length;
        if (fast) for(int i=0;i<nx;i++) ((short[])stack[0])[x+i]=(short)round(pixel[i]);
        else {
            try {
                if (x<0)     value = ((short[])stack[-1])[0];
                if (x>=this.nx) value = ((short[])stack[-1])[0];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,this.nx,ny,nz); return;}
            nx = pixel.length;
            try {
                if (x+nx>this.nx) value = ((short[])stack[-1])[0];
                for(int i=0;i<nx;i++)  
                    ((short[])stack[0])[x+i] = (short)round(pixel[i]);
            } catch(ArrayIndexOutOfBoundsException e) {
                // Only this.nx-x values fit; the loop advances x itself as the write position.
                int nx2 = this.nx-x;
                for(int i=0;i<nx2;i++) 
                    ((short[])stack[0])[x++] = (short)round(pixel[i]);
            }
        }
	}

        
	/**
	 * Centred window read at pos, dispatching on dimension and array rank like
	 * get(Coordinate,Object).
	 */
	public void getNeighborhood(Coordinate pos,Object pixelRef) {
		switch(dimension) {
        case 2: 
			if      (pixelRef instanceof double[][]) { getNeighborhood(pos.x,pos.y,(double[][])pixelRef); return; }
			else if (pixelRef instanceof double[][][]) { getNeighborhood(pos.x,pos.y,pos.z,(double[][][])pixelRef); return; }
			else if (pixelRef instanceof double[]) { getNeighborhood(pos.x,pos.y,(double[])pixelRef); return; }
        case 3: 
			if      (pixelRef instanceof double[][])   { getNeighborhood(pos.x,pos.y,pos.z,(double[][])pixelRef); return; }
			else if (pixelRef instanceof double[][][]) { getNeighborhood(pos.x,pos.y,pos.z,(double[][][])pixelRef); return; }
			else if (pixelRef instanceof double[])     { getNeighborhood(pos.x,pos.y,pos.z,(double[])pixelRef); return; }
        case 1:
			if      (pixelRef instanceof double[])     { getNeighborhood(pos.x,(double[])pixelRef); return; }
			else if (pixelRef instanceof double[][])   { getNeighborhood(pos.x,0,(double[][])pixelRef); return; }
			else if (pixelRef instanceof double[][][]) { getNeighborhood(pos.x,0,0,(double[][][])pixelRef); return; }
        }
    }

	/**
	 * Fills pixel with the window centred on (x,y,z): an odd length n spans (n-1)/2 on each side,
	 * while an even length puts one more sample after the centre, so 4 samples cover x-1 to x+2.
	 * Without fast the centre must be inside and every sample outside the image comes from the
	 * boundary condition.
	 */
	public void getNeighborhood(int x, int y, int z, double[][][] pixel) {
		double value = 0;
		int nxp = pixel.length;
		int nyp = pixel[0].length;
		int nzp = pixel[0][0].length;
		// pxm=(n-1)/2 is 2 for n=5 and 1 for n=4; cx, cy and cz below are the window's lowest
		// corner.
		int pxm = (nxp-1)/2;
		int pym = (nyp-1)/2;
		int pzm = (nzp-1)/2;
        int pxmc= pxm-1;
        int pymc= pym-1;
        int pzmc= pzm-1;
        int cx = x-pxm;
        int cy = y-pym;
        int cz = z-pzm;

		if (fast) {
            int offset = cx+cy*nx;
            int pixelOffset = nx-nxp;
            int zz=cz;
            for(int k=0;k<nzp;k++,zz++) {
                offset = cx+(cy)*nx;
                for(int j=0;j<nyp;j++,offset+=pixelOffset)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j][k]=((short[])stack[zz])[offset++]&0xFFFF;
            }
            return;
        }
		try {
			if (x<0)    value = ((short[])stack[-1])[0];
			if (x>=nx)  value = ((short[])stack[-1])[0];
			value = ((short[])stack[z])[x+nx*y];
		} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return; }
		  catch(NullPointerException e) { MessageOutofBounds(x,y,z,nx,ny,nz); return; }
		try {
			// x is tested because an overrun in x would wrap into a neighbouring row without
			// throwing; x<=pxm also routes windows starting exactly at column 0, which the
			// boundary path reads unchanged. Overruns in y and z are caught by the probe read or
			// by the copy loop itself.
			if (x<=pxm) value = ((short[])stack[-1])[0];
			if (x>nx-nxp+pxm) value = ((short[])stack[-1])[0];
			value = ((short[])stack[z+pzmc])[(x+pxmc)+(y+pymc)*nx];
            int offset = cx+cy*nx;
            int pixelOffset = nx-nxp;
            int zz = cz;
            for(int k=0;k<nzp;k++,zz++) {
                offset = cx+(cy)*nx;
                for(int j=0;j<nyp;j++,offset+=pixelOffset)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j][k]=((short[])stack[zz])[offset++]&0xFFFF;
            }
		} catch(ArrayIndexOutOfBoundsException | NullPointerException e) { 
            // Samples the copy loop wrote before throwing are replaced here, since each rule fills
            // the whole window.
            int[] kx = new int[nxp];
            int[] ky = new int[nyp];
            int[] kz = new int[nzp];
            int nx2,ny2,nz2,nx3,ny3,nz3;
            switch (boundaryCondition) {
			case MIRROR:
                nx2 = (nx>1) ? 2*nx-2:1;
                ny2 = (ny>1) ? 2*ny-2:1;
                nz2 = (nz>1) ? 2*nz-2:1;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx2;
                    while (index>=nx) {
                        index = nx2-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
                for(int i=0;i<nyp;i++) {
                    int index=cy+i;
                    while (index<0)   index += ny2;
                    while (index>=ny) {
                        index = ny2-index;
                        if (index<0) index = -index;
                    }
                    ky[i] = index;
                }
                for(int i=0;i<nzp;i++) {
                    int index=cz+i;
                    while (index<0)   index += nz2;
                    while (index>=nz) {
                        index = nz2-index;
                        if (index<0) index = -index;
                    }
                    kz[i] = index;
                }
                break;
			case PERIODIC:
                nx3 = nx;
                ny3 = ny;
                nz3 = nz;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx3;
                    while (index>=nx) {
                        index = nx3-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
                for(int i=0;i<nyp;i++) {
                    int index=cy+i;
                    while (index<0)   index += ny3;
                    while (index>=ny) {
                        index = ny3-index;
                        if (index<0) index = -index;
                    }
                    ky[i] = index;
                }
                for(int i=0;i<nzp;i++) {
                    int index=cz+i;
                    while (index<0)   index += nz3;
                    while (index>=nz) {
                        index = nz3-index;
                        if (index<0) index = -index;
                    }
                    kz[i] = index;
                }
                break;
			case CONSTANT:
                // Samples outside the image get boundaryConstant as is; samples inside are read
                // unsigned.
                for(int k=0;k<nzp;k++)
                    for(int j=0;j<nyp;j++)
                        for(int i=0;i<nxp;i++)
                            pixel[i][j][k] = (cx+i<0 || cx+i>=nx || cy+j<0 || cy+j>=ny || cz+k<0 || cz+k>=nz)
                                ? boundaryConstant : ((short[])stack[cz+k])[cx+i+(cy+j)*nx]&0xFFFF;
                return;
			default: 
                throw new ArrayStoreException("Unexpected boundary condition");
            }
            int nkx = kx.length;
            int nky = ky.length;
            int nkz = kz.length;
            for(int k=0;k<nkz;k++)
                for(int j=0;j<nky;j++) {
                    int offset = ky[j]*nx;
                    for(int i=0;i<nkx;i++) {
                        int index=offset+kx[i];
                        pixel[i][j][k]=((short[])stack[kz[k]])[index]&0xFFFF;
                    }
                }
        }
	}

	/**
	 * Centred 2D window in the plane chosen by dir, with the plane-read mapping: for ZY the first
	 * index runs along z around z and the second along y around y; for XZ the first runs along x
	 * and the second along z.
	 */
	public void getNeighborhood(int x, int y, int z, double[][] pixel) {
		int nxp = pixel.length;
		int nyp = pixel[0].length;
		short[] plane = null;
        Data tmp;
        switch(dir) {
        case XY:
            if (fast) {
                nxp = pixel.length;
                nyp = pixel[0].length;
                int pxm = (nxp-1)/2;
                int pym = (nyp-1)/2;
                int offset = (y-pym)*nx+(x-pxm); 
                int pixelOffset = nx-nxp;
                for(int j=0;j<nyp;j++,offset+=pixelOffset)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[z])[offset++]&0xFFFF;
            }
            else {
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                tmp.getNeighborhood(x,y,pixel);
            }
            return;
        case ZY:
            if (fast) {
                nxp = pixel.length;
                nyp = pixel[0].length;
                int pxm = (nxp-1)/2;
                int pym = (nyp-1)/2;
                // cz is the window's first slice; the first pixel index walks slices at column x.
                int cz = z-pxm;
                int offset = (y-pym)*nx+x; 
                for(int j=0;j<nyp;j++,offset+=nx)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[cz+i])[offset]&0xFFFF;
            }
            else {
                // Same transposed plane as the ZY block read, so the window is centred at (z,y) in
                // the temporary image.
                tmp = new ShortData(nz,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = x;
                    int k = 0;
                    for(int j=0;j<ny;j++) {
                        for(int i=0;i<nz;i++) {
                            plane[k++] = ((short[])stack[i])[offset];
                        }
                        offset += nx;
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
                tmp.getNeighborhood(z,y,pixel);
            }
            return;
        case XZ:
            if (fast) {
                nxp = pixel.length;
                nyp = pixel[0].length;
                int pxm = (nxp-1)/2;
                int pym = (nyp-1)/2;
                int cx  = x-pxm;
                int cz  = z-pym;
                int offset  = y*nx+cx; 
                for(int j=0;j<nyp;j++,cz++)
                    for(int i=0;i<nxp;i++)
                        pixel[i][j]=((short[])stack[cz])[i+offset]&0xFFFF;
            }
            else {
                // Same plane as the XZ block read, so the window is centred at (x,z) in the
                // temporary image.
                tmp = new ShortData(nx,nz);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = y*nx;
                    int k = 0;
                    for(int i=0;i<nz;i++) {
                        for(int j=0;j<nx;j++)
                            plane[k++] = ((short[])stack[i])[j+offset];
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,y,0,nx,ny,nz); return; }
                tmp.getNeighborhood(x,z,pixel);
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	/**
	 * Centred line along dir through (x,y,z); without fast, the plane containing it is copied into
	 * a temporary 2D image whose centred line read applies the checks and boundary filling.
	 */
	public void getNeighborhood(int x, int y, int z,double[] pixel) {
		int nxp;
		short[] plane = null;
        Data tmp;
        switch(dir) {
        case X:
            if (fast) {
                nxp = pixel.length;
                int pxm = (nxp-1)/2;
                int cx = x-pxm;
                int offset = cx+y*nx; 
                for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[z])[offset++]&0xFFFF;
            }
            else {
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                tmp.setDirection(X);
                tmp.getNeighborhood(x,y,pixel);
            }
            return;
        case Y:
            if (fast) {
                nxp = pixel.length;
                int pym = (nxp-1)/2;
                int cy = y-pym;
                int offset = x+cy*nx; 
                for(int i=0;i<nxp;i++,offset+=nx) pixel[i]=((short[])stack[z])[offset]&0xFFFF;
            }
            else {
                tmp = new ShortData(nx,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int length = nx*ny;
                    for(int i=0;i<length;i++,offset++)
                        plane[offset] = ((short[])stack[z])[offset];
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                  catch(NullPointerException e) { MessageOutofBounds(0,0,z,nx,ny,nz); return; }
                tmp.setDirection(Y);
                tmp.getNeighborhood(x,y,pixel);
            }
            return;
        case Z:
            if (fast) {
                nxp = pixel.length;
                int pzm = (nxp-1)/2;
                int cz = z-pzm;
                int offset = y*nx+x; 
                for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[cz++])[offset]&0xFFFF;
            }
            else {
                tmp = new ShortData(nz,ny);
                tmp.setBoundaryCondition(boundaryCondition,0);
                plane = (short[])tmp.getReferencePixels()[0];
                try {
                    int offset = 0;
                    int offset2= x;
                    for(int i=0;i<ny;i++) {
                        for(int j=0;j<nz;j++)
                            plane[offset++] = ((short[])stack[j])[offset2];
                        offset2 += nx;
                    }
                } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
                tmp.setDirection(X);
                tmp.getNeighborhood(z,y,pixel);
            }				
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	/**
	 * Centred 2D window in slice 0. Without fast the centre must be inside, the x edges are tested
	 * directly, and y overruns are found by the probe read or the copy loop.
	 */
	public void getNeighborhood(int x,int y, double[][] pixel) {
		double value = 0;
		int nxp  = pixel.length;
		int nyp  = pixel[0].length;
        int pxm = (nxp-1)/2;
        int pym = (nyp-1)/2;
        int cx = x-pxm;
        int cy = y-pym;
        if (fast) {
            int offset = cx+cy*nx;
            int pixelOffset = nx-nxp; 
            for(int j=0;j<nyp;j++,offset+=pixelOffset)
                for(int i=0;i<nxp;i++)
                    pixel[i][j]=((short[])stack[0])[offset++]&0xFFFF;
            return;
        }
		try {
			if (x<0)   value = ((short[])stack[-1])[0];
			if (x>=nx) value = ((short[])stack[-1])[0];
			value = ((short[])stack[0])[x+y*nx];
		} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return; }
		try {
			if (x<=pxm) value = ((short[])stack[-1])[0];
			if (x>nx-nxp+pxm) value = ((short[])stack[-1])[0];
			// Probe of pixel (x+pxm-1, y+pym-1); any read that fails sends the window to the
			// boundary path.
			value = ((short[])stack[0])[(x+pxm-1)+(y+pym-1)*nx];
            int offset = cx+cy*nx;
            int pixelOffset = nx-nxp; 
            for(int j=0;j<nyp;j++,offset+=pixelOffset)
                for(int i=0;i<nxp;i++)
                    pixel[i][j]=((short[])stack[0])[offset++]&0xFFFF;
            return;
        } catch(ArrayIndexOutOfBoundsException e) {
            int[] kx = new int[nxp];
            int[] ky = new int[nyp];
            int nx2,ny2,nx3,ny3;
            switch (boundaryCondition) {
			case MIRROR:
                nx2 = (nx>1) ? 2*nx-2:1;
                ny2 = (ny>1) ? 2*ny-2:1;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx2;
                    while (index>=nx) {
                        index = nx2-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
                for(int i=0;i<nyp;i++) {
                    int index=cy+i;
                    while (index<0)   index += ny2;
                    while (index>=ny) {
                        index = ny2-index;
                        if (index<0) index = -index;
                    }
                    ky[i] = index;
                }
                break;
			case PERIODIC:
                nx3 = nx;
                ny3 = ny;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx3;
                    while (index>=nx) {
                        index = nx3-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
                for(int i=0;i<nyp;i++) {
                    int index=cy+i;
                    while (index<0)   index += ny3;
                    while (index>=ny) {
                        index = ny3-index;
                        if (index<0) index = -index;
                    }
                    ky[i] = index;
                }
                break;
			case CONSTANT:
                for(int i=0;i<nxp;i++)
                    for(int j=0;j<nyp;j++)
                        pixel[i][j]=(short)round(boundaryConstant);
                // Only the part of the window inside the image is read; the rest keeps the
                // constant.
			    for(int j=Math.max(0,-cy);j<nyp && cy+j<ny;j++)
				    for(int i=Math.max(0,-cx);i<nxp && cx+i<nx;i++)
					    pixel[i][j]=((short[])stack[0])[cx+i+(cy+j)*nx]&0xFFFF;
                return;
            default: 
                throw new ArrayStoreException("Unexpected boundary condition");
            }
            int nkx = kx.length;
            int nky = ky.length;
            for(int j=0;j<nky;j++) {
                int offset = ky[j]*nx;
                for(int i=0;i<nkx;i++) {
                    int index=offset+kx[i];
                    pixel[i][j]=((short[])stack[0])[index]&0xFFFF;
                }
            }
        }
	}

	/**
	 * Centred line in slice 0 along dir. For X the centre may lie left of the image, only x>=nx
	 * and a row outside the image being refused; for Y only x is checked, and y may lie anywhere
	 * since the boundary path handles any row index.
	 */
	public void getNeighborhood(int x, int y, double[] pixel) {
		double value = 0;
		int nxp;	
        int pxm, cx, offset;
		switch(dir) {
        case X:
            nxp = pixel.length;
            pxm = (nxp-1)/2;
            cx = x-pxm;
            if (fast) {
                offset = cx+y*nx;
                for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
                return;
            }
            try {
                if (x>=nx) value = ((short[])stack[-1])[0];
                value = ((short[])stack[0])[y*nx];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,y,0,nx,ny,nz); return; }
            try {
                // Windows reaching column 0 or passing the last column take the boundary path.
                if (x<=pxm) value = ((short[])stack[-1])[0];
                if (x>nx-nxp+pxm) value = ((short[])stack[-1])[0];
                offset = cx+y*nx;
                for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
                return;
            } catch(ArrayIndexOutOfBoundsException e) {
                int[] kx = new int[nxp];
                int nx2,nx3;
                switch (boundaryCondition) {
				case MIRROR:
                    nx2 = (nx>1) ? 2*nx-2:1;
                    for(int i=0;i<nxp;i++) {
                        int index=cx+i;
                        while (index<0)   index += nx2;
                        while (index>=nx) {
                            index = nx2-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    break;
			    case PERIODIC:
                    nx3 = nx;
                    for(int i=0;i<nxp;i++) {
                        int index=cx+i;
                        while (index<0)   index += nx3;
                        while (index>=nx) {
                            index = nx3-index;
                            if (index<0) index = -index;
                        }
                        kx[i] = index;
                    }
                    break;
			    case CONSTANT: 
                    for(int i=0;i<nxp;i++)
                        pixel[i]=(short)round(boundaryConstant);
                    for(int i=Math.max(0,-cx);i<nxp && cx+i<nx;i++)
				        pixel[i]=((short[])stack[0])[y*nx+cx+i]&0xFFFF;
                    return;
                default: 
                    throw new ArrayStoreException("Unexpected boundary condition");
                }
                offset = y*nx;
                int nkx = kx.length;
                for(int i=0;i<nkx;i++)
                {
                    int index=offset+kx[i];
                    pixel[i]=((short[])stack[0])[index]&0xFFFF;
                }
            }
            return;
        case Y:
            int pym,cy,nyp;
            nyp = pixel.length;
            pym = (nyp-1)/2;
            cy  = y-pym;
            if (fast) {
                offset = x+cy*nx;
                for(int i=0;i<nyp;i++,offset+=nx)
                    pixel[i] = ((short[])stack[0])[offset]&0xFFFF;
                return;
            }
            try {
                if (x<0)   value = ((short[])stack[-1])[0];
                if (x>=nx) value = ((short[])stack[-1])[0];
            } catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,nx,ny,nz); return; }
            try {
                // Any row index outside the image throws in the probe or the copy loop and reaches
                // the boundary path, which rewrites every element.
                value = ((short[])stack[0])[x+(y+pym-1)*nx];
                offset = x+cy*nx;
                for(int i=0;i<nyp;i++,offset+=nx)
                    pixel[i] = ((short[])stack[0])[offset]&0xFFFF;
            } catch(ArrayIndexOutOfBoundsException e) {
                int[] ky = new int[nyp];
                int ny2,ny3;
                switch (boundaryCondition) {
				case MIRROR:
                    ny2 = (ny>1) ? 2*ny-2:1;
                    for(int i=0;i<nyp;i++) {
                        int index=cy+i;
                        while (index<0)   index += ny2;
                        while (index>=ny) {
                            index = ny2-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    break;
			    case PERIODIC:
                    ny3 = ny;
                    for(int i=0;i<nyp;i++) {
                        int index=cy+i;
                        while (index<0)   index += ny3;
                        while (index>=ny) {
                            index = ny3-index;
                            if (index<0) index = -index;
                        }
                        ky[i] = index;
                    }
                    break;
			    case CONSTANT:
                    for(int i=0;i<nyp;i++)
                        pixel[i] = (short)round(boundaryConstant);
                    for(int i=Math.max(0,-cy);i<nyp && cy+i<ny;i++)
                        pixel[i] = ((short[])stack[0])[x+(cy+i)*nx]&0xFFFF;
                    return;
                default: 
                    throw new ArrayStoreException("Unexpected boundary condition");
                }
                offset = x;
                int nky = ky.length;
                for(int i=0;i<nky;i++)
                {
                    int index=ky[i]*nx+offset;
                    pixel[i]=((short[])stack[0])[index]&0xFFFF;
                }
            }
            return;
        default:
            throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	/**
	 * Centred window of row 0; the centre must be inside, but the window may extend past either
	 * end. extendBorder calls it with centre (nx-1)/2 and length nx+2*border, which starts at
	 * -border: for nx=4 and border 2, pxm=3 and cx=-2.
	 */
	public void getNeighborhood(int x, double[] pixel) {
		double value = 0;
		int nxp = pixel.length;
		int pxm = (nxp-1)/2;
        int offset;
        int cx = x-pxm;
        if (fast) {
            offset = cx;
            for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
            return;
        }
        try {
			if (x<0)         value = ((short[])stack[-1])[0];
			if (x>=this.nx)  value = ((short[])stack[-1])[0];
		} catch(ArrayIndexOutOfBoundsException e) { MessageOutofBounds(x,0,0,this.nx,ny,nz); return; }
        try {
			if (x<=pxm) value = ((short[])stack[-1])[0];
			if (x>nx-nxp+pxm) value = ((short[])stack[-1])[0];
            offset = cx;
            for(int i=0;i<nxp;i++) pixel[i]=((short[])stack[0])[offset++]&0xFFFF;
            return;
        } catch(ArrayIndexOutOfBoundsException e) {
            int[] kx = new int[nxp];
            int nx2,nx3;
			switch (boundaryCondition) {
			case MIRROR:
                nx2 = (nx>1) ? 2*nx-2:1;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx2;
                    while (index>=nx) {
                        index = nx2-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
				break;
			case PERIODIC:
                nx3 = nx;
                for(int i=0;i<nxp;i++) {
                    int index=cx+i;
                    while (index<0)   index += nx3;
                    while (index>=nx) {
                        index = nx3-index;
                        if (index<0) index = -index;
                    }
                    kx[i] = index;
                }
				break;
			case CONSTANT: 
                for(int i=0;i<nxp;i++)
                    pixel[i]=(short)round(boundaryConstant);
                for(int i=Math.max(0,-cx);i<nxp && cx+i<nx;i++)
				    pixel[i]=((short[])stack[0])[cx+i]&0xFFFF;
				return;
            default: 
                throw new ArrayStoreException("Unexpected boundary condition");
            }
            // Gather through kx from row 0.
            for(int i=0;i<nxp;i++)
                pixel[i]=((short[])stack[0])[kx[i]]&0xFFFF;
        }
	}

	/**
	 * Fills g from this image at curPos, choosing the overload from g's dimension and this
	 * image's. A 1D g from a 2D or 3D image is read as a line along the current dir, a 2D g from a
	 * 3D image as a plane along dir, and a 3D g as a block. An extended g throws
	 * IndexOutOfBoundsException.
	 */
	public void get(Coordinate curPos,Data g) {
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended image");
		int gdim;
		gdim = g.getDimension();
		switch(gdim) {
        case 1:
            switch(dimension) {
            case 1:
                get(curPos.x,g);
                return;
            case 2:
                get(curPos.x,curPos.y,g,this.dir);
                return;
            case 3:
                get(curPos.x,curPos.y,curPos.z,g,this.dir);
                return;
            }
            return;
        case 2:
            switch(dimension) {
            case 1:
                get(curPos.x,0,g);
                return;
            case 2:
                get(curPos.x,curPos.y,g);
                return;
            case 3:
                get(curPos.x,curPos.y,curPos.z,g,this.dir);
                return;
            }
            return;
        case 3:
            get(curPos.x,curPos.y,curPos.z,g);
		}
	}

	public void put(Coordinate curPos,Data g) {
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended image");
		int gdim;
		gdim = g.getDimension();
		switch(gdim) {
        case 1:
            switch(dimension) {
            case 1:
                put(curPos.x,g);
                return;
            case 2:
                put(curPos.x,curPos.y,g,this.dir);
                return;
            case 3:
                put(curPos.x,curPos.y,curPos.z,g,this.dir);
                return;
            }
            return;
        case 2:
            switch(dimension) {
            case 1:
                put(curPos.x,0,g);
                return;
            case 2:
                put(curPos.x,curPos.y,g);
                return;
            case 3:
                put(curPos.x,curPos.y,curPos.z,g,this.dir);
                return;
            }
            return;
        case 3:
            put(curPos.x,curPos.y,curPos.z,g);
		}
	}

	/**
	 * Reads a block the size of g with its corner at (x,y,z), then writes it into g at g's origin.
	 */
	public void get(int x, int y, int z, Data g) {
		double[][][] pixel = new double[g.getXSize()][g.getYSize()][g.getZSize()];
		get(x,y,z,pixel);
		g.put(0,0,0,pixel);
	}

	/**
	 * Stores direction in dir before reading, so it stays the direction for later calls on this
	 * image.
	 */
	public void get(int x, int y, int z, Data g, int direction) {
        this.dir = direction;
		// A 3D g is filled only with direction XYZ; a 1D or 2D g takes the line or plane along
		// direction.
		if (g.getDimension()==3 && direction==XYZ) {
			double[][][] pixel = new double[g.getXSize()][g.getYSize()][g.getZSize()];
			get(x,y,z,pixel);
			g.put(0,0,0,pixel);
		} else if (g.getDimension()==1) {
			double[] pixel = new double[g.getXSize()];
			get(x,y,z,pixel);
			g.put(0,pixel);
		} else if (g.getDimension()==2) {
			double[][] pixel = new double[g.getXSize()][g.getYSize()];
            this.dir=direction;
			get(x,y,z,pixel);
			g.put(0,0,pixel);
		}
	}

	/**
	 * A 2D g needs direction XY and a 1D g any line direction; other pairings throw
	 * IndexOutOfBoundsException after dir has been set.
	 */
	public void get(int x, int y, Data g, int direction) {
        this.dir = direction;
		if (g.getDimension()==2 && direction==XY) {
			double[][] pixel = new double[g.getXSize()][g.getYSize()];
			get(x,y,pixel);
			g.put(0,0,pixel);
		} else if (g.getDimension()==1) {
			double[] pixel = new double[g.getXSize()];
			get(x,y,pixel);
			g.put(0,pixel);
		} else {
			throw new IndexOutOfBoundsException("Bad dimension");
		}
	}

	public void get(int x, int y, Data g) {
		double[][] pixel = new double[g.getXSize()][g.getYSize()];
		get(x,y,pixel);
		g.put(0,0,pixel);
	}

	public void get(int x, Data g) {
		double[] pixel = new double[g.getXSize()];
		get(x,pixel);
		g.put(0,pixel);
	}

	/**
	 * Writes the whole of g into this image with its corner at (x,y,z); the block size comes from
	 * g's width, height and depth.
	 */
	public void put(int x, int y, int z, Data g) {
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		double[][][] pixel = new double[g.getWidth()][g.getHeight()][g.getZSize()];
		g.get(0,0,0,pixel);
		put(x,y,z,pixel);
	}

	/**
	 * Sets dir first; a 3D g is written only with direction XYZ, and a 2D or 1D g goes to the
	 * plane or line of direction.
	 */
	public void put(int x,int y, int z, Data g, int direction) {
        this.dir = direction;
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (g.getDimension()==3 && direction==XYZ) {
			double[][][] pixel = new double[g.getWidth()][g.getHeight()][g.getZSize()];
			g.get(0,0,0,pixel);
			put(x,y,z,pixel);
		} else if (g.getDimension()==2) {
			double[][] pixel = new double[g.getWidth()][g.getHeight()];
			g.get(0,0,pixel);
			put(x,y,z,pixel);
		} else if (g.getDimension()==1) {
			double[] pixel = new double[g.getWidth()];
			g.get(0,pixel);
			put(x,y,z,pixel);
		}
	}

	/**
	 * Writes a 2D g as a block at (x,y); other dimensions throw.
	 */
	public void put(int x, int y, Data g) {
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (g.getDimension()==2) {
			double[][] pixel = new double[g.getWidth()][g.getHeight()];
			g.get(0,0,pixel);
			put(x,y,pixel);
		} else {
			throw new IndexOutOfBoundsException("Bad dimension");
		}
	}

	/**
	 * Sets dir first; a 2D g needs direction XY, a 1D g is written as a line along direction.
	 */
	public void put(int x, int y, Data g, int direction) {
        this.dir = direction;
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (g.getDimension()==2 && direction==XY) {
			double[][] pixel = new double[g.getWidth()][g.getHeight()];
			g.get(0,0,pixel);
			put(x,y,pixel);
		} else if (g.getDimension()==1) {
			double[] pixel = new double[g.getWidth()];
			g.get(0,pixel);
			put(x,y,pixel);
		} else {
			throw new IndexOutOfBoundsException("Bad dimension");
		}
	}

	/**
	 * Writes a 1D g into row 0 from x; other dimensions throw.
	 */
	public void put(int x, Data g) {
		if (g.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (g.getDimension()==1) {
			double[] pixel = new double[g.getWidth()];
			g.get(0,pixel);
			put(x,pixel);
		} else {
			throw new IndexOutOfBoundsException("Bad dimension");
		}
	}


	/**
	 * Bordered copy using this image's current boundary condition and a constant of 0.
	 */
	public Data extendBorder(int border) {
		return(extendBorder(this.boundaryCondition,border,0));
	}

	public Data extendBorder(int bc, int border) {
		return(extendBorder(bc,border,0));
	}

	/**
	 * Builds a ShortDataExtended that is border pixels larger on each side of every used axis and
	 * fills it. MIRROR and PERIODIC read a centred window as large as the new image, so its border
	 * already holds reflected or wrapped pixels; CONSTANT fills g with constant and copies the
	 * image in at offset 0.
	 */
	public Data extendBorder(int bc, int border, int constant) {
		Data g;
		double[][][] pixel;
		double[][] pixel2;
		double[] pixel3;

		// Every axis grows by 2*border; nze is used only in the 3D branch.
		int nxe = this.nx+2*border;
		int nye = this.ny+2*border;
		int nze = this.nz+2*border;
		int oldCondition = this.boundaryCondition;
		if (this.dimension ==1) {
			g = new ShortDataExtended(nxe);
			pixel3 = null;
			// The centred reads below use this.boundaryCondition, so it is set to bc for them.
			this.boundaryCondition = bc;
			// Must copy the pixels inside the border
			g.setBoundaryCondition(bc,border);
			// Fast is enabled on g for the copy and disabled again before g is returned.
			g.enableFast();
			switch(bc) {
			case MIRROR:
				pixel3 = new double[nxe];
				// Centre (nx-1)/2 with nxe samples starts at -border: nx=5 and border 2 give
				// columns -2 to 6, which MIRROR turns into 2, 1, 0, 1, 2, 3, 4, 3, 2, and this
				// goes into g from -border.
				this.getNeighborhood((nx-1)/2,pixel3);
				g.put(-border,pixel3);
				break;
			case PERIODIC:
				pixel3 = new double[nxe];
				this.getNeighborhood((nx-1)/2,pixel3);
				g.put(-border,pixel3);
				break;
			case CONSTANT:
                // Constant
                g.setConstant(constant);
                // Data
				pixel3 = new double[nx];
				// setConstant has already filled all of g, border included, so only the image
				// itself is copied in, anchored at 0.
				this.get(0,pixel3);
				g.put(0,pixel3);
				break;
            default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			// The condition was set to bc only for the reads above. It ends at its earlier value.
			this.boundaryCondition = oldCondition;
			g.disableFast();
			return(g);
		} else if (this.dimension ==2) {
			g = new ShortDataExtended(nxe,nye);
			pixel2 = null;
			this.boundaryCondition = bc;
			// Must copy the pixels inside the border
			g.setBoundaryCondition(bc,border);
			g.enableFast();
			switch(bc) {
			case MIRROR:
				pixel2 = new double[nxe][nye];
				// The 2D window is centred on ((nx-1)/2, (ny-1)/2) and starts at
				// (-border,-border), as in the 1D branch.
				this.getNeighborhood((nx-1)/2,(ny-1)/2,pixel2);
				g.put(-border,-border,pixel2);
				break;
			case PERIODIC:
				pixel2 = new double[nxe][nye];
				this.getNeighborhood((nx-1)/2,(ny-1)/2,pixel2);
				g.put(-border,-border,pixel2);
				break;
			case CONSTANT:
                // Constant
                g.setConstant(constant);
                // Data
				pixel2 = new double[nx][ny];
				this.get(0,0,pixel2);
				g.put(0,0,pixel2);
				break;
            default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			this.boundaryCondition = oldCondition;
			g.disableFast();
			return(g);
		} else if (this.dimension ==3) {
			g = new ShortDataExtended(nxe,nye,nze);
			pixel = null;
			this.boundaryCondition = bc;
			// Must copy the pixels inside the border
			g.setBoundaryCondition(bc,border);
			g.enableFast();
			switch(bc) {
			case MIRROR:
				pixel = new double[nxe][nye][nze];
				// The 3D window likewise starts at -border on each axis.
				this.getNeighborhood((nx-1)/2,(ny-1)/2,(nz-1)/2,pixel);
				g.put(-border,-border,-border,pixel);
				break;
			case PERIODIC:
				pixel = new double[nxe][nye][nze];
				this.getNeighborhood((nx-1)/2,(ny-1)/2,(nz-1)/2,pixel);
				g.put(-border,-border,-border,pixel);
				break;
			case CONSTANT:
                // Constant
                g.setConstant(constant);
                // Data
				pixel = new double[nx][ny][nz];
				this.get(0,0,0,pixel);
				g.put(0,0,0,pixel);
				break;
            default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			this.boundaryCondition = oldCondition;
			g.disableFast();
			return(g);
		}
		// Dimensions other than 1, 2 and 3 throw.
		throw new ArrayStoreException("Bad dimension");
	}

	/**
	 * Always throws ArrayStoreException.
	 */
	public void updateBorder() {
        throw new ArrayStoreException("Operation denied");
	}

	/**
	 * Always throws ArrayStoreException.
	 */
	public Data removeBorder() {
        throw new ArrayStoreException("Operation denied");
	}
	
	/**
	 * Returns the slice array itself, not a copy; writes through it change this image.
	 */
	public Object[] getReferencePixels() { 
		return(stack);
	}

	/**
	 * n counts slices from 0, while ImageJ counts from 1.
	 */
	public ImageProcessor getImageProcessor(int n) {
		return(this.istack.getProcessor(n+1));
	}

	public ImageStack getImageStack() {
		return(this.istack);
	}

	public int getType() {
		return(SHORT);
	}
	
	public boolean isExtended() {
		return(false);
	}
	
	public int getWidth() {
		return(this.nx);
	}

	public int getHeight() {
		return(this.ny);
	}

	public int getXSize() {return(this.nx);}
	public int getYSize() {return(this.ny);}
	public int getZSize() {return(this.nz);}

	/**
	 * nx*ny*nz as fixed at construction.
	 */
	public int getTotalSize() {
		return(this.size);
	}

	/**
	 * Array length equals dimension: a 5x1x1 image gives [5], a 5x4x1 image gives [5,4].
	 */
	public int[] getSize() { 
		int[] size=null;
		if (this.dimension ==1) {
			size  = new int[1];
			size[0] = nx;
		} else if (this.dimension ==2) {
			size  = new int[2];
			size[0] = nx;
			size[1] = ny;
		} else if (this.dimension ==3) {
			size  = new int[3];
			size[0] = nx;
			size[1] = ny;
			size[2] = nz;
		} 
		return(size);
	}

	public int getDimension() {
		return(this.dimension);
	}
	
	/**
	 * Copies ad's pixels into this image slice by slice; ad must be a ShortData with identical
	 * sizes or IndexOutOfBoundsException is thrown.
	 */
	public void copy(Data ad) {
        if (!(ad instanceof ShortData))
            throw new IndexOutOfBoundsException("Input not a ShortData");
		int adnx  = ad.getWidth();
		int adny  = ad.getHeight();
		int adnz  = ad.getZSize();
        if (this.nx!=adnx || this.ny!=adny || this.nz!=adnz) 
            throw new IndexOutOfBoundsException("Bad dimensions");
        short[] pix1 = null;
        short[] pix2 = null;
        int szf  = nx*ny;
        for(int k=0;k<nz;k++) {
            pix2 = (short[])ad.getReferencePixels()[k];
            pix1 = (short[])this.stack[k];
            System.arraycopy(pix2,0,pix1,0,szf);
        }
	}
	
	/**
	 * Copies the pixels into a new image with the same boundary condition; fast and dir are not
	 * carried over, so the copy starts with fast off and dir XY from the three-size constructor.
	 */
	public Data duplicate() {
        Data tmp= new ShortData(this.nx,this.ny,this.nz);
        tmp.setBoundaryCondition(boundaryCondition,0);
		short[] pix1 = null;
		short[] pix2 = null;
		int szf  = nx*ny;
        for(int k=0;k<nz;k++) {
            pix1 = (short[])tmp.getReferencePixels()[k];
            pix2 = (short[])this.stack[k];
            System.arraycopy(pix2,0,pix1,0,szf);
        }
		return(tmp);
	}

    /**
     * Copy converted to SHORT, FLOAT, BYTE or DOUBLE with pixels read unsigned; any other type
     * returns null.
     */
    public Data duplicate(int type) {
        Data res = null;
        switch(type) {
        case SHORT:
        	res = new ShortData(this.nx,this.ny,this.nz);
            res.setBoundaryCondition(boundaryCondition,0);
    		short[] pix1 = null;
    		short[] pix2 = null;
    		int szf  = nx*ny;
        	for (int k=0;k<nz;k++) {
        		pix1 = (short[])res.getReferencePixels()[k];
        		pix2 = (short[])this.stack[k];
        		System.arraycopy(pix2,0,pix1,0,szf);
        	}
        	break;

        case FLOAT: 
        	res = new FloatData(this.nx,this.ny,this.nz);
            res.setBoundaryCondition(boundaryCondition,0);
        	float[] pix3 = null;
        	for (int k=0;k<nz;k++) {
        		pix1 = (short[])this.stack[k];
        		pix3 = (float[])res.getReferencePixels()[k];
        		szf  = nx*ny;
        		// The mask makes a stored -1 become 65535.0 rather than -1.
        		for (int i=0;i<szf;i++) pix3[i] = pix1[i]&0xFFFF;
        	}
        	break;

        case BYTE:
        	res = new ByteData(this.nx,this.ny,this.nz);
            res.setBoundaryCondition(boundaryCondition,0);
        	byte[] pixb = null;
        	short[] pix4 = null;
        	for (int k=0;k<nz;k++) {
        		pixb = (byte[])res.getReferencePixels()[k];
        		pix4 = (short[])this.stack[k];
        		szf  = nx*ny;
        		// Only the low 8 bits are kept: 300 becomes 44.
        		for (int i=0;i<szf;i++) pixb[i] = (byte)round(pix4[i]&0xFFFF);
        	}
        	break;

        case DOUBLE:
            res = new DoubleData(nx,ny,nz);
            res.setBoundaryCondition(boundaryCondition,0);
            double[] pixd;
            for (int k=0;k<nz;k++) {
                pix4 = (short[])this.stack[k];
                pixd = (double[])res.getReferencePixels()[k];
                szf  = nx*ny;
                for (int i=0;i<szf;i++) pixd[i] = pix4[i]&0xFFFF;
            }
            break;

        }
        return(res);
    }

	// Public API

	public void setPixels(Object pixels) {
		// Copies a short array whose rank matches dimension into the image, indexed [x][y][z] and
		// stored as raw shorts. Size or rank mismatches throw, IndexOutOfBoundsException for 1D
		// and IllegalArgumentException otherwise; other types throw ArrayStoreException.
		int pnx,pny,pnz;
		if (pixels instanceof short[]) {
			pnx  = ((short[])pixels).length;
			if (this.dimension!=1 || nx!=pnx) throw new IndexOutOfBoundsException("Invalid nx = "+pnx+" size");
			for(int i=0;i<nx;i++) ((short[])this.stack[0])[i] = ((short[])pixels)[i];
		} else if (pixels instanceof short[][]) {
			pnx = ((short[][])pixels).length;
			pny = ((short[][])pixels)[0].length;
			if (this.dimension!=2 || nx!=pnx || ny!=pny) 
					throw new IllegalArgumentException("");
			for(int j=0;j<pny;j++)
				for(int i=0;i<pnx;i++) ((short[])this.stack[0])[i+nx*j] = ((short[][])pixels)[i][j];
		} else if (pixels instanceof short[][][]) {
			pnx = ((short[][][])pixels).length;
			pny = ((short[][][])pixels)[0].length;
			pnz = ((short[][][])pixels)[0][0].length;
			if (this.dimension!=3 || nx!=pnx || ny!=pny || nz!=pnz) 
				throw new IllegalArgumentException("");
			for(int k=0;k<pnz;k++)
				for(int j=0;j<pny;j++)
					for(int i=0;i<pnx;i++) 
						((short[])this.stack[k])[i+nx*j] = ((short[][][])pixels)[i][j][k];
		}
		else throw new ArrayStoreException("Unexpected object");
	}

	/**
	 * Copies the image out as raw shorts, so a pixel read elsewhere as 65535 appears as -1; rank
	 * and sizes must match dimension, and an array of any other type is left untouched.
	 */
	public void getPixels(Object pixels) {
		int pnx, pny, pnz;
        if (pixels instanceof short[]) {
			if (this.dimension!=1 || nx!=((short[])pixels).length) 
				throw new IllegalArgumentException("");
			for(int i=0;i<nx;i++) ((short[])pixels)[i] = ((short[])this.stack[0])[i];
		} else if (pixels instanceof short[][]) {
			pnx = ((short[][])pixels).length;
			pny = ((short[][])pixels)[0].length;
			if (this.dimension!=2 || nx!=pnx || ny!=pny) 
				throw new IllegalArgumentException("");
			for(int j=0;j<pny;j++)
				for(int i=0;i<pnx;i++) {
					((short[][])pixels)[i][j] = ((short[])this.stack[0])[i+nx*j]; 
				}
		} else if (pixels instanceof short[][][]) {
			pnx = ((short[][][])pixels).length;
			pny = ((short[][][])pixels)[0].length;
			pnz = ((short[][][])pixels)[0][0].length;
			if (this.dimension!=3 || nx!=pnx || ny!=pny || nz!=pnz) 
				throw new IllegalArgumentException("");
			for(int k=0;k<pnz;k++)
				for(int j=0;j<pny;j++)
					for(int i=0;i<pnx;i++) {
						((short[][][])pixels)[i][j][k] = ((short[])this.stack[k])[i+nx*j]; 
					}
		}
	}

    // Getters and setters of properties

	public void setBoundaryCondition(int value, int border) {
		// Sets the rule used by later checked reads; border is not used here.
		this.boundaryCondition = value;
	}

	public void setBoundaryCondition(int value) {
	}

    /**
     * Overwrites every pixel with constant rounded half up and cut to 16 bits.
     */
    public void setConstant(double constant) {
        for(int k=0;k<nz;k++)
            for(int j=0;j<ny;j++)
                for(int i=0;i<nx;i++) 
                    ((short[])this.stack[k])[i+nx*j]=(short)round(constant);
    }

	/**
	 * Rescales all pixels linearly so the minimum becomes 0 and the maximum 255: with a range of
	 * 100 to 1100 the factor is 0.255, and 600 maps to 127.5, stored as 128.
	 */
	public void normalizeContrast() {
		double newIntMin=0,newIntMax=255;
		double factor=1;

		double dataMin = Statistic.getMinimum(this);
		double dataMax = Statistic.getMaximum(this);
		// A flat image keeps factor 1 and lowers dataMin by 127.5, so every pixel becomes 127.5,
		// stored as 128.
		if (dataMax-dataMin==0){
			factor = 1;
			dataMin =  dataMin-(newIntMax-newIntMin)/2;
		}else {
			factor   = (newIntMax-newIntMin)/(dataMax-dataMin);
		}
		int offset;
		for(int i=0;i<ny;i++) {
			for(int j=0;j<nx;j++) {
				offset = j+nx*i;
				for(int k=0;k<nz;k++) 
                    ((short[])this.stack[k])[offset]=(short)round(factor*((((short[])this.stack[k])[offset]&0xFFFF)-dataMin)+newIntMin);
			}
		}
	}

	/**
	 * Chooses the line or plane for the direction-based accessors; the Data overloads with a
	 * direction argument set it too.
	 */
	public void setDirection(int direction) {
		this.dir = direction;
	} 

    public int getDirection() {
        return(this.dir);
    }

	/**
	 * Shows the image in ImageJ after resetting the display range of slice 1; a single slice is
	 * shown from its processor, several as the stack.
	 */
	public ImagePlus show(String title) {
		ImageProcessor ip = this.istack.getProcessor(1);
		ip.resetMinAndMax();
		ImagePlus imp = null;
		if (istack.getSize()==1) imp = new ImagePlus(title,ip);
		else                     imp = new ImagePlus(title,this.istack);
		imp.show();
		return(imp);
	}

	/**
	 * Same display as show(String), with the window placed at location.
	 */
	public ImagePlus show(String title, Point location) {
		ImageProcessor ip = this.istack.getProcessor(1);
		ip.resetMinAndMax();
		ImagePlus imp = null;
		if (istack.getSize()==1) imp = new ImagePlus(title,ip);
		else                     imp = new ImagePlus(title,this.istack);
		// The window is placed before it is shown, and moved there again once it exists.
		ij.gui.ImageWindow.setNextLocation(location);
		imp.show();
		Component comp = imp.getWindow();
		comp.setLocation(location.x,location.y);
		return(imp);
	}

	public void updateDisplay(ImagePlus imp){
		imp.updateAndDraw();
	}

    /**
     * Restores the checked accessors with bounds tests, boundary filling and clipping.
     */
    public void disableFast() {
        fast = false;
    }

    /**
     * Switches every accessor to direct indexing with no tests, filling or clipping, so each index
     * used must lie inside the image.
     */
    public void enableFast() {
        fast = true;
    }

	/**
	 * Rounds toward minus infinity without Math.floor: -1.5 gives valuei=-2, the fraction 0.5
	 * truncates to 0, result -2; -2.0 gives valuei=-3 and 1+(-3)=-2.
	 */
	private static int floor(double value){
		if (value>=0) return((int)value);
		else {
			int valuei = (int)value-1;
			return((int)(value-valuei)+valuei);
		}
	}

	/**
	 * Ceiling through floor of the negation: 1.2 gives -floor(-1.2)=2.
	 */
	private static int ceil(double value){
		return(-floor(-value));
	}
                                                                
	/**
	 * Half-up rounding: 2.5 gives 3, -2.5 gives -2.
	 */
	private static int round(double value){
		return(floor(value+0.5));
	}

	/**
	 * Adds v rounded to a short to every pixel with 16-bit wraparound, so 65535 plus 1 gives 0.
	 */
	public void add(double v) {
        short value = (short)Math.round(v);
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i]+=value;
            }
        }
    }
                 
	/**
	 * Subtracts the rounded value with wraparound, so 0 minus 1 gives 65535.
	 */
	public void subtract(double v) {
        short value = (short)Math.round(v);
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) ((short[])this.stack[k])[i] -=value;
        }
    }
                 
	/**
	 * Multiplies by v rounded to a short, keeping the low 16 bits of each product.
	 */
	public void multiply(double v) {
        short value = (short)Math.round(v);
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) ((short[])this.stack[k])[i]*=value;
        }
	}
                 
	/**
	 * Unsigned integer division by v rounded; a v that rounds to 0 makes the integer division
	 * throw ArithmeticException.
	 */
	public void divide(double v) {
        short value = (short)Math.round(v);
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) ((short[])this.stack[k])[i] = (short)((((short[])this.stack[k])[i] & 0xffff) / (value & 0xffff));
        }
	}

	/**
	 * Raises each unsigned value to v, then rounds and keeps the low 16 bits.
	 */
	public void pow(double v) {
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] = (short)round(Math.pow(((short[])this.stack[k])[i] & 0xffff,v));
            }
        }
    }

	/**
	 * Square root of each unsigned value, rounded: 10 gives 3.
	 */
	public void sqrt() {
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] = (short)round(Math.sqrt(((short[])this.stack[k])[i] & 0xffff));
            }
        }
    }

	public void abs() {
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] = (short)round(Math.abs(((short[])this.stack[k])[i] & 0xffff));
            }
        }
    }

	/**
	 * Adds another SHORT image pixel by pixel with 16-bit wraparound; an extended operand, another
	 * type or another dimension returns without change, while a size mismatch throws.
	 */
	public void add(Data di) {
		int idt = di.getType();
		int idi = di.getDimension();
		if (di.isExtended() || idt!=SHORT || idi!=this.dimension) return;
		if (di.getWidth() !=this.nx) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getHeight()!=this.ny) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getZSize()!=this.nz)  throw new ArrayStoreException("Unexpected operand image size");
		Object[] iiPixels = di.getReferencePixels();
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] += ((short[])iiPixels[k])[i];
            }
        }
    }

	/**
	 * Subtracts pixel by pixel with wraparound, under the same operand rules as add.
	 */
	public void subtract(Data di) {
		int idt = di.getType();
		int idi = di.getDimension();
		if (di.isExtended() || idt!=SHORT || idi!=this.dimension) return;
		if (di.getWidth() !=this.nx) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getHeight()!=this.ny) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getZSize()!=this.nz)  throw new ArrayStoreException("Unexpected operand image size");
		Object[] iiPixels = di.getReferencePixels();
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] -= ((short[])iiPixels[k])[i];
            }
        }
    }

	/**
	 * Multiplies pixel by pixel keeping the low 16 bits, under the same operand rules.
	 */
	public void multiply(Data di) {
		int idt = di.getType();
		int idi = di.getDimension();
		if (di.isExtended()||idt!=SHORT || idi!=this.dimension) return;
		if (di.getWidth() !=this.nx) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getHeight()!=this.ny) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getZSize()!=this.nz)  throw new ArrayStoreException("Unexpected operand image size");
		Object[] iiPixels = di.getReferencePixels();
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] *= ((short[])iiPixels[k])[i];
            }
        }
	}

	/**
	 * Unsigned division pixel by pixel; a zero pixel in di throws ArithmeticException.
	 */
	public void divide(Data di) {
		int idt = di.getType();
		int idi = di.getDimension();
		if (di.isExtended()||idt!=SHORT || idi!=this.dimension) return;
		if (di.getWidth() !=this.nx) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getHeight()!=this.ny) throw new ArrayStoreException("Unexpected operand image size");
		if (di.getZSize()!=this.nz)  throw new ArrayStoreException("Unexpected operand image size");
		Object[] iiPixels = di.getReferencePixels();
        for(int k=0;k<nz;k++) {
            double szf  = nx*ny;
            for (int i=0;i<szf;i++) {
                ((short[])this.stack[k])[i] = (short)((((short[])this.stack[k])[i] & 0xffff) / (((short[])iiPixels[k])[i] & 0xffff));
            }
        }
	}

    // Message

    public void MessageOutofBounds(int x, int y, int z, int nx, int ny, int nz) {
        // Throws ArrayStoreException for the first axis out of range, checking z, then y, then x;
        // if all are inside it returns, and the callers then return with the output untouched.
        if (z<0)   throw new ArrayStoreException("z = "+z+" out of bounds z<0");
        if (z>=nz) throw new ArrayStoreException("z = "+z+" out of bounds z >= nz");
        if (y<0)   throw new ArrayStoreException("y = "+y+" out of bounds y<0");
        if (y>=ny) throw new ArrayStoreException("y = "+y+" out of bounds y >= ny");
        if (x<0)   throw new ArrayStoreException("x = "+x+" out of bounds x<0");
        if (x>=nx) throw new ArrayStoreException("x = "+x+" out of bounds x >= nx");
    }
}
