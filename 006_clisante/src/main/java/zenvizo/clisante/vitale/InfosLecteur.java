/*
 * Mirrors one native reader record for JNA: getFieldOrder lays out a 256-byte name, three bytes
 * and three shorts in that order, and the Pointer constructor fills them from existing native
 * memory.
 */
package zenvizo.clisante.vitale;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class InfosLecteur extends Structure
{
	public 	byte[]	nom_ressource  = new byte[256];
	public	byte	mode_acces;
	public	byte	indiceRM;
	public	byte	isInit;
	public 	short	num_lect;
	public	short	num_coupleur;
	public 	short	type_carte;

	public InfosLecteur() {
        super();
    }

    public InfosLecteur(Pointer pointer) {
        useMemory(pointer, 0);
        // Without read() the Java fields would keep their defaults, even though the structure now
        // sits on the native memory.
        read();
    }

    protected List<String> getFieldOrder() {
        return Arrays.asList("nom_ressource", "mode_acces", "indiceRM", "isInit",
                "num_lect", "num_coupleur", "type_carte");
    }
}
