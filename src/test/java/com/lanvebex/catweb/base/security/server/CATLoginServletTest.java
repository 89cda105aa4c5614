/*
 * Starts Jetty on a free port with the real web.xml, and an in-memory LDAP directory loaded from
 * stubs/directory.ldif on the port given by the servlet's settings. Each test posts an XML request
 * as the form field xml and compares the XML answer exactly. Tokens are made with a CryptImpl that
 * reads the same settings, so they match what the servlet decrypts. Everything set up in start is
 * shared by all tests.
 */
package com.lanvebex.catweb.base.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Requests to CATLoginServlet as web.xml deploys it, with the directory of stubs/directory.ldif
 * listening on the port of the settings.
 */
public class CATLoginServletTest
{
	private static Server server;
	private static InMemoryDirectoryServer directory;
	private static String url;
	private static String settings;
	private static CryptInterface crypt;

	@BeforeClass
	public static void start() throws Exception
	{
		WebAppContext webapp = new WebAppContext();
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// stubs/webapp provides custom.xml, the page that customTypesAreForwarded expects.
		webapp.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "stubs/webapp"}));
		webapp.setContextPath("/");
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:"+((ServerConnector) server.getConnectors()[0]).getLocalPort()+"/CATLoginServlet";

		// set by the servlet's init
		settings = System.getProperty("LoginServletProperties");
		// CryptImpl reads LoginServletProperties when it is built, so it must be created after
		// server.start.
		crypt = new CryptImpl();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking, so the LDIF entries need not conform to any
		// schema.
		config.setSchema(null);
		// a connection left open by a request soon makes the directory refuse the next ones
		config.setMaxConnections(8);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
			Integer.parseInt(new DirectoryAccessProperties(settings).getProperty("CATDirPortNumber"))));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "stubs/directory.ldif");
		directory.startListening();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// true also closes connections that are still open.
		directory.shutDown(true);
		server.stop();
	}

	/**
	 * Setting doOutput makes the request a POST. The body is the XML, URL-encoded, as the single
	 * field xml. The response is only fetched later, by read.
	 */
	private static HttpURLConnection post(String xml) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(("xml="+URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
		return con;
	}

	private static String read(HttpURLConnection con) throws IOException
	{
		// For status 400 and above getInputStream throws, so the body comes from getErrorStream.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		// The \A delimiter makes next return the whole stream, and trim drops the trailing line
		// break.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
	}

	private static String answer(String status, String token, String message)
	{
		return "<?xml version='1.0'?><Response><Status>"+status+"</Status><Token>"+token
			+"</Token><Message>"+message+"</Message></Response>";
	}

	private static String element(String answer, String name)
	{
		// Uses the first occurrence of the element. For "Token" the start is the index of
		// "<Token>" plus 5 + 2 = 7, just past the tag.
		return answer.substring(answer.indexOf("<"+name+">")+name.length()+2, answer.indexOf("</"+name+">"));
	}

	private static HttpURLConnection login(String token) throws IOException
	{
		return post("<Request><Type>login</Type><Token>"+token+"</Token></Request>");
	}

	private static String check(String token, String appli) throws IOException
	{
		return read(post("<Request><Type>check</Type><Token>"+token+"</Token><ApplicationName>"+appli
			+"</ApplicationName></Request>"));
	}

	@Test
	public void requestErrors() throws IOException
	{
		// A GET with no xml field.
		assertEquals(answer("1", "Undefined", "No XML request found"),
			read((HttpURLConnection) new URL(url).openConnection()));
		assertEquals(answer("1", "Undefined", "XML request parsing KO"), read(post("<Request><Type>")));
		assertEquals(answer("1", "t", "Unhandled request type"),
			read(post("<Request><Type>zzz</Type><Token>t</Token></Request>")));
	}

	@Test
	public void loginChecksThePasswordAndSetsTheCookie() throws IOException
	{
		// A login token is the crypted "user|password". The answer's token is the crypted "user|"
		// plus CATDirSMC.
		HttpURLConnection con = login(crypt.crypt("alice|alicepwd"));
		String ok = read(con);
		String credentials = element(ok, "Token");
		assertEquals(answer("0", credentials, "Login OK"), ok);
		assertEquals("alice|"+new DirectoryAccessProperties(settings).getProperty("CATDirSMC"), crypt.uncrypt(credentials));
		assertTrue(con.getHeaderField("Set-Cookie").startsWith("3DCOMTOKEN="+credentials+";"));

		String wrong = crypt.crypt("alice|bobpwd");
		// On a wrong password the answer echoes the token that was sent.
		assertEquals(answer("1", wrong, "Login KO"), read(login(wrong)));
	}

	@Test
	public void checkGivesTheUnixAccountOfAuthorisedUsers() throws IOException
	{
		String alice = element(read(login(crypt.crypt("alice|alicepwd"))), "Token");
		String bob = element(read(login(crypt.crypt("bob|bobpwd"))), "Token");
		// Decrypts properly but carries an SMC part that should match nothing.
		String wrongSMC = crypt.crypt("alice|wrong");
		// Three rounds of four checks make twelve requests, more than the directory's eight
		// connections, so a request leaving its connection open would make later rounds fail.
		for (int i = 0; i < 3; i++) {
			String ok = check(alice, "Payroll");
			assertEquals(answer("0", alice, element(ok, "Message")), ok);
			// The Message holds the crypted "account|password" of the Unix account.
			assertEquals("alunix|alunixpwd", crypt.uncrypt(element(ok, "Message")));

			assertEquals(answer("1", bob, "Authorization KO"), check(bob, "Payroll"));
			assertEquals(answer("1", alice, "Authorization KO"), check(alice, "Nowhere"));

			assertEquals(answer("1", wrongSMC, "Application data query KO"), check(wrongSMC, "Payroll"));
			// alice is in the group of Billing but has no Billing attributes
			assertEquals(answer("1", alice, "Application data query KO"), check(alice, "Billing"));
		}
	}

	@Test
	public void customTypesAreForwarded() throws IOException
	{
		String page = new String(Files.readAllBytes(Paths.get("stubs/webapp/custom.xml")), "UTF-8").trim();
		// Both request types are expected to answer with the stub page.
		assertEquals(page, read(post("<Request><Type>report</Type><Token>t</Token></Request>")));
		assertEquals(page, read(post("<Request><Type>custo</Type><Token>t</Token></Request>")));
	}

	@Test
	public void customTypeWithoutPathNamesItsSetting() throws IOException
	{
		// Copies the settings with CATCustomServletbroken set to "nowhere" and points the servlet
		// at the copy for this one request.
		File broken = File.createTempFile("LoginServlet", ".properties");
		DirectoryAccessProperties prop = new DirectoryAccessProperties(settings);
		prop.setProperty("CATCustomServletbroken", "nowhere");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			prop.store(out, null);
		}
		System.setProperty("LoginServletProperties", broken.getPath());
		try {
			HttpURLConnection con = post("<Request><Type>broken</Type><Token>t</Token></Request>");
			assertEquals(501, con.getResponseCode());
			// The body names the setting, followed by an HTML-escaped ">".
			assertTrue(read(con).contains("CATCustomServletbroken&gt;"));
		} finally {
			// Restoring in finally keeps the original settings for the other tests, whatever order
			// they run in.
			System.setProperty("LoginServletProperties", settings);
			broken.delete();
		}
	}
}
