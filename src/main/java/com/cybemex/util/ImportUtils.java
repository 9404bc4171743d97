/*
 * Groups static helpers that turn amount text into whole numbers, upload a CSV file to an import
 * server and open a confirmation page in the browser, and apply the rot47 character shift.
 */
package com.cybemex.util;

import com.cybemex.files.ProfileSettings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

public class ImportUtils {

	// Amount string can be <blank>, $1,234.56, 10000  <- common forms
	public static int parseAmount(String v_in_amt){ return parseAmountWithMultiplier(v_in_amt, 0); }

	/**
	 * Strips "$", "," and "*" and trims; null is treated as an empty string. A value matching the
	 * suffix pattern is scaled by its multiplier and cut to an int. Otherwise the cleaned text
	 * must be a plain integer, so "$1,234" gives 1234, and anything parseInt rejects gives 0.
	 */
	private static int parseAmountWithMultiplier(String v_in_amt, int a_no_multiplier)
	{
		String v_lc_amt = "";
		if ( ( v_in_amt != null ) && ( v_in_amt.length() >= 0 ) )
		{
			v_lc_amt = v_in_amt.replaceAll("[$,\\*]","");
			v_lc_amt = v_lc_amt.trim();
		}
		
		if ( v_lc_amt.matches( AbbreviatedNumberFormat.suffixRegex ) )
		{
			int multiplier = (int)AbbreviatedNumberFormat.multiplierFor( v_lc_amt.charAt( v_lc_amt.length() - 1 ) );
			String amtOnly = v_lc_amt.substring( 0, v_lc_amt.length() - 1 );
			amtOnly = amtOnly.trim();
			double av_amount = NumberParser.parseDouble(amtOnly);
			return (int)(av_amount * multiplier);
		}
		
		try 
		{
			String v_amt_str_only = v_lc_amt.replaceAll("[$,\\*]","");
			int v_amount = Integer.parseInt(v_amt_str_only);
			return v_amount;
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
		
	}
	
	/**
	 * Posts av_file plus ".csv" and the file as a multipart form. A null reply reports the HTTP
	 * status. Success needs a reply line equal to "Status_Return:uploaded", ignoring case, and
	 * only then is the confirmation page opened.
	 */
	public static void uploadForImport (File af_send, String av_file, ProfileSettings a_in_acct, MessageLogger a_cb)
	{
		String a_spec = "UTF-8";
		String sparkAddr = "https://upload.example";
		if ( InstallLocation.isRunningFromInstallDir() )
		{ sparkAddr = "http://staging.upload.example";
		}
		// A setting can point the upload at another server, such as a stand-in on this machine.
		sparkAddr = System.getProperty("cybemex.import.server", sparkAddr);
		
		String av_boml_url = sparkAddr + "/import/upload.php";
		
		boolean av_uploaded = false;
		try
		{
			MultipartForm multipart = new MultipartForm( av_boml_url, a_spec );
			multipart.addField( "filename", av_file + ".csv" );
	
	        multipart.addFile( "fileupload", af_send );
	        
	        List v_result = multipart.finish();
	        
	        if ( v_result == null )
	        { int ai_result = multipart.getStatus();
	          a_cb.showError("Server returned error code "+ai_result+". File upload failed");
	          return;
	        }
	        
	        for ( String av_str : (List<String>)v_result )
	        { if ( av_str.equalsIgnoreCase ("Status_Return:uploaded") )
	          { a_cb.showMessage("Transactions uploaded successfully to "+ sparkAddr +
	        	       ".\nLaunching your web browser to confirm the import into QuickBooks Online");
	            av_uploaded = true;
	          }
	        }
		}
		catch (IOException e)
		{
			System.err.println(e);
			a_cb.showError("File upload error");
			return;
		}
		
        if ( av_uploaded )
		{
        	try
        	{
        		String v_atp = a_in_acct.getAccountType();
        		
        		// An account type under three characters falls back to "bank", and a name under
        		// two characters falls back to "Test Account". Only the name is URL-encoded.
        		if ( v_atp.length() < 3 )
        		{ v_atp = "bank";
        		}
        		
        		String v_nm = a_in_acct.getAccountName();
        		
        		if ( v_nm.length() < 2 )
        		{
        			v_nm = "Test Account";
        		}
        		
    			URI v_uri = URI.create(sparkAddr + "/import/confirm.php/?license=" + av_file+
    					               "&type="+v_atp.toLowerCase()+"&name="+URLEncoder.encode(v_nm,"UTF-8"));
    			Desktop.getDesktop().browse( v_uri );
        	}
    		catch (IOException e)
    		{
				e.printStackTrace();
				a_cb.showError("File import error");
				return;
    		}
		}
        else
        {
			a_cb.showError("File upload failed");
        }

	}
	
	/**
	 * Shifts each character except a space by 47 and wraps past '~' by subtracting 94, so '!'
	 * becomes 'P'. Applying it twice restores any text in the '!'..'~' range.
	 */
	public static String rot47( String text )
	{
		int len = text.length();
		StringBuilder sb = new StringBuilder();

		for ( int n1 = 0; n1 < len; ++n1 )
		{
			char ch = text.charAt(n1);

			if (ch != ' ')
				if ((ch += 47) > '~')
					ch -= 94;

			sb.append(ch);
		}

		return sb.toString();
	}
}
