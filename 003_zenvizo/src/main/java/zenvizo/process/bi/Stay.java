/*
 * Serializable bean for one stay, filled and read only through its setters and getters. It holds
 * an id, a linked Demographic, start and end times with their year, month and day as separate
 * strings, the facility, department and room, a duration and a timestamp. Only the timestamp
 * getter does more than return its field.
 */
package zenvizo.process.bi;

import java.io.Serializable;
import java.util.Date;

import zenvizo.util.MethodInvisible;

public class Stay implements Serializable {
  String stayId;
  Demographic demographic;
  String startTime;
  String startYear;
  String startMonth;
  String startDay;
  String endTime;
  String endYear;
  String endMonth;
  String endDay;
  String facility;
  String department;
  String room;
  Integer duration;
  /**
   * Null until it is set or first read through getTimestamp().
   */
  Date   timestamp;

  public Stay() {

  }
  public void setStayId( String val) {
    stayId = val;
  }
  public String getStayId() {
    return stayId;
  }
  public void setTimestamp( Date x ) {
    timestamp = x;
  }
  /**
   * On the first read of a null timestamp, it sets the timestamp to the current time and keeps it,
   * so every later read returns that same moment.
   */
  @MethodInvisible("true")
  public Date getTimestamp() {
    if( timestamp == null)
      timestamp = new Date();
    return timestamp;
  }

  @MethodInvisible("true")
  public void setDemographic( Demographic x) {
    demographic = x;
  }
  @MethodInvisible("true")
  public Demographic getDemographic() {
    return demographic;
  }
  public void setStartTime( String x) {
    startTime = x;
  }
  public String getStartTime() {
    return startTime;
  }
  public void setStartYear( String x) {
    startYear = x;
  }
  public String getStartYear() {
    return startYear;
  }
  public void setStartMonth( String x) {
    startMonth = x;
  }
  public String getStartMonth() {
    return startMonth;
  }
  public void setStartDay( String x) {
    startDay = x;
  }
  public String getStartDay() {
    return startDay;
  }
  public void setEndTime( String x) {
    endTime = x;
  }
  public String getEndTime() {
    return endTime;
  }
  public void setEndYear( String x) {
    endYear = x;
  }
  public String getEndYear() {
    return endYear;
  }
  public void setEndMonth( String x) {
    endMonth = x;
  }
  public String getEndMonth() {
    return endMonth;
  }
  public void setEndDay( String x) {
    endDay = x;
  }
  public String getEndDay() {
    return endDay;
  }
  public void setDuration( Integer x ) {
    duration = x;
  }
  public Integer getDuration() {
    return duration;
  }
  public void setFacility( String x) {
    facility = x;
  }
  public String getFacility() {
     return facility;
  }
  public void setDepartment(  String x) {
    department = x;
  }
  public String getDepartment() {
    return department;
  }
  public void setRoom( String x) {
    room = x;
  }
  public String getRoom() {
    return room;
  }
  /**
   * Reads the timestamp field directly, so it prints null when getTimestamp() has not yet filled
   * it. Facility, duration, start time and end time are not printed.
   */
  @MethodInvisible("true")
  public String toString() {
    return    "stay_id= stayId=" + stayId
        + " startYear=" + startYear
        + " startMonth=" + startMonth
        + " startDay=" + startDay
        + " endYear=" + endYear
        + " endMonth=" + endMonth
        + " endDay=" + endDay
        + " department=" + department
        + " room=" + room
        + " timestamp=" + timestamp;
  }
}
