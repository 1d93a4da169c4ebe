package zenvizo.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HprimMedCodecTest {

    @Test
    public void parsesAReportAndAssemblesItBack() throws Exception {
        String hpm = "P0001\nDUPONT\nJEAN\n12 RUE DES LILAS\nBAT B\n75011 PARIS\n01/02/1960\n1600275011001 45\n"
            + "D2024-001\n15/03/2024\nCORR000001 DR MARTIN\nPRES000002 DR DURAND\nGlycemie normale\n****LAB****\n"
            + "TEX|Bilan sanguin\nRES|Glycemie|GLY|N|5.1|mmol/L|4.1|6.1|N|F\n****FIN****\n";
        DomIndexedRecordImpl rec = new DomIndexedRecordImpl();
        DomMetaDataImpl md = new DomMetaDataImpl();
        rec.setMetaData(md);
        md.setParser("zenvizo.record.HprimMedCodec");
        md.setAssembler("zenvizo.record.HprimMedCodec");
        md.put("generate-all", "true");
        rec.parse(hpm);
        String xml = (String) rec.toXml();
        assertTrue(xml, xml.contains("<Ville>PARIS</Ville>") && xml.contains("<NomPrescripteur>DR DURAND</NomPrescripteur>")
            && xml.contains("<Resultat1>5.1</Resultat1>"));
        String back = ((String) rec.assemble()).replace("\r", "");
        assertTrue(back, back.startsWith("P0001\nDUPONT\nJEAN\n"));
        assertTrue(back, back.contains("RES|Glycemie|GLY|N|5.1|mmol/L|4.1|6.1|N|F|\n****FIN****"));
    }

    @Test
    public void keepsThePrescriberCodeOfALineWithoutName() throws Exception {
        DomIndexedRecordImpl rec = new DomIndexedRecordImpl();
        DomMetaDataImpl md = new DomMetaDataImpl();
        rec.setMetaData(md);
        md.setParser("zenvizo.record.HprimMedCodec");
        rec.parse("P0001\nDUPONT\nJEAN\n\n\n75011 PARIS\n01/02/1960\n\nD2024-001\n15/03/2024\nCORR000001 DR MARTIN\nPRES000002 \n****FIN****\n");
        String xml = (String) rec.toXml();
        assertTrue(xml, xml.contains("<CodePrescripteur>PRES000002</CodePrescripteur>"));
    }
}
