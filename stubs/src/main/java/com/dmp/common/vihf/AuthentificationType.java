package com.dmp.common.vihf;

/**
 * Stand-in for the VIHF kit's AuthentificationType (com.dmp.common.vihf, not served by any public
 * registry): the kind of authentication of the user. The project only names the type.
 */
public enum AuthentificationType {
}
