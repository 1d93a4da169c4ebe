/*
 * Removes segments that a parse never filled from a health message record. It acts only on records
 * whose metadata names HealthDelimiterParser as parser and whose xmd-remove-empty-segments
 * attribute is "true". It then walks the message and group levels of the indexed view and drops
 * untouched segments whose names appear in a fixed list.
 */
package zenvizo.record;

import java.util.ListIterator;

import zenvizo.util.ClassVersion;

@ClassVersion(date = "31/01/2018", reason = "First version")
public class HealthUtility
{
    /**
     * Segment names eligible for removal. An untouched segment whose name is not in this list is
     * kept.
     */
    final static String[] segments = {
        "OBR",  "OBX",  "DG1",  "DRG",  "NK1",  "ABS",  "ACC",  "ADD",  "AFF",  "AIG",
        "AIL",  "AIP",  "AIS",  "AL1",  "APR",  "ARQ",  "AUT",  "BLC",  "BLG",  "BPO",
        "BPX",  "BTX",  "CDM",  "CER",  "CM0",  "CM1",  "CM2",  "CNS",  "CSP",  "CSR",
        "CSS",  "CTD",  "CTI",  "DB1",  "DSC",  "DSP",  "ECD",  "ECR",  "EDU",  "EQL",
        "EQP",  "EQU",  "ERQ",  "ERR",  "EVN",  "FAC",  "FT1",  "GOL",  "GP1",  "GP2",
        "GT1",  "IAM",  "IIM",  "IN1",  "IN2",  "IN3",  "INV",  "IPC",  "ISD",  "LAN",
        "LCC",  "LCH",  "LDP",  "LOC",  "LRL",  "MFA",  "MFE",  "MFI",  "MRG",  "MSA",
        "MSH",  "NCK",  "NDS",  "NPU",  "NSC",  "NST",  "NTE",  "ODS",  "ODT",  "OM1",
        "OM2",  "OM3",  "OM4",  "OM5",  "OM6",  "OM7",  "ORC",  "ORG",  "OVR",  "PCR",
        "PD1",  "PDA",  "PDC",  "PEO",  "PES",  "PID",  "PR1",  "PRA",  "PRB",  "PRC",
        "PRD",  "PSH",  "PTH",  "PV1",  "PV2",  "QAK",  "QID",  "QPD",  "QRD",  "QRF",
        "QRI",  "RCP",  "RDF",  "RDT",  "RF1",  "RGS",  "RMI",  "ROL",  "RQ1",  "RQD",
        "RXA",  "RXC",  "RXD",  "RXE",  "RXG",  "RXO",  "RXR",  "SAC",  "SCH",  "SFT",
        "SID",  "SPM",  "SPR",  "STF",  "TCC",  "TCD",  "TQ1",  "TQ2",  "TXA",  "UB1",
        "UB2",  "URD",  "URS",  "VAR",  "ZBE",  "ZFP",  "ZFV",  "ZFM",  "ZFU",  "ZTA",
        "AP",   "AC",   "C"
    };
    
    public static void removeEmptySegments(DomRecordImpl rec) { removeEmptySegments(rec, false); }

    /**
     * Both conditions are needed: the parser named in the metadata must be exactly this class
     * name, and the attribute must read "true". Otherwise nothing changes and debug only logs the
     * skip. A record without metadata is ignored.
     */
    public static void removeEmptySegments(DomRecordImpl rec, boolean debug)
    {
        DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
        if (md==null) return;
        if ( "zenvizo.record.HealthDelimiterParser".equals(md.getParser())
               && "true".equals(rec.getAttribute("xmd-remove-empty-segments")))
        {
            DomIndexedRecordImpl xir = null;
            if (rec instanceof DomMappedRecordImpl) xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)rec).getIndexedRecord();
            else xir = (DomIndexedRecordImpl)rec;
            removeEmptyElements(rec, xir, debug);
        }
        else if (debug) System.err.println("HealthUtility.removeEmptySegments skipped for "+rec.getRecordName());
    }
    
    /**
     * Only records whose key ends in "_MSG" or "_GRP" are scanned, and the children are removed
     * through the iterator so the scan goes on with the next child. An untouched child is removed
     * only when its key ends in "_SEG" and its name is listed. An untouched group is kept and not
     * entered. A touched child is searched recursively, and that call returns at once for a
     * segment.
     */
    private static void removeEmptyElements(DomRecordImpl root, DomIndexedRecordImpl rec, boolean debug)
    {
        DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
        String key = md.getRecordKey();
        if (!key.endsWith("_MSG") && !key.endsWith("_GRP")) return;
        for (ListIterator it = rec.listIterator(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof DomIndexedRecordImpl)
            {
                DomIndexedRecordImpl ir = (DomIndexedRecordImpl)o;
                if (!ir.isTouched()) 
                {
                    md = (DomMetaDataImpl)ir.getMetaData();
                    if (!md.getRecordKey().endsWith("_SEG")) continue;
                    String name = ir.getRecordName();
                    for (String s : segments)
                    {
                        if (s.equals(name)) 
                        {
                            it.remove();
                            if (debug)
                            System.err.println("HealthUtility.removeSegment "+name+" key "+md.getRecordKey()+" "+it.hashCode());
                            break;
                        }
                    }
                }
                else
                {
                    removeEmptyElements(root, ir, debug);
                }
            }
        }
    }

}
