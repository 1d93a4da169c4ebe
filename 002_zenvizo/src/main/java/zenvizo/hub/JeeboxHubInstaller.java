/*
 * Prepares an unpacked hub installation for first launch, working in the conf/ and bin/ folders
 * under the home directory. main reads options into static fields, turns wrapper-orig.conf into
 * wrapper.conf through changeFile, and writes a starter jeebox-hub.properties only if none exists,
 * adding a generated AES key/IV and an SSH key pair when generation succeeds. It then branches on
 * os.name. The Linux path fills tokens into the shell scripts in place, makes bin/ executable and
 * deletes .bat/.exe files. The Windows path builds .bat scripts from -orig templates, removes
 * Linux-only files, writes uninstall.bat and runs wrapper.exe to install, then start, the service.
 * changeFile reads the static fields, so argument parsing must finish before any file is
 * rewritten.
 */
package zenvizo.hub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;

import zenvizo.tools.SshKeyGen;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Cette classe est chargée de paramétrer les scripts d'installation/lancement du Jeebox Hub
 */
@ClassVersion(date = "18/11/2021", reason = "suppression du manager IDS + ajout config MTA")
public class JeeboxHubInstaller {

    /**
     * Le répertoire de travail du jeebox (contenant lib/ bin/ et conf/)
     */
    static String zenvizoHome = System.getProperty("zenvizo.home");

    /**
     * L'utilisateur sous lequel s'exécutera le Jeebox Hub
     */
    static String zenvizoUser = System.getProperty("user.name");

    /**
     * Le répertoire d'installation de Java
     */
    static String javaHome = System.getProperty("java.home");

    static boolean mss = false;
    static boolean agent = false;

    /**
     * La classe principale à lancer
     */
    static String mainClass = "zenvizo.hub.JeeboxHub";

    /**
     * Le nom de la box
     */
    static String jeeboxName = "Jeebox-Hub";

    /**
     * Mode test
     */
    static boolean testMode = false;
    /**
     * Selects which sample blocks are live in the generated properties file. When true, the MTA
     * block is active and the FTP receive/send samples are prefixed with "#"; when false, the
     * reverse. The default is true; -mss and -nomss set it, and the last one given wins.
     */
    static boolean mssMode = true;

