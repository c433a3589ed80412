package com.core.cbx.mybatis;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;

import java.util.List;

import org.apache.ibatis.reflection.factory.DefaultObjectFactory;

/**
 * MyBatis object factory that creates a DynamicEntityImp wherever a result of the DynamicEntity
 * interface is asked for, e.g. the rows of DynamicEntityMapper's criterion selects.
 */
public class DynamicEntityObjectFactory extends DefaultObjectFactory {

    private static final long serialVersionUID = 1L;

    @Override
    public <T> T create(Class<T> type, List<Class<?>> constructorArgTypes, List<Object> constructorArgs) {
        // Only the exact interface is replaced. A request for DynamicEntityImp itself or any other
        // type goes to the default factory unchanged.
        if (type == DynamicEntity.class) {
            // The cast checks that the created object is a DynamicEntity.
            return type.cast(super.create(DynamicEntityImp.class, constructorArgTypes, constructorArgs));
        }
        return super.create(type, constructorArgTypes, constructorArgs);
    }
}
