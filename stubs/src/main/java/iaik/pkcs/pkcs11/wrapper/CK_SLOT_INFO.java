/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve
 * (the org.xipki.iaik:sunpkcs11-wrapper in the build has the object layer but not these wrapper
 * classes). Only the members the health-card client calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/** What the module says of a slot (a card reader). */
public class CK_SLOT_INFO {
    public char[] slotDescription;
    public char[] manufacturerID;
    public long flags;
}
