package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * The tool settings section of a process description; the process only carries it.
 */
public class ToolDefinitions implements Serializable {
}
