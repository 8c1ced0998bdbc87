package examples;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.metric.calculator.CalculatorService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataValue;
import com.dorratra.util.properties.IndexedProperties;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the agent's part for the calculator service: starts the agent with the properties file given,
 * starts the service, tells it of the properties, hands it one timeslice read from the metrics file
 * given (lines "counter|average value metric") and prints what comes back and the service's own metrics.
 */
public class CalculatorExample {

    public static void main(String[] args) throws Exception {
        IndexedProperties properties = new IndexedProperties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        Agent agent = new Agent(properties);
        new CalculatorService().IAgentService_startService(agent, new HashMap());
        agent.setProperties(properties);

        List<AgentMetricData> timeslice = new ArrayList<AgentMetricData>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            // Only a "#" in the first column marks a comment; an indented one is parsed as a
            // metric line.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // At most three fields, so the metric name keeps its spaces: "counter 5 A|B:C D" gives
            // "counter", "5" and "A|B:C D". Two spaces in a row give an empty field, and parseLong
            // then throws.
            String[] fields = line.trim().split(" ", 3);
            int type = fields[0].equals("average") ? IMetricDataValue.kLongAverage : IMetricDataValue.kLongIntervalCounter;
            timeslice.add(new AgentMetricData(AgentMetric.getAgentMetric(fields[2], type), new Frequency(15),
                    new MetricDataValue(type, Long.parseLong(fields[1]), 1)));
        }

        System.out.println("Timeslice after the calculators:");
        // Null, and so a NullPointerException, unless the service set itself on the agent through
        // IAgent_setAgentCalculatorService.
        for (AgentMetricData data : agent.getAgentCalculatorService()
                .processTimeslice(timeslice.toArray(new AgentMetricData[0]))) {
            System.out.println("  " + data);
        }
        System.out.println("Agent metrics:");
        for (Map.Entry<String, Long> metric : agent.IAgent_getDataAccumulatorFactory().getValues().entrySet()) {
            System.out.println("  " + metric.getKey() + " = " + metric.getValue());
        }
    }
}
