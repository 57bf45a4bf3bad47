package rid.ptdevice;

/**
 * A fixed-size vector of bits, each read and written as 0 or 1.
 */
public class BitArray
{
    /**
     * One byte per bit; set stores any nonzero value as 1, so get returns only 0 or 1.
     */
    private final byte[] _bits;

    public BitArray(int nbits)
    {
        _bits = new byte[nbits];
    }

    public int length()
    {
        return _bits.length;
    }

    public int get(int index)
    {
        return _bits[index];
    }

    public void set(int index, int value)
    {
        _bits[index] = (byte) (value != 0 ? 1 : 0);
    }

    public void setZero()
    {
        java.util.Arrays.fill(_bits, (byte) 0);
    }
}
