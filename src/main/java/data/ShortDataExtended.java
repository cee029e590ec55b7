package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;

//=========================================================
//class ShortDataExtended extends class Data
//contains an 1D, 2D or 3D image pixels data, the value of
//the pixels are of the type SHORT
//dimensions image (ny <= 1 and nz <= 1), (nz <= 1) or 
//(nz > 1) are possible 
//The image data can be accessed with or without the border.
//It is possible to visualize the image in an ImagePlus.
//Basic arithmetic operations can be applied to the image or
// with another image of the same size
class ShortDataExtended extends Data {

	/**
	 * NOTDEFINED, CONNECTIVITY_4 and CONNECTIVITY_8 are not read anywhere in this class.
	 */
	public static final int NOTDEFINED = -1;
	public static final int CONNECTIVITY_4 = 0;
	public static final int CONNECTIVITY_8 = 1;

	/**	Size image*/
	private int nx = 0; 
	private int ny = 0; 
	private int nz = 0;
	private int size = 0;
    
	/** Boundary condition requested*/
	private int type;
	/**
	 * boundaryCondition is passed to the helper in updateBorder. It is copied into duplicates but
	 * never interpreted here.
	 */
	private int boundaryCondition;
	private int boundaryConstant;

	/** Size of the border */
	private int border;

	/** Dimension */
	private int dimension;

	/** Access direction */
	private int dir;

	/** Pixel data */
	private ImageStack istack = null;
	/**
	 * stack holds the raw slice arrays of istack. Slice z is a short[] of nx*ny values with pixel
	 * (x, y) at index x + nx*y.
	 */
	private Object [] stack = null;
	/**
	 * When fast is true the accessors skip every bounds probe. An out-of-range coordinate then
	 * surfaces as a raw ArrayIndexOutOfBoundsException, or in some paths silently reads from or
	 * writes into the adjacent row.
	 */
	private boolean fast = false;

	//------------------------------------------------------------------
	// constructor with dimensions
	// PARAMETERS:
	//	 int nx					x size
	//------------------------------------------------------------------
	public ShortDataExtended(int nx)
	{
		super();
		// A size of zero or less is rejected before any ImageStack is allocated.
		if((nx < 1))
		{
			throw new IndexOutOfBoundsException("The size of the image is incorrect");
		}

		this.dimension = 1;
		this.nx = nx;		
		this.ny = 1;
		this.nz = 1;
		this.size = nx;
		this.border = 0;
		this.boundaryCondition = MIRROR;

		// The ImageStack is built with ny = 1 because the field is set to 1 just above.
		this.istack = new ImageStack(nx, ny);
		ShortProcessor aux = new ShortProcessor(nx, ny);
		
		istack.addSlice("", aux);
		// stack must be taken after the slices are added, because getImageArray reflects the
		// slices present at that moment.
		stack = istack.getImageArray();

	}
	
	//------------------------------------------------------------------
	// constructor with dimensions
	// PARAMETERS:
	//	 int nx					x size
	//	 int ny					y size
	//------------------------------------------------------------------
	public ShortDataExtended(int nx, int ny)
	{
		super();
		if((nx < 1 || ny < 1))
		{
			throw new IndexOutOfBoundsException("The size of the image is incorrect");
		}

		if(ny == 1)
			this.dimension = 1;
		else
			this.dimension = 2;
		this.nx = nx;
		this.ny = ny;
		this.nz = 1;
		this.size = nx*ny;
		this.border = 0;
		this.boundaryCondition = MIRROR;

		this.istack = new ImageStack(nx, ny);
		ShortProcessor aux = new ShortProcessor(nx, ny);
		istack.addSlice("", aux);
		stack = istack.getImageArray();
	}
	
	//------------------------------------------------------------------
	// constructor with dimensions
	// PARAMETERS:
	//	 int nx					x size
	//	 int ny					y size
	//	 int nz					z size
	//------------------------------------------------------------------
	public ShortDataExtended(int nx, int ny, int nz)
	{
		super();
		if((nx < 1 || ny < 1 || nz < 1))
		{
			throw new IndexOutOfBoundsException("The size of the image is incorrect");
		}

		// A stack with ny = 1 but nz > 1 counts as 3D, not 1D.
		if(ny == 1 && nz == 1)
			this.dimension = 1;
		else
			if(nz== 1)
				this.dimension = 2;
			else
				this.dimension = 3;
		this.nx = nx;
		this.ny = ny;
		this.nz = nz;
		this.size = nx*ny*nz;
		this.border = 0;
		this.boundaryCondition = MIRROR;

		this.istack = new ImageStack(nx, ny);
		for(int z = 0; z < nz; z++)
		{
			ShortProcessor aux = new ShortProcessor(nx, ny);				
			istack.addSlice("", aux);
		}
		stack = istack.getImageArray();
	}
	
	//------------------------------------------------------------------
	// constructor with ImageProcessor
	// PARAMETERS:
	//	 ImageProcessor ip		aux image
	//------------------------------------------------------------------
	public ShortDataExtended(ImageProcessor ip)
	{
		super();
		if(ny == 1)
			this.dimension = 1;
		else
			this.dimension = 2;
		this.nx = ip.getWidth();	
		// The dimension chosen above read ny while it was still its default 0, so it is recomputed
		// below once ny holds the processor height.
		this.ny = ip.getHeight();	
		this.nz = 1;
		this.size = nx*ny*nz;
		this.border = 0;
		
		// Height 1 means a 1D image; any other height is treated as 2D. nz is always 1 here.
		if(ny == 1)
			this.dimension = 1;
		else
			this.dimension = 2;

		this.boundaryCondition = MIRROR;

		this.istack = new ImageStack(nx, ny);
		
		// The processor passed in becomes the only slice, so this object and the caller share its
		// pixel array. A processor that is not a ShortProcessor fails later at the short[] casts.
		istack.addSlice("", ip);
		stack = istack.getImageArray();
	}
	
	//------------------------------------------------------------------
	// public ShortDataExtended(ImagePlus im)
	// constructor with ImagePlus
	// PARAMETERS:
	//	 ImagePlus image		aux image
	//------------------------------------------------------------------
	public ShortDataExtended(ImagePlus im)
	{
		super();

		// For single-slice images only the current processor is wrapped. For stacks the ImagePlus
		// stack itself is shared, so writes here show up in the ImagePlus.
		ImageProcessor ip = im.getProcessor();	
		this.nx = im.getWidth();	
		this.ny = im.getHeight();	
		this.nz = im.getStackSize();
		this.size = nx*ny*nz;
		if((ny == 1 && nz == 1))
		{
			this.dimension = 1;
			
			this.istack = new ImageStack(nx, ny);

			istack.addSlice("", ip);
			stack = istack.getImageArray();
		}
		else
			if(nz == 1)
			{
				this.dimension = 2;
			
				this.istack = new ImageStack(nx, ny);

				istack.addSlice("", ip);
				stack = istack.getImageArray();
			}
			else
			{
				this.dimension = 3;
				// The stack is taken by reference, not copied.
				this.istack = im.getStack();
				stack = istack.getImageArray();
			}
              
		this.border = 0;
		this.boundaryCondition = MIRROR;
	}
	
	//------------------------------------------------------------------
	// public ShortDataExtended(ImagePlus im, int option)
	// constructor with ImagePlus, not supported (always throws)
	// PARAMETERS:
	//	 ImagePlus image		aux image plus
	 //------------------------------------------------------------------
	public ShortDataExtended(ImagePlus im, int option)
	{
		super();
		throw new IndexOutOfBoundsException("operation denied");
	}
     
	//------------------------------------------------------------------
	// public ShortDataExtended(ImageStack is)
	// constructor with ImageStack
	// PARAMETERS:
	//	ImageStack is			input image stack
	//------------------------------------------------------------------
	public ShortDataExtended(ImageStack is)
	{               
		super();

		// The stack is shared with the caller. Its slices must be short[] for the accessors to
		// work.
		this.istack = is;
		// This value is overwritten just below once nz is known.
		this.dimension = 3;
		this.nx = is.getWidth();
		this.ny = is.getHeight();
		this.nz = is.getSize();
		this.size = nx*ny*nz;
		if((ny == 1 && nz == 1))
			this.dimension = 1;
		else
		{
			if(nz == 1)
				this.dimension = 2;
			else
				this.dimension = 3;
		}

		this.border = 0;
		this.boundaryCondition = MIRROR;
		stack = is.getImageArray();
	}
    
	//------------------------------------------------------------------
	// public ShortDataExtended(Image im)
	// constructor with Image
	// PARAMETERS:
	//	Image im				input image
	//------------------------------------------------------------------
	public ShortDataExtended(Image im)
	{               
		// No fields are set, so nx, ny and nz stay 0 and stack stays null. Pixel access on an
		// object built this way fails.
		super();
	}

   
	//------------------------------------------------------------------
	// public void copy(Data aux)
	// copy the input image into the current image
	// PARAMETERS:
	//	Data aux				input image
	//------------------------------------------------------------------
	public void copy(Data aux)
	{
		if(aux instanceof ShortDataExtended)
		{
			// Only the sizes are compared, not the border or the dimension. Any ShortDataExtended
			// of equal nx, ny and nz is accepted.
			if(nx != aux.getWidth() || ny != aux.getHeight() || nz != aux.getZSize())
			{
				throw new IndexOutOfBoundsException("Bad dimensions");
			}
			short[] ptrstack = null, ptrsaux = null;
			// The copy includes the border region, since nx*ny covers the whole stored slice.
			int slice = nx*ny;
			for(int z = 0; z < nz; z++)
			{
				ptrstack = (short[]) stack[z];
				ptrsaux = (short[]) aux.getReferencePixels()[z];

				System.arraycopy(ptrsaux, 0, ptrstack, 0, slice);
			}
		}
		else
			throw new IndexOutOfBoundsException("Input not a ShortDataExtended");
	}
	
	//------------------------------------------------------------------
	// public Data duplicate()
	// return an identical copy of the current image
	//------------------------------------------------------------------
	public Data duplicate()
	{
		Data result;

		result = new ShortDataExtended(this.nx, this.ny, this.nz); 
		// The border is reset to 0 in the copy while the boundary condition is kept. The copy's
		// coordinates are therefore not shifted even when this image has a border.
		result.setBoundaryCondition(boundaryCondition, 0);

		short[] ptrdst = null, ptrsrc = null;
		int slice = nx*ny;
		for(int z = 0; z < nz; z++)
		{
			ptrdst = (short[]) result.getReferencePixels()[z];
			ptrsrc = (short[]) stack[z];
			System.arraycopy(ptrsrc, 0, ptrdst, 0, slice);
		}
		return result;
	}

