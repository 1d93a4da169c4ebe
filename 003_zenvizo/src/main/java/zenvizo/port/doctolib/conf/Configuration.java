/*
 * Holds one JSON configuration object with three list properties, "specialities", "agendas" and
 * "visit_motives", bound by Jackson through the annotated getters and setters. Any other key in
 * the input is routed by the any-setter into a side map, and the any-getter writes those keys back
 * out, so unknown keys survive a read-then-write round trip. The three *AsArray methods give array
 * copies of the lists for callers that need arrays and return null while a list is unset.
 */
package zenvizo.port.doctolib.conf;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Fields still null, as after the no-argument constructor, are left out of the JSON output instead
 * of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "specialities",
    "agendas",
    "visit_motives"
})
public class Configuration {

    @JsonProperty("specialities")
    private List<Object> specialities = null;
    @JsonProperty("agendas")
    private List<Agenda> agendas = null;
    @JsonProperty("visit_motives")
    private List<VisitMotive> visitMotives = null;
    // Starts empty and is never null; it gets every JSON key not mapped to the three properties,
    // and since it is a HashMap the order of these extra keys on output is unspecified.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public Configuration() {
    }

    // The given lists are stored as they are, not copied, so later changes made through the
    // caller's references show through the getters.
    public Configuration(List<Object> specialities, List<Agenda> agendas, List<VisitMotive> visitMotives) {
        super();
        this.specialities = specialities;
        this.agendas = agendas;
        this.visitMotives = visitMotives;
    }

    @JsonProperty("specialities")
    public List<Object> getSpecialities() {
        return specialities;
    }
    
    // An unset list yields null rather than an empty array, while a JSON "[]" yields a zero-length
    // array; the result is a new array, so changing it leaves the list untouched.
    public Object[] getSpecialitiesAsArray() {
    	if( specialities == null ) return null;
    	
    	return specialities.toArray( new Object[specialities.size()] );
    }    

    @JsonProperty("specialities")
    public void setSpecialities(List<Object> specialities) {
        this.specialities = specialities;
    }

    @JsonProperty("agendas")
    public List<Agenda> getAgendas() {
        return agendas;
    }
    
    // Same null rule as getSpecialitiesAsArray, typed to Agenda so no cast is needed by callers.
    public Agenda[] getAgendasAsArray() {
    	if( agendas == null ) return null;
    	
    	return agendas.toArray( new Agenda[agendas.size()] );
    }

    @JsonProperty("agendas")
    public void setAgendas(List<Agenda> agendas) {
        this.agendas = agendas;
    }

    @JsonProperty("visit_motives")
    public List<VisitMotive> getVisitMotives() {
        return visitMotives;
    }
    
    // Same null rule as the other array getters, typed to VisitMotive.
    public VisitMotive[] getVisitMotiveAsArray() {
    	if( visitMotives == null ) return null;
    	
    	return visitMotives.toArray( new VisitMotive[visitMotives.size()] );
    }    

    @JsonProperty("visit_motives")
    public void setVisitMotives(List<VisitMotive> visitMotives) {
        this.visitMotives = visitMotives;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the earlier value, so only the last occurrence of a duplicate
        // extra key is kept.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("specialities", specialities).append("agendas", agendas).append("visitMotives", visitMotives).append("additionalProperties", additionalProperties).toString();
    }

}
