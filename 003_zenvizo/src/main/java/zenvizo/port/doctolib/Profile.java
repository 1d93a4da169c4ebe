/*
 * Maps a JSON profile object with nineteen declared keys to fields and back with Jackson. Five
 * keys (physician_identifier, RPPS, insurance_card, third_party_payer, regulation_sector) are
 * typed Object, so Jackson stores whatever shape arrives. For example, a JSON string becomes a
 * String, an object becomes a Map and an array becomes a List. The nested payment_means object is
 * read into PaymentMeans. Unknown keys are kept in additionalProperties and written back after the
 * declared ones. Null references are omitted on write, while the five primitive booleans are
 * always written.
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
 * Sets the write order of the declared keys; it has no effect on reading, where any order is
 * accepted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
"link",
"cloudinary_public_id",
"city",
"name_with_title",
"physician_identifier",
"RPPS",
"title",
"owner_type",
"bio",
"searchable",
"trashed",
"speciality",
"medical",
"picture_url",
"display_payment_means",
"payment_means",
"insurance_card",
"third_party_payer",
"regulation_sector"
})
public class Profile {

@JsonProperty("link")
private String link;
@JsonProperty("cloudinary_public_id")
private String cloudinaryPublicId;
@JsonProperty("city")
private String city;
@JsonProperty("name_with_title")
private String nameWithTitle;
// Typed Object, so no conversion or validation happens on read; a caller must check the runtime
// type before using the value.
@JsonProperty("physician_identifier")
private Object physicianIdentifier;
// The key is exactly "RPPS" in upper case, unlike the field name rPPS. The same explicit name on
// the field and on both accessors keeps them bound to that single key.
@JsonProperty("RPPS")
private Object rPPS;
@JsonProperty("title")
private String title;
@JsonProperty("owner_type")
private String ownerType;
@JsonProperty("bio")
private String bio;
// Primitive boolean: a key missing from the input reads as false, and the value is written even
// when it was never set.
@JsonProperty("searchable")
private boolean searchable;
@JsonProperty("trashed")
private boolean trashed;
@JsonProperty("speciality")
private String speciality;
@JsonProperty("medical")
private boolean medical;
@JsonProperty("picture_url")
private String pictureUrl;
@JsonProperty("display_payment_means")
private boolean displayPaymentMeans;
// Nested object read into PaymentMeans; when it is null it is dropped from the output because of
// NON_NULL.
@JsonProperty("payment_means")
private PaymentMeans paymentMeans;
@JsonProperty("insurance_card")
private Object insuranceCard;
@JsonProperty("third_party_payer")
private Object thirdPartyPayer;
@JsonProperty("regulation_sector")
private Object regulationSector;
// Holds every key not listed above. It is ignored as a property itself and created up front so the
// any-setter never meets a null map.
@JsonIgnore
private Map<String, Object> additionalProperties = new HashMap<String, Object>();

/**
* No args constructor for use in serialization
* 
*/
public Profile() {
}

/**
* 
* @param searchable
* @param city
* @param link
* @param ownerType
* @param title
* @param paymentMeans
* @param pictureUrl
* @param bio
* @param speciality
* @param thirdPartyPayer
* @param rPPS
* @param nameWithTitle
* @param insuranceCard
* @param displayPaymentMeans
* @param physicianIdentifier
* @param medical
* @param cloudinaryPublicId
* @param regulationSector
* @param trashed
*/
public Profile(String link, String cloudinaryPublicId, String city, String nameWithTitle, Object physicianIdentifier, Object rPPS, String title, String ownerType, String bio, boolean searchable, boolean trashed, String speciality, boolean medical, String pictureUrl, boolean displayPaymentMeans, PaymentMeans paymentMeans, Object insuranceCard, Object thirdPartyPayer, Object regulationSector) {
// Assigns all nineteen arguments positionally with no checks. Several neighbouring parameters
// share a type, for example physicianIdentifier and rPPS are both Object and searchable and
// trashed are both boolean. Swapped arguments therefore still compile and land in the wrong
// fields, so the call must follow this signature's order and not the javadoc list above it.
super();
this.link = link;
this.cloudinaryPublicId = cloudinaryPublicId;
this.city = city;
this.nameWithTitle = nameWithTitle;
this.physicianIdentifier = physicianIdentifier;
this.rPPS = rPPS;
this.title = title;
this.ownerType = ownerType;
this.bio = bio;
this.searchable = searchable;
this.trashed = trashed;
this.speciality = speciality;
this.medical = medical;
this.pictureUrl = pictureUrl;
this.displayPaymentMeans = displayPaymentMeans;
this.paymentMeans = paymentMeans;
this.insuranceCard = insuranceCard;
this.thirdPartyPayer = thirdPartyPayer;
this.regulationSector = regulationSector;
}

@JsonProperty("link")
public String getLink() {
return link;
}

@JsonProperty("link")
public void setLink(String link) {
this.link = link;
}

@JsonProperty("cloudinary_public_id")
public String getCloudinaryPublicId() {
return cloudinaryPublicId;
}

@JsonProperty("cloudinary_public_id")
public void setCloudinaryPublicId(String cloudinaryPublicId) {
this.cloudinaryPublicId = cloudinaryPublicId;
}

