/*
 * Hyperlink whose click opens its URL through DesktopUtils.browse and does nothing while no URL is
 * set.
 */
package si.quasara.common.gui;

import si.quasara.common.util.DesktopUtils;

public class HttpHyperlink extends Hyperlink {

	private String url;

	@Override
	protected void handleClick() {
		if (url == null) {
			return;
		}
		DesktopUtils.browse(url);
	}

	public void setUrl(String url) {
		// Shows the URL itself as the text.
		setUrlAndText(url, url);
	}

	public void setUrlAndText(String url, String text) {
		this.url = url;
		if (url == null || url.isEmpty()) {
			setText(text);
		} else {
			setText(text);
		}
	}
}
