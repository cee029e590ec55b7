package data;

/**
 * Minimum and maximum over every stored pixel of a Data object: all slices, border included.
 * Byte and short pixels are read as unsigned, float and double pixels as they are.
 */
class Statistic
{
    public static double getMinimum(Data data)
    {
        return range(data)[0];
    }

    public static double getMaximum(Data data)
    {
        return range(data)[1];
    }

    /** The minimum and the maximum, in that order, read in one pass. */
    private static double[] range(Data data)
    {
        // With no pixels the result stays +infinity and -infinity. NaN pixels fail both
        // comparisons and are skipped.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        Object[] stack = data.getReferencePixels();
        for (int k = 0; k < data.getZSize(); k++) {
            Object slice = stack[k];
            // Array.getLength takes any primitive array, whatever the slice type.
            int n = java.lang.reflect.Array.getLength(slice);
            for (int i = 0; i < n; i++) {
                double v;
                // A byte of 200 is stored as -56 and a short of 40000 as -25536; the masks give
                // 200 and 40000.
                if (slice instanceof byte[]) v = ((byte[])slice)[i] & 0xff;
                else if (slice instanceof short[]) v = ((short[])slice)[i] & 0xFFFF;
                else if (slice instanceof float[]) v = ((float[])slice)[i];
                else v = ((double[])slice)[i];
                if (v < min) min = v;
                if (v > max) max = v;
            }
        }
        return new double[] {min, max};
    }
}
