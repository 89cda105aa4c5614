package com.lanvebex.catweb.base.security.server;

import java.util.Properties;

/**
 * <p>ImplementationLoader instantiates the class whose name is given
 * by a property, enabling to select the directory access implementation</p>.
 */
public class ImplementationLoader 
{
/**
 * Returns a new instance of the class named by prop[paramName], built with its no-argument
 * constructor. It returns null if either argument is null, the name is absent, the class is not
 * found, or it cannot be instantiated.
 */
public Object getImplementation(Properties prop	,
							  	String     paramName )
{
	Object obj = null;
	if (prop      != null && 
		paramName != null    ) {

		String className = prop.getProperty(paramName);
		if (className  != null ) {

			Class dirExitClass = null;
			try 
			{
				dirExitClass = Class.forName(className);
			}
			catch (ClassNotFoundException e) 
			{
				System.out.println("Cannot find class " + className);
			}
			if ( dirExitClass != null ) {

				try 
				{
					// Exceptions thrown by the constructor itself are not caught here and reach
					// the caller.
					obj = dirExitClass.newInstance();
				}
				catch (IllegalAccessException iae)
				{
					iae.printStackTrace();
				}
				catch (InstantiationException ie)
				{
					ie.printStackTrace();
				}
			}
		}
	}
	return obj;
}
}
