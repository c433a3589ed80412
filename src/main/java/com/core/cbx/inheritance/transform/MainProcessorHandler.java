/*
 * Runs the processor's transform once for each source entity in the container, all onto a single
 * destination entity, and gathers the distinct results in the container's result list.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.inheritance.entity.DataMappingContainer;

import java.util.ArrayList;

public class MainProcessorHandler extends ProcessorHandler
{

	public MainProcessorHandler(DMRProcessor processor)
	{
		super(processor);
	}

	@Override
	public void process(DataMappingContainer dmContainer) throws Exception
	{
		DynamicEntity dstEnt = dmContainer.getDestinationEntity();

		if (dstEnt == null)
			dstEnt = DynamicEntityModel.createDefaultEntity(dmContainer.getDstEntName());

		// The list is created before the source check, so later handlers find a list even when
		// there is nothing to transform.
		if (dmContainer.getResultObjectList() == null)
		{
			dmContainer.setResultObjectList(new ArrayList<DynamicEntity>());
		}

		if (dmContainer.getSourceEntityList() == null)
		{
			return;
		}

		processor.setContainer(dmContainer);
		for (DynamicEntity srcEnt : dmContainer.getSourceEntityList())
		{
			DynamicEntity result = processor.processTransform(srcEnt, dstEnt);

			// contains goes by equals, so a processor that returns the same destination every
			// time, as the JavaScript one does, leaves a single entry for many sources.
			if (!dmContainer.getResultObjectList().contains(result))
			{
				dmContainer.getResultObjectList().add(result);
			}
		}

	}

}
