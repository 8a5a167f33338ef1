// Stand-in for the Windows registry library's com.ice.jni.registry.RegistryKey (own code): a key of the
// in-memory registry, holding sub keys and values (names compare without case, as on Windows).
package com.ice.jni.registry;

import java.util.Map;
import java.util.TreeMap;

public class RegistryKey
{
	private final String m_name;
	private final Map<String, RegistryKey> m_subKeys = new TreeMap<String, RegistryKey>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, RegistryValue> m_values = new TreeMap<String, RegistryValue>(String.CASE_INSENSITIVE_ORDER);

	RegistryKey(String name)
	{
		m_name = name;
	}

	/**
	 * @return the direct sub key of that name, null if it was never created
	 */
	synchronized RegistryKey getSubKey(String name)
	{
		return m_subKeys.get(name);
	}

	/**
	 * Opens the sub key, creating it (and the keys on its path) if missing.
	 * @param subKey a name or a path of names separated by backslashes
	 */
	public synchronized RegistryKey createSubKey(String subKey, String className, int access) throws RegistryException
	{
		RegistryKey key = this;
		for (String name : subKey.split("\\\\"))
		{
			if (name.isEmpty())
				throw new RegistryException("Bad key name: " + subKey);
			synchronized (key)
			{
				RegistryKey child = key.m_subKeys.get(name);
				if (child == null)
				{
					child = new RegistryKey(key.m_name + "\\" + name);
					key.m_subKeys.put(name, child);
				}
				key = child;
			}
		}
		return key;
	}

	/**
	 * Stores the value under its name in this key, replacing one of the same name.
	 */
	public synchronized void setValue(RegistryValue value) throws RegistryException
	{
		// Stores the object itself, so a later setData shows here at once. The Windows registry
		// keeps the data as it was when setValue was called.
		m_values.put(value.m_name, value);
	}

	/**
	 * @throws RegistryException if the key has no string value of that name
	 */
	public synchronized String getStringValue(String valueName) throws RegistryException
	{
		RegistryValue value = m_values.get(valueName);
		if (!(value instanceof RegStringValue))
			throw new RegistryException("No string value " + valueName + " in " + m_name);
		return ((RegStringValue)value).m_data;
	}
}
