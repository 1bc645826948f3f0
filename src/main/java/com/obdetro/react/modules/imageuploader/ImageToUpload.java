/*
 * Mutable holder for one image upload: its source URI, file name and key, size limits and quality,
 * all six printed by toString.
 */
package com.obdetro.react.modules.imageuploader;

public class ImageToUpload {

  public String originUri;
  public String fileName;
  public String fileKey;

  public int maxWidth;
  public int maxHeight;
  public int quality;

  @Override public String toString() {
    return "ImageToUpload{" +
        "fileName='" + fileName + '\'' +
        ", fileKey='" + fileKey + '\'' +
        ", maxWidth=" + maxWidth +
        ", maxHeight=" + maxHeight +
        ", quality=" + quality +
        ", originUri='" + originUri + '\'' +
        '}';
  }
}
