package com.caucho.vfs;

/**
 * Looks up paths.
 */
public class Vfs {
  public static Path lookup(String path)
  {
    // The file need not exist; a relative name resolves against the working directory.
    return new Path(path);
  }
}
