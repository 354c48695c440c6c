/*
 * Holds a list of ImageScaleFormat entries behind a getter and setter, with no validation or
 * defensive copy.
 */
package de.telderel.georepo.server.internal;

import java.util.List;

public class ImageScaleFormats
{
	/**
	 * Null until setImageScaleFormats is called; the getter returns the stored list instance
	 * itself.
	 */
	private List<ImageScaleFormat>	imageScaleFormats;
	
	public List<ImageScaleFormat> getImageScaleFormats()
	{
		return imageScaleFormats;
	}

	public void setImageScaleFormats(List<ImageScaleFormat> imageScaleFormats)
	{
		this.imageScaleFormats = imageScaleFormats;
	}
}
