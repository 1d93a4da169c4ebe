package zenvizo.jms;

import static org.junit.Assert.*;

import javax.jms.InvalidSelectorException;

import org.junit.Test;

import zenvizo.jms.server.FSSelector;

public class FSSelectorTest
{
	boolean sel(String s, FSTextMessage m) throws Exception {
		return new FSSelector(s).matches(m);
	}

	@Test
	public void selectorsFollowTheJmsRules() throws Exception {
		FSTextMessage m = new FSTextMessage("x");
		m.setStringProperty("FileName", "order_12.hl7");
		m.setIntProperty("size", 300);
		m.setJMSType("ORU");
		assertTrue(sel("FileName LIKE 'order\\_%.hl7' ESCAPE '\\' AND size BETWEEN 100 AND 2 * 200", m));
		assertTrue(sel("JMSType IN ('ADT', 'ORU') OR missing = 1", m));
		assertFalse(sel("missing = 1", m));
		assertFalse(sel("NOT (missing = 1)", m));
		assertTrue(sel("missing IS NULL AND size <> 301 AND JMSDeliveryMode = 'PERSISTENT'", m));
		try {
			new FSSelector("size = = 3");
			fail();
		}
		catch (InvalidSelectorException e) {
		}
	}
}
