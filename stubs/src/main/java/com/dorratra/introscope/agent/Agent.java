// Stand-in for the monitoring agent: the host side that owns the properties, the metrics and the
// feedback channel, and that tracers, formatters and services are handed as their IAgent.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Agent implements IAgent {

    private final DataAccumulatorFactory accumulators = new DataAccumulatorFactory();
    private final ConfigurationManager configurationManager;
    private final List<IConfigurationListener> listeners = new CopyOnWriteArrayList<IConfigurationListener>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile boolean debug;
    private volatile IAgentMetricCalculatorService calculatorService;

    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {
        public boolean isDebugEnabled() {
            return debug;
        }

        public void debug(String message) {
            if (debug) {
                print("DEBUG", null, message, null);
            }
        }

        public void debug(Module module, String message) {
            if (debug) {
                print("DEBUG", module, message, null);
            }
        }

        public void info(Module module, String message) {
            print("INFO", module, message, null);
        }

        public void info(Module module, String message, Throwable t) {
            print("INFO", module, message, t);
        }

        public void warn(Module module, String message) {
            print("WARN", module, message, null);
        }

        public void error(Module module, String message) {
            print("ERROR", module, message, null);
        }
    };

    private final IGuaranteedCounter guaranteedCounter = new IGuaranteedCounter() {
        public int next() {
            return counter.getAndIncrement();
        }

        public int prev() {
            return counter.decrementAndGet();
        }
    };

    public Agent(IndexedProperties properties) {
        this.configurationManager = new ConfigurationManager(properties);
    }

    private static void print(String level, Module module, String message, Throwable t) {
        System.out.println("[" + level + "] [" + (module == null ? "Agent" : module) + "] " + message
                + (t == null ? "" : " (" + t + ")"));
    }

    public void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    /** Replaces the agent's properties: changed hot properties are pushed, then every listener is told. */
    public void setProperties(IndexedProperties properties) {
        configurationManager.update(properties);
        for (IConfigurationListener listener : listeners) {
            listener.onChange(properties);
        }
    }

    public IAgentMetricCalculatorService getAgentCalculatorService() {
        return calculatorService;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return accumulators;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        return guaranteedCounter;
    }

    public Object IAgent_getStringLocalizer() {
        return null;
    }

    public void IAgent_setAgentCalculatorService(IAgentMetricCalculatorService service) {
        calculatorService = service;
    }

    public void addConfigurationListener(IConfigurationListener listener) {
        listeners.add(listener);
    }
}
