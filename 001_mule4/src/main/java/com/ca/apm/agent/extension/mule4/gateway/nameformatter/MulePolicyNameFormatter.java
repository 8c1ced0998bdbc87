package com.ca.apm.agent.extension.mule4.gateway.nameformatter;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MulePolicyNameFormatter implements INameFormatter {
  
  /** flow name placeholder <code>{flowName}</code> in pattern which will
   * be replaced by {@link MuleAppData#getFlowName()} */
  private static final String FLOW_NAME = "{flowName}";

  /** policy name placeholder <code>{policyName}</code> in pattern which will
   * be replaced by {@link MuleAppData#getPolicyName()} */
  private static final String POLICY_NAME = "{policyName}";
  
  /** logging */
  private IModuleFeedbackChannel moduleFeedback;
 
  /**
   * Ctor
   * @param agent The Agent
   */
  public MulePolicyNameFormatter(IAgent agent) {
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    MuleFlowNameClamp.init(agent);
  }

  /**
   * Replaces the flow and policy name placeholders in the given text. <br/>
   * 
   * @param originalText
   *          the unformatted text.
   * @param invocationData
   *          the original invocation data.
   * 
   * @return the formatted text
   */
  public String INameFormatter_format(String originalText, InvocationData invocationData) {
    String displayText = originalText;
    // Data already attached to the invocation comes first; extracting it from the invocation
    // object is the slower fallback.
    MuleAppData data = (MuleAppData)invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
    if (data == null) {
      // fall back to extracting the data from the invocation object
      data = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
    }
        
    if(this.moduleFeedback.isDebugEnabled()) {
      this.moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MulePolicyNameFormatter - MuleAppData - " + data);
    }
    
    // With no app data, the placeholders are returned unreplaced and the clamp below is not
    // applied.
    if(data == null) {
      return displayText;
    }
    
    // A placeholder whose value is absent stays in the text literally, for example "{policyName}".
    if(data.hasFlowName()){
      displayText = StringUtils.replace(displayText, FLOW_NAME, data.getFlowName());
    } 
    if(data.hasPolicyName()) {
      displayText = StringUtils.replace(displayText, POLICY_NAME, data.getPolicyName());
    }

    // Clamping runs after both replacements so it sees the final expanded name.
    displayText = MuleFlowNameClamp.buildFlowNameClampValidation(displayText, invocationData);
    
    return displayText;
  }
}
