package com.core.cbx.costing.util;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Class loader.
 */
public final class CbxClassLoader extends ClassLoader {

    public CbxClassLoader(ClassLoader parent) {
        super(parent);
    }

    static class SingletonHolder {
        static CbxClassLoader instance;

        static {
            instance = new CbxClassLoader(getClassLoader());
        }

        private static ClassLoader getClassLoader() {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = CbxClassLoader.class.getClassLoader();
            }

            return classLoader;
        }
    }

    /**
     * Gets the singleton instance of {@code CbxClassLoader}.
     * 
     * @return the singleton instance of {@code CbxClassLoader}
     */
    public static CbxClassLoader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Load a Java class of a custom source retriever entity of given system
     * name.
     * 
     * @param name system name of custom source retriever
     * @return a Java class of a custom source retriever entity of given system
     *         name
     * @throws DataException if any error occurs
     */
    public Class<?> loadCostCustomSrcRetriever(String name) throws DataException {
        DynamicEntity costCustomSrcRetriever = null;

        costCustomSrcRetriever = DynamicEntityModel.findUniqueEntityBy("CostCustomSrcRetriever",
                "name", name, false);

        String classPath = costCustomSrcRetriever.getString("classPath");

        byte[] classFile = costCustomSrcRetriever.getByteArray("classFile");
        Class<?> clz = null;

        if (classFile != null && classPath != null) {
            // Load the class using defineClass method, unless this loader has defined it already.
            clz = findLoadedClass(classPath);
            if (clz == null) {
                clz = defineClass(classPath, classFile, 0, classFile.length);
            }
        } else if (classPath != null) {
            // Load the class using loadClass method.
            try {
                clz = super.loadClass(classPath);
            } catch (ClassNotFoundException e) {
                throw new DataException("030001", e);
            }
        } else {
            throw new DataException("030001");
        }

        return clz;
    }
}
