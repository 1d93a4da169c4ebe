/*
 * Blocks until a JDBC source accepts a connection, doing all the work in the constructor and
 * ending the JVM with status 1 on any failure. It reads optional overrides from
 * conf/waitsql.properties under the zenvizo.base property. It then looks up the source through
 * SqlLess and retries connecting up to count times, sleeping between tries. With the defaults,
 * that is 60 tries 5000 ms apart, about five minutes. Returning normally means a connection
 * succeeded.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * Attend qu'une source JDBC soit accessible
 */

public class WaitSqlConnection {
	String jdbcSource = "jdbc/repository";  // la source JDBC à vérifier
	int    sleep      = 5000;               // attente entre deux essais (ms)
	int    count      = 60;                 // nombre d'essais


	public WaitSqlConnection() {
		try {
			// If zenvizo.base is unset, StringBuilder throws NullPointerException; the outer
			// handler then exits with status 1.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("waitsql.properties");
			File file = new File(sb.toString());

			if (file.exists()) {
				Properties p = new Properties();
				p.load(new FileInputStream(file));
				// Each key is read on its own, so a missing or non-numeric value keeps just that
				// default.
				try {
					this.jdbcSource = p.getProperty("jdbcSource").trim();
				} catch (Exception e) {
				}
				try {
					this.sleep = Integer.parseInt(p.getProperty("sleep").trim());
				} catch (Exception e) {
				}
				try {
					this.count = Integer.parseInt(p.getProperty("count").trim());
				} catch (Exception e) {
				}
			}

			System.err.println("WaitSqlConnection will wait " + count + " times " + sleep + "ms for jdbc connection '" + jdbcSource + "'");

			long t0 = System.currentTimeMillis();
			SqlLess sql = new SqlLess();
			sql.setQuiet(true);
			sql.setJdbcSource(jdbcSource);
			// An unknown source ends the program at once, without retrying.
			boolean found = sql.loadDataSource();
			if (!found) {
				System.err.println("WaitSqlConnection: JDBC source '" + jdbcSource + "' not found :-(");
				System.exit(1);
			} else {
				System.err.println("WaitSqlConnection: JDBC source '" + jdbcSource + "' found...");
			}

			boolean connected = false;
			for (int i = 1; i <= count; i++) {
				Connection conn = null;
				try {
					// A connection is only opened to prove the database is reachable; the finally
					// block closes it straight away.
					sql.connect();
					conn = sql.getConnection();
					if (conn != null) {
						connected = true;
						System.err.println("WaitSqlConnection: connected to databse \\o/");
						break;
					}
				} catch (Exception e) {
					String s = e.toString();
					s = s.replace('\n', '-').replace('\r', '-');
					System.err.println("WaitSqlConnection error [" + i + "] : " + s);

				} finally {
					try {
						if (conn != null) conn.close();
					} catch (Exception e) {
					}
				}
				// The pause also follows the last failed try, while success breaks out before it.
				try {
					Thread.currentThread();
					Thread.sleep(sleep);
				} catch (Exception e) {
				}
			}

			if (!connected) {
				System.err.println("WaitSqlConnection failed to connect to "
						+ jdbcSource
						+ " after "
						+ (System.currentTimeMillis() - t0)
						+ " ms - exiting :'("
						);
				System.exit(1);
			}
		} catch (Throwable t) {
			System.err.println("Error occured in WaitSqlConnection:");
			t.printStackTrace();
			System.exit(1);
		}
	}
}
