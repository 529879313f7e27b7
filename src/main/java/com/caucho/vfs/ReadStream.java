package com.caucho.vfs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream read from a path.
 */
public class ReadStream extends FilterInputStream {
  private final Path _path;

  public ReadStream(InputStream is, Path path)
  {
    super(is);

    // Kept so code given only the stream can still tell which file it reads.
    _path = path;
  }

  public Path getPath()
  {
    return _path;
  }

  /**
   * Returns the number of bytes that can be read without blocking.
   */
  public int getAvailable()
    throws IOException
  {
    // Only an estimate; 0 does not mean the stream has ended.
    return available();
  }
}
