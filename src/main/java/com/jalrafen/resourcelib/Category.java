/*
 * Holds a named category with image and banner URLs, an optional type and an optional series alias
 * SKU; equality, hashing and ordering all depend on the name alone.
 */
package com.jalrafen.resourcelib;

import android.text.TextUtils;

public class Category implements Comparable<Category>
{
	private String _name;
    private String _type;
	private String _imageUrl;
	private String _bannerUrl;

	/**
	 * A non-empty value here is what makes isSeriesAlias return true.
	 */
	private String _serialAliasSku; // used for a SeriesAlias category

	public Category(String name, String imageUrl, String bannerUrl)
	{
		this(name, imageUrl, bannerUrl, null);
	}

    public Category(String name, String imageUrl, String bannerUrl, String seriesAliasSku)
    {
        _name = name;
	    _imageUrl = imageUrl;
	    _serialAliasSku = seriesAliasSku;
	    _bannerUrl = bannerUrl;
    }

    public void setType(String type)
    {
        this._type = type;
    }

    public String getType()
    {
        return _type;
    }

    public String getName()
	{
		return _name;
	}

	public String getImageURL()
	{
		return _imageUrl;
	}

	public String getBannerURL()
	{
		return _bannerUrl;
	}

	public String getSerialAliasSku()
	{
		return _serialAliasSku;
	}

	public boolean isSeriesAlias()
	{
		// TextUtils.isEmpty treats null and "" alike, so both mean not an alias.
		return !TextUtils.isEmpty(_serialAliasSku);
	}

    @Override
    public int hashCode()
    {
        // Keyed on the name like equals, so equal categories hash alike; a null name throws
        // NullPointerException.
        return _name.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Category)
        {
            Category other = (Category) o;
            return _name.equals(other.getName());
        }
        else return false;
    }

	@Override
	public int compareTo(Category c)
	{
		// Ordering is case-sensitive, so "Zeta" sorts before "alpha".
		return _name.compareTo(c.getName());
	}
}
