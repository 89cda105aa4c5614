/*
 * Checks users against an LDAP directory using settings loaded from a properties file whose path
 * comes from the LoginServletProperties system property. Each public method validates its
 * arguments and the host, port, naming-attribute and suffix settings. It then builds the user's DN
 * as attribute=escaped name,suffix, opens a fresh LDAP version 3 context, performs one bind or
 * search, and closes the context. check binds as the user, isAuthorised binds anonymously and
 * tests group membership, and getApplicationInfo binds as a fixed manager entry to read a
 * per-application attribute of the user. Success returns 0, and every failure prints a console
 * line and throws DirectoryAccessException.
 */
package com.lanvebex.catweb.base.security.server;

import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * DirectoryAccessImpl is an implementation of DirectoryAccessInterface based on LDAP technology
 */
public class DirectoryAccessImpl implements DirectoryAccessInterface {

	/**
	 * Set once in the constructor; when true, each step prints a progress line to standard output,
	 * while error lines are printed whether or not it is set.
	 */
	private boolean debug;
	
	/**
	 * Field initializers run before the constructor body even though diracProp is declared below,
	 * so the properties are already loaded here; only the exact string "true" turns debug on, and
	 * any other value or an absent key leaves it false.
	 */
	public DirectoryAccessImpl() {
		String isDebug = diracProp.getProperty("CATDirExitImplDebug");
        if (isDebug != null) {
            debug = isDebug.equals("true");
        }
	}
	
    /**
     * Read once per instance and shared by all three methods; if the file cannot be read the set
     * stays empty, and every later call then fails the settings check with "Environment is null".
     */
    private DirectoryAccessProperties diracProp = new DirectoryAccessProperties(
    	System.getProperty("LoginServletProperties") 
        );			 
					 
