/*
 * Wraps another X509KeyManager and forwards every call to it with the same arguments and result.
 * Each call prints its arguments to System.err, and the alias choices and private key lookup also
 * print their result. This lets key selection be traced from outside.
 */
package zenvizo.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class CpsKeyManager implements X509KeyManager
{
    X509KeyManager x509KeyManager;

    /**
     * The wrapped manager must not be null, since every method calls it without a check.
     */
    public CpsKeyManager (X509KeyManager km)
    {
        x509KeyManager = km;
    }

    @Override
    public String chooseClientAlias (String[] keyType, Principal[] issuers, Socket socket)
    {
        // Concatenating an array prints only its type and hash code, so each element is printed
        // separately below.
        System.err.println("==> chooseClientAlias: keyType="+keyType);
        if (keyType != null) {
            for (int i=0; i < keyType.length; i++) {
                System.err.println("  ==> chooseClientAlias: keyType["+i+"]="+keyType[i]);
            }
        }
        String s = x509KeyManager.chooseClientAlias(keyType, issuers, socket);
        System.err.println("<== chooseClientAlias returns ["+s+"]");
        return s;
    }

    @Override
    public String chooseServerAlias (String keyType, Principal[] issuers, Socket socket)
    {
        System.err.println("==> chooseServerAlias: keyType="+keyType);
        String s = x509KeyManager.chooseServerAlias(keyType, issuers, socket);
        System.err.println("<== chooseServerAlias returns ["+s+"]");
        return s;
    }

    @Override
    public X509Certificate[] getCertificateChain (String alias)
    {
        System.err.println("==> getCertificateChain: alias=["+alias+"]");
        return x509KeyManager.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases (String keyType, Principal[] issuers)
    {
        System.err.println("==> getClientAliases: keyType="+keyType);
        return x509KeyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey (String alias)
    {
        System.err.println("==> getPrivateKey: alias="+alias);
        PrivateKey pk = x509KeyManager.getPrivateKey(alias);
        // log only the algorithm, never the key material
        System.err.println("<== getPrivateKey returns "+(pk == null ? null : pk.getAlgorithm()+" key"));
        return pk;
    }

    @Override
    public String[] getServerAliases (String keyType, Principal[] issuers)
    {
        System.err.println("==> getServerAliases: keyType="+keyType);
        return x509KeyManager.getServerAliases(keyType, issuers);
    }
}
