/*
 * Drives one CSV conversion from any of three entry points: the dialog, a file name or a URL. Each
 * ends in runConversion, which connects a QifParser reading from a LoggedFileSource to an
 * OfxWriter on the output stream through a ReadWorker and a ProgressPanel. Before writing a file,
 * validateFid may ask the user to confirm when a QBO or QFX account has no usable FID. A cancelled
 * or failed step returns null rather than an output file.
 */
package com.cybemex.csv2ofx;

import com.cybemex.statement.QifParser;
import com.cybemex.ofx.OfxWriter;
import com.cybemex.files.ProfileSettings;
import com.cybemex.files.LoggedFileSource;
import com.cybemex.ui.ProgressPanel;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.PreviewDialog;
import com.cybemex.ui.LogTextPane;
import com.cybemex.ui.OutputFile;
import com.cybemex.gui.TrialWarning;
import com.cybemex.gui.TextAreaOutputStream;
import com.cybemex.ui.ReadWorker;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.WindowFrame;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public final class OfxConverter
{
 	private LogTextPane log;
	
	private String format;
	
	private String convertTitle; 
	
	private String productName;

	private Container owner;
	
	private String windowTitle;
	
	private SettingsStore settings;
	
	public OfxConverter(String t,Container o, String fmt,
			String convTitle, String prodName, SettingsStore stt, LogTextPane logger)
	{
		windowTitle = t;
		
		log = logger;
		
		owner = o;
		
		settings  = stt;
		
		convertTitle = convTitle;
		
		productName= prodName;
		
	    // Lowercased once here so that later equals checks against "qfx" and "qbo" match.
	    format = fmt.toLowerCase();
	}

	/**
	 * Saves the dialog's account info first, then reads the options from settings. In preview mode
	 * the PreviewDialog supplies the bytes, template, cutoff and account info. Otherwise the file
	 * goes straight to convertCsvFile with converting set to false.
	 */
	public final File convertFromDialog(
		boolean preview,
		WindowFrame parent,
		MainFrame dia,
		File file,
		ArrayList t,
		boolean readFromConsole,
		boolean startRunner)
	{
	     String template = null;
	     
	     ProfileSettings accountInfo = dia.getAccountInfo();
	     
	     boolean readUsDates = true;
	     boolean switchSign  = false;
	     boolean decomposeSplits = false;
	     
	     char[] terminator = new char[]{','};
	     
	     File outFile = null;
	     
	     if (settings != null)
	     {
		  dia.getAccountInfo().save(settings);
	      readUsDates = settings.getBoolean("readusdates", true);
	      switchSign  = settings.getBoolean("switchsign", false);
	      template = settings.getString("Template",null);
	      String termin=settings.getString("CSVterminator",",");
	      terminator=termin.toCharArray();
	      decomposeSplits = settings.getBoolean("decomposesplits", false);
	     }
	     
	     if (preview)
		 {
	    	 FileInputStream inStream;
	    	 
	    	 try
	    	 {
	    		 inStream = new FileInputStream(file);
	    	 }
	    	 catch (FileNotFoundException fnfex)
	    	 {
	    		 // An input file that cannot be opened ends the call with null and logs nothing.
	    		 return null;
	    	 }
			
	    	 if (settings != null)
	    	 {
	    		 template = settings.getString("Template",null);
	    			
	    		 decomposeSplits=settings.getBoolean("decomposesplits", false);
	    	 }
	    	 
	    	 PreviewDialog csvdia = new PreviewDialog(
	    		convertTitle,
                productName,
                file.getPath(),
                parent,
                settings,
				inStream, // FileInputStream
				template,
				accountInfo,
				false,
				decomposeSplits,
                "Create " + format,
                0,
                false,
				null);
	      
	      csvdia.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	      csvdia.setModal(true);
	      
	      // A null selection means the preview was closed without choosing, so nothing is written.
	      if (csvdia.getSelection() == null)return null;
	      
	      byte[]fbytes= csvdia.getBytes();
	      
	      // The source reads the bytes held by the preview rather than reopening the file.
	      LoggedFileSource bytereader = new LoggedFileSource(fbytes, file, log);
	    		  
	      String templ = csvdia.getTemplate();
	      
	      double cutoffDate = csvdia.getCutoff();
	      
	      if (settings != null)
	      {
	         // The template picked in the preview is stored, so the next run starts with it.
	         settings.putString("Template",templ);
	      }
	      
			ProfileSettings acct = csvdia.getAccountInfo();
		      
			acct.save(settings);
			
			if (!validateFid(acct))return null; // user cancelled
			
			OutputFile outfile = new OutputFile(bytereader, format, owner, log, false, false);
			
			// Overwrite declined or file not created: nothing to write into.
			if (outfile.stream == null)return null;
		      
			String name = outfile.outputFile.getName();
	  	      
			// Drops the last extension, so an output named "bank.qfx" gives the name "bank".
			name = name.substring(0,name.lastIndexOf("."));
			
			// secondPass is true here, so the parser is given null in place of the settings store.
			runConversion(
				bytereader,
			    outfile,
			    name,
			    terminator[0],
			    readUsDates,
			    switchSign,
			    decomposeSplits,
			    acct,
				t,
			    templ,
			    owner,
			    cutoffDate,
			    startRunner,
			    true);
			
			// The dialog records the input file only after an output file was produced.
			dia.setFile(file);
			
			return outfile.outputFile;
		 }
		 
	     outFile = convertCsvFile(file,
	    	false,
	        terminator[0],
	        readUsDates,
	        switchSign,
	        decomposeSplits,
	        dia.getAccountInfo(),
	        t,
	        template,
	        0.0,
	        startRunner,
	        false);

         if (outFile != null) dia.setFile(file);

	     return outFile;
	}

	/**
	 * Entry point for a file name from the command line. A missing file is logged and gives null;
	 * otherwise convertCsvFile runs with converting set to true.
	 */
	public final File convertFile(
			String inFileName,
			char cterm,
	        boolean readUsDates,
	        boolean switchSign,
	        boolean decomposeSplits,
	        ProfileSettings accountInfo,
	        ArrayList t,
	        String template, // may be null
	        boolean runConversion)
   {
	  File file = new File(inFileName);
	  
	  if (file.exists())
		 return convertCsvFile(file,
			 true,
		     cterm,
		     readUsDates,
		     switchSign,
		     decomposeSplits,
		     accountInfo,
		     t,
		     template,
		     0.0,
		     runConversion,
		     false);
      else 
         log.logInfo(new StringBuilder("Input file " )
		    .append(inFileName)
		    .append(" not found\n").toString());
		     
	  return null;
   }

	private File convertCsvFile(
			File file,
		    boolean converting,
			char cterm,
	        boolean readUsDates,
	        boolean switchSign,
	        boolean decomposeSplits,
	        ProfileSettings accountInfo,
	        ArrayList t,
	        String template, // may be null
	        double cutoffDate,
	        boolean runConversion,
	        boolean extraFlag)
	{
      // The FID check runs before the input is opened, so declining it leaves no file open.
      if (!validateFid(accountInfo))return null; // user cancelled
      
	  LoggedFileSource bytereader = new LoggedFileSource(file, log);
      
      // A null stream means the input could not be opened.
      if (bytereader.stream == null)
         return null;
      
      String in = file.getName();
         
      // ".csv" is dropped in any case; a name without it is kept whole.
      int ext = in.toLowerCase().lastIndexOf(".csv");
      // lastIndexOf finds the last ".csv" ignoring case. "May.CSV" gives "May", "a.csv.bak" gives
      // "a" and "data.txt" stays "data.txt".
      String name = ext < 0 ? in : in.substring(0,ext);
      
      // The converting flag is passed on to OutputFile along with the base name and format.
      OutputFile outfile = new OutputFile(bytereader, name, format, owner, log, converting, false);
      
      if (outfile.stream == null)
    	 return null;

      runConversion(
    	 bytereader,
         outfile,
         name,
         cterm,
         readUsDates,
         switchSign,
         decomposeSplits,
         accountInfo,
    	 t,
         template,
         owner,
         0.0,
         runConversion,
         false);
      
      return outfile.outputFile;
	}
	
	/**
	 * Only QBO and QFX need an FID. When it is null or shorter than four characters, for example
	 * "123", the user is asked, and any answer but Yes returns false. Every other format passes.
	 */
	private boolean validateFid(ProfileSettings accountInfo)
	{
	    String fid = accountInfo.getFid();
	      
	    if (format.equalsIgnoreCase("QBO")||format.equalsIgnoreCase("QFX"))
	    {
		   String q = format.equalsIgnoreCase("QBO")?"QuickBooks":"Quicken";
			
		   if (fid==null || fid.length() < 4)
		   {
		      JDialog.setDefaultLookAndFeelDecorated(true);
		      
		      if (JOptionPane.showConfirmDialog(owner,
					q + " will not process the file without a valid FID.\n" +
					"(Use the Set " + q + " Account Info menu to select an FID)\n\n" + 
					"Do you wish to continue?",
					"Warning",              
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE)!= JOptionPane.YES_OPTION)return false;
		   }
	    }
	    
	    return true;
	}
	
	/**
	 * Converts data read from a URL into the given text area rather than a file. It uses a comma
	 * separator, US dates, no template and no owner container, and it waits for the result. A bad
	 * or unreachable URL is reported only on standard error.
	 */
	public final void convertUrl(String s, ProfileSettings acct, ArrayList t, JTextArea area)
	{
		URL url;

		InputStream isr=null;
		try
		{
			url = new URL(s);
			isr =url.openStream();
		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();
			System.err.println("URL not valid");
		    return;
		}
		catch (IOException ex)
		{
		   ex.printStackTrace();
		   System.err.println ("Cannot open URL");
		   return;
		}
		
		TextAreaOutputStream outB = new TextAreaOutputStream(area);
	    
		// The length passed to the source is 0L.
		LoggedFileSource bytereader = new LoggedFileSource(isr, 0L, log);
		
		OutputFile outfile = new OutputFile(outB);
	      
		String name = "url file";
	    		  
		ProfileSettings accountInfo = acct;

		runConversion(
			bytereader,
		    outfile,
		    name,
		    ',',
		    true,
		    false,
		    false,
		    accountInfo,
			t,
		    null,
		    null,
		    0.0,
		    true,
		    false);
	}

	/**
	 * Builds the splitter, importer and runner, which starts the work; only when runConversion is
	 * true does this wait until the writer has closed its output.
	 */
	private void runConversion(
	   LoggedFileSource bytereader,
	   OutputFile out,
       String outFileName,
       char cterm,
       boolean readUsDates,
       boolean switchSign,
       boolean decomposeSplits,
       ProfileSettings acct,
	   ArrayList t,
       String template, // may be null
       Container oo,
       double cutoffDate,
       boolean runConversion,
	   boolean secondPass)
   {
	  // Callers that pass no container, such as convertUrl, get no date-order line in the log.
	  if (oo != null)
	     log.logInfo(new StringBuilder("Reading dates in ")
			    .append(MainFrame.describeDateFormat(readUsDates))
			    .append(".\n").toString());
	  
	  OfxWriter outputSettings = new OfxWriter(
		 windowTitle,
		 out.stream,
		 acct,
		 outFileName,
		 format,
		 t,
		 decomposeSplits,
		 cutoffDate,
		 false,
		 false);
	  
	  QifParser splitter = new QifParser(
			  bytereader,
			  windowTitle,
			  cterm,
			  readUsDates,
			  switchSign,
			  t,
			  template,
			  secondPass?null:settings);
	  
	  ReadWorker importer = new ReadWorker(splitter);
	  
	  ProgressPanel runner = new ProgressPanel(
			 oo,
			 importer,
			 outputSettings,
			 log,
			 new TrialWarning(bytereader, windowTitle, format, false, owner));
	  
	  // When this is false the caller returns at once while the runner carries on.
	  if (runConversion)runner.awaitResult();
   }
}
