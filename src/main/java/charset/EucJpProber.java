/*
 * Ranks EUC-JP byte pairs by row and cell: first byte 176 and second byte 161 give (176-161)*94 +
 * 0 = 1410, and lead bytes below 161 return -1.
 */
package charset;

public class EucJpProber extends MultiByteProber {
    @Override
    public int getCharOrder(byte[] aBuf, int offset) {
        int firstChar = aBuf[offset] & 255;
        if (firstChar >= 161) {
            return ((firstChar - 161) * 94) + ((aBuf[offset + 1] & 255) - 161);
        }
        return -1;
    }
}
