/*
 * Shows a borderless, fixed-size dialog holding one image loaded at its original size, placed at a
 * fixed screen position, which hides itself on any mouse event over it.
 */
package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class AboutDialog extends JDialog
{
	Image aboutImage;
	public AboutDialog(Frame parent)
	{
		super(parent);
		aboutImage = SwingUtils.createImageIconOriginalSize("about.png").getImage();
		JPanel dialogPanel = new JPanel();
		dialogPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.GRAY, Color.LIGHT_GRAY));

		JPanel mainPanel = new JPanel();
		JLabel picLabel = new JLabel(new ImageIcon(aboutImage));
		// Zero rows with one column gives a single column of any height, so the one image label
		// fills the bevelled panel.
		GridLayout gridLayout = new GridLayout(0,1);
		dialogPanel.setLayout(gridLayout);
		mainPanel.add(picLabel);
		dialogPanel.add(picLabel);
		add(dialogPanel);
		setResizable(false);
		// Must be called before the dialog is first made displayable, since Swing rejects changing
		// decoration afterwards.
		setUndecorated(true);

		setLocation(200,200);
		addMouseListener(new MyListener(this));

	}

	/**
	 * Every callback hides the dialog, so even moving the pointer in or out dismisses it; hiding
	 * keeps it reusable for a later show.
	 */
	class MyListener implements MouseListener
	{
		private AboutDialog aboutDialog;

		public MyListener(AboutDialog aboutDialog)
		{
			this.aboutDialog = aboutDialog;
		}

		public void mouseClicked(MouseEvent e)
		{
			aboutDialog.setVisible(false);
		}

		public void mousePressed(MouseEvent e)
		{
			aboutDialog.setVisible(false);
		}

		public void mouseReleased(MouseEvent e)
		{
			aboutDialog.setVisible(false);
		}

		public void mouseEntered(MouseEvent e)
		{
			aboutDialog.setVisible(false);
		}

		public void mouseExited(MouseEvent e)
		{
			aboutDialog.setVisible(false);
		}
	}
}
