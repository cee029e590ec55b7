package data;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;

/**
 * Float image of 1, 2 or 3 dimensions, held as an ImageJ ImageStack. Slice z is the float[]
 * stack[z], and pixel (x, y) of a slice is at index x + nx * y. Every accessor casts slices to
 * float[], so a stack of any other pixel type fails with ClassCastException. Coordinates given to
 * get, put and getNeighborhood are shifted by border before indexing.
 */
class FloatDataExtended extends Data
{
		public static final int NOTDEFINED = -1;
		public static final int CONNECTIVITY_4 = 0;
		public static final int CONNECTIVITY_8 = 1;	
    private int nx = 0;
    private int ny = 0;
    private int nz = 0;
    private int size = 0;
    private int type;
    /**
     * Stored here and handed on to copies and to the helper image in updateBorder.
     */
    private int boundaryCondition;
    private int boundaryConstant;
    /**
     * Added to every incoming coordinate before indexing. It is 0 after construction and is
     * changed only by setBoundaryCondition.
     */
    private int border;
    /**
     * Set from the sizes: 1 when ny and nz are both 1, 2 when only nz is 1, otherwise 3. It
     * selects the branch taken in the dispatching get, put and getNeighborhood methods.
     */
    private int dimension;
    /**
     * Sets the direction for vector and plane access. Values 0, 1 and 2 select a vector along x, y
     * or z. Values 3, 4 and 5 select an x-y plane, a z-y plane or an x-z plane. Several get and
     * put overloads overwrite it, and the new value stays after the call.
     */
    private int dir;
    /**
     * stack holds the array from istack.getImageArray(), and both must refer to the same slices.
     * Pixels are read and written through stack, while show and getImageProcessor go through
     * istack.
     */
    private ImageStack istack = null;
    private Object[] stack = null;
		/**
		 * When true, every accessor skips its bounds checks.
		 */
		private boolean fast = false;
		
		
/******************************************** Constructors ********************************************/
/**
	One dimension FloatDataExtended
	@param x : the number of columns
*/		
		public FloatDataExtended(int x)
		{
			// Sizes below 1 are refused. A 1-D image is stored as one slice nx wide and 1 high.
			if( x < 1 )
			{
				throw (new IndexOutOfBoundsException("The size of the image is incorrect"));
			}
			else
			{
				FloatProcessor fp;
				dimension = 1;
				nx = x;
				ny = 1;
				nz = 1;	
				size = x;
				border = 0;
				boundaryCondition = MIRROR;

				istack = new ImageStack(nx , ny );
				fp = new FloatProcessor(nx , ny );
				istack.addSlice("", fp);					

				stack = istack.getImageArray();
			}
		}

/**
	Two dimensions FloatDataExtended
	@param x : the number of columns
	@param y : the number of rows
*/
    public FloatDataExtended(int x, int y)
    {
				if(x < 1 || y < 1)
				{
					throw (new IndexOutOfBoundsException("The size of the image is incorrect"));
				}
				else
				{
					FloatProcessor fp;
					if(y == 1)
					{
						dimension = 1;
					}
					else
					{
						dimension = 2;
					}
					nx = x;
					ny = y;
					nz = 1;	
					size = x * y;
					border = 0;
					boundaryCondition = MIRROR;

					istack = new ImageStack(nx , ny );
					fp = new FloatProcessor(nx , ny );
					istack.addSlice("", fp);					

					stack = istack.getImageArray();
				}
     }

/**
	Three dimensions FloatDataExtended
	@param x : the number of columns
	@param y : the number of rows
	@param z : the number of Slices
*/
    public FloatDataExtended(int x, int y, int z)
    {
				FloatProcessor fp;

				if(x < 1 || y < 1 || z < 1 )
				{
					throw (new IndexOutOfBoundsException("The size of the image is incorrect"));
				}
				else
				{
					// dimension is 1 when y and z are both 1, 2 when only z is 1, and 3 otherwise.
					if(y == 1 && z == 1)
					{
						dimension = 1;
					}
					else
					{
						if(z == 1)
						{
							dimension = 2;
						} 
						else
						{
							dimension = 3;
						}
					}
					nx = x;
					ny = y;
					nz = z;	
					size = x * y * z;
					border = 0;
					boundaryCondition = MIRROR;
					
					istack = new ImageStack(nx, ny);
					// One FloatProcessor is added per slice, and every slice is nx by ny.
					for(int j = 0; j < z; j++)
					{
						fp = new FloatProcessor(nx , ny );
						istack.addSlice("", fp);				
					}		
					stack = istack.getImageArray();
				}
     }
/**
	Construct a FloatDataExtended object from an ImageProcessor
	@param ip : the ImageProcessor to convert into FloatDataExtended
*/
		public FloatDataExtended(ImageProcessor ip)
		{
				if( ny == 1)
				{
					dimension = 1;
				}
				else 
				{
					dimension = 2;
				}
				nx = ip.getWidth();
				ny = ip.getHeight();
				nz = 1;
				size = nx * ny * nz;
				border = 0;
				// dimension is decided here, after ny has been read from ip.
				if( ny == 1)
				{
					dimension = 1;
				}
				else 
				{
					dimension = 2;
				}
				boundaryCondition = MIRROR;
					
				istack = new ImageStack(nx, ny);
				// ip becomes the only slice of a new stack. Its pixels must be float, since every
				// accessor casts to float[].
				istack.addSlice("", ip);					

				stack = istack.getImageArray();
		}

/**
	Construct a FloatDataExtended object from an ImagePlus

	@param i : the ImagePlus to convert into FloatDataExtended
*/
    public FloatDataExtended(ImagePlus i)
    {
				// The ImagePlus must hold 32-bit float pixels, since the slices are later cast to
				// float[].
				ImageProcessor ip = i.getProcessor();
				nx = i.getWidth();
				ny = i.getHeight();
				nz = i.getStackSize();	
				size = nx * ny * nz;
				if( ny == 1 && nz == 1)
				{
					dimension = 1;
					istack = new ImageStack(nx, ny);
					istack.addSlice("", ip);					
					stack = istack.getImageArray();
				}
				else 
				{
					// A single plane is wrapped with its current processor in a new stack. A
					// multi-slice ImagePlus hands over its own ImageStack object.
					if( nz == 1 )
					{
						dimension = 2;
						istack = new ImageStack(nx, ny);
						istack.addSlice("", ip);					
						stack = istack.getImageArray();
					}
					else
					{
						dimension = 3;
						istack = i.getStack();
						stack = istack.getImageArray();
					} 
				}
				border = 0;
				boundaryCondition = MIRROR;

     }

		public FloatDataExtended(ImagePlus i, int type)
     {
				// Always throws; this form is not supported.
				throw (new IndexOutOfBoundsException("operation denied"));
		 }

		public FloatDataExtended(ImageStack stack)
		{
			// The given ImageStack object itself becomes istack.
			istack = stack;
			dimension = 3;
			nx = istack.getWidth();
			ny = istack.getHeight();
			nz = istack.getSize();	
			size = nx * ny * nz;
			if( ny == 1 && nz == 1)
			{
				dimension = 1;
			}
			else 
			{
				if( nz == 1 )
				{
					dimension = 2;
				}
				else
				{
					dimension = 3;
				} 
			}
			border = 0;
			boundaryCondition = MIRROR;

			this.stack = istack.getImageArray();
		}

    /**
     * Every field keeps its default: sizes 0, no stack and dimension 0.
     */
    public FloatDataExtended(Image image)
		{
		}

/**
	Copy the given FloatDataExtended into the image object using primitive pixel grabbing			
	@param input : the FloatDataExtended to copy into the object
*/
		public void copy(Data input)
		{
				// Only another FloatDataExtended with exactly the same nx, ny and nz is accepted;
				// anything else throws IndexOutOfBoundsException. Each slice is copied whole,
				// border included.
				if(input instanceof FloatDataExtended)
 				{
 					if(nx == input.getWidth() && ny == input.getHeight() && nz == input.getZSize()) 
						{
							// This local hides the field size and holds the pixel count of one
							// slice.
							int size = nx * ny;

							for(int i = 0; i < nz; i++)
							{
								System.arraycopy( (float[])input.getReferencePixels()[i] , 0, (float[])stack[i], 0, size);
							}				
						}
						else
						{
							throw(new IndexOutOfBoundsException("Bad dimensions"));
						}
 				}
 				else
 				{
 						throw(new IndexOutOfBoundsException("Input not a FloatDataExtended"));
 				}
		}

/**
	To duplicate an image
	@return an Image which is a duplicate of the original Data image
*/
		public Data duplicate()
		{
			// The copy has the same size and boundary condition, but its border is set to 0.
			Data res = new FloatDataExtended( nx, ny, nz );
			res.setBoundaryCondition(boundaryCondition, 0);

			Object destPixels = null;
			
			int size = nx * ny;
			
			for(int i = 0; i < nz; i++)
			{
					destPixels = res.getReferencePixels()[i];
	
					System.arraycopy( (float[])stack[i] , 0, (float[])destPixels, 0, size);
			}	
			
			return(res);					
		}	

/**
	To duplicate the current image in another data type
	@param datatype : the output data type (0 byte, 1 short, 2 float, 6 double)
	@return a Data containing the result, null for any other data type
			The conversion of the float pixel into short or byte pixel is done by rounding the values
*/

