package com.cybemex.gui;

import app.init.Holder;
import app.init.UninitializedException;
import com.cybemex.converter.LogPanel;
import com.cybemex.converter.Prefs;
import com.cybemex.converter.LicenseChecker;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;

public class MainWindow 
{

    //////////////////////////////////////////////////////////////////////
	//                               MEMBER DATA                        //
	//////////////////////////////////////////////////////////////////////
 
    private ActionListener m_actions; //the command listener

    //user interface components
    
    WindowFrame frame; 	 	 //everything comes from here
 
    JMenuItem clearPreviewItem;	//clear preview mode
    
    private JMenuItem exitItem;	  //file menu components
    private JMenuItem m_saveItem; //log save option (enabled only when log file exists)
    
	JRadioButtonMenuItem m_us;	//write dates in US format menu selection
	JRadioButtonMenuItem m_euro;	//write dates in Euro format menu selection

	private LogPanel  	statusPanel; // status output
    private JTextArea 	logArea;	 // log text area

    private JFileChooser      fileDialog = null;
   
	File m_logFile;			//name of the log file

    private File defaultDirectory = null;
	
    private String[] inputFiles;	// command line parameters
    
    Image iconImage;    
    
    String programName;
    private String version;
    private String title;
    String fileType;

    private LicenseChecker licenseInfo;

    LicenseInfo accountInfo; //the account settings
    
	private boolean useUsDatesRead = true; //false to read dates in euro format
	private boolean useUsDatesWrite = true; //false to write dates in euro format 
	
	private boolean switchSigns = false; //true to switch charge/payment signs
	
	public static final Font menuFont = new Font("Tahoma", Font.PLAIN, 14);
	public static final Font textFont = new Font("Tahoma", Font.PLAIN, 12);

	Preferences prefs; //the user preferences
	
	//Constructor
	
