package zenvizo.server.system.bpm.backer;


/**
 * A transition of a user activity (the activity, the session, the user, the transition code and its value).
 */
public class ActTransitionBacker extends ActivityBacker
{
	private static final long serialVersionUID = 1L;
}
