/*
 * Introspects a bean class and prints JSP-oriented snippets. generateCommand prints code that
 * builds the bean and calls each setter with a request parameter converted to the setter's type.
 * generateForm prints an HTML form table with one input per readable property. main runs only
 * generateCommand, on the first argument. The printed lines refer to request, getString and s,
 * which the page that includes them must provide.
 */
package zenvizo.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class BeanForm {

    public static void main (String args[]) throws Exception {
	generateCommand(args[0]);
    }

    public static void generateCommand(String className) throws Exception {
	Class clazz = Class.forName(className);
	BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
	// The variable name is my_ plus the lowercased simple class name, so com.x.UserInfo gives
	// my_userinfo.
	String bean = clazz.getName().toLowerCase();
	int dot = bean.lastIndexOf('.');
	if (dot!=-1)
	    bean=bean.substring(dot+1);
	bean="my_"+bean;
	PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
	System.out.println(className+" "+bean+"=new "+className+"();");
	for (int i=0;i < descriptors.length;i++) {
	    String name = descriptors[i].getName();
	    // The class property comes from getClass and is never a form field.
	    if (!"class".equals(name)) {
		Method method = descriptors[i].getWriteMethod();
		if (method!=null) {
		    Class[] paramTypes = method.getParameterTypes();
		    // Only boolean, int, long and String setters get a line; other parameter types are
		    // skipped without output. A write method has a single parameter, so index 0 is its
		    // type.
		    if (boolean.class.equals(paramTypes[0]))
			System.out.println(bean+"."+method.getName()+"(\"true\".equals(request.getParameter(\""+name+"\")));");
		    else if (int.class.equals(paramTypes[0]))
			System.out.println(bean+"."+method.getName()+"(Integer.parseInt(request.getParameter(\""+name+"\")));");
		    else if (long.class.equals(paramTypes[0]))
			System.out.println(bean+"."+method.getName()+"(Long.parseLong(request.getParameter(\""+name+"\")));");
		    else if (String.class.equals(paramTypes[0]))
			System.out.println(bean+"."+method.getName()+"(request.getParameter(\""+name+"\"));");
		}
	    }
	}
    }

    public static void generateForm(String className) throws Exception {
	Class clazz = Class.forName(className);
	BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
	String bean = clazz.getName().toLowerCase();
	int dot = bean.lastIndexOf('.');
	if (dot!=-1)
	    bean=bean.substring(dot+1);
	bean="my_"+bean;
	PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
	System.out.println("\t<form method=post action=\"\">");
	System.out.println("\t<table>");
	for (int i=0;i < descriptors.length;i++) {
	    String name = descriptors[i].getName();
	    if (!"class".equals(name)) {
		Method method = descriptors[i].getReadMethod();
		if (method!=null) {
		    System.out.println("\t<tr>");
		    System.out.println("\t\t<td>");
		    System.out.println("\t\t\t<%=getString(\""+name+"\",request)%>");
		    System.out.println("\t\t</td>");
		    System.out.println("\t\t<td>");
		    // A boolean property becomes a yes/no radio pair, with the checked button chosen at
		    // page time from the getter's current value.
		    if (boolean.class.equals(method.getReturnType())) {
			System.out.println("\t\t\t<%=getString(\"yes\",request)%> <input class=checkbox type=radio name=\""+ name+"\" value=true <% if ("+bean+"."+method.getName()+"()) { %> checked <% } %> ");
			System.out.println("\t\t\t<%=getString(\"no\",request)%> <input class=checkbox type=radio name=\""+ name+"\" value=false <% if (!"+bean+"."+method.getName()+"()) { %> checked <% } %> ");
		    }
		    else {
			// A null String is shown as empty text, and any other type is turned into a string by
			// concatenation with "".
			if (String.class.equals(method.getReturnType()))
			    System.out.println("\t\t\t<% s="+bean+"."+method.getName()+"(); if (s==null) s=\"\"; %>");
			else
			    System.out.println("\t\t\t<% s=\"\"+"+bean+"."+method.getName()+"(); %>");
			// String fields are 40 characters wide, all others 5.
			System.out.println("\t\t\t<input name=\""+name+"\" size="+ (String.class.equals(method.getReturnType())?"40":"5") +" value=\"<%=s%>\">");
		    }
		    System.out.println("\t\t</td>");
		    System.out.println("\t</tr>");
		}
	    }
	}
	System.out.println("\t</table>");
	System.out.println("\t</form>");
    }

}
