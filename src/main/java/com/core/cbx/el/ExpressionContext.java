/*
 * Holds the objects an expression is evaluated against: an entity given at construction and an
 * optional user set later, plus built-in values. SYS_DATE and SYS_TIMESTAMP are read once when the
 * context is built, so they stay fixed for its lifetime, while each getSYS_UUID call makes a new
 * UUID.
 */
package com.core.cbx.el;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * This is context for the expression which includes all necessary objects that functor needs.
 */
public class ExpressionContext {

    /**
     * Stays null unless setUser is called, since the constructor only sets the entity.
     */
    private DynamicEntity user;
    private DynamicEntity entity;
    private final boolean $ANY = true;
    private final DateTime SYS_DATE = DateTime.today();
    private final DateTime SYS_TIMESTAMP = DateTime.now();

    public ExpressionContext(DynamicEntity entity) {
        this.entity = entity;
    }

    public DynamicEntity getUser() {
        return user;
    }

    public void setUser(DynamicEntity user) {
        this.user = user;
    }

    public DynamicEntity getEntity() {
        return entity;
    }

    public void setEntity(DynamicEntity entity) {
        this.entity = entity;
    }

    /**
     * Always returns true.
     */
    public boolean get$ANY() {
        return $ANY;
    }

    public DateTime getSYS_DATE() {
        return SYS_DATE;
    }

    public DateTime getSYS_TIMESTAMP() {
        return SYS_TIMESTAMP;
    }

    public String getSYS_UUID() {
        return UUIDGenerator.getUUID();
    }

}
