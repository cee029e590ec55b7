package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Point;

/// floating point representation of image data
class FloatData extends Data
{
	/**
	 * Slice z is a float array with pixel (x, y) at x + nx*y. Window arrays passed in are indexed
	 * [x][y][z].
	 */
	private int nx = 0;
	private int ny = 0;
	private int nz = 0;
	private int size = 0;
	
	/**
	 * 0 mirrors, 1 wraps periodically and 2 fills with boundaryConstant. These are the codes the
	 * window and neighbourhood routines switch on; any other value throws there.
	 */
	private int boundaryCondition = MIRROR;
	private int boundaryConstant = 0;
	/**
	 * Set by the constructors from the sizes: a height and depth of 1 make 1D data, a depth of 1
	 * makes 2D data.
	 */
	private int dimension = 1;
	/**
	 * Direction of 1D and 2D access into larger data. For lines, 0 is along x, 1 along y and 2
	 * along z. For planes, 3 is xy, 4 is zy and 5 is xz. 6 means a full 3D box.
	 */
	private int dir = X;
	
	private ImageStack istack = null;
	/**
	 * stack comes from ImageStack.getImageArray, which can hold unused null entries after the last
	 * slice. An index from nz up to the array length therefore yields null instead of throwing,
	 * which is why many checks below catch NullPointerException as well as
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object stack[] = null;
	
	/**
	 * When set, window and pixel routines skip all range checks and boundary handling, so callers
	 * must keep every access inside the image.
	 */
	private boolean fast = false;
	
	
	/***********************************************************
	 ***********************************************************
	 **** Constructors
	 ***********************************************************
	 ***********************************************************/
	
