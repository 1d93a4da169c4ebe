/*
 * Wraps the "appointments" array of a JSON document and converts between text and objects with
 * Jackson. parse reads the text into a temporary instance and copies only its list into this one.
 * assemble writes this instance back to text.
 */
package zenvizo.port.doctolib;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "appointments"
})
public class AppointmentsList 
{
    @JsonProperty("appointments")
    private List<Appointment> appointments = null;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
    * No args constructor for use in serialization
    * 
    */
    public AppointmentsList() {
    }

    /**
     * 
     * @param appointments
     */
    public AppointmentsList(List<Appointment> appointments) {
        super();
        this.appointments = appointments;
    }

    @JsonProperty("appointments")
    public List<Appointment> getAppointments() {
        return appointments;
    }

    @JsonProperty("appointments")
    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("appointments", appointments).append("additionalProperties", additionalProperties).toString();
    }

    // Creates a new ObjectMapper on each call and lets read errors propagate. Unknown keys from
    // the input stay in the temporary instance and are not copied, so this object's
    // additionalProperties are unchanged. Input without an "appointments" key sets the list to
    // null.
    public void parse(String jsonData) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        AppointmentsList app = objectMapper.readValue(jsonData, AppointmentsList.class);
        
        appointments = app.getAppointments();
    }
    
    
    public String assemble()
    {
        StringWriter sw = new StringWriter();
        
        try
        {
            ObjectMapper objectMapper = new ObjectMapper();
            // NON_NULL drops a null list: a null list gives {} while an empty list gives
            // {"appointments":[]}.
            objectMapper.writeValue(sw, this);
        }
        catch(IOException ex)
        {
        }
    
        // If writing failed, the IOException is swallowed and the returned text may be empty or
        // partial, so callers cannot tell failure from success.
        return sw.toString();

    }
}
