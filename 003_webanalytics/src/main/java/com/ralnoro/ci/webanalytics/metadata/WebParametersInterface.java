package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.services.information.metadata.MetadataInterface;

import org.w3c.dom.Element;

/**
 * This interface provides methods to access parameters stored on
 * metadata objects.
 */
public interface WebParametersInterface
{
  /**
   * Gives the metadata object whose stored parameters this interface reads and updates.
   */
  public MetadataInterface getMetadataInterface();
  public String getType();
  public String getName() throws Exception;
  /**
   * Applies the XML definition and reports the outcome as a Status instead of a return flag.
   */
  public Status update(Element definition) throws Exception;
}
