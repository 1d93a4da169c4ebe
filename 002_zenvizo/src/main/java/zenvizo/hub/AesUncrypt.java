package zenvizo.hub;

import java.io.File;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.AesEncryption;

/**
 * postProcess of a receiver: decrypts the received file in place (AES/CBC, key and iv in hexadecimal or text)
 * once it is received, as the sample configuration of JeeboxHubInstaller sets it.
 */
public class AesUncrypt implements MessageProcessed {

	String key;
	String iv;

	public void messageProcessed(File file) {
		AesEncryption.uncrypt(file, null, key, iv);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}
}
