/*
 * A runtime exception that carries a display message plus an optional list of problem entries.
 * When no message is given, the constructors build one from the general error code, passing the
 * cause's message as its parameter and rendering it in the locale from LocaleHolder.
 * getDisplayMessages then flattens the message and every non-null problem into a single list of
 * strings for display.
 */
package com.ralnoro.ci.services.common.error;

import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.framework.commons.holders.LocaleHolder;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A base class for generic CI exception.
 * 
 */
public class CIException extends java.lang.RuntimeException {

    private static final long serialVersionUID = 1L;
    /**
     * Raw list of problem entries, where each entry may be a single object, a collection or an
     * object array; it stays null until a constructor or getProblems sets it.
     */
    private List              problems;

    // constructing methods ====================================================

    public CIException() {
    }
    
    public CIException(String localizedMessage) {
    	this(defaultIfEmpty(localizedMessage, null), null, null);
    }

    public CIException(Throwable cause) {
        this(null, cause);
    }

    public CIException(String localizedMessage, Throwable cause) {
        this(localizedMessage, null, cause);
    }

    public CIException(String localizedMessage, List problems) {
        this(localizedMessage, problems, null);
    }

    public CIException(String localizedMessage, Object[] problems) {
        // Arrays.asList wraps the given array, so the stored list is fixed-size and backed by that
        // array.
        this(localizedMessage, Arrays.asList(problems), null);
    }

    public CIException(String localizedMessage, List problems, Throwable cause) {
        super(defaultIfEmpty(localizedMessage, cause), cause);
        this.problems = problems;
    }

    // instance methods ========================================================
    
    public @NonNull List getProblems() {
        // Lazily creates and stores an empty list, so callers can add to the returned list without
        // a null check.
        if (null == this.problems)
            this.problems = new ArrayList();
        return this.problems;
    }

    public List<String> getDisplayMessages() {
	    List<String> msgs = new ArrayList<String>();
	    String       msg  = getLocalizedMessage();
	    	// Falls back to getMessage when getLocalizedMessage yields null; this message is
	    	// always the first entry.
	    	if(msg==null){
	    		msg = getMessage();
	    	}
	        msgs.add( msg );
	        if(problems!=null && problems.size()>0){	    	
		    	for(Object o:problems){
		    		if(o==null){
		    			continue;
		    		}
		    		Object[] arr = new Object[0];
		    		// A collection or object array contributes one entry per element and anything
		    		// else contributes one entry, so problems ["a", ["b","c"]] yield message, a,
		    		// b, c.
		    		if(o instanceof Collection){
		    			arr = ((Collection)o).toArray();
		    		}else{
		    			Class cls = o.getClass();
		    			if(cls.isArray()){
		    				arr = (Object[])o;
		    			}else{
		    				arr = new Object[]{o};
		    			}
		    		}
		    		for(Object ob:arr){
		    	        msgs.add( ob.toString() );
		    		}
		    	}
	        }

	        return msgs;
    }

    /**
     * Returns localizedMsg unchanged unless it is empty; otherwise it formats the general error
     * code with the cause's localized message, its plain message if that is empty, or an empty
     * string when there is no cause.
     */
    private static String defaultIfEmpty(String localizedMsg, Throwable t) {
    	String msg  = localizedMsg;
		if (StringUtil.isEmpty(msg)) {
			if (t != null) {
				msg = t.getLocalizedMessage();
				if (StringUtil.isEmpty(msg))
					msg = t.getMessage();
				msg = Errors.generalError(msg).toString(LocaleHolder.get());
			} else {
				msg = Errors.generalError("").toString(LocaleHolder.get());
			}
		}
		return msg;
	}

}
