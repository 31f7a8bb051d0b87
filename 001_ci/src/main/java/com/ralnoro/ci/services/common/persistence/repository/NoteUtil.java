package com.ralnoro.ci.services.common.persistence.repository;

import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.mapping.FieldMapping;
import com.ralnoro.ci.services.common.persistence.mapping.Mapper;
import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * This class provides utility functions for working with persistent types and the metadata
 * repo note field (aka docTxt).
 * <p>
 * Objects are stored as a collection of name/value pairs where the
 * name is the property name, and the value is the String form
 * of the value, converted based on the underlying type of the property, e.g. string, long etc..
 * <p>
 * The format of each name-value (NV) pair looks like this - TLen:Name=Value , where
 * T is a single character corresponding to a Java type (defined by the Converter class),
 * followed by a [space] separating it from the next pair.
 * The type signals which conversion to apply to the value.
 * <p>
 * The L (Len) part is an integer corresponding to the length of the value portion of the NV pair.
 * This length is used to extract the value from the rest of the property collection.
 * <p>
 * For persistent types the searchable properties are written first, followed by the 'concise'
 * properties.
 */
public class NoteUtil {
	
	private static Logger logger = Logger.getLogger(NoteUtil.class);
	
	private static final String NOTE_BEGIN = "<Leveln>";
	
	private static final String NOTE_END = "</Leveln>";
	
	private static final String EMPTY_NOTES = NOTE_BEGIN+NOTE_END;
	
	/**
	 * Upper bound on the searchable part's length; once reached, concise properties are rejected
	 * rather than appended.
	 */
	private static int MAX_SEARCHABLE = 1000;

	
	
