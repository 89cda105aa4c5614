/*
 * Handles login and authorization requests sent as XML in the "xml" parameter. performTask loads
 * the configuration from the path that init stored in a system property. It parses the request,
 * loads the directory and cipher implementations, then acts on the request type. Each outcome is
 * one XML line built from the four markup fields with a 0 or 1 status. Early failures write that
 * line, close the stream and return at once. Only forwarded requests leave the response to another
 * servlet.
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

// Login servlet: reads an XML request from the "xml" parameter and handles it by type.
//   - login: decrypts the token (user|password), checks it against the directory,
//            sets the token cookie and returns the encrypted credentials
//   - check: decrypts the token (user|SMC), checks authorization for the application
//            and returns the encrypted UNIX user|password of that application
//   - other: forwards to the servlet configured in property CATCustomServlet<type>
//            (for type custo, CATLoginServletURICusto when that one is not set)
// Answers are XML documents with Status (0 successful, 1 failed), Token and Message.
public class CATLoginServlet extends HttpServlet
{
    /**
     * The four fragments join as xHeader+status+xToken+token+xMessage+text+xFooter, e.g. "<?xml
     * version='1.0'?><Response><Status>0</Status><Token>T</Token><Message>Login
     * OK</Message></Response>"; token and text are inserted without escaping.
     */
    private final String xHeader  = "<?xml version='1.0'?><Response><Status>";
    private final String xToken   = "</Status><Token>";
    private final String xMessage = "</Token><Message>";
    private final String xFooter  = "</Message></Response>";
    private final String xLogin   = "login";
    private final String xCheck   = "check";
    private final String xCusto   = "custo";
    private final String xPipe    = "|";
    private final String idcookie = "3DCOMTOKEN";// The token cookie 
    /**
     * Assigned nowhere in the shown code; the cookie domain and path come from properties on each
     * login.
     */
    private String domcookie;
    private String pathcookie;
    /**
     * Instance field shared by all requests to this servlet.
     */
    private boolean debug;

    public String getServletInfo() {
        return new String("Login servlet for Authentication to Security Manager purpose");
    }

    // Methods for HTTP Get Requests:
    public void doGet(HttpServletRequest request,HttpServletResponse response)
	 {
		 // GET and POST go through the same path, so the xml parameter may come from the query
		 // string or the form body.
		 performTask(request, response);
	 }
	 
	 //Method for HTTP Post Requests
	 public void doPost(HttpServletRequest request,HttpServletResponse response)
	 {
		 performTask(request, response);
	 }

   /**
    * Catches every exception at the end and turns it into a status 1 "Servlet error" answer, so
    * callers always get the XML shape unless the request was forwarded or rejected with sendError.
    */
   public void performTask(HttpServletRequest request,HttpServletResponse response) {
        try {
            // Process request
            response.setHeader("Content-Type", "text/plain");
            ServletOutputStream out = null;
            // Built anew on every request from the system property that init sets, so init must
            // have run first.
            DirectoryAccessProperties diracProp = new DirectoryAccessProperties(System.getProperty("LoginServletProperties"));
            String isDebug = diracProp.getProperty("CATDirExitImplDebug");
            // When the property is absent, debug keeps whatever value an earlier request left in
            // the field.
            if (isDebug != null)
                debug = isDebug.equals("true");

            if (debug)
                System.out.println("Retrieve request body ...");
            String xml = new String();
            Enumeration parameterNames = request.getParameterNames();
            // This only checks that some parameter exists; if parameters exist but none is named
            // xml, xml stays the empty string and the parse below fails with "XML request parsing
            // KO".
            if (parameterNames.hasMoreElements()) {
                String name;
                while (parameterNames.hasMoreElements()) {
                    name = (String) parameterNames.nextElement();
                    // getParameter returns the first value when xml is sent more than once.
                    if (name.equals("xml"))
                        xml = request.getParameter(name);
                }

                if (debug)
                    System.out.println("xml = "+xml);
                if (debug)
                    System.out.println("OK done");

                if (debug)
                    System.out.println("Parse XML ...");
                MyDefaultHandler mdh = new MyDefaultHandler();
                try {
                    SAXParserFactory saxfacto = SAXParserFactory.newInstance();
                    // The request comes from the client: no external entities or DTDs
                    saxfacto.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxfacto.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxfacto.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    SAXParser parser = saxfacto.newSAXParser();
                    // Parsing fills the handler, whose getType, getToken and getAppli values drive
                    // every branch below.
                    parser.parse(new InputSource(new StringReader(xml)), mdh);
                } catch(Exception ee) {
                    System.out.println("Parsing XML KO : "+ee);
                    out = response.getOutputStream();
                    // The token is reported as Undefined because the request could not be read.
                    out.println(xHeader+"1"+xToken+"Undefined"+xMessage+"XML request parsing KO"+xFooter);
                    out.close();
                    return;
                }
                if (debug)
                    System.out.println("OK done");

                if (debug)
                    System.out.println("Load directory access and crypting implementations ...");
                ImplementationLoader impload = new ImplementationLoader();
                DirectoryAccessInterface dirac;
                CryptInterface cryptBlackBox;
                try {
                    // The property keys name the implementations; a loaded object of the wrong
                    // type fails at the cast, while a null result is reported by the two checks
                    // below.
                    dirac = (DirectoryAccessInterface) impload.getImplementation(diracProp,"DirectoryAccessImpl");
                    cryptBlackBox = (CryptInterface) impload.getImplementation(diracProp,"CryptImpl");
                } catch(ClassCastException ee) {
                    System.out.println("Cast to interface class KO");
                    out = response.getOutputStream();
                    out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Cast to interface class KO"+xFooter);
                    out.close();
                    return;
                }
                if (dirac == null) {
                    System.out.println("No implementation of DirectoryAccessInterface found");
                    out = response.getOutputStream();
                    out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"DirectoryAccess implementation not found"+xFooter);
                    out.close();
                    return;
                }
                if (cryptBlackBox == null) {
                    System.out.println("No implementation of CryptInterface found");
                    out = response.getOutputStream();
                    out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Crypt implementation not found"+xFooter);
                    out.close();
                    return;
                }
                if (debug)
                    System.out.println("OK done");

                // toLowerCase makes the type match case-insensitive, so "LOGIN" and "Login" both
                // take this branch.
                if (mdh.getType().toLowerCase().equals(xLogin)) {
                    if (debug)
                        System.out.println("Call of check ...");
                    try {
                        // For a decrypted token "user1|pw1" the tokenizer yields iuser "user1" and
                        // ipwd "pw1". A token without a pipe throws NoSuchElementException. That
                        // exception is not a DirectoryAccessException, so the outer catch answers
                        // "Servlet error".
                        StringTokenizer stk = new StringTokenizer(cryptBlackBox.uncrypt(mdh.getToken()),xPipe);
                        String iuser = stk.nextToken(xPipe);
                        String ipwd = stk.nextToken(xPipe);
                        // A rejected user or password throws DirectoryAccessException, which
                        // becomes "Login KO" with the request token echoed back.
                        dirac.check(iuser,ipwd,null);
                        // The new token carries the user and the configured SMC, not the password,
                        // and the check branch later splits it into exactly these two parts.
                        String credentials = cryptBlackBox.crypt(iuser+xPipe+diracProp.getProperty("CATDirSMC"));
                        Cookie cook = new Cookie(idcookie,credentials);
                        cook.setDomain(diracProp.getProperty("CATLoginCookieDomain"));
                        cook.setPath(diracProp.getProperty("CATLoginCookiePath"));
                        // Boolean.valueOf gives false when the property is missing or not "true".
                        cook.setSecure(Boolean.valueOf(diracProp.getProperty("CATLoginCookieSecure")).booleanValue());
                        // A missing or non-numeric max-age or version property makes parseInt
                        // throw NumberFormatException; the cookie is then never added and the
                        // outer catch answers "Servlet error".
                        cook.setMaxAge(Integer.parseInt(diracProp.getProperty("CATLoginCookieMaxAge")));
                        cook.setVersion(Integer.parseInt(diracProp.getProperty("CATLoginCookieVersion")));
                        // The cookie is added before the body is written, since headers can no
                        // longer change once output is committed.
                        response.addCookie(cook);
                        out = response.getOutputStream();
                        // The same encrypted credentials go out both as the cookie and as the
                        // Token element.
                        out.println(xHeader+"0"+xToken+credentials+xMessage+"Login OK"+xFooter);
                    } catch(DirectoryAccessException ee) {
                        System.out.println("KO "+ee+" !");
                        out = response.getOutputStream();
                        out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Login KO"+xFooter);
                        out.close();
                        return;
                    }
                    if (debug)
                        System.out.println("OK done");

                } else if (mdh.getType().toLowerCase().equals(xCheck)) {
                    // This is outside the try below, so a token that fails to decrypt or lacks a
                    // pipe reaches the outer catch instead of "Authorization KO".
                    StringTokenizer stk = new StringTokenizer(cryptBlackBox.uncrypt(mdh.getToken()),xPipe);
                    String iuser = stk.nextToken(xPipe);
                    String iSMC = stk.nextToken(xPipe);

                    if (debug)
                        System.out.println("Call of isAuthorised ...");
                    try {
                        // Only the exception counts here; a normal return means the user may use
                        // the application named in the request.
                        dirac.isAuthorised(iuser,mdh.getAppli());
                    } catch(DirectoryAccessException ee) {
                        System.out.println("KO "+ee+" !");
                        out = response.getOutputStream();
                        out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Authorization KO"+xFooter);
                        out.close();
                        return;
                    }
                    if (debug)
                        System.out.println("OK done");

                    StringBuffer ouser = new StringBuffer();
                    StringBuffer opwd  = new StringBuffer();
                    if (debug)
                        System.out.println("Call of getApplicationInfo ...");
                    try {
                        // The two StringBuffers are output arguments filled by the directory; both
                        // lookups must succeed before anything is written.
                        dirac.getApplicationInfo(iuser,mdh.getAppli(),"UNIX","User",ouser,iSMC);
                        dirac.getApplicationInfo(iuser,mdh.getAppli(),"UNIX","Password",opwd,iSMC);
                        // The application's user and password are joined with a pipe and
                        // encrypted, e.g. "appuser|apppw", and sent in Message while Token echoes
                        // the request token unchanged.
                        String message = cryptBlackBox.crypt(ouser.toString()+xPipe+opwd.toString());
                        out = response.getOutputStream();
                        out.println(xHeader+"0"+xToken+mdh.getToken()+xMessage+message+xFooter);
                    } catch(DirectoryAccessException ee) {
                        System.out.println("KO "+ee+" !");
                        out = response.getOutputStream();
                        out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Application data query KO"+xFooter);
                        out.close();
                        return;
                    }
                    if (debug)
                        System.out.println("OK done");

                } else {
                    // The key uses the type with its original case, so type "Foo" looks up
                    // CATCustomServletFoo. For type "Custo", if CATCustomServletCusto is unset,
                    // the lowercase match switches the key to CATLoginServletURICusto.
                    String key = "CATCustomServlet"+mdh.getType();
                    if (diracProp.getProperty(key) == null && mdh.getType().toLowerCase().equals(xCusto))
                        key = "CATLoginServletURICusto";
                    String custom = diracProp.getProperty(key);
                    // A missing or empty property ends in the "Unhandled request type" answer
                    // instead of a forward.
                    if (custom != null && custom.length() > 0) {
                        ServletContext sc = getServletContext();
                        // The servlet API requires the configured path to begin with "/";
                        // otherwise getRequestDispatcher throws IllegalArgumentException, which
                        // the outer catch reports.
                        RequestDispatcher rd = sc.getRequestDispatcher(custom);
                        // After forwarding, the target servlet writes the whole response, so out
                        // stays null here.
                        if (rd != null)
                            rd.forward(request,response);
                        else
                            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,"Do check value of property named <"+key+">");
                    } else {
                        System.out.println("Unhandled request type");
                        out = response.getOutputStream();
                        out.println(xHeader+"1"+xToken+mdh.getToken()+xMessage+"Unhandled request type"+xFooter);
                        out.close();
                        return;
                    }
                }
            } else {
                System.out.println("Retrieve XML Request KO");
                out = response.getOutputStream();
                out.println(xHeader+"1"+xToken+"Undefined"+xMessage+"No XML request found"+xFooter);
                out.close();
                return;
            }
            // No stream was opened when the request was forwarded or answered by sendError
            if (out != null)
                out.close();
        } catch(Exception exc) {
            System.out.println("Login servlet failed : "+exc);
            exc.printStackTrace();
            // The header is set again because this path can be reached before or after the first
            // setting.
            response.setHeader("Content-Type", "text/plain");
            try {
                ServletOutputStream out = response.getOutputStream();
                out.println(xHeader+"1"+xToken+"Undefined"+xMessage+"Servlet error"+xFooter);
                out.close();
            } catch(IOException ioe) {
                System.out.println("Fatal error : "+ioe);
                ioe.printStackTrace();
            }
        }
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        Properties sysprop = System.getProperties();
        // Properties extends Hashtable, so a missing init parameter makes put throw
        // NullPointerException. The path is stored JVM-wide, so every request's performTask can
        // read it.
        sysprop.put("LoginServletProperties",config.getInitParameter("LoginServletProperties"));
        System.setProperties(sysprop);
    }
}
