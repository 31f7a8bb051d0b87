package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.services.information.metadata.MetadataInterface;

import org.w3c.dom.Element;

/**
 * This interface provides methods to access parameters stored on
 * metadata objects.
 */
public abstract interface WebParametersInterface
{
  /**
   * Gives the metadata object whose stored parameters this interface reads and updates.
   */
  public abstract MetadataInterface getMetadataInterface();
  public abstract String getType();
  public abstract String getName() throws Exception;
  /**
   * Applies the XML definition and reports the outcome as a Status instead of a return flag.
   */
  public abstract Status update(Element definition) throws Exception;
}
