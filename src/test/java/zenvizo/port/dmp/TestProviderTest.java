package zenvizo.port.dmp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.port.PortRun;

/** TestProvider: the JAX-WS provider the DMP port gets is CXF's. */
public class TestProviderTest {
	@Test
	public void jaxwsProviderIsCxf() throws Exception {
		String out = PortRun.run("zenvizo.port.dmp.TestProvider");
		assertTrue(out, out.contains("WS-PROVIDER org.apache.cxf.jaxws.spi.ProviderImpl@"));
	}
}
