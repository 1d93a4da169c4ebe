/*
 * Declares the native entry points that JNA binds from one platform-specific library, loaded once
 * into INSTANCE when the interface is first initialized. Each call returns a NativeLong status.
 * Outputs come back through IntByReference holders, such as the error code in erreur, and through
 * Pointer buffers the caller allocates, such as the native copy ByteArray.GetPointer makes.
 */
package zenvizo.clisante.vitale;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface CLibraryAPILEC extends Library {

	/**
	 * The name is picked by platform in this order: 64-bit Windows, 32-bit Windows, Linux, Mac,
	 * then "c" for any other; on 32-bit Windows "api_lec" is mapped to api_lec.dll. If loading
	 * throws, the interface fails to initialize and every later use of it fails too.
	 */
	CLibraryAPILEC INSTANCE = Native.loadLibrary(Platform.isWindows() && Platform.is64Bit()  ? "api_lec64.dll" : Platform.isWindows() && !Platform.is64Bit() ? "api_lec" : Platform.isLinux() ? "" : Platform.isMac() ? "api_lec": "c", CLibraryAPILEC.class);
    
	
	/**
	 * Integer parameters are passed by value as C ints, while each IntByReference points to an int
	 * the native side may write, read back with getValue() after the call returns.
	 */
	public  NativeLong Hn_Init (Pointer tab_log, IntByReference nb_log, IntByReference erreur);
	
	public  NativeLong Hn_Finir (IntByReference tab_log);
	
	public  NativeLong Hn_LectureVitale (Integer num_lect, Pointer tab_ldv, IntByReference nb_ldv_max,
			IntByReference nb_ldv, IntByReference erreur);
	
	public  NativeLong Hn_LectureVitaleDonneesIdentification (Integer num_lect, Pointer tab_ldv, IntByReference nb_ldv_max,
			IntByReference nb_ldv, IntByReference erreur);
	
	public  NativeLong Hn_IntroductionMstCPS (Integer num_lect, Pointer mst_in, Pointer mht, Pointer mst_out, IntByReference nb_octets, IntByReference erreur);

	public  NativeLong Hn_RetraitMhtCPS (Integer num_lect, IntByReference erreur);
	
	public  NativeLong Hn_ControleCPS (Pointer blobChallenge, Pointer blobResp, Pointer BlobCarte, Pointer buffer_out, Pointer NumNat, IntByReference erreur);

	public  NativeLong Hn_TestPresence(Integer iSlot, Pointer name, IntByReference erreur);
	
	public  NativeLong Lec_InitLecteurs( Pointer contextes, Pointer tabLog, Pointer popup, IntByReference erreur);
	
	public  NativeLong Lec_OuvertureSessionVitale(Pointer contextes, Pointer carte, IntByReference idSession, IntByReference erreur) ;

	public  NativeLong Lec_FermetureSessionVitale(Integer idSession, IntByReference erreur);
	
	public  NativeLong Lec_IntroductionMstVitale(Integer idSession, Integer longueur, IntByReference nb_octets, IntByReference erreur);

	public  NativeLong Lec_RetraitMhtVitale(Integer idSession, Integer iModeCarteVitale, IntByReference erreur);
	
	public  NativeLong Lec_LectureVitale(Integer idSession, Integer iTypeConsentement, Pointer blobLectureVitale, IntByReference nbLectureVitale, IntByReference erreur);

	public  NativeLong Lec_LectureVitaleDonneesIdentification(Integer idSession, Pointer blobLectureVitale, IntByReference nbLectureVitale, IntByReference erreur);

	public  NativeLong Lec_OuvertureSessionCPS(Pointer contexte, Pointer carte, IntByReference idSession, IntByReference erreur) ;

	public  NativeLong Lec_FermetureSessionCPS(Integer idSession, IntByReference erreur);
	
	public  NativeLong Lec_IntroductionMstCPS(Integer idSession, Integer iNbJours, Pointer carte, Pointer pinCode, IntByReference nb_octets, IntByReference erreur);

	public  NativeLong Lec_RetraitMhtCPS(Integer idSession, Integer iModeCPS, IntByReference erreur);
	
	/**
	 * Unlike its neighbours, this call takes no erreur holder; nbOctets is its only int output.
	 */
	public  NativeLong Lec_ControleCPS(Integer idSession, Pointer blobChallenge, Pointer residuKey, Pointer viCPSCertificat, Pointer vilecCPS_hash, Pointer viCertBlob, Pointer buffer, IntByReference nbOctets);

	public  NativeLong Lec_Dictionnaire (Pointer tabLog, Integer id, Pointer nom_champ, Pointer chemin, Pointer buffer, IntByReference nbOctets, IntByReference erreur);
	
	public  NativeLong Lec_InformationsAPI(Pointer infos, IntByReference nbOctets, Pointer tabLog, IntByReference erreur);
	
	/**
	 * JNA passes a Structure[] as one contiguous block, so infosLecteurs is expected to come from
	 * toArray on an InfosLecteur; JNA reads the elements back into their Java fields after the
	 * call.
	 */
	public  NativeLong Lec_ListeLecteurs(Pointer tabLecteurs, Structure[] infosLecteurs, IntByReference nbMaxLecteurs, IntByReference tabLogs);
}
