package zenvizo.acp.client;

/**
 * The values shared by the ALPAGE dialog classes: the states of a service (getState).
 */
public abstract class AplkDef {

	/** Service state: the client may send a message */
	public static final int STATE_SEND = 1;
	/** Service state: a confirmation is awaited from the client */
	public static final int STATE_CONFIRM = 2;
	/** Service state: the client is to receive a message */
	public static final int STATE_RECEIVE = 4;
	/** Service state: the service is ended */
	public static final int STATE_ENDED = 8;

}
