/*
 * Connects to a TLS server from the command line, completes a handshake and can store the
 * certificates the server presented. main parses flags, tries to register a Bouncy Castle
 * provider, then builds key managers from an optional client keystore. Given key managers, it
 * builds a TLS context around ZenvizoTrustManager, and only this path yields a chain to record.
 * Otherwise -f picks LazySSLSocketFactory ("lazy", the default) or the JVM default factory.
 * Recorded certificates go either into an existing truststore file or into temporary PEM files.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import zenvizo.util.CertificateUtility;
import zenvizo.util.ZenvizoTrustManager;
import zenvizo.util.StringUtility;

public class SSLPoke
{
	/**
	 * Poke a server and get server certificates information.
	 */
	public static void main(String[] args) throws Exception
	{
		String host = "localhost";
		int port = 443;
		String socketFactoryType = "lazy";
		String keystore = null;
		String keypass = null;
		String keystoreType = null;
		String keystoreProvider = null;
		String truststore = null;
		String passphrase = null;
		boolean recordCertificate = false;
		boolean interactive = false;
		String certificateAuthority = null;

		// Flags that take a value match only when another argument follows, so a trailing "-p"
		// with no value is skipped. Unrecognized arguments are ignored, and a repeated flag
		// overwrites its earlier value.
		for (int i = 0; i < args.length; i++)
		{
			if ("-h".equals(args[i]) && i < (args.length - 1))
			{
				host = args[++i];
			}
			else if ("-p".equals(args[i]) && i < (args.length - 1))
			{
				port = Integer.parseInt(args[++i]);
			}
			else if ("-f".equals(args[i]) && i < (args.length - 1))
			{
				socketFactoryType = args[++i];
			}

			else if ("-ks".equals(args[i]) && i < (args.length - 1))
			{
				keystore = args[++i];
			}

			else if ("-kp".equals(args[i]) && i < (args.length - 1))
			{
				keypass = args[++i];
			}
			else if ("-ktype".equals(args[i]) && i < (args.length - 1))
			{
				keystoreType = args[++i];
			}

			else if ("-kprov".equals(args[i]) && i < (args.length - 1))
			{
				keystoreProvider = args[++i];
			}
			else if ("-r".equals(args[i]))
			{
				recordCertificate = true;
			}
			else if ("-i".equals(args[i]))
			{
				interactive = true;
			}
			else if ("-t".equals(args[i]) && i < (args.length - 1))
			{
				truststore = args[++i];
			}
			else if ("-tp".equals(args[i]) && i < (args.length - 1))
			{
				passphrase = args[++i];
			}
			else if ("-ca".equals(args[i]) && i < (args.length - 1))
			{
				certificateAuthority = args[++i];
			}
		}

		System.err.println();
		System.err.println("SSLPoke - Java version = " + System.getProperty("java.version"));
		System.err.println();

		try
		{
			// The provider is loaded by class name, so the tool still runs when the class is
			// absent; any failure is printed and startup continues.
			Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());

		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		KeyManager[] keyManager = null;

		if (!StringUtility.isEmpty(keystore))
		{
			File keystoreFile = new File(StringUtility.parseSystemProperty(keystore));

			try
			{
				KeyStore ks = null;
				if (StringUtility.isEmpty(keystoreType))
				{
					// With no -ktype, the -kprov value is passed as the keystore type, and
					// "JKS" is the type when neither is given.
					ks = KeyStore.getInstance(StringUtility.isEmpty(keystoreProvider) ? "JKS" : keystoreProvider);
				}
				else
				{
					ks = StringUtility.isEmpty(keystoreProvider) ? KeyStore.getInstance(keystoreType) : KeyStore.getInstance(keystoreType, keystoreProvider);
				}
				// The same -kp password opens the keystore file and, just below, unlocks its
				// private keys for the SunX509 key manager factory.
				ks.load(new FileInputStream(keystoreFile), keypass.toCharArray());

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, keypass.toCharArray());
				keyManager = kmf.getKeyManagers();
			}
			catch (Exception exception)
			{
				// Any keystore failure ends main before a connection is attempted.
				System.err.println("error loading keystore " + keystoreFile.getAbsolutePath());
				exception.printStackTrace();
				return;
			}
		}

		System.err.println("==> SSLPoke on " + host + ":" + port + (keyManager != null ? " using client certificate " + keystore : ""));
		System.err.println();

		SSLSocket socket = null;
		ZenvizoTrustManager trustManager = null;
		try
		{
			SocketFactory socketFactory = null;

			if (keyManager != null)
			{

				SSLContext sslcontext = SSLContext.getInstance("TLS");

				// This trust manager is the only source of the server chain read after the
				// handshake, so certificates are recorded only when a client keystore was given.
				trustManager = new ZenvizoTrustManager(true, true);
				trustManager.setCertificateAuthority(certificateAuthority);
				trustManager.setDebugWriter(new PrintWriter(System.out, true));

				sslcontext.init(keyManager, new TrustManager[] { trustManager }, new SecureRandom());

				socketFactory = sslcontext.getSocketFactory();
			}
			else if ("lazy".equals(socketFactoryType))
			{
				socketFactory = new zenvizo.util.LazySSLSocketFactory(certificateAuthority, true, recordCertificate);
			}
			else
			{
				socketFactory = SSLSocketFactory.getDefault();
			}

			// createSocket opens the connection, and the explicit handshake makes certificate or
			// protocol errors surface here. They fall to the catch below, which prints them.
			socket = (SSLSocket) socketFactory.createSocket(host, port);

			socket.startHandshake();
			System.out.println("Successfully connected");
			if (trustManager != null)
			{
				X509Certificate[] chain = trustManager.getServerChain();
				if (recordCertificate && trustManager != null)
				{
					if (!StringUtility.isEmpty(truststore))
					{
						// The truststore must already exist: it is loaded with the default
						// keystore type and the -tp passphrase, and later rewritten in full to the
						// same path with that passphrase.
						KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
						InputStream in = new FileInputStream(StringUtility.parseSystemProperty(truststore));
						ks.load(in, passphrase.toCharArray());
						in.close();
						BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

						System.out.println(chain.length + " certificates from serveur");

						for (int i = 0; i < chain.length; i++)
						{
							System.out.println("certificate " + (i + 1) + " : " + chain[i].getSubjectDN().toString());
							boolean ok = true;
							if (interactive)
							{
								System.out.print("save certificate " + (i + 1) + " ? (y/N) ");

								String line = reader.readLine().trim();

								// An answer of "y" or "o" in either case accepts; an empty or any
								// other answer skips this certificate.
								ok = "y".equalsIgnoreCase(line) || "o".equalsIgnoreCase(line);
							}

							if (ok)
							{
								try
								{
									// Default aliases follow chain position, so a
									// three-certificate chain gets ca-1, ca-2 and ca-3. Per
									// KeyStore.setCertificateEntry, reusing the alias of a
									// trusted-certificate entry replaces it, while an alias
									// holding a key entry throws; that is reported below without
									// stopping the loop.
									String alias = "ca-" + (i + 1);
									if (interactive)
									{
										System.out.print("Enter alias name for certificat "+(i + 1)+" [ "+alias+" ] : ");

										String line = reader.readLine().trim();
										if ( ! StringUtility.isEmpty(line))
										{
											alias = line;
										}
									}

									ks.setCertificateEntry(alias, chain[i]);
									System.out.println("certificate " + (i + 1) + " added with alias " + alias);
								}
								catch (Exception ex)
								{
									System.err.println("error adding certificate " + (i + 1));
									ex.printStackTrace();
								}
							}
						}

						File file = new File(StringUtility.parseSystemProperty(truststore));

						FileOutputStream out = new FileOutputStream(file);
						ks.store(out, passphrase.toCharArray());
						out.close();

						System.out.println("server certificates saves in " + file.getAbsolutePath());
					}
					else
					{
						for (int i = 0; i < chain.length; i++)
						{
							// Without -t, each certificate goes to a new temporary file named like
							// srv_cert1_<random>.pem, numbered in chain order.
							File file = File.createTempFile("srv_cert" + (i + 1) + "_", ".pem");
							CertificateUtility.savePEMCertificate(chain[i], file, true);
							System.err.println("server certificate " + (i + 1) + " saves in " + file.getAbsolutePath());
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the socket after success or any error; a failure while
			// closing is ignored.
			try
			{
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
	}
}
