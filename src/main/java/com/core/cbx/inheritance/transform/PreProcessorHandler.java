/*
 * Runs the processor's in-place update on each source entity before any transform, doing nothing
 * when the container has no source list.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.inheritance.entity.DataMappingContainer;

public class PreProcessorHandler extends ProcessorHandler
{

	public PreProcessorHandler(DMRProcessor processor)
	{
		super(processor);
	}

	@Override
	public void process(DataMappingContainer dmContainer) throws Exception
	{
		if (dmContainer.getSourceEntityList() == null)
			return;

		for (DynamicEntity srcEnt : dmContainer.getSourceEntityList())
		{
			processor.processUpdate(srcEnt);
		}
	}

}
