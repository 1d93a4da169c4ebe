package zenvizo.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class SmartQueryTest {

    @Test
    public void runsStatementsAndFindsRows() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:h2:mem:smartquery");
        SmartQuery sq = new SmartQuery(con);
        sq.setHideError(true);
        sq.execSqlStatement("create table PERSON (ID int primary key, NAME varchar(40))", null);
        for (int i = 1; i <= 12; i++)
            sq.execSqlStatement("insert into PERSON (ID, NAME) values (?, ?)", new Object[] {"" + i, "name" + i});
        String[] t = {"java.lang.Integer"};
        Collection rows = sq.execFindMany("select ID, NAME from PERSON where ID > ? order by ID", new Object[] {Integer.valueOf(1)}, t);
        int n = 0;
        Object last = null;
        for (Iterator it = rows.iterator(); it.hasNext(); n++)
            last = it.next();
        assertEquals(11, n);
        assertTrue("" + last, last instanceof Map && ((Map) last).values().contains("name12"));
        sq.setFindResultClass(String.class);
        assertEquals("name3", sq.execFindOne("select NAME from PERSON where ID = ?", new Object[] {Integer.valueOf(3)}, t));
        try {
            sq.execFindMany("select NOPE from PERSON", null, null);
            throw new AssertionError("unknown column accepted");
        } catch (SQLException x) {
        }
        con.close();
    }

    @Test
    public void callsAProcedureWithoutParameters() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:h2:mem:smartcall");
        con.createStatement().execute("create alias PING for \"java.lang.System.nanoTime\"");
        SmartQuery sq = new SmartQuery(con);
        assertTrue(sq.execCall("{call PING()}", null, null, null) instanceof Map);
        con.close();
    }
}
