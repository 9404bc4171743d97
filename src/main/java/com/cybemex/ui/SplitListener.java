/*
 * Runs whenever a column's mapping box changes selection, and always ends by having the model
 * resync hidden choices across columns.
 */
package com.cybemex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

final class SplitListener implements ActionListener {
    private CsvTableModel model;
    SplitListener(CsvTableModel model) {this.model = model;}
	public final void actionPerformed(ActionEvent e) {
		// get selected mapping column
        JComboBox cb = (JComboBox)e.getSource();
        String selected =  (String)cb.getSelectedItem();
        int selectedIndex = cb.getSelectedIndex();
        // process splits
        if (selected.startsWith("Split")) {
        	// Takes the text between the angle brackets as the proposed category, empty for the
        	// bare Split<> entry, and lets the user edit it; a cancelled prompt returns null and
        	// keeps the item as it was.
        	String catName = selected.substring(selected.indexOf("<")+1, selected.indexOf(">"));
        	catName = (String)JOptionPane.showInputDialog(model.owner, 
        			"Enter the Quicken category to create split for:", 
        			model.fileName + " Dialog", JOptionPane.PLAIN_MESSAGE, null, null, catName);
        	if (catName != null) {
	        	cb.removeItemAt(selectedIndex);
	        	cb.addItem("Split<" + catName + ">");
	        	cb.setSelectedIndex(selectedIndex);
        	}
        }
        // sync mappings and hide any reused choices in other boxes
        model.syncMappings();
    }

}
