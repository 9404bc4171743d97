/*
 * Lets the user choose an account type and assign a data meaning to each column of a CSV sample
 * before import. The constructor resolves the account type from the default and any saved mapping
 * string. It then builds a CsvTableModel preview whose extra last row holds one MappingComboBox
 * per column, and wires the OK, Cancel and account-type listeners, which write back into this
 * dialog's package fields. After showDialog, callers read getMapping and getAccountTypeCode.
 */
package com.cybemex.ui;

import com.cybemex.gui.MainWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CsvColumnsDialog extends JDialog {
    private JTable table = null;

    CsvTableModel model;

    /**
     * Equals the model's own sample row count, which is the index where getValueAt returns mapping
     * boxes; PreviewTable compares against it to pick renderers and editors.
     */
    int mappingRow ; // row in table model used for column mapping
    private String[] accountTypes = {"Bank", "Credit Card","Investment"};
    private static int investmentIndex = 2;
    /**
     * Parallel to accountTypes by index: each entry is the code written into mapping strings for
     * the name at the same position.
     */
    static String[] accountTypeCodes = {"Bank", "CCard", "Invst"};
    boolean confirmed;
    String accountType;
    private JComboBox accountTypeBox;
    JButton okButton;

    public CsvColumnsDialog(String fileName, JFrame owner, InputStream inputStream, String mappings, String defaultType) {
        // validate mappings, which should include any account type prefix
        String savedMappings = null;
        
        accountType = defaultType == null ? "" : defaultType;
        
        // A saved mapping string is the account code, a comma, then the per-column choices. With
        // no default type, "Bank,Date,Payee,Amount" sets the type to Bank and keeps
        // "Date,Payee,Amount"; if the default type is a different code, the saved columns are
        // dropped.
        if (mappings != null && mappings.length() > 5) {
        	String[] mparts = mappings.split(",", 2);
        	if (accountType.length() < 2 && mparts[0].length() > 2)
        		accountType = mparts[0];
        	if (accountType.equals(mparts[0]))
        		savedMappings = mparts[1];
        }
        // map QIF account type to text choice
        int i = 0;
        // Codes are turned into display names, so "ccard" becomes Credit Card; a name already in
        // display form passes through unchanged.
        for (String type : accountTypeCodes) {
            if (type.equalsIgnoreCase(accountType))
                accountType = accountTypes[i];
            ++i;
        }
        // Anything shorter than three characters, including the empty default, falls back to Bank.
        if (accountType == null || accountType.length() < 3)
        	accountType = (String)accountTypes[0];
        
        this.setMinimumSize(new Dimension(600, 400));
        this.setPreferredSize(new Dimension(800, 605));
        setTitle("CSV Columns Preview");
        
        Container thePanel = getContentPane();
        thePanel.setLayout(new BorderLayout(0, 0));
        JPanel northPanel = new JPanel();
        JLabel accountTypeLabel = new JLabel("Account Type:");
        accountTypeLabel.setFont(MainWindow.textFont);
        northPanel.add(accountTypeLabel);
        
        accountTypeBox = new JComboBox(accountTypes);
        // Investment is the last item, so removing it for QBO files keeps the remaining box
        // indexes aligned with accountTypeCodes.
        if (fileName.endsWith("QBO"))
        	accountTypeBox.removeItemAt(investmentIndex);
        accountTypeBox.setSelectedItem(accountType);
        accountTypeBox.setFont(MainWindow.textFont);
        northPanel.add(accountTypeBox);
        
       thePanel.add(northPanel, BorderLayout.NORTH);
        
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(0, 0));
        JScrollPane scrollPane = new JScrollPane();
        centerPanel.add(scrollPane);
        thePanel.add(centerPanel, BorderLayout.CENTER);
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout(0, 0));
        JPanel messagePanel = new JPanel();
        southPanel.add(messagePanel, BorderLayout.NORTH);
        JLabel label_1 = new JLabel("For each column, use the pulldown at the bottom of the column to specify the type of data in that column");
        label_1.setBorder(new EmptyBorder(3, 1, 3, 1));
        label_1.setFont(MainWindow.textFont);
        label_1.setVerticalAlignment(SwingConstants.TOP);
        messagePanel.add(label_1);
        JPanel panel_2 = new JPanel();
        southPanel.add(panel_2);
        okButton = new JButton("Open");
        okButton.setFont(MainWindow.menuFont);
        panel_2.add(okButton);
        okButton.addActionListener(new OkListener(this));
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFont(MainWindow.menuFont);
        panel_2.add(cancelButton);
        cancelButton.addActionListener(new CancelListener(this));
        thePanel.add(southPanel, BorderLayout.SOUTH);
        
        // build the preview model with the saved column mappings
        model = new CsvTableModel(fileName, owner, inputStream, savedMappings, indexOfAccountType(accountType));
        
        // The model counts rows as samples plus EXTRA_ROWS, so subtracting it yields the mapping
        // row. After truncation that is 21, following the 20 samples and the ellipsis row.
        mappingRow = model.getRowCount()-CsvTableModel.EXTRA_ROWS;

        table = new PreviewTable(this, model);
        // disable automatic row sorting
        table.setAutoCreateRowSorter(false);

        table.setModel(model);
        table.getTableHeader().setFont(MainWindow.menuFont);
        table.setFont(MainWindow.textFont);
        table.setRowHeight(MainWindow.textFont.getSize() + 8);
        scrollPane.add(table);
        scrollPane.setViewportView(table);

        // set up listeners
        accountTypeBox.addActionListener(new AccountTypeListener(this));

        // set attributes to prevent row selection and allow tab to next column
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(true);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Tab is bound to selectNextColumnCell so it moves across the mapping row cell by cell.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false), "selectNextColumnCell");

        // position centered within owner
        Dimension myDimension = this.getSize();
        Dimension ownerDimension = owner.getSize();
        Point ownerLocation = owner.getLocation();
        pack();
        this.setLocation( (ownerDimension.width - myDimension.width) / 2 + ownerLocation.x, 
        		(ownerDimension.height - myDimension.height) / 2 + ownerLocation.y);
    }

    /**
     * Returns the flag that OkListener sets true and CancelListener sets false; it starts out
     * false.
     */
    public final boolean showDialog() {
        this.setVisible(true);
        return confirmed;
    }

    public final String getMapping() {
        return model.getMappingString();
    }
    
    public final String getAccountTypeCode() { 
    	return accountTypeCodes[accountTypeBox.getSelectedIndex()];
    }

    /**
     * Case-insensitive lookup in the display-name list; returns -1 when the name is absent.
     */
    final int indexOfAccountType(String name) {
        int i=0;
        for (String type : this.accountTypes) {
            if (type.equalsIgnoreCase(name)) 
                return i;
            ++i;
        }
        return -1;
    }
}
