/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.util.Vector;

/**
 * An operator and its operands: comparisons, AND, OR, NOT, arithmetic, function calls
 * (the operator is the function name) and the parameter marker "?" (no operand).
 */
public class ZExpression implements ZExp
{
    String operator;
    Vector operands;
    boolean function;

    public ZExpression(String operator)
    {
        this.operator = operator;
    }

    public ZExpression(String operator, ZExp left, ZExp right)
    {
        this(operator);
        addOperand(left);
        if (right != null)
            addOperand(right);
    }

    public void addOperand(ZExp e)
    {
        if (operands == null)
            operands = new Vector();
        operands.addElement(e);
    }

    public String getOperator()
    {
        return operator;
    }

    /** The operands, or null when there is none (the "?" marker). */
    public Vector getOperands()
    {
        return operands;
    }

    public ZExp getOperand(int i)
    {
        return (ZExp)operands.elementAt(i);
    }

    public int nbOperands()
    {
        return operands == null ? 0 : operands.size();
    }

    public String toString()
    {
        int n = nbOperands();
        if (function || n == 0)
        {
            if (!function)
                return operator;
            StringBuffer sb = new StringBuffer(operator).append('(');
            for (int i = 0; i < n; i++)
                sb.append(i > 0 ? "," : "").append(getOperand(i));
            return sb.append(')').toString();
        }
        if (n == 1)
            return operator.startsWith("IS ") ? wrap(getOperand(0)) + " " + operator : operator + " " + wrap(getOperand(0));
        if (operator.endsWith("BETWEEN") && n == 3)
            return wrap(getOperand(0)) + " " + operator + " " + wrap(getOperand(1)) + " AND " + wrap(getOperand(2));
        if (operator.endsWith("IN"))
        {
            StringBuffer sb = new StringBuffer(wrap(getOperand(0))).append(' ').append(operator).append(" (");
            for (int i = 1; i < n; i++)
                sb.append(i > 1 ? ", " : "").append(getOperand(i));
            return sb.append(')').toString();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                sb.append(' ').append(operator).append(' ');
            sb.append(wrap(getOperand(i)));
        }
        return sb.toString();
    }

    static String wrap(ZExp e)
    {
        if (e instanceof ZQuery)
            return "(" + e + ")";
        if (e instanceof ZExpression)
        {
            ZExpression x = (ZExpression)e;
            if (!x.function && x.nbOperands() > 1)
                return "(" + e + ")";
        }
        return String.valueOf(e);
    }
}