@JsonProperty("city")
public String getCity() {
return city;
}

@JsonProperty("city")
public void setCity(String city) {
this.city = city;
}

@JsonProperty("name_with_title")
public String getNameWithTitle() {
return nameWithTitle;
}

@JsonProperty("name_with_title")
public void setNameWithTitle(String nameWithTitle) {
this.nameWithTitle = nameWithTitle;
}

@JsonProperty("physician_identifier")
public Object getPhysicianIdentifier() {
return physicianIdentifier;
}

@JsonProperty("physician_identifier")
public void setPhysicianIdentifier(Object physicianIdentifier) {
this.physicianIdentifier = physicianIdentifier;
}

// Returns whatever Jackson stored for "RPPS", which may be a String, a Number or null depending on
// the input.
@JsonProperty("RPPS")
public Object getRPPS() {
return rPPS;
}

@JsonProperty("RPPS")
public void setRPPS(Object rPPS) {
this.rPPS = rPPS;
}

@JsonProperty("title")
public String getTitle() {
return title;
}

@JsonProperty("title")
public void setTitle(String title) {
this.title = title;
}

@JsonProperty("owner_type")
public String getOwnerType() {
return ownerType;
}

@JsonProperty("owner_type")
public void setOwnerType(String ownerType) {
this.ownerType = ownerType;
}

@JsonProperty("bio")
public String getBio() {
return bio;
}

@JsonProperty("bio")
public void setBio(String bio) {
this.bio = bio;
}

// Jackson would also find this property by the is-prefix, but the annotation pins the JSON key to
// "searchable".
@JsonProperty("searchable")
public boolean isSearchable() {
return searchable;
}

@JsonProperty("searchable")
public void setSearchable(boolean searchable) {
this.searchable = searchable;
}

@JsonProperty("trashed")
public boolean isTrashed() {
return trashed;
}

@JsonProperty("trashed")
public void setTrashed(boolean trashed) {
this.trashed = trashed;
}

@JsonProperty("speciality")
public String getSpeciality() {
return speciality;
}

@JsonProperty("speciality")
public void setSpeciality(String speciality) {
this.speciality = speciality;
}

@JsonProperty("medical")
public boolean isMedical() {
return medical;
}

@JsonProperty("medical")
public void setMedical(boolean medical) {
this.medical = medical;
}

@JsonProperty("picture_url")
public String getPictureUrl() {
return pictureUrl;
}

@JsonProperty("picture_url")
public void setPictureUrl(String pictureUrl) {
this.pictureUrl = pictureUrl;
}

@JsonProperty("display_payment_means")
public boolean isDisplayPaymentMeans() {
return displayPaymentMeans;
}

@JsonProperty("display_payment_means")
public void setDisplayPaymentMeans(boolean displayPaymentMeans) {
this.displayPaymentMeans = displayPaymentMeans;
}

@JsonProperty("payment_means")
public PaymentMeans getPaymentMeans() {
return paymentMeans;
}

@JsonProperty("payment_means")
public void setPaymentMeans(PaymentMeans paymentMeans) {
this.paymentMeans = paymentMeans;
}

// The stored value is returned as is, so a caller mutating a returned Map or List changes this
// profile too.
@JsonProperty("insurance_card")
public Object getInsuranceCard() {
return insuranceCard;
}

@JsonProperty("insurance_card")
public void setInsuranceCard(Object insuranceCard) {
this.insuranceCard = insuranceCard;
}

@JsonProperty("third_party_payer")
public Object getThirdPartyPayer() {
return thirdPartyPayer;
}

@JsonProperty("third_party_payer")
public void setThirdPartyPayer(Object thirdPartyPayer) {
this.thirdPartyPayer = thirdPartyPayer;
}

@JsonProperty("regulation_sector")
public Object getRegulationSector() {
return regulationSector;
}

@JsonProperty("regulation_sector")
public void setRegulationSector(Object regulationSector) {
this.regulationSector = regulationSector;
}

// Returns the live map; its entries are written as top-level keys of the profile alongside the
// declared ones.
@JsonAnyGetter
public Map<String, Object> getAdditionalProperties() {
return this.additionalProperties;
}

// Called for each undeclared key during reading; a key seen twice keeps only the last value.
@JsonAnySetter
public void setAdditionalProperty(String name, Object value) {
this.additionalProperties.put(name, value);
}

@Override
public String toString() {
// Lists every declared field in declaration order and then the unknown keys; the nested
// paymentMeans appears through its own toString.
return new ToStringBuilder(this).append("link", link).append("cloudinaryPublicId", cloudinaryPublicId).append("city", city).append("nameWithTitle", nameWithTitle).append("physicianIdentifier", physicianIdentifier).append("rPPS", rPPS).append("title", title).append("ownerType", ownerType).append("bio", bio).append("searchable", searchable).append("trashed", trashed).append("speciality", speciality).append("medical", medical).append("pictureUrl", pictureUrl).append("displayPaymentMeans", displayPaymentMeans).append("paymentMeans", paymentMeans).append("insuranceCard", insuranceCard).append("thirdPartyPayer", thirdPartyPayer).append("regulationSector", regulationSector).append("additionalProperties", additionalProperties).toString();
}

}
