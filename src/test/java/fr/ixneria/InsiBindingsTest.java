package fr.ixneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.UnmarshalException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requeteunitaire.ObjectFactory;
import fr.ixneria.insilot2.requeteunitaire.Requete;

/** The INSi bindings: a verification request built by the insi port marshals to the service's XML, a batch result of that shape unmarshals back to the port's beans. */
public class InsiBindingsTest {

    private static final String RESULT = "<r:LeResultatDuLot xmlns:r='http://www.ixneria.fr/INSiLot2/iResultatLot'"
            + " xmlns:c='http://www.ixneria.fr/MRA/CommunLot' xmlns:u='http://www.ixneria.fr/INSiLot2/REPUnitaire'"
            + " xmlns:i='http://www.ixneria.fr/MRA/InsSansDates'>"
            + "<r:LotReqConcerne><c:IdLot>LOT-1</c:IdLot><c:NbDocReq>1</c:NbDocReq></r:LotReqConcerne>"
            + "<r:CrGlobal><c:CR><c:Code>00</c:Code><c:Libelle>OK</c:Libelle></c:CR></r:CrGlobal>"
            + "<r:ChaqueResultatUnitaire><u:CrUnitaire><c:CR><c:Code>01</c:Code></c:CR></u:CrUnitaire>"
            + "<u:IndividuReq><i:IdIndividu><i:NumIdentifiant>2800175123456</i:NumIdentifiant><i:Cle>42</i:Cle></i:IdIndividu>"
            + "<i:OID>1.2.250.1.213.1.4.8</i:OID></u:IndividuReq></r:ChaqueResultatUnitaire></r:LeResultatDuLot>";

    @Test
    public void requestMarshalsAndResultUnmarshals() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class,
                fr.ixneria.insilot2.iresultatlot.ObjectFactory.class);
        // the request as the insi port builds it from its beans
        zenvizo.port.insi.bean.Matricule mat = new zenvizo.port.insi.bean.Matricule();
        mat.setNumIdentifiant("2800175123456");
        zenvizo.port.insi.bean.IdentifiantNationalSante ins = new zenvizo.port.insi.bean.IdentifiantNationalSante();
        ins.setIdIndividu(mat);
        ins.setOID(zenvizo.port.insi.bean.IdentifiantNationalSante.oid_nir);
        zenvizo.port.insi.bean.TraitsDIdentite traits = new zenvizo.port.insi.bean.TraitsDIdentite();
        traits.setNomNaissance("DUPONT");
        traits.setPrenoms(new String[] { "JEAN", "PAUL" });
        zenvizo.port.insi.bean.Individu ind = new zenvizo.port.insi.bean.Individu();
        ind.setIns(ins);
        ind.setTraitsIdentite(traits);
        zenvizo.port.insi.bean.Requete bean = new zenvizo.port.insi.bean.Requete();
        bean.setIndividu(ind);
        Requete req = zenvizo.port.insi.bean.Requete.toAnsReq(bean);

        StringWriter out = new StringWriter();
        ctx.createMarshaller().marshal(new ObjectFactory().createRequeteUnitaire(req), out);
        String xml = out.toString();
        assertTrue(xml, xml.contains("=\"http://www.ixneria.fr/MRA/InsSansDates\"") && xml.contains("ListePrenom>JEAN PAUL<"));
        Requete back = (Requete) ((JAXBElement<?>) ctx.createUnmarshaller().unmarshal(new StringReader(xml))).getValue();
        assertEquals("2800175123456", back.getIndividuVerifie().getINSFourni().getIdIndividu().getNumIdentifiant());

        ResultatGlobal res = (ResultatGlobal) ((JAXBElement<?>) ctx.createUnmarshaller()
                .unmarshal(new StringReader(RESULT))).getValue();
        assertEquals("LOT-1", res.getLotReqConcerne().getIdLot());
        assertEquals("00", res.getCrGlobal().getCR().getCode());
        assertEquals(1, res.getChaqueResultatUnitaireLength());
        // and back to the port's bean
        zenvizo.port.insi.bean.IdentifiantNationalSante back2 = zenvizo.port.insi.bean.IdentifiantNationalSante
                .fromAnsMra(res.getChaqueResultatUnitaire(0).getIndividuReq());
        assertEquals("42", back2.getIdIndividu().getCle());
        assertTrue(!back2.isNia());
    }

    /** A lot's timestamps, read from a result into the port's bean and sent back in a request, keep their milliseconds. */
    @Test
    public void lotTimestampsKeepTheirMilliseconds() throws Exception {
        fr.ixneria.mra.communlot.LotDemandes ans = new fr.ixneria.mra.communlot.ObjectFactory().createLotDemandes();
        XMLGregorianCalendar t = DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-14T10:20:30.045");
        ans.setHorodatageLotReq(t);
        ans.setHorodatageLotRep(t);
        zenvizo.port.insi.bean.LotDemandes bean = zenvizo.port.insi.bean.LotDemandes.fromAnsMra(ans);
        assertEquals("14/12/2026 10:20:30.0045", bean.getHorodatageRequete());
        fr.ixneria.mra.communlot.LotDemandes back = zenvizo.port.insi.bean.LotDemandes.toAnsMra(bean);
        assertEquals(45, back.getHorodatageLotReq().getMillisecond());
        assertEquals(45, back.getHorodatageLotRep().getMillisecond());
    }

    @Test(expected = UnmarshalException.class)
    public void resultInAnotherNamespaceIsRefused() throws Exception {
        JAXBContext.newInstance(fr.ixneria.insilot2.iresultatlot.ObjectFactory.class).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(RESULT.replace("INSiLot2/iResultatLot", "INSiLot2/Autre"))));
    }

    @Test
    public void assertionMarshalsAsTheSecurityHeaderCarriesIt() throws Exception {
        // as InsiPort.getAssertionVitale builds it and buildAssertionNode marshals it
        oasis.names.tc.saml._2_0.assertion.ObjectFactory f = new oasis.names.tc.saml._2_0.assertion.ObjectFactory();
        oasis.names.tc.saml._2_0.assertion.AssertionType as = f.createAssertionType();
        as.setVersion("2.0");
        as.setID("_a1");
        oasis.names.tc.saml._2_0.assertion.NameIDType id = f.createNameIDType();
        id.setNameQualifier("VITALE");
        id.setValue("000001234567");
        oasis.names.tc.saml._2_0.assertion.SubjectType subject = f.createSubjectType();
        subject.getContent().add(f.createNameID(id));
        as.setSubject(subject);
        oasis.names.tc.saml._2_0.assertion.AttributeType att = f.createAttributeType();
        att.setName("secteurActivite");
        att.setAttributeValue(new String[] { "SA07" });
        oasis.names.tc.saml._2_0.assertion.AttributeStatementType[] st = { f.createAttributeStatementType() };
        st[0].setAttributeOrEncryptedAttribute(new Object[] { att });
        as.setStatementOrAuthnStatementOrAuthzDecisionStatement(st);
        JAXBContext jc = JAXBContext.newInstance("oasis.names.tc.saml._2_0.assertion");
        StringWriter out = new StringWriter();
        jc.createMarshaller().marshal(f.createAssertion(as), out);
        String xml = out.toString();
        assertTrue(xml, xml.contains("<Assertion Version=\"2.0\" ID=\"_a1\" xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\"")
                && xml.contains("<Subject><NameID NameQualifier=\"VITALE\">000001234567</NameID></Subject>")
                && xml.contains("xsi:type=\"xs:string\""));
    }
}
