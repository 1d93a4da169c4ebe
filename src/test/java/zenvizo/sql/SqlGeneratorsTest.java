package zenvizo.sql;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL generators and tools from their start (ToolLauncher), on an H2 database of the base
 * folder named, as in conf/resources.xml, by jdbc:h2:${zenvizo.base}/data/explore.
 */
public class SqlGeneratorsTest
{
	static File base;

	static String resource(String root, String inner)
	{
		return "<" + root + ">" + inner + "<jdbc-resource><name>h2</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/explore</jndi-name>"
				+ "<config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>jdbc:h2:${zenvizo.base}/data/explore</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String</config-property-type>"
				+ "<config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource></" + root + ">";
	}

	@BeforeClass
	public static void database() throws Exception
	{
		base = Files.createTempDirectory("sqlgen").toFile();
		new File(base, "conf").mkdirs();
		Connection c = DriverManager.getConnection("jdbc:h2:" + base + "/data/explore", "sa", "");
		c.createStatement().execute("create table PATIENT(ID int primary key, NAME varchar(40))");
		c.createStatement().execute("create alias ABS_VAL for \"java.lang.Math.abs(int)\"");
		c.createStatement().execute("create table VISIT(CODE varchar(8), LABEL varchar(40))");
		c.close();
		Files.write(new File(base, "explorer.xml").toPath(), resource("explorer-conf", "<table-type>TABLE</table-type>").getBytes());
		Files.write(new File(base, "resource.xml").toPath(), resource("jdbc-resource-list", "").getBytes());
		Files.write(new File(base, "patient.xml").toPath(), resource("ejb-descr", "<name>Patient</name><package-name>gen</package-name><table>PATIENT</table><primary-key>ID</primary-key>"
				+ "<find-method><name>findName</name><select>select NAME from PATIENT where ID=?</select><param>ID</param><returns>java.lang.String</returns><return-name>NAME</return-name></find-method>").getBytes());
		Files.write(new File(base, "stock.xml").toPath(), resource("ejb-descr", "<name>Stock</name><package-name>stock.gen</package-name><table>PATIENT</table><primary-key>ID</primary-key>").getBytes());
		Files.write(new File(base, "proc.xml").toPath(), resource("ejb-descr", "<name>AbsVal</name><package-name>gen</package-name><table>ABS_VAL</table>").getBytes());
		Files.write(new File(base, "visit.xml").toPath(), resource("ejb-descr", "<name>Visit</name><package-name>gen</package-name><table>VISIT</table>").getBytes());
		Files.write(new File(base, "noproc.xml").toPath(), resource("ejb-descr", "<name>NoProc</name><package-name>gen</package-name><table>PATIENT</table>").getBytes());
	}

