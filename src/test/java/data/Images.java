package data;

/**
 * Test images and readers shared by the tests.
 */
final class Images
{
    static final int[] TYPES = {Data.BYTE, Data.SHORT, Data.FLOAT, Data.DOUBLE};

    /** An image of the given sizes (1 to 3 of them) and type, pixel (x, y, z) = 1 + x + 10y + 100z. */
    static Data ramp(int type, int... size)
    {
        Data d = size.length == 1 ? Data.create(size[0], type)
               : size.length == 2 ? Data.create(size[0], size[1], type)
               : Data.create(size[0], size[1], size[2], type);
        // Byte images hold at most 255, so the sizes used must keep 1 + x + 10y + 100z within
        // that; 4 by 3 by 3 peaks at 224. For example (2, 1, 1) holds 113.
        for (int z = 0; z < d.getZSize(); z++)
            for (int y = 0; y < d.getYSize(); y++)
                for (int x = 0; x < d.getXSize(); x++)
                    d.put(new Coordinate(x, y, z), 1 + x + 10 * y + 100 * z);
        return d;
    }

    /** Every stored pixel, border included, slice after slice; bytes and shorts unsigned. */
    static double[] stored(Data d)
    {
        int plane = d.getXSize() * d.getYSize();
        double[] out = new double[plane * d.getZSize()];
        for (int k = 0; k < d.getZSize(); k++) {
            // The sizes include the border, so this walks each slice's whole reference array with
            // x fastest.
            Object p = d.getReferencePixels()[k];
            for (int i = 0; i < plane; i++) {
                // The masks undo Java's signed byte and short, so (byte) 200 reads as 200, not
                // -56.
                if (p instanceof byte[]) out[k * plane + i] = ((byte[]) p)[i] & 0xff;
                else if (p instanceof short[]) out[k * plane + i] = ((short[]) p)[i] & 0xffff;
                else if (p instanceof float[]) out[k * plane + i] = ((float[]) p)[i];
                else out[k * plane + i] = ((double[]) p)[i];
            }
        }
        return out;
    }
}
