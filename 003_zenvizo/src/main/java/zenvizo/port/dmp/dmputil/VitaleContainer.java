/*
 * Holds an array of VitaleData entries with a serial number. addVitaleData grows the array by one
 * on each call, and getValidInscNumber counts entries whose INSC is set.
 */
package zenvizo.port.dmp.dmputil;

import zenvizo.util.StringUtility;

public class VitaleContainer extends BaseBean {

   private static final long serialVersionUID = 3602737001710668798L;

   VitaleData[] vitaleData;
   String numSerie;

   /**
    * Get the vitaleData array
    */
   public VitaleData[] getVitaleData() {
      return vitaleData;
   }

   /**
    * Set the vitaleData array
    */
   public void setVitaleData( VitaleData[] vitaleData ) {
      this.vitaleData = vitaleData;
   }

   /**
    * Add a VitaleData to the vitaleData array
    */
   public void addVitaleData( VitaleData vitaleInsc ) {
      // Null entries are ignored, so this method never adds a null slot.
      if ( vitaleInsc == null ) {
         return;
      }
      int idx = 0;
      if ( vitaleData == null ) {
         vitaleData = new VitaleData[ 1 ];
      } else {
         // Each add copies into an array one slot longer; e.g. three entries become four, with the
         // new one at index 3.
         VitaleData[] tmp = new VitaleData[ vitaleData.length + 1 ];
         idx = vitaleData.length;
         System.arraycopy( vitaleData, 0, tmp, 0, vitaleData.length );
         vitaleData = tmp;
      }
      vitaleData[ idx ] = vitaleInsc;
   }

   /**
    * Get the numSerie
    */
   public String getNumSerie() {
      return numSerie;
   }
   
   /**
    * Set the numSerie
    */
   public void setNumSerie( String numSerie ) {
      this.numSerie = numSerie;
   }
   
   /**
    * Get number of VitaleData entries with a non-empty INSC
    */
   public int getValidInscNumber() {
      int ret = 0;
      if ( vitaleData != null ) {
         for ( int i = 0; i < vitaleData.length; i++ ) {
            // Null slots, possible through setVitaleData, and entries with an empty INSC are not
            // counted.
            if ( vitaleData[ i ] != null && !StringUtility.isEmpty( vitaleData[ i ].getInsc() ) ) {
               ret++;
            }
         }
      }
      return ret;
   }
}
