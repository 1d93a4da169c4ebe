package zenvizo.connector;

import javax.resource.cci.Connection;

/**
 * A connection of a terminal (3270/5250) adapter, as the ports that CodeGenerator writes use it:
 * the adapter deployed in the server hands it in.
 */
public interface TerminalConnection extends Connection
{
	/**
	 * Whether the screen now read ends the current phase (the end-of-phase screen qualifier was recognized).
	 */
	boolean isEndOfPhaseReached();
}
