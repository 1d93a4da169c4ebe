/*
 * Maps one appointment record between JSON and Java objects with Jackson. Each declared field is
 * bound to its snake_case key by @JsonProperty on the field and on both accessors. The nested
 * "patient" object is read into a Patient. Keys this class does not declare go through the
 * any-setter into additionalProperties and come back out through the any-getter, so they survive a
 * read followed by a write. Null reference fields are left out on write because of NON_NULL. The
 * int and boolean fields are always written, as 0 or false when the input lacked them.
 */
package zenvizo.port.doctolib;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Fixes the order in which the declared keys are written, whatever order the fields or accessors
 * appear in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
"id",
"patient_id",
"status",
"agenda_id",
"new_patient",
"agenda_name",
"speciality_name",
"visit_motive_id",
"start_date",
"end_date",
"patient"
})
public class Appointment {

@JsonProperty("id")
private int id;
@JsonProperty("patient_id")
private int patientId;
@JsonProperty("status")
private String status;
@JsonProperty("agenda_id")
private int agendaId;
@JsonProperty("new_patient")
private boolean newPatient;
@JsonProperty("agenda_name")
private String agendaName;
@JsonProperty("speciality_name")
private String specialityName;
@JsonProperty("visit_motive_id")
private String visitMotiveId;
// Start and end dates are kept as the raw JSON strings; nothing here parses or checks their
// format.
@JsonProperty("start_date")
private String startDate;
@JsonProperty("end_date")
private String endDate;
@JsonProperty("patient")
private Patient patient;
// Ignored as a property itself, so the map never appears under its own name; it is created eagerly
// so setAdditionalProperty can always put into it.
@JsonIgnore
private Map<String, Object> additionalProperties = new HashMap<String, Object>();

/**
* No args constructor for use in serialization
* 
*/
public Appointment() {
}

/**
* 
* @param id
* @param specialityName
* @param patientId
* @param visitMotiveId
* @param patient
* @param agendaName
* @param endDate
* @param agendaId
* @param newPatient
* @param startDate
* @param status
*/
public Appointment(int id, int patientId, String status, int agendaId, boolean newPatient, String agendaName, String specialityName, String visitMotiveId, String startDate, String endDate, Patient patient) {
// Assigns every argument as given, with no copying or checks; a null patient is accepted and then
// omitted on write.
super();
this.id = id;
this.patientId = patientId;
this.status = status;
this.agendaId = agendaId;
this.newPatient = newPatient;
this.agendaName = agendaName;
this.specialityName = specialityName;
this.visitMotiveId = visitMotiveId;
this.startDate = startDate;
this.endDate = endDate;
this.patient = patient;
}

@JsonProperty("id")
public int getId() {
return id;
}

@JsonProperty("id")
public void setId(int id) {
this.id = id;
}

@JsonProperty("patient_id")
public int getPatientId() {
return patientId;
}

@JsonProperty("patient_id")
public void setPatientId(int patientId) {
this.patientId = patientId;
}

@JsonProperty("status")
public String getStatus() {
return status;
}

@JsonProperty("status")
public void setStatus(String status) {
this.status = status;
}

@JsonProperty("agenda_id")
public int getAgendaId() {
return agendaId;
}

@JsonProperty("agenda_id")
public void setAgendaId(int agendaId) {
this.agendaId = agendaId;
}

@JsonProperty("new_patient")
public boolean isNewPatient() {
return newPatient;
}

@JsonProperty("new_patient")
public void setNewPatient(boolean newPatient) {
this.newPatient = newPatient;
}

@JsonProperty("agenda_name")
public String getAgendaName() {
return agendaName;
}

@JsonProperty("agenda_name")
public void setAgendaName(String agendaName) {
this.agendaName = agendaName;
}

@JsonProperty("speciality_name")
public String getSpecialityName() {
return specialityName;
}

@JsonProperty("speciality_name")
public void setSpecialityName(String specialityName) {
this.specialityName = specialityName;
}

@JsonProperty("visit_motive_id")
public String getVisitMotiveId() {
return visitMotiveId;
}

@JsonProperty("visit_motive_id")
public void setVisitMotiveId(String visitMotiveId) {
this.visitMotiveId = visitMotiveId;
}

@JsonProperty("start_date")
public String getStartDate() {
return startDate;
}

@JsonProperty("start_date")
public void setStartDate(String startDate) {
this.startDate = startDate;
}

@JsonProperty("end_date")
public String getEndDate() {
return endDate;
}

@JsonProperty("end_date")
public void setEndDate(String endDate) {
this.endDate = endDate;
}

@JsonProperty("patient")
public Patient getPatient() {
return patient;
}

@JsonProperty("patient")
public void setPatient(Patient patient) {
this.patient = patient;
}

// Returns the live map rather than a copy, so entries a caller adds or removes change what Jackson
// writes at the top level of the object.
@JsonAnyGetter
public Map<String, Object> getAdditionalProperties() {
return this.additionalProperties;
}

// Called by Jackson for each unknown key; a repeated key overwrites the earlier value, as
// HashMap.put does.
@JsonAnySetter
public void setAdditionalProperty(String name, Object value) {
this.additionalProperties.put(name, value);
}

@Override
public String toString() {
// Includes the nested patient through its own toString and lists the unknown keys last.
return new ToStringBuilder(this).append("id", id).append("patientId", patientId).append("status", status).append("agendaId", agendaId).append("newPatient", newPatient).append("agendaName", agendaName).append("specialityName", specialityName).append("visitMotiveId", visitMotiveId).append("startDate", startDate).append("endDate", endDate).append("patient", patient).append("additionalProperties", additionalProperties).toString();
}

}
