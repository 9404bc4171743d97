/*
 * Lets the user pick one financial institution from a tab-separated FILIST file and copies its FID
 * into a target text field. The constructor finds the file by operating system and product name,
 * falling back to a fidir.txt classpath resource. It keeps only rows marked web-connect, further
 * limited by the account type's category when one is given, and then builds the search field, list
 * and buttons. ready is set only when at least one row was kept, and callers must check it because
 * no components are built otherwise. Typing calls filterList, clicking a row sets selectedFid, and
 * OK copies it to targetField.
 */
package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.joda.time.LocalDate;

public final class FiListDialog extends JDialog
{
	// Find bank list files (Quicken & QuickBooks)
	// and read them into entries
	
    String selectedFid = null;
	/**
	 * The field that receives selectedFid on OK; LookupButtonListener passes
	 * AccountDialog.fidField.
	 */
	JTextField targetField;
	/**
	 * The full unfiltered rows, each formatted as "FID   name - scheme//host"; filterList reads
	 * them but never changes them.
	 */
	private Vector<String> entries = new Vector<String>();
	public boolean ready = false;
	private JTextField searchField;
	private JScrollPane resultScroll;

	/**
	 * Create the dialog.
	 */
	public FiListDialog( String productName, JTextField targetField, String accountType )
	{
		this.targetField = targetField;
		String finType = "";
		// A type of two characters or fewer, including the blank combo entry, means no category
		// filter and an "All" title. An unknown longer type sets the title but leaves finType
		// empty, so it filters nothing either.
		if ( accountType != null && accountType.length() > 2 )
		{
			if ( accountType.equalsIgnoreCase( "bank" ) ) finType = "banking";
			if ( accountType.equalsIgnoreCase( "credit card" ) ) finType = "credit";
			if ( accountType.equalsIgnoreCase( "investment" ) ) finType = "investment";
			setTitle( accountType +	" Financial Institutions" );
		}
		else
		{
			setTitle( "All Financial Institutions" );
		}
		
		// Bank list File
        File bankListFile = null;
		if ( System.getProperty("os.name").contains( "Windows" ) )
		{
			// PROGRAMDATA is tried first, then ALLUSERSPROFILE, and a profile path ending in "All
			// Users" gets Application Data appended. With neither variable set the constructor
			// returns early, leaving ready false and the dialog empty.
			String dataDir = System.getenv( "PROGRAMDATA" );
			if ( dataDir == null ) dataDir = System.getenv( "ALLUSERSPROFILE" );
			if ( dataDir == null ) return;
			if ( dataDir.endsWith( "All Users" ) ) dataDir += "\\Application Data";
			if ( productName.toLowerCase().contains( "quicken" ) )
			{
				bankListFile = findQuickenFile( dataDir );
			}
			else
            if ( productName.toLowerCase().contains( "quickbooks" ) )
			{
				bankListFile = findQuickBooksFile( dataDir + File.separator + "Intuit", "Components\\OLB\\branding\\filist\\fidir.txt" );		//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else
		if ( System.getProperty("os.name").contains( "Mac OS X" ) ) 
		{
			// This relative path is joined to user.home below.
			String dataDir = "Library/Application Support";
			if ( productName.toLowerCase().contains( "quicken" ) )
			{
				File fidFile = new File( System.getProperty("user.home") + File.separator + dataDir + File.separator + "Quicken Essentials/Downloads" );		//$NON-NLS-1$ //$NON-NLS-2$
				if ( fidFile.exists() )
				{
					File newfile = new File( fidFile, "fidir.txt" );			//$NON-NLS-1$
					if ( newfile.exists() ) bankListFile = newfile;
				}
			}
			else
	        if ( productName.toLowerCase().contains( "quickbooks" ) )
			{
				bankListFile = findQuickBooksFile( System.getProperty("user.home") + File.separator + dataDir, "Downloads/fidir.txt" );			//$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		// Build entries list
        InputStream fis = null;
        BufferedReader br = null;
        // The classpath resource is used only when no installed list was found for this operating
        // system and product.
        if ( bankListFile == null )
		{
			fis = ClassLoader.getSystemResourceAsStream( "fidir.txt" );			//$NON-NLS-1$
		}
        if ( bankListFile != null || fis != null)
        {
            try
            {
            	if ( bankListFile != null ) fis = new FileInputStream( bankListFile );
	            br = new BufferedReader(new InputStreamReader( new BufferedInputStream( fis ) ));
	            String line = br.readLine();
	            // The expected layout is FILIST on the first line, a count on the second, then one
	            // tab-separated row per institution. The count is only tested for being positive;
	            // rows are read until the end of the file.
	            if ( line.equalsIgnoreCase( "FILIST" ) )							//$NON-NLS-1$
	            {
	            	line = br.readLine();
	            	int count = new Integer( line );
	            	if ( count > 0 )
	            	{
	            		// Columns after the first are shifted by one in QuickBooks lists
	            		int offset = productName.toLowerCase().contains( "quickbooks" ) ? 1 : 0;
		                while ( (line = br.readLine()) != null )
		                {
		                	final String[] fields = line.split( "\t" );
							
		                	// For example, with offset 0, a row of at least 12 columns whose
		                	// column 9 or 11 contains web-connect (and banking, for the Bank type)
		                	// is kept. Columns 0 (FID), 3 (name) and 4 (URL) build the entry.
		                	if ( fields.length >= 12+offset &&						// valid FI list
		                		 (fields[9+offset].length() > 1 || fields[11+offset].length() > 1) &&		//$NON-NLS-1$
	                    		 (fields[9+offset].toLowerCase().contains( "web-connect" ) || fields[11+offset].toLowerCase().contains( "web-connect" )) &&
		                		 (finType.length() == 0 || fields[9+offset].toLowerCase().contains( finType ) || fields[11+offset].toLowerCase().contains( finType ) ) )
		                	{
		                		String[] url = fields[4+offset].split( "/" );
		                		entries.addElement( fields[0]
		                							+ "   "
		                							+ fields[3+offset]
		                							+ ( url.length >= 3 ? " - "+url[0]+"//"+url[2] : "" ) 
		                        );
		                	}
		                }
	            	}
	            }
            }
            catch ( FileNotFoundException ex ) { }
            catch ( IOException ex ) { ex.printStackTrace(); }
            finally
            {
	            // Closing the reader also closes the underlying stream.
	            try
                { if ( br != null ) br.close(); }
                catch (IOException ex)
                { ex.printStackTrace(); }
            }
        }
		// A missing or unmatched file leaves entries empty, so ready stays false and the caller
		// shows an error instead.
		if ( entries.size() == 0 ) return;
		ready = true;

		// Layout dialog
		{
			JPanel panel = new JPanel();
			getContentPane().add( panel, BorderLayout.NORTH );
			{
				JLabel lblNewLabel = new JLabel( "Search string: " );
				lblNewLabel.setFont( MainWindow.textFont );
				panel.add( lblNewLabel );
			}
			{
				searchField = new JTextField();
				searchField.setFont( MainWindow.textFont );
				searchField.setColumns(10);
				panel.add(searchField);
				// Every edit to the search text re-filters the list.
				searchField.getDocument().addDocumentListener( new SearchDocumentListener( this ) );
			}
		}
		{
			JPanel panel = new JPanel();
			getContentPane().add( panel, BorderLayout.CENTER );
			JList<String> fildList = buildList( entries );
			resultScroll = new JScrollPane( fildList );
			resultScroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
			resultScroll.setPreferredSize( new Dimension( 250, 80 ) );
			resultScroll.setAlignmentX( Component.LEFT_ALIGNMENT );

			panel.setLayout( new BorderLayout( 0, 0 ) );
			panel.add( resultScroll, BorderLayout.CENTER );
		}
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add( buttonPane, BorderLayout.SOUTH );
			JButton okButton = new JButton( "OK" );
			okButton.setFont( MainWindow.textFont );
			okButton.addActionListener( new SelectOkListener( this ) );
			buttonPane.add( okButton );
			JButton cancelButton = new JButton( "Cancel" );
			cancelButton.setFont( MainWindow.textFont );
			cancelButton.addActionListener( new SelectCancelListener( this ) );
			buttonPane.add( cancelButton );
		}
	}

	/**
	 * Keeps entries whose lowercase text contains the lowercase search string; an empty search
	 * keeps every row. A new JList replaces the viewport content, so the visible selection is
	 * cleared, but selectedFid keeps the last pick.
	 */
	final void filterList( )
	{
		String filter = searchField.getText().toLowerCase();
		Vector<String> f = new Vector<String>();
		for ( String s : entries )
		{
			if ( s.toLowerCase().contains( filter ) )
			{
				f.add( s );
			}
		}
		JList<String> fildList = buildList( f );
		resultScroll.setViewportView( fildList );
	}

	private JList<String> buildList( Vector<String> f )
	{
		final JList<String> fildList = new JList<String>( f );
		fildList.setSize( new Dimension(1000,1000) );
		fildList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		fildList.setLayoutOrientation( JList.VERTICAL );
		// The visible row count is f.size()/100 by integer division; for example, 250 rows gives
		// 2.
		fildList.setVisibleRowCount( Math.min( f.size()/100, f.size() ) );
		// The listener gets the same vector as the list model, so a selected index maps straight
		// to its row.
		fildList.addListSelectionListener( new FiSelectionListener( this, f ) );
		return fildList;
	}

    /**
     * Checks the Banklist folder's UNZIP subfolder first, then numbered year folders from next
     * calendar year down to 2000, and returns the first fidir.txt it finds. It returns null when
     * the Banklist folder is missing or no file exists; for a current year Y it tries Y+1, Y, and
     * so on down to 2000.
     */
    private static File findQuickenFile( String dataDir )
    {
		int apiYear = new LocalDate().getYear() + 1;

		File qFile = new File( dataDir + "\\Intuit\\Quicken\\Inet\\Common\\Localweb\\Banklist" );	//$NON-NLS-1$
		if ( ! qFile.exists() ) return null;
		qFile = new File( qFile, "UNZIP" );
		if ( qFile.exists() )
		{
			File newfile = new File( qFile, "fidir.txt" );						//$NON-NLS-1$
			if ( newfile.exists() ) return newfile;
		}

		// Try year folders from next year back to 2000
		do
		{
			qFile = new File( dataDir + "\\Intuit\\Quicken\\Inet\\Common\\Localweb\\Banklist\\" + (apiYear--) );	//$NON-NLS-1$
			if ( qFile.exists() )
			{
				File newfile = new File( qFile, "fidir.txt" );					//$NON-NLS-1$
				if ( newfile.exists() ) return newfile;
			}
		} while ( apiYear >= 2000 );
		return null;
    }

    /**
     * Among subfolders whose name holds "QuickBooks" and two digits, picks the newest existing
     * file fileName by modified time.
     */
    private static File findQuickBooksFile( String dataDir, String fileName )
    {
		File dataFolder = new File( dataDir );
		File[] folders = dataFolder.listFiles();
		// An unreadable or empty folder yields null.
		if ( folders == null || folders.length <= 0 ) return null;

		// Found list of versions. Select latest
		File fidFile = null;
		// Starting from 0 lets any file with a positive modified time win the first comparison; on
		// a tie the folder that comes earlier in the listing is kept.
		long lastMod = 0;
		for ( int i=0; i<folders.length; i++ )
		{
			if ( !folders[i].isDirectory() || !folders[i].getName().matches( ".*QuickBooks.*\\d\\d.*" ) ) continue;		//$NON-NLS-1$
			File newfile = new File( folders[i], fileName );
			if ( newfile.exists() )
			{
				long fileMod = newfile.lastModified();
				if ( fileMod > lastMod )
				{
					lastMod = fileMod;
					fidFile = newfile;
				}
			}
		}

		return fidFile;
    }

}
