/*
 * Reads patient rows from the PATIENT_INFO table over a caller-supplied JDBC connection and maps
 * each row into a PatientInfo. populate finds candidates by usual name and birth date from the
 * Vitale data in a DmpInfo and stores every match there. checkIpp looks up one row by IPP and
 * returns it. Both copy the same fourteen columns in the same order, format the birth date as
 * dd/MM/yyyy and close their result set and statement before returning, while the connection stays
 * with the caller.
 */
package zenvizo.port.dmp.dmputil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * Lecture de PATIENT_INFO
 */

public class TestReadPatientInfo {

    /**
     * populate
     */
    public void populate( Connection conn, DmpInfo dmpInfo ) throws SQLException {
        System.err.println( "==> TestReadPatientInfo.populate(" + dmpInfo + ")" );
        PreparedStatement pspatinfo = null;
        ResultSet rs = null;
        try {
            // The parameter is uppercased by SQL upper() while the column is compared as stored,
            // so a match needs the stored name in uppercase.
            pspatinfo = conn.prepareStatement( "select IPP,NOM_USUEL,NOM_PATRONYMIQUE,PRENOM,SEXE,"
                    + "CIVILITE,DATE_NAISSANCE,ADDR1,ADDR2,VILLE,CODE_POSTAL,TELEPHONE_FIXE,"
                    + "TELEPHONE_MOBILE,EMAIL from PATIENT_INFO where NOM_USUEL=upper(?) and "
                    + "DATE_NAISSANCE=?" );
            pspatinfo.setString( 1, dmpInfo.getVitaleData().getNomUsuel() );
            // The Vitale birth date is passed as a java.sql.Date built from its millisecond value.
            pspatinfo.setDate( 2, new Date( dmpInfo.getVitaleData().getDateNaissance().getTime() ) );
            SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
            rs = pspatinfo.executeQuery();
            // Cleared before adding, so when no row matches, the patient info is left null.
            dmpInfo.setPatientInfo( null );
            while ( rs.next() ) {
                PatientInfo pi = new PatientInfo();
                pi.setIppAlpha( rs.getString( 1 ) );
                try {
                    // A non-numeric IPP leaves the numeric field unset; ippAlpha still carries the
                    // text form.
                    pi.setIpp( Integer.parseInt( pi.getIppAlpha() ) );
                } catch ( Exception e ) {}
                pi.setNomUsuel( rs.getString( 2 ) );
                pi.setNomPatronymique( rs.getString( 3 ) );
                pi.setPrenom( rs.getString( 4 ) );
                pi.setSexe( rs.getString( 5 ) );
                pi.setCivilite( rs.getString( 6 ) );
                pi.setDateNaissance( sdf.format( rs.getDate( 7 ) ) );
                pi.setAddr1( rs.getString( 8 ) );
                pi.setAddr2( rs.getString( 9 ) );
                pi.setVille( rs.getString( 10 ) );
                pi.setCodePostal( rs.getString( 11 ) );
                pi.setTelephone1( rs.getString( 12 ) );
                pi.setTelephone2( rs.getString( 13 ) );
                pi.setEmail( rs.getString( 14 ) );
                dmpInfo.addPatientInfo( pi );
            }
        } catch ( SQLException e ) {
            // Rethrown to the caller once the finally block has closed the result set and
            // statement.
            throw e;
        } finally {
            try {
                // Close failures are ignored, including when the statement or result set was never
                // created.
                rs.close();
            } catch ( Exception e ) {}
            try {
                pspatinfo.close();
            } catch ( Exception e ) {}
        }
    }
    
    /**
     * Check if the supplied IPP exists in the local DB
     */
    public PatientInfo checkIpp( Connection conn, String ipp ) {
        System.err.println( "==> TestReadPatientInfo.checkIpp(" + ipp + ")" );
        PatientInfo pi = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement( "select IPP,NOM_USUEL,NOM_PATRONYMIQUE,PRENOM,SEXE,"
                    + "CIVILITE,DATE_NAISSANCE,ADDR1,ADDR2,VILLE,CODE_POSTAL,TELEPHONE_FIXE,"
                    + "TELEPHONE_MOBILE,EMAIL from PATIENT_INFO where IPP=?" );
            // The IPP is bound as a string, so it is compared in its text form.
            ps.setString( 1, ipp );
            rs = ps.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
            // Only the first row is read; further rows with the same IPP are ignored.
            if ( rs.next() ) {
                pi = new PatientInfo();
                pi.setIppAlpha( rs.getString( 1 ) );
                try {
                    pi.setIpp( Integer.parseInt( pi.getIppAlpha() ) );
                } catch ( Exception e ) {}
                pi.setNomUsuel( rs.getString( 2 ) );
                pi.setNomPatronymique( rs.getString( 3 ) );
                pi.setPrenom( rs.getString( 4 ) );
                pi.setSexe( rs.getString( 5 ) );
                pi.setCivilite( rs.getString( 6 ) );
                pi.setDateNaissance( sdf.format( rs.getDate( 7 ) ) );
                pi.setAddr1( rs.getString( 8 ) );
                pi.setAddr2( rs.getString( 9 ) );
                pi.setVille( rs.getString( 10 ) );
                pi.setCodePostal( rs.getString( 11 ) );
                pi.setTelephone1( rs.getString( 12 ) );
                pi.setTelephone2( rs.getString( 13 ) );
                pi.setEmail( rs.getString( 14 ) );
                // nss is set to an empty string rather than read from the table.
                pi.setNss( "" );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            pi = null;
        } finally {
            try {
                rs.close();
            } catch ( Exception e ) {}
            try {
                ps.close();
            } catch ( Exception e ) {}
        }
        return pi;
    }
}
