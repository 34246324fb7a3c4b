/*
 * Splits a raw advertisement payload into length, type and data records, and checks the high byte
 * of a company id.
 */
package device.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdvertisementParser {

  public static boolean isValidHeader(int companyId) {
    // Only bits 8 to 15 are tested, so 0x5A01 passes and 0x015A fails.
    int highByte = (0xff00 & companyId) >> 8;
    if (highByte != 90) {//不是 Z开头的，跳过
      return false;
    }
    return true;//0x5a 90
  }

  public static List<AdvDetail> parseAdvDetails(byte[] data) {
    List<AdvDetail> result = new ArrayList<>(4);

    if (data == null || data.length <= 0) {
      return result;
    }

    int startIndex = 0;

    for (int i = startIndex; i < data.length; ) {

      // The length byte is read unsigned and counts the type byte plus its data; a zero length
      // ends parsing.
      int length = data[i] & 0xFF; //当前类型数据的总长度（类型 + 数据）
      if (length == 0) {
        break;
      }
      i++;
      // After the increment i points at the type byte, and the record spans i to i+length-1. A
      // truncated record stops parsing, but earlier records are kept. Example: {3, 0xFF, 1, 2}
      // yields type 0xFF with data {1, 2}.
      if (i + length > data.length) {
        break;
      }

      // i 指向类型字节，数据紧跟其后
      byte[] typeData;
      if (length <= 0) {
        typeData = new byte[0];
      } else {
        typeData = new byte[length - 1];
        System.arraycopy(data, i + 1, typeData, 0, length - 1);
      }

      AdvDetail advDetail = new AdvDetail(data[i] & 0xFF, length, typeData);
      result.add(advDetail);

      // This skips the type and data bytes to land on the next length byte.
      i += length;
    }

    return result;
  }


  /**
   * Holds the type, the length byte as read, and the data without its type byte.
   */
  public static class AdvDetail {
    private int type;
    private int length;
    private byte[] data;

    public AdvDetail(int type, int length, byte[] data) {
      this.type = type;
      this.length = length;
      this.data = data;
    }

    public int getType() {
      return type;
    }

    public byte[] getData() {
      return data;
    }

    @Override public String toString() {
      return "AdvDetail{" +
          "type=" + type +
          ", length=" + length +
          ", typeData=" + Arrays.toString(data) +
          '}';
    }
  }
}
