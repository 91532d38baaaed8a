/*
 * Declares static native methods that return an int, except stopRunning. They are implemented in
 * the fileutil library, which the static initializer loads when the class is first used.
 */
package com.rennovan.phonecleaner.nativefileutil;

public class NativeFileUtil {

  native public static void stopRunning();
  native public static int countFilesExt(String rootPath, String extension);
  native public static int countFilesExtLimit(String rootPath, String extension, int limitSeconds);
  native public static int countFiles(String rootPath);
  native public static int countFilesLimit(String rootPath, int limitSeconds);

  static {
    System.loadLibrary("fileutil");
  }
}
