/*
 * Command-line signer for one stored email. It expects the signing domain, selector, private key
 * path and mail file as its four arguments, in that order. dkimSign builds a DKIMSigner, parses
 * the input as an SMTPDKIMMessage in the default mail session, and writes the signed message to
 * the output file.
 */
package zenvizo.util;

import de.agitos.dkim.DKIMSigner;
import de.agitos.dkim.SMTPDKIMMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.mail.Message;
import javax.mail.Session;

public class DkimExample {
  public static void main(String[] args) throws Exception {
    String signingdomain = args[0];
    String selector = args[1];
    String privatekey = args[2];
    String eml = args[3];
    // The signed mail is written beside the input, with ".dkim" added to its name.
    File output = new File(eml + ".dkim");
    new DkimExample().dkimSign(new File(eml), output, signingdomain, selector, privatekey);
    System.out.println("signed mail written to " + output.getPath());
  }

  public void dkimSign(File input, File output, String domain, String selector, String privateKeyPath)
      throws Exception {
    DKIMSigner dkimSigner = new DKIMSigner(domain, selector, privateKeyPath);
    Session session = Session.getDefaultInstance(System.getProperties());
    Message msg = new SMTPDKIMMessage(session, new FileInputStream(input), dkimSigner);

    msg.writeTo(new FileOutputStream(output));
  }
}
