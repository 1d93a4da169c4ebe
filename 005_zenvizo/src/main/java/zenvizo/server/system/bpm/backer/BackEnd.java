package zenvizo.server.system.bpm.backer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The BPM back end on the process database: the user work of the sessions (ZENVIZO_BPM_WORK), its
 * delegations (ZENVIZO_BPM_DELEGATE) and history (ZENVIZO_BPM_HISTORY), as WorkStorage keeps them.
 */
public class BackEnd
{
	static final String[] SESSION_TABLES = { "ZENVIZO_BPM_WORK", "ZENVIZO_BPM_DELEGATE", "ZENVIZO_BPM_HISTORY" };

	final Connection connection;

	public BackEnd(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * Removes the user work, delegations and history of the session sessid.
	 */
	public void deleteSession(String sessid) throws SQLException
	{
		for (String table : SESSION_TABLES)
		{
			PreparedStatement ps = connection.prepareStatement("delete from " + table + " where SESSID=?");
			try
			{
				ps.setString(1, sessid);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		if (!connection.getAutoCommit()) connection.commit();
	}
}
