package com.core.cbx.database;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.exception.FatalDataException;
import com.core.cbx.mybatis.type.DateTimeHandler;
import com.core.cbx.mybatis.type.GenericTypeHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.security.CodeSource;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.type.BlobTypeHandler;
import org.apache.ibatis.type.ClobTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 
 * This class is used to get a session instance
 * 
 */

public final class SessionFactory {

	private static final CNTLogger LOGGER = LogFactory
			.getLogger(SessionFactory.class);

	private static final String ENDS_WITH_DOT_JAR = ".jar";
	private static final String PREFIX_OF_LOCATION = "classpath*:"; //$NON-NLS-1$
	private static final String POSTFIX_OF_LOCATION = "/*.xml"; //$NON-NLS-1$

	private static final String FOLDER_NAME_OF_MAPPER = "mapper"; //$NON-NLS-1$
	private static final String FOLDER_NAME_OF_SYSMAPPER = "sysmapper"; //$NON-NLS-1$

	/**
	 * This is a reference to the singleton
	 */
	private static SessionFactory instance;
	/**
	 * This instance represents the mapper factory
	 */
	private SqlSessionFactory mapperFactory;

	/**
	 * Flag indicating if the mapperFactory has been inited
	 */
	private boolean hasInited = false;

	/**
	 * SessionFactory constructor.
	 */
	private SessionFactory() {

	}

