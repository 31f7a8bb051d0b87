package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.ci.webanalytics.metadata.DataviewInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

/**
 * Dataview parameters use the shared parameter service; only the type name differs.
 */
public class DataviewService extends WebParametersService implements DataviewInterface
{
  /**
   * Returned by getType for every instance of this class.
   */
  public static final String TYPE =  "Dataview";
  
  /**
   * Constructor for Dataview Service.
   * @param metadata The metadata object holding the parameters
   */
  public DataviewService(MetadataInterface metadata) {
    super(metadata);
  }

  public String getType() {
    return TYPE; 
  }
}
