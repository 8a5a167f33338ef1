// Stand-in for the commercial FTP library's com.enterprisedt.net.ftp.internal.EventAggregator
// (own code); only the members its patched FTPConnectionPool calls. The program does not use it.
package com.enterprisedt.net.ftp.internal;

import com.enterprisedt.net.ftp.EventListener;

public class EventAggregator
{
	private final EventListener m_listener;
	/** Connection id given to the listener's events */
	private String m_connId;

	public EventAggregator(EventListener listener)
	{
		m_listener = listener;
	}

	public void setConnId(String connId)
	{
		m_connId = connId;
	}
}
