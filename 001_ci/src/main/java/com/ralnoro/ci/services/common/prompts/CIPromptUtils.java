package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.ValueContainerImpl;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.form.FormUtil;
import com.ralnoro.svcs.form.PromptLoader;
import com.ralnoro.svcs.form.PromptStorage;
import com.ralnoro.svcs.form.dto.GroupDTO;
import com.ralnoro.util.UserInfo;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Prompting utilities.
 */
public class CIPromptUtils {
	
	/**
	 * Fetches a mutable list of prompt values from container 'from' within
	 * property 'property'. If no such property exists, one is created.
	 */
	public static List<PromptValuesInterface> getPromptValuesList(ValueContainerImpl from, @NonNull String property) {
		Object t = from.getProperty(property);
		// A non-null value of another type is not replaced, so existing data under the property is
		// never overwritten.
		if (null != t && !(t instanceof List)) {
			throw new RuntimeException(property + " is not an instanceof List!");
		}
		if (t == null) {
			// The new list is stored before returning, so later additions to the returned list
			// show up in the container.
			t = new ArrayList<PromptValuesInterface>();
			from.setProperty(property, t);
		}
		@SuppressWarnings("unchecked")
		List<PromptValuesInterface> list = (List<PromptValuesInterface>) t;
		return list;
	}

	/**
	 * Coerces a <code>PromptValuesInterface</code> to a Prompt Loader ID, which
	 * can passed through the web layer. The prompt loader ID can then be
	 * coerced back to a <code>PromptValuesInterface</code> using
	 * {@link #toPromptValues(String)}.
	 * 
	 * @param pvi
	 *            the prompts to load
	 * @return an ID that can be passed through the web layer and later
	 *         converted back to a PromptValuesInterface, or null if loading fails
	 */
	public static String toPromptLoaderID(PromptValuesInterface pvi) throws CIException {
		if (null == pvi) {
			return null;
		}

		// Any failure, including a missing locale or user context, becomes a null return rather
		// than an exception.
		try {
			final String locale = LocaleHolder.get().toString();
			final UserContextInterface uci = ServiceContext.get().getUserContext();
			final Map context = FormUtil.createContext(locale, uci);
			// The group's internalId is the key that toPromptValues later uses to find the stored
			// values.
			GroupDTO group = (GroupDTO) PromptLoader.loadObject(pvi, null, context, locale);
			return group.internalId;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * @param promptLoaderId the prompt loader ID
	 * @return the stored prompt values, or null if none are stored
	 */
	public static PromptValuesInterface toPromptValues(String promptLoaderId) throws CIException {
		PromptStorage storage = PromptLoader.getPromptStorage(promptLoaderId);
		if (null == storage) {
			return null;
		}

		return storage.promptValues;
	}

	/**
	 * Creates a prompt definition for a whole number within the given range.
	 *
	 * @param name
	 * @param label
	 * @param locale
	 * @param minimum
	 * @param maximum
	 * @return the prompt definition
	 */
	public static DoubleDefinition createSurrogateInteger(String name, String label, Locale locale, long minimum,
			long maximum) {
		// A DoubleDefinition is used, and whole numbers come only from the validator's precision
		// of 0.
		DoubleDefinition def = new DoubleDefinition(name);
		CustomNumericValidator cnv = new CustomNumericValidator();
		def.setPromptLabel(label, locale);
		def.setMinimum(minimum);
		def.setMaximum(maximum);
		cnv.setMinValue(minimum);
		cnv.setMaxValue(maximum);
		cnv.setPrecision(0);

		// The validator's limits reach the definition only through its user properties, so the
		// values must be set on cnv before this call.
		UserInfo ui = (UserInfo) def.getUserInfo();
		cnv.updateUserProperties(ui);
		def.setUserInfo(ui);

		return def;
	}

	/**
	 * @param value
	 * @return the value as an Integer, or null if it is not a number
	 */
	public static Integer coerceSurrogateInteger(Object value) {
		if (value instanceof Number) {
			// Fractions are truncated and large values wrap, e.g. 3.9 gives 3 and 3000000000L
			// gives -1294967296.
			return ((Number) value).intValue();
		} else {
			return null;
		}
	}
}
