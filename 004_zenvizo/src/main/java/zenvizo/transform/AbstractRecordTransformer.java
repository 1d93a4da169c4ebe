/*
 * Rewrites, in place, every String value in a record tree using the text returned by the
 * subclass's processString. transform accepts one DomRecord or an array of them and turns mapped
 * records into their indexed form. process then walks that indexed record recursively and replaces
 * each DomData String value with processString(name, value). The output argument is returned
 * unchanged, so the effect shows only through the input records.
 */
package zenvizo.transform;

import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

@ClassVersion(date="31/07/2015", reason="new")
public abstract class AbstractRecordTransformer implements Transformer
{

	/**
	 * Receives the element name and its current String value; the returned string becomes the
	 * element's new value.
	 */
	protected abstract String processString(String parseSystemProperty, String nloc);


	/**
	 * process every String value of a record, including the ones
	 * embedded in sub records
	 * expect either an array of DomRecord or a single one
	 *
	 */
	public
	Object transform(Object record, Object output)
	{
		// Array entries that are not DomRecord are skipped, and input that is neither an array nor
		// a DomRecord leaves everything unchanged.
		if (record.getClass().isArray()) {
			Object[] t  = (Object []) record;
			for (int i = 0; i < t.length; i++) {
				if (t[i] instanceof DomRecord) {
					DomIndexedRecordImpl dir = null;
					if (t[i] instanceof DomIndexedRecordImpl) {
						dir = (DomIndexedRecordImpl) t[i];
					} else {
						dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl)t[i]).getIndexedRecord();
					}
					process(dir);
				}
			}
		} else if (record instanceof DomRecord) {// either indexed or mapped
			DomIndexedRecordImpl dir = null;
			if (record instanceof DomIndexedRecordImpl) {
				dir = (DomIndexedRecordImpl) record;
			} else {
				dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl)record).getIndexedRecord();
			}
			process(dir);
		}
		return output;
	}



	private void process(DomIndexedRecordImpl dir)
	{
		int patNum = dir.size();
		for (int i = 0; i < patNum; i++) {
			// Nested indexed records are processed depth first, at any depth; entries that are
			// neither indexed records nor DomData are left alone.
			if (dir.get(i) instanceof DomIndexedRecordImpl) {
				DomIndexedRecordImpl sub = (DomIndexedRecordImpl) dir.get(i);
				process(sub);
			} else if (dir.get(i) instanceof DomData) {
				DomData elem = (DomData) dir.get(i);
				if (elem.getValue() != null
						&& elem.getValue() instanceof String) { // exclude byte[] and other types
					String value = (String) elem.getValue();
					elem.setValue(processString(elem.getName(), value));
				}
			}
		}
	}


	public void configure(TransformerDefinition def) {}
	public void setDataEngine(DataEngine de) {}

}
