package com.cybemex.ui;

import com.csvreader.CsvReader;
import com.cybemex.gui.MainWindow;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for preview data table in CSV import mapping dialog
 *
 */
public final class CsvTableModel extends AbstractTableModel {
    /**
     * rowCount includes one extra slot for the "..." marker when the sample is truncated.
     */
    private int rowCount = 0, columnCount = 0;  // actual row and column counts
    private static int MAX_SAMPLE_ROWS = 20;
    private static int MAX_COLUMNS = 50;
    /**
     * Fixed capacity: at most 20 sample rows and 50 columns. Extra columns are cut off while
     * reading.
     */
    private String[][]  cells = new String[MAX_SAMPLE_ROWS][MAX_COLUMNS];  // 2D array of sample cell values
    private String[] headers = new String[MAX_COLUMNS]; // headers from CSV first row
    private MappingComboBox[] mappingBoxes;  // array of mapping combo boxes, one for each column
    private int accountTypeIndex; 

    private String splitPrefix = "Split<";
    private String splitLabel = splitPrefix + ">";
    /**
     * One choice list per account type, indexed the same way as CsvColumnsDialog.accountTypes
     * (Bank, Credit Card, Investment).
     */
    private String[][] mappingChoices = { {"", "Date", "Number", "Payee", "Type", "Amount", "Credits", "Debits", "Category", "Tag",
                                    "Memo", "Memo Add-on", "Cleared", "Transaction ID", splitLabel },
                                         {"", "Date", "Payee", "Type", "Amount", "Credits", "Debits", "Category", "Memo", "Memo Add-on",
                                                    "Cleared", "Transaction ID", splitLabel },
                                         {"", "Date", "Action", "Security", "Symbol", "Quantity", "Price", "Commission", "Total", "Transfer Accnt", "Memo", "Memo Add-on",
                                        		"Transaction ID"} };

    // The first element of each subcomponent is the choice text being described (must match exactly)
    // Second element is the description.
    String[][] choiceDescriptions = {
	    						{"Credits", "Column contains only credits. Otherwise use 'Amount'"},
	    						{"Debits", "Column contains only debits. Otherwise use 'Amount'"},
	    						{"Amount", "Transaction amount (both credits and debits)"},
	    						{"Cleared", "Transaction cleared flag"},
	    						{"Number", "Check number"},
	    						{"Type", "Transaction type"},
	    						{"Memo", "Memo or comment"},
	    						{"Memo Add-on", "Additional text to be appended to Memo"} };

    // rows added after the sample data for the mapping choices
    public static int EXTRA_ROWS = 1;
    public static int EXTRA_COLUMNS = 0;

    private Set usedChoices = new HashSet();
    JFrame owner;
    String fileName;
    private boolean truncated;

