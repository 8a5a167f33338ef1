// Stand-in for the Windows registry library's com.ice.jni.registry.Registry (own code). The registry belongs
// to Windows; this one is kept in memory, empty at start, and lives as long as the program.
package com.ice.jni.registry;

public class Registry
{
	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");
	public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");

	private Registry()
	{
	}

	/**
	 * @param name a path of key names separated by backslashes
	 * @return the key, or null if it was never created
	 */
	public static RegistryKey openSubkey(RegistryKey top, String name, int access)
	{
		RegistryKey key = top;
		for (String part : name.split("\\\\"))
		{
			key = key.getSubKey(part);
			if (key == null)
				return null;
		}
		return key;
	}
}
