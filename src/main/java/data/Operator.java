/*
 * Performs pixel-by-pixel arithmetic on Data images: adding, subtracting, multiplying or dividing
 * by a constant or by a second image, and raising each pixel to a power, taking its square root or
 * its absolute value. Every method reads the pixel type, creates a new Data with the same width,
 * height, plane count and type through Data.create, and then walks planes z, rows y and columns x
 * over flat per-plane arrays indexed x+y*width. Input pixels are only read. Byte and short results
 * wrap to their type's width, and divide, pow, sqrt and abs read byte and short pixels as
 * unsigned. An extended image makes a method return null, as does a type or dimension mismatch in
 * the two-image methods; a width or height mismatch or an unsupported type throws
 * ArrayStoreException.
 */
package data;

/**
 * Functions for performing arithmetic on image Data objects
 *
 */

public class Operator
{
	
	/*
	 * Add a constant to image pixels;
	 
	 */
	public static Data add (Data image, double value)
	{
		// Stays null unless a case below runs, so callers must be ready for a null result.
		Data result = null;
		int	type, dim, width, height, zSize;
		
		type = image.getType();
		// For an extended image the whole switch is skipped, so the method returns null without
		// checking the type or throwing.
		if (image.isExtended() == false) {
			switch (type) {
			 case Data.BYTE:
			 	{
			 	dim = image.getDimension();
			 	// Math.round returns a long and the cast keeps its low 8 bits, so 2.6 becomes 3
			 	// and 300 becomes 44; a fractional constant can't be added to byte pixels.
			 	byte bb = (byte) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				// The result has the image's width, height, plane count and type, so the same
				// index x+y*width addresses matching pixels in both.
				result = Data.create (width, height, zSize, type);
				// Each element of these arrays is one plane, cast per pixel to the array type of
				// the case; plane z holds height rows of width pixels, stored row after row.
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Java widens both bytes to int before adding, and the byte cast wraps:
						// 100 + 100 = 200 stores -56. Only the low 8 bits are kept, so the stored
						// bits are the same whether pixels are read signed or unsigned.
						for (int x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = 
								 (byte)  (((byte[])oa[z])[x+y*width] +  bb);        }
					}
				}
			 	}
				break;
			 case Data.SHORT:
				{
				dim = image.getDimension();
				// The rounded constant keeps only its low 16 bits, so 70000 becomes 4464.
				short bb = (short) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), ob[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// The sum is an int and the cast back wraps: 30000 + 10000 = 40000 stores
						// -25536.
						for (int x = 0; x < width; x++) {
							((short[ ])ob[z])[x+y*width] = 
							   (short) (((short[])oa[z])[x+y*width] + bb);		 }
					}
				}
				}
				break;
			 case Data.FLOAT:
				{
				dim = image.getDimension();
				// Casting the constant to float can drop digits that the double carried. The sum
				// stays in float.
				float bb = (float) value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = 
								((float[])oa[z])[x+y*width] + bb;
						}
					}
				}
				}
				break;
			 case Data.DOUBLE:
				{
				dim = image.getDimension();
				// Only the double case uses the constant exactly as passed, with no rounding or
				// narrowing.
				double bb = value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = 
								((double[])oa[z])[x+y*width] + bb;		}
					}
				}
				}	// end of case double
				break;
			 // Reached only for a non-extended image whose type is none of the four handled
			 // constants.
			 default:
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return	result;
	}
	
	/*
	 * Add operand images of compatible signed type, dimension and size.  No type promotion or result scaling is implemented.
	 
	 */
	public static	Data	add (
		Data	first,
		Data	second)
	{
		// Stays null when either operand is extended or the types or dimensions differ; those
		// cases return quietly, while a size mismatch throws.
		Data	result = null;
		int		type, dim, width, height, zSize, type2, dim2;
		
		type = first.getType (); type2 = second.getType();
		dim = first.getDimension (); dim2 = second.getDimension();
		if (first.isExtended() == false && second.isExtended() == false) {
			// Width and height are compared only after type and dimension match. zSize is not
			// compared, and the loops take their plane count from first alone.
			if (type == type2 && dim == dim2) {
				if (first.getWidth () != second.getWidth ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				if (first.getHeight () != second.getHeight ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				switch (type) {
				 case Data.BYTE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					// The output takes all of its geometry from first; second only supplies pixel
					// values at the same indices.
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Both bytes are widened to int and the sum wraps when cast back: -128
							// + -1 = -129 stores 127.
							for (int x = 0; x < width; x++) {
								((byte[ ])oc[z])[x+y*width] = 
									 (byte) (((byte[])oa[z])[x+y*width] + ((byte[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.SHORT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Short sums wrap the same way: 20000 + 20000 = 40000 stores -25536.
							for (int x = 0; x < width; x++) {
								((short[ ])oc[z])[x+y*width] = 
									(short) (((short[])oa[z])[x+y*width] + ((short[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.FLOAT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Float sums follow IEEE rules, so an overflowing sum becomes infinity
							// instead of wrapping.
							for (int x = 0; x < width; x++) {
								((float[ ])oc[z])[x+y*width] = 
									((float[])oa[z])[x+y*width] + ((float[ ])ob[z])[x+y*width];        }
						}
					}
					}	// end of case float
					break;
				 case Data.DOUBLE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								((double[ ])oc[z])[x+y*width] = 
									((double[])oa[z])[x+y*width] + ((double[ ])ob[z])[x+y*width];		}
						}
					}
					}	// end of case double
					break;
				 default:
				 	// Thrown only when both operands share the same unsupported type; mismatched
				 	// types never get this far.
				 	throw new ArrayStoreException ("Unexpected image type");
				}
			}
		}
		return	result;
	}
	
	/*
	 * Subtract a constant from an image.
	 
	 */
	public static	Data	subtract (	// subtract a constant from an image
		Data	image,
		double	value)
	{
		// Follows the same path as the constant add; only the operator in the loops differs.
		Data	result = null;
		int	type, dim, width, height, zSize;
		
		type = image.getType();
		if (image.isExtended() == false) {
			switch (type) {
			 case Data.BYTE:
			 	{
			 	dim = image.getDimension();
			 	// Math.round rounds halves upward, so 1.5 becomes 2 and -1.5 becomes -1 before the
			 	// subtraction.
			 	byte bb = (byte) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// The difference wraps: -128 - 1 = -129 stores 127.
						for (int x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = 
								 (byte)  (((byte[])oa[z])[x+y*width] - bb);        }
					}
				}
			 	}
				break;
			 case Data.SHORT:
				{
				dim = image.getDimension();
				short bb = (short) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), ob[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Short differences wrap too: -32768 - 1 stores 32767.
						for (int x = 0; x < width; x++) {
							((short[ ])ob[z])[x+y*width] = 
							   (short) (((short[])oa[z])[x+y*width] - bb);		 }
					}
				}
				}
				break;
			 case Data.FLOAT:
				{
				dim = image.getDimension();
				// The constant is narrowed to float, as in the float case of the constant add.
				float bb = (float) value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = 
								((float[])oa[z])[x+y*width] - bb;
						}
					}
				}
				}
				break;
			 case Data.DOUBLE:
				{
				dim = image.getDimension();
				double bb = value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = 
								((double[])oa[z])[x+y*width] - bb;		}
					}
				}
				}	// end of case double
				break;
			 default:
					// Same condition as in the other methods: a non-extended image of an unhandled
					// type.
					throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return	result;
	}
	
	/*
	 * Subtract operand images of align type, dimension and size.
	 
	 */
	public static	Data	subtract (
		Data	first,
		Data	second)
	{
		Data	result = null;
		int		type, dim, width, height, zSize, type2, dim2;
		
		type = first.getType (); type2 = second.getType();
		dim = first.getDimension (); dim2 = second.getDimension();
		if (first.isExtended() == false && second.isExtended() == false) {
			// Returns null for mismatched type or dimension and throws for mismatched width or
			// height, in that order.
			if (type == type2 && dim == dim2) {
				if (first.getWidth () != second.getWidth ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				if (first.getHeight () != second.getHeight ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				switch (type) {
				 case Data.BYTE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// 0 - 1 stores byte -1, which divide, pow, sqrt and abs later read as
							// 255 because they mask with 0xff.
							for (int x = 0; x < width; x++) {
								((byte[ ])oc[z])[x+y*width] = 
									 (byte) (((byte[])oa[z])[x+y*width] - ((byte[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.SHORT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// The short difference wraps modulo 65536 after int arithmetic.
							for (int x = 0; x < width; x++) {
								((short[ ])oc[z])[x+y*width] = 
									(short) (((short[])oa[z])[x+y*width] - ((short[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.FLOAT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Float differences are not clamped; subtracting a larger pixel gives
							// a negative value.
							for (int x = 0; x < width; x++) {
								((float[ ])oc[z])[x+y*width] = 
									((float[])oa[z])[x+y*width] - ((float[ ])ob[z])[x+y*width];        }
						}
					}
					}	// end of case float
					break;
				 case Data.DOUBLE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								((double[ ])oc[z])[x+y*width] = 
									((double[])oa[z])[x+y*width] - ((double[ ])ob[z])[x+y*width];		}
						}
					}
					}	// end of case double
					break;
				 default:
				 	throw new ArrayStoreException ("Unexpected image type");
				}
			}
		}
		return	result;
	}
	
	/*
	 * Multiply an image times a constant.
	 
	 */
	public static	Data	multiply (
		Data	image,
		double	value)
	{
		Data	result = null;
		int	type, dim, width, height, zSize;
		
		type = image.getType();
		if (image.isExtended() == false) {
			switch (type) {
			 case Data.BYTE:
			 	{
			 	dim = image.getDimension();
			 	// The constant is rounded first, so 0.4 becomes 0 and clears every byte pixel,
			 	// while 0.5 becomes 1 and leaves pixels unchanged; byte images can't be scaled by
			 	// a fraction here.
			 	byte bb = (byte) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// The product is an int and the byte cast keeps its low 8 bits: 20 * 10 =
						// 200 stores -56.
						for (int x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = 
								 (byte)  (((byte[])oa[z])[x+y*width] *  bb);        }
					}
				}
			 	}
				break;
			 case Data.SHORT:
				{
				dim = image.getDimension();
				// As for bytes, the constant is rounded, so short images are scaled only by whole
				// numbers.
				short bb = (short) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), ob[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// 300 * 300 = 90000 keeps its low 16 bits and stores 24464.
						for (int x = 0; x < width; x++) {
							((short[ ])ob[z])[x+y*width] = 
							   (short) (((short[])oa[z])[x+y*width] *  bb);		 }
					}
				}
				}
				break;
			 case Data.FLOAT:
				{
				dim = image.getDimension();
				// Float products can overflow to infinity, and 0 times infinity gives NaN.
				float bb = (float) value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = 
								((float[])oa[z])[x+y*width] *  bb;
						}
					}
				}
				}
				break;
			 case Data.DOUBLE:
				{
				dim = image.getDimension();
				double bb = value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = 
								((double[])oa[z])[x+y*width] *  bb;		}
					}
				}
				}	// end of case double
				break;
			 default:
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return	result;
	}
	
	/*
	 * Multiply operand images of compatible signed type, dimension, and size.  Where the image is of integer type,
	 * java truncates or rolls over the result.  No type promotion or result scaling is implemented.
	 
	 */
	public static	Data	multiply (
		Data	first,
		Data	second)
	{
		Data	result = null;
		int		type, dim, width, height, zSize, type2, dim2;
		
		type = first.getType (); type2 = second.getType();
		dim = first.getDimension (); dim2 = second.getDimension();
		// Returns null for an extended operand, and also for a type or dimension mismatch.
		if (first.isExtended() == false && second.isExtended() == false) {
			if (type == type2 && dim == dim2) {
				if (first.getWidth () != second.getWidth ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				if (first.getHeight () != second.getHeight ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				switch (type) {
				 case Data.BYTE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// 16 * 16 = 256 has no bits in the low byte, so it stores 0.
							for (int x = 0; x < width; x++) {
								((byte[ ])oc[z])[x+y*width] = 
									 (byte) (((byte[])oa[z])[x+y*width] * ((byte[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.SHORT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Short products wrap the same way: 256 * 256 = 65536 stores 0.
							for (int x = 0; x < width; x++) {
								((short[ ])oc[z])[x+y*width] = 
									(short) (((short[])oa[z])[x+y*width] * ((short[ ])ob[z])[x+y*width]);        }
						}
					}
					}
					break;
				 case Data.FLOAT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Each output pixel depends only on the two inputs at the same index
							// in the same plane.
							for (int x = 0; x < width; x++) {
								((float[ ])oc[z])[x+y*width] = 
									((float[])oa[z])[x+y*width] * ((float[ ])ob[z])[x+y*width];        }
						}
					}
					}	// end of case float
					break;
				 case Data.DOUBLE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								((double[ ])oc[z])[x+y*width] = 
									((double[])oa[z])[x+y*width] * ((double[ ])ob[z])[x+y*width];		}
						}
					}
					}	// end of case double
					break;
				 default:
				 	throw new ArrayStoreException ("Unexpected image type");
				}
			}
		}
		return	result;
	}
	
	/*
	 * Divide an image by a constant.
	 
	 */
	public static	Data	divide (
		Data	image,
		double	value)
	{
		// Unlike add, subtract and multiply, the integer cases here read pixels and the divisor as
		// unsigned before dividing.
		Data	result = null;
		int		type, dim, width, height, zSize;
		
		type = image.getType();
		if (image.isExtended() == false) {
			switch (type) {
			 case Data.BYTE:
			 	{
			 	dim = image.getDimension();
			 	// The divisor is rounded, narrowed to a byte and then masked in the loop: -2
			 	// becomes 254, and 256 becomes 0, which makes the integer division throw
			 	// ArithmeticException.
			 	byte bb = (byte) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Pixel and divisor are read as 0..255, so byte -56 (200) divided by 4
						// stores 50. The quotient never exceeds 255, so its bits survive the cast
						// when read back unsigned.
						for (int x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = 
								 (byte)  ((((byte[])oa[z])[x+y*width] & 0xff) /  (bb & 0xff));        }
					}
				}
			 	}
				break;
			 case Data.SHORT:
				{
				dim = image.getDimension();
				// A constant that rounds to 0 or to any multiple of 65536 leaves a zero divisor
				// after masking, and the loop throws ArithmeticException.
				short bb = (short) Math.round(value);
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Pixel -1 is read as 65535, so dividing by 2 stores 32767.
						for (int x = 0; x < width; x++) {
							((short[ ])oc[z])[x+y*width] = 
							   (short) ((((short[])oa[z])[x+y*width] & 0xffff) /  (bb & 0xffff));		 }
					}
				}
				}
				break;
			 case Data.FLOAT:
				{
				dim = image.getDimension();
				// Float division by zero doesn't throw: a nonzero pixel gives infinity and a zero
				// pixel gives NaN.
				float bb = (float) value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = 
								((float[])oa[z])[x+y*width] /  bb;
						}
					}
				}
				}
				break;
			 case Data.DOUBLE:
				{
				dim = image.getDimension();
				// As with floats, a zero constant yields infinity or NaN pixels instead of an
				// exception.
				double bb = value;
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] = image.getReferencePixels (), oc[] = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = 
								((double[])oa[z])[x+y*width] /  bb;		}
					}
				}
				}	// end of case double
				break;
			 default:
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return	result;
	}
	
	/*
	 * Divide operand images of compatible signed type, dimension, and size.  Where the image is of integer type,
	 * java truncates or rolls over the result.  No type promotion or result scaling is implemented.
	 
	 */
	public static	Data	divide (
		Data	first,
		Data	second)
	{
		Data		result = null;
		int		type, dim, width, height, zSize, type2, dim2;
		
		type = first.getType (); type2 = second.getType();
		dim = first.getDimension (); dim2 = second.getDimension();
		// The same checks as the other two-image methods come first, so a size mismatch throws
		// before any division.
		if (first.isExtended() == false && second.isExtended() == false) {
			if (type == type2 && dim == dim2) {
				if (first.getWidth () != second.getWidth ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				if (first.getHeight () != second.getHeight ()) {
					throw new ArrayStoreException ("Unexpected operand image size");
				}
				switch (type) {
				 case Data.BYTE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Both pixels are masked to 0..255. Any zero pixel in second throws
							// ArithmeticException partway through the loops, and no result is
							// returned.
							for (int x = 0; x < width; x++) {
								((byte[ ])oc[z])[x+y*width] = 
									 (byte) ((((byte[])oa[z])[x+y*width] & 0xff) / (((byte[ ])ob[z])[x+y*width] & 0xff));        }
						}
					}
					}
					break;
				 case Data.SHORT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();
		
					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// Short pixels are read as 0..65535, and a zero divisor pixel throws
							// just as in the byte case.
							for (int x = 0; x < width; x++) {
								((short[ ])oc[z])[x+y*width] = 
									(short) ((((short[])oa[z])[x+y*width] & 0xffff) / (((short[ ])ob[z])[x+y*width] & 0xffff));        }
						}
					}
					}
					break;
				 case Data.FLOAT:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							// A zero pixel in second gives infinity, or NaN when the pixel in
							// first is also zero.
							for (int x = 0; x < width; x++) {
								((float[ ])oc[z])[x+y*width] = 
									((float[])oa[z])[x+y*width] / ((float[ ])ob[z])[x+y*width];        }
						}
					}
					}	// end of case float
					break;
				 case Data.DOUBLE:
					{
					width = first.getWidth ();
					height = first.getHeight ();
					zSize = first.getZSize ();
					result = Data.create (width, height, zSize, type);
					Object oa[] = first.getReferencePixels (), ob[] = second.getReferencePixels (), oc[] = result.getReferencePixels ();

					for (int z = 0; z < zSize; z++) {
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								((double[ ])oc[z])[x+y*width] = 
									((double[])oa[z])[x+y*width] / ((double[ ])ob[z])[x+y*width];		}
						}
					}
					}	// end of case double
					break;
				 default:
				 	throw new ArrayStoreException ("Unexpected image type");
				}
			}
		}
		return	result;
	}
	
	/*
	 * Raise each pixel value to the power value of exponent.
	 
	 */
	public static	Data	pow (
		Data	image,
		double	exponent)
	{
		// One result per pixel from Math.pow, rounded back for byte and short and narrowed for
		// float.
		Data	result = null;
		int	type, width, height, zSize;
		
		type = image.getType ();
		if (image.isExtended() == false) {
			switch (type) {
			// These cases have no braces, so oa and oc declared here are in scope for the whole
			// switch; the later cases assign them instead of declaring them again, which would not
			// compile.
			case Data.BYTE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] =  image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// The pixel is read as 0..255, so 16 to the power 0.5 stores 4, while 200
						// squared is 40000 and the byte cast of the rounded long keeps its low 8
						// bits, storing 64.
						for (int x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = (byte) Math.round(Math.pow (((byte[ ])oa[z])[x+y*width] & 0xff, exponent));
					}
				}
			}
				break;
			case Data.SHORT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Short pixels are read as 0..65535. With exponent -1, pixel 2 gives 0.5,
						// which Math.round turns into 1.
						for (int x = 0; x < width; x++) {
							((short[ ])oc[z])[x+y*width] = (short) Math.round (Math.pow (((short[ ])oa[z])[x+y*width] & 0xffff, exponent));
					}
				}
			}
				break;
			case Data.FLOAT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Math.pow gives NaN for a negative float pixel with a fractional
						// exponent, and the float cast keeps it.
						for (int x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = (float) Math.pow (((float[ ])oa[z])[x+y*width], exponent);
					}
				}
			}
				break;
			case Data.DOUBLE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();

				for (int z = 0; z < zSize; z++) {
					for (int y = 0; y < height; y++) {
						// Double pixels go through Math.pow with no rounding or narrowing.
						for (int x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = Math.pow (((double[ ])oa[z])[x+y*width], exponent);
					}
				}
			}	// end of case double
				break;
			default:
				// Thrown for a non-extended image of any other type.
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return result;
	}
	
	/*
	 * Take the algebraic squre root of each pixel value.
	 
	 */
	public static	Data	sqrt ( Data	image )
	{
		// Byte and short pixels are read unsigned, so every integer pixel has a real root.
		Data	result = null;
		// The loop counters are declared once and reused by every case.
		int		x, y, z;
		int		width, height, zSize;
		
		int type = image.getType ();
		if (image.isExtended() == false) {
			switch (type) {
			 // As in pow, oa and oc are declared in this first case and only reassigned in the
			 // later ones.
			 case Data.BYTE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] =  image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// The largest unsigned byte, 255, has root 15.97, which rounds to 16, so
						// byte results fall in 0..16.
						for (x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = (byte) Math.round (Math.sqrt (((byte[ ]) oa[z])[x+y*width] & 0xff));
						}
					}
				}
				break;
			case Data.SHORT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// 65535 has root 255.998, which rounds to 256, so short results fall in
						// 0..256.
						for (x = 0; x < width; x++) {
							((short[ ])oc[z])[x+y*width] = (short) Math.round (Math.sqrt (((short[ ])oa[z])[x+y*width] & 0xffff));
						}
					}
				}
				break;
			case Data.FLOAT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// A negative float pixel gives NaN, because these pixels are not masked.
						for (x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = (float) Math.sqrt (((float[ ])oa[z])[x+y*width]);
						}
					}
				}
				break;
			case Data.DOUBLE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				oa = image.getReferencePixels (); oc = result.getReferencePixels ();

				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// Double roots also give NaN for negative pixels; the result is not
						// rounded.
						for (x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = Math.sqrt (((double[ ])oa[z])[x+y*width]);
						}
					}
				}
				break;
			default:
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return result;
	}
	
	/*
	 * Take the algebraic absolute value of each pixel value.
	 
	 */
	public static	Data	abs ( Data	image )
	{
		// Byte and short pixels are read unsigned, so they come back unchanged.
		Data	result = null;
		int		x, y, z;
		int		width, height, zSize;
		
		int type = image.getType ();
		if (image.isExtended() == false) {
			switch (type) {
			 case Data.BYTE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				Object oa[] =  image.getReferencePixels (), oc[] = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// Masking makes the argument 0..255, so Math.abs has no effect and the
						// cast restores the original bits: -5 is read as 251 and stored as -5
						// again.
						for (x = 0; x < width; x++) {
							((byte[ ])oc[z])[x+y*width] = (byte) Math.abs (((byte[ ]) oa[z])[x+y*width] & 0xff);
						}
					}
				}
				break;
			case Data.SHORT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// The same round trip holds for shorts: -5 is read as 65531 and stored as
						// -5.
						for (x = 0; x < width; x++) {
							((short[ ])oc[z])[x+y*width] = (short) Math.abs (((short[ ])oa[z])[x+y*width] & 0xffff);
						}
					}
				}
				break;
			case Data.FLOAT:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				 oa = image.getReferencePixels (); oc = result.getReferencePixels ();
	
				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// Float abs clears the sign bit, so -0.0 becomes 0.0 and NaN stays NaN.
						for (x = 0; x < width; x++) {
							((float[ ])oc[z])[x+y*width] = Math.abs (((float[ ])oa[z])[x+y*width]);
						}
					}
				}
				break;
			case Data.DOUBLE:
				width = image.getWidth ();
				height = image.getHeight ();
				zSize = image.getZSize ();
				result = Data.create (width, height, zSize, type);
				oa = image.getReferencePixels (); oc = result.getReferencePixels ();

				for (z = 0; z < zSize; z++) {
					for (y = 0; y < height; y++) {
						// Double pixels get the true magnitude, with no rounding.
						for (x = 0; x < width; x++) {
							((double[ ])oc[z])[x+y*width] = Math.abs (((double[ ])oa[z])[x+y*width]);
						}
					}
				}
				break;
			default:
				// The last case; any other type of non-extended image ends here.
				throw new ArrayStoreException ("Unexpected image type");
			}
		}
		return result;
	}
	
}