	public MainWindow (String[] args, String name, String ver, 
			String type, boolean previewMode, boolean readDates, 
			boolean writeDates, String accountType, Preferences usePrefs,
			ActionListener listener) 	
	{
		inputFiles = args; //save for future pushbutton actions
		programName = name; //save for future display
		version = ver;
		fileType = type;
		m_actions = listener; //save for future pushbutton actions
		prefs = usePrefs;
	
		accountInfo = new LicenseInfo(this); 

		//settings menus shown
		String menuAccountType = accountType;
		boolean menuWriteDates = writeDates;
		boolean menuReadDates = readDates;
		boolean menuPreview = previewMode;
		
		title = name;
		// Only the first word of the name is used for menus, help lookup and the log header. The
		// full name stays as the title.
		programName = programName.split(" ")[0];
		
		Class<?> licenseClass = null; //check if licensing available
		try
		{
			// Licensing is enabled only when this class can be loaded. A missing class leaves
			// licenseInfo null and keeps the plain title.
			licenseClass = Class.forName("com.cybemex.converter.LicenseChecker");		 
		}
		catch (ClassNotFoundException e)
		{}

		if (licenseClass != null)
		{
			licenseInfo = new LicenseChecker(programName);
			title = licenseInfo.trialMessage();
		} 
		
		
		boolean isWebstart = true;
		// A missing Web Start service means the app is running as a desktop app, which enables the
		// file-open menu below.
		try { Holder.require("javax.jnlp.BasicService"); }
		catch (UninitializedException e)
		{ isWebstart = false; }

		frame = new WindowFrame();
		frame.setMinimumSize(new java.awt.Dimension(500,300));
		frame.setTitle(title);
        		
		//initialize size and location from preferences
		
		Rectangle lastBounds = new Rectangle();
		lastBounds.width = 800; //dummy values
		lastBounds.height = 700;

		//modify dummy values if too big for screen
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Default size is 800x700, reduced to fit the screen, then centred.
		if (lastBounds.height > dim.height)
		{
			lastBounds.height = dim.height;
		}
		if (lastBounds.width > dim.width)
		{
			lastBounds.width = dim.width;
		}
		
		//set position to last or default with possible resize
		lastBounds.x = (dim.width - lastBounds.width) / 2;
		lastBounds.y = (dim.height - lastBounds.height) / 2;

		if (prefs != null) //read last settings if exist
		{
			lastBounds.x = prefs.getInt(Prefs.lastBoundsKey + "_x", lastBounds.x);
			lastBounds.y = prefs.getInt(Prefs.lastBoundsKey + "_y", lastBounds.y);
			lastBounds.width = prefs.getInt(Prefs.lastBoundsKey + "_width", lastBounds.width);
			lastBounds.height = prefs.getInt(Prefs.lastBoundsKey + "_height", lastBounds.height);
			
			//verify size fits on screen
			if (lastBounds.height > dim.height)
			{
				lastBounds.height = dim.height;
				lastBounds.y = 0;
			}
			
			if (lastBounds.width > dim.width)
			{
				lastBounds.width = dim.width;
				lastBounds.x = 0;
			}
		}
		
		//override size for screen capture
		try 
		{
			// An unset variable returns null, and equals then throws. That exception is caught,
			// which leaves the size unchanged.
			String systemVar = System.getenv("QTCAPTURE");
			if (systemVar.equals("on"))
			{
				lastBounds.width = 800;
				lastBounds.height = 600;
			}
		} catch (Exception e) 
		{
			// ignore error, don't override 
		}
		
		frame.setSize(new Dimension(lastBounds.width, lastBounds.height));
		frame.setLocation(lastBounds.x, lastBounds.y);
		
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		//Create the menu bar.
		JMenuBar menuBar = new JMenuBar();
		menuBar.setFont(menuFont);
		frame.setJMenuBar(menuBar);
	
		JMenu menu = new JMenu("File");
		menu.setFont(menuFont);
		menuBar.add(menu);         
	
		// The open menu and file chooser are created only when no files were given on the command
		// line and the app is not under Web Start. Otherwise fileDialog stays null.
		if ((inputFiles.length == 0) && !isWebstart)
		{
			String lastInputDirectory = "";
			if (prefs != null)	
			{
				lastInputDirectory = prefs.get(Prefs.lastDirKey, "");
			}

			if (lastInputDirectory.length() > 0) //last directory exists
			{
				defaultDirectory = new File(lastInputDirectory);
			}
			
			if (defaultDirectory == null) //default to 'Documents' for all except ...
			{
				//check if running in jar (help files available)
				java.net.URL helpUrl = ClassLoader.getSystemResource(programName.toLowerCase() + ".htm"); 		
							
				if (isWebstart || (helpUrl != null))
				{
					defaultDirectory = FileSystemView.getFileSystemView().getDefaultDirectory();
				}
				else //running in development mode (fixup if testing)
				{
					defaultDirectory = new File("H:\\Sam\\Dvlp\\Java\\" + programName + "\\testfiles");
				}

			}

			fileDialog = new JFileChooser(defaultDirectory);
			fileDialog.setDialogTitle("Choose " + fileType + " File");
			fileDialog.setFileFilter(new ExtensionFileFilter(fileType));
			fileDialog.setToolTipText("");
	
			//add menu options to select the input file and read it
			
			JMenuItem openItem;
						
			// Without preview mode this item, the sign-switch menu and clearPreviewItem are not built.
			if (menuPreview) //preview option if preview mode
			{
				openItem = new JMenuItem("Preview " + fileType + " File");
				openItem.addActionListener(m_actions);
				openItem.setFont(menuFont);
				menu.add(openItem);                    
			}
	
			openItem = new JMenuItem("Open " + fileType + " File");
			openItem.setFont(menuFont);
			openItem.addActionListener(m_actions);
			menu.add(openItem);                    
		}
 
		m_saveItem = new JMenuItem("Save Log");   
		m_saveItem.setFont(menuFont);
		// Save Log stays disabled until setLogFile supplies a file.
		m_saveItem.setEnabled(false);
		m_saveItem.addActionListener(new SaveLogListener(this));
		menu.add(m_saveItem);                        
		 
		exitItem = new JMenuItem("Exit");   
		exitItem.setFont(menuFont);
		exitItem.addActionListener(new ExitListener(this));
		menu.add(exitItem);                        

		if (menuReadDates || menuWriteDates || menuPreview || (menuAccountType != null))		
		{
			//add settings menu for account, date formats and preview mode
			menu = new JMenu("Settings");   
			menu.setFont(menuFont);
			menuBar.add(menu);                        
			
			if (menuAccountType != null)
			{
				JMenuItem symbolItem;
				
				if (menuAccountType.contains("Name"))
				{
					symbolItem = new JMenuItem("Set Quicken Account Name");
					symbolItem.setFont(menuFont);
					symbolItem.addActionListener(new AccountNameListener(this, menuAccountType));
					menu.add(symbolItem);
				}
				else if (menuAccountType.contains("Info"))
				{
					symbolItem = new JMenuItem("Set " + menuAccountType);
					symbolItem.setFont(menuFont);
					symbolItem.addActionListener(new OpenDialogListener(this, menuAccountType));
					menu.add(symbolItem);
				}
				
				if (menuReadDates || menuWriteDates || menuPreview)
				{
					menu.add(new JSeparator());
				}
			}
		
			if (menuReadDates)
			{
				//menu to specify input date format: US vs Euro
				JRadioButtonMenuItem usReadItem = new JRadioButtonMenuItem("Read dates in US format (month-day)");
				usReadItem.setFont(menuFont);
				usReadItem.addActionListener(new EnableOptionListener(this, menuWriteDates));
				menu.add(usReadItem);                    
				
				JRadioButtonMenuItem dateMenuItem = new JRadioButtonMenuItem ("Read dates in Euro format (day-month)");               
				dateMenuItem.setFont(menuFont);
				dateMenuItem.addActionListener(new DisableOptionListener(this, menuWriteDates));
				menu.add(dateMenuItem);                    
		
				//define menus as group to enable coupled selection/deselection
				ButtonGroup inputGroup = new ButtonGroup();
				inputGroup.add(usReadItem);
				inputGroup.add(dateMenuItem);
		
				//get the last state (if any)
		 		if (prefs != null)
				{
					useUsDatesRead = prefs.getBoolean(Prefs.readUsDatesKey, true);
				}

		 		//set the menu state
				if (useUsDatesRead)
				{
					usReadItem.setSelected(true);
				}
				else
				{
					dateMenuItem.setSelected(true);
				}
		 
				if (menuWriteDates || menuPreview)
				{
					menu.add(new JSeparator());
				}
			}
		
			if (menuWriteDates)
			{
				//menu to specify output date format: US vs Euro
				m_us = new JRadioButtonMenuItem("Write dates in US format (month-day)");
				m_us.setFont(menuFont);
				m_us.addActionListener(new EnableFlagListener(this));
				menu.add(m_us);
				JRadioButtonMenuItem dateMenuItem = new JRadioButtonMenuItem("Write dates in Euro format (day-month)");               
				m_euro = dateMenuItem;
				dateMenuItem.setFont(menuFont);
				dateMenuItem.addActionListener(new DisableFlagListener(this));
				menu.add(dateMenuItem);                    
		
				//define menus as group to enable coupled selection/deselection
				ButtonGroup inputGroup = new ButtonGroup();
				inputGroup.add(m_us);
				inputGroup.add(dateMenuItem);
		
				//get the last state (if any)
				if (prefs != null)
				{
					useUsDatesWrite = prefs.getBoolean(Prefs.writeUsDatesKey, true);
				}
		
				//set the menu state
				if (useUsDatesWrite)
				{
					m_us.setSelected(true);
				}
				else
				{
					dateMenuItem.setSelected(true);
				}
		 
				if (menuPreview)
				{
					menu.add(new JSeparator());
				}
			}
		
			if (menuPreview)
			{
				//menu to specify normal vs switch sign mode
				JRadioButtonMenuItem filterModeItem = new JRadioButtonMenuItem ("Charges are negative, Payments are positive (Normal mode)");               
				filterModeItem.setFont(menuFont);
				filterModeItem.addActionListener(new ResetFlagListener(this));
				menu.add(filterModeItem);                    
		
				filterModeItem = new JRadioButtonMenuItem ("Charges are positive, Payments are negative (Switch signs)");               
				filterModeItem.setFont(menuFont);
				filterModeItem.addActionListener(new SwitchSignsListener(this));
				menu.add(filterModeItem);                    
		
				//define menus as group to enable coupled selection/deselection
				ButtonGroup inputGroup = new ButtonGroup();
				// The item before the last is the "Normal mode" entry added just above, and it is
				// grouped with "Switch signs".
				inputGroup.add(menu.getItem(menu.getItemCount() - 2));
				inputGroup.add(filterModeItem);
		
				//get the last state (if any)
				if (prefs != null)
				{
					switchSigns = prefs.getBoolean(Prefs.switchSignKey, false);
				}
		
				//set the menu state
				if (switchSigns)
				{
					filterModeItem.setSelected(true);
				}
				else
				{
					menu.getItem(menu.getItemCount() - 2).setSelected(true);
				}
			
				//add option to clear preview preferences
				menu.add(new JSeparator());
				clearPreviewItem = new JMenuItem("Clear Preview Mode");
				clearPreviewItem.setFont(menuFont);
				clearPreviewItem.addActionListener(new ClearPreviewListener(this));
				//disabled if no saved preference
				if ((prefs != null) && (prefs.get("Template", null) == null))
				{
					clearPreviewItem.setEnabled(false);
				}
				
				menu.add(clearPreviewItem);
			}
		}

		menu = new JMenu("Help");    
		menu.setFont(menuFont);
		menuBar.add(menu);      

		JMenuItem aboutItem = new JMenuItem("Contents");   
		aboutItem.setFont(menuFont);
		aboutItem.addActionListener(new HelpListener(this));
		menu.add(aboutItem);                        
		
		//Only allow a key to be entered if a license option exists
		if ((licenseClass != null) && (title.length() < 25))
		{
			aboutItem = new JMenuItem("Enter License");   
			aboutItem.setFont(menuFont);
			aboutItem.addActionListener(new LicenseListener(this));
			menu.add(aboutItem);   
		}
		
		aboutItem = new JMenuItem("Purchase");   
		aboutItem.setFont(menuFont);
		aboutItem.addActionListener(new PurchaseLinkListener(this));
		menu.add(aboutItem);   
		
		aboutItem = new JMenuItem("About");   
		aboutItem.setFont(menuFont);
		aboutItem.addActionListener(new AboutListener(this));
		menu.add(aboutItem);                        

		if (inputFiles.length > 0)
		{
			// An http input selects the two-part status panel, which shows the generated-file
			// label.
			if (inputFiles[0].indexOf("http://") == 0)
			{
				statusPanel = new LogPanel(frame.getContentPane(), 
							2,
							fileType + "file generated:");
			}
			else
			{
				statusPanel = new LogPanel(frame.getContentPane(), 1, null);
			}
		}
		else
		{
			statusPanel = new LogPanel(frame.getContentPane(), 1, null);
		}
	
		frame.validate();
		frame.setVisible(true);
	
		// The log area exists only after the status panel is built, so the version line must
		// follow it.
		logArea = statusPanel.resultArea;
		logArea.append(programName + " version " + version + "\n\n");
		 
		java.net.URL url = getResourceUrl("QT48backr.png");
		if (url != null)
		{
			  iconImage = Toolkit.getDefaultToolkit().createImage(url);

			  if (iconImage != null)
			  {
				  frame.setIconImage(iconImage);
			  }
		}

	}
		
    
	/**
	 * Show modal About Dialog.
	 */
	
