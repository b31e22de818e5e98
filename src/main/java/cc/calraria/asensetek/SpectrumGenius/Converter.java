/*
 * Converts floats, ints and single bytes to little-endian byte arrays, and reads a little-endian
 * int back.
 */
package cc.calraria.asensetek.SpectrumGenius;

public class Converter {

    /**
     * A float is stored by its bit pattern, low byte first: 1.0f has the bits 0x3F800000 and gives
     * {0x00, 0x00, 0x80, 0x3F}.
     */
    public static byte[] floatToByteArray(float in){
        byte[] b = new byte[4];
        int x = Float.floatToIntBits(in);
        b[0] = (byte) (x & 0xff);
        b[1] = (byte) ((x >> 8) & 0xff);
        b[2] = (byte) ((x >> 16) & 0xff);
        b[3] = (byte) ((x >> 24) & 0xff);
        return b;
    }

    public static byte[] byteToByteArray(byte in){
        byte[] b = new byte[1];
        b[0]   = in;
        return b;
    }

    /**
     * Example: 258 gives {0x02, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToByteArray(int in){
        byte[] b = new byte[4];
        b[0] = (byte) (in & 0xff);
        b[1] = (byte) ((in >> 8) & 0xff);
        b[2] = (byte) ((in >> 16) & 0xff);
        b[3] = (byte) ((in >> 24) & 0xff);
        return b;
    }

    /**
     * Needs offset + 3 inside the array. The top byte needs no mask, because its sign-extended
     * bits are shifted out; {0x02, 0x01, 0, 0} reads back as 258.
     */
    public static int byteArrayToInt(byte[] in, int offset){
        // Little-endian; lower bytes are masked so their sign does not spill into higher bytes
        int i = 	((in[offset] & 0xff) << 0 ) |
                ((in[offset + 1] & 0xff) << 8 ) |
                ((in[offset + 2] & 0xff) << 16 ) |
                (in[offset + 3] << 24 );
        return i;
    }
}
