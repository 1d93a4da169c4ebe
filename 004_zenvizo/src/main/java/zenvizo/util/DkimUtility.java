package zenvizo.util;

import de.agitos.dkim.Canonicalization;
import de.agitos.dkim.DKIMSigner;
import de.agitos.dkim.SMTPDKIMMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;

import javax.mail.Message;
import javax.mail.Session;

import zenvizo.jms.MailMessage;

@ClassVersion(date="07/12/2016", reason="new")
public class DkimUtility {
  public static DKIMSigner getDKIMSigner(String domain, String selector, String privateKeyPath) throws Exception {
    DKIMSigner signer = new DKIMSigner(domain, selector, privateKeyPath);
    // Relaxed body canonicalization lets the signature survive whitespace changes made to the body
    // in transit.
    signer.setBodyCanonicalization(Canonicalization.RELAXED);

    return signer;
  }

  public static DKIMSigner getDKIMSigner(String domain, String selector, PrivateKey privkey) throws Exception {
    DKIMSigner signer = new DKIMSigner(domain, selector, privkey);
    signer.setBodyCanonicalization(Canonicalization.RELAXED);
    return signer;
  }

  /**
   * Sign a mail (from a file) with DKIM.
   * 
   * @param input     file containing the mail to sign
   * @param output    file containing the signed mail. If NULL the input file is replaced with the output one.
   * @param domain    to sign the mail with
   * @param selector  to sign the mail with
   * @param privateKeyPath   path of the key to sign the mail with
   * @throws Exception
   */
  public static void signDkim(File input, File output, String domain, String selector, String privateKeyPath)
      throws Exception {
    signDkim(input, output, getDKIMSigner(domain, selector, privateKeyPath));
  }

  public static void signDkim(File input, File output, String domain, String selector, PrivateKey privkey)
      throws Exception {
    signDkim(input, output, getDKIMSigner(domain, selector, privkey));
  }

  /**
   * Sign a mail (from a file) with DKIM.
   * 
   * @param input     file containing the mail to sign
   * @param output    file containing the signed mail. If NULL the input file is replaced with the output one.
   * @param  dkimSigner dkim signer
   * @throws Exception
   */
  public static void signDkim(File input, File output, DKIMSigner dkimSigner) throws Exception {
    // The signature is computed from the input stream that the message is built from here.
    Message msg;
    try (FileInputStream in = new FileInputStream(input)) {
      msg = new SMTPDKIMMessage(Session.getDefaultInstance(System.getProperties()), in,
          dkimSigner);
    }

    boolean rename = false;
    if (output == null) {
      // With no output given, the message is signed into a temporary file that then replaces the
      // input, so the input is never left holding a partly written message.
      output = File.createTempFile("dkim_", ".eml");
      rename = true;
    }

    try (FileOutputStream out = new FileOutputStream(output)) {
      msg.writeTo(out);
    }
    
    if (rename) {
      // Copying back is done only after the whole signed message has been written, so the input is
      // overwritten with a complete result.
      FileUtility.CopyFile(output,  input);
      output.delete();
    }
  }

  /**
   * Sign a MailMessage with DKIM.
   * 
   * @param mm        the MailMessage to sign
   * @param domain    to sign the mail with
   * @param selector  to sign the mail with
   * @param privateKeyPath   path of the key to sign the mail with
   * @throws Exception
   */
  public static MailMessage signDkim(MailMessage mm, String domain, String selector, String privateKeyPath) throws Exception {
    return signDkim(mm, getDKIMSigner(domain, selector, privateKeyPath));
  }

  public static MailMessage signDkim(MailMessage mm, String domain, String selector, PrivateKey privkey) throws Exception {
    return signDkim(mm, getDKIMSigner(domain, selector, privkey));
  }

  /**
   * Sign a MailMessage with DKIM.
   * 
   * @param mm        the MailMessage to sign
   * @param dkimSigner dkim signer
   * @throws Exception
   */
  public static MailMessage signDkim(MailMessage mm, DKIMSigner dkimSigner) throws Exception {
    // Both temporary files are removed in the finally block whether signing succeeds or throws.
    File src = File.createTempFile("dkim_src_", ".eml");
    File dest = File.createTempFile("dkim_dest_", ".eml");

    try {
      mm.writeTo(src);

      Message msg;
      try (FileInputStream in = new FileInputStream(src)) {
        msg = new SMTPDKIMMessage(Session.getDefaultInstance(System.getProperties()), in,
           dkimSigner);
      }

      try (FileOutputStream out = new FileOutputStream(dest)) {
        msg.writeTo(out);
      }
      // The signed message is read back from dest before the finally block deletes it.
      return new MailMessage(dest, true, true);
    }
    finally {
      src.delete();
      dest.delete();
    }
  }
}
