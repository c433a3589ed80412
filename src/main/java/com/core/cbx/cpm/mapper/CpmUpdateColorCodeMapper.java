package com.core.cbx.cpm.mapper;

/**
 * This is the batch mapper to update the color codes of the CPM task in batch.
 */
public interface CpmUpdateColorCodeMapper {

    /**
     * Updates the color codes of the late CPM tasks.
     */
    void updateLateCpmTask();

    /**
     * Updates the color codes of the due soon CPM tasks.
     */
    void updateDueSoonCpmTask();

    /**
     * Updates the color codes of the to-do CPM tasks.
     */
    void updateToDoCpmTask();
}