    public Data duplicate(int datatype)
    {
        Data res = null;

				// Codes 0, 1, 2 and 6 give byte, short, float and double copies. Any other code
				// returns null.
				switch(datatype) 
				{
					case BYTE:
						res = new ByteDataExtended(nx, ny, nz );
						res.setBoundaryCondition(boundaryCondition, 0);

						byte[] destBytePixels;
						float[] sourceFloatPixels;
            int size = nx * ny;

            for(int i = 0; i < nz; i++)
            {
                destBytePixels = (byte[])res.getReferencePixels()[i];
                sourceFloatPixels = (float[])stack[i];
				
								for(int j = 0; j < size; j++)
								{
									// The rounded value is narrowed to byte, which keeps only the
									// low 8 bits. A pixel of 300.4 rounds to 300 and is stored as
									// 44.
									destBytePixels[j] = (byte)round(sourceFloatPixels[j]);
								}
            }
          break;
					case DOUBLE:
						res = new DoubleDataExtended(nx, ny, nz );
						res.setBoundaryCondition(boundaryCondition, 0);

						double[] destDoublePixels;
            size = nx * ny;

            for(int i = 0; i < nz; i++)
            {
                destDoublePixels = (double[])res.getReferencePixels()[i];	
                sourceFloatPixels = (float[])stack[i];
				
								for(int j = 0; j < size; j++)
								{
									destDoublePixels[j] = sourceFloatPixels[j];
								}
            }
          break;
					case SHORT:
          	res = new ShortDataExtended(nx, ny, nz);
						res.setBoundaryCondition(boundaryCondition, 0);

						short[] destShortPixels;
            size = nx * ny;

           for(int i = 0; i < nz; i++)
           {
               destShortPixels = (short[])res.getReferencePixels()[i];
              sourceFloatPixels = (float[])stack[i];
							
							for(int j = 0; j < size; j++)
							{
								// Narrowing to short keeps the low 16 bits, so values outside
								// -32768 to 32767 wrap around.
								destShortPixels[j] = (short)round(sourceFloatPixels[j]);
							}
            }
          break;
					case FLOAT:
          	res = new FloatDataExtended(nx, ny, nz);
						res.setBoundaryCondition(boundaryCondition, 0);

						Object destPixels;
	          size = nx * ny;

						for(int i = 0; i < nz; i++)
						{	
							destPixels = res.getReferencePixels()[i];
	
							System.arraycopy( (float[])stack[i] , 0, (float[])destPixels, 0, size);
						}	
          break;
				}
        return(res);
    }
		
/**
	To set all the pixels of a FloatDataExtended image from an array or a matrix
	@param pixels : the array or the matrix holding the pixels to put into the image. 
								- a 1-D image from an array of float with the same size
								- a 2-D image from a matrix of float with the same size
								- a 3-D image from a cube of float with the same size
*/
		public	void setPixels(Object pixels )
		{
			int n1 , n2, n3;
			// Arrays are indexed [x][y][z]. The rank must equal dimension and the sizes must match
			// exactly, else IllegalArgumentException is thrown. An argument of any other type is
			// ignored.
			if(pixels instanceof float[])
			{
				if(dimension == 1 && nx == ((float[])pixels).length)
				{
					for(int i = 0; i < nx; i++)
					{
						((float[])stack[0])[i] =  ((float[])pixels)[i];
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
			else if(pixels instanceof float[][])
			{
				n1 = ((float[][])pixels).length;
				// [0].length is taken first, so an empty outer array throws
				// ArrayIndexOutOfBoundsException before the size check.
				n2 = ((float[][])pixels)[0].length;
				if( dimension == 2 && nx == n1 && ny == n2 )
				{
					for(int j = 0; j < n2; j++)
					{
						for(int i = 0; i < n1; i++)
						{
							((float[])stack[0])[i + nx * j] = ((float[][])pixels)[i][j];
						}
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
			else if(pixels instanceof float[][][])
			{
				n1 = ((float[][][])pixels).length;
				n2 = ((float[][][])pixels)[0].length;
				n3 = ((float[][][])pixels)[0][0].length;
				if( dimension == 3 && nx == n1 && ny == n2 && nz == n3)
				{
					for(int k = 0; k < n3; k++)
					{
						for(int j = 0; j < n2; j++)
						{
							for(int i = 0; i < n1; i++)
							{
								((float[])stack[k])[i + nx * j] = ((float[][][])pixels)[i][j][k];
							}
						}
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
		}
/**
	To get all the pixels of a FloatDataExtended image
	@param pixels : the array or the matrix where the function returns the pixels of the input image. 
								- a 1-D image must be return into an array of float with the same size
								- a 2-D image must be return into a matrix of float with the same size
								- a 3-D image must be return into a cube of float with the same size
*/
		public	void getPixels(Object pixels )
		{
			int n1 , n2, n3;
			// Mirror of setPixels. The caller supplies an array of matching rank and size, indexed
			// [x][y][z], which is filled.
			if(pixels instanceof float[])
			{
				if(dimension == 1 && nx == ((float[])pixels).length)
				{
					for(int i = 0; i < nx; i++)
					{
						((float[])pixels)[i] =  ((float[])stack[0])[i];
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
			else if(pixels instanceof float[][])
			{
				n1 = ((float[][])pixels).length;
				n2 = ((float[][])pixels)[0].length;
				if( dimension == 2 && nx == n1 && ny == n2 )
				{
					for(int j = 0; j < n2; j++)
					{
						for(int i = 0; i < n1; i++)
						{
							((float[][])pixels)[i][j] = ((float[])stack[0])[i + nx * j];
						}
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
			else if(pixels instanceof float[][][])
			{
				n1 = ((float[][][])pixels).length;
				n2 = ((float[][][])pixels)[0].length;
				n3 = ((float[][][])pixels)[0][0].length;
				if( dimension == 3 && nx == n1 && ny == n2 && nz == n3)
				{
					for(int k = 0; k < n3; k++)
					{
						for(int j = 0; j < n2; j++)
						{
							for(int i = 0; i < n1; i++)
							{
								((float[][][])pixels)[i][j][k] = ((float[])stack[k])[i + nx * j];
							}
						}
					}
				}
				else
				{
					throw ( new IllegalArgumentException("") );
				}
				return;
			}
		}


/***************************************** get and put functions *****************************************/

/** 
	* Returns a linearly interpolated pixel
	* 1-D Data
	**/
	public double getInterpolatedPixel(double x)
	{
		return(getInterpolatedPixel(x, 0, 0));
	}
/** 
	* Returns a bilinearly interpolated pixel
	* 2-D Data
	**/
	public double getInterpolatedPixel(double x, double y)
	{
		return(getInterpolatedPixel(x, y, 0));  
	}
	
/** 
	* Returns a trilinearly interpolated pixel
	* or a bilinearly interpolated pixel if input is 2-D
	* or a linearly interpolated pixel if input is 1-D
	**/
	public double getInterpolatedPixel(double x, double y, double z)
	{
		int xbase, ybase, zbase;
		double d1, Hxy, Txy;
		double[] values1D = new double[2];
		double[][] values2D = new double[2][2];
		double[][][] values3D = new double[2][2][2];
		
		switch(dimension)
		{
			case 1 :
				// floor rounds toward minus infinity, so x = -0.5 gives xbase = -1 and d1 = 0.5.
				xbase = floor(x);
				d1 = x - xbase; 
				// A two-element neighbourhood has half width (2 - 1) / 2 = 0, so it holds the
				// pixels at xbase and xbase + 1.
				getNeighborhood(xbase, values1D);
				// This equals d1 * v1 + (1 - d1) * v0. For x = 3.25 it is 0.25 * p(4) + 0.75 *
				// p(3).
				return(d1 * values1D[1] - (d1 -1) * values1D[0]);
			case 2 :
				xbase = floor(x);
				ybase = floor(y);
				d1 = x - xbase;
				double d2 = y - ybase;
				getNeighborhood(xbase, ybase, values2D);

				// Bilinear step: the values are blended along y within each column, then the two
				// results are blended along x.
				return(d1 * (values2D[1][1] * d2 - values2D[1][0] * (d2 -1))
				 		   - (d1 -1) * (values2D[0][1] * d2 - values2D[0][0] * (d2 -1)));
			case 3 :
				xbase = floor(x);
				ybase = floor(y);
				zbase = floor(z);
				d1 = x - xbase;
				d2 = y - ybase;
				double d3 = z - zbase;
				getNeighborhood(xbase, ybase, zbase, values3D);

				// Hxy is the bilinear value on plane zbase and Txy the value on plane zbase + 1.
				// The two are then blended with weight d3.
				Hxy = d1 * (values3D[1][1][0] * d2 - values3D[1][0][0] * (d2 -1)) 
						- (d1 -1) * (values3D[0][1][0] * d2 - values3D[0][0][0] * (d2 -1));
				
				Txy = d1 * (values3D[1][1][1] * d2 - values3D[1][0][1] * (d2 -1)) 
						- (d1 -1) * (values3D[0][1][1] * d2 - values3D[0][0][1] * (d2 -1));
						
				return(Txy * d3 - Hxy * (d3 - 1));
		}
		// Reached only when dimension is not 1, 2 or 3.
		return(0);
	}

 /** 
	* Returns a pixel from this image.
	* For Multidimensional Data it return the first pixel from the first slice
	**/
	
	public void get(Object output)
	{
		// Reads the block starting at (0, 0, 0); its size comes from output.
		Coordinate c =  new Coordinate(0,0,0);
		get(c, output);
	}

 /** 
	* Set a pixel of this image from a given value.
	* For Multidimensional Data it sets the first pixel from the first slice
	**/
	
	public void put(Object input)
	{
		Coordinate c =  new Coordinate(0,0,0);
		put(c, input);
	}

 /** 
	* Returns the pixel of this image at the coordinates c (shifted by the border).
	* @param c The pixel coordinates.
	**/
	
	public double get(Coordinate c)
	{
		c = c.add(new Coordinate(border, dimension > 1 ? border : 0, dimension > 2 ? border : 0));
		double res = 0.0D;

			// With fast set the read is unchecked. Otherwise a failed read becomes an
			// ArrayStoreException, not an IndexOutOfBoundsException, so callers must catch that
			// type.
			if( fast )
			{
				res = ((float[])(stack[c.z]))[c.x + nx * c.y];
				return( res );
			}
			else
			{
				try
				{
					res = ((float[])(stack[c.z]))[c.x + nx * c.y];
				}
				catch (ArrayIndexOutOfBoundsException e) 
				{		
					// The cases fall through on purpose. A 3-D image checks z, then y, then x; a
					// 2-D image checks y and x; a 1-D image checks x only. If none of them is out
					// of range, nothing is thrown and 0.0 is returned.
					switch(dimension)
					{
						case 3 : 
							if(c.z < 0)
							{
								throw (new ArrayStoreException("z = " + c.z + " out of bounds z<0"));
							}	
							if(c.z >= nz)
							{
								throw (new ArrayStoreException("z = " + c.z + " out of bounds z >= nz"));			
							}
					
						case 2 : 
							if(c.y < 0)
							{
								throw (new ArrayStoreException("y = " + c.y + " out of bounds y<0"));
							}	
							if(c.y >= ny)
							{
								throw (new ArrayStoreException("y = " + c.y + " out of bounds y >= ny"));			
							}
							
						case 1 : 
							if(c.x < 0)
							{
								throw (new ArrayStoreException("x = " + c.x + " out of bounds x<0"));
							}	
							if(c.x >= nx)
							{
								throw (new ArrayStoreException("x = " + c.x + " out of bounds x >= nx"));			
							}
						break;
					}
				}		
			}
			
				return( res );
	}

/** 
	* Puts a pixel at the specified coordinates into this image.
	* @param c The coordinates of the pixel.
	* @param value The value of the pixel.
	*/
	public void put(Coordinate c, double value)
	{
		c = c.add(new Coordinate(border, dimension > 1 ? border : 0, dimension > 2 ? border : 0));
		
		if( fast )
		{
			((float[])(stack[c.z]))[c.x + nx * c.y] = (float)value;
		}
		else
		{			
			try
			{
					((float[])(stack[c.z]))[c.x + nx * c.y] = (float)value;
			}
			catch (ArrayIndexOutOfBoundsException e) 
			{
				switch(dimension)
				{
					case 3 : 
						if(c.z < 0)
						{
							throw (new ArrayStoreException("z = " + c.z + " out of bounds z<0"));
						}	
						if(c.z >= nz)
						{
							throw (new ArrayStoreException("z = " + c.z + " out of bounds z >= nz"));			
						}
				
					case 2 : 
						if(c.y < 0)
						{
							throw (new ArrayStoreException("y = " + c.y + " out of bounds y<0"));
						}	
						if(c.y >= ny)
						{
							throw (new ArrayStoreException("y = " + c.y + " out of bounds y >= ny"));			
						}
						
					case 1 : 
						if(c.x < 0)
						{
							throw (new ArrayStoreException("x = " + c.x + " out of bounds x<0"));
						}	
						if(c.x >= nx)
						{
							throw (new ArrayStoreException("x = " + c.x + " out of bounds x >= nx"));			
						}
						break;
				}
			}
		}
	}

	
 /** 
	* Returns a subvolume from this image starting at the coordinates (c.x,c.y,c.z).
	* A 1-D output follows the direction dir
	* @param c (coordinate : x,y,z) The pixel coordinates.
	* @param output the array where the function puts the pixels called
	**/
	public void get(Coordinate c, Object output)
	{
		// Dispatches on dimension and on the rank of output. A 1-D image ignores c.y and c.z.
		// Output of any other type is ignored.
		switch(dimension)
		{
			case 1 :
				if(output instanceof double[])
				{
					get(c.x, (double[])(output));
				}
				else if (output instanceof double[][])
				{
					get(c.x, 0, (double[][])(output));
				}
				else if( output instanceof double[][][])
				{
					get(c.x, 0, 0, (double[][][])(output));
				}
			break;
			case 2 :
				if(output instanceof double[][])
				{
					get(c.x, c.y, (double[][])(output));
				}
				else if (output instanceof double[][][])
				{
					get(c.x, c.y, c.z, (double[][][])(output));
				}
				else if( output instanceof double[])
				{
					get(c.x, c.y, (double[])(output));
				}
			break;
			case 3 :
				if(output instanceof double[][])
				{
					get(c.x, c.y, c.z, (double[][])(output));
				}
				else if (output instanceof double[][][])
				{
					get(c.x, c.y, c.z, (double[][][])(output));
				}
				else if( output instanceof double[])
				{
					get(c.x, c.y, c.z, (double[])(output));
				}
			break;
		}
	}

/** 
	* Put a slice into the current image
	* The slice is a 1-D image of direction dir, a 2-D image
	* or a 3-D image
	* @param c (coordinate : x,y,z) The slice coordinates.
	* @param input the object to put in the current image.
	*/
	
	public void put(Coordinate c, Object input)
	{
		switch(dimension)
		{
			case 1 :
				if(input instanceof double[])
				{
					put(c.x, (double[])(input));
				}
				else if (input instanceof double[][])
				{
					put(c.x, 0, (double[][])(input));
				}
				else if( input instanceof double[][][])
				{
					put(c.x, 0, 0, (double[][][])(input));
				}
			break;
			case 2 :
				if(input instanceof double[][])
				{
					put(c.x, c.y, (double[][])(input));
				}
				else if (input instanceof double[][][])
				{
					put(c.x, c.y, c.z, (double[][][])(input));
				}
				else if( input instanceof double[])
				{
					put(c.x, c.y, (double[])(input));
				}
			break;
			case 3 :
				if(input instanceof double[][])
				{
					put(c.x, c.y, c.z, (double[][])(input));
				}
				else if (input instanceof double[][][])
				{
					put(c.x, c.y, c.z, (double[][][])(input));
				}
				else if( input instanceof double[])
				{
					put(c.x, c.y, c.z, (double[])(input));
				}
			break;
		}
	}

/** 
	* Returns a subvolume from the current image
	* The size of the subvolume is the size of the output
	* all the pixels are stored into a cube array output
	* @param x, y, z The subvolume coordinates.
	* @param output the subvolume where the function puts all the pixels called.
	*/

		 	public void get(int x, int y, int z, double[][][] output)
			{
				int xx = x + border;
				int yy = y + border;
				int zz = z + border;
				double pixel = 0.0D;
				
				int TXSize = output.length;
				int TYSize = output[0].length;
				int TZSize = output[0][0].length;
			
				if(fast)
				{
						// Fast mode does no bounds checks. A block crossing the right edge
						// silently wraps into the next row, and a block leaving the slice or the
						// stack throws a plain ArrayIndexOutOfBoundsException.
						int begin = xx + yy * nx;
						// After TXSize pixels of one row, adding nx - TXSize moves the index to
						// the block's first column in the next row. With nx = 10 and TXSize = 4
						// the step is 6.
						int plus = nx - TXSize;
						for(int k = 0; k < TZSize; k++)
						{
							int index = begin;
							for(int j = 0; j < TYSize; j++)
							{
								for(int i = 0; i < TXSize; i++)
								{
									output[i][j][k] = ((float[])(stack[zz]))[index++];
								}
								index += plus;
							}
						
							zz++;
						}
				}
				else
				{
						try
						{
							// Reading index -1 of the slice array always throws
							// ArrayIndexOutOfBoundsException, which sends an x outside [0, nx) to
							// the catch. An x overflow would not fail by itself: the flat index x
							// + nx * y wraps into the neighbouring row, so with nx = 10, x = 10
							// and y = 2 the index 30 is pixel (0, 3).
							if(xx < 0)
							{
								pixel = ((float[])(stack[-1]))[0];
							}
							if(xx >= nx)
							{
								pixel = ((float[])(stack[-1]))[0];
							}
							// Reading the first pixel of the block checks y and z. If either is
							// out of range the catch runs, and MessageOutofBounds names the first
							// bad coordinate.
							pixel = ((float[])(stack[zz]))[xx + yy * nx];
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( xx, yy, zz, nx, ny, nz);
							return;
						}
						catch(NullPointerException e)
						{
							MessageOutofBounds( xx, yy, zz, nx, ny, nz);
							return;
						}
						
						try
						{
							// This is the second probe. A block whose x range runs past nx is
							// forced into the catch. The far corner is then read, so a block
							// running past ny or nz fails before any output element is written.
							if(xx + TXSize > nx)
							{
								pixel = ((float[])(stack[-1]))[0];
							}
							// The far corner is (xx + TXSize - 1, yy + TYSize - 1, zz + TZSize -
							// 1). With nx = 10, xx = 2, yy = 1 and a 3 by 2 plane, the probe reads
							// index 4 + 2 * 10 = 24.
							pixel = ((float[])(stack[zz + TZSize - 1]))[xx + TXSize - 1 + (yy + TYSize - 1) * nx];
				
							int zstart = zz;
							int begin = xx + yy * nx;
							int plus = nx - TXSize;
							for(int k = 0; k < TZSize; k++)
							{
								int index = begin;
								for(int j = 0; j < TYSize; j++)
								{
									for(int i = 0; i < TXSize; i++)
									{
										output[i][j][k] = ((float[])(stack[zstart]))[index++];
									}
									index += plus;
								}
							
								zstart++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
								throw (new ArrayStoreException(e + "Out the image"));
						}
						catch(NullPointerException e)
						{
								throw (new ArrayStoreException(e + "Out the image"));
						}
				  }
				}

/** 
	* Returns a plane from the current image
	* The plane is taken in the direction dir (3, 4 or 5)
	* The size of the plane is the size of the output
	* all the pixels are stored into a matrix array output
	* @param x, y, z The plane coordinates.
	* @param output the plane where the function puts all the pixels called.
	*/
						
		public void get(int x, int y, int z, double[][] output)
		{
			int xx = x;
			int yy = y;
			int zz = z;	
			double pixel = 0;
			
				// Direction 3 reads an x-y plane of slice z. Direction 4 reads the plane through
				// column x, with z along the first output index and y along the second. Direction
				// 5 reads the plane through row y, with x along the first index and z along the
				// second.
				switch(dir)
				{
					case XY : 									
						if(fast)
						{
								int xxx = xx + border;
								int yyy = yy + border;
								int zzz = zz + border;
								
								int TXSize = output.length;
								int TYSize = output[0].length;
								pixel = 0.0D;
						
								int index = yyy * nx + xxx;
								int plus = nx - TXSize;
								for(int j = 0; j < TYSize; j++)
								{
									for(int i = 0; i < TXSize; i++)
									{							
										pixel = ((float[])(stack[zzz]))[index++];
										
										output[i][j] = pixel; 
									}
									index += plus;
								}	
						}
						else
						{
							// Without fast, the whole slice is copied into a temporary 2-D image,
							// and the 2-D get does the bounds checks. The temporary has border 0,
							// so it is read at the stored coordinates.
							Data div = new FloatDataExtended(nx,ny);
							Object[] im = div.getReferencePixels();
							
							zz += border;
							try
							{
								int count = nx * ny;
								int i = 0;
								for(int j = 0; j < count; j++)
								{
									((float[])(im[0]))[i] = ((float[])(stack[zz]))[i];
									i ++;
								}
							}
							catch(ArrayIndexOutOfBoundsException e)
							{
								MessageOutofBounds( 0, 0, zz, nx, ny, nz);
								return;
							}  
							catch(NullPointerException e)
							{
								MessageOutofBounds( 0, 0, zz, nx, ny, nz);
								return;
							} 
		
							div.get(x + border,y + border,output);
						}

					break;
				
					case ZY : 
						if(fast)
						{
							int xxx = xx + border;
							int yyy = yy + border;
							int zzz = zz + border;
								
							int TXSize = output.length;
							int TYSize = output[0].length;
							pixel = 0.0D;
							
							int index = yyy * nx + xxx;
							
							for(int j = 0; j < TYSize; j++)
							{
								// k walks through the slices, so the first output index runs along
								// z.
								int k = zzz;
								for(int i = 0; i < TXSize; i++)
								{							
										pixel = ((float[])(stack[k]))[index];
										
										
										output[i][j] = pixel; 
										k++;
								}

								index += nx;
							}	
						}
						else
						{
							// The temporary is nz wide and ny high. Its pixel (k, j) is pixel (xx,
							// j) of slice k.
							Data div = new FloatDataExtended(nz,ny);
							Object[] im = div.getReferencePixels();
							
							xx += border;
							try
							{
								int xxx = xx;
								int i = 0;
								for(int j = 0; j < ny; j++)
								{
									for(int k = 0; k < nz; k++)
									{
										((float[])(im[0]))[i] = ((float[])(stack[k]))[xxx];
										i ++;
									}
									xxx += nx;
								}
							}
							catch(ArrayIndexOutOfBoundsException e)
							{
								MessageOutofBounds( xx, 0, 0, nx, ny, nz);
								return;
							}  
		
							div.get(z + border,y + border,output);
						}
					break;
				
					case XZ : 
						if(fast)
						{
							int xxx = xx + border;
							int yyy = yy + border;
							int zzz = zz + border;
								
							int TXSize = output.length;
							int TYSize = output[0].length;
							pixel = 0.0D;
	
							int ind = yyy * nx + xxx;
							
							for(int j = 0; j < TYSize; j++)
							{
								for(int i = 0; i < TXSize; i++)
								{							
										pixel = ((float[])(stack[zzz]))[ind + i];
										
										
										output[i][j] = pixel; 
								}

								zzz++;
							}	
						}
						else
						{
							// The temporary is nx wide and nz high. Its row k is row yy of slice
							// k.
							Data div = new FloatDataExtended(nx,nz);
							Object[] im = div.getReferencePixels();
							
							yy += border;
							try
							{
								int yyy = yy * nx;
								int i = 0;
								for(int k = 0; k < nz; k++)
								{
									for(int j = 0; j < nx; j++)
									{
										((float[])(im[0]))[i] = ((float[])(stack[k]))[j + yyy];
										i ++;
									}
								}
							}
							catch(ArrayIndexOutOfBoundsException e)
							{
								MessageOutofBounds( 0, yy, 0, nx, ny, nz);
								return;
							}  
		
							div.get(x + border,z + border,output);
						}
					break;

					default : throw (new ArrayStoreException("Unexpected direction" + dir));
				}
		}

		public void get(int x, int y, int z, double[] output)
		{
			int xx = x;
			int yy = y;
			int zz = z;	
			double pixel = 0;
			
			// Direction 0 reads along x, 1 along y and 2 along z, starting at (x, y, z).
			switch(dir)
			{
				case X : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;

						int TXSize = output.length;
						pixel = 0.0D;
						
						int begin = xxx + nx * yyy;
						int end = begin + TXSize;
						int rcount = 0;

						for(int i = begin; i < end; i++)
						{
							pixel = ((float[])(stack[zzz]))[i];
							
					
							output[rcount] = pixel; 
							rcount++;
						}
					}
					else
					{
						Data div = new FloatDataExtended(nx,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						zz += border;
						try
						{
							int count = nx * ny;
							int i = 0;
							for(int j = 0; j < count; j++)
							{
								im[i] = ((float[])(stack[zz]))[i];
								i ++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						} 
	
						div.setDirection(X);
						div.get(x + border,y + border,output);
					}

				break;
				
				case Y : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;
					
						pixel = 0.0D;
		
						int TYSize = output.length;
						int begin = yyy * nx + xxx;
						int end = begin + TYSize * nx;
						int rcount = 0;
					
							// The index steps by nx, which moves one row down in the same column.
							for(int j = begin; j < end; j +=nx)
							{
								pixel = ((float[])(stack[zzz]))[j];
								
									
								output[rcount++] = pixel; 
							}
					}
					else
					{
						Data div = new FloatDataExtended(nx,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						zz += border;
						try
						{
							int count = nx * ny;
							int i = 0;
							for(int j = 0; j < count; j++)
							{
								im[i] = ((float[])(stack[zz]))[i];
								i ++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
	
						// The temporary's own dir starts at 0, so direction 1 has to be set on it.
						div.setDirection(Y);
						div.get(x + border,y + border,output);
					}
				break;
				
				case Z : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;
						
						pixel = 0.0D;
				
						int TZSize = output.length;
						int begin = yyy * nx + xxx;
						int rcount = 0;

						for(int k = 0; k < TZSize; k++)
						{
								// The index stays fixed while zzz moves to the next slice.
								pixel = ((float[])(stack[zzz++]))[begin];
								
										
								output[rcount++] = pixel; 
						}
					}
					else
					{
						// Pixel (k, j) of the temporary is (xx, j) of slice k, so its row y is the
						// z-line through (xx, y).
						Data div = new FloatDataExtended(nz,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						xx += border;
						try
						{
							int i = 0;
							int xxx = xx;
							for(int j = 0; j < ny; j++)
							{
								for(int k = 0; k < nz; k++)
								{
									im[i] = ((float[])(stack[k]))[xxx];
									i ++;
								}
								xxx += nx;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( xx, 0, 0, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( xx, 0, 0, nx, ny, nz);
							return;
						}  
	
						// Direction 0 on the temporary reads one of its rows, which is the z
						// direction here.
						div.setDirection(X);
						div.get(z + border,y + border,output);
					}
				break;
				
				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}
		}

		/**
		 * Reads the block whose top-left corner is (x, y) on slice 0, so output[i][j] gets pixel
		 * (x + i, y + j).
		 */
		public void get(int x, int y, double[][] output)
		{
					int xx = x + border;
					int yy = y + border;
					double pixel = 0.0D;
					
					int TXSize = output.length;
					int TYSize = output[0].length;

					if( fast )
					{
						int index = yy * nx + xx;
						int plus = nx - TXSize;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								output[i][j] = ((float[])(stack[0]))[index++];
							}
							index += plus;
						}
						return;
					}

					try
					{
						// As in the 3-D form, an x outside the row is forced into the catch, since
						// the flat index alone would wrap.
						if(xx < 0)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						if(xx >= nx)
						{
							pixel = ((float[])(stack[-1]))[0];			
						}
						
						// Reading the start pixel checks y.
						pixel = ((float[])(stack[0]))[xx + nx * yy];
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						MessageOutofBounds( xx, yy, 0, nx, ny, nz);
						return;
					}
				
					try
					{
						if(xx + TXSize > nx)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						// The far corner is probed, so a block crossing the bottom fails before
						// output is filled.
						pixel = ((float[])(stack[0]))[xx + TXSize - 1 + (yy + TYSize - 1) * nx];
				
						int index = yy * nx + xx;
						int plus = nx - TXSize;
						
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								output[i][j] = ((float[])(stack[0]))[index++];
							}
							index += plus;
						}
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						throw (new ArrayStoreException(e + " Out of the image"));
					}
		}

		/**
		 * Reads a vector from slice 0 starting at (x, y), along x for dir 0 and along y for dir 1.
		 */
		public void get(int x, int y, double[] output)
		{	
			int xx = x + border;
			int yy = y + border;
			double pixel = 0;
			
			switch(dir)
			{
				case X : 
				{
							int TXSize = output.length;
							
							if( fast )
							{	
									int begin = yy * nx + xx;
									for(int i = 0; i < TXSize; i++)
									{
										output[i] = ((float[])(stack[0]))[begin++];
									}
							}
							else
							{
									try
									{
										if(xx >= nx)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
										// Probes the start of row yy, which fails for a row
										// outside the image.
										pixel = ((float[])(stack[0]))[yy * nx];
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										MessageOutofBounds( xx, yy, 0, nx, ny, nz);
										return;
									}

									try
									{
										if(xx < 0)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										if(xx + TXSize > nx)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
										int begin = yy * nx + xx;
										for(int i = 0; i < TXSize; i++)
										{
											output[i] = ((float[])(stack[0]))[begin++];
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										throw (new ArrayStoreException(e + " Out of the image"));
									}
							}
				}
				break;
				
				case Y : 
				{
							int TXSize = output.length;
							
							if( fast )
							{	
									int begin = yy * nx + xx;
									for(int i = 0; i < TXSize; i++)
									{
										output[i] = ((float[])(stack[0]))[begin];
										begin += nx;
									}
							}
							else
							{
									try
									{
										if(xx < 0)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										if(xx >= nx)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										MessageOutofBounds( xx, 0, 0, nx, ny, nz);
										return;
									}

									try
									{
										// Probes the last pixel of the column before reading.
										pixel = ((float[])(stack[0]))[xx + (yy + TXSize - 1) * nx];
				
										int begin = yy * nx + xx;
										for(int i = 0; i < TXSize; i++)
										{
											output[i] = ((float[])(stack[0]))[begin];
											begin += nx;
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										throw (new ArrayStoreException(e + " Out of the image"));
									}
							}
				}
				break;
				
				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}
		}

		/**
		 * Reads output.length pixels of slice 0 from x onward.
		 */
		public void get(int x, double[] output)
		{	
			int xx = x + border;
			double pixel = 0;

							int TXSize = output.length;
							int begin = xx;
							int rcount = 0;
							
							if( fast )
							{	
									for(int i = begin; i < (begin + TXSize); i++)
									{
										output[rcount] = ((float[])(stack[0]))[i];
										rcount++;
									}
							}
							else
							{
									try
									{
										if(xx < 0)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										if(xx >= nx)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										MessageOutofBounds( xx, 0, 0, nx, ny, nz);
										return;
									}
				
									try
									{
										if(xx + TXSize > nx)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										int end = begin + TXSize;
										for(int i = begin; i < end; i++)
										{
											output[rcount++] = ((float[])(stack[0]))[i];
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										throw (new ArrayStoreException(e + " Out of the image"));
									}
							}
		}

		
		/** 
		 	* Puts a volume (cube) at the specified coordinates into this image.
		 	* The part of the volume lying outside the image is cut off.
			* @param x The x-coordinate of the volume.
			* @param y The y-coordinate of the volume.
			* @param z The z-coordinate of the volume.
			* @param value The volume to put.
	*/

		public void put(int x, int y, int z,  double[][][] value)
		{
			int xx = x + border;
			int yy = y + border;
			int zz = z + border;
			
			int TXSize = value.length;
			int TYSize = value[0].length;
			int TZSize = value[0][0].length;
			double pixel = 0.0D;
			
			// Fast mode writes without checks. Otherwise the start must lie inside the image, and
			// a block running past nx, ny or nz is cut to fit. value is indexed [x][y][z].
			if(fast)
			{
						int begin = yy * nx + xx;
						for(int k = 0; k < TZSize; k++)
						{	
							int index = begin;
							for(int j = 0; j < TYSize; j++)
							{
								for(int i = 0; i < TXSize; i++)
								{
									((float[])(stack[zz]))[i + index] = (float)value[i][j][k];
								}
								index += nx;
							}
							zz++;
						}
			}
			else
			{
				try
				{
					// An x outside the row is forced into the catch, as in get.
					if(xx < 0)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
					if(xx >= nx)
					{
						pixel = ((float[])(stack[-1]))[0];			
					}
					
					pixel = ((float[])(stack[zz]))[xx + yy * nx];
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
						MessageOutofBounds( xx, yy, zz, nx, ny, nz);
						return;
				}
				catch(NullPointerException e) 
				{
						MessageOutofBounds( xx, yy, zz, nx, ny, nz);
						return;
				}

				int begin = yy * nx + xx;
				int zrcount = zz;
			
				try
				{
					if(xx + TXSize > nx)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
					// The far-corner read makes an overlong block fail before the first write, so
					// the catch starts from a block that has not been written.
					pixel = ((float[])(stack[zz + TZSize - 1]))[xx + TXSize - 1 + (yy + TYSize - 1) * nx];
					for(int k = 0; k < TZSize; k++)
					{
						int index = begin;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zrcount]))[i + index] = (float)value[i][j][k];
							}
							index += nx;
						}
						zrcount ++;
					}
				}
				catch(ArrayIndexOutOfBoundsException | NullPointerException e)
				{
					// Each size is cut to what is left of the image. With nx = 10, xx = 7 and
					// TXSize = 5, only columns 7 to 9 are written. Only the far edges are cut; the
					// start was already checked.
					if(xx + TXSize > nx) TXSize = nx - xx;
					if(yy + TYSize > ny) TYSize = ny - yy;
					if(zz + TZSize > nz) TZSize = nz - zz;
					
					for(int k = 0; k < TZSize; k++)
					{
						int index = begin;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zrcount]))[i + index] = (float)value[i][j][k];
							}
							index += nx;
						}
						zrcount ++;
					}
				}
			}
		 }

		/** 
		 	* Puts a plane at the specified coordinates into this image.
		 	* The plane is put in the direction dir (3, 4 or 5)
			* @param x The x-coordinate of the plane.
			* @param y The y-coordinate of the plane.
			* @param z The z-coordinate of the plane.
			* @param value The plane to put.
	*/
		
		public void put(int x, int y, int z,  double[][] value)
		{
			int xx = x + border;
			int yy = y + border;
			int zz = z + border;

			if(fast)
			{
					int TXSize = value.length;
					int TYSize = value[0].length;
					
						// Direction 3 writes an x-y plane on slice z. Direction 4 writes
						// value[i][j] at (x, y + j) of slice z + i. Direction 5 writes value[i][j]
						// at (x + i, y) of slice z + j.
						switch(dir)
						{
							case XY : 					
							{
											int begin = yy * nx + xx;
											for(int j = 0; j < TYSize; j++)
											{	
												for(int i = 0; i < TXSize; i++)
												{
													((float[])(stack[zz]))[i + begin] = (float)value[i][j];
												}
												begin += nx;
											}	
							}
							return;	
											
							case ZY : 
							{
											int begin = yy * nx + xx;
											for(int j = 0; j < TYSize; j++)
											{
												for(int i = 0; i < TXSize; i++)
												{
													((float[])(stack[zz + i]))[begin] = (float)value[i][j];
												}
												begin += nx;
											}
							}
							return;
										
							case XZ : 						
							{
											int begin = yy * nx + xx;
											for(int j = 0; j < TYSize; j++)
											{
												for(int i = 0; i < TXSize; i++)
												{
													((float[])(stack[zz]))[begin + i] = (float)value[i][j];
												}
												zz++;
											}
							}
							return;

							default : throw (new ArrayStoreException("Unexpected direction" + dir));
					}
			}

			double pixel = 0.0D;
					
			try
			{
				if(xx < 0)
				{
					pixel = ((float[])(stack[-1]))[0];
				}
				if(xx >= nx)
				{
					pixel = ((float[])(stack[-1]))[0];			
				}
				
				pixel = ((float[])(stack[zz]))[xx + yy * nx];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				MessageOutofBounds( xx, yy, zz, nx, ny, nz);
				return;
			}
			catch(NullPointerException e) 
			{
				MessageOutofBounds( xx, yy, zz, nx, ny, nz);
				return;
			}

			int TXSize = value.length;
			int TYSize = value[0].length;

			switch(dir)
			{
				case XY : 					
					try
					{
						if(xx + TXSize > nx)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						pixel = ((float[])(stack[zz]))[xx + TXSize - 1 + (yy + TYSize - 1) * nx];
		
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{	
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zz]))[i + begin] = (float)value[i][j];
							}
							begin += nx;
						}
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						if(xx + TXSize > nx) TXSize = nx - xx;
						if(yy + TYSize > ny) TYSize = ny - yy;
						
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{	
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zz]))[i + begin] = (float)value[i][j];
							}
							begin += nx;
						}
					}
					return;
					
				case ZY : 					
					try
					{
						if(xx + TXSize > nx)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						pixel = ((float[])(stack[zz + TXSize - 1]))[ xx + ((yy + TYSize - 1) * nx) ];
		
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{	
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zz + i]))[begin] = (float)value[i][j];
							}
							begin += nx;
						}
					}
					catch(ArrayIndexOutOfBoundsException | NullPointerException e)
					{
						// For direction 4 the first index runs along z, so it is cut against nz,
						// not nx.
						if(yy + TYSize > ny) TYSize = ny - yy;
						if(zz + TXSize > nz) TXSize = nz - zz;
						
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{	
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zz + i]))[begin] = (float)value[i][j];
							}
							begin += nx;
						}
					}
					return;
					
				case XZ : 
				{
					int zcount = zz;
					try
					{
						if(xx + TXSize > nx)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						pixel = ((float[])(stack[zz + TYSize - 1]))[xx + TXSize - 1 + yy * nx];
		
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zcount]))[begin + i] = (float)value[i][j];
							}
							zcount++;
						}
					}
					catch(ArrayIndexOutOfBoundsException | NullPointerException e)
					{
						if(xx + TXSize > nx) TXSize = nx - xx;
						// For direction 5 the second index runs along z, so it is cut against nz.
						if(zz + TYSize > nz) TYSize = nz - zz;
						
						int begin = yy * nx + xx;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								((float[])(stack[zcount]))[begin + i] = (float)value[i][j];
							}
							zcount++;
						}
					}
				}
				return;

				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}
		}
		
