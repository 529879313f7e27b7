package com.caucho.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A file path.
 */
public class Path {
  /**
   * There is no equals override, so two Paths of the same name are not equal.
   */
  private final String _name;
  private final File _file;

  Path(String name)
  {
    _name = name;
    _file = new File(name);
  }

  /**
   * Returns the path of name relative to this one; an absolute name stands
   * alone.
   */
  public Path lookup(String name)
  {
    // An absolute name ignores this path; a relative one is joined, so "licenses" then "a.license"
    // gives "licenses/a.license" on Unix-like systems.
    if (new File(name).isAbsolute())
      return new Path(name);
    else
      return new Path(new File(_file, name).getPath());
  }

  public boolean exists()
  {
    return _file.exists();
  }

  public boolean isDirectory()
  {
    return _file.isDirectory();
  }

  public boolean canRead()
  {
    return _file.canRead();
  }

  /**
   * Returns the names in this directory in name order; none when this is
   * not a directory.
   */
  public Iterator<String> iterator()
  {
    // list returns null for a non-directory or a read error; both become no names.
    String []names = _file.list();

    if (names == null)
      names = new String[0];

    // String order puts uppercase before lowercase, and scans see files in a repeatable order.
    Arrays.sort(names);

    return Arrays.asList(names).iterator();
  }

  public ReadStream openRead()
    throws IOException
  {
    // The caller closes the returned stream.
    return new ReadStream(new FileInputStream(_file), this);
  }

  public String toString()
  {
    return _name;
  }
}
