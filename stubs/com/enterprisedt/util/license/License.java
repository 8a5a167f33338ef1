// Stand-in for the commercial FTP library's com.enterprisedt.util.license.License (own code).
// It only records the details it is given; it makes no key and checks or skips nothing.
package com.enterprisedt.util.license;

public class License
{
	private static String s_owner;
	private static String s_key;

	private License()
	{
	}

	/**
	 * Records the licence owner and key as given.
	 */
	public static synchronized void setLicenseDetails(String owner, String key)
	{
		s_owner = owner;
		s_key = key;
	}
}
