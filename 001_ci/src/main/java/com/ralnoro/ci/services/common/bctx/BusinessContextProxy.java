package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.error.CIException;

import java.util.List;

/**
 * A proxy for services relating to business context
 * 
 */
public interface BusinessContextProxy
{
    /**
     * Get all of the business contexts in value object form. Only the locked business contexts and business contexts
     * owned by the user will be returned.
     * 
     * @return the business context vo list
     */
    public List<BusinessContextConciseVO> getAllConcise() throws CIException;

    /**
     * Get the business contexts that are locked.
     * 
     * @return the business context vo list
     */
    public List<BusinessContextConciseVO> getManagedConcise() throws CIException;

    /**
     * Get the current business context.
     * 
     * @return the current business context
     */
    public BusinessContextVO getCurrentBusinessContext() throws CIException;

    /**
     * Set the specified context as the current business context
     * 
     * @param bcuid
     *            the business context to set as current
     * @return the business context
     */
    public BusinessContextVO setCurrentBusinessContext(String bcuid) throws CIException;

    /**
     * Load the business context
     * 
     * @param bcuid
     *            the uid of the business context to load
     * @param editmode
     *            whether to load it in edit mode
     * @return the loaded business context
     */
    public BusinessContextVO loadBusinessContext(String bcuid, boolean editmode) throws CIException;

    /**
     * Release lock for the business context
     * 
     * @param bcuid
     *            the uid of the business context to release
     */
    public void releaseBusinessContext(String bcuid) throws CIException;

    /**
     * Delete business context
     * 
     * @param bcuid
     *            the uid of the business context
     */
    public void deleteBusinessContext(String bcuid) throws CIException;

    /**
     * Create new default business context
     * 
     * @return the created business context
     */
    public BusinessContextVO createBusinessContext() throws CIException;

    /**
     * Copy business context
     * 
     * @param bcuid
     *            the uid of the business context to copy
     */
    public BusinessContextVO copyBusinessContext(String bcuid) throws CIException;

    /**
     * Saves the business context into the repository.
     * 
     * @param bcvo
     *            containing business context properties
     * @throws CIException
     */
    public void saveBusinessContext(BusinessContextVO bcvo) throws CIException;

    /**
     * Is the business context the same as it was? Is the business context valid?
     * 
     * @param bcvo
     *            the business context value object
     */
    public void validateBusinessContext(BusinessContextVO bcvo) throws CIException;

    /**
     * Rename a business context
     * 
     * @param uid
     *            the uid of the business context to rename
     * @param name
     *            the new name
     */
    public void renameBusinessContext(String uid, String name) throws CIException;

    /**
     * Prepare to set a business context for usage
     * 
     * @throws CIException
     */
    public void beforeSelectingBusinessContext() throws CIException;
}
