/*
 * Stand-in for the Zql SQL parser (org.gibello.zql), which Maven Central does not serve:
 * a small working parser of SELECT, INSERT, UPDATE and DELETE statements with only the
 * members the project calls (zenvizo.sql.parser.SqlParser, zenvizo.tools.SqlLess).
 */
package org.gibello.zql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Reads SQL statements, each ended by ';', from a stream. Identifiers may be dotted,
 * quoted ("x") or bracketed ([x y]); strings are single-quoted; '?' is a parameter marker.
 */
public class ZqlParser
{
    String text;
    int pos;
    ArrayList tokens;
    int tk;

    static final int END = 0, IDENT = 1, NUMBER = 2, STRING = 3, SYMBOL = 4;

    public ZqlParser()
    {
    }

    public void initParser(InputStream in)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            for (int n; (n = in.read(buf)) > 0;)
                bos.write(buf, 0, n);
        }
        catch (IOException x)
        {
            throw new IllegalArgumentException(x.toString());
        }
        text = bos.toString();
        pos = 0;
    }

    /** The next statement, or null when only blanks are left. */
    public ZStatement readStatement() throws ParseException
    {
        int end = statementEnd();
        String st = text.substring(pos, end).trim();
        int start = pos;
        pos = Math.min(end + 1, text.length());
        if (st.length() == 0)
        {
            if (end >= text.length())
                return null;
            return readStatement();
        }
        if (end >= text.length())
            throw new ParseException("Missing ';' at the end of the statement", end);
        tokenize(st, start);
        ZStatement s;
        String kw = peekWord();
        if ("SELECT".equals(kw))
            s = query();
        else if ("INSERT".equals(kw))
            s = insert();
        else if ("UPDATE".equals(kw))
            s = update();
        else if ("DELETE".equals(kw))
            s = delete();
        else
            throw error("Expected SELECT, INSERT, UPDATE or DELETE");
        if (type() != END)
            throw error("Unexpected " + value());
        return s;
    }

    int statementEnd()
    {
        char quote = 0;
        for (int i = pos; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
            }
            else if (c == '\'' || c == '"')
                quote = c;
            else if (c == '[')
                quote = ']';
            else if (c == ';')
                return i;
        }
        return text.length();
    }

    // ---------------------------------------------------------------- tokens

    void tokenize(String s, int offset)
    {
        tokens = new ArrayList();
        tk = 0;
        int i = 0;
        int n = s.length();
        while (i < n)
        {
            char c = s.charAt(i);
            int at = offset + i;
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'')
            {
                StringBuffer sb = new StringBuffer();
                i++;
                while (true)
                {
                    if (i >= n)
                        throw new IllegalArgumentException("Unterminated string at " + at);
                    char d = s.charAt(i++);
                    if (d == '\'')
                    {
                        if (i < n && s.charAt(i) == '\'')
                        {
                            sb.append('\'');
                            i++;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                }
                tokens.add(new Object[] {Integer.valueOf(STRING), sb.toString(), Integer.valueOf(at)});
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
            {
                int b = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
                    i++;
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
                {
                    i++;
                    if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
                        i++;
                    while (i < n && Character.isDigit(s.charAt(i)))
                        i++;
                }
                tokens.add(new Object[] {Integer.valueOf(NUMBER), s.substring(b, i), Integer.valueOf(at)});
            }
            else if (c == '"' || c == '[' || Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@')
            {
                // a dotted name, each part plain, quoted or bracketed
                StringBuffer sb = new StringBuffer();
                while (true)
                {
                    char d = s.charAt(i);
                    if (d == '"' || d == '[')
                    {
                        char close = d == '"' ? '"' : ']';
                        int e = s.indexOf(close, i + 1);
                        if (e < 0)
                            throw new IllegalArgumentException("Unterminated name at " + at);
                        sb.append(s, i + 1, e);
                        i = e + 1;
                    }
                    else
                    {
                        int b = i;
                        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$#@".indexOf(s.charAt(i)) >= 0))
                            i++;
                        if (i == b)
                            break;
                        sb.append(s, b, i);
                    }
                    if (i + 1 < n && s.charAt(i) == '.' && s.charAt(i + 1) != ' ')
                    {
                        sb.append('.');
                        i++;
                        if (s.charAt(i) == '*')
                        {
                            sb.append('*');
                            i++;
                            break;
                        }
                    }
                    else
                        break;
                }
                tokens.add(new Object[] {Integer.valueOf(IDENT), sb.toString(), Integer.valueOf(at)});
            }
            else
            {
                String sym = String.valueOf(c);
                if (i + 1 < n)
                {
                    String two = s.substring(i, i + 2);
                    if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||"))
                        sym = two;
                }
                if ("=<>!|+-*/%(),?".indexOf(c) < 0)
                    throw new IllegalArgumentException("Unexpected character '" + c + "' at " + at);
                tokens.add(new Object[] {Integer.valueOf(SYMBOL), sym, Integer.valueOf(at)});
                i += sym.length();
            }
        }
    }

    int type()
    {
        return tk < tokens.size() ? ((Integer)((Object[])tokens.get(tk))[0]).intValue() : END;
    }

    String value()
    {
        return tk < tokens.size() ? (String)((Object[])tokens.get(tk))[1] : "end of statement";
    }

    /** The current token upper-cased when it is a word, else null. */
    String peekWord()
    {
        return type() == IDENT ? value().toUpperCase() : null;
    }

    boolean isWord(String w)
    {
        return w.equals(peekWord());
    }

    boolean acceptWord(String w)
    {
        if (!isWord(w))
            return false;
        tk++;
        return true;
    }

    void expectWord(String w) throws ParseException
    {
        if (!acceptWord(w))
            throw error("Expected " + w);
    }

    boolean isSymbol(String s)
    {
        return type() == SYMBOL && s.equals(value());
    }

    boolean acceptSymbol(String s)
    {
        if (!isSymbol(s))
            return false;
        tk++;
        return true;
    }

    void expectSymbol(String s) throws ParseException
    {
        if (!acceptSymbol(s))
            throw error("Expected '" + s + "'");
    }

    String name() throws ParseException
    {
        if (type() != IDENT)
            throw error("Expected a name");
        return (String)((Object[])tokens.get(tk++))[1];
    }

    ParseException error(String msg)
    {
        int at = tk < tokens.size() ? ((Integer)((Object[])tokens.get(tk))[2]).intValue() : text.length();
        return new ParseException(msg + " at " + at + " (found " + value() + ")", at);
    }

    static final String[] RESERVED = {"FROM", "WHERE", "GROUP", "HAVING", "ORDER", "UNION", "INNER", "LEFT",
        "RIGHT", "FULL", "OUTER", "CROSS", "JOIN", "ON", "SET", "VALUES", "AND", "OR", "NOT", "AS", "ASC", "DESC",
        "LIKE", "IN", "IS", "BETWEEN", "SELECT"};

    boolean reserved()
    {
        String w = peekWord();
        if (w == null)
            return false;
        for (int i = 0; i < RESERVED.length; i++)
            if (RESERVED[i].equals(w))
                return true;
        return false;
    }

    /** An optional alias: AS name, or a plain name that is no keyword. */
    String alias() throws ParseException
    {
        if (acceptWord("AS"))
        {
            if (type() == STRING)
                return (String)((Object[])tokens.get(tk++))[1];
            return name();
        }
        if (type() == IDENT && !reserved())
            return name();
        return null;
    }

    // ---------------------------------------------------------------- statements

    ZQuery query() throws ParseException
    {
        expectWord("SELECT");
        ZQuery q = new ZQuery();
        if (acceptWord("DISTINCT"))
            q.distinct = true;
        else
            acceptWord("ALL");
        do
        {
            if (acceptSymbol("*"))
                q.select.addElement(new ZSelectItem(new ZConstant("*", ZConstant.COLUMNNAME), null));
            else
            {
                ZExp e = expression();
                String a = alias();
                q.select.addElement(new ZSelectItem(e, a));
            }
        }
        while (acceptSymbol(","));
        expectWord("FROM");
        ZExp on = null;
        do
        {
            q.from.addElement(fromItem());
            while (true)
            {
                boolean join = false;
                if (acceptWord("INNER") || acceptWord("CROSS"))
                    join = true;
                else if (acceptWord("LEFT") || acceptWord("RIGHT") || acceptWord("FULL"))
                {
                    acceptWord("OUTER");
                    join = true;
                }
                if (!acceptWord("JOIN"))
                {
                    if (join)
                        throw error("Expected JOIN");
                    break;
                }
                q.from.addElement(fromItem());
                if (acceptWord("ON"))
                    on = and(on, expression());
            }
        }
        while (acceptSymbol(","));
        if (acceptWord("WHERE"))
            q.where = and(on, expression());
        else
            q.where = on;
        if (acceptWord("GROUP"))
        {
            expectWord("BY");
            q.groupBy = new Vector();
            do
                q.groupBy.addElement(expression());
            while (acceptSymbol(","));
            if (acceptWord("HAVING"))
                q.having = expression();
        }
        if (acceptWord("ORDER"))
        {
            expectWord("BY");
            q.orderBy = new Vector();
            do
            {
                ZExp e = expression();
                String dir = acceptWord("DESC") ? "DESC" : acceptWord("ASC") ? "ASC" : null;
                q.orderBy.addElement(new ZSelectItem(e, dir));
            }
            while (acceptSymbol(","));
        }
        return q;
    }

    static ZExp and(ZExp a, ZExp b)
    {
        if (a == null)
            return b;
        return new ZExpression("AND", a, b);
    }

    ZFromItem fromItem() throws ParseException
    {
        String table = name();
        return new ZFromItem(table, alias());
    }

    ZInsert insert() throws ParseException
    {
        expectWord("INSERT");
        expectWord("INTO");
        ZInsert ins = new ZInsert();
        ins.table = name();
        if (acceptSymbol("("))
        {
            ins.columns = new Vector();
            do
                ins.columns.addElement(name());
            while (acceptSymbol(","));
            expectSymbol(")");
        }
        if (acceptWord("VALUES"))
        {
            expectSymbol("(");
            ins.values = new Vector();
            do
                ins.values.addElement(expression());
            while (acceptSymbol(","));
            expectSymbol(")");
        }
        else if (isWord("SELECT"))
            ins.query = query();
        else
            throw error("Expected VALUES or SELECT");
        return ins;
    }

    ZUpdate update() throws ParseException
    {
        expectWord("UPDATE");
        ZUpdate upd = new ZUpdate();
        upd.table = name();
        if (!isWord("SET"))
            upd.alias = alias();
        expectWord("SET");
        do
        {
            String col = name();
            expectSymbol("=");
            upd.columns.addElement(col);
            upd.set.put(col, expression());
        }
        while (acceptSymbol(","));
        if (acceptWord("WHERE"))
            upd.where = expression();
        return upd;
    }

    ZDelete delete() throws ParseException
    {
        expectWord("DELETE");
        acceptWord("FROM");
        ZDelete del = new ZDelete();
        del.table = name();
        if (acceptWord("WHERE"))
            del.where = expression();
        return del;
    }

    // ---------------------------------------------------------------- expressions

    ZExp expression() throws ParseException
    {
        ZExp e = andExpression();
        while (acceptWord("OR"))
            e = new ZExpression("OR", e, andExpression());
        return e;
    }

    ZExp andExpression() throws ParseException
    {
        ZExp e = notExpression();
        while (acceptWord("AND"))
            e = new ZExpression("AND", e, notExpression());
        return e;
    }

    ZExp notExpression() throws ParseException
    {
        if (acceptWord("NOT"))
            return new ZExpression("NOT", notExpression(), null);
        if (acceptWord("EXISTS"))
        {
            expectSymbol("(");
            ZQuery q = query();
            expectSymbol(")");
            return new ZExpression("EXISTS", q, null);
        }
        return comparison();
    }

    ZExp comparison() throws ParseException
    {
        ZExp left = additive();
        String[] ops = {"=", "<>", "!=", "<", ">", "<=", ">="};
        for (int i = 0; i < ops.length; i++)
            if (acceptSymbol(ops[i]))
                return new ZExpression(ops[i], left, additive());
        if (acceptWord("IS"))
        {
            String op = acceptWord("NOT") ? "IS NOT NULL" : "IS NULL";
            expectWord("NULL");
            return new ZExpression(op, left, null);
        }
        boolean not = acceptWord("NOT");
        if (acceptWord("LIKE"))
            return new ZExpression(not ? "NOT LIKE" : "LIKE", left, additive());
        if (acceptWord("BETWEEN"))
        {
            ZExpression b = new ZExpression(not ? "NOT BETWEEN" : "BETWEEN", left, additive());
            expectWord("AND");
            b.addOperand(additive());
            return b;
        }
        if (acceptWord("IN"))
        {
            ZExpression in = new ZExpression(not ? "NOT IN" : "IN", left, null);
            expectSymbol("(");
            if (isWord("SELECT"))
                in.addOperand(query());
            else
                do
                    in.addOperand(expression());
                while (acceptSymbol(","));
            expectSymbol(")");
            return in;
        }
        if (not)
            throw error("Expected LIKE, BETWEEN or IN after NOT");
        return left;
    }

    ZExp additive() throws ParseException
    {
        ZExp e = multiplicative();
        while (isSymbol("+") || isSymbol("-") || isSymbol("||"))
        {
            String op = value();
            tk++;
            e = new ZExpression(op, e, multiplicative());
        }
        return e;
    }

    ZExp multiplicative() throws ParseException
    {
        ZExp e = unary();
        while (isSymbol("*") || isSymbol("/") || isSymbol("%"))
        {
            String op = value();
            tk++;
            e = new ZExpression(op, e, unary());
        }
        return e;
    }

    ZExp unary() throws ParseException
    {
        if (acceptSymbol("-"))
            return new ZExpression("-", unary(), null);
        acceptSymbol("+");
        return primary();
    }

    ZExp primary() throws ParseException
    {
        int t = type();
        if (acceptSymbol("?"))
            return new ZExpression("?");
        if (acceptSymbol("("))
        {
            ZExp e = isWord("SELECT") ? (ZExp)query() : expression();
            expectSymbol(")");
            return e;
        }
        if (t == NUMBER)
            return new ZConstant((String)((Object[])tokens.get(tk++))[1], ZConstant.NUMBER);
        if (t == STRING)
            return new ZConstant((String)((Object[])tokens.get(tk++))[1], ZConstant.STRING);
        if (t == IDENT && !reserved())
        {
            if (acceptWord("NULL"))
                return new ZConstant("NULL", ZConstant.NULL);
            String n = name();
            if (acceptSymbol("("))
            {
                Integer nargs = ZUtils.isCustomFunction(n);
                if (nargs == null)
                    throw error("Unknown function " + n);
                ZExpression f = new ZExpression(n);
                f.function = true;
                if (!acceptSymbol(")"))
                {
                    acceptWord("DISTINCT");
                    do
                    {
                        if (acceptSymbol("*"))
                            f.addOperand(new ZConstant("*", ZConstant.COLUMNNAME));
                        else
                            f.addOperand(expression());
                    }
                    while (acceptSymbol(","));
                    expectSymbol(")");
                }
                if (nargs.intValue() >= 0 && f.nbOperands() != nargs.intValue())
                    throw error("Function " + n + " takes " + nargs + " arguments");
                return f;
            }
            return new ZConstant(n, ZConstant.COLUMNNAME);
        }
        throw error("Unexpected");
    }
}
