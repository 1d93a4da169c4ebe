package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@ClassVersion(date = "03/12/2020", reason = "new")
public class JBCertificateContainer
{
   JBCertificate[] certificates;

   public JBCertificateContainer()
   {
   }
   
   public JBCertificateContainer(String s)
   {
      if (s!=null)
      {
         try
         {
            String[] t=StringUtility.toArray(Base64Coder.decode(s),"\u0002",false);
            certificates=new JBCertificate[t.length];
            for(int i=0;i<t.length;i++)
            {
               certificates[i]=new JBCertificate(t[i]);
            }
         }
         catch(Exception e)
         {
            throw new IllegalArgumentException("JBCertificateContainer parse error",e);
         }
      }
   }
   
   public JBCertificateContainer(X509Certificate[] x509)
   {
      if (x509!=null)
      {
         certificates=new JBCertificate[x509.length];
         for(int i=0;i<x509.length;i++)
         {
            certificates[i]=new JBCertificate(x509[i]);
         }
      }
   }

   public JBCertificate[] getCertificates()
   {
      return certificates;
   }

   public void setCertificates(JBCertificate[] certificates)
   {
      this.certificates = certificates;
   }
   
   @Override
   public String toString()
   {
      StringBuilder sb= new StringBuilder();
      for(int i=0;i<certificates.length;i++)
      {
         if (i>0)
            sb.append((char)2);
         sb.append(certificates[i].toString());
      }
      return Base64Coder.encode(sb.toString().getBytes(),0,null);
   }
   
   public String assemble()
   {
      StringBuilder sb= new StringBuilder();
      for(int i=0;i<certificates.length;i++)
      {
         if (i>0)
            sb.append("|");
         sb.append(certificates[i].getContent());
      }
      return sb.toString();
   }
   
   public static X509Certificate[] parse(String s)
   throws Exception
   {
      String[] t=StringUtility.toArray(s,"|",false);
      X509Certificate[] x509=new X509Certificate[t.length];
      CertificateFactory cf=CertificateFactory.getInstance("X.509");
      for(int i=0;i<t.length;i++)
      {
         byte[] buff=Base64Coder.decodeBlock(t[i]);
         InputStream inStream = new ByteArrayInputStream(buff);
         x509[i]=(X509Certificate)cf.generateCertificate(inStream);
         inStream.close();
      }
      return x509;
   }
}
