/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve
 * (the org.xipki.iaik:sunpkcs11-wrapper in the build has the object layer but not these wrapper
 * classes). Only the members the health-card client calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/** What a token says of a mechanism: its key sizes and flags (CKF_*). */
public class CK_MECHANISM_INFO {
    public long ulMinKeySize;
    public long ulMaxKeySize;
    public long flags;
}
