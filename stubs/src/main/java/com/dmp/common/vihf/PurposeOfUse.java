package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's PurposeOfUse (com.dmp.common.vihf, not served by any public
 * registry): the access mode of the request (see ModeAcces), as a coded value.
 */
public class PurposeOfUse extends CommonCode {
}
