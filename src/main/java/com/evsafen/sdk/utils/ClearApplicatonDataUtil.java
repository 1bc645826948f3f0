/*
 * Deletes parts of the app's private and external storage through deleteFileRecursiveByFilter,
 * which every clean method except cleanDatabaseByName calls with its own root directory. The roots
 * are the cache, files, databases and shared_prefs directories, the whole data directory, or the
 * external cache and its parent. A FilenameFilter from the caller is applied at every level of the
 * tree and decides which entries are removed, and rejected entries stay in place. Removing a
 * single database by name goes through Context.deleteDatabase instead.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

public class ClearApplicatonDataUtil {

  private static final String TAG = "ClearApplicatonDataUtil";


  /**
   * Deletes depth-first, removing accepted children before the directory itself, and a null or
   * missing file is a no-op. File.delete only removes an empty directory, so a directory that
   * still holds rejected entries survives.
   */
  public static void deleteFileRecursiveByFilter(File file, FilenameFilter fileNameFilter) {
    if (file == null || !file.exists()) {
      return;
    }
    android.util.Log.d(TAG, "deleteFile:" + file.getPath());
    if (!file.isDirectory()) {
      file.delete();
    } else {
      File[] files = file.listFiles(fileNameFilter);
      // A null listing, which listFiles returns on an I/O error, or a listing with no accepted
      // children goes straight to deleting the directory itself.
      if (files == null || files.length == 0) {
        file.delete();
        return;
      }

      for (File f : files) {
        deleteFileRecursiveByFilter(f, fileNameFilter);
      }
      file.delete();
    }
  }

  /**
   * 清除 内部缓存
   *
   * @param context
   */
  public static void cleanInternalCache(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanInternalCache");
    deleteFileRecursiveByFilter(context.getCacheDir(), filenameFilter);
  }

  /**
   * 清除 数据库
   *
   * @param context
   */
  public static void cleanDatabases(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanDatabases");
    // The databases directory, like shared_prefs below, is built as a sibling of getFilesDir under
    // the app's data directory.
    deleteFileRecursiveByFilter(new File(context.getFilesDir().getParent() + "/databases"),
        filenameFilter);
  }

  /**
   * 删除 SharePreference
   *
   * @param context
   * @param filenameFilter
   */
  public static void cleanSharedPreference(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanSharedPreference");

    deleteFileRecursiveByFilter(new File(context.getFilesDir().getParent() + "/shared_prefs"),
        filenameFilter);
  }

  /**
   * 按名字清除本应用数据库
   *
   * @param context
   * @param dbName
   */
  public static void cleanDatabaseByName(Context context, String dbName) {
    android.util.Log.d(TAG, "cleanDatabaseByName");

    context.deleteDatabase(dbName);
  }

  /**
   * 清除 /data/data/com.xxx.xxx/files 文件夹下的内容
   * 手机内存/data/data/包名/files 内部存储空间
   * @param context
   */
  public static void cleanFiles(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanFiles");

    deleteFileRecursiveByFilter(context.getFilesDir(), filenameFilter);
  }

  /**
   * 清除本应用所有的数据
   * @param context
   */
  public static void cleanInternalData(final Context context) {
    //这个调用的方法是/data/data/下的文件删干净，/data/data/包名 的文件夹不会被删除，会保留
    //context.getFilesDir().getParentFile()返回 /data/data/包名 文件夹
    android.util.Log.d(TAG, "CleanInternalData");

    // This is the app's whole data directory, and the anonymous filter compares each parent path
    // against it.
    File file = context.getFilesDir().getParentFile();
    deleteFileRecursiveByFilter(file, new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Only the top-level entry named lib is skipped, and a lib found deeper in the tree is
        // deleted. Because lib stays, the data directory is not empty and its final delete fails,
        // which is how that directory is kept.
        if (dir.getPath().equals(file.getPath()) && "lib".equals(name)) {
          return false;
        }
        return true;
      }
    });
  }

  public static void cleanExternalCache(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanExternalCache");

    // getExternalCacheDir can return null even when storage is mounted, and the recursive delete
    // treats null as a no-op.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      deleteFileRecursiveByFilter(context.getExternalCacheDir(), filenameFilter);
    }
  }

  /**
   * 清除外部存储
   * @param context
   */
  public static void cleanExternalData(Context context, FilenameFilter filenameFilter) {
    android.util.Log.d(TAG, "cleanExternalData");

    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && context
        .getExternalCacheDir() != null) {
      deleteFileRecursiveByFilter(context.getExternalCacheDir().getParentFile(), filenameFilter);
    }
  }
}
