package zenvizo.sql;

/**
 * A user finder method of a generated bean: its name, its select, the columns its
 * parameters stand for (or full parameter descriptions) and what it returns.
 */
public class FindMethod implements Cloneable
{
    String name;
    String select;
    String[] param;
    ParamDescr[] paramDescr;
    String returns;
    String returnName;

    public void setName(String val)
    {
        name = val;
    }

    public String getName()
    {
        return name;
    }

    public void setSelect(String val)
    {
        select = val;
    }

    public String getSelect()
    {
        return select;
    }

    /** The column names of the parameters, in the order of the select's '?'. */
    public void setParam(String[] val)
    {
        param = val;
    }

    public String[] getParam()
    {
        return param;
    }

    /** Column and parameter names, when the parameters are named apart from the columns. */
    public void setParamDescr(ParamDescr[] val)
    {
        paramDescr = val;
    }

    public ParamDescr[] getParamDescr()
    {
        return paramDescr;
    }

    /** The returned class; a Collection when not set. */
    public void setReturns(String val)
    {
        returns = val;
    }

    public String getReturns()
    {
        return returns;
    }

    public void setReturnName(String val)
    {
        returnName = val;
    }

    public String getReturnName()
    {
        return returnName;
    }

    public Object clone() throws CloneNotSupportedException
    {
        FindMethod fm = (FindMethod)super.clone();
        if (param != null)
            fm.param = param.clone();
        if (paramDescr != null)
        {
            fm.paramDescr = new ParamDescr[paramDescr.length];
            for (int i = 0; i < paramDescr.length; i++)
            {
                fm.paramDescr[i] = new ParamDescr();
                fm.paramDescr[i].setColumnName(paramDescr[i].getColumnName());
                fm.paramDescr[i].setParamName(paramDescr[i].getParamName());
            }
        }
        return fm;
    }
}
