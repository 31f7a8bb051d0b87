package com.ralnoro.ci.webanalytics.metadata;

/**
 * DataviewInterface Interface
 * <p>
 *
 * Web parameters interface for data view objects.
 * 
 */
public interface DataviewInterface extends WebParametersInterface {

}
