/*
 * Wraps an output stream and writes strings to it as UTF-8 bytes.
 */
package com.caucho.vfs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes text, as UTF-8, to an output stream.
 */
public class WriteStream extends FilterOutputStream {
  public WriteStream(OutputStream os)
  {
    super(os);
  }

  public void print(String s)
    throws IOException
  {
    // Writes the whole encoded array to the wrapped stream in one call.
    out.write(s.getBytes(StandardCharsets.UTF_8));
  }

  public void println(String s)
    throws IOException
  {
    print(s);
    println();
  }

  public void println()
    throws IOException
  {
    // The line end is a single \n whatever the platform.
    print("\n");
  }
}
