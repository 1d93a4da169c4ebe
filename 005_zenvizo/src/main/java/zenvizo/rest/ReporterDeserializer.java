package zenvizo.rest;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import zenvizo.process.bpel.BamReporter;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ExecutionReporter;
import zenvizo.process.bpel.ReporterDefinition;

/**
 * Reads the reporter definitions of a process (Definitions.setReporterDefinition) from JSON.
 * The JSON carries no type: each reporter becomes the subclass whose own properties it holds
 * (BiReporter, BamReporter, ExecutionReporter), else a plain ReporterDefinition.
 */
public class ReporterDeserializer extends JsonDeserializer<ReporterDefinition[]>
{
	@Override
	public ReporterDefinition[] deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException
	{
		ObjectCodec codec = parser.getCodec();
		JsonNode tree = codec.readTree(parser);
		if (tree == null || tree.isNull())
		{
			return null;
		}
		if (!tree.isArray())
		{
			return new ReporterDefinition[] { toReporter(codec, tree) };
		}
		ReporterDefinition[] reporters = new ReporterDefinition[tree.size()];
		for (int i = 0; i < reporters.length; i++)
		{
			reporters[i] = toReporter(codec, tree.get(i));
		}
		return reporters;
	}

	static ReporterDefinition toReporter(ObjectCodec codec, JsonNode node) throws IOException
	{
		if (node == null || node.isNull())
		{
			return null;
		}
		Class<? extends ReporterDefinition> type = ReporterDefinition.class;
		if (node.has("createSchema") || node.has("input") || node.has("output") || node.has("transformer"))
		{
			type = BiReporter.class;
		}
		else if (node.has("valueName") || node.has("value") || node.has("global") || node.has("generateCepEvent"))
		{
			type = BamReporter.class;
		}
		else if (node.has("generateAlert"))
		{
			type = ExecutionReporter.class;
		}
		return codec.treeToValue(node, type);
	}
}
