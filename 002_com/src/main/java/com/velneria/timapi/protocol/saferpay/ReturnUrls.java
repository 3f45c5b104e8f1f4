package com.velneria.timapi.protocol.saferpay;

import com.velneria.timapi.protocol.JsonNode;
import com.velneria.timapi.protocol.SaferpayContainer;

/**
 * Return URLs. Success and Fail are mandatory, and Abort is optional.
 */
public class ReturnUrls extends SaferpayContainer
{

  /** Default constructor */
  public ReturnUrls()
  {
  }

  /** Copy constructor */
  public ReturnUrls(ReturnUrls source)
  {
    super(source);

    // The members are immutable Strings, so plain assignment gives an independent copy.
    m_Success = source.m_Success;
    m_Fail = source.m_Fail;
    m_Abort = source.m_Abort;
  }

  /** Constructor using JSON node */
  public ReturnUrls(JsonNode source)
  {
    // The cast throws ClassCastException if the value is not a string.
    m_Success = (String)jsonGetChild(source, "Success").getValue();
    m_Fail = (String)jsonGetChild(source, "Fail").getValue();
    // Abort stays null when absent, and toJsonNode then omits it.
    if(jsonHasChild(source, "Abort")) {
      m_Abort = (String)jsonGetChild(source, "Abort").getValue();
    }

  }

  /**
   * @return the m_Success
   */
  public String getSuccess()
  {
    return m_Success;
  }

  /**
   * @param m_Success the m_Success to set
   */
  public void setSuccess(String m_Success)
  {
    this.m_Success = m_Success;
  }

  /**
   * @return the m_Fail
   */
  public String getFail()
  {
    return m_Fail;
  }

  /**
   * @param m_Fail the m_Fail to set
   */
  public void setFail(String m_Fail)
  {
    this.m_Fail = m_Fail;
  }

  /**
   * @return the m_Abort
   */
  public String getAbort()
  {
    return m_Abort;
  }

  /**
   * @param m_Abort the m_Abort to set
   */
  public void setAbort(String m_Abort)
  {
    this.m_Abort = m_Abort;
  }

  /** {@inheritDoc} */
  @Override
  public JsonNode toJsonNode()
  {
    JsonNode result = new JsonNode("ReturnUrls");

    jsonAddChild(result, "Success", m_Success);
    jsonAddChild(result, "Fail", m_Fail);
    if(m_Abort != null) {
      jsonAddChild(result, "Abort", m_Abort);
    }

    return result;
  }


  private String m_Success = null;
  private String m_Fail = null;
  private String m_Abort = null;

}
