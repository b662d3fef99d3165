package com.ai.util.swing;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Swing helpers of the editor: the frame of a component and icons loaded from the classpath root.
 */
public class SwingUtils {

	/**
	 * The JFrame holding the component; menu items in a popup are followed through the popup's
	 * invoker, windows through their owner. Null when there is none.
	 */
	public static JFrame getFrame(Component component) {
		Component c = component;
		// Stops at the first JFrame; a chain ending in a window without owner or a detached
		// component returns null.
		while (c != null && !(c instanceof JFrame)) {
			if (c instanceof JPopupMenu) {
				// A popup is not in its invoker's parent chain, so the walk goes back through the
				// invoker.
				c = ((JPopupMenu) c).getInvoker();
			} else if (c instanceof Window) {
				// A dialog's parent chain stops at the dialog itself; its owner leads on to the
				// frame.
				c = ((Window) c).getOwner();
			} else {
				c = c.getParent();
			}
		}
		return (JFrame) c;
	}

	/** The image of this name at the classpath root, scaled to 16x16 (toolbar size). */
	public static ImageIcon createImageIcon(String name) {
		return createImageIcon(name, 16, 16);
	}

	/** The image of this name at the classpath root, scaled to width x height. */
	public static ImageIcon createImageIcon(String name, int width, int height) {
		// Scaled again on every call; a missing resource fails here.
		return new ImageIcon(createImageIconOriginalSize(name).getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	/** The image of this name at the classpath root, as stored. */
	public static ImageIcon createImageIconOriginalSize(String name) {
		// The name is resolved from the classpath root without a leading slash; a missing resource
		// gives a null URL.
		return new ImageIcon(SwingUtils.class.getClassLoader().getResource(name));
	}
}
