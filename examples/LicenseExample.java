/*
 * A command-line front end for the license module. With "sign" and seven values, it reads the
 * signing key, fills a license from the arguments and writes it as signed XML to the named file.
 * With "check", it reads the installed licenses and logs their status for a server count. Any
 * other argument shape prints the usage text and exits with status 2.
 */
import com.caucho.license.LicenseCheck;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseImpl;
import com.caucho.license.LicenseSigner;
import com.caucho.util.Alarm;
import com.caucho.util.QDate;
import com.caucho.vfs.WriteStream;

import java.io.FileOutputStream;
import java.security.PrivateKey;

/**
 * Plays the module's callers: the vendor's signing tool (sign) and the
 * server that checks its licenses at its start (check).
 */
public class LicenseExample {
  public static void main(String []args)
    throws Exception
  {
    // Eight counts the word sign itself plus the seven values of the usage line.
    if (args.length == 8 && args[0].equals("sign"))
      sign(args);
    else if (args.length == 2 && args[0].equals("check")) {
      LicenseCheck check = new LicenseCheckImpl();
      // init reads the licenses, so it has to run before doLogging reports on them.
      check.init();
      check.doLogging(Integer.parseInt(args[1]));
    }
    else {
      System.err.println("usage: sign FILE ID TYPE CUSTOMER SERVERS EXPIRE VERSION-EXPIRE");
      System.err.println("       check SERVERS");
      System.exit(2);
    }
  }

  private static void sign(String []args)
    throws Exception
  {
    PrivateKey key = LicenseSigner.getPrivateKey();

    if (key == null) {
      System.err.println("no signing key found: nothing written");
      // Exits with status 1, apart from the usage status 2, before the output file is created.
      System.exit(1);
    }

    LicenseImpl license = new LicenseImpl();
    license.setId(args[2]);
    license.setType(args[3]);
    license.setCustomer(args[4]);
    license.setServerCount(Integer.parseInt(args[5]));
    license.setIssueDate(Alarm.getCurrentTime());
    // Both dates are read as yyyy-mm-dd at midnight GMT; other text throws before the output file
    // is created.
    license.setExpireDate(new QDate().parseDate(args[6]));
    license.setVersionExpireDate(new QDate().parseDate(args[7]));

    try (WriteStream out = new WriteStream(new FileOutputStream(args[1]))) {
      // false writes unescaped XML; passing the key signs the license as it is written.
      license.writeXML(out, false, key);
    }
  }
}
