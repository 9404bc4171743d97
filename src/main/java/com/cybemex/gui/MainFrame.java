/*
 * Builds and runs the main window of a file converter: the constructor turns its arguments into
 * mode flags, and initialize sizes the frame, prepares the input file chooser, loads saved
 * preferences and writes the getting-started text to the log pane. Menu and button commands all
 * reach actionPerformed, which opens help, licence, settings and log dialogs, or hands the
 * converted file on for import. Conversion code uses the host methods to fetch options, record the
 * file it wrote and get title, trial and footer text. Several values set by one call are read by
 * later ones: formatStartDate stores the expiry date that getTrialText and getOptions use, setFile
 * enables Import, and attachOptions must run before getOptions.
 */
package com.cybemex.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;

import org.joda.time.LocalDate;

import app.init.Holder;
import app.init.UninitializedException;

import com.cybemex.files.ConversionOptions;
import com.cybemex.files.ConverterHost;
import com.cybemex.files.OptionsListener;
import com.cybemex.files.PreferenceData;
import com.cybemex.files.ProfileSettings;
import com.cybemex.files.TitleBuilder;
import com.cybemex.statement.AppPaths;
import com.cybemex.ui.LogPanel;
import com.cybemex.ui.LogTextPane;
import com.cybemex.util.DateParser;
import com.cybemex.util.ImportUtils;
import com.cybemex.util.InstallLocation;
import com.cybemex.util.LicenseChecker;
import com.cybemex.util.SettingsStore;
import com.cybemex.util.SimpleDate;
import com.cybemex.util.Texts;
import com.cybemex.util.ui.WindowFrame;

/**
 * General purpose framework for conversion program.
 */


public class MainFrame implements ConverterHost, ActionListener {

  // Variable for the main frame
  WindowFrame frame;
  // Variable for the command line arguments
  private String[] args;
  /**
   * Built in initialize, whose logPane is the single text area that every log message, the header
   * and saveLog go through.
   */
  private LogPanel resultPanel;
  private String productCode;
  String title;
  /**
   * Holds the space-separated versions argument: element 0 is the version shown in the log header
   * and About dialog, and element 1 is parsed as a date by getTrialText and returned by
   * getVersion.
   */
  private String[] versionParts;
  private String format;
  String target;
  private String fileType;
  String helpFile = "";
  /**
   * Empty or null until formatStartDate stores one; getTrialText and getOptions read it
   * afterwards.
   */
  private String expiryDate;
  private TitleBuilder titleBuilder;
  SettingsStore userSettings;
  private ProfileSettings profile;
  private LogTextPane logPane;
  /**
   * Starts from the saved "lastfile" entry in initialize and is replaced by setFile; the log save
   * dialog opens in it and getParentDirectory reads it.
   */
  private File lastFile;
  /** The input of the last conversion that wrote its file; Import works on it. */
  private File convertedFile;
  private ActionListener listener;

