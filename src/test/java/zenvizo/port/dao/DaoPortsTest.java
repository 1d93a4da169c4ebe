package zenvizo.port.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.port.PortRun;
import zenvizo.util.JavaElementTypeMeta;

/** The dao jobs on an H2 database of two tables (ORDERS refers to CUSTOMER). */
public class DaoPortsTest {
	static File db;
	static String url; // AUTO_SERVER: the mains' JVMs reach it while this one holds it

	@BeforeClass
	public static void database() throws Exception {
		db = new File(PortRun.base(), "dao/shop");
		url = "jdbc:h2:" + db + ";AUTO_SERVER=TRUE";
		Connection c = DriverManager.getConnection(url, "sa", "");
		c.createStatement().execute("create table if not exists CUSTOMER(ID int primary key, NAME varchar(40))");
		c.createStatement().execute("create table if not exists ORDERS(ID int primary key, CUSTOMER_ID int references CUSTOMER(ID), AMOUNT int)");
		c.createStatement().execute("merge into CUSTOMER values(1, 'Dupont')");
		c.close();
		PortRun.write("dao/res.xml", "<jdbc-resource><name>shop</name><driver>org.h2.Driver</driver><jdbc-source><jndi-name>jdbc/shop"
				+ "</jndi-name><config-property><config-property-name>url</config-property-name><config-property-type>java.lang.String"
				+ "</config-property-type><config-property-value>" + url + "</config-property-value></config-property>"
				+ "<config-property><config-property-name>user</config-property-name><config-property-type>java.lang.String"
				+ "</config-property-type><config-property-value>sa</config-property-value></config-property></jdbc-source></jdbc-resource>");
	}

	@Test
	public void explorer() throws Exception {
		String out = PortRun.runStandalone("zenvizo.port.dao.Explorer", "dao/res.xml");
		assertTrue(out, out.contains("SCHEMA:<PUBLIC>") && out.matches("(?s).*\t\t\tTABLE:<CUSTOMER#.*\n\t\t\t\tTABLE:<ORDERS#.*"));
		assertTrue(PortRun.runStandalone("zenvizo.port.dao.Explorer").contains("IllegalArgumentException: Syntax : gen jdbc-resource file"));
	}