    /**
     * Construct and initialize preview table model
     * 
     * @param fileName  File name; its extension selects the available choices
     * @param owner   Owning frame
     * @param inputStream   Input stream of data to preview
     * @param mappings   Specification of column mappings
     * @param defaultAccountType   Initial account type index
     */
    public CsvTableModel(String fileName, JFrame owner, InputStream inputStream, String mappings, int defaultAccountType) {
        this.owner = owner;
        this.fileName = fileName;
        this.accountTypeIndex = defaultAccountType;

        // initialize headers
        for (int i = 0; i < headers.length; ++i) 
            headers[i] = "??";

        // read and parse sample records to find headers and maximum columns
        CsvReader csv;
        boolean haveHeader = false;

        try {
            csv = new CsvReader(new InputStreamReader(inputStream));
            csv.setSkipEmptyRecords(true);

            // Records with fewer than three fields are skipped entirely and count neither as
            // header nor as data.
            while (csv.readRecord()) {
                int cols = csv.getColumnCount();
                if (cols < 3) 
                    continue;
                if (cols > MAX_COLUMNS)
                    cols = MAX_COLUMNS;
                // check for possible header row
                if (! haveHeader && ! csv.getRawRecord().matches(".*(\\.|,|-|,|/)\\d\\d.*")) {
                    for (int col = 0; col < cols; ++col) {
                        headers[col] = csv.get(col);
                    }
                    haveHeader = true;
                } else {
                    if (cols > this.columnCount)
                        this.columnCount  = cols;
                    for (int col = 0; col < cols; ++col) {
                        cells[rowCount][col] = csv.get(col);
                    }
                    ++rowCount;
                    // After 20 data rows one more row is counted and marks the "..." line, so
                    // rowCount becomes 21 and truncated is set.
                    if (rowCount >= MAX_SAMPLE_ROWS) {
                        // indicate truncated output
                        ++rowCount;
                        truncated = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A read failure keeps the rows read so far, and their columns still get mapping boxes.
        }

        // populate mapping combo boxes for preview table
        mappingBoxes = new MappingComboBox[this.columnCount];
        
        applyMappings(mappings, this.accountTypeIndex);
    }
    
    /**
     * Rebuilds every combo box. A saved entry is applied only if it is longer than two characters,
     * so blank entries fall through to header matching.
     */
    public void applyMappings(String mappings, int newAccountType) {
        // get previous mappings if present
        String[] savedMappings = null;

        if (mappings != null) 
            savedMappings = mappings.split(",");
        
        this.accountTypeIndex = newAccountType;
        usedChoices = new HashSet();
        
        for (int i = 0; i < this.columnCount; ++i) {
            mappingBoxes[i] = new MappingComboBox(this, mappingChoices[this.accountTypeIndex]);
            // Transaction ID is offered only for OFX-family output. Categories, tags and splits
            // are offered only for other formats.
            if (! (fileName.endsWith("QBO") || fileName.endsWith("QFX") || fileName.endsWith("OFX"))) {
                mappingBoxes[i].removeItem("Transaction ID");
            } else {
                // OFX format does not support Categories or split transactions
                mappingBoxes[i].removeItem(splitLabel);
                mappingBoxes[i].removeItem("Category");
                mappingBoxes[i].removeItem("Tag");
            }
            mappingBoxes[i].setFont(MainWindow.textFont);
 

            // default mapping is based on prefixed account type
            if (savedMappings != null && savedMappings.length > i && savedMappings[i].length() > 2) {
                // saved mapping overrides default
                mappingBoxes[i].setSelectedItem(savedMappings[i]);
                usedChoices.add(savedMappings[i]);
            }
        }
        // set mapping boxes from headers if not from saved mappings
        for (int i = 0; i < this.columnCount; ++i) {
            String selected = (String)mappingBoxes[i].getSelectedItem();
            for (String choice : mappingChoices[this.accountTypeIndex]) {
                if (choice.length() == 0) 
                    continue;
                // convert a split mapping named in the header
                if (headers[i] != null && choice.length() > splitPrefix.length() && headers[i].length() > splitPrefix.length() &&
                	choice.substring(0, splitPrefix.length()).equalsIgnoreCase(headers[i].substring(0, splitPrefix.length())) &&
                	headers[i].endsWith(">")) {
                	choice = splitPrefix + headers[i].substring(splitPrefix.length());
                	mappingBoxes[i].removeItem(this.splitLabel);
                	mappingBoxes[i].addItem(choice);
                }
                // exact match with header if not already assigned
                if (selected.length() == 0 && choice.equalsIgnoreCase(headers[i]) && ! usedChoices.contains(headers[i])) {
                    mappingBoxes[i].setSelectedItem(choice);
                    usedChoices.add(choice);
                }
            }   // end for each mapping choice
            // add change listener for this box
            mappingBoxes[i].addActionListener(new SplitListener(this));
        }

        syncMappings();
    }
    
    /**
     * Each non-empty choice may be used by one column only: it is hidden in every box except the
     * one that selects it.
     */
    final void syncMappings() {
        // collect current mapping choices and clear hidden choices
        usedChoices = new HashSet();
        for (int i = 0; i < columnCount; ++i) {
            String choice;
            if ((choice = (String)mappingBoxes[i].getSelectedItem()).length() > 0) {
                usedChoices.add(choice) ;
            }
            mappingBoxes[i].clearHiddenChoices();
        }
        // now adjust hidden choices on all boxes

        for (int i = 0; i < columnCount; ++i) {
            for (String used : (Set<String>)usedChoices) {
                if (! mappingBoxes[i].getSelectedItem().equals(used)) {
                    mappingBoxes[i].hideChoice(used);
                }
            }
        }
        fireTableDataChanged();
    }
   
    

    public final String getMappingString() {
        String mappingString = new String("");
        for (MappingComboBox box : mappingBoxes) {
            mappingString += (String)box.getSelectedItem() + ",";
        }
        // Drops the trailing comma. A result with no comma, i.e. a single column, returns null
        // even when that column is mapped.
        if (mappingString.length() > 1)
            mappingString = mappingString.substring(0, mappingString.length() - 1);
        // if no mappings, abort
        if (! mappingString.contains(",")) return null;
        // Prefixes the account code, matching the format the dialog constructor parses.
        return CsvColumnsDialog.accountTypeCodes[accountTypeIndex] + "," + mappingString;
    }

    public final int getColumnCount() {
        return columnCount;
    }

    public final int getRowCount() {
            return rowCount + EXTRA_ROWS;
    }

    /**
     * When truncated, the last sample slot shows "  ..."; the row at rowCount holds the mapping
     * boxes.
     */
    public final Object getValueAt(int row, int col) {
        if (row < rowCount - (truncated ? 1:0) )
            return cells[row][col];
        if (row == rowCount) {
            return mappingBoxes[col];
        } else {
            return new String("  ...");
        }
        
    }

    public final String getColumnName(int col) {
        return headers[col];
    }

    /**
     * Only the mapping row, and the "..." row when present, can be edited.
     */
    public final boolean isCellEditable(int row, int col) {
        if (row < rowCount) 
            return false;
        return true;
    }
}
