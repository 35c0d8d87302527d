/*
 * Pairs a label with a Watchface2 source, exposing the source's model as the watchface and its
 * preview as the icon. Each getter asks the source again on every call.
 */
package jalnemex.wearwatchfacebuilder.model;

import android.graphics.Bitmap;

import app.watchface2.Watchface;
import app.watchface2.Watchface2;

public class WatchfaceTemplate
{
	private final Watchface2 source;
	private final String label;

	public WatchfaceTemplate(Watchface2 source, String label)
	{
		this.source = source;
		this.label = label;
	}

	public Watchface getWatchface()
	{
		return source.getModel();
	}

	public String getLabel()
	{
		return label;
	}

	public Bitmap getIcon()
	{
		return source.getPreview();
	}
}