	final void showAbout()
	{
    	//center the about dialog relative to the frame
    	AboutDialog dlg = new AboutDialog(this.programName, this.version, this.title);
		Dimension dlgSize = dlg.getSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocation();
        dlg.setLocation(loc.x + (frmSize.width - dlgSize.width) / 2,
                loc.y + (frmSize.height - dlgSize.height) / 2 );

        if (iconImage != null)
		{
			  dlg.setIconImage(iconImage);
		}
		  
        dlg.setModal(true);
	    dlg.setVisible(true);
	}
	
	/**
	 * Show modal License Info Dialog.
	 */
	
	final void showResults()
	{
    	//center the License dialog relative to the frame
		LicenseDialog licenseDlg = new LicenseDialog(programName, frame, licenseInfo);
		Dimension dlgSize = licenseDlg.getSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocation();
        licenseDlg.setLocation(loc.x + (frmSize.width - dlgSize.width) / 2,
        		               loc.y + (frmSize.height - dlgSize.height) / 2 );

        if (iconImage != null)
        {
        	  licenseDlg.setIconImage(iconImage);
        }
        
          licenseDlg.setModal(true);
          licenseDlg.setVisible(true);
	}
	/**
	 * Get the resource URL (running in jar) or File URL (development environment).
	 * Automatically switch to OFX if passed a QFX value.
	 */
	