/** 
	* Put into this image a 1-D vector at the coordinates (x,y,z) in direction dir.
	* @param x The x-coordinate of the pixel.
	* @param y The y-coordinate of the pixel.
	* @param z The z-coordinate of the pixel.
	* @param value The vector to put.
	*/
		
	 	public void put(int x, int y, int z,	double[] value)
		{
			int xx = x + border;
			int yy = y + border;
			int zz = z + border;
			
			if(fast)
			{
				int TXSize = value.length;
				switch(dir)
				{
					case X : 					
					{
						int begin = xx + yy * nx;
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zz]))[begin++] = (float)value[i];
						} 
					}
					return;
					
					case Y : 
					{
						int begin = xx + yy * nx;
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zz]))[begin] = (float)value[i];
							begin += nx;
						} 
					}
					return;
					
					case Z : 
					{
						int begin = xx + yy * nx;
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zz++]))[begin] = (float)value[i];
						} 
					}
					return;
					
					default : throw (new ArrayStoreException("Unexpected direction" + dir));
				}
			}

			int begin = xx + yy * nx;
			double pixel = 0.0D;
			
			try
			{
				if(xx < 0)
				{
					pixel = ((float[])(stack[-1]))[0];
				}
				if(xx >= nx)
				{
					pixel = ((float[])(stack[-1]))[0];			
				}
				
				pixel = ((float[])(stack[zz]))[xx + yy * nx];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
					MessageOutofBounds( xx, yy, zz, nx, ny, nz);
					return;
			}
			catch(NullPointerException e) 
			{
					MessageOutofBounds( xx, yy, zz, nx, ny, nz);
					return;
			}

			int TXSize = value.length;
			// Directions 0, 1 and 2 write along x, y and z starting at (x, y, z). A vector longer
			// than the room left is cut at the edge.
			switch(dir)
			{
				case X : 					
					try
					{
						if(xx + TXSize > nx)
						{
							pixel = ((float[])(stack[-1]))[0];
						}
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zz]))[begin++] = (float)value[i];
						} 
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						int start = xx + yy * nx;
						// count is the room left in the row. With nx = 10 and xx = 7, only
						// value[0] to value[2] are written.
						int count = nx - xx;
						for(int i = 0; i < count; i++)
						{
							((float[])(stack[zz]))[start++] = (float)value[i];
						} 
					}
					return;
				
				case Y : 
					try
					{
						pixel = ((float[])(stack[zz]))[xx + (yy + TXSize - 1) * nx ];
						
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zz]))[begin] = (float)value[i];
							begin += nx;
						} 
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						int count = ny - yy;
						int start = xx + yy * nx;
						for(int i = 0; i < count; i++)
						{
							((float[])(stack[zz]))[start] = (float)value[i];
							start += nx;
						} 
					}
					return;
				
				case Z : 
				{
					int zcount = zz;
					try
					{
						pixel = ((float[])(stack[zz + TXSize - 1]))[xx + yy * nx ];
						
						for(int i = 0; i < TXSize; i++)
						{
							((float[])(stack[zcount++]))[begin] = (float)value[i];
						} 
					}
					catch(ArrayIndexOutOfBoundsException | NullPointerException e)
					{
						int count = nz - zz;
						for(int i = 0; i < count; i++)
						{
							((float[])(stack[zz++]))[begin] = (float)value[i];
						}
					}
				}
				return;
				
				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}				  
		}
		
