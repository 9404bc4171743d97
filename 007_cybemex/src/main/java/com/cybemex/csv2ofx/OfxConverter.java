package com.cybemex.csv2ofx;

import com.cybemex.convert.CsvSplitter;
import com.cybemex.convert.OutputSettings;
import com.cybemex.convert.model.AccountInfo;
import com.cybemex.convert.model.ByteReader;
import com.cybemex.convert.model.SettingsAdapter;
import com.cybemex.convert.ui.ConversionRunner;
import com.cybemex.convert.ui.ConverterDialog;
import com.cybemex.convert.ui.CsvPreviewDialog;
import com.cybemex.convert.ui.MessageLog;
import com.cybemex.convert.ui.OutputTarget;
import com.cybemex.convert.ui.ResultHandler;
import com.cybemex.convert.ui.TextAreaOutput;
import com.cybemex.convert.ui.TransactionImporter;
import com.cybemex.util.Settings;
import com.cybemex.util.gui.MainFrame;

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

/**
 * Reads CSV input from a file or URL and writes it in the configured format (ofx, qfx or qbo)
 * through the shared conversion pipeline.
 */
public final class OfxConverter
{
 	private MessageLog log;
	
	private String format;
	
	private String convertTitle; 
	
	private String productName;

	private Container owner;
	
	private String windowTitle;
	
	private Settings settings;
	
	public OfxConverter(String t,Container o, String fmt,
			String convTitle, String prodName, Settings stt, MessageLog logger)
	{
		windowTitle = t;
		
		log = logger;
		
		owner = o;
		
		settings  = stt;
		
		convertTitle = convTitle;
		
		productName= prodName;
		
	    // Format is lowercased so the later equals and equalsIgnoreCase checks see a single form.
	    format = fmt.toLowerCase();
	}

	/**
	 * Returns the output file, or null when the file cannot be opened, the preview is cancelled or
	 * the FID warning is declined.
	 */
	public final File convertFromDialog(
		boolean preview,
		MainFrame parent,
		ConverterDialog dia,
		File file,
		ArrayList t,
		boolean readFromConsole,
		boolean startRunner)
	{
	     String template = null;
	     
	     AccountInfo accountInfo = dia.getAccountInfo();
	     
	     boolean readUsDates = true;
	     boolean switchSign  = false;
	     boolean decomposeSplits = false;
	     
	     char[] terminator = new char[]{','};
	     
	     File outFile = null;
	     
	     if (settings != null)
	     {
		  // The dialog's account info is saved first, so edits persist even when the preview is
		  // cancelled.
		  dia.getAccountInfo().writeTo(settings);
	      readUsDates = settings.getBoolean("readusdates", true);
	      switchSign  = settings.getBoolean("switchsign", false);
	      template = settings.getString("Template",null);
	      String termin=settings.getString("CSVterminator",",");
	      terminator=termin.toCharArray();
	      decomposeSplits = settings.getBoolean("decomposesplits", false);
	     }
	     
	     // Preview path: the user checks the CSV and may change the template, cutoff and account
	     // before conversion.
	     if (preview)
		 {
	    	 FileInputStream inStream;
	    	 
	    	 try
	    	 {
	    		 inStream = new FileInputStream(file);
	    	 }
	    	 catch (FileNotFoundException fnfex)
	    	 {
	    		 return null;
	    	 }
			
	    	 // Reread here even though already read above; the preview dialog takes these values.
	    	 if (settings != null)
	    	 {
	    		 template = settings.getString("Template",null);
	    			
	    		 decomposeSplits=settings.getBoolean("decomposesplits", false);
	    	 }
	    	 
	    	 CsvPreviewDialog csvdia = new CsvPreviewDialog(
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
	      
	      // A null selection means the preview was closed without confirming.
	      if (csvdia.getSelection() == null)return null;
	      
	      // Converts the bytes the preview returns, not a second read of the file.
	      byte[]fbytes= csvdia.getBytes();
	      
	      ByteReader bytereader = new ByteReader(fbytes, file, log);
	    		  
	      String templ = csvdia.getTemplate();
	      
	      double cutoffDate = csvdia.getCutoff();
	      
	      if (settings != null)
	      {
	         // The template the user picked becomes the default for the next run.
	         settings.putString("Template",templ);
	      }
	      
			AccountInfo acct = csvdia.getAccountInfo();
		      
			// Written without a null check on settings, unlike the calls around it.
			acct.writeTo(settings);
			
			if (!validateFid(acct))return null; // user cancelled
			
			OutputTarget outfile = new OutputTarget(bytereader, format, owner, log, false, false);
		      
			String name = outfile.file.getName();
	  	      
			// Drops the extension; with no dot, lastIndexOf gives -1 and substring throws.
			name = name.substring(0,name.lastIndexOf("."));
			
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
			
			return outfile.file;
		 }
		 
	     // Direct path: no preview, no cutoff (0.0), converting flag false.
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

         dia.fileConverted(file, outFile);

	     return outFile;
	}

	/**
	 * Command-line entry; a missing file is only logged and yields null.
	 */
	public final File convertFile(
			String inFileName,
			char cterm,
	        boolean readUsDates,
	        boolean switchSign,
	        boolean decomposeSplits,
	        AccountInfo accountInfo,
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
		     false,
		     false);
      else 
         log.append(new StringBuilder("Input file " )
		    .append(inFileName)
		    .append(" not found\n").toString());
		     
	  return null;
   }

