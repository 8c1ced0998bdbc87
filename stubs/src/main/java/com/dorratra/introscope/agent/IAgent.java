// Stand-in for the monitoring agent: the agent interface that tracers, formatters and services are handed.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.ConfigurationManager;

public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    ConfigurationManager IAgent_getConfigurationManager();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    /** The stand-in has no message localizer and answers null. */
    Object IAgent_getStringLocalizer();

    void IAgent_setAgentCalculatorService(IAgentMetricCalculatorService service);

    void addConfigurationListener(IConfigurationListener listener);
}
