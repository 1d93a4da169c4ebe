package zenvizo.jms;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.StringUtility;

/**
 * The onAcknowledge "class=zenvizo.jms.AttachmentMailProcessed;outputdir=DIR" of a queue of
 * mails: the attachments of the acknowledged mail (a .eml file, or a serialized MailMessage)
 * are saved into outputdir.
 */
public class AttachmentMailProcessed implements MessageProcessed
{
	String outputdir;

	public String getOutputdir() { return outputdir; }
	public void setOutputdir(String dir) { outputdir = dir; }

	public void messageProcessed(File file) {
		try {
			byte [] head = new byte[8192];
			int n;
			FileInputStream fis = new FileInputStream(file);
			try {
				n = Math.max(0, fis.read(head));
			}
			finally {
				fis.close();
			}
			MailMessage mm;
			if (MailMessage.IsMail(java.util.Arrays.copyOf(head, n)))
				mm = new MailMessage(file, true, false);
			else {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					mm = (MailMessage) in.readObject();
				}
				finally {
					in.close();
				}
			}
			File dir = new File(StringUtility.parseSystemProperty(outputdir));
			dir.mkdirs();
			for (int i = 0; i < mm.getAttachmentCount(); i++) {
				File dest = new File(dir, new File(mm.getAttachmentName(i)).getName());
				for (int k = 1; dest.exists(); k++)
					dest = new File(dir, k + "_" + new File(mm.getAttachmentName(i)).getName());
				Files.copy(mm.getAttachmentFile(i).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			mm.removeAttachments();
		}
		catch (Exception e) {
			System.err.println("AttachmentMailProcessed: " + file + " : " + e);
		}
	}
}
