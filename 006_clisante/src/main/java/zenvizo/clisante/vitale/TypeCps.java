/*
 * Maps a two-character card type code to its three-letter label, falling back to "INCONNU" for any
 * unlisted code.
 */
package zenvizo.clisante.vitale;

public class TypeCps
{
    public final static String TYPE_CPS = "00";
    public final static String TYPE_CPE = "01";
    public final static String TYPE_CPF = "02";
    public final static String TYPE_CDE = "03";

    /**
     * A null value makes the string switch throw NullPointerException.
     */
    protected static String returnValue(String value)
    {
        String callBack = null;
        switch (value)
        {
            case TYPE_CPS:
                callBack = "CPS";
                break;
            case TYPE_CPE:
                callBack = "CPE";
                break;
            case TYPE_CPF:
                callBack = "CPF";
                break;
            case TYPE_CDE:
                callBack = "CDE";
                break;
            // Any other code, such as "04" or "0", yields "INCONNU".
            default:
                callBack = "INCONNU";
                break;
        }

        return callBack;
    }
}
