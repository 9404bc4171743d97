package com.cybemex.gui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens a link clicked in the trial notice in the system browser
 */
public final class TrialLinkHandler implements HyperlinkListener {

	/**
	 * Constructor
	 * 
	 * @param notice the trial notice showing the link
	 */
	public TrialLinkHandler(Object notice) {
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
	 */
	@Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks are acted on. Hover enter and exit events are ignored.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		try {
			// A failure to open the browser prints only its message, and the notice stays open.
			Desktop.getDesktop().browse(e.getURL().toURI());
		} catch (IOException | URISyntaxException e1) {
			System.out.println(e1.getMessage());}
	}
}
