/*
 * Authenticates users and hands out application credentials over HTTP, treating GET and POST the
 * same. Each request reads an "xml" parameter and parses it with SAX into a handler that supplies
 * a request type, a token and an application name. It then loads a directory-access implementation
 * and a crypt implementation named in a properties file. Whose path comes from a system property
 * that init stores. The type chooses login, check or custo handling, and each path except custo
 * answers with an XML envelope whose status is 0 on success and 1 on failure.
 */
package com.lanvebex.catweb.base.security.server;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Servlet to manage login / password authentication posted from the web
 */
public class CATLoginServlet extends HttpServlet {

  /**
   * These four fragments are always joined in order around a status, a token and a message, e.g.
   * header + "1" + xToken + "Undefined" + xMessage + "Servlet error" + xFooter.
   */
  private final String xHeader = "<?xml version='1.0'?><Response><Status>";
  private final String xToken = "</Status><Token>";
  private final String xMessage = "</Token><Message>";
  private final String xFooter = "</Message></Response>";
 
  private final String xLogin = "login";
  private final String xCheck = "check";
  private final String xCusto = "custo";
  /**
   * Serves as the separator inside decrypted tokens and inside values before encryption;
   * StringTokenizer treats it as a delimiter set, so a field containing "|" splits into extra
   * tokens.
   */
  private final String xPipe = "|";
  
  private final String idcookie = "3DCOMTOKEN"; // identifier of the cookie. Must be constant !!!
  private String domcookie;
  private String pathcookie;
  
  /**
   * An instance field shared by every request this servlet serves; it changes only when the
   * property is present, so a request without it keeps the previous request's setting.
   */
  private boolean debug;

  /**
   * Basic servlet information
   * @return	String  Servlet description
   */
  public String getServletInfo() {
    return(new String("Login servlet for Authentication to Security Manager purpose"));
  }

