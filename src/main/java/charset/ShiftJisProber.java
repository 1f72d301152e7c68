/*
 * Ranks Shift_JIS byte pairs. Lead bytes 129-159 start at (lead-129)*188, and lead bytes 224-239
 * continue from row 31, so lead 224 starts at 5828. Any other lead byte returns -1.
 */
package charset;

public class ShiftJisProber extends MultiByteProber {
    @Override
    public int getCharOrder(byte[] aBuf, int offset) {
        int order;
        int firstChar = aBuf[offset] & 255;
        if (firstChar >= 129 && firstChar <= 159) {
            order = (firstChar - 129) * 188;
        } else if (firstChar < 224 || firstChar > 239) {
            return -1;
        } else {
            order = ((firstChar - 224) + 31) * 188;
        }
        int fullOrder = order + ((aBuf[offset + 1] & 255) - 64);
        // Second bytes of 128 and above map one lower, so 128 gives 128-64-1 = 63.
        if ((aBuf[offset + 1] & 255) >= 128) {
            return fullOrder - 1;
        }
        return fullOrder;
    }
}
