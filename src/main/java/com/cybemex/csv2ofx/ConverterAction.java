/*
 * Starts the CSV conversion program. It picks the output format from which marker classes load and
 * from an environment variable, builds the main window and reads the saved options. When the first
 * argument is anything but "-console", it converts that argument once and exits; otherwise it
 * stays open as the window's action listener. Each action opens a file chooser and passes the
 * chosen file to OfxConverter.convertFromDialog, which reads the settings again itself. The
 * format, titles, settings and log chosen here are shared by both paths.
 */
package com.cybemex.csv2ofx;

import com.cybemex.files.PreferenceHelper;
import com.cybemex.gui.MainFrame;
import com.cybemex.ui.LogPanel;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.ui.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

public final class ConverterAction
   implements ActionListener
{
 
    private ArrayList securities;
    
 	private WindowFrame parentWindow;
 	
	private LogPanel messageLog;
	
 	private MainFrame dialog;
 	
    private SettingsStore settings;

    	private String format = "ofx";
    	
        private String title;
        
        private String productName;
    	
    private boolean readUsDates    = true;
	    
    private boolean switchSign     = false;

    private boolean decomposeSplits= false;
	
 	private String template        = null;
 	
   public ConverterAction(String[]args)
   {
	   Class marker=null;
	   
	   // The format starts as "ofx". It becomes "qfx" if the QFX marker class loads, and QBO is
	   // tried only when that fails. A set QTPRODUCTDEST, lowercased, overrides both. For example,
	   // QTPRODUCTDEST=QBO gives format "qbo", productName "csv2qbo" and title "csv2qbo Convert".
	   try {marker = Class.forName("com.cybemex.include.QTQFX");if(marker!=null)format = "qfx";}catch(ClassNotFoundException ex){}
	   try {if (marker == null){marker = Class.forName("com.cybemex.include.QTQBO");if(marker!=null)format = "qbo";}}catch(ClassNotFoundException ex){}
	   try {if (System.getenv("QTPRODUCTDEST")!=null)format=System.getenv("QTPRODUCTDEST").toLowerCase();}catch (Exception ex){}
	   
	   productName = "csv2"+format;
	   
	   title = productName + " Convert";
	   
	   // Preferences are looked up under productName, so each format keeps its own options.
	   settings = PreferenceHelper.nodeFor(productName);
	   
	   String destName = "Destination";
	   
	   // destName only labels the account-info menu text passed to the window.
	   if (format.equals("qfx"))destName = "Quicken";
   	   if (format.equals("qbo"))destName = "QuickBooks";

   	   dialog = new MainFrame(
   		  args,
          title, 
          productName,
          ProductInfo.VERSION,
          "csv",
          format,
          true,
          true,
          false,
          destName + " Account Info",
          settings, this);
      
      messageLog = dialog.getResultPanel();

      parentWindow = dialog.getFrame();
      
      dialog.getFileChooser();

      // A comma is the default separator, and only the first character of a saved separator is
      // passed on.
      char[] terminator = new char[]{','};
 
      // With no settings store, the defaults set on the fields above stay in force.
      if (settings != null)
      {
         readUsDates = settings.getBoolean("readusdates", true);
		 switchSign = settings.getBoolean("switchsign", false);
		 decomposeSplits= settings.getBoolean("decomposesplits", false);
	     dialog.getAccountInfo().load(settings);
	     template = settings.getString("Template",null);
	     String termin=settings.getString("CSVterminator",",");
	     terminator=termin.toCharArray();
      }
      
	  securities = new ArrayList();
	  
	  // A first argument of "-console" skips this branch and leaves the window open; any other
	  // first argument runs one conversion and ends the process.
	  if (args.length > 0 && !args[0].equals("-console"))
	  {
		 File outFile = null;
	     OfxConverter converter= new OfxConverter(parentWindow.getTitle(),parentWindow,format,title,productName,settings,messageLog.logPane);
	     
	     // A URL goes to the log text area rather than to a file, so outFile stays null for
	     // dialog.saveLog.
	     if (args[0].matches("https?://.*"))
		 {
		     converter.convertUrl(
		    	args[0],
		        dialog.getAccountInfo(), 
		        securities,
		        messageLog.detailArea);
		 }
		 else
		 {
			outFile = converter.convertFile(
				args[0],
		        terminator[0],
		        readUsDates,
		        switchSign,
		        decomposeSplits,
		        dialog.getAccountInfo(),
		        securities,
		        template,
		        true);
		 }

		 // Only args[0] is converted; the rest just produce this warning.
		 if (args.length > 1)
			messageLog.logPane.logInfo("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
			
         // outFile is null here for a URL, a missing file or a cancelled conversion.
         dialog.saveLog(outFile, true);
         
         System.exit(0);
	  }
   }

   @Override
   public final void actionPerformed(ActionEvent e)
   {
      // A new converter is built for each action, so it uses the window's current title.
      OfxConverter converter = new OfxConverter(parentWindow.getTitle(),parentWindow,format,title,productName,settings,messageLog.logPane);
      
      WindowFrame parent = parentWindow;
      
      MainFrame theDialog = dialog;
      
      JFileChooser fileChooser = dialog.getFileChooser();   
      
      ArrayList t = new ArrayList();
      
      int y;

      // a chooser result of 2 is handled like a preview request
      if (((y=fileChooser.showOpenDialog(parent)) == JFileChooser.APPROVE_OPTION)||(y == 2))
      {
         File file = fileChooser.getSelectedFile();
         
         // A preview runs when the command starts with "Preview" or the chooser returned 2. Each
         // action gets a fresh list, and startRunner false means the call does not wait for the
         // writer.
         converter.convertFromDialog(
            e.getActionCommand().startsWith("Preview")||(y == 2),
            parent,
            theDialog,
            file,
            t,false, false);
      }
   }
}
