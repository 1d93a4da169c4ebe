/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve
 * (the org.xipki.iaik:sunpkcs11-wrapper in the build has the object layer but not these wrapper
 * classes). Only the members the health-card client calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/** What the module says of the token (the card) in a slot. */
public class CK_TOKEN_INFO {
    public char[] label;
    public char[] manufacturerID;
    public char[] model;
    public char[] serialNumber;
    public long flags;
}
