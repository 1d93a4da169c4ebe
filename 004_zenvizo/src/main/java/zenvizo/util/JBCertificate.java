package zenvizo.util;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.mssante.ConfigurationManager;

@ClassVersion(date = {"03/12/2020", "25/11/2021"}, reason = {"new", "sha1"})
public class JBCertificate
{
   public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
   public static final SimpleDateFormat sdf2=new SimpleDateFormat("dd/MM/yyyy");
   
   String subjectDN;
   String issuerDN;
   BigInteger serialNumber;
   String sha1;
   int version;
   Date notBefore;
   Date notAfter;
   String content;
   
   public JBCertificate()
   {
   }
   
   public JBCertificate(String s)
   {
      if (s!=null)
      {
         try
         {
            String[] t=StringUtility.toArray(s,"\u0001",false);
            setSubjectDN(t[0]);
            setIssuerDN(t[1]);
            setSerialNumber(new BigInteger(t[2],16));
            setVersion(Integer.parseInt(t[3]));
            if (! "-".equals(t[4]))
               setNotBefore(sdf.parse(t[4]));
            if (! "-".equals(t[5]))
               setNotAfter(sdf.parse(t[5]));
            try
            {
               setSha1(t[6]);
            }
            catch(Exception e)
            {
            }
         }
         catch(Exception e)
         {
            throw new IllegalArgumentException("JBCertificate parse error",e);
         }
      }
   }
   
   public JBCertificate(X509Certificate x509)
   {
      if (x509!=null)
      {
         setSubjectDN(x509.getSubjectDN().toString());
         setIssuerDN(x509.getIssuerDN().toString());
         setSerialNumber(x509.getSerialNumber());
         setVersion(x509.getVersion());
         setNotBefore(x509.getNotBefore());
         setNotAfter(x509.getNotAfter());
         try
         {
            setSha1(CertificateUtility.getSha1(x509));
         }
         catch(Exception e)
         {
         }
         try
         {
            setContent(Base64Coder.encode(x509.getEncoded(),0,null));
         }
         catch(CertificateEncodingException cee)
         {
            // On ne renseigne pas le contenu
         }
      }
   }

   public String getSubjectDN()
   {
      return subjectDN;
   }

   public void setSubjectDN(String subjectDN)
   {
      this.subjectDN = subjectDN;
   }

   public String getIssuerDN()
   {
      return issuerDN;
   }

   public void setIssuerDN(String issuerDN)
   {
      this.issuerDN = issuerDN;
   }

   public BigInteger getSerialNumber()
   {
      return serialNumber;
   }

   public void setSerialNumber(BigInteger serialNumber)
   {
      this.serialNumber = serialNumber;
   }

   public int getVersion()
   {
      return version;
   }

   public void setVersion(int version)
   {
      this.version = version;
   }

   public Date getNotBefore()
   {
      return notBefore;
   }

   public void setNotBefore(Date notBefore)
   {
      this.notBefore = notBefore;
   }

   public Date getNotAfter()
   {
      return notAfter;
   }

   public void setNotAfter(Date notAfter)
   {
      this.notAfter = notAfter;
   }
   
   public String getSha1()
   {
      return sha1;
   }

   public void setSha1(String sha1)
   {
      this.sha1 = sha1;
   }

   public String getContent()
   {
      return content;
   }

   public void setContent(String content)
   {
      this.content = content;
   }

   public String getCanonicalPrincipal()
   {
      return ConfigurationManager.getCanonicalPrincipal(getSubjectDN(), getIssuerDN());
   }
   
   /**
    * Produces a line that represents the certificate without its content
    *
    */
   @Override
   public String toString()
   {
      StringBuilder sb= new StringBuilder();
      sb.append(subjectDN);
      sb.append((char)1).append(issuerDN);
      sb.append((char)1).append((serialNumber!=null ? serialNumber.toString(16) : "0"));
      sb.append((char)1).append(version);
      sb.append((char)1).append(notBefore!=null ? sdf.format(notBefore) : "-");
      sb.append((char)1).append(notAfter!=null ? sdf.format(notAfter) : "-");
      sb.append((char)1).append(getSha1());
      return sb.toString();
   }
   
   /**
    * Converts this certificate to a json string that represents the certificate
    * 
    */
   public String toJson()
   {
      StringBuilder sb= new StringBuilder("{\n");
      sb.append("  \"subjectDN\": \"").append(subjectDN).append("\"\n");
      sb.append("  \"issuerDN\": \"").append(issuerDN).append("\"\n");
      sb.append("  \"serialNumber\": ");
      if (serialNumber==null)
         sb.append("null\n");
      else
         sb.append(" \"").append(CertificateUtility.toHexa(serialNumber)).append("\"\n");
      sb.append("  \"sha1\": ");
      if (sha1==null)
         sb.append("null\n");
      else
         sb.append(" \"").append(sha1).append("\"\n");
      sb.append("  \"notBefore\": ");
      if (notBefore==null)
         sb.append("null\n");
      else
         sb.append(" \"").append(sdf2.format(notBefore)).append("\"\n");
      sb.append("  \"notAfter\": ");
      if (notAfter==null)
         sb.append("null\n");
      else
         sb.append(" \"").append(sdf2.format(notAfter)).append("\"\n");
      sb.append("  \"version\": ").append(version).append("\n");
      sb.append("  \"content\": ");
      if (content==null)
         sb.append("null\n");
      else
         sb.append(" \"").append(content).append("\"\n");
      sb.append("}");
      return sb.toString();
   }
}
