package zenvizo.tools;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zenvizo.convert.JavaXML;
import zenvizo.jms.gw.DirParser;
import zenvizo.jms.gw.TxFile;
import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

@ClassVersion(date = {"31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021"}, reason = {"new",
        "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj"})
public class TxTool implements ActionListener {

    JFrame frame;

    private boolean cancelAction;

    String remoteFile;
    String remoteFileRename;
    String file;
    Ftp ftp = new Ftp();
    Smb smb = new Smb();
    Smbj smbj = new Smbj();

    Http http = new Http();
    SmtpClient smtp = new SmtpClient();
    LdapClient ldap = new LdapClient() {
        public String toString() {
            JavaXML xmlConv = new JavaXML("ldap");
            xmlConv.setFormat("allow-java-encodings=false");
            xmlConv.setFormat("class-comments=false");
            xmlConv.setFormat("generate-all=false");
            return (String) xmlConv.convert(this);
        }
    };
    String host;
    int port = 443;
    int timeout = 20;
    boolean ssl;
    String header;
    String footer;
    String tcpfile;
    X509Certificate[] x509;
    boolean redirectErr;

    // Worker that runs the chosen protocol action and shows the result in a dialog.
    class ProcessThread extends Thread {

        String action;
        String protocole;
        String param;
        JBPrefs progressDialog;
        JBPrefs dialog;
        private String errorssl;

