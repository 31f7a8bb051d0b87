package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.nls.collator.SASCollator;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper for the CINotificationEventVO concrete class. This class wraps a CINotificationEventVO concrete class
 * obiect (as well as any anonymous derivative of just the concrete class) with an object that enables the wrapped
 * class to be used in a java.util.Set as well as exposing simple methods to facilitate the use of related data
 * structured via Sets.
 * 
 * 
 */
public class CINotificationEventVOWrapper
{
    /** the instance which this wrapper wraps */
    private CINotificationEventVO wrappedEvent;

    /**
     * Constructor that accepts the CINotificationEventVO object to be wrapped.
     * 
     * @param wrapped
     *            the CINotificationEventVO object to wrap.
     */
    public CINotificationEventVOWrapper(CINotificationEventVO wrapped)
    {
        // Keeps the reference without copying it, so changes made through the wrapper affect the
        // caller's object.
        wrappedEvent = wrapped;

    }

    /**
     * Merges the specified CINotificationEventVO object into the wrapped one, select attributes from the specified
     * CINotificationEventVO are set into the wrapped CINotificationEventVO.
     * 
     * @param mergeSource
     *            the source of the merge operation
     */
    public void mergeIn(CINotificationEventVO mergeSource)
    {
        // Only userType and type are merged; labels, enabled state and recipient lists stay as
        // they were.
        this.getWrappedObject().userType = mergeSource.userType;
        this.getWrappedObject().type = mergeSource.type;

    }

    /**
     * Peruses the forest specified to find the first match for the wrapped candidate object. If no match is found the
     * returned object will be <code>null</code>. This method is useful in creating a tree structure of
     * CINotificationEventVO objects stored in a single Set (in which case the Set is specified as the parameter) as
     * well as finding a match in a specific Set.
     * 
     * @param forest
     *            the Set to search for a match.
     * @return the match found in the specified Set of the wrapped object.
     */
    public CINotificationEventVO getMatch(Collection<CINotificationEventVO> forest)
    {
        CINotificationEventVO returnValue = null;

        if (forest != null) {
            Iterator<CINotificationEventVO> iter = forest.iterator();
            while (iter.hasNext()) {
                CINotificationEventVO lookyhere = iter.next();
                // Equality uses noteType plus type, so the first event with the same key is
                // returned even if other fields differ.
                if (equals(new CINotificationEventVOWrapper(lookyhere))) {
                    returnValue = lookyhere;
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * Return whether or not the passed in object equals the wrapped object. A wrapper whose wrapped object has the
     * same noteType and type property values as this wrapper's wrapped object will be deemed equal.
     * 
     * @param other
     *            the object to compare
     * @return <code>true</code> when the other object is equal to this one; <code>false</code> otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     * 
     */

    @Override
    public boolean equals(Object other)
    {
        boolean rc = false;

        if (other != null && getClass().equals(other.getClass())) {
            CINotificationEventVOWrapper otherEvent = (CINotificationEventVOWrapper) other;

            // Throws NullPointerException if this wrapper's event has a null noteType or type. A
            // null on the other side just yields false.
            rc = ((this.getWrappedObject().noteType.equals(otherEvent.getWrappedObject().noteType)) && (this
                    .getWrappedObject().type.equals(otherEvent.getWrappedObject().type)));
        }
        return rc;
    }

    /**
     * Equal wrappers, those of the same noteType and type, have the same hash code.
     */
    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(getWrappedObject().noteType, getWrappedObject().type);
    }

    /**
     * Returns the wrapped object.
     * 
     * @return the wrapped object.
     */
    protected CINotificationEventVO getWrappedObject()
    {
        return this.wrappedEvent;
    }

    /**
     * Sort the list of notifications
     * 
     * @param sortme the list to sort
     */
    public static void sort(List<CINotificationEventVO> sortme)
    {
        // sort by label locale-specific
        Collections.sort(sortme, new NotificationEventCollator(LocaleHolder.get()));
    }

    /**
     * Collator for sorting CINotificationEventVO by label
     * 
     * 
     */
    protected static class NotificationEventCollator implements Comparator<CINotificationEventVO>
    {
        /** the string comparator to use */
        private final SASStringComparator comparator;

        /**
         * Create collator for CINotificationEventVO
         * 
         * @param locale
         *            the locale to collate for
         */
        public NotificationEventCollator(Locale locale)
        {
            this.comparator = SASCollatorFactory.createCollator(locale);
            // Strength 0 is the primary level, so case and accent differences are ignored and
            // "Event" equals "évent".
            if (this.comparator instanceof SASCollator) {
                SASCollator collator = (SASCollator) this.comparator;
                collator.setStrength(0);
            }
        }

        /**
         * Standard collation comparison; null labels sort last
         * 
         * @param nvo1
         *            the first object to compare
         * @param nvo2
         *            the second object to compare
         * @return zero if equal, less than zero if first argument less than second arg, greater than zero otherwise
         */
        @Override
        public int compare(CINotificationEventVO nvo1, CINotificationEventVO nvo2)
        {
            String label1 = nvo1.label;
            String label2 = nvo2.label;

            if (null != label1 && null != label2) {
                return this.comparator.compare(label1, label2);
            }
            if ((null == label1) && (null == label2)) {
                return 0;
            }
            // A null label compares greater, so entries without labels go to the end.
            return (null == label1 ? 1 : -1);
        }
    }
}
