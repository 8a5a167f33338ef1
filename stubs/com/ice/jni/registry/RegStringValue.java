// Stand-in for the Windows registry library's com.ice.jni.registry.RegStringValue (own code): a string value
// of the in-memory registry.
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue
{
	String m_data = "";

	/**
	 * A REG_SZ value holding data.
	 */
	public RegStringValue(RegistryKey key, String name, String data)
	{
		super(key, name, REG_SZ);
		m_data = data;
	}

	/**
	 * @param type the registry value type, 2 = REG_EXPAND_SZ
	 */
	public RegStringValue(RegistryKey key, String name, int type)
	{
		super(key, name, type);
	}

	public void setData(String data)
	{
		m_data = data;
	}
}
