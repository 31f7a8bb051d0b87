package com.ralnoro.ci.webanalytics.audit;

import com.ralnoro.ci.webanalytics.data.Status;
import com.ralnoro.svcs.audit.client.Audit;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SuccessfulUpdate Class 
 * 
 * This class is used to implement a pointcut for a succesful update
 * where the expression in the pointcut contains the name of the method 
 * starting with update, fromXml or set. 
 * 
 */

@Aspect 
public class SuccessfulUpdate extends Success {
	/**
	 * This overides the object creation method to set the action type.
	 * 
	 */
	public Audit createAuditRecord(Object target, Object[] arguments, Object value) {
		// The action type is set after the base call, overriding the "Unknown" set there.
		Audit audit = super.createAuditRecord(target, arguments, value);
		audit.setActionType("Update");
		return audit; 
	}
	
	/**
	 * This implements the Status set audit information method for
	 * the update method, reading "smart:name" from the updated elements.
	 * <p>
	 * 
	 * @param audit Ojbect to be logged
	 * @param s Status returned by the pointcut
	 * @param arguments The arguments passed to the pointcut. 
	 */	
	protected void setObjectInfo(Audit audit, Status s, Object[] arguments) {
		
		System.err.println("Update(status) "+_dom.nodestring(s.toXml()));
		
		// With several updated elements, the last one with exactly one colon sets the type and id.
		NodeList list = s.toXml().getElementsByTagName("updated");
		for (int i=0; i < list.getLength(); i++) {
			String[] s2 = _dom.getStringValue((Element)list.item(i)).split(":");
			if (s2.length == 2) {
				String smart = s2[0];
				String name = s2[1];
				audit.setObjectType(smart);
				audit.setObjectId(name);		
			}
		}		
	}

	/**
	 * This matches three name prefixes, so setter and fromXml calls on the facade are also audited
	 * as updates.
	 */
	@Pointcut(value = 	
		"execution(* com.ralnoro.ci.webanalytics.flex.WebMartServiceFacade.update*(..)) ||" + 
		" execution(* com.ralnoro.ci.webanalytics.flex.WebMartServiceFacade.fromXml*(..)) ||" +
		" execution(* com.ralnoro.ci.webanalytics.flex.WebMartServiceFacade.set*(..))")
	public void auditPointcut() {
		// Pointcut
	}
}
