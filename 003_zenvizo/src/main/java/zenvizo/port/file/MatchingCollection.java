package zenvizo.port.file;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import zenvizo.record.cci.DomRecord;

/**
 * The records of a RandomAccess data file that match a criteria record (RandomAccess.search):
 * each iteration searches the file from its start and returns, for every matching record in file
 * order, a copy of the criteria record filled with it.
 */
class MatchingCollection extends AbstractCollection {
	final RandomAccess file;
	final DomRecord criteria;

	MatchingCollection(RandomAccess file, DomRecord criteria) {
		this.file = file;
		this.criteria = criteria;
	}

	@Override
	public Iterator iterator() {
		return new Iterator() {
			boolean first = true;
			DomRecord next = fetch();

			DomRecord fetch() {
				try {
					DomRecord r = file.get((DomRecord) criteria.clone(), first);
					first = false;
					return r;
				}
				catch (IOException x) {
					throw new IllegalStateException("search " + file.getFileName() + ": " + x.getMessage(), x);
				}
			}

			public boolean hasNext() {
				return next != null;
			}

			public Object next() {
				if (next == null)
					throw new NoSuchElementException();
				DomRecord r = next;
				next = fetch();
				return r;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public int size() {
		int n = 0;
		for (Iterator it = iterator(); it.hasNext(); it.next())
			n++;
		return n;
	}
}
