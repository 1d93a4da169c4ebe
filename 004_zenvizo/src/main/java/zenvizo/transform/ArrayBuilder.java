package zenvizo.transform;

import java.lang.reflect.Array;

import zenvizo.record.cci.DataEngine;

/**
 * Array builder transformer.<br>
 * <br>
 * Each transform call set each element received as a new element of an array incrementing it.<br>
 * The ouput (second parameter) will be the array built.
 */
public class ArrayBuilder implements Transformer {
	protected DataEngine dataEngine;	
	/**
	 * Counts calls on this instance, so one builder must be used for a single array sequence.
	 */
	int counter;
	
	@Override
	public void configure(TransformerDefinition def) {
		
	}
	
	@Override
	public void setDataEngine(DataEngine de) {
		dataEngine = de;
	}

	@Override
	public Object transform(Object input, Object output) {
		try {
			Object[] array = (Object[])input;
			Object obj = array[0];
			Class clazz = obj.getClass();
			int idx = 0;
			if (output == null) {
				output = Array.newInstance(clazz, 1);
			} else {
				int sz = Array.getLength(output);
				// On the first call a supplied array is overwritten at index 0 instead of grown,
				// e.g. a 3-element output keeps length 3.
				if (counter == 0) {
					idx = 0;
				} else {
					// Each later call copies into a new array one longer, for example length 2
					// becomes 3 with the new element at index 2.
					Object na = Array.newInstance(clazz, sz + 1);
					idx = sz;
					System.arraycopy(output, 0, na, 0, sz);
					output = na;
				}
			}
			Array.set(output, idx, obj);
			counter++;
			return output;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
