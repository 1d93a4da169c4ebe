package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import zenvizo.util.Cipher;

/**
 * A user of principals.xml. Parameters are "key=value" strings; the password is kept in clear (password) or ciphered (encryptedPassword).
 */
public class User implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String password;
	String encryptedPassword;
	int uid;
	String[] parameters;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getEncryptedPassword()
	{
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword)
	{
		this.encryptedPassword = encryptedPassword;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	public String[] getParameters()
	{
		return parameters;
	}

	public void setParameters(String[] parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * The value of the parameter "key=value" named key, or null.
	 */
	public String getParameter(String key)
	{
		if (parameters == null || key == null) return null;
		for (int i = 0; i < parameters.length; i++)
		{
			String p = parameters[i];
			if (p == null) continue;
			int eq = p.indexOf('=');
			if (eq > 0 && key.equals(p.substring(0, eq))) return p.substring(eq + 1);
		}
		return null;
	}

	public void addParameter(String param)
	{
		int n = parameters == null ? 0 : parameters.length;
		String[] a = new String[n + 1];
		if (n > 0) System.arraycopy(parameters, 0, a, 0, n);
		a[n] = param;
		parameters = a;
	}

	/**
	 * s ciphered the way encryptedPassword is.
	 */
	public String encrypt(String s)
	{
		return Cipher.crypt(KEY, s);
	}

	/**
	 * The clear text of a ciphered password.
	 */
	public String decrypt(String s)
	{
		return Cipher.decrypt(KEY, s);
	}

	/**
	 * Whether pw is the user's password (clear, or ciphered in encryptedPassword).
	 */
	public boolean passwordMatch(String pw)
	{
		if (pw == null) return false;
		if (encryptedPassword != null && encryptedPassword.length() > 0) return pw.equals(decrypt(encryptedPassword));
		return pw.equals(password);
	}

	static final String KEY = "WL";
}
