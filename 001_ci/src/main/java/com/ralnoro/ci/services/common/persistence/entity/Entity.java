package com.ralnoro.ci.services.common.persistence.entity;

/**
 * Marks an object kept in a table.
 */
public interface Entity {
}
