package com.ralnoro.ci.services.common.error;

/**
 * Server Error code List
 * 
 */
public class Errors {

    public static ErrorCode generalError(Exception root) {
	// Every general error shares this code and carries one diagnostic parameter, so it always uses
	// the formatted key.
	return new ErrorCode("CI-00000001", new Object[] { root });
    }

    public static ErrorCode generalError(String diagnosticInfo) {
	return new ErrorCode("CI-00000001", new Object[] { diagnosticInfo });
    }
    
    public static ErrorCode pluginFailed(String plugin, String component, String operation) {
	return new ErrorCode("CI-00000002", plugin, component, operation);
    }
    
    public static ErrorCode attachmentServiceCreateFailure(Exception e) {
	// Only the wrapped cause is passed on; a null cause becomes a null parameter.
	return new ErrorCode("CI-00000003", new Object[] { e.getCause() });
    }
    
    /**
     * 
     * @param beanClass - the class of the bean instance that was already loaded
     * @return ErrorCode constructed with loadedBean and newBean parameters
     */
    public static ErrorCode multipleBeanInstantiations(Class<?> beanClass, String loadedBean, String newBean) {
    	return new ErrorCode("CI-00000004", loadedBean, newBean);
    }
    
    /**
    *
    * @param bad UI id of metadata type
    * @param good list of legal UI ids
    * @return ErrorCode constructed with bad and good parameters
    */
   public static ErrorCode wrongMetadataType(String bad, String ...good) {
       // The varargs array is passed as one parameter, so the message gets two parameters: the bad
       // id and the whole array of good ids.
       return new ErrorCode("CI-00000005", bad, good);
   }
   
   /**
    *
    * @param bad UI id of public object type
    * @param good list of legal UI ids
    * @return ErrorCode constructed with bad and good parameters
    */
   public static ErrorCode wrongPublicType(String bad, String ...good) {
       return new ErrorCode("CI-00000006", bad, good);
   }

   public static ErrorCode validationError(String objectName) {
       return new ErrorCode("CI-00000007", new Object[] {objectName});
   }

   public static ErrorCode deleteCurrentBC(String bcName) {
       return new ErrorCode("CI-00000008", new Object[] {bcName});
   }

   public static ErrorCode unauthorizedCiUser(String userDisplayName) {
	    return new ErrorCode("CI-00000009", new Object[] { userDisplayName });
   }

   public static ErrorCode noSecurityContext(String userDisplayName) {
	    return new ErrorCode("CI-10000001", new Object[] { userDisplayName });
   }

}
