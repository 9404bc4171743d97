/*
 * Swaps in per-cell behaviour for the mapping row. The MappingComboBox stored in that cell acts as
 * its renderer, and a fresh DefaultCellEditor wrapping the same box edits it, so picking an item
 * changes the box the model reads mappings from. All other rows use a plain renderer and the
 * table's usual editor.
 */
package com.cybemex.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.cybemex.util.swing.ChoiceComboBox;

final class PreviewTable extends JTable {
    private CsvColumnsDialog dialog;
    PreviewTable(CsvColumnsDialog theDialog, TableModel model) { super(model); dialog = theDialog; }

	public final TableCellRenderer getCellRenderer(int row, int column) {
		
		if (row == dialog.mappingRow) {
			return (TableCellRenderer)dialog.model.getValueAt(row, column);
		} else {
			return new DefaultTableCellRenderer();
		}
	}
	
	public final TableCellEditor getCellEditor(int row, int column) {
		
		if (row == dialog.mappingRow) {
			return new DefaultCellEditor((ChoiceComboBox)dialog.model.getValueAt(row, column));
		} else {
			return super.getCellEditor(row, column);
		}
	}

}
