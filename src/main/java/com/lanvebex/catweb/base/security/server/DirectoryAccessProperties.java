/*
 * Loads settings from the named file once, at construction; a read error only prints its stack
 * trace, leaving the set empty or partly filled instead of failing.
 */
package com.lanvebex.catweb.base.security.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** <p>DirectoryAccessProperties reads Properties from properties file</p>*/

public class DirectoryAccessProperties 
extends  Properties
{

/**
 * Constructor for DirectoryAccessProperties.
 */
public DirectoryAccessProperties(String filename) 
{
    try 
	{
	    FileInputStream  fis  = new FileInputStream(filename);
	    load(fis);
		fis.close();
    } 
	catch(IOException e) {
		e.printStackTrace();
	}
}


}
