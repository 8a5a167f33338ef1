// Stand-in for the commercial FTP library's com.enterprisedt.util.debug.Logger (own code), used by its
// patched classes; only the members they call, handed on to java.util.logging.
package com.enterprisedt.util.debug;

import java.util.logging.Level;

public class Logger
{
	private final java.util.logging.Logger m_log;

	private Logger(String name)
	{
		m_log = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name)
	{
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> c)
	{
		return new Logger(c.getName());
	}

	public void debug(String msg)
	{
		m_log.fine(msg);
	}

	public void warn(String msg)
	{
		m_log.warning(msg);
	}

	public void warn(String msg, Throwable t)
	{
		m_log.log(Level.WARNING, msg, t);
	}

	public void error(String msg)
	{
		m_log.severe(msg);
	}

	public void error(String msg, Throwable t)
	{
		m_log.log(Level.SEVERE, msg, t);
	}
}
