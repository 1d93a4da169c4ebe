/*
 * Stand-in for the IAIK PKCS#11 wrapper class of this name, which Maven Central does not serve.
 * It hands the calls on to the JDK's own PKCS#11 wrapper (module jdk.crypto.cryptoki, run with
 * --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED), which loads the
 * module's native library.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Connects to a PKCS#11 module (a native library) by its path. */
public class PKCS11Connector {

    private PKCS11Connector() {
    }

    /**
     * Returns the functions of the module at this path; an absent file is an IOException. The
     * module is loaded and initialised by C_Initialize.
     */
    public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
        if (!new File(pkcs11ModulePath).exists()) {
            throw new IOException("PKCS#11 module not found: " + pkcs11ModulePath);
        }
        return new JdkModule(pkcs11ModulePath);
    }

    /** The IAIK calls mapped onto sun.security.pkcs11.wrapper.PKCS11. */
    static class JdkModule implements PKCS11 {
        private final String path;
        private sun.security.pkcs11.wrapper.PKCS11 p11;
        // The JDK wrapper has no C_CloseAllSessions: the sessions opened here are kept per slot.
        private final Map<Long, Set<Long>> sessions = new HashMap<Long, Set<Long>>();

        JdkModule(String path) {
            this.path = path;
        }

        private sun.security.pkcs11.wrapper.PKCS11 lib() throws PKCS11Exception {
            if (p11 == null) {
                throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            return p11;
        }

        private static sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] toJdk(CK_ATTRIBUTE[] template) {
            sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] res = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[template.length];
            for (int i = 0; i < template.length; i++) {
                res[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(template[i].type, template[i].pValue);
            }
            return res;
        }

        public void C_Initialize(Object initArgs, boolean useUtf8) throws PKCS11Exception {
            try {
                p11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(path, "C_GetFunctionList", null, false);
            } catch (IOException e) {
                throw new PKCS11Exception(PKCS11Constants.CKR_GENERAL_ERROR);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_Finalize(Object reserved) throws PKCS11Exception {
            try {
                lib().C_Finalize(reserved);
                p11 = null;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public Object C_GetInfo() throws PKCS11Exception {
            try {
                return lib().C_GetInfo();
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
            try {
                return lib().C_GetSlotList(tokenPresent);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
            try {
                sun.security.pkcs11.wrapper.CK_SLOT_INFO i = lib().C_GetSlotInfo(slotID);
                CK_SLOT_INFO res = new CK_SLOT_INFO();
                res.slotDescription = i.slotDescription;
                res.manufacturerID = i.manufacturerID;
                res.flags = i.flags;
                return res;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
            try {
                sun.security.pkcs11.wrapper.CK_TOKEN_INFO i = lib().C_GetTokenInfo(slotID);
                CK_TOKEN_INFO res = new CK_TOKEN_INFO();
                res.label = i.label;
                res.manufacturerID = i.manufacturerID;
                res.model = i.model;
                res.serialNumber = i.serialNumber;
                res.flags = i.flags;
                return res;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
            try {
                return lib().C_GetMechanismList(slotID);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
            try {
                sun.security.pkcs11.wrapper.CK_MECHANISM_INFO i = lib().C_GetMechanismInfo(slotID, type);
                CK_MECHANISM_INFO res = new CK_MECHANISM_INFO();
                res.ulMinKeySize = i.ulMinKeySize;
                res.ulMaxKeySize = i.ulMaxKeySize;
                res.flags = i.flags;
                return res;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public long C_OpenSession(long slotID, long flags, Object application, Object notify) throws PKCS11Exception {
            try {
                long session = lib().C_OpenSession(slotID, flags, application, null);
                synchronized (sessions) {
                    Set<Long> set = sessions.get(slotID);
                    if (set == null) {
                        sessions.put(slotID, set = new HashSet<Long>());
                    }
                    set.add(session);
                }
                return session;
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_CloseSession(long session) throws PKCS11Exception {
            try {
                synchronized (sessions) {
                    for (Set<Long> set : sessions.values()) {
                        set.remove(session);
                    }
                }
                lib().C_CloseSession(session);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
            Set<Long> set;
            synchronized (sessions) {
                set = sessions.remove(slotID);
            }
            if (set != null) {
                for (Long session : set) {
                    try {
                        lib().C_CloseSession(session);
                    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                        // already closed by the module
                    }
                }
            }
        }

        public void C_Login(long session, long userType, char[] pin, boolean useUtf8) throws PKCS11Exception {
            try {
                lib().C_Login(session, userType, pin);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_Logout(long session) throws PKCS11Exception {
            try {
                lib().C_Logout(session);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception {
            try {
                lib().C_FindObjectsInit(session, toJdk(template));
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
            try {
                return lib().C_FindObjects(session, maxCount);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_FindObjectsFinal(long session) throws PKCS11Exception {
            try {
                lib().C_FindObjectsFinal(session);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template, boolean useUtf8) throws PKCS11Exception {
            try {
                sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] jdk = toJdk(template);
                lib().C_GetAttributeValue(session, object, jdk);
                for (int i = 0; i < template.length; i++) {
                    template[i].pValue = jdk[i].pValue;
                }
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public void C_SignInit(long session, CK_MECHANISM mechanism, long key, boolean useUtf8) throws PKCS11Exception {
            try {
                sun.security.pkcs11.wrapper.CK_MECHANISM m = new sun.security.pkcs11.wrapper.CK_MECHANISM(mechanism.mechanism);
                m.pParameter = mechanism.pParameter;
                lib().C_SignInit(session, m, key);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }

        public byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
            try {
                return lib().C_Sign(session, data);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                throw new PKCS11Exception(e);
            }
        }
    }
}