	/**
	 * Initializes the mapper factory from myBatis.xml and registers the
	 * mapper XML files found on the classpath.
	 * 
	 * @param path
	 * @param environment
	 * @throws DataException
	 */
	@SuppressWarnings("static-access")
	public void init(String path, String environment) throws DataException {
		// A second call returns here without reloading, so the path and environment passed later
		// are ignored once the factory is built.
		if (hasInited == true) {
			LOGGER.debug("Session factory was already initiated."); //$NON-NLS-1$
			return;
		}

		String basePath = StringUtils.defaultString(path);
		LOGGER.debug("Init SessionFactory with basepath: " + basePath); //$NON-NLS-1$

		String resource = "myBatis.xml"; //$NON-NLS-1$
		try {
			String filePath = basePath + resource;
			LOGGER.debug("Try to get resource: " + filePath); //$NON-NLS-1$
			// The working directory is checked first using only the bare file name; basePath is
			// logged but not used for the lookup, so a myBatis.xml beside the process wins over
			// the classpath copy.
			File file = new File(resource);
			if (file.exists()) {
				filePath = file.toURI().toURL().toString();
			} else {
				filePath = SessionFactory.class.getClassLoader()
						.getResource(resource).toString();
				LOGGER.debug("Try to get resource from classpath: " + filePath); //$NON-NLS-1$
			}

			// loads the MyBatis configuration file from the working directory or the classpath
			Reader reader = Resources.getUrlAsReader(filePath);

			// With an empty environment MyBatis uses the default environment declared in
			// myBatis.xml.
			if (StringUtils.isNotEmpty(environment)) {
				mapperFactory = new SqlSessionFactoryBuilder().build(reader,
						environment);
			} else {
				mapperFactory = new SqlSessionFactoryBuilder().build(reader);
			}

			if (mapperFactory == null) {
				throw new DataException(null, "Failed to init config." + filePath); //$NON-NLS-1$
			}

			TypeHandlerRegistry reg = mapperFactory.getConfiguration()
					.getTypeHandlerRegistry();
			GenericTypeHandler genericHandler = new GenericTypeHandler(reg);

			reg.register((Class) Blob.class, new BlobTypeHandler());
			reg.register((Class) Clob.class, new ClobTypeHandler());
			reg.register(DateTime.class, new DateTimeHandler());

			// Object is registered both without and with JdbcType.OTHER, and OTHER on its own, so
			// values typed only as Object or as OTHER all reach the generic handler.
			reg.register(Object.class, genericHandler);
			reg.register(Object.class, JdbcType.OTHER, genericHandler);
			reg.register(JdbcType.OTHER, genericHandler);

			String[] locations = constructMapperLocation();
			LOGGER.info("Mapper locations: " + Arrays.toString(locations)); //$NON-NLS-1$

			List<Resource> mapperLocations = new ArrayList<Resource>();
			for (String location : locations) {
				Resource[] res = null;
				try {
					res = new PathMatchingResourcePatternResolver()
							.getResources(location);
				} catch (Exception e) {
					// A location that cannot be resolved is logged and skipped, so one missing
					// mapper folder does not stop the others from loading.
					LOGGER.warn("", "Failed to resolve loaction: " + location); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (res != null) {
					for (Resource r : res) {
						mapperLocations.add(r);
					}
				}
			}

			// One fragment map is shared by all mapper files so an sql fragment defined in one
			// file can be included from another; this only works when the defining file is parsed
			// first.
			Map<String, XNode> sqlFragments = new HashMap<String, XNode>();
			for (Resource mapperLocation : mapperLocations) {
				if (mapperLocation == null) {
					continue;
				}

				String resPath;
				if (mapperLocation instanceof ClassPathResource) {
					resPath = ClassPathResource.class.cast(mapperLocation)
							.getPath();
				} else {
					resPath = mapperLocation.getURI().getPath();
					// A file inside a jar has an opaque URI with no path; its URL keeps the name
					// unique, so MyBatis does not skip it as a resource already loaded.
					if (resPath == null) {
						resPath = mapperLocation.getURL().toString();
					}
				}
				try {
					XMLMapperBuilder xmlMapperBuilder = new XMLMapperBuilder(
							mapperLocation.getInputStream(),
							mapperFactory.getConfiguration(), resPath,
							sqlFragments);
					xmlMapperBuilder.parse();
				} catch (Throwable e) {
					throw new DataException(null,
							"Failed to parse mapping resource: '" + mapperLocation + "'", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (LOGGER.isDebugEnable()) {
					LOGGER.debug("Parsed mapper file: '" + mapperLocation + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// Set only after every mapper file has parsed, so a partly built factory is never
			// marked as initialized.
			hasInited = true;

			LOGGER.debug("Mapper Factory was successfully inited." + mapperFactory); //$NON-NLS-1$
		} catch (Throwable e) {
			throw new FatalDataException("000004", //$NON-NLS-1$
					"Failed to init the iBatis config", e); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a session on the given connection, initializing the factory first
	 * if needed.
	 * 
	 * @param conn
	 * @return
	 * @throws DataException
	 */
	public SqlSession openSession(Connection conn) throws DataException {
		// Lazy init with default path and environment; if init fails a FatalDataException is
		// thrown instead of returning a session.
		if (mapperFactory == null || !hasInited) {
			LOGGER.info("Factory is not inited. trying to init again...."); //$NON-NLS-1$
			init(null, null);
		}
		return mapperFactory.openSession(conn);
	}

	/**
	 * This method creates an instance of this class
	 * 
	 * @return SessionFactory instance
	 */
	public static SessionFactory getInstance() {
		// Not synchronized; two threads calling at once can each create an instance, and only the
		// last one assigned is kept.
		if (instance == null) {
			instance = new SessionFactory();
		}
		return instance;
	}

	/**
	 * Sets the mapper factory of the single instance if none is set yet.
	 * 
	 * @param mapperFactory
	 *            SqlSessionFactory
	 */
	public void setMapperFactory(SqlSessionFactory mapperFactory) {
		// Writes to the singleton rather than this object, and only the first factory set is kept;
		// later calls do nothing.
		if (getInstance().mapperFactory == null) {
			getInstance().mapperFactory = mapperFactory;
			getInstance().hasInited = true;
		}
	}

	/**
	 * has query id?
	 * 
	 * @param queryId
	 * @return
	 */
	public boolean hasQueryId(String queryId) {
		// Unknown ids are reported as false, since MyBatis throws for a missing statement rather
		// than returning null.
		try {
			MappedStatement stmt = mapperFactory.getConfiguration()
					.getMappedStatement(queryId);
			return stmt != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * find match mapper folders
	 * 
	 * @return
	 * @throws IOException
	 */
	private String[] findMatchMapperFolders() throws IOException {
		// Searches the directory holding the jar that contains the Spring Resource class, assuming
		// application jars sit beside it.
		CodeSource src = Resource.class.getProtectionDomain().getCodeSource();
		Set<String> set = new HashSet<String>();
		if (src != null) {
			URL url = src.getLocation();
			String path = StringUtils.substringBeforeLast(url.getPath(), "/"); //$NON-NLS-1$
			LOGGER.info("Path for find JARs with mapper XML: " + path); //$NON-NLS-1$
			File file = new File(path);
			if (file != null && file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles can return null on an I/O error, which would throw here.
				for (File f : files) {
					if (StringUtils.endsWithIgnoreCase(f.getAbsolutePath(),
							ENDS_WITH_DOT_JAR)) {
						JarFile jarF = new JarFile(f);
						Enumeration<JarEntry> entries = jarF.entries();
						while (entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();
							String entryName = entry.getName();
							String folderName = StringUtils.substringBefore(
									entryName, "/"); //$NON-NLS-1$
							// Matches any top-level jar folder whose name contains "mapper", e.g.
							// "sysmapper" or "ordermapper", not only an exact "mapper".
							if (StringUtils.contains(folderName,
									FOLDER_NAME_OF_MAPPER)
									&& entry.isDirectory()) {
								set.add(folderName);
							}
						}
					}
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * construct mapper location
	 * 
	 * @return
	 * @throws IOException
	 */
	private String[] constructMapperLocation() throws IOException {
		Set<String> set = new HashSet<String>();
		set.add(PREFIX_OF_LOCATION + FOLDER_NAME_OF_SYSMAPPER
				+ POSTFIX_OF_LOCATION);
		set.add(PREFIX_OF_LOCATION + FOLDER_NAME_OF_MAPPER + POSTFIX_OF_LOCATION);

		String[] folderNames = findMatchMapperFolders();
		for (String folderName : folderNames) {
			// The two standard folders are already added above, so they are skipped; the set also
			// removes duplicate folders found in several jars.
			if (!StringUtils.equals(folderName, FOLDER_NAME_OF_MAPPER)
					&& !StringUtils.equals(folderName,
							FOLDER_NAME_OF_SYSMAPPER)) {
				set.add(PREFIX_OF_LOCATION + folderName + POSTFIX_OF_LOCATION);
			}
		}
		return set.toArray(new String[set.size()]);
	}
}