    /**
     * Configure les scripts de lancement du JeeboxHub
     */
    public static void main(String[] args) throws Exception {
        /// Lecture des paramètres
        for (int i = 0; i < args.length; i++) {
            // An option that takes a value is honoured only if another argument follows it, so a
            // trailing "-h" is ignored and the system-property default stays. args[++i] consumes
            // the value so it is not read as an option; unknown arguments are skipped.
            if ("-h".equals(args[i]) && (i < args.length - 1)) {
                zenvizoHome = args[++i];
            } else if ("-u".equals(args[i]) && (i < args.length - 1)) {
                zenvizoUser = args[++i];
            } else if ("-j".equals(args[i]) && (i < args.length - 1)) {
                javaHome = args[++i];
            } else if ("-test".equals(args[i])) {
                testMode = true;
            } else if ("-mss".equals(args[i])) {
                mssMode = true;
            } else if ("-nomss".equals(args[i])) {
                mssMode = false;
            }
        }
        // Holds the "#" or "" prefix that switches whole sample blocks on or off further down.
        String comment = "";

        System.err.println("zenvizo.home=[ " + zenvizoHome + " ]");

        /// Configuration du wrapper.conf
        File conf = new File(zenvizoHome + File.separator + "conf");
        File src = new File(conf, "wrapper-orig.conf");
        File dest = new File(conf, "wrapper.conf");
        // A non-null dest makes changeFile write wrapper.conf and then delete the
        // wrapper-orig.conf template. This wrapper.conf is later handed to wrapper.exe on Windows.
        changeFile(src, dest);

        /// Modele le jeebox-hub.properties s'il n'existe pas
        dest = new File(conf, "jeebox-hub.properties");
        // An existing properties file is never touched, so edits made after a first install
        // survive a reinstall.
        if (!dest.exists()) {
            PrintWriter pw = new PrintWriter(dest);
            pw.println("#");
            pw.println("# Ce fichier de configuration doit définir les agents à lancer");
            pw.println("# ainsi que leurs paramètres. Vous devrez modifier ce fichier pour accéder aux services prévus.");
            pw.println("#");
            pw.println();
            pw.println("debug=false");
            pw.println("pollingDelay=60s");
            pw.println("manager=zenvizo.hub.SftpJeeboxManager");
            pw.println("manager.surveyDelay=60");
            pw.println("manager.survey.debug=false");
            pw.println();
            pw.println("manager.generateKey=true");
            pw.println();
            pw.println("# Point d'accès du Jeebox-Hub");
            pw.println("host=saas.vendor.example");
            pw.println("port=2222");
            pw.println("protocol=sftp");
            pw.println();
            pw.println("#");
            pw.println("# Ce paramètre sera surement à modifier en fonction de votre abonnement");
            pw.println("#");
            // Uses the user.name system property, not the -u value, so the two can differ.
            pw.println("sshuser=" + System.getProperty("user.name"));
            pw.println();
            pw.println();
            pw.println("#");
            pw.println("# Pour l'utilisation d'un serveur MSSPRO,");
            pw.println("# renseignez le nom du fichier de certificat et son mot de passe");
            pw.println("#");
            pw.println("certificateFile=");
            pw.println("certificatePass=");
            pw.println();
            pw.println();

            // key stays null if generation fails, and that null later suppresses the
            // AesUncrypt/AesEncrypt sample lines.
            String key = null;
            String iv = null;
            try {
                // The generated password's bytes in the platform default charset are hex-encoded
                // by toHexa; the IV below is produced the same way, independently.
                key = StringUtility.toHexa(StringUtility.generatePassword(16, 3, 3, 0).getBytes());
                iv = StringUtility.toHexa(StringUtility.generatePassword(16, 3, 3, 0).getBytes());
                pw.println("# Les fichiers reçus peuvent être déchiffrés en utilisant l'AES");
                pw.println("# Les fichiers envoyés peuvent être chiffrés en utilisant l'AES");
                pw.println("# La clé et l'IV sont à transmettre à l'administrateur du serveur Zenvizo");
                pw.println("aes-key=" + key);
                pw.println("aes-iv=" + iv);
                pw.println();
            } catch (Exception e) {
            }

            // Any Throwable here drops the keystoreFile/keystorePass entries but still lets the
            // rest of the file be written.
            try {
                String kcomment = System.getProperty("user.name");
                try {
                    // The hostname is appended only if it resolves; otherwise the key comment is
                    // the bare user name.
                    kcomment += "@" + InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                }
                String passphrase = StringUtility.generatePassword(14, 3, 2, 0);
                File f = new File(conf, "id_dsa");
                // The private key goes to conf/id_dsa, and its absolute path and passphrase are
                // recorded below. The .pub file named in the comment that follows sits next to it.
                SshKeyGen.generate(f.getAbsolutePath(), passphrase, kcomment, 1);
                pw.println("# Clé privée utilisée pour accéder au serveur SSH Zenvizo");
                pw.println("keystoreFile=" + f.getAbsolutePath());
                pw.println("keystorePass=" + passphrase);
                pw.println();
                pw.println("# Le fichier " + f.getAbsolutePath() + ".pub est à transmettre à l'administrateur du serveur Zenvizo");
                pw.println("# avec votre IP publique pour ouverture du point d'entrée.");
                pw.println();
            } catch (Throwable e) {
            }

            // Configuration mail
            pw.println("");
            pw.println("#########################################");
            pw.println("#                                       #");
            pw.println("# Envoi d'e-mail de notifications       #");
            pw.println("# (à vérifier pour chaque installation) #");
            pw.println("#                                       #");
            pw.println("#########################################");
            pw.println("#smtpServer=smtp://mydomain.com");
            pw.println("#postmaster=myaddress@mydomain.com");
            pw.println("#postmasterFrom=myaddress@mydomain.com");
            pw.println("#smtpHomeDirectory=${zenvizo.home}${/}SMTP");
            pw.println("#notifyOnError=true");
            pw.println("#notificationInterval=1h");
            pw.println();
            pw.println();

            // Exemple de module de réception
            comment = mssMode ? "#" : "";
            pw.println("# Exemple de réception de fichiers ===========================");
            pw.println(comment + "rcv-test.class=FtpReceiver");
            pw.println(comment + "rcv-test.dirname=${zenvizo.home}${/}OUTPUT");
            // The $[...] and ${...} placeholders are written literally; the $[...] names match
            // keys defined earlier in this same file.
            pw.println(comment + "rcv-test.user=$[sshuser]");
            // Written only when the AES key was generated, so no sample refers to an aes-key entry
            // that is absent.
            if (key != null) {
                pw.println(comment + "rcv-test.postProcess=zenvizo.hub.AesUncrypt(\"key=$[aes-key]\",\"iv=$[aes-iv]\")");
            }
            pw.println();
            pw.println();

            // Exemple de module d'emission
            pw.println("# Exemple d'émission de fichiers =============================");
            pw.println(comment + "snd-test.class=FtpSender");
            pw.println(comment + "snd-test.dirname=${zenvizo.home}${/}INPUT");
            pw.println(comment + "snd-test.remoteDir=input");
            pw.println(comment + "snd-test.user=$[sshuser]");
            if (key != null) {
                pw.println(comment + "snd-test.preProcess=zenvizo.hub.AesEncrypt(\"key=$[aes-key]\",\"iv=$[aes-iv]\")");
            }
            pw.println();
            pw.println();

            // Exemple de MTA SMTP pour MSSanté
            comment = mssMode ? "" : "#";
            pw.println("# Exemple de lancement d'un serveur MTA MSSanté ========================");
            pw.println(comment + "mta.class=zenvizo.tools.SmtpServer");
            pw.println(comment + "mta.port=5870");
            pw.println(comment + "mta.mtaClientIpAddress=*");
            pw.println(comment + "mta.directory=${zenvizo.home}${/}MTA");
            pw.println(comment + "mta.serverIdentity=JEEBOX-HUB MTA server");
            pw.println(comment + "mta.maxSize=52428800");
            pw.println(comment + "mta.maxRcptTo=40");
            pw.println(comment + "mta.maxDeliveryCount=200");
            pw.println(comment + "mta.mustAuth=true");
            pw.println(comment + "mta.disableZenvizoUser=true");
            pw.println(comment + "mta.mta=true");
            pw.println(comment + "mta.mtaForwardAuth=true");
            pw.println(comment + "mta.serverOptions=auth-plugin=zenvizo.tools.HttpAuthPlugin('user=mssante';'password=YOUR_PASSWORD')");
            pw.println(comment + "mta.mtaServer=smtp://MSSPRO:587/keystore=$[certificateFile];keypass=$[certificatePass]");
            pw.println(comment + "mta.mtaOptions=resetCountOnStart=true");
            pw.println(comment + "mta.debug=true");
            pw.println(comment + "mta.verboseMta=true");
            pw.println(comment + "mta.disableDateInLog=true");
            pw.println(comment + "mta.serverName=SMTP");
            pw.println(comment + "mta.jeebox-mss=true");
            pw.println();
            pw.println();

            pw.flush();
            pw.close();
        }

        /// Selon l'OS, configuration spécifique
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            installWindows();
        } else {
            installLinux();
        }
    }

    /**
     * Installation Linux
     */
    private static void installLinux() {
        // Configure jeebox-hub
        File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-hub");
        // A null dest means an in-place rewrite: the temp file is renamed onto the script itself
        // and nothing is deleted.
        changeFile(src, null);

        // Configure jbxd
        src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jbxd.sh");
        changeFile(src, null);

        // Passe les fichiers de bin/ en +x
        chmodPlusX(new File(zenvizoHome + File.separator + "bin"));

        // Supprime les fichiers Windows (.bat et .exe)
        File bin = new File(zenvizoHome + File.separator + "bin");
        // The suffix test is case-sensitive, so names such as "X.BAT" are kept.
        String[] list = bin.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".bat") || name.endsWith(".exe")) {
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < list.length; i++) {
            File f = new File(bin, list[i]);
            f.delete();
        }
    }

    /**
     * Installation Windows
     */
    private static void installWindows() {
        try {
            // This is the wrapper.conf that main produced before calling here; it is passed to
            // both uninstall.bat and wrapper.exe.
            File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");

            // Configure les scripts
            File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-orig.bat");
            File dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox.bat");
            // Unlike on Linux, each script comes from an -orig template copy, and changeFile
            // deletes the template afterwards.
            changeFile(src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-start.bat");
            changeFile(src, dest);

            src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop-orig.bat");
            dest = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-stop.bat");
            changeFile(src, dest);

            // Supprime les fichiers inutiles pour Windows (bin/wrapper, bin/linux-i586 et bin/linux-x64)
            File bin = new File(zenvizoHome + File.separator + "bin");
            // File.delete only removes a plain file or an empty directory, which is why the
            // linux-* folders go through DeleteDirectory.
            File f = new File(bin, "wrapper");
            f.delete();
            f = new File(bin, "linux-i586");
            if (f.exists() && f.isDirectory()) {
                DeleteDirectory(f);
            }
            f = new File(bin, "linux-x64");
            if (f.exists() && f.isDirectory()) {
                DeleteDirectory(f);
            }
            f = new File(bin, "jbxd.sh");
            f.delete();
            f = new File(bin, "jeebox-hub");
            f.delete();

            // Cree le uninstall.bat
            StringBuilder sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("uninstall.bat");
            // The paths in the generated line are quoted, so a home directory containing spaces
            // still works from cmd.
            PrintWriter out = new PrintWriter(sb.toString());
            out.println("@echo off");
            out.println("\"" + zenvizoHome + File.separatorChar + "bin" + File.separatorChar + "wrapper.exe\" -r \"" + configFile.getAbsolutePath() + "\"");
            out.flush();
            out.close();

            // Cree le service Jeebox-hub
            sb = new StringBuilder(zenvizoHome);
            sb.append(File.separatorChar).append("bin");
            sb.append(File.separatorChar).append("wrapper.exe");
            // Passing an argument array keeps paths with spaces as single arguments instead of
            // letting exec split them.
            String[] cmd = new String[3];
            cmd[0] = sb.toString();
            cmd[1] = "-i";
            cmd[2] = configFile.getAbsolutePath();
            Process p = Runtime.getRuntime().exec(cmd);

            // Standard output is drained before waitFor so the child cannot stall on a full pipe;
            // its error stream is not read.
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }

            p.waitFor();
            System.err.println("Install service exit code : " + p.exitValue());

            // Lance le service Jeebox-hub
            cmd[1] = "-t";
            p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = in.readLine()) != null) {
                System.err.println(line);
            }
            p.waitFor();
            System.err.println("Start service exit code : " + p.exitValue());

        } catch (Exception e) {
            // Any exception stops the remaining steps; for example, a failure writing
            // uninstall.bat means the service is never installed or started.
            e.printStackTrace();
        }
    }

    /**
     * Changer les variables dans un fichier (remplace les tokens @TOKEN@ par les variables correspondantes)
     */
    private static void changeFile(File src, File dest) {
        // Copies src line by line into a temp file with the @...@ tokens substituted, then renames
        // the temp file to dest, or back onto src when dest is null. Errors are logged, not
        // thrown, so callers continue with their next file.
        File tmp = null;
        try {
            // The temporary file is created in zenvizoHome rather than the system temp directory.
            // This keeps it on the same file system as the target, which renameTo usually needs.
            tmp = File.createTempFile("jbxhub_", ".tmp", new File(zenvizoHome));
            PrintWriter out = new PrintWriter(tmp);
            LineNumberReader reader = new LineNumberReader(new FileReader(src));
            // Test-mode injection applies only when the target is named wrapper.conf; in-place
            // rewrites never qualify.
            boolean wrapper = false;
            if (dest != null) {
                wrapper = "wrapper.conf".equals(dest.getName());
            }
            // idx keeps the number of the last wrapper.java.additional.N line in the current run
            // of such lines; 0 means no run is open.
            int idx = 0;
            boolean inwja = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = replace(line, "@ZENVIZO_HOME@", zenvizoHome);
                // Unlike the other tokens, this replacement uses replaceAll, so the value is read
                // as a regex replacement. Any '$' or '\' left in zenvizoHome after the slash
                // conversion is given special meaning.
                line = line.replaceAll("@ZENVIZO_HOME_SLASH@", zenvizoHome.replace('\\', '/'));
                line = replace(line, "@JAVA_HOME@", javaHome);
                line = replace(line, "@ZENVIZO_USER@", zenvizoUser);
                line = replace(line, "@MAIN_CLASS@", mainClass);
                line = replace(line, "@JEEBOX_NAME@", jeeboxName);

                // Active le mode test
                if (testMode && wrapper) {
                    // The text between the prefix and "=" must be a plain integer, otherwise
                    // parseInt throws and the outer catch abandons the whole rewrite.
                    if (line.startsWith("wrapper.java.additional.")) {
                        inwja = true;
                        int eq = line.indexOf('=');
                        idx = Integer.parseInt(line.substring("wrapper.java.additional.".length(), eq));
                    } else {
                        inwja = false;
                    }

                    // At the first line after a run, one more entry is emitted before that line.
                    // After .1 and .2, for example, it writes
                    // wrapper.java.additional.3=-DTEST_MODE=true. If the run is the file's last
                    // lines, nothing is added.
                    if (!inwja && idx > 0) {
                        out.println("wrapper.java.additional." + (idx + 1) + "=-DTEST_MODE=true");
                        idx = 0;
                    }
                }

                out.println(line);
            }
            reader.close();
            out.flush();
            out.close();
            File end = (dest == null) ? src : dest;
            // The rename result is only logged. Keeping the temp file in zenvizoHome lets it
            // replace the target without a cross-device move.
            boolean b = tmp.renameTo(end);
            System.err.println("renaming file " + tmp.getAbsolutePath() + " to " + end.getAbsolutePath() + " = " + b);
            if (dest != null) {
                // In copy mode the template is removed, so a second run finds no -orig source and
                // only logs an error for that step.
                src.delete();
            }
            System.err.println("file '" + src.getName() + "' configured in '" + end.getAbsolutePath() + "'");
        } catch (Exception e) {
            System.err.println("Error setting up file " + src.getAbsolutePath());
            e.printStackTrace();
        } finally {
            // After a successful rename the temp path no longer exists, so this removes a leftover
            // only when a step failed.
            if ((tmp != null) && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Remplace les chaines "oldtoken" par "newtoke" dans l'objet String passé en paramètre
     */
    private static String replace(String src, String oldToken, String newToken) {
        // A null line passes through unchanged.
        if (src == null) {
            return null;
        }
        int pos = 0;
        while ((pos = src.indexOf(oldToken, pos)) >= 0) {
            src = src.substring(0, pos) + newToken + src.substring(pos + oldToken.length());

            // The search resumes after the inserted text, so a replacement that contains the token
            // cannot be matched again. For example, replace("@J@/bin:@J@/lib", "@J@", "/opt/j")
            // replaces at 0, resumes at 6, finds the next token at 11 and returns
            // "/opt/j/bin:/opt/j/lib".
            pos += newToken.length();
        }
        return src;
    }

    /**
     * Passer tous les fichiers d'un répertoire en exécutable (+x) à l'aide de la commande chmod
     */
    private static void chmodPlusX(File dir) {
        try {
            // A missing directory gives a null list, and the loop condition then does nothing.
            String bin[] = dir.list();
            for (int i = 0; (bin != null) && (i < bin.length); i++) {
                // -x exécutable  -r lisible  -w modifiable
                String argv[] = new String[3];
                argv[0] = "chmod";
                argv[1] = "755";
                argv[2] = dir.getAbsolutePath() + File.separator + bin[i];
                // One chmod process per entry, each awaited in turn. Exit codes are not checked,
                // and subdirectories are changed but not descended into.
                Process p = Runtime.getRuntime().exec(argv);
                p.waitFor();
            }
        } catch (Throwable t) {
            System.err.println("Error chmod +x files in directory " + dir.getAbsolutePath());
            t.printStackTrace();
        }
    }

    /**
     * Supprime une arborescence de répertoires
     */
    private static void DeleteDirectory(File dir) {
        // Removes files depth-first; an unreadable or missing directory returns without deleting
        // anything.
        String[] list = dir.list();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            File f = new File(dir, list[i]);
            if (f.isDirectory()) {
                DeleteDirectory(f);
            } else {
                f.delete();
            }
        }
        // The directory itself goes last, once emptied; delete results are ignored throughout.
        dir.delete();
    }
}
