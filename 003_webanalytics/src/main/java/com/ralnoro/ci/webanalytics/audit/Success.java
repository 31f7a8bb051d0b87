package com.ralnoro.ci.webanalytics.audit;

import com.ralnoro.ci.webanalytics.data.Dom;
import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.ci.webanalytics.metadata.WebAnalyticsInterface;
import com.ralnoro.ci.webanalytics.metadata.WebParametersInterface;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.svcs.audit.aop.AbstractAuditAfterReturningAdvice;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.authentication.client.SecurityContextHolder;

import java.util.Date;

import org.aspectj.lang.annotation.Aspect;

/**
 * Success Abstract Class <p>
 * 
 * This abstract class implements the main logic for auditing a successfull pointcut.
 * Implementing classes should override setObjectInfo to set the object type 
 * specific for thier pointcut.<p>  
 * 
 * This abstract implementation handles the WebAnalyticsInterface, WebParmatersInterface 
 * and Status objects.<p>
 * 
 * When the returned value is none of these types, the audit keeps the object type
 * "Unknown"; the action type is "Unknown" unless a subclass sets it.
 *
 */

@Aspect
public abstract class Success extends AbstractAuditAfterReturningAdvice {

	/**
	 * This field stores the Dom object which is used throughout this class.
	 */
	protected Dom _dom = new Dom(); 
	
	/**
	 * This overides the method in com.ralnoro.svcs.audit.AbstractAuditAfterReturningAdvice. 
	 * 
	 * This is called when a pointcut returns an object. 
	 */
	public Audit createAuditRecord(Object target, Object[] arguments,
			Object value) {
		System.out.println("createAuditRecord() ->");
		
		// The record starts as a success with object type "Unknown"; the action type set below is
		// replaced by each subclass after this method returns.
		Audit audit = initAudit(); 
		// For subclasses
		audit.setActionType("Unknown");
		
		dumpArguments(arguments,value);
		
		// A null return value is still audited, keeping the "Unknown" type and no object id.
		if (value != null) {
			if (value instanceof WebAnalyticsInterface) {
				setObjectInfo(audit, (WebAnalyticsInterface)value, arguments);
			}
			else if (value instanceof WebParametersInterface) {
				setObjectInfo(audit, (WebParametersInterface)value, arguments);				
			}
			else if (value instanceof Status) {
				setObjectInfo(audit, (Status)value, arguments);
			}	
			else {
				// Other return types are only reported; the audit record is still returned and
				// logged.
				System.err.println("createAuditRecord(): Unsupported return type: "+value.getClass().getName());
			}
		}
		
		System.out.println("createAuditRecord() <-");
		return audit;
	}
	
	/**
	 * This dumps the arguments and value passed to the pointcut.
	 *
	 * @param arguments The arguments passed to the pointcut. 
	 * @param value The object that the pointcut returns. 
	 */
	protected void dumpArguments(Object[] arguments, Object value) {
		if (arguments != null) {
			for (int i=0;i<arguments.length;i++) {
				System.out.println("  Audit args["+i+"] = "+arguments[i]);
			}
		}
		else {
			System.out.println("  Audit args: No args");
		}
		if (value != null) {
			System.out.println("  Audit args: 'value' is a "+value.getClass().getName()+": "+value.toString());
		}
		else {
			System.out.println("  Audit args: 'value' is null");
		}		
	}
	
	/**
	 * The setObjectInfo method is called when the returned object def is a WebAnalyticsInterface
	 * instance.
	 * <p>
	 * 
	 * @param audit Audit object to be logged
	 * @param wa reference to WebAnalyticsInterface type web*, derived from
	 *  WebAnalyticsInterface.  
	 * @param arguments The arguments passed to the pointcut. 
	 */
	protected void setObjectInfo(Audit audit, WebAnalyticsInterface wa, Object[] arguments) {
		try {
			MetadataInterface mi = wa.getMetadataInterface();
			// A failure here skips both setters below, so the record keeps the "Unknown" object
			// type and no id.
			BrowseMetadataInterface bmi = mi.getRepository().browseFetch(mi.getEntityKey(),null);
			// Each setter has its own guard so that a failed type lookup does not also lose the
			// object id.
			try {
				audit.setObjectType(bmi.getSmartType());
			} catch (Throwable t) {
				t.printStackTrace();
			}		
			try {
				audit.setObjectId(mi.getName());
			} catch (Throwable t) {
				t.printStackTrace();
			}		
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * The setObjectInfo method is called when the returned object def is a WebParametersInterface
	 * instance.
	 * <p> 
	 * 
	 * @param audit Audit object to be logged
	 * @param wpi reference to WebParametersInterface type
	 * @param arguments The arguments passed to the pointcut. 
	 */
	protected void setObjectInfo(Audit audit, WebParametersInterface wpi, Object[] arguments) {
		// No exception escapes this method, so auditing never fails the audited call.
		try {
			try {
				audit.setObjectType(wpi.getType());
			} catch (Throwable t) {
				t.printStackTrace();
			}			
			try {
				audit.setObjectId(wpi.getName());
			} catch (Throwable t) {
				t.printStackTrace();
			}		
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The setObjectInfo method is called when the returned object def is a Status
	 * instance. This default implementation only reports that it is not implemented;
	 * implementing classes (which have knowledge of the pointcut) override it.
	 * <p>
	 * 
	 * @param audit Audit - Ojbect to be logged
	 * @param s - reference to Status object
	 * @param arguments The arguments passed to the pointcut. 
	 */	
	protected void setObjectInfo(Audit audit, Status s, Object[] arguments) {
		// Without a subclass override, Status results keep the "Unknown" object type and no object
		// id.
		System.err.println("Success.setObjectInfo(Status): no default implementation."); 
	}
	
	
	/**
	 * This initializes the audit object prior to consructing and setting the parameters.
	 * 
	 * @return The audit object for logging.
	 */
	protected Audit initAudit() {
		Audit audit = new Audit();
		audit.setTimestamp(new Date());
		audit.setActionSucceeded(true);
		audit.setObjectType("Unknown");	
		// Without a security context the user and session are recorded as "Unknown" rather than
		// left unset.
		SecurityContext sc = SecurityContextHolder.getSecurityContext();
		if (null != sc) {
			audit.setUserId(sc.getId());
			audit.setSessionId(sc.getKey());
		}
		else {
			audit.setUserId("Unknown");
			audit.setSessionId("Unknown");
		}		
		return audit; 
	}	
}
