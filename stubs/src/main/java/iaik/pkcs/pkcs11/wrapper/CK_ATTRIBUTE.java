/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve
 * (the org.xipki.iaik:sunpkcs11-wrapper in the build has the object layer but not these wrapper
 * classes). Only the members the health-card client calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/** One attribute of a PKCS#11 template: its type (CKA_*) and its value. */
public class CK_ATTRIBUTE {
    public long type;
    public Object pValue;
}
