package com.jalrafen.resourcelib;

import java.io.File;
import java.util.ArrayList;

public class ExternalResource  implements Comparable<ExternalResource>
{
	public static final String TYPENAME = "ExternalResource";
	/**
	 * Types are plain strings checked with equals, so a type must match one of these exactly,
	 * including case.
	 */
	public final class RESOURCE_TYPE
	{
		public static final String SERIES  = "Series";
        public static final String WEBSITE = "Website";
        public static final String VIDEO   = "Video";
        public static final String AUDIO   = "Audio";
        public static final String EPUB    = "eBook";
        public static final String UNKNOWN = "unknown";

		private RESOURCE_TYPE(){};
	}

	/**
	 * Series resources sort before every other type. Within the same group, names are compared
	 * trimmed and lowercased, so " Zeta" and "alpha" order as alpha, Zeta. A null type or name
	 * throws.
	 */
	@Override
	public int compareTo(ExternalResource another)
	{
		if(getResourceType().equals(RESOURCE_TYPE.SERIES) && another.getResourceType().equals(RESOURCE_TYPE.SERIES)
		|| !getResourceType().equals(RESOURCE_TYPE.SERIES) && !another.getResourceType().equals(RESOURCE_TYPE.SERIES))
			return this.getName().toLowerCase().trim().compareTo(another.getName().toLowerCase().trim());

		else if(getResourceType().equals(RESOURCE_TYPE.SERIES))
			return -1;

		return 1;
	}

	/**
	 * This is an inner, non-static class. Its paths come from the owning resource's local folder
	 * and purchase sku, so create each link through createContentLink on the resource it belongs
	 * to.
	 */
	public final class ContentLink
	{
		private String _link;
		private String _Streaminglink;
		private String _type;
		private String _length;
		private int    _size;

		public void setMimeType(String mediaType)
		{
			_type = mediaType;
		}

		public String getMimeType()
		{
			return _type;
		}

		/** Sets the url link from which the content can be downloaded
		 * @param link Either the filename relative to the local folder, or the full URL web address */
		public void setDownloadLink(String link)
		{
			_link = link;
		}

		/** Returns either the filename relative to the local folder, or the full URL web address */
		public String getDownloadLink()
		{
			// This throws if no link was set, and every path and link-type check below calls it.
			return _link.trim();
		}

		/** Set the streaming link for this media */
		public void setStreamingLink(String link)
		{
			_Streaminglink = link;
		}

		/** Returns the streaming link for this media */
		public String getStreamingLink()
		{
			return _Streaminglink != null ? _Streaminglink.trim() : "";
		}

		public void setLength(String length)
		{
			_length = length;
		}

		public String getLength()
		{
			return _length;
		}

		public void setSize(int size)
		{
			_size = size;
		}

		public int getSize()
		{
			return _size;
		}

		/** Returns the local filepath of where to save the media file
		 * @return The local file path, or null if there is no download link. */
		public String getLocalFilePath()
		{
			// Local files keep their own name, while web links are stored under the purchase sku.
			// For folder "/data/res" and link "a.mp3", the path is "/data/res/a.mp3".
			if(!getDownloadLink().isEmpty())
			{
				if(isFile())
					return String.format("%s/%s", getLocalFolder(), getDownloadLink());
				else
					return String.format("%s/%s", getLocalFolder(), getPurchaseSku());
			}
			return null;
		}

		/** Returns true if the file is a link to a website. */
		public boolean isWebLink()
		{
			// The prefix test ignores case, so https links count too. Any other link, including a
			// relative filename, is treated as a local file.
			return getDownloadLink().toLowerCase().startsWith("http");
		}

		/** Returns true if the file is a local file*/
		public boolean isFile()
		{
			return !isWebLink();
		}

		/**@return true if this file exists in the local folder (does not check that the file is valid)
		 * Note that for web links this checks for a file named after the purchase sku */
		public boolean isDownloaded()
		{
			if (getDownloadLink().length()>0 && getLocalFilePath() != null)
			{
				return new File(getLocalFilePath()).exists();
			}
			return false;
		}

		/** Deletes this file from the system
		 * @note For webLinks this does nothing. */
		public void deleteLocalFile()
		{
			// The result of File.delete is ignored, so a failed deletion goes unreported.
			if(isFile() && getLocalFilePath() != null)
				new File(getLocalFilePath()).delete();
		}
	}

	private ExternalResourceProvider _provider;
	private String  _resourceType;
	private String  _localFolderPath;

	private String  _id; // this is the sku/resource id
	private String  _sourceId; // Some resources have a sourceID that is different from the _id
	private int     _serverDBid;  // this is the id in the masterappserver.

	private String  _name;

	// Which bible am I for?
	private String _bibleLocations;

	private String _description;
	private String _author;
	private String _copyright;
	private String _contact;
	private String _releaseDate;
	private String _tags;

	private ContentLink _preview;
	private ContentLink _content;
	private ContentLink _banner;
	private ContentLink _artWork;

	private String _language;

	// The categories I'm part of, as strings.
	private final ArrayList<String> _categories = new ArrayList<>();

	private boolean _bFree;
	private boolean _bPurchasable;
	private boolean _bDiscontinued;
	private boolean _rentable;
	private int     _rentalPeriodDays;
    private int     _rentalWatchPeriodHours;
	private String  _rentalsku;
	private String  _purchasesku;

	private String _smallThumbnail;
	private String _largeThumbnail;

	private String _smallBannerUrl;
	private String _largeBannerUrl;

	// For series resources, Sub Resources are the resources included in this series resource.
	private ArrayList<String> 	_subResources;

    // Store where this item came from
    private String _source;

