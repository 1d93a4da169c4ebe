package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's ModeAcces (com.dmp.common.vihf, not served by any public
 * registry): the access modes of the VIHF PurposeOfUse code.
 */
public enum ModeAcces {
	normal
}
