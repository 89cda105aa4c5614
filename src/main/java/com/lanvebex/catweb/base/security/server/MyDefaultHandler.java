/*
 * Collects the text of the Type, Token, ApplicationName and Message elements during a SAX parse.
 * startElement raises a flag for a matching element name, and the next characters callback stores
 * that text and lowers the flag. The getters return the last stored values; type starts as an
 * empty string and the others as null.
 */
package com.lanvebex.catweb.base.security.server;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MyDefaultHandler extends DefaultHandler
{
	private boolean isType	  = false ,
					isToken	  = false ,
					isAppli	  = false ,
					isMsg	  = false ;

	private String type = "", token, appli, msg;
	
	private final String Type		    = "Type" ;
	private final String Token		    = "Token" ;
	private final String ApplicationName = "ApplicationName";
	private final String Message		= "Message" ;
	
	public void startElement(  String uri        ,
							   String localName  ,	
							   String qName      , 
							   Attributes attrs  ) {

		if ( qName.equals(Type)   ) isType 	= true ;
		if ( qName.equals(Token)  ) isToken 	= true ;
		if ( qName.equals(Message)) isMsg	= true ;
		if ( qName.equals(ApplicationName)) isAppli	= true ;
	}

	/**
	 * Only the first text chunk after a start tag is kept, even if the parser delivers the
	 * element's text in several callbacks. When several flags are set, Type is served first, then
	 * Token, ApplicationName and Message.
	 */
	public void characters(char[] tab, int start, int length) {

		String value = new String (tab,start,length);
		if ( isType  ) 
		{ 
			// Type
			type 	= value;
			isType 	= false; 
		} 
		else
		if ( isToken ) 
		{ 
			// Token
			token 	= value;
			isToken = false; 
		} 
		else
		if ( isAppli ) 
		{ 
			// ApplicationName
			appli = value;
			isAppli = false; 
		} 
		else
		if ( isMsg   ) 
		{ 
			// Message
			msg 		= value;
			isMsg 		= false; 
		} 

	}

	public String getAppli() 
	{
	   	return appli;
	}

	public String getMessage() 
	{
	   	return msg;
	}

	public String getToken() 
	{
	   	return token;
	}

	public String getType() 
	{
	   	return type;
	}
}
