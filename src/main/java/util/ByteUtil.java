/*
 * In-place byte array helper; reverse on {1,2,3,4} from 0 to 3 gives {4,3,2,1}, and start at or
 * past end changes nothing.
 */
package util;

public class ByteUtil {
    /** Reverses array[start..end] in place, both ends included. */
    public static void reverse(byte[] array, int start, int end) {
        for (int i = start, j = end; i < j; i++, j--) {
            byte b = array[i];
            array[i] = array[j];
            array[j] = b;
        }
    }
}