        public void run() {
            System.err.println("protocole=" + protocole);

            String content, traces;
            errorssl = traces = null;
            content = "";                    // result
            boolean ok = false;
            File traceFile = null;

            // initial config :
            String backRemoteDir = null;
            // Saved before any action so a list, get or put that changes directory can be undone
            // once the run succeeds.
            backRemoteDir = ftp.getRemoteDir();
            PrintWriter pw = null;
            // Reset on each run: a non-null value after the run means the SSL test returned
            // certificates and switches the result view to the certificate panel.
            x509 = null;
            try {
                if ("ftp".equals(protocole)) {
                    traceFile = File.createTempFile("ftpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);

                    // dirige les logs VERS le fichier de trace :
                    if (redirectErr) {
                        // The redirect points System.out and System.err at the same trace file as
                        // pw, each through its own stream, and it is not undone in this method, so
                        // later console output of the whole process also goes there.
                        PrintStream err = new PrintStream(new FileOutputStream(traceFile));
                        // redirect System.out and System.err :
                        System.setOut(err);
                        System.setErr(err);
                    }
                    ftp.setDebug(true);
                    ftp.setDebugWriter(pw);
                    ftp.connect();
                } else if ("ldap".equals(protocole)) {
                    traceFile = File.createTempFile("ldapdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    pw.println(ldap.toString() + "\n\n");
                    ldap.setDebug(true);
                    ldap.setDebugWriter(pw);
                    ldap.connect();
                } else if ("ssl".equals(protocole) || "tcp".equals(protocole)) {
                    // A full URL typed as host is cut down to its host name; if parsing fails the
                    // text is kept as typed and the connect below will fail on it.
                    if (host.startsWith("http")) {
                        try {
                            URLParser u = new URLParser(host);
                            host = u.getHost();
                        } catch (Exception ex) {
                        }
                    }
                    traceFile = File.createTempFile("tcpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                } else if ("http".equals(protocole)) {
                    traceFile = File.createTempFile("httpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    pw.println(http.toString() + "\n\n");
                    http.setQuiet(false);
                    http.setVerbose(true);
                    http.setDebugWriter(pw);
                } else if ("smb".equals(protocole)) {
                    // The smbj client is filled from the smb settings on each run, so the smb
                    // fields stay the only place where connection data is edited.
                    if (isUseSmbj()) {
                        smbj.setHost(smb.getHost());
                        smbj.setUsername(smb.getUser());
                        smbj.setPassword(smb.getPass());
                        smbj.setDomain(smb.getDomain());
                        smbj.setShare(smb.getService());
                        smbj.setDirectory(smb.getDirectory());
                        smbj.open();
                    } else {
                        smb.connect();
                    }

                } else if ("smtp".equals(protocole)) {
                    traceFile = File.createTempFile("smtpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    pw.println(smtp.toString() + "\n\n");
                    smtp.setDebug(true);
                    smtp.setVerbose(true);
                    smtp.setDebugWriter(pw);
                }

                if ("ssl".equals(protocole)) {
                    // lancement du test :
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter out = new PrintWriter(baos);
                    out.println(host + ":" + port + "\n\n");
                    x509 = processSsl(pw, out);
                    out.flush();
                    out.close();
                    content = baos.toString();
                    // The separator is written only when certificates came back, between the SSL
                    // handshake traces and the summary text.
                    if (x509 != null) {
                        pw.println("-------------------------");
                    }
                    pw.println(content);
                } else if ("http".equals(protocole)) {
                    // "+" as output file means keep the body in memory; it is also the test below
                    // that chooses between showing the response and naming the saved file.
                    if (StringUtility.isEmpty(http.getOutputFile())) {
                        http.setOutputFile("+");
                    }
                    if ("post".equals(action)) {
                        http.post();
                    } else {
                        http.get();
                    }
                    StringBuilder sb = new StringBuilder("HTTP : " + http.toString());
                    sb.append("\nHTTP-HEADERS :\n\t");
                    sb.append(StringUtility.ToString(http.getHeaders(), "\n").replaceAll("\n", "\n\t"));
                    sb.append("\n\n");
                    if ("+".equals(http.getOutputFile())) {
                        sb.append("HTTP-CODE=" + http.getCode() + " HTTP-RESPONSE :\n");
                        sb.append(http.getResponse());
                    } else {
                        sb.append("Contenu sauvé dans le fichier ").append(http.getOutputFile());
                    }
                    content = sb.toString();
                } else if ("tcp".equals(protocole)) {
                    Socket socket = null;
                    try {
                        // The plain socket honours the timeout on connect; the SSL path connects
                        // through the factory without a connect timeout, and both get the same
                        // read timeout below.
                        if (!ssl) {
                            InetAddress addr = InetAddress.getByName(host);
                            System.err.println("addr=" + addr);
                            InetSocketAddress iaddr = new InetSocketAddress(addr, port);
                            socket = new Socket();
                            // timeout is in seconds; 20 gives 20000 ms for connect and for each
                            // read.
                            socket.connect(iaddr, timeout * 1000);
                        } else {
                            SocketFactory socketFactory = new LazySSLSocketFactory();
                            socket = socketFactory.createSocket(host, port);
                        }
                        socket.setSoTimeout(timeout * 1000);
                        System.err.println("connect ok");
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        // len0 counts bytes sent across header, file and footer, for the log only.
                        int len0 = 0;
                        if (!StringUtility.isEmpty(header)) {
                            // Header and footer go through StringUtility.ToBinary before being
                            // sent, then are encoded with the platform default charset.
                            byte[] buf = StringUtility.ToBinary(header).getBytes();
                            len0 += buf.length;
                            out.write(buf);
                        }
                        if (!StringUtility.isEmpty(tcpfile)) {
                            byte[] buf = FileContent.getContent(tcpfile);
                            len0 += buf.length;
                            out.write(buf);
                        }
                        if (!StringUtility.isEmpty(footer)) {
                            byte[] buf = StringUtility.ToBinary(footer).getBytes();
                            len0 += buf.length;
                            out.write(buf);
                        }

                        out.flush();
                        System.err.println("send ok " + len0);
                        ByteArrayOutputStream ba = new ByteArrayOutputStream();
                        // The buffer is filled once per read; the loop keeps reading only while a
                        // read fills the whole buffer, so a reply that arrives in several short
                        // segments is cut at the first short read, and a reply of an exact
                        // multiple of the buffer size waits on the next read until the socket
                        // timeout.
                        byte[] buf = new byte[4069];
                        int len = in.read(buf);
                        System.err.println("read " + len);
                        if (len > 0) {
                            ba.write(buf, 0, len);
                        }
                        // Stops on any short read, including -1 at end of stream; a read timeout
                        // here throws and the whole action ends in the error branch.
                        while (len == buf.length) {
                            len = in.read(buf);
                            if (len > 0) {
                                ba.write(buf, 0, len);
                            }
                        }
                        content = ba.toString();
                    } finally {
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else if ("smtp".equals(protocole)) {
                    // Only checks the connection; content stays empty and the traces hold the
                    // dialogue.
                    smtp.testConnection(null);
                } else if ("list".equals(action) || "parse-list".equals(action)) {
                    String[] list = null;
                    if ("ftp".equals(protocole)) {
                        list = ftp.list(".", true);
                        if ("parse-list".equals(action)) {
                            DirParser dp = new DirParser();
                            String f = getFtpOption("format");
                            if (!StringUtility.isEmpty(f)) {
                                dp.setFormat(f);
                            }
                            TxFile[] tx = dp.parse(list, false);
                            list = new String[tx.length];
                            for (int i = 0; i < list.length; i++) {
                                list[i] = tx[i].toString2();
                            }
                        }
                    } else if ("ldap".equals(protocole)) {
                        // For ldap, list fills content directly and leaves list null, so the join
                        // below does not overwrite it.
                        DomMappedRecord rec = ldap.search(ldap.getDn(), ldap.getFilter(), ldap.getAttributes(), ldap.getScope(), null, false);
                        if (rec != null) {
                            content = (String) rec.assemble();
                        } else {
                            content = "no record found...";
                        }
                    } else if (isUseSmbj()) {
                        list = smbj.dir();
                    } else {
                        list = smb.dir(true);
                    }
                    if (list != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < list.length; i++) {
                            sb.append(list[i]).append("\n");
                        }
                        content = sb.toString();
                    }
                } else if ("put".equals(action)) {
                    File f = new File(file);
                    // With no remote name given, the local file's name is used; the field keeps
                    // that value for later runs.
                    if (StringUtility.isEmpty(remoteFile)) {
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        ftp.put(f, null, remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.put(f, remoteFile);
                    } else {
                        smb.put(f, remoteFile);
                    }
                    content = "Transfert " + protocole + " du fichier " + f.getAbsolutePath() + " --> " + remoteFile + " OK";
                } else if ("mput".equals(action)) {
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    // mput and mget always use FTP and take the local directory from param; fn is
                    // computed but the file fields are not used.
                    File dir = new File(param);
                    if (dir.exists()) {
                        ftp.mput(dir);
                        content = "Envoi " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " OK";
                    } else {
                        content = "Envoi " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " impossible : le dossier n'existe pas";
                    }
                } else if ("append".equals(action)) {
                    File f = new File(file);
                    if (StringUtility.isEmpty(remoteFile)) {
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        ftp.append(f, null, remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.append(f, remoteFile);
                    } else {
                        smb.append(f, remoteFile);
                    }
                    content = "Transfert " + protocole + " du fichier " + f.getAbsolutePath() + " --> " + remoteFile + " OK";
                } else if ("get".equals(action)) {
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    File f = new File(fn);
                    // With no local file given, the remote name is also used as the local path,
                    // relative to the working directory.
                    if ("ftp".equals(protocole)) {
                        ftp.get(remoteFile, f);
                    } else if (isUseSmbj()) {
                        smbj.get(f, remoteFile);
                    } else {
                        smb.get(remoteFile, f);
                    }
                    content = "Reception " + protocole + " du fichier " + f.getAbsolutePath() + " OK";
                } else if ("mget".equals(action)) {
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    File dir = new File(param);
                    // The local target directory is created when missing; mget then fetches the
                    // current remote directory into it.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    ftp.mget(".", dir, false);
                    content = "Reception " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " OK";
                } else if ("delete".equals(action)) {
                    if ("ftp".equals(protocole)) {
                        ftp.delete(remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.deleteFile(remoteFile);
                    } else {
                        smb.delete(remoteFile);
                    }
                    content = "Effacement " + protocole + " du fichier " + remoteFile + " OK";
                } else if ("rename".equals(action)) {
                    // A rename without a remote name falls back to the local file's name, as put
                    // does.
                    if (StringUtility.isEmpty(remoteFile)) {
                        File f = new File(file);
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        ftp.rename(remoteFile, remoteFileRename);
                    } else if (isUseSmbj()) {
                        smbj.renameFile(remoteFile, remoteFileRename, true);
                    } else {
                        smb.rename(remoteFile, remoteFileRename);
                    }
                    content = "Renommage " + protocole + " du fichier " + remoteFile + " en " + remoteFileRename + " OK";
                } else if ("mkdir".equals(action)) {
                    if ("ftp".equals(protocole)) {
                        ftp.mkdir(remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.createFolder(remoteFile);
                    } else {
                        smb.mkdir(remoteFile);
                    }
                    content = "Création " + protocole + " du dossier " + remoteFile + " OK";
                } else if ("cnx".equals(action)) {
                    content = "Connexion " + protocole + " OK";
                }
                // Only FTP and LDAP are disconnected here, and only on success; after an exception
                // these connections are not closed by this method.
                if ("ftp".equals(protocole)) {
                    ftp.disconnect(true);
                } else if ("ldap".equals(protocole)) {
                    ldap.disconnect();
                }
                ok = true;
            } catch (Throwable ex) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter err = new PrintWriter(baos, true);
                if ("ftp".equals(protocole)) {
                    err.println("ERREUR FTP " + ftp.toString());
                } else if ("http".equals(protocole)) {
                    err.println("ERREUR HTTP " + http.toString());
                    // Code and text response are printed even when the failure happened before any
                    // HTTP exchange.
                    err.println("code=" + http.getCode() + " RESP=" + http.getTextResponse());
                    err.println();
                } else if ("smb".equals(protocole)) {
                    if (isUseSmbj()) {
                        err.println("ERREUR SMB " + smbj.toString());
                    } else {
                        err.println("ERREUR SMB " + smb.toString());
                    }
                }
                ex.printStackTrace(err);
                content = baos.toString();
            } finally {
                // Runs on success and failure alike, so the next action always starts with the FTP
                // command cleared.
                ftp.cmd = null;
                // The trace file exists only for ftp, ldap, ssl, tcp, http and smtp; smb never
                // opens one, so pw is touched only when traceFile was created.
                if (traceFile != null) {
                    try {
                        pw.flush();
                        pw.close();
                        // Traces are read back only after flush and close, so everything the
                        // protocol client wrote through pw is in the file.
                        traces = FileContent.getContentAsString(traceFile);
                    } catch (IOException ex) {
                    }
                    // The temporary trace file is deleted whether or not it could be read back.
                    traceFile.delete();
                }
            }
            // The FTP remote directory saved before connecting is restored only after a successful
            // run; after an error the directory the client reached is kept.
            if (ok && "ftp".equals(protocole)) {
                ftp.setRemoteDir(backRemoteDir);
            }
            // When the user cancelled, no result dialog is built and the progress dialog is left
            // to the canceller.
            if (cancelAction) {
                return;
            }
            progressDialog.dispose();

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            if (ok) {
                JPanel row = new JPanel();
                row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
                // errorssl is reset to null at the start of the run and not set again in this
                // method, so a successful run shows "Connexion OK".
                if (errorssl == null) {
                    row.add(new JLabel("Connexion OK  "));
                } else {
                    row.add(new JLabel("Erreur de connexion " + protocole + "  "));
                }
                if (traces != null) {
                    JPanel pt = new JPanel();
                    pt.setLayout(new BoxLayout(pt, BoxLayout.Y_AXIS));
                    pt.add(new JLabel("TRACES"));

                    // Trace area height is capped at 32 rows; the scroll pane shows the rest.
                    int line = Math.min(32, countLines(traces));
                    JTextArea ta = new JTextArea(line, 100);
                    ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    ta.setBackground(Color.BLACK);
                    ta.setForeground(Color.YELLOW);
                    ta.setText(traces);
                    pt.add(new JScrollPane(ta));
                    JButton bt = new JButton("Traces");
                    bt.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            JBPrefs dlog = new JBPrefs(dialog, "Traces du protocole", true, 1);
                            dlog.setButtonText(1, "Fermer");
                            dlog.setMainPanel(pt);
                            UIFactory.CenterDialog(dialog, dlog);
                            dlog.setVisible(true);
                        }
                    });
                    row.add(bt);
                }
                panel.add(row);
            } else {
                panel.add(new JLabel("Erreur de connexion " + protocole));
                // On failure there is no Traces button, so the traces are appended to the error
                // text instead.
                if (traces != null) {
                    content = content + "\n\nTRACES :\n" + traces;
                }
            }

            // A fresh dialog is built on each run; the Traces button listener reads this field
            // when clicked, so it gets the current dialog as parent.
            dialog = new JBPrefs(frame, "", true, 1);
            dialog.setButtonText(1, "Fermer");

            if (x509 != null) {
                panel.add(createX509Panel());
            } else {
                // Result area height stays between 12 and 32 rows: 5 lines gives 12, 50 gives 32.
                int line = Math.max(12, Math.min(32, countLines(content)));
                JTextArea ta = new JTextArea(line, 100);
                ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                ta.setBackground(Color.BLACK);
                ta.setForeground(Color.YELLOW);
                ta.setText(content);
                panel.add(new JScrollPane(ta));
            }
            dialog.setMainPanel(panel);
            UIFactory.CenterDialog(frame, dialog);
            dialog.setVisible(true);

        }
    }

}
