/*
 * Bottom status bar with a left-aligned message label and a right-aligned icon that switches
 * between two images for remote connection on and off. Both setters may be called from any thread,
 * because they pass label and icon changes to the Swing event thread with invokeLater.
 * setStatusLabel also records the text under the panel's lock so getLastMessage can return it.
 */
package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Status panel listing status information at the bottom of the main frame.
 */
public class StatusPanel extends JPanel {

    private JLabel statusLabel = new JLabel();
    private JLabel labelIcon;
    /**
     * Holds the last text passed to setStatusLabel; connection messages from serverConnection do
     * not update it, so it can differ from what is shown.
     */
    String lastMessage;
    Icon imageOn;
    Icon imageOff;

    public StatusPanel() {
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        imageOff = SwingUtils.createImageIcon("graph.png");
        imageOn = SwingUtils.createImageIcon("cloud.png");
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Two equal-width columns, with the message on the left and the icon on the right.
        setLayout(new GridLayout(0, 2));
        add(statusLabel);
        labelIcon = new JLabel(imageOff);
        labelIcon.setHorizontalAlignment(SwingConstants.RIGHT);
        add(labelIcon);
    }

    public synchronized void setStatusLabel(final String label) {
        // Recorded at once, while the label changes later on the event thread, so getLastMessage
        // can return text that is not yet painted.
        lastMessage = label;
        // to re-invoke on event thread always
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText(label);
            }
        });
    }

    /**
     * The getter and setStatusLabel are synchronized, so the lock orders the write with the read.
     */
    public synchronized String getLastMessage() {
        return lastMessage;
    }

    public void serverConnection(boolean connection) {
        // With no tooltip, the icon keeps whatever tooltip it had before.
        serverConnection(connection, null);
    }
    
    public void serverConnection(final boolean connection, final String tooltip) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (connection) {
                    labelIcon.setIcon(imageOn);
                    // Replaces any status message currently on the label.
                    statusLabel.setText("Remote Connection ON");
                } else {
                    labelIcon.setIcon(imageOff);
                    statusLabel.setText("Remote Connection OFF");
                }
                if (tooltip != null) {
                    labelIcon.setToolTipText(tooltip);
                }
            }
        });
    }

}
