/*
 * Prepares an unpacked Jeebox-Sante directory for the host machine; main must run first because
 * every helper reads the static fields it may override from arguments. Template config files and
 * scripts have their @...@ placeholders filled by changeFile. The default properties file is
 * written only once, and then a platform branch runs. On Windows, the branch generates .bat
 * launchers and an uninstaller, installs and starts the service through wrapper.exe, and may run
 * the bundled CryptolibCPS and mkcert installers. On other systems, it fills the shell scripts in
 * place, marks bin entries executable, removes the Windows files and strips quotes from
 * wrapper.conf.
 */
package zenvizo.clisante;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

@ClassVersion(
        date = {"08/04/2021", "05/11/2021", "04/02/2022"},
        reason = {"launch CryptolibCPS-5.1.7.exe if cps3_pkcs11_w64.dll not found + remove ctx in config file",
                "generation automatique du numero d'instance (pour INSi)",
                "httpPort + httpsPort"}
)
public class JeeboxSanteInstaller  {
    // Defaults come from system properties; main may replace zenvizoHome, zenvizoUser and javaHome
    // before changeFile substitutes them into the templates.
    static String zenvizoHome = System.getProperty("zenvizo.home");
    static String zenvizoUser = System.getProperty("user.name");
    static String javaHome = System.getProperty("java.home");
    static boolean mss = false;
    static boolean agent = false;
    // mainClass and jeeboxName are the fixed values substituted for @MAIN_CLASS@ and
    // @JEEBOX_NAME@.
    static String mainClass = "zenvizo.clisante.SanteServer";
    static String jeeboxName = "Jeebox-Sante";
    // Lowercased once, so the contains("windows") check in main matches names such as "Windows
    // 10".
    static String os = System.getProperty( "os.name" ).toLowerCase();

