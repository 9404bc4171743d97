/*
 * Renders each entry of a mapping combo box's pop-up list. It matches colours to the preview table
 * when one has been attached, greys entries that the combo box reports as disabled, and gives
 * known choices a tool tip from the model's description table. MappingComboBox calls setTable each
 * time it renders a table cell, so the table and box used here are the last ones it rendered in.
 */
package com.cybemex.ui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import com.cybemex.util.swing.ChoiceComboBox;

final class ChoiceRenderer extends BasicComboBoxRenderer {
	 
	private JTable table;
    private ChoiceComboBox disabledRowCheck;
    private CsvTableModel model;

	ChoiceRenderer(CsvTableModel model) {
		super();
		this.model = model;
	}

	/**
	 * Either value may be null; a null table falls back to list colours, and a null box skips the
	 * disabled check.
	 */
	public final void setTable(JTable table, ChoiceComboBox disabledRowCheck) {
        this.table = table;
        this.disabledRowCheck = disabledRowCheck;
    }

    public final Component getListCellRendererComponent(
                                                  JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
        if (isSelected) {
            if (table != null) {
            	// use current table colors
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
        } else {
            if (table != null) {
            	// use current table colors
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
        }
        // disabled rows
        if (disabledRowCheck != null && disabledRowCheck.isRowDisabled(index)) {
            // A disabled entry keeps the list background but takes the look-and-feel disabled text
            // colour, overriding the selection colours set above.
            setBackground(list.getBackground());
            setForeground(UIManager.getColor("Label.disabledForeground"));
        }
        setFont(list.getFont());
        setText((value == null) ? "" : value.toString());

        // set tool tip for this choice
		if (value != null) {
			String cVal = value.toString();
			for (String[] c : model.choiceDescriptions) {
				if (c[0].equals(cVal)) {
				    setToolTipText(c[1]);
					return this;
				}
			}
		}
		// The renderer is one reused component, so an entry without a description must clear the
		// tip left by the previous entry.
		setToolTipText(null);
		return this;
    }
}
