package com.ai.bayes.editor;

import java.awt.Component;
import java.util.Arrays;

import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a node of the lists as its name followed by its observed state, or by its states when
 * it is not observed.
 */
public class StatesListCellRenderer extends DefaultListCellRenderer {

	/**
	 * Non-node values, null included, are shown as String.valueOf gives them, so null shows as
	 * "null".
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		String text = String.valueOf(value);
		if (value instanceof Node) {
			// Every Node in the list must hold ContentsChanceNode contents, or this cast throws.
			CategoricalVariable variable = ((ContentsChanceNode) ((Node) value).getContents()).getVariable();
			// An observed node shows as "A = yes" and an unobserved one as "A [yes, no]".
			text = ((Node) value).getName() + (variable.getObservedCategory() != null ? " = " + variable.getObservedCategory()
					: " " + Arrays.toString(variable.getCategories()));
		}
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
