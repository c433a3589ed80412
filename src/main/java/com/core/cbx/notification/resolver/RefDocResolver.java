package com.core.cbx.notification.resolver;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.List;

/**
 * RefDocResolver.
 *
 */
public interface RefDocResolver {

    /**
     * Resolve reference document.
     * @param entity DynamicEntity
     * @return List
     * @throws DataException DataException
     */
    List<DynamicEntity> resolveReferenceDocuments(final DynamicEntity entity)
        throws DataException;
}
