package com.core.cbx.action.constants;

/**
 * Holds only constants; the private constructor blocks instances.
 */
public final class PrintConstants {
    
    /** Jasper Module Constants */
    public static final String JASPER_PATH = "jasper";
    /**
     * Appended to a report name to form the compiled template file name.
     */
    public static final String JASPER_SUFFIX = ".jasper";
    
    /** thumbnail prefix (folder name) */
    public static final String THUMNIAL_PREFIX = "thumbnail/";
    /** image extension */
    public static final String IMAGE_EXT_JPG = "jpg";
    /**
     * Image extensions are lower case with no leading dot.
     */
    public static final String IMAGE_EXT_PNG = "png";
    public static final String IMAGE_EXT_GIF = "gif";
    public static final String IMAGE_EXT_JPEG = "jpeg";
    
    /** report extension */
    public static final String REPORT_EXTENSION_PDF = "pdf";
    
    /** report default file name (without extension and version) */
    public static final String DEFAULT_REPORT_NAME = "defaultName";
    
    /** user map key - parameter map */
    public static final String USERS_MAP_KEY = "usersMap";
    
    /** root domain id */
    public static final String ROOT_DOMAIN = "/";
    
    /** current user key - parameter map */
    public static final String CURRENT_USER_KEY = "currentUser";
    
    /** report suffix key - parameter map */
    public static final String REPORT_SUFFIX = "reportSuffix";
    
    /** Report exension XLS */
    public static final String REPORT_EXTENSION_XLS = "xls";
    
    /**
     * XLSX is kept apart from XLS so that the EXCEL and EXCEL2007 formats can map to different
     * extensions.
     */
    public static final String REPORT_EXTENSION_XLSX = "xlsx";
    
    /** printId key */
    public static final String PRINT_ID = "printId";
    
    /** print output format: PDF */
    public static final String REPORT_FORMAT_PDF = "PDF";
    
    /** print output format: EXCEL */
    public static final String REPORT_FORMAT_EXCEL = "EXCEL";
    
    /**
     * The format names are upper case, while the extension constants above are lower case.
     */
    public static final String REPORT_FORMAT_EXCEL2007 = "EXCEL2007";
    
    /** report print out format property prefix */
    public static final String REPORT_PROPERTY_PREFIX = "report.format";
    
    /** report print out default format property key */
    public static final String REPORT_PROPERTY_DEFAULT = "report.format.default";
    
    /**
     * The date format of the date directory part of the document cache.
     */
    public static final String CACHE_FILE_FORMAT_DATE = "YYYY-MM-DD";
    
    /** The key of the cache protocol of report */
    public static final String SYS_CONF_REPORT_CACHE_PROTOCOL = "report.cache.protocol";
    
    /** Cache Directory of the generated report document */
    public static final String PRINT_DOC_CACHE_DIRECTORY = "PRINT_DOC_CACHE";
    
    /**
     * Creates a new {@link PrintConstants} object.
     */
    private PrintConstants() {
    }
    
}
