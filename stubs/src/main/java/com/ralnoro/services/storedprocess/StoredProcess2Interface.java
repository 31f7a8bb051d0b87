package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor platform: a stored process ready to run, with its parameter values.
 */
public interface StoredProcess2Interface {
    public void setParameterValue(String name, String value) throws InvalidPromptValueException;

    public Execution2Interface execute(boolean wait) throws ServiceException, RemoteException, ExecutionException;
}
