package zenvizo.tools;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Csv2Db, SqlCopy and SqlLess on H2 files, through ToolLauncher, once with a mistake. */
public class SqlToolsTest {
	static String[] db(String p, String name) throws Exception {
		String b = Launch.dir() + "/sql/" + name;
		return new String[] { p + "-d", p + "h2nosrv", p + "-b", p + b, p + "-u", p + "sa", p + "-p", p + "-" };
	}

	static String sql(String name, String query) throws Exception {
		String[] d = db("", name);
		return Launch.run("zenvizo.tools.SqlLess", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], "-c", "-sql", query);
	}

	static void has(String out, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + out, out.contains(expected));
	}

	@Test
	public void csv2DbThenSqlCopy() throws Exception {
		Launch.write("sql/pat.csv", "code(12)PK,nom(20),ville\nA1,Durand,Lyon\nB2,Martin,Paris\n");
		Launch.write("sql/csv.properties", "driver=h2nosrv\ndataBase=" + Launch.dir() + "/sql/src\nuser=sa\npassword=\nfilename="
				+ Launch.dir() + "/sql/pat.csv\ntableName=ref\ncolumnsInFirstLine=true\ncreateTable=true\nonce=true\ndebug=true\n");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/csv.properties"), "2 records imported in table ref");
		has(sql("src", "select nom from ref where code='B2'"), "Martin");
		has(sql("dest", "create table ref(code varchar(12), nom varchar(20), ville varchar(80))"), "Connected");
		String[] s = db("s:", "src"), d = db("d:", "dest");
		has(Launch.run("zenvizo.tools.SqlCopy", s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7],
				"-tables", "REF", "-d"), "insert 2 records into REF");
		has(sql("dest", "select * from ref where code='A1'"), "A1 - Durand - Lyon");
		has(sql("dest", "selct * from ref"), "Syntax error");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/nothere.properties"), "filename is not defined");
	}
}