/** 
	* Put into this image a 2-D block whose top-left corner is (x,y) on slice 0.
	* The part of the block lying outside the image is cut off.
	* @param x The x-coordinate of the corner.
	* @param y The y-coordinate of the corner.
	* @param value The block to put; value[i][j] goes to (x + i, y + j).
	*/
		
		public void put(int x, int y, double[][] value)
		{
			int xx = x + border;
			int yy = y + border;
			int TXSize = value.length;
			int TYSize = value[0].length;

			if(!fast)
			{
				if(xx < 0 || xx >= nx || yy < 0 || yy >= ny)
				{
					MessageOutofBounds( xx, yy, 0, nx, ny, nz);
					return;
				}
				if(xx + TXSize > nx) TXSize = nx - xx;
				if(yy + TYSize > ny) TYSize = ny - yy;
			}

			int index = yy * nx + xx;
			int plus = nx - TXSize;
			for(int j = 0; j < TYSize; j++)
			{
				for(int i = 0; i < TXSize; i++)
				{
					((float[])(stack[0]))[index++] = (float)value[i][j];
				}
				index += plus;
			}
		}

/** 
	* Put into this image a 1-D vector at the coordinates (x,y) in direction dir.
	* The part of the vector lying outside the image is cut off.
	* @param x The x-coordinate of the pixel.
	* @param y The y-coordinate of the pixel.
	* @param value The vector to puts into the current image
	*/
		
	 	public void put(int x, int y,	double[] value)
		{
			int xx = x + border;
			int yy = y + border;
			
			if(fast)
			{
				switch(dir)
				{
					case X : 
					{
						int TXSize = value.length;
						int begin = yy * nx + xx;
						int start = 0;
						int end;
											
						// A vector that starts before the image skips its first -xx values. A
						// vector running past the edge stops at the edge.
						if(xx >= 0)
						{
							if(xx <= nx - TXSize)
							{
								end = TXSize;
							}
							else
							{
								// With xx = 8, TXSize = 5 and nx = 10, values 0 and 1 go to
								// columns 8 and 9.
								end = -xx + nx;
							}
							for(int i = start; i < end; i++)
							{
								((float[])(stack[0]))[begin++] = (float)value[i];
							} 
							return;
						}

						begin = yy * nx;
						// With xx = -2, TXSize = 5 and nx = 10, values 2 to 4 go to columns 0 to
						// 2.
						start = -xx;
						if(xx <= nx - TXSize)
						{
							end = TXSize;
						}
						else
						{
							end = -xx + nx;
						}
						for(int i = start; i < end; i++)
						{
							((float[])(stack[0]))[begin++] = (float)value[i];
						}
					}
					return;
				
					case Y : 
					{
						int TXSize = value.length;
						int begin = yy * nx + xx;
						int start = 0;
						int end;
											
						if(yy >= 0)
						{
							if(yy <= ny - TXSize)
							{
								end = TXSize;
							}
							else
							{
								end = -yy + ny;
							}
							for(int i = start; i < end; i++)
							{
								((float[])(stack[0]))[begin] = (float)value[i];
								begin += nx;
							} 
							return;
						}

						begin = xx;
						start = -yy;
						if(yy <= ny - TXSize)
						{
							end = TXSize;
						}
						else
						{
							end = -yy + ny;
						}
						for(int i = start; i < end; i++)
						{
							((float[])(stack[0]))[begin] = (float)value[i];
							begin += nx;
						}
					}
					return;
				
					 default : throw (new ArrayStoreException("Unexpected direction" + dir));
				}
			}
			else
			{
				switch(dir)
				{
					case X : 
					{
						int TXSize = value.length;
						double pixel = 0.0D;
						
						try
						{
							if(xx >= nx)
							{
								pixel = ((float[])(stack[-1]))[0];			
							}
							// Only the existence of row yy and the condition xx < nx are checked
							// here. A negative xx is not refused; it is clipped below.
							pixel = ((float[])(stack[0]))[yy * nx];
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
								MessageOutofBounds( xx, yy, 0, nx, ny, nz);
								return;
						}
						
						int begin = yy * nx + xx;
						int start = 0;
						int end;
											
						if(xx >= 0)
						{
							if(xx <= nx - TXSize)
							{
								end = TXSize;
							}
							else
							{
								end = -xx + nx;
							}
							for(int i = start; i < end; i++)
							{
								((float[])(stack[0]))[begin++] = (float)value[i];
							} 
							return;
						}

						begin = yy * nx;
						start = -xx;
						if(xx <= nx - TXSize)
						{
							end = TXSize;
						}
						else
						{
							end = -xx + nx;
						}
						for(int i = start; i < end; i++)
						{
							((float[])(stack[0]))[begin++] = (float)value[i];
						}
					}
					return;
				
					case Y : 
					{
						int TXSize = value.length;
						double pixel = 0.0D;
						
						try
						{
							if(xx >= nx)
							{
								pixel = ((float[])(stack[-1]))[0];			
							}
							// The probe reads row yy, so a negative yy throws here. Past the probe
							// only the bottom end is trimmed.
							pixel = ((float[])(stack[0]))[yy * nx];
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
								MessageOutofBounds( xx, yy, 0, nx, ny, nz);
								return;
						}

						int begin = yy * nx + xx;
						int start = 0;
						int end;
											
						if(yy >= 0)
						{
							if(yy <= ny - TXSize)
							{
								end = TXSize;
							}
							else
							{
								end = -yy + ny;
							}
							for(int i = start; i < end; i++)
							{
								((float[])(stack[0]))[begin] = (float)value[i];
								begin += nx;
							} 
							return;
						}

						begin = xx;
						start = -yy;
						if(yy <= ny - TXSize)
						{
							end = TXSize;
						}
						else
						{
							end = -yy + ny;
						}
						for(int i = start; i < end; i++)
						{
							((float[])(stack[0]))[begin] = (float)value[i];
							begin += nx;
						}
					}
					return;
					
					default : throw (new ArrayStoreException("Unexpected direction" + dir));
				}
			}					
		}
		
