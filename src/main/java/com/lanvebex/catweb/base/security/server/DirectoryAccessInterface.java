package com.lanvebex.catweb.base.security.server;

/**
 * <p>DirectoryAccessInterface declares the signature of LDAP methods.
 * The real implementation is executed in DirectoryAccessImpl which
 * proposes a LDAP standard V3 implementation</p>.
 */
public interface DirectoryAccessInterface 
{
	/**
	<ol>
		<li> Open directory</li>
		<li> Try to connect user 'user' with password 'password'</li>
		<li> Close directory</li>
	</ol>
	@param user The user name of the connecting person
	@param password The password of the connecting user
	@param KeyToPickAuthParametersFromConfigurationFile A key to select the information set to apply
	*/
	public int	check(String user,
		  		  String password,
		  		  String KeyToPickAuthParametersFromConfigurationFile)
		  throws DirectoryAccessException;
					 
	/**
	<ol>
		<li> Open directory</li>
		<li> Connect as anonymous user</li>
		<li> Get the attributes of the application 'applicationToRun'</li>
		<li> Compare application attributes values with user attribute 'user'</li>
			<ul>
			<li> if there is one equal member then return 0 else a DirectoryAccessException is thrown</li>
			</ul>
		<li> Close directory</li>
	</ol>
	@param user The user name of the connecting person
	@param applicationToRun The application name
	*/
	public int	isAuthorised(String user,
		  			  		 String applicationToRun)
		  throws DirectoryAccessException;

	/**
	<ol>
		<li> Open directory</li>
		<li> Connect as the security manager with password pwd</li>
		<li> Get the attribute 'applicationToRun'+'attribute' of the entry user </li>
		<li> Returns attribute value in attributeValue</li>
		<li> Close directory</li>
	</ol>
	@param user The user name of the connecting person
	@param applicationToRun The application name
	@param KeyToPickAuthParametersFromConfigurationFile A key to select the information set to apply
	@param attribute The requested attribute
	@param attributeValue The requested value
	@param pwd The security manager password
	*/
	public int	getApplicationInfo(String user,
		  	  			      		String applicationToRun,
		   			          		String KeyToPickAuthParametersFromConfigurationFile,
		  	          		  		String attribute,
		  	          		  		StringBuffer attributeValue,
		  	          		  		String pwd)
		  throws DirectoryAccessException;
}
