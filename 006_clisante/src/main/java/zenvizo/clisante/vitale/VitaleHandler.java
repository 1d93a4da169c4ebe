package zenvizo.clisante.vitale;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import zenvizo.clisante.Container;
import zenvizo.clisante.ExecVitaleHandler;

/**
 * The /vitale context read through the card reader's own library (API_LEC, {@link CLibraryAPILEC})
 * instead of the external reader program: the library hands back the card's data as the same XML
 * that the program prints, so the actions, the XML to JSON conversion and the errors are those of
 * {@link ExecVitaleHandler}. The readers are initialised when the handler is built; when the
 * library is missing the construction fails and the server falls back to ExecVitaleHandler.
 */
public class VitaleHandler extends ExecVitaleHandler {

    /** Room for the readers' contexts and for the data of one card. */
    private static final int CONTEXT_SIZE = 4096;
    private static final int DATA_SIZE = 65536;

    private final CLibraryAPILEC lib;
    private final Memory contextes = new Memory(CONTEXT_SIZE);

    public VitaleHandler(Container container) throws Exception {
        super(container);
        lib = CLibraryAPILEC.INSTANCE;
        IntByReference erreur = new IntByReference();
        check(lib.Lec_InitLecteurs(contextes, null, null, erreur), erreur);
    }

    private static void check(NativeLong ret, IntByReference erreur) throws Exception {
        int code = ret.intValue() != ErreurAPiLec.API_NON_ERR ? ret.intValue() : erreur.getValue();
        if (code != ErreurAPiLec.API_NON_ERR) {
            throw new Exception(code + " : " + ErreurAPiLec.getApiLecErrorMessage(code));
        }
    }

    /**
     * Reads the card in the reader named by carte (the first one when empty) in a session of its
     * own, and returns the card's data.
     */
    @Override
    public synchronized String getVitaleUsingJbVitale(String carte) throws Exception {
        IntByReference erreur = new IntByReference();
        IntByReference idSession = new IntByReference();
        Memory nomCarte = new Memory(ConstApiLec.APILECTURE_NB_OCT_MAX_LECTEUR + 1);
        nomCarte.setString(0, carte == null ? "" : carte);
        check(lib.Lec_OuvertureSessionVitale(contextes, nomCarte, idSession, erreur), erreur);
        try {
            Memory data = new Memory(DATA_SIZE);
            IntByReference nbOctets = new IntByReference(DATA_SIZE);
            check(lib.Lec_LectureVitale(idSession.getValue(), 0, data, nbOctets, erreur), erreur);
            return new String(data.getByteArray(0, nbOctets.getValue()), "ISO-8859-1");
        } finally {
            lib.Lec_FermetureSessionVitale(idSession.getValue(), new IntByReference());
        }
    }
}
