package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataValue;
import com.dorratra.util.properties.IndexedProperties;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CalculatorServiceTest {
    /**
     * "\\\\|" in Java becomes "\\|" in JSON and \| in the regex, a literal bar. Group 1 is the
     * backend, group 2 the metric name.
     */
    private static final String RESPONSES = "Backends\\\\|([^|:]+):(Responses Per Interval)";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Agent agent = new Agent(new IndexedProperties());
    private final CalculatorService service = new CalculatorService();

    @Before
    public void startService() throws Exception {
        // The service is started against the agent before each test.
        service.IAgentService_startService(agent, new HashMap());
    }

    private static String set(String name, String resultMetric) {
        return "{\"name\": \"" + name + "\", \"calculators\": [{\"inputMetric\": \"" + RESPONSES
                + "\", \"operation\": {\"type\": \"aggregate\", \"resultMetric\": \"" + resultMetric + "\"}}]}";
    }

    private String file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Files go under calculatorPropertyKey with the suffixes 0, 1 and so on. Setting the
     * properties on the agent is what makes the service reload.
     */
    private void configure(String... files) {
        IndexedProperties properties = new IndexedProperties();
        for (int i = 0; i < files.length; i++) {
            properties.setProperty(service.calculatorPropertyKey + i, files[i]);
        }
        agent.setProperties(properties);
    }

    private static AgentMetricData binding(String name, int type, long value) throws Exception {
        return new AgentMetricData(AgentMetric.getAgentMetric(name, type), new Frequency(15), new MetricDataValue(type, value, 1));
    }

    /**
     * The two backend counters (3 and 4) match RESPONSES. The frontend counter (9) never matches
     * and only passes through.
     */
    private static AgentMetricData[] timeslice() throws Exception {
        return new AgentMetricData[] {
                binding("Backends|db1:Responses Per Interval", IMetricDataValue.kLongIntervalCounter, 3),
                binding("Backends|db2:Responses Per Interval", IMetricDataValue.kLongIntervalCounter, 4),
                binding("Frontends|Apps|shop:Responses Per Interval", IMetricDataValue.kLongIntervalCounter, 9)};
    }

    /** The metrics the agent gets back for one timeslice, by name. */
    private Map<String, Long> process(AgentMetricData... bindings) {
        Map<String, Long> values = new TreeMap<String, Long>();
        for (AgentMetricData data : agent.getAgentCalculatorService().processTimeslice(bindings)) {
            values.put(data.getAgentMetric().toString(), data.getDataValue().getValue());
        }
        return values;
    }

    private long sustainability(String attribute) {
        return agent.IAgent_getDataAccumulatorFactory().getValues().get(SustainabilityMetrics.NODE + attribute);
    }

    @Test
    public void startedServiceLoadsEachNamedFileAndSkipsBadOnes() throws Exception {
        // Only total.json loads: bad.json is cut short, unknown.json has type divide, and
        // missing.json does not exist. {2} is "Responses Per Interval", giving a total of 3 + 4 =
        // 7 and 4 metrics in all.
        configure(file("total.json", set("Total", "Backends:Total {2}")), file("bad.json", "{\"name\": "),
                file("unknown.json", set("Unknown", "x:y").replace("aggregate", "divide")),
                new File(folder.getRoot(), "missing.json").getPath());

        Map<String, Long> values = process(timeslice());

        assertEquals(Long.valueOf(7), values.get("Backends:Total Responses Per Interval"));
        assertEquals(4, values.size());
        assertEquals(1, sustainability("Calculator Sets"));
    }

    @Test
    public void propertiesChangeKeepsNamedSetsLoadsNewOnesAndDropsTheRest() throws Exception {
        String kept = file("kept.json", set("Kept", "Backends:Kept"));
        configure(kept, file("dropped.json", set("Dropped", "Backends:Dropped")));
        // kept.json becomes invalid before the reload. Kept still yields 7, so a set already
        // loaded from a named file is kept without rereading it.
        file("kept.json", "not json any more");

        // dropped.json is no longer named, so its set is removed.
        configure(kept, file("new.json", set("New", "Backends:New")));
        Map<String, Long> values = process(timeslice());

        assertEquals(Long.valueOf(7), values.get("Backends:Kept"));
        assertEquals(Long.valueOf(7), values.get("Backends:New"));
        assertNull(values.get("Backends:Dropped"));
    }

    @Test
    public void timesliceComesBackWithTheCalculatedMetricsAggregatedBySpace() throws Exception {
        // {1} gives one copy per backend. The 6 metrics are 3 inputs, 2 copies and the total.
        // Calculated Metrics is 3.
        configure(file("each.json", set("Each", "Backends|{1}:Copy")), file("total.json", set("Total", "Backends:Total")));

        Map<String, Long> values = process(timeslice());

        assertEquals(Long.valueOf(3), values.get("Backends|db1:Copy"));
        assertEquals(Long.valueOf(4), values.get("Backends|db2:Copy"));
        assertEquals(Long.valueOf(7), values.get("Backends:Total"));
        assertEquals(Long.valueOf(9), values.get("Frontends|Apps|shop:Responses Per Interval"));
        assertEquals(6, values.size());
        assertEquals(2, sustainability("Calculator Sets"));
        assertEquals(2, sustainability("Calculators"));
        assertEquals(3, sustainability("Calculated Metrics"));
    }

    @Test
    public void resultsOfTwoTypesOnOneNameKeepTheFirstAndBadNamesGiveTheInputBack() throws Exception {
        // A second calculator writes a long average to the Backends:Total name the counter uses.
        // The first type wins, so the value stays 3.
        String averages = "{\"inputMetric\": \"Backends\\\\|db1:(Average Response Time \\\\(ms\\\\))\", "
                + "\"operation\": {\"type\": \"aggregate\", \"resultMetric\": \"Backends:Total\"}}";
        configure(file("mixed.json", set("Mixed", "Backends:Total").replace("}]}", "}, " + averages + "]}")));
        Map<String, Long> values = process(binding("Backends|db1:Responses Per Interval", IMetricDataValue.kLongIntervalCounter, 3),
                binding("Backends|db1:Average Response Time (ms)", IMetricDataValue.kLongAverage, 250));

        // A result name with no ':' yields nothing, and the input array itself comes back.
        configure(file("bad-name.json", set("Bad", "Backends Total")));

        assertEquals(Long.valueOf(3), values.get("Backends:Total"));
        AgentMetricData[] bindings = timeslice();
        assertSame(bindings, agent.getAgentCalculatorService().processTimeslice(bindings));
    }

    @Test
    public void removedMetricsLeaveTheTimesliceAlsoWhenOneWasNotInIt() throws Exception {
        // Removes the matched input and also a name absent from the timeslice. The absent name
        // must not fail, leaving only Moved and the frontend metric.
        JsonDeserializer<Operation> moves = (json, type, context) -> new Operation() {
            @Override
            public IMetricDataValue invoke(String[] vars) {
                service.addRemovedMetric(vars[0]);
                service.addRemovedMetric("Backends|" + vars[1] + "-old:Responses Per Interval");
                return service.getInputMetric(vars[0]);
            }
        }.setResultMetric(json.getAsJsonObject().get("resultMetric").getAsString());
        service.addCalculatorSet(new GsonBuilder().registerTypeAdapter(Operation.class, moves).create()
                .fromJson(set("Moved", "Backends:Moved"), CalculatorSet.class));

        Map<String, Long> values = process(timeslice());

        assertEquals(Long.valueOf(7), values.get("Backends:Moved"));
        assertEquals(Long.valueOf(9), values.get("Frontends|Apps|shop:Responses Per Interval"));
        assertEquals(2, values.size());
    }

    @Test
    public void noSetsOrNoCalculatorsGiveTheInputBack() throws Exception {
        AgentMetricData[] bindings = timeslice();
        // With no sets the input array itself is returned.
        assertSame(bindings, agent.getAgentCalculatorService().processTimeslice(bindings));

        // A set with no calculators passes the 3 inputs through unchanged.
        configure(file("empty.json", "{\"name\": \"Empty\", \"calculators\": []}"));

        assertEquals(3, process(timeslice()).size());
        assertEquals(0, sustainability("Calculators"));
    }

    @Test
    public void calculatedMetricsNotWrittenFor15SecondsAreReportedOnceThenForgotten() throws Exception {
        configure(file("total.json", set("Total", "Backends:Total")));
        process(timeslice());
        // Nothing is dead right after a write.
        assertNull(service.computeDeadMetrics()[0]);

        // 15100 ms is just past the 15 second window.
        Thread.sleep(15100);

        assertEquals("Backends:Total", agent.getAgentCalculatorService().computeDeadMetrics()[0].toString());
        // A dead metric is reported only once.
        assertEquals(0, service.computeDeadMetrics().length);
    }

    @Test
    public void setAddedFromCodeIsCalculatedSurvivesAPropertiesChangeAndIsGoneOnceRemoved() throws Exception {
        CalculatorSet set = new GsonBuilder().registerTypeAdapter(Operation.class, new OperationDeserializer()).create()
                .fromJson(set("Code", "Backends:Code"), CalculatorSet.class);
        service.addCalculatorSet(set);
        // Reloading with no files keeps a set added from code, because it was not loaded from a
        // file.
        configure();

        assertEquals(Long.valueOf(7), process(timeslice()).get("Backends:Code"));
        assertTrue(service.removeCalculatorSet(set));
        assertNull(process(timeslice()).get("Backends:Code"));
    }
}
