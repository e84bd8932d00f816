/*
 * Converts strings to byte arrays in a chosen charset and joins byte arrays. Each conversion
 * returns null if a charset name is not supported.
 */
package siwo.osuitep.utils;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    //对字符串进行处理，使其可以正常的打印输出
    public static byte []  strTobytes(String content)
    {
        byte[] b = null;
        try {
            byte[] a = content.getBytes("utf-8");
             // The UTF-8 round trip gives back the same string, so the result is just the GBK
             // bytes of content. A null content throws NullPointerException.
             b = new String(a, "utf-8").getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }

   public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        // The result holds all of bt1 followed by all of bt2, for example 3 and 2 bytes give 5.
        // Neither argument may be null.
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
    //对字符串进行处理，使其可以正常的打印输出
    public static byte []  strTobytes(String content,String code)
    {
        byte[] b = null;
        try {
            byte[] a = content.getBytes("utf-8");
            // The same as the GBK version, but the target charset is the caller's code.
            b = new String(a, "utf-8").getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }
}
