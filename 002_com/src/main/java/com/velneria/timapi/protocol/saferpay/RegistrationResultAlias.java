/*
 * Carries an alias Id and its Lifetime, parsed from and written to a JsonNode named Alias, the
 * same key RegistrationResult uses for it. Both fields are read and written unconditionally.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

public class RegistrationResultAlias extends SaferpayContainer
{
	public RegistrationResultAlias(){}

	public RegistrationResultAlias(RegistrationResultAlias original)
	{
		super(original);

		this.m_Id = original.m_Id;
		this.m_Lifetime = original.m_Lifetime;
	}

	public RegistrationResultAlias(JsonNode jsonNode)
	{
		this.m_Id = (String)jsonGetChild(jsonNode,"Id").getValue();
		// The value is cast to Long and unboxed, so a null or non-Long value throws here instead
		// of leaving the field null.
		this.m_Lifetime = ((Long)jsonGetChild(jsonNode,"Lifetime").getValue()).longValue();
	}

	public String getId()
	{
		return m_Id;
	}

	public void setId(String id)
	{
		m_Id = id;
	}

	public Long getLifetime()
	{
		return m_Lifetime;
	}

	public void setLifetime(Long lifetime)
	{
		m_Lifetime = lifetime;
	}

	private String m_Id = null;
	private Long m_Lifetime = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Alias");
		jsonAddChild(jsonNode, "Id", m_Id);
		jsonAddChild(jsonNode, "Lifetime", m_Lifetime);
		return jsonNode;
	}
}