  public static final Font buttonFont = new Font("Dialog", Font.PLAIN, 14);
  public static final Font fieldFont = new Font("Dialog", Font.PLAIN, 12);
  public static final Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 13);
  public static final Font titleFont = new Font("Dialog", Font.BOLD, 30);
  /**
   * Kept so that Clear Log can write the same header back after wiping the pane.
   */
  private String headerText;
  private String accountName = "";
  private ConversionOptions options;
  /**
   * Filled in initialize with whichever icon files resolve; the first one, if any, is passed to
   * the help window.
   */
  private ArrayList iconImages = new ArrayList();
  private FileChooserDialog fileChooser;
  
  PreferenceData settings = new PreferenceData();
  /**
   * The flags object is built with this host, and the constructor sets its PDF, CSV and preview
   * switches before initialize reads them.
   */
  ConversionFlags flags = new ConversionFlags(this);
  private boolean autoPreview = true;
  private boolean showWarning;
  private boolean testMode;

  /**
   * True when the target is "qb"; it disables import, picks the credential form of the licence
   * dialog and makes Import upload instead of opening a file.
   */
  private boolean qbMode;
  private boolean importEnabled = true;
  /**
   * Zero leaves the title alone, a negative value appends a label, and a positive value appends
   * two labels when import is enabled; setSwitchMode resets it to 0 when AppPaths reports no
   * licence.
   */
  private int switchMode;

  public MainFrame(String[] args, String fileType, String productCode, String versions, String format, String target, boolean pdfMode, 
          boolean showWarning, boolean testMode, String dateTemplate, SettingsStore userSettings, ActionListener listener) {   
    // No arguments, or a first argument of "-console", both become an empty array, which is the
    // case where initialize shows the input file chooser.
    this.args = (args.length == 0 ||  args[0].equals("-console")) ? new String[0] : args;
    this.versionParts = versions.split(" ");
    this.format = format;
    this.target = target;
    this.listener = listener;
    this.userSettings = userSettings;
    this.fileType = fileType;
    this.title = fileType;
    this.productCode = productCode;
    this.testMode = "xxx".equals(format);
    // A format of "xxx" turns on test mode, and test mode also counts as PDF mode.
    this.flags.pdfMode = this.testMode || "pdf".equals(format);
    flags.readUsEnabled = true;
    flags.writeUsEnabled = true;
    if (fileType.toUpperCase().startsWith("CSV")) flags.csvInput = true;
    // Preview is offered for PDF and CSV input, except for file types starting with "PDF2CSV".
    if (flags.pdfMode || fileType.toUpperCase().startsWith("CSV")) {
      if (!fileType.toUpperCase().startsWith("PDF2CSV")) {
        flags.previewVisible = flags.previewAllowed = true;
      }
    }
    this.qbMode = this.target.equals("qb");
    if (qbMode) importEnabled = false;
    // Runs all window setup from the constructor; the null files argument skips the files check in
    // initialize.
    initialize(flags.previewVisible, null);
  } 

  private void initialize(boolean previewOffered, String files) {
    // Get configuration parameters
    this.profile = new ProfileSettings(this.target);
    
    this.helpFile = productCode + ".htm";
    // jwsMode stays true only when Holder.require returns without throwing UninitializedException;
    // with no arguments it decides whether the file chooser is built.
    boolean jwsMode = true;
    try {
      Holder.require("javax.jnlp.BasicService");
    } catch (UninitializedException e) {
      jwsMode = false;
    }
    String version = System.getProperty("java.version");
    // "1.8.0_x" style versions hold the major number in parts[1], "17.0.x" or "17" style ones in
    // parts[0].
    String[] parts = version.split("\\D");
    // For example "1.8.0_292" splits into 1, 8, 0, 292 and yields 8, while "17.0.2" yields 17; a
    // result below 7 only shows an error and startup carries on.
    int javaMajorVersion = LicenseChecker.parseCount(parts[0].equals("1") && parts.length > 1 ? parts[1] : parts[0]);
    if (javaMajorVersion < 7) JOptionPane.showMessageDialog(null, "Java version must be version 7 or later", "Error", JOptionPane.ERROR_MESSAGE);
    // Import is offered only for qfx and qb targets; a non-null listener widens the default frame
    // and is handed to the log panel.
    importListener = (target.equalsIgnoreCase("qfx") || target.equalsIgnoreCase("qb")) ? this : null;
    frame = new WindowFrame();
    frame.setOpacity(1.0f);
    frame.setMinimumSize(new Dimension(630, 300));
    Rectangle bounds = new Rectangle();
    // Default size is 800 or 920 by 700, clipped to the screen and centred; on a 1366 by 768
    // screen a 920 wide frame lands at x = (1366 - 920) / 2 = 223 and y = (768 - 700) / 2 = 34.
    bounds.width = (importListener == null) ? 800 : 920;
    bounds.height = 700;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (bounds.height > screenSize.height) bounds.height = screenSize.height;
    if (bounds.width > screenSize.width) bounds.width = screenSize.width;
    bounds.x = (screenSize.width - bounds.width) / 2;
    bounds.y = (screenSize.height - bounds.height) / 2;
    // Saved bounds replace the defaults, and a saved size larger than the screen is shrunk to it
    // and moved to the edge at 0 so the frame stays visible.
    if (userSettings != null) {
      bounds.x = userSettings.getInt("lastbounds_x", bounds.x);
      bounds.y = userSettings.getInt("lastbounds_y", bounds.y);
      bounds.width = userSettings.getInt("lastbounds_width", bounds.width);
      bounds.height = userSettings.getInt("lastbounds_height", bounds.height);
      if (bounds.height > screenSize.height) {
        bounds.height = screenSize.height;
        bounds.y = 0;
      }
      if (bounds.width > screenSize.width) {
        bounds.width = screenSize.width;
        bounds.x = 0;
      }
    }

    // getenv returns null when QTCAPTURE is unset, so equals throws and the empty catch leaves the
    // bounds unchanged; only the value "on" forces 800 by 600.
    try {
      String captureOn = System.getenv("QTCAPTURE");
      if (captureOn.equals("on")) {
        bounds.width = 800;
        bounds.height = 600;       
      }
    } catch(Exception e) {}

    frame.setSize(new Dimension(bounds.width, bounds.height));
    frame.setLocation(bounds.x, bounds.y);
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        
    // Show file select dialog if appropriate
    File dir = null;
    // The chooser is built only when no file arguments were given and jwsMode is false; otherwise
    // fileChooser stays null, which the Settings command checks.
    if (this.args.length == 0 && !jwsMode) {
      String dirName = "";
      if (userSettings != null) {
        String lastFile = userSettings.getString("lastfile", "");
        this.lastFile = new File(lastFile);
        // The folder of the last file is tried first, then the saved "lastdir"; a name of one
        // character or less is treated as no folder.
        dirName = this.lastFile.getParent();
        if (dirName == null || dirName.length() <= 0) dirName = userSettings.getString("lastdir", "");
      }
      if (dirName.length() > 1) dir = new File(dirName);
      if (dir == null) {
        // If the help page is not on the class path a fixed local development folder is used,
        // otherwise the platform's default documents directory.
        URL url = ClassLoader.getSystemResource(productCode.toLowerCase() + ".htm");
        if (!jwsMode && url == null) dir = new File("H:\\Dana\\Dvlp\\Java\\" + productCode + "\\testfiles");
        else dir = FileSystemView.getFileSystemView().getDefaultDirectory();
      }
      // Test mode offers a second chooser button that saves to CSV and accepts several input
      // files, with an extension list that depends on whether the target is ofx.
      if (testMode) {
        flags.previewAllowed = true;
        this.fileChooser = new FileChooserDialog(dir, true, "Preview", "Preview data before processing",
                "Convert to csv", "Save data to csv file for editing", this.target.equals("ofx") ? new String[]{"csv", "ofx", "pdf", "qif", "xls", "xlsx"}
                : new String[]{"csv", "pdf", "qbo", "qif", "xls", "xlsx"},
                this.target.equals("ofx") ? new Integer[]{3, 4, 7, 5, 3, 3}
                : new Integer[]{3, 7, 4, 5, 3, 3});
        fileChooser.setDialogTitle("Choose Input File(s)");
        fileChooser.setMultiSelectionEnabled(true);
        // Only product codes containing "2" relabel the approve button with the target, as in
        // buildApproveText.
        if (productCode.contains("2")) fileChooser.setApproveButtonText(buildApproveText(this.target));
        
        ExtensionFileFilter filter = new ExtensionFileFilter(new String[]{"csv", "pdf", "qif", "xls", "xlsx", this.target });
        fileChooser.setFileFilter(filter);
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("pdf"));
        fileChooser.setToolTipText("");
      } else {
        this.fileChooser = new FileChooserDialog(dir, true, previewOffered ? "Preview" : null, previewOffered ? "Preview data before processing" : null, 
                null, null,
                new String[]{format}, new Integer[]{3});
        fileChooser.setDialogTitle("Choose " + format + " File");
        if (productCode.contains("2")) fileChooser.setApproveButtonText(buildApproveText(this.target));
        ExtensionFileFilter filter = new ExtensionFileFilter(format);
        fileChooser.setFileFilter(filter);
      }
    }
    if ((flags.readUsEnabled || flags.writeUsEnabled || previewOffered || files != null || testMode) && files != null && !files.contains("Name")) {
      files.contains("Info");
    }
    // Date order preferences default to US format when nothing has been saved.
    if (flags.readUsEnabled && userSettings != null) {
      this.settings.readUsDates = userSettings.getBoolean("readusdates", true);
    }
    if (flags.writeUsEnabled && userSettings != null) {
      this.settings.writeUsDates = userSettings.getBoolean("writeusdates", true);
    }
    // The constructor passes whether Preview is offered (PDF and CSV input), so this branch and the
    // chooser's Preview button above run for those inputs.
    if (previewOffered) {
      // The profile, created at the top of this method, supplies the sign switch, so the saved
      // "switchsign" entry is only a fallback.
      if (this.profile != null) {
        this.settings.switchSign = profile.isSwitchSign();
      } else if (userSettings != null) {
        this.settings.switchSign = userSettings.getBoolean("switchsign", false);
      }
    }
    this.titleBuilder = new TitleBuilder(flags.pdfMode, this);
    // initialize has no fileType parameter, so this sets the field that the "Trial" check and
    // buildPurchaseUrl read.
    fileType = titleBuilder.buildTitle(productCode);
    this.frame.setTitle(fileType);

    // The presence of the "ask" file suppresses the log panel's warning and, for a trial title,
    // opens the licence dialog below.
    File f = AppPaths.resolveFile("ask", false);
    boolean askExists = f != null && f.exists();
    
    // Build The form
    if (args.length > 0) {
      // With arguments, a URL first argument selects log panel mode 2 with a "file generated"
      // caption and any other argument mode 1; without arguments the panel also gets preview,
      // warning, this host and both listeners.
      if(args[0].matches("https?://.*")) {
        this.resultPanel = new LogPanel(frame.getContentPane(), 2, format + "file generated:", false);
      } else {
        this.resultPanel = new LogPanel(frame.getContentPane(), 1, null, false);
      }
    } else this.resultPanel = new LogPanel(frame.getContentPane(), 1, null, 
            autoPreview, showWarning && !askExists, this, listener, importListener);
    frame.validate();
    frame.setVisible(true);
    // The log pane exists only after the panel is built, so the header and instructions must
    // follow this line.
    this.logPane = resultPanel.logPane;
    this.headerText = "\n" + title + ", version " + versionParts[0] + "\n\n";

    this.logPane.setEditable(false);
    this.logPane.append(headerText);
    f = AppPaths.resolveFile("config", false);
    // A missing config file ends the program with status 1 straight after the message.
    if (!f.exists()) {
      JOptionPane.showMessageDialog(frame, "Installation is corrupted.", "Fatal Error",  JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    logPane.logLine("To get started:\n");
    // The Settings hint mentions account details only for targets beginning with "q" or "ofx",
    // saying "account name" for qif.
    logPane.append("- Use 'Settings' to set preferences" + ((this.target.startsWith("q") || this.target.startsWith("ofx")) ?
            " and specify the " + (this.target.startsWith("qif") ? "account name" : "destination account information") : "") + ".\n");
    logPane.append("- Use 'Convert' to bring up the File Chooser and select a file.\n");
        // A qb target drops the " to qb" suffix from the Convert button names quoted in these
        // instructions.
        String targets = ("qb".equalsIgnoreCase(target)) ? "" : " to " + target;
    if (flags.previewVisible) {
      logPane.append("- From the File Chooser, select 'Preview' to bring up the Preview Screen.\n");
      logPane.append("- Use the selectors at the bottom of each column to specify the data in that column.\n");
    
      if ("qb".equalsIgnoreCase(target)) {
        logPane.append("- Press the 'Convert' button in the Preview screen to complete the conversion.\n");
      }
      else {
        logPane.append("- Press the 'Create " + target + "' button in the Preview screen to create your ." + target + " file.\n");
        
      }
    }
    else {
      logPane.append("- Run the conversion by selecting 'Convert" + targets + "' in the File Chooser.\n");
    }
    logPane.append("  The ." + target + " file will be automatically saved in the same folder as the file you opened.\n");

    if (flags.previewVisible) {
      logPane.append("- Run subsequent conversions of similar files by selecting 'Convert" + targets + "' in the File Chooser.\n");
    }

    if (importListener != null) {
      logPane.append("- After conversion use 'Import' to ");
      if ("qb".equalsIgnoreCase(target)) logPane.append("connect to QuickBooks Online via our web site and import transactions\n");
      else logPane.logInfo("open the " + target + " file with your finance application.\n");
    }
    logPane.logLine("For more details, please refer to the Help File.\n\n");

    Toolkit tk = Toolkit.getDefaultToolkit();
    // Three icon sizes are tried, and the frame icons are set only when at least two of them load.
    for (int i = 0 ; i < 3; i++) {
      URL url = getResourceUrl(iconPaths[i]);
      if (url != null) iconImages.add(tk.createImage(url));
    }
    if (iconImages.size() > 1) frame.setIconImages(iconImages);
    if (askExists) {
      // For a trial title everything from " Trial" on is removed from the window title before the
      // licence dialog opens.
      if (this.fileType.contains("Trial")) {
        frame.setTitle(fileType.substring(0, fileType.indexOf(" Trial")));
        showLicenseDialog();
        showWarning = false;
      } 
    }
    // The update task runs when the program runs from its install folder or when the JVM arguments
    // do not contain the jdwp debug agent; toString of the argument list starts with "[", so an
    // index of 0 cannot occur.
    if (InstallLocation.isRunningFromInstallDir() || ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") <= 0) {
      (new UpdateTask(AppPaths.installPath)).execute();
    }
    // The window listener receives this host, so closing the frame goes through WindowCloseHandler
    // as well as the exit-on-close setting.
    frame.addWindowListener(new WindowCloseHandler(this));
  }
  
  /**
   * Only three-letter targets are named: "ofx" gives "Convert to ofx", while "qb" gives "Convert "
   * with a trailing space.
   */
  private static String buildApproveText(String target) {
    StringBuilder sb = new StringBuilder("Convert ");
    sb.append((target.length() == 3) ? "to " + target : "");
      
    return sb.toString();
  }

  private static String[] iconPaths = {"MT16.png","MT32.png","MT48.png"};
  private ActionListener importListener;

  static {
    new Font("Dialog", Font.PLAIN, 10);
    new SimpleDateFormat("M/d/yyyy");
  }

 private void showLicenseDialog() {
    // qb mode asks for a user name and licence key, starts registration in the background with
    // them and saves the name; other modes show the product licence dialog.
    if (qbMode) {
      LicenseDialog dlg = new LicenseDialog(this.frame, userSettings.getString("username", ""));
      LicenseInfo c = dlg.getCredentials();
      if (c != null) {
        (new RegistrationTask(this, AppPaths.installPath, title, this.productCode, this.flags.pdfMode, c.name, c.licenseKey, this.frame)).execute();
        userSettings.putString("username", c.name);
      }
    } else {
      LicenseDialog dlg = new LicenseDialog(productCode, this.frame, titleBuilder, null);
        Dimension dlgSize = dlg.getSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocation();
        // The dialog is centred across the frame but placed a quarter of the spare height down; a
        // 700 high frame and a 300 high dialog put it 100 pixels below the frame top.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 4 + loc.y);
        dlg.setModal(true);
        dlg.setVisible(true);
        
    }    

 }
  
  /**
   * Looks on the system class path first; otherwise builds a file URL from the folder holding this
   * class, so resources beside the jar or class folder are found.
   */
  public final URL getResourceUrl(String fileName) {
    URL url = ClassLoader.getSystemResource(fileName);
    if (url == null) { // not on the class path: resolve relative to the code source
      String s = null;
      Class myclass = MainFrame.class;
      java.security.ProtectionDomain pd = myclass.getProtectionDomain();
      java.security.CodeSource cs = pd.getCodeSource();
      URL cl = cs.getLocation();
      String path = cl.getPath();
      try { 
        // The code source path is URL-encoded, so characters such as spaces must be decoded before
        // the path is reused in a new URL.
        s = URLDecoder.decode(path, "UTF-8");
      } catch(Exception e) { e.printStackTrace(); }
      // Removing "/bin/" points a class-folder location at its parent folder.
      s = s.replace("/bin/","/");
      // Under a particular development tree the product code chooses the help-file folder: qfx and
      // qbo codes map to ofx, a leading "2" is removed, and any code containing "qbocon" uses its
      // own folder.
      if (s.contains("H:/Dana/Dvlp/")) {
        String product = productCode.replace("qfx", "ofx").replace("qbo", "ofx");
        if (product.contains("qxf2")) product = "qxf2xxx";
        else if (product.startsWith("2")) product = product.substring(1);
        if (productCode.toLowerCase().contains("qbocon")) product = "slickconnect";
        s = s.replace("/Java/Convert", "/Java/" + product + "/helpfiles");
      }
      try {
        url = new URL("file://" + s + fileName);
      } catch(Exception e)  {
        e.printStackTrace();
      }
    }
    return url;
    
  }
  
  /**
   * The log is written next to the given file with its extension replaced, so /data/stmt.pdf gives
   * /data/stmt.log; a null file gives Error.log in the working directory, and quietly suppresses
   * the error dialog.
   */
  public final void saveLog(File inFile, boolean quietly) {
    if (inFile == null) inFile = new File("Error.log");
    String filePath = inFile.getAbsolutePath();
    int lastIndex = filePath.lastIndexOf(".");
    // A path with no dot after position 0 keeps its full name and simply gets ".log" added.
    filePath = filePath.substring(0, ((lastIndex > 0) ? lastIndex : filePath.length())) + ".log";
    File logFile = new File(filePath);
    String logText = this.logPane.getText();
    try {
      FileOutputStream fos = new FileOutputStream(logFile);
      fos.write(logText.getBytes());
      fos.close();
    } catch (IOException ie) {
      if (!quietly) JOptionPane.showMessageDialog(null, "Check that log file is not open by another application such as Excel", 
            "File Creation Error", JOptionPane.ERROR_MESSAGE);
      }
  }

  public final WindowFrame getFrame() {
    return this.frame;
  }

  public final LogPanel getResultPanel() {
    return resultPanel;
  }

  /**
   * The options object is kept and shared, so later changes through getOptions or Settings act on
   * the same instance until Settings replaces it.
   */
  public final void attachOptions(ConversionOptions options, OptionsListener optionsListener) {
    this.options = options;
    options.pdfPlus = (switchMode != 0);
 }

  /**
   * Copies the current date preference and PDF+ state into the options before returning them, and
   * when an expiry date is known sets the last allowed date to 30 days after it.
   */
  public final ConversionOptions getOptions() {
    options.readUsDates = this.settings.readUsDates;
    options.pdfPlus = (switchMode != 0);
    if (expiryDate != null && expiryDate.length() > 0) {
      this.options.lastDate = new SimpleDate(DateParser.parse(expiryDate).plusDays(30));
    }
    return this.options;
  }

  public final FileChooserDialog getFileChooser() {
    return fileChooser;
  }
  
  public final void setFile(File file) {
    // Both fields point to the new file: lastFile drives dialogs and folders, while convertedFile
    // is what Import works on.
    lastFile = convertedFile = file;
    resultPanel.enableImport();
  }
  
  public final File getFile() {
    return lastFile;
  }
  
  public final File getParentDirectory() {
    if (lastFile == null) return null;
    return lastFile.getParentFile();
  }

  public final String getAccountName() {
    return accountName;
  }

  /** The account info of the output, which Settings and the preview edit. */
  public final ProfileSettings getAccountInfo() {
    return profile;
  }

  public static String describeDateFormat(boolean isUS) {
    
    if (isUS) return "US date format";
    else return "European date format";
  }

  @Override
  public final String getTitleText() {
    
    // The label is added to the stored title field, not to a copy, so the addition stays for later
    // uses of title.
    if (switchMode < 0) title += "+ " + Texts.capitalize(Texts.labelH);
    return title + (switchMode > 0 && importEnabled ? Texts.separator + Texts.labelI + Texts.separator + Texts.labelJ : "");
  }

  @Override
  public final String getTrialText() {
    // Returns the G label when the stored expiry date has passed or when the date in
    // versionParts[1] is more than 13 months old, otherwise the F label; each call also sets
    // showWarning.
    LocalDate today = new LocalDate();
    showWarning = true;
    return Texts.separator + 
            (((expiryDate.length() > 0) && DateParser.parse(expiryDate).isBefore(today)) ||
              ((DateParser.parse(versionParts[1]).plusMonths(13)).isBefore(today)) ? 
                Texts.capitalize(Texts.labelG) : 
                Texts.capitalize(Texts.labelF));
  }

  @Override
  public final String getVersion() {
    return versionParts[1];
  }

  /**
   * Returns the mode actually in effect: 0 when import is disabled, even though the field keeps
   * the value.
   */
  @Override
  public final int setSwitchMode(int flag) {
    this.switchMode = flag;
    if (switchMode != 0) {
      // Without a licence the mode drops back to 0, and on Windows a missing install folder also
      // triggers a warning about PDF+.
      if (!AppPaths.isLicensed()) this.switchMode = 0;
      if (switchMode == 0) {
        if (!InstallLocation.installDirExists() && System.getProperty("os.name").contains("Windows")) {
          JOptionPane.showMessageDialog(this.frame, "PDF+ is not installed correctly\n.  Text recognition can not be invoked.\n",
              "Warning", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    return importEnabled ? switchMode : 0;
  }

  @Override
  public final String formatStartDate(String expiry) {
    // Storing the raw value here is how getTrialText and getOptions later learn the expiry date.
    expiryDate = expiry;
    return (expiryDate == null || expiryDate.length() == 0) ? "" : DateParser.parse(expiryDate).toString("MMM d, yyyy");
  }

  @Override
  public final String formatFooter(String suffix) {
    // Null or empty input yields an empty footer, so no separators are shown without a suffix.
    return (suffix == null || suffix.length() == 0) ? "" :
      Texts.listSeparator + suffix + Texts.separator + Texts.labelD + Texts.separator + Texts.shortPrefix;
  }

  
  @Override
  public void actionPerformed(ActionEvent e) {
    String fileName;
    // Each case matches the exact action command text of a menu item or button; an unknown command
    // does nothing.
    switch (e.getActionCommand()) {
      case "Buy Now" : 
        try {
          Desktop.getDesktop().browse(URI.create(buildPurchaseUrl(fileType)));
        } catch (IOException ex) {
          System.out.println(ex.getMessage());
        }
        break;
      case "Web Site": 
        try {
          Desktop.getDesktop().browse(URI.create("https://www.converter-vendor.example/?utm_source=converter&utm_medium=licensed&utm_campaign=" + productCode.toLowerCase()));
        } catch (IOException ex) {
          System.out.println(ex.getMessage());
        }
        break;
      case "Contents" : 
      case "Help": 
        URL url = getResourceUrl(helpFile);
        // The help window opens only when the help page resolves, and takes the first loaded icon
        // or none.
        if (url != null) new HelpFrame(title, url, iconImages.isEmpty() ? null : (Image) iconImages.get(0));
        break;
      case "About":
        {
          AboutDialog dlg = new AboutDialog(frame, title, versionParts[0], 
          frame.getTitle(), productCode);
          Dimension dlgSize = dlg.getSize();
          Dimension frmSize = frame.getSize();
          Point loc = frame.getLocation();
          dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
          dlg.setModal(true);
          dlg.setVisible(true);
        }
        break;
      case "Import":
        // Import needs a file recorded by setFile; until one exists it only shows an error.
        if (convertedFile == null) {
          JOptionPane.showMessageDialog(this.frame, "Please convert a file before running Import ", "Error", JOptionPane.ERROR_MESSAGE);
          break;
        }
        // Only the last extension is removed, so "stmt.2024.csv" becomes "stmt.2024" and the
        // opened file is "stmt.2024." followed by the target.
        fileName = convertedFile.getName().replaceFirst("\\.[^.]*$", "");
        // qb uploads the converted CSV for a QuickBooks Online import; qfx opens the written file.
        if (qbMode) ImportUtils.uploadForImport(convertedFile, fileName, profile, logPane);
        else try {
          Desktop.getDesktop().open(new File(convertedFile.getParentFile(), fileName + "." + target));
        } catch (IOException ex) {
          System.out.println(ex.getMessage());
        }
        break;
      case "Settings": // process settings
        // Every saved preference is copied into settings before the dialog opens, and any
        // exception here is printed and ends this command without changing anything further.
        try {
          settings.template = userSettings.getString("Template", "");
          settings.readUsDates = userSettings.getBoolean("readusdates", true);
          settings.writeUsDates = userSettings.getBoolean("writeusdates", true);
          settings.switchSign = userSettings.getBoolean("switchsign", false);
          settings.csvTerminator = userSettings.getString("CSVterminator", ",");
          settings.csvStruct = userSettings.getBoolean("csvstruct", false);
          settings.decomposeSplits = userSettings.getBoolean("decomposesplits", false);
          settings.template = userSettings.getString("Template", null);
          settings.qifOutput = userSettings.getBoolean("qifoutput", false);
          settings.accountNameOption = userSettings.getString("Accountname","");
          settings.doQifAccountName = userSettings.getBoolean("doQIFaccountname", true);
          settings.profile = profile;
          settings.options = this.options;
          SettingsDialog dlogV = new SettingsDialog(frame, this, userSettings, null, format, title);
          dlogV.setVisible(true);
          // The edited copy wins over the original; if the dialog returns neither, nothing is
          // saved.
          PreferenceData dlg = (dlogV.edited != null) ? dlogV.edited : dlogV.original;
          if (dlg == null) break;
          userSettings.putBoolean("readusdates", dlg.readUsDates);
          userSettings.putBoolean("writeusdates", dlg.writeUsDates);
          userSettings.putBoolean("switchsign", dlg.switchSign);
          userSettings.putBoolean("csvstruct", dlg.csvStruct);
          userSettings.putBoolean("decomposesplits", dlg.decomposeSplits);
          userSettings.putBoolean("doQIFaccountname", dlg.doQifAccountName);
          userSettings.putBoolean("qifoutput", dlg.qifOutput);
          userSettings.putString("Accountname", dlg.accountNameOption );
          userSettings.putString("CSVterminator", dlg.csvTerminator );
          // The template is stored only when preview is visible, and null is saved as an empty
          // string.
          if (flags.previewVisible) {
            settings.template = dlg.template;
            userSettings.putString("Template", (settings.template == null) ? "" : settings.template);
          }
          accountName = dlg.accountName;
          options = dlg.options;
          settings.readUsDates = dlg.readUsDates;
          profile = dlg.profile;
          // The account takes the name just saved.
          profile.load(userSettings);
          profile.setSwitchSign(dlg.switchSign);
          profile.save(userSettings);
          // Only PDF mode writes the conversion options back to the saved preferences.
          if (flags.pdfMode) options.saveTo(userSettings);
          // Choosing QIF output relabels the chooser button "Convert to qif"; otherwise it goes
          // back to the target.
          if (fileChooser != null && productCode.contains("2")) fileChooser.setApproveButtonText(buildApproveText((dlg.qifOutput) ? "qif" : this.target));
        } catch (Exception e1) { e1.printStackTrace(); }
        break;
      case "Save Log":
        final JFileChooser dialog = new JFileChooser(lastFile);
        dialog.setDialogTitle("Save log file");
        ExtensionFileFilter filter = new ExtensionFileFilter("log");
        dialog.setFileFilter(filter);
        dialog.setToolTipText("");
        int retcode = dialog.showSaveDialog(this.frame);
        if (retcode == JFileChooser.APPROVE_OPTION) {
          File infile = dialog.getSelectedFile();
          fileName = infile.getName();
          // A name without ".log" anywhere gets the extension added, so "run1" is saved as
          // "run1.log".
          if (!fileName.toLowerCase().contains(".log")) infile = new File(infile.getParent(), fileName + ".log");
          if (infile.exists()) {
            JDialog.setDefaultLookAndFeelDecorated(true);
            int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to override " + infile + "?",
                    "Confirm", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // Declining the overwrite returns from the whole handler, so no log is written.
            if (response != JOptionPane.YES_OPTION) return;
          }
          saveLog(infile, false);
        } 
        break;
      case "Clear Log" :
        JDialog.setDefaultLookAndFeelDecorated(true);
        int response = JOptionPane.showConfirmDialog(this.frame, "Clear the log?",
                    "Confirm", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
        if (response != JOptionPane.YES_OPTION) return; 
        // The pane is emptied, then the stored header is written back so the version line remains.
        logPane.setText("");
        logPane.append(headerText);
        break;
      case "Exit":
        // The program ends here, so this case never reaches the License case below.
        System.exit(0);
      case "License":
        showLicenseDialog();
        break;
    }
  }
  
  /**
   * Builds a shop link from the space-separated file type: the first word names the product, a
   * third word "Pro" adds "-pro", a "2" in the product adds "-convert" and "PDF+" adds "-plus";
   * for example "A2B Trial Pro" gives the path A2B-convert-pro and the campaign A2Bpro.
   */
  public static String buildPurchaseUrl(String fileType) {
    String[] parts = fileType.split(" ");
    String levels = (parts.length > 2 && parts[2].equalsIgnoreCase("Pro")) ? "pro" : "";
    return "https://www.converter-vendor.example/shop/" + parts[0] + 
            (parts[0].contains("2") ? "-convert" : "") + 
            (levels.length() > 0 ? "-pro" : "") + 
            (fileType.contains("PDF+") ? "-plus" : "") + 
            "/?utm_source=converter&utm_medium=trial&utm_campaign=" + parts[0] + levels;
  }
}
