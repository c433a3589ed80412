package com.core.cbx.data.history.renderer;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.List;
import java.util.Map;

/**
 * Renders display values of a document history record.
 * 
 */
public interface Renderer {
  
  /**
   * set the renderer parameters
   * @param params
   */
  void setParams(List<List<String>> params);
  
  /**
   * renderer function, used to calculate the real data
   * @param docHistory the current history record
   * @param context the parameter used by the function
   * @throws DataException 
   */
  void renderer(DynamicEntity docHistory, Map<String, Object> context) throws DataException;
  
}
