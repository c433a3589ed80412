/*
 * Runs a rule script held as bytes through a JavaScript engine, either to map a source entity onto
 * a destination entity or to update one entity in place. setRuleContent supplies the script and
 * setUser the user whose entity is exposed to it, and both must be set before processTransform or
 * processUpdate is called. Each call builds a fresh engine, publishes the entities under fixed
 * global names, evaluates the whole script and then invokes a fixed no-argument function by name.
 * The script therefore works only through those globals and by changing the entities it is given.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.user.CntUser;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavaScriptProcessor extends AbstractDMRProcessor
{

	private static final String ENGINE_NAME = "JavaScript";
	private static final String KEY_USER = "USER";
	private static final String KEY_ENTITY = "EO";
	private static final String KEY_SOURCE_ENTITY = "SEO";
	private static final String KEY_DESTINATION_ENTITY = "DEO";

	private static final String FN_UPDATE = "processUpdate";
	private static final String FN_TRANSFORM = "processTransform";

	/**
	 * Raw script text; it stays null until setRuleContent gets a byte array or String, and while
	 * it is null both process methods only log and return.
	 */
	private byte[] scriptCodes;
	
	private CntUser cntUser;
	
	private final CNTLogger logger = LogFactory.getLogger(JavaScriptProcessor.class);

	@Override
	public DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws DataException
	{
		if (scriptCodes == null)
		{		
			LogFactory.getLogger(JavaScriptProcessor.class).error(
				"01500007", "No script specified");
			return deo;
		}

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine scriptEng = manager.getEngineByName(ENGINE_NAME);

		try
		{
			// Values put on the manager become global bindings, so the script sees them as SEO,
			// DEO and USER; they are set before eval so that top-level script code can already use
			// them.
			manager.put(KEY_SOURCE_ENTITY, seo);
			manager.put(KEY_DESTINATION_ENTITY, deo);
			manager.put(KEY_USER, cntUser.getUserEntity());

			scriptEng.eval(new String(scriptCodes));

			((Invocable) scriptEng).invokeFunction(FN_TRANSFORM);

		} catch (ScriptException e)
		{
			// Script errors are logged and passed on, so the transformation fails rather than
			// returning deo as if the script had run.
			logger.error("01500008", "ScriptException", e);
			throw new DataException("01500008", e);
		} catch (NoSuchMethodException e)
		{
			logger.error("01500009",
				"NoSuchMethodException", e);
			throw new DataException("01500009", e);
		}

		// The same deo instance comes back, so any mapping must be done by the script changing DEO
		// in place.
		return deo;
	}

	@Override
	public void processUpdate(DynamicEntity entObj) throws DataException
	{
		if (scriptCodes == null)
		{
			LogFactory.getLogger(JavaScriptProcessor.class).error(
				"01500007", "No script specified");
			return;
		}

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine scriptEng = manager.getEngineByName(ENGINE_NAME);

		try
		{
			manager.put(KEY_ENTITY, entObj);
			manager.put(KEY_USER, cntUser.getUserEntity());
			
			scriptEng.eval(new String(scriptCodes));

			((Invocable) scriptEng).invokeFunction(FN_UPDATE);
			
		} catch (ScriptException e)
		{
			logger.error("01500008", "ScriptException", e);
			throw new DataException("01500008", e);
		} catch (NoSuchMethodException e)
		{
			logger.error("01500009",
				"NoSuchMethodException", e);
			throw new DataException("01500009", e);
		}
	}

	@Override
	public void setRuleContent(Object content)
	{
		if (content instanceof byte[])
			scriptCodes = (byte[]) content;
		else if (content instanceof String)
			scriptCodes = ((String) content).getBytes();
	}

	@Override
	public void setUser(CntUser user)
	{
		this.cntUser = user;
	}
}
