/*
 * Looks up rows of the PATIENT_INFO table over a JDBC connection and maps each one to a
 * PatientInfo. populate() matches on usual name and birth date taken from the card data of a
 * DmpInfo, adds every matching row to it and rethrows SQL errors. checkIpp() matches on IPP and
 * returns the first row, or null. Both read the same fourteen columns by position and format the
 * birth date as dd/MM/yyyy.
 */
package zenvizo.impl.dmputil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import zenvizo.port.dmp.dmputil.DmpInfo;
import zenvizo.port.dmp.dmputil.PatientInfo;

public class TestReadPatientInfo
{
	public void populate( final Connection conn, final DmpInfo dmpInfo ) throws SQLException
	{
		System.err.println("==> TestReadPatientInfo.populate("+dmpInfo+")");
		PreparedStatement pspatinfo = null;
		ResultSet rs = null;
		try
		{
			// NOM_USUEL is compared with the upper-cased parameter, and the birth date is turned
			// into a java.sql.Date through its millisecond time.
			pspatinfo = conn.prepareStatement("select IPP,NOM_USUEL,NOM_PATRONYMIQUE,PRENOM,SEXE,CIVILITE,DATE_NAISSANCE,ADDR1,ADDR2,VILLE,CODE_POSTAL,TELEPHONE_FIXE,TELEPHONE_MOBILE,EMAIL from PATIENT_INFO where NOM_USUEL=upper(?) and DATE_NAISSANCE=?");
			pspatinfo.setString(1, dmpInfo.getVitaleData().getNomUsuel());
			pspatinfo.setDate(2, new Date(dmpInfo.getVitaleData().getDateNaissance().getTime()));
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			rs = pspatinfo.executeQuery();
			// Patient info is set to null before the loop, then each row is added with
			// addPatientInfo.
			dmpInfo.setPatientInfo(null);
			while( rs.next() )
			{
				PatientInfo pi = new PatientInfo();
				pi.setIppAlpha(rs.getString(1));
				// A non-numeric IPP such as "A12" leaves the numeric ipp unset and keeps only the
				// string form.
				try
				{
				pi.setIpp(Integer.parseInt(pi.getIppAlpha())); // try to set numeric ipp if possible
				}
				catch (Exception eeee) { }
				pi.setNomUsuel(rs.getString(2));
				pi.setNomPatronymique(rs.getString(3));
				pi.setPrenom(rs.getString(4));
				pi.setSexe(rs.getString(5));
				pi.setCivilite(rs.getString(6));
				pi.setDateNaissance(sdf.format(rs.getDate(7)));
				pi.setAddr1(rs.getString(8));
				pi.setAddr2(rs.getString(9));
				pi.setVille(rs.getString(10));
				pi.setCodePostal(rs.getString(11));
				pi.setTelephone1(rs.getString(12));
				pi.setTelephone2(rs.getString(13));
				pi.setEmail(rs.getString(14));
				
				dmpInfo.addPatientInfo(pi);
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			// Close errors are ignored, including those from a null result set or statement after
			// an earlier failure.
			try { rs.close(); } catch (Exception ee) { }
			try { pspatinfo.close(); } catch (Exception ee) { }
		}
	}

	public PatientInfo checkIpp( final Connection conn, final String ipp )
	{
		System.err.println("==> TestReadPatientInfo.checkIpp("+ipp+")");
		PatientInfo pi = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement("select IPP,NOM_USUEL,NOM_PATRONYMIQUE,PRENOM,SEXE,CIVILITE,DATE_NAISSANCE,ADDR1,ADDR2,VILLE,CODE_POSTAL,TELEPHONE_FIXE,TELEPHONE_MOBILE,EMAIL from PATIENT_INFO where IPP=?");
			ps.setString(1, ipp);
			
			rs = ps.executeQuery();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			// Only the first matching row is read.
			if( rs.next() )
			{
				pi = new PatientInfo();
				pi.setIppAlpha(rs.getString(1));
				try
				{
				pi.setIpp(Integer.parseInt(pi.getIppAlpha())); // try to set numeric ipp if possible
				}
				catch (Exception eeee) { }
				pi.setNomUsuel(rs.getString(2));
				pi.setNomPatronymique(rs.getString(3));
				pi.setPrenom(rs.getString(4));
				pi.setSexe(rs.getString(5));
				pi.setCivilite(rs.getString(6));
				pi.setDateNaissance(sdf.format(rs.getDate(7)));
				pi.setAddr1(rs.getString(8));
				pi.setAddr2(rs.getString(9));
				pi.setVille(rs.getString(10));
				pi.setCodePostal(rs.getString(11));
				pi.setTelephone1(rs.getString(12));
				pi.setTelephone2(rs.getString(13));
				pi.setEmail(rs.getString(14));
				pi.setNss(""); // no nss
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and returned as null, the same result as no match.
			e.printStackTrace();
			pi = null;
		}
		finally
		{
			try { rs.close(); } catch (Exception ee) { }
			try { ps.close(); } catch (Exception ee) { }
		}
		return pi;
	}
	
}
