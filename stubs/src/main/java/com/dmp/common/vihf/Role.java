package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's Role (com.dmp.common.vihf, not served by any public registry): a
 * role of the user in the VIHF token (profession, or speciality), as a coded value.
 */
public class Role extends CommonCode {
}
