package Manager;

import main.Config;
import main.Main;
import main.RebusManager;

import project.Project;

import utils.Utils;

/** handles everything for completing paying transactions or checking the state
 * of projects (if they are ready to download, pay for rendering etc.) */
public class ShopManager
{
	/** returns if a project is paid */
	public boolean isProjectPaid( Project pr, boolean bRendering )
	{
		// Every shop request below returns a neutral default (false, 0 or an empty string) when
		// the request or parsing throws.
		boolean bResult = false;
		try
		{
			String url = Config.shopPHPPath;
			String[] params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "ispaid", "scene", pr.getFilename(), "id", pr.getRenderId() };
			// For rendering, the limit parameter asks the shop whether at least 0.01 is available
			// instead of whether the project is fully paid.
			if ( bRendering )
				params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
						"action", "ispaid", "scene", pr.getFilename(), "id", pr.getRenderId(),
						"limit", "0.01"};
			String st = Utils.getUrlResult( url , params );
			// Any reply other than a plain integer, including an empty one, throws and leaves the
			// result false.
			if ( Integer.parseInt( st ) == 1 )
				bResult = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return bResult;
	}

	/** Fetches number of rp left on user account from the shop. */
	public float getRenderPoints()
	{
		return getRenderPoints( false );
	}
	
	/** Fetches number of rp left on user account from the shop. 
	 * @param bVirtual if set to true, returns virtual rp amount */
	public float getRenderPoints( boolean bVirtual )
	{
		// A failed request or an unparsable reply gives 0, which callers cannot tell apart from an
		// empty account.
		float rp = 0;
		try
		{
			String url = Config.shopPHPPath;
			String st;
			// The virtual amount is requested with an extra "virtual" flag; otherwise the
			// parameters are identical.
			if ( bVirtual )
			{
				st = Utils.getUrlResult( url,
						new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
						"action", "getrenderpoints", "virtual", "1" } );
			}
			else
			{
				st = Utils.getUrlResult( url,
						new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
						"action", "getrenderpoints"} );
			}
			rp = Float.parseFloat(st);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return rp;
	}
	
	/** Checks if user has ever payed rp. */
	public boolean hasAlreadyPaidOnce()
	{
		boolean bResult = false;
		try
		{
			String url = Config.shopPHPPath;
			String[] params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "hasAtLeastPaidOnce" };
			String st = Utils.getUrlResult( url , params );
			// Only the exact integer 1 counts as paid; other numbers give false.
			if ( Integer.parseInt( st ) == 1 )
				bResult = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return bResult;
	}

	/** returns if a user/password combination is valid */
	public boolean validateAccount(String username, String pass)
	{
		try
		{
			String url = Config.shopPHPPath;
			String st = Utils.getUrlResult( url , new String[]{ "user", username, "pass", pass, "action", "checklogin", "checkConfirmed", "1" } );
			// Only the exact reply "1" accepts the login; any other reply, including errors,
			// returns false.
			if ( st.compareTo("1") == 0)
				return true;
			// a leading '0' is followed by the error message
			if ( st.length() > 1 && st.charAt(0) == '0' )
			{
				// The message after the leading '0' is logged; a bare "0" logs nothing.
				Main.rebusManager.addLog( st.substring(1), RebusManager.LogState.ERROR);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/** get text for priorities (e.g. 9,8,..1 if user is eligible for 9
	 * different priority levels */
	public String getPrioList()
	{
		// The empty id asks for the priority list without reference to a specific job.
		return getPrioList( "" );
	}
	public String getPrioList( String id )
	{
		String stResult = "";
		try
		{
			String url = Config.shopPHPPath;
			String[] params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "getPrioList", "id", id };
			stResult = Utils.getUrlResult( url , params );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return stResult;
	}

	/** get Text for priorities (e.g. What 9,8,..1 means) */
	public String getPrioText()
	{
		String stResult = "";
		try
		{
			String url = Config.shopPHPPath;
			String[] params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "getPrioText2" };
			stResult = Utils.getUrlResult( url , params );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return stResult;
	}
	
	/** get Startuptext for Main.rebusManager */
	public String getStartupText()
	{
		String stResult = "";
		try
		{
			String url = Config.shopPHPPath;
			String[] params = new String[]{ "user", Main.rebusManager.getUsername(), "pass", Main.rebusManager.getPassword(),
					"action", "getStartupText" };
			stResult = Utils.getUrlResult( url , params );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return stResult;
	}
}
