package com.ralnoro.ci.services.common.bctx.adapter;

import com.ralnoro.ci.services.common.bctx.BusinessContextConstants;
import com.ralnoro.ci.services.common.bctx.CodeSettingsVO;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.ValueContainer;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.util.PathUtil;
import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessContextDOConverter{
	
	static String mapoClass = "com.ralnoro.analytics.crm.persistence.objects.MAPO";
	
	public static BusinessContextRecord createBusinessContextRecord(Object bcdo) throws Exception{
	
		// The map is local, so it is filled on every call: _id becomes uid and _description
		// becomes desc.
		Map<String, String> alias = new HashMap<String, String>();
		synchronized(alias){
			if(alias.isEmpty()) {
				alias.put("_id", "uid");
				alias.put("_description", "desc");
			}
		}

		// we only want certain object types to be sent thru this method.
		if (getDoClass().equals(bcdo.getClass())){
			Map<String, Object> doProps = ReflectionUtil.asMap(bcdo);
			BusinessContextRecord bcr = new BusinessContextRecord();
			
			for (Map.Entry<String, Object> me: doProps.entrySet()){
				// Null and non-Serializable values are skipped and never reach the record.
				if (me.getValue() != null && me.getValue() instanceof Serializable){
					Serializable val = (Serializable) me.getValue();
					String aliasName = alias.get(me.getKey());
					String fldName = (aliasName == null) ? me.getKey() : aliasName;
					// Example: _description maps to desc, while an unaliased _name loses its
					// underscore and is stored as name.
					fldName = fldName.startsWith("_")? fldName.substring(1) : fldName;
					bcr.setProperty(fldName, val);
				}			
			}
			
			return bcr;
		}
		else
			throw new PersistenceException(Errors.invalidType(bcdo.getClass()));
	}
	

	
	public static Object create(ValueContainer bcr, Class<?> newType) throws Exception{
		
		Object target = newType.newInstance();
		Object[] parms = new Object[] {new HashMap<String, String>()};  //hold on to the parms that will be passed to MAPOs
		String targetFldName = null;
		
		for (Map.Entry<String, Object> me: bcr.asMap().entrySet()){
			Object val = me.getValue();
			if (val != null){
				
				targetFldName = me.getKey();
				if (BusinessContextConstants.FIELD_UI_CODESETTINGS.equals(targetFldName)) {//handle the special case of the repeating group of names in the code settings
					// After the adapter call the loop still falls through to the field lookup
					// below, with the original key and the unconverted list.
					setCodeSettings((List<CodeSettingsVO>) me.getValue(), target);
				}
				else if("retainCodesOnPaste".equals(targetFldName)){//use DO name
					// Only the name changes here; the value is set as it is, without collection or
					// MAPO conversion.
					targetFldName = "retainCodesDuringPaste";
				}
				else{
					//for collections, walk through looking for objects that need to be converted
					if (val instanceof Collection)
						val = convertCollection((Collection) val);
					//only MAPOs need conversion
					else if (mapoClass.equals(val.getClass().getName()))
						val = ReflectionUtil.invokeMethod(val, "toDO", parms);
				}

				Field fld = getField(targetFldName, newType);
				if (fld != null){
					// The name match ignores case, and the value is cast to String, so this field
					// must hold a string.
					if(fld.getName().equalsIgnoreCase("_rootDataFolderPath")) {
							val = PathUtil.setDelimiters((String) val, '\\');
					}
					ReflectionUtil.setFieldValue(target, fld, val, false);
				}
				
			}
			
		}
		return target;
	}
	
	private static void setCodeSettings(List<CodeSettingsVO> codeSettings, Object bcdo) throws Exception{
		
		try{
			// load the CodeSettingsAdapter reflectively
			Object csa = Class.forName("com.ralnoro.analytics.crm.codes.CodeSettingsAdapter").newInstance();
			Class<?>[] params = new Class<?>[]{ java.util.List.class, getDoClass()};
			String meth = "addCodeSettingsToDo";
			// The method is matched by its exact parameter types: List and the data object class.
			Method m = ReflectionUtil.findMethod(csa.getClass(), meth, params);
			m.invoke(csa, codeSettings, bcdo);
		}
		catch(Exception x){
			// Any failure, including a missing adapter class, is printed and swallowed, so create
			// carries on.
			x.printStackTrace();
		}
		
	}
	
	private static Field getField(String fldName, Class<?> cls) throws Exception{
		Map<String, String> alias = new HashMap<String, String>();
		synchronized(alias){
			if(alias.isEmpty()) {
				alias.put("uid", "_id");
				alias.put("desc", "_description");
			}
		}
		String aliasName = alias.get(fldName);
		fldName = (aliasName == null) ? fldName : aliasName;
		// Example: uid becomes _id; name becomes _name, and if no _name field exists the lookup
		// retries with name.
		fldName = fldName.startsWith("_")? fldName:"_"+ fldName;
		
		Field fld = ReflectionUtil.getField(cls, fldName);
		if (fld == null)
			fld = ReflectionUtil.getField(cls, fldName.substring(1));
			
		return fld;
	}
	
	/*
	 * convert MAPO elements of a collection to DOs, in place
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Collection convertCollection(Collection input) throws Exception{

		// Perform conversion externally, then replace the current collection
		List vals = new ArrayList(input.size());
		Object[] parms = new Object[] { new HashMap<String, String>() }; //assume the need for parms in case of a MAPO, will ignore otherwise
		
		for (Object ob: input){
			if (ob != null && ob.getClass().getName().equals(mapoClass)){
				ob = ReflectionUtil.invokeMethod(ob, "toDO", parms);
			}
			vals.add(ob);
		}
		
		// Clearing and refilling keeps the caller's collection instance, so it must support clear
		// and addAll; null elements pass through unchanged.
		input.clear();
		input.addAll(vals);
		return input;
		
	}

	@SuppressWarnings("rawtypes")
	private static Class getDoClass() throws Exception{
		// The class is loaded by name on each call, so it only has to be on the classpath at run
		// time.
		return Class.forName("com.ralnoro.analytics.crm.bctx.client.BusinessContextDO");
				
	}


}
