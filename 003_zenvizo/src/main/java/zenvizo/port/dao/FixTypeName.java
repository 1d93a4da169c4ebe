/*
 * Rewrites Java sources to match Hibernate mapping files. For each .hbm.xml file in a package
 * directory, it reads the .java file with the same base name. For every set element that has a
 * descendant with a class attribute, it finds JavaElementTypeMeta annotation lines sitting
 * directly above that property's Set getter or setter. Those lines are replaced by an annotation
 * naming the class. A file is written back only if at least one line changed.
 */
package zenvizo.port.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FixTypeName
{
	/**
	 * Package dots become path separators; the base name is the text before the first dot, so
	 * "Order.hbm.xml" pairs with "Order.java".
	 */
	public void fixTypeName(String path, String pkg) throws Exception
	{
		StringBuilder sb = new StringBuilder(path);
		sb.append(File.separator).append(pkg.replace('.',File.separatorChar));
		File dir = new File(sb.toString());
		String[] hbm = dir.list();
		for (int i = 0; i < hbm.length; i++)
		{
			if (hbm[i].endsWith(".hbm.xml"))
			{
				int idx = hbm[i].indexOf('.');
				String name = hbm[i].substring(0,idx);
				String javaName = name+".java"; 
				fixTypeName(sb.toString(),hbm[i],javaName);
			}
		}
	}

	void fixTypeName(String path, String hbm, String javaName) throws Exception
	{
		System.err.println("fix "+path+" "+hbm+" "+javaName);
		StringBuilder sb = new StringBuilder(path);
		sb.append(File.separator).append(hbm);
		FileReader fr = new FileReader(sb.toString());
		InputSource source = new InputSource(fr);
		Document doc = Reverse.parseXml(source);
		fr.close();
		Node root = doc.getDocumentElement();
		List lines = new ArrayList();
		sb = new StringBuilder(path);
		sb.append(File.separator).append(javaName);
		BufferedReader in = new BufferedReader(new FileReader(sb.toString()));
		String line = null;
		while ((line = in.readLine()) != null) lines.add(line);
		in.close();
		
		int lineNumb = lines.size();
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nl = (NodeList) xpath.evaluate("//set",root,XPathConstants.NODESET);
		int len = nl.getLength();
		boolean changed = false;
		for (int i = 0; i < len; i++)
		{
			Element res = (Element) nl.item(i);
			String property = res.getAttribute("name");
			// Takes the first descendant element carrying a class attribute as the element type of
			// the set.
			NodeList asso = (NodeList) xpath.evaluate(".//*[@class]",res,XPathConstants.NODESET);
			int size = asso.getLength();
			if (size==0) continue;
			Element many = (Element) asso.item(0);
			String clazz = many.getAttribute("class");
			System.err.println("Prop "+property+" class "+clazz);
			// For property "items" the patterns are "Set getItems(" and "void setItems(Set ".
			String get = "Set get"+Character.toUpperCase(property.charAt(0))+property.substring(1)+"(";
			String set = "void set"+Character.toUpperCase(property.charAt(0))+property.substring(1)+"(Set ";
			int count = 0;
			for (int j =0; j < lineNumb; j++)
			{
				line = (String) lines.get(j);
				System.err.println("\t"+line);
				if (line.indexOf("@zenvizo.util.JavaElementTypeMeta(") == -1) continue;
				String next = (String) lines.get(j+1);
				if (next.indexOf(get) != -1 || next.indexOf(set) != -1)
				{
					changed = true;
					count++;
					lines.set(j,"\t@zenvizo.util.JavaElementTypeMeta(\""+clazz+"\")");
					// At most two lines are replaced per property: the getter's annotation and the
					// setter's.
					if (count == 2) break;
				}
			}
		}
		if (changed)
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(sb.toString()));
			for (int j =0; j < lineNumb; j++)
			{
				line = (String) lines.get(j);
				// Lines are written back with the platform line separator.
				if (line.length() > 0) out.write(line,0,line.length());
				out.newLine();
			}
			out.close();
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		FixTypeName fix = new FixTypeName();
		fix.fixTypeName("/home/someuser/TMP/sample","cav");
	}
}
