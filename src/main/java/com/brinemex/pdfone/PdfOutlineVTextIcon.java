package com.brinemex.pdfone;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A tab title drawn vertically, for tabs placed on the left or right of a tabbed pane. The text
 * takes the font and colour of the component it is painted on.
 */
class PdfOutlineVTextIcon implements Icon {

	/** Rotation that makes the text read from bottom to top (for tabs on the left). */
	static final int ROTATE_LEFT = 2;

	/** Space around the text, in pixels. */
	int padding;

	private final Component owner;
	private final String text;
	private final int rotation;

	/**
	 * @param rotation {@link #ROTATE_LEFT} for text read from bottom to top, anything else for
	 *                 text read from top to bottom
	 */
	PdfOutlineVTextIcon(Component owner, String text, int rotation) {
		this.owner = owner;
		this.text = text;
		this.rotation = rotation;
	}

	public int getIconWidth() {
		return owner.getFontMetrics(owner.getFont()).getHeight() + 2 * padding;
	}

	public int getIconHeight() {
		return owner.getFontMetrics(owner.getFont()).stringWidth(text) + 2 * padding;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(c.getFont());
		g2.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
		FontMetrics fm = g2.getFontMetrics();
		if (rotation == ROTATE_LEFT) {
			g2.translate(x + padding + fm.getAscent(), y + getIconHeight() - padding);
			g2.rotate(-Math.PI / 2);
		} else {
			g2.translate(x + padding + fm.getDescent(), y + padding);
			g2.rotate(Math.PI / 2);
		}
		g2.drawString(text, 0, 0);
		g2.dispose();
	}
}
