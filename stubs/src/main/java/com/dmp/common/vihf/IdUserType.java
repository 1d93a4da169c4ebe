package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's IdUserType (com.dmp.common.vihf, not served by any public
 * registry): the kind of national identifier of the user, told by its prefix.
 */
public enum IdUserType {
	ADELI, ADELI_CABINET, DRASS, FINESS, SIREN, SIRET, CABINET_RPPS, RPPS, ETUDIANT
}
