package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's IdStructureType (com.dmp.common.vihf, not served by any public
 * registry): the kind of national identifier of the user's structure.
 */
public enum IdStructureType {
	ADELI, FINESS, SIREN, SIRET, CABINET_RPPS
}
