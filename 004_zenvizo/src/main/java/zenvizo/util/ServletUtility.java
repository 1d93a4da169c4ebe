/*
 * Prints a request to standard error: servlet path, session attributes, cookies, headers, the
 * Basic-auth user name, and then the parameters. Values that may hold credentials are masked.
 * Cookie values and the Basic-auth password go through StringUtility.hidePassword, and the
 * authorization and cookie headers print as hidden. The two client-certificate headers print only
 * their length. Header values are read through ZenvizoFlowBackend.getHeader.
 */
package zenvizo.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import zenvizo.hub.ids.ZenvizoFlowBackend;

public class ServletUtility {

  public static void printRequest(HttpServletRequest request) throws IOException {
    // With a null session the output says "no HttpSession" and skips session attributes.
    printRequest(request,null);
  }

  public static void printRequest(HttpServletRequest request, HttpSession session) throws IOException {
    System.err.println("==> ServletUtility : servletPath=["+request.getServletPath()+"]");

    if(session!=null) {
      Enumeration<String> en=session.getAttributeNames();
      // Set once any attribute is printed, so an existing but empty session is reported
      // separately.
      boolean found=false;
      while(en.hasMoreElements()) {
        String l=en.nextElement();
        Object v=session.getAttribute(l);
        System.err.println("==> ServletUtility : session-attribute ["+l+"]=["+v+"] ("+v.getClass().getName()+")");
        found=true;
      }
      if(!found) {
        System.err.println("==> ServletUtility : HttpSession empty");
      }
    }
    else
      System.err.println("==> ServletUtility : no HttpSession");

    Cookie [] cookies=request.getCookies();
    // The servlet API returns null, not an empty array, when the request has no cookies.
    if(cookies==null)
      System.err.println("no cookie found");
    else {
      System.err.println(cookies.length+" cookie(s) found");
      for(int i=0;i<cookies.length;i++)
        System.err.println("==> ServletUtility : cookie["+i+"]=["+displayCookie(cookies[i])+"]");
    }

    Enumeration<String> en=request.getHeaderNames();
    while(en.hasMoreElements()) {
      String l=en.nextElement();
      String v=getHeader(request,l);
      // These two header names are matched with exact case, unlike the authorization and cookie
      // checks below.
      if("ssl_client_nav_cert".equals(l) || "ssl-client-nav-cert".equals(l)) {
        System.err.println("==> ServletUtility : header [ "+l+" ] is "+v.length()+" bytes");
        continue;
      }
      // credentials are printed below with the password hidden, cookies above with their values hidden
      if("authorization".equalsIgnoreCase(l) || "cookie".equalsIgnoreCase(l)) {
        System.err.println("==> ServletUtility : Header [ "+l+" ] is hidden");
        continue;
      }
      System.err.println("==> ServletUtility : Header [ "+l+" ] = [ "+v+" ]");
    }

    String authorization=getHeader(request,"authorization");
    // "Basic " is six characters, so substring(6) is the Base64 part. The split is at the first
    // colon, so a decoded "bob:x:y" gives user "bob" and password "x:y". sep>0 skips an empty user
    // name.
    if(!StringUtility.isEmpty(authorization) && authorization.startsWith("Basic ")) {
      String s=Base64Coder.decode(authorization.substring(6));
      int sep=s.indexOf(':');
      if(sep>0) {
        String username=s.substring(0,sep);
        String password=s.substring(sep+1);
        System.err.println("==> ServletUtility : basic-auth : username=["+username+"] password=["+StringUtility.hidePassword(password,false)+"]");
      }
    }

    Map<String,String []> map1=request.getParameterMap();
    Iterator<String> it1=map1.keySet().iterator();
    // Copying into a TreeMap sorts parameters by name. Each value of a multi-valued parameter
    // prints on its own line.
    TreeMap<String,String []> tm=new TreeMap<String,String []>();
    while(it1.hasNext()) {
      String k=it1.next();
      tm.put(k,map1.get(k));
    }
    it1=tm.keySet().iterator();
    while(it1.hasNext()) {
      String k=it1.next();
      String [] t=tm.get(k);
      for(int i=0;i<t.length;i++) {
        System.err.println("==> ServletUtility : parameter ["+k+"]=["+t[i]+"]");
      }
    }
  }

  public static String getHeader(HttpServletRequest request,String name) {
    return ZenvizoFlowBackend.getHeader(request,name);
  }

  /**
   * Builds a one-line summary with the value masked. Optional fields appear only when set: path,
   * domain and comment when not null, max-age when 0 or more (negative means the cookie lasts for
   * the browser session), and version when above 0.
   */
  private static String displayCookie(Cookie cook) {
    StringBuilder sb=new StringBuilder();
    sb.append("name=").append(cook.getName());
    sb.append(" value=").append(cook.getValue()==null ? null : StringUtility.hidePassword(cook.getValue(),false));
    if(cook.getPath()!=null) sb.append(" path=").append(cook.getPath());
    if(cook.getMaxAge()>=0) sb.append(" max-age=").append(cook.getMaxAge());
    if(cook.getDomain()!=null) sb.append(" domain=").append(cook.getDomain());
    if(cook.getVersion()>0) sb.append(" version=").append(cook.getVersion());
    if(cook.getComment()!=null) sb.append(" comment=").append(cook.getComment());
    if(cook.getSecure()) sb.append(" secure");
    if(cook.isHttpOnly()) sb.append(" http-only");

    return sb.toString();
  }
}
