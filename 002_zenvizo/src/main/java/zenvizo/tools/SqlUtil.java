/*
 * Lowercases the FROM_NAME values in AS_SENDER for rows with USE_NAME '1' and a non-empty
 * FROM_NAME, using a connection opened by SqlLess from the command-line arguments. Each selected
 * row is updated by matching FROM_ADDR, TO_ADDR and its old FROM_NAME, so names that are already
 * lowercase are rewritten with the same value.
 */
package zenvizo.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SqlUtil {

    public static final void main(String[] args) throws Exception {
        SqlLess sql = new SqlLess();
        sql.getOpts(args);
        sql.connect();
        Connection conn = sql.getConnection();
        PreparedStatement upd = conn.prepareStatement("update AS_SENDER set FROM_NAME=? where "
                + "FROM_ADDR=? and TO_ADDR=? and FROM_NAME=?");
        PreparedStatement ps = conn.prepareStatement("select FROM_ADDR,TO_ADDR,FROM_NAME from AS_SENDER "
                + "where USE_NAME='1' and FROM_NAME<>''");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            String from = rs.getString(1);
            String to = rs.getString(2);
            String name = rs.getString(3);
            String lower = name.toLowerCase();
            upd.setString(1, lower);
            upd.setString(2, from);
            upd.setString(3, to);
            upd.setString(4, name);
            upd.executeUpdate();
        }
        conn.close();
    }
}
