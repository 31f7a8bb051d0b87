package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebParametersInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
<pre>
Default implementation of a WebAnalytics parameters metadata object.
</pre>
*/
public abstract class WebParametersService implements WebParametersInterface, Serializable
{
  /**
  Constructor
  @param mi A MetadataInterface describing this object.
  */
  public WebParametersService(MetadataInterface mi)
  {
    // The reference is held as given; getName and getMetadataInterface use it directly.
    _mi = mi;
  }

  /**
  Returns the name of the repository object this object represents.
  @return String containing the name
  */
  public String getName() throws Exception
  {
    return _mi.getName();
  }

	/**
	Returns a MetadataInterface describing this object.
	@return MetadataInterface
	*/
	public MetadataInterface getMetadataInterface()
	{
		return _mi;
	}
	
	/**
	Updates the data; not implemented by default.
	@param data Data to be updated.
  @return Status code describing the outcome
	*/
	public Status update(Element data) throws Exception
	{
	  // This reports the outcome through the status text instead of throwing, so callers need to
	  // check the returned status.
	  return new Status("not yet implemented");
	}
	
	
  protected MetadataInterface _mi;
}
