/*
 * A choice combo box that also acts as the table cell renderer for its own column's mapping cell,
 * and installs a ChoiceRenderer so pop-up entries get table colours and tool tips.
 */
package com.cybemex.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import com.cybemex.util.swing.ChoiceComboBox;

final class MappingComboBox extends ChoiceComboBox implements TableCellRenderer {
    private ChoiceRenderer renderer;

    @SuppressWarnings("unchecked")
	public MappingComboBox(CsvTableModel model, String[] items) {
    	// local renderer needed for tool tip support in combo box pop-up
        super(items);
        renderer = new ChoiceRenderer(model);
        super.setRenderer(renderer);
    }

    public final Component getTableCellRendererComponent(
                                                   JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        // The value is this same box, taken from the model's mapping row; passing it lets the
        // renderer grey disabled entries while the box paints its selection.
        renderer.setTable(table, (ChoiceComboBox)value);
        return this;
    }

}
