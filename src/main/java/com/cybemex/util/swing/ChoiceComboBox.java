package com.cybemex.util.swing;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;

/**
 * Combo box whose choices can be hidden: a hidden choice stays in the list, shows as a disabled
 * row and cannot be selected.
 */
public class ChoiceComboBox extends JComboBox<String> {

    /**
     * Matched by equals against the item strings, so hiding a text hides every row with that text.
     */
    private final Set<String> hiddenChoices = new HashSet<String>();

    public ChoiceComboBox(String[] items) {
        super(items);
    }

    public void hideChoice(String choice) {
        // Hiding a choice that is already selected leaves it selected.
        hiddenChoices.add(choice);
    }

    public void clearHiddenChoices() {
        hiddenChoices.clear();
    }

    public boolean isRowDisabled(int index) {
        // An index out of range gives false rather than throwing.
        return index >= 0 && index < getItemCount() && hiddenChoices.contains(getItemAt(index));
    }

    @Override
    public void setSelectedItem(Object item) {
        // A hidden choice is ignored without notice, and the current selection stays as it was.
        if (!hiddenChoices.contains(item)) {
            super.setSelectedItem(item);
        }
    }
}
