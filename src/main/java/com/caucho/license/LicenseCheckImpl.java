/*
 * Scans a directory for files ending in ".license", loads each one as a LicenseImpl, and adds up
 * the server counts of those that pass validation. init must run before getServerCount, doLogging
 * or getDescription, because it rebuilds the license list and the total from scratch.
 * setLicenseDirectory, if used, must come before init. Otherwise init falls back to a licenses
 * folder under the home directory named by a system property. doLogging then compares the total
 * with the number of servers a caller needs and reports to the log and the console.
 */
package com.caucho.license;

import com.caucho.util.CharBuffer;
import com.caucho.util.L10N;
import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System-level license checker. Searches the licenses directory for valid
 * licenses.
 */
public class LicenseCheckImpl implements LicenseCheck {
  protected static final Logger log
    = Logger.getLogger(LicenseCheckImpl.class.getName());
  static final L10N L = new L10N(LicenseCheckImpl.class);

  /**
   * Null until it is set or until init derives it. Once init has derived it, later init calls
   * reuse the same directory.
   */
  private Path _licenseDirectory;

  /**
   * Holds every readable license file, valid or not, so that invalid ones can still be reported by
   * doLogging and getDescription.
   */
  private ArrayList<LicenseImpl> _licenses = new ArrayList<LicenseImpl>();
  /**
   * Sum of server counts over valid licenses only. For example, valid licenses for 2 and 3 servers
   * plus an invalid one for 10 give 5.
   */
  private int _serverCount;

  public void setLicenseDirectory(Path licenseDirectory)
  {
    _licenseDirectory = licenseDirectory;
  }

  public synchronized void init()
  {
    // Clearing first keeps a repeated init from double-counting servers or listing licenses twice.
    _licenses.clear();
    _serverCount = 0;
    if (_licenseDirectory == null) {
      String resinHome = System.getProperty("resin.home");
      if (resinHome == null) {
        log.warning(L.l("resin.home not defined"));
        return;
	  }
      _licenseDirectory = Vfs.lookup(resinHome + "/licenses");
    }
    // This only logs at the finer level. The scan below still runs, and any IOException from
    // iterating the directory is caught further down.
    if (! _licenseDirectory.exists() || ! _licenseDirectory.isDirectory()) {
      log.finer(L.l("`{0}' is not a directory, it cannot contain licenses",
		    _licenseDirectory));
    }

    try {
      for (Iterator i = _licenseDirectory.iterator(); i.hasNext(); ) {
	String file = (String) i.next();
        if (! file.endsWith(".license")) {
	  continue;
	}
        Path license = _licenseDirectory.lookup(file);
        // Unreadable files are skipped with a warning and are never added to the list.
        if (! license.canRead()) {
          log.warning(L.l("cannot read license file `{0}'",
                          license.toString()));
	  continue;
	}
        // The constructor parses the file. A parse failure throws IOException, which ends the
        // whole scan at the catch below while keeping the licenses already added.
        LicenseImpl l = new LicenseImpl(license);
        _licenses.add(l);
        // isValid requires a good signature, an unexpired version date and an unexpired license
        // date.
        if (l.isValid())
          _serverCount += l.getServerCount();
      }
    }
    catch (IOException ex) {
      log.log(Level.WARNING, L.l("error reading licenses"), ex);
    }
    // The list is only rebuilt by init, so its spare capacity is released here.
    _licenses.trimToSize();
  }

  public int getServerCount()
  {
    return _serverCount;
  }

  /**
   * Logs the license status and warns when the licensed server count
   * does not cover the needed servers.
   */
  public void doLogging(int serverCount)
  {
    // Log all messages for invalid keys.
    boolean hasInvalid = false;
    // Invalid licenses are reported first, to both the log and stderr.
    for (int i = 0; i < _licenses.size(); i++) {
      LicenseImpl license = _licenses.get(i);
      if (! license.isValid()) {
	hasInvalid = true;
	log.warning(license.getDescription());
	System.err.println("  " + license.getDescription());
      }
    }

    // Log all messages for valid keys.
    boolean isFirst = true;
    // Valid licenses go to the log and stdout between blank lines.
    for (int i = 0; i < _licenses.size(); i++) {
      LicenseImpl license = _licenses.get(i);
      if (isFirst)
        System.out.println();
      isFirst = false;
      if (license.isValid()) {
	log.info("license " + license.getDescription());
	System.out.println("  " + license.getDescription());
      }
    }
    if (! isFirst)
      System.out.println();

    String msg = null;
    // A total below 1 gives the default-license notice. Otherwise a shortfall gives the count
    // message: a total of 2 against 3 needed reads "only 2 servers, but 3 are needed". A total at
    // or above serverCount prints nothing.
    if (getServerCount() < 1) {
      msg = L.l("  " +
		"Product registration not found: using Developer Source license.\n" +
                "  See http://www.vendor.example/download/license.xtp for details.\n\n" +
		"  Developer Source use is limited to:\n" +
		"     1. 60 day evaluation\n" +
		"     2. Development and testing\n" +
		"     3. Hobbyists and students\n" +
		"\n" +
		"  If your use falls under those categories, you may use\n" +
		"  the Developer Source license.\n" +
		"\n" +
		"  Other users must see http://www.vendor.example/sales for purchasing information.\n");
    }
    else if (getServerCount() < serverCount) {
      msg = L.l("  " +
                "Licenses allow for only {0} servers, but {1} are needed.\n" +
                "  Using Developer Source license for this server.\n\n" +
    		"  Developer Source use is limited to:\n" +
    		"     1. 60 day evaluation\n" +
    		"     2. Development and testing\n" +
    		"     3. Hobbyists and students\n" +
    		"\n" +
    		"  Other users must see http://www.vendor.example/sales for purchasing information.\n",
                getServerCount(), serverCount);
    }
    if (msg != null) {
      log.warning(msg);
      System.err.println(msg);
    }
  }

  /**
   * Returns the license description.
   */
  public String getDescription()
  {
    // Produces one indented line per license, including invalid ones, and an empty string when the
    // list is empty.
    CharBuffer cb = CharBuffer.allocate();
    for (int i = 0; i < _licenses.size(); i++) {
      LicenseImpl license = _licenses.get(i);
      cb.append("  " + license.getDescription() + "\n");
    }

    return cb.toString();
  }

  public String toString()
  {
    CharBuffer cb = CharBuffer.allocate();
    cb.append("LicenseCheckImpl[");
    cb.append(getDescription());
    cb.append("]");

    return cb.close();
  }
}
