/*
 * Models an authorize request that carries a RequestHeader and a Token, with an optional
 * Condition, VerificationCode and RegisterAlias. Parsing from a JsonNode reads the header and
 * token unconditionally, and each optional child only when present. toJsonNode writes back the
 * same fields, skipping optional ones that are null, so presence survives a round trip.
 */
package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayMessage;

public class Request_Authorize extends SaferpayMessage
{
	public Request_Authorize()
	{}

	public Request_Authorize(Request_Authorize original)
	{
		super(original);
		// The nested RequestHeader and RegisterAlias are duplicated with their copy constructors.
		// The three strings are shared, since Java strings are immutable.
		m_RequestHeader = original.m_RequestHeader != null ? new RequestHeader(original.m_RequestHeader) : null;
		m_Token = original.m_Token;
		m_Condition = original.m_Condition;
		m_VerificationCode = original.m_VerificationCode;
		m_RegisterAlias = original.m_RegisterAlias != null ? new RegisterAlias(original.m_RegisterAlias) : null;
	}

	public Request_Authorize(JsonNode jsonNode)
	{
		m_RequestHeader = new RequestHeader(jsonGetChild(jsonNode, "RequestHeader"));
		// Token is cast straight to String; unlike Condition, VerificationCode and RegisterAlias,
		// no presence check guards it.
		m_Token = (String)jsonGetChild(jsonNode,"Token").getValue();
		if (jsonHasChild(jsonNode,"Condition"))
			m_Condition = (String)jsonGetChild(jsonNode, "Condition").getValue();
		if (jsonHasChild(jsonNode,"VerificationCode"))
			m_VerificationCode = (String)jsonGetChild(jsonNode, "VerificationCode").getValue();
		if (jsonHasChild(jsonNode,"RegisterAlias"))
			m_RegisterAlias = new RegisterAlias(jsonGetChild(jsonNode, "RegisterAlias"));
	}

	public RequestHeader getRequestHeader()
	{
		return m_RequestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader)
	{
		this.m_RequestHeader = requestHeader;
	}

	public String getToken()
	{
		return m_Token;
	}

	public void setToken(String token)
	{
		this.m_Token = token;
	}

	public String getCondition()
	{
		return m_Condition;
	}

	public void setCondition(String condition)
	{
		this.m_Condition = condition;
	}

	public String getVerificationCode()
	{
		return m_VerificationCode;
	}

	public void setVerificationCode(String verificationCode)
	{
		m_VerificationCode = verificationCode;
	}

	public RegisterAlias getRegisterAlias()
	{
		return m_RegisterAlias;
	}

	public void setRegisterAlias(RegisterAlias registerAlias)
	{
		m_RegisterAlias = registerAlias;
	}

	/**
	 * All fields start null. The no-argument constructor leaves them so, and the JSON constructor
	 * overwrites only the ones whose children it reads.
	 */
	private RequestHeader m_RequestHeader = null;
	private String m_Token = null;
	private String m_Condition = null;
	private String m_VerificationCode = null;
	private RegisterAlias m_RegisterAlias = null;

	@Override
	public JsonNode toJsonNode()
	{
		JsonNode jsonNode = new JsonNode("Request");
		jsonAddChild(jsonNode, "RequestHeader", m_RequestHeader);
		jsonAddChild(jsonNode,"Token", m_Token);
		if (m_Condition != null)
			jsonAddChild(jsonNode, "Condition", m_Condition);
		if (m_VerificationCode != null)
			jsonAddChild(jsonNode, "VerificationCode", m_VerificationCode);
		if (m_RegisterAlias != null)
			jsonAddChild(jsonNode, "RegisterAlias", m_RegisterAlias);
		return jsonNode;
	}
}
