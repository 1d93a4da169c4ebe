package zenvizo.server.deploy;


public class MessageDriven extends Bean
{
	private static final long serialVersionUID = 1L;

	String messagingType;
	String messageSelector;
	String transactionType;
	String messageDestinationType;
	ActivationConfig activationConfig;

	public String getMessagingType()
	{
		return messagingType;
	}

	public void setMessagingType(String messagingType)
	{
		this.messagingType = messagingType;
	}

	public String getMessageSelector()
	{
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector)
	{
		this.messageSelector = messageSelector;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(String transactionType)
	{
		this.transactionType = transactionType;
	}

	public String getMessageDestinationType()
	{
		return messageDestinationType;
	}

	public void setMessageDestinationType(String messageDestinationType)
	{
		this.messageDestinationType = messageDestinationType;
	}

	public ActivationConfig getActivationConfig()
	{
		return activationConfig;
	}

	public void setActivationConfig(ActivationConfig activationConfig)
	{
		this.activationConfig = activationConfig;
	}
}