	/**
	 * Stops with null when the FID warning is declined, the input cannot be read or no output is
	 * opened.
	 */
	private File convertCsvFile(
			File file,
		    boolean converting,
			char cterm,
	        boolean readUsDates,
	        boolean switchSign,
	        boolean decomposeSplits,
	        AccountInfo accountInfo,
	        ArrayList t,
	        String template, // may be null
	        double cutoffDate,
	        boolean runConversion,
	        boolean extraFlag)
	{
      if (!validateFid(accountInfo))return null; // user cancelled
      
	  ByteReader bytereader = new ByteReader(file, log);
      
      if (bytereader.bytes == null)
         return null;
      
      String in = file.getName();
         
      // The name must contain ".csv" in any case; otherwise lastIndexOf gives -1 and substring
      // throws.
      String name = in.substring(0,in.toLowerCase().lastIndexOf(".csv"));
      
      OutputTarget outfile = new OutputTarget(bytereader, name, format, owner, log, converting, false);
      
      if (outfile.output == null)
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
      
      return outfile.file;
	}
	
	/**
	 * Only QBO and QFX need an FID; an FID that is null or shorter than 4 characters triggers a
	 * warning, and true comes back unless the user answers anything but Yes.
	 */
	private boolean validateFid(AccountInfo accountInfo)
	{
		Container o = owner;
	      
	    String format = this.format;
	    
	    String fid = accountInfo.getFid();
	      
	    if (format.equalsIgnoreCase("QBO")||format.equalsIgnoreCase("QFX"))
	    {
		   String q = format.equalsIgnoreCase("QBO")?"QuickBooks":"Quicken";
			
		   if (fid==null || fid.length() < 4)
		   {
		      JDialog.setDefaultLookAndFeelDecorated(true);
		      
		      if (JOptionPane.showConfirmDialog(o,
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
	 * Converts the URL's content into the text area using fixed defaults: comma separator, US
	 * dates, no sign switch, no splits, no template.
	 */
	public final void convertUrl(String s, AccountInfo acct, ArrayList t, JTextArea area)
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
		
		TextAreaOutput outB = new TextAreaOutput(area);
	    
		ByteReader bytereader = new ByteReader(isr, 0L, log);
		
		OutputTarget outfile = new OutputTarget(outB);
	      
		String name = "url file";
	    		  
		AccountInfo accountInfo = acct;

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
		    false,
		    false);
	}

	/**
	 * Builds the splitter, importer and runner; work happens here only when runConversion is true.
	 */
	private void runConversion(
	   ByteReader bytereader,
	   OutputTarget out,
       String outFileName,
       char cterm,
       boolean readUsDates,
       boolean switchSign,
       boolean decomposeSplits,
       AccountInfo acct,
	   ArrayList t,
       String template, // may be null
       Container oo,
       double cutoffDate,
       boolean runConversion,
	   boolean secondPass)
   {
	  // The date-order message is logged only when an owner window is passed, so the URL path is
	  // silent.
	  if (oo != null)
	     log.append(new StringBuilder("Reading dates in ")
			    .append(ConverterDialog.dateOrderText(readUsDates))
			    .append(".\n").toString());
	  
	  OutputSettings outputSettings = new OutputSettings(
		 windowTitle,
		 out.output,
		 acct,
		 outFileName,
		 format,
		 t,
		 decomposeSplits,
		 cutoffDate,
		 false,
		 false);
	  
	  CsvSplitter splitter = new CsvSplitter(
			  bytereader,
			  windowTitle,
			  cterm,
			  readUsDates,
			  switchSign,
			  t,
			  template,
			  secondPass?null:new SettingsAdapter(settings));
	  
	  TransactionImporter importer = new TransactionImporter(splitter);
	  
	  ConversionRunner runner = new ConversionRunner(
			 oo,
			 importer,
			 outputSettings,
			 log,
			 new ResultHandler(importer, log, bytereader, windowTitle, format, false, owner));
	  
	  if (runConversion)runner.run();
   }
}