	/**
	 * Verifies a password by attempting a simple bind as the user; the bind itself is the whole
	 * test, so no search is made. Returns 0 only when both the bind and the close succeed.
	 */
	public int	check(String rdn,
		  			  String pwd,
		  			  String info)
			throws DirectoryAccessException
	{
		String host, port, prefix, suffix, dn;
		Properties envLDAP;
		DirContext contextLDAP;
		    
		/*
		 * basic checks
		 */
	    if (debug) System.out.println("Basic checks...");
		if (rdn == null || rdn.length() == 0) {
		    System.out.println("User is null");
			throw new DirectoryAccessException("User is null");
		}
		// An empty password must be refused before reaching the server, because LDAP servers treat
		// a simple bind with a DN and an empty password as an unauthenticated bind, which can
		// succeed without proving anything.
		if (pwd == null || pwd.length() == 0) {
		    System.out.println("Password is null");
			throw new DirectoryAccessException("Password is null");
		}
		host = diracProp.getProperty("CATDirHostname");
    	port = diracProp.getProperty("CATDirPortNumber");
    	prefix = diracProp.getProperty("CATDirDnPolicy");
    	suffix = diracProp.getProperty("CATDirUserSuffix");
    	// All four settings are required, and a missing key is treated the same as an empty value.
    	if (host == null || port == null || prefix == null || suffix == null || 
    		host.length() == 0 || port.length() == 0 || prefix.length() == 0 || suffix.length() == 0) {
		    System.out.println("Environment is null");
    		throw new DirectoryAccessException("Environment is null");
    	}
	    if (debug) System.out.println("OK done");
		
		/*
		 * Build user dn
	 	*/
	    if (debug) System.out.println("Build the dn of the user...");
        // escapeValue escapes DN special characters in the user name, so for prefix uid, name
        // "a,b" and suffix ou=people,dc=ex the DN is uid=a\,b,ou=people,dc=ex rather than a DN
        // with an extra component.
        dn = new String(prefix+"="+Rdn.escapeValue(rdn)+","+suffix);
	    if (debug) System.out.println("OK done");
        
        /*
         * Build environment
        */
        if (debug) System.out.println("Build LDAP environment...");
        envLDAP = new Properties();
        // Both JNDI keys must be present in the properties file, since Properties, being a
        // Hashtable, throws NullPointerException when given a null value.
        envLDAP.put(Context.INITIAL_CONTEXT_FACTORY, 
        			diracProp.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        envLDAP.put(Context.URL_PKG_PREFIXES,
        			diracProp.getProperty(Context.URL_PKG_PREFIXES));
        envLDAP.put(Context.PROVIDER_URL, 
		            "ldap://"+host+":"+port+"/");
        envLDAP.put("java.naming.ldap.version", "3");
        			
        /*
         * user directory authentication
         */
        envLDAP.put(Context.SECURITY_AUTHENTICATION, "simple");
        envLDAP.put(Context.SECURITY_PRINCIPAL, dn);
        envLDAP.put(Context.SECURITY_CREDENTIALS, pwd);
	    if (debug) System.out.println("OK done");
	    if (debug) System.out.println("Try directory authentication with credentials ["+dn+"|****]...");
	    try {
           	// Constructing the context performs the bind, so a wrong password, an unknown DN and
           	// an unreachable server all surface here as the same "Authentication error".
           	contextLDAP = new InitialDirContext(envLDAP);
		} catch(Exception e) {
		    System.out.println("!! Authentication error: "+e);
			throw new DirectoryAccessException("!! Authentication error: "+e);
		}
	    if (debug) System.out.println("OK done");
	    
	    /*
	     * disconnection from directory
	     */
	    if (debug) System.out.println("Disconnecting from the LDAP server...");
	    if (contextLDAP != null) {
	    	try {
	    		contextLDAP.close();
	    	} catch(Exception e) {
			    System.out.println("Disconnection error: "+e);
	    		throw new DirectoryAccessException("Disconnection error: "+e);
	    	}
	    }
	    if (debug) System.out.println("OK done");
		// Always 0; callers learn of a failure only through the exception.
		return(0);
	}
					 
	/**
	 * Decides whether the user is listed as a member of the application's group entry. The check
	 * runs over an anonymous connection, so the server must allow anonymous reads of that group's
	 * member attribute.
	 */
	public int	isAuthorised(String rdn,
		  			  		  String appli)
		  throws DirectoryAccessException
	{
		String host, port, prefix, usuffix, gsuffix, dn, application;
		Properties envLDAP;
		DirContext contextLDAP;
		SearchControls sc;
		NamingEnumeration res;
		String filter;

		/*
		 * basic checks
		 */
	    if (debug) System.out.println("Basic checks...");
		if (rdn == null || rdn.length() == 0) {
		    System.out.println("User is null");
			throw new DirectoryAccessException("User is null");
		}
		if (appli == null || appli.length() == 0) {
		    System.out.println("Application is null");
			throw new DirectoryAccessException("Application is null");
		}
		host = diracProp.getProperty("CATDirHostname");
    	port = diracProp.getProperty("CATDirPortNumber");
    	prefix = diracProp.getProperty("CATDirDnPolicy");
    	usuffix = diracProp.getProperty("CATDirUserSuffix");
    	gsuffix = diracProp.getProperty("CATDirGroupSuffix");
    	// The group suffix is required here in addition to the four settings that check needs.
    	if (host == null || port == null || prefix == null || usuffix == null || gsuffix == null ||
    		host.length() == 0 || port.length() == 0 || prefix.length() == 0 || usuffix.length() == 0 || gsuffix.length() == 0) {
		    System.out.println("Environment is null");
    		throw new DirectoryAccessException("Environment is null");
    	}
	    if (debug) System.out.println("OK done");
		
		/*
		 * Build user dn
	 	*/
	    if (debug) System.out.println("Build the dn of the user...");
	    dn = new String(prefix+"="+Rdn.escapeValue(rdn)+","+usuffix);
	    if (debug) System.out.println("OK done");

		/*
		 * Build application group dn
	 	*/
	    if (debug) System.out.println("Build the dn of the application group...");
	    // The group DN always uses cn as its naming attribute, unlike the user DN, whose attribute
	    // comes from CATDirDnPolicy; for application APP and group suffix ou=groups,dc=ex it is
	    // cn=APP,ou=groups,dc=ex.
	    application = new String("cn="+Rdn.escapeValue(appli)+","+gsuffix);
	    if (debug) System.out.println("OK done");
	   	
        /*
         * Build environment
        */
        if (debug) System.out.println("Build LDAP environment...");
        envLDAP = new Properties();
        envLDAP.put(Context.INITIAL_CONTEXT_FACTORY, 
        			diracProp.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        envLDAP.put(Context.URL_PKG_PREFIXES,
        			diracProp.getProperty(Context.URL_PKG_PREFIXES));
        envLDAP.put(Context.PROVIDER_URL, 
		            "ldap://"+host+":"+port+"/");
        envLDAP.put("java.naming.ldap.version", "3");
        			
        /*
         * anonymous directory authentication
         */
        envLDAP.put(Context.SECURITY_AUTHENTICATION, "none");
	    if (debug) System.out.println("OK done");
	    if (debug) System.out.println("Try anonymous directory authentication...");
        try {
        	// With authentication "none" no credentials are sent, so a failure here means the
        	// server could not be reached or refused anonymous access, not that the user is
        	// unknown.
        	contextLDAP = new InitialDirContext(envLDAP);
		} catch(Exception e) {
		    System.out.println("!! Connection error: "+e);
			throw new DirectoryAccessException("!! Connection error: "+e);
		}
	    if (debug) System.out.println("OK done");
	    
	    /*
	     * user authorization
	     */
	    if (debug) System.out.println("Compare "+dn+" and \"member\" attributes of "+application+"...");
		sc = new SearchControls();
		// Object scope searches only the group entry itself, so the result holds at most one
		// entry: the group when one of its member values equals the user DN, otherwise nothing.
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		// null asks for all attributes, but the code only uses whether an entry came back.
		sc.setReturningAttributes(null);
		// the user dn is passed as a filter argument so that it gets escaped
		filter = new String("member={0}");
		try {
			// If the group entry does not exist, the search throws, so an unknown application is
			// reported as a comparison error rather than as not authorized.
			res = contextLDAP.search(application, filter, new Object[] {dn}, sc);
		} catch(NamingException ne) {
		    System.out.println("!! Comparison error: "+ne);
			try { contextLDAP.close(); } catch(NamingException ce) {}
			throw new DirectoryAccessException("!! Comparison error: "+ne);
	    }
	    if (debug) System.out.println("OK done");

	    /*
	     * application check
	     */
		if (res == null || (res != null && !res.hasMoreElements())) {
		    // An empty result means no member value matched the user DN; the context is closed
		    // quietly before throwing so the connection is not left open.
		    System.out.println("User not authorized for the application");
			try { contextLDAP.close(); } catch(NamingException ce) {}
			throw new DirectoryAccessException("User not authorized for the application");
		}
	    
	    /*
	     * disconnection from directory
	     */
	    if (debug) System.out.println("Disconnecting from the LDAP server...");
	    if (contextLDAP != null) {
	    	try {
	    		// The result enumeration is closed before the context that produced it.
	    		res.close();
	    		contextLDAP.close();
	    	} catch(Exception e) {
			    System.out.println("Disconnection error: "+e);
	    		throw new DirectoryAccessException("Disconnection error: "+e);
	    	}
	    }
	    if (debug) System.out.println("OK done");
		return(0);
	}

	/**
	 * Reads one attribute of the user entry for an application after binding as a fixed manager
	 * entry under the user suffix, with key as its password. The values are appended to infoValue,
	 * which is how the result reaches the caller.
	 */
	public int	getApplicationInfo(String rdn,
		  	  					   String appli,
		  	  					   String system,
		  	  					   String infoName,
		  	  					   StringBuffer infoValue,
		  	  					   String key)
		  	throws DirectoryAccessException
    {
		String host, port, prefix, suffix;
		String dn, info, principal;
		String attrs[];
		DirContext contextLDAP;
		NamingEnumeration res;
		SearchControls sc;
		String filter;
		
		Properties envLDAP;
		
		/*
		 * basic checks
		 */
	    if (debug) System.out.println("Basic checks...");
		if (infoValue == null) {
			infoValue = new StringBuffer();
		}
		if (rdn == null || rdn.length() == 0) {
		    System.out.println("User is null");
			throw new DirectoryAccessException("User is null");
		}
		if (appli == null || appli.length() == 0) {
		    System.out.println("Application is null");
			throw new DirectoryAccessException("Application is null");
		}
		if (infoName == null || infoName.length() == 0) {
		    System.out.println("Attribute is null");
			throw new DirectoryAccessException("Attribute is null");
		}
		// key is the manager entry's password, so it is checked like the user password before any
		// connection is made.
		if (key == null || key.length() == 0) {
		    System.out.println("SM pwd is null");
			throw new DirectoryAccessException("SM pwd is null");
		}
		host = diracProp.getProperty("CATDirHostname");
    	port = diracProp.getProperty("CATDirPortNumber");
    	prefix = diracProp.getProperty("CATDirDnPolicy");
    	suffix = diracProp.getProperty("CATDirUserSuffix");
    	if (host == null || port == null || prefix == null || suffix == null || 
    		host.length() == 0 || port.length() == 0 || prefix.length() == 0 || suffix.length() == 0) {
		    System.out.println("Environment is null");
    		throw new DirectoryAccessException("Environment is null");
    	}
	    if (debug) System.out.println("OK done");
		
		/*
		 * Build user dn
	 	*/
	    if (debug) System.out.println("Build the dn of the user...");
        dn = new String(prefix+"="+Rdn.escapeValue(rdn)+","+suffix);
	    if (debug) System.out.println("OK done");
        
        /*
         * Build environment
        */
        if (debug) System.out.println("Build LDAP environment...");
        envLDAP = new Properties();
        envLDAP.put(Context.INITIAL_CONTEXT_FACTORY, 
        			diracProp.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        envLDAP.put(Context.URL_PKG_PREFIXES,
        			diracProp.getProperty(Context.URL_PKG_PREFIXES));
        envLDAP.put(Context.PROVIDER_URL, 
		            "ldap://"+host+":"+port+"/");
        envLDAP.put("java.naming.ldap.version", "3");
        			
        /*
         * security manager directory authentication
         */
         envLDAP.put(Context.SECURITY_AUTHENTICATION, "simple");
         // A generic Enovia security manager is expected
         principal = new String(prefix+"=EnoviaSecurityManager,"+suffix);
         // The principal reuses the user naming attribute and suffix, so the manager entry must
         // live in the same container as the users.
         envLDAP.put(Context.SECURITY_PRINCIPAL, principal);
         envLDAP.put(Context.SECURITY_CREDENTIALS, key);
	    if (debug) System.out.println("OK done");
	    if (debug) System.out.println("Try SM directory authentication...");
        try {
        	// This bind authenticates the manager, not the user; no user password is involved
        	// anywhere in this method.
        	contextLDAP = new InitialDirContext(envLDAP);
		} catch(Exception e) {
		    System.out.println("!! Connection error: "+e);
			throw new DirectoryAccessException("!! Connection error: "+e);
		}	    	
	    if (debug) System.out.println("OK done");
	    
	    /*
		 * get user infos for the application
	     */
	    info = new String(appli+infoName);
	    if (debug) System.out.println("Search for the "+info+" attribute of the entry "+dn+"...");
	    attrs = new String[1];
	    // The attribute name is the application name followed directly by the requested name with
	    // no separator, so application CAD and name Role ask for attribute CADRole, and only that
	    // attribute is returned.
	    attrs[0] = info;
		sc = new SearchControls();
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		sc.setReturningAttributes(attrs);
		// The user entry matches only if it has the object class named in this filter; an entry
		// without that class gives an empty result and the "no information" error.
		filter = new String("(objectClass=enoviaPerson)");
		try {
			// A user DN that does not exist makes the search throw, which is reported as a search
			// error.
			res = contextLDAP.search(dn, filter, sc);
		} catch (NamingException ne) {
		    System.out.println("!! Search error: "+ne);
			try { contextLDAP.close(); } catch(NamingException ce) {}
			throw new DirectoryAccessException("!! Search error: "+ne);
		}
	    if (debug) System.out.println("OK done");
		
	    /*
		 * get user information
	     */
		if (res == null || (res != null && !res.hasMoreElements())) {
			System.out.println("1 User has no information for the application");
			try { contextLDAP.close(); } catch(NamingException ce) {}
			throw new DirectoryAccessException("User has no information for the application");
		} else {
			// With object scope the loop runs at most once.
			while(res != null && res.hasMoreElements()) {
				try {
					SearchResult entry = (SearchResult)res.next();
		    		Attributes attrList = entry.getAttributes();
					if (attrList != null) {
						// If the entry carries no attribute set at all, this block is skipped
						// without error, and the method returns 0 with infoValue unchanged.
						Attribute attr = attrList.get(attrs[0]);
						if (attr != null) {
							boolean hasValue = false;
							Enumeration valueList = attr.getAll();
							while(valueList.hasMoreElements()) {
								// Each value is cast to String, so a binary value raises
								// ClassCastException, which the catch below turns into the generic
								// error. Several values are appended with no separator, so values
								// x and y give xy.
								infoValue.append((String)valueList.nextElement());
								if (debug) System.out.println(attrs[0]+"="+infoValue);
								// The test is on the whole buffer, so an empty value fails only
								// while nothing has been appended yet; if the caller's buffer
								// already holds text, or an earlier value was not empty, an empty
								// value passes.
								if (infoValue.length() == 0) {
									System.out.println("User has no information for the application");
									throw new DirectoryAccessException("2 User has no information for the application");
								}
								hasValue = true;
							}
							// Reached when the attribute is present but has no values.
							if (!hasValue) {
								System.out.println("User has no information for the application");
								throw new DirectoryAccessException("3 User has no information for the application");
							}
						} else {
							System.out.println("4 User has no information for the application");
							throw new DirectoryAccessException("User has no information for the application");
						}				
					}
				} catch (Exception e) {
					// This catch also receives the DirectoryAccessExceptions thrown inside the
					// try, so every failure in the loop reaches the caller with the same message;
					// the numbered detail appears only in this console line.
					System.out.println("5 User has no information for the application"+e);
					try { res.close(); contextLDAP.close(); } catch(NamingException ce) {}
					throw new DirectoryAccessException("User has no information for the application");
				}
			}
			
		    /*
		     * disconnection from directory
		     */
		    if (contextLDAP != null) {
		    	try {
		    		contextLDAP.close();
		    	} catch(Exception e) {
				    System.out.println("Disconnection error: "+e);
		    		throw new DirectoryAccessException("Disconnection error: "+e);
		    	}
		    }
			if (debug) System.out.println("OK done");
		}
	    // 0 on success, with the values left in infoValue.
	    return(0);
	}
		
}
