/*
 * Loads the full entity of a document by module code, entity version and id. The main entity name
 * of the module is looked up only when execute runs. One constructor takes these values directly,
 * and the other takes them from an existing entity, finding the module from that entity's name. A
 * null load result raises ActionException 000002 with the name, version and id in its message. A
 * denied access becomes ActionDenyException, and any other DataException becomes 010001.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.exception.DataException;

/**
 * 
 * LoadDocWorkerAction
 * 
 * 
 *
 */
public class LoadDocWorkerAction implements WorkerAction {

	private final String moduleCode;
	private final int entityVersion;
	private final String docId;
	private DynamicEntity entity;

	public LoadDocWorkerAction(String moduleCode, int entityVersion, String docId) {
		this.moduleCode = moduleCode;
		this.entityVersion = entityVersion;
		this.docId = docId;
	}
	
	/**
	 * The module is looked up right away, so a failed lookup fails construction with 000002 rather
	 * than failing execute.
	 */
	public LoadDocWorkerAction(DynamicEntity doc) throws ActionException {
		if (doc == null) {
			throw new ActionException("000002","Failed to load the document");
		}
		try {
			this.moduleCode = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
			this.entityVersion = doc.getEntityVersion();
			this.docId = doc.getId();
		} catch (DataException e) {
			throw new ActionException("000002","Failed to load the document",e);
		}
	}

	public void execute() throws ActionException {
		try {
			// The loaded entity is the module's main entity, which can differ from the entity name
			// the doc constructor started from.
			String entityName = EntityDefManager.getMainEntityNameInModule(moduleCode);
			entity = DynamicEntityModel.getFullEntity(entityName,
					entityVersion, docId);
			
			// A document that was not found is reported with all three keys, for example
			// entityVersion=2, Id=abc.
			if (entity == null) {
				throw new ActionException("000002",
						"Failed to load the document: entityName = "
								+ entityName + ", entityVersion="
								+ entityVersion + ", Id=" + docId);
			}
		} catch (DataDenyException e) {
			throw new ActionDenyException("Data deny exception in LoadDocWorkerAction. ",e);
		}catch (DataException e) {
			throw new ActionException("010001","Failed to load the document",e);
		}
	}

	/**
	 * Getter method for property <tt>moduleCode</tt>.
	 * 
	 * @return property value of moduleCode
	 */
	public String getModuleCode() {
		return moduleCode;
	}

	/**
	 * Getter method for property <tt>entityVersion</tt>.
	 * 
	 * @return property value of entityVersion
	 */
	public int getEntityVersion() {
		return entityVersion;
	}

	/**
	 * Getter method for property <tt>docId</tt>.
	 * 
	 * @return property value of docId
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * Getter method for property <tt>entity</tt>.
	 * 
	 * @return property value of entity
	 */
	public DynamicEntity getEntity() {
		return entity;
	}
}
