/*
 * Holds the outcome of a registration as a Success flag, plus an optional Alias and an optional
 * Error, and converts it to and from a JsonNode tree. The JSON constructor and toJsonNode mirror
 * each other: Success is read and written unconditionally, while Alias and Error are read only
 * when present and written only when non-null. As a result, absent children stay absent across a
 * round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class RegistrationResult extends SaferpayContainer
{
	public RegistrationResult(){}

	public RegistrationResult(RegistrationResult original)
	{
		super(original);

		m_Success = original.m_Success;
		m_Alias = original.m_Alias != null ? new RegistrationResultAlias(original.m_Alias) : null;
		m_Error = original.m_Error != null ? new Error(original.m_Error) : null;
	}

	public RegistrationResult(JsonNode jsonNode)
	{
		// Success is read without a presence check and its value is cast to Boolean. A null value
		// throws on unboxing, and a non-Boolean value throws on the cast; otherwise the result is
		// reboxed into the field.
		m_Success = ((Boolean)jsonGetChild(jsonNode, "Success").getValue()).booleanValue();
		if (jsonHasChild(jsonNode, "Alias"))
			m_Alias = new RegistrationResultAlias(jsonGetChild(jsonNode, "Alias"));
		if (jsonHasChild(jsonNode, "Error"))
			m_Error = new Error(jsonGetChild(jsonNode, "Error"));
	}

	public Boolean getSuccess()
	{
		return m_Success;
	}

	public void setSuccess(Boolean success)
	{
		m_Success = success;
	}

	public RegistrationResultAlias getAlias()
	{
		return m_Alias;
	}

	public void setAlias(RegistrationResultAlias alias)
	{
		m_Alias = alias;
	}

	public Error getError()
	{
		return m_Error;
	}

	public void setError(Error error)
	{
		m_Error = error;
	}

	private Boolean m_Success = null;
	private RegistrationResultAlias m_Alias = null;
	private Error m_Error = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("RegistrationResult");
		jsonAddChild(jsonNode, "Success", m_Success);
		if (m_Alias != null)
			jsonAddChild(jsonNode, "Alias", m_Alias);
		if (m_Error != null)
			jsonAddChild(jsonNode, "Error", m_Error);
		return jsonNode;
	}
}
