/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve
 * (the org.xipki.iaik:sunpkcs11-wrapper in the build has the object layer but not these wrapper
 * classes). Only the members the health-card client calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/** The PKCS#11 functions of a module, as the health-card client calls them. */
public interface PKCS11 {

    void C_Initialize(Object initArgs, boolean useUtf8) throws PKCS11Exception;

    void C_Finalize(Object reserved) throws PKCS11Exception;

    Object C_GetInfo() throws PKCS11Exception;

    long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

    CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception;

    CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception;

    long[] C_GetMechanismList(long slotID) throws PKCS11Exception;

    CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception;

    long C_OpenSession(long slotID, long flags, Object application, Object notify) throws PKCS11Exception;

    void C_CloseSession(long session) throws PKCS11Exception;

    void C_CloseAllSessions(long slotID) throws PKCS11Exception;

    void C_Login(long session, long userType, char[] pin, boolean useUtf8) throws PKCS11Exception;

    void C_Logout(long session) throws PKCS11Exception;

    void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception;

    long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception;

    void C_FindObjectsFinal(long session) throws PKCS11Exception;

    void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception;

    void C_SignInit(long session, CK_MECHANISM mechanism, long key, boolean useUtf8) throws PKCS11Exception;

    byte[] C_Sign(long session, byte[] data) throws PKCS11Exception;
}
