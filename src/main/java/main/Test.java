/*
 * Two endless loops that only sleep, for 3000 ms and 300 ms, printing any interruption and
 * carrying on, plus an empty test method.
 */
package main;

public class Test {

	public static void testSpeed()
	{
		while(true)
		{
			String id = "";
			try
			{
				Thread.sleep(3000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static void testVirtualPoints()
	{
		while(true)
		{
			String id = "";
			try
			{
							Thread.sleep(300);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	public static void test()
	{
	}
	
}
