/*
 * Reads an input stream to its end in 4096-byte chunks and decodes the bytes with the platform's
 * default charset. Any exception makes it return an empty string.
 */
package com.syvonex.player.sdk.vr.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Utils {
  public static String read(InputStream inputStream) {
    try {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[0x1000];
      int length;
      while ((length = inputStream.read(buffer)) > 0) {
        result.write(buffer, 0, length);
      }
      return new String(result.toByteArray());
    } catch (Exception e) {
      return "";
    }
  }
}