	/// Creates new one dimensional Data of the given size
	public FloatData(int nx)
	{
		if (nx < 1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
		
		this.dimension = 1;
		this.nx = nx;
		this.ny = 1;
		this.nz = 1;
		
		this.size = nx;
		
		this.boundaryCondition = MIRROR;
		this.dir = X;
		
		this.istack = new ImageStack(nx, ny);
		FloatProcessor fp = new FloatProcessor(nx, ny);
		this.istack.addSlice("", fp);
		// stack aliases the slice array of istack, so writes through it change the processors'
		// pixels directly.
		this.stack = this.istack.getImageArray();
	}
	
	/// Creates new two dimensional Data of the given size
	public FloatData(int nx, int ny)
	{
		if (nx < 1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
		if (ny < 1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");
		
		
		// A height of 1 counts as 1D data, so the dispatching routines pick the 1D variants.
		if (ny == 1) this.dimension = 1;
		else this.dimension = 2;
		this.nx = nx;
		this.ny = ny;
		this.nz = 1;
		
		this.size = nx*ny;
		
		this.boundaryCondition = MIRROR;
		this.dir = X;
		
		this.istack = new ImageStack(nx, ny);
		FloatProcessor fp = new FloatProcessor(nx, ny);
		this.istack.addSlice("", fp);
		this.stack = this.istack.getImageArray();
	}

	/// Creates new three dimensional Data of the given size
	public FloatData(int nx, int ny, int nz)
	{
		if (nx < 1) throw new IndexOutOfBoundsException("The nx size ("+nx+") of the image is incorrect.");
		if (ny < 1) throw new IndexOutOfBoundsException("The ny size ("+ny+") of the image is incorrect.");
		if (nz < 1) throw new IndexOutOfBoundsException("The nz size ("+nz+") of the image is incorrect.");
		
		
		if (ny == 1 && nz == 1) this.dimension = 1;
		else if (nz == 1) this.dimension = 2;
		else this.dimension = 3;
		this.nx = nx;
		this.ny = ny;
		this.nz = nz;
		
		this.size = nx*ny*nz;
		
		this.boundaryCondition = MIRROR;
		// Volumes start in direction 3 (xy plane); 1D and 2D data start in direction 0 (along x).
		this.dir = XY;
		
		this.istack = new ImageStack(nx, ny);
		for (int k=0; k < nz; k++)
		{
			FloatProcessor fp = new FloatProcessor(nx, ny);
			this.istack.addSlice("", fp);
		}
		this.stack = this.istack.getImageArray();
	}
	
	/// Creates new Data from an ImageProcessor
	public FloatData(ImageProcessor ip)
	{
		// The processor's pixel array is used in place. All access casts slices to float[], so a
		// processor of another type fails with ClassCastException on the first read or write.
		this.nx = ip.getWidth();
		this.ny = ip.getHeight();
		this.nz = 1;
		// int product: a volume of more than 2147483647 voxels wraps around to a wrong size.
		this.size = nx*ny*nz;
		if (this.ny == 1) this.dimension = 1;
		else this.dimension = 2;
		this.boundaryCondition = MIRROR;
		this.dir = X;
		
		this.istack = new ImageStack(nx, ny);
		this.istack.addSlice("", ip);
		this.stack = this.istack.getImageArray();
	}

	/// Creates new Data from an ImagePlus
	public FloatData(ImagePlus imp)
	{
		// A single-slice image wraps only its current processor in a new stack. A multi-slice
		// image shares its own stack, so writes show up in that ImagePlus.
		ImageProcessor ip = imp.getProcessor();
		this.nx = imp.getWidth();
		this.ny = imp.getHeight();
		this.nz = imp.getStackSize();
		this.size = nx*ny*nz;
		if (ny == 1 && nz == 1)
		{
			this.dimension = 1;
			this.istack = new ImageStack(nx, ny);
			this.istack.addSlice("", ip);
			this.dir = X;
			this.stack = this.istack.getImageArray();
		}
		else if (nz == 1)
		{
			this.dimension = 2;
			this.istack = new ImageStack(nx, ny);
			this.istack.addSlice("", ip);
			this.dir = X;
			this.stack = this.istack.getImageArray();
		}
		else
		{
			this.dimension = 3;
			this.istack = imp.getStack();
			this.dir = XY;
			this.stack = this.istack.getImageArray();
		}
		this.boundaryCondition = MIRROR;
		
	}

	/// Not supported for this data type
	public FloatData(ImagePlus imp, int dir)
	{
		throw new ArrayStoreException("Operation denied");
	}
	
	
	/// Creates new Data from an ImageStack
	public FloatData(ImageStack ip)
	{
		// The given stack is shared, not copied, and its sizes are taken as they are.
		this.istack = ip;
		this.nx = ip.getWidth();
		this.ny = ip.getHeight();
		this.nz = ip.getSize();
		this.size = nx*ny*nz;
		if (ny == 1 && nz == 1)
		{
			this.dimension = 1;
			this.dir = X;
		}
		else if (nz == 1)
		{
			this.dimension = 2;
			this.dir = X;
		}
		else
		{
			this.dimension = 3;
			this.dir = XY;
		}
		
		this.stack = this.istack.getImageArray();
		
		this.boundaryCondition = MIRROR;
	}
	
	
	
	
	/***********************************************************
	 ***********************************************************
	 **** Interpolate
	 ***********************************************************
	 ***********************************************************/
	
	/// Gets a interpolated pixel at the requested position
	public double getInterpolatedPixel(double x)
	{
		return getInterpolatedPixel(x, 0, 0);
	}
	
	/// Gets a interpolated pixel at the requested position
	public double getInterpolatedPixel(double x, double y)
	{
		return getInterpolatedPixel(x, y, 0);
	}
	
	/// Gets a interpolated pixel at the requested position
	public double getInterpolatedPixel(double x, double y, double z)
	{
		switch (dimension)
		{
			case 1:
			{
				double neighbor[] = new double[2];
				
				// floor rather than a cast, so x=-0.25 gives ix=-1 and deltax=0.75 instead of
				// ix=0.
				int ix = floor(x);
				double deltax = x - ix;
				// A two-element neighbourhood has offset (2-1)/2=0, so it holds pixels ix and
				// ix+1. Pixels past the edge come from the boundary condition.
				getNeighborhood(ix, neighbor);
				// Equals (1-deltax)*left + deltax*right. For x=2.25 this is 0.75*p[2] + 0.25*p[3].
				return (deltax*neighbor[1] - (deltax-1)*neighbor[0]);
			}
			case 2:
			{
				double neighbor[][] = new double[2][2];
				
				int ix = floor(x);
				int iy = floor(y);
				double deltax = x - ix;
				double deltay = y - iy;
				getNeighborhood(ix, iy, neighbor);
				// Bilinear: interpolate along y in columns ix and ix+1, then blend those along x.
				return (deltax*(deltay*neighbor[1][1] - (deltay-1)*neighbor[1][0]) -
						(deltax-1)*(deltay*neighbor[0][1] - (deltay-1)*neighbor[0][0]));
			}
			case 3:
			{
				double neighbor[][][] = new double[2][2][2];

				int ix = floor(x);
				int iy = floor(y);
				int iz = floor(z);
				double deltax = x - ix;
				double deltay = y - iy;
				double deltaz = z - iz;
				getNeighborhood(ix, iy, iz, neighbor);
				// help1 is the bilinear value in slice iz and help2 the value in slice iz+1; the
				// return line blends them along z.
				double help1 = deltax*(deltay*neighbor[1][1][0] - (deltay-1)*neighbor[1][0][0]) -
					(deltax-1)*(deltay*neighbor[0][1][0] - (deltay-1)*neighbor[0][0][0]);
				double help2 = deltax*(deltay*neighbor[1][1][1] - (deltay-1)*neighbor[1][0][1]) -
					(deltax-1)*(deltay*neighbor[0][1][1] - (deltay-1)*neighbor[0][0][1]);
				return (deltaz*help2 - (deltaz-1)*help1);
			}
			default:
			{
				
			}
		}
		// Reached only when the dimension is not 1, 2 or 3.
		return 0;
	}
	
	
	/***********************************************************
	 ***********************************************************
	 **** Quick access routines
	 ***********************************************************
	 ***********************************************************/
	
	
	/// Gets pixels starting at the origin
	public void get(Object f)
	{
		get(new Coordinate(0,0,0), f);
	}
	
	
	/// Sets pixels starting at the origin
	public void put(Object f)
	{
		put(new Coordinate(0,0,0), f);
	}
	
	
	/// Gets pixel at the requested position
	public double get(Coordinate cp)
	{
		double sample=0;
		// Fast mode skips every check. An x outside the row quietly reads a pixel of a
		// neighbouring row, and other bad indexes throw a plain ArrayIndexOutOfBoundsException.
		if (fast) return ((float[])stack[cp.z])[cp.x + nx*cp.y];
		try
		{
			// Reading index -1 of the slice array throws on purpose. A flat index x + nx*y with x
			// outside 0..nx-1 can still land inside the slice: nx=10, x=-1, y=3 reads element 29,
			// the last pixel of row 2. So the column is tested by hand and the forced exception
			// sends control to the catch branch.
			if (cp.x<0) sample = ((float[])stack[-1])[0];
			if (cp.x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[cp.z])[cp.x + nx*cp.y];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// The cases fall through on purpose, so 3D data checks z, then y, then x. If none of
			// the tested coordinates is out of range, the exception is swallowed and 0 is
			// returned.
			switch (dimension)
			{
				case 3:
					if (cp.z<0) throw new ArrayStoreException("z = "+cp.z+" out of bounds z<0");
					if (cp.z>=nz) throw new ArrayStoreException("z = "+cp.z+" out of bounds z >= nz");
				case 2:
					if (cp.y<0) throw new ArrayStoreException("y = "+cp.y+" out of bounds y<0");
					if (cp.y>=ny) throw new ArrayStoreException("y = "+cp.y+" out of bounds y >= ny");
				case 1:
					if (cp.x<0) throw new ArrayStoreException("x = "+cp.x+" out of bounds x<0");
					if (cp.x>=nx) throw new ArrayStoreException("x = "+cp.x+" out of bounds x >= nx");
			}
		}
		return sample;
	}

	/// Sets pixel at the requested position
	public void put(Coordinate cp, double f)
	{
		if (fast)
		{
			((float[])stack[cp.z])[cp.x + nx*cp.y] = (float)f;
			return;
		}
		try
		{
			double sample=0;
			if (cp.x<0) sample = ((float[])stack[-1])[0];
			if (cp.x>=nx) sample = ((float[])stack[-1])[0];
			((float[])stack[cp.z])[cp.x + nx*cp.y] = (float)f;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			switch (dimension)
			{
				case 3:
					if (cp.z<0) throw new ArrayStoreException("z = "+cp.z+" out of bounds z<0");
					if (cp.z>=nz) throw new ArrayStoreException("z = "+cp.z+" out of bounds z >= nz");
				case 2:
					if (cp.y<0) throw new ArrayStoreException("y = "+cp.y+" out of bounds y<0");
					if (cp.y>=ny) throw new ArrayStoreException("y = "+cp.y+" out of bounds y >= ny");
				case 1:
					if (cp.x<0) throw new ArrayStoreException("x = "+cp.x+" out of bounds x<0");
					if (cp.x>=nx) throw new ArrayStoreException("x = "+cp.x+" out of bounds x >= nx");
			}
		}
	}



	/***********************************************************
	 ***********************************************************
	 **** Get routines
	 ***********************************************************
	 ***********************************************************/

	/// Puts window at requested position into the data array pixels
	public void get(Coordinate cp, Object pixels)
	{
		// Dispatch on the rank of the array. An unmatched type falls through from case 2 into 3
		// and then 1, and if nothing matches the call does nothing.
		switch (dimension)
		{
			case 2:
				if (pixels instanceof double[][])
				{
					get(cp.x, cp.y, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					get(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					get(cp.x, cp.y, (double[])pixels);
					return;
				}
			case 3:
				if (pixels instanceof double[][])
				{
					get(cp.x, cp.y, cp.z, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					get(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					get(cp.x, cp.y, cp.z, (double[])pixels);
					return;
				}
			case 1:
				if (pixels instanceof double[])
				{
					get(cp.x, (double[])pixels);
					return;
				}
				else if (pixels instanceof double[][])
				{
					get(cp.x, 0, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					get(cp.x, 0, 0, (double[][][])pixels);
					return;
				}
		}
	}

	/// Puts the data array pixels into Data at requested position
	public void put(Coordinate cp, Object pixels)
	{
		switch (dimension)
		{
			case 2:
				if (pixels instanceof double[][])
				{
					put(cp.x, cp.y, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					put(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					put(cp.x, cp.y, (double[])pixels);
					return;
				}
			case 3:
				if (pixels instanceof double[][])
				{
					put(cp.x, cp.y, cp.z, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					put(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					put(cp.x, cp.y, cp.z, (double[])pixels);
					return;
				}
			case 1:
				if (pixels instanceof double[])
				{
					put(cp.x, (double[])pixels);
					return;
				}
				else if (pixels instanceof double[][])
				{
					put(cp.x, 0, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					put(cp.x, 0, 0, (double[][][])pixels);
					return;
				}
		}
	
	
	}



	/// Puts window at requested position into the data array pixels
	public void get(int x, int y, int z, double pixels[][][])
	{
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		int nznew = pixels[0][0].length;
		double sample = 0;
		if (fast)
		{
			int ix = 0;
			int istart = x + nx*y;
			// After nxnew reads, another nx-nxnew steps reach the window's first column one row
			// down.
			int step = nx-nxnew;
			for (int kz=0; kz<nznew; kz++)
			{
				ix = istart;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						pixels[k][jy][kz] = ((float[])stack[z])[ix++];
					ix += step;
				}
				z++;
			}
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z])[x + this.nx*y];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		catch (NullPointerException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			// The x test is needed besides the corner read: a window running past the row end
			// would otherwise wrap into the next row without throwing. With >= a window ending
			// exactly at column nx-1 also goes to the catch branch, which gives the same pixels.
			if (x+nxnew >= nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z+nznew-1])[x+nxnew-1 + (y+nynew-1)*nx];
			
			int zi = z;
			int ix = 0;
			int istart = x + this.nx*y;
			int step = nx-nxnew;
			for (int kz=0; kz<nznew; kz++)
			{
				ix = istart;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						pixels[k][jy][kz] = ((float[])stack[zi])[ix++];
					ix += step;
				}
				zi++;
			}
		}
		catch (ArrayIndexOutOfBoundsException | NullPointerException e)
		{
			int column[] = new int[nxnew];
			int row[] = new int[nynew];
			int stripe[] = new int[nznew];
			int cx = 0;
			int cy = 0;
			int cz = 0;
			int ncolumn = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					// Mirror without repeating the edge pixel, period 2*nx-2. For nx=5 the index
					// -1 maps to 1, 5 maps to 3 and 6 maps to 2. A single-pixel axis uses period
					// 1, so every index maps to 0.
					int boundX = (nx<=1)?1:(2*nx)-2;
					int boundY = (ny<=1)?1:(2*ny)-2;
					int boundZ = (nz<=1)?1:(2*nz)-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX; // while loop for safety
						// For far indexes a reflection can go below zero; the sign flip and the
						// loop bring it back. For nx=5, cx=12 gives 8-12=-4, then 4, the same as
						// 12 modulo 8.
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = y+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					for (int k=0; k<nznew; k++)
					{
						cz = z+k;
						while (cz<0) cz += boundZ;
						while (cz>=nz) {cz = boundZ - cz; if (cz<0) cz = -cz;}
						stripe[k] = cz;
					}
					break;
				}
				case PERIODIC:
				{
					// Periodic wrap with period n. The step cx = n - cx followed by the sign flip
					// equals cx - n, so for nx=5 the index 6 maps to 1 and -1 maps to 4.
					int boundX = nx;
					int boundY = ny;
					int boundZ = nz;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = y+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					for (int k=0; k<nznew; k++)
					{
						cz = z+k;
						while (cz<0) cz += boundZ;
						while (cz>=nz) {cz = boundZ - cz; if (cz<0) cz = -cz;}
						stripe[k] = cz;
					}
					break;
				}
				case CONSTANT:
				{
					// fill pixel array with the boundary constant
					for (int kz=0; kz<nznew; kz++)
						for (int jy=0; jy<nynew; jy++)
							for (int k=0; k<nxnew; k++)
								pixels[k][jy][kz] = (float)boundaryConstant;
					
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					if (x+nxnew > nx) nxnew = nx-x;
					if (y+nynew > ny) nynew = ny-y;
					if (z+nznew > nz) nznew = nz-z;
					
					// only copy parts in the area
					
					int ix = 0;
					int istart = x + this.nx*y;
					// step is taken from the clipped width, so each copied row still starts nx
					// pixels after the previous one.
					int step = nx-nxnew;
					for (int kz=0; kz<nznew; kz++)
					{
						ix = istart;
						for (int jy=0; jy<nynew; jy++)
						{
							for (int k=0; k<nxnew; k++)
								pixels[k][jy][kz] = ((float[])stack[z])[ix++];
							ix += step;
						}
						z++;
					}
					return;
				}
				default:
					throw new ArrayStoreException("Unexpected boundary condition");
			}
			// Gather through the index tables built above. Each output pixel reads slice
			// stripe[kz], row row[jy] and column column[k], so both mirror and periodic cases
			// share this loop.
			for (int kz=0; kz<nznew; kz++)
			{
				for (int jy=0; jy<nynew; jy++)
				{
					int index = row[jy]*nx;
					for (int k=0; k<nxnew; k++)
					{
						ncolumn = index + column[k];
						pixels[k][jy][kz] = ((float[])stack[stripe[kz]])[ncolumn];
					}
				}
			}
		}
	}
	
		
	/// Puts window at requested position into the data array pixels
	public void get(int x, int y, int z, double pixels[][])
	{
		Data tmp = null;
		float pix[] = null;
		// Planes from a volume: 3 is the xy plane of slice z. 4 is the zy plane at column x, with
		// the first index over slices. 5 is the xz plane at row y, with the first index over x and
		// the second over slices.
		switch (dir)
		{
			case XY:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int nynew = pixels[0].length;
					int ix = y*nx + x;
					int step = nx-nxnew;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							pixels[k][jy] = ((float[])stack[z])[ix++];
						ix += step;
					}
					return;
				}
				// The slow path copies the whole slice into a new 2D FloatData and reuses its
				// window routine, with this object's boundary condition.
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				Object r[] = tmp.getReferencePixels();
				try
				{
					int k = 0;
					for (int i=0, mx=nx*ny; i < mx; i++)
					{
						((float[])r[0])[k] = ((float[])stack[z])[k];
						k++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.get(x, y, pixels);
				return;
			}
			case ZY:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int nynew = pixels[0].length;
					int ix = y*nx + x;
					int sstep = z;
					for (int jy=0; jy<nynew; jy++)
					{
						int jz = z;
						for (int k=0; k<nxnew; k++)
						{
							pixels[k][jy] = ((float[])stack[jz])[ix];
							jz++;
						}
						ix += nx;
					}
					return;
				}
				// The zy plane is copied nz wide and ny high, element (jz, jy) at jz + nz*jy, so
				// the window is requested at (z, y).
				tmp = new FloatData(nz, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				Object r[] = tmp.getReferencePixels();
				try
				{
					int column = x;
					int k = 0;
					for (int jy=0; jy < this.ny; jy++)
					{
						for (int jz=0; jz < nz; jz++)
						{
							((float[])r[0])[k++] = ((float[])stack[jz])[column];
						}
						column += this.nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,0,0,nx,ny,nz);
					return;
				}
				tmp.get(z, y, pixels);
				return;
			}
			case XZ:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int nynew = pixels[0].length;
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							pixels[k][jy] = ((float[])stack[z])[ix + k];
						z++;
					}
					return;
				}
				// The xz plane is copied nx wide and nz high, so the window is requested at (x,
				// z).
				tmp = new FloatData(nx, nz);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				Object r[] = tmp.getReferencePixels();
				try
				{
					int row = y*nx;
					int k = 0;
					for (int jz=0; jz < nz; jz++)
					{
						for (int jy=0; jy < this.nx; jy++)
							((float[])r[0])[k++] = ((float[])stack[jz])[jy + row];
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,y,0,nx,ny,nz);
					return;
				}
				tmp.get(x, z, pixels);
				return;
			}
		
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}
		
	/// Puts window at requested position into the data array pixels
	public void get(int x, int y, int z, double pixels[])
	{
		Data tmp = null;
		float stripe[] = null;
		// Lines from planes or volumes: 0 runs along x, 1 along y and 2 along z through (x, y).
		switch (dir)
		{
			case X:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int ix = y*nx + x;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[z])[ix++];
					return;
				}
				// The whole slice z is copied so the 2D line routine can apply its boundary
				// handling; the copy's direction is set to match.
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					int k = 0;
					for (int i=0, mx=nx*ny; i < mx; i++)
					{
						stripe[k] = ((float[])stack[z])[k];
						k++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.setDirection(X);
				tmp.get(x, y, pixels);
				return;
			}
			case Y:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int ix = y*nx + x;
					for (int k=0; k<nxnew; k++)
					{
						pixels[k] = ((float[])stack[z])[ix];
						ix += nx;
					}
					return;
				}
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					int k = 0;
					for (int i=0, mx=nx*ny; i < mx; i++)
					{
						stripe[k] = ((float[])stack[z])[k];
						k++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.setDirection(Y);
				tmp.get(x, y, pixels);
				return;
			}
			case Z:
			{
				if (fast)
				{
					int nxnew = pixels.length;
					int ix = y*nx + x;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[z++])[ix];
					return;
				}
				// The z line is taken from an nz-by-ny copy whose row y runs over slices, so
				// direction 0 on the copy at (z, y) reads it.
				tmp = new FloatData(nz, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					int k = 0;
					for (int column=x, jy=0; jy < this.ny; jy++)
					{
						for (int jz=0; jz < nz; jz++)
							stripe[k++] = ((float[])stack[jz])[column];
						column += this.nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,0,0,this.nx,this.ny,this.nz);
					return;
				}
				tmp.setDirection(X);
				tmp.get(z, y, pixels);
				return;
			}
			
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}
	
	
	