/** 
	* Put into this image a 1-D vector at the coordinate (x).
	* @param x The x-coordinate of the pixel.
	* @param value The vector to puts into the current image
	*/
		public void put(int x, double[] value)
		{
			int xx = x + border;
			
			// Fast mode writes without checks. Otherwise x must lie inside the row, and the tail
			// past nx is dropped.
			if(fast)
			{
					int TXSize = value.length;
					for(int i = 0; i < TXSize; i++)
					{
						((float[])(stack[0]))[xx + i] =	(float)value[i];
					}		
			}
			else
			{
				double pixel = 0.0D;
						
				try
				{
					if(xx < 0)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
					if(xx >= nx)
					{
						pixel = ((float[])(stack[-1]))[0];			
					}
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					MessageOutofBounds( xx, 0, 0, nx, ny, nz);
					return;
				}

				int TXSize = value.length;
				try
				{
					if(xx + TXSize > nx)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
				
					for(int i = 0; i < TXSize; i++)
					{
						((float[])(stack[0]))[xx + i] = (float)value[i];
					} 
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					int count = nx - xx;
		
					for(int i = 0; i < count; i++)
					{
						((float[])(stack[0]))[xx++] = (float)value[i];
					}
				}
			}
		}

 /** 
	* Returns the neighborhood centered on the coordinates (c.x,c.y,c.z).
	* A 1-D output follows the direction dir
	* @param c (coordinate : x,y,z) The center coordinates.
	* @param output the array where the function puts the pixels called
	**/
	public void getNeighborhood(Coordinate c, Object output)
	{
		// Same dispatch as get(Coordinate, Object), but every read is centred on c.
		switch(dimension)
		{
			case 1 :
				if(output instanceof double[])
				{
					getNeighborhood(c.x, (double[])(output));
				}
				else if (output instanceof double[][])
				{
					getNeighborhood(c.x, 0, (double[][])(output));
				}
				else if( output instanceof double[][][])
				{
					getNeighborhood(c.x, 0, 0, (double[][][])(output));
				}
			break;
			case 2 :
				if(output instanceof double[][])
				{
					getNeighborhood(c.x, c.y, (double[][])(output));
				}
				else if (output instanceof double[][][])
				{
					getNeighborhood(c.x, c.y, c.z, (double[][][])(output));
				}
				else if( output instanceof double[])
				{
					getNeighborhood(c.x, c.y, (double[])(output));
				}
			break;
			case 3 :
				if(output instanceof double[][])
				{
					getNeighborhood(c.x, c.y, c.z, (double[][])(output));
				}
				else if (output instanceof double[][][])
				{
					getNeighborhood(c.x, c.y, c.z, (double[][][])(output));
				}
				else if( output instanceof double[])
				{
					getNeighborhood(c.x, c.y, c.z, (double[])(output));
				}
			break;
		}
	}

		/** 
		 	* Returns the volume (cube) centered on the specified coordinates.
			* @param x The x-coordinate of the center.
			* @param y The y-coordinate of the center.
			* @param z The z-coordinate of the center.
			* @param output The cube where the function puts the pixels.
	*/
		
	 	public void getNeighborhood(int x, int y, int z, double[][][] output)
		{
			int xx = x + border;
			int yy = y + border;
			int zz = z + border;
			
			int TXSize = output.length;
			int TYSize = output[0].length;
			int TZSize = output[0][0].length;
			
			// These are the half sizes of the window. A window of 5 gives 2 and covers x - 2 to x
			// + 2. An even window of 4 gives 1 and covers x - 1 to x + 2.
			int TXSize2 = (TXSize - 1 ) / 2;
			int TYSize2 = (TYSize - 1 ) / 2;
			int TZSize2 = (TZSize - 1 ) / 2;
			
			int x0 = xx - TXSize2 ;
			int y0 = yy - TYSize2 ;
			int z0 = zz - TZSize2 ;
			
			double pixel = 0.0D;
			
			if(fast)
			{
				int begin = x0 + nx * y0;
				int start = z0;
				int plus = nx - TXSize;
				
				for(int k = 0; k < TZSize; k++)
				{
					int index = begin;
					for(int j = 0; j < TYSize; j++)
					{
						for(int i = 0; i < TXSize; i++)
						{
							output[i][j][k] = ((float[])(stack[start]))[index++];
						}
						index += plus;
					}
						
					start++;
				} 
			}
			else
			{
				try
				{
					if(xx < 0)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
					if(xx >= nx)
					{
						pixel = ((float[])(stack[-1]))[0];			
					}
					
					pixel = ((float[])(stack[zz]))[xx + nx * yy];
				}
				catch(ArrayIndexOutOfBoundsException  e)
				{
					MessageOutofBounds( xx, yy, zz, nx, ny, nz);
					return;
				}
				catch(NullPointerException e)
				{
					MessageOutofBounds( xx, yy, zz, nx, ny, nz);
					return;
				}

				try
				{
					// Non-fast mode reads only when half <= xx <= nx - TXSize + half; any other xx
					// throws. The probe reads the window's far corner.
					if(xx < TXSize2)
					{
						pixel = ((float[])(stack[-1]))[0];
					}
					if(xx > nx - TXSize + TXSize2)
					{
						pixel = ((float[])(stack[-1]))[0];			
					}
					pixel = ((float[])(stack[z0 + TZSize - 1]))[x0 + TXSize - 1 + (y0 + TYSize - 1) * nx];
				
					int start = z0;
					int begin = x0 + nx * y0;
					int plus = nx - TXSize;
					for(int k = 0; k < TZSize; k++)
					{
						int index = begin;
						for(int j = 0; j < TYSize; j++)
						{
							for(int i = 0; i < TXSize; i++)
							{
								output[i][j][k] = ((float[])(stack[start]))[index++];
							}
							index += plus;
						}
							
						start++;
					}
				}
				catch(ArrayIndexOutOfBoundsException e)
				{
					throw (new ArrayStoreException(e + " Out of the image"));
				}
				catch(NullPointerException e)
				{
					throw (new ArrayStoreException(e + " Out of the image"));
				}
			}
		}
		
