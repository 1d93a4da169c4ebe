/*
 * Holds the description of one table column as a plain bean, with a no-argument constructor and a
 * get/set pair for each field, and renders it as semicolon-separated text in toString.
 */
package zenvizo.port.dao;

import zenvizo.util.ClassVersion;

@ClassVersion(date={"30/08/2017"},
              reason={"Added displaySize, precision, scale for BI supervision (4.7)"})
public class 
Column 
 {
   String name;
   String type;
   String javaType; // java class of the column
   boolean primaryKey;
   String idGenerator;
   int displaySize;
   int precision;
   int scale;
   
   public Column() {}
   
   public void setName(String val) {name=val;}
   public String getName() {return name;}
   
   public void setType(String val) {type=val;}
   public String getType() {return type;}
   
   public void setJavaType(String val) {javaType=val;}
   public String getJavaType() {return javaType;}
   
   public void setPrimaryKey(boolean val) {primaryKey=val;}
   public boolean getPrimaryKey() {return primaryKey;}
   
   public void setIdGenerator(String val) {idGenerator=val;}
   public String getIdGenerator() {return idGenerator;}

   public void setDisplaySize(int val) {displaySize=val;}
   public int getDisplaySize() {return displaySize;}
   
   public void setPrecision(int val) {precision=val;}
   public int getPrecision() {return precision;}
   
   public void setScale(int val) {scale=val;}
   public int getScale() {return scale;}
   
   @Override
   public String toString()
   {
     // A column without a name falls back to Object's identity text instead of starting the
     // summary with "null".
     if (name==null)
        return super.toString();
     else
     {
        // For name "id", type "INTEGER", primary key true, display size 10, precision 10 and scale
        // 0, this gives "id;type=INTEGER;primKey=true;displaySize=10;precision=10;scale=0";
        // javaType and idGenerator are left out.
        StringBuilder sb=new StringBuilder(name);
        sb.append(";type=").append(type);
        sb.append(";primKey=").append(primaryKey);
        sb.append(";displaySize=").append(displaySize);
        sb.append(";precision=").append(precision);
        sb.append(";scale=").append(scale);
        return sb.toString();
     } 
   }
 }