	//------------------------------------------------------------------
	// public Data duplicate(int type)
	// return an identical copy of the current image of the requested type
	// PARAMETERS:
	//	int  type				type of the result image
	//------------------------------------------------------------------
	public Data duplicate(int type)
	{
		Data result = null;
		short[] ptrsrc;
		byte[] ptrbdst;
		short[] ptrsdst;
		float[] ptrfdst;
		double[] ptrddst;

		int slice;
		int k;

		// The type codes are 0 for byte, 1 for short, 2 for float and 6 for double, matching
		// getType returning 1 here. Any other code returns null.
		switch(type)
		{
		case BYTE:
			result = new ByteDataExtended(this.nx, this.ny, this.nz); 
			result.setBoundaryCondition(boundaryCondition, 0);

			ptrbdst = null;
			ptrsrc = null;
			slice = nx*ny;
			for(int z = 0; z < nz; z++)
			{
				ptrbdst = (byte[]) result.getReferencePixels()[z];
				ptrsrc = (short[]) stack[z];
				for(k = 0; k < slice; k++)
					ptrbdst[k] = (byte) round(ptrsrc[k]&0xFFFF);
			}
			break;

		case SHORT:
			result = new ShortDataExtended(this.nx, this.ny, this.nz); 
			result.setBoundaryCondition(boundaryCondition, 0);

			ptrsdst = null;
			ptrsrc = null;
			slice = nx*ny;
			for(int z = 0; z < nz; z++)
			{
				ptrsdst = (short[]) result.getReferencePixels()[z];
				ptrsrc = (short[]) stack[z];
				System.arraycopy(ptrsrc, 0, ptrsdst, 0, slice);
			}
			break;

		case FLOAT:
			result = new FloatDataExtended(this.nx, this.ny, this.nz); 
			result.setBoundaryCondition(boundaryCondition, 0);

			ptrfdst = null;
			ptrsrc = null;
			slice = nx*ny;
			for(int z = 0; z < nz; z++)
			{
				ptrfdst = (float[]) result.getReferencePixels()[z];
				ptrsrc = (short[]) stack[z];
				for(k = 0; k < slice; k++)
					ptrfdst[k] = ptrsrc[k]&0xFFFF;
			}
			break;

		case DOUBLE:
			result = new DoubleDataExtended(this.nx, this.ny, this.nz); 
			result.setBoundaryCondition(boundaryCondition, 0);

			ptrddst = null;
			ptrsrc = null;
			slice = nx*ny;
			for(int z = 0; z < nz; z++)
			{
				ptrddst = (double[]) result.getReferencePixels()[z];
				ptrsrc = (short[]) stack[z];
				for(k = 0; k < slice; k++)
					ptrddst[k] = ptrsrc[k]&0xFFFF;
			}
			break;
		}
		return result;
	}

		
	//------------------------------------------------------------------
	// public void setPixels(Object image)
	// set the pixels values with the input image 
	// PARAMETERS:
	//	Object image			source image
	//------------------------------------------------------------------
	public void setPixels(Object image)
	{
		int x, y, z;

		// Each branch checks that the array rank equals dimension and that its lengths match nx,
		// ny and nz, which include any border. An array of another type is ignored with no error.
		if(image instanceof short[])
		{
			//check the dimension
			if((dimension == 1) && (nx == ((short[]) image).length))
			{
                                for(x = 0; x < nx; x++)
                                {
                                        (( short[]) stack[0])[x] = ((short[]) image)[x];
                                }
			}
			else
				throw new IllegalArgumentException("");
		}
		else
			if(image instanceof short[][])
			{
				int xdimension = ((short[][]) image).length;
				// Only the first column length is read. Ragged inner arrays are not checked here.
				int ydimension = ((short[][]) image)[0].length;

				if((dimension == 2) && (nx == xdimension) && (ny == ydimension))
				{
          for(y = 0; y < ydimension ; y ++)
          {
            for(x = 0; x < xdimension; x++)
            {
              (( short[]) stack[0])[x + nx*y] = ((short[][]) image)[x][y];
            }
          }
				}
       	else
          throw new IllegalArgumentException("");
      }
			else
				if(image instanceof short[][][])
				{
					int xdimension = ((short[][][]) image).length;
					int ydimension = ((short[][][]) image)[0].length;
					int zdimension = ((short[][][]) image)[0][0].length;

					if((dimension == 3) && (nx == xdimension) && (ny == ydimension) && (nz == zdimension))
					{
                                                for(z = 0; z < zdimension; z++)
                                                {
                                                        for(y = 0; y < ydimension; y++)
                                                        {
                                                                for(x = 0; x < xdimension; x++)
                                                                {
                                                                        (( short[]) stack[z])[x + nx*y] = ((short[][][]) image)[x][y][z];
                                                                }
                                                        }
                                                }
					}
          	else
						throw new IllegalArgumentException("");
				}
	}