/** 
	* Returns the plane neighborhood centered on a pixel of the current image
	* The plane is taken in the direction dir (3, 4 or 5)
	* @param x : the pixel coordinate
	* @param y 
	* @param z 
	* @param output 2-D array the reference to the output data 
	*/
 	public void getNeighborhood(int x, int y, int z, double[][] output)
	{		
		int xx = x ;
		int yy = y ;
		int zz = z ;	
		double pixel = 0;
			
		// The directions have the same meaning as in get, but the plane is centred on (x, y, z)
		// rather than starting there.
		switch(dir)
		{
			case XY : 									
				if(fast)
				{
					int xxx = xx + border;
					int yyy = yy + border;
					int zzz = zz + border;
								
					int TXSize = output.length;
					int TYSize = output[0].length;
					int x0 = (TXSize - 1 ) / 2;
					int y0 = (TYSize - 1 ) / 2;
					
					pixel = 0.0D;
						
					int index = (yyy - y0) * nx + xxx - x0;
					int plus = nx - TXSize;
					for(int j = 0; j < TYSize; j++)
					{
						for(int i = 0; i < TXSize; i++)
						{							
							pixel = ((float[])(stack[zzz]))[index++];
										
							output[i][j] = pixel; 
						}
						index += plus;
					}	
				}
				else
				{
					Data div = new FloatDataExtended(nx,ny);
					Object[] im = div.getReferencePixels();
							
							zz += border;
							try
							{
								int count = nx * ny;
								int i = 0;
								for(int j = 0; j < count; j++)
								{
									((float[])(im[0]))[i] = ((float[])(stack[zz]))[i];
									i ++;
								}
							}
							catch(ArrayIndexOutOfBoundsException e)
							{
								MessageOutofBounds( 0, 0, zz, nx, ny, nz);
								return;
							}  
							catch(NullPointerException e)
							{
								MessageOutofBounds( 0, 0, zz, nx, ny, nz);
								return;
							} 
		
							div.getNeighborhood(x + border,y + border,output);
				}

			break;
				
			case ZY : 
				if(fast)
				{
					int xxx = xx + border;
					int yyy = yy + border;
					int zzz = zz + border;
								
					int TXSize = output.length;
					int TYSize = output[0].length;
					int z0 = (TXSize - 1 ) / 2;
					int y0 = (TYSize - 1 ) / 2;
					int zstart = zzz - z0;
					int y1 = yyy - y0;
					
					pixel = 0.0D;
	
					int begin = y1 * nx + xxx;
					
					for(int j = 0; j < TYSize; j++)
					{
						int k = zstart;
						for(int i = 0; i < TXSize; i++)
						{							
								pixel = ((float[])(stack[k]))[begin];
										
										
								output[i][j] = pixel; 
								k++;
						}

						begin += nx;
					}	
				}
				else
				{
					Data div = new FloatDataExtended(nz,ny);
					Object[] im = div.getReferencePixels();
							
					xx += border;
					try
					{
						int xxx = xx;
						int i = 0;
						for(int j = 0; j < ny; j++)
						{
							for(int k = 0; k < nz; k++)
							{
								((float[])(im[0]))[i] = ((float[])(stack[k]))[xxx];
								i ++;
							}
							xxx += nx;
						}	
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						MessageOutofBounds( xx, 0, 0, nx, ny, nz);
						return;
					}  
		
					div.getNeighborhood(z + border,y + border,output);
				}
			break;
				
			case XZ : 
				if(fast)
				{
					int xxx = xx + border;
					int yyy = yy + border;
					int zzz = zz + border;
								
					int TXSize = output.length;
					int TYSize = output[0].length;
					int x0 = (TXSize - 1 ) / 2;
					int z0 = (TYSize - 1 ) / 2;
					int x1 = xxx - x0;
					int z1 = zzz - z0;
							
					pixel = 0.0D;
	
					int ind = yyy * nx + x1;
							
					for(int j = 0; j < TYSize; j++)
					{
						for(int i = 0; i < TXSize; i++)
						{							
							pixel = ((float[])(stack[z1]))[ind + i];
								
																	
							output[i][j] = pixel; 
						}

						z1++;
					}	
				}
				else
				{		
					Data div = new FloatDataExtended(nx,nz);
					Object[] im = div.getReferencePixels();
							
					yy += border;
					try
					{
						int yyy = yy * nx;
						int i = 0;
						for(int k = 0; k < nz; k++)
						{
								for(int j = 0; j < nx; j++)
								{
									((float[])(im[0]))[i] = ((float[])(stack[k]))[j + yyy];
									i ++;
								}
						}
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						MessageOutofBounds( 0, yy, 0, nx, ny, nz);
						return;
					}  
		
					div.getNeighborhood(x + border,z + border,output);
				}
				break;
			default : throw (new ArrayStoreException("Unexpected direction" + dir));
		}
	}
		
