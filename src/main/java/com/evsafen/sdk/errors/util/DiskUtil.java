/*
 * Reports free and total space on the data partition and on external storage. Each figure is given
 * as raw bytes, computed as StatFs block count times block size, and as text via formatSize. When
 * external storage isn't mounted, the byte methods return -1 and the string methods return an
 * empty string instead of formatting.
 */
package com.evsafen.sdk.errors.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DiskUtil {
  /**
   * @return True if external memory is available
   */
  public static boolean externalMemoryAvailable() {
      return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  public static String getAvailableInternalMemorySize() {
      return formatSize(getAvailableInternalSizeByLong());
  }

  /**
   * @return bytes
   */
  public static long getAvailableInternalSizeByLong() {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      // For example, 1000 available blocks of 4096 bytes gives 4096000 bytes.
      return  availableBlocks * blockSize;
  }

  public static String getTotalInternalMemorySize() {
      return formatSize(getTotalInternalSizeByLong());
  }

  /**
   * @return bytes
   */
  public static long getTotalInternalSizeByLong() {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      return  totalBlocks * blockSize;
  }

  public static String getAvailableExternalMemorySize() {
      final long bytes = getAvailableExternalSizeByLong();
      if (bytes < 0) {
          return "";
      } else {
          return formatSize(bytes);
      }
  }

  /**
   * @return bytes
   */
  public static long getAvailableExternalSizeByLong() {
      if (externalMemoryAvailable()) {
          File path = Environment.getExternalStorageDirectory();
          StatFs stat = new StatFs(path.getPath());
          long blockSize = stat.getBlockSize();
          long availableBlocks = stat.getAvailableBlocks();
          return  availableBlocks * blockSize;
      } else {
          return -1;
      }
  }

  public static String getTotalExternalMemorySize() {
      final long bytes = getTotalExternalSizeByLong();
      if (bytes < 0) {
          return "";
      } else {
          return formatSize(bytes);
      }
  }

  /**
   * @return bytes
   */
  public static long getTotalExternalSizeByLong() {
      if (externalMemoryAvailable()) {
          File path = Environment.getExternalStorageDirectory();
          StatFs stat = new StatFs(path.getPath());
          long blockSize = stat.getBlockSize();
          long totalBlocks = stat.getBlockCount();
          return  totalBlocks * blockSize;
      } else {
          return -1;
      }
  }

  /**
   * Scales the value by whole-number division to KB, or once more to MB, dropping fractions. It
   * then inserts a comma every three digits from the right and appends the unit.
   */
  public static String formatSize(long v) {
      String suffix = null;
      // For example, 5000000 bytes gives 4882 KB, which is still at least 1024, so it becomes 4 MB
      // and the result is "4MB"; a value of 1000 stays unitless.
      if (v >= 1024) {
          suffix = "KB";
          v /= 1024;
          if (v >= 1024) {
              suffix = "MB";
              v /= 1024;
          }
      }

      StringBuilder resultBuffer = new StringBuilder(Long.toString(v));

      // Offsets step back from the end by three: 1000 becomes "1,000", and 1048575 bytes scales to
      // 1023 and formats as "1,023KB".
      int commaOffset = resultBuffer.length() - 3;
      while (commaOffset > 0) {
          resultBuffer.insert(commaOffset, ',');
          commaOffset -= 3;
      }

      if (suffix != null) resultBuffer.append(suffix);
      return resultBuffer.toString();
  }
}
