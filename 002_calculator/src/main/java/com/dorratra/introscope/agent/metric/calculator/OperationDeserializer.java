package com.dorratra.introscope.agent.metric.calculator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Builds the operation that a calculator's JSON names in its type field, with its result metric
 * pattern.
 */
public class OperationDeserializer implements JsonDeserializer<Operation>
{
	@Override
	public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException
	{
		JsonObject object = json.getAsJsonObject();
		JsonElement type = object.get("type");
		// Only "aggregate" is accepted. Any other or absent type fails the whole parse, so the set
		// in that file is not loaded.
		if (type == null || !AggregateOperation.TYPE.equals(type.getAsString()))
		{
			throw new JsonParseException("Unknown operation type " + type + " in " + json);
		}
		JsonElement resultMetric = object.get("resultMetric");
		// An absent resultMetric is passed on as null.
		return new AggregateOperation().setResultMetric(resultMetric == null ? null : resultMetric.getAsString());
	}
}