/** 
	* Returns the vector neighborhood centered on a pixel of the current image
	* The vector is taken in the direction dir (0, 1 or 2)
	* @param x : the pixel coordinate
	* @param y 
	* @param z 
	* @param output 1-D array the reference to the output data 
	*/
					
		public void getNeighborhood(int x, int y, int z, double[] output)
		{
			int xx = x;
			int yy = y;
			int zz = z;	
			double pixel = 0;
			
			// Directions 0, 1 and 2 read a vector along x, y or z centred on (x, y, z).
			switch(dir)
			{
				case X : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;

						int TXSize = output.length;
						int x0 = (TXSize - 1 ) / 2;
						int xaux = xxx - x0;
						pixel = 0.0D;
						
						int begin = yyy * nx + xaux;
						int end = begin + TXSize;
						int rcount = 0;

						for(int i = begin; i < end; i++)
						{
							pixel = ((float[])(stack[zzz]))[i];
																	
								
							output[rcount] = pixel; 
							rcount++;
						}
					}
					else
					{
						Data div = new FloatDataExtended(nx,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						zz += border;
						try
						{
							int count = nx * ny;
							int i = 0;
							for(int j = 0; j < count; j++)
							{
								im[i] = ((float[])(stack[zz]))[i];
								i ++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						} 
	
						div.setDirection(X);
						div.getNeighborhood(x + border,y + border,output);
					}

				break;
				
				case Y : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;
					
						pixel = 0.0D;
		
						int TYSize = output.length;
						int y1 = yyy - (TYSize - 1) / 2;
						int begin = y1 * nx + xxx;
						int end = begin + TYSize * nx;
						int rcount = 0;
					
							for(int j = begin; j < end; j +=nx)
							{
								pixel = ((float[])(stack[zzz]))[j];
																
									
								output[rcount++] = pixel; 
							}
					}
					else
					{
						Data div = new FloatDataExtended(nx,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						zz += border;
						try
						{
							int count = nx * ny;
							int i = 0;
							for(int j = 0; j < count; j++)
							{
								im[i] = ((float[])(stack[zz]))[i];
								i ++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( 0, 0, zz, nx, ny, nz);
							return;
						}  
	
						div.setDirection(Y);
						div.getNeighborhood(x + border,y + border,output);
					}
				break;
				
				case Z : 
					if( fast )
					{
						int xxx = xx + border;
						int yyy = yy + border;
						int zzz = zz + border;
						
						pixel = 0.0D;
				
						int TZSize = output.length;
						int z1 = zzz - (TZSize - 1) / 2;
						int begin = yyy * nx + xxx;
						int rcount = 0;

						for(int k = 0; k < TZSize; k++)
						{
								pixel = ((float[])(stack[z1++]))[begin];
									
										
								output[rcount++] = pixel; 
						}
					}
					else
					{
						Data div = new FloatDataExtended(nz,ny);
						float[] im = (float[])(div.getReferencePixels())[0];
						
						xx += border;
						try
						{
							int i = 0;
							int xxx = xx;
							for(int j = 0; j < ny; j++)
							{
								for(int k = 0; k < nz; k++)
								{
									im[i] = ((float[])(stack[k]))[xxx];
									i ++;
								}
								xxx += nx;
							}
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							MessageOutofBounds( xx, 0, 0, nx, ny, nz);
							return;
						}  
						catch(NullPointerException e)
						{
							MessageOutofBounds( xx, 0, 0, nx, ny, nz);
							return;
						}  
	
						div.setDirection(X);
						div.getNeighborhood(z + border,y + border,output);
					}
				break;
				
				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}
		}

	/** 
	* Returns the plane neighborhood centered on a pixel of the first slice
	* The size of the plane is the size of the output
	* @param x, y The center coordinates.
	* @param output the plane where the function puts all the pixels called.
	*/
	public void getNeighborhood(int x, int y, double[][] output)
	{
		int TXSize = output.length;
		int TYSize = output[0].length;
				
		int xx =  x + border;
		int yy =  y + border;
				
		// The window starts half a width before the centre. For a 3 by 3 output centred on (5, 5),
		// it starts at (4, 4).
		int x0 = (TXSize - 1 ) / 2;
		int y0 = (TYSize - 1 ) / 2;
		int xstart = xx - x0;
		int ystart = yy - y0;
					
		double pixel = 0.0D;

		if( fast )
		{
			int index = ystart * nx + xstart;
			int plus = nx - TXSize;
			for(int j = 0; j < TYSize; j++)
			{
				for(int i = 0; i < TXSize; i++)
				{
					output[i][j] = ((float[])(stack[0]))[index++];
				}
				index += plus;
			}
			return;
		}
					
		try
		{
			if(xx < 0)
			{
				pixel = ((float[])(stack[-1]))[0];
			}
			if(xx >= nx)
			{
				pixel = ((float[])(stack[-1]))[0];			
			}
					
			pixel = ((float[])(stack[0]))[xx + yy * nx];
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			MessageOutofBounds( xx, yy, 0, nx, ny, nz);
			return;
		}
					
		try
		{
			// Non-fast mode reads only when x0 <= xx <= nx - TXSize + x0; any other xx throws.
			if(xx < x0)
			{
					pixel = ((float[])(stack[-1]))[0];
			}
			if(xx > nx - TXSize + x0)
			{
					pixel = ((float[])(stack[-1]))[0];			
			}
					
			pixel = ((float[])(stack[0]))[xstart + TXSize - 1 + (ystart + TYSize - 1) * nx];
			
			int index = ystart * nx + xstart;
			int plus = nx - TXSize;
					
			for(int j = 0; j < TYSize; j++)
			{
				for(int i = 0; i < TXSize; i++)
				{
					output[i][j] = ((float[])(stack[0]))[index++];
				}
				index += plus;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw (new ArrayStoreException(e + " Out of the image"));
		}
	}

/** 
	* Returns the vector neighborhood centered on a pixel of the first slice
	* The vector is taken in the direction dir (0 or 1)
	* @param x, y The center coordinates.
	* @param output the vector where the function puts all the pixels called.
	*/					
					
	public void getNeighborhood(int x, int y, double[] output)
	{	
		int xx = x + border;
		int yy = y + border;
		double pixel = 0;
			
		switch(dir)
		{
			case X : 
			{
							int TXSize = output.length;
							int x0 = (TXSize - 1 ) / 2;
							int xstart = xx - x0;
							
							if( fast )
							{	
									int begin = yy * nx + xstart;
									for(int i = 0; i < TXSize; i++)
									{
										output[i] = ((float[])(stack[0]))[begin++];
									}
							}
							else
							{
									try
									{
											if(xx >= nx)
											{
													pixel = ((float[])(stack[-1]))[0];			
											}
											pixel = ((float[])(stack[0]))[yy * nx];
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										MessageOutofBounds( xx, yy, 0, nx, ny, nz);
										return;
									}

									try
									{
										if(xx < x0)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										if(xx > nx - TXSize + x0)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
										int begin = yy * nx + xstart;
										for(int i = 0; i < TXSize; i++)
										{
											output[i] = ((float[])(stack[0]))[begin++];
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										throw (new ArrayStoreException(e + " Out of the image"));
									}
							}
			}
				break;
				
			case Y : 
			{
							int TXSize = output.length;
							int y0 = (TXSize - 1 ) / 2;
							int ystart = yy - y0;
							
							if( fast )
							{	
									int begin = ystart * nx + xx;
									for(int i = 0; i < TXSize; i++)
									{
										output[i] = ((float[])(stack[0]))[begin];
										begin += nx;
									}
							}
							else
							{
									try
									{
										if(xx < 0)
										{
											pixel = ((float[])(stack[-1]))[0];
										}
										if(xx >= nx)
										{
											pixel = ((float[])(stack[-1]))[0];			
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										MessageOutofBounds( xx, 0, 0, nx, ny, nz);
										return;
									}

									try
									{
										pixel = ((float[])(stack[0]))[xx + (ystart + TXSize - 1) * nx];
				
										int begin = ystart * nx + xx;
										for(int i = 0; i < TXSize; i++)
										{
											output[i] = ((float[])(stack[0]))[begin];
											begin += nx;
										}
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										throw (new ArrayStoreException(e + " Out of the image"));
									}
							}
			}
				break;
				
				default : throw (new ArrayStoreException("Unexpected direction" + dir));
			}
		}

/** 
	* Returns the vector neighborhood centered on a pixel of the first line
	* 1-D data : the 1-D image x direction
	* 2-D data : a line (x direction)
	* 3-D data : a vector (x direction)
	* @param x :  the pixel coordinate
	* @param output :  the existing output data 
	*/  
	
	public void getNeighborhood(int x, double[] output)
	{	
		int xx = x + border;
		double pixel = 0;
			
		int TXSize = output.length;
		// For a 5-element output centred on x = 7 the read covers 5 to 9.
		int x0 = (TXSize - 1 ) / 2;
		int begin = xx - x0;
		int rcount = 0;
							
		if( fast )
		{	
			for(int i = begin; i < (begin + TXSize); i++)
				output[rcount++] = ((float[])(stack[0]))[i];
		}
		else
		{
			try
			{
				if(xx < 0)
				{
					pixel = ((float[])(stack[-1]))[0];
				}
				if(xx >= nx)
				{
					pixel = ((float[])(stack[-1]))[0];			
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
					MessageOutofBounds( xx, 0, 0, nx, ny, nz);
					return;
			}
				
			try
			{
				if(xx < x0)
				{
					pixel = ((float[])(stack[-1]))[0];
				}
				if(xx > nx - TXSize + x0)
				{
					pixel = ((float[])(stack[-1]))[0];			
				}
					
				int end = begin + TXSize;
				for(int i = begin; i < end; i++)
				{
					output[rcount++] = ((float[])(stack[0]))[i];
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				throw (new ArrayStoreException(e + " Out of the image"));
			}
		}
	}

/***************************************** dimension changer *****************************************/

	public void get(Coordinate c, Data output)
	{
		// Only non-extended outputs are accepted. The output's dimension picks the shape that is
		// read, and vectors and planes of a 2-D or 3-D image follow dir.
		if(!output.isExtended())
		{
			switch(output.getDimension())
			{
				case 1 : 
					switch(dimension)
					{
						case 1 : 
							get(c.x, output);
						break;
						case 2 : 
							get(c.x, c.y, output, dir);
						break;
						case 3 : 
							get(c.x, c.y, c.z, output, dir);
						break;
					}
				break;
				case 2 : 
					switch(dimension)
					{
						case 1 : 
							get(c.x, 0, output);
						break;
						case 2 : 
							get(c.x, c.y, output);
						break;
						case 3 : 
							get(c.x, c.y, c.z, output, dir);
						break;
					}
				break;
				case 3 : 
					switch(dimension)
					{
						case 1 : 
							get(c.x, c.y, c.z, output);
						break;
						case 2 : 
							get(c.x, c.y, c.z, output);
						break;
						case 3 : 
							get(c.x, c.y, c.z, output);
						break;
					}
				break;
			}
		}
		else
		{
			throw(new IndexOutOfBoundsException("Extended image"));
		}
	}
	
	public void put(Coordinate c, Data input)
	{
		if(!input.isExtended())
		{
			switch(input.getDimension())
			{
				case 1 : 
					switch(dimension)
					{
						case 1 : 
							put(c.x, input);
						break;
						case 2 : 
							put(c.x, c.y, input, dir);
						break;
						case 3 : 
							put(c.x, c.y, c.z, input, dir);
						break;
					}
				break;
				case 2 : 
					switch(dimension)
					{
						case 1 : 
							put(c.x, 0, input);
						break;
						case 2 : 
							put(c.x, c.y, input);
						break;
						case 3 : 
							put(c.x, c.y, c.z, input, dir);
						break;
					}
				break;
				case 3 : 
					switch(dimension)
					{
						case 1 : 
							put(c.x, c.y, c.z, input);
						break;
						case 2 : 
							put(c.x, c.y, c.z, input);
						break;
						case 3 : 
							put(c.x, c.y, c.z, input);
						break;
					}
				break;
			}
		}
		else
		{
			throw(new IndexOutOfBoundsException("Extended image"));
		}
	}

/** 
 	* Retrieve a 1-D image starting at the specified coordinate from this image to the output image. 
	* @param x The coordinate of the pixel.
	* @param output the output where the function put the pixels called.
*/
public void get(int x, Data output)
{
	if(!output.isExtended()  && output.getDimension() == 1)
	{
		double[]	out = new double[output.getXSize()];
		
		get(x, out);
		output.put(0, out);
	}
	else
	{
		throw (new IndexOutOfBoundsException("Extended image"));
	}
}
/** 
 	* Retrieve a plane of the specified coordinates from this image to the output image. 
	* @param x, y The coordinates of the pixel.
	* @param output the output where the function put the pixels called.
*/
public void get(int x, int y, Data output)
{
	if(!output.isExtended() && output.getDimension() == 2)
	{
		double[][] out = new double[output.getXSize()][output.getYSize()];
		
		get(x, y, out);
	  
		output.put(0,0,out);
	}
	else
	{
		throw (new IndexOutOfBoundsException("Extended image"));
	}
}

/** 
 	* Retrieve a vector of the specified coordinates from this image to the output image,
 	* following the current direction.
	* @param x, y The coordinates of the pixel.
	* @param output the output where the function put the pixels called.
	* @param direction not used
*/

public void get(int x, int y, Data output, int direction)
{
	if(!output.isExtended() && output.getDimension() == 1)
	{
		// direction is not used; the current dir decides.
		double[] out = new double[output.getXSize()];
		
		get(x, y, out);
	  
		output.put(0,out);
	}
	else
	{
		throw (new IndexOutOfBoundsException("Extended image"));
	}
}

/** 
 	* Retrieve a volume (cube) of the specified coordinates from this image to the output image. 
	* @param x, y, z The coordinates of the pixel.
	* @param output the output where the function put the pixels called.
*/
public void get(int x, int y, int z, Data output)
{	
	if(!output.isExtended() && output.getDimension() == 3)
	{
		double[][][] out = new double[output.getXSize()][output.getYSize()][output.getZSize()];
		
		get(x, y, z, out);
	  
		output.put(0,0,0,out);
	}
	else
	{
		throw (new IndexOutOfBoundsException("Extended image"));
	}
}

/** 
 	* Retrieve a plane or a vector of the specified coordinates from this image to the output image. 
	* with an orientation
	* @param x, y, z The coordinates of the pixel.
	* @param output the output where the function put the pixels called.
	* @param direction the direction of the retrieval
*/
public void get(int x, int y, int z, Data output, int direction)
{
	if(!output.isExtended() && output.getDimension() != 3)
	{
		if(output.getDimension() == 1)
		{
				double[] out = new double[output.getXSize()];
				// dir keeps the given direction after the call.
				dir = direction;
				get(x, y, z, out);
			  
				output.put(0,out);
		}
		else if(output.getDimension() == 2)
		{
				double[][] out = new double[output.getXSize()][output.getYSize()];
				dir = direction;
				get(x, y, z, out);
			  
				output.put(0,0,out);
		}
	}
	else
	{
		throw (new IndexOutOfBoundsException("Extended image"));
	}
}


/**
	Inserts a 2D image at the specified position in the current image
	@param x : the x coordinate in the current image of the left corner of the block
	@param y : the y coordinate in the current image of the left corner of the block
	@param input : a not extended 2-D image
*/

public void put(int x, int y, Data input)
{
	if(input.getDimension() == 2 && !input.isExtended()  )
	{
		double[][] in = new double[input.getWidth()][input.getHeight()];
		input.get(0,0,in);
		put(x , y, in);
	}
	else
	{
		throw (new IndexOutOfBoundsException("bad dimension"));
	}
}

public void put(int x, int y, Data input, int direction)
{				
	if(!input.isExtended() )
	{
		if(input.getDimension() == 2 && direction == XY)
		{
			double[][] in = new double[input.getWidth()][input.getHeight()];
			input.get(0,0,in);
			put(x , y, in);
		}
		else if(input.getDimension() == 1)
		{
			double[] in = new double[input.getWidth()];
			// dir is set to direction before writing and keeps that value afterwards.
			dir = direction;
			input.get(0,in);
			put(x , y, in);
		}
		else
		{
			throw (new IndexOutOfBoundsException("Bad dimension"));
		}
	}
	else
	{
		throw(new IndexOutOfBoundsException("Extended input"));
	}	
}

/**
	Inserts a 3D image at the specified position in the current image
	@param x : the x coordinate in the current image of the left corner of the block
	@param y : the y coordinate in the current image of the left corner of the block
	@param z : the z coordinate in the current image of the left corner of the block
	@param input : the input image
*/
public void put(int x, int y, int z, Data input)
{
	if( !input.isExtended())
	{
		double[][][] in = new double[input.getWidth()][input.getHeight()][input.getZSize()];
		
		input.get(0,0,0,in);
	
		put(x, y, z, in);
	}
	else
	{
		throw (new IndexOutOfBoundsException("bad dimension"));				 
	}
}

/**
	Inserts a 3D, 2D (slice) or 1D image at the specified position in the current image
	@param x : the x coordinate in the current image of the left corner of the block
	@param y : the y coordinate in the current image of the left corner of the block
	@param z : the z coordinate in the current image of the left corner of the block
	@param input : the input image
	@param direction : 6 to put a 3D image, else the direction used for a 2D or 1D image
*/

public void put(int x, int y, int z, Data input, int direction)
{
	if(!input.isExtended() )
	{
		// Direction 6 marks a 3-D input. A 3-D input with any other direction is ignored without
		// error.
		if(input.getDimension() == 3 && direction == XYZ)
		{
			double[][][] in = new double[input.getWidth()][input.getHeight()][input.getZSize()];
			input.get(0,0,0,in);
			put(x, y, z, in);
		}
		else if(input.getDimension() == 2)
		{
			double[][] in = new double[input.getWidth()][input.getHeight()];
			dir = direction;
			
			input.get(0,0,in);
			put(x, y, z, in);
		}
		else if(input.getDimension() == 1)
		{
			double[] in = new double[input.getWidth()];
			dir = direction;
			
			input.get(0,in);
			put(x, y, z, in);
		}
	}
	else
	{
		throw (new IndexOutOfBoundsException("bad dimension"));
	}
}

/**
	Inserts a 1D image at the specified position in the current image
	@param x : the x coordinate in the current image of the left corner of the block
	@param input : a not extended 1-D image
*/

public void put(int x, Data input)
{
	if(input.getDimension() == 1 && !input.isExtended())
	{
		double[] in = new double[input.getWidth()];
		input.get(0,in);
		put(x, in);
	}
	else
	{
		throw (new IndexOutOfBoundsException("bad dimension"));
	}
}



/***************************************** Border features *****************************************/
		

/** 
	* Not supported for this image type: always throws.
*/

public Data extendBorder(int Size)
{
		throw (new IndexOutOfBoundsException("operation denied"));
}

public Data extendBorder(int XSize, int YSize)
{
		throw (new IndexOutOfBoundsException("operation denied"));
}

public Data extendBorder(int XSize, int YSize, int ZSize)
{
		throw (new IndexOutOfBoundsException("operation denied"));
}

public void updateBorder()
{	
 	// The inner part is copied into i, a helper that carries boundaryCondition and border. A
 	// window the full size of this image is then read back from i and written over the whole
 	// image, border included.
 	if(dimension == 1)
	{	
		// size is the inner width. get(0, ...) starts at column border because of the shift.
		int size = nx - 2 * border;
		Data i = new DoubleData(size, 1);
		double[] pixels = new double[size];

		this.get(0,pixels);
		i.put(0, pixels);
		pixels = new double[nx];

		i.setBoundaryCondition(boundaryCondition, border);

		// The window is nx wide and centred on the middle of i, so it reaches border pixels past
		// each end of i. With nx = 14 and border = 2, size is 10 and the centre is 4, so the
		// window covers -2 to 11.
		i.getNeighborhood( (size - 1 ) / 2, pixels);
		// Writing at -border cancels the shift, so the window lands on column 0 of the full row.
		this.put(-border,pixels);
	}
	else if(dimension == 2)
	{
		int sizeX = nx - 2 * border;
		int sizeY = ny - 2 * border;

		Data i = new DoubleData(sizeX, sizeY);
		double[][] pixels  = new double[sizeX][sizeY];
		this.get(0,0,pixels);
      
		i.put(0, 0, pixels);
		pixels = new double[nx][ny];

		i.setBoundaryCondition(boundaryCondition, border);

		i.getNeighborhood((sizeX - 1 ) / 2,(sizeY - 1 ) / 2 , pixels );
		this.put(-border,-border, pixels);
	}
	else if( dimension == 3 )
	{
		int sizeX = nx - 2 * border;
		int sizeY = ny - 2 * border;
		int sizeZ = nz - 2 * border;
		
		Data i = new DoubleData( sizeX, sizeY, sizeZ );
		double[][][] pixels = new double[sizeX][sizeY][sizeZ];

		this.get(0,0,0,pixels);
	
		i.put(0, 0, 0, pixels);
		pixels = new double[nx][ny][nz];

		i.setBoundaryCondition(boundaryCondition, border);

		i.getNeighborhood( (sizeX - 1) / 2, (sizeY - 1) / 2, (sizeZ - 1) / 2, pixels );
		this.put(-border, -border, -border, pixels);
	}
}

/**
	Returns the current image in float format and with no border
*/

public Data removeBorder()
{
		Data res;
		
		// The result is a FloatData holding only the inner pixels, each size reduced by 2 *
		// border. This image is unchanged.
		if(dimension == 1)
		{	
			int size = nx - 2 * border;
			res = new FloatData(size, 1);
			double[] pixels = new double[size];

			this.get(0,pixels);
			res.put(0, pixels);
		}
		else if(dimension == 2)
		{
			int sizeX = nx - 2 * border;
			int sizeY = ny - 2 * border;

			res = new FloatData(sizeX, sizeY);
    	double[][] pixels  = new double[sizeX][sizeY];
      this.get(0,0,pixels);
      res.put(0, 0, pixels);
		}
		else if( dimension == 3 )
		{
			int sizeX = nx - 2 * border;
			int sizeY = ny - 2 * border;
			int sizeZ = nz - 2 * border;

			res = new FloatData( sizeX, sizeY, sizeZ );
			double[][][] pixels = new double[sizeX][sizeY][sizeZ];

			this.get(0,0,0,pixels);
	
			res.put(0, 0, 0, pixels);
		}
		else 
		{
			throw (new IndexOutOfBoundsException("bad dimension"));
		}
		
		return(res);
} 

/***************************************** Functions to get information about the image object *****************************************/

/** 
	* Returns the raw pixels of this image, one array per slice.
	**/
	public Object[] getReferencePixels()
	{
		// Returns the live slice arrays, so writes through them change this image.
		return(stack);
	}


/** 
	* Returns The Image Processor of the specified slice
	**/
	public ImageProcessor getImageProcessor(int slice)
	{
		// ImageStack slices are numbered from 1.
		return(istack.getProcessor(slice));
	}
	
/** 
	* Returns the image stack
	**/
	public ImageStack getImageStack()
	{
		return(istack);
	}
	
	/** 
	* Returns true if the image is able to have a border, else false
	**/
 	public boolean isExtended()
	{
		return(true);
	}
 /** 
	* Returns the data type
	**/
	public int getType()
	{
		// 2 is the float code, the same one duplicate(int) uses.
		return(FLOAT);
	}
/** 
	* Returns this image's x-dimension.
	**/
	public int getWidth()
	{
		return(nx);
	}

/** 
	* Returns this image's y-dimension.
	**/
	public int getHeight()
	{
		return(ny);
	}

/** 
	* Returns this image's x-dimension.
	**/
	public int getXSize()
	{
		return(nx);
	}

/** 
	* Returns this image's y-dimension.
	**/
	public int getYSize()
	{
		return(ny);
	}
	
/** 
	* Returns this image's z-dimension.(number of slices)
	**/
	public int getZSize()
	{
		return(nz);
	}
	
/** 
	* Returns the total number of pixels in this image.
	**/
	public int getTotalSize()
	{
		return(size);
	}

	
/** 
	* Returns the size of the Data
	**/
	public int[] getSize()
	{
		// Returns null when dimension is not 1, 2 or 3, as after the Image constructor.
		int[] res = null;
		
		if(dimension == 1)
		{
			res = new int[1];
			res[0] = nx;
		}
		else if(dimension == 2)
		{
			res = new int[2];
			res[0] = nx;
			res[1] = ny;
		}
		else if(dimension == 3)
		{
			res = new int[3];
			res[0] = nx;
			res[1] = ny;
			res[2] = nz;
		}
		
		return(res);
	}
	
/** 
	* Returns the dimension of the data (1, 2 or 3)
	**/
	public int getDimension()
	{
		return(dimension);
	}
		
/***************************************** Initialisation features *****************************************/
		
/**
	Sets the all the data elements in the array to the specific value.
	@param c : the given value
*/
 	public void setConstant(double c)
	{
		// Fills every stored pixel, border included.
		for(int k = 0; k < nz; k++)
		{
			for(int j = 0; j < ny; j++)
			{
				for(int i = 0; i < nx; i++)
				{
					((float[])stack[k])[i + nx * j] = (float)c;
				}
			}
		}
	}

/**
	Sets the border Size of Neighborhood
	@param border : the size of the border
*/
	public void setBoundaryCondition(int border)
	{
		// Only the border changes; every coordinate given later is shifted by it.
		this.border = border;
	}

/**
	Sets the border Size of Neighborhood and one of the boundary condition constant
	@param condition : the boundary condition constant
	@param border : the size of the border
*/
	public void setBoundaryCondition(int condition, int border)
	{
		boundaryCondition = condition;	
		this.border = border;
	}

/***************************************** General image features  *****************************************/
		
	/**
	Sets the direction of the get and put action
	@param dir the direction
*/
	public void setDirection(int dir)
	{
		this.dir = dir;
	}

	/**
	Gets the direction of the get and put action
	@return  the direction 
*/
	public int getDirection()
	{
		return(dir);
	}

	/**
	Normalizes the contrast of the image to a dynamic of 255
*/

	public void normalizeContrast()
	{
		double dynamic = 255;
		double val = 0;
		double inputmin = Statistic.getMinimum(this);
		double inputmax = Statistic.getMaximum(this);
		double factor;

		// The minimum maps to 0 and the maximum to 255. With min 10 and max 60 the factor is 5.1,
		// so 35 becomes 127.5. For a constant image the factor stays 1 and every pixel becomes
		// 127.5.
		if(inputmin - inputmax == 0 )
		{ 
			factor = 1;
			inputmin = inputmin - (dynamic - val) / 2;
		}
		else
		{
			factor = (dynamic - val) / (inputmax - inputmin);
		}

		for(int k = 0; k < nz; k++)
		{
			for(int j = 0; j < ny; j++)
			{
				for(int i = 0; i < nx; i++)
				{
					((float[])stack[k])[i + nx * j] =  (float)(factor * (((float[])stack[k])[i + nx * j] - inputmin) + val);
				}
			}
		}                                                                                  
	} 
		

	/**
	Display the image
	@param title : the title of the window
*/				
	public ImagePlus show(String title)
	{
		// ImageStack processors are numbered from 1, so the display range is reset from the first
		// slice only.
		istack.getProcessor(1).resetMinAndMax();
		ImagePlus imageDisplay = new ImagePlus(title, istack);
		imageDisplay.show();
		return (imageDisplay);
	}
		
/**
	Display the image
	@param title : the title of the window
	@param location : the Point location of the window
*/
		public ImagePlus show(String title, Point location)
		{
			istack.getProcessor(1).resetMinAndMax();
			ImagePlus imageDisplay = new ImagePlus(title, istack);
			ij.gui.ImageWindow.setNextLocation(location);
			imageDisplay.show();
			((Component)imageDisplay.getWindow()).setLocation(location.x, location.y);
			return (imageDisplay);
		}
		
	/**
	Refresh the display of the image
	@param image : the displayed image
*/		
		public void updateDisplay(ImagePlus image)
		{
			image.updateAndDraw();
		}

		/**
		 * Turns bounds checking back on in every accessor.
		 */
		public void disableFast()
		{
			fast = false;
		}

		/**
		 * Turns off bounds checking in every accessor. Indices outside the image then wrap between
		 * rows or throw a plain ArrayIndexOutOfBoundsException.
		 */
		public void enableFast()
		{
			fast = true;
		}
/***************************************** private functions  *****************************************/
			
/** 
	* Convert a double value to an integer 
*/
	private static int floor(final double x) 
	{
		// A cast truncates toward zero, so negative values need a correction. For x = -2.5, y = -3
		// and (int)0.5 + y = -3. For x = -2.0, (int)1.0 + y = -2.
		if(x >= 0 ) 
		{
			return((int)x);
		}
		else
		{
			int y = (int)x - 1;
			return((int)(x-y)+y);
		}
	}

	private static int ceil(double x) 
	{
		return(-floor(-x));
	}
		
	/**
	 * Halves round up: 2.5 gives 3 and -2.5 gives -2.
	 */
	private static int round(double x)
	{
		return(floor(x + 0.5D));
	}
		
	
/** 
	* Add a value to the current image
	@param value : the constant value to add to the image
*/
	public void add(double value)
	{
		double ymx;
		// The constant is cast to float once, before the loop.
		float fconst = (float)value;
		// Every stored pixel of each slice is changed, border included.
		ymx = nx * ny;

		for(int z = 0; z < nz; z++)
		{
			for( int i = 0; i <  ymx; i++) 
			{ 
				((float[])stack[z])[i] = ((float[])stack[z])[i] + fconst; 
			}
		}													// for all slice
	}

/** 
	* Subtract a value from the current image
	@param value : the constant value to subtract from the image
*/ 
		public void subtract(double value)
		{
			double ymx;
			float fconst = (float)value;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] = ((float[])stack[z])[i] - fconst; 
				}
			}													// for all slice
		}

/** 
	* Multiply the current image by a value
	@param value : the constant value to multiply the image by
*/
 		public void multiply(double value)
		{
			double ymx;

			float fconst = (float)value;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] = ((float[])stack[z])[i] * fconst; 
				}
			}													// for all slice
		}

/** 
	* Divide the current image by a value
	@param value : the constant value to divide the image by
*/
 		public void divide(double value)
		{
			double ymx;

			float fconst = (float)value;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				// Dividing by zero follows float rules and gives infinity or NaN.
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] =	((float[])stack[z])[i] / fconst;  
				}
			}													// for all slice
		}

