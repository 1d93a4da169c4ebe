/*
 * Trims leading and trailing whitespace from the string values of DOM records, changing them in
 * place, for a single record or for each DomRecord element of an array. transform turns each
 * record into an indexed record and hands it to trim. trim walks nested indexed records
 * recursively and rewrites each DomData string value. The output argument is returned as given, so
 * the work shows only as changes to the input records.
 */
package zenvizo.transform;

import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

@ClassVersion(date = "05/06/2013", reason = "new")
public class TrimTransformer implements
        Transformer {

    public TrimTransformer() {
    }

    public Object transform(Object record, Object output) {
        if (record.getClass().isArray()) {
            Object[] t = (Object[]) record;
            for (int i = 0; i < t.length; i++) {
                if (t[i] instanceof DomRecord) {
                    DomIndexedRecordImpl dir = null;
                    if (t[i] instanceof DomIndexedRecordImpl) {
                        dir = (DomIndexedRecordImpl) t[i];
                    } else {
                        // A mapped record is reached through the indexed record it returns.
                        dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) t[i]).getIndexedRecord();
                    }
                    trim(dir);
                }
            }
        } else if (record instanceof DomRecord) {
            DomIndexedRecordImpl dir = null;
            if (record instanceof DomIndexedRecordImpl) {
                dir = (DomIndexedRecordImpl) record;
            } else {
                dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
            }
            trim(dir);
        }
        return output;
    }

    private void trim(DomIndexedRecordImpl dir) {
        int patNum = dir.size();
        for (int i = 0; i < patNum; i++) {
            if (dir.get(i) instanceof DomIndexedRecordImpl) {
                DomIndexedRecordImpl sub = (DomIndexedRecordImpl) dir.get(i);
                // Recursion handles nested groups at any depth.
                trim(sub);
            } else if (dir.get(i) instanceof DomData) {
                DomData elem = (DomData) dir.get(i);
                // Only String values are trimmed, so "  abc " becomes "abc". Null and non-string
                // values stay as they are.
                if (elem.getValue() != null && elem.getValue() instanceof String) {
                    String value = (String) elem.getValue();
                    elem.setValue(value.trim());
                }
            }
        }
    }

    /**
     * No settings from the definition are needed to trim.
     */
    public void configure(TransformerDefinition def) {
    }

    public void setDataEngine(DataEngine de) {
        // no needed here
    }
}
