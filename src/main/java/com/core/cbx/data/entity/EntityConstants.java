package com.core.cbx.data.entity;

/**
 * Status values shared by all document entities. The module constant interfaces
 * (for example data.constants.Trigger) extend the nested interfaces below, so every
 * module reads the same strings.
 */
public final class EntityConstants {

    /**
     * Only a holder for the nested interfaces; it is never instantiated.
     */
    private EntityConstants() {
    }

    /**
     * Values of the "docStatus" field.
     */
    public interface DocStatus {
        /**
         * These exact lowercase strings are the field values, so changing one changes what is
         * stored and matched.
         */
        String ACTIVE = "active";
        String INACTIVE = "inactive";
        String CANCELED = "canceled";
    }

    /**
     * Values of the "editingStatus" field. A "draft" document is updated in place, a
     * "pending" one waits for approval and a "confirmed" one is amended to a new version.
     */
    public interface EditingStatus {
        String DRAFT = "draft";
        String PENDING = "pending";
        String CONFIRMED = "confirmed";
    }
}