	//------------------------------------------------------------------
	// public void getPixels(Object image)
	// get the pixel values and copy it in the input image 
	// PARAMETERS:
	//	Object image			destination image
	//------------------------------------------------------------------
  public void getPixels(Object image)
	{
		  int x, y, z;

      // This mirrors setPixels: same rank and size rules, [x][y][z] indexing, and other array
      // types are ignored without error.
      if(image instanceof short[])
      {
				//check the dimension
        if((dimension == 1) && (nx == ((short[]) image).length))
        {
          for(x = 0; x < nx; x++)
          {
            ((short[]) image)[x] = (( short[]) stack[0])[x];
          }
        }
        else
         throw new IllegalArgumentException("");
      }
      else
         if(image instanceof short[][])
         {
						int xdimension = ((short[][]) image).length;
						int ydimension = ((short[][]) image)[0].length;

            if((dimension == 2) && (nx == xdimension) && (ny == ydimension))
            {
              int position = 0;
              for(y = 0; y < ydimension; y++ )
              {
                for(x = 0; x < xdimension; x++)
                {
                  ((short[][]) image)[x][y] = (( short[]) stack[0])[x + nx*y];;
                }
              }
            }
            else
              throw new IllegalArgumentException("");
         }
         else
            if(image instanceof short[][][])
            {
							int xdimension = ((short[][][]) image).length;
							int ydimension = ((short[][][]) image)[0].length;
							int zdimension = ((short[][][]) image)[0][0].length;

                                                        if((dimension == 3) && (nx == xdimension) && (ny == ydimension) && (nz == zdimension))
                                                        {
                                                                for(z = 0; z < zdimension; z++)
                                                                {
                                                                        for(y = 0; y < ydimension; y++)
                                                                        {
                                                                                for(x = 0; x < xdimension; x++)
                                                                                {
                                                                                        ((short[][][]) image)[x][y][z] = (( short[]) stack[z])[x + nx*y];
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                        else
                                                         throw new IllegalArgumentException("");
            }              
   }

	//------------------------------------------------------------------
	// public double getInterpolatedPixel(double x)
	// returns an interpolated pixel with point (x, 0, 0)	
	// PARAMETERS:
	//	double x				x coordinate
	//------------------------------------------------------------------
	public double getInterpolatedPixel(double x)
	{
		return getInterpolatedPixel(x, 0, 0);
	}

	//------------------------------------------------------------------
	// public double getInterpolatedPixel(double x, double y)
	// returns an interpolated pixel with point (x, y, 0)	
	// PARAMETERS:
	//	double x				x coordinate
	//	double y				y coordinate
	//------------------------------------------------------------------
	public double getInterpolatedPixel(double x, double y)
	{
		return getInterpolatedPixel(x, y, 0);
	}
	//------------------------------------------------------------------
	// public double getInterpolatedPixel(double x, double y, double z)
	// returns an interpolated pixel with point (x, y, z)	
	// PARAMETERS:
	//	double x				x coordinate
	//	double y				y coordinate
	//	double z				z coordinate
	//------------------------------------------------------------------
	public double getInterpolatedPixel(double x, double y, double z)
	{ 
		double pixel = 0;
		// For any dimension other than 1, 2 or 3 no case matches and the result stays 0.
		switch(dimension)
		{
		case 1:
			double buffer1D[] = new double[2];
			// getNeighborhood with a length-2 buffer uses mi = (2-1)/2 = 0, so buffer1D[0] is x0
			// and buffer1D[1] is x0+1. The interpolation weights rely on this alignment.
			int x0 = floor(x);
			double dx = (x - x0);
			getNeighborhood(x0, buffer1D);
			// This is linear interpolation between the two neighbours. With dx = 0.25 and samples
			// a, b the result is 0.25*b + 0.75*a, since -(dx-1) = 1 - dx.
			pixel =	dx*buffer1D[1] - (dx-1)*buffer1D[0];
			break;
		case 2:
			double buffer2D[][] = new double[2][2];
			x0 = floor(x);
			int y0 = floor(y);
			dx = x - x0;
			double dy = y - y0;
			getNeighborhood(x0, y0, buffer2D);
			// This is bilinear interpolation. Each index of buffer2D is 0 for the floor sample and
			// 1 for the next sample; the weights are dx or 1-dx, and dy or 1-dy.
			pixel =	dx*(dy*buffer2D[1][1] - (dy-1)*buffer2D[1][0]) -
			(dx-1)*(dy*buffer2D[0][1] - (dy-1)*buffer2D[0][0]);
			break;
		case 3:
			double buffer3D[][][] = new double[2][2][2];
			x0 = floor(x);
			y0 = floor(y);
			int z0 = floor(z);
			dx = x - x0;
			dy = y - y0;
			double dz = z - z0;
			getNeighborhood(x0, y0, z0, buffer3D);
			// This is trilinear interpolation. The outer weights dz and 1-dz mix the z0+1 plane
			// (last index 1) with the z0 plane (last index 0).
			pixel =	dz*(dx*(dy*buffer3D[1][1][1] - (dy-1)*buffer3D[1][0][1]) -
					(dx-1)*(dy*buffer3D[0][1][1] - (dy-1)*buffer3D[0][0][1])
					) - 
					(dz-1)*(dx*(dy*buffer3D[1][1][0] - (dy-1)*buffer3D[1][0][0]) -
							(dx-1)*(dy*buffer3D[0][1][0] - (dy-1)*buffer3D[0][0][0])
							)
							;
			break;
		}
		return pixel;
	}

	//------------------------------------------------------------------
	// public get(Object)
	// returns the images as a double array
	//------------------------------------------------------------------
	public void get(Object buffer_)
	{
		get(new Coordinate(0, 0, 0), buffer_);
	}
	//------------------------------------------------------------------
	// public put(Object)
	// copy to the images all values of a double buffer
	//------------------------------------------------------------------
	public void put(Object buffer_)
	{
		put(new Coordinate(0,0,0), buffer_);
	}

	//------------------------------------------------------------------
	// public double get(Coordinate)
	// returns a pixel value by coordinates
	//------------------------------------------------------------------
	public double get(Coordinate coord)
	{
		double pixel = 0;
		coord = coord.add(new Coordinate(border, dimension > 1 ? border : 0, dimension > 2 ? border : 0));
		if(fast)
			return (((short[]) stack[coord.z])[coord.x + nx*coord.y]&0xFFFF);
		else
			try
			{
				// The &0xFFFF reads pixels as unsigned 0..65535.
				pixel = (((short[]) stack[coord.z])[coord.x + nx*coord.y]&0xFFFF);
			}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// The cases fall through on purpose so that a 3D image checks z, then y, then x. An
			// index that overflows only the flat row, such as x >= nx with a valid flat index,
			// reads a neighbouring row without any exception.
			switch(dimension)
			{
			case 3:
				if(coord.z < 0)
					throw new ArrayStoreException("z = "+coord.z+" out of bounds z<0");
                if(coord.z >= nz)
                	throw new ArrayStoreException("z = "+coord.z+" out of bounds z >= nz");
			case 2:
				if(coord.y < 0)
					throw new ArrayStoreException("y = "+coord.y+" out of bounds y<0");
                if(coord.y >= ny)
                	throw new ArrayStoreException("y = "+coord.y+" out of bounds y >= ny");
			case 1:
				if(coord.x < 0)
					throw new ArrayStoreException("x = "+coord.x+" out of bounds x<0");
                if(coord.x >= nx)
                	throw new ArrayStoreException("x = "+coord.x+" out of bounds x >= nx");
			}
		}

		return pixel; 
	}

	//------------------------------------------------------------------
	// public void put(Coordinate , double)
	// set a pixel value by coordinates
	//------------------------------------------------------------------
	public void put(Coordinate coord, double value)
	{
		coord = coord.add(new Coordinate(border, dimension > 1 ? border : 0, dimension > 2 ? border : 0));
		if(fast)
			((short[]) stack[coord.z])[coord.x + nx*coord.y] = (short) round(value);
		else
			try
			{
				((short[]) stack[coord.z])[coord.x + nx*coord.y] = (short) round(value);
			}
		catch(ArrayIndexOutOfBoundsException e)
		{
			switch(dimension)
			{
			case 3:
				if(coord.z < 0)
					throw new ArrayStoreException("z = "+coord.z+" out of bounds z<0");
                if(coord.z >= nz)
                	throw new ArrayStoreException("z = "+coord.z+" out of bounds z >= nz");
			case 2:
				if(coord.y < 0)
					throw new ArrayStoreException("y = "+coord.y+" out of bounds y<0");
                if(coord.y >= ny)
                	throw new ArrayStoreException("y = "+coord.y+" out of bounds y >= ny");
			case 1:
				if(coord.x < 0)
					throw new ArrayStoreException("x = "+coord.x+" out of bounds x<0");
                if(coord.x >= nx)
                	throw new ArrayStoreException("x = "+coord.x+" out of bounds x >= nx");
			}
		}
	}
	
	//------------------------------------------------------------------
	// public void get(Coordinate, Object)
	// returns a buffer of pixels from coordinates
	//------------------------------------------------------------------
	public void get(Coordinate coord, Object buffer_)
	{
		// Cases fall through by design. A 2D image given an unmatched buffer tries the 3D and then
		// the 1D overloads. An unknown buffer type does nothing.
		switch(dimension)
		{
		case 2:
			if(buffer_ instanceof double[][])
			{
				get(coord.x, coord.y, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				get(coord.x, coord.y, coord.z, (double[][][])buffer_);
				return;
			}
			if(buffer_ instanceof double[])
			{
				get(coord.x, coord.y, (double[])buffer_);
				return;
			}
		case 3:
			if(buffer_ instanceof double[][])
			{
				get(coord.x, coord.y, coord.z, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				get(coord.x, coord.y, coord.z, (double[][][])buffer_);
				return;
			}
			if(buffer_ instanceof double[])
			{
				get(coord.x, coord.y, coord.z, (double[])buffer_);
				return;
			}
		case 1:
			if(buffer_ instanceof double[])
			{
				get(coord.x, (double[])buffer_);
				return;
			}
			if(buffer_ instanceof double[][])
			{
				get(coord.x, 0, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				get(coord.x, 0, 0, (double[][][])buffer_);
				return;
			}
		}
	}

//------------------------------------------------------------------
	// public void put(Coordinate, Object)
	// Write a buffer of pixels in the coordinate point
	//------------------------------------------------------------------
	public void put(Coordinate coord, Object buffer_)
	{
		// This mirrors the get dispatch, including the fall-through. Unknown buffer types are
		// silently ignored.
		switch(dimension)
		{
		case 2:
			if(buffer_ instanceof double[][])
			{
				put(coord.x, coord.y, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				put(coord.x, coord.y, coord.z, (double[][][])buffer_);
				return;
			}
			if(buffer_ instanceof double[])
			{
				put(coord.x, coord.y, (double[])buffer_);
				return;
			}
		case 3:
			if(buffer_ instanceof double[][])
			{
				put(coord.x, coord.y, coord.z, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				put(coord.x, coord.y, coord.z, (double[][][])buffer_);
				return;
			}
			if(buffer_ instanceof double[])
			{
				put(coord.x, coord.y, coord.z, (double[])buffer_);
				return;
			}
		case 1:
			if(buffer_ instanceof double[])
			{
				put(coord.x, (double[])buffer_);
				return;
			}
			if(buffer_ instanceof double[][])
			{
				put(coord.x, 0, (double[][])buffer_);
				return;
			}
			if(buffer_ instanceof double[][][])
			{
				put(coord.x, 0, 0, (double[][][])buffer_);
				return;
			}
		}
	}

	//------------------------------------------------------------------
	// public void get(int , int , int , double [][][])
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double [][][]			3D buffer with the data 
	//------------------------------------------------------------------
	public void get(int x, int y, int z, double pixel3D[][][])
	{
		// All three coordinates are shifted by border, including z. For 2D data with a border this
		// starts reading from slice z + border.
		x += border;
		y += border;
		z += border;
		double pix = 0;
		int lenx = pixel3D.length;
		int leny = pixel3D[0].length;
		int lenz = pixel3D[0][0].length;

          
		if(fast)
		{
			int i, j, k;
			int position = 0;
			int begin = x + nx*y;
			// lastpixel skips the rest of the row, so each buffer row starts nx pixels after the
			// previous one. For example, nx = 10 and lenx = 3 adds 7.
			int lastpixel = nx - lenx;

			for(k = 0; k < lenz; k++)
			{
				position = begin;
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel3D[i][j][k] =
							(( short[]) stack[z])[position++]&0xFFFF;
					}
					position += lastpixel;
				}
				z ++;
			}
		}
		else
		{
			try
			{
				// Indexing stack[-1] is used only to force an ArrayIndexOutOfBoundsException into
				// the catch below. pix itself is never used.
				if(x < 0)
					pix = (( short[]) stack[-1])[0];
				if((x) >= nx)
					pix = (( short[]) stack[-1])[0];

				pix = (( short[]) stack[z])[x + nx*y];
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				// A start point outside the image is reported through MessageOutofBounds, which
				// throws an ArrayStoreException.
				MessageOutofBounds(x, y, z, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(x, y, z, nx, ny, nz);
				return;
			}

			try
			{
				//max limits
				if((x + lenx) > nx)
					pix = (( short[]) stack[-1])[0];
       
				// This probes the far corner of the block, so a block that does not fit throws
				// before any pixel is written into the buffer.
				pix = (( short[]) stack[z + lenz - 1])[(x + lenx - 1) + (y + leny - 1)*nx];

				int position = 0;
				int begin = x + nx*y;
				int lastpixel = nx - lenx;
				int i, j, k;
				int p = z;
       
				for(k = 0; k < lenz; k++)
				{
					position = begin;
					for(j = 0; j < leny; j++)
					{
						for(i = 0; i < lenx; i++)
						{
							pixel3D[i][j][k] = (( short[]) stack[p])[position++]&0xFFFF;
						}
						position += lastpixel;
					}
					p++;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				// Failures while copying the block are rethrown as ArrayStoreException, so callers
				// see one exception type.
				throw new ArrayStoreException(""+e+"Out the image");
			}
			catch(NullPointerException e)
			{
				throw new ArrayStoreException(""+e+"Out the image");
			}
		}
	}

	//------------------------------------------------------------------
	// public void get(int , int , int , double [][])
	// get the corresponding pixel values r to the buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double [][]				2D buffer with the data 
	//------------------------------------------------------------------
	public void get(int x, int y, int z, double pixel2D[][])
	{
		ShortDataExtended aux = null;
		short[] bpixels = null;

		// For a 2D buffer, dir selects the plane: 3 for xy at slice z, 4 for zy at column x, and 5
		// for xz at row y.
		switch(dir)
		{
		case XY:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;
				int position = y*nx + x;
				int i, j;
				int lastpixel = nx - lenx;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel2D[i][j] = (( short[]) stack[z])[position++]&0xFFFF;
					}
					position += lastpixel;
				}

				return;
			}

			// The slice is staged in a ShortDataExtended, whose reference pixels are short[].
			aux = new ShortDataExtended(nx, ny);
			bpixels = (short[]) aux.getReferencePixels()[0];
			z += border;
          	try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					bpixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}

			// The staged copy has border 0, so it receives x and y offset by border as well.
			aux.get(x + border, y + border, pixel2D);
			return;
		case ZY:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;
				int j, i, position = y*nx + x;
				int p, q = z;

				for(j = 0; j < leny; j++)
				{
					// The zy plane is read with buffer x mapped to slices: p starts at z and grows
					// with i while position stays on column x.
					for(i = 0, p = q; i < lenx; i++, p++)	                          
					{
						pixel2D[i][j] = (( short[]) stack[p])[position]&0xFFFF;
					}
					position += nx;
				}
				return;				
			}
			// The zy plane is transposed into an nz by ny image, so that image's x axis is z and
			// its coordinates are passed as (z, y).
			aux = new ShortDataExtended(nz, ny);
			bpixels = (short[]) aux.getReferencePixels()[0];
			x += border;
          	try
			{
				int p = x;
				int idx = 0;
				for(int j = 0; j < ny; j++)
				{
					for(int k = 0 ; k < nz; k++)
					{
						bpixels[idx++] = (( short[]) stack[k])[p];
					}
					p += nx;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
			aux.get(z + border, y + border, pixel2D);
			return;
		
		case XZ:
			if(fast)
			{               
				x += border;
				y += border;
				z += border;

				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;
				int i, j, position = y*nx + x, p = z;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						// The xz plane takes row y from each successive slice, with the buffer's j
						// axis running over z.
						pixel2D[i][j] = (( short[]) stack[p])[position + i]&0xFFFF;
					}
					p++;
				}
				return;
			}
			aux = new ShortDataExtended(nx, nz);
			bpixels = (short[]) aux.getReferencePixels()[0];
			y += border;
         
          	try
			{
				int begin = y*nx;
				int idx = 0;
				for(int k = 0; k < nz; k++)
				{
					for(int i = 0; i < nx; i++)
					{
						bpixels[idx++] = (( short[]) stack[k])[begin + i];
					}
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, y, 0, nx, ny, nz);
				return;
			}
			aux.get(x + border, z + border, pixel2D);
			return;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, int z, double [] buffer)
	// get all the corresponding pixel values to the buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double []				1D buffer with the data 
	//------------------------------------------------------------------
	public void get(int x, int y, int z, double pixel1D[])
	{
		Data aux = null;
		short[] bpixels;
		// For a 1D buffer, dir 0 walks along x, 1 along y and 2 along z, starting at (x, y, z).
		switch(dir)
		{
		case X:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				int len = pixel1D.length;
				int i, position = y*nx + x;

				for(i = 0; i < len; i++)
				{
					pixel1D[i] = (( short[]) stack[z])[position++]&0xFFFF;
				}
				return;
			}
			aux = new ShortDataExtended(nx, ny);
			bpixels = (short[]) aux.getReferencePixels()[0];
			z += border;
          	try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					bpixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
			aux.setDirection(X);
			aux.get(x + border, y + border, pixel1D);
			return;
		case Y:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				int len = pixel1D.length;
				int i, position = y*nx + x;

				for(i = 0; i < len; i++)
				{
					pixel1D[i] = (( short[]) stack[z])[position]&0xFFFF;
					position += nx;
				}
				return;
			}
			aux = new ShortDataExtended(nx, ny);
			bpixels = (short[]) aux.getReferencePixels()[0];
			z += border;
			try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					bpixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
			aux.setDirection(Y);
			aux.get(x + border, y + border, pixel1D);
			return;
		case Z:
			if(fast)
			{               
				x += border;
				y += border;
				z += border;

				int len = pixel1D.length;
				int p = y*nx + x;
				int i;

				for(i = 0; i < len; i++)
				{
					// z advances once per element, so the buffer takes the same pixel from len
					// consecutive slices.
					pixel1D[i] = (( short[]) stack[z++])[p]&0xFFFF;
				}
				return;
			}
			aux = new ShortDataExtended(nz, ny);
			bpixels = (short[]) aux.getReferencePixels()[0];
			x += border;
          	try
			{
				int begin = x;
				int idx = 0;
				for(int j = 0; j < ny; j++)
				{
					for(int k = 0; k < nz; k++)
					{
						bpixels[idx++] = (( short[]) stack[k])[begin];
					}
					begin += nx;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
			aux.setDirection(X);
			// The staged zy image is read along its x axis, which is z, so direction 0 is set
			// before delegating.
			aux.get(z + border, y + border, pixel1D);
			return;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, double buffer2D[][])
	// get the corresponding pixel values r to the buffer	
	// PARAMETERS:
	//	int x, int y		  initial x, and y positions 
	//  double pixels2D[][] 2D buffer with the data 
	//------------------------------------------------------------------
	
	public void get(int x, int y, double buffer2D[][])
	{
		x += border;
		y += border;
		int lenx = buffer2D.length;
		int leny = buffer2D[0].length;

		// No check is made in fast mode. A buffer wider than nx - x wraps into the next row.
		if(fast)
		{
			int position = y*nx + x;
			int i, j;
			int lastpixel = nx - lenx;

			for(j = 0; j < leny; j++)
			{
				for(i = 0; i < lenx; i++)
				{
					// buffer2D is indexed [x][y] while the image is filled row by row.
					buffer2D[i][j] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				position += lastpixel;
			}

			return;
		}

		try
		{
			double pix;
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];

			pix = (( short[]) stack[0])[x + nx*y];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, 0, nx, ny, nz);
			return;
		}

		try
		{
			//max limits
			if((x + lenx) > nx)
			{
				double pix = (( short[]) stack[-1])[0];
			}
			// The far corner is probed before copying, so an oversized buffer fails without
			// partial writes into the buffer.
			double pix = (( short[]) stack[0])[(x + lenx - 1) + (y + leny - 1)*nx];

			int position = y*nx + x;
			int i, j;
			int lastpixel = nx - lenx;
			for(j = 0; j < leny; j++)
			{
				for(i = 0; i < lenx; i++)
				{
					buffer2D[i][j] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				position += lastpixel;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
	}
	//------------------------------------------------------------------
	// public void get(int x, int y, double pixels1D[])
	// get the corresponding pixel values r to the buffer
	// PARAMETERS:
	//	int x, int y          initial x, and y coordinate
	//  double pixels1D[]   initial 1D buffer
	//------------------------------------------------------------------
	public void get(int x, int y, double buffer1D[])
	{
		double pix = 0;

		x += border;
		y += border;
		switch(dir)
		{
		case X:
			int len = buffer1D.length;				

			if(fast)
			{
				int position = y*nx + x;
				int i;

				for(i = 0; i < len; i++)
				{
					buffer1D[i] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				return;
			}

			try
			{
				// Only x >= nx and a valid row start are probed here. A negative x is checked in
				// the next block and reported as an ArrayStoreException instead.
				if((x) >= nx)
					pix = (( short[]) stack[-1])[0];

				pix = (( short[]) stack[0])[y*nx];

			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, y, 0, nx, ny, nz);
				return;
			}

			try
			{
				if(x < 0)
					pix = (( short[]) stack[-1])[0];
				//max limits
				if((x + len)> nx)
					pix = (( short[]) stack[-1])[0];

				int position = y*nx + x;
				int i;
              
				for(i = 0; i < len; i++)
				{
					buffer1D[i] = (( short[]) stack[0])[position++]&0xFFFF;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				throw new ArrayStoreException(""+e+" Out of the image");
			}
			break;
		case Y:
			len = buffer1D.length;				

			if(fast)
			{
				int position = y*nx + x;
				int i;

				for(i = 0; i < len; i++)
				{
					buffer1D[i] = (( short[]) stack[0])[position]&0xFFFF;
					position += nx;
				}
				return;
			}

			//min limits
			try
			{
				if(x < 0)
					pix = (( short[]) stack[-1])[0];
				//max limits
				if((x) >= nx)
					pix = (( short[]) stack[-1])[0];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}

			try
			{
				// The last element of the column is probed, so len rows must fit below y.
				pix = (( short[]) stack[0])[x+ (y+len-1)*nx];

				int position = y*nx + x;
				int i;
              
				for(i = 0; i < len; i++)
				{
					buffer1D[i] = (( short[]) stack[0])[position]&0xFFFF;
					position += nx;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				throw new ArrayStoreException(""+e+" Out of the image");
			}
			break;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void get(int x, double pixels1D[])
	// get the corresponding pixel values r to the buffer
	// PARAMETERS:
	//	int x                 initial coordinate
	//  double pixels1D[]   initial 1D buffer
	//------------------------------------------------------------------
	public void get(int x, double buffer1D[])
	{
		x += border;
		double pix = 0;
		int i;
		int len = buffer1D.length;

		if(fast)
		{
			for(i = 0; i < len; i++)
			{
				// x is advanced in place, so x no longer holds the start after this loop.
				buffer1D[i] = (( short[]) stack[0])[x++]&0xFFFF;
			}
			return;
		}

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, 0, 0, nx, ny, nz);
			return;
		}
		try
		{
			//max limits
			if((x + len)> nx)
				pix = (( short[]) stack[-1])[0];
			for(i = 0; i < len; i++)
			{
				buffer1D[i] = (( short[]) stack[0])[x++]&0xFFFF;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, int z, double[][][] buffer)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double pixels[][][]		buffered double array 
	//------------------------------------------------------------------
	public void put(int x, int y, int z, double buffer[][][])
	{
		x += border;				
		y += border;				
		z += border;

		int lenx = buffer.length;
		int leny = buffer[0].length;
		int lenz = buffer[0][0].length;
		int k, i, j;
		double pix = 0;
		
		if(fast)
		{
			// Writes in fast mode are unchecked, and rows longer than nx - x spill into the next
			// row.
			int position = y*nx + x;
			int z1 = z;

			for(k = 0; k < lenz; k++)
			{
				int position2 = position; 
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[i + position2] = (short) round(buffer[i][j][k]);
					}
					position2 += nx; 
				}
				z1 ++;
			}
			return;
		}

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			pix = (( short[]) stack[z])[x + y*nx];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}
      	catch(NullPointerException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}

		int position = y*nx + x;
 		int z1 = z;
   
		try
		{
			//max limits
			if((x + lenx) > nx)
			{
				double pix1 = (( short[]) stack[-1])[0];
			}
			// Probing the far corner decides between a full write and the clipped write in the
			// catch.
			double pix1 = (( short[]) stack[z + lenz - 1])[(x + lenx -1) + (y + leny - 1)*nx];

			for(k = 0; k < lenz; k++)
			{
				int position2 = position; 
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[i + position2] = (short) round(buffer[i][j][k]);
					}
					position2 += nx; 
				}
				z1 ++;
			}
		}
		catch(ArrayIndexOutOfBoundsException | NullPointerException e)
		{
			//calculate the offsets in x, y, and z
			if((x + lenx) >=nx)
				lenx = nx - x;
			if((y + leny) >=ny)
				leny = ny - y;
			if((z + lenz) >=nz)
				lenz = nz - z;

			for(k = 0; k < lenz; k++)
			{
				int position2 = position; 
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[i + position2] = (short) round(buffer[i][j][k]);
					}
					position2 += nx; 
				}
				z1 ++;
			}
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, int z, double buffer2D[][])
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double[][] buffer		buffer with the data to put in 
	//------------------------------------------------------------------
	public void put(int x, int y, int z, double buffer2D[][])
	{
		x += border;
		y += border;
		z += border;
		int lenx, leny;
		int j, i;
		double pix = 0;

		if(fast)
		{
			lenx = buffer2D.length;
			leny = buffer2D[0].length;

			switch(dir)
			{
			case XY:
				int position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z])[i + position] = (short)round(buffer2D[i][j]);
					}
					position += nx;
				}
				return;
			case ZY:
				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z + i])[position] = (short)round(buffer2D[i][j]);
					}
					position += nx;
				}
				return;
			case XZ:
				position = y*nx + x;
				int z1 = z;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[position + i] = (short)round(buffer2D[i][j]);
					}
					z1++;
				}
				return;
			default:
				throw new ArrayStoreException("Unexpected direction"+dir);
			}

		}

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			pix = (( short[]) stack[z])[x + y*nx];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}
      	catch(NullPointerException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}

		lenx = buffer2D.length;
		leny = buffer2D[0].length;

		int position = y*nx + x;

		switch(dir)
		{
		case XY:				
			try
			{
				if((x + lenx) > nx)
				{
					double pix1 = (( short[]) stack[-1])[0];
				}

				double pix1 = (( short[]) stack[z])[(x + lenx -1) + (y + leny - 1)*nx];

				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z])[i + position] = (short)round(buffer2D[i][j]);
					}
					position += nx;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				// The clipped retry keeps the start point and drops only the part beyond the right
				// and bottom edges.
				if((x + lenx) >= nx)
					lenx = nx - x;
				if((y + leny) >= ny)
					leny = ny - y;
				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z])[i + position] = (short) round(buffer2D[i][j]);
					}
					position += nx;
				}
			}
			break;
		case ZY:				
			try
			{
				if((x + lenx) > nx)
				{
					double pix1 = (( short[]) stack[-1])[0];
				}

				double pix1 = (( short[]) stack[z + lenx -1])[(x) + (y + leny - 1)*nx];

				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z + i])[position] = (short) round(buffer2D[i][j]);
					}
					position += nx;
				}
			}
			catch(ArrayIndexOutOfBoundsException | NullPointerException e)
			{
				if((y + leny) >= ny)
					leny = ny - y;
				// For the zy plane, lenx counts slices, so it is clipped against nz rather than
				// nx.
				if((z + lenx) >= nz)
					lenx = nz - z;
               
				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z + i])[position] = (short) round(buffer2D[i][j]);
					}
					position += nx;
				}
			}
			break;
		case XZ:				
			int z1 = z;
			try
			{
				if((x + lenx) > nx)
				{
					double pix1 = (( short[]) stack[-1])[0];
				}

				double pix1 = (( short[]) stack[z + leny -1])[(x + lenx -1) + (y)*nx];

				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[position + i] = (short) round(buffer2D[i][j]);
					}
					z1 ++;
				}
			}
			catch(ArrayIndexOutOfBoundsException | NullPointerException e)
			{
				if((x + lenx) >= nx)
					lenx = nx - x;
				if((z + leny) >= nz)
					leny = nz - z;

				position = y*nx + x;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						(( short[]) stack[z1])[position + i] = (short) round(buffer2D[i][j]);
					}
					z1 ++;
				}
			}
			break;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}
	
	//------------------------------------------------------------------
	// public void put(int x, int y, int z, double buffer1D[])
	// set the corresponding pixel values with the 1D buffer	
	// PARAMETERS:
	//	int x, int y, int z		initial x, y, and z positions 
	//  double[] buffer		buffer with the data to put in 
	//------------------------------------------------------------------
	public void put(int x, int y, int z, double buffer1D[])
	{
		x += border;
		y += border;
		z += border;
		int lenx;
		int i;
		double pix = 0;

		if(fast)
		{
			lenx = buffer1D.length;

			switch(dir)
			{
			case X:		
				int position = y*nx + x;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position++] = (short)round(buffer1D[i]);
				}
				return;
			case Y:			
				position = y*nx + x;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position] = (short)round(buffer1D[i]);
					position += nx;
				}
				return;
			case Z:			
				position = y*nx + x;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z++])[position] = (short)round(buffer1D[i]);
				}
				return;
			default:
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}

		// For a 1D buffer, dir 0 writes along x, 1 along y and 2 along z. A buffer that overflows
		// is truncated at the image edge.
		int position = x + y*nx;

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			pix = (( short[]) stack[z])[x + y*nx];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}
      	catch(NullPointerException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}

		lenx = buffer1D.length;

		switch(dir)
		{
		case X:				
			try
			{
				if((x + lenx) > nx)
				{
					double pix1 = (( short[]) stack[-1])[0];
				}
				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position++] = (short)round(buffer1D[i]);
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				position = x + y*nx;
				// This truncates the write to the remaining row: x = 7 and nx = 10 keeps three
				// values.
				lenx = nx - x;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position++] = (short) round(buffer1D[i]);
				}
			}
			break;
		case Y:				
			try
			{
				double pix1 = (( short[]) stack[z])[x + (y + lenx -1)*nx];

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position] = (short) round(buffer1D[i]);
					position += nx;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				// The column write is clipped to the rows left below y.
				lenx = ny - y;
               
				position = x + y*nx;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z])[position] = (short) round(buffer1D[i]);
					position += nx;
				}
			}
			break;
		case Z:				
			int z1 = z;
			try
			{
				double pix1 = (( short[]) stack[z + lenx -1])[x + y*nx];

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z1++])[position] = (short) round(buffer1D[i]);
				}
			}
			catch(ArrayIndexOutOfBoundsException | NullPointerException e)
			{
				// The z write is clipped to the slices left from z onward.
				lenx = nz - z;

				for(i = 0; i < lenx; i++)
				{
					(( short[]) stack[z++])[position] = (short) round(buffer1D[i]);
				}
			}
			break;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, double[][] buffer2D)
	// set the corresponding pixel values with the buffer
	// PARAMETERS:
	//	int x, int y	      initial x, and y positions 
	//  double[][] buffer2D   buffered double array 
	//------------------------------------------------------------------
	public void put(int x, int y, double buffer2D[][])
	{
		x += border;
		y += border;
		int len_x, len_y;
		double pix = 0;

		if(fast)
		{
			len_x = buffer2D.length;
			len_y = buffer2D[0].length;
      					
			int position = y*nx + x;
         
			for(int j = 0; j < len_y; j++)
			{
				for(int i = 0; i < len_x; i++)
				{
					(( short[]) stack[0])[i + position] = (short) round(buffer2D[i][j]);
				}
				position += nx;
			}
			return;
		}


		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];

			pix = (( short[]) stack[0])[x + y*nx];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, 0, nx, ny, nz);
			return;
		}
      
		len_x = buffer2D.length;
		len_y = buffer2D[0].length;

		int position = y*nx + x;

		try
		{
			//max limits
			if((x + len_x) > nx)
				pix = (( short[]) stack[-1])[0];

			pix = (( short[]) stack[0])[(x + len_x-1) + (y + len_y - 1)*nx];

			for(int j = 0; j < len_y; j++)
			{
				for(int i = 0; i < len_x; i++)
				{
					(( short[]) stack[0])[i + position] = (short) round(buffer2D[i][j]);
				}
				position += nx;
			}
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			//calculate the offsets in x and y
			if((x + len_x) >=nx)
				len_x = nx - x;
			if((y + len_y) >=ny)
				len_y = ny - y;

			position = y*nx + x;
         
			for(int j = 0; j < len_y; j++)
			{
				for(int i = 0; i < len_x; i++)
				{
					(( short[]) stack[0])[i + position] = (short) round(buffer2D[i][j]);
				}
				position += nx;
			}
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, double pixels1D[])
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//	int x, int y          initial x, and y positions 
	//  double pixels1D[]   initial pixel value 
	//------------------------------------------------------------------
	public void put(int x, int y, double buffer1D[])
	{
 		x += border;
		y += border;
		int len, i;
		double pix = 0;

		if(fast)
		{
			switch(dir)
			{
			case X:
				len = buffer1D.length;
				int position = y*nx + x;
				int position2 = 0;
				int len1 = 0;
				// A negative x drops the first -x buffer elements and writes from the row start.
				// For example x = -2 writes buffer[2] onward at columns 0, 1, and so on. The tail
				// is clipped when x > nx - len.
				if(x < 0)
				{
					int index = 0;
					len1 = -x;
					position2 = y*nx;

					// The clip count is used as an exclusive end index. When x is negative, len
					// becomes nx - x, which can exceed the number of columns.
					if(x > (nx - len))
						len = -x + nx;
					for(i = len1; i < len; i++)
					{
						(( short[]) stack[0])[position2++] = (short) round(buffer1D[i]);
					}
					return;							
				}
				if(x > (nx - len))
					len = -x + nx;
				for(i = len1; i < len; i++)
				{
					(( short[]) stack[0])[position++] = (short) round(buffer1D[i]);
				}
				return;
			case Y:
				len = buffer1D.length;
				position = y*nx + x;
				len1 = 0;
				position2 = x;
				// With a negative y the first -y elements are skipped and writing starts at row 0
				// of column x.
				if(y < 0)
				{
					len1 = -y;

					if(y > (ny - len))
						len = -y + ny;
					for(i = len1; i < len; i++)
					{
						(( short[]) stack[0])[position2] = (short) round(buffer1D[i]);
						position2 += nx;
					}
					return;							
				}
				if(y > (ny - len))
					len = -y + ny;
				for(i = len1; i < len; i++)
				{
					(( short[]) stack[0])[position] = (short) round(buffer1D[i]);
					position += nx;
				}
				return;
			default:
				throw new ArrayStoreException("Unexpected direction"+dir);
			}
		}

		switch(dir)
		{
		case X:
			len = buffer1D.length;
         
			try
			{
				// Only x >= nx and the row start are validated. A negative x is handled by the
				// clipping below.
				if(x >= nx)
					pix = (( short[]) stack[-1])[0];
				pix = (( short[]) stack[0])[y*nx];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, y, 0, nx, ny, nz);
				return;
			}

			int position = y*nx + x;
			int len1 = 0;
			int position2 = 0;
			if(x < 0)
			{
				int index = 0;
				len1 = -x;
				position2 = y*nx;

				if(x > (nx - len))
					len = -x + nx;
				for(i = len1; i < len; i++)
				{
					(( short[]) stack[0])[position2++] = (short) round(buffer1D[i]);
				}
				return;							
			}

			if(x > (nx - len))
				len = -x + nx;
			for(i = len1; i < len; i++)
			{
				(( short[]) stack[0])[position++] = (short) round(buffer1D[i]);
			}
			break;
		case Y:
			try
			{
				//max limits
				if(x >= nx)
					pix = (( short[]) stack[-1])[0];

				pix = (( short[]) stack[0])[y*nx];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, y, 0, nx, ny, nz);
				return;
			}

			len = buffer1D.length;
			position = y*nx + x;
			position2 = x;
			len1 = 0;
			// A negative y is clipped here. The bounds probe above checked only row y and column
			// x.
			if(y < 0)
			{
				len1 = -y;

				if(y > (ny - len))
					len = -y + ny;
				for(i = len1; i < len; i++)
				{
					(( short[]) stack[0])[position2] = (short) round(buffer1D[i]);
					position2 += nx;
				}
				return;							
			}
			if(y > (ny - len))
				len = -y + ny;
			for(i = len1; i < len; i++)
			{
          	(( short[]) stack[0])[position] = (short) round(buffer1D[i]);
			position += nx;
			}
			break;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, double pixels1D[])
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//	int x                 initial x position 
	//  double pixels1D[]   initial 1D buffer
	//------------------------------------------------------------------
	public void put(int x, double buffer1D[])
	{
		x += border;
		double pix = 0;
		int i;
		int lenx;

		if(fast)
		{
			lenx = buffer1D.length;
         
			// This is an unchecked write: lenx values starting at x in slice 0.
			for(i = 0; i < lenx; i++)
			{
				(( short[]) stack[0])[x + i] = (short) round(buffer1D[i]);
			}
			return;
		}

		try
		{
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			//min limits
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, 0, 0, nx, ny, nz);
			return;
		}

		lenx = buffer1D.length;
      
		try
		{
			//max limits
			if((x + lenx) > nx)
				pix = (( short[]) stack[-1])[0];

			for(i = 0; i < lenx; i++)
			{
				(( short[]) stack[0])[x + i] = (short) round(buffer1D[i]);
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			//calculate the offsets in x
			if((x + lenx) >=nx)
				lenx = nx - x;

			for(i = 0; i < lenx; i++)
			{
				(( short[]) stack[0])[x++] = (short) round(buffer1D[i]);
			}
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(Coordinate, Object)
	// get the neighborhood pixel values referenced at the center of the buffer
	// PARAMETERS:
	//	Coordinate coord   Coordinate of the center of the buffer
	//  Object              buffer array of the desired dimension 
	//------------------------------------------------------------------
	public void getNeighborhood(Coordinate coord, Object pixel_)
	{
        	// This dispatch mirrors get(Coordinate, Object), with the same intended fall-through
        	// between dimensions.
        	switch(dimension)
		{
		case 2:
			if(pixel_ instanceof double[][])
			{
				getNeighborhood(coord.x, coord.y, (double[][])pixel_);
				return;
			}
			if(pixel_ instanceof double[][][])
			{
				getNeighborhood(coord.x, coord.y, coord.z, (double[][][])pixel_);
				return;
			}
			if(pixel_ instanceof double[])
			{
				getNeighborhood(coord.x, coord.y, (double[])pixel_);
				return;
			}
        	case 3:
			if(pixel_ instanceof double[][])
			{
				getNeighborhood(coord.x, coord.y, coord.z, (double[][])pixel_);
				return;
			}
			if(pixel_ instanceof double[][][])
			{
				getNeighborhood(coord.x, coord.y, coord.z, (double[][][])pixel_);
				return;
			}
			if(pixel_ instanceof double[])
			{
				getNeighborhood(coord.x, coord.y, coord.z, (double[])pixel_);
				return;
			}
		case 1:
			if(pixel_ instanceof double[])
			{
				getNeighborhood(coord.x, (double[])pixel_);
				return;
			}
			if(pixel_ instanceof double[][])
			{
				getNeighborhood(coord.x, 0, (double[][])pixel_);
				return;
			}
			if(pixel_ instanceof double[][][])
			{
				getNeighborhood(coord.x, 0, 0, (double[][][])pixel_);
				return;
			}
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, int y, int z, double pixel3D[][][])
	// get the neighborhood pixel values referenced at the center of the buffer
	// PARAMETERS:
	//	int x, int y, int z		center x, y, and z position 
	//  double pixels[][][]		buffered double array 
	//------------------------------------------------------------------
	public void getNeighborhood(int x, int y, int z, double pixel3D[][][])
	{
		x += border;
		y += border;
		z += border;
		int lenx = pixel3D.length;
		int leny = pixel3D[0].length;
		int lenz = pixel3D[0][0].length;
		double pix = 0;

		//calculate the offsets and the first pixel
		int mi1 = (lenx - 1)/2;
		int mi2 = (leny - 1)/2;
		int mi3 = (lenz - 1)/2;

		int px = x - mi1;
		int py = y - mi2;
		int pz = z - mi3;
		
		if(fast)
		{
			int i, j, k;
			int position = 0;
			// begin is the top-left corner of the neighbourhood in the flat slice.
			int begin = px + py*nx;
			int lastpixel = nx - lenx;
			int p = pz;

			for(k = 0; k < lenz; k++)
			{
				position = begin;
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel3D[i][j][k] = (( short[]) stack[p])[position++]&0xFFFF;
					}
					position += lastpixel;
				}
				p++;
			}
			return;
		}

    	try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			pix = (( short[]) stack[z])[x + nx*y];
      	}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}
      	catch(NullPointerException e)
		{
			MessageOutofBounds(x, y, z, nx, ny, nz);
			return;
		}

		try
		{	//calculate the offsets and the first pixel
			// The centre must be at least mi1 from the left edge and the window must end inside
			// the right edge, so windows that leave the stored x range are rejected.
			if(x < mi1)
				pix = (( short[]) stack[-1])[0];
			if(x > (nx-lenx+mi1))
				pix = (( short[]) stack[-1])[0];
			// This probe reads the window's far corner, so windows that run past the y or z
			// extent are rejected before anything is copied.
			pix = (( short[]) stack[pz + lenz - 1])[(px + lenx - 1) + (py + leny - 1)*nx];

			int position = 0;
			int begin = px + py*nx;
			int lastpixel = nx - lenx;
			int i, j, k;
			int p = pz;
       
			for(k = 0; k < lenz; k++)
			{
				position = begin;
				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel3D[i][j][k] = (( short[]) stack[p])[position++]&0xFFFF;
					}
					position += lastpixel;
				}
				p++;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
		catch(NullPointerException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, int y, int z, double pixel2D[][])
	// get the neighborhood pixel values referenced at the center of the buffer
	// PARAMETERS:
	//	int x, int y, int z   center x, y, and z positions 
	//  double pixels2D[][] 2D buffer with the data 
	//------------------------------------------------------------------
	public void getNeighborhood(int x, int y, int z, double pixel2D[][])
	{
		int mi1, mi2;
		ShortDataExtended aux = null;
		short[] pixels = null;

		switch(dir)
		{
		case XY:		
			if(fast)
			{
				x += border;
				y += border;
				z += border;
				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;

				//calculate the offsets and the first pixel
				mi1 = (lenx - 1)/2;
				mi2 = (leny - 1)/2;
				double pix = 0;

				// The xy window starts mi2 rows above and mi1 columns left of the centre.
				int position = (y - mi2)*nx + x - mi1;
				int i, j;
				int lastpixel = nx - lenx;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel2D[i][j] = (( short[]) stack[z])[position++]&0xFFFF;
					}
					position += lastpixel;
				}
				return;				
			}
			aux = new ShortDataExtended(nx, ny);
			pixels = (short[]) aux.getReferencePixels()[0];
			z += border;
			try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					pixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
			aux.getNeighborhood(x + border, y + border, pixel2D);
			return;
		case ZY:		
			if(fast)
			{
				x += border;
				y += border;
				z += border;
				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;

				//calculate the offsets and the first pixel
				mi1 = (lenx - 1)/2;
				mi2 = (leny - 1)/2;
				// In the zy plane the buffer's x axis runs over slices centred on z, and its y
				// axis over rows centred on y.
				int px = z - mi1;
				int py = y - mi2;

				int j, i, position = py*nx + x;
				double pix = 0;
				int p = px, q = px;

				for(j = 0; j < leny; j++)
				{
					for(i = 0, p = q; i < lenx; i++, p++)
					{
						pixel2D[i][j] = (( short[]) stack[p])[position]&0xFFFF;
					}
					position += nx;
				}
				return;				
			}

			// The zy plane is staged as an nz by ny image and centred at (z, y) in that image.
			aux = new ShortDataExtended(nz, ny);
			pixels = (short[]) aux.getReferencePixels()[0];
			x += border;
			
			try
			{
				int p = x;
				int idx = 0;
	
				for(int j = 0; j < ny; j++)
				{
					for(int k = 0 ; k < nz; k++)
					{
						pixels[idx++] = (( short[]) stack[k])[p];
					}
					p += nx;
				}
			}	
			catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
		
			aux.getNeighborhood(z + border, y + border, pixel2D);
			return;
		
		case XZ:		
			if(fast)
			{
				x += border;
				y += border;
				z += border;
				int lenx = pixel2D.length;
				int leny = pixel2D[0].length;
				//calculate the offsets and the first pixel
				mi1 = (lenx - 1)/2;
				mi2 = (leny - 1)/2;
				double pix = 0;

				int px = x - mi1;
				// In the xz plane the window's second axis runs over slices centred on z, along
				// row y.
				int py = z - mi2;
				
				int i, j, position = y*nx + px, p = py;

				for(j = 0; j < leny; j++)
				{
					for(i = 0; i < lenx; i++)
					{
						pixel2D[i][j] = (( short[]) stack[p])[position + i]&0xFFFF;
					}
					p++;
				}
				return;
			}
			
			aux = new ShortDataExtended(nx, nz);
			pixels = (short[]) aux.getReferencePixels()[0];
			y += border;

 			try
			{
				int begin = y*nx;
				int idx = 0;
				for(int k = 0; k < nz; k++)
				{
					for(int i = 0; i < nx; i++)
					{
						pixels[idx++] = (( short[]) stack[k])[begin + i];
					}
				}
			}
          	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, y, 0, nx, ny, nz);
				return;
			}
			aux.getNeighborhood(x + border, z + border, pixel2D);
			return;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, int y, int z, double pixel1D[])
	// get the corresponding pixel values r to the buffer 
	//(it take in account the orientation X, Y, or Z)
	// PARAMETERS:
	//	int x, int y, int z  center x, y, z positions 
	//  double pixels1D[]      buffer with the data 
	//------------------------------------------------------------------
	public void getNeighborhood(int x, int y, int z, double pixel1D[])
	{
		double pix = 0;
		int lenx, mi1;

		switch(dir)
		{
		case X:
			if(fast)
			{
				x += border;
				y += border;
				z += border;
				//calculate the offsets and the first pixel
				lenx = pixel1D.length;
				mi1 = (lenx - 1)/2;
				pix = 0;

				int position = y*nx + x - mi1;
				int i;

				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[z])[position++]&0xFFFF;
				}
				return;
			}

			Data aux = new ShortDataExtended(nx, ny);
			short[] pixels = (short[]) aux.getReferencePixels()[0];
			z += border;
          		try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					pixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          		catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          		catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
			aux.setDirection(X);
			aux.getNeighborhood(x + border, y + border, pixel1D);
			return;
		case Y:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				pix = 0;
				lenx = pixel1D.length;
				mi1 = (lenx - 1)/2;

				// The column window starts mi1 rows above y.
				int position = (y - mi1)*nx + x;
				int i;

				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[z])[position]&0xFFFF;
					position += nx;
				}

				return;
			}

			aux = new ShortDataExtended(nx, ny);
			pixels = (short[]) aux.getReferencePixels()[0];
			z += border;
 			try
			{
				int idx = 0;
				for(int k = 0; k < (nx*ny); k++)
				{
					pixels[idx] = (( short[]) stack[z])[idx];
					idx ++;
				}
			}
          		catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
          		catch(NullPointerException e)
			{
				MessageOutofBounds(0, 0, z, nx, ny, nz);
				return;
			}
			aux.setDirection(Y);
			aux.getNeighborhood(x + border, y + border, pixel1D);
			return;
		case Z:
			if(fast)
			{
				x += border;
				y += border;
				z += border;

				//calculate the offsets and the first pixel
				pix = 0;
				lenx = pixel1D.length;
				mi1 = (lenx - 1)/2;
				// The z window starts mi1 slices before z and takes column x of row y from each.
				int pz = z - mi1;

				int position = y*nx + x;
				int i;

				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[pz++])[position]&0xFFFF;
				}

				return;
			}

			aux = new ShortDataExtended(nz, ny);
			pixels = (short[]) aux.getReferencePixels()[0];
			x += border;
          		try
			{
				int idx = 0;
				int begin = x;
				for(int j = 0; j < ny; j++)
				{
					for(int k = 0; k < nz; k++)
					{
						 pixels[idx++] = (( short[]) stack[k])[begin];
					}
					begin += nx;
				}
			}
	   		catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
          	catch(NullPointerException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
			aux.setDirection(X);
			// The staged image's x axis is z, so the neighbourhood is centred at (z, y) along
			// direction 0.
			aux.getNeighborhood(z + border, y + border, pixel1D);
			return;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, int y, double buffer2D[][])
	// get the corresponding pixel values r to the buffer	
	// PARAMETERS:
	//	int x, int y		  center x, and y positions 
	//  double pixels2D[][] 2D buffer with the data 
	//------------------------------------------------------------------
	public void getNeighborhood(int x, int y, double buffer2D[][])
	{
		x += border;
		y += border;
		int lenx = buffer2D.length;
		int leny = buffer2D[0].length;
		//calculate the offsets and the first pixel
		int mi1 = (lenx - 1)/2;
		int mi2 = (leny - 1)/2;
		double pix = 0;
		int px = x - mi1;
		int py = y - mi2;

		if(fast)
		{
			int position = py*nx + px;
			int i, j;
			int lastpixel = nx - lenx;

			for(j = 0; j < leny; j++)
			{
				for(i = 0; i < lenx; i++)
				{
					buffer2D[i][j] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				position += lastpixel;
			}

			return;
		}

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
			pix = (( short[]) stack[0])[x + nx*y];
      	}
      catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, y, 0, nx, ny, nz);
			return;
		}

    	try
		{
			//max limits
			if((x) < mi1)
				pix = (( short[]) stack[-1])[0];
			if((x) > (nx-lenx+mi1))
				pix = (( short[]) stack[-1])[0];
			// This probe reads the window's far corner, so a window that extends past the y
			// limits is rejected before the copy.
			pix = (( short[]) stack[0])[(px + lenx - 1) + (py + leny - 1)*nx];

			int position = py*nx + px;
			int i, j;
			int lastpixel = nx - lenx;
       
			for(j = 0; j < leny; j++)
			{
				for(i = 0; i < lenx; i++)
				{
					buffer2D[i][j] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				position += lastpixel;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, int y, double pixels1D[])
	// get the corresponding pixel values referenced at the center of the buffer
	// PARAMETERS:
	//	int x, int y          center x, and y coordinate
	//  double pixels1D[]   initial 1D buffer
	//------------------------------------------------------------------
	public void getNeighborhood(int x, int y, double pixel1D[])
	{
		x += border;
		y += border;
		double pix = 0;
		switch(dir)
		{
		case X:
			int lenx = pixel1D.length;
			//calculate the offsets and the first pixel
			int mi = (lenx - 1)/2;
			int px = x - mi;
           
			if(fast)
			{
				int position = y*nx + px;
				int i;

				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[0])[position++]&0xFFFF;
				}
				return;
			}

			try
			{
				//max limits
				if((x) >= nx)
					pix = (( short[]) stack[-1])[0];
				pix = (( short[]) stack[0])[y*nx];
			}
      	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, y, 0, nx, ny, nz);
				return;
			}
   
			try
			{
				//max limits
				if((x) < mi)
					pix = (( short[]) stack[-1])[0];
				if((x) > (nx - lenx + mi))
					pix = (( short[]) stack[-1])[0];

				int position = y*nx + px;
				int i;
				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[0])[position++]&0xFFFF;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				throw new ArrayStoreException(""+e+" Out of the image");
			}
			break;
		case Y:
			lenx = pixel1D.length;
			//calculate the offsets and the first pixel
			mi = (lenx - 1)/2;
			int py = y - mi;
           
			if(fast)
			{
				int position = py*nx + x;
				int i;
				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[0])[position]&0xFFFF;
					position += nx;
				}

				return;
			}

			try
			{
				if(x < 0)
					pix = (( short[]) stack[-1])[0];
				//max limits
				if((x) >= nx)
					pix = (( short[]) stack[-1])[0];
			}
      	catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds(x, 0, 0, nx, ny, nz);
				return;
			}
   
			try
			{
				//max limits
				pix = (( short[]) stack[0])[(x) + (py + lenx - 1)*nx];

				int position = py*nx + x;
				int i;
				for(i = 0; i < lenx; i++)
				{
					pixel1D[i] = (( short[]) stack[0])[position]&0xFFFF;
					position += nx;
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				throw new ArrayStoreException(""+e+" Out of the image");
			}
			break;
		default:
			throw new ArrayStoreException("Unexpected direction"+dir);
		}
	}

	//------------------------------------------------------------------
	// public void getNeighborhood(int x, double pixels1D[])
	// get the corresponding pixel values referenced at the center of the buffer
	// PARAMETERS:
	//	int x                 center x coordinate
	//  double pixels1D[]   initial 1D buffer
	//------------------------------------------------------------------
	public void getNeighborhood(int x, double pixel1D[])
	{
		x += border;
		double pix = 0;
		int lenx = pixel1D.length;
		//calculate the offsets and the first pixel
		int mi = (lenx - 1)/2;
		int px = x - mi;
		int i;
		if(fast)
		{
			int position = px;

			for(i = 0; i < lenx; i++)
			{
				pixel1D[i] = (( short[]) stack[0])[position++]&0xFFFF;
			}
			return;
		}

		try
		{
			if(x < 0)
				pix = (( short[]) stack[-1])[0];
			//max limits
			if((x) >= nx)
				pix = (( short[]) stack[-1])[0];
		}
      	catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds(x, 0, 0, nx, ny, nz);
			return;
		}
   
		try
		{
			//max limits
			if((x) < mi)
				pix = (( short[]) stack[-1])[0];
			if((x) > (nx - lenx + mi))
				pix = (( short[]) stack[-1])[0];

			for(i = 0; i < lenx; i++)
			{
				pixel1D[i] = (( short[]) stack[0])[px++]&0xFFFF;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ArrayStoreException(""+e+" Out of the image");
		}
	}

	//------------------------------------------------------------------
	// public void get(Coordinate, Data)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	Coordinate t2		initial x, y, and z position 
	//------------------------------------------------------------------
	public void get(Coordinate t2, Data dBuffer)
	{
		// Sub-buffers must be plain, non-extended Data. Extended buffers, including any
		// ShortDataExtended, are rejected.
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		int orientation = dir;
		
		// The outer cases fall through by design: if the inner dimension switch matches nothing,
		// the next buffer rank is tried.
		switch(dBuffer.getDimension())
		{
		case 1:
			switch(dimension)
			{
			case 1:
				get(t2.x, dBuffer);
				return;
			// A 1D buffer from a 2D or 3D image is read along the current dir.
			case 2:
				get(t2.x, t2.y, dBuffer, orientation);
				return;
			case 3:
				get(t2.x, t2.y, t2.z, dBuffer, orientation);
				return;
			}
		case 2:
			switch(dimension)
			{
			case 1:
				get(t2.x, 0, dBuffer);
				return;
			case 2:
				get(t2.x, t2.y, dBuffer);
				return;
			case 3:
				get(t2.x, t2.y, t2.z, dBuffer, orientation);
				return;
			}
		case 3:
			switch(dimension)
			{
			case 1:
				get(t2.x, t2.y, t2.z, dBuffer);
				return;
			case 2:
				get(t2.x, t2.y, t2.z, dBuffer);
				return;
			case 3:
				get(t2.x, t2.y, t2.z, dBuffer);
				return;
			}
		}
	}

	//------------------------------------------------------------------
	// public void put(Coordinate t2, Data dBuffer)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	Coordinate t2		initial x, y, and z position 
	//------------------------------------------------------------------
	public void put(Coordinate t2, Data dBuffer)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		int orientation = dir;
		
		switch(dBuffer.getDimension())
		{
		case 1:
			switch(dimension)
			{
			case 1:
				put(t2.x, dBuffer);
				return;
			case 2:
				put(t2.x, t2.y, dBuffer, orientation);
				return;
			case 3:
				put(t2.x, t2.y, t2.z, dBuffer, orientation);
				return;
			}
		case 2:
			switch(dimension)
			{
			case 1:
				put(t2.x, 0, dBuffer);
				return;
			case 2:
				put(t2.x, t2.y, dBuffer);
				return;
			case 3:
				put(t2.x, t2.y, t2.z, dBuffer, orientation);
				return;
			}
		case 3:
			switch(dimension)
			{
			case 1:
				put(t2.x, t2.y, t2.z, dBuffer);
				return;
			case 2:
				put(t2.x, t2.y, t2.z, dBuffer);
				return;
			case 3:
				put(t2.x, t2.y, t2.z, dBuffer);
				return;
			}
		}
	}

	//------------------------------------------------------------------
	// public void get(int x, Data dBuffer)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x              initial x position 
	//------------------------------------------------------------------
	public void get(int x, Data dBuffer)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		if(dBuffer.getDimension() != 1)
			throw new IndexOutOfBoundsException("Extended image");
		
		// The Data buffer is filled by reading into a double array of its exact size and then
		// copying that array in.
		double[] buffer = new double[dBuffer.getXSize()];
		get(x, buffer);
		dBuffer.put(0, buffer);
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, Data dBuffer)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y          initial x, and y position 
	//------------------------------------------------------------------
	public void get(int x, int y, Data dBuffer)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		if(dBuffer.getDimension() != 2)
			throw new IndexOutOfBoundsException("Extended image");
		
		double[][] buffer = new double[dBuffer.getXSize()][dBuffer.getYSize()];
		get(x, y, buffer);
		dBuffer.put(0, 0, buffer);
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, Data dBuffer, int orientation)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y          initial x, and y position 
	//	int orientation		orientation X, Y or Z
	//------------------------------------------------------------------
	public void get(int x, int y, Data dBuffer, int orientation)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		// This overload accepts only 1D buffers. The orientation argument is ignored, so the
		// current dir decides the axis.
		if(dBuffer.getDimension() != 1)
			throw new IndexOutOfBoundsException("Extended image");
		
		double[] buffer1D = new double[dBuffer.getXSize()];
		get(x, y, buffer1D);
		dBuffer.put(0, buffer1D);
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, int z, Data dBuffer)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y, int z	initial x, y, and z position 
	//------------------------------------------------------------------
	public void get(int x, int y, int z, Data dBuffer)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		if(dBuffer.getDimension() != 3)
			throw new IndexOutOfBoundsException("Extended image");
		
		double[][][] buffer = new double[dBuffer.getXSize()][dBuffer.getYSize()][dBuffer.getZSize()];
		get(x, y, z, buffer);
		dBuffer.put(0, 0, 0, buffer);
	}

	//------------------------------------------------------------------
	// public void get(int x, int y, int z, Data dBuffer, int orientation)
	// get the corresponding pixel values to the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y, int z	initial x, y, and z position 
	//	int orientation		orientation X, Y or Z
	//------------------------------------------------------------------
	public void get(int x, int y, int z, Data dBuffer, int orientation)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended image");
		
		if(dBuffer.getDimension() == 3)
		{
			throw new IndexOutOfBoundsException("Extended image");
		}
		
		if(dBuffer.getDimension() == 1)
		{
			double[] buffer1D;
			buffer1D = new double[dBuffer.getXSize()];

			// This changes dir permanently, so later directional calls use this orientation too.
			dir = orientation;
			get(x, y, z, buffer1D);
			dBuffer.put(0, buffer1D);
		}			
		else
		if(dBuffer.getDimension() == 2)
		{
			double[][] buffer2D;
			buffer2D = new double[dBuffer.getXSize()][dBuffer.getYSize()];

			dir = orientation;
			get(x, y, z, buffer2D);
			dBuffer.put(0, 0, buffer2D);
		}			
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, Data dBuffer)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y          initial x, and y position 
	//------------------------------------------------------------------
	public void put(int x, int y, Data dBuffer)
	{
		if(dBuffer.getDimension() != 2)
			throw new IndexOutOfBoundsException("bad dimension");
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("bad dimension");
		
		double[][] buffer = new double[dBuffer.getWidth()][dBuffer.getHeight()];
		dBuffer.get(0, 0, buffer);
		put(x, y, buffer);
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, Data dBuffer, int orientation)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y          initial x, and y position 
	//int orientation		orientation X, Y or Z
	//------------------------------------------------------------------
	public void put(int x, int y, Data dBuffer, int orientation)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("Extended input");
		
		double[] buffer1D;
		// A 2D buffer is written only with orientation 3, the xy plane, and that path does not
		// change dir. Other 2D orientations throw.
		if(dBuffer.getDimension() == 2 && orientation == 3)
		{
			double[][] buffer = new double[dBuffer.getWidth()][dBuffer.getHeight()];
			dBuffer.get(0, 0, buffer);
			put(x, y, buffer);
		}
		else
		if(dBuffer.getDimension() == 1) 		
		{
			buffer1D = new double[dBuffer.getWidth()];				
			dir = orientation;
			dBuffer.get(0, buffer1D);
			put(x, y, buffer1D);
		}
		else
		{
			throw new IndexOutOfBoundsException("Bad dimension");
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, int y, int z, Data dBuffer)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y, int z   initial x, y, and z position 
	//------------------------------------------------------------------
	public void put(int x, int y, int z, Data dBuffer)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("bad dimension");

		double[][][] buffer = new double[dBuffer.getWidth()][dBuffer.getHeight()][dBuffer.getZSize()];
		dBuffer.get(0, 0, 0, buffer);
		put(x, y, z, buffer);
	}


	//------------------------------------------------------------------
	// public void put(int x, int y, int z, Data dBuffer, int orientation)
	// set the corresponding pixel values with the buffer	
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x, int y, int z   initial x, y, and z position 
	//int orientation		orientation X, Y or Z
	//------------------------------------------------------------------
	public void put(int x, int y, int z, Data dBuffer, int orientation)
	{
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("bad dimension");

		double[][][] buffer;
		// Orientation 6 selects a full 3D block. 2D and 1D buffers set dir for plane and line
		// writes. A 3D buffer with any other orientation is silently ignored.
		if(dBuffer.getDimension() == 3 && orientation == 6)
		{
			buffer = new double[dBuffer.getWidth()][dBuffer.getHeight()][dBuffer.getZSize()];
			dBuffer.get(0, 0, 0, buffer);
			put(x, y, z, buffer);
		}
		else
		{
			double[][] buffer2D;
	   	
			if(dBuffer.getDimension() == 2)
			{
				buffer2D = new double[dBuffer.getWidth()][dBuffer.getHeight()];				
				dir = orientation;
				dBuffer.get(0, 0, buffer2D);
				put(x, y, z, buffer2D);
			}
			else
			if(dBuffer.getDimension() == 1)
			{
				double [] buffer1D;
				buffer1D = new double[dBuffer.getWidth()];
				
				dir = orientation;
				dBuffer.get(0, buffer1D);
				put(x, y, z, buffer1D);
			}
		}
	}

	//------------------------------------------------------------------
	// public void put(int x, Data dBuffer)
	// set the corresponding pixel values with the buffer
	// PARAMETERS:
	//  double dBuffer		Data Buffer
	//	int x                 initial x position 
	//------------------------------------------------------------------
	public void put(int x, Data dBuffer)
	{
		if(dBuffer.getDimension() != 1)
			throw new IndexOutOfBoundsException("bad dimension");
		if(dBuffer.isExtended())
			throw new IndexOutOfBoundsException("bad dimension");

		double[] buffer = new double[dBuffer.getWidth()];
		dBuffer.get(0, buffer);
		put(x, buffer);
	}

	//------------------------------------------------------------------
	// public Data extendBorder(int borderSize)
	// extending the border is not supported, always throws
	//------------------------------------------------------------------
	public Data extendBorder(int borderSize)
	{
		throw new IndexOutOfBoundsException("operation denied");
	}

	//------------------------------------------------------------------
	// public Data extendBorder(int borderSize, int xZero)
	// extending the border is not supported, always throws
	//------------------------------------------------------------------
	public Data extendBorder(int borderSize, int xZero)
	{
		throw new IndexOutOfBoundsException("operation denied");
	}

	//------------------------------------------------------------------
	// public Data extendBorder(int xZero, int yZero, int zZero)
	// extending the border is not supported, always throws
	//------------------------------------------------------------------
	public Data extendBorder(int xZero, int yZero, int zZero)
	{
		throw new IndexOutOfBoundsException("operation denied");
	}

	//------------------------------------------------------------------
	// public void updateBorder()
	// recalculate the border of the actual image
	//------------------------------------------------------------------
	public void updateBorder()
	{
                if(dimension == 1)
		{
			// The interior has width nx - 2*border. For example nx = 14 and border = 2 leaves 10
			// interior pixels.
			int lenx = nx - 2*border;
			Data aux = new DoubleData(lenx, 1);
			double[] pixels1D = new double[lenx];
			get(0, pixels1D);
	 		aux.put(0,pixels1D);

			double[] pixels = new double[nx]; 
			// The helper image gets this boundary condition and border, so a centred neighbourhood
			// the size of the full image is assumed to return interior pixels extended outward.
			aux.setBoundaryCondition(boundaryCondition, border); 
			aux.getNeighborhood((lenx - 1)/2, pixels);

			// -border cancels the shift that put adds, so the whole stored row, border included,
			// is overwritten.
			put(-border, pixels);
		}
		else
		if(dimension == 2)
		{
			int lenx = nx - 2*border;
			int leny = ny - 2*border;
			Data aux = new DoubleData(lenx, leny);
			double[][] pixels2D = new double[lenx][leny];						
			get(0, 0, pixels2D);
			aux.put(0, 0, pixels2D);

			pixels2D = new double[nx][ny]; 
			aux.setBoundaryCondition(boundaryCondition, border); 
			// The centre (lenx-1)/2 matches the neighbourhood centring rule, so a window of size
			// nx lines up with the border on both sides when lenx is odd.
			aux.getNeighborhood((lenx - 1)/2, (leny - 1)/2, pixels2D);

			put(-border, -border, pixels2D);
		}
		else
		if(dimension == 3)
		{
			int lenx = nx - 2*border;
			int leny = ny - 2*border;
			int lenz = nz - 2*border;
			Data aux = new DoubleData(lenx, leny, lenz);
			double[][][] pixels = new double[lenx][leny][lenz];						
			get(0, 0, 0, pixels);
			aux.put(0, 0, 0, pixels);

			pixels = new double[nx][ny][nz]; 
			aux.setBoundaryCondition(boundaryCondition, border); 
			aux.getNeighborhood((lenx - 1)/2, (leny - 1)/2, (lenz - 1)/2, pixels);

			put(-border, -border, -border, pixels);
		}
	}

	//------------------------------------------------------------------
	// public Data removeBorder()
	// remove the border, return a ShortData image without the border
	//------------------------------------------------------------------
	public Data removeBorder()
	{
		if(dimension == 1)
		{
			//init image without border
			int lenx = nx - 2*border;
			// The result is a plain ShortData of interior size holding the pixels between the
			// borders.
			Data aux = new ShortData(lenx, 1);
			double[] pixels1D = new double[lenx];
			get(0, pixels1D);
	 		aux.put(0,pixels1D);
			return aux;
		}
		
		if(dimension == 2)
		{
			//init image without border
			int lenx = nx - 2*border;
			int leny = ny - 2*border;
			Data aux = new ShortData(lenx, leny);
			double[][] pixels2D = new double[lenx][leny];						
			get(0, 0, pixels2D);
			aux.put(0, 0, pixels2D);
			return aux;
		}
		
		if(dimension == 3)
		{
			//init image without border
			int lenx = nx - 2*border;
			int leny = ny - 2*border;
			int lenz = nz - 2*border;
			Data aux = new ShortData(lenx, leny, lenz);
			double[][][] pixels = new double[lenx][leny][lenz];						
			get(0, 0, 0, pixels);
			aux.put(0, 0, 0, pixels);
			return aux;
		}
		throw new IndexOutOfBoundsException("bad dimension");
	}

	//------------------------------------------------------------------
	// public Object[] getReferencePixels()
	// Returns an array of references of the slices
	//------------------------------------------------------------------
	public Object[] getReferencePixels()
	{
		// The live slice arrays are returned, so writes through them change this image directly.
		return stack;
	}

	//------------------------------------------------------------------
	// public ImageProcessor getImageProcessor(int number)
	//   Returns the reference to slice number
	//------------------------------------------------------------------
	public ImageProcessor getImageProcessor(int number)
	{
		// ImageStack slice numbers start at 1.
		return istack.getProcessor(number);
	}

	public ImageStack getImageStack()
	{
		return istack;
	}

	//------------------------------------------------------------------
	// public boolean isExtended()
	// Returns true if the data is extended (it has border info)
	//------------------------------------------------------------------
	public boolean isExtended()
	{
		// This always reports true, which is why the arithmetic with another image accepts
		// ShortDataExtended operands and the Data buffer helpers reject them.
		return true;
	}

	//------------------------------------------------------------------
	// public int getType()
	// get the type of the image
	// RETURNS:
	//		1, the short type
	//------------------------------------------------------------------
	public int getType()
	{               
		return SHORT;
	}

	//------------------------------------------------------------------
	// public int getWidth()
	// get the width of the image
	// RETURNS:
	//		the width of the image
	//------------------------------------------------------------------
	public int getWidth()
	{
		return nx;
	}

	//------------------------------------------------------------------
	// public int getHeight()
	// get the heigth of the image
	// RETURNS:
	//		the heigth of the image
	//------------------------------------------------------------------
	public int getHeight()
	{
		return ny;
	}

	//------------------------------------------------------------------
	// public int getXSize()
	// get the size of the image in the x axes
	// RETURNS:
	//		the size of the image in the x axes
	//------------------------------------------------------------------
	public int getXSize()
	{
		return nx;
	}

	//------------------------------------------------------------------
	// public int getYSize()
	// get the size of the image in the y axes
	// RETURNS:
	//		the size of the image in the y axes
	//------------------------------------------------------------------
	public int getYSize()
	{
		return ny;
	}

	//------------------------------------------------------------------
	// public int getZSize()
	// get the size of the image in the z axes
	// RETURNS:
	//		the size of the image in the z axes
	//------------------------------------------------------------------
	public int getZSize()
	{
		return nz;
	}

	//------------------------------------------------------------------
	// public int getTotalSize()
	// get the total size of the image
	// RETURNS:
	//		the total size of the image
	//------------------------------------------------------------------
	public int getTotalSize()
	{
    	return size;
	}

	//------------------------------------------------------------------
	// public int[] getSize()
	// get the size of the image
	// RETURNS:
	//		the size of the image in an array with one element
	//	per dimension
	//------------------------------------------------------------------
	public int[] getSize()
	{
		int [] szarr = null;
		if(dimension == 1)
		{
			szarr = new int[1];
			szarr[0] = nx; 
		}
		else
		if(dimension == 2)
		{
			szarr = new int[2];
			szarr[0] = nx; 
			szarr[1] = ny;
		}
		else
		if(dimension == 3)
		{
			szarr = new int[3];
			szarr[0] = nx; 
			szarr[1] = ny; 
			szarr[2] = nz;        
		}
		return szarr;
	}

	//------------------------------------------------------------------
	// public int getDimension()
	// get the dimensionality of the image
	// RETURNS:
	//		1, 2 or 3
	//------------------------------------------------------------------
	public int getDimension()
	{
		return dimension;
	}

	//------------------------------------------------------------------
	// public void setConstant(double aux)
	// Set the image to the constant value defined by the argument
	// PARAMETERS:
	//	double aux		constant value
	//------------------------------------------------------------------
	public void setConstant(double aux)
	{
		int x, y, z;

		for(z = 0; z < nz; z++)
			for(y = 0; y < ny; y++)
				for(x = 0; x < nx; x++)
				{
					(( short[]) stack[z])[x + nx*y] = (short) round(aux);
				}
	}

	//------------------------------------------------------------------
	// public void setBoundaryCondition(int aux)
	// Define the border size
	// PARAMETERS:
	// int aux				border size
	//------------------------------------------------------------------
	public void setBoundaryCondition(int aux)
	{
		// Only the border size changes here; the boundary condition type stays as it was.
		border = aux;
	}

	//------------------------------------------------------------------
	// public void setBoundaryCondition(int condition, int border)
	// Set the border size and the type of boundary confition desired
	// PARAMETERS:
	// int condition		type of boundary condition
	// int border			size of the border added
	//------------------------------------------------------------------
	public void setBoundaryCondition(int condition, int border)
	{
		this.boundaryCondition = condition;
		this.border = border;
	}

	//------------------------------------------------------------------
	// public void setDirection(int orientation)
	// Set the direction of the orientation X, Y or Z 
	// PARAMETERS:
	// int orientation		orientation X, Y, or Z
	//------------------------------------------------------------------
	public void setDirection(int orientation)
	{
		dir = orientation;
	}

	//------------------------------------------------------------------
	// public int getDirection()
	// Get the direction of the orientation X, Y or Z 
	//------------------------------------------------------------------
	public int getDirection()
	{
		return dir;
	}

	//------------------------------------------------------------------
	// public void normalizeContrast()
	// modifies the image pixel values to cover the range 0 - 255
	//------------------------------------------------------------------
	public void normalizeContrast()
	{
		double min1 = 0.0;
		double max1 = 255.0;

		double maxval = Statistic.getMaximum(this);
		double minval = Statistic.getMinimum(this);

		int x, y, z;
		double a, b;

		//in case of highly-uniform pictures
		if((maxval-minval) == 0)
		{
			a = 1;
			b = minval - (max1 - min1)/2.0;
		}
		else
		{
			// The range is mapped linearly: min 100 and max 300 give a = 255/200, so 100 becomes 0
			// and 300 becomes 255.
			a = (max1 - min1)/(maxval - minval);
			b = minval;
		}

		for(z = 0; z < nz; z++)
			for(y = 0; y < ny; y++)
                          for(x = 0; x < nx; x++)
                          {
                                  //normalize
                                  (( short[]) stack[z])[x + nx*y] =
                                          (short) round( min1 + a * (((( short[]) stack[z])[x + nx*y]&0xFFFF) - b));
                          }
	}

	//------------------------------------------------------------------
	// public ImagePlus show(String title)
	// show the images in a visual window
	// PARAMETERS:
	//	String title			Title of the visual window
	// RETURNS:
	//		ImagePlus
	//------------------------------------------------------------------
	public ImagePlus show(String title)
	{
		//show ImagePlus
		ImageProcessor ip = istack.getProcessor(1);
    	// Only the first slice has its display range reset before the window opens.
    	ip.resetMinAndMax();
		
		ImagePlus im = new ImagePlus(title, istack);
		im.show();
		return im;
	}

	//------------------------------------------------------------------
	// public ImagePlus show(String title, Point pos)
	// show the images in a visual window at the position pos
	// PARAMETERS:
	//	String title			Title of the visual window
	//	Point position			position of the visual window
	// RETURNS:
	//		ImagePlus
	//------------------------------------------------------------------
	public ImagePlus show(String title, Point pos)
	{
		//show ImagePlus
		ImageProcessor ip = istack.getProcessor(1);
   		ip.resetMinAndMax();
		
		ImagePlus im = new ImagePlus(title, istack);
		ij.gui.ImageWindow.setNextLocation(pos);
		im.show();
		((Component) im.getWindow()).setLocation(pos.x, pos.y);
		return im;
	}
       
	//------------------------------------------------------------------
	// public void updateDisplay(ImagePlus imp)
	// Update the visual window to the new modifications
	//------------------------------------------------------------------
	public void updateDisplay(ImagePlus imp)
	{
		imp.updateAndDraw();
	}

	//------------------------------------------------------------------
	// public void disableFast()
	// Disable the fast access, bounds are checked on each access
	//------------------------------------------------------------------
	public void disableFast()
	{
		fast = false;
	}

	//------------------------------------------------------------------
	// public void enableFast()
	// Enable the fast access, it produces a faster access to the data
	// without bounds checking
	//------------------------------------------------------------------
	public void enableFast()
	{
		fast = true;
	}

	//------------------------------------------------------------------
	// private static int floor(double x)
	// Returns the largest integer that are less that or equal to
	//the argument
	//------------------------------------------------------------------
	private static int floor(double x)
	{
		if(x >= 0)
			return (int)x;
		else
		{
			int y = (int)x - 1;
			// For negative x, (int)x truncates toward zero, so y = (int)x - 1 lies below x. Then x
			// - y is positive and truncation floors it. For example x = -2.5 gives y = -3, x - y =
			// 0.5, and the result is 0 + -3 = -3.
			return (int)(x - y) + y;
		}	
	}
	
	//------------------------------------------------------------------
	// private static int ceil(double x)
	// Returns the smallest integer that is grater than or equal to the
	// argument
	//------------------------------------------------------------------
	private static int ceil(double x)
	{
		// ceil is derived from floor: ceil(2.3) = -floor(-2.3) = -(-3) = 3.
		return -floor(-x);
	}
	
	//------------------------------------------------------------------
	// private static int round(double x)
	// Returns the closest integer to the argument
	//------------------------------------------------------------------
	private static int round(double x)
	{
		// Halves round upward: 2.5 gives 3 and -2.5 gives -2. This differs from rounding half away
		// from zero.
		return floor(x + 0.5);
	}

	//------------------------------------------------------------------
	// public void add(double value)
	// add a value to the current image	
	// PARAMETERS:
	// double value;		input value
	//------------------------------------------------------------------
	public void add(double value)
	{
		int k, z;

		// The constant is rounded and cast to short, so a value such as 70000 wraps before it is
		// applied.
		short cte = (short) Math.round(value);
		int length = nx*ny;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] += cte;
			}
		}
	}

	//------------------------------------------------------------------
	// public void subtract(double value)
	// subtract a value to the current image	
	// PARAMETERS:
	// double value;		input value
	//------------------------------------------------------------------
	public void subtract(double value)
	{
		int k, z;

		short cte = (short) Math.round(value);
		int length = nx*ny;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] -= cte;
			}
		}
	}

	//------------------------------------------------------------------
	// public void multiply(double value)
	// multiply the current image with the constant value
	// PARAMETERS:
	// double value;		input value
	//------------------------------------------------------------------
	public void multiply(double value)
	{
		int k, z;

		short cte = (short) Math.round(value);
		int length = nx*ny;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] *= cte;
			}
		}
	}

	//------------------------------------------------------------------
	// public void divide(double value)
	// divide the current image with the constant value
	// PARAMETERS:
	// double value;		input value
	//------------------------------------------------------------------
	public void divide(double value)
	{
		int k, z;

		short cte = (short) Math.round(value);
		int length = nx*ny;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] = (short)(((( short[]) stack[z])[k] & 0xffff) / (cte & 0xffff));
			}
		}
	}

	//------------------------------------------------------------------
	// public void pow(double value)
	// get the current pixel by the value of the corresponding power
	// PARAMETERS:
	// double value;		input value
	//------------------------------------------------------------------
	public void pow(double value)
	{
		int k, z;
		int length = nx*ny;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] =
				(short)round(Math.pow((( short[]) stack[z])[k] & 0xffff,value));
			}
		}
	}

	//------------------------------------------------------------------
	// public void sqrt()
	// get the square root of each pixel
	//------------------------------------------------------------------
	public void sqrt()
	{
		int length = nx*ny;
      	int k, z;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] =
				(short)round(Math.sqrt((( short[]) stack[z])[k] & 0xffff));
			}
		}
	}

	//------------------------------------------------------------------
	// public void abs()
	// get the abs operation
	//------------------------------------------------------------------
	public void abs()
	{
		int length = nx*ny;
      	int k, z;

		for(z = 0; z < nz; z++)
		{
			for(k = 0; k < length; k++)
			{
				(( short[]) stack[z])[k] =
				(short)round(Math.abs((( short[]) stack[z])[k] & 0xffff));
			}
		}
	}

	//------------------------------------------------------------------
	// public void add(Data aux)
	// do the addition between the two images	
	// PARAMETERS:
	// Data aux		input image
	//------------------------------------------------------------------
	public void add(Data aux)
	{
		int auxtype = aux.getType();
		int auxdimension = aux.getDimension();

		int length;
		int z, k;
                
		// Only another short-typed extended image of the same dimension is combined. Any other
		// operand is ignored without error, and a size mismatch throws ArrayStoreException.
		if((aux.isExtended()) && (auxtype == SHORT) && (auxdimension == dimension))
		{
			//sizes test
			if(aux.getWidth() != nx)
				throw new ArrayStoreException("Unexpected operand image size");
			if(aux.getHeight() != ny)
				throw new ArrayStoreException("Unexpected operand image size");
			if(aux.getZSize() != nz)
				throw new ArrayStoreException("Unexpected operand image size");

			Object[] obj = aux.getReferencePixels();
			short[] op;

			//operation
			length = nx*ny;
			for(z = 0; z < nz; z++)
			{
				op = (short[]) obj[z];
				for(k = 0; k < length; k++)
				{
					(( short[]) stack[z])[k] += op[k];
				}
			}
		}
	}

	//------------------------------------------------------------------
	// public void subtract(Data aux)
	// do the subtraction between the two images	
	// PARAMETERS:
	// Data aux		input image
	//------------------------------------------------------------------
	public void subtract(Data aux)
	{
		int auxtype = aux.getType();
		int auxdimension = aux.getDimension();

		int length;
		int z, k;
                
		if((aux.isExtended()) && (auxtype == SHORT) && (auxdimension == dimension))
		{
                        //sizes test
                        if(aux.getWidth() != nx)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getHeight() != ny)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getZSize() != nz)
                                throw new ArrayStoreException("Unexpected operand image size");

			Object[] obj = aux.getReferencePixels();
			short[] op;

			//operation
			length = nx*ny;
			for(z = 0; z < nz; z++)
			{
				op = (short[]) obj[z];
				for(k = 0; k < length; k++)
				{
					(( short[]) stack[z])[k] -= op[k];
				}
			}
		}
	}

	//------------------------------------------------------------------
	// public void multiply(Data aux)
	// do the multiplication between the two images	
	// PARAMETERS:
	// Data aux		input image
	//------------------------------------------------------------------
	public void multiply(Data aux)
	{
		int auxtype = aux.getType();
		int auxdimension = aux.getDimension();

		int length;
		int z, k;
                
		if((aux.isExtended()) && (auxtype == SHORT) && (auxdimension == dimension))
		{
                        //sizes test
                        if(aux.getWidth() != nx)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getHeight() != ny)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getZSize() != nz)
                                throw new ArrayStoreException("Unexpected operand image size");
                
			Object[] obj = aux.getReferencePixels();
			short[] op;

			//operation
			length = nx*ny;
			for(z = 0; z < nz; z++)
			{
				op = (short[]) obj[z];
				for(k = 0; k < length; k++)
				{
					(( short[]) stack[z])[k] *= op[k];
				}
			}
		}
	}

	//------------------------------------------------------------------
	// public void divide(Data aux)
	// do the division between the two images	
	// PARAMETERS:
	// Data aux		input image
	//------------------------------------------------------------------
	public void divide(Data aux)
	{
		int auxtype = aux.getType();
		int auxdimension = aux.getDimension();

		int length;
		int z, k;
                
		if((aux.isExtended()) && (auxtype == SHORT) && (auxdimension == dimension))
		{
                        //sizes test
                        if(aux.getWidth() != nx)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getHeight() != ny)
                                throw new ArrayStoreException("Unexpected operand image size");
                        if(aux.getZSize() != nz)
                                throw new ArrayStoreException("Unexpected operand image size");

			Object[] obj = aux.getReferencePixels();
			short[] op;

			//operation
			length = nx*ny;
			for(z = 0; z < nz; z++)
			{
				op = (short[]) obj[z];
				for(k = 0; k < length; k++)
				{
					(( short[]) stack[z])[k] = (short)(((( short[]) stack[z])[k] & 0xffff) / (op[k] & 0xffff));
				}
			}
		}
	}

	//------------------------------------------------------------------
	// public void MessageOutofBounds(int pos_x, int pos_y, int pos_z, 
	// int nx, int ny, int nz)
	// Generate an Exception cause out of the boundary of the image
	// PARAMETERS:
	// int pos_x		position x of the pixel generated the message
	// int pos_y		position y of the pixel generated the message
	// int pos_z		position z of the pixel generated the message
	// int nx		typical image size in the x coordinate
	// int ny		typical image size in the y coordinate
	// int nz		typical image size in the z coordinate
	//------------------------------------------------------------------
	public void MessageOutofBounds(int pos_x, int pos_y,
                            int pos_z, int nx, int ny, int nz)
	{
		// The checks run in z, y, x order and the first failing axis decides the message. If every
		// coordinate is in range, the method returns without throwing and the calling accessor
		// simply returns.
		if(pos_z < 0)
			throw new ArrayStoreException("z = "+pos_z+" out of bounds z<0");
		if(pos_z >= nz)
			throw new ArrayStoreException("z = "+pos_z+" out of bounds z >= nz");

		if(pos_y < 0)
			throw new ArrayStoreException("y = "+pos_y+" out of bounds y<0");
		if(pos_y >= ny)
			throw new ArrayStoreException("y = "+pos_y+" out of bounds y >= ny");
				
		if(pos_x < 0)
			throw new ArrayStoreException("x = "+pos_x+" out of bounds x<0");
		if(pos_x >= nx)
			throw new ArrayStoreException("x = "+pos_x+" out of bounds x >= nx");
	}
}
