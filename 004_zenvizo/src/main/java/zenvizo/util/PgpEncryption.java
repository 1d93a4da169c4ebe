/*
 * Encrypts and decrypts byte arrays in the OpenPGP format with the Bouncy Castle provider,
 * registered under the name BC at the start of each operation. encrypt puts the data in a literal
 * packet inside a compressed packet, encrypts that for one public key and can ASCII-armor the
 * result. decrypt undoes the same nesting after finding the secret key whose ID matches a
 * recipient of the message. readPublicKey supplies the key that encrypt uses, and
 * generateRSAKeyPair writes a new key pair to two files. main is a command-line front end that
 * chains these by command.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;

public class PgpEncryption
{
    /**
     * Search a secret key ring collection for a secret key corresponding to keyID if it
     * exists.
     *
     * @param pgpSec a secret key ring collection.
     * @param keyID keyID we want.
     * @param pass passphrase to decrypt secret key with.
     * @return the private key.
     * @throws PGPException
     * @throws NoSuchProviderException
     */
    private static PGPPrivateKey findSecretKey
            (
                    PGPSecretKeyRingCollection pgpSec,
                    long keyID,
                    char[] pass
            )
            throws PGPException, NoSuchProviderException
            {
                // Returns null when the collection has no key with this ID, which lets decrypt
                // move on to the next recipient; a key that is found is unlocked with pass through
                // the BC provider.
                PGPSecretKey pgpSecKey = pgpSec.getSecretKey( keyID );

                if ( pgpSecKey == null )
                {
                    return null;
                }

                return pgpSecKey.extractPrivateKey( pass, "BC" );
            }

    public static byte[] decrypt
            (
                    byte[] encrypted,
                    InputStream keyIn,
                    char[] password
            )
            throws IOException, PGPException, NoSuchProviderException
            {
                try
                {
                    // Adding a provider already registered under the same name leaves the list
                    // unchanged, so repeated calls do no harm; any failure to load or create the
                    // class is reported as NoSuchProviderException.
                    Security.addProvider( (Provider) Class.forName( "org.bouncycastle.jce.provider.BouncyCastleProvider" ).newInstance() );
                }
                catch (Throwable t)
                {
                    throw new NoSuchProviderException("org.bouncycastle.jce.provider.BouncyCastleProvider");
                }

                // The decoder stream wrapped around this accepts both armored and binary input, so
                // either form produced by encrypt can be passed in.
                InputStream in = new ByteArrayInputStream( encrypted );

                in = PGPUtil.getDecoderStream( in );

                PGPObjectFactory pgpF = new PGPObjectFactory( in );
                PGPEncryptedDataList enc = null;
                // If the first object is not the encrypted data list, the second object is taken
                // as that list, and any other packet type there fails the cast.
                Object o = pgpF.nextObject();

            //
            // the first object might be a PGP marker packet.
            //
                if ( o instanceof PGPEncryptedDataList )
                {
                    enc = (PGPEncryptedDataList) o;
                }
                else
                {
                    enc = (PGPEncryptedDataList) pgpF.nextObject();
                }

            //
            // find the secret key
            //
                Iterator it = enc.getEncryptedDataObjects();
                PGPPrivateKey sKey = null;
                PGPPublicKeyEncryptedData pbe = null;
                // The secret key rings are read from keyIn, which may also be armored; the stream
                // is left open for the caller to close.
                PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));

                // Recipients are tried in message order, and the loop stops at the first one whose
                // key ID is in the ring, leaving pbe on that entry for the data stream below.
                while ( sKey == null && it.hasNext() )
                {
                    pbe = (PGPPublicKeyEncryptedData) it.next();

                    sKey = findSecretKey( pgpSec, pbe.getKeyID(), password );
                }

                if ( sKey == null )
                {
                    throw new IllegalArgumentException("secret key for message not found.");
                }

                InputStream clear = pbe.getDataStream( sKey, "BC" );
                PGPObjectFactory pgpFact = new PGPObjectFactory( clear );
                // The decrypted payload must be a compressed packet wrapping a literal packet, the
                // layout encrypt always produces, even when its compression is UNCOMPRESSED.
                PGPCompressedData cData = (PGPCompressedData) pgpFact.nextObject();

                pgpFact = new PGPObjectFactory( cData.getDataStream() );

                PGPLiteralData ld = (PGPLiteralData) pgpFact.nextObject();
                InputStream unc = ld.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                int ch;
                // The whole literal content is read before the integrity check, because verify
                // compares against the data consumed from the stream.
                while ((ch = unc.read()) >= 0)
                {
                    out.write(ch);
                }

                // Messages without integrity protection skip the check and are returned as read.
                if ( pbe.isIntegrityProtected() && !pbe.verify() )
                {
                    throw new PGPException( "message failed integrity check" );
                }

                byte[] returnBytes = out.toByteArray();

                out.close();

                return returnBytes;
            }

    public static byte[] encrypt
            (
                    byte[] clearData,
                    PGPPublicKey encKey,
                    String fileName,
                    boolean withIntegrityCheck,
                    String compression, // null, zip, zlib or bzip2
                    boolean armor
            )
            throws IOException, PGPException, NoSuchProviderException
            {
                try
                {
                    Security.addProvider( (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance() );
                }
                catch( Throwable t )
                {
                    throw new NoSuchProviderException("org.bouncycastle.jce.provider.BouncyCastleProvider");
                }

                // A null name is replaced by a fixed one; the name is only recorded in the literal
                // packet and is not used as a path here.
                if ( fileName == null )
                {
                    fileName = "_CONSOLE";
                }

                ByteArrayOutputStream encOut = new ByteArrayOutputStream();
                OutputStream out = encOut;

                // With armor, everything written to out is encoded as ASCII text into encOut, and
                // closing out at the end writes the armor footer.
                if ( armor )
                {
                    out = new ArmoredOutputStream( out );
                }
                //
                // Initialize literal data generator
                //

                ByteArrayOutputStream bOut = new ByteArrayOutputStream();

                int compressType = PGPCompressedData.UNCOMPRESSED;

                // Matching ignores case, and anything other than zip, zlib or bzip2, null
                // included, leaves the data uncompressed; for example ZIP selects ZIP, while gzip
                // falls back to UNCOMPRESSED.
                if ( "zip".equalsIgnoreCase( compression ) )
                {
                    compressType = PGPCompressedData.ZIP;
                }
                else if ("zlib".equalsIgnoreCase( compression ) )
                {
                    compressType = PGPCompressedData.ZLIB;
                }
                else if ("bzip2".equalsIgnoreCase( compression ) )
                {
                    compressType = PGPCompressedData.BZIP2;
                }

                // The compressed packet is built completely in bOut first, so its final length is
                // known when the encrypted packet is opened below.
                PGPCompressedDataGenerator comData = new PGPCompressedDataGenerator( compressType );

                OutputStream cos = comData.open( bOut ); // open it on the intermediate buffer

                PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();

                // the literal data is written through the compressed stream
                OutputStream pOut = lData.open( cos, // the compressed output stream
                                            PGPLiteralData.BINARY,
                                            fileName,  // "filename" to store
                                            clearData.length,  // length of clear data
                                            new Date() // current time
                );

                pOut.write( clearData );

                // The literal packet must be closed before the compressed one, so that its data is
                // flushed through cos before the compressed stream ends.
                lData.close();

                //
                // close the compressed object.
                //
                comData.close();

                //
                // Initialize encrypted data generator
                //
                PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator( PGPEncryptedData.CAST5, withIntegrityCheck, new SecureRandom(), "BC" );

                // The session key is wrapped for this single recipient; the data is encrypted with
                // CAST5 using a fresh SecureRandom, with an integrity packet added when
                // withIntegrityCheck is true.
                cPk.addMethod( encKey );

                byte[] bytes = bOut.toByteArray();

                // Opening with a known length writes the encrypted packet with a fixed length
                // header instead of partial lengths.
                OutputStream cOut = cPk.open( out, bytes.length );

                cOut.write( bytes ); // obtain the actual bytes from the compressed stream

                cOut.close();

                // Closing cOut ends the encrypted packet, and closing out afterwards completes the
                // armor when there is one; only after both are the bytes in encOut complete.
                out.close();

                return encOut.toByteArray();
            }

    /**
     * Returns the first encryption key found in the given public key ring collection.
     *
     * @param in the stream holding the public key ring collection.
     * @return the encryption key.
     */
    public static PGPPublicKey readPublicKey
            (
                    InputStream in
            )
            throws IOException, PGPException
            {
                in = PGPUtil.getDecoderStream( in );

                // The decoder stream lets armored and binary key rings both be read; rings and
                // their keys are scanned in collection order, so a master key able to encrypt is
                // returned before any of its subkeys.
                PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection( in );

                Iterator rIt = pgpPub.getKeyRings();

                while ( rIt.hasNext() )
                {
                    PGPPublicKeyRing kRing = (PGPPublicKeyRing) rIt.next();
                    Iterator kIt = kRing.getPublicKeys();
                    while ( kIt.hasNext() )
                    {
                        PGPPublicKey k = (PGPPublicKey) kIt.next();

                        if ( k.isEncryptionKey() )
                        {
                            return k;
                        }
                    }
                }
                throw new IllegalArgumentException("Can't find encryption key in key ring.");
            }

    /**
     * Generates an RSA key pair and writes the secret key and the public key
     * into the given files, optionally ASCII armored.
     */
    public static void generateRSAKeyPair
            (
                    String identity,
                    String passPhrase,
                    File secretFile,
                    File publicFile,
                    boolean armor
            )
            throws Exception
            {
                //
                // install the provider
                //
                Security.addProvider( (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance() );

                // A null passphrase becomes empty, so the secret key is still written, protected
                // only by an empty passphrase. A failure to load the provider above is not wrapped
                // here and propagates as is.
                if( passPhrase == null )
                {
                    passPhrase = "";
                }
                //
                // create an RSA key pair generator.
                //
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");

                kpg.initialize(2048);

                KeyPair kp = kpg.generateKeyPair();

                PublicKey publicKey = kp.getPublic();
                PrivateKey privateKey = kp.getPrivate();

                // The key pair becomes one PGP secret key: a default certification signature binds
                // identity as the user ID, and the private part is encrypted with CAST5 under the
                // passphrase.
                PGPSecretKey secretKey = new PGPSecretKey(
                                                            PGPSignature.DEFAULT_CERTIFICATION,
                                                            PGPPublicKey.RSA_GENERAL,
                                                            publicKey,
                                                            privateKey,
                                                            new Date(),
                                                            identity,
                                                            PGPEncryptedData.CAST5,
                                                            passPhrase.toCharArray(),
                                                            null,
                                                            null,
                                                            new SecureRandom(),
                                                            "BC"
                                                        );

                // Both files are opened before anything is written; with armor each one gets its
                // own armored wrapper, whose close writes the footer.
                OutputStream out = new FileOutputStream( secretFile );

                if ( armor )
                {
                    out = new ArmoredOutputStream( out );
                }

                OutputStream outPk = new FileOutputStream( publicFile );

                if ( armor )
                {
                    outPk = new ArmoredOutputStream( outPk );
                }
            //
            // generate secret keys
            //
                secretKey.encode( out );
                out.close();

            //
            // extract public key
            //
                PGPPublicKey key = secretKey.getPublicKey();
                // The public key is taken from the secret key, so it carries the same user ID and
                // certification.
                key.encode( outPk );
                outPk.close();
            }

    /**
     * This program demonstrates the use of the Java PGP interface.
     *
     * @param args command line arguments.
     */
    public static void main
            (
                    String[] args
            )
            throws Exception
            {
                // With no arguments only the usage text is printed.
                if ( args.length == 0 )
                {
                    usage();

                    return;
                }
                
                String filename = null;
                String pubkeyfile = null;
                String seckeyfile = null;
                String outputfile = null;
                String passphrase = null;

                String cmd = "both";
                String compression = null;
                String identity = null;

                boolean crypt = false;
                boolean decrypt = false;
                boolean verbose = false;
                boolean armor = false;

                // Options that take a value are consumed only when another argument follows, so a
                // trailing -f on its own is ignored. Unknown arguments are skipped, and a repeated
                // option keeps its last value, as does the last of -zip, -zlib and -bzip2.
                for( int i = 0; i < args.length; i ++ )
                {
                    if( "-c".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        cmd = args[i];
                    }
                    else if( "-f".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        filename = args[i];
                    }
                    else if( "-pk".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        pubkeyfile = args[i];
                    }
                    else if( "-sk".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        seckeyfile = args[i];
                    }
                    else if( "-o".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        outputfile = args[i];
                    }
                    else if( "-i".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        identity = args[i];
                    }
                    else if( "-p".equals( args[i] ) && i < args.length - 1 )
                    {
                        i ++;
                        passphrase = args[i];
                    }
                    else if( "-v".equals( args[i] ) )
                    {
                        verbose = true;
                    }
                    else if( "-a".equals( args[i] ) )
                    {
                        armor = true;
                    }
                    else if( "-zip".equals( args[i] ) )
                    {
                        compression = "zip";
                    }
                    else if( "-zlib".equals( args[i] ) )
                    {
                        compression = "zlib";
                    }
                    else if( "-bzip2".equals( args[i] ) )
                    {
                        compression = "bzip2";
                    }
                    else if( "-?".equals( args[i] ) )
                    {
                        usage();

                        return;
                    }
                }

                // Commands match regardless of case; an unknown command leaves crypt and decrypt
                // false, so the input file is read below and nothing else happens.
                if ( "crypt".equalsIgnoreCase ( cmd ) )
                {
                    crypt = true;
                }
                else if ( "decrypt".equalsIgnoreCase ( cmd ) )
                {
                    decrypt = true;
                }
                else if ( "both".equalsIgnoreCase ( cmd ) )
                {
                    crypt = true;
                    decrypt = true;
                }
                else if ( "generate".equalsIgnoreCase( cmd ) )
                {
                    // generate uses the -pk and -sk values as the files to write and returns right
                    // after, without reading -f.
                    File publicFile = new File( pubkeyfile );
                    File secretFile = new File( seckeyfile );

                    generateRSAKeyPair( identity, passphrase, secretFile, publicFile, armor );

                    System.out.println( "files generated" );
                    
                    return;
                }

                if ( crypt && pubkeyfile == null )
                {
                    System.err.println( "you need a public key file (-pk option) in order to crypt PGP" );

                    return;
                }

                if ( decrypt )
                {
                    if ( seckeyfile == null )
                    {
                        System.err.println( "you need a secret key file (-sk option) in order to uncrypt PGP" );

                        return;
                    }

                    if ( passphrase == null )
                    {
                        System.err.println( "you need a passphrase (-p option) in order to uncrypt PGP" );

                        return;

                    }
                }

                // The input file is read for every command except generate.
                byte[] original = FileContent.getContent( filename );

                if ( verbose )
                {
                    System.err.println( original.length + " bytes read from " + filename );
                }
                
                if ( crypt )
                {
                    String suffix = ".gpg";

                    if ( armor )
                    {
                        suffix = ".asc";
                    }

                    // The default output name appends the suffix to the input name, so data.txt
                    // becomes data.txt.gpg, or data.txt.asc with -a.
                    if ( outputfile == null )
                    {
                        outputfile = filename + suffix;
                    }

                    FileInputStream pubKey = new FileInputStream( pubkeyfile );
                    // No literal file name is passed, so encrypt records its fixed default, and
                    // integrity protection is always on.
                    byte[] encrypted = encrypt( original, readPublicKey( pubKey ), null, true, compression, armor );

                    FileOutputStream dfis = new FileOutputStream( outputfile );

                    dfis.write( encrypted );

                    dfis.close();

                    System.err.println( "file crypted in " + outputfile );

                    if ( verbose )
                    {
                        System.out.println("\nencrypted data = '" + StringUtility.humanReadable( new String( encrypted ) ) + "'" );
                    }
                }

                if ( decrypt )
                {
                    // In both mode the file just written by the crypt step is read back, making
                    // the run a round trip; in decrypt mode the -f file is taken as the encrypted
                    // input.
                    String encryptedfile = filename;

                    if ( crypt )
                    {
                        encryptedfile = outputfile;
                    }

                    byte[] encFromFile = FileContent.getContent( encryptedfile );

                    FileInputStream secKey = new FileInputStream( seckeyfile );

                    byte[] decrypted = decrypt( encFromFile, secKey, passphrase.toCharArray() );

                    // Decrypted text is printed when verbose is set or there is no output path. In
                    // both mode the crypt step has already set outputfile, so the decrypted bytes
                    // are written to the same path the encrypted bytes were just read from.
                    if ( verbose || outputfile == null )
                    {
                        System.out.println("\ndecrypted data = '" + StringUtility.humanReadable( new String( decrypted ) ) + "'");
                    }

                    if ( outputfile != null )
                    {
                        FileOutputStream dfis = new FileOutputStream( outputfile );

                        dfis.write( decrypted );

                        dfis.close();
                    }
                }
            }

    /**
     * Prints the option summary to standard error.
     */
    private static void usage
            ()
            {
                System.err.println("usage: PgpEncryption <-c crypt | decrypt | both (default) | generate> <-f file>");
                System.err.println("       [-pk public_key_file][-sk secret_key_file][-p passphrase]");
                System.err.println("       [-o output_file][-a (armor)][-i identity][-zip | -zlib | -bzip2]");
            }
}
