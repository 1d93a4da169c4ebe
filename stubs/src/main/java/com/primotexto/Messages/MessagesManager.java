package com.primotexto.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.primotexto.Authentication.AuthenticationManager;

/**
 * Stand-in for the Primotexto SMS service's Java API (com.primotexto), which Maven Central does not
 * serve; the service itself can't be had. It takes what is sent: without an API key the message is
 * refused (as the service answers 401); else it is written, one file per message named after its
 * snapshot id, in the folder of the system property sms.standin.dir (default: java.io.tmpdir/sms-standin),
 * and the answer carries that id and the number.
 */
public class MessagesManager {

	public static PTMessageResponse messagesSend(PTMessage msg) throws IOException {
		String key = AuthenticationManager.getApiKey();
		if (key == null || key.trim().length() == 0)
			throw new IOException("401 Unauthorized: no API key");
		if (msg.getNumber() == null || msg.getMessage() == null)
			throw new IOException("400 Bad Request: number and message are required");
		File dir = new File(System.getProperty("sms.standin.dir", new File(System.getProperty("java.io.tmpdir"), "sms-standin").getPath()));
		dir.mkdirs();
		String id = UUID.randomUUID().toString();
		String text = "service=primotexto\nnumber=" + msg.getNumber() + "\nsender=" + msg.getSender() + "\ntype=" + msg.getType() + "\ncategory="
				+ msg.getCategory() + "\ncampaignName=" + msg.getCampaignName() + "\nmessage=" + msg.getMessage() + "\n";
		Files.write(new File(dir, "primotexto-" + id + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new PTMessageResponse(id, msg.getNumber());
	}
}
