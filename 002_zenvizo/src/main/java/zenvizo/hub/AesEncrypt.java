package zenvizo.hub;

import java.io.File;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.AesEncryption;

/**
 * preProcess of a sender: encrypts the file in place (AES/CBC, key and iv in hexadecimal or text)
 * before it is sent, as the sample configuration of JeeboxHubInstaller sets it.
 */
public class AesEncrypt implements MessageProcessed {

	String key;
	String iv;

	public void messageProcessed(File file) {
		AesEncryption.encrypt(file, null, key, iv);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}
}
