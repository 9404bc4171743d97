/*
 * Builds an editor for one LicenseInfo. The constructor loads each field from it and stacks
 * sections in a one-column MigLayout: an account type combo box (for products whose first word
 * starts with Q, or the csv type), an FID field with a Lookup button (Q products only), a routing
 * number, an account number, and OK/Cancel. AccountTypeListener keeps accountType and the routing
 * field's enabled state in step with the combo. LookupButtonListener reads fidField, accountType
 * and location to open FiListDialog. OkButtonListener calls saveFields and then disposes.
 */
package com.cybemex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the fields of one LicenseInfo; the fields are written back only when OK calls saveFields,
 * so Cancel leaves the LicenseInfo unchanged.
 */
public final class AccountDialog extends JDialog
{
    /**
     * Null unless the product's first word starts with Q. It is package-visible so
     * LookupButtonListener can hand it to FiListDialog, and saveFields checks it for null.
     */
    JTextField fidField;
    /**
     * Package-visible so AccountTypeListener can enable it only when the Bank type is chosen.
     */
    JTextField routingField;
    private JTextField accountField;
    
    /**
     * The record being edited: name holds the FID, email the routing number, licenseKey the
     * account number and company the account type.
     */
    private LicenseInfo settings;

	/**
	 * The parent frame's top-left corner, captured in the constructor; LookupButtonListener places
	 * its list dialog 10 pixels right of and below it.
	 */
	Point location;
	/**
	 * Stays null when no combo box is built; otherwise it is seeded from s.company and then
	 * updated by AccountTypeListener.
	 */
	String accountType = null;