/** 
	* Raises the current image to the power x
	@param x : the constant value, the power of the image
*/
		public void pow(double x)
		{
		 	double ymx;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] =	((float)Math.pow(((float[])stack[z])[i] ,x));  
				}
			}													// for all slice
		}

/** 
	* Compute the rounded square root of the current image
*/
 		public void sqrt()
		{
		 	double ymx;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				// Results are rounded to whole numbers. A negative pixel gives NaN from Math.sqrt,
				// and round turns NaN into -1.
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] =	round(Math.sqrt(((float[])stack[z])[i]));  
				}
			}													// for all slice
		}

/** 
	* Compute the rounded absolute value of the current image
*/
 		public void abs()
		{
		 	double ymx;
			ymx = nx * ny;

			for(int z = 0; z < nz; z++)
			{
				// The result is rounded, so -2.5 gives 3.
				for( int i = 0; i <  ymx; i++) 
				{ 
					((float[])stack[z])[i] =	round(Math.abs(((float[])stack[z])[i]));  
				}
			}													// for all slice
		}

/** 
	* Add the specified image to the current image
	@param input : the input image
*/
 		public void add(Data input)
		{
			int type = input.getType();
			int dim = input.getDimension();

			// Only an extended float operand of the same dimension is used; any other operand is
			// ignored without error. Sizes must then match in x, y and z, else ArrayStoreException
			// is thrown.
			if(input.isExtended() && type == FLOAT  && dim == this.dimension)
			{
				if(input.getWidth() != this.nx)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getHeight() != this.ny)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getZSize() != this.nz)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
		
				Object[] op = input.getReferencePixels();
				
		 	 	double ymx;
		 		ymx = nx * ny;

		 		for(int z = 0; z < nz; z++)
		 		{
		 			for( int i = 0; i <  ymx; i++) 
					{ 
		 				((float[])stack[z])[i] =	((float[])stack[z])[i] + ((float[])op[z])[i];
					}
		 		}													// for all slice
			}
		}

/** 
	* Subtract the specified image from the current image
	@param input : the input image
*/
 		public void subtract(Data input)
		{
			int type = input.getType();
			int dim = input.getDimension();

			if(input.isExtended() && type == FLOAT && dim == this.dimension)
			{
				if(input.getWidth() != this.nx)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getHeight() != this.ny)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getZSize() != this.nz)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
		
				Object[] op = input.getReferencePixels();

		 	 	double ymx;
		 		ymx = nx * ny;

		 		for(int z = 0; z < nz; z++)
		 		{
		 			for( int i = 0; i <  ymx; i++) 
					{ 
		 				((float[])stack[z])[i] =	((float[])stack[z])[i] - ((float[])op[z])[i];
		 			}
		 		}													// for all slice
			}
		}

/** 
	* Multiply the current image by the specified image
	@param input : the input image
*/
 		public void multiply(Data input)
		{
			int type = input.getType();
			int dim = input.getDimension();

			if(input.isExtended() && type == FLOAT  && dim == this.dimension)
			{
				if(input.getWidth() != this.nx)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getHeight() != this.ny)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getZSize() != this.nz)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
		
				Object[] op = input.getReferencePixels();

		 	 	double ymx;
		 		ymx = nx * ny;

		 		for(int z = 0; z < nz; z++)
		 		{
		 			for( int i = 0; i <  ymx; i++) 
					{ 
		 				((float[])stack[z])[i] =	((float[])stack[z])[i] * ((float[])op[z])[i];
		 			}
		 		}													// for all slice
			}
		}

/** 
	* Divide the current image by the specified image
	@param input : the input image
*/
 		public void divide(Data input)
		{
			int type = input.getType();
			int dim = input.getDimension();

			if(input.isExtended() && type == FLOAT  && dim == this.dimension)
			{
				if(input.getWidth() != this.nx)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getHeight() != this.ny)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}
				else if(input.getZSize() != this.nz)
				{
					throw (new ArrayStoreException("Unexpected operand image size"));
				}

				Object[] op = input.getReferencePixels();

		 	 	double ymx;
		 		ymx = nx * ny;

		 		for(int z = 0; z < nz; z++)
		 		{
		 			// A zero operand pixel gives infinity or NaN.
		 			for( int i = 0; i <  ymx; i++) 
					{ 
		 				((float[])stack[z])[i] =	((float[])stack[z])[i] / ((float[])op[z])[i];
		 			}
		 		}													// for all slice
			}
		}

/**
  Stack errors messages
*/

	public void MessageOutofBounds(int xx, int yy, int zz, int nx, int ny, int nz)
	{
		// The checks run in the order z, y, x, and the first coordinate out of range throws. If
		// all three are in range the method returns normally, and every caller then returns
		// without reading or writing anything.
		if(zz < 0)
		{
			throw (new ArrayStoreException("z = " + zz + " out of bounds z<0"));
		}	
		if(zz >= nz)
		{
			throw (new ArrayStoreException("z = " + zz + " out of bounds z >= nz"));			
		}

		if(yy < 0)
		{
			throw (new ArrayStoreException("y = " + yy + " out of bounds y<0"));
		}	
		if(yy >= ny)
		{
			throw (new ArrayStoreException("y = " + yy + " out of bounds y >= ny"));			
		}
							
		if(xx < 0)
		{
			throw (new ArrayStoreException("x = " + xx + " out of bounds x<0"));
		}	
		if(xx >= nx)
		{
			throw (new ArrayStoreException("x = " + xx + " out of bounds x >= nx"));			
		}
	}
}
