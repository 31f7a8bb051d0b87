/*
 * Declares the operations for reading and saving the single environment record, and for turning it
 * into prompts and back again by means of a prompt loader id.
 */
package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;

public interface EnvironmentDataService {

    public EnvironmentRecord loadEnvironmentData() throws CIException;

    public EnvironmentRecord saveEnvironmentData(EnvironmentRecord eRecord) throws CIException;

    public void updateEnvironmentDataFromPrompts(String promptLoaderId) throws CIException;

    public String getEnvironmentPrompts() throws CIException;
}
