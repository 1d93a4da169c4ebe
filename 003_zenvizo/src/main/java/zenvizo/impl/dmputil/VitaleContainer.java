/*
 * Bean holding the card data entries, a serial number and a detail flag. addVitaleData() appends
 * one entry by copying into an array one element longer and ignores null. getValidInscNumber()
 * counts the entries that have an insc value.
 */
package zenvizo.impl.dmputil;

import zenvizo.port.dmp.dmputil.BaseBean;
import zenvizo.port.dmp.dmputil.VitaleData;
import zenvizo.util.StringUtility;

public class VitaleContainer extends BaseBean
{
	private static final long	serialVersionUID	= 3602737001710668798L;

	VitaleData[]				vitaleData;
	String						numSerie;
	boolean						checkDetail;

	public VitaleData[] getVitaleData()
	{
		return vitaleData;
	}

	public void setVitaleData( final VitaleData[] vitaleData )
	{
		this.vitaleData = vitaleData;
	}

	public void addVitaleData( final VitaleData vitaleInsc )
	{
		if( vitaleInsc == null ) return;
		int idx = 0;
		if( vitaleData == null )
		{
			vitaleData = new VitaleData[1];
		}
		else
		{
			// Each append copies the whole array, so n appends cost about n²/2 element copies.
			VitaleData[] tmp = new VitaleData[vitaleData.length + 1];
			idx = vitaleData.length;
			System.arraycopy(vitaleData, 0, tmp, 0, vitaleData.length);
			vitaleData = tmp;
		}
		vitaleData[idx] = vitaleInsc;
	}

	public String getNumSerie()
	{
		return numSerie;
	}

	public void setNumSerie( String numSerie )
	{
		this.numSerie = numSerie;
	}

	public boolean isCheckDetail()
	{
		return checkDetail;
	}

	public void setCheckDetail( boolean checkDetail )
	{
		this.checkDetail = checkDetail;
	}
	
	public int getValidInscNumber()
	{
		int ret = 0;
		if( vitaleData != null )
		{
			for( int i = 0; i < vitaleData.length; i++ )
			{
				// Null entries and entries with an empty insc are skipped, e.g. {a with "123",
				// null, b with ""} gives 1.
				if( vitaleData[i] != null && !StringUtility.isEmpty(vitaleData[i].getInsc()) ) ret++;
			}
		}
		return ret;
	}

}