	/// Puts window at requested position into the data array pixels
	public void get(int x, int y, double pixels[][])
	{
		double sample = 0;
		// number of elements in x and y direction of new data array
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		if (fast)
		{
			int startx = x;
			int starty = y;
			
			int ix = starty*this.nx + startx;
			int step = this.nx-nxnew;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int k=0; k<nxnew; k++)
					pixels[k][jy] = ((float[])stack[0])[ix++];
				ix += step;
			}
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x + y*this.nx];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,0,this.nx,this.ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			if (x+nxnew >= this.nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x+nxnew-1 + (y+nynew-1)*nx];

			int ix = y*this.nx + x;
			int step = this.nx-nxnew;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int k=0; k<nxnew; k++)
					pixels[k][jy] = ((float[])stack[0])[ix++];
				ix += step;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			int column[] = new int[nxnew];
			int row[] = new int[nynew];
			int cx = 0;
			int cy = 0;
			int ncolumn = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					int nx = this.nx;
					int ny = this.ny;
					
					int boundX = (nx<=1)?1:(2*nx)-2;
					int boundY = (ny<=1)?1:(2*ny)-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX; // while loop for safety
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = y+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					break;
				}
				case PERIODIC:
				{
					int nx = this.nx;
					int ny = this.ny;
					
					int boundX = nx;
					int boundY = ny;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = y+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					break;
				}


				case CONSTANT:
				{
					// fill pixel array with the boundary constant
					for (int jy=0; jy<nynew; jy++)
						for (int k=0; k<nxnew; k++)
							pixels[k][jy] = (float)boundaryConstant;

					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					int startx = x;
					int starty = y;
					if ((startx+nxnew) > nx) nxnew = (nx-startx);
					if ((starty+nynew) > ny) nynew = (ny-starty);
					
					// only copy parts in the area
					int ix = y*this.nx + x;
					// step is recomputed from the clipped width so rows stay aligned.
					int step = this.nx-nxnew;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							pixels[k][jy] = ((float[])stack[0])[ix++];
						ix += step;
					}
					return; // return ... nothing to do anymore
				}
				default:
				{
					throw new ArrayStoreException("Unexpected boundary condition");
				}
			}
			
			for (int jy=0; jy<nynew; jy++)
			{
				int index = row[jy]*this.nx;
				for (int k=0; k<nxnew; k++)
				{
					ncolumn = index + column[k];
					pixels[k][jy] = ((float[])stack[0])[ncolumn];
				}
			}
		}
	}
	
	/// Puts window at requested position into the data array pixels
	public void get(int x, int y, double pixels[])
	{
		double sample = 0;
		// number of elements in x and y direction of new data array
		int nxnew, nynew;
		switch (dir)
		{
			case X:
			{
				nxnew = pixels.length;
				if (fast)
				{
					int ix = y*this.nx + x;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[0])[ix++];
					return;
				}
				try
				{
					if (x>=nx) sample = ((float[])stack[-1])[0];
					// Reading column 0 of row y throws exactly when y is outside 0..ny-1, since
					// y*nx is then negative or at least nx*ny. Only x>=nx is refused here; a
					// negative x is left to the boundary branch below.
					sample = ((float[])stack[0])[y*this.nx];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,y,0,this.nx,this.ny,nz);
					return;
				}
				try// any better way to find if position is inside the picture ?
				{
					// A line starting left of column 0 or reaching the row end is forced into the
					// boundary branch before anything is read.
					if (x<0) sample = ((float[])stack[-1])[0];
					if (x+nxnew >= nx) sample = ((float[])stack[-1])[0];
					
					int ix = y*this.nx + x;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[0])[ix++];
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					int column[] = new int[nxnew];
					int cx = 0;
					int ncolumn = 0;
					switch (boundaryCondition)
					{
						case MIRROR:
						{
							int boundX = (nx<=1)?1:2*nx-2;
							for (int k=0; k<nxnew; k++)
							{
								cx = x+k;
								while (cx<0) cx += boundX; // while loop for safety
								while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
								column[k] = cx;
							}
							break;
						}
						case PERIODIC:
						{
							int nx = this.nx;
							int boundX = nx;
							for (int k=0; k<nxnew; k++)
							{
								cx = x+k;
								while (cx<0) cx += boundX;
								while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
								column[k] = cx;
							}
							break;
						}
						case CONSTANT:
						{
							// fill pixel array with the boundary constant
							for (int k=0; k<nxnew; k++) pixels[k] = (float)boundaryConstant;

							// only copy the part of the line inside the image area
							for (int k=Math.max(0, -x); k<nxnew && x+k<this.nx; k++)
								pixels[k] = ((float[])stack[0])[y*this.nx+x+k];
							return; // return ... nothing to do anymore
						}
						default:
						{
							throw new ArrayStoreException("Unexpected boundary condition");
						}
					}
					int rowindex = y*this.nx;
					for (int k=0; k<nxnew; k++)
					{
						ncolumn = rowindex + column[k];
						pixels[k] = ((float[])stack[0])[ncolumn];
					}
				}
				return;
			}
			case Y:
			{
				nynew = pixels.length;
				if (fast)
				{
					int ix = y*this.nx + x;
					for (int k=0; k<nynew; k++)
					{
						pixels[k] = ((float[])stack[0])[ix];
						ix += this.nx;
					}
					return;
				}
				try
				{
					if (x<0) sample = ((float[])stack[-1])[0];
					if (x>=nx) sample = ((float[])stack[-1])[0];
					// Only the column and y>=ny are refused here; a negative y is left to the
					// boundary branch below.
					if (y>=ny) sample = ((float[])stack[-1])[0];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,y,0,this.nx,this.ny,nz);
					return;
				}
				try // any better way to find if position is inside the picture ?
				{
					// Reading the last pixel of the column makes a line running below the last row
					// throw into the boundary branch.
					sample = ((float[])stack[0])[x + (y+nynew-1)*this.nx];

					int ix = y*this.nx + x;
					for (int k=0; k<nynew; k++)
					{
						pixels[k] = ((float[])stack[0])[ix];
						ix += this.nx;
					}
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					int row[] = new int[nynew];
					int cy = 0;
					int nindex = 0;
					switch (boundaryCondition)
					{
						case MIRROR:
						{
							int ny = this.ny;
							int boundY = (ny<=1)?1:2*ny-2;
							for (int k=0; k<nynew; k++)
							{
								cy = y+k;
								while (cy<0) cy += boundY;
								while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
								row[k] = cy;
							}
							break;
						}
						case PERIODIC:
						{
							int ny = this.ny;
							int boundY = ny;
							for (int k=0; k<nynew; k++)
							{
								cy = y+k;
								while (cy<0) cy += boundY;
								while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
								row[k] = cy;
							}
							break;
						}
						case CONSTANT:
						{
							// fill pixel array with the boundary constant
							for (int k=0; k<nynew; k++) pixels[k] = (float)boundaryConstant;

							// only copy the part of the line inside the image area
							for (int k=Math.max(0, -y); k<nynew && y+k<this.ny; k++)
								pixels[k] = ((float[])stack[0])[(y+k)*this.nx + x];
							return; // return ... nothing to do anymore
						}
						default:
						{
							throw new ArrayStoreException("Unexpected boundary condition");
						}
					}
					for (int k=0; k<nynew; k++)
					{
						nindex = row[k]*this.nx + x;
						pixels[k] = ((float[])stack[0])[nindex];
					}
					return;
				}
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}

	/// Puts window at requested position into the data array pixels
	public void get(int x, double pixels[])
	{
		double sample = 0;
		int nxnew = pixels.length;
		if (fast)
		{
			int ix = x;
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[ix++];
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,0,0,nx,ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			if (x+nxnew >= nx) sample = ((float[])stack[-1])[0];
			int ix = x;
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[ix++];
			return;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			int column[] = new int[nxnew];
			int cx = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					int boundX = (nx<=1)?1:2*nx-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX; // while loop for safety
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					break;
				}
				case PERIODIC:
				{
					int boundX = nx;
					for (int k=0; k<nxnew; k++)
					{
						cx = x+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					break;
				}
				case CONSTANT:
				{
					// fill pixel array with the boundary constant
					for (int k=0; k<nxnew; k++)
						pixels[k] = (float)boundaryConstant;

					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					int startx = x;
					if ((startx+nxnew) > nx) nxnew = nx-startx;

					// only copy parts in the area
					int ix = startx;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[0])[ix++];
					return; // return ... nothing to do anymore
				}
				default:
				{
					throw new ArrayStoreException("Unexpected boundary condition");
				}
			}
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[column[k]];
			return;
		}
	}


	/***********************************************************
	 ***********************************************************
	 **** Put routines
	 ***********************************************************
	 ***********************************************************/
	
	/// Puts specified data window into Data at requested position
	public void put(int x, int y, int z, double pixels[][][])
	{
		double sample = 0;
		
		// number of elements in x and y direction of data window
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		int nznew = pixels[0][0].length;
		if (fast)
		{
			// No checks: the window is written row by row from (x, y) in each slice from z on.
			int Offset = y*nx + x;
			for (int kz=0; kz<nznew; kz++)
			{
				int ix = Offset;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						((float[])stack[z])[k + ix] = (float)pixels[k][jy][kz];
					ix += nx;
				}
				z++;
			}
			return;
		}
		try
		{
			// test here only first index since it will not return an exception anyway
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z])[x + y*nx];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		catch (NullPointerException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}

		int Offset = y*nx + x;
		int zi = z;
		try // any better way to find if position is inside the picture ?
		{
			// test here only last index since it will not return an exception anyway
			if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
			// The far corner is read so that a window running past the last slice or row throws
			// before any write.
			sample = ((float[])stack[z+nznew-1])[x+nxnew-1 + (y+nynew-1)*nx];
			for (int kz=0; kz<nznew; kz++)
			{
				int ix = Offset;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						((float[])stack[zi])[k + ix] = (float)pixels[k][jy][kz];
					ix += nx;
				}
				zi++;
			}
		}
		catch (ArrayIndexOutOfBoundsException | NullPointerException e)
		{
			// in order to avoid additional array element comparisons, calculate
			// first which part of window is inside the image area
			// only copy parts in the area
			if ((x+nxnew) > nx) nxnew = nx-x;
			// Only the far ends are clipped; the window still starts at (x, y, z).
			if ((y+nynew) > ny) nynew = ny-y;
			if ((z+nznew) > nz) nznew = nz-z;
			
			for (int kz=0; kz<nznew; kz++)
			{
				int ix = Offset;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						((float[])stack[zi])[k + ix] = (float)pixels[k][jy][kz];
					ix += nx;
				}
				zi++;
			}
		}
	}
	
	/// Puts Data window into Data at requested position
	public void put(int x, int y, int z, double pixels[][])
	{
		if (fast)
		{
			int nxnew = pixels.length;
			int nynew = pixels[0].length;
			double sample=0;
			switch (dir)
			{
				case XY:
				{
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[z])[k + ix] = (float)pixels[k][jy];
						ix += nx;
					}
					return;
				}
				case ZY:
				{
					int Offset = y*nx + x;
					for (int jy=0, ix=Offset; jy<nynew; jy++)
					{
						// pixels[k][jy] goes to slice z+k at row y+jy, column x.
						for (int k=0; k<nxnew; k++)
							((float[])stack[z+k])[ix] = (float)pixels[k][jy];
						ix += nx;
					}
					return;
				}
				case XZ:
				{
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[z])[ix + k] = (float)pixels[k][jy];
						z++;
					}
					return;
				}
				default:
				{
					throw new ArrayStoreException("Unexpected direction"+dir);
				}
			}
		}
		double sample = 0;
		try
		{
			// test here only first index since it will not return an exception anyway
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z])[x + y*nx];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		catch (NullPointerException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}

		int nxnew = pixels.length;
		int nynew = pixels[0].length;
				
		switch (dir)
		{
			case XY:
			{
				try // any better way to find if position is inside the picture ?
				{
					if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
					sample = ((float[])stack[z])[x+nxnew-1 + (y+nynew-1)*nx];
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[z])[k + ix] = (float)pixels[k][jy];
						ix += nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					if ((x+nxnew) > nx) nxnew = nx-x;
					if ((y+nynew) > ny) nynew = ny-y;
					int ix = y*nx + x;
					for (int S=0; S<nynew; S++)
					{
						for (int s=0; s<nxnew; s++)
							((float[])stack[z])[s + ix] = (float)pixels[s][S];
						ix += nx;
					}
				}
				return;
			}
			case ZY:
			{
				try
				{
					// the last slice is read as well since it might not be available
					// despite that z is in range.
					if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
					// In the zy plane the first window index runs over slices, so nxnew slices
					// from z are needed and the last one is read first.
					sample = ((float[])stack[z+nxnew-1])[x + (y+nynew-1)*nx];
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[z+k])[ix] = (float)pixels[k][jy];
						ix += nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException | NullPointerException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					if ((y+nynew) > ny) nynew = ny-y;
					if ((z+nxnew) > nz) nxnew = nz-z;
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[z+k])[ix] = (float)pixels[k][jy];
						ix += nx;
					}
				}
				return;
			}
			case XZ:
			{
				int zi = z;
				try
				{
					// the last slice is read as well since it might not be available
					// despite that z is in range.
					if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
					sample = ((float[])stack[z+nynew-1])[x+nxnew-1 + y*nx];
					int ix = y*nx + x;
					for (int kz=0; kz<nynew; kz++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[zi])[k + ix] = (float)pixels[k][kz];
						zi++;
					}
				}
				catch (ArrayIndexOutOfBoundsException | NullPointerException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					if ((x+nxnew) > nx) nxnew = nx-x;
					if ((z+nynew) > nz) nynew = nz-z;
					int ix = y*nx + x;
					for (int kz=0; kz<nynew; kz++)
					{
						for (int k=0; k<nxnew; k++)
							((float[])stack[zi])[k + ix] = (float)pixels[k][kz];
						zi++;
					}
				}
				return;
			}
			
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}
		
	/// Puts Data window into Data at requested position
	public void put(int x, int y, int z, double pixels[])
	{
		if (fast)
		{
			int nxnew = pixels.length;
			double sample=0;
			switch (dir)
			{
				case X:
				{
					int ix = y*nx + x;
					for (int k=0; k<nxnew; k++)
						((float[])stack[z])[ix++] = (float)pixels[k];
					return;
				}
				case Y:
				{
					int ix = y*nx + x;
					for (int k=0; k<nxnew; k++)
					{
						((float[])stack[z])[ix] = (float)pixels[k];
						ix += nx;
					}
					return;
				}
				case Z:
				{
					int ix = y*nx + x;
					int zi = z;
					for (int k=0; k<nxnew; k++)
						((float[])stack[zi++])[ix] = (float)pixels[k];
					return;
				}
				default:
				{
					throw new ArrayStoreException("Unexpected direction"+dir);
				}
			}
		}
		int ix = y*nx + x;
		double sample = 0;
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z])[ix];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		catch (NullPointerException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}

		int nxnew = pixels.length;
		switch (dir)
		{
			case X:
			{
				try // any better way to find if position is inside the picture ?
				{
					// Strict >, so a line that ends exactly at column nx-1 is written directly. A
					// longer one jumps to the catch branch before anything is written.
					if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
					for (int k=0; k<nxnew; k++)
						((float[])stack[z])[ix++] = (float)pixels[k];
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					ix = y*nx + x;
					int nxnew2 = nx-x;
					for (int k=0; k<nxnew2; k++)
						((float[])stack[z])[ix++] = (float)pixels[k];
					return;
				}
			}
			case Y:
			{
				try // any better way to find if position is inside the picture ?
				{
					// Reading the column's last target pixel makes a line running below the last
					// row throw before any write.
					sample = ((float[])stack[z])[x + (y+nxnew-1)*nx];
					for (int k=0; k<nxnew; k++)
					{
						((float[])stack[z])[ix] = (float)pixels[k];
						ix += nx;
					}
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					ix = x + y*nx;
					// Only ny-y values fit from row y down; the remaining values of pixels are not
					// written.
					int nxnew2 = ny-y;
					for (int k=0; k<nxnew2; k++)
					{
						((float[])stack[z])[ix] = (float)pixels[k];
						ix += nx;
					}
					return;
				}
			}
			case Z:
			{
				try
				{
					// the last slice is read as well since it might not be available
					// despite that z is in range.
					sample = ((float[])stack[z+nxnew-1])[x + y*nx];

					int zi = z;
					for (int k=0; k<nxnew; k++)
						((float[])stack[zi++])[ix] = (float)pixels[k];
					return;
				}
				catch (ArrayIndexOutOfBoundsException | NullPointerException e)
				{
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					int nxnew2 = nz-z;
					for (int k=0; k<nxnew2; k++)
						((float[])stack[z++])[ix] = (float)pixels[k];
					return;
				}
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}




	/// Puts Data window into Data at requested position
	public void put(int x, int y, double pixels[][])
	{
		double sample = 0;
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		
		if (fast)
		{
			int offset = y*nx + x;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int k=0; k<nxnew; k++)
					((float[])stack[0])[k + offset] = (float)pixels[k][jy];
				offset += nx;
			}
			return;
		}
		try
		{
			// test here only first index since it will not return an exception anyway
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x + y*nx];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,0,nx,ny,nz);
			return;
		}
		int k = x + y*nx;
		try // any better way to find if position is inside the picture ?
		{
			// test here only last index since it will not return an exception anyway
			if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x+nxnew-1 + (y+nynew-1)*nx];
			
			for (int jy=0; jy<nynew; jy++)
			{
				for (int jx=0; jx<nxnew; jx++)
					((float[])stack[0])[k++] = (float)pixels[jx][jy];
				k += (nx-nxnew);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// in order to avoid additional array element comparisons, calculate
			// first which part of window is inside the image area
			// and only copy parts in the area
			if ((x+nxnew) > nx) nxnew = nx-x;
			if ((y+nynew) > ny) nynew = ny-y;

			int offset = y*nx + x;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int jx=0; jx<nxnew; jx++)
				{
					((float[])stack[0])[jx + offset] = (float)pixels[jx][jy];
					
				}
				offset += nx;
			}
		}
	}

	/// Puts Data window into Data at requested position
	public void put(int x, int y, double pixels[])
	{
		int nxnew;
		if (fast)
		{
			switch (dir)
			{
				case X:
				{
					nxnew = pixels.length;
					int offset = 0;
					if (x>=0)
					{
						// x <= nx-nxnew means the whole line fits; otherwise only nx-x values are
						// written. For nx=10, x=8 and 5 values, 2 are written.
						if (x <= (nx-nxnew)) nxnew = pixels.length;
						else nxnew = -x+nx;
						
						// in order to avoid additional array element comparisons, calculate
						// first which part of window is inside the image area
						// and only copy parts in the area
						int k = y*nx + x;
						for (int s=offset; s<nxnew; s++)
							((float[])stack[0])[k++] = (float)pixels[s];
					}
					else
					{
						// For a negative x the first -x values are dropped and writing starts at
						// column 0. With x=-2, 5 values and nx=10, pixels[2..4] go to columns
						// 0..2.
						offset = -x;
						int k = y*nx;
						if (x <= (nx-nxnew)) nxnew = pixels.length;
						else nxnew = -x+nx;
						for (int s=offset; s<nxnew; s++)
							((float[])stack[0])[k++] = (float)pixels[s];
					}
					return;
				}
				case Y:
				{
					int nynew = pixels.length;
					int s = 0;
					if (y>=0)
					{
						if (y <= (ny-nynew)) nynew = pixels.length;
						else nynew = -y+ny;
						
						// in order to avoid additional array element comparisons, calculate
						// first which part of window is inside the image area
						// and only copy parts in the area
						int offset = x + y*nx;
						for (int s2=s; s2<nynew; s2++)
						{
							((float[])stack[0])[offset] = (float)pixels[s2];
							offset += nx;
						}
					}
					else
					{
						s = -y;
						int offset = x;
						if (y <= (ny-nynew)) nynew = pixels.length;
						else nynew = -y+ny;

						for (int s2=s; s2<nynew; s2++)
						{
							((float[])stack[0])[offset] = (float)pixels[s2];
							offset += nx;
						}
					}
					return;
				}
				default:
				{
					throw new ArrayStoreException("Unexpected direction"+dir);
				}
			}
		}
		switch (dir)
		{
			case X:
			{
				nxnew = pixels.length;
				double sample = 0;
				try
				{
					// Only x>=nx and the row y are refused; a negative x is handled by dropping
					// the leading values below.
					if (x>=nx) sample = ((float[])stack[-1])[0];
					sample = ((float[])stack[0])[y*nx];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,y,0,nx,ny,nz);
					return;
				}
				int offset = 0;
				if (x>=0)
				{
					if (x <= (nx-nxnew)) nxnew = pixels.length;
					else nxnew = -x+nx;
					
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					int k = y*nx + x;
					for (int s=offset; s<nxnew; s++)
						((float[])stack[0])[k++] = (float)pixels[s];
				}
				else
				{
					offset = -x;
					int k = y*nx;
					if (x <= (nx-nxnew)) nxnew = pixels.length;
					else nxnew = -x+nx;
					for (int s=offset; s<nxnew; s++)
						((float[])stack[0])[k++] = (float)pixels[s];
				}
				return;
			}
			case Y:
			{
				int nynew = pixels.length;
				double sample = 0;
				try
				{
					// test here only first index since it will not return an exception anyway
					if (x<0) sample = ((float[])stack[-1])[0];
					if (x>=nx) sample = ((float[])stack[-1])[0];
					if (y>=ny) sample = ((float[])stack[-1])[0];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,Math.max(y,0),0,nx,ny,nz);
					return;
				}
				int s = 0;
				if (y>=0)
				{
					if (y <= (ny-nynew)) nynew = pixels.length;
					else nynew = -y+ny;
					
					// in order to avoid additional array element comparisons, calculate
					// first which part of window is inside the image area
					// and only copy parts in the area
					int offset = x + y*nx;
					for (int s2=s; s2<nynew; s2++)
					{
						((float[])stack[0])[offset] = (float)pixels[s2];
						offset += nx;
					}
				}
				else
				{
					s = -y;
					int offset = x;
					if (y <= (ny-nynew)) nynew = pixels.length;
					else nynew = -y+ny;

					for (int s2=s; s2<nynew; s2++)
					{
						((float[])stack[0])[offset] = (float)pixels[s2];
						offset += nx;
					}
				}
				return;
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}

	/// Puts Data window into Data at requested position
	public void put(int x, double pixels[])
	{
		if (fast)
		{
			// No range check. Past the end of the slice this throws; on 2D data it writes into the
			// following rows.
			for (int s=0, mx=pixels.length; s<mx; s++)
				((float[])stack[0])[x+s] = (float)pixels[s];
			return;
		}
		int k = x;
		double sample = 0;
		
		try
		{
			// test here only first index since it will not return an exception anyway
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,0,0,nx,ny,nz);
			return;
		}
		
		int nxnew = pixels.length;
		try // any better way to find if position is inside the picture ?
		{
			// test here only last index since it will not return an exception anyway
			if ((x+nxnew) > nx) sample = ((float[])stack[-1])[0];
			for (int s=0; s<nxnew; s++)
				((float[])stack[0])[k++] = (float)pixels[s];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// in order to avoid additional array element comparisons, calculate
			// first which part of window is inside the image area
			// and only copy parts in the area
			nxnew = (nx-x);
			for (int s=0; s<nxnew; s++)
				((float[])stack[0])[k++] = (float)pixels[s];
		}
		return;
	}
	
	/***********************************************************
	 ***********************************************************
	 **** Get Neighborhood routines
	 ***********************************************************
	 ***********************************************************/
	
	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(Coordinate cp, Object pixels)
	{
		switch (dimension)
		{
			case 2:
				if (pixels instanceof double[][])
				{
					getNeighborhood(cp.x, cp.y, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					getNeighborhood(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					getNeighborhood(cp.x, cp.y, (double[])pixels);
					return;
				}
			case 3:
				if (pixels instanceof double[][])
				{
					getNeighborhood(cp.x, cp.y, cp.z, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					getNeighborhood(cp.x, cp.y, cp.z, (double[][][])pixels);
					return;
				}
				else if (pixels instanceof double[])
				{
					getNeighborhood(cp.x, cp.y, cp.z, (double[])pixels);
					return;
				}
			case 1:
				if (pixels instanceof double[])
				{
					getNeighborhood(cp.x, (double[])pixels);
					return;
				}
				else if (pixels instanceof double[][])
				{
					getNeighborhood(cp.x, 0, (double[][])pixels);
					return;
				}
				else if (pixels instanceof double[][][])
				{
					getNeighborhood(cp.x, 0, 0, (double[][][])pixels);
					return;
				}
		}
	
	
	}


	/// Puts neighborhood at requested position into the data array pixels
 	public void getNeighborhood(int x, int y, int z, double pixels[][][])
	{
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		int nznew = pixels[0][0].length;
		double sample = 0;

		// Centre offset. Odd sizes are symmetric: 5 gives 2, covering x-2..x+2. Even sizes take
		// one more pixel after the centre: 4 gives 1, covering x-1..x+2.
		int offx = (nxnew-1)/2;
		int offy = (nynew-1)/2;
		int offz = (nznew-1)/2;

		// upper left front corner of the neighborhood
		int startx = x - offx;
		int starty = y - offy;
		int startz = z - offz;
		
		// The fast path ignores the boundary condition, so the whole window must lie inside the
		// image.
		if (fast)
		{
			int ix = 0;
			int istart = startx + nx*starty;
			int step = nx-nxnew;
			int zi = startz;
			for (int kz=0; kz<nznew; kz++)
			{
				ix = istart;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						pixels[k][jy][kz] = ((float[])stack[zi])[ix++];
					ix += step;
				}
				zi++;
			}
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x >= nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z])[x + nx*y];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		catch (NullPointerException e)
		{
			MessageOutofBounds(x,y,z,nx,ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			// x<=offx means the window starts at or before column 0, and x>nx-nxnew+offx means it ends
			// past column nx-1. Either one sends the read to the boundary branch.
			if (x<=offx) sample = ((float[])stack[-1])[0];
			if (x > nx-nxnew+offx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[z+offz-1])[x+offx-1 + (y+offy-1)*nx];
			
			int ix = 0;
			int istart = startx + nx*starty;
			int step = nx-nxnew;
			int zi = startz;
			for (int kz=0; kz<nznew; kz++)
			{
				ix = istart;
				for (int jy=0; jy<nynew; jy++)
				{
					for (int k=0; k<nxnew; k++)
						pixels[k][jy][kz] = ((float[])stack[zi])[ix++];
					ix += step;
				}
				zi++;
			}
		}
		catch (ArrayIndexOutOfBoundsException | NullPointerException e)
		{
			int column[] = new int[nxnew];
			int row[] = new int[nynew];
			int stripe[] = new int[nznew];
			int cx = 0;
			int cy = 0;
			int cz = 0;
			int ncolumn = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					int boundX = nx<=1?1:(2*nx)-2;
					int boundY = ny<=1?1:(2*ny)-2;
					int boundZ = nz<=1?1:(2*nz)-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX; // while loop for safety
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = starty+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					for (int k=0; k<nznew; k++)
					{
						cz = startz+k;
						while (cz<0) cz += boundZ;
						while (cz>=nz) {cz = boundZ - cz; if (cz<0) cz = -cz;}
						stripe[k] = cz;
					}
					break;
				}
				case PERIODIC:
				{
					int boundX = nx;
					int boundY = ny;
					int boundZ = nz;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = starty+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					for (int k=0; k<nznew; k++)
					{
						cz = startz+k;
						while (cz<0) cz += boundZ;
						while (cz>=nz) {cz = boundZ - cz; if (cz<0) cz = -cz;}
						stripe[k] = cz;
					}
					break;
				}
				case CONSTANT:
				{
					for (int kz=0; kz<nznew; kz++)
						for (int jy=0; jy<nynew; jy++)
							for (int k=0; k<nxnew; k++)
								pixels[k][jy][kz] = (startx+k<0 || startx+k>=nx || starty+jy<0 || starty+jy>=ny || startz+kz<0 || startz+kz>=nz)
									? boundaryConstant : ((float[])stack[startz+kz])[(starty+jy)*nx + startx+k];
					return;
				}
				default:
					throw new ArrayStoreException("Unexpected boundary condition");
			}
			for (int kz=0; kz<nznew; kz++)
			{
				for (int jy=0; jy<nynew; jy++)
				{
					int index = row[jy]*nx;
					for (int k=0; k<nxnew; k++)
					{
						ncolumn = index + column[k];
						pixels[k][jy][kz] = ((float[])stack[stripe[kz]])[ncolumn];
					}
				}
			}
		}
	}


	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(int x, int y, int z, double pixels[][])
	{
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		
		Data tmp = null;
		Object r[] = null;
		float stripe[] = null;
		int i, j, k;
		switch (dir)
		{
			case XY:
			{
				if (fast)
				{
					int width = pixels.length;
					int height = pixels[0].length;
					int offx = (width-1)/2;
					int offy = (height-1)/2;
					int ix = (y-offy)*nx + (x-offx);
					int step = nx-width;
					for (int jy=0; jy<height; jy++)
					{
						for (int jx=0; jx<width; jx++)
							pixels[jx][jy] = ((float[])stack[z])[ix++];
						ix += step;
					}
					return;
				}
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				r = tmp.getReferencePixels();
				try
				{
					i = 0;
					for (j=0, k=nx*ny; j < k; j++)
					{
						((float[])r[0])[i] = ((float[])stack[z])[i];
						i++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.getNeighborhood(x, y, pixels);
				return;
			}
			case ZY:
			{
				if (fast)
				{
					int width = pixels.length;
					int height = pixels[0].length;
					int offz = (width-1)/2;
					int offy = (height-1)/2;
					int startz = z-offz;
					// The first index runs over slices centred on z and the second over rows
					// centred on y, with column x fixed.
					int ix = (y-offy)*nx + x;
					for (int jy=0; jy<height; jy++)
					{
						int jz = startz;
						for (int jx=0; jx<width; jx++)
							pixels[jx][jy] = ((float[])stack[jz++])[ix];
						ix += nx;
					}
					return;
				}
				tmp = new FloatData(nz, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				r = tmp.getReferencePixels();
				try
				{
					i = x;
					for (k=0, j=0; j < ny; j++)
					{
						for (int jz=0; jz < nz; jz++)
						{
							((float[])r[0])[k++] = ((float[])stack[jz])[i];
						}
						i += nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,0,0,nx,ny,nz);
					return;
				}
				tmp.getNeighborhood(z, y, pixels);
				return;
			}
			case XZ:
			{
				if (fast)
				{
					int width = pixels.length;
					int height = pixels[0].length;
					int offx = (width-1)/2;
					int offy = (height-1)/2;
					int stripex = x-offx;
					// The second index runs over slices centred on z and the first over columns
					// centred on x, all in row y.
					int jz = z-offy;
					int ix = y*nx + stripex;
					for (int jy=0; jy<height; jy++)
					{
						for (int jx=0; jx<width; jx++)
							pixels[jx][jy] = ((float[])stack[jz])[ix + jx];
						jz++;
					}
					return;
				}
				tmp = new FloatData(nx, nz);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				r = tmp.getReferencePixels();
				try
				{
					i = y*nx;
					k = 0;
					for (int jz=0; jz < nz; jz++)
					{
						for (int jy=0; jy < nx; jy++)
							((float[])r[0])[k++] = ((float[])stack[jz])[i+jy];
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,y,0,nx,ny,nz);
					return;
				}
				tmp.getNeighborhood(x, z, pixels);
				return;
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}

	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(int x, int y, int z, double pixels[])
	{
		
		Data tmp = null;
		float stripe[] = null;
		int i, j, k;
		
		switch (dir)
		{
			case X:
			{
				int nxnew = pixels.length;
				if (fast)
				{
					int offx = (nxnew-1)/2;
					x -= offx;
					int ix = y*nx + x;
					for (int jx=0; jx<nxnew; jx++)
						pixels[jx] = ((float[])stack[z])[ix++];
					return;
				}
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					i = 0;
					for (j=0, k=nx*ny; j < k; j++)
					{
						stripe[i] = ((float[])stack[z])[i];
						i++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.setDirection(X);
				tmp.getNeighborhood(x, y, pixels);
				return;
			}
			case Y:
			{
				int nynew = pixels.length;
				if (fast)
				{
					int offy = (nynew-1)/2;
					y -= offy;
					int ix = y*nx + x;
					for (int jy=0; jy<nynew; jy++)
					{
						pixels[jy] = ((float[])stack[z])[ix];
						ix += nx;
					}
					return;
				}
				tmp = new FloatData(nx, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					i = 0;
					for (j=0, k=nx*ny; j < k; j++)
					{
						stripe[i] = ((float[])stack[z])[i];
						i++;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				catch (NullPointerException e)
				{
					MessageOutofBounds(0,0,z,nx,ny,nz);
					return;
				}
				tmp.setDirection(Y);
				tmp.getNeighborhood(x, y, pixels);
				return;
			}
			case Z:
			{
				int nznew = pixels.length;
				if (fast)
				{
					// Slices centred on z at the fixed pixel (x, y).
					int offz = (nznew-1)/2;
					int zz = z-offz;
					int ix = y*nx + x;
					for (int jz=0; jz<nznew; jz++)
						pixels[jz] = ((float[])stack[zz++])[ix];
					return;
				}
				tmp = new FloatData(nz, ny);
				tmp.setBoundaryCondition(boundaryCondition, 0);
				stripe = (float[])tmp.getReferencePixels()[0];
				try
				{
					i = x;
					for (k=0, j=0; j < ny; j++)
					{
						for (int jz=0; jz < nz; jz++)
						{
							stripe[k++] = ((float[])stack[jz])[i];
						}
						i += nx;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,0,0,nx,ny,nz);
					return;
				}
				tmp.setDirection(X);
				tmp.getNeighborhood(z, y, pixels);
				return;
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}


	

	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(int x, int y, double pixels[][])
	{
		// number of elements in x and y direction of new data array
		int nxnew = pixels.length;
		int nynew = pixels[0].length;
		
		// The same centring rule as the 3D neighbourhood: a 3x3 window at (x, y) starts at (x-1,
		// y-1).
		int offx = (nxnew-1)/2;
		int offy = (nynew-1)/2;
		
		// upper left corner of the neighborhood
		int startx = x - offx;
		int starty = y - offy;
		
		double sample = 0;
		if (fast)
		{
			int ix = starty*this.nx + startx;
			int step = this.nx-nxnew;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int k=0; k<nxnew; k++)
					pixels[k][jy] = ((float[])stack[0])[ix++];
				ix += step;
			}
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x + y*this.nx];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,y,0,this.nx,this.ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			// These tests send windows touching column 0 or running past column nx-1 to the
			// boundary branch.
			if (x<=offx) sample = ((float[])stack[-1])[0];
			if (x > nx-nxnew+offx) sample = ((float[])stack[-1])[0];
			sample = ((float[])stack[0])[x+offx-1 + (y+offy-1)*nx];

			int ix = starty*this.nx + startx;
			int step = this.nx-nxnew;
			for (int jy=0; jy<nynew; jy++)
			{
				for (int k=0; k<nxnew; k++)
					pixels[k][jy] = ((float[])stack[0])[ix++];
				ix += step;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			int column[] = new int[nxnew];
			int row[] = new int[nynew];
			int cx = 0;
			int cy = 0;
			int ncolumn = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					int boundX = (nx<=1)?1:(2*nx)-2;
					int boundY = (ny<=1)?1:(2*ny)-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX; // while loop for safety
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = starty+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					break;
				}
				case PERIODIC:
				{
					int boundX = nx;
					int boundY = ny;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					for (int k=0; k<nynew; k++)
					{
						cy = starty+k;
						while (cy<0) cy += boundY;
						while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
						row[k] = cy;
					}
					break;
				}
				case CONSTANT:
				{
					// fill pixel array with the boundary constant
					for (int jy=0; jy<nynew; jy++)
						for (int k=0; k<nxnew; k++)
							pixels[k][jy] = ((float)boundaryConstant);

					// only copy the part of the window inside the image area
					for (int jy=Math.max(0, -starty); jy<nynew && starty+jy<ny; jy++)
					{
						for (int k=Math.max(0, -startx); k<nxnew && startx+k<nx; k++)
							pixels[k][jy] = ((float[])stack[0])[(starty+jy)*this.nx + startx+k];
					}
					return; // return ... nothing to do anymore
				}
				default:
				{
					throw new ArrayStoreException("Unexpected boundary condition");
				}
			}
			
			for (int jy=0; jy<nynew; jy++)
			{
				int index = row[jy]*this.nx;
				for (int k=0; k<nxnew; k++)
				{
					ncolumn = index + column[k];
					pixels[k][jy] = ((float[])stack[0])[ncolumn];
				}
			}
		}
	}
	
	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(int x, int y, double pixels[])
	{
		double sample = 0;
		// number of elements in x and y direction of new data array
		int nxnew, nynew, startx, starty, offx, offy;
		switch (dir)
		{
			case X:
			{
				nxnew = pixels.length;
				offx = (nxnew-1)/2;
				startx = x - offx;
				if (fast)
				{
					int ix = y*this.nx + startx;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[0])[ix++];
					return;
				}
				try
				{
					// Reading column 0 of row y throws exactly when y is outside 0..ny-1; x>=nx is
					// refused by hand.
					if (x>=nx) sample = ((float[])stack[-1])[0];
					sample = ((float[])stack[0])[y*this.nx];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,y,0,this.nx,this.ny,nz);
					return;
				}
				try // any better way to find if position is inside the picture ?
				{
					// x <= offx means the line starts at or before column 0.
					if (x <= offx) sample = ((float[])stack[-1])[0];
					if (x > nx-nxnew+offx) sample = ((float[])stack[-1])[0];
					
					int ix = y*this.nx + startx;
					for (int k=0; k<nxnew; k++)
						pixels[k] = ((float[])stack[0])[ix++];
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					int column[] = new int[nxnew];
					int cx = 0;
					int ncolumn = 0;
					switch (boundaryCondition)
					{
						case MIRROR:
						{
							int boundX = (nx<=1)?1:2*nx-2;
							for (int k=0; k<nxnew; k++)
							{
								cx = startx+k;
								while (cx<0) cx += boundX; // while loop for safety
								while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
								column[k] = cx;
							}
							break;
						}
						case PERIODIC:
						{
							int boundX = nx;
							for (int k=0; k<nxnew; k++)
							{
								cx = startx+k;
								while (cx<0) cx += boundX;
								while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
								column[k] = cx;
							}
							break;
						}
						case CONSTANT:
						{
							// fill pixel array with the boundary constant
							for (int k=0; k<nxnew; k++) pixels[k] = (float)boundaryConstant;

							// only copy the part of the window inside the image area
							for (int k=Math.max(0, -startx); k<nxnew && startx+k<nx; k++)
								pixels[k] = ((float[])stack[0])[y*this.nx+startx+k];
							return; // return ... nothing to do anymore
						}
						default:
						{
							throw new ArrayStoreException("Unexpected boundary condition");
						}
					}
					int rowindex = y*this.nx;
					for (int k=0; k<nxnew; k++)
					{
						ncolumn = rowindex + column[k];
						pixels[k] = ((float[])stack[0])[ncolumn];
					}
				}
				return;
			}
			case Y:
			{
				nynew = pixels.length;
				offy = (nynew-1)/2;
				starty = y - offy;
				if (fast)
				{
					int ix = starty*this.nx + x;
					for (int k=0; k<nynew; k++)
					{
						pixels[k] = ((float[])stack[0])[ix];
						ix += this.nx;
					}
					return;
				}
				try
				{
					if (x<0) sample = ((float[])stack[-1])[0];
					if (x>=nx) sample = ((float[])stack[-1])[0];
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds(x,0,0,this.nx,this.ny,nz);
					return;
				}
				try // any better way to find if position is inside the picture ?
				{
					sample = ((float[])stack[0])[x + (y+offy-1)*this.nx];

					
					int ix = starty*this.nx + x;
					for (int k=0; k<nynew; k++)
					{
						pixels[k] = ((float[])stack[0])[ix];
						ix += this.nx;
					}
					return;
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					int row[] = new int[nynew];
					int cy = 0;
					int nindex = 0;
					switch (boundaryCondition)
					{
						case MIRROR:
						{
							int ny = this.ny;
							int boundY = (ny<=1)?1:2*ny-2;
							for (int k=0; k<nynew; k++)
							{
								cy = starty+k;
								while (cy<0) cy += boundY;
								while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
								row[k] = cy;
							}
							break;
						}
						case PERIODIC:
						{
							int ny = this.ny;
							int boundY = ny;
							for (int k=0; k<nynew; k++)
							{
								cy = starty+k;
								while (cy<0) cy += boundY;
								while (cy>=ny) {cy = boundY - cy; if (cy<0) cy = -cy;}
								row[k] = cy;
							}
							break;
						}
						case CONSTANT:
						{
							// fill pixel array with the boundary constant
							for (int k=0; k<nynew; k++) pixels[k] = (float)boundaryConstant;

							// only copy the part of the window inside the image area
							for (int k=Math.max(0, -starty); k<nynew && starty+k<this.ny; k++)
								pixels[k] = ((float[])stack[0])[(starty+k)*this.nx + x];
							return; // return ... nothing to do anymore
						}
						default:
						{
							throw new ArrayStoreException("Unexpected boundary condition");
						}
					}
					for (int k=0; k<nynew; k++)
					{
						nindex = row[k]*this.nx + x;
						pixels[k] = ((float[])stack[0])[nindex];
					}
					return;
				}
			}
			default:
			{
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}
	}

	/// Puts neighborhood at requested position into the data array pixels
	public void getNeighborhood(int x, double pixels[])
	{
		double sample = 0;
		int nxnew = pixels.length;
		int offx = (nxnew-1)/2;
		// left end of the neighborhood
		int startx = x - offx;
		if (fast)
		{
			int ix = startx;
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[ix++];
			return;
		}
		try
		{
			if (x<0) sample = ((float[])stack[-1])[0];
			if (x>=nx) sample = ((float[])stack[-1])[0];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x,0,0,nx,ny,nz);
			return;
		}
		try // any better way to find if position is inside the picture ?
		{
			if (x <= offx) sample = ((float[])stack[-1])[0];
			if (x > nx-nxnew+offx) sample = ((float[])stack[-1])[0];
			int ix = startx;
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[ix++];
			return;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			int column[] = new int[nxnew];
			int cx = 0;
			switch (boundaryCondition)
			{
				case MIRROR:
				{
					int boundX = (nx<=1)?1:2*nx-2;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX; // while loop for safety
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					break;
				}
				case PERIODIC:
				{
					int boundX = nx;
					for (int k=0; k<nxnew; k++)
					{
						cx = startx+k;
						while (cx<0) cx += boundX;
						while (cx>=nx) {cx = boundX - cx; if (cx<0) cx = -cx;}
						column[k] = cx;
					}
					break;
				}
				case CONSTANT:
				{
					// fill pixel array with the boundary constant
					for (int k=0; k<nxnew; k++)
						pixels[k] = (float)boundaryConstant;

					// only copy the part of the window inside the image area
					for (int k=Math.max(0, -startx); k<nxnew && startx+k<nx; k++)
						pixels[k] = ((float[])stack[0])[startx+k];
					return; // return ... nothing to do anymore
				}
				default:
				{
					throw new ArrayStoreException("Unexpected boundary condition");
				}
			}
			for (int k=0; k<nxnew; k++)
				pixels[k] = ((float[])stack[0])[column[k]];
			return;
		}
	}

	/***********************************************************
	 ***********************************************************
	 **** Get  and put Data
	 ***********************************************************
	 ***********************************************************/

	
		
	/// Gets a window at requested position into data
	public void get(Coordinate cp, Data data)
	{
		// Extended data is refused. Dispatch is by the target's dimension, then by this object's.
		// A group without a matching case falls through into the next one.
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended image");
		dir = dir;
		switch (data.getDimension())
		{
			case 2:
			{
				switch (dimension)
				{
					case 2:
						get(cp.x, cp.y, data);
						return;
					case 3:
						get(cp.x, cp.y, cp.z, data, dir);
						return;
					case 1:
						get(cp.x, 0, data);
						return;
					
				}
			}
			case 1:
			{
				switch (dimension)
				{
					case 1:
						get(cp.x, data);
						return;
					case 2:
						get(cp.x, cp.y, data, dir);
						return;
					case 3:
						get(cp.x, cp.y, cp.z, data, dir);
						return;
				}
			}
			case 3:
				switch (dimension)
				{
					case 3:
						get(cp.x, cp.y, cp.z, data);
						return;
					case 2:
						get(cp.x, cp.y, cp.z, data);
						return;
					case 1:
						get(cp.x, cp.y, cp.z, data);
						return;
				}
		}
	}
	
	
	/// Puts Data window into Data at requested position
	public void put(Coordinate cp, Data data)
	{
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended image");
		dir = dir;
		switch (data.getDimension())
		{
			case 2:
			{
				switch (dimension)
				{
					case 2:
						put(cp.x, cp.y, data);
						return;
					case 3:
						put(cp.x, cp.y, cp.z, data, dir);
						return;
					case 1:
						put(cp.x, 0, data);
						return;
				}
			}
			case 1:
			{
				switch (dimension)
				{
					case 1:
						put(cp.x, data);
						return;
					case 2:
						put(cp.x, cp.y, data, dir);
						return;
					case 3:
						put(cp.x, cp.y, cp.z, data, dir);
						return;
				}
			}
			case 3:
				switch (dimension)
				{
					case 3:
						put(cp.x, cp.y, cp.z, data);
						return;
					case 2:
						put(cp.x, cp.y, cp.z, data);
						return;
					case 1:
						put(cp.x, cp.y, cp.z, data);
						return;
				}
		}
	}

		
	/// Gets a window at requested position into data
	public void get(int x, int y, int z, Data data)
	{
		// The window size comes from the target; it is read at (x, y, z) here and written at the
		// target's origin.
		double dat[][][] = new double[data.getXSize()][data.getYSize()][data.getZSize()];
		get(x, y, z, dat);
		data.put(0, 0, 0, dat);
	}

		
	/// Gets a window at requested position into data
	public void get(int x, int y, int z, Data data, int dir)
	{
		// Stores dir on this object as a side effect, so later array-based calls use it too. A 3D
		// target with a dir other than 6 gets nothing.
		this.dir = dir;
		if (data.getDimension() == 3 && dir == XYZ)
		{
			double dat[][][] = new double[data.getXSize()][data.getYSize()][data.getZSize()];
			get(x, y, z, dat);
			data.put(0, 0, 0, dat);
		}
		else if (data.getDimension() == 1)
		{
			double dat[] = new double[data.getXSize()];
			get(x, y, z, dat);
			data.put(0, dat);
		}
		else if (data.getDimension() == 2)
		{
			double dat[][] = new double[data.getXSize()][data.getYSize()];
			this.dir = dir;
			get(x, y, z, dat);
			data.put(0, 0, dat);
		}
	}
		
	/// Gets a window at requested position into data
	public void get(int x, int y, Data data, int dir)
	{
		// A 2D target needs dir 3. For a 1D target, dir picks row or column. Anything else throws.
		this.dir = dir;
		if (data.getDimension() == 2 && dir == XY)
		{
			double dat[][] = new double[data.getXSize()][data.getYSize()];
			get(x, y, dat);
			data.put(0, 0, dat);
		}
		else if (data.getDimension() == 1)
		{
			double dat[] = new double[data.getXSize()];
			get(x, y, dat);
			data.put(0, dat);
		}
		else throw new IndexOutOfBoundsException("Bad dimension");
	}
		
	/// Gets a window at requested position into data
	public void get(int x, int y, Data data)
	{
		double dat[][] = new double[data.getXSize()][data.getYSize()];
		get(x, y, dat);
		data.put(0, 0, dat);
	}
		
	/// Gets a window at requested position into data
	public void get(int x, Data data)
	{
		double dat[] = new double[data.getXSize()];
		get(x, dat);
		data.put(0, dat);
	}

	/// Puts Data window into Data at requested position
	public void put(int x, int y, int z, Data data)
	{
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		// The source's width, height and depth set the window, which is read from its origin.
		double pixels[][][] = new double[data.getWidth()][data.getHeight()][data.getZSize()];
		data.get(0,0,0,pixels);
		put(x, y, z, pixels);
	}
		
		
	/// Puts Data window into Data at requested position
	public void put(int x, int y, int z, Data data, int dir)
	{
		this.dir = dir;
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (data.getDimension() == 3 && dir == XYZ)
		{
			double pixels[][][] = new double[data.getWidth()][data.getHeight()][data.getZSize()];
			data.get(0,0,0,pixels);
			put(x, y, z, pixels);
		}
		else if (data.getDimension() == 2)
		{
			double pixels[][] = new double[data.getWidth()][data.getHeight()];
			data.get(0,0,pixels);
			put(x, y, z, pixels);
		}
		else if (data.getDimension() == 1)
		{
			double pixels[] = new double[data.getWidth()];
			data.get(0,pixels);
			put(x, y, z, pixels);
		}
	}
		
	/// Puts Data window into Data at requested position
	public void put(int x, int y, Data data)
	{
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (data.getDimension() == 2)
		{
			double pixels[][] = new double[data.getWidth()][data.getHeight()];
			data.get(0,0,pixels);
			put(x, y, pixels);
		}
		else throw new IndexOutOfBoundsException("Bad dimension");
	}
		
	/// Puts Data window into Data at requested position
	public void put(int x, int y, Data data, int dir)
	{
		this.dir = dir;
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (data.getDimension() == 2 && dir == XY)
		{
			double pixels[][] = new double[data.getWidth()][data.getHeight()];
			data.get(0,0,pixels);
			put(x, y, pixels);
		}
		else if (data.getDimension() == 1)
		{
			double pixels[] = new double[data.getWidth()];
			data.get(0,pixels);
			put(x, y, pixels);
		}
		else throw new IndexOutOfBoundsException("Bad dimension");
	}
		
	/// Puts Data window into Data at requested position
	public void put(int x, Data data)
	{
		if (data.isExtended()) throw new IndexOutOfBoundsException("Extended input image");
		if (data.getDimension() == 1)
		{
			double pixels[] = new double[data.getWidth()];
			data.get(0,pixels);
			put(x, pixels);
		}
		else throw new IndexOutOfBoundsException("Bad dimension");
	}
	
	
	/***********************************************************
	 ***********************************************************
	 **** Extend Image Routines
	 ***********************************************************
	 ***********************************************************/
	
	/// changes border size;
	public Data extendBorder(int border)
	{
		return extendBorder(boundaryCondition, border, 0);
	}
		
		
	/// changes border size using the given boundary condition;
	public Data extendBorder(int bcond, int border)
	{
		return extendBorder(bcond, border, 0);
	}

	/// changes border size;
	public Data extendBorder(int bcond, int border, int constant)
	{
		Data extended;
		int nx = this.nx+2*border;
		int ny = this.ny+2*border;
		int nz = this.nz+2*border;
		int oldCondition = this.boundaryCondition;
		if (dimension == 1)
		{
			extended = new FloatDataExtended(nx);
			double pixels[];
			// The boundary condition is switched to bcond so the neighbourhood read below fills
			// the margin with it. It is set back to its earlier value afterwards.
			this.boundaryCondition = bcond;
			extended.setBoundaryCondition(bcond, border);
			// The fill is written with checks disabled; they are turned back on before returning.
			extended.enableFast();
			switch (bcond)
			{
				case MIRROR:
					pixels = new double[nx];
					// A centred neighbourhood as large as the extended data starts exactly at
					// -border. nx=10, border=3 gives centre 4, offset (16-1)/2=7 and start -3;
					// nx=9 gives centre 4, offset 7 and start -3 too.
					getNeighborhood((this.nx-1)/2, pixels);
					extended.put(-border, pixels);
					break;
				case PERIODIC:
					pixels = new double[nx];
					getNeighborhood((this.nx-1)/2, pixels);
					extended.put(-border, pixels);
					break;
				case CONSTANT:
					extended.setConstant(constant);
					pixels = new double[this.nx];
					get(0, pixels);
					// Only the original pixels are copied, at offset 0; the margin is left to
					// setConstant on the extended data.
					extended.put(0, pixels);
					break;
				default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			this.boundaryCondition = oldCondition;
			extended.disableFast();
			return extended;
		}
		else if (dimension == 2)
		{
			extended = new FloatDataExtended(nx, ny);
			double pixels[][];
			this.boundaryCondition = bcond;
			extended.setBoundaryCondition(bcond, border);
			extended.enableFast();
			switch (bcond)
			{
				case MIRROR:
					pixels = new double[nx][ny];
					getNeighborhood((this.nx-1)/2, (this.ny-1)/2, pixels);
					extended.put(-border, -border, pixels);
					break;
				case PERIODIC:
					pixels = new double[nx][ny];
					getNeighborhood((this.nx-1)/2, (this.ny-1)/2, pixels);
					extended.put(-border, -border, pixels);
					break;
				case CONSTANT:
					extended.setConstant(constant);
					pixels = new double[this.nx][this.ny];
					get(0, 0, pixels);
					extended.put(0, 0, pixels);
					break;
				default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			this.boundaryCondition = oldCondition;
			extended.disableFast();
			return extended;
		}
		else if (dimension == 3)
		{
			extended = new FloatDataExtended(nx, ny, nz);
			double pixels[][][];
			this.boundaryCondition = bcond;
			extended.setBoundaryCondition(bcond, border);
			extended.enableFast();
			switch (bcond)
			{
				case MIRROR:
					pixels = new double[nx][ny][nz];
					getNeighborhood((this.nx-1)/2, (this.ny-1)/2, (this.nz-1)/2, pixels);
					extended.put(-border, -border, -border, pixels);
					break;
				case PERIODIC:
					pixels = new double[nx][ny][nz];
					getNeighborhood((this.nx-1)/2, (this.ny-1)/2, (this.nz-1)/2, pixels);
					extended.put(-border, -border, -border, pixels);
					break;
				case CONSTANT:
					extended.setConstant(constant);
					pixels = new double[this.nx][this.ny][this.nz];
					get(0, 0, 0, pixels);
					extended.put(0, 0, 0, pixels);
					break;
				default: throw new ArrayStoreException("Unexpected boundary condition");
			}
			this.boundaryCondition = oldCondition;
			extended.disableFast();
			return extended;
		}
		else throw new ArrayStoreException("Bad dimension");
	}

		
	/// not supported for non-extended data
	public void updateBorder()
	{
		throw new ArrayStoreException("Operation denied");
	}
	
	/// not supported for non-extended data
	public Data removeBorder()
	{
		throw new ArrayStoreException("Operation denied");
	}

	/***********************************************************
	 ***********************************************************
	 **** General routines
	 ***********************************************************
	 ***********************************************************/
		
	/// returns the reference to the pixel array
	public Object[] getReferencePixels()
	{
		// Returns the live slice array, not a copy; writes go straight into the image.
		return stack;
	}

	public ImageProcessor getImageProcessor(int n)
	{
		// ImageStack numbers slices from 1, so n is counted from 0 here.
		return this.istack.getProcessor(n+1);
	}

	public ImageStack getImageStack()
	{
		return this.istack;
	}


	/// returns true if it is an extended image (used in local processing)
	public boolean isExtended()
	{
		return false;
	}
	
	/// 0 for byte, 1 for short, 2 for float, 6 for double
	public int getType()
	{
		return FLOAT;
	}
	
	public int getWidth()
	{
		return nx;
	}
	
	public int getHeight()
	{
		return ny;
	}

	public int getXSize()
	{
		return nx;
	}

	public int getYSize()
	{
		return ny;
	}

	public int getZSize()
	{
		return nz;
	}
	
	public int getTotalSize()
	{
		return size;
	}
	
	public int[] getSize()
	{
		int sz[]=null;
		if (this.dimension == 1)
		{
			sz = new int[1];
			sz[0] = nx;
		}
		else if (this.dimension == 2)
		{
			sz = new int[2];
			sz[0] = nx;
			sz[1] = ny;
		}
		else if (this.dimension == 3)
		{
			sz = new int[3];
			sz[0] = nx;
			sz[1] = ny;
			sz[2] = nz;
		}
		return sz;
	}
	
	public int getDimension()
	{
		return this.dimension;
	}
	
	/// copies the pixels of data into this data
	public void copy(Data data)
	{
		if (data instanceof FloatData)
		{
			if (nx != data.getWidth() || ny != data.getHeight() ||
			nz != data.getZSize())
				throw new IndexOutOfBoundsException("Bad dimensions");
			int n = nx * ny;
			for (int k=0; k<nz; k++)
			{
				// Copies nx*ny values per slice. The source must be a FloatData of identical size,
				// or this throws.
				System.arraycopy((float[])data.getReferencePixels()[k], 0, (float[])stack[k], 0, n);
			}
		}
		else throw new IndexOutOfBoundsException("Input not a ShortData");
	}

	
	
	/// creates a deep copy of this data
	public Data duplicate()
	{
		Data data = new FloatData(nx, ny, nz);
		data.setBoundaryCondition(boundaryCondition, 0);
		int n = nx * ny;
		for (int k=0; k<nz; k++)
		{
			float s[] = (float[])data.getReferencePixels()[k];
			System.arraycopy((float[])stack[k], 0, s, 0, n);
		}
		return data;
	}
	
	
	/// return deep copy of this data with requested type
	public Data duplicate(int type)
	{
		Data data = null;
		int x;
		switch (type)
		{
			case BYTE:
			{
				data = new ByteData(nx, ny, nz);
				data.setBoundaryCondition(boundaryCondition, 0);
				for (int z=0, n = nx * ny; z<nz; z++)
				{
					byte s[] = (byte[])data.getReferencePixels()[z];
					float t[] = (float[])stack[z];
					// The cast keeps the low 8 bits after rounding: 255.4 becomes -1 as a Java
					// byte and 300 becomes 44.
					for (x=0; x<n; x++) s[x] = (byte)round(t[x]);
				}
				break;
			}
			case SHORT:
			{
				data = new ShortData(nx, ny, nz);
				data.setBoundaryCondition(boundaryCondition, 0);
				for (int z=0, n = nx * ny; z<nz; z++)
				{
					short ss[] = (short[])data.getReferencePixels()[z];
					float t[] = (float[])stack[z];
					// The cast keeps the low 16 bits: 40000 becomes -25536.
					for (x=0; x<n; x++) ss[x] = (short)round(t[x]);
				}
				break;
			}
			case FLOAT:
			{
				data = new FloatData(nx, ny, nz);
				data.setBoundaryCondition(boundaryCondition, 0);
				int n = nx * ny;
				for (int k=0; k<nz; k++)
				{
					float s2[] = (float[])data.getReferencePixels()[k];
					System.arraycopy((float[])stack[k], 0, s2, 0, n);
				}
				break;
			}
			case DOUBLE:
			{
				data = new DoubleData(nx, ny, nz);
				data.setBoundaryCondition(boundaryCondition, 0);
				for (int z=0, n = nx * ny; z<nz; z++)
				{
					double d[] = (double[])data.getReferencePixels()[z];
					float t[] = (float[])stack[z];
					for (x=0; x<n; x++) d[x] = t[x];
				}
				break;
			}
		}
		// An unknown type code returns null.
		return data;
	}
	
	
	
	
	/// sets the pixel array of this data;
	/// pixel array has to be the same type and size;
	public void setPixels(Object arr)
	{
		int snx, sny, snz;
		if (arr instanceof float[])
		{
			// Each array rank must match the dimension and every size; elements are indexed
			// [x][y][z].
			snx = ((float[])arr).length;
			sny = 1;
			snz = 1;
			if (this.dimension != 1 || this.nx != snx)
				throw new IndexOutOfBoundsException("Invalid nx = "+snx+" size");
			for (int x=0; x<this.nx; x++)
				((float[])stack[0])[x] = ((float[])arr)[x];
		}
		else if (arr instanceof float[][])
		{
			snx = ((float[][])arr).length;
			sny = ((float[][])arr)[0].length;
			snz = 1;
			
			if (this.dimension != 2 || this.nx != snx || this.ny != sny)
				throw new IllegalArgumentException("");
				
			for (int y=0, k=0; y<sny; y++)
			{
				for (int x=0; x<snx; x++)
				{
					((float[])stack[0])[x + this.nx*y] = ((float[][])arr)[x][y];
				}
			}
		}
		else if (arr instanceof float[][][])
		{
			snx = ((float[][][])arr).length;
			sny = ((float[][][])arr)[0].length;
			snz = ((float[][][])arr)[0][0].length;
			
			if (this.dimension != 3 || this.nx != snx || this.ny != sny || this.nz != snz)
				throw new IllegalArgumentException("");
			
			int zl = snz;
			for (int z=0; z<zl; z++)
			{
				for (int y=0; y<sny; y++)
				{
					for (int x=0; x<snx; x++)
						((float[])stack[z])[x + this.nx*y] = ((float[][][])arr)[x][y][z];
				}
			}
		}
		else throw new ArrayStoreException("Unexpected object");
	}

	
	/// gets the pixel array of this data;
	/// pixel array has to be the same type;
	public void getPixels(Object arr)
	{
		int snx, sny, snz;
		if (arr instanceof float[])
		{
			snx = ((float[])arr).length;
			sny = 1;
			snz = 1;
			if (this.dimension != 1 || this.nx != snx)
				throw new IllegalArgumentException("");
			
			for (int x=0; x<this.nx; x++)
				((float[])arr)[x] = ((float[])stack[0])[x];
		}
		else if (arr instanceof float[][])
		{
			snx = ((float[][])arr).length;
			sny = ((float[][])arr)[0].length;
			snz = 1;
			if (this.dimension != 2 || this.nx != snx || this.ny != sny)
				throw new IllegalArgumentException("");
			
			
			for (int y=0, k=0; y<sny; y++)
				for (int x=0; x<snx; x++)
					((float[][])arr)[x][y] = ((float[])stack[0])[x + this.nx*y];
		}
		else if (arr instanceof float[][][])
		{
			snx = ((float[][][])arr).length;
			sny = ((float[][][])arr)[0].length;
			snz = ((float[][][])arr)[0][0].length;
			
			if (this.dimension != 3 || this.nx != snx || this.ny != sny || this.nz != snz)
				throw new IllegalArgumentException("");
			
			for (int z=0; z<snz; z++)
				for (int y=0; y<sny; y++)
					for (int x=0; x<snx; x++)
						((float[][][])arr)[x][y][z] = ((float[])stack[z])[x + this.nx*y];
		}
	}



	/***********************************************************
	 ***********************************************************
	 **** Extension routines
	 ***********************************************************
	 ***********************************************************/
	
	/// Sets boundary condition of image
	public void setBoundaryCondition(int bcond, int size)
	{
		this.boundaryCondition = bcond;
   	}

	/// has no effect for this data type
	public void setBoundaryCondition(int bcond)
	{
   	}
	
	/// sets all pixels to the constant c
   	public void setConstant(double c)
   	{
   		// Every slice, row and column is set; the value is stored as float.
   		for (int z=0; z<this.nz; z++)
		   	for (int y=0; y<this.ny; y++)
		   		for (int x=0; x<this.nx; x++)
		   			((float[])stack[z])[x + this.nx*y] = ((float)c);
   	}
   	
   	
	 /// scales pixel values linearly to the range 0..255
	 public void normalizeContrast()
	 {
	 int x,y,z;
	 double min,max,scale;
	 double lowerBound = 0;
	 double upperBound = 255;
	 min = Statistic.getMinimum(this);
	 max = Statistic.getMaximum(this);
	 
	 if ((min-max) == 0.0)
	 {
	 	min = min-(upperBound-lowerBound)/2.0;
	 	scale = 1.0;
	}
	else
	{
	 	// Maps min to 0 and max to 255: min 10 and max 60 give scale 5.1, so 35 becomes 127.5.
	 	scale = (upperBound-lowerBound)/(max-min);
	}
	for ( y = 0; y < ny; y++)
	 for ( x = 0; x < nx; x++)
	 {
	 	int k = x + nx*y;
	 	for (z = 0; z < nz; z++)
	 	{
	 	((float[])stack[z])[k] = (float)(scale*(((float[])stack[z])[k]-
	 	min)+lowerBound);
	 	}
	 }
	}
	
	public void setDirection(int direction)
	{
		// Affects every later call that switches on dir.
		this.dir = direction;
	}
	
	public int getDirection()
	{
		return this.dir;
	}



	public ImagePlus show(String title)
	{
		ImageProcessor ip = istack.getProcessor(1);
		// The display range is reset to the data first; a single slice is shown from its
		// processor, several as a stack.
		ip.resetMinAndMax();
		ImagePlus myimage = null;
		if (istack.getSize() == 1) myimage = new ImagePlus(title, ip);
		else myimage = new ImagePlus(title, this.istack);
		myimage.show();
		return myimage;
	}
	
	/// Shows the image and moves its window to point w
	public ImagePlus show(String title, Point w)
	{
		ImageProcessor ip = istack.getProcessor(1);
		ip.resetMinAndMax();
		ImagePlus myimage = null;
		if (istack.getSize() == 1) myimage = new ImagePlus(title, ip);
		else myimage = new ImagePlus(title, this.istack);
		ij.gui.ImageWindow.setNextLocation(w);
		myimage.show();
		Component ca = (Component)myimage.getWindow();
		ca.setLocation(w.x, w.y);
		return myimage;
	}
	
	public void updateDisplay(ImagePlus imp)
	{
		imp.updateAndDraw();
	}


	/***********************************************************
	 ***********************************************************
	 **** Fast processing routines
	 ***********************************************************
	 ***********************************************************/
	
	/// disable fast processing (bounds are checked)
	public void disableFast()
	{
		this.fast = false;
	}
	
	/// enable fast processing (bounds are not checked)
	public void enableFast()
	{
		this.fast = true;
	}





	/// calculates floor of a double and return it as integer
	private static int floor(double v)
	{
		// Casting truncates toward zero, so negatives need a correction. v=-1.5 gives i=-2 and
		// (int)0.5=0, result -2. v=-2.0 gives i=-3 and (int)1.0=1, result -2.
		if (v>=0) return (int)v;
		int i=(int)v -1;
		return ((int)(v-i))+i;
	}

	/// calculates ceil of a double and return it as integer
	private static int ceil(double v)
	{
		// ceil(1.2) = -floor(-1.2) = 2.
		return -floor(-v);
	}

	/// calculates round of a double and return it as integer
	private static int round(double v)
	{
		// Halves round up: 2.5 gives 3 and -2.5 gives -2.
		return floor(v+0.5);
	}


	/// adds a number to a FloatData image;
	public void add(double v)
	{
		float f = (float)v;
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] += f;
	}

	/// subtracts a number from a FloatData image;
	public void subtract(double v)
	{
		float f = (float)v;
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] -= f;
	}

	/// multiplies  a FloatData image with a number;
	public void multiply(double v)
	{
		float f = (float)v;
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] *= f;
	}

	/// divides  a FloatData image by a number;
	public void divide(double v)
	{
		// Float division: dividing by 0 gives Infinity, or NaN for a 0 pixel.
		float f = (float)v;
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] /= f;
	}


	/// takes the power of the pixel values
	public void pow(double v)
	{
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] = (float)Math.pow(((float[])stack[z])[x], v);
	}

	/// takes the square root of pixel values rounded to an integer
	public void sqrt()
	{
		// Results are rounded to whole numbers: 2 becomes 1.0. A negative pixel gives NaN from
		// Math.sqrt, which round turns into -1.
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] = round(Math.sqrt(((float[])stack[z])[x]));
	}

	/// takes absolute value of pixel values rounded to an integer
	public void abs()
	{
		int n = nx*ny;
		for (int z=0; z<nz; z++)
			for (int x=0; x<n; x++)
			((float[])stack[z])[x] = round(Math.abs(((float[])stack[z])[x]));
	}

	/// adds two FloatData images
	public void add(Data data)
	{
		int t = data.getType();
		int d = data.getDimension();
		// Operands that are extended, not float (type 2) or of another dimension are ignored
		// without error; a size mismatch throws.
		if ((data.isExtended()) || (t != FLOAT)  || (d != this.dimension))
		{
			return;
		}
		else
		{
			if (data.getWidth() != nx) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getHeight() != ny) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");

			Object r[] = data.getReferencePixels();
			int n = nx*ny;
			for (int z=0; z<nz; z++)
			{
				for (int x=0; x<n; x++)
				{
					((float[])stack[z])[x] += ((float[])r[z])[x];
				}
			}
		}
	}

	/// subtracts two FloatData images
	public void subtract(Data data)
	{
		int t = data.getType();
		int d = data.getDimension();
		if ((data.isExtended()) || (t != FLOAT)  || (d != this.dimension))
		{
			return;
		}
		else
		{
			if (data.getWidth() != nx) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getHeight() != ny) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");

			Object r[] = data.getReferencePixels();
			int n = nx*ny;
			for (int z=0; z<nz; z++)
			{
				for (int x=0; x<n; x++)
				{
					((float[])stack[z])[x] -= ((float[])r[z])[x];
				}
			}
		}
	}

	/// multiplies  a FloatData image with an other one
	public void multiply(Data data)
	{
		int t = data.getType();
		int d = data.getDimension();
		if ((data.isExtended()) || (t != FLOAT)  || (d != this.dimension))
		{
			return;
		}
		else
		{
			if (data.getWidth() != nx) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getHeight() != ny) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");

			Object r[] = data.getReferencePixels();
			int n = nx*ny;
			for (int z=0; z<nz; z++)
			{
				for (int x=0; x<n; x++)
				{
					((float[])stack[z])[x] *= ((float[])r[z])[x];
				}
			}
		}
	}

	/// divides  a FloatData image by an other one
	public void divide(Data data)
	{
		int t = data.getType();
		int d = data.getDimension();
		if ((data.isExtended()) || (t != FLOAT)  || (d != this.dimension))
		{
			return;
		}
		else
		{
			if (data.getWidth() != nx) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getHeight() != ny) throw new ArrayStoreException("Unexpected operand image size");
			if (data.getZSize() != nz) throw new ArrayStoreException("Unexpected operand image size");

			Object r[] = data.getReferencePixels();
			int n = nx*ny;
			for (int z=0; z<nz; z++)
			{
				for (int x=0; x<n; x++)
				{
					((float[])stack[z])[x] /= ((float[])r[z])[x];
				}
			}
		}
	}

	

  	/// Throws an ArrayStoreException describing which coordinate is out of bounds
  	public void MessageOutofBounds(int x, int y, int z,
  		int nx, int ny, int nz)
  		{
  			// Checks z, then y, then x, and throws on the first coordinate out of range. If all
  			// are inside it returns normally, and callers then return with the output left
  			// unfilled.
  			if (z<0) throw new ArrayStoreException("z = "+z+" out of bounds z<0");
  			if (z>=nz) throw new ArrayStoreException("z = "+z+" out of bounds z >= nz");
  			if (y<0) throw new ArrayStoreException("y = "+y+" out of bounds y<0");
  			if (y>=ny) throw new ArrayStoreException("y = "+y+" out of bounds y >= ny");
  			if (x<0) throw new ArrayStoreException("x = "+x+" out of bounds x<0");
  			if (x>=nx) throw new ArrayStoreException("x = "+x+" out of bounds x >= nx");
  		}



   	
   	
}
