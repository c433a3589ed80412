/*
 * process chooses the output format from configuration, builds a cache path, and tries the cached
 * bytes first. On a miss it renders through PrintDocHelper and stores the result. Template lookup
 * prefers an entity- and print-specific .jasper file in the configured folder, falling back to
 * Common.jasper with extra header parameters. jasperIsUpdated calls getJasperFile before the cache
 * flag is read, which is the call order the flag depends on. Reports from Common.jasper or from a
 * modified document are neither read from nor saved to the cache.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.PrintDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.util.SystemFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.governors.TimeoutGovernorException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Prints a document to PDF, XLS or XLSX through a jasper template, caching the bytes by module,
 * id, revision, format and print id. The flag printDocWithCommonJasper is instance state set as a
 * side effect of getJasperFile, so one instance must serve one request at a time.
 */
@SuppressWarnings("unchecked")
public class PrintDocAction<T extends PrintDoc> extends BaseAction<T>{
    /**
     * Joined with the module code to form the document-title label key, for example "lbl.PO".
     */
    public static final String PREFIX_LBL_DOT = "lbl.";
    public static final String COMMON_JASPER = "Common.jasper";
    /**
     * Parameter key under which the template folder's absolute path, with a trailing separator, is
     * passed to the report.
     */
    public static final String JASPER_DIR = "JASPER_DIR";
    private static final String SYSTEM_FILE_ID_PREFIX_PRT = "PRT_";
    private static final String DEFAULT_PATH = "/";
    private static final String KEY_REPORT_JASPER_PATH = "report.jasper.path";
    /**
     * The positional parts are module code, doc id, revision and file type;
     * constructCachedFilePath shows an example.
     */
    private static final String CACHE_FILE_NAME_FORMAT = "%1$s_%2$s_%3$s_%4$s";
    
    /**
     * Only getJasperFile assigns this field, and only ever to true.
     */
    private Boolean printDocWithCommonJasper = false;
    
    @Override
    protected void process(T actionContext) throws ActionException {
        DynamicEntity doc = actionContext.getDoc();
        String fileType = getReportSuffix(actionContext);
        // A missing printId becomes "" here, so the blank check below keeps the plain file type as
        // the cache suffix.
        String printId = ObjectUtils.toString(actionContext.getParams().get("printId"));
        String cachedFilePath = constructCachedFilePath(doc,
                StringUtils.isBlank(printId) ? fileType : fileType + "_" + printId);
        // A blank configured protocol falls back to "DB".
        String protocol = StringUtils.defaultIfBlank(SystemConfigManager.getInstance().getConfigValue("report.cache.protocol", DEFAULT_PATH),
                "DB");
        FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);
        
        byte[] reportByte = null;
        // The path is null only when the doc is null, and then the cache lookup is skipped.
        if(StringUtils.isNotBlank(cachedFilePath)) {
            reportByte = getCacheReportByte(actionContext, fileManager, cachedFilePath);
        }
        