	/**
	 * Create the dialog.
	 */
	public AccountDialog( JFrame parent, String productName, LicenseInfo s, String typeName, Image icon )
	{
		settings = s;
		setMinimumSize( new Dimension( 350, 220 ) );
		getContentPane().setLayout(new MigLayout("wrap 1"));
		
		JPanel panel_5;
		JPanel panel_6;
		JLabel lblNewLabel_4;
		
		// Products are classified by their first space-separated word only, so a first word
		// starting with Q turns on the FID section, the Lookup button and the account number
		// tooltip.
		boolean isQuicken = productName.split( " " )[0].startsWith( "Q" );			//$NON-NLS-1$
		setTitle( productName );
		
		JPanel panel_2 = null;
		JComboBox cb = null;
		// The type selector is shown for Q products and for the csv type, matched
		// case-insensitively through toLowerCase.
		if ( isQuicken || typeName.toLowerCase().equals( "csv" ) )					//$NON-NLS-1$
		{
			// Select account type
			{
				panel_5 = new JPanel();
				panel_5.setBorder(new EmptyBorder(5, 5, 0, 5));
				getContentPane().add( panel_5, "span" );						//$NON-NLS-1$
				panel_5.setLayout(new BorderLayout(0, 0));
				{
					panel_6 = new JPanel();
					panel_6.setBorder(new EmptyBorder(5, 5, 5, 5));
					panel_5.add(panel_6, BorderLayout.CENTER);
					panel_6.setLayout(new BorderLayout(0, 0));
					{
						panel_2 = new JPanel();
						panel_2.setBorder( null );
						panel_6.add(panel_2);
						panel_2.setLayout( new MigLayout( "fillx" ) );
						{
							lblNewLabel_4 = new JLabel( "Account Type" );		
							lblNewLabel_4.setFont( MainWindow.textFont );
							lblNewLabel_4.setLabelFor( lblNewLabel_4 );	
							panel_2.add( lblNewLabel_4, "wrap" );			//$NON-NLS-1$
						}
						{
							// The empty first entry lets an unset type show as blank; when the
							// first word matches the check below, Investment is left out of the
							// choices.
							String[] accountTypes = {"","Bank","Credit Card","Investment"};
							if ( productName.split( " " )[0]			//$NON-NLS-1$
								.toLowerCase().contains( "quickbooks" ) )	//$NON-NLS-1$
							{
								accountTypes = new String[]{"","Bank","Credit Card"};
							}
							cb = new JComboBox<String>( accountTypes );
							// The stored value is selected before the listener is attached, so
							// accountType is assigned directly here. On this uneditable combo, a
							// value not in the list leaves the selection unchanged but is still
							// kept in accountType.
							cb.setSelectedItem( accountType = s.company );
							cb.setFont( MainWindow.textFont );
							// The listener touches routingField, which is created further down, so
							// it is attached only after the initial selection and cannot fire
							// before that field exists.
							cb.addActionListener( new AccountTypeListener( this ) );
							panel_2.add( cb, "wrap" );
						}
					}
				}
			}
		}

		if ( isQuicken )
		{
			// Select FID using standard bank database
			{
				// Every Q product also took the type branch above, so cb is set here; the check
				// only guards the tooltip call.
				if ( cb != null)
				{
					cb.setToolTipText( "First select the account type and then lookup the FID for your bank or brokerage" );
				}
				panel_5 = new JPanel();
				panel_5.setBorder(new EmptyBorder(0, 5, 0, 5));
				getContentPane().add( panel_5, "span" );						//$NON-NLS-1$
				panel_5.setLayout(new BorderLayout(0, 0));
				{
					panel_6 = new JPanel();
					panel_6.setBorder(new EmptyBorder(5, 5, 5, 5));
					panel_5.add(panel_6, BorderLayout.CENTER);
					panel_6.setLayout(new BorderLayout(0, 0));
					{
						panel_2 = new JPanel();
						panel_2.setBorder( null );
						panel_6.add( panel_2 );
						panel_2.setLayout( new MigLayout( "fillx" ) );	//$NON-NLS-1$
						{
							// The label and tooltip name the product by its first word only.
							lblNewLabel_4 = new JLabel( productName.split( " " )[0] + " FID (required)" );	//$NON-NLS-1$	//$NON-NLS-2$ //$NON-NLS-3$
							lblNewLabel_4.setFont( MainWindow.textFont );
							lblNewLabel_4.setLabelFor( lblNewLabel_4 );	
							panel_2.add( lblNewLabel_4, "wrap" );			//$NON-NLS-1$
						}
						{
							fidField = new JTextField();
							fidField.setFont( MainWindow.textFont );
							panel_2.add(fidField);
							fidField.setColumns(10);
							// The FID is kept in the LicenseInfo name field.
							fidField.setText( s.name );
							fidField.setToolTipText( productName.split( " " )[0] + " requires a valid FID in order to import the file" );	//$NON-NLS-1$	//$NON-NLS-2$
						}
					}
				}
			}
		}

		// Routing Number
		{
			panel_5 = new JPanel();
			panel_5.setBorder(new EmptyBorder(0, 5, 0, 5));
			getContentPane().add( panel_5, "span" );						//$NON-NLS-1$
			panel_5.setLayout(new BorderLayout(0, 0));
			{
				panel_6 = new JPanel();
				panel_6.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel_5.add(panel_6, BorderLayout.CENTER);
				panel_6.setLayout(new BorderLayout(0, 0));
				{
					JPanel routingPanel = new JPanel();
					routingPanel.setBorder( null );
					panel_6.add( routingPanel );
					routingPanel.setLayout( new MigLayout( "fillx" ) );	//$NON-NLS-1$
					{
						lblNewLabel_4 = new JLabel( "Bank Routing Number (optional)" );	//$NON-NLS-1$
						lblNewLabel_4.setFont( MainWindow.textFont );
						lblNewLabel_4.setLabelFor( lblNewLabel_4 );	
						routingPanel.add( lblNewLabel_4, "wrap" );			//$NON-NLS-1$
					}
					{
						routingField = new JTextField();
						routingField.setFont( MainWindow.textFont );
						routingPanel.add(routingField);
						routingField.setColumns(10);
						routingField.setText( s.email );
						routingField.setToolTipText( "<html>9 digit Bank Routing Number must be present for bank accounts<br>but generally it is not used and a default valid will work fine</html>" );	//$NON-NLS-1$	//$NON-NLS-2$
					}
					{
						// The lookup button goes next to the FID field
						if ( isQuicken )
						{
							JButton lookupBtn = new JButton( "Lookup..." );
							lookupBtn.setFont( MainWindow.textFont );
							// panel_2 now refers to the FID panel built in the Q branch, so the
							// button lands beside fidField. The full name goes to FiListDialog,
							// and the split words let the listener name the product in its error
							// message.
							lookupBtn.addActionListener( new LookupButtonListener( this, productName, icon, productName.split( " " )) );
							lookupBtn.setToolTipText( "Look up Financial Institution" );	//$NON-NLS-1$
							panel_2.add( lookupBtn );
						}
					}
				}
			}
		}
		
		// Account Number
		{
			panel_5 = new JPanel();
			panel_5.setBorder(new EmptyBorder(0, 5, 5, 5));
			getContentPane().add(panel_5, "span" );							//$NON-NLS-1$
			panel_5.setLayout(new BorderLayout(0, 0));
			{
				panel_6 = new JPanel();
				panel_6.setBorder(new EmptyBorder(5, 5, 5, 5));
				panel_5.add(panel_6, BorderLayout.CENTER);
				panel_6.setLayout(new BorderLayout(0, 0));
				{
					JPanel panel_8 = new JPanel();
					panel_8.setBorder( null );
					panel_6.add( panel_8 );
					panel_8.setLayout(new MigLayout("fillx"));
					{
						// Unlike the FID, this field is built for every product.
						JLabel lblAccountNumber = new JLabel( "Account number in " + productName.split( " " )[0] + " (very useful)" );	//$NON-NLS-1$	//$NON-NLS-2$ //$NON-NLS-3$
						lblAccountNumber.setFont( MainWindow.textFont );
						panel_8.add(lblAccountNumber, "wrap" );
					}
					{
						accountField = new JTextField();
						accountField.setFont( MainWindow.textFont );
						panel_8.add(accountField);
						accountField.setColumns(25);
						accountField.setText( s.licenseKey );
						if ( isQuicken )
						{
							accountField.setToolTipText( productName.split( " " )[0] + " uses the account number to identify existing accounts" );	//$NON-NLS-1$	//$NON-NLS-2$
						}
					}
				}
			}
		}

		// Buttons
		{
			JPanel panel = new JPanel();
			panel.setBorder( null );
			panel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
			getContentPane().add( panel, "right" );							//$NON-NLS-1$
			{
				JButton okButton = new JButton( "OK" );						//$NON-NLS-1$
				okButton.addActionListener(new OkButtonListener( this ));
				okButton.setActionCommand( "OK" );							//$NON-NLS-1$
				panel.add( okButton );
				// Pressing Enter triggers OK, which saves and closes.
				getRootPane().setDefaultButton( okButton );
			}
			{
				JButton cancelButton = new JButton( "Cancel" );				//$NON-NLS-1$
				cancelButton.addActionListener(new CancelButtonListener( this ));
				cancelButton.setActionCommand( "Cancel" );					//$NON-NLS-1$
				panel.add( cancelButton );
			}
		}
		
		// Center this on its parent
		Dimension dlgSize = getSize();
		Dimension frmSize = parent.getSize();
		// Kept in the field as well as used here, because LookupButtonListener needs it later.
		location = parent.getLocation();
		// pack runs after getSize has been read, so the centering offsets below use the size
		// measured before packing.
		pack();
		setLocation( (frmSize.width - dlgSize.width) / 2 + location.x,
				     (frmSize.height - dlgSize.height) / 2 + location.y);
	}

	/**
	 * Copies the field values into the LicenseInfo; a null type is stored as an empty string.
	 */
	final void saveFields( )
	{
        settings.licenseKey = accountField.getText();
        settings.email = routingField.getText();
        settings.company = accountType != null ? accountType : "";
        // licenseKey and email are overwritten on every save, but name only when the FID field
        // exists, so products without it keep their stored FID.
        if ( fidField != null )
		{
        	settings.name = fidField.getText();
		}
	}

}
