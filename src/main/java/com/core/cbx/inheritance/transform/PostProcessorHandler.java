/*
 * Runs the processor's in-place update on every entity in the container's result list, after
 * handing it the container; a null list means nothing is done.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.inheritance.entity.DataMappingContainer;

public class PostProcessorHandler extends ProcessorHandler
{

	public PostProcessorHandler(DMRProcessor processor)
	{
		super(processor);
	}

	@Override
	public void process(DataMappingContainer dmContainer) throws Exception
	{
		if (dmContainer.getResultObjectList() == null)
			return;

		processor.setContainer(dmContainer);
		for (DynamicEntity resultEntity : dmContainer.getResultObjectList())
		{
			processor.processUpdate(resultEntity);
		}
	}

}
