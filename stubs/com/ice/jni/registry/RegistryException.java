// Stand-in for the Windows registry library's com.ice.jni.registry.RegistryException (own code).
package com.ice.jni.registry;

/**
 * A registry operation failed.
 */
public class RegistryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RegistryException(String msg)
	{
		super(msg);
	}
}
