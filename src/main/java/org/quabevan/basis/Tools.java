/*
 * Small static helpers for Swing code: printing a value to standard output, building grid-bag
 * constraints that fill all spare room, and turning on anti-aliasing for painting.
 */
package org.quabevan.basis;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.RenderingHints;

public class Tools
{
	public static void debug(Object o)
	{
		System.out.println(o);
	}

	/**
	 * Constraints for the first cell of a GridBagLayout that takes all the spare room.
	 */
	public static GridBagConstraints makePreferredGridBagConstraints()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		return gbc;
	}

	public static Graphics2D graphicsAntiAliasing(Graphics g)
	{
		// The cast relies on Swing handing paint methods a Graphics2D; any other Graphics subclass
		// throws ClassCastException here.
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		return g2d;
	}
}
