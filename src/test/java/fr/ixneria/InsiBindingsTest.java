package fr.ixneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.UnmarshalException;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import fr.ixneria.insilot2.iresultatlot.ResultatGlobal;
import fr.ixneria.insilot2.requeteunitaire.Individu;
import fr.ixneria.insilot2.requeteunitaire.ObjectFactory;
import fr.ixneria.insilot2.requeteunitaire.Requete;
import fr.ixneria.mra.inssansdates.IdentifiantNationalSante;
import fr.ixneria.mra.inssansdates.Matricule;
import fr.ixneria.mra.inssansdates.TraitsDIdentite;

/** The INSi bindings: a verification request marshals to the service's XML, a batch result of that shape unmarshals. */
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
        Matricule mat = new Matricule();
        mat.setNumIdentifiant("2800175123456");
        IdentifiantNationalSante ins = new IdentifiantNationalSante();
        ins.setIdIndividu(mat);
        ins.setOID("1.2.250.1.213.1.4.8");
        TraitsDIdentite traits = new TraitsDIdentite();
        traits.setNomNaissance("DUPONT");
        traits.setListePrenom("JEAN PAUL");
        Individu ind = new ObjectFactory().createIndividu();
        ind.setINSFourni(ins);
        ind.setTraitsIdentiteIndividu(traits);
        Requete req = new ObjectFactory().createRequete();
        req.setIndividuVerifie(ind);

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
        assertEquals("42", res.getChaqueResultatUnitaire(0).getIndividuReq().getIdIndividu().getCle());
    }

    @Test(expected = UnmarshalException.class)
    public void resultInAnotherNamespaceIsRefused() throws Exception {
        JAXBContext.newInstance(fr.ixneria.insilot2.iresultatlot.ObjectFactory.class).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(RESULT.replace("INSiLot2/iResultatLot", "INSiLot2/Autre"))));
    }
}
