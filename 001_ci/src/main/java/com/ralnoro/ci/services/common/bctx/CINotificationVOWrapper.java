package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.nls.collator.SASCollator;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Identity of a wrapper is the wrapped notification's type only, so two notifications with
 * different labels can still match.
 */
public class CINotificationVOWrapper {
	/**
	 * This is the object being wrapped by the wrapper.
	 */
	private CINotificationVO wrappedNotification;
	
	public CINotificationVOWrapper(CINotificationVO wrapped) {
		wrappedNotification = wrapped;
	}
	
	/**
	 * Merges the contents of the passed-in object into the object wrapped by the wrapper.
	 * @param mergeSource object to take values from into the object wrapped by the wrapper
	 */
	public void mergeIn(CINotificationVO mergeSource) {
		// Only the label is copied; every other field of the wrapped object keeps its current
		// value.
		getWrappedObject().label = mergeSource.label;
	}
	
	/**
	 * Retrives the object from the supplied forest that matches the object wrapped by the wrapper.
	 * @param forest
	 * @return Returns the object from the forest that the wrapper wraps.
	 */
	public CINotificationVO getMatch(Collection<CINotificationVO> forest) {
		CINotificationVO returnValue = null;

		if (null != forest) {
			for (CINotificationVO nvo : forest) {
				// A fresh wrapper is built per element so equals compares by type; the first match
				// in iteration order wins, and null is returned for a null forest or no match.
				if (this.equals(new CINotificationVOWrapper(nvo))) {
					returnValue = nvo;
					break;
				}
			}
		}

		return returnValue;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		//Uses type as the equality field.
		
		boolean returnValue = true;

		// Throws NullPointerException when other is null, and also when either wrapped object's
		// type is null.
		if (!(getClass().equals(other.getClass()))) {
			returnValue = false;
		} else {
			CINotificationVOWrapper otherEvent = (CINotificationVOWrapper) other;
			returnValue = getWrappedObject().type.equals(otherEvent.getWrappedObject().type);
		}
		
		return returnValue;
	}
	
	/**
	 * @return the event wrapped by this wrapper.
	 */
	protected CINotificationVO getWrappedObject() {
		return wrappedNotification;
	}
	
	/**
	 * Sorts an input list of NotificationVOs by label using a locale-aware collator.  Individual NotificationVOs may have children, if they do this method
	 * sorts them as well.
	 * 
	 * @param sortme notifications to sort
	 */
	public static void sort(List<CINotificationVO> sortme) {
		// The top level is sorted by this collator, then each notification's children are handed
		// to CINotificationEventVOWrapper for their own sort.
		Collections.sort(sortme, new NotificationCollator(LocaleHolder.get()));

		for (CINotificationVO nvo : sortme) {
			CINotificationEventVOWrapper.sort(nvo.children);
		}
	}

	/**
	 * Compares two NotificationVOs based on their label.
	 */
	protected static class NotificationCollator implements Comparator<CINotificationVO> {

		private final SASStringComparator comparator;

		public NotificationCollator(Locale locale) {
			comparator = SASCollatorFactory.createCollator(locale);

			if (comparator instanceof SASCollator) {
				SASCollator collator = (SASCollator) comparator;
				// Strength 0 is primary strength, so labels differing only in case or accents
				// compare as equal and keep their relative order in the stable sort.
				collator.setStrength(0);//compare at primary strength
			}
		}

		//compare on the NotificationVO label

		@Override
		public int compare(CINotificationVO nvo1, CINotificationVO nvo2) {
			String label1 = nvo1.label;
			String label2 = nvo2.label;

			// Null labels sort after all non-null labels, and two null labels compare as equal.
			if ((null != label1) && (null != label2))   // if both labels set
				return comparator.compare(label1, label2);
			else if ((null == label1) && (null == label2))  // neither label set
				return 0;
			else if (null == label1)
				return 1;   // first label null moves toward bottom of list
			else
				return -1;  // second label null move toward bottom of list
		}
	}
}
