/*
 * Serializable holder for one principal, a type that defaults to "R", and a permission string;
 * clone copies all three references into a new instance.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class PrincipalPermission implements Serializable
  {
  String principal;
  String type="R";
  String permission;

  public void setPrincipal(String val) { this.principal=val; }
  public String getPrincipal() { return principal; }

  public void setType(String val) { this.type=val; }
  public String getType() { return type; }

  public void setPermission(String val) { this.permission=val; }
  public String getPermission() { return permission; }
  
  @Override
  public Object clone()
    {
    PrincipalPermission p=new PrincipalPermission();
    p.setPrincipal(getPrincipal());
    p.setType(getType());
    p.setPermission(getPermission());
    return p;
    }
  }