	/**
	 *	Validates an existing docTxt string according to the storage format used for persistent objects.
	 *  <p>
	 *  The 'Leveln' wrappers are removed before the actual contents are analyzed.
	 *  <p>
	 *  As long as the general structure is valid the method will return true once the last property is evaluated.
	 */
	public static boolean isStorageFormat(String noteStr) {
		try {
			if (!EMPTY_NOTES.equals(noteStr)) {
				// only leading blanks go: the last value may end in blanks of its own
				String ws = noteStr.replace(NOTE_END, "").replace(NOTE_BEGIN, "").stripLeading();
				int ndx = 0;
				// Each pass jumps ndx past one "TLen:Name=Value " entry; a string that parses to
				// its end is valid.
				while(ndx > -1 && ndx < ws.length()) { // test whole string
					// property type
					String type = ws.substring(ndx, ndx + 1);  
					if( ! Converter.typeMap.containsKey(type)) {
						return false; 
					}

					// value len
					int colonNdx = ws.indexOf(':', ndx);
					if (colonNdx > ndx + 1) {
						String val = ws.substring(ndx + 1, colonNdx);
						for(char c : val.toCharArray()) {
							if( ! Character.isDigit(c)) {
								return false;
							}
						}
						int len = Integer.valueOf(val);

						// property name / value
						ndx = colonNdx;
						int equalsNdx = ws.indexOf('=', ndx);
						if(equalsNdx > ndx && equalsNdx + 1 + len <= ws.length()) {
							// Skips '=', the value of len characters and the trailing space; e.g.
							// "s3:ab=xyz " with '=' at 5 moves ndx to 5+3+2 = 10.
							ndx = equalsNdx + len + 2; // need to consider len boundary, equals and trailing space
						}
						else {
							return false;
						}
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			PersistenceException.rethrow(e);
			// rethrow is expected to throw; this return only satisfies the compiler.
			return true;
		}
	}

	
	
	
	
	/**
	 * Returns the new instance even if populating it fails, and null if it cannot be instantiated;
	 * errors are only logged.
	 */
	public static Object asObject(Class targetClass, String noteString) {
		Object ob = null;
		try {
			ob = targetClass.newInstance();
			Map<String, ?> props = fromStorageString(noteString);
			ReflectionUtil.setFieldValues(ob, (Map)props, true);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return ob;
	}
	
	
	
	
	public static String getValue(String propName, String noteString) {
		String val = null;
		// Matching ":name=" avoids hitting a property whose name only ends with propName. The
		// length is read backwards as digits before the colon, e.g. "s12:" gives 12.
		String key = ':' + propName + '=';
		int ndx = noteString.indexOf(key);
		if(ndx > -1) {
			StringBuilder sb = new StringBuilder();
			for(int i = ndx-1; i>-1; i--) {
				char c = noteString.charAt(i);
				if(Character.isDigit(c)) {
					sb.append(c);
				} else {
					// If the key sits at the string start no non-digit is met, so val stays null.
					int len = Integer.parseInt(sb.reverse().toString());
					ndx += key.length();
					val = noteString.substring(ndx, ndx+len);
					break;
				}
			} 
		}
		return val;
	}
	
	
	
	
	public static String toStorageString(Serializable object) {
		if(Mapper.isPersistent(object.getClass())) {
			return persistentObjectToStorageString(object);
		} else {
			return toStorageString(ReflectionUtil.asSerializableMap(object));
		}
	}
	

	
	/**
	 * Converts the passed map into its name-value pair collection in storage format.
	 */
	public static String toStorageString(Map<String, ?> values) {
		StringBuilder noteString = new StringBuilder();
		for (Map.Entry<String, ?> me : values.entrySet()) {
			noteString.append(propertyString(me.getKey(), me.getValue()));
		}
		return noteString.toString();
	}
	


	
	/**
	 * Parses the given note string as a metadata collection in accordance with
	 * the storage format used for persistent objects.  
	 * <p>
	 * Assumes that the type/length syntax is well formed. See class documentation
	 * for more information on this format.
	 * <p>
	 * The structure of each property is as follows - TLen:Name=Value .  
	 * <p>
	 *  where:
	 * <p>
	 *   T - is a single character corresponding to a Java type 
	 *   Len - is a integer corresponding to the length of the value portion of the NV pair
	 *   Name - the property name
	 *   Value - the property value, followed by [space] to signal the next property in the collection
	 * 
	 */
	public static Map<String, Serializable> fromStorageString(String noteStr) {
		Map<String, Serializable> values = new HashMap<String, Serializable>();
		try {
			if (! EMPTY_NOTES.equals(noteStr)) {
				String ws = noteStr.replace(NOTE_END, "").replace(NOTE_BEGIN, "").stripLeading();
				int ndx = 0;
				int len = 0;
				int start = 0;
				while(ndx > -1 && ndx < ws.length()) {
					String type = ws.substring(ndx, ndx + 1); // type
					// The length is taken between the type character and the first colon; no
					// validation here, so malformed input throws and is rethrown.
					len = Integer.valueOf(ws.substring(ndx + 1, ws.indexOf(':', ndx + 1)));
					ndx = ws.indexOf(':', ndx + 1);
					String name = ws.substring(ndx + 1, ws.indexOf('=', ndx + 1));
					start = ws.indexOf('=', ndx + 1) + 1;
					// The value is cut by length, not by searching for a space, so values may
					// themselves contain spaces, colons or '='.
					String val = ws.substring(start, start+len);
					values.put(name, (Serializable) Converter.convert(val, type));
					ndx = start+len+1;
				}
			}
		} catch (Exception e) {
			PersistenceException.rethrow(e);
		}
		return values;
	}

	

	
	
	/**
	 * Separates the values of the given object into two parts; 
	 * a collection of searchable values and a collection of 'concise' values.
	 * The searchable values are written first; the concise values are appended
	 * only while the searchable part is shorter than MAX_SEARCHABLE, otherwise
	 * an error is raised.
	 */
	private static String persistentObjectToStorageString(Serializable po) {
		
		if(Mapper.isPersistent(po.getClass())) {
			
			Map<String, Serializable> searchable = new HashMap<String,Serializable>();
			Map<String, Serializable> concise = new HashMap<String,Serializable>();
			
			// separate fields and filter according to 'concise' or 'searchable' attribute
			Map<String, FieldMapping> fieldMap = Mapper.getFieldMetadata(po.getClass());
			for(Map.Entry<String, FieldMapping> me : fieldMap.entrySet()) {
				FieldMapping fm = me.getValue();
				Object fldVal = ReflectionUtil.getFieldValue(po, fm.field(), true);
				// Searchable wins over concise; fields marked neither are not stored.
				if(me.getValue().isSearchable() ) { 
					searchable.put(me.getKey(), (Serializable) fldVal);
				} else {
					if(me.getValue().isConcise()) {
						concise.put(me.getKey(), (Serializable) fldVal);
					}
				}
			}

			StringBuilder sb = new StringBuilder(toStorageString(searchable));
			// Only the searchable part is measured; concise values are appended without a limit of
			// their own.
			if(sb.length() < MAX_SEARCHABLE ) {
				sb.append(toStorageString(concise));
				return sb.toString();
			} else {
				PersistenceException.logAndThrow(Errors.tooLargeToStore(po));
			}
		} else {
			PersistenceException.logAndThrow(Errors.nonPersistentType(po.getClass()));
		}
			
		return null;
			
	}
	

	
	

	
	private static String propertyString(String propName, Object propVal) {
		if (propName != null && propName.trim().length() > 0) {
			StringBuilder sb = new StringBuilder();
			String pvStr = "null";
			String type = Converter.NUL;
			if (propVal != null) {
				type = Converter.getClassAlias(propVal.getClass());
				if(type != null) {
					pvStr = Converter.convert(propVal);
					// The length prefix is the converted string's length, which the parsers use to
					// cut the value back out.
					sb.append(type).append(pvStr.length()).append(':').append(propName);
					sb.append('=').append(pvStr).append(' ');
					return sb.toString();
				}
			}
		}
		// Nulls and unaliased types are dropped, so they are read back as absent rather than null.
		return ""; // for empty names, null values or types without an alias
	}
	
	
}
