package valrorel.eft.common;

import java.util.BitSet;

/**
  * Message Bits
  */
public class MsgBits extends BitSet {
    private static final long serialVersionUID = 1L;

    /**
     * Common lengths
     */
	public static final int BITS_32 = 32, BITS_16 = 16, BITS_8 = 8;

    /**
     * Constructor - create with integer initialiser (limited to specified number of bits)
     *
     * @param nbits  number of bits
     * @param initialiser  the bitmap
     */
    public MsgBits(int nbits, long initialiser) {
		super(nbits);

		// Only the low nbits bits of the initialiser are copied. For example, nbits 4 and
		// initialiser 0x1F set bits 0 to 3.
		for (int bit = 0; bit < nbits; bit++)
			if ((initialiser & (1L << bit)) != 0)
				set(bit);
    }

    /**
     * Constructor - create with String initialiser
     *
     * @param initialiser  "0,1" string, length is used as length of bitmap
     */
    public MsgBits(String initialiser) {
		super(initialiser.length());

		// The rightmost character is bit 0, and any character other than '0' counts as set. For
		// example, "0110" sets bits 1 and 2, giving value 6.
		for (int bit = 0; bit < initialiser.length(); bit++)
			if (initialiser.charAt(initialiser.length() - 1 - bit) != '0')
				set(bit);
    }

	/**
	 * Create, with default contents of 0
	 *
	 * @param size  number of bits
	 */
	public MsgBits(int size) { super(size); }

	/**
	 * Create, with default contents of 0
	 * Use this for special subclasses that define a specific length
	 */
	public MsgBits() { super(); }

    /**
     * Get contiguous bits as an integer
     *
     * @param lowBit  bit to start at
     * @param highBit  bit to finish at
     * @return  bits (set 1 means '1')
     */
    public long getValue(int lowBit, int highBit) {
		long result = 0;

		// Bit lowBit becomes bit 0 of the result. For example, bits 2..3 with only bit 3 set give
		// 2.
		for (int bit = lowBit; bit <= highBit; bit++)
			if (get(bit))
				result |= (1L << (bit - lowBit));

		return result;
    }

    /**
     * Get value for entire message
     *
     * @return  value
     */
    public long getValue() { return getValue(0, length() - 1); }

    /**
     * Set contiguous bits from a MsgBits object
     *
     * @param lowBit  bit to start at
     * @param highBit  bit to finish at
     */
    public void setValue(int lowBit, int highBit, MsgBits value) {
		// Bit 0 of value goes to lowBit. Target bits whose source bit is clear are cleared, not
		// left as they were.
		for (int bit = lowBit, vBit = 0; bit <= highBit; bit++, vBit++)
			if (value.get(vBit))
				set(bit);
			else
				clear(bit);
    }

    /**
     * Set contiguous bits from an integer - uses bit form
     *
     * @param lowBit  bit to start at
     * @param highBit  bit to finish at
     */
    public void setValue(int lowBit, int highBit, long value) {
		int nBits = highBit - lowBit + 1;
		// For example, lowBit 4, highBit 7 and value 0xA set bits 5 and 7 and clear bits 4 and 6.
		setValue(lowBit, highBit, new MsgBits(nBits, value));
    }

    /**
     * Get String representation
     *
     * @return  String representation (including integer value)
     */
    @Override
    public String toString() {
		// length() is the highest set bit plus one, not the constructed size, so leading zero bits
		// are neither printed nor counted. An empty set gives "0 {}".
		StringBuffer result = new StringBuffer(length() + 2);

		result.append("{}");

		// Each bit is inserted just after the brace, so the highest bit prints first. For example,
		// bits 0 and 2 give "5 {101}".
		for (int bit = 0; bit < length(); bit++)
			if (get(bit))
				result.insert(1, '1');
			else
				result.insert(1, '0');

		return getValue() + " " + result.toString();
    }
}