	public final URL getResourceUrl(String fileName)
	{
		URL helpUrl = ClassLoader.getSystemResource(fileName);
		
		if (helpUrl == null) //not in jar
		{
			// When not running from a jar, the path is built from the code location. If decoding
			// fails, decodedPath stays null and the replace call throws.
			String path = MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			String decodedPath = null;
			try
			{
				decodedPath = URLDecoder.decode(path, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			String strippedPath = decodedPath.replace("/bin/", "/");
			if (strippedPath.contains("H:/Sam/Dvlp/"))
			{
				String subDir = programName.replace("QFX", "OFX");
				subDir = subDir.replace("QBO", "OFX");
				if (subDir.contains("QXF2"))
				{
					subDir = "QXF2xxx";
				}
				strippedPath = strippedPath.replace("/Java/MainProject", "/Java/" + subDir + "/helpfiles");
			}
			
			try
			{
				helpUrl = new URL("file://" + strippedPath + fileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return helpUrl;
	}
	
	
	
    /**
     *  Saves the contents of the status log area to the specified file.
     *  Displays a message dialog if error occurs.
     */     

    public final void saveLog (File logFile, boolean silent) 
    {
        String encodedLog = logArea.getText();

        try
        {
            final OutputStream os = new FileOutputStream(logFile);
            // Uses the platform default encoding. On an IO failure the stream is not closed.
            os.write(encodedLog.getBytes());
            os.close();
        }
        catch (IOException e)
        {
        	if (!silent)
        	{
                JOptionPane.showMessageDialog(null,
                 "Check that log file is not open by another application such as Excel",
                 "File Creation Error",
                  JOptionPane.ERROR_MESSAGE);
        	}
        }
    }

    /**
     *  Gets the window frame.
     *
     *@return   The frame.
     */

    public final WindowFrame getFrame() 
    {
        return frame;
    }

    public final LogPanel getStatusPanel() 
    {
        return statusPanel;
    }

    public final JFileChooser getFileChooser() 
    {
        return fileDialog;
    }
    
    /**
     * Sets the log file.
     *
     * @param logFile The log file
     */
    
    public final void setLogFile (File logFile) 
    {
    	// Stores the last log file and enables the Save Log menu item.
    	m_logFile = logFile;
        m_saveItem.setEnabled(true);
    }
    
    /**
     * Enables Clear Preview Mode once a preview template has been saved.
     */

    public final void setPreviewed (boolean previewed)
    {
    	if (clearPreviewItem != null)
    	{
    		clearPreviewItem.setEnabled(previewed);
    	}
    }

    /**
     * Account info kept in accountInfo: FID in name, bank routing number in email, account
     * number in licenseKey and account type in company, as the account dialog saves them.
     */

    public final void setAccountInfo (String fid, String bankId, String accountId, String type)
    {
    	accountInfo.name = fid;
    	accountInfo.email = bankId;
    	accountInfo.licenseKey = accountId;
    	accountInfo.company = type;
    }

    public final String getFid ()
    {
    	return accountInfo.name;
    }

    public final String getBankId ()
    {
    	return accountInfo.email;
    }

    public final String getAccountId ()
    {
    	return accountInfo.licenseKey;
    }

    public final String getAccountType ()
    {
    	return accountInfo.company;
    }

    /**
     * Gets the display name of a date format.
     *
     * @param useUsFormat true for the US date format
     * @return the name of the date format
     */
    
    public static String dateFormatName (boolean useUsFormat)
    {
    	String text = "US date format";
    	    	
    	if (!useUsFormat)
        {
    		text = "European date format";
        }
    	
    	return text;
    }
}
