package com.ralnoro.ci.webanalytics.audit;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.svcs.audit.client.Audit;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SuccessfulCreation Class 
 * 
 * This class is used to implement a pointcut for a succesful created event
 * where the expression in the pointcut contains the name of the method 
 * starting with create. 
 * 
 */

@Aspect 
public class SuccessfulCreation extends Success {
	/**
	 * This overides the object creation method to set the action type.
	 * 
	 */
	public Audit createAuditRecord(Object target, Object[] arguments, Object value) {
		// The action type is set after the base call, overriding the "Unknown" set there.
		Audit audit = super.createAuditRecord(target, arguments, value); 
		audit.setActionType("Create");
		return audit; 
	}

	/**
	 * This implements the Status set audit information method for
	 * the created method, reading "smart:name" from the created elements.
	 * <p>
	 * 
	 * @param audit Ojbect to be logged
	 * @param s Status returned by the pointcut
	 * @param arguments The arguments passed to the pointcut. 
	 */	
	protected void setObjectInfo(Audit audit, Status s, Object[] arguments) {
		
		// toXml() is called twice, once for logging and once for parsing.
		System.err.println("CREATED "+_dom.nodestring(s.toXml()));
		NodeList list = s.toXml().getElementsByTagName("created");
		for (int i=0; i < list.getLength(); i++) {
			// Only values of the form "smart:name" are used; "a:b:c" splits into three parts and
			// is skipped. With several created elements, the last valid one wins.
			String[] s2 = _dom.getStringValue((Element)list.item(i)).split(":");
			if (s2.length == 2) {
				String smart = s2[0];
				String name = s2[1];
				audit.setObjectType(smart);
				audit.setObjectId(name);	
			}
		}		
	}

	@Pointcut(value = "execution(* com.ralnoro.ci.webanalytics.flex.WebMartServiceFacade.create*(..))")
	public void auditPointcut() {
		// Pointcut
	}
}