	static String run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base, "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).start();
		byte[] out = org.apache.commons.io.IOUtils.toByteArray(p.getInputStream());
		p.waitFor(60, TimeUnit.SECONDS);
		return new String(out, "UTF-8");
	}

	@Test
	public void dbExplorerListsTheTablesOfTheBaseDatabase() throws Exception
	{
		String out = run("zenvizo.sql.DBExplorer", "explorer.xml");
		assertTrue(out, out.contains("<name>=<PATIENT>"));
		out = run("zenvizo.sql.DBExplorer", "resource.xml");
		assertTrue(out, out.contains("IllegalArgumentException: zenvizo.data.NDList"));
	}

	@Test
	public void localGeneratorWritesAndCompilesTheTableBean() throws Exception
	{
		run("zenvizo.sql.LocalGenerator", "patient.xml");
		assertTrue(new File(base, "Patient/gen/PatientBean.class").isFile());
		String bean = new String(Files.readAllBytes(new File(base, "Patient/gen/PatientBean.java").toPath()));
		assertTrue(bean, bean.contains("public java.lang.String getName()"));
	}

	@Test
	public void generatorsWriteTheBeansOfATableWithoutPrimaryKey() throws Exception
	{
		run("zenvizo.sql.LocalGenerator", "visit.xml");
		assertTrue(new File(base, "Visit/gen/VisitSqlWrapperPort.class").isFile());
		run("zenvizo.sql.EjbGenerator", "visit.xml");
		assertTrue(new File(base, "VisitEjb.jar").isFile());
	}

	@Test
	public void localProcGeneratorWrapsAStoredProcedure() throws Exception
	{
		run("zenvizo.sql.LocalProcGenerator", "proc.xml");
		assertTrue(new File(base, "AbsVal/gen/AbsValProcSqlWrapperPort.class").isFile());
		String out = run("zenvizo.sql.LocalProcGenerator", "noproc.xml");
		assertTrue(out, out.contains("PATIENT not found in Catalog null Schema null Proc PATIENT"));
	}

	@Test
	public void sqlParserFindsTheParametersOfAStatement() throws Exception
	{
		String out = run("zenvizo.sql.parser.SqlParser", "SELECT * FROM PATIENT WHERE NAME=? AND ID > ?;");
		assertTrue(out, out.contains("getTableName:<PATIENT>") && out.contains("getColName:<ID>"));
		out = run("zenvizo.sql.parser.SqlParser", "SELECT foo(1) FROM T WHERE A=?;");
		assertTrue(out, out.contains("ERROR : <Unknown function foo"));
	}

	@Test
	public void ejbGeneratorWritesTheSessionBeanItsDescriptorAndJar() throws Exception
	{
		run("zenvizo.sql.EjbGenerator", "patient.xml");
		String ejb = new String(Files.readAllBytes(new File(base, "Patient/META-INF/ejb-jar.xml").toPath()));
		assertTrue(ejb, ejb.contains("<ejb-class>gen.PatientSessEjb</ejb-class>"));
		assertTrue(new File(base, "Patient/gen/PatientSessEjb.class").isFile() && new File(base, "PatientEjb.jar").isFile());
		run("zenvizo.sql.EjbGenerator", "stock.xml");
		assertTrue(new File(base, "Stock/stock/gen/StockSessEjb.class").isFile());
	}

	/**
	 * generator.WebappGenerator, as installed, on EjbGenerator's bean: a JSP a method, web.xml and jakarta.xml; the JSP of
	 * a method returning a String declares its result.
	 */
	@Test
	public void webappGeneratorWritesTheJspsOfTheSessionBean() throws Exception
	{
		run("zenvizo.sql.EjbGenerator", "patient.xml");
		File web = new File(base, "web");
		zenvizo.tools.Launch.runInstalled("zenvizo.generator.WebappGenerator", "-d", base + "/Patient", "-o", web.getPath(), "--nodemon");
		assertTrue(new File(web, "patientSess_insert.jsp").isFile() && new File(web, "WEB-INF/jakarta.xml").isFile());
		String jsp = new String(Files.readAllBytes(new File(web, "patientSess_findName.jsp").toPath()));
		assertTrue(jsp, jsp.contains("java.lang.String string=null;"));
		String xml = new String(Files.readAllBytes(new File(web, "WEB-INF/web.xml").toPath()));
		assertTrue(xml, xml.contains("<ejb-link>PatientSess</ejb-link>"));
		String out = zenvizo.tools.Launch.runInstalled("zenvizo.generator.WebappGenerator");
		assertTrue(out, out.contains("usage: WebappGenerator"));
	}

	@Test
	public void procGeneratorWrapsAStoredProcedureInASessionBeanJar() throws Exception
	{
		run("zenvizo.sql.ProcGenerator", "proc.xml");
		assertTrue(new File(base, "AbsValEjb.jar").isFile());
		String out = run("zenvizo.sql.ProcGenerator", "noproc.xml");
		assertTrue(out, out.contains("PATIENT not found in Catalog null Schema null Proc PATIENT"));
	}
}
