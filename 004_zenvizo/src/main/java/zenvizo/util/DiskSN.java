/*
 * Derives a machine identifier from the serial number of the disk holding the root filesystem, by
 * running platform-specific commands and parsing their text output. getCurrentDrive finds the
 * device mounted at "/", getSerialNumber(drive) reads its serial, getUniqueId turns that serial
 * into an MD5 hex string, and checkUniqueId compares a stored id with a freshly derived one. The
 * serial and the head-less unique id are cached in static fields after the first non-null result.
 * isLinux and isMacos also fill the static df and lsblk paths as a side effect, so callers that
 * run those tools must call one of them first.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.StringTokenizer;

@ClassVersion(date = { "05/07/2017", "29/05/2018", "19/04/2021" },
    reason = {
        "Changed the way to get the / drive by using lsblk as for logical volumes df printed the logical disk name and not the physical, so udevadm didn't aoutput the serial number. Fixed getHostName() for the case HOSTNAME is not defined.",
        "cache + use ls /dev/disk/by-uuid if by-id failed", "MacOS" })
public class DiskSN {
  // Read once at class load and lowercased, so the isX checks below can match plain substrings
  // such as "win", "mac", "linux" or "aix".
  private static String OS = System.getProperty("os.name").toLowerCase();

  // Path of the df binary, probed in /usr/bin, /bin and /sbin by isMacos and isLinux; stays null
  // if none is executable or neither probe has run.
  private static String df;
  private static String lsblk;
  // Holds only the head-less id; ids built with a head are recomputed on every call.
  private static String uniqueId;
  // A null serial is not cached, so the commands are re-run on the next call.
  private static String serialNumber;

  // Exact, case-sensitive comparison, so the stored id must use the same hex form that getUniqueId
  // produces.
  public static boolean checkUniqueId(String id) {
    String uid = getUniqueId();

    return uid.equals(id);
  }

  /**
   * check the uniqueId (created from the SerialNumber\head)
   *
   * @param id uniqueId to check
   * @param head which was used to create the id
   * @return true if UID equals the given id
   */
  public static boolean checkUniqueId(String id, String head) {
    String uid = getUniqueId(head);

    return uid.equals(id);
  }

  // The serial's bytes, in the platform default charset, are hashed with MD5 and hex-encoded; if
  // that throws, the hex of the serial string itself is used instead, and either result is cached.
  public static String getUniqueId() {
    if (uniqueId != null)
      return uniqueId;
    String serial = getSerialNumber();

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] id = md.digest(serial.getBytes());
      uniqueId = HexaBytes.toHexa(id);
      return uniqueId;
    } catch (Exception x) {
      System.err.println(x);
      uniqueId = HexaString.toHexa(serial);
      return uniqueId;
    }
  }

  /**
   * Creates an uniqueId based on the head and the SerialNumber
   *
   * @param head prefix put before the SerialNumber
   * @return the unique Id
   */
  public static String getUniqueId(String head) {
    // A null head takes the cached head-less path, so getUniqueId(null) equals getUniqueId().
    if (head == null)
      return getUniqueId();

    // The head is a plain prefix: head "AB" with serial "XY" hashes the string "ABXY".
    StringBuilder sb = new StringBuilder(head);
    sb.append(getSerialNumber());
    String serial = sb.toString();
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] id = md.digest(serial.getBytes());
      return HexaBytes.toHexa(id);
    } catch (Exception x) {
      System.err.println(x);
      return HexaString.toHexa(serial);
    }
  }

  public static String getSerialNumber() {
    if (serialNumber != null)
      return serialNumber;
    String drive = getCurrentDrive();
    serialNumber = getSerialNumber(drive);
    return serialNumber;
  }

  // How the drive is used depends on the platform: on Windows it is a drive letter, on Linux a
  // device name for udevadm, and on macOS and AIX it is not used. Any IOException returns a fixed
  // fallback string rather than null.
  public static String getSerialNumber(String drive) {
    boolean windows = isWindows();
    try {
      String execCommand = null;
      Runtime rt = Runtime.getRuntime();
      InputStream is = null;
      if (windows) {
        execCommand = "cmd /c vol " + drive + ":";
        is = rt.exec(execCommand).getInputStream();
      }
      else if (isMacos()) {
        execCommand = "ioreg -rd1 -w0 -c AppleAHCIDiskDriver | grep Serial";
        is = rt.exec(execCommand).getInputStream();
      }
      else if (isLinux()) {
        StringBuilder sb = new StringBuilder();
        sb.append("/sbin/udevadm info --query=property --name=");
        sb.append(drive);
        execCommand = sb.toString();
        // Run through /bin/sh -c so the whole string is parsed by the shell as one command line.
        String[] commandAndArgs = { "/bin/sh", "-c", execCommand };
        is = rt.exec(commandAndArgs).getInputStream();
      }
      else if (isAix()) {
        // LANG=C makes lscfg print its labels in the default locale, so the "Serial" match does
        // not depend on the user's language.
        execCommand = "LANG=C; /usr/sbin/lscfg -vl hdisk0 | grep Serial";
        String [] commandAndArgs = { "/bin/sh", "-c", execCommand };
        is = rt.exec(commandAndArgs).getInputStream();
      }

      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      String serial = null;
      if (windows) {
        // The first line of vol output is skipped; the serial is the last word of the second line.
        br.readLine();
        line = br.readLine();
        if (line == null)
          System.err.println("ERROR : " + execCommand);
        // For example "Volume Serial Number is 1234-ABCD" yields "1234-ABCD".
        line = line.substring(line.lastIndexOf(" ") + 1);
        serial = line;
      }
      else if (isMacos()) {
        // The value after '=' on the first line mentioning "Serial Number" is taken, with
        // surrounding quotes and blanks removed: a value of "ABC123 " in quotes gives ABC123. If
        // no line matches, the result is null.
        while ((line = br.readLine()) != null) {
          int eq = line.indexOf('=');
          if (line.contains("Serial Number") && eq > 0) {
            serial = line.substring(eq + 1).trim();
            if (serial.startsWith("\""))
              serial = serial.substring(1).trim();
            if (serial.endsWith("\""))
              serial = serial.substring(0, serial.length() - 1);
            serial = serial.trim();
            break;
          }
        }
        br.close();
        return serial;
      }
      else if (isLinux()) {
        String vendor = null;
        while ((line = br.readLine()) != null) {
          // Both keys write to the same variable, so whichever of them udevadm prints last wins.
          if (line.startsWith("ID_SERIAL_SHORT=") || line.startsWith("ID_FS_UUID=")) {
            serial = line.substring(line.indexOf("=") + 1);
          }
          else if (line.startsWith("ID_VENDOR=")) {
            vendor = line.substring(line.indexOf("=") + 1);
          }
        }
        // Only disks whose vendor is VMware get the by-id and by-uuid fallback; for any other
        // vendor the result stays null.
        if (serial == null) {
          if ("VMware".equals(vendor)) {
            serial = getVmwareSerial();
          }
          if (serial == null)
            System.err.println("ERROR : " + execCommand + " no serial vor vendor " + vendor);
        }
      }
      else if (isAix()) {
        line = br.readLine();
        if (line == null)
          System.err.println("ERROR : " + execCommand);
        // Keeps the text after the last dot, so "Serial Number........ABC1" gives "ABC1".
        line = line.substring(line.lastIndexOf(".") + 1);
        serial = line;
      }
      br.close();
      return serial;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      return "JB-BUILTIN-2016";
    }
  }

  // Parses `ls -l` listings by column: index 8 is the link name and index 10 its target. It first
  // looks in by-id for a link whose name ends in "-root" and keeps the last path element of its
  // target. It then returns the suffix after the last '-' in the name of a by-id entry pointing at
  // that target. With no such link, it returns the UUID from by-uuid whose line contains the root
  // device found by getRootFs.
  private static String getVmwareSerial() {
    String serial = null;
    try {
      String root = null;
      String execCommand = "ls -l /dev/disk/by-id";
      Runtime rt = Runtime.getRuntime();
      InputStream is = rt.exec(execCommand).getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        if (line.length() == 0)
          continue;
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() >= 9) {
          int i = 0;
          while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if ((i == 8) && tok.endsWith("-root")) {
              // Skips the "->" arrow that `ls -l` prints between a link and its target.
              st.nextToken(); // skip the ->
              root = st.nextToken();
              root = root.substring(root.lastIndexOf('/') + 1);
              break;
            }
            i++;
          }
          if (root != null) {
            System.err.println("vm ROOT=" + root);
            break;
          }
        }
      }
      br.close();
      if (root == null) {
        String rootfs = getRootFs();
        execCommand = "ls -l /dev/disk/by-uuid";
        rt = Runtime.getRuntime();
        is = rt.exec(execCommand).getInputStream();
        isr = new InputStreamReader(is);
        br = new BufferedReader(isr);
        line = null;
        while ((line = br.readLine()) != null) {
          if (line.length() == 0)
            continue;
          int pos = line.indexOf(rootfs);
          if (pos == -1)
            continue;
          StringTokenizer st = new StringTokenizer(line);
          // Eleven tokens are needed so that both index 8 (the UUID link name) and index 10 (its
          // target) exist.
          if (st.countTokens() >= 11) {
            int i = 0;
            String uuid = null;
            String dev = null;
            while (st.hasMoreTokens()) {
              String tok = st.nextToken();
              if (i == 8)
                uuid = tok;
              else if (i == 10)
                dev = tok;
              i++;
            }
            serial = uuid;
            break;
          }
        }
        br.close();
        return serial;
      }

      is = rt.exec(execCommand).getInputStream();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      while ((line = br.readLine()) != null) {
        if (line.length() == 0)
          continue;
        if (line.endsWith(root)) {
          StringTokenizer st = new StringTokenizer(line);
          if (st.countTokens() >= 9) {
            int i = 0;
            while (st.hasMoreTokens()) {
              String tok = st.nextToken();
              if (i == 8) {
                serial = tok;
//
//              For wmware : ata-VMware_Virtual_IDE_Hard_Drive_00000000000000000001-part2
//
                serial = serial.substring(serial.lastIndexOf('-') + 1);
                // This break leaves only the inner token loop, so later lines that also end with
                // the root target overwrite serial, and the last match in listing order wins.
                break;
              }
              i++;
            }
          }
        }
      }
      br.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    return serial;
  }

  // Returns the first column of the first df line whose sixth column (index 5) is "/". It relies
  // on df having been set by an earlier isLinux or isMacos call.
  private static String getRootFs() {
    String root = null;
    try {
      Runtime rt = Runtime.getRuntime();
      InputStream is = rt.exec(df).getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        if (line.length() == 0)
          continue;
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() >= 6) {
          String fs = null;
          int i = 0;
          while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (i == 0)
              fs = tok;
            else if ((i == 5) && "/".equals(tok)) {
              root = fs;
            }
            i++;
          }
          if (root != null)
            break;
        }
      }
      br.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    // The name is shortened to its last path element only when the last '/' is past index 1, so
    // "/dev/mapper/debian-root" becomes "debian-root" while "rootfs" is kept as it is.
    if ((root != null) && root.lastIndexOf('/') > 1)
      root = root.substring(root.lastIndexOf('/') + 1);
    return root;
  }

  public static String getCurrentDrive() {
    // Called only for its side effect of filling lsblk and df, which the branches below pass to
    // the shell.
    isLinux(); // locates lsblk and df
    try {
      String mountPoint = "/";
      if (isAix())
        return "hdisk0";
      if (isWindows())
        return "C";

      // On macOS only df lines with exactly nine columns are considered; the first column of the
      // one whose last column is "/" is the device.
      if (isMacos()) {
        Runtime rt = Runtime.getRuntime();
        String[] commandAndArgs = { "/bin/sh", "-c", df };
        InputStream is = rt.exec(commandAndArgs).getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        String drive = null;
        while ((line = br.readLine()) != null) {
          StringTokenizer st = new StringTokenizer(line);
          if (st.countTokens() != 9)
            continue;
          String x = st.nextToken();
          String last = null;
          while (st.hasMoreTokens())
            last = st.nextToken();
          if ("/".equals(last)) {
            drive = x;
            break;
          }
        }
        br.close();
        return drive;
      }

      Runtime rt = Runtime.getRuntime();
      String[] commandAndArgs = { "/bin/sh", "-c", lsblk };
      InputStream is = rt.exec(commandAndArgs).getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      String drive = null;
      ArrayList<String> allLines = new ArrayList<String>();
      while ((line = br.readLine()) != null) {
        // The mount point is taken as the text after the last space; lines without a mount point
        // therefore never equal "/".
        String mp = line.substring(line.lastIndexOf(" ") + 1);
        if (mp.equals(mountPoint)) {
          allLines.add(line);
          // walk back to the disk line owning the "/" partition
          for (int i = (allLines.size() - 1); i > 0; i--) {
            String l = allLines.get(i);
            if (Character.isLowerCase(l.charAt(0)) || (Character.isUpperCase(l.charAt(0)))) {
              StringTokenizer st = new StringTokenizer(l);
              drive = st.nextToken();
              break;
            }
          }
        }
        else
          allLines.add(line);
      }
      br.close();
      // When lsblk finds nothing, df is used, taking the first "/" line whose device is not the
      // "rootfs" pseudo-entry; if that fails too, a fixed default device is returned.
      if (drive == null) {
        // $ df /
        // Filesystem 1K-blocks Used Available Use% Mounted on
        // /dev/mapper/debian-root 125336920 33535596 85404820 29% /
        // or
        // rootfs 589424 455432 133992 78% /
        commandAndArgs = new String[] { "/bin/sh", "-c", df != null ? df : "df" };
        is = rt.exec(commandAndArgs).getInputStream();
        isr = new InputStreamReader(is);
        br = new BufferedReader(isr);
        while ((line = br.readLine()) != null) {
          String mp = line.substring(line.lastIndexOf(" ") + 1);
          if (!mp.equals(mountPoint))
            continue;
          StringTokenizer st = new StringTokenizer(line);
          String tok = st.nextToken();
          if (!"rootfs".equals(tok)) {
            drive = tok;
            break;
          }
        }
        br.close();
        if (drive == null) {
          drive = "/dev/sda"; // !!!!!!! TODO: Think about it...
        }
        return drive;
      }
      return drive;
    }
    catch (Exception x) {
      x.printStackTrace();
      if (isWindows())
        return "C";
      return "/dev/hda";
    }
  }

  // Tries COMPUTERNAME on Windows, then the HOSTNAME variable, then the first line of `uname -n`.
  // The result is null if all of these yield nothing.
  public static String getHostName() {
    if (isWindows())
      return System.getenv("COMPUTERNAME");
    String hn = System.getenv("HOSTNAME");
    if (hn != null)
      return hn;
    Runtime rt = Runtime.getRuntime();
    String uname = "/bin/uname";
    File un = new File(uname);
    // Falls back to /usr/bin/uname when /bin/uname is missing or not executable.
    if (!(un.exists() && un.canExecute())) {
      uname = "/usr/bin/uname";
    }
    String execCommand = uname + " -n";
    String[] commandAndArgs = { "/bin/sh", "-c", execCommand };
    try {
      InputStream is = rt.exec(commandAndArgs).getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      hn = br.readLine();
      if (hn == null)
        System.err.println("ERROR : " + execCommand);
      br.close();
    }
    catch (Exception x) {
      x.printStackTrace();
    }
    return hn;
  }

  private static boolean isWindows() {
    boolean ok = (OS.indexOf("win") >= 0);
    return ok;
  }

  private static boolean isMacos() {
    boolean ok = (OS.indexOf("mac") >= 0);
    // Returns early only on macOS once df is known; otherwise the df probe runs on every call,
    // even on other systems.
    if (ok && (df != null))
      return ok;
    File ff = new File("/usr/bin/df");
    if (ff.exists() && ff.canExecute()) {
      df = "/usr/bin/df";
    }
    if (df == null) {
      ff = new File("/bin/df");
      if (ff.exists() && ff.canExecute()) {
        df = "/bin/df";
      }
    }
    if (df == null) {
      ff = new File("/sbin/df");
      if (ff.exists() && ff.canExecute()) {
        df = "/sbin/df";
      }
    }
    return ok;
  }

  private static boolean isLinux() {
    boolean ok = (OS.indexOf("linux") >= 0);
    if (ok && (lsblk != null))
      return ok;
    File ff = new File("/usr/bin/lsblk");
    if (ff.exists() && ff.canExecute()) {
      lsblk = "/usr/bin/lsblk";
    }
    if (lsblk == null) {
      ff = new File("/bin/lsblk");
      if (ff.exists() && ff.canExecute()) {
        lsblk = "/bin/lsblk";
      }
    }
    if (lsblk == null) {
      ff = new File("/sbin/lsblk");
      if (ff.exists() && ff.canExecute()) {
        lsblk = "/sbin/lsblk";
      }
    }

    // Unlike the lsblk probe, this first check runs even when df is already set, so an executable
    // /usr/bin/df always replaces an earlier value.
    ff = new File("/usr/bin/df");
    if (ff.exists() && ff.canExecute()) {
      df = "/usr/bin/df";
    }
    if (df == null) {
      ff = new File("/bin/df");
      if (ff.exists() && ff.canExecute()) {
        df = "/bin/df";
      }
    }
    if (df == null) {
      ff = new File("/sbin/df");
      if (ff.exists() && ff.canExecute()) {
        df = "/sbin/df";
      }
    }
    return ok;
  }

  private static boolean isAix() {
    boolean ok = (OS.indexOf("aix") >= 0);
    return ok;
  }

  // Prints the drive, serial, unique id and host name to standard error, for checking what this
  // machine yields.
  public static void main(String[] args) throws Exception {
    new DiskSN();
    System.err.println("CurrentDrive=[ " + getCurrentDrive() + " ]");
    System.err.println("SerialNumber=[ " + DiskSN.getSerialNumber() + " ]");
    System.err.println("UniqueId    =[ " + DiskSN.getUniqueId() + " ]");
    System.err.println("Host        =[ " + DiskSN.getHostName() + " ]");
  }

}
