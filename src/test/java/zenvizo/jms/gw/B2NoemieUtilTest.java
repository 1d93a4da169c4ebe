package zenvizo.jms.gw;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class B2NoemieUtilTest
{
	/** the recipient of a B2 file is the address of its first 128-character record only */
	@Test
	public void recipientIsReadFromTheFirstRecord() throws Exception {
		File b2 = File.createTempFile("noemie", ".b2");
		try {
			Files.write(b2.toPath(), String.format("%-128s%-128s", "000TE123456789 CPAM01751 b2.cpam@caisse.example 20261212",
				"101 other@record.example").getBytes());
			assertEquals("b2.cpam@caisse.example", B2NoemieUtil.getRcptEmailAddressFromB2File(b2.getPath(), false));
			Files.write(b2.toPath(), String.format("%-128s\r\n%-128s", "000TE123456789 CPAM01751", "101 other@record.example").getBytes());
			assertNull(B2NoemieUtil.getRcptEmailAddressFromB2File(b2.getPath(), false));
		}
		finally {
			b2.delete();
		}
	}
}
