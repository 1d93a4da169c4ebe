/*
 * Holds the routing data of one mail handled by an Apicrypt proxy, together with the MailMessage
 * itself, and renders it as properties, JSON or XML. The string fields are plain bean properties.
 * getProperties, getAllRcpt and toJson read only those fields. toXml reads only ident from them
 * and takes every other value from the MailMessage, so setMail must be called before toXml.
 * mapAddress rewrites the to, cc and bcc lists in place, so every later rendering sees the mapped
 * addresses.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;

public class ApicryptProxyMail
{
    /**
     * Platform line separator, used only by toXml; the other renderings use "\n".
     */
    static final String nl = System.getProperty("line.separator");
    
    /**
     * to, cc and bcc each hold a comma-separated address list, as split and joined by getAllRcpt
     * and mapAddress.
     */
    String ident, from, localTime, suivi, to, cc, bcc;
    MailMessage mail;
    
    public String getIdent()
    {
        return ident;
    }

    public void setIdent(String ident)
    {
        this.ident = ident;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getLocalTime()
    {
        return localTime;
    }

    public void setLocalTime(String localTime)
    {
        this.localTime = localTime;
    }

    public String getSuivi()
    {
        return suivi;
    }

    public void setSuivi(String suivi)
    {
        this.suivi = suivi;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public MailMessage getMail()
    {
        return mail;
    }

    public void setMail(MailMessage mail)
    {
        this.mail = mail;
    }

    /**
     * Properties.setProperty stores through put, and put rejects a null value with a
     * NullPointerException. This subclass turns null into "" inside put, so every unset field
     * still appears under its key, as an empty string.
     */
    public Properties getProperties()
    {
        //evite les NPE du a l'api.
        Properties p = new Properties()
        {
            @Override
            public synchronized Object put(Object key, Object value)
            {
                if (value == null)
                    value = "";
                
                return super.put(key, value);
            }
        };
        p.setProperty("ident", ident);
        p.setProperty("from", from);
        p.setProperty("localTime", localTime);
        p.setProperty("suivi", suivi);
        p.setProperty("to", to);
        p.setProperty("cc", cc);
        p.setProperty("bcc", bcc);
        return p;
    }
    
    /**
     * Joins the non-empty lists in to, cc, bcc order, adding a comma only when the buffer already
     * holds something. Example: to "a@x", cc empty, bcc "b@y" gives "a@x,b@y"; all three empty
     * gives "".
     */
    public String getAllRcpt()
    {
        StringBuilder sb = new StringBuilder();
        if (!StringUtility.isEmpty(to))
            sb.append(to);
        if (!StringUtility.isEmpty(cc))
        {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(cc);
        }
        if (!StringUtility.isEmpty(bcc))
        {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(bcc);
        }
        return sb.toString();
    }
    
    public void mapAddress(Map<String, String> map)
    {
        if (map == null)
            return;
        
        to = mapAddress(map, to);
        cc = mapAddress(map, cc);
        bcc = mapAddress(map, bcc);
    }
    
    /**
     * Splits the list on commas and swaps each address that has a non-null map entry for that
     * entry, then rejoins with commas. Example: map {"a@x" -> "b@y"} turns "a@x,c@z" into
     * "b@y,c@z". A null list stays null rather than becoming "".
     */
    private String mapAddress(Map<String, String> map, String rcpt)
    {
        if (rcpt == null)
            return null;
        
        String[] tos = StringUtility.toArray(rcpt, ",", true);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tos.length; i++)
        {
            String mail = tos[i];
            if (map.get(mail) != null)
                mail = map.get(mail);
            
            if (sb.length() > 0)
                sb.append(",");
            sb.append(mail);
        }
        return sb.toString();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("PROPERTIES: ==========================\n");
        sb.append(StringUtility.printProperties(getProperties()));
        sb.append("\n\nMAIL: ==========================\n");
        // Any exception while writing the mail, including a null mail, is ignored, and the output
        // then ends after the MAIL header.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            getMail().writeTo(baos);
            sb.append(baos.toString());
            sb.append("\n==========================\n");
        }
        catch (Exception e){};
        return sb.toString();
    }
    
    public String toJson()
    {
        // Values are appended without JSON escaping; empty or null fields are left out.
        StringBuilder sb = new StringBuilder("{\n");

        if (!StringUtility.isEmpty(ident))
            sb.append("  \"ident\": \"").append(ident).append("\"\n");
        if (!StringUtility.isEmpty(from))
            sb.append("  \"from\": \"").append(from).append("\"\n");
        if (!StringUtility.isEmpty(localTime))
            sb.append("  \"localTime\": \"").append(localTime).append("\"\n");
        if (!StringUtility.isEmpty(suivi))
            sb.append("  \"suivi\": \"").append(suivi).append("\"\n");
        
        if (!StringUtility.isEmpty(to))
            sb.append("  \"to\": \"").append(to).append("\"\n");
        if (!StringUtility.isEmpty(cc))
            sb.append("  \"cc\": \"").append(cc).append("\"\n");
        if (!StringUtility.isEmpty(bcc))
            sb.append("  \"bcc\": \"").append(bcc).append("\"\n");
        
        sb.append("}\n");
        // Each member line ends in a quote and a line break, so only a break followed by another
        // member gets a comma, and the last member before "}" gets none. Example: ident "A" and
        // from "B" give "ident": "A", then "from": "B" on the next line. With every field empty
        // the result is "{\n}\n".
        return sb.toString().replace("\"\n  \"", "\",\n  \""); // a comma between members
    }
    
    
    public String toXml()
    {
        // The pattern uses "HH", the 24-hour clock, so 14:05 prints as 14:05.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.append(nl).append("<StructureXMLApicrypt>").append(nl);
        // ident is appended unescaped, and a null ident prints as "null".
        sb.append("  <IDENT>").append(ident).append("</IDENT>").append(nl);
        sb.append("  <message>").append(nl);
        sb.append("    <from>").append(MailUtility.getEmailAddress(getMail().getFromAddress())).append("</from>").append(nl);
        sb.append("    <to>").append(nl);
        // The null check sits in the loop condition, so a mail without recipients still yields an
        // empty to element; cc and bcc follow the same pattern.
        for (int i = 0; getMail().getTo() != null && i < getMail().getTo().length; i++)
            sb.append("      <email>").append(MailUtility.getEmailAddress(getMail().getTo()[i])).append("</email>").append(nl);
        sb.append("    </to>").append(nl);
        sb.append("    <cc>").append(nl);
        for (int i = 0; getMail().getCc() != null && i < getMail().getCc().length; i++)
            sb.append("      <email>").append(MailUtility.getEmailAddress(getMail().getCc()[i])).append("</email>").append(nl);
        sb.append("    </cc>").append(nl);
        sb.append("    <bcc>").append(nl);
        for (int i = 0; getMail().getBcc() != null && i < getMail().getBcc().length; i++)
            sb.append("      <email>").append(MailUtility.getEmailAddress(getMail().getBcc()[i])).append("</email>").append(nl);
        sb.append("    </bcc>").append(nl);
        // The timestamp comes from the mail's own date, not from the localTime field.
        sb.append("    <LOCALTIME>").append(sdf.format(getMail().getDate())).append("</LOCALTIME>").append(nl);
        sb.append("    <data>").append(nl);
        sb.append("    </data>").append(nl);
        // suivi is built from the mail's Message-ID through MailUtility.getEmailAddress, not from
        // the suivi field.
        sb.append("    <suivi>").append(MailUtility.getEmailAddress(getMail().getMessageId())).append("</suivi>").append(nl);
        sb.append("  </message>").append(nl);
        sb.append("</StructureXMLApicrypt>");
        return sb.toString();
    }

    /**
     * Reads the mail file named by the first argument, has ApicryptClient build the proxy mail
     * from it, and prints the toString and toJson renderings.
     */
    public static final void main(String[] args) throws Exception
    {
        MailMessage mm = new MailMessage(new File(args[0]), true, false);
        ApicryptProxyMail ret = ApicryptClient.FromProxyMail(mm);
        System.out.println(ret.toString());
        System.out.println("-------------------------------");
        System.out.println(ret.toJson());
    }
    
}
