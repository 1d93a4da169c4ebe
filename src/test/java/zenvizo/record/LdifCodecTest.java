package zenvizo.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

public class LdifCodecTest {

    @Test
    public void parsesEntriesToXmlAndBackToLdif() throws Exception {
        String ldif = "dn: cn=Jean Dupont,dc=example,dc=org\nobjectClass: inetOrgPerson\ncn: Jean Dupont\nmail: jean@example.org\n\n"
            + "dn: cn=X,dc=org\ncn X without colon\nsn: Y\n";
        DomMappedRecord rec = DelegateRec.createMappedRecord();
        DomMetaDataImpl md = new DomMetaDataImpl();
        md.setParser("zenvizo.record.LdifCodec");
        md.setAssembler("zenvizo.record.LdifCodec");
        rec.setMetaData(md);
        rec.parse(ldif);
        DomIndexedRecord dir = DelegateRec.createIndexedRecord(rec);
        dir.setMetaData(new DomMetaDataImpl());
        String xml = (String) new XmlAssembler().assemble(dir, null, null);
        assertTrue(xml, xml.contains("<inetOrgPerson><dn>cn=Jean Dupont,dc=example,dc=org</dn>"));
        assertTrue(xml, xml.contains("<mail>jean@example.org</mail>"));
        assertTrue(xml, xml.contains("<LDIF><dn>cn=X,dc=org</dn><sn>Y</sn></LDIF>"));
        assertEquals("dn: cn=Jean Dupont,dc=example,dc=org\nobjectClass: inetOrgPerson\ncn: Jean Dupont\nmail: jean@example.org\n\n"
            + "dn: cn=X,dc=org\nobjectClass: LDIF\nsn: Y", ((String) rec.assemble()).replace("\r", "").trim());
    }
}
