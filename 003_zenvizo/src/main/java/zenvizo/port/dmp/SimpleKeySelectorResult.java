/*
 * Minimal KeySelectorResult that hands back the one key given to its constructor.
 */
package zenvizo.port.dmp;

import java.security.Key;

import javax.xml.crypto.KeySelectorResult;

/**
 * KeySelectorResult implementation
 */
class SimpleKeySelectorResult implements KeySelectorResult {
	Key key;
	SimpleKeySelectorResult(Key k) { key=k; }
    @Override
    public Key getKey() {  return key;  }
	}
