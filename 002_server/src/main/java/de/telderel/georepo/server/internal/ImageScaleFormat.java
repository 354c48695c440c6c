package de.telderel.georepo.server.internal;

/**
 * Target width, height and file name of one scaled image.
 */
public class ImageScaleFormat
{
	private int		width;
	private int		height;
	private String	name;

	public ImageScaleFormat(int width, int height, String name)
	{
		this.width = width;
		this.height = height;
		this.name = name;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getName()
	{
		return name;
	}
}
