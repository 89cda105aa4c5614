/*
 * Two-way string cipher; uncrypt must undo crypt so login tokens round-trip.
 */
package com.lanvebex.catweb.base.security.server;

public interface CryptInterface
{
	public String crypt(String str);
	public String uncrypt(String str);
}
