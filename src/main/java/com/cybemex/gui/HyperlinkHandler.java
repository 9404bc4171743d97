package com.cybemex.gui;

import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Handler for hyperlinks
 */
final class HyperlinkHandler implements HyperlinkListener{

	/** Document with hyperlink */
	private HelpFrame helpFrame;

	/**
	 * Constructor
	 * @param frame Document with hyperlink
	 */
	HyperlinkHandler(HelpFrame frame) {
		this.helpFrame = frame;
	}

	/**
	 * Handler for hyperlink events
	 * 
	 * @param e the event
	 */
	@Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		
		try {
			// Only clicked (ACTIVATED) links navigate. Hover enter and exit events are ignored.
			if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
				return;
			// The target opens in the help pane, not in the system browser.
			helpFrame.pane.setPage(e.getURL());
		}catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
