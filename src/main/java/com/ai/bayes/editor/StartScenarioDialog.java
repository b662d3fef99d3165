/*
 * Dialog that collects run settings for one scenario type and hands them out through getters once
 * OK is pressed. The constructor adds only the widgets that type needs: polling frequency,
 * stop-on-condition and fixed-rate options for diagnosis; a sequential checkbox for snapshot; a
 * cron expression plus a sequential checkbox for scheduled; and optionally a name field.
 * buttonOkPressed reads those same widgets back into plain fields and disposes the dialog. The
 * getters are meaningful only after a successful OK; before that they hold Java defaults (0,
 * false, null).
 */
package com.ai.bayes.editor;

import com.ai.bayes.scenario.ScenarioType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is for configuring scenario execution frequency and parallelism if applicable.
 * Start a scenario given a scenario type and target node/condition...
 */
public class StartScenarioDialog extends CustomDialog {
    /**
     * Decides which widgets exist and which are read back; the constructor and buttonOkPressed
     * branch on it the same way.
     */
    private ScenarioType scenarioType;
    private int freq;
    private boolean fixedRate;
    /**
     * allInParallel is the inverse of the Sequential checkbox, and alwaysOn is the inverse of
     * "Stop after condition met".
     */
    private boolean allInParallel, alwaysOn;
    private String cronText;
    private JCheckBox m_checkFixedRate;
    private JCheckBox m_checkSequential;
    private JCheckBox m_checkStopIfConditionMet;
    /**
     * Each widget is created only for its matching scenario type and stays null otherwise.
     */
    private JTextField m_textFieldPollingFrequency;
    private JTextField m_textFieldCron;
    private JTextField m_textName;
    private String name;
    /**
     * When false, m_textName is never created and getName keeps returning null.
     */
    private boolean addName = false;

    /**
     * Constructor.
     *
     * @param parent Parent object.
     * @param scenarioType The scenarioType to be configured.
     */
    public StartScenarioDialog(JFrame parent, ScenarioType scenarioType) {
        this(parent, scenarioType, false);
    }

    /**
     * Constructor.
     *
     * @param parent Parent object.
     * @param scenarioType The scenarioType to be configured.
     * @param addName true if text field for specifying name has to be added
     */
    public StartScenarioDialog(JFrame parent, ScenarioType scenarioType, boolean addName) {
        // The dialog title is the scenario type's string form.
        super(parent, scenarioType.toString());
        this.scenarioType = scenarioType;
        this.addName = addName;

        JPanel contentPane = getBody();
        contentPane.setLayout(new BorderLayout());
        // One column with any number of rows, so each label, field and checkbox stacks vertically
        // with 3-pixel gaps.
        JPanel centerPanel = new JPanel(new GridLayout(0, 1, 3, 3));
        contentPane.add(centerPanel, BorderLayout.CENTER);
        if (addName) {
            centerPanel.add(new JLabel("Scenario name"));
            m_textName = new JTextField("Scenario:");
            centerPanel.add(m_textName);
        }
        if (scenarioType.equals(ScenarioType.DIAGNOSIS)) {
            centerPanel.add(new JLabel("Polling frequency [seconds]"));
            // Defaults to 15 seconds; the text is parsed as an int on OK.
            m_textFieldPollingFrequency = new JTextField("15");
            centerPanel.add(m_textFieldPollingFrequency);
            m_checkStopIfConditionMet = new JCheckBox("Stop after condition met");
            // Selected by default, so alwaysOn ends up false unless the user unticks it.
            m_checkStopIfConditionMet.setSelected(true);
            centerPanel.add(m_checkStopIfConditionMet);
            m_checkFixedRate = new JCheckBox("Fixed polling rate");
            m_checkFixedRate.setSelected(true);
            centerPanel.add(m_checkFixedRate);
        }
        else if (scenarioType.equals(ScenarioType.SNAPSHOT)) {
            // With snapshot, default is parallelized
            m_checkSequential = new JCheckBox("Sequential");
            m_checkSequential.setSelected(false);
            centerPanel.add(m_checkSequential);
        }
        else if (scenarioType.equals(ScenarioType.SCHEDULED)) {
            centerPanel.add(new JLabel("Crontab"));
            // Six-field cron expression with a leading seconds field and '?' for day of week; the
            // text is not validated here and is returned as typed.
            m_textFieldCron = new JTextField("0/30 * * * * ?");
            centerPanel.add(m_textFieldCron);
            m_checkSequential = new JCheckBox("Sequential");
            m_checkSequential.setSelected(false);
            centerPanel.add(m_checkSequential);
        }

        // Sizes the dialog to the rows added above, so its height varies by scenario type.
        pack();
    }

    public int getFreq() {
        return freq;
    }

    public boolean isFixedRate() {
        return fixedRate;
    }

    public boolean isAllInParallel() {
        return allInParallel;
    }

    public String getCronText() {
        return cronText;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public String getName() {
        return name;
    }

    protected void buttonOkPressed(ActionEvent event) {
        try {
            if (scenarioType.equals(ScenarioType.DIAGNOSIS)) {
                // Non-numeric text such as "abc" throws NumberFormatException before any field is
                // assigned or dispose runs, so the error is shown and the dialog stays open.
                freq = Integer.parseInt(m_textFieldPollingFrequency.getText());
                fixedRate = m_checkFixedRate.isSelected();
                alwaysOn = !m_checkStopIfConditionMet.isSelected();
            } else if (scenarioType.equals(ScenarioType.SCHEDULED)) {
                cronText = m_textFieldCron.getText();
                allInParallel = !m_checkSequential.isSelected();
            } else if (scenarioType.equals(ScenarioType.SNAPSHOT)) {
                allInParallel = !m_checkSequential.isSelected();
            }
            // Read only when the field was added; the text is not trimmed, so an untouched field
            // yields "Scenario:".
            if (addName) {
               name = m_textName.getText();
            }
            // Reached only when every read above succeeded.
            dispose();
        } catch (Exception ex) {
            // Any failure, such as the parse error above, is shown in a message box as the
            // exception's text.
            JOptionPane.showMessageDialog(this, ex);
        }
    }

}