        // Null here means no cache entry, a stale template, or a skipped read because the doc is
        // modified or Common.jasper is in use.
        if(reportByte == null) {
            reportByte = getReportByteArray(actionContext);
            // The flag was set by the getJasperFile calls made during the cache check and during
            // rendering, so this test comes after both.
            if(!printDocWithCommonJasper && !doc.isModifiedEntity()) {
                ByteArrayInputStream bis = new ByteArrayInputStream(reportByte);
                try {
                    // A failed save aborts with 015035 instead of returning the bytes that were
                    // already rendered.
                    fileManager.saveFile(cachedFilePath, bis);
                } catch (DataException e) {
                    throw new ActionException("015035", "Failed to save file through cache file path.", e);
                }
            }
        }
        actionContext.setResult("result", reportByte);
        // The suffix travels with the bytes so the caller can name the file as xls, xlsx or pdf.
        actionContext.setResult("reportSuffix", fileType);
    }
    
    /**
     * Opens the template, renders it in the configured format, and maps each failure to its own
     * code: timeouts to 013011, Jasper errors to 013003, and I/O or data errors to 013004.
     */
    private byte[] getReportByteArray(PrintDoc actionContext) throws ActionException {
        InputStream jasperInputStream = null;
        try{
            DynamicEntity doc = actionContext.getDoc();
            Map<String,Object> params = actionContext.getParams();
            jasperInputStream = getJasperInputStream(doc, params);
            String reportFormat = getReportFormat(actionContext);
            // The format is compared case-insensitively; any value other than EXCEL or EXCEL2007,
            // including an unknown one, renders as PDF.
            if(StringUtils.equalsIgnoreCase(reportFormat, "EXCEL")){
                return PrintDocHelper.printXls(doc, jasperInputStream, actionContext, this);
            } else if (StringUtils.equalsIgnoreCase(reportFormat, "EXCEL2007")) {
                return PrintDocHelper.printXlsx(doc, jasperInputStream, actionContext, this);
            } else {
                return PrintDocHelper.printPdf(doc, jasperInputStream, actionContext, this);
            }
        }catch (TimeoutGovernorException e) {
            throw new ActionException("013011", "Timeout when printing document.", e);
        }catch(JRException e){
            throw new ActionException("013003", e);
        }catch(IOException e){
            throw new ActionException("013004", e);
        } catch (DataException e) {
            throw new ActionException("013004", e);
        }finally{
            // The template stream is closed on every path, including when rendering throws.
            IOUtils.closeQuietly(jasperInputStream);
        }
    }
    
    /**
     * The returned stream belongs to the caller, which must close it.
     */
    private InputStream getJasperInputStream(DynamicEntity doc, Map<String,Object> params) throws IOException, DataException{
        File jasperFile = getJasperFile(doc, params);
        return FileUtils.openInputStream(jasperFile);
    }
    
    /**
     * For entity "PurchaseOrder" and printId "summary", it first looks for
     * "PurchaseOrder_summary.jasper" under system file id "PRT_PURCHASE_ORDER_SUMMARY". Only if
     * that yields no existing file does it use Common.jasper. It also writes into the params map
     * it receives.
     */
    private File getJasperFile(DynamicEntity doc, Map<String,Object> params) throws DataException{
    	String entityName = doc.getEntityName();
        String printId = ObjectUtils.toString(params.get("printId"));
        String sysFileId = getSystemFileId(entityName,printId);
        String jasperFilename = getJasperFilename(entityName,printId);
        File fileFolder = getJasperFolder();
        File jasperFile = null;
        // Only a name whose canonical path stays inside the folder is looked up; any other name
        // goes straight to the Common.jasper fallback.
        if (isInsideFolder(fileFolder, jasperFilename + ".jasper")) {
            jasperFile = SystemFileUtil.getFile(sysFileId,fileFolder,jasperFilename+".jasper");
        }
        if(jasperFile == null || !jasperFile.exists()){
        	jasperFile = SystemFileUtil.getFile(sysFileId,fileFolder,COMMON_JASPER);
        	printDocWithCommonJasper = true;
        	if(jasperFile == null || !jasperFile.exists()) {
        	    throw new DataException("070073", "Failed to get the common jasper File.");
            } else {
            	// The common-template header values go into the caller's params map, so they reach
            	// the report alongside the other parameters.
            	params.putAll(getParamsForCommonJasper(doc));
        	}
        }
        // For folder "/reports", JASPER_DIR becomes "/reports/" followed by the platform separator
        // handling, so templates can build subreport paths from it.
        params.put(JASPER_DIR, fileFolder.getAbsolutePath() + File.separator);
        return jasperFile;
    }
    
    /**
     * Canonical paths resolve "." and ".." segments. For folder "/reports", the name "PO.jasper"
     * gives "/reports/PO.jasper", which passes; a name resolving above the folder fails. An I/O
     * error also counts as outside.
     */
    private boolean isInsideFolder(File folder, String fileName) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = new File(folder, fileName).getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Builds the header values that Common.jasper expects: creator and updater names, a
     * module-based title, the reference number, a status label and an editing status label.
     */
    private Map<String,String> getParamsForCommonJasper(DynamicEntity doc) throws DataException{
    	Map<String,String> params = new HashMap<String,String>();
    	String createdUser = doc.getString("createUserName");
    	String updatedUser = doc.getString("updateUserName");
    	
    	String module = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
    	String docTitleLabelId = PREFIX_LBL_DOT + module;
    	String documentTitle = LabelManager.getInstance().getLabel(docTitleLabelId, this.getCurrentLocale());
    	
    	EntityDefinition entityDef = EntityDefManager.getEntityDefinition(doc.getEntityName(), doc.getEntityVersion());
    	List<FieldDefinition> fieldDefList = entityDef.getFieldDefinitions();
    	String refNo = "";
    	if(CollectionUtils.isNotEmpty(fieldDefList)){
    		// Every field whose formula is "refNo" overwrites refNo, so the last such field wins;
    		// with none, refNo stays "".
    		for(FieldDefinition fieldDefinition : fieldDefList ){
    			String formula = fieldDefinition.getFormula();
    			if(StringUtils.equals("refNo", formula) ){
    				refNo = fieldDefinition.getFieldId();
    				refNo = doc.getString(refNo);
    			}
    		}
    	}
    	
    	String editingStatus = doc.getString("editingStatus");
    	String editingStatusLabel = LabelManager.getInstance().getLabel("lbl.editingStatus."+editingStatus, this.getCurrentLocale());
    	// When no label exists, the raw status is used, so "Draft" becomes "(Draft)". An empty
    	// result gets no parentheses.
    	if(StringUtils.isEmpty(editingStatusLabel)){
    		editingStatusLabel = editingStatus;
    	}
	    if (StringUtils.isNotEmpty(editingStatusLabel)) {
		    editingStatusLabel = "(" + editingStatusLabel + ")";
	    }

		String status = doc.getString( "status");
		// The status label key includes the module, for example "lbl.status.PO.APPROVED". An empty
		// status is passed through as it is.
		if (StringUtils.isNotEmpty(status)) {
		    String statusLabel = LabelManager.getInstance().getLabel("lbl.status." + module + "." + status, this.getCurrentLocale());
		    params.put("status", statusLabel);
		} else {
		    params.put("status", status);
		}

		params.put("createdUserFullName", createdUser);
		params.put("modifiedUserFullName", updatedUser);
    	params.put("documentTitle", documentTitle);
    	params.put("refNo", refNo);
		params.put("editingStatus", editingStatusLabel);
    	return params;
    }
    
    /**
     * Uses the signed-in user's locale, or "en_US" when there is no user or the locale is blank.
     */
    private String getCurrentLocale(){
        String locale = Locale.US.toString();
        if(AuthenticationUtil.getUser() != null && StringUtils.isNotBlank(AuthenticationUtil.getUser().getCurrentLocale())){
            locale = AuthenticationUtil.getUser().getCurrentLocale();
        }
        return locale;
    }
    
    /**
     * "PurchaseOrder" with printId "summary" gives "PurchaseOrder_summary"; a blank printId gives
     * just "PurchaseOrder".
     */
    private String getJasperFilename(String entityName,String printId){
        return StringUtils.isBlank(printId) ? entityName : entityName + "_" + printId; 
    }
    
    /**
     * Splits on case changes and upper-cases the parts: "PurchaseOrder" becomes
     * "PRT_PURCHASE_ORDER", and with printId "summary" it becomes "PRT_PURCHASE_ORDER_SUMMARY".
     */
    private String getSystemFileId(String entityName,String printId){
    	return SYSTEM_FILE_ID_PREFIX_PRT 
    	        + StringUtils.upperCase(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(entityName), "_")) 
    	        + (StringUtils.isBlank(printId) ? "" : "_" + StringUtils.upperCase(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(printId), "_")));
    }
    
    /**
     * Reads report.jasper.path for the user's working domain and falls back to "/" when the
     * setting is blank.
     */
    private File getJasperFolder(){
        String jasperFolderPath = StringUtils.defaultIfBlank(
                SystemConfigManager.getInstance().getConfigValue(
                        KEY_REPORT_JASPER_PATH,
                        AuthenticationUtil.getUserWorkingDomainId()),
                DEFAULT_PATH);

        File jasperFolder = new File(jasperFolderPath);
        if (!jasperFolder.exists()) {
            logger.info("Jasper folder not exist, try to create: "
                    + jasperFolderPath);
            // mkdir creates only the final directory level, not missing parents, and its result is
            // not checked.
            jasperFolder.mkdir();
        }

        return jasperFolder;
    }

    /**
     * Checks the settings from most to least specific within the doc's domain:
     * "report.format.<module>.<printId>", then "report.format.<module>", then
     * "report.format.default", and finally "PDF". With no printId, the first key ends in a dot.
     */
    private String getReportFormat(PrintDoc actionContext) {
    	Map<String, Object> params = actionContext.getParams();
        String printId = ObjectUtils.toString(params.get("printId"));
        String moduleId = ObjectUtils.toString(actionContext.getObjectId());
        String domainId = actionContext.getDoc().getString("domainId");
        String reportProperty = StringUtils.EMPTY;
        String reportFormat = StringUtils.EMPTY;
        reportProperty = "report.format." + moduleId + "." + printId;
        reportFormat = SystemConfigManager.getInstance().getConfigValue(reportProperty, domainId);
        if(StringUtils.isNotBlank(reportFormat)){
            return reportFormat;
        }
        reportProperty = "report.format." + moduleId;
        reportFormat = SystemConfigManager.getInstance().getConfigValue(reportProperty, domainId);
        if(StringUtils.isNotBlank(reportFormat)){
            return reportFormat;
        }
        reportProperty = "report.format.default";
        reportFormat = SystemConfigManager.getInstance().getConfigValue(reportProperty, domainId);
        if(StringUtils.isNotBlank(reportFormat)){
            return reportFormat;
        }
        return "PDF";
    }
    
    /**
     * Maps EXCEL to "xls" and EXCEL2007 to "xlsx" case-insensitively; every other format maps to
     * "pdf".
     */
    private String getReportSuffix(PrintDoc actionContext) {
        String reportFormat = getReportFormat(actionContext);
        if(StringUtils.equalsIgnoreCase(reportFormat, "EXCEL")){
            return "xls";
        }else if (StringUtils.equalsIgnoreCase(reportFormat, "EXCEL2007")) {
            return "xlsx";
        }
        return "pdf";
    }
    
    /**
     * Returns null for a null doc. A failed module lookup is raised as 000002. The path sits under
     * the PRINT_DOC_CACHE folder.
     */
    private String constructCachedFilePath(DynamicEntity printDoc, String fileType) throws ActionException {
        String cachedFilePath = null;
        if(printDoc != null) {
            String docId = printDoc.getId();
            String entityName = printDoc.getEntityName();
            String moduleId = null;
            try {
                moduleId = EntityDefManager.getModuleCodeByEntityName(entityName);
            } catch (DataException e) {
                throw new ActionException("000002", "Failed to load the document", e);
            }
            String docRevision = printDoc.getString("revision");
            // For example, module "PO", doc "123", revision "2" and type "pdf" give
            // "PO_123_2_pdf"; print id "summary" makes it "PO_123_2_pdf_summary". A new revision
            // therefore misses the old cache.
            String cachedFileName = String.format(CACHE_FILE_NAME_FORMAT, moduleId, docId, docRevision, fileType);
            cachedFilePath = "PRINT_DOC_CACHE" + File.separator + cachedFileName;
        }
        return cachedFilePath;
    }
    
    /**
     * Returns null whenever the report must be rendered: when the template is newer than the
     * cache, when no cached file resolves, or when the cache is skipped. Its staleness check calls
     * getJasperFile, which sets printDocWithCommonJasper before the condition below reads it.
     */
    private byte[] getCacheReportByte(PrintDoc actionContext, FileManager fileManager, String cachedFilePath) throws ActionException {
        Boolean jasperIsUpdate = jasperIsUpdated(actionContext, fileManager, cachedFilePath);
        
        // a cached report older than the jasper file is stale, so it is removed and the report is rebuilt
        if(jasperIsUpdate) {
            try {
                // A failed delete is only logged; the null return still forces a fresh render, and
                // that render overwrites the entry.
                fileManager.deleteFilesByPrefixAndExpireDate(cachedFilePath, DateTime.now().plusDays(1));
            } catch (DataException e) {
                logger.error("ERROR", "Exception occurred while delete files By cached file path", e);
            }
            return null;
        }
        
        byte[] reportByte = null;
        
        if(!actionContext.getDoc().isModifiedEntity() && !printDocWithCommonJasper) {
            InputStream is = null;
            try {
                is = fileManager.resolveFile(cachedFilePath);
                // resolveFile may return null, which is treated as a cache miss.
                if(is != null) {
                    reportByte = IOUtils.toByteArray(is);
                }
            } catch (IOException e) {
                logger.debug("Failed to change the inputStream to byte array");
                throw new ActionException("013004", e);
            } catch (DataException e) {
                logger.debug("Failed to find the print cached file by the file path : " + cachedFilePath);
                throw new ActionException("015034", "Failed to find the print cached file by the file path", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return reportByte;
    }
    
    /**
     * The cache counts as stale only when the cached file was created strictly before the
     * template's last modification. A missing cache file counts as not stale, so the caller goes
     * on to try reading it.
     */
    private Boolean jasperIsUpdated(PrintDoc actionContext, FileManager fileManager, String cachedFilePath) throws ActionException {
        DateTime jasperFileLastModified = null;
        DateTime cachedFileCreateTime = null;
        try {
            File jasperFile = getJasperFile(actionContext.getDoc(), actionContext.getParams());
            // File.lastModified gives epoch milliseconds, which are read in the JVM's default time
            // zone here so they can be compared with the cache time.
            jasperFileLastModified = DateTime.forInstant(jasperFile.lastModified(), TimeZone.getDefault());
            cachedFileCreateTime = fileManager.resolveFileCreateTime(cachedFilePath);
            if(cachedFileCreateTime == null) {
                return false;
            }
        } catch (DataException e) {
            throw new ActionException("015033", "Failed to get create time of the cache file.", e);
        }
        return cachedFileCreateTime.lt(jasperFileLastModified);
    }
}
