/*
 * Treats the given entity itself as its only reference document, returning a one-element list, or
 * an empty list for null, with no storage lookup.
 */
package com.core.cbx.notification.resolver;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;

/**
 * RefDocResolverImpl.
 *
 */
public class RefDocResolverImpl implements RefDocResolver {

    /**
     * {@inheritDoc}
     */
    public List<DynamicEntity> resolveReferenceDocuments(final DynamicEntity entity)
        throws DataException {
        List<DynamicEntity> entityList = new ArrayList<DynamicEntity>();
        if (entity != null) {
            entityList.add(entity);
        }

        return entityList;
    }

}