  /**
   * HTTP GET Response management
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    // GET and POST share one path, so the xml parameter may come from the query string or the form
    // body.
    performTask(request, response);
  }

  /**
   * HTTP POST Response management
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    performTask(request, response);
  }

  /**
   * Task performing method
   * @see init
   */
  public void performTask(HttpServletRequest request, HttpServletResponse response) {
    try {
      // Set first so that every early-return error response carries it.
      response.setHeader("Content-Type", "text/plain");

      ServletOutputStream out = null;
      String xml;
      
      // Rebuilt on every request from the path init placed in the system properties, so init must
      // have run before any request.
      DirectoryAccessProperties diracProp = new DirectoryAccessProperties(System.getProperty("LoginServletProperties"));
      String isDebug = diracProp.getProperty("CATDirExitImplDebug");
      if (isDebug != null)
    	  debug = isDebug.equals("true");
      if (debug) System.out.println("Retrieve request body ...");

      // Recuperer la chaine xml dans le parametre xml de la requete HTTP
      xml = new String();
      String name;
      // With no parameters at all the else branch answers "No XML request found". With parameters
      // but no "xml" one, xml stays empty, parsing fails, and the answer is "XML request parsing
      // KO".
      Enumeration parameterNames = request.getParameterNames();
      if(parameterNames.hasMoreElements()) {
        while (parameterNames.hasMoreElements()) {
          name = (String)parameterNames.nextElement();
          if (name.equals("xml")) {
            xml = request.getParameter(name);
          }
        }
        if (debug) System.out.println("xml = " +xml);
if (debug) System.out.println("OK done");

        // Analyse via parser SAX
if (debug) System.out.println("Parse XML ...");
        MyDefaultHandler mdh = new MyDefaultHandler();
        SAXParser parser;
        try {
          SAXParserFactory saxfacto = SAXParserFactory.newInstance();
          // no external entities from the request
          saxfacto.setFeature("http://xml.org/sax/features/external-general-entities", false);
          saxfacto.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          parser = saxfacto.newSAXParser();
          parser.parse(new InputSource(new StringReader(xml)),mdh);
        } catch (Exception e) {
          System.out.println("Parsing XML KO : " +e);
          out = response.getOutputStream();
          out.println(xHeader +"1" +xToken +"Undefined" +xMessage +"XML request parsing KO" +xFooter);
          out.close();
          return;
        }
if (debug) System.out.println("OK done");

if (debug) System.out.println("Load directory access and crypting implementations ...");
        ImplementationLoader impload = new ImplementationLoader();
        DirectoryAccessInterface dirac;
        CryptInterface cryptBlackBox;
        try {
          // A configured class that does not implement the expected interface raises
          // ClassCastException here; a null result is handled by the checks that follow.
          dirac 		  = (DirectoryAccessInterface) impload.getImplementation(diracProp, "DirectoryAccessImpl");
          cryptBlackBox = (CryptInterface) impload.getImplementation(diracProp, "CryptImpl");
        } catch (ClassCastException e) {
          System.out.println("Cast to interface class KO");
          out = response.getOutputStream();
          out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Cast to interface class KO" +xFooter);
          out.close();
          return;
        }
if (dirac == null) {
  System.out.println("No implementation of DirectoryAccessInterface found");
  out = response.getOutputStream();
  out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"DirectoryAccess implementation not found" +xFooter);
  out.close();
  return;
}
if (cryptBlackBox == null) {
  System.out.println("No implementation of CryptInterface found");
  out = response.getOutputStream();
  out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Crypt implementation not found" +xFooter);
  out.close();
  return;
}
if (debug) System.out.println("OK done");

        // The type is compared case-insensitively, so "LOGIN" and "Login" both match. A null type
        // would throw NullPointerException and end in the outer "Servlet error" reply.
        if(mdh.getType().toLowerCase().equals(xLogin)) {
if(debug) System.out.println("Call of check ...");
          try {
          	  // Decrypt & check
        	  StringTokenizer stk = new StringTokenizer(cryptBlackBox.uncrypt(mdh.getToken()),xPipe);
           	  String iuser = stk.nextToken(xPipe);
           	  String ipwd = stk.nextToken(xPipe);
              // Success is signalled only by the absence of a DirectoryAccessException; nothing is
              // returned.
              dirac.check(iuser, ipwd, null);
              
              // Create cookie with identity and Security Manager Context value
              String credentials = cryptBlackBox.crypt(iuser +xPipe +diracProp.getProperty("CATDirSMC"));
	          Cookie cook = new Cookie(idcookie, credentials);
	          cook.setDomain(diracProp.getProperty("CATLoginCookieDomain"));
	          cook.setPath(diracProp.getProperty("CATLoginCookiePath"));
	          cook.setSecure(Boolean.valueOf(diracProp.getProperty("CATLoginCookieSecure")).booleanValue());
	          // A missing or non-numeric max-age or version property throws NumberFormatException
	          // before the cookie is added or anything is written, so the client gets only
	          // "Servlet error".
	          cook.setMaxAge(Integer.parseInt(diracProp.getProperty("CATLoginCookieMaxAge")));
	          cook.setVersion(Integer.parseInt(diracProp.getProperty("CATLoginCookieVersion")));
	          response.addCookie(cook);
              
              out = response.getOutputStream();
              out.println(xHeader +"0" +xToken +credentials +xMessage +"Login OK" +xFooter);
          } catch (DirectoryAccessException ee) {
System.out.println("KO " +ee +" !");
            out = response.getOutputStream();
            out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Login KO" +xFooter);
            out.close();
            return;
          }
if (debug) System.out.println("OK done");
        } else if(mdh.getType().toLowerCase().equals(xCheck)) {
            // Decrypt
          	StringTokenizer stk = new StringTokenizer(cryptBlackBox.uncrypt(mdh.getToken()),xPipe);
            String iuser = stk.nextToken(xPipe);
            String iSMC  = stk.nextToken(xPipe);

if(debug) System.out.println("Call of isAuthorised ...");
            try {
              // Authorization must pass before any application data is read; a refusal returns
              // "Authorization KO".
              dirac.isAuthorised(iuser, mdh.getAppli());
            } catch (DirectoryAccessException ee) {
System.out.println("KO " +ee +" !");
            out = response.getOutputStream();
            out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Authorization KO" +xFooter);
            out.close();
            return;
          }
if (debug) System.out.println("OK done");

          StringBuffer ouser = new StringBuffer();
          StringBuffer opwd = new StringBuffer();
if (debug) System.out.println("Call of getApplicationInfo ...");
          try {
            // Both calls fill the StringBuffers as output parameters, reading the "User" and then
            // the "Password" attribute for the "UNIX" entry of the application.
            dirac.getApplicationInfo(iuser, mdh.getAppli(), "UNIX", "User", ouser, iSMC);
            dirac.getApplicationInfo(iuser, mdh.getAppli(), "UNIX", "Password", opwd, iSMC);

            // The application account is sent back encrypted as "user|password" in the Message
            // element, while the incoming token is echoed unchanged.
            String message = cryptBlackBox.crypt(ouser.toString() +xPipe +opwd.toString());

            out = response.getOutputStream();
            out.println(xHeader +"0" +xToken +mdh.getToken() +xMessage +message +xFooter);
          }catch (DirectoryAccessException ee) {
System.out.println("KO " +ee +" !");
            out = response.getOutputStream();
            out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Application data query KO" +xFooter);
            out.close();
            return;
          }
if (debug) System.out.println("OK done");
        } else if(mdh.getType().toLowerCase().equals(xCusto)) {
          ServletContext sc = this.getServletContext() ;
          // The target path is read from the properties on each request. Forwarding hands the
          // response to that resource, so this servlet writes nothing on this path.
          RequestDispatcher rd = sc.getRequestDispatcher(diracProp.getProperty("CATLoginServletURICusto"));
          if (rd != null) {
            // forward redirection for needs of response streams
            rd.forward(request, response) ;
          } else {
            // this path is not valid, send error code instead
            response.sendError(501, "Do check value of property named <CATLoginServletURICusto>");
          }
        } else {
// Any type other than login, check or custo is refused with status 1 and the caller's token
// echoed.
System.out.println("Unhandled request type");
          out = response.getOutputStream();
          out.println(xHeader +"1" +xToken +mdh.getToken() +xMessage +"Unhandled request type" +xFooter);
          out.close();
          return;
        }
      } else {
System.out.println("Retrieve XML Request KO");
        out = response.getOutputStream();
        out.println(xHeader +"1" +xToken +"Undefined" +xMessage +"No XML request found" +xFooter);
        out.close();
        return;
      }
      // the custo path never opens the stream
      if (out != null) out.close();
    } catch (Exception e) {
// Catches everything not handled above, including tokenizer, number-format and I/O exceptions, and
// resets the content type before writing a generic failure.
System.out.println("Login servlet failed : " +e);
e.printStackTrace();
        response.setHeader("Content-Type", "text/plain");
        try {
          ServletOutputStream out = response.getOutputStream();
          out.println(xHeader +"1" +xToken +"Undefined" +xMessage +"Servlet error" +xFooter);
          out.close();
        } catch (IOException ioe) {
// If even the fallback reply cannot be written, the failure is only logged.
System.out.println("Fatal error : " +ioe);
ioe.printStackTrace();
        }
      }
  }

  /**
   * Servlet initialization method
   */
  public void init(ServletConfig config) throws ServletException {
    // Must run before the system-property write so the servlet config is available through the
    // superclass.
    super.init(config);
    
    Properties sysprop = System.getProperties();
    // The path goes into JVM-wide system properties, so every servlet in the same JVM reads one
    // shared value and a later init overwrites it. A missing init parameter makes Properties.put
    // throw NullPointerException, which fails init.
    sysprop.put("LoginServletProperties",config.getInitParameter("LoginServletProperties"));
    System.setProperties(sysprop);
    
  }
}
