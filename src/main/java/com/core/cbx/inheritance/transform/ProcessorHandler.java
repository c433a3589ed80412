/*
 * Base for the pipeline steps: it holds one processor, and each subclass decides which container
 * entities it feeds to that processor.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.inheritance.entity.DataMappingContainer;

public abstract class ProcessorHandler
{

	protected final DMRProcessor processor;

	public ProcessorHandler(DMRProcessor processor)
	{
		this.processor = processor;
	}

	public abstract void process(DataMappingContainer dmContainer) throws Exception;

}
