/*
 * Keeps a named counter in the foundation repository as a Sequence object whose value is the last
 * number handed out. Each call finds that object, creating it when the search finds none, adds the
 * step to its value, saves it, and returns the new value. With a step of 5, successive calls give
 * 5, 10, 15.
 */
package com.ralnoro.ci.services.common.util;

import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

/**
 * A named counter kept in the metadata server (a Sequence object holding its last value).
 */
public class SequenceGenerator {
    private final OMIRepositoryInterface repository;
    private final String name;
    /**
     * Added on each call. The running total is stored as decimal text.
     */
    private final int step;

    public SequenceGenerator(com.ralnoro.services.information.ServerInterface server, String name, int step) {
        this.repository = ((MetadataServerInterface) server).getFoundationRepository();
        this.name = name;
        this.step = step;
    }

    /** @return the counter's next value: the first is the step */
    public synchronized long getNextSequenceNumber() throws Exception {
        Filter filter = new Filter();
        filter.setType("Sequence");
        filter.setName(name);
        List<?> found = repository.search(filter);
        // When no Sequence of this name exists, a new one is created, so the first value starts
        // from 0.
        MetadataInterface holder = found.isEmpty() ? repository.newMetadata(null, name, "Sequence") : (MetadataInterface) found.get(0);
        Extension sequence = (Extension) holder.getRepositoryEntity();
        // A stored value that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        long next = (sequence.getValue() == null ? 0 : Long.parseLong(sequence.getValue())) + step;
        sequence.setValue(Long.toString(next));
        // The new value is saved before it is returned, so the next call continues from it.
        holder.update();
        return next;
    }
}
