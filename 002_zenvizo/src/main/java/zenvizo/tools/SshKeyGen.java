package zenvizo.tools;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.net.InetAddress;

import zenvizo.util.Base64Coder;
import zenvizo.util.StringUtility;

public class SshKeyGen {

    public static String generate(String filename) throws Exception {
        String comment = System.getProperty("user.name");
        try {
            comment += "@" + InetAddress.getLocalHost().getHostName();
        } catch(Exception e) {
        }
        return generate(filename, "", comment);
    }

    public static String generate(String filename, String passphrase) throws Exception {
        String comment = System.getProperty("user.name");
        try {
            comment += "@" + InetAddress.getLocalHost().getHostName();
        } catch(Exception e) {
        }
        return generate(filename, passphrase, comment);
    }

    public static String generate(String filename, String passphrase, String comment) throws Exception {
        return generate(filename, passphrase, comment, KeyPair.RSA);
    }

    public static String generate(String filename, String passphrase, String comment, int type) throws Exception {
        return generate(filename, passphrase, comment, type, type == KeyPair.RSA ? 2048 : 1024);
    }

    /**
     * generate ssh keys
     * 
     * JSch :
     * @param filename the name of private key file
     * @param passphrase the passphrase for the private key
     * @param comment the comment which will be appended to the public key
     * @param type either KeyPair.DSA (1) or KeyPair.RSA (2)
     * @param size 2048 or more recommended for RSA
     * @return the ssh public key finger print
     * @throws Exception
     */
    public static String generate(String filename, String passphrase, String comment, int type, int size) throws Exception {
        JSch jsch = new JSch();
        KeyPair kpair = KeyPair.genKeyPair(jsch, type, size);
        kpair.writePrivateKey(filename, passphrase.getBytes());
        kpair.writePublicKey(filename+".pub", comment);
        kpair.dispose();
        return kpair.getFingerPrint();
    }

    private static void usage() {
        System.err.println("usage: SshKeyGen <-f filename> <-p passphrase> [-c comment] [-t type (DSA|RSA)][-s size]");
    }

    public static void main(String[] args) throws Exception {
        // global parsing
        String filename = null;
        String password = "";
        int type = KeyPair.RSA;
        int size = 0;
        boolean read = false;
        String comment = System.getProperty("user.name");
        try {
            comment += "@" + InetAddress.getLocalHost().getHostName();
        } catch(Exception e) {
        }
        for (int i = 0; i < args.length; i++) {
            if ("-f".equals(args[i]) && i < args.length-1) {
                i++;
                filename = args[i];
            } else if ("-p".equals(args[i]) && i < args.length-1) {
                i++;
                password = args[i];
            } else if ("-c".equals(args[i]) && i < args.length-1) {
                i++;
                comment = args[i];
            } else if ("-s".equals(args[i]) && i < args.length-1) {
                i++;
                size = Integer.parseInt(args[i]);
            } else if ("-t".equals(args[i]) && i < args.length-1) {
                i++;
                String t = args[i];
                if ("rsa".equalsIgnoreCase(t)) type = KeyPair.RSA;
                else if ("dsa".equalsIgnoreCase(t)) type = KeyPair.DSA;
            } else if ("-read".equals(args[i])) {
                read = true;
            } else if ("-?".equals(args[i])) {
                usage();
                return;
            }
        }
        if (filename == null || password.length() == 0) {
            usage();
            return;
        }
        if (read) {
            JSch jsch = new JSch();
            KeyPair kpair = KeyPair.load(jsch, filename);
            System.out.println("FingerPrint="  + kpair.getFingerPrint());
            System.out.println("Comment="  + kpair.getPublicKeyComment());
            String s = new String(Base64Coder.encode(kpair.getPublicKeyBlob()));
            System.out.println("Public key=" + s);
            if (!StringUtility.isEmpty(password)) {
                System.out.println(kpair.decrypt(password) ? "Decrypt OK" : "Decrypt failed");
            }
        } else {
            if (size == 0) size = (type == KeyPair.RSA) ? 2048 : 1024;
            String s = generate(filename, password, comment, type, size);
            System.out.println("Private key generated in " + filename);
            System.out.println("Public key generated in " + filename + ".pub");
            System.out.println("Finger print: " + s);
        }
    }

}