    public static void main(String[] args) throws Exception {
        // Each of -h, -u and -j consumes the next argument. A flag in last position is ignored
        // because i < args.length - 1 fails, so {"-h"} leaves zenvizo.home unchanged. Unknown
        // arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) && i < args.length - 1) {
                i++;
                zenvizoHome = args[i];
            } else if ("-u".equals(args[i]) && i < args.length - 1) {
                i++;
                zenvizoUser = args[i];
            } else if ("-j".equals(args[i]) && i < args.length - 1) {
                i++;
                javaHome = args[i];
            }
        }

        System.err.println("zenvizo.home=[ " + zenvizoHome + " ]");

        // wrapper.conf is generated from wrapper-orig.conf before the platform branch, because
        // both branches read it afterwards.
        File conf = new File(zenvizoHome + File.separator + "conf");
        File src = new File(conf, "wrapper-orig.conf");
        File dest = new File(conf, "wrapper.conf");

        changeFile (src, dest);

        dest = new File(conf, "jeebox-sante.properties");

        // The file is written only when absent, so rerunning the installer keeps edited settings,
        // the serial and the instance identifier.
        if (!dest.exists()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            PrintWriter pw = new PrintWriter(dest);

            pw.println("");
            pw.println("useHttp=true");
            pw.println("httpPort=8000");
            pw.println("");
            pw.println("useHttps=true");
            pw.println("httpsPort=8001");
            // This is the conf/localhost.p12 file that installWindows creates with mkcert when it
            // is missing.
            pw.println("keystore=${zenvizo.home}${/}conf${/}localhost.p12");
            pw.println("keypass=changeit");
            pw.println("");
            pw.println("# Activation / desactivation des traces");
            pw.println("debug=false");
            pw.println("log4j.debug=false");
            pw.println("log4j.verbose=false");
            pw.println("");
            pw.println("# Numero de serie du logiciel");
            // The serial's plain text is "WL" followed by the install date as eight yyyyMMdd
            // digits, so installs on different days get different serials.
            pw.println("serial=" + Cipher.crypt("WL", "WL" + sdf.format(new Date())));
            pw.println("");
            pw.println("# Informations d'accreditement du logiciel aupres du CNDA");
            pw.println("# Identifiant CNDA du logiciel");
            // A fresh random UUID gives each installation its own instance identifier.
            pw.println("insi.lpsInstance=" + UUID.randomUUID().toString());
            pw.println("# Type d'autorisation (test ou production) fourni par le CNDA");
            pw.println("insi.typeAutorisation=");
            pw.println("# Numero d'autorisation du logiciel, version pour Windows, fourni par le CNDA");
            pw.println("insi.numAutorisationWindows=");
            pw.println("# Numero d'autorisation du logiciel, version pour MacOS, fourni par le CNDA");
            pw.println("insi.numAutorisationMacOS=");
            pw.println("");
            pw.println("#### Authentification par carte CPS ###");
            pw.println("# URL du serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.url=https://services-ps.ameli.fr/lps");
            pw.println("# Fichier truststore pour le serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.trustStoreFile=mytrustore.jks");
            pw.println("# Mot de passe du fichier truststore pour le serveur des Web Services INSi avec authentification par carte CPS");
            pw.println("insi.trustStorePass=changeit");
            pw.println("");
            pw.println("#### Authentification TLS Mutuelle ###");
            pw.println("# Fichier certificat client pour authentification TLS Mutuelle");
            pw.println("insi.certificateFile=");
            pw.println("# Mot de passe du fichier du certificat client");
            pw.println("insi.certificatePass=");
            pw.println("");
            pw.println("# URL du serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println("insi.mutuel.url=https://services-ps-tlsm.ameli.fr/lps");
            pw.println("# Fichier truststore pour le serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println("insi.mutuel.trustStoreFile=mytrustore-mutuel.jks");
            pw.println("# Mot de passe du fichier truststore pour le serveur des Web Services INSi avec authentification TLS Mutuelle");
            pw.println("insi.mutuel.trustStorePass=changeit");
            pw.flush();
            pw.close();
        }

        // Any os.name without "windows" takes the Linux path.
        if (os.contains("windows")) {
            installWindows();
        }
        else {
            installLinux();
        }
    }

    // Fills the two shell scripts in place, marks bin entries executable, deletes .bat and .exe
    // files, and then strips double quotes from the wrapper.java.additional lines of wrapper.conf.
    private static void installLinux() {
        File src;

        src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-sante");
        // A null dest makes changeFile write the result back over src.
        changeFile (src, null);

        src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jbxd.sh");
        changeFile (src, null);

        chmodPlusX (new File(zenvizoHome + File.separator + "bin"));

        File bin = new File(zenvizoHome + File.separator + "bin");
        // endsWith is case-sensitive, so a file named "RUN.BAT" is kept.
        String[] list = bin.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (!name.endsWith(".bat") && !name.endsWith(".exe")) {
                    return false;
                }
                return true;
            }
        });

        for (int i = 0; i < list.length; i++) {
            File f = new File(bin, list[i]);
            f.delete();
        }

        // strip double quotes from the wrapper.java.additional lines
        try {
            File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");
            // The temp file is created in the default temp directory, and its content is copied
            // back over wrapper.conf rather than renamed.
            File tmp = File.createTempFile("wrapper_", ".conf");
            PrintWriter out = new PrintWriter(tmp);
            BufferedReader br = new BufferedReader(new FileReader(configFile));
            String line = br.readLine();

            while (line != null) {
                // Only lines starting with that key lose every double quote:
                // wrapper.java.additional.1="-Dx=a b" becomes wrapper.java.additional.1=-Dx=a b.
                // All other lines are copied unchanged.
                if (line.startsWith("wrapper.java.additional")) {
                    line = replace(line, "\"", "");
                }
                out.println(line);

                line = br.readLine();
            }

            out.flush();
            out.close();
            br.close();

            FileUtility.CopyFile(tmp, configFile);
            tmp.delete();
        } catch(Exception e) {
            // Failures are printed and the installer carries on.
            e.printStackTrace();
        }
    }

    // Generates the .bat launchers from their -orig templates and deletes Linux-only files. It
    // writes uninstall.bat, then installs and starts the service with wrapper.exe. It may also run
    // the bundled CryptolibCPS and mkcert executables; the first exception ends all remaining
    // steps.
    private static void installWindows() {
        try {
            File tmpDir = new File(zenvizoHome + File.separator + "tmp");

            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");
            File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-orig.bat");
            File dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox.bat");

            // Each launcher is built from its -orig template, and changeFile deletes the template
            // once the launcher is written.
            changeFile (src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start.bat");

            changeFile (src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-status-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-status.bat");

            changeFile (src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop.bat");

            changeFile (src, dest);

            // Linux-only entries are removed; File.delete on a missing entry just returns false.
            File f, bin = new File(zenvizoHome + File.separator + "bin");

            f = new File(bin, "wrapper");
            f.delete();

            f = new File(bin, "linux-i586");
            if (f.exists() && f.isDirectory())
                DeleteDirectory(f);

            f = new File(bin, "linux-x64");
            if (f.exists() && f.isDirectory())
                DeleteDirectory(f);

            f = new File(bin, "jbxd.sh");
            f.delete();

            f = new File(bin, "jeebox-sante");
            f.delete();

            // The absolute home and config paths are written into uninstall.bat at install time,
            // so the script keeps pointing at them if the directory is later moved.
            StringBuilder sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("uninstall.bat");

            PrintWriter out = new PrintWriter(sb.toString());

            out.println("@echo off");
            out.println("echo Attention ! Cette operation va desinstaller Jeebox Sante de votre ordinateur");
            out.println("echo et supprimer completement le repertoire \""+zenvizoHome+"\".");
            out.println("echo:");
            out.println("echo Ceci ne peut pas etre annuler.");
            out.println("echo:");
            out.println("set /p id=\"Voulez-vous continuer ? (O/N) \"");
            out.println("");
            // Only "o" or "O" continues; any other answer jumps to :exit.
            out.println("if not \"%id%\" == \"o\" if not \"%id%\" == \"O\" goto exit");
            out.println("echo:");
            // wrapper.exe -r is run on wrapper.conf while the files still exist, before rd /s /q
            // removes the whole home directory.
            out.println("\"" + zenvizoHome + File.separatorChar+"bin"+File.separatorChar+"wrapper.exe\" -r \"" + configFile.getAbsolutePath() + "\"");
            out.println("");
            out.println("rd /s /q \"" + zenvizoHome + "\"");
            out.println(":exit");
            out.println("");
            out.flush();
            out.close();

            sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("wrapper.exe");

            String wra = sb.toString();
            // The same argument array serves both wrapper calls; only cmd[1] changes, from -i to
            // -t, matching the printed install and start messages.
            String[] cmd = new String[3];

            cmd[0] = wra;
            cmd[1] = "-i";
            cmd[2] = configFile.getAbsolutePath();

            Process p = Runtime.getRuntime().exec(cmd);
            // stdout is read to the end before waitFor so the child cannot block on a full pipe;
            // stderr is not read.
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }

            p.waitFor();

            System.err.println("Install service exit code : " + p.exitValue());

            cmd[1] = "-t";

            p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));

            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }
            p.waitFor();

            System.err.println("Start service exit code : " + p.exitValue());

            // A fixed System32 path is checked. If the DLL is missing and the bundled
            // CryptolibCPS-5.1.7.exe exists, that executable is run; otherwise nothing happens.
            File cryptolibDll = new File("C:\\Windows\\System32\\cps3_pkcs11_w64.dll");

            if (!cryptolibDll.exists()) {
                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                sb.append(File.separatorChar).append("CryptolibCPS-5.1.7.exe");

                File cryptoLibs = new File(sb.toString());

                if (cryptoLibs.exists()) {
                    p = Runtime.getRuntime().exec(new String[] {cryptoLibs.getAbsolutePath() });

                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();

                    System.err.println("Install service exit code : " + p.exitValue());
                }
            }

            // install ca from mkcert
            sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("localhost.p12");

            String p12 = sb.toString();
            File p12File = new File(p12);

            // Certificate generation runs only when localhost.p12 is missing and the bundled
            // mkcert exists. mkcert -install runs first, then a PKCS#12 file for "localhost" is
            // written to the keystore path named in the properties.
            if (!p12File.exists() ) {

                sb = new StringBuilder(zenvizoHome);
                sb.append(File.separatorChar).append("bin");
                sb.append(File.separatorChar).append("mkcert-v1.4.3-windows-amd64.exe");

                File mkcert = new File(sb.toString());

                if (mkcert.exists()) {
                    p = Runtime.getRuntime().exec( new String[] {
                            mkcert.getAbsolutePath(), "-install" });

                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();

                    System.err.println("Install mkcert exit code : " + p.exitValue());

                    // generating localhost certificate with mkcert
                    p = Runtime.getRuntime().exec( new String[]{
                            mkcert.getAbsolutePath(), "-pkcs12", "-p12-file", p12, "localhost"} );
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = in.readLine()) != null) {
                        System.err.println(line);
                    }
                    p.waitFor();

                    System.err.println("Generating 'localhost' certificate using mkcert exit code : " + p.exitValue());
                }
            }
        } catch(Exception e) {
            // The exception is printed, not rethrown, so main returns normally.
            e.printStackTrace();
        }
    }

    // First replaces every ${/} with File.separator, then each ${name} with
    // System.getProperty(name). For example, "${zenvizo.home}${/}bin" with zenvizo.home=/opt/zv on
    // Linux gives "/opt/zv/bin".
    private static String parseSystemProperty(String src) {
      if (src == null) return null;

      int pos;
      while ((pos = src.indexOf("${/}")) >= 0) {
          src = src.substring(0, pos) + File.separator + src.substring(pos + 4);
      }

      pos = 0;
      // pos is not advanced after a substitution, so the inserted value is scanned again from its
      // start.
      while((pos = src.indexOf("${", pos)) >= 0) {
          int end;
          if ((end = src.indexOf("}", pos+2)) >= 0) {
              String name = src.substring(pos+2, end);
              String value = System.getProperty(name);
              if (value != null) {
                  src = src.substring(0, pos) + value + src.substring(end + 1);
              } else {
                  // Unknown properties and an unclosed "${" stay in the text; skipping two
                  // characters moves the scan past that "${".
                  pos += 2;
              }
          } else {
              pos += 2;
          }
      }
      return src;
    }

    // Substitutes the @...@ placeholders line by line into a temp file in zenvizo.home, then
    // renames it to dest, or back over src when dest is null; src is deleted only when a separate
    // dest was given.
    private static void changeFile (File src, File dest) {
        File tmp = null;

        try {
            // The temp file is created inside zenvizo.home so renameTo stays on one filesystem.
            tmp = File.createTempFile("jbxsante_", ".tmp", new File(zenvizoHome));

            PrintWriter out = new PrintWriter(tmp);
            LineNumberReader reader = new LineNumberReader(new FileReader(src));
            String line;

            while ((line = reader.readLine()) != null) {
                line = replace(line, "@ZENVIZO_HOME@", zenvizoHome);
                // Unlike the other tokens, this one uses String.replaceAll, which treats \ and $
                // in the replacement specially. Converting backslashes first, e.g. C:\zv to C:/zv,
                // keeps Windows paths from being read as escapes.
                line = line.replaceAll("@ZENVIZO_HOME_SLASH@", zenvizoHome.replace('\\', '/'));
                line = replace(line, "@JAVA_HOME@",    javaHome);
                line = replace(line, "@ZENVIZO_USER@",  zenvizoUser);
                line = replace(line, "@MAIN_CLASS@",   mainClass);
                line = replace(line, "@JEEBOX_NAME@",  jeeboxName);
                out.println(line);
            }
            reader.close();
            out.flush();
            out.close();

            File end = (dest == null ? src : dest);
            // When the rename fails, e.g. because the target already exists on Windows, the temp
            // file is copied over the target instead before the finally block deletes it.
            boolean renamed = tmp.renameTo(end);
            if (!renamed) {
                FileUtility.CopyFile(tmp, end);
            }

            System.err.println("renaming file " + tmp.getAbsolutePath() + " to " + end.getAbsolutePath() + " = "+ renamed);

            // The template is deleted only when a separate dest was written; with a null dest, src
            // is itself the output.
            if (dest != null)
                src.delete();

            System.err.println("file '" + src.getName() + "' configured in '" + end.getAbsolutePath() + "'");
        } catch (Exception e) {
            // The method returns normally after printing, so callers go on to the next file.
            System.err.println("Error setting up file " + src.getAbsolutePath());

            e.printStackTrace();
        } finally {
            if ((tmp != null) && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    // Replaces each literal occurrence of oldToken from left to right. pos skips past the inserted
    // text, so replace("a@X@b", "@X@", "[@X@]") gives "a[@X@]b" rather than looping. oldToken must
    // be non-empty, since indexOf finds an empty token at every position.
    private static String replace(String src, String oldToken, String newToken) {
        if (src == null) return null;

        int pos = 0;

        while ((pos = src.indexOf(oldToken, pos)) >= 0) {
            src = src.substring(0, pos) + newToken + src.substring(pos + oldToken.length());
            pos += newToken.length();
        }

        return src;
    }

    // Runs a separate chmod 755 on every entry of dir, subdirectories included, except the listed
    // data and library extensions. Each process is waited on before the next and exit codes are
    // not checked. If the directory is missing, list returns null and the loop is skipped.
    private static void chmodPlusX(File dir) {
        try {
            String[] bin = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".csv")) return false;
                    if (name.endsWith(".ini")) return false;
                    if (name.endsWith(".hab")) return false;
                    if (name.endsWith(".lec")) return false;
                    if (name.endsWith(".jar")) return false;
                    if (name.endsWith(".jnilib")) return false;
                    return true;
                }
            });
            for (int i = 0; (bin != null) && (i < bin.length); i++) {
                String[] argv = new String[3];
                argv[0] = "chmod";
                argv[1] = "755";
                argv[2] = dir.getAbsolutePath() + File.separator + bin[i];

                Process p = Runtime.getRuntime().exec(argv);
                p.waitFor();
            }
        } catch(Throwable t) {
            // Any Throwable, including a missing chmod command, is only printed.
            System.err.println("Error chmod +x files in directory " + dir.getAbsolutePath());
            t.printStackTrace();
        }
    }

    // Deletes depth-first, emptying subdirectories before the directory itself, since File.delete
    // only removes empty directories. A null listing returns without deleting anything, and
    // individual delete failures are ignored.
    private static void DeleteDirectory(File dir) {
    	String[] list = dir.list();

    	if (list == null) return;

    	for (int i = 0; i < list.length; i++) {
    	    File f = new File(dir, list[i]);
            if (f.isDirectory()) {
                DeleteDirectory(f);
            } else {
                f.delete();
            }
 	    }
    	dir.delete();
    }
}
