/*
 * Servlet mapping both GET and POST to one handler that builds a PDF from the request parameters.
 * Each parameter becomes a "key = value" line for PDFGenerator, which writes into an in-memory
 * buffer; the buffer is then sent as the application/pdf response body.
 */
package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.util.PDFGenerator;
import zenvizo.util.StringUtility;

public class PdfGeneratorServlet
  extends AbstractServlet
{
  public void doGet(HttpServletRequest request,HttpServletResponse response) 
    throws IOException,ServletException
  {
    execute(request,response,"get");
  }
  public void doPost(HttpServletRequest request,HttpServletResponse response) 
    throws IOException,ServletException
  {
    execute(request,response,"post");
  }
  protected void execute(HttpServletRequest request,HttpServletResponse response,String method) 
    throws IOException,ServletException
  {
    // The content type is set before generation, so the response is labelled PDF even if
    // generation fails.
    response.setContentType("application/pdf");
    PDFGenerator gen = new PDFGenerator();
    for (Iterator it=request.getParameterMap().keySet().iterator();it.hasNext();)
    {
      String key = (String)it.next();
      // Parameter map values are String arrays; they are passed to StringUtility.ToString with a
      // comma separator argument before being handed to the generator.
      String value = StringUtility.ToString(request.getParameterMap().get(key),",");
      gen.addParam(key+" = "+value);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // If generate throws, the exception is dropped and whatever was buffered, possibly nothing, is
    // still written as the response.
    try {gen.generate(baos);}catch(Exception e) {}
    response.getOutputStream().write(baos.toByteArray());
  }
}
