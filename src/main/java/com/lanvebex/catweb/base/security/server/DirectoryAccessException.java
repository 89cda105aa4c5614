/*
 * Checked exception by which directory calls report a refused or failed query.
 */
package com.lanvebex.catweb.base.security.server;

public class DirectoryAccessException extends Exception
{
	public DirectoryAccessException()
	{
		super();
	}
	
	public DirectoryAccessException(String str)
	{
		super(str);
	}
}
