package zenvizo.server.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A log destination writing each record into two tables of a JDBC resource: the head table
 * (properties "jndiName" and "table") with one row per event,
 * {@code TIME, SEQUENCE, EVENT_NAME, EVENT_LEVEL, EVENT_MODULE, OBJECT_ID, NAME, METHOD, THREAD,
 * SESS_ID, SESS_HEAD, ERROR}, and {@code <table>_EVENT} with one row per field,
 * {@code TIME, SEQUENCE, EVTSEQ, HEAD, KEY, VALUE}. The tables are read back by the log search
 * tools through {@link #fillLogEvent(ResultSet, LogEvent)}.
 */
public class JdbcLog extends AbstractLog
{
	static final String[] headFields = { "object-id", "name", "method", "thread", "sess-id", "sess-head", "error" };

	volatile boolean stopped = true;
	DataSource dataSource;
	String table;

	public void start()
	{
		try
		{
			table = properties.getProperty("table", "ZENVIZO_LOG");
			dataSource = (DataSource) new InitialContext().lookup(properties.getProperty("jndiName", "jdbc/log"));
			stopped = false;
		}
		catch (Exception x)
		{
			System.err.println("JdbcLog " + name + " not started: " + x);
		}
	}

	public void stop()
	{
		stopped = true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	public void logMessage(LogMessageEvent lme)
	{
		Map fields = lme.getFields();
		long time = lme.getTime();
		long sequence = Long.parseLong(String.valueOf(fields.get("sequence")));
		try (Connection conn = dataSource.getConnection())
		{
			PreparedStatement ps = conn.prepareStatement("insert into " + table
					+ " (TIME,SEQUENCE,EVENT_NAME,EVENT_LEVEL,EVENT_MODULE,OBJECT_ID,NAME,METHOD,THREAD,SESS_ID,SESS_HEAD,ERROR)"
					+ " values (?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setLong(1, time);
			ps.setLong(2, sequence);
			ps.setString(3, lme.getCode());
			ps.setString(4, lme.getLevel());
			ps.setString(5, lme.getModule());
			for (int i = 0; i < headFields.length; i++)
			{
				Object v = fields.get(headFields[i]);
				ps.setString(6 + i, v == null ? null : v.toString());
			}
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("insert into " + table + "_EVENT (TIME,SEQUENCE,EVTSEQ,HEAD,KEY,VALUE) values (?,?,?,?,?,?)");
			int evtseq = 0;
			for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				Object[] values = e.getValue() instanceof Object[] ? (Object[]) e.getValue() : new Object[] { e.getValue() };
				for (Object v : values)
				{
					ps.setLong(1, time);
					ps.setLong(2, sequence);
					ps.setInt(3, evtseq++);
					ps.setString(4, lme.getCode());
					ps.setString(5, String.valueOf(e.getKey()));
					ps.setString(6, v == null ? null : v.toString());
					ps.executeUpdate();
				}
			}
			ps.close();
		}
		catch (SQLException x)
		{
			System.err.println("JdbcLog " + name + ": " + x);
		}
	}

	/**
	 * Fills the event from the current row of the head table.
	 */
	public static void fillLogEvent(ResultSet rs, LogEvent event) throws SQLException
	{
		event.setTime(rs.getLong("TIME"));
		event.setSequence(rs.getLong("SEQUENCE"));
		event.setEventName(rs.getString("EVENT_NAME"));
		event.setEventLevel(rs.getString("EVENT_LEVEL"));
		event.setEventModule(rs.getString("EVENT_MODULE"));
		event.setName(rs.getString("NAME"));
		for (int i = 0; i < headFields.length; i++)
		{
			String v = rs.getString(headFields[i].replace('-', '_').toUpperCase());
			if (v != null)
			{
				event.put(headFields[i], v);
			}
		}
	}
}
