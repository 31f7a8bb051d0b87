package com.ralnoro.ci.webanalytics.metadata;

/**
 * PageOverlayInterface Interface
 * <p>
 *
 * Web parameters interface for page overlay objects.
 * 
 */
public interface PageOverlayInterface extends WebParametersInterface {

}
