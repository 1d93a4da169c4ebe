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
		// a row the destination refuses is told, without -d too
		has(sql("dest2", "create table ref(code varchar(12) primary key, nom varchar(20), ville varchar(80)); insert into ref values ('A1', 'x', 'y')"), "Connected");
		String[] d2 = db("d:", "dest2");
		has(Launch.run("zenvizo.tools.SqlCopy", s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], d2[0], d2[1], d2[2], d2[3], d2[4], d2[5], d2[6], d2[7],
				"-tables", "REF"), " in REF : ");
		has(sql("dest", "selct * from ref"), "Syntax error");
		// columnsName given in the data's own separator
		Launch.write("sql/semi.csv", "C3;Petit;Nice\n");
		Launch.write("sql/semi.properties", "driver=h2nosrv\ndataBase=" + Launch.dir() + "/sql/src\nuser=sa\npassword=\nfilename="
				+ Launch.dir() + "/sql/semi.csv\ntableName=ref\ncolumnsName=code;nom;ville\nseparator=;\ncleanup=true\nonce=true\ndebug=true\n");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/semi.properties"), "1 records imported in table ref");
		has(sql("src", "select nom from ref where code='C3'"), "Petit");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/nothere.properties"), "filename is not defined");
	}

	@Test
	public void csv2DbTakesThePkMarkOffAColumnWithoutWidth() throws Exception {
		Launch.write("sql/pk.csv", "codePK,nom\nA1,Durand\n");
		Launch.write("sql/pk.properties", "driver=h2nosrv\ndataBase=" + Launch.dir() + "/sql/pk\nuser=sa\npassword=\nfilename=" + Launch.dir()
				+ "/sql/pk.csv\ntableName=ref\ncolumnsInFirstLine=true\ncreateTable=true\nonce=true\ndebug=true\n");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/pk.properties"), "1 records imported in table ref");
		has(sql("pk", "select nom from ref where code='A1'"), "Durand");
	}

	@Test
	public void csv2DbKeepsTheTableThatCreateTableCannotRebuildWithoutAHeader() throws Exception {
		has(sql("keep", "create table ref(code varchar(12), nom varchar(20)); insert into ref values ('A1', 'Durand')"), "Connected");
		Launch.write("sql/keep.csv", "B2,Martin\n");
		Launch.write("sql/keep.properties", "driver=h2nosrv\ndataBase=" + Launch.dir() + "/sql/keep\nuser=sa\npassword=\nfilename=" + Launch.dir()
				+ "/sql/keep.csv\ntableName=ref\ncolumnsName=code,nom\ncreateTable=true\nonce=true\ndebug=true\n");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/keep.properties"), "1 records imported in table ref");
		has(sql("keep", "select nom from ref where code='A1'"), "Durand");
	}

	@Test
	public void csv2DbImportsAtMostMaxRows() throws Exception {
		has(sql("max", "create table ref(code varchar(12), nom varchar(20))"), "Connected");
		Launch.write("sql/max.csv", "A1,Durand\nB2,Martin\nC3,Petit\n");
		Launch.write("sql/max.properties", "driver=h2nosrv\ndataBase=" + Launch.dir() + "/sql/max\nuser=sa\npassword=\nfilename=" + Launch.dir()
				+ "/sql/max.csv\ntableName=ref\ncolumnsName=code,nom\nmax=2\nonce=true\ndebug=true\n");
		has(Launch.run("zenvizo.tools.Csv2Db", "sql/max.properties"), "2 records imported in table ref");
	}

	@Test
	public void sqlLessWritesItsOutFileAndEscapesXml() throws Exception {
		has(sql("xo", "create table T (ID int, NOM varchar(20)); insert into T values (1, 'R&D <x>')"), "Connected");
		String[] d = db("", "xo");
		java.io.File out = new java.io.File(Launch.dir(), "sql/xo.txt"), xml = new java.io.File(Launch.dir(), "sql/xo.xml");
		Launch.run("zenvizo.tools.SqlLess", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], "-out", out.getPath(), "-c", "-sql", "dis", "-sql", "select NOM from T");
		has(Launch.read(out), "disconnected...\n"); // then it connects again for the query
		has(Launch.read(out), "R&D <x>\n1 row(s) found");
		Launch.run("zenvizo.tools.SqlLess", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], "-c", "-sql", "exportxml " + xml.getPath(), "-sql", "select NOM from T");
		has(Launch.read(xml), "<NOM type=\"String\">R&amp;D &lt;x&gt;</NOM>");
	}

	@Test
	public void sqlUtilLowersSenderNames() throws Exception {
		has(sql("as", "create table AS_SENDER (FROM_ADDR varchar(80), TO_ADDR varchar(80), FROM_NAME varchar(80), USE_NAME char(1));"
				+ "insert into AS_SENDER values ('a@x','b@y','Jean DUPONT','1'), ('c@x','d@y','Paul MARTIN','0')"), "Connected");
		String[] d = db("", "as");
		Launch.run("zenvizo.tools.SqlUtil", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7]);
		has(sql("as", "select FROM_NAME from AS_SENDER order by FROM_ADDR"), "jean dupont\nPaul MARTIN");
		has(Launch.run("zenvizo.tools.SqlUtil", d[0], d[1], d[2], d[3].replace("/as", "/none"), d[4], d[5], d[6], d[7]), "AS_SENDER");
	}

	@Test
	public void h2RestoreRunsAGzippedScript() throws Exception {
		sql("bk", "create table T1 (ID int, NOM varchar(20)); insert into T1 values (1, 'un')");
		has(sql("bk", "script bk.sql"), "SCRIPT command returns true");
		java.io.File gz = new java.io.File(Launch.dir(), "bk.sql.gz");
		java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz));
		out.write(java.nio.file.Files.readAllBytes(new java.io.File(Launch.dir(), "bk.sql").toPath()));
		out.close();
		has(Launch.run("zenvizo.tools.H2Restore", "-f", gz.getPath(), "-d", "rst", "-path", Launch.dir() + "/sql/rst"), "restore completed");
		has(sql("rst", "select NOM from T1"), "un");
		has(Launch.run("zenvizo.tools.H2Restore", "-f", "nothere.gz", "-d", "rst"), "backup file nothere.gz not found");
	}

	@Test
	public void hsqlRestoreRunsAScriptIntoTheBase() throws Exception {
		new java.io.File(Launch.dir(), "db/hsql").mkdirs();
		Launch.write("hs.sql", "CREATE TABLE T1 (ID INTEGER, NOM VARCHAR(20))\nINSERT INTO T1 VALUES (2,'deux')\nCREATE USER SA PASSWORD \"\"\n");
		has(Launch.run("zenvizo.tools.HsqlRestore", "-f", "hs.sql", "-d", "hdb"), "restore completed : 3 lines processed");
		has(Launch.run("zenvizo.tools.SqlLess", "-d", "hsqlnosrv", "-b", Launch.dir() + "/db/hsql/hdb", "-c", "-sql", "select NOM from T1"), "deux");
		has(Launch.run("zenvizo.tools.HsqlRestore", "-f", "hs.sql"), "usage : HsqlRestore");
	}

	@Test
	public void dataSheet2DbImportsACsv() throws Exception {
		Launch.write("sql/ds.csv", "code~S~12,nom~S~20,age~I~3\nA1, Durand ,42\n");
		String[] d = db("", "ds");
		has(Launch.run("zenvizo.tools.DataSheet2Db", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], "-csv", "sql/ds.csv", "-table", "PAT", "-create",
				"-trim"), "Connected");
		has(sql("ds", "select * from PAT"), "A1 - Durand - 42");
		has(Launch.run("zenvizo.tools.DataSheet2Db", "-csv", "sql/ds.csv"), "table name is not defined");
	}

	@Test
	public void dataSheet2DbReportsLinesWithOtherFieldCountsAndGoesOn() throws Exception {
		Launch.write("sql/dsn.csv", "code~S~12,nom~S~20,age~I~3\nA1,Durand,42\nB2,Martin\nC3,Petit,7,8\nD4,Roux,9\n");
		String[] d = db("", "dsn");
		has(Launch.run("zenvizo.tools.DataSheet2Db", d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], "-csv", "sql/dsn.csv", "-table", "PAT", "-create"),
				"Error line 3 : too many fields");
		String rows = sql("dsn", "select * from PAT order by code");
		assertTrue(rows, rows.contains("A1 - Durand - 42") && rows.contains("D4 - Roux - 9") && !rows.contains("B2") && !rows.contains("C3"));
	}
}