	/**
	 * Explorer on two schemas holding a table of the same name, and a table of schema A referred to
	 * from schema B: each schema's own table, and the link described where its table lives.
	 */
	@Test
	public void explorerOnTwoSchemas() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:explorer", "sa", "");
		try {
			for (String sql : new String[] { "create schema A", "create schema B", "create table A.T(X int)", "create table B.T(Y int, Z int)",
					"create table A.PARENT(ID int primary key)", "create table B.CHILD(ID int primary key, PID int references A.PARENT(ID))" })
				c.createStatement().execute(sql);
			Explorer explorer = new Explorer();
			explorer.initialize(c);
			explorer.setTableType("TABLE");
			explorer.setSchema("A");
			Table parent = table(explorer.getTables(), "PARENT");
			assertTrue(parent != null && parent.getLinkedTables().size() == 1);
			assertEquals("CHILD", ((TableLink) parent.getLinkedTables().get(0)).getForeignTable().getName());
			explorer.setSchema("B");
			assertEquals(2, table(explorer.getTables(), "T").getColumns().size());
		} finally {
			c.close();
		}
	}

	/** Saved links whose first one names a table no longer there: the other links are still restored. */
	@Test
	public void schemaRestoresTheLinksAfterAMissingTable() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:links", "sa", "");
		try {
			c.createStatement().execute("create table P(ID int primary key)");
			c.createStatement().execute("create table Q(ID int primary key, PID int)");
			Explorer explorer = new Explorer();
			explorer.initialize(c);
			explorer.setTableType("TABLE");
			explorer.setSchema("PUBLIC");
			Schema schema = explorer.getTables();
			schema.setLinks("P#ID=GONE#PID\nP#ID=Q#PID\n");
			assertEquals(1, table(schema, "P").getLinkedTables().size());
			assertEquals(null, table(schema, "Q"));
		} finally {
			c.close();
		}
	}

	public static class Item {
		String name;

		public Item(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/** Two lists each holding one object twice, with other values, are not taken for the same. */
	@Test
	public void filteringHashOfAListHoldingAnObjectTwice() throws Exception {
		Item a = new Item("a"), b = new Item("b");
		FilteringCloningIterator<Object> it = new FilteringCloningIterator<Object>();
		assertFalse(it.computeHash(Arrays.asList(a, a)).equals(it.computeHash(Arrays.asList(b, b))));
	}

	public static class Sheet implements Cloneable {
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public static class Note {
		String[] lines;
		TimeUnit unit;
		Sheet sheet;

		public String[] getLines() { return lines; }
		public void setLines(String[] val) { lines = val; }
		public TimeUnit getUnit() { return unit; }
		public void setUnit(TimeUnit val) { unit = val; }
		public Sheet getSheet() { return sheet; }
		public void setSheet(Sheet val) { sheet = val; }
	}

	/** The clone of a bean holds a copy of its array, its enum, and a copy of a value whose clone() is protected. */
	@Test
	public void cloningCopiesArraysEnumsAndProtectedClones() {
		Note note = new Note();
		note.lines = new String[] { "a", "b" };
		note.unit = TimeUnit.SECONDS;
		note.sheet = new Sheet();
		Note copy = (Note) new CloningIterator<Object>().cloneObject(note);
		assertArrayEquals(note.lines, copy.lines);
		assertTrue(copy.lines != note.lines && copy.unit == TimeUnit.SECONDS && copy.sheet != null && copy.sheet != note.sheet);
	}

	public static class Ord implements Pojo {
		String name;

		public String getName() { return name; }
		public void setName(String val) { name = val; }
	}

	public static class Order {
		Ord ord;
		Set<Ord> ords;

		public Ord getOrd() { return ord; }
		public void setOrd(Ord val) { ord = val; }
		public Set<Ord> getOrds() { return ords; }
		@JavaElementTypeMeta("zenvizo.port.dao.DaoPortsTest$Ord")
		public void setOrds(Set<Ord> val) { ords = val; }
	}

	/** An Order's Ord and set of Ords (a class whose name begins Order's) are cloned: neither encloses the Order. */
	@Test
	public void cloningCopiesAPojoAndASetOfAClassNamedAsThePrefixOfItsOwner() {
		Order order = new Order();
		order.ord = new Ord();
		order.ords = new HashSet<Ord>(Arrays.asList(new Ord()));
		Order copy = (Order) new CloningIterator<Object>().cloneObject(order);
		assertTrue(copy.ord != null && copy.ord != order.ord && copy.ords != null && copy.ords.size() == 1);
	}

	static Table table(Schema schema, String name) {
		for (Object t : schema.getTables())
			if (name.equals(((Table) t).getName()))
				return (Table) t;
		return null;
	}

	@Test
	public void daoPort() throws Exception {
		String out = PortRun.runStandalone("zenvizo.port.dao.DaoPort", "dao/res.xml");
		assertTrue(out, out.contains("Nothing found!") && out.contains(": url=jdbc:h2:" + db + " user=SA"));
		assertTrue(PortRun.runStandalone("zenvizo.port.dao.DaoPort", "dao/none.xml").contains("NoSuchFileException"));
	}

	/**
	 * Reverse generates the Hibernate classes of the tables (hibernate-tools with the template of
	 * ${zenvizo.home}/classes/pojo), FixTypeName puts the element class of each Set in them, then the
	 * steps of Reverse's main: top-level classes, cascades, and the tables that Explorer describes.
	 * DaoPort (standalone: the mappings of ${zenvizo.base}/apps/AdtDxCareIdentite) then queries
	 * through them.
	 */
	@Test
	public void reverseWithFixTypeName() throws Exception {
		if (System.getProperty("zenvizo.home") == null)
			System.setProperty("zenvizo.home", "target");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		new LocalEntityResolver();
		LocalEntityResolver.setDtd("org/hibernate/"); // the hbm.xml DTD, in hibernate-core's jar
		try {
			PortRun.server();
			File dest = new File(System.getProperty("zenvizo.base"), "apps/AdtDxCareIdentite");
			Reverse reverse = new Reverse();
			reverse.setDriver("org.h2.Driver");
			reverse.setConnectionUrl(url);
			reverse.setUserName("sa");
			reverse.setPassword("");
			reverse.setPackageName("shop");
			reverse.setDestination(dest.getPath());
			reverse.generate();
			assertTrue(PortRun.read(new File(dest, "shop/Customer.java")).contains("@zenvizo.util.JavaElementTypeMeta(\"shop.Orders\")"));
			String[] top = reverse.getTopLevelClasses();
			assertArrayEquals(new String[] { "shop.Customer" }, top);
			String[] cascade = reverse.searchCascade(top);
			assertArrayEquals(new String[] { "Customer.orderses" }, cascade);
			reverse.setCascade(cascade); // as Reverse's main: no table list set, so no tables.xml
			assertFalse(new File(dest, "shop/tables.xml").exists());
			Explorer explorer = new Explorer();
			explorer.initialize(DriverManager.getConnection(url, "sa", ""));
			explorer.setTableType("TABLE");
			explorer.setSchema("PUBLIC");
			reverse.setMainTableList(explorer.getTables().getTables());
			reverse.setCascade(cascade);
			assertTrue(PortRun.read(new File(dest, "shop/Customer.hbm.xml")).contains("cascade=\"merge,all-delete-orphan\""));
			assertTrue(new File(dest, "shop/tables.xml").exists());
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dest.toURI().toURL() }, getClass().getClassLoader()));
			Iterator<?> it = new DaoPort(DriverManager.getConnection(url, "sa", "")).query("from Customer");
			Object customer = it.next();
			assertEquals("Dupont", customer.getClass().getMethod("getName").invoke(customer));
			assertEquals("shop.Customer", customer.getClass().getName()); // not its session proxy's class
			DaoPort dao = new DaoPort(DriverManager.getConnection(url, "sa", ""));
			Object merged = dao.merge(customer); // the session keeps the merged instance; a copy of it is saved again
			assertEquals("Dupont", merged.getClass().getMethod("getName").invoke(dao.saveOrUpdate(merged)));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
			LocalEntityResolver.setDtd(System.getProperty("xml.dtd.directory"));
		}
	}
}
