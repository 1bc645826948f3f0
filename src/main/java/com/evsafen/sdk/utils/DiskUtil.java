/*
 * Reports free and total space of the data partition and of external storage, both as raw byte
 * counts and as strings formatted by formatSize. External queries return -1 when storage is not
 * mounted, and their String versions turn that into "".
 */
package com.evsafen.sdk.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储器容量检测
 */
public class DiskUtil {

  /**
   * 判断外部存储器是否可用
   */
  public static boolean externalMemoryAvailable() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * 可用内部存储容量
   */
  public static String getAvailableInternalMemorySize() {
    return formatSize(getAvailableInternalSizeByLong());
  }

  /**
   * 可用内部存储容量
   */
  public static long getAvailableInternalSizeByLong() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    // Block size and count are held as long, so their product is computed in 64 bits and does not
    // overflow int.
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    return availableBlocks * blockSize;
  }

  /**
   * 总的内部存储容量
   */
  public static String getTotalInternalMemorySize() {
    return formatSize(getTotalInternalSizeByLong());
  }

  /**
   * 总的内部存储容量
   */
  public static long getTotalInternalSizeByLong() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long totalBlocks = stat.getBlockCount();
    return totalBlocks * blockSize;
  }

  /**
   * 可用外部存储容量
   */
  public static String getAvailableExternalMemorySize() {
    long availableSizeByLong = getAvailableExternalSizeByLong();
    if (availableSizeByLong < 0) {
      return "";
    }
    return formatSize(availableSizeByLong);
  }

  /**
   * 可用外部存储容量
   */
  public static long getAvailableExternalSizeByLong() {
    if (externalMemoryAvailable()) {
      String path = Environment.getExternalStorageDirectory().getPath();
      StatFs stat = new StatFs(path);
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      return availableBlocks * blockSize;
    }
    return -1;
  }

  /**
   * 总的外部存储容量
   */
  public static String getTotalExternalMemorySize() {
    long totalSizeByLong = getTotalExternalSizeByLong();
    if (totalSizeByLong < 0) {
      return "";
    }
    return formatSize(totalSizeByLong);
  }

  /**
   * 总的外部存储容量
   */
  public static long getTotalExternalSizeByLong() {
    if (externalMemoryAvailable()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      return totalBlocks * blockSize;
    }
    return -1;
  }

  /**
   * Divides by 1024 at most twice, truncating each time, so the largest unit is MB, and values
   * under 1024 get no suffix. It then inserts a comma every three digits from the right. For
   * example, 5368709120 bytes becomes 5120 MB, printed "5,120MB", and 900000 bytes becomes
   * "878KB".
   */
  public static String formatSize(long size) {
    String suffix = null;
    if (size >= 1024) {
      suffix = "KB";
      size /= 1024;
      if (size >= 1024) {
        suffix = "MB";
        size /= 1024;
      }
    }
    StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
    // commaOffset steps left three digits at a time from the end, so "1234567" gets commas at 4
    // and then 1, giving "1,234,567".
    int commaOffset = resultBuffer.length() - 3;
    while (commaOffset > 0) {
      resultBuffer.insert(commaOffset, ',');
      commaOffset -= 3;
    }
    if (suffix != null) {
      resultBuffer.append(suffix);
    }
    return resultBuffer.toString();
  }
}
