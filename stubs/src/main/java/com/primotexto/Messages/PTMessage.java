package com.primotexto.Messages;

/** Stand-in (see MessagesManager): an SMS to send, as SmsPrimotexto fills it. */
public class PTMessage {
	private String type, number, message, sender, category, campaignName;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getCampaignName() { return campaignName; }
	public void setCampaignName(String campaignName) { this.campaignName = campaignName; }
}
