package com.cybemex.util;

import com.cybemex.statement.AppPaths;
import com.cybemex.statement.StringCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Parses whole counts from text that may carry "$", "," and "*" or a magnitude suffix, and talks
 * to the licence server.
 */
public class LicenseChecker
{
	/**
	 * Returns 0 when the text is no number.
	 */
	public static int parseCount(String s)
	{
		return parseCountOrDefault( s, 0);
	}
	/**
	 * Parses a whole count, dropping "$", "," and "*" and applying the
	 * multiplier of a trailing magnitude suffix.
	 * 
	 * @param s text to parse
	 * @param d value returned when the text is no number
	 * @return int value
	 */
	private static int parseCountOrDefault(String s, int d) 
	{
		if (s == null || s.length() < 0)
		{
			s = "";
		}
		else
		{
			s = s.replaceAll("[$,\\*]", "");
			s = s.trim();
		}
		
		// A suffixed value is scaled before truncation, so fractions count: "1.5" with a
		// multiplier of 1000 gives 1500.
		if (s.matches(AbbreviatedNumberFormat.suffixRegex)) 
		{
			int m = (int) AbbreviatedNumberFormat.multiplierFor(s.charAt(s.length() - 1));
			s = s.substring(0, s.length() - 1);
			s = s.trim();
			double numberValue = NumberParser.parseDouble(s);
			return  (int) (numberValue * m);
		}
		try 
		{
			s = s.replaceAll("[$,\\*]", "");
			return Integer.parseInt(s);
		}
		catch (NumberFormatException nex) 
		{
			// Plain decimals such as "1.5" without a suffix fail Integer.parseInt and land here.
			return d;
		}
	}
	private String serverBase = "9EEADi^^D6CG6C]>@?6JE9F>3]4@>^";
	
	/**
	 * Sends the key in the registration file to the server, stores an
	 * upgraded key if the server returns one, and answers the number of
	 * periods the server allows.
	 */
	public Integer checkLicense(File registrationFile)
	{
		// Only the first 200 bytes are read, in a single read call.
		byte[] lf = new byte[200];
		if (registrationFile == null)
			return 0;
		int rf = 0;
		try
		{
			FileInputStream fis = new FileInputStream(registrationFile);
			rf = fis.read(lf);
			fis.close();
		}
		catch (IOException i)
		{
			return 0;
		}
		// An empty file makes read return -1, so it is treated as unlicensed like any file under
		// 90 bytes.
		if (rf < 90)
			return 0;
		String machineCode = AppPaths.getMachineCode();
		machineCode = machineCode.replaceAll("\\-", "");
		String licenceKey = new String(lf, 0, rf);
		int maxNumberOfPeriods = 1;
		try
		{
			URL savers = new URL(StringCodec.decode(serverBase) + "savelic.php?m=" + machineCode + "&l=" + licenceKey);
			URLConnection yc = savers.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
			String maxPeriodsString = in.readLine();
			in.close();
			// An empty or missing reply keeps the default of one period.
			if (maxPeriodsString != null && maxPeriodsString.length() > 0)
				maxNumberOfPeriods = Integer.parseInt(maxPeriodsString);
		}
		catch (IOException | NumberFormatException i)
		{
			// keeps the default of one period
		}
		try
		{
			URL upgrader = new URL(StringCodec.decode(serverBase) + "upgradelic.php?s=0&l=" + licenceKey);
			URLConnection uc = upgrader.openConnection();
			BufferedReader in = new BufferedReader( new InputStreamReader(uc.getInputStream()) );
			String upgradeKey = in.readLine();
			in.close();
			// Only replies of 91 to 99 characters are stored as a new key; any other reply leaves
			// the file as it is.
			if (upgradeKey != null && upgradeKey.length() > 90 && upgradeKey.length() < 100)
			{
				AppPaths.saveLicenseKey(upgradeKey, registrationFile);
			}
		}
		catch (IOException i)
		{
			// A failed upgrade request returns 1 even when the first request allowed more periods.
			return 1;
		}
		return maxNumberOfPeriods;
	}
}