	// Constructors
	public ExternalResource(String source, ExternalResourceProvider provider)
	{
		// The list is created here and never replaced, so getSubResources never returns null.
		_subResources = new ArrayList<>();
		_resourceType = RESOURCE_TYPE.UNKNOWN; // This always has to be overwritten
		_source = source;
		_provider = provider;
	}

    public ExternalResourceProvider getProvider()
    {
        return _provider;
    }

    public String getSource()
    {
        return _source;
    }

	public String getResourceType()
	{
		return _resourceType;
	}

	public void setResourceType(String type)
	{
		_resourceType = type;
	}

	public ContentLink createContentLink()
	{
		return new ContentLink();
	}

	public void setLargeBannerUrl(String link)
	{
		_largeBannerUrl = link;
	}

	public String getLargeBannerUrl()
	{
		return _largeBannerUrl;
	}

	public void setSmallBannerUrl(String link)
	{
		_smallBannerUrl = link;
	}

	public String getSmallBannerUrl()
	{
		return _smallBannerUrl;
	}

	public void setLargeThumbnailUrl(String link)
	{
		_largeThumbnail = link;
	}

	public String getLargeThumbnailUrl()
	{
		return _largeThumbnail;
	}

	public void setSmallThumbnailUrl(String link)
	{
		_smallThumbnail = link;
	}

	public String getSmallThumbnailUrl()
	{
		return _smallThumbnail;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public String getSourceId()
	{
		return _sourceId;
	}

	public void setSourceId(String sourceId)
	{
		_sourceId = sourceId;
	}

	public int getServerDBid()
	{
		return _serverDBid;
	}

	public void setServerDBid(int id)
	{
		_serverDBid = id;
	}

	/*
    	@return true if this media is rentable */
	public boolean isRentable()
	{
		return _rentable;
	}

	public void setRentable(boolean rentable)
	{
		_rentable = rentable;
	}

	public void setRentalPeriodDays(int rentalPeriod)
	{
		_rentalPeriodDays = rentalPeriod;
	}

	public int getRentalPeriodDays()
	{
		return _rentalPeriodDays;
	}

    /*
     * watchPeriod in hours
     */
    public void setRentalWatchPeriodHours(int rentalPeriodWatchHours)
    {
        _rentalWatchPeriodHours = rentalPeriodWatchHours;
    }

    /*
     * @return Length of time this resource can be watched once rented. */
    public int getRentalWatchPeriodHours()
    {
        return _rentalWatchPeriodHours;
    }

	public String getRentalSku()
	{
		return _rentalsku;
	}

	public void setRentalSku(String sku)
	{
		_rentalsku = sku;
	}

	public String getPurchaseSku()
	{
		return _purchasesku;
	}

	public void setPurchaseSku(String sku)
	{
		_purchasesku = sku;
	}

	/*
 * Indicates if this resource is free or not. */
	public boolean isFree()
	{
		return _bFree;
	}

	public void setFree(boolean free)
	{
		_bFree = free;
	}

	/*
	 * @return true if this resource is purchase-able. */
	public boolean isPurchaseable()
	{
		return _bPurchasable;
	}

	public void setPurchasable(boolean bPurchasable)
	{
		_bPurchasable = bPurchasable;
	}

	/*
 * Indicates if this resource is discontinued or not. */
	public boolean isDiscontinued()
	{
		return _bDiscontinued;
	}

	public void setDiscontinued(boolean discontinued)
	{
		_bDiscontinued = discontinued;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getAuthor()
	{
		return _author;
	}

	public void setAuthor(String name)
	{
		_author = name;
	}

	public void setCopyright(String copyright)
	{
		_copyright = copyright;
	}

	public String getCopyright()
	{
		return _copyright;
	}

	public void setContact(String contact)
	{
		_contact = contact;
	}

	public String getContact()
	{
		return _contact;
	}

	public void setReleaseDate(String releaseDate)
	{
		_releaseDate = releaseDate;
	}

	public String getReleaseDate()
	{
		return _releaseDate;
	}

	public void setLanguage(String language)
	{
		_language = language;
	}

	public String getLanguage()
	{
		return _language;
	}

	public void setPreview(ContentLink preview)
	{
		_preview = preview;
	}

	public ContentLink getPreview()
	{
		return _preview;
	}

	public void setContent(ContentLink content)
	{
		_content = content;
	}

	public ContentLink getContent()
	{
		return _content;
	}

	public void setBanner(ContentLink banner)
	{
		_banner = banner;
	}

	public ContentLink getBanner()
	{
		return _banner;
	}

	public void setArtwork(ContentLink artwork)
	{
		_artWork = artwork;
	}

	public ContentLink getArtwork()
	{
		return _artWork;
	}

	/**
	 * This returns the live list, so changes made by the caller alter this resource.
	 */
	public ArrayList<String> getCategories()
	{
		return _categories;
	}

	public void addCategories(ArrayList<String> cats)
	{
		// Categories are appended without removing duplicates, and a null list throws.
		_categories.addAll(cats);
	}

	public String getBibleLocations()
	{
		return _bibleLocations;
	}

	public void setBibleLocations(String locations)
	{
		_bibleLocations = locations;
	}

	public void setLocalFolder(String path)
	{
		_localFolderPath = path;
	}

	public String getLocalFolder()
	{
		return _localFolderPath;
	}

	public void setTags(String tags)
	{
		_tags = tags;
	}

	public String getTags()
	{
		return _tags;
	}

	public ArrayList<String> getSubResources()
	{
		return _subResources;
	}

	/**
	 * Sub-resources are appended without removing duplicates, and a null list throws.
	 */
	public void addSubResources(ArrayList<String> resources)
	{
		_subResources.addAll(resources);
	}
}
