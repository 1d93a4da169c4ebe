/*
 * Emits the Java source of a generated method, named execTransform plus the sequence number, which
 * feeds messages or variables to a named transformer and writes its result into an output message
 * or variable. The emitted method first applies the usual sequence and comment-out checks and
 * opens an ExecTransform record when a trace session exists. It then rethrows any pending stack
 * fault and builds the input array. Next it finds or creates the output, runs the transform and
 * stores the result. Failures are wrapped into a FaultException after closing the record. Inputs,
 * output, transformer name and the process definitions are read while emitting, so they must be
 * set before generate is called.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import org.apache.commons.lang.StringEscapeUtils;

import zenvizo.util.ClassVersion;

@ClassVersion(date = { "23/04/2008", "23/12/2009", "18/02/2010", "06/06/2011" }, reason = { "For outputs of BlobType added the database storage",
		"If the output is a variable defined as a message part, after the transformation, the setContent(), if the result was a string, tried to parse to the original message structure and not the part structure",
		"The xml trace wasn't generated (toXml() missing) if a transform() exception occured",
		"The xml trace wasn't generated for a FaultException (ex. input message null)" })
public class Transform extends Activity {
	// Transformer arguments in order; each references a message or a variable, and a message type
	// other than content selects its properties instead of its content.
	Value[] input;
	// Target of the result; generate dereferences it without a check.
	Value output;
	// Looked up by name through context.getTransformer in the emitted code, escaped with
	// escapeJava before being placed in a string literal.
	String transformer;
	// Only read by its accessor and copied by clone in this class.
	boolean regular;

	// Returns the plain name field; the localized variants below throw and the bundle accessors
	// return null or ignore their argument, so a transform carries a single unlocalized name.
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String locale, String val) {
		throw new RuntimeException(
				"Do not use name bundle in activity transform");
	}

	@Override
	public String getName(String locale) {
		throw new RuntimeException(
				"Do not use name bundle in activity transform");
	}

	@Override
	public void setNameFrom(Activity act) {
		throw new RuntimeException(
				"Do not use name bundle in activity transform");
	}

	@Override
	public LocalStringBundle getNameBundle() {
		return null;
	}

	@Override
	public void setNameBundle(LocalStringBundle nameBundle) {
	}

	public boolean isRegular() {
		return regular;
	}

	public void setRegular(boolean regular) {
		this.regular = regular;
	}

	public void setInput(Value[] val) {
		input = val;
	}

	public Value[] getInput() {
		return input;
	}

	public void setOutput(Value val) {
		output = val;
	}

	public Value getOutput() {
		return output;
	}

	@Override
	public void setName(String val) {
		super.setName(val);
	}

	public void setTransformer(String val) {
		transformer = val;
	}

	public String getTransformer() {
		return transformer;
	}

	// Clones each input and the output Value, so the copy's operands can be changed without
	// touching the original's.
	@Override
	public Object clone() {
		Transform tr = new Transform();
		tr.setName(getName());
		tr.setActStderrTrace(getActStderrTrace());
		tr.setActTrace(getActTrace());
		tr.setCommentOut(getCommentOut());
		tr.setDescription(getDescription());
		if (getInput() != null) {
			Value[] v = new Value[getInput().length];
			for (int i = 0; i < getInput().length; i++)
				v[i] = (Value) getInput()[i].clone();
			tr.setInput(v);
		}
		if (getOutput() != null)
			tr.setOutput((Value) getOutput().clone());
		tr.setTransformer(getTransformer());
		tr.setRegular(isRegular());

		return tr;
	}

	public void generate(PrintWriter out, Process process)
			throws Exception {
		// Emits execTransform plus sn, e.g. execTransform4, whose body runs only when the runtime
		// sequence equals sn.
		int sn = getSequenceNumber();

		out.println();
		out.println("	// " + getName());

		out.println("	void execTransform" + sn + "() throws Exception {");
		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out
				.println("			traceActivity(\"Execute "
						+ this.getClass().getName() + " seq " + sn
						+ ", real seq \"+realSeq);");
		out.println("		if(realSeq!=" + sn + ")");
		out.println("			return;");
		out.println("		boolean commentedOut=isCommentedOut(\"" + getName()
				+ "\", " + getCommentOut() + ");");
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		out.println("			incrementSequence();");
		out.println("			return;");
		out.println("		}");
		int parentSeq = getParentActivitySequence();
		out.println("		ExecTransform exec=null;");
		// The ExecTransform record exists only with a trace session; every later use in the
		// emitted code is guarded by exec!=null.
		out.println("		if(traceSession!=null) {");
		out
				.println("			exec=(ExecTransform) traceSession.createExecRecord(ExecTransform.class);");
		out.println("			exec.fill(" + parentSeq + ", " + sn + ", \""
				+ getName() + "\", \""
				+ StringEscapeUtils.escapeJava(getTransformer()) + "\");");
		out.println("		}");
		out.println("		try {");
		// A pending fault is rethrown inside the try so it reaches the catch, which closes the
		// record with a null output before propagating it.
		out.println("			if(stackElement.getFault()!=null)");
		out.println("				throw stackElement.getFault();");
		out.println("			Transformer transformer=context.getTransformer(\""
				+ StringEscapeUtils.escapeJava(getTransformer()) + "\");");
		out
				.println("			transformer.setDataEngine(context.getDataEngine());");
		out.println("			if((stderrTrace&2)==2)");
		out
				.println("				traceActivity(\"transformer=\"+transformer.toString());");

		// Definitions are consulted below to resolve the output message or variable type into a
		// URI and content structure.
		Definitions def = process.getDefinitions();

		out.println("			Object [] in=null;");
		// Single input: if its content is already an Object[] it becomes the whole argument array,
		// e.g. content {a, b} gives in.length 2; otherwise it is wrapped in a one-element array.
		// Properties are wrapped without that test.
		if (getInput() != null && getInput().length == 1) {
			boolean variable = getInput()[0].getVariable() != null;
			String mt = getInput()[0].getMessageType();
			if (!variable) {
				String in = getInput()[0].getMessage();
				if (mt != null && !mt.equals("content")) {
					out.println("			if(context.getMessage(\"" + in
							+ "\")==null)");
					// The null check is emitted before any access, so a missing message raises a
					// FaultException named transform-<name> with sn instead of a
					// NullPointerException.
					out.println("				throw new FaultException(\""
							+ "transform-" + name + "\", " + sn
							+ ", \"message " + in + " is null\");");
					out.println("			in=new Object[1];");
					out.println("			in[0]=context.getMessage(\"" + in
							+ "\").getProperties();");

					out.println("			if(exec!=null)");
					out.println("				exec.addInput(\"" + in
							+ "\", \"properties\", in[0]);");
				} else {
					out.println("			if(context.getMessage(\"" + in
							+ "\")==null)");
					out.println("				throw new FaultException(\""
							+ "transform-" + name + "\", " + sn
							+ ", \"message " + in + " is null\");");
					out
							.println("			if(context.getMessage(\""
									+ in
									+ "\").getContent() instanceof Object []) {");
					out.println("				in=(Object []) "
							+ "context.getMessage(\"" + in + "\").getContent();");
					out.println("				if(exec!=null)");
					out.println("					exec.addInput(\"" + in
							+ "\", \"message\", in);");
					out.println("			}");
					out.println("			else {");
					out.println("				in=new Object[1];");
					out.println("				in[0]=context.getMessage(\"" + in
							+ "\").getContent();");
					out.println("				if(exec!=null)");
					out.println("					exec.addInput(\"" + in
							+ "\", \"message\", in[0]);");
					out.println("			}");
				}
			} else {
				String in = getInput()[0].getVariable();
				out.println("			if(context.getVariable(\"" + in
						+ "\")==null)");
				out.println("				throw new FaultException(\""
						+ "transform-" + name + "\", " + sn + ", \"variable "
						+ in + " is null\");");
				out
						.println("			if(context.getVariable(\""
								+ in
								+ "\").getContent() instanceof Object []) {");
				out
						.println("				in=(Object []) context.getVariable(\""
								+ in + "\").getContent();");
				out.println("				if(exec!=null)");
				out.println("					exec.addInput(\"" + in
						+ "\", \"variable\", in);");
				out.println("			}");
				out.println("			else {");
				out.println("				in=new Object[1];");
				out.println("				in[0] = context.getVariable(\""
						+ in + "\").getContent();");
				out.println("				if(exec!=null)");
				out.println("					exec.addInput(\"" + in
						+ "\", \"variable\", in[0]);");
				out.println("			}");
			}
		}

		// At runtime this block runs only when the single-input branch left in null, which means
		// two or more inputs; each input j fills in[j] without unpacking arrays. With no inputs
		// the block is empty and in stays null.
		Value[] mn = getInput();
		out.println("			if(in==null) {");
		if (mn != null && mn.length > 0) {
			// Labels used only for the stderr trace: prop:, mess: or vari: followed by the
			// referenced name.
			String[] argNames = new String[mn.length];
			out.println("				in=new Object[" + mn.length + "];");
			for (int j = 0; j < mn.length; j++) {
				String mt = mn[j].getMessageType();
				boolean variable = mn[j].getVariable() != null;
				if (!variable) {
					out.println("				if(context.getMessage(\""
							+ mn[j].getMessage() + "\")==null)");
					out.println("				throw new FaultException("
							+ "\"transform-" + name + "\", " + sn
							+ ", \"message " + mn[j].getMessage()
							+ " is null\");");
					if (mt != null && !mt.equals("content")) {
						argNames[j] = "prop:" + mn[j].getMessage();
						out.println("				in[" + j + "]=context.getMessage(\""
								+ mn[j].getMessage() + "\").getProperties();");
					} else {
						out.println("				in[" + j + "]=context.getMessage(\""
								+ mn[j].getMessage() + "\").getContent();");
						argNames[j] = "mess:" + mn[j].getMessage();
					}
					out.println("				if(exec!=null)");
					out
							.println("					exec.addInput(\""
									+ mn[j].getMessage()
									+ "\", \"message\", in[" + j + "]);");
				} else {
					argNames[j] = "vari:" + mn[j].getVariable();
					out.println("				if(context.getVariable(\""
							+ mn[j].getVariable() + "\")==null)");
					out.println("				throw new FaultException("
							+ "\"transform-" + name + "\", " + sn
							+ ", \"variable " + mn[j].getVariable()
							+ " is null\");");
					out
							.println("					in["
									+ j
									+ "]=context.getVariable(\""
									+ mn[j].getVariable() + "\").getContent();");
					out.println("				if(exec!=null)");
					out.println("					exec.addInput(\""
							+ mn[j].getVariable() + "\", \"variable\", in[" + j
							+ "]);");
				}
			}
			out.println("				if((stderrTrace&2)==2) {");
			for (int i = 0; i < argNames.length; i++)
				out.println("					traceActivity(\"arg-in[" + i
						+ "]=" + argNames[i] + "\");");
			out.println("				}");
		}
		out.println("			}");

		// The output is fetched from the context; if absent a new NormalizedMessage with that name
		// is created and registered, and a message also gets its URI from the definitions plus the
		// dispatcher's exec properties.
		boolean variable = getOutput().getVariable() != null;
		String ret = null;
		if (!variable) {
			ret = getOutput().getMessage();
			out.println("			NormalizedMessage nm="
					+ "context.getMessage(\"" + ret + "\");");
			out.println("				if((stderrTrace&2)==2)");
			out.println("					traceActivity(\"arg-out=mess:"
					+ ret + "\");");
		} else {
			ret = getOutput().getVariable();
			out.println("			NormalizedMessage nm="
					+ "context.getVariable(\"" + ret + "\");");
			out.println("				if((stderrTrace&2)==2)");
			out.println("					traceActivity(\"arg-out=vari:"
					+ ret + "\");");
		}
		out.println("			if(nm==null) {");
		out.println("				nm=new NormalizedMessage();");
		out.println("				nm.setName(\"" + ret + "\");");

		if (!variable) {
			// An unknown output message fails generation itself, not the emitted code.
			Message msg = def.getMessage(getOutput().getMessage());
			if (msg == null)
				throw new IllegalArgumentException("No output message "
						+ getOutput().getMessage());

			out.println("				context.addMessage(nm);");
			out.println("				nm.setUri(\"" + msg.getUri() + "\");");
			out.println("				dispatcher.addExecProperties(nm);");
		} else {
			// A variable gets a URI only when the process maps its name to one.
			if (process.getDataURI(ret, true) != null)
				out.println("				nm.setUri(\""
						+ process.getDataURI(ret, true) + "\");");
			out.println("				context.addVariable(nm);");
		}
		out.println("			}");

		// Empty output content is created before the transform, so the transformer receives a
		// prepared object as its second argument instead of null.
		out.println("			if(nm.getContent()==null) {");
		if (!variable) {
			Message msg = def.getMessage(getOutput().getMessage());
			if (msg == null)
				throw new IllegalArgumentException("No output message "
						+ getOutput().getMessage());
			out.println("				nm.createContent(\"" + msg.getUri()
					+ "\",context);");
		} else {
			Variable var = def.getVariable(getOutput().getVariable());
			// Only content-typed variables get content here; a type with a hash selects a part,
			// e.g. Order#header looks up message Order and emits createContentPart with part
			// header. An unknown message emits nothing and the content stays null.
			if ("content".equals(var.getMessageType())) {
				String vmn = var.getType();

				if (vmn != null) {
					// check if it is only a part of the message
					int part = vmn.indexOf("#");
					Message msg = null;
					if (part != -1)
						msg = def.getMessage(vmn.substring(0, part));
					else
						msg = def.getMessage(vmn);

					if (msg != null) {
						if (part == -1)
							out.println("				nm.createContent(\""
									+ msg.getUri() + "\", context);");
						else
							out.println("				nm.createContentPart(\""
									+ msg.getUri() + "\", \""
									+ vmn.substring(part + 1)
									+ "\", context);");
					}

				}
			}
		}
		out.println("			}");

		// The output's message type decides whether properties or content is handed to the
		// transformer and, below, whether the result is set back.
		String mt = getOutput().getMessageType();
		if (mt != null && !mt.equals("content")) {
			out.println("			Object out=nm.getProperties();");
		} else {
			out.println("			Object out=nm.getContent();");
		}

		if (getInput() != null && getInput().length > 0) {
			out.println("			if((stderrTrace&2)==2) {");
			out
					.println("				for(int count=0;count<in.length;count++)");
			out
					.println("					traceActivity("
							+ "\"arg-transfo-in-\"+count+\"=\"+objectToString(in[count]));");
			out.println("			}");
		}

		out.println("			if((stderrTrace&2)==2)");
		out
				.println("				traceActivity(\"arg-transfo-out=\"+objectToString(out));");

		String type = null;
		if (!variable)
			type = "message";
		else
			type = "variable";

		out.println("			if(exec!=null)");
		out.println("				exec.setOut(\"" + ret + "\", \"" + type
				+ "\", out);");
		// The returned object replaces out; for property outputs it is not written back to nm,
		// only stored, traced and recorded.
		out.println("			out=transformer.transform(in,out);");
		if (mt == null || mt.equals("content")) {
			// if the output is a variable and it is only a part, it will be set
			// in the var using setContent(d,-1,part) otherwise, it will be
			// nm.setContent(out)
			if (variable) {
				// A part-typed variable has only that part written through setContent(out, -1,
				// part), so a string result is not parsed as the whole message structure.
				Variable var = def.getVariable(getOutput().getVariable());
				String vmn = var.getType();
				int part = -1;
				if (vmn != null)
					part = vmn.indexOf("#");
				if (part == -1)
					out.println("			nm.setContent(out);");
				else
					out.println("			nm.setContent(out,-1,\""
							+ vmn.substring(part + 1) + "\");");
			} else
				out.println("			nm.setContent(out);");
		}
		// Blob results are moved to the dispatcher's storage after being set on the output.
		out
				.println("			if(out !=null && out instanceof BlobContainer)");
		out
				.println("				((BlobContainer) out).toStorage(getDispatcher().getStorage());");

		out.println("			if((stderrTrace&2)==2)");
		out
				.println("				traceActivity(\"res-transfo-out=\"+objectToString(out));");
		out.println("			if(exec!=null) {");
		out.println("				exec.endFill(\"" + ret + "\", \"" + type
				+ "\", out);");
		out.println("				exec.toXml();");
		out.println("			}");
		// Any exception becomes a FaultException named transform-<name> with the original as
		// cause; the record is written with a null output so the trace exists even on failure, and
		// the sequence is not incremented.
		out.println("		} catch (Exception ex) {");
		out.println("			FaultException fx=null;");
		out
				.println("			if(ex instanceof FaultException)");
		out.println("				fx=(FaultException) ex;");
		out.println("			else {");
		out
				.println("				fx=new FaultException(\""
						+ "transform-" + name + "\", " + sn
						+ ", ex.toString());");
		out.println("				fx.initCause(ex);");
		out.println("			}");
		out.println("			if(exec!=null) {");
		out.println("				exec.setOut(\"" + ret + "\", \"" + type
				+ "\", null);");
		out.println("				exec.toXml();");
		out.println("			}");
		out.println("			throw fx;");
		out.println("		}");
		// Reached only when the try block completes.
		out.println("		incrementSequence();");
		out.println("	}");
	}
}
