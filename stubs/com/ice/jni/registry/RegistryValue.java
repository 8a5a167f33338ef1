// Stand-in for the Windows registry library's com.ice.jni.registry.RegistryValue (own code): a named value
// of a key in the in-memory registry.
package com.ice.jni.registry;

public abstract class RegistryValue
{
	/** REG_SZ */
	static final int REG_SZ = 1;

	final RegistryKey m_key;
	final String m_name;
	final int m_type;

	RegistryValue(RegistryKey key, String name, int type)
	{
		m_key = key;
		m_name = name;
		m_type = type;
	}
}
