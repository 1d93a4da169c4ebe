/*
 * Computes the years, months and days from a given date to today, and renders them through a
 * caller's %y/%m/%d template or as a French phrase; main parses a dd/MM/yyyy argument and prints
 * the result.
 */
package zenvizo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Period;

public class Duree
{
public static void main(String[] args)
       throws Exception
  {
  SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
  Date date = sdf.parse(args[0]);
  System.out.println(Duree.getDuree(date, args.length > 1 ? args[1] : null));
  }

public static String getDuree(Date date, String format)
  {
  Calendar cal0 = Calendar.getInstance();
  LocalDate today = new LocalDate(cal0.get(Calendar.YEAR), cal0.get(Calendar.MONTH) + 1, cal0.get(Calendar.DAY_OF_MONTH));

  Calendar cal = Calendar.getInstance();
  cal.setTime(date);
  LocalDate birthday = new LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

  int nbrDayInMonth = today.minusMonths(1).dayOfMonth().getMaximumValue();

  // Each field is subtracted on its own, so days or months can come out negative and are borrowed
  // below; for example, 20/03/2000 to 05/06/2024 gives 24, 3, -15.
  Period p = Period.fieldDifference(birthday, today);
  int y = p.getYears();
  int m = p.getMonths();
  int d = p.getDays();

  if (d < 0)
    {
    // Borrows the previous month's length: with May's 31 days, -15 becomes 16 and the months drop
    // to 2.
    d = nbrDayInMonth + d;
    m--;
    }

  if (m < 0)
    {
    y--;
    m = 12 + m;
    }

  if (!StringUtility.isEmpty(format))
    {
    format = StringUtility.replace(format, "%y", "" + y);
    format = StringUtility.replace(format, "%m", "" + m);
    format = StringUtility.replace(format, "%d", "" + d);
    return format;
    }
  StringBuilder sb = new StringBuilder("");
  sb.append(y).append(" an");
  if (y > 1)
  {
    sb.append("s");
  }
  sb.append(", ");
  sb.append(m).append(" mois");
  sb.append(", ");
  sb.append(d).append(" jour");
  if (d > 1)
  {
    sb.append("s");
  }
  return sb.toString();
  }
}
